/*
 * Response model for the bank card list: Gson fills the private fields by matching their names to
 * JSON keys, and the getters expose the status code, the card count and the list of cards, each
 * with an id, bank name and account number.
 */
package com.brimeza.rrd_user.bean;

import java.util.List;

/**
 * 银行卡列表（Gson 解析 member/banks.json）。code 为状态码，data 为数据
 */
public class BankCardBean {

    private int code;

    private DataEntity data;

    public int getCode() {
        return code;
    }

    public DataEntity getData() {
        return data;
    }

    /**
     * _count 为银行卡数量，bankcards 为每张卡
     */
    public static class DataEntity {
        /**
         * The leading underscore is part of the name Gson matches, so renaming the field would
         * leave it at 0.
         */
        private int _count;

        private List<BankcardsEntity> bankcards;

        public int get_count() {
            return _count;
        }

        public List<BankcardsEntity> getBankcards() {
            return bankcards;
        }

        public static class BankcardsEntity {
            private int id;
            private String bank_name;
            private String account_no;

            public int getId() {
                return id;
            }

            public String getBank_name() {
                return bank_name;
            }

            public String getAccount_no() {
                return account_no;
            }
        }
    }
}
