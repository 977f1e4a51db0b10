/*
 * Lets a rider pick destinations and an order upper limit, then go online in destination work
 * mode. onCreate wires the views, starts a background load of destinations and refilters the list
 * as the search text changes. The confirm button goes through openGPSSettings, which checks
 * location and the selection before beginToWork posts the state change from a worker thread.
 * Worker results come back as Messages on activityHandler, and handle() applies them on the UI
 * side: it fills or redraws the adapter, finishes the activity, or hides the indicator and
 * restores the work type. MainApplication.workType is shared state that beginToWork writes before
 * its request.
 */
package com.landevo.android.rider.activity.worktype;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.bigkoo.pickerview.OptionsPickerView;
import com.landevo.android.rider.R;
import com.landevo.android.rider.activity.BaseActivity;
import com.landevo.android.rider.adapter.rider.worktype.DestinationListAdapter;
import com.landevo.android.rider.application.MainApplication;
import com.landevo.android.rider.data.DestinationData;
import com.landevo.android.rider.data.constant.MessageWhat;
import com.landevo.android.rider.data.constant.RequestResultCode;
import com.landevo.android.rider.data.constant.WorkType;
import com.landevo.android.rider.tool.ToolBox;
import com.landevo.android.rider.tool.handler.ActivityHandler;
import com.jcodecraeer.xrecyclerview.XRecyclerView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import pl.droidsonroids.gif.GifImageView;

public class BaseOnDestination extends BaseActivity implements View.OnClickListener{

    /**
     * Only used as the arguments of the first getData call in onCreate.
     */
    int                                 PAGE                  = 0;
    int                                 SIZE                  = 10;

    View cancel;
    TextView orderUpperLimit;
    View upperLimit;
    View confirm;
    
    EditText destinationInput;
    
    View rset1;
    XRecyclerView destinationList;
    
    DestinationListAdapter destinationListAdapter;
    
    View                                bottomView;
    
    GifImageView indicatorView;
    
    ActivityHandler                     activityHandler       = new ActivityHandler(this);
    
    /**
     * Static, so all instances share one list; onCreate clears it before adding, so a recreated
     * activity ends with exactly three entries instead of duplicates.
     */
    private static final List<String> numLimitation = new ArrayList<>();
    
    /**
     * Built over numLimitation in onCreate; a selection writes the chosen string into
     * orderUpperLimit.
     */
    OptionsPickerView numLimitationOptions;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /**确定要显示的页面**/
        setContentView(R.layout.activity_base_on_destination);

        showStatusBar();
        
