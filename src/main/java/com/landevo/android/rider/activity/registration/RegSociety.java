/*
 * Collects and submits a "SOCIETY" rider's registration: name, gender, optional email, ID card
 * number and a photo picked from the gallery. onCreate wires the views, a sample-picture popup and
 * a two-item gender picker. Unless riderStatus is NOT_REGISTER or REGISTERED, it also prefills the
 * form through getRiderInfo. Submit validates on the main thread, then encodes the photo and calls
 * infoController.setRiderInfo on a worker thread. Every outcome comes back as a message to
 * handle(), which hides the GIF indicator and either opens RegConfirm or shows a toast.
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
import com.landevo.android.rider.R;
import com.landevo.android.rider.activity.BaseActivity;
import com.landevo.android.rider.application.MainApplication;
import com.landevo.android.rider.data.constant.MessageWhat;
import com.landevo.android.rider.data.constant.RiderStatus;
import com.landevo.android.rider.tool.IDCardValidate;
import com.landevo.android.rider.tool.ToolBox;
import com.landevo.android.rider.tool.handler.ActivityHandler;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class RegSociety extends BaseActivity implements View.OnClickListener{
    // image chooser
    private final int IMAGE_OPEN = 1;
    /**
     * Gallery URI of the chosen photo, set only in onActivityResult. Submit requires it and
     * re-reads the bitmap from it; a photo shown only through setInfo does not set it.
     */
    private Uri imgUri = null;

    View submit;
    private View back;
    EditText name;
    TextView gender;
    EditText email;
    EditText cardNum;
    /**
     * Preview of the photo, filled either from the picked image or from the livePic URL in
     * setInfo.
     */
    ImageView cardPicture;
    private View addPhoto;
    private View chooseGender;

    // top view
    GifImageView indicatorView;

    // for navigation bar
    View bottomView;

    // for popwindow
    private View mPop;
    private View checkRightSample;
    /**
     * Shows the sample photo. check_right_sample opens it, and either windowClose or getIt inside
     * mPop closes it.
     */
    private PopupWindow popupWindow;
    private View popWinClose;
    private View getIt;

    // Options picker
    private static final List<String> genderOptions1Items = new ArrayList<String>();
    /**
     * Built in initData over genderOptions1Items. That list is static and shared by every instance
     * of this screen, so initData clears it before adding its two entries to avoid duplicates.
     */
    OptionsPickerView genderOptions;

    // handler
    private ActivityHandler activityHandler = new ActivityHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reg_no_student);
        showStatusBar();
        // indicatorView
        indicatorView = (GifImageView) findViewById(R.id.indicator);
        // head bar
        RelativeLayout head = (RelativeLayout) findViewById(R.id.head_layout);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) head.getLayoutParams();
        params.height = getStatusBarHeight();
        head.setLayoutParams(params);
        // for control navi-bar
        bottomView = findViewById(R.id.bottomView);
        // The bottom spacer is visible only when a navigation bar is showing and the device has no
        // physical keys; every other combination hides it.
        if (!isNavigationBarShow()) {
            bottomView.setVisibility(View.GONE);
        } else {
            if (checkDeviceHasPhysicKey(this)) {
                bottomView.setVisibility(View.GONE);
            } else {
                bottomView.setVisibility(View.VISIBLE);
            }
        }
        // listener
        back = findViewById(R.id.back);
        back.setOnClickListener(this);
        //regist
        submit = findViewById(R.id.submit);
        submit.setOnClickListener(this);

        //right sample
        checkRightSample = findViewById(R.id.check_right_sample);
        checkRightSample.setOnClickListener(this);

        //for popwindow
        mPop = LayoutInflater.from(this).inflate(R.layout.register_popwindow_layout,null);
        popWinClose =  mPop.findViewById(R.id.windowClose);
        popWinClose.setOnClickListener(this);

        getIt = mPop.findViewById(R.id.getIt);
        getIt.setOnClickListener(this);

        //init popwindow
        popupWindow = new PopupWindow(mPop, getWindow().getAttributes().width, ToolBox.dp2px(this, 306));
        // The width follows the window's width attribute and the height is 306 dp converted to
        // pixels. ColorDrawable(0) gives a fully transparent background.
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        popupWindow.setFocusable(true);

        // data init
        initData();
        // unless riderStatus is NOT_REGISTER or REGISTERED, get rider info (if has).
        if (MainApplication.riderStatus != RiderStatus.NOT_REGISTER&&
                MainApplication.riderStatus != RiderStatus.REGISTERED) {
            // Prefill runs only for statuses other than NOT_REGISTER and REGISTERED; those two
            // start from an empty form.
            getRiderInfo();
        }
    }

    /**
     * Binds the form views and builds the gender picker. onCreate calls it before getRiderInfo, so
     * the fields are bound before any prefill message is handled.
     */
    public void initData() {
        // init images
        cardPicture = (ImageView) findViewById(R.id.cardPicture);
        // init texts
        gender = (TextView) findViewById(R.id.gender);
        chooseGender = findViewById(R.id.chooseGender);
        chooseGender.setOnClickListener(this);

        name = (EditText) findViewById(R.id.name);
        email = (EditText) findViewById(R.id.email);
        cardNum = (EditText) findViewById(R.id.cardNum);
        // addphoto
        addPhoto = findViewById(R.id.addPhoto);
        addPhoto.setOnClickListener(this);
        // gender init
        // list
        genderOptions1Items.clear();
        // Picker positions index this list: options1 0 writes the first entry into gender, 1 the
        // second. The chosen string itself is what submit later sends as the gender.
        genderOptions1Items.add("男");
        genderOptions1Items.add("女");
        genderOptions = new OptionsPickerView.Builder(RegSociety.this, new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                //返回的分别是三个级别的选中位置
                String s = genderOptions1Items.get(options1);
                gender.setText(s);
            }
        }).setSubCalSize(20).setSubmitColor(Color.BLUE).setCancelColor(Color.BLUE).setTextColorCenter(Color.BLACK).build();
        genderOptions.setPicker(genderOptions1Items);
    }

    @Override
    public void onClick(View v) {
        // One click handler serves the form and the popup, dispatched by view id; any other id
        // falls to default, which only hides the keyboard.
        switch (v.getId()) {
            case R.id.addPhoto:
                // The picked image comes back to onActivityResult under request code IMAGE_OPEN.
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, IMAGE_OPEN);
                break;
            case R.id.back:
                onBackPressed();
                break;
            case R.id.check_right_sample:
                popupWindow.setAnimationStyle(R.style.PopupWindowStyle);
                popupWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
                break;
            case R.id.windowClose:
            case R.id.getIt:
                popupWindow.dismiss();
                break;
            case R.id.chooseGender:
                // Hides the keyboard first so it does not cover the picker.
                ToolBox.hideKeyboard(this);
                genderOptions.show();
                break;
            case R.id.submit:
                try {
                    // Without a picked photo nothing else is checked; the user sees only the
                    // choose-photo toast.
                    if (imgUri != null) {
                        // All four fields are read as text. If name, gender or card number is
                        // empty, or the bitmap is null, the submit ends with no message at all.
                        final String _name = name.getText().toString();
                        final String _email = email.getText().toString();
                        final String _gender = gender.getText().toString();
                        final String _cardNum = cardNum.getText().toString();

                        cardPicture.setDrawingCacheEnabled(true);
                        ContentResolver cr = getContentResolver();
                        // Decodes the full image on the main thread; an IOException here lands in
                        // the outer catch, which only prints it.
                        final Bitmap bitmap = MediaStore.Images.Media.getBitmap(cr, imgUri);
                        cardPicture.setDrawingCacheEnabled(false);

                        // check
                        if (bitmap == null || _name.equals("") || _gender.equals("")
                                || _cardNum.equals("")) {
                            // null
                        } else {
                            // check cardNum
                            try {
                                // IDCardValidate returns "" for a valid number and otherwise a
                                // message, which is shown before returning. A ParseException stops
                                // the submit with no message.
                                String idCheckInfo = IDCardValidate.IDCardValidate(_cardNum);
                                if (idCheckInfo.equals("")) {
                                    // true
                                } else {
                                    Toast.makeText(this, idCheckInfo, Toast.LENGTH_SHORT).show();
                                    return;
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                                return;
                            }
                            // check email
                            if (!_email.equals("")) {
                                // Email is optional: an empty field skips the check. A non-empty
                                // one must pass ToolBox.isEmail, or the submit stops with a
                                // CHECK_EMAIL_FORMAT_FAILED message.
                                if (!ToolBox.isEmail(_email)) {
                                    Message msg = new Message();
                                    msg.what = MessageWhat.CHECK_EMAIL_FORMAT_FAILED;
                                    activityHandler.sendMessage(msg);
                                    return;
                                }
                            }
                            //set indicator view visiable
                            indicatorView.setVisibility(View.VISIBLE);
                            // The indicator becomes visible only here; handle() hides it on the
                            // success and failure messages.
                            new Thread(new Runnable(){
                                @Override
                                public void run(){
                                    try {
                                            // The bitmap is Base64-encoded on the worker thread,
                                            // which keeps that work off the main thread.
                                            String img = ToolBox.getImageBase64(bitmap);
                                            // Passes the email, the gender text, the ID card
                                            // label, the card number, the Base64 image, the name
                                            // and "SOCIETY", with empty strings or null elsewhere.
                                            // The returned array is read below.
                                            String[] data = MainApplication.infoController.setRiderInfo("", null, _email, "",_gender, "身份证", _cardNum, img, _name, "SOCIETY", "", null);
                                            // A two-element reply counts as success, with data[0]
                                            // as the status code. A one-element reply holds a
                                            // message to show; no reply shows a network message.
                                            if (data != null && data.length==2) {
                                                //set data
                                                String status = data[0];
                                                if (status != null) {
                                                    // Maps the status to riderStatus: REGD 1, TBAP 2,
                                                    // ACTV 3, RSTD 4, RJCT 5. An unknown status leaves
                                                    // it unchanged but still counts as success.
                                                    switch (status) {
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
                                                // make msg
                                                Message msg = new Message();
                                                // Sent after riderStatus has been updated, so the
                                                // next screen already sees the new status.
                                                msg.what = MessageWhat.COMPLETE_INFO_SUCCEED;
                                                activityHandler.sendMessage(msg);
                                            } else {
                                                Message msg = new Message();
                                                Bundle bundle = new Bundle();
                                                // A non-null reply whose length is not 2 supplies
                                                // data[0] as the text.
                                                bundle.putString("msg", data == null ? "网络连接有问题" : data[0]);
                                                msg.setData(bundle);
                                                msg.what = MessageWhat.COMPLETE_INFO_FAILED;
                                                activityHandler.sendMessage(msg);
                                            }
                                        } catch(Exception e){
                                            // Any exception during encoding or the call is only
                                            // printed, and no message is sent afterwards.
                                            e.printStackTrace();
                                        }
                                }
                            }).start();
                        }
                    } else {
                        Toast.makeText(this, "请选择照片", Toast.LENGTH_SHORT).show();
                        return;
                    }
                } catch(IOException e){
                    e.printStackTrace();
                }
                break;
            default:
                ToolBox.hideKeyboard(this);
                break;

        }
    }

    /**
     * Applies the results of submit and prefill, which the worker threads post through
     * activityHandler.
     */
    @Override
    public void handle(Message msg){
        switch (msg.what) {
            // register success
            case MessageWhat.COMPLETE_INFO_SUCCEED:
                indicatorView.setVisibility(View.GONE);
                Intent intent = new Intent(this, RegConfirm.class);
                startActivity(intent);
                // Finishing removes the form from the back stack, so leaving RegConfirm does not
                // return here.
                this.finish();
                break;
            // fail
            case MessageWhat.COMPLETE_INFO_FAILED:
                indicatorView.setVisibility(View.GONE);
                Bundle data = msg.getData();
                // Shows the server text from a one-element reply, or the network message.
                Toast.makeText(this, data.getString("msg"), Toast.LENGTH_SHORT).show();
                break;
            // email format wrong
            case MessageWhat.CHECK_EMAIL_FORMAT_FAILED:
                Toast.makeText(this, "邮箱格式不对", Toast.LENGTH_SHORT).show();
                break;
            // get info
            case MessageWhat.SHOW_RIDER_INFO:
                Bundle  bundle = msg.getData();
                // SHOW_RIDER_INFO carries the rider info as a JSON string.
                setInfo(bundle.getString("info"));
                break;
        }
    }

    /**
     * Loads the stored rider info for MainApplication.userId and accessToken on a worker thread. A
     * null reply sends nothing, so the form stays blank. The JSON travels as a string and is
     * re-parsed in setInfo.
     */
    private void getRiderInfo() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 线程任务代码
                JSONObject info = MainApplication.infoController.getRiderInfo(MainApplication.userId,MainApplication.accessToken);
                if (info != null) {
                    Message message = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putString("info",info.toString());
                    message.setData(bundle);
                    message.what = MessageWhat.SHOW_RIDER_INFO;
                    activityHandler.sendMessage(message);
                }
            }
        }).start();
    }

    /**
     * Each key is optional, and only present keys overwrite a field. A gender other than MALE or
     * FEMALE leaves the gender text as it was. A JSONException stops at that point, and fields
     * already filled stay filled.
     */
    private void setInfo(String jsonData) {
        try{
            JSONObject info = new JSONObject(jsonData);
            if (info.has("realName")) {
                name.setText(info.getString("realName"));
            }
            if (info.has("gender")) {
                switch (info.getString("gender")) {
                    case "MALE":
                        gender.setText("男");
                        break;
                    case "FEMALE":
                        gender.setText("女");
                        break;
                }
            }
            if (info.has("email")) {
                // if has email
                email.setText(info.getString("email"));
            }
            if (info.has("idCode")) {
                cardNum.setText(info.getString("idCode"));
            }
            if (info.has("livePic")) {
                //displayImage
                ImageLoader.getInstance().displayImage(info.getString("livePic"), cardPicture);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles only successful results; a cancelled pick leaves imgUri and the preview unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case IMAGE_OPEN:
                    Uri uri = data.getData();
                    // imgUri is set before decoding, so if a FileNotFoundException below is
                    // logged, the URI still stays set for submit.
                    imgUri = uri;
                    ContentResolver cr = this.getContentResolver();
                    Bitmap bitmap;
                    try {
                        // Decodes the full stream for the preview; submit later reads the image
                        // again from imgUri.
                        bitmap = BitmapFactory.decodeStream(cr.openInputStream(uri));
                        ImageView imageView = (ImageView) findViewById(R.id.cardPicture);
                        imageView.setImageBitmap(bitmap);
                    } catch (FileNotFoundException e) {
                        Log.e("Exception", e.getMessage(),e);
                    }
                    break;
            }
        }
    }
}
