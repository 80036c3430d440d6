/*
 * Immutable version record built in a single constructor call; callers read back the download url
 * and whether an update is needed.
 */
package com.brimeza.rrd_user.bean;

/**
 * 版本信息：版本号、版本名、下载地址、是否需要更新
 */
public class Version {
    private int num;
    private String name;
    private String url;
    private boolean update;

    public Version(int num, String name, String url, boolean update) {
        this.num = num;
        this.name = name;
        this.url = url;
        this.update = update;
    }

    public String getUrl() {
        return url;
    }

    public boolean isUpdate() {
        return update;
    }
}
