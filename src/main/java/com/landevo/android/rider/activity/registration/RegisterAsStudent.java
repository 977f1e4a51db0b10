/*
 * Runs a student rider registration form: the rider picks a photo from the gallery, fills text
 * fields and picks gender, enrolment month, school and dormitory from wheel pickers, then submits.
 * Schools load on a background thread when the form is built. Dormitories are fetched by the
 * chosen school's coordinates each time that row is tapped. Submission checks the input,
 * Base64-encodes the photo on a worker thread and sends everything through infoController. Worker
 * threads never touch views; they post numbered messages to activityHandler, and handle() applies
 * them to the screen. The picker item lists and their parallel data lists are shared between those
 * threads and the picker callbacks, and must stay index-aligned.
 */
package com.landevo.android.rider.activity.registration;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.pickerview.OptionsPickerView;
import com.bigkoo.pickerview.TimePickerView;
import com.landevo.android.rider.R;
import com.landevo.android.rider.activity.BaseActivity;
import com.landevo.android.rider.application.MainApplication;
import com.landevo.android.rider.data.constant.RiderStatus;
import com.landevo.android.rider.data.DestinationData;
import com.landevo.android.rider.data.SchoolData;
import com.landevo.android.rider.tool.IDCardValidate;
import com.landevo.android.rider.tool.ToolBox;
import com.landevo.android.rider.tool.handler.ActivityHandler;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

/**
 * Fields are bound in onCreate and init; the pickers and lists must exist before any click or
 * handler message can use them.
 */
public class RegisterAsStudent extends BaseActivity implements View.OnClickListener {
    /**
     * Request code for the gallery pick; onActivityResult only acts on results carrying it.
     */
    private final int IMAGE_OPEN = 1;

    /**
     * Shows the picked photo, or the saved livePic when the form is prefilled.
     */
    ImageView cardPicture;
    private EditText name;
    private EditText email;
    private TextView gender;
    private TextView school;
    private TextView dormitory;
    private TextView schoolTime;
    private EditText cardNum;
    private TextView cardType;

    //弹出框
    private View mPop;
    private PopupWindow popupWindow;

    // 底部虚拟栏
    View bottomView;
    // 菜单栏
    View back;
    View submit;
    // 示意pop关闭
    private View popWinClose;
    private View getIt;
    // 示意文字
    View checkRightSample;

    private View chooseCardType;
    private View choosePicture;
    private View chooseGender;
    private View chooseSchool;
    private View chooseDormitory;
    private View chooseSchoolTime;

    //时间选择器
    private TimePickerView pvTime;

    OptionsPickerView genderOptions;
    /**
     * Static, so it is shared by every instance of this screen; init clears it before refilling so
     * a recreated screen does not duplicate entries.
     */
    private final static List<String> genderOptions1Items = new ArrayList<String>();

    OptionsPickerView schoolOptions;
    /**
     * Filled by the getSchools thread in step with schoolDataLinkedList, so item i here names
     * school i there; the school picker callback relies on that.
     */
    private final static List<String> schoolOptions1Items = new ArrayList<String>();
    LinkedList<SchoolData> schoolDataLinkedList = new LinkedList<>();
    /**
     * Null until a school is picked; it gates the dormitory lookup and supplies cityCode and
     * provinceCode at submit, which are sent as null while it is unset.
     */
    SchoolData schoolData = null;

    OptionsPickerView buildingOptions;
    /**
     * Dormitory names, index-aligned with dormitoryData; both are cleared when the school changes
     * and refilled by getDormitory.
     */
    private final static List<String> buildingOptions1Items = new ArrayList<String>();
    LinkedList<DestinationData> dormitoryData = new LinkedList<>();
    /**
     * Set when a dormitory is picked and reset to null when the school changes.
     */
    DestinationData selectedDormitory = null;

    OptionsPickerView cardTypeOptions;
    private final static List<String> cardTypeOptions1Items = new ArrayList<String>();

    /**
     * Made visible when the submit thread starts and hidden again by message 61 or 62.
     */
    GifImageView indicatorView;

    /**
     * Every worker thread in this class reports through this handler; handle() dispatches on codes
     * 37, 61, 62 and 64.
     */
    private ActivityHandler activityHandler = new ActivityHandler(this);

