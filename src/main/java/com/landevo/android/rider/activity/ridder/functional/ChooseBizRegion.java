/*
 * Lets the rider pick a delivery position by drilling down from city to district to business
 * region in three lists. It then passes the chosen region's coordinates to ToolBox.setPosition and
 * finishes with RESULT_OK. Each tap starts a worker thread that queries
 * MainApplication.regionController, parses the JSON array into CityData items and posts them to
 * activityHandler as message 66, 67 or 68. handle then refills the matching list on the main
 * thread. nowCityCode and nowDistCode hold the latest selection, so replies to an earlier tap are
 * dropped. Relocate instead resolves the city from MainApplication's coordinates, and choose-city
 * reloads the supported city list.
 */
package com.landevo.android.rider.activity.ridder.functional;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.landevo.android.rider.R;
import com.landevo.android.rider.activity.BaseActivity;
import com.landevo.android.rider.adapter.homepage.BizRegionCityList;
import com.landevo.android.rider.application.MainApplication;
import com.landevo.android.rider.data.CityData;
import com.landevo.android.rider.data.constant.RequestResultCode;
import com.landevo.android.rider.tool.ToolBox;
import com.landevo.android.rider.tool.handler.ActivityHandler;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Worker threads never touch views directly. Every result comes back through handle(Message),
 * which updates the lists and the two header text views.
 */
