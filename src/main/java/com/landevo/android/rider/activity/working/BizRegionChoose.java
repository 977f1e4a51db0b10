/*
 * Builds a drill-down picker for a working location: a list of cities, then the districts of the
 * chosen city, then the business regions of the chosen district, with the left and middle columns
 * swapping visibility as the user moves between them. Each load runs on a new thread that calls
 * MainApplication.regionController, turns the returned JSON array into CityData items and posts
 * them to activityHandler. handle() then copies them into the lists the adapters show. The codes
 * nowCityCode and nowDistCode, set by the click listeners before a fetch starts, let handle()
 * discard replies to earlier taps. A region tap or the relocate button stores coordinates and ends
 * the activity with RESULT_OK.
 */
package com.landevo.android.rider.activity.working;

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
import com.landevo.android.rider.data.constant.MessageWhat;
import com.landevo.android.rider.data.constant.RequestResultCode;
import com.landevo.android.rider.tool.ToolBox;
import com.landevo.android.rider.tool.handler.ActivityHandler;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Three-column picker: cities on the left, districts in the middle, business regions on the right.
 * Picking a region stores its coordinates through ToolBox.setPosition and finishes with
 * RESULT_OK.
 */
public class BizRegionChoose extends BaseActivity implements View.OnClickListener {
    View relocate;
    View chooseCity;
    ListView leftList;
    ListView middleList;
    ListView rightList;
    View back;
    TextView position;
    TextView position2;

    /**
     * Backing lists shared by reference with the three adapters; they are cleared and refilled in
     * place and never replaced, so each adapter keeps holding the same list object that setData
     * receives again in handle().
     */
    LinkedList<CityData> leftData = new LinkedList<>();
    LinkedList<CityData> rightData = new LinkedList<>();
    LinkedList<CityData> middleData = new LinkedList<>();

    BizRegionCityList leftBizRegionListAdapter;
    BizRegionCityList middleBizRegionListAdapter;
    BizRegionCityList rightBizRegionListAdapter;

    /**
     * City whose district list the middle column may accept. It is set by a left tap, by the
     * relocate thread and by onCreate, and handle() compares it against the cityCode stored in
     * each district reply.
     */
    String nowCityCode;
    /**
     * The district last tapped in the middle column. Only the regions fetched for it are shown.
     */
    String nowDistCode;
    /**
     * Label parts used by handle(): position gets cityName and position2 gets cityName followed by
     * distName, but only while cityName is non-empty. Relocate and chooseCity reset both to empty.
     */
    String cityName = "";
    String distName = "";

