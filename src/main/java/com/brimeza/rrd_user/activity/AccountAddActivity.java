/*
 * Collects a bank account (card number, holder name, branch name, bank, account type and region)
 * and posts it to a remote endpoint. On creation it fetches the bank list asynchronously into
 * list, which the bank dialog reads through getData. Picking an entry stores that bank's code in
 * newbank_code by the same index. The region comes back from AddressAddActivity through
 * onActivityResult, which fills the id fields that the submit handler turns into codes. The
 * card-number field regroups digits with '-' as the user types, and the dashes are stripped before
 * sending; a 104 reply triggers Tools.automatic_logon and a resubmission.
 */
package com.brimeza.rrd_user.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.brimeza.rrd_user.R;
import com.brimeza.rrd_user.bean.BankListBean;
import com.brimeza.rrd_user.util.Constants;
import com.brimeza.rrd_user.util.OkHttpManager;
import com.brimeza.rrd_user.util.ToastUtil;
import com.brimeza.rrd_user.util.Tools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


public class AccountAddActivity extends BaseActivity implements View.OnClickListener {

    private Button AddCard;
    private EditText eNumber, eName, eBank;
    /**
     * Holds this activity so the anonymous listeners and network callbacks can pass it where a
     * context or activity is needed.
     */
    private AccountAddActivity ac;
    /**
     * Region names and ids are set only in onActivityResult; the ids stay 0 until a region is
     * returned, and the submit check relies on that for province and city.
     */
    private String province, city, county;
    private int province_id, city_id, county_id;
    private String address = "";
    private TextView mRegion_t;
    private Toolbar mToolbar;
    private TextView mIdAccountNumber;
    private TextView mIdName;
    private TextView mIdOpeningBank;
    private TextView SelectA, AccountNumber;
    private RelativeLayout Region, Account, AccountType;
    /**
     * Filled by the bank_list callback in response order; getData builds the dialog items in the
     * same order, so a dialog index maps straight back to an entry here.
     */
    private ArrayList<BankListBean> list = new ArrayList<>();
    /**
     * Null until a bank is picked in the bank dialog, and submission requires it to be non-empty.
     */
    private String newbank_code;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_add);
        ac = this;
        setStatusBarColor(ac);
        initView();
        // mToolbar is assigned inside initView, so initView has to run before the toolbar is
        // installed and given its icon and listener.
        setSupportActionBar(mToolbar);
        setTitle("账户添加");
        mToolbar.setNavigationIcon(R.mipmap.back);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initView() {
        eNumber = findViewById(R.id.account_number);
        bankCardNumAddSpace(eNumber);
        eNumber.setOnClickListener(this);
        eName = findViewById(R.id.account_name);
        eName.setOnClickListener(this);
        eBank = findViewById(R.id.account_bank);
        eBank.setOnClickListener(this);
        mToolbar = findViewById(R.id.toolbar);
        mIdAccountNumber = findViewById(R.id.id_account_number);
        mIdName = findViewById(R.id.id_name);
        mIdOpeningBank = findViewById(R.id.id_opening_bank);
        SelectA = findViewById(R.id.selecta);
        AccountNumber = findViewById(R.id.accountnumber);
        Region = getViewById(R.id.region);
        Region.setOnClickListener(this);
        Account = getViewById(R.id.account);
        Account.setOnClickListener(this);
        AccountType = getViewById(R.id.accounttype);
        AccountType.setOnClickListener(this);
        mRegion_t = findViewById(R.id.region_t);
        AddCard = findViewById(R.id.id_addcard);
        AddCard.setOnClickListener(this);
        // The bank list is requested once here; if the bank dialog opens before the response
        // arrives, getData yields an empty array and the dialog has no items.
        bank_list();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.accounttype:
                // These two labels are matched by exact text at submit time: the private label
                // maps to type "0" and the corporate label to "1".
                String[] AccountTypeitem = {"对公账户", "对私账户"};
                new MaterialDialog.Builder(this)
                        .title("请选择")
                        .items(AccountTypeitem)
                        .itemsCallbackSingleChoice(0, new MaterialDialog.ListCallbackSingleChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                // Only the label is stored; the numeric type is derived from this
                                // text when the card is submitted.
                                AccountNumber.setText(text);
                                return true;
                            }
                        })
                        .positiveText("确定")
                        .negativeText("取消")
                        .show();
                break;
            case R.id.account:
                new MaterialDialog.Builder(this)
                        .title("请选择")
                        .items(getData())
                        .itemsCallbackSingleChoice(0, new MaterialDialog.ListCallbackSingleChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                // which is a position in the array from getData, which follows
                                // list order, so list.get(which) is the bank whose name was
                                // tapped.
                                newbank_code = list.get(which).getBank_code();
                                SelectA.setText(text);
                                return true;
                            }
                        })
                        .positiveText("确定")
                        .negativeText("取消")
                        .show();
                break;
            case R.id.region:
                Intent intent = new Intent();
                intent.setClass(ac, AddressAddActivity.class);
                // onActivityResult switches only on resultCode, so request code 0 is not checked
                // on return.
                startActivityForResult(intent, 0);
                break;
            case R.id.account_number:
                eNumber.setCursorVisible(true);
                break;
            case R.id.account_name:
                eName.setCursorVisible(true);
                break;
            case R.id.account_bank:
                eBank.setCursorVisible(true);
                break;
            case R.id.id_addcard:
                String account_name = eName.getText().toString().trim();
                String account_no = eNumber.getText().toString().trim();
                String brabank_name = eBank.getText().toString().trim();
                // These come from int ids, so they are never empty strings. If no region was
                // picked, each one is "0", so the check below asks for the province and city ids
                // themselves (the county may be 0).
                String province_code = province_id + "";
                String city_code = city_id + "";
                String district_code = county_id + "";
                // Removes the grouping dashes the watcher inserted, e.g. "6222-0212-3456-7890"
                // becomes "6222021234567890".
                account_no = account_no.replace("-", "");
                // If the label holds neither known text, type stays empty.
                String type = "";
                if (AccountNumber.getText().toString().trim().equals("对私账户")) {
                    type = "0";
                } else if (AccountNumber.getText().toString().trim().equals("对公账户")) {
                    type = "1";
                }
                // The account type is checked through its label text rather than through type, and
                // the bank through the code picked in the bank dialog.
                if (!TextUtils.isEmpty(account_name) && !TextUtils.isEmpty(account_no) && !TextUtils.isEmpty(brabank_name) && province_id != 0 && city_id != 0 && !TextUtils.isEmpty(district_code) && !TextUtils.isEmpty(AccountNumber.getText().toString().trim()) && !TextUtils.isEmpty(newbank_code)) {
                    // The bank is sent by its code from the dialog, while brabank_name is the free
                    // text typed for the branch.
                    addcard(type, account_no, newbank_code, account_name, brabank_name, province_code, city_code, district_code);
                } else {
                    ToastUtil.show("请填写完整信息！");
                }
                break;
        }
    }

    private void addcard(String newtype, String newaccount_no, String newbank_code, String newaccount_name, String newbrabank_name, String newprovince_code, String newcity_code, String newdistrict_code) {
        // mLoading is dismissed first thing in both the failure and the success callback.
        mLoading.show();
        Map<String, String> map = null;
        try {
            map = new HashMap<>();
            map.put("type", newtype);
            map.put("account_no", newaccount_no);
            map.put("bank_code", newbank_code);
            map.put("account_name", newaccount_name);
            map.put("brabank_name", newbrabank_name);
            map.put("province_code", newprovince_code);
            map.put("city_code", newcity_code);
            map.put("district_code", newdistrict_code);

        } catch (Exception e) {
            e.printStackTrace();
        }
        // The request is asynchronous; the result arrives in one of the two callbacks below.
        OkHttpManager.postAsync("https://api.example/member/bank.json", map, new OkHttpManager.DataCallback() {
            @Override
            public void requestFailure(Call call, IOException e) {
                mLoading.dismiss();
                // The timeout case is recognised from the exception's string form.
                if (e.toString().contains("java.net.SocketTimeoutException")) {
                    ToastUtil.show("请求超时！");
                }
                ToastUtil.show("请求超时");
            }

            @Override
            public void requestSuccess(String result) {
                mLoading.dismiss();
                try {
                    Log.i(Constants.TAG, "添加银行卡:" + result);
                    JSONObject response = new JSONObject(result);
                    String msg = response.getString("message");
                    // code arrives as a string and is parsed to an int. 0 shows the message and
                    // closes the screen, 1 only shows the message, and 104 logs in again and
                    // resubmits; any other code is only logged.
                    int code = Integer.parseInt(response.getString("code"));
                    switch (code) {
                        case 0:
                            ToastUtil.show(msg);
                            finish();
                            break;
                        case 1:
                            ToastUtil.show(msg);
                            break;
                        case 104:
                            // After the automatic login, the form is read again exactly as the
                            // submit click does and the same request is sent, so each 104 reply
                            // starts another round.
                            Tools.automatic_logon(ac);
                            String account_name = eName.getText().toString().trim();
                            String account_no = eNumber.getText().toString().trim();
                            String brabank_name = eBank.getText().toString().trim();
                            String province_code = province_id + "";
                            String city_code = city_id + "";
                            String district_code = county_id + "";
                            account_no = account_no.replace("-", "");
                            String type = "";
                            if (AccountNumber.getText().toString().trim().equals("对私账户")) {
                                type = "0";
                            } else if (AccountNumber.getText().toString().trim().equals("对公账户")) {
                                type = "1";
                            }
                            addcard(type, account_no, newbank_code, account_name, brabank_name, province_code, city_code, district_code);
                            break;
                    }
                    // Logged for every reply that parsed, whatever its code.
                    Log.i(Constants.TAG, msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK return updates the region; any other result leaves the earlier region
        // and ids in place.
        switch (resultCode) {
            case RESULT_OK:
                Bundle extras = data.getExtras();
                province = extras.getString("province");
                city = extras.getString("city");
                county = extras.getString("county");
                // Bundle.getInt returns 0 for a missing key, which leaves the id looking
                // unselected to the submit check.
                province_id = extras.getInt("province_id");
                city_id = extras.getInt("city_id");
                county_id = extras.getInt("county_id");
                if (province == null)
                    province = "";
                if (city == null)
                    city = "";
                // An empty county gives a two-part label, e.g. province "P" and city "C" give
                // "P-C"; otherwise it is "P-C-X" with the county X.
                if (county.equals("")) {
                    address = province + "-" + city;
                } else {
                    address = province + "-" + city + "-" + county;
                }
                mRegion_t.setText(address);
                break;
            default:
                break;
        }
    }

    // Formats the card number into groups of four digits separated by '-'
    protected void bankCardNumAddSpace(EditText mEditText) {
        mEditText.addTextChangedListener(new TextWatcher() {
            // Lengths before and after each edit; when they match, the edit is not reformatted.
            int beforeTextLength = 0;
            int onTextLength = 0;
            // Set when an edit needs regrouping; it also blocks the nested pass caused by setText
            // in afterTextChanged.
            boolean isChanged = false;
            int location = 0;
            private char[] tempChar;
            // Holds the new text copied in onTextChanged, then is rebuilt with dashes in
            // afterTextChanged.
            private StringBuffer buffer = new StringBuffer();
            // Number of dashes in the text before the edit, compared later with the dashes after
            // regrouping to move the cursor.
            int konggeNumberB = 0;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

                // Records the old length, empties the buffer so onTextChanged starts from nothing,
                // and counts the old dashes.
                beforeTextLength = s.length();
                if (buffer.length() > 0) {
                    buffer.delete(0, buffer.length());
                }
                konggeNumberB = 0;
                for (int i = 0; i < s.length(); i++) {
                    if (s.charAt(i) == '-') {
                        konggeNumberB++;
                    }
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

                onTextLength = s.length();
                buffer.append(s.toString());
                // Skips edits that keep the length, texts of three characters or fewer, and the
                // nested call made by setText, when isChanged is still true; the flag is cleared
                // so the nested afterTextChanged does nothing.
                if (onTextLength == beforeTextLength || onTextLength <= 3
                        || isChanged) {
                    isChanged = false;
                    return;
                }
                isChanged = true;

            }

            @Override
            public void afterTextChanged(Editable s) {

                if (isChanged) {
                    // The cursor position is read before the text is replaced so it can be
                    // restored afterwards.
                    location = mEditText.getSelectionEnd();
                    int index = 0;
                    // Strips every dash so the digits can be regrouped from scratch; deleting
                    // without advancing index handles adjacent dashes.
                    while (index < buffer.length()) {
                        if (buffer.charAt(index) == '-') {
                            buffer.deleteCharAt(index);
                        } else {
                            index++;
                        }
                    }

                    index = 0;
                    int konggeNumberC = 0;
                    while (index < buffer.length()) {
                        // Checking the running index after each insert gives groups of four:
                        // "1234567890" gets a dash at 4, giving "1234-567890", then at 9, giving
                        // "1234-5678-90". At most four dashes are added, so characters past index
                        // 23 stay ungrouped.
                        if (index == 4 || index == 9 || index == 14
                                || index == 19) {
                            buffer.insert(index, '-');
                            konggeNumberC++;
                        }
                        index++;
                    }

                    // Moves the cursor past newly added dashes: typing a fifth digit after "1234"
                    // has 0 dashes before and 1 after, so the cursor goes from 5 to 6 in "1234-5".
                    if (konggeNumberC > konggeNumberB) {
                        location += (konggeNumberC - konggeNumberB);
                    }

                    tempChar = new char[buffer.length()];
                    buffer.getChars(0, buffer.length(), tempChar, 0);
                    String str = buffer.toString();
                    // Keeps the cursor within 0 and the new text length before it is applied.
                    if (location > str.length()) {
                        location = str.length();
                    } else if (location < 0) {
                        location = 0;
                    }

                    // Replacing the text re-enters this watcher; isChanged is still true here,
                    // which makes the nested onTextChanged return early.
                    mEditText.setText(str);
                    Editable etable = mEditText.getText();
                    Selection.setSelection(etable, location);
                    // Cleared after the nested pass so the next user edit is evaluated normally.
                    isChanged = false;
                }
            }
        });
    }

    private void bank_list() {
        // On failure only the exception message is shown, and list stays empty.
        OkHttpManager.getAsync("https://api.example/bank_type.json", new OkHttpManager.DataCallback() {
            @Override
            public void requestFailure(Call call, IOException e) {
                ToastUtil.show(e.getMessage());
            }
            @Override
            public void requestSuccess(String result) {
                try {
                    // Expects {"data":{"list":[{"code":...,"name":...}]}}; a parse error partway
                    // through keeps the entries already added.
                    JSONObject response = new JSONObject(result);
                    JSONObject data = response.getJSONObject("data");
                    JSONArray jsonArray = data.getJSONArray("list");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject bank = jsonArray.getJSONObject(i);
                        String bank_code = bank.getString("code");
                        String bank_name = bank.getString("name");
                        BankListBean listBean = new BankListBean(bank_code, bank_name);
                        list.add(listBean);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private String[] getData() {
        // Bank names in list order, so a dialog position equals the list index used to read
        // newbank_code.
        String[] items = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            items[i] = list.get(i).getBank_name();
        }
        return items;
    }
}