        // The head spacer gets the status bar's height, pushing the page content below the status
        // bar that showStatusBar displays.
        RelativeLayout head = (RelativeLayout)this.findViewById(R.id.head_layout);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) head.getLayoutParams();
        params.height = getStatusBarHeight();
        head.setLayoutParams(params);
        
        bottomView = this.findViewById(R.id.bottomView);
        // bottomView is shown only when a navigation bar is visible and the device has no physical
        // keys; in both other cases it is GONE.
        if(!isNavigationBarShow()){
            bottomView.setVisibility(View.GONE);
        }else {
            if(checkDeviceHasPhysicKey(this)){
                bottomView.setVisibility(View.GONE);
            }else{
                bottomView.setVisibility(View.VISIBLE);
            }
        }
        
        destinationList = (XRecyclerView) findViewById(R.id.destinationList);
        LinkedList<DestinationData> destinationData = new LinkedList<>();
        destinationListAdapter = new DestinationListAdapter(this, destinationData, activityHandler);
        destinationList.setAdapter(destinationListAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        destinationList.setLayoutManager(layoutManager);
        // Both callbacks only end the pull-to-refresh or load-more animation; neither fetches
        // data.
        destinationList.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                destinationList.refreshComplete();
            }

            @Override
            public void onLoadMore() {
                destinationList.loadMoreComplete();
            }
        });
        // The first load replaces the list (append false), so handle() receives
        // BASE_ON_DESTINATION_FRESH_DATA.
        getData(PAGE, SIZE, false);
        
        destinationInput = (EditText)this.findViewById(R.id.destinationInput);
        rset1 = this.findViewById(R.id.rset1);
        rset1.setOnClickListener(this);
        destinationInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke refilters the adapter with the full current text, so deleting
                // characters widens the result again.
                if(destinationListAdapter != null){
                    destinationListAdapter.getFilter().filter(s);
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        
        cancel = this.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    
        confirm = this.findViewById(R.id.confirm);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Confirm does not call beginToWork directly, so the location and selection checks
                // always run first.
                openGPSSettings();
            }
        });
        
        orderUpperLimit = (TextView)this.findViewById(R.id.orderUpperLimit);
        // Starts at "10", one of the picker's values; beginToWork parses this text with
        // Integer.valueOf, so it must stay numeric.
        orderUpperLimit.setText("10");
        
        numLimitation.clear();
        numLimitation.add("5");
        numLimitation.add("10");
        numLimitation.add("15");
        
        numLimitationOptions = new OptionsPickerView.Builder(this, new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                // options1 indexes numLimitation: 0 gives "5", 1 gives "10", 2 gives "15".
                String numTmp = numLimitation.get(options1);
                orderUpperLimit.setText(numTmp);
            }
        })
        .setSubCalSize(20)
        .setSubmitColor(Color.BLUE)
        .setCancelColor(Color.BLUE)
        .setTextColorCenter(Color.BLACK)
        .build();
        
        numLimitationOptions.setPicker(numLimitation);
        
        upperLimit = this.findViewById(R.id.upperLimit);
        upperLimit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is closed first so it does not cover the picker.
                ToolBox.hideKeyboard(BaseOnDestination.this);
                numLimitationOptions.show();
            }
        });
        
        
        // Shown by beginToWork while the request runs and hidden again only on
        // BEGIN_WORKING_FAILED.
        indicatorView = (GifImageView)this.findViewById(R.id.indicator);
    }
    
    /**
     * Starts work in the background. It sets workType to destination before the request and asks
     * stateController for "ONLINE_ACTV" with the chosen upper limit and the selected destination
     * ids. On success push is resumed and BEGIN_WORKING_SUCCEED is sent. On failure
     * BEGIN_WORKING_FAILED is sent, and handle() resets workType to relax.
     */
    public void beginToWork(){
        // Shown on the UI thread before the worker starts, so the indicator appears even while the
        // request blocks.
        indicatorView.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                MainApplication.workType = WorkType.destination;
                // Blocking network call, kept off the UI thread; a limit text of "15" is sent as
                // the integer 15 together with the destination ids selected in the adapter.
                boolean working = MainApplication.stateController.setState(Integer.valueOf(orderUpperLimit.getText().toString()), "ONLINE_ACTV", null, destinationListAdapter.getDestinationIds());
                Message message = new Message();
                if(working){
                    /**恢复推送**/
                    JPushInterface.resumePush(getApplicationContext());
                    message.what = MessageWhat.BEGIN_WORKING_SUCCEED;
                }else{
                    message.what = MessageWhat.BEGIN_WORKING_FAILED;
                }
                // Hands the result back to handle(), because only the UI thread may hide the
                // indicator or finish the activity.
                activityHandler.sendMessage(message);
            }
        }).start();
    }
    /**获取终点数据
     * @param wetherAppend 是否追加数据
     */
    public void getData(int page, int size, final boolean wetherAppend){
        // Fetches and parses on a worker thread and returns the list through activityHandler,
        // tagged as append or fresh by wetherAppend.
        new Thread(new Runnable() {
            @Override
            public void run() {
                LinkedList<DestinationData> destinationData = new LinkedList<DestinationData>();
                // Called with fixed arguments; when it returns null no message is sent, so the
                // list keeps whatever it showed and refreshComplete is not called.
                JSONArray data = MainApplication.regionController.destinations(2000, 0, 500, null, null);
                if(data != null){
                    for(int i=0;i<data.length();i++){
                        DestinationData tmpDestinationData = new DestinationData();
                        // A missing key or wrong type throws JSONException, which skips only that
                        // row; later rows are still parsed and added.
                        try {
                            tmpDestinationData.abbrev = data.getJSONObject(i).getString("abbrev");
                            tmpDestinationData.address = data.getJSONObject(i).getString("address");
                            tmpDestinationData.bizRegionCode = data.getJSONObject(i).getString("bizRegionCode");
                            tmpDestinationData.bizRegionName = data.getJSONObject(i).getString("bizRegionName");
                            tmpDestinationData.cityCode = data.getJSONObject(i).getString("cityCode");
                            tmpDestinationData.cityName = data.getJSONObject(i).getString("cityName");
                            tmpDestinationData.code = data.getJSONObject(i).getString("code");
                            tmpDestinationData.destType = data.getJSONObject(i).getString("destType");
                            tmpDestinationData.distCode = data.getJSONObject(i).getString("distCode");
                            tmpDestinationData.distName = data.getJSONObject(i).getString("distName");
                            tmpDestinationData.distance = data.getJSONObject(i).getString("distance");
                            tmpDestinationData.id = data.getJSONObject(i).getString("id");
                            tmpDestinationData.latitude = data.getJSONObject(i).getDouble("latitude");
                            tmpDestinationData.longitude = data.getJSONObject(i).getDouble("longitude");
                            tmpDestinationData.maintainer = data.getJSONObject(i).getString("maintainer");
                            tmpDestinationData.name = data.getJSONObject(i).getString("name");
                            tmpDestinationData.pinyin = data.getJSONObject(i).getString("pinyin");
                            tmpDestinationData.provinceCode = data.getJSONObject(i).getString("provinceCode");
                            tmpDestinationData.provinceName = data.getJSONObject(i).getString("provinceName");
                            destinationData.add(tmpDestinationData);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    Message msg = new Message();
                    if(wetherAppend){
                        msg.what = MessageWhat.BASE_ON_DESTINATION_APPEND_DATA;
                    }else{
                        msg.what = MessageWhat.BASE_ON_DESTINATION_FRESH_DATA;
                    }
                    Bundle bundle = new Bundle();
                    // The LinkedList is passed as a Serializable and cast back to
                    // LinkedList<DestinationData> in handle().
                    bundle.putSerializable("data", destinationData);
                    msg.setData(bundle);
                    activityHandler.sendMessage(msg);
                }
            }
        }).start();
    }
    
    @Override
    public void onClick(View view) {
        switch(view.getId()){
            case R.id.rset1:
                // Clearing the text also fires onTextChanged, which filters with the empty string
                // before reset() runs.
                this.destinationInput.setText("");
                destinationListAdapter.reset();
                break;
        }
    }
    
    @Override
    public void handle(Message msg) {
        switch (msg.what) {
            case MessageWhat.BASE_ON_DESTINATION_FRESH_DATA:
                Bundle newData = msg.getData();
                // Replaces the adapter's list instead of appending, then ends any running
                // pull-to-refresh.
                destinationListAdapter.setData((LinkedList<DestinationData>) newData.get("data"));
                destinationListAdapter.notifyDataSetChanged();
                destinationList.refreshComplete();
                break;  
            // Both codes lead to the same reshow() call.
            case 75:
            case MessageWhat.BASE_ON_DESTINATION_RESHOW_LIST:
                destinationListAdapter.reshow();
                break;
            case MessageWhat.BEGIN_WORKING_SUCCEED:
                /**保存位置信息**/
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Saves MainApplication's current coordinates on its own thread, so the
                        // file or preference write does not block finish().
                        ToolBox.savePosition(BaseOnDestination.this, MainApplication.latitude, MainApplication.longitude);
                    }
                }).start();
                // Runs right after the save thread starts, without waiting for it to complete.
                finish();
                break;
            case MessageWhat.BEGIN_WORKING_FAILED:
                indicatorView.setVisibility(View.GONE);
                // Undoes the workType that beginToWork set before its request, so a failed start
                // leaves the rider in relax mode.
                MainApplication.workType = WorkType.relax;
                Toast.makeText(this, "开工失败", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    private boolean checkGPSIsOpen() {
        // Both the coarse and fine location permissions are required; if either is missing this
        // returns false even when GPS is on, and openGPSSettings then shows the dialog.
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // Only the GPS provider counts; network location alone is treated as off.
            boolean isOpen = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            return isOpen;
        }else{
            return false;
        }
    }

    /**
     * This is the confirm handler. With location available it needs at least one selected
     * destination before beginToWork(). Otherwise it shows a dialog that can't be dismissed: "取消"
     * closes the activity and "设置" opens the system location settings with request code
     * GPS_REQUEST_CODE.
     */
    private void openGPSSettings() {
        if (checkGPSIsOpen()) {
            // An empty selection stops here with a toast, so beginToWork never sends an empty id
            // list.
            if(destinationListAdapter.getDestinationIds().length() == 0){
                Toast.makeText(this, "请选择终点", Toast.LENGTH_SHORT).show();  
            }else{
                beginToWork();
            }
        } else {
            new AlertDialog.Builder(this).setTitle("提示").setMessage("当前功能需要打开定位功能。\n\n请点击设置打开定位功能,否则此功能将无法使用").setNegativeButton("取消", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    finish();
                }
            }).setPositiveButton("设置", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivityForResult(intent, RequestResultCode.GPS_REQUEST_CODE);
                }
            }).setCancelable(false).show();
        }
    }
}