    /**
     * The fetch threads report through this handler. The message codes they post
     * (BIZ_REGION_CHOOSE_GET_CITY_LIST, BIZ_REGION_CHOOSE_GET_DISTRICT_LIST,
     * BIZ_REGION_CHOOSE_GET_BIZ_LIST, BIZ_REGION_CHOOSE_EXCEPTION_SHOW,
     * BIZ_REGION_CHOOSE_GET_CURRENT_POSITION) are the ones matched in handle().
     */
    ActivityHandler activityHandler = new ActivityHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_biz_region_choose);
        showStatusBar();

        // The header view is sized to the status-bar height so the content below starts under the
        // status bar; its layout params are cast to LinearLayout.LayoutParams, which throws
        // ClassCastException if the header's parent is another layout type.
        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.head_layout);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) relativeLayout.getLayoutParams();
        layoutParams.height = getStatusBarHeight();
        relativeLayout.setLayoutParams(layoutParams);

        back = findViewById(R.id.back);
        back.setOnClickListener(this);

        leftList = (ListView) findViewById(R.id.leftList);
        leftBizRegionListAdapter = new BizRegionCityList(getApplicationContext(), leftData, activityHandler);
        leftList.setAdapter(leftBizRegionListAdapter);
        leftList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The city code is recorded before getDistricts starts, so this city's reply
                // passes the check in handle(), while a reply still pending for a city tapped
                // earlier is dropped.
                nowCityCode = leftData.get(position).code;
                cityName = leftData.get(position).name;
                getDistricts(leftData.get(position).code);
            }
        });

        middleList = (ListView) findViewById(R.id.middleList);
        middleBizRegionListAdapter = new BizRegionCityList(getApplicationContext(), middleData, activityHandler);
        middleList.setAdapter(middleBizRegionListAdapter);
        middleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The right column is emptied at once so regions of the previous district never
                // show while the new ones load; nowDistCode is updated before the fetch so only
                // this district's reply is accepted.
                rightData.clear();
                rightBizRegionListAdapter.notifyDataSetChanged();
                distName = middleData.get(position).name;
                nowDistCode = middleData.get(position).code;
                getBizRegions(nowCityCode, middleData.get(position).code);
            }
        });

        rightList = (ListView) findViewById(R.id.rightList);
        rightBizRegionListAdapter = new BizRegionCityList(getApplicationContext(), rightData, activityHandler);
        rightList.setAdapter(rightBizRegionListAdapter);
        rightList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped region's latitude and longitude are saved; the returned Intent
                // carries no extras, so RESULT_OK is the only thing this activity itself hands
                // back.
                ToolBox.setPosition(getApplicationContext(), rightData.get(position).latitude, rightData.get(position).longitude);
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        position = (TextView) findViewById(R.id.position);
        // Both labels start with the application's current city name; handle() overwrites them on
        // each message once cityName is non-empty.
        position.setText(MainApplication.cityName);
        position2 = (TextView) findViewById(R.id.position2);
        position2.setText(MainApplication.cityName);

        relocate = findViewById(R.id.relocate);
        relocate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All three columns and both name parts are cleared first, so no rows from the
                // previous choice stay visible during the reload.
                middleData.clear();
                rightData.clear();
                leftData.clear();
                rightBizRegionListAdapter.notifyDataSetChanged();
                leftBizRegionListAdapter.notifyDataSetChanged();
                middleBizRegionListAdapter.notifyDataSetChanged();
                cityName = "";
                distName = "";
                try {
                    // When getLat() returns -1 the store is skipped and the saved position is left
                    // as it was.
                    if(MainApplication.getLat() != -1)
                        ToolBox.setPosition(getApplicationContext(), MainApplication.getLat(), MainApplication.getLon());
                } catch (Throwable e) {
                    // Any failure is shown as a toast through BIZ_REGION_CHOOSE_EXCEPTION_SHOW
                    // rather than leaving the click handler.
                    Message message = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putString("msg", e.toString());
                    message.setData(bundle);
                    message.what = MessageWhat.BIZ_REGION_CHOOSE_EXCEPTION_SHOW;
                    activityHandler.sendMessage(message);
                }
                // getCurrentPosition returns its reply directly, so it runs on a new thread
                // instead of inside the click handler. It writes MainApplication.cityCode and
                // cityName, which the following lines then read. getDistricts starts yet another
                // thread, and the activity finishes with RESULT_OK without waiting for that
                // district reply.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        getCurrentPosition();
                        getDistricts(MainApplication.cityCode);
                        nowCityCode = MainApplication.cityCode;
                        cityName = MainApplication.cityName;
                        Intent intent = new Intent();
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }).start();
            }
        });

        chooseCity = findViewById(R.id.chooseCity);
        chooseCity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                middleData.clear();
                rightData.clear();
                leftData.clear();
                rightBizRegionListAdapter.notifyDataSetChanged();
                leftBizRegionListAdapter.notifyDataSetChanged();
                middleBizRegionListAdapter.notifyDataSetChanged();
                cityName = "";
                distName = "";
                // Refills the left column with all cities. On BIZ_REGION_CHOOSE_GET_CITY_LIST,
                // handle() shows that column and hides the middle one.
                getCities();
            }
        });

        // Opening state: the districts of MainApplication.cityCode are requested for the middle
        // column, with that city as the current one and its name as the label.
        getDistricts(MainApplication.cityCode);
        nowCityCode = MainApplication.cityCode;
        cityName = MainApplication.cityName;
    }

    /**
     * Asks regionController which city, district and business region contain MainApplication's
     * latitude and longitude, and writes the codes and city name back into MainApplication. A null
     * reply changes nothing and posts nothing. A missing key throws JSONException, which is
     * printed and shown as a toast, and any fields assigned before that key stay changed.
     */
    public void getCurrentPosition() {
        JSONObject jsonObject = MainApplication.regionController.getCurrentPosition(MainApplication.latitude, MainApplication.longitude, MainApplication.accessToken);
        if (jsonObject != null) {
            try {
                MainApplication.cityCode = jsonObject.getString("cityCode");
                MainApplication.distCode= jsonObject.getString("distCode");
                MainApplication.regionCode= jsonObject.getString("bizRegionCode");
                MainApplication.cityName= jsonObject.getString("cityName");
                // This message makes handle() refresh both labels from MainApplication.cityName.
                Message msg = new Message();
                msg.what = MessageWhat.BIZ_REGION_CHOOSE_GET_CURRENT_POSITION;
                Bundle bundle = new Bundle();
                bundle.putSerializable("position", jsonObject.getString("bizRegionName"));
                msg.setData(bundle);
                activityHandler.sendMessage(msg);
            } catch (JSONException e) {
                e.printStackTrace();
                Message message = new Message();
                Bundle bundle = new Bundle();
                bundle.putString("msg", e.toString());
                message.setData(bundle);
                message.what = MessageWhat.BIZ_REGION_CHOOSE_EXCEPTION_SHOW;
                activityHandler.sendMessage(message);
            }
        }
    }

    /**
     * Fetches the regions of one district on a new thread. An entry missing a required key throws
     * JSONException and is skipped alone, so the list can be shorter than the array. An empty
     * array still posts an empty list, which leaves the right column empty.
     */
    private void getBizRegions(final String cityCode, final String distCode) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONArray jsonArray = MainApplication.regionController.bizRegions(200, 0, 10, cityCode, distCode);
                // On a null array no message is posted, so the right column stays empty after the
                // middle click cleared it. The regions are collected here and handed to handle(),
                // which alone changes the lists the adapters show.
                if (jsonArray != null) {
                    LinkedList<CityData> bizRegions = new LinkedList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        try {
                            CityData bizRegion = new CityData();
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            bizRegion.id = jsonObject.getString("id");
                            bizRegion.name = jsonObject.getString("name");
                            bizRegion.code = jsonObject.getString("code");
                            bizRegion.status = jsonObject.getString("status");
                            bizRegion.abbrev = jsonObject.getString("abbrev");
                            bizRegion.pinyin = jsonObject.getString("pinyin");
                            bizRegion.parentCode = jsonObject.getString("parentCode");
                            bizRegion.parentName = jsonObject.getString("parentName");
                            bizRegion.type = jsonObject.getString("type");
                            bizRegion.latitude = jsonObject.getDouble("latitude");
                            bizRegion.longitude = jsonObject.getDouble("longitude");
                            // A JSON null radius reads back from getString as the text "null", so
                            // this check avoids getDouble, which would throw and drop the whole
                            // entry; radius then keeps whatever CityData holds by default.
                            if (!jsonObject.getString("radius").equals("null"))
                                bizRegion.radius = jsonObject.getDouble("radius");
                            bizRegion.address = jsonObject.getString("address");
                            bizRegion.maintainer = jsonObject.getString("maintainer");
                            bizRegions.add(bizRegion);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    Message message = new Message();
                    message.what = MessageWhat.BIZ_REGION_CHOOSE_GET_BIZ_LIST;
                    message.obj = bizRegions;
                    Bundle bundle = new Bundle();
                    // The district code travels with the list so handle() can compare it with
                    // nowDistCode and ignore replies for a district no longer selected.
                    bundle.putString("distCode", distCode);
                    message.setData(bundle);
                    activityHandler.sendMessage(message);
                }
            }
        }).start();
    }

    /**
     * Same per-entry parsing as getBizRegions, for the districts of one city; the reply carries
     * cityCode for the stale check in handle(). A null array posts nothing and leaves the middle
     * column as it was.
     */
    private void getDistricts(final String cityCode) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONArray jsonArray = MainApplication.regionController.getDistricts(cityCode);
                if (jsonArray != null) {
                    LinkedList<CityData> districts = new LinkedList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        try {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            CityData cityData = new CityData();
                            cityData.abbrev = jsonObject.getString("abbrev");
                            cityData.address = jsonObject.getString("address");
                            cityData.code = jsonObject.getString("code");
                            cityData.id = jsonObject.getString("id");
                            cityData.latitude = jsonObject.getDouble("latitude");
                            cityData.longitude = jsonObject.getDouble("longitude");
                            cityData.maintainer = jsonObject.getString("maintainer");
                            cityData.name = jsonObject.getString("name");
                            cityData.parentCode = jsonObject.getString("parentCode");
                            cityData.parentName = jsonObject.getString("parentName");
                            cityData.pinyin = jsonObject.getString("pinyin");
                            if (!jsonObject.getString("radius").equals("null"))
                                cityData.radius = jsonObject.getDouble("radius");
                            cityData.status = jsonObject.getString("status");
                            cityData.type = jsonObject.getString("type");
                            districts.add(cityData);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    Message message = new Message();
                    message.what = MessageWhat.BIZ_REGION_CHOOSE_GET_DISTRICT_LIST;
                    message.obj = districts;
                    Bundle bundle = new Bundle();
                    bundle.putString("cityCode", cityCode);
                    message.setData(bundle);
                    activityHandler.sendMessage(message);
                }
            }
        }).start();
    }

    /**
     * Loads every city that regionController.getCities returns, with the same per-entry parsing.
     * The message has no bundle, because handle() accepts a city list without any stale check.
     */
    private void getCities() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONArray jsonArray = MainApplication.regionController.getCities();
                if (jsonArray != null) {
                    LinkedList<CityData> cities = new LinkedList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        try {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            CityData cityData = new CityData();
                            cityData.abbrev = jsonObject.getString("abbrev");
                            cityData.address = jsonObject.getString("address");
                            cityData.code = jsonObject.getString("code");
                            cityData.id = jsonObject.getString("id");
                            cityData.latitude = jsonObject.getDouble("latitude");
                            cityData.longitude = jsonObject.getDouble("longitude");
                            cityData.maintainer = jsonObject.getString("maintainer");
                            cityData.name = jsonObject.getString("name");
                            cityData.parentCode = jsonObject.getString("parentCode");
                            cityData.parentName = jsonObject.getString("parentName");
                            cityData.pinyin = jsonObject.getString("pinyin");
                            if (!jsonObject.getString("radius").equals("null"))
                                cityData.radius = jsonObject.getDouble("radius");
                            cityData.status = jsonObject.getString("status");
                            cityData.type = jsonObject.getString("type");
                            cities.add(cityData);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    Message message = new Message();
                    message.what = MessageWhat.BIZ_REGION_CHOOSE_GET_CITY_LIST;
                    message.obj = cities;
                    activityHandler.sendMessage(message);
                }
            }
        }).start();
    }

    /**
     * Runs for each message posted to activityHandler and is the only place the backing lists gain
     * rows; each refill is followed by notifyDataSetChanged so the ListView redraws. The labels
     * are refreshed before the switch, whatever the message code.
     */
    @Override
    public void handle(Message msg) {
        // Example: after tapping a city named A and then a district named B, position shows A and
        // position2 shows AB, joined with no separator.
        if(cityName != null && !cityName.equals("")) {
            position.setText(cityName);
            position2.setText(cityName + distName);
        }
        switch (msg.what) {
            case MessageWhat.BIZ_REGION_CHOOSE_GET_CITY_LIST:
                leftData.clear();
                // The cast assumes msg.obj is the LinkedList that the posting thread built; the
                // list is copied into leftData and not kept.
                leftData.addAll((LinkedList<CityData>) msg.obj);
                leftBizRegionListAdapter.setData(leftData);
                leftBizRegionListAdapter.notifyDataSetChanged();
                leftList.setVisibility(View.VISIBLE);
                middleList.setVisibility(View.GONE);
                break;
            // Districts loaded: the middle column replaces the left one. Districts of a city other
            // than the one chosen last are dropped.
            case MessageWhat.BIZ_REGION_CHOOSE_GET_DISTRICT_LIST:
                // Example: tap city X, then city Y before X's districts arrive; nowCityCode is Y
                // by then, so X's reply is discarded and only Y's fills the column.
                // TextUtils.equals treats two nulls as equal, so a null code on both sides is
                // accepted.
                if (!TextUtils.equals(msg.getData().getString("cityCode"), nowCityCode)) {
                    break;
                }
                middleData.clear();
                middleData.addAll((LinkedList<CityData>) msg.obj);
                middleBizRegionListAdapter.setData(middleData);
                middleBizRegionListAdapter.notifyDataSetChanged();
                leftList.setVisibility(View.GONE);
                middleList.setVisibility(View.VISIBLE);
                break;
            // Regions of a district other than the one tapped last are dropped.
            case MessageWhat.BIZ_REGION_CHOOSE_GET_BIZ_LIST:
                if (!TextUtils.equals(msg.getData().getString("distCode"), nowDistCode)) {
                    break;
                }
                // Only the right column changes here; the left and middle columns keep their
                // current visibility.
                rightData.clear();
                rightData.addAll((LinkedList<CityData>) msg.obj);
                rightBizRegionListAdapter.setData(rightData);
                rightBizRegionListAdapter.notifyDataSetChanged();
                break;
            case MessageWhat.BIZ_REGION_CHOOSE_EXCEPTION_SHOW:
                Toast.makeText(this, msg.getData().getString("msg"), Toast.LENGTH_SHORT).show();
                break;
            case MessageWhat.BIZ_REGION_CHOOSE_GET_CURRENT_POSITION:
                // Both labels take the city name that getCurrentPosition just stored in
                // MainApplication.
                position2.setText(MainApplication.cityName);
                position.setText(MainApplication.cityName);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Only the back view is registered with this listener, and it acts the same as the system
        // back key.
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // When the permission is not granted, the last known coordinates are still stored if
            // getLat() is not -1.
            case RequestResultCode.POSITION:
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    if (MainApplication.getLat() != -1)
                        ToolBox.setPosition(getApplicationContext(), MainApplication.getLat(), MainApplication.getLon());
                }
                break;
        }
    }
}
