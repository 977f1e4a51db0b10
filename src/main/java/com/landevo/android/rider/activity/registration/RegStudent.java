/*
 * Runs the student rider registration form. It gathers name, gender, school, dormitory, enrollment
 * month, card type and number, an optional email and a gallery photo, and sends them, with the
 * photo as Base64, through infoController.setRiderInfo on a worker thread. School names load in
 * the background when the screen is built and fill a picker whose index also selects the matching
 * SchoolData. Picking a school clears any dormitory, and tapping the dormitory row fetches
 * destinations near that school's coordinates. Worker threads report back by posting a Message
 * code to activityHandler, and handle() turns each code into a UI step: opening the dormitory
 * picker, filling the form from the stored profile, opening RegConfirm, or showing a failure
 * toast.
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
import com.landevo.android.rider.data.constant.MessageWhat;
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
 * Every tappable row, button and popup control registers this activity as its listener, so all
 * taps arrive in onClick and are told apart by view id.
 */
public class RegStudent extends BaseActivity implements View.OnClickListener{

    View back;
    View submit;
    View checkRightSample;
    /**
     * Shows either the photo picked from the gallery or the livePic URL from the stored profile.
     */
    ImageView cardPicture;

    /**
     * Each picker reads its labels from the matching static list below, and its selection callback
     * uses the chosen index to read back from that same list.
     */
    OptionsPickerView genderOptions;
    OptionsPickerView schoolOptions;
    OptionsPickerView buildingOptions;
    OptionsPickerView cardTypeOptions;

    private View chooseSchoolTime;
    /**
     * Date picker whose selection is written into schoolTime as year and month, through getTime.
     */
    private TimePickerView pvTime;

    private EditText name;
    private EditText email;
    private TextView gender;
    private TextView school;
    private TextView dormitory;
    private TextView schoolTime;
    private TextView cardType;
    private EditText cardNum;
    private View chooseDormitory;
    private View chooseGender;
    private View choosePicture;
    private View chooseSchool;
    private View chooseCardType;

    /**
     * Popup content inflated once in onCreate; the check_right_sample row shows it, and either
     * getIt or windowClose closes it.
     */
    private View mPop;
    private View popWinClose;
    private PopupWindow popupWindow;
    private View getIt;
    View bottomView;

    /**
     * Busy animation made visible just before the submit thread starts and hidden again in
     * handle() for both the success and the failure code.
     */
    GifImageView indicatorView;

    /**
     * Request code for the gallery pick, matched again in onActivityResult.
     */
    private final int IMAGE_OPEN = 0x1;
    /**
     * These lists are static, so they outlive one screen instance; init clears each one before
     * filling it so a reopened screen does not show each label twice.
     */
    private static final List<String> genderOptions1Items = new ArrayList<>();
    private static final List<String> schoolOptions1Items = new ArrayList<>();
    private static final List<String> buildingOptions1Items = new ArrayList<>();
    private static final List<String> cardTypeOptions1Items = new ArrayList<>();

    /**
     * Kept in step with schoolOptions1Items: getSchools appends to both in the same loop pass, so
     * picker index i names the school whose codes and coordinates sit at index i here.
     */
    LinkedList<SchoolData> schoolDataLinkedList = new LinkedList<>();
    /**
     * Null until a school is chosen in the picker; while null, the dormitory row refuses to load
     * and submit sends no city or province code.
     */
    SchoolData schoolData = null;
    /**
     * Kept in step with buildingOptions1Items by getDormitory, which adds to both lists only after
     * a whole entry has parsed.
     */
    LinkedList<DestinationData> dormitoryData = new LinkedList<>();
    /**
     * Set by the dormitory picker and reset to null whenever another school is chosen.
     */
    DestinationData selectedDormitory = null;

    /**
     * Uri of the gallery photo; submit refuses to run while it is null, and a photo shown from the
     * stored profile does not set it.
     */
    private Uri imgPath = null;

