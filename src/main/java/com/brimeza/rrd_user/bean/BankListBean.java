/*
 * Immutable pair of a bank code and a bank name, set once in the constructor and read through
 * getters.
 */
package com.brimeza.rrd_user.bean;

/**
 * 银行类型：银行编码和名称
 */
public class BankListBean {
    private String bank_code;
    private String bank_name;

    public BankListBean(String bank_code, String bank_name) {
        this.bank_code = bank_code;
        this.bank_name = bank_name;
    }

    public String getBank_code() {
        return bank_code;
    }

    public String getBank_name() {
        return bank_name;
    }
}
