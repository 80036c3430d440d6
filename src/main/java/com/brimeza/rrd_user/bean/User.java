/*
 * Immutable login data: all five strings are fixed by the constructor and only read back through
 * getters, so one object carries both where to log in and with what, and changing any field means
 * building a new User.
 */
package com.brimeza.rrd_user.bean;

/**
 * 登录用户：账号、密码、验证码、登录地址和登录类型
 */
public class User {
    private String account;
    private String password;
    private String captcha;
    private String url;
    private String type;

    public User(String account, String password, String captcha, String url, String type) {
        this.account = account;
        this.password = password;
        this.captcha = captcha;
        this.url = url;
        this.type = type;
    }

    public String getAccount() {
        return account;
    }

    public String getPassword() {
        return password;
    }

    public String getCaptcha() {
        return captcha;
    }

    public String getUrl() {
        return url;
    }

    public String getType() {
        return type;
    }
}