    /**
     * init runs before getRiderInfo so the views and pickers exist by the time a prefill message
     * arrives.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reg_student);
        showStatusBar();

        // 获取提示信息的旋转小菊花gif
        indicatorView = (GifImageView) findViewById(R.id.indicator);

        // The header strip gets exactly the status bar's height; the cast requires its parent to
        // be a LinearLayout.
        RelativeLayout headLayout = (RelativeLayout) findViewById(R.id.head_layout);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) headLayout.getLayoutParams();
        layoutParams.height = getStatusBarHeight();
        headLayout.setLayoutParams(layoutParams);

        bottomView = findViewById(R.id.bottomView);
        // The spacer is shown only when a navigation bar is showing and the device has no physical
        // keys; either of the other cases hides it.
        if (!isNavigationBarShow()) {
            bottomView.setVisibility(View.GONE);
        } else if (checkDeviceHasPhysicKey(this)) {
            bottomView.setVisibility(View.GONE);
        } else {
            bottomView.setVisibility(View.VISIBLE);
        }

        back = findViewById(R.id.back);
        back.setOnClickListener(this);
        submit = findViewById(R.id.submit);
        submit.setOnClickListener(this);
        checkRightSample = findViewById(R.id.check_right_sample);
        checkRightSample.setOnClickListener(this);

        // 绘制示意pop
        mPop = LayoutInflater.from(this).inflate(R.layout.register_popwindow_layout, null);
        popWinClose = mPop.findViewById(R.id.windowClose);
        popWinClose.setOnClickListener(this);
        getIt = mPop.findViewById(R.id.getIt);
        getIt.setOnClickListener(this);
        // The sample popup takes the window's width and a fixed height of 306 dp, converted to
        // pixels.
        popupWindow = new PopupWindow(mPop, getWindow().getAttributes().width, ToolBox.dp2px(this,306));
        // A background of colour 0 is fully transparent, so only the inflated layout is visible;
        // focusable lets the popup take key input.
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        popupWindow.setFocusable(true);

        init();

        // For any status other than NOT_REGISTER or REGISTERED, the saved rider profile is fetched
        // so the form opens prefilled (message 37, then setInfo).
        if(MainApplication.riderStatus != RiderStatus.NOT_REGISTER && MainApplication.riderStatus != RiderStatus.REGISTERED){
            getRiderInfo();
        }
    }

    /**
     * Dispatches on the clicked view's id; any id not listed only hides the keyboard.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.check_right_sample:
                popupWindow.setAnimationStyle(R.style.PopupWindowStyle);
                popupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
                break;
            case R.id.windowClose:
            case R.id.getIt:
                popupWindow.dismiss();
                break;
            case R.id.choosePicture:
                // Opens the gallery; the chosen image comes back in onActivityResult under
                // IMAGE_OPEN.
                Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(i, IMAGE_OPEN);
                break;
            case R.id.chooseGender:
                ToolBox.hideKeyboard(this);
                genderOptions.show();
                break;
            case R.id.chooseSchoolTime:
                ToolBox.hideKeyboard(this);
                pvTime.show();
                break;
            case R.id.chooseSchool:
                ToolBox.hideKeyboard(this);
                schoolOptions.show();
                break;
            case R.id.chooseCardType:
                ToolBox.hideKeyboard(this);
                cardTypeOptions.show();
                break;
            case R.id.chooseDormitory:
                ToolBox.hideKeyboard(this);

                // Dormitories are looked up around the school's coordinates, so a school must be
                // chosen first; every tap triggers a new fetch.
                if (null != schoolData) {
                    getDormitory(schoolData.latitude, schoolData.longitude);
                } else {
                    Toast.makeText(RegisterAsStudent.this, "请先选择学校", Toast.LENGTH_SHORT).show();
                }

                break;
            // Checks run in order: photo chosen, ID number, email format, then the required
            // fields. Any failed check shows its toast and breaks out of the switch, so nothing is
            // sent.
            case R.id.submit:
                try {
                    if (null == imgPath) {
                        Toast.makeText(this, "请选择照片", Toast.LENGTH_SHORT).show();
                        break;
                    }

                    String _name = name.getText().toString();
                    String _email = email.getText().toString();
                    String _gender = gender.getText().toString();
                    String _school = school.getText().toString();
                    final String _domitory = dormitory.getText().toString();
                    String _schoolTime = schoolTime.getText().toString();
                    String _cardNum = cardNum.getText().toString();
                    // The type is fixed here, so the ID-card check below runs whenever a number is
                    // entered, whatever the card type picker shows.
                    String _cardType = "身份证";

                    cardPicture.setDrawingCacheEnabled(true);
                    ContentResolver cr = this.getContentResolver();
                    // The full image is reloaded from the stored Uri rather than taken from the
                    // ImageView; an IOException jumps to the outer catch, which only logs it.
                    final Bitmap bitmap = MediaStore.Images.Media.getBitmap(cr, imgPath);
                    cardPicture.setDrawingCacheEnabled(false);

                    if (!_cardNum.equals("") && _cardType.equals("身份证")) {
                        try {
                            // A non-empty result is shown as the error and stops submission; an
                            // empty result lets it go on. A ParseException stops it without a
                            // message.
                            String result = IDCardValidate.IDCardValidate(_cardNum);
                            if(!result.equals("")){
                                Toast.makeText(this, result,Toast.LENGTH_SHORT).show();
                                break;
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                            break;
                        }
                    }

                    // Email is optional and is only format-checked when something was typed.
                    if (!_email.equals("")) {
                        if (!ToolBox.isEmail(_email)) {
                            Toast.makeText(this, "邮箱格式错误", Toast.LENGTH_SHORT).show();
                            break;
                        }
                    }

                    // Name, gender, school, enrolment month and card number are required;
                    // dormitory and email are not. If any required field is empty, the click ends
                    // here with no message.
                    if (null != bitmap && !_name.equals("") && !_gender.equals("") && !_school.equals("") && !_schoolTime.equals("") && !_cardType.equals("") && !_cardNum.equals("")) {
                        indicatorView.setVisibility(View.VISIBLE);
                        // Encoding the photo and the network call run off the UI thread; the
                        // outcome returns only as message 61 or 62.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    String img = ToolBox.getImageBase64(bitmap);
                                    // A result of exactly two entries counts as success, with
                                    // data[0] holding the rider state code; a null or differently
                                    // sized result is treated as failure.
                                    String[] data = MainApplication.infoController.setRiderInfo(_domitory,
                                            schoolData == null ? null : schoolData.cityCode, _email, _schoolTime, _gender, "身份证", _cardNum,
                                            img, _name, "STUDENT", _school, schoolData == null ? null : schoolData.provinceCode);
                                    // 成功
                                    if(data != null && data.length == 2) {
                                        String _riderState = data[0];
                                        if(_riderState != null) {
                                            // Maps the server's state code to the local rider
                                            // status; an unknown code leaves the status as it was
                                            // but still counts as success.
                                            switch (_riderState){
                                                case "REGD":
                                                    MainApplication.riderStatus = RiderStatus.REGISTERED;
                                                    break;
                                                case "TBAP":
                                                    MainApplication.riderStatus = RiderStatus.REVIEWING;
                                                    break;
                                                case "ACTV":
                                                    MainApplication.riderStatus = RiderStatus.ACTIVATE;
                                                    break;
                                                case "RSTD":
                                                    MainApplication.riderStatus = RiderStatus.FORBIDDEN;
                                                    break;
                                                case "RJCT":
                                                    MainApplication.riderStatus = RiderStatus.REJECTED;
                                                    break;
                                            }
                                        }

                                        Message msg = new Message();
                                        // Message 61 opens the confirmation screen and closes this
                                        // form.
                                        msg.what = 61;
                                        activityHandler.sendMessage(msg);
                                    } else { // 出错
                                        // On failure, data[0] is passed on as the text of the
                                        // error toast; no result (no answer) shows a network
                                        // message.
                                        Message msg = new Message();
                                        Bundle data_bundle = new Bundle();
                                        data_bundle.putString("msg", data == null ? "网络连接有问题" : data[0]);
                                        msg.setData(data_bundle);
                                        msg.what = 62;
                                        activityHandler.sendMessage(msg);
                                    }
                                } catch (Exception e) {
                                    // An exception in the worker is only printed, and no message
                                    // is posted.
                                    e.printStackTrace();
                                }

                            }
                        }).start();
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }

                break;
            default:
                ToolBox.hideKeyboard(this);
        }
    }

    /**
     * Binds the form views, builds the four pickers and starts the school load last, once the
     * school picker and its lists exist.
     */
    public void init() {
        cardPicture = (ImageView) findViewById(R.id.cardPicture);
        name = (EditText) findViewById(R.id.name);
        email = (EditText) findViewById(R.id.email);
        cardNum = (EditText) findViewById(R.id.cardNum);


        choosePicture = findViewById(R.id.choosePicture);
        choosePicture.setOnClickListener(this);
        chooseGender = findViewById(R.id.chooseGender);
        chooseGender.setOnClickListener(this);
        gender = (TextView) findViewById(R.id.gender);
        chooseSchool = findViewById(R.id.chooseSchool);
        chooseSchool.setOnClickListener(this);
        school = (TextView) findViewById(R.id.school);
        chooseDormitory = findViewById(R.id.chooseDormitory);
        chooseDormitory.setOnClickListener(this);
        dormitory = (TextView) findViewById(R.id.dormitory);
        chooseSchoolTime = findViewById(R.id.chooseSchoolTime);
        chooseSchoolTime.setOnClickListener(this);
        schoolTime = (TextView) findViewById(R.id.schoolTime);
        chooseCardType = findViewById(R.id.chooseCardType);
        // 时间选择器
        pvTime = new TimePickerView.Builder(this, new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {//选中事件回调
                // Formats the chosen date as yyyyMM: a four-digit year then a two-digit month,
                // with the day dropped even though the picker shows it.
                String time = getTime(date);
                schoolTime.setText(time);
            }

        })

