/*
 * Immutable region entry whose parent_id holds the id of the enclosing region, linking a county to
 * its city and a city to its province.
 */
package com.brimeza.rrd_user.bean;

/**
 * 地区：省、市、县
 */
public class City {
    private int id;
    private int parent_id;
    private String name;

    public City(int id, int parent_id, String name) {
        this.id = id;
        this.parent_id = parent_id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public int getParent_id() {
        return parent_id;
    }

    public String getName() {
        return name;
    }
}
