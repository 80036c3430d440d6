/*
 * Holds the result of a distribution-shops request: a status code and a data block with a shop
 * count, total earnings and a list of per-shop entries. Each field is a private value with a
 * getter and setter and no further logic, so nothing is checked or computed when values are set.
 * Nested classes are static, so each level can be created on its own without an outer instance.
 */
package com.brimeza.rrd_user.bean;

import java.util.List;

public class DistributionShopsBean {

    /**
     * Stays 0 until setCode is called.
     */
    private int code;

    /**
     * Null until setData is called, so callers must check it before reading shop_size, earnings or
     * list.
     */
    private DataEntity data;

    public void setCode(int code) {
        this.code = code;
    }

    public void setData(DataEntity data) {
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public DataEntity getData() {
        return data;
    }

    /**
     * Summary block: the number of shops, total earnings, and one entry per shop.
     */
    public static class DataEntity {
        private int shop_size;
        /**
         * earnings is a double while each entry's commission is a String, so adding up or
         * comparing per-shop commissions against it needs parsing first.
         */
        private double earnings;

        /**
         * Null until setList is called; an empty list and a missing list are different cases for
         * callers that loop over it.
         */
        private List<ListEntity> list;

        public void setShop_size(int shop_size) {
            this.shop_size = shop_size;
        }

        public void setEarnings(double earnings) {
            this.earnings = earnings;
        }

        public void setList(List<ListEntity> list) {
            this.list = list;
        }

        public int getShop_size() {
            return shop_size;
        }

        public double getEarnings() {
            return earnings;
        }

        public List<ListEntity> getList() {
            return list;
        }

        /**
         * One shop: numeric ids, team size, display name and image, the shop link, and the image,
         * text and link used for sharing.
         */
        public static class ListEntity {
            /**
             * The int ids default to 0 when never set, which cannot be told apart from a real 0.
             */
            private int id;
            private int merchant_id;
            private int shop_id;
            private int team_size;
            /**
             * Kept as text, unlike earnings above.
             */
            private String commission;
            private String img;
            private String name;
            private String share_img;
            private String share_description;
            private String share_url;
            /**
             * Every String field here starts as null.
             */
            private String shop_url;

            public void setId(int id) {
                this.id = id;
            }

            public void setMerchant_id(int merchant_id) {
                this.merchant_id = merchant_id;
            }

            public void setShop_id(int shop_id) {
                this.shop_id = shop_id;
            }

            public void setTeam_size(int team_size) {
                this.team_size = team_size;
            }

            public void setCommission(String commission) {
                this.commission = commission;
            }

            public void setImg(String img) {
                this.img = img;
            }

            public void setName(String name) {
                this.name = name;
            }

            public int getId() {
                return id;
            }

            public int getMerchant_id() {
                return merchant_id;
            }

            public int getShop_id() {
                return shop_id;
            }

            public int getTeam_size() {
                return team_size;
            }

            public String getCommission() {
                return commission;
            }

            public String getImg() {
                return img;
            }

            public String getName() {
                return name;
            }

            public String getShop_url() {
                return shop_url;
            }

            public void setShop_url(String shop_url) {
                this.shop_url = shop_url;
            }

            public String getShare_img() {
                return share_img;
            }

            public void setShare_img(String share_img) {
                this.share_img = share_img;
            }

            public String getShare_description() {
                return share_description;
            }

            public void setShare_description(String share_description) {
                this.share_description = share_description;
            }

            public String getShare_url() {
                return share_url;
            }

            public void setShare_url(String share_url) {
                this.share_url = share_url;
            }
        }
    }
}