    /**
     * Worker threads post their result codes through this handler instead of touching views
     * themselves, since Android views may be changed only from the main thread.
     */
    private ActivityHandler activityHandler = new ActivityHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reg_student);
        showStatusBar();
        indicatorView = (GifImageView) findViewById(R.id.indicator);

        RelativeLayout head = (RelativeLayout) findViewById(R.id.head_layout);
        // The header's height is forced to the status bar height so the layout below starts under
        // the status bar; the cast assumes the header sits in a LinearLayout.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)
                head.getLayoutParams();
        params.height = getStatusBarHeight();
        head.setLayoutParams(params);

        bottomView = findViewById(R.id.bottomView);
        // The bottom spacer appears only when a navigation bar is shown and the device has no
        // physical keys; either other case hides it.
        if(!isNavigationBarShow()){
            bottomView.setVisibility(View.GONE);
        }else if(checkDeviceHasPhysicKey(this)){
            bottomView.setVisibility(View.GONE);
        }else {
            bottomView.setVisibility(View.VISIBLE);
        }

        back = findViewById(R.id.back);
        back.setOnClickListener(this);
        submit = findViewById(R.id.submit);
        submit.setOnClickListener(this);
        checkRightSample = findViewById(R.id.check_right_sample);
        checkRightSample.setOnClickListener(this);

        // Inflated with no parent because the PopupWindow, not the activity layout, owns this
        // view.
        mPop = LayoutInflater.from(this).inflate(R.layout.register_popwindow_layout, null);

        popWinClose = mPop.findViewById(R.id.windowClose);
        popWinClose.setOnClickListener(this);
        getIt = mPop.findViewById(R.id.getIt);
        getIt.setOnClickListener(this);

        // 创建 弹出式窗口 实例、大小
        popupWindow = new PopupWindow(mPop, getWindow().getAttributes().width,
                ToolBox.dp2px(this, 306));

        // 设置 弹出式窗口 背景
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        // With focus enabled the popup takes key events, so the back key closes it before reaching
        // the activity.
        popupWindow.setFocusable(true);

        // init must run before getRiderInfo, because setInfo later writes into the fields that
        // init looks up.
        init();

        // Existing data is loaded only when riderStatus is neither NOT_REGISTER nor REGISTERED.
        // Given the mapping in submit, that covers the TBAP, ACTV, RSTD and RJCT states.
        if(MainApplication.riderStatus != RiderStatus.NOT_REGISTER &&
                MainApplication.riderStatus != RiderStatus.REGISTERED){
            getRiderInfo();
        }
    }

    @Override
    public void onClick(View view) {
        // Every case but submit opens a picker or popup or starts a background load; submit
        // validates the whole form first and only then starts a network thread.
        switch (view.getId()){
            case R.id.back:
                onBackPressed();
                break;
            case R.id.choosePicture:
                // Opens the system gallery; the chosen image comes back in onActivityResult under
                // IMAGE_OPEN.
                Intent intent = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, IMAGE_OPEN);
                break;
            case R.id.chooseCardType:
                // The soft keyboard is hidden first so it does not cover the picker.
                ToolBox.hideKeyboard(this);
                cardTypeOptions.show();
                break;
            case R.id.chooseDormitory:
                ToolBox.hideKeyboard(this);
                // Dormitories are searched around the chosen school's latitude and longitude, and
                // each tap fetches them again; the picker opens only after the answer arrives,
                // through REG_STUDENT_BUILDING.
                if(this.schoolData != null){
                    getDormitory(this.schoolData.latitude, this.schoolData.longitude);
                }else{
                    Toast.makeText(this,"请先选择学校", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.chooseGender:
                ToolBox.hideKeyboard(this);
                genderOptions.show();
                break;
            case R.id.chooseSchool:
                ToolBox.hideKeyboard(this);
                schoolOptions.show();
                break;
            case R.id.chooseSchoolTime:
                ToolBox.hideKeyboard(this);
                pvTime.show();
                break;
            case R.id.check_right_sample:
                // The animation style is set before showAtLocation because PopupWindow applies it
                // when the window is shown.
                popupWindow.setAnimationStyle(R.style.PopupWindowStyle);
                popupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
                break;
            case R.id.getIt:
                popupWindow.dismiss();
                break;
            case R.id.windowClose:
                popupWindow.dismiss();
                break;
            case R.id.submit:
                try {
                    // Checks run in this order, and each failure ends the case with break: photo
                    // chosen, ID number valid when the card type is the ID card, email well formed
                    // when given, required fields filled, and a non-empty card number.
                    if(imgPath != null){
                        final String _name = name.getText().toString();
                        final String _email = email.getText().toString();
                        final String _gender = gender.getText().toString();
                        final String _school = school.getText().toString();
                        final String _domitory = dormitory.getText().toString();
                        final String _schoolTime = schoolTime.getText().toString();
                        final String _cardType = cardType.getText().toString();
                        final String _cardNum = cardNum.getText().toString();
                        cardPicture.setDrawingCacheEnabled(true);
                        ContentResolver cr = this.getContentResolver();
                        // Decodes the picked image at full size from its Uri on the main thread;
                        // an IOException here skips to the outer catch and nothing is sent.
                        final Bitmap bitmap = MediaStore.Images.Media.getBitmap(cr, imgPath);
                        cardPicture.setDrawingCacheEnabled(false);

                        // Validation runs only for the first card-type option with a non-empty
                        // number; with the second option chosen, any number passes on to the next
                        // checks.
                        if(!"".equals(_cardNum) && _cardType.equals("身份证")){
                            try {
                                // An empty string back means the number passed; any other text is
                                // the reason and is shown as it stands.
                                String idCheckInfo = IDCardValidate.IDCardValidate(_cardNum);
                                if(!"".equals(idCheckInfo)){
                                    Toast.makeText(this, idCheckInfo, Toast.LENGTH_SHORT).show();
                                    break;
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                                break;
                            }
                        }

                        // An empty email is allowed, since the field is optional; only a filled-in
                        // one must pass isEmail.
                        if(!"".equals(_email) && !ToolBox.isEmail(_email)){
                            Toast.makeText(this, "邮箱格式错误", Toast.LENGTH_SHORT).show();
                            break;
                        }

                        // Name, gender, school, enrollment month and card type are required here,
                        // while the dormitory and email may be empty and are then sent as empty
                        // strings.
                        if(bitmap != null && !"".equals(_name) && !"".equals(_gender) && !"".equals(_school) &&
                                !"".equals(_schoolTime) && !"".equals(_cardType)){
                            // When the card number is empty, the case ends here without a toast
                            // and without a request.
                            if(!"".equals(_cardNum)){
                                indicatorView.setVisibility(View.VISIBLE);
                                // Base64 encoding and the network call run on this thread; its
                                // only way back to the UI is a Message to activityHandler.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // Encodes the full-size bitmap read above, so a large
                                            // photo gives a long string.
                                            String img = ToolBox.getImageBase64(bitmap);
                                            // cityCode and provinceCode come from the SchoolData
                                            // set when a school is picked in the picker, not from
                                            // the school text field; a school only shown from the
                                            // stored profile sends none.
                                            String[] data = MainApplication.infoController.setRiderInfo(
                                                    _domitory,
                                                    schoolData == null ? null : schoolData.cityCode,
                                                    _email,
                                                    _schoolTime,
                                                    _gender,
                                                    _cardType,
                                                    _cardNum,
                                                    img,
                                                    _name,
                                                    "STUDENT",
                                                    _school,
                                                    schoolData == null ? null : schoolData.provinceCode);
                                            // A two-element result counts as success, and data[0]
                                            // is the status code. REGD through RJCT map to
                                            // riderStatus 1 to 5. Any other code leaves
                                            // riderStatus unchanged but still counts as success.
                                            if(data != null && data.length == 2) {
                                                // A null status code still counts as success; only
                                                // the status mapping is skipped.
                                                if(data[0] != null){
                                                    switch (data[0]){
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
                                                // COMPLETE_INFO_SUCCEED and COMPLETE_INFO_FAILED
                                                // must match the success and failure cases in
                                                // handle().
                                                msg.what = MessageWhat.COMPLETE_INFO_SUCCEED;
                                                activityHandler.sendMessage(msg);
                                            } else {
                                                // For any other result shape, data[0] is passed on
                                                // as the text of the failure toast; no result (no
                                                // answer) shows a network message.
                                                Message msg = new Message();
                                                // The Bundle key msg is the one handle() reads for
                                                // the toast text.
                                                Bundle bundle = new Bundle();
                                                bundle.putString("msg", data == null ? "网络连接有问题" : data[0]);
                                                msg.setData(bundle);
                                                msg.what = MessageWhat.COMPLETE_INFO_FAILED;
                                                activityHandler.sendMessage(msg);
                                            }

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }).start();
                            }
                        }
                    }else{
                        Toast.makeText(this, "请选择照片", Toast.LENGTH_SHORT).show();
                    }
                } catch (IOException e) {
                    // Covers only getBitmap; it prints the trace and shows no message.
                    e.printStackTrace();
                }

                break;
            default:
                ToolBox.hideKeyboard(this);
                break;

        }
    }

    /**
     * Looks up the form views, wires the choose rows to onClick and builds the five pickers, then
     * starts getSchools last so the school picker already holds the list that thread fills.
     */
    public void init(){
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
        chooseCardType.setOnClickListener(this);
        cardType = (TextView) findViewById(R.id.cardType);

        // The date picker asks for year, month and day, but the callback keeps only year and month
        // through getTime; a day in March of year Y, for example, is shown as Y followed by 03.
        pvTime = new TimePickerView.Builder(this, new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                String time = getTime(date);
                schoolTime.setText(time);
            }
        })
                .setType(TimePickerView.Type.YEAR_MONTH_DAY)
                .setCancelText("取消")
                .setSubmitText("确定")
                .setContentSize(20)
                .setTitleSize(20)
                .setOutSideCancelable(true)
                .isCyclic(true)
                .setTextColorCenter(Color.BLACK)
                .setTitleColor(Color.BLACK)
                .setSubmitColor(Color.BLUE)
                .setCancelColor(Color.BLUE)
                .isCenterLabel(false)
                .build();
        //设置默认时间
        pvTime.setDate(Calendar.getInstance());

        // Cleared before filling because the list is static; without it each new screen would add
        // the two labels again.
        genderOptions1Items.clear();
        genderOptions1Items.add("男");
        genderOptions1Items.add("女");

        genderOptions = new OptionsPickerView.Builder(this, new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                // options1 is the position in genderOptions1Items, so the label shown is exactly
                // the one picked.
                String s = genderOptions1Items.get(options1);
                gender.setText(s);
            }
        }).setSubCalSize(20)
                .setSubmitColor(Color.BLUE)
                .setCancelColor(Color.BLUE)
                .setTextColorCenter(Color.BLACK)
                .build();


        genderOptions.setPicker(genderOptions1Items);

        // Starts empty; getSchools fills it from its worker thread after the picker is built.
        schoolOptions1Items.clear();

        schoolOptions = new OptionsPickerView.Builder(this, new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                // The school label and the SchoolData come from the same index, which holds
                // because both lists are filled together. Any dormitory from the previous school
                // is cleared, as text and in both dormitory lists, so one school's dormitory is
                // not sent with another school.
                String s = schoolOptions1Items.get(options1);
                school.setText(s);
                schoolData = schoolDataLinkedList.get(options1);
                selectedDormitory = null;
                dormitory.setText("");
                dormitoryData.clear();
                buildingOptions1Items.clear();
            }
        }).setSubCalSize(20)
                .setSubmitColor(Color.BLUE)
                .setCancelColor(Color.BLUE)
                .setTextColorCenter(Color.BLACK)
                .build();

        schoolOptions.setPicker(schoolOptions1Items);



        // Stays empty until getDormitory fills it for the chosen school.
        buildingOptions1Items.clear();

        buildingOptions = new OptionsPickerView.Builder(this, new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                String s = buildingOptions1Items.get(options1);
                dormitory.setText(s);
                // Same index as the label, valid because getDormitory fills both lists in one
                // pass.
                selectedDormitory = dormitoryData.get(options1);
            }
        }).setSubCalSize(20)
                .setSubmitColor(Color.BLUE)
                .setCancelColor(Color.BLUE)
                .setTextColorCenter(Color.BLACK)
                .build();

        buildingOptions.setPicker(buildingOptions1Items);

        cardTypeOptions1Items.clear();
        // The first entry is the one submit checks with IDCardValidate; the second skips that
        // check.
        cardTypeOptions1Items.add("身份证");
        cardTypeOptions1Items.add("学生证");

        cardTypeOptions = new OptionsPickerView.Builder(this, new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                String s = cardTypeOptions1Items.get(options1);
                cardType.setText(s);
            }
        }).setSubCalSize(20)
                .setSubmitColor(Color.BLUE)
                .setCancelColor(Color.BLUE)
                .setTextColorCenter(Color.BLACK)
                .build();

        cardTypeOptions.setPicker(cardTypeOptions1Items);

        getSchools();
    }

    /**
     * Loads the stored profile with the current user id and access token on a worker thread; a
     * null answer posts nothing and the form stays blank.
     */
    private void getRiderInfo(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject info = MainApplication.infoController.getRiderInfo(MainApplication.userId, MainApplication.accessToken);
                if(info != null){
                    Message message = new Message();
                    Bundle bundle = new Bundle();
                    // The JSON travels as text because a Bundle cannot carry a JSONObject; setInfo
                    // parses it again on the main thread.
                    bundle.putString("info", info.toString());
                    message.setData(bundle);
                    // SHOW_RIDER_INFO makes handle() pass the JSON text to setInfo.
                    message.what = MessageWhat.SHOW_RIDER_INFO;
                    activityHandler.sendMessage(message);
                }
            }
        }).start();
    }

    /**
     * Formats as six digits, four for the year and then two for the month; a new SimpleDateFormat
     * is made on each call.
     */
    public String getTime(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMM");
        return format.format(date);
    }

    /**
     * Fetches all schools on a worker thread and appends each one to schoolOptions1Items and
     * schoolDataLinkedList in the same pass.
     */
    private void getSchools(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONArray data = MainApplication.regionController.getSchools();
                if(data != null){
                    try {
                        for(int i = 0; i < data.length(); i++){
                            SchoolData tmpSchoolData = new SchoolData();
                            // getString throws JSONException when a key is missing, which ends the
                            // whole loop; schools read before the bad entry stay in both lists.
                            JSONObject object = data.getJSONObject(i);

                            tmpSchoolData.id = object.getString("id");
                            tmpSchoolData.name = object.getString("name");
                            tmpSchoolData.provinceCode = object.getString("provinceCode");
                            tmpSchoolData.cityCode = object.getString("cityCode");
                            tmpSchoolData.distCode = object.getString("distCode");
                            tmpSchoolData.abbrev = object.getString("abbrev");
                            tmpSchoolData.pinyin = object.getString("pinyin");
                            tmpSchoolData.type = object.getString("type");
                            tmpSchoolData.status = object.getString("status");
                            tmpSchoolData.latitude = object.getString("latitude");
                            tmpSchoolData.longitude = object.getString("longitude");

                            // The label is the same name field stored into tmpSchoolData above.
                            schoolOptions1Items.add(data.getJSONObject(i).getString("name"));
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
     * Runs the search on a worker thread; the three numbers are passed to destinations as they
     * stand, together with the school's coordinates as strings.
     */
    public void getDormitory(String latitude, String longitude){
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONArray data = MainApplication.regionController.destinations(2000, 0, 1000, latitude, longitude);
                if(data != null){

                    // Each answer replaces the dormitory lists, so a second tap on the row does
                    // not list the same dormitories again.
                    buildingOptions1Items.clear();
                    dormitoryData.clear();
                    // Each entry is read inside its own try, so a JSONException skips just that
                    // entry and the loop moves on; coordinates here are read as doubles, unlike a
                    // school's string coordinates.
                    for(int i = 0; i < data.length(); i++){
                        DestinationData tmpDestinationData = new DestinationData();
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

                            // Both lists are appended only after every field above has parsed,
                            // keeping picker index and DestinationData index equal.
                            buildingOptions1Items.add(data.getJSONObject(i).getString("name"));
                            dormitoryData.add(tmpDestinationData);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }


                    // REG_STUDENT_BUILDING makes handle() open the dormitory picker once the lists
                    // are filled. It is sent only when the response is not null.
                    Message message = new Message();
                    message.what = MessageWhat.REG_STUDENT_BUILDING;
                    activityHandler.sendMessage(message);
                }
            }
        }).start();

    }
    /**
     * Receives the codes posted by the worker threads. REG_STUDENT_BUILDING means dormitories are
     * loaded, SHOW_RIDER_INFO means existing rider info is ready, COMPLETE_INFO_SUCCEED means
     * submit succeeded and COMPLETE_INFO_FAILED means submit failed. Unknown codes are ignored.
     */
    @Override
    public void handle(Message msg) {
        switch (msg.what){
            case MessageWhat.REG_STUDENT_BUILDING:
                // Shows the lists getDormitory has just filled; an empty array from the server
                // still posts this code.
                buildingOptions.show();
                break;
            case MessageWhat.SHOW_RIDER_INFO:
                setInfo(msg.getData().getString("info"));
                break;
            case MessageWhat.COMPLETE_INFO_SUCCEED:
                // The indicator is hidden for both result codes, so the busy animation stops
                // whichever way submit ends.
                indicatorView.setVisibility(View.GONE);
                Intent intent = new Intent(this, RegConfirm.class);
                startActivity(intent);
                // finish removes this screen, so going back from RegConfirm does not return to the
                // filled form.
                finish();
                break;
            case MessageWhat.COMPLETE_INFO_FAILED:
                indicatorView.setVisibility(View.GONE);
                Toast.makeText(this, msg.getData().getString("msg"), Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Each key is optional and checked with has before use; a missing key leaves that field as it
     * was. The school text is filled but schoolData stays null, so dormitories still require
     * choosing a school in the picker, and the card type field is not filled.
     */
    private void setInfo(String jsonData){
        try {
            JSONObject info = new JSONObject(jsonData);
            if(info.has("realName")){
                name.setText(info.getString("realName"));
            }
            if(info.has("gender")){
                // Only MALE and FEMALE are mapped to the gender picker labels; any other value
                // leaves the field unchanged.
                switch (info.getString("gender")){
                    case "MALE":
                        gender.setText("男");
                        break;
                    case "FEMALE":
                        gender.setText("女");
                        break;
                }
            }
            if(info.has("university")){
                school.setText(info.getString("university"));
            }
            if(info.has("email")){
                email.setText(info.getString("email"));
            }
            if(info.has("apartment")){
                dormitory.setText(info.getString("apartment"));
            }
            if(info.has("enrollYear")){
                schoolTime.setText(info.getString("enrollYear"));
            }
            if(info.has("idCode")){
                cardNum.setText(info.getString("idCode"));
            }
            if(info.has("livePic")){
                // ImageLoader loads the URL into cardPicture; imgPath stays null, so submit still
                // asks for a gallery photo.
                ImageLoader.getInstance().displayImage(info.getString("livePic"), cardPicture);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 相册选图结果
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with any status but RESULT_OK, such as a cancelled pick, leave imgPath and the
        // preview unchanged.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == IMAGE_OPEN) {
                Uri uri = data.getData();
                // imgPath is set before decoding, so a FileNotFoundException below is only logged
                // and submit still reads this Uri.
                imgPath=uri;
                ContentResolver cr = this.getContentResolver();
                try {
                    // Decodes the whole image at full size for the preview.
                    Bitmap bitmap = BitmapFactory.decodeStream(cr.openInputStream(uri));
                    ImageView imageView = (ImageView) findViewById(R.id.cardPicture);
                    imageView.setImageBitmap(bitmap);
                } catch (FileNotFoundException e) {
                    Log.e("Exception", e.getMessage(), e);
                }
            }
        }
    }
}