                //只显示年月日
                .setType(TimePickerView.Type.YEAR_MONTH_DAY)
                .setCancelText("取消")//取消按钮文字
                .setSubmitText("确定")//确认按钮文字
                .setContentSize(20)//滚轮文字大小
                .setTitleSize(20)//标题文字大小
                .setOutSideCancelable(true)//点击屏幕，点在控件外部范围时，是否取消显示
                .isCyclic(true)//是否循环滚动
                .setTextColorCenter(Color.BLACK)//设置选中项的颜色
                .setTitleColor(Color.BLACK)//标题文字颜色
                .setSubmitColor(Color.BLUE)//确定按钮文字颜色
                .setCancelColor(Color.BLUE)//取消按钮文字颜色
                .isCenterLabel(false) //是否只显示中间选中项的label文字，false则每项item全部都带有label。
                .build();
        // The picker opens on the current date.
        Calendar calendar = Calendar.getInstance();
        pvTime.setDate(calendar);

        //选择器
        //性别
        genderOptions1Items.clear();
        genderOptions1Items.add("男");
        genderOptions1Items.add("女");
        genderOptions = new OptionsPickerView.Builder(this, new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                // options1 is the picked row, which indexes the same list the picker was given.
                String txt = genderOptions1Items.get(options1);
                gender.setText(txt);
            }
        })

                .setSubCalSize(20)//确定和取消文字大小
                .setSubmitColor(Color.BLUE)//确定按钮文字颜色
                .setCancelColor(Color.BLUE)//取消按钮文字颜色
                .setTextColorCenter(Color.BLACK)
                .build();
        genderOptions.setPicker(genderOptions1Items);

        //就读学校
        schoolOptions1Items.clear();
        // At this point the school list is still empty; getSchools fills it afterwards on its own
        // thread.
        schoolOptions = new OptionsPickerView.Builder(this, new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                String txt = schoolOptions1Items.get(options1);
                school.setText(txt);
                // Works only because schoolOptions1Items and schoolDataLinkedList are filled in
                // the same order.
                schoolData = schoolDataLinkedList.get(options1);
                // 重置宿舍
                selectedDormitory = null;
                dormitory.setText("");
                dormitoryData.clear();
                buildingOptions1Items.clear();
            }
        })

                .setSubCalSize(20)//确定和取消文字大小
                .setSubmitColor(Color.BLUE)//确定按钮文字颜色
                .setCancelColor(Color.BLUE)//取消按钮文字颜色
                .setTextColorCenter(Color.BLACK)
                .build();
        schoolOptions.setPicker(schoolOptions1Items);

        //宿舍楼
        buildingOptions1Items.clear();
        buildingOptions = new OptionsPickerView.Builder(this, new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                String txt = buildingOptions1Items.get(options1);
                dormitory.setText(txt);
                // Relies on buildingOptions1Items and dormitoryData being filled together in
                // getDormitory.
                selectedDormitory = dormitoryData.get(options1);
            }
        })

                .setSubCalSize(20)//确定和取消文字大小
                .setSubmitColor(Color.BLUE)//确定按钮文字颜色
                .setCancelColor(Color.BLUE)//取消按钮文字颜色
                .setTextColorCenter(Color.BLACK)
                .build();
        buildingOptions.setPicker(buildingOptions1Items);

        //证件类型
        cardTypeOptions1Items.clear();
        cardTypeOptions1Items.add("身份证");
        cardTypeOptions1Items.add("学生证");
        cardTypeOptions = new OptionsPickerView.Builder(this, new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                String txt = cardTypeOptions1Items.get(options1);
                cardType.setText(txt);
            }
        })

                .setSubCalSize(20)//确定和取消文字大小
                .setSubmitColor(Color.BLUE)//确定按钮文字颜色
                .setCancelColor(Color.BLUE)//取消按钮文字颜色
                .setTextColorCenter(Color.BLACK)
                .build();
        cardTypeOptions.setPicker(cardTypeOptions1Items);

        getSchools();
    }

    /**
     * Fetches the saved profile with the current user id and token; a null answer posts nothing,
     * so the form stays blank.
     */
    private void getRiderInfo() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject data = MainApplication.infoController.getRiderInfo(MainApplication.userId,
                        MainApplication.accessToken);
                if (data!=null) {
                    Message msg=new Message();
                    Bundle bundle = new Bundle();
                    bundle.putString("info", data.toString());
                    msg.setData(bundle);
                    msg.what = 37;
                    activityHandler.sendMessage(msg);
                }
            }
        }).start();
    }

    /**
     * Used only by the enrolment-month picker callback.
     */
    public String getTime(Date date) {//可根据需要自行截取数据显示
        SimpleDateFormat format = new SimpleDateFormat("yyyyMM");
        return format.format(date);
    }

    /**
     * Loads the school list once. getString throws JSONException for a missing key, so the first
     * bad entry ends the loop; the entries before it are kept.
     */
    private void getSchools() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONArray data = MainApplication.regionController.getSchools();
                if (data != null) {
                    try {
                        for (int j = 0; j < data.length(); j++) {
                            SchoolData tmpSchoolData = new SchoolData();
                            tmpSchoolData.id = data.getJSONObject(j).getString("id");
                            tmpSchoolData.name = data.getJSONObject(j).getString("name");
                            tmpSchoolData.provinceCode = data.getJSONObject(j).getString("provinceCode");
                            tmpSchoolData.cityCode = data.getJSONObject(j).getString("cityCode");
                            tmpSchoolData.distCode = data.getJSONObject(j).getString("distCode");
                            tmpSchoolData.abbrev = data.getJSONObject(j).getString("abbrev");
                            tmpSchoolData.pinyin = data.getJSONObject(j).getString("pinyin");
                            tmpSchoolData.type = data.getJSONObject(j).getString("type");
                            tmpSchoolData.status = data.getJSONObject(j).getString("status");
                            tmpSchoolData.latitude = data.getJSONObject(j).getString("latitude");
                            tmpSchoolData.longitude = data.getJSONObject(j).getString("longitude");

                            // Both lists grow only after every field of the entry has been read,
                            // so a failing entry adds to neither and the indexes stay aligned.
                            schoolOptions1Items.add(data.getJSONObject(j).getString("name"));
                            schoolDataLinkedList.add(tmpSchoolData);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
        }).start();
    }

    /**
     * Fetches destinations near the given coordinates and puts them in the dormitory lists.
     * Message 64 then opens the picker. The numeric arguments are passed to
     * regionController.destinations as they stand.
     */
    public void getDormitory(String latitude, String longitude) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONArray data = MainApplication.regionController.destinations(
                        2000,
                        0,
                        1000,
                        latitude, longitude);

                // A null answer posts nothing, so the picker does not open and the earlier lists
                // are kept.
                if (data != null) {
                    // Each entry has its own try, so one malformed entry is logged and the loop
                    // carries on with the rest. Each answer replaces the lists of the one before.
                    buildingOptions1Items.clear();
                    dormitoryData.clear();
                    for (int j = 0; j < data.length(); j++) {
                        DestinationData tmpDestinationData = new DestinationData();
                        try {
                            tmpDestinationData.abbrev = data.getJSONObject(j).getString("abbrev");
                            tmpDestinationData.address = data.getJSONObject(j).getString("address");
                            tmpDestinationData.bizRegionCode = data.getJSONObject(j).getString("bizRegionCode");
                            tmpDestinationData.bizRegionName = data.getJSONObject(j).getString("bizRegionName");
                            tmpDestinationData.cityCode = data.getJSONObject(j).getString("cityCode");
                            tmpDestinationData.cityName = data.getJSONObject(j).getString("cityName");
                            tmpDestinationData.code = data.getJSONObject(j).getString("code");
                            tmpDestinationData.destType = data.getJSONObject(j).getString("destType");
                            tmpDestinationData.distCode = data.getJSONObject(j).getString("distCode");
                            tmpDestinationData.distName = data.getJSONObject(j).getString("distName");
                            tmpDestinationData.distance = data.getJSONObject(j).getString("distance");
                            tmpDestinationData.id = data.getJSONObject(j).getString("id");
                            tmpDestinationData.latitude = data.getJSONObject(j).getDouble("latitude");
                            tmpDestinationData.longitude = data.getJSONObject(j).getDouble("longitude");
                            tmpDestinationData.maintainer = data.getJSONObject(j).getString("maintainer");
                            tmpDestinationData.name = data.getJSONObject(j).getString("name");
                            tmpDestinationData.pinyin = data.getJSONObject(j).getString("pinyin");
                            tmpDestinationData.provinceCode = data.getJSONObject(j).getString("provinceCode");
                            tmpDestinationData.provinceName = data.getJSONObject(j).getString("provinceName");

                            // Added only after all fields parsed, keeping names aligned with
                            // dormitoryData.
                            buildingOptions1Items.add(data.getJSONObject(j).getString("name"));
                            dormitoryData.add(tmpDestinationData);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Posted even when every entry failed to parse, so the picker can open empty.
                    Message msg = new Message();
                    msg.what = 64;
                    activityHandler.sendMessage(msg);
                }
            }
        }).start();
    }

    /**
     * Receives the messages posted by this class's worker threads and applies them to the views.
     */
    @Override
    public void handle(Message msg) {
        switch (msg.what) {
            case 64:
                buildingOptions.show();
                break;
            case 37:
                setInfo(msg.getData().getString("info"));
                break;
            case 61:
                indicatorView.setVisibility(View.GONE);
                // The form is finished after starting the confirmation screen, so going back from
                // there does not return to it.
                RegisterAsStudent.this.startActivity(
                        new Intent(RegisterAsStudent.this,RegisterConfirmation.class));
                RegisterAsStudent.this.finish();
                break;
            case 62:
                indicatorView.setVisibility(View.GONE);
                Toast.makeText(this, msg.getData().getString("msg"), Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Copies each key present in the saved profile into its view; missing keys leave the field as
     * it is. A JSONException stops the copy, keeping the fields set before it. Only view contents
     * change: imgPath and schoolData stay null, so submit still asks for a new photo pick.
     */
    private void setInfo(String jsonData) {
        try {
            JSONObject JsonInfo = new JSONObject(jsonData);
            if (JsonInfo.has("realName")) {
                name.setText(JsonInfo.getString("realName"));
            }
            if (JsonInfo.has("gender")) {
                // Only MALE and FEMALE are mapped; any other value leaves the gender field
                // unchanged.
                switch (JsonInfo.getString("gender")) {
                    case "MALE":
                        gender.setText("男");
                        break;
                    case "FEMALE":
                        gender.setText("女");
                        break;
                }
            }
            if (JsonInfo.has("university")) {
                school.setText(JsonInfo.getString("university"));
            }
            if (JsonInfo.has("email")) {
                email.setText(JsonInfo.getString("email"));
            }
            if (JsonInfo.has("apartment")) {
                dormitory.setText(JsonInfo.getString("apartment"));
            }
            if (JsonInfo.has("enrollYear")) {
                schoolTime.setText(JsonInfo.getString("enrollYear"));
            }
            if (JsonInfo.has("idCode")) {
                cardNum.setText(JsonInfo.getString("idCode"));
            }
            if (JsonInfo.has("livePic")) {
                // Loads the photo from its saved address into the picture view without blocking.
                ImageLoader.getInstance().displayImage(JsonInfo.getString("livePic"), cardPicture);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    //接收选择的图片后的回调方法
    private Uri imgPath = null;

    /**
     * Handles only successful results for IMAGE_OPEN. imgPath, which submit needs, is stored
     * before decoding, so it is kept even if opening the stream then fails and only a log entry is
     * written.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) { //选择图片页面返回
            if (requestCode == IMAGE_OPEN) {
                // 获取图片路径的Uri
                Uri uri = data.getData();
                imgPath = uri;
                // 通过Uri,获取Bitmap
                Bitmap bitmap;
                ContentResolver cr = this.getContentResolver();
                try {
                    // Decodes the full image for the preview.
                    bitmap = BitmapFactory.decodeStream(cr.openInputStream(uri));
                    ImageView imageView = (ImageView) findViewById(R.id.cardPicture);
                    imageView.setImageBitmap(bitmap);
                } catch (FileNotFoundException e) {
                    Log.e("Exception", e.getMessage(), e);
                }
            }
        }
    }
}