public class ChooseBizRegion extends BaseActivity implements View.OnClickListener{
    View back;
    // 城市
    LinkedList<CityData> leftData = new LinkedList<CityData>();
    /**
     * leftList shows leftData (cities), middleList shows middleData (districts) and rightList
     * shows rightData (regions). handle refills these same LinkedList objects in place with clear
     * and addAll, then calls setData and notifyDataSetChanged on the adapter that wraps them.
     */
    ListView leftList ;
    BizRegionCityList leftBizRegionListAdapter;
    // 发货区域
    LinkedList<CityData> rightData = new LinkedList<CityData>();
    ListView rightList;
    BizRegionCityList rightBizRegionListAdapter;
    // 区县
    LinkedList<CityData> middleData = new LinkedList<CityData>();
    ListView middleList ;
    BizRegionCityList middleBizRegionListAdapter;
    /**
     * Set on a city tap, in onCreate and in the relocate thread. It is compared with the cityCode
     * carried by each 67 reply.
     */
    String nowCityCode;
    /**
     * Code of the district last tapped. Only the regions fetched for it are shown.
     */
    String nowDistCode;
    // 自己选择的城市
    String cityName = "";
    // 自己选择的工作区域
    String distName = "";
    /**
     * position shows the chosen city, and position2 shows the city with the district appended
     * directly. handle rewrites both on every message while cityName is non-empty, so picking city
     * A and then district B ends with "A" and "AB".
     */
    TextView position;
    TextView position2;
    /**
     * relocate resolves the city from MainApplication's coordinates; chooseCity shows the full
     * list of supported cities instead.
     */
    View relocate;
    View chooseCity;
    /**
     * The worker threads below post their results here. Each result comes back in handle, keyed by
     * message.what.
     */
    ActivityHandler activityHandler = new ActivityHandler(this);
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_biz_region_choose);
        showStatusBar();
        RelativeLayout head = (RelativeLayout) this.findViewById(R.id.head_layout);
        // The head's parent is a LinearLayout in this layout, so its params are cast to
        // LinearLayout.LayoutParams; a different parent type would throw ClassCastException.
        LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams)head.getLayoutParams();
        linearParams.height = getStatusBarHeight();
        head.setLayoutParams(linearParams);
        back = findViewById(R.id.back);
        back.setOnClickListener(this);
        leftList = (ListView)findViewById(R.id.leftList);
        leftBizRegionListAdapter = new BizRegionCityList(getApplicationContext(),leftData,activityHandler);
        leftList.setAdapter(leftBizRegionListAdapter);
        leftList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // 获取该城市的所有区县
                nowCityCode = leftData.get(i).code;
                cityName = leftData.get(i).name;
                // The request carries this city's code, and handle accepts only a 67 reply whose
                // cityCode equals nowCityCode as set above. If two cities are tapped in quick
                // succession, only the second city's districts are shown.
                getDistricts(leftData.get(i).code);

            }
        });

        middleList = (ListView)findViewById(R.id.middleList);
        middleBizRegionListAdapter = new BizRegionCityList(getApplicationContext(),middleData, activityHandler);
        middleList.setAdapter(middleBizRegionListAdapter);
        middleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // 清空对应列表数据，进行发货区域重新获取
                rightData.clear();
                // The region list is emptied before the new fetch, so the previous district's
                // regions are not shown while loading. If the reply is null, the list stays empty.
                rightBizRegionListAdapter.notifyDataSetChanged();
                distName = middleData.get(i).name;
                // nowDistCode is set before the request, so handle's 68 check accepts this
                // district's reply and drops a slower reply for an earlier tap.
                nowDistCode = middleData.get(i).code;
                getBizRegions(nowCityCode,middleData.get(i).code);
            }
        });

        rightList = (ListView) findViewById(R.id.rightList);
        rightBizRegionListAdapter = new BizRegionCityList(getApplicationContext(),rightData,activityHandler);
        rightList.setAdapter(rightBizRegionListAdapter);

        rightList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the tapped region's latitude and longitude are passed on, through
                // ToolBox.setPosition. The result intent has no extras, so the caller receives
                // just RESULT_OK.
                ToolBox.setPosition(getApplicationContext(), rightData.get(position).latitude, rightData.get(position).longitude);
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        position = (TextView)findViewById(R.id.position);
        // Both header fields start with MainApplication.cityName. The district is added to
        // position2 only once handle runs with distName set.
        position.setText(MainApplication.cityName);
        position2 = (TextView)findViewById(R.id.position2);
        position2.setText(MainApplication.cityName);
        relocate = findViewById(R.id.relocate);
        relocate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 清空列表
                middleData.clear();
                rightData.clear();
                leftData.clear();
                rightBizRegionListAdapter.notifyDataSetChanged();
                leftBizRegionListAdapter.notifyDataSetChanged();
                middleBizRegionListAdapter.notifyDataSetChanged();
                // With cityName empty, handle stops rewriting the header, so the old text stays
                // until a new city name is assigned.
                cityName = "";
                distName = "";
                // A Throwable from this call is posted as message 70 and shown as a toast. The
                // relocate thread below still starts. The call is skipped when getLat returns -1.
                try{
                    if (MainApplication.getLat() != -1) {
                        ToolBox.setPosition(getApplicationContext(), MainApplication.getLat(), MainApplication.getLon());
                    }
                }catch (Throwable e){
                    Message message = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putString("msg", e.toString());
                    message.setData(bundle);
                    // 显示提示
                    message.what = 70;
                    activityHandler.sendMessage(message);
                }
                // The worker first runs getCurrentPosition, which may overwrite
                // MainApplication.cityCode and cityName. Next it starts the district load for that
                // code, then copies the code and name into nowCityCode and cityName. It finishes
                // with RESULT_OK whether or not a position was found. When the lookup returns
                // null, the MainApplication values used here are the old ones.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // 获取当前城市的地址
                        getCurrentPosition();
                        // 获取该城市的所有区县
                        getDistricts(MainApplication.cityCode);
                        // 像跳转页返回当前城市
                        nowCityCode = MainApplication.cityCode;
                        cityName = MainApplication.cityName;
                        // The result intent is empty; the caller sees the new position only
                        // through MainApplication's static fields.
                        Intent intent = new Intent();
                        setResult(RESULT_OK, intent);
                        ChooseBizRegion.this.finish();

                    }
                }).start();
            }
        });
        chooseCity = findViewById(R.id.chooseCity);
        chooseCity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 清空列表
                middleData.clear();
                rightData.clear();
                leftData.clear();
                rightBizRegionListAdapter.notifyDataSetChanged();
                leftBizRegionListAdapter.notifyDataSetChanged();
                middleBizRegionListAdapter.notifyDataSetChanged();
                // 获取所有支持的城市列表
                cityName = "";
                distName = "";
                // getCities posts 66, and its branch in handle shows the city list and hides the
                // district list. The header is left alone because cityName was just cleared.
                getCities();
            }
        });
        // On entry, the districts of MainApplication.cityCode are loaded and the city list never
        // appears. The 67 reply is accepted only if its code matches nowCityCode, which is
        // assigned on the next line.
        getDistricts(MainApplication.cityCode);
        nowCityCode = MainApplication.cityCode;
        cityName = MainApplication.cityName;
    }
    /**
     * Asks regionController for the city, district and business region at MainApplication.latitude
     * and longitude, and writes them into MainApplication's static fields. A null response changes
     * nothing and posts nothing. On success it posts 69, whose branch in handle sets both header
     * views to the new cityName. A missing key throws JSONException and posts 70 with the
     * exception text. Fields assigned before that key keep their new values, so cityCode and
     * distCode can change while cityName stays old. It touches no views because it runs on the
     * relocate worker thread.
     */
    public void getCurrentPosition(){
        JSONObject data = MainApplication.regionController.getCurrentPosition(MainApplication.latitude, MainApplication.longitude, MainApplication.accessToken);
        if(data != null){
            try {
                // 配送地址，表示当前区域
                MainApplication.cityCode = data.getString("cityCode");
                MainApplication.distCode = data.getString("distCode");
                MainApplication.regionCode = data.getString("bizRegionCode");
                // 表示当前城市
                MainApplication.cityName = data.getString("cityName");
                Message message = new Message();
                // 当前城市已更新
                message.what = 69;
                // 表示当前区域
                Bundle bundle = new Bundle();
                bundle.putSerializable("position", data.getString("bizRegionName"));
                message.setData(bundle);
                activityHandler.sendMessage(message);
            } catch (JSONException e) {
                e.printStackTrace();
                Message message = new Message();
                Bundle bundle = new Bundle();
                bundle.putString("msg", e.toString());
                message.setData(bundle);
                // 显示提示
                message.what = 70;
                activityHandler.sendMessage(message);
            }
        }
    }
    /**
     * Collects the business regions on a worker thread and posts them with 68, which puts them in
     * rightData. A null response posts nothing. An entry that fails to parse is skipped while the
     * rest still load.
     */
    private void getBizRegions(final String cityCode, final String distCode){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // cityCode and distCode are final copies from this call, so the thread requests
                // the tapped district even if nowCityCode or nowDistCode change before it runs.
                JSONArray data = MainApplication.regionController.bizRegions(200,0,10, cityCode, distCode);
                if (data != null) {
                    LinkedList<CityData> bizRegions = new LinkedList<CityData>();
                    for(int i=0; i< data.length();i++){
                        try {
                            CityData cityData = new CityData();
                            JSONObject jsonObject = data.getJSONObject(i);
                            cityData.id = jsonObject.getString("id");
                            cityData.name = jsonObject.getString("name");
                            cityData.code = jsonObject.getString("code");
                            cityData.status = jsonObject.getString("status");
                            cityData.abbrev = jsonObject.getString("abbrev");
                            cityData.pinyin = jsonObject.getString("pinyin");
                            cityData.parentCode = jsonObject.getString("parentCode");
                            cityData.parentName = jsonObject.getString("parentName");
                            cityData.type = jsonObject.getString("type");
                            cityData.latitude = jsonObject.getDouble("latitude");
                            cityData.longitude = jsonObject.getDouble("longitude");
                            // org.json returns the string "null" for a JSON null, and getDouble
                            // would throw on it. Checking first leaves radius unset rather than
                            // dropping the whole entry.
                            if(!jsonObject.getString("radius").equals("null")){
                                cityData.radius = jsonObject.getDouble("radius");
                            }
                            cityData.address = jsonObject.getString("address");
                            cityData.maintainer = jsonObject.getString("maintainer");
                            bizRegions.add(cityData);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                    Message message = new Message();
                    // 发货区域已加载
                    message.what = 68;
                    message.obj = bizRegions;
                    Bundle bundle = new Bundle();
                    // distCode travels with the reply so that handle can compare it with
                    // nowDistCode.
                    bundle.putString("distCode", distCode);
                    message.setData(bundle);
                    activityHandler.sendMessage(message);
                }
            }
        }).start();
    }
    /**
     * Loads the city's districts and posts them with 67, which puts them in middleData, hides the
     * city list and shows the districts. A null response posts nothing.
     */
    private void getDistricts(final String cityCode){
        new Thread(new Runnable() {
            public void run() {
                JSONArray jsonArray = MainApplication.regionController.getDistricts(cityCode);
                if (jsonArray != null) {
                    LinkedList<CityData> districts = new LinkedList<CityData>();
                    // Every listed key must be present; a missing one throws JSONException, which
                    // skips only that entry. A reply with one bad district still shows the others,
                    // and radius is handled as in getBizRegions.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        try {

                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            CityData data = new CityData();
                            data.abbrev = jsonObject.getString("abbrev");
                            data.address = jsonObject.getString("address");
                            data.code = jsonObject.getString("code");
                            data.id = jsonObject.getString("id");
                            data.latitude = jsonObject.getDouble("latitude");
                            data.longitude = jsonObject.getDouble("longitude");
                            data.maintainer = jsonObject.getString("maintainer");
                            data.name = jsonObject.getString("name");
                            data.parentCode = jsonObject.getString("parentCode");
                            data.parentName = jsonObject.getString("parentName");
                            data.pinyin = jsonObject.getString("pinyin");
                            if(!jsonObject.getString("radius").equals("null")){
                                data.radius = jsonObject.getDouble("radius");
                            }
                            data.status = jsonObject.getString("status");
                            data.type = jsonObject.getString("type");
                            districts.add(data);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    Message message = new Message();
                    // 区县已加载
                    message.what = 67;
                    message.obj = districts;
                    Bundle bundle = new Bundle();
                    // cityCode tags the reply for the stale check in handle's 67 branch.
                    bundle.putString("cityCode", cityCode);
                    message.setData(bundle);
                    activityHandler.sendMessage(message);
                }
            }
        }).start();
    }
    /**
     * Loads the supported cities and posts them with 66, which puts them in leftData.
     */
    private void getCities() {
        //获取支持的城市列表
        new Thread(new Runnable() {
            public void run() {
                JSONArray jsonArray = MainApplication.regionController.getCities();
                // A null reply posts nothing, so after chooseCity has cleared the lists they stay
                // empty. This reply carries no code in its bundle, and handle's 66 branch accepts
                // every city list that arrives.
                if (jsonArray != null) {
                    LinkedList<CityData> cities = new LinkedList<CityData>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        try {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            CityData data = new CityData();
                            data.abbrev = jsonObject.getString("abbrev");
                            data.address = jsonObject.getString("address");
                            data.code = jsonObject.getString("code");
                            data.id = jsonObject.getString("id");
                            data.latitude = jsonObject.getDouble("latitude");
                            data.longitude = jsonObject.getDouble("longitude");
                            data.maintainer = jsonObject.getString("maintainer");
                            data.name = jsonObject.getString("name");
                            data.parentCode = jsonObject.getString("parentCode");
                            data.parentName = jsonObject.getString("parentName");
                            data.pinyin = jsonObject.getString("pinyin");
                            if(!jsonObject.getString("radius").equals("null")){
                                data.radius = jsonObject.getDouble("radius");
                            }
                            data.status = jsonObject.getString("status");
                            data.type = jsonObject.getString("type");
                            cities.add(data);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    Message message = new Message();
                    // 城市已加载
                    message.what = 66;
                    message.obj = cities;
                    activityHandler.sendMessage(message);
                }
            }
        }).start();
    }
    @Override
    public void handle(Message message){
        // This runs before the switch for every message, so any reply, even a dropped stale one,
        // refreshes the header with the current cityName and distName.
        if(cityName != null && !cityName.equals("")){
            position.setText(cityName);
            position2.setText(cityName+distName);
        }
        switch (message.what){
            // A city list replaces leftData, shows leftList and hides middleList. The region list
            // is not reset here.
            case 66:
                leftData.clear();
                leftData.addAll((LinkedList<CityData>) message.obj);
                leftBizRegionListAdapter.setData(leftData);
                leftBizRegionListAdapter.notifyDataSetChanged();
                leftList.setVisibility(View.VISIBLE);
                middleList.setVisibility(View.GONE);
                break;
            case 67:
                // Districts of a city other than the one chosen last are dropped.
                if (!TextUtils.equals(message.getData().getString("cityCode"), nowCityCode)) {
                    break;
                }
                // Showing the districts hides the city list, so leftList and middleList take turns
                // rather than appear together.
                middleData.clear();
                middleData.addAll((LinkedList<CityData>) message.obj);
                middleBizRegionListAdapter.setData(middleData);
                middleBizRegionListAdapter.notifyDataSetChanged();
                leftList.setVisibility(View.GONE);
                middleList.setVisibility(View.VISIBLE);
                break;
            case 68:
                // Regions of a district other than the one tapped last are dropped.
                if (!TextUtils.equals(message.getData().getString("distCode"), nowDistCode)) {
                    break;
                }
                // The new regions replace whatever rightData held, including anything loaded after
                // the tap cleared it.
                rightData.clear();
                rightData.addAll((LinkedList<CityData>) message.obj);
                rightBizRegionListAdapter.setData(rightData);
                rightBizRegionListAdapter.notifyDataSetChanged();
                break;
            // Sent by getCurrentPosition after MainApplication.cityName changes. position2 gets
            // the city alone, without a district.
            case 69:
                position.setText(MainApplication.cityName);
                position2.setText(MainApplication.cityName);
                break;
            // The text is read from the "msg" key. Both the relocate catch and
            // getCurrentPosition's JSON error send it.
            case 70:
                String msg = message.getData().getString("msg");
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                break;
        }
    }
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.back:
                onBackPressed();
                break;
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case RequestResultCode.POSITION:
                // When request POSITION is denied, the stored position falls back to MainApplication's
                // coordinates unless getLat() is -1.
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    if (MainApplication.getLat() != -1) {
                        ToolBox.setPosition(getApplicationContext(), MainApplication.getLat(), MainApplication.getLon());
                    }
                }
                break;
        }
    }
}
