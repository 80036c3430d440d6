/*
 * Response model for one page of withdrawal records, filled by Gson matching field names to JSON
 * keys: a status code at the top, then data holding the total record count and the records on this
 * page, each with shop name, amount, creation time, a numeric status and a failure reason.
 */
package com.brimeza.rrd_user.bean;

import java.util.List;

/**
 * 提现记录（Gson 解析 member/withdraws.json）。code 为状态码，data 为数据
 */
public class WithDrawNoteAtyBean {

    private int code;

    private DataEntity data;

    public int getCode() {
        return code;
    }

    public DataEntity getData() {
        return data;
    }

    /**
     * _count 为记录总数，withdraws 为本页记录
     */
    public static class DataEntity {
        private int _count;

        private List<WithdrawsEntity> withdraws;

        public int get_count() {
            return _count;
        }

        public List<WithdrawsEntity> getWithdraws() {
            return withdraws;
        }

        /**
         * status：0、3 处理中，1 成功，2、4 失败；cashpay_err 为失败原因
         */
        public static class WithdrawsEntity {
            private String shop_name;
            /**
             * amount and created_at stay strings, so they reach the screen exactly as sent, with
             * no number or date parsing in this class.
             */
            private String amount;
            private String created_at;
            private int status;
            private String cashpay_err;

            public String getShop_name() {
                return shop_name;
            }

            public String getAmount() {
                return amount;
            }

            public String getCreated_at() {
                return created_at;
            }

            public int getStatus() {
                return status;
            }

            public String getCashpay_err() {
                return cashpay_err;
            }
        }
    }
}
