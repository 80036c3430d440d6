/*
 * Lets the user pick a province, a city and an optional county from cascading lists loaded from a
 * region service, and hands the picks back to the caller as an activity result. onCreate builds
 * the views through initView, which asks for the top-level regions. Picking a province asks for
 * its cities, and picking a city asks for its counties, each through address_http with a level tag
 * naming the list to fill. A pick at a higher level clears the lower text fields and lists, so the
 * city and county dialogs depend on the picks above them. The confirm button needs a province and
 * a city, then returns their names and ids; the county may come back as empty text with id 0.
 */
package com.brimeza.rrd_user.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.brimeza.rrd_user.R;
import com.brimeza.rrd_user.bean.City;
import com.brimeza.rrd_user.util.Constants;
import com.brimeza.rrd_user.util.OkHttpManager;
import com.brimeza.rrd_user.util.ToastUtil;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressAddActivity extends BaseActivity implements View.OnClickListener {
    private Toolbar mToolbar;
    private RelativeLayout province;
    private RelativeLayout city;
    private RelativeLayout county;
    private Button determine;
    /**
     * These three strings are level tags, not data: address_http compares its level argument to
     * them with equals to choose which list to clear and fill, so only their being distinct
     * matters.
     */
    private String pro = "a";
    private String cit = "b";
    private String cou = "c";
    private TextView mProvince, mCity, mCounty;
    /**
     * Each list holds the City entries for one level in reply order, and the dialogs map a chosen
     * index straight back into it.
     */
    private ArrayList<City> province_list = new ArrayList<>();
    private ArrayList<City> city_list = new ArrayList<>();
    private ArrayList<City> county_list = new ArrayList<>();
    /**
     * These mirror the trimmed text of the three TextViews. They stay null until the first pick,
     * and they are what the city, county and confirm actions check before going on.
     */
    private String province_text, city_text, county_text;
    /**
     * id is shared scratch space overwritten by every selection. The per-level ids are the ones
     * returned. county_id goes back to 0 (no county) whenever a city is picked, as the county
     * text is cleared then.
     */
    private int province_id, city_id, county_id, id;
    private AddressAddActivity ac;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before initView looks up views, and initView must run before
        // setSupportActionBar because it is what assigns mToolbar.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address_add);
        ac = this;
        setStatusBarColor(ac);
        initView();
        setSupportActionBar(mToolbar);
        setTitle("地区选择");
        mToolbar.setNavigationIcon(R.mipmap.back);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initView() {
        mToolbar = findViewById(R.id.toolbar);
        mProvince = findViewById(R.id.province);
        mCity = findViewById(R.id.city);
        mCounty = findViewById(R.id.county);
        province = getViewById(R.id.add_province);
        city = getViewById(R.id.add_city);
        county = getViewById(R.id.add_county);
        province.setOnClickListener(this);
        city.setOnClickListener(this);
        county.setOnClickListener(this);
        determine = findViewById(R.id.determine_but);
        determine.setOnClickListener(this);

        // Loads the provinces with parent id 1 under the province tag. A province dialog opened
        // before the reply arrives shows whatever entries have come in so far.
        address_http(1, pro);//一级（省份）
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_province://省份
                // The dialog is built from getProvinceName, so item positions line up with
                // province_list. Index 0 is preselected.
                new MaterialDialog.Builder(this)
                        .title("请选择")
                        .items(getProvinceName())
                        .itemsCallbackSingleChoice(0, new MaterialDialog.ListCallbackSingleChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {

                                // which indexes province_list as it stood when the dialog was
                                // built from getProvinceName. The list is only appended to after
                                // that, so the index stays in range for the shown items. With no
                                // items (the request pending or failed) nothing is picked.
                                if (which >= province_list.size()) return true;
                                int parent_id = province_list.get(which).getParent_id();
                                id = province_list.get(which).getId();
                                // province_id is set before the city request goes out, so that the
                                // reply's parentId check against province_id accepts the answer to
                                // this pick.
                                province_id = id;

                                String name = province_list.get(which).getName();
                                Log.i(Constants.TAG, "name:" + name + "--id:" + id + "--parent_id:" + parent_id + "--which:" + which);

                                mProvince.setText(name);
                                mCity.setText("");
                                mCounty.setText("");//上级变更，下级跟着清除
                                // Reading the views back leaves province_text holding the trimmed
                                // name and city_text and county_text as empty strings, so the
                                // city, county and confirm gates now treat the city as unchosen.
                                province_text = mProvince.getText().toString().trim();
                                city_text = mCity.getText().toString().trim();
                                county_text = mCounty.getText().toString().trim();

                                // The chosen province's id is the parent id for the city query.
                                address_http(id, cit);//二级(市)
                                return true;
                            }
                        })
                        .positiveText("确定")
                        .negativeText("取消")
                        .show();
                break;
            case R.id.add_city://市
                // The gate checks the province text, not the city list. If the city reply is still
                // pending, the dialog opens with no items and the size guard below ignores the
                // pick.
                if (province_text == null || "".equals(province_text)) {
                    new MaterialDialog.Builder(this)
                            .title("提示")
                            .content("请选择省份")
                            .positiveText("确定")
                            .show();
                    return;
                }

                new MaterialDialog.Builder(this)
                        .title("请选择")
                        .items(getCityName())
                        .itemsCallbackSingleChoice(0, new MaterialDialog.ListCallbackSingleChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                // Same guard as for provinces: with no items there is nothing to
                                // index.
                                if (which >= city_list.size()) return true;
                                int parent_id = city_list.get(which).getParent_id();
                                id = city_list.get(which).getId();
                                city_id = id;
                                // A new city makes any earlier county invalid, so its id is reset
                                // along with the county text below.
                                county_id = 0;
                                String name = city_list.get(which).getName();
                                Log.i(Constants.TAG, "name:" + name + "--id:" + id + "--parent_id:" + parent_id + "--which:" + which);
                                mCity.setText(name);
                                mCounty.setText("");
                                city_text = mCity.getText().toString().trim();
                                county_text = mCounty.getText().toString().trim();
                                // city_id was set above, so the county reply passes the parentId
                                // == city_id check for this city.
                                address_http(id, cou);//三级（县）
                                return true;
                            }
                        })
                        .positiveText("确定")
                        .negativeText("取消")
                        .show();
                break;
            case R.id.add_county://县
                if (province_text == null || "".equals(province_text)) {
                    new MaterialDialog.Builder(this)
                            .title("提示")
                            .content("请选择省份")
                            .positiveText("确定")
                            .show();
                    return;
                }

                if (city_text == null || "".equals(city_text)) {
                    new MaterialDialog.Builder(this)
                            .title("提示")
                            .content("请选择市")
                            .positiveText("确定")
                            .show();
                    return;
                }

                // The county dialog only opens on a non-empty list. A city with no counties, or
                // whose reply has not arrived, shows a notice instead, and confirm still goes
                // ahead without a county.
                if (county_list.size() == 0) {
                    new MaterialDialog.Builder(this)
                            .title("提示")
                            .content("暂无选择")
                            .positiveText("确定")
                            .show();
                    return;
                }

                new MaterialDialog.Builder(this)
                        .title("请选择")
                        .items(getCountyName())
                        .itemsCallbackSingleChoice(0, new MaterialDialog.ListCallbackSingleChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                // Reached only with a non-empty county_list, and which indexes it
                                // in the order getCountyName produced.
                                int parent_id = county_list.get(which).getParent_id();
                                id = county_list.get(which).getId();
                                county_id = id;
                                String name = county_list.get(which).getName();
                                Log.i(Constants.TAG, "name:" + name + "--id:" + id + "--parent_id:" + parent_id + "--which:" + which);
                                mCounty.setText(name);

                                county_text = mCounty.getText().toString().trim();
                                return true;
                            }
                        })
                        .positiveText("确定")
                        .negativeText("取消")
                        .show();
                break;
            case R.id.determine_but://确定
                // Confirm needs a province and a city. The county is optional, so there is no
                // county check here.
                if (province_text == null || "".equals(province_text)) {
                    new MaterialDialog.Builder(this)
                            .title("提示")
                            .content("请选择省份")
                            .positiveText("确定")
                            .show();
                    return;
                }

                if (city_text == null || "".equals(city_text)) {
                    new MaterialDialog.Builder(this)
                            .title("提示")
                            .content("请选择市")
                            .positiveText("确定")
                            .show();
                    return;
                }
                // Example: picking province id 5 and city id 52 and no county returns the two
                // names, county as the empty string, province_id 5, city_id 52 and county_id 0.
                Intent intent = new Intent();
                intent.putExtra("province", province_text);
                intent.putExtra("city", city_text);
                intent.putExtra("county", county_text);
                intent.putExtra("province_id", province_id);
                intent.putExtra("city_id", city_id);
                intent.putExtra("county_id", county_id);
                // RESULT_OK and then finish deliver these extras to whichever activity started
                // this one for a result.
                this.setResult(RESULT_OK, intent);
                finish();
                break;
        }
    }

    /**
     * 省
     */
    private String[] getProvinceName() {
        // Builds the names in list order, so a dialog index is also a province_list index.
        String[] items = new String[province_list.size()];
        for (int i = 0; i < province_list.size(); i++) {
            items[i] = province_list.get(i).getName();
        }
        return items;
    }

    /**
     * 市
     */
    private String[] getCityName() {
        // Same index mapping as getProvinceName, over city_list.
        String[] items = new String[city_list.size()];
        for (int i = 0; i < city_list.size(); i++) {
            items[i] = city_list.get(i).getName();
        }
        return items;
    }

    /**
     * 县
     */
    private String[] getCountyName() {
        // Same index mapping as getProvinceName, over county_list.
        String[] items = new String[county_list.size()];
        for (int i = 0; i < county_list.size(); i++) {
            items[i] = county_list.get(i).getName();
        }
        return items;
    }

    /**
     * 地区查询，level 标明填充哪一级列表
     */
    private void address_http(int parentId, final String level) {
        //市县数据清空
        if (level.equals(cit)) {
            // A new province makes both the old cities and the old counties stale, so both lists
            // are emptied.
            city_list.clear();
            county_list.clear();
        }
        //县数据清空
        if (level.equals(cou)) {
            // A new city leaves the city list alone and empties only the counties.
            county_list.clear();
        }
        // Clearing happens before the request is sent, so a city or county dialog opened while the
        // reply is pending shows an empty or partial list. A late reply for a parent that is no
        // longer selected is dropped below.
        OkHttpManager.getAsync("https://rrdtk.example/region.json?parent_id=" + parentId, new OkHttpManager.DataCallback() {
            @Override
            public void requestFailure(Call call, IOException e) {
                // A failure only shows the exception message. The lists stay as cleared above, so
                // the matching dialog stays empty until the user picks the parent again.
                ToastUtil.show(e.getMessage());
            }

            @Override
            public void requestSuccess(String result) {

                Log.i(Constants.TAG, "OkHttpUrl:https://rrdtk.example/region.json?parent_id=" + parentId);
                try {
                    // The reply is expected to look like data.list, an array of objects with name,
                    // id and parent_id. A missing key or a wrong type throws JSONException, and
                    // any entries added before the bad element are kept.
                    JSONObject response = new JSONObject(result);
                    JSONObject jsonData = response.getJSONObject("data");
                    JSONArray jsonArray = jsonData.getJSONArray("list");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject region = jsonArray.getJSONObject(i);
                        String name = region.getString("name");
                        int id = region.getInt("id");
                        int parent_id = region.getInt("parent_id");
                        // The City constructor takes id, parent_id and name in that order.
                        City city = new City(id, parent_id, name);
                        // The tag decides the target list, and city or county entries are kept
                        // only while their parent is still the selected one. Province results are
                        // appended without a prior clear, so a second call with pro would
                        // duplicate every province entry.
                        if (level.equals(pro)) {
                            province_list.add(city);
                        }
                        // Example: the user picks province 5 and then province 7 before 5's reply
                        // arrives. That reply carries parentId 5, which is not province_id 7, so
                        // its cities are skipped, while 7's reply fills the list.
                        if (level.equals(cit) && parentId == province_id) {
                            city_list.add(city);
                        }
                        if (level.equals(cou) && parentId == city_id) {
                            county_list.add(city);
                        }
                    }
                } catch (JSONException e) {
                    // A parse error is only printed. The user sees no message, and the list keeps
                    // whatever was added before the error.
                    e.printStackTrace();
                }
            }
        });
    }

}
