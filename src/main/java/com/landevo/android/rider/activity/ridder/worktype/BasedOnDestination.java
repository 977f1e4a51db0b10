/*
 * Lets the rider pick destinations and an order upper limit, then switches the rider online in the
 * destination work type. onCreate wires up the order-limit slider and picker, the searchable
 * destination list and the cancel and confirm buttons. It also starts getData, whose result comes
 * back as code 73. Confirm goes through openGPSSettings, which needs location permission, GPS and
 * at least one selected destination. Only then does it run beginToWork. beginToWork calls the
 * state controller on a worker thread and reports back as code 71 (success) or 72 (failure). Both
 * the worker threads and handle read and write MainApplication.workType.
 */
package com.landevo.android.rider.activity.ridder.worktype;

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
import com.landevo.android.rider.data.constant.RequestResultCode;
import com.landevo.android.rider.data.constant.WorkType;
import com.landevo.android.rider.tool.ToolBox;
import com.landevo.android.rider.tool.handler.ActivityHandler;
import com.landevo.android.rider.view.DistanceRadiusSeekBar;
import com.jcodecraeer.xrecyclerview.XRecyclerView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import pl.droidsonroids.gif.GifImageView;

/**
 * Lets the rider choose destinations and an order limit, then goes online in the destination
 * work type.
 */
public class BasedOnDestination extends BaseActivity implements View.OnClickListener {
    /**
     * The field is static, so it is shared by every instance of this activity. onCreate clears it
     * before refilling it, so recreating the activity never adds the same options twice.
     */
    private static final List<String> numLimitation = new ArrayList<>();

