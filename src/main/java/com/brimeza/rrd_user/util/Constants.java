/*
 * Holds the app's endpoint URLs, request-type codes, storage names and a few mutable static fields
 * that other code reads directly. Every endpoint except RRD_APPLY is built by appending a path to
 * BASIC_URL, so changing that one value moves all of them together. A few entries end in "/",
 * "?type=" or "?bank_id=", and callers must append the id or value themselves. The mutable fields
 * at the bottom are shared process-wide, and Tools writes MEMBER after a successful login.
 */
package com.brimeza.rrd_user.util;

/**
 * @Description: 全局的接口；定义变量保存的账号,密码,和手机号
 * */

public class Constants {
    /**
     * The concatenations below are compile-time constants, so code that uses them gets the
     * combined string inlined at build time and must be rebuilt when this changes.
     */
    public static final String BASIC_URL = "https://service.example";
    /** APP版本检查 */
    public static final String VERSION_INFO = BASIC_URL + "/versionInfo";
    /** 登录 */
    public static final String SEND_LOGIN = BASIC_URL + "/auth/user_login.json";
    /** 退出 */
    public static final String SEND_LoGout = BASIC_URL + "/auth/logout.json";
    /** 获取验证码*/
    public static final String SEND_TESTCODE = BASIC_URL + "/sendMessage.json";
    /** 找回密码*/
    public static final String SEND_PASSWORD = BASIC_URL + "/auth/retrieve_passwd.json";
    /** 保存新密码*/
    public static final String SEND_NewPASSWORD = BASIC_URL + "/user/update_passwd.json";
    /** 版本升级 */
    public static final String SEND_EDition = BASIC_URL + "/getVersion.json?type=1";


    /** 验证码 */
    public final static String CAPTCHA_IMAGE = BASIC_URL + "/captcha_img";

    /** 获取银行卡类型 */
    public final static String GET_BANK = BASIC_URL + "/bank_type.json";
    /** 地区 */
    public final static String ADD_ADDRESS = BASIC_URL + "/region.json";
    /** 银行卡 */
    public final static String BANDCARD = BASIC_URL + "/member/banks.json";
    /** 删除银行卡 */
    public final static String DELETE_BANDCARD = BASIC_URL + "/member/bank/";
    /** 我的店铺 */
    public final static String DISTRIBUTIONSHOPS = BASIC_URL + "/shop/shop.json";
    /** 我的提现-提现到账户*/
    public final static String WITHDRAW = BASIC_URL + "/member/withdraw_new.json";
    /** 我的记录 -提现记录*/
    public final static String WITHDRAWAL_RECORD = BASIC_URL + "/member/withdraws.json";
    /** 收益 */
    public final static String INCOME  = BASIC_URL + "/shop/income.json";
    /** 推客余额 */
    public final static String RICH = BASIC_URL + "/user/rich.json?type=";
    /** 推客余额-银行 */
    public final static String WITHDRAW_Bank = BASIC_URL + "/member/bank.json";
    /** 推客余额-微信 支付宝 */
    public final static String WITHDRAW_ACCOUNT = BASIC_URL + "/member/withdraw_account.json";
    /** 店铺提现 */
    public final static String WITHDRAW_SHOP = BASIC_URL + "/member/withdraw_shop_new.json?bank_id=";

    /**
     * Merchant statistics for today: orders, income and guiders, in the same order as the total*
     * group below.
     */
    public static final String TODAY_ORDER = BASIC_URL + "/merchant/todayOrder.json";

    public static final String TODAY_INCOME = BASIC_URL + "/merchant/todayIncome.json";

    public static final String TODAY_GUIDER = BASIC_URL + "/merchant/todayGuider.json";

    /**
     * Totals counterparts of the three today* endpoints above.
     */
    public static final String TOTAL_ORDER = BASIC_URL + "/merchant/totalOrder.json";

    public static final String TOTAL_INCOME = BASIC_URL + "/merchant/totalIncome.json";

    public static final String TOTAL_GUIDER = BASIC_URL + "/merchant/totalGuider.json";

    /**
     * Unsettled-order endpoint. Use the constant name as written when searching for its callers.
     */
    public static final String Not_settled = BASIC_URL + "/merchant/unSettledOrder.json";
    /** 申请 */
    public static final String RRD_APPLY = "https://merchant.example/apply";
    /**
     * 手机号码登录
     */
    public final static int LOGINBYIPHONE_TYPE = 2000;

    /**
     * 密码登录
     */
    public final static int LOGINBYPASSWORD_TYPE = 2001;
    /** 自动登录 */
    public static final int AUTOLOGIN_TYPE = 1003;
    /**
     * 下拉刷新
     */
    public final static int REFRESHTYPE = 1001;
    /**
     * 加载更多
     */
    public final static int LOADMORETYPE = 1002;

    /**
     * INIT, REFRESHTYPE 1001, LOADMORETYPE 1002 and AUTOLOGIN_TYPE 1003 share the 1000 range,
     * while the login modes use 2000 and 2001. Tools sends AUTOLOGIN_TYPE as a handler message
     * code, so these values must stay distinct.
     */
    public final static int INIT = 1000;

    /**
     * 保存配置的文件名称
     */
    public final static String SHAREDPREFERENCES_NAME = "tk_rrd_first_pref";

    /**
     * 加密key
     */
    public final static String AES_KEY = "AES_KEY_PLACEHOLDER";

    /**
     * 日志Tag
     */
    public final static String TAG = "推客APP";

    /**保存登录的账号*/
    public static String ACCOUNT = "";

    /**保存登录的密码*/
    public static String PASSWORD = "";

    /**保存手机号*/
    public static String MOBILEPHONE = "";

    /**
     * Member id taken from the decrypted login response and assigned in Tools.requestLogin when
     * the response code is 0. It keeps its initial value until that happens.
     */
    public static String MEMBER = "";

    /**
     * Process-wide mutable value that starts empty, like the account fields above.
     */
    public static String URL = "";

}