    private DistanceRadiusSeekBar orderNumUpperBound;
    View orderNumUpperBoundThumb;
    EditText destinationInput;
    View cancel, confirm;
    TextView orderUpperLimit;
    OptionsPickerView numLimitationOptions;
    /**
     * PAGE and SIZE are passed to getData, but getData's request does not use them.
     */
    int PAGE=0, SIZE=10;
    GifImageView indicatorView;
    View rset1;
    XRecyclerView destinationList;
    DestinationListAdapter destinationListAdapter;
    View bottomView, upperLimit;
    ActivityHandler activityHandler = new ActivityHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_on_destination);

        showStatusBar();
        // The head view's height is set to the status bar height, so the content sits below the
        // status bar.
        RelativeLayout head = (RelativeLayout) findViewById(R.id.head_layout);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)head.getLayoutParams();
        params.height = getStatusBarHeight();
        head.setLayoutParams(params);

        bottomView = findViewById(R.id.bottomView);
        // bottomView is shown only when isNavigationBarShow returns true and
        // checkDeviceHasPhysicKey returns false. In every other case it is hidden.
        if(!isNavigationBarShow()){
            bottomView.setVisibility(View.GONE);
        }else{
            if(checkDeviceHasPhysicKey(this)){
                bottomView.setVisibility(View.GONE);
            }else{
                bottomView.setVisibility(View.VISIBLE);
            }
        }

        orderNumUpperBoundThumb = findViewById(R.id.orderNumUpperBoundThumb);

        orderNumUpperBound = (DistanceRadiusSeekBar) findViewById(R.id.orderNumUpperBound);
        orderNumUpperBound.setOnSeekBarChangeListener(new DistanceRadiusSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(int progress) {
                // The slider's progress is scaled by 0.3 and cut to an integer. For example,
                // progress 10 gives 3 and progress 15 gives 4 (from 4.5).
                int upperLimit = (int)(progress * 0.3);
                orderUpperLimit.setText(upperLimit+"");
                // The thumb view is hidden at progress 0 and shown for any other value.
                if(progress == 0){
                    orderNumUpperBoundThumb.setVisibility(View.INVISIBLE);
                }else{
                    orderNumUpperBoundThumb.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onStartTrackingTouch() {

            }

            @Override
            public void onStopTrackingTouch() {

            }
        });

        destinationList = (XRecyclerView) findViewById(R.id.destinationList);

        LinkedList<DestinationData> destinationData = new LinkedList<>();

        destinationListAdapter = new DestinationListAdapter(this, destinationData, activityHandler);
        destinationList.setAdapter(destinationListAdapter);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        destinationList.setLayoutManager(layoutManager);
        // Refresh and load-more end straight away without fetching, so the list holds only what
        // the single getData call in onCreate delivered.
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
        getData(PAGE, SIZE,false);

        destinationInput = (EditText) findViewById(R.id.destinationInput);
        rset1 = findViewById(R.id.rset1);
        rset1.setOnClickListener(this);
        destinationInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if(destinationListAdapter != null){
                    // Each change to the text is passed to the adapter's filter, so the list
                    // narrows as the rider types.
                    destinationListAdapter.getFilter().filter(charSequence);
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        cancel = findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        confirm = findViewById(R.id.confirm);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Confirm does not start work directly. openGPSSettings first checks permission,
                // GPS and the destination selection.
                openGPSSettings();
            }
        });

        orderUpperLimit = (TextView) findViewById(R.id.orderUpperLimit);
        // This is the starting value until the slider or the picker changes it. All three writers
        // set integer text, which beginToWork later parses.
        orderUpperLimit.setText("3");

        numLimitation.clear();
        numLimitation.add("5");
        numLimitation.add("10");
        numLimitation.add("15");
        //订单数上限选择器
        numLimitationOptions = new OptionsPickerView.Builder(this, new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                //返回的分别是三个级别的选中位置
                String s = numLimitation.get(options1);
                orderUpperLimit.setText(s);
            }
        })
                .setSubCalSize(20)//确定和取消文字大小
                .setSubmitColor(Color.BLUE)//确定按钮文字颜色
                .setCancelColor(Color.BLUE)//取消按钮文字颜色
                .setTextColorCenter(Color.BLACK)//设置选中项的颜色
                .build();

        // setPicker receives the list after it has been refilled above, so the picker shows
        // exactly those three options.
        numLimitationOptions.setPicker(numLimitation);

        indicatorView = (GifImageView) findViewById(R.id.indicator);
    }

    /**
     * Shows the indicator, then sets the state on a worker thread. The outcome is posted as code
     * 71 (success) or 72 (failure), and handle acts on it.
     */
    public void beginToWork(){
        indicatorView.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The work type is set before the state call, and handler case 72 resets it
                // to relax if the call fails.
                MainApplication.workType = WorkType.destination;
                // The order limit is parsed from the label's current text and sent with the
                // destination IDs the adapter currently holds as selected.
                boolean working = MainApplication.stateController.setState(Integer.valueOf(orderUpperLimit.getText().toString()), "ONLINE_ACTV", null, destinationListAdapter.getDestinationIds());
                Message message = new Message();
                if(working) {
                    // Push delivery is resumed only when the state change succeeds.
                    JPushInterface.resumePush(getApplicationContext());

                    message.what = 71;
                }else{
                    message.what = 72;

                }

                activityHandler.sendMessage(message);
            }
        }).start();
    }

    /**
     * Fetches destinations once with fixed arguments, whatever page and size are. A result is
     * posted only when the array is not null, so a failed request leaves the list as it was and
     * sends no message.
     */
    public void getData(final int page, final int size, final boolean wetherAppend){
        new Thread(new Runnable() {
            @Override
            public void run() {
                LinkedList<DestinationData> destinationData = new LinkedList<>();

                JSONArray data = MainApplication.regionController.destinations(2000, 0, 500, null, null);
                if(data != null){
                    for(int i = 0; i < data.length(); i ++){
                        DestinationData tmpDestinationData = new DestinationData();
                        // A missing key in any field throws before the add below, so that
                        // destination is skipped as a whole instead of being added half-filled.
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

                    // Only code 73 (replace) is handled in handle. The append code 74 has no case
                    // there.
                    Message message = new Message();
                    if(wetherAppend){
                        message.what = 74;
                    }else{
                        message.what = 73;
                    }
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("data", destinationData);
                    message.setData(bundle);
                    activityHandler.sendMessage(message);

                }
            }
        }).start();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.rset1:
                // Clears the search text and calls reset on the adapter, so the list is restored
                // after filtering.
                destinationInput.setText("");
                destinationListAdapter.reset();
                break;
            default:
                break;
        }
    }

    @Override
    public void handle(Message message) {
        switch (message.what){
            // The position is saved on its own thread, and finish runs straight away without
            // waiting for the save to complete.
            case 71:
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ToolBox.savePosition(BasedOnDestination.this, MainApplication.latitude, MainApplication.longitude);
                    }
                }).start();
                finish();
                break;
            // Puts the work type back to relax, since beginToWork set it to destination before the
            // call, then shows a short message saying starting work failed.
            case 72:
                MainApplication.workType = WorkType.relax;
                Toast.makeText(this, "开工失败", Toast.LENGTH_SHORT).show();
                break;
            // Replaces the adapter's data with the fetched destinations and ends the list's
            // refresh state.
            case 73:
                Bundle newData = message.getData();
                destinationListAdapter.setData((LinkedList<DestinationData>) newData.get("data"));
                destinationListAdapter.notifyDataSetChanged();
                destinationList.refreshComplete();
                break;
            // Code 75 is not posted anywhere in this class. When it arrives, the adapter is asked
            // to reshow its data.
            case 75:
                destinationListAdapter.reshow();
                break;
            default:
                break;
        }
    }

    /**
     * Returns false when either location permission is missing, without asking LocationManager.
     * Only when both are granted does the answer depend on whether the GPS provider is enabled.
     */
    private boolean checkGPSIsOpen() {
        boolean isOpen;
        if ((ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                || (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            isOpen = false;
        } else {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // 通过GPS定位提供商是否可用来判断GPS是否开启
            isOpen = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
        return isOpen;
    }

    private void openGPSSettings() {
        if (checkGPSIsOpen()) {
            // An empty ID collection means no destination is selected, so a short message asks the
            // rider to choose one and work does not start.
            if(destinationListAdapter.getDestinationIds().length() == 0){
                Toast.makeText(this, "请选择终点", Toast.LENGTH_SHORT).show();
            }else{
                beginToWork();
            }
        } else {
            // The dialog cannot be cancelled, so the rider has to choose one of the two buttons.
            // "取消" finishes this activity, and "设置" opens the system location settings.
            new AlertDialog.Builder(this)
                    .setTitle("提示")
                    .setMessage("当前功能需要打开定位功能。\n\n请点击设置打开定位功能,否则此功能将无法使用")
                    .setNegativeButton("取消",

                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    BasedOnDestination.this.finish();
                                }
                            })
                    .setPositiveButton("设置",

                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    Intent intent = new Intent(
                                            Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    // The location settings screen is started for a result under
                                    // RequestResultCode.GPS_REQUEST_CODE.
                                    startActivityForResult(intent, RequestResultCode.GPS_REQUEST_CODE);
                                }
                            }).setCancelable(false).show();

        }
    }
}
