/*
 * Sets up the process-wide state once in onCreate: a device id kept in the "device" preferences,
 * the server root read from resources, one controller per API built on that root, and the image
 * loader's default configuration. Other code reads and writes the public static fields directly.
 * The fields carry no synchronization of their own, apart from tbAcceptOrders, which is a
 * copy-on-write list, and location, which is volatile. initLocation has to be called after a
 * location permission is granted; until a fix arrives, getLat and getLon return -1.
 */
package com.landevo.android.rider.application;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

import com.landevo.android.rider.R;
import com.landevo.android.rider.tool.api.activity.ConfigController;
import com.landevo.android.rider.tool.api.base.BaseController;
import com.landevo.android.rider.tool.api.delivery.PackageController;
import com.landevo.android.rider.tool.api.metadata.Region;
import com.landevo.android.rider.tool.api.order.OrderController;
import com.landevo.android.rider.tool.api.payment.AccountCashFlowController;
import com.landevo.android.rider.tool.api.payment.AccountController;
import com.landevo.android.rider.tool.api.payment.AccountWithdrawController;
import com.landevo.android.rider.tool.api.user.CommonController;
import com.landevo.android.rider.tool.api.user.InfoController;
import com.landevo.android.rider.tool.api.user.LoginController;
import com.landevo.android.rider.tool.api.user.StateController;
import com.landevo.android.rider.tool.api.wxapi.WXHttpRequest;
import com.landevo.android.rider.tool.api.wxapi.Wechatcontroller;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide state of the rider app: the session, the rider's profile and work state, the
 * working position, the device location and one controller per server API.
 */
public class MainApplication extends Application {

    /**
     * Assigned in onCreate, so static readers see null before the Application object is created.
     */
    public static MainApplication instance;

    /**
     * Server root of every controller and of the privacy pages (string resource server_url).
     */
    public static String baseUrl;

    // 会话
    public static String userId;
    public static String accessToken;
    public static boolean wetherLogin = false;
    public static String deviceId;
    public static String publicKey;
    public static String JpushRegistrationId;

    /**
     * 0 not registered, 1 REGD, 2 TBAP, 3 ACTV, 4 RSTD, 5 RJCT.
     */
    public static int riderStatus = 0;
    /**
     * 0 resting, 1 manual, 2 by destination, 3 random.
     */
    public static int workType = 0;
    public static String state;
    public static String gender;
    public static String realName;
    public static String mobile;
    public static String email;
    public static String riderType;

    // 商圈与工作位置
    public static String cityCode;
    public static String distCode;
    public static String regionCode;
    public static String cityName;
    /**
     * The working position; 0.0 means not set.
     */
    public static double latitude;
    /**
     * Defaults to 0.0 like latitude. wetherHasPosition is a separate flag kept beside the pair,
     * and this class leaves it false.
     */
    public static double longitude;
    public static boolean wetherHasPosition = false;

    public static boolean showWechatInfo = false;
    public static boolean hasNewVersion = false;
    public static boolean forceUpdate = false;

    // 微信 (no ids of our own)
    public static String wxAppId = "";
    public static String wxAppSecret = "";
    public static String wxPublicAccountAppId = "";
    public static String templateId = "";

    /**
     * Pushed TB_ACCEPT offers: added by the push receivers, drained on the UI thread.
     */
    public static List<String> tbAcceptOrders = new CopyOnWriteArrayList<String>();

    public static LoginController loginController;
    public static CommonController commonControllerAPI;
    public static StateController stateController;
    public static InfoController infoController;
    public static PackageController packageController;
    public static OrderController orderController;
    public static AccountController accountController;
    public static AccountWithdrawController accountWithdrawController;
    public static AccountCashFlowController accountCashFlowController;
    public static Region regionController;
    public static ConfigController configController;
    public static Wechatcontroller wechatcontroller;
    public static WXHttpRequest wxHttpRequest;
    public static BaseController baseController;

    /**
     * Last device location, null until the first fix.
     */
    private static volatile Location location;

    /**
     * The listener only replaces the stored fix and ignores status and provider changes, so a
     * disabled provider leaves its last fix in place for getLat and getLon.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location l) {
            // Whichever provider's fix arrives later overwrites the earlier one, whatever its
            // accuracy.
            location = l;
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        SharedPreferences preferences = getSharedPreferences("device", Context.MODE_PRIVATE);
        deviceId = preferences.getString("deviceId", null);
        // On first launch, or after the app data is cleared, a new random id is made and saved
        // asynchronously with apply; later launches read it back unchanged.
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            preferences.edit().putString("deviceId", deviceId).apply();
        }

        // Every controller below is built from this one root, so changing server_url moves them
        // all; wxHttpRequest is the only one built without it.
        baseUrl = getString(R.string.server_url);
        loginController = new LoginController(baseUrl);
        commonControllerAPI = new CommonController(baseUrl);
        stateController = new StateController(baseUrl);
        infoController = new InfoController(baseUrl);
        packageController = new PackageController(baseUrl);
        orderController = new OrderController(baseUrl);
        accountController = new AccountController(baseUrl);
        accountWithdrawController = new AccountWithdrawController(baseUrl);
        accountCashFlowController = new AccountCashFlowController(baseUrl);
        regionController = new Region(baseUrl);
        configController = new ConfigController(baseUrl);
        wechatcontroller = new Wechatcontroller(baseUrl);
        wxHttpRequest = new WXHttpRequest();
        baseController = new BaseController(baseUrl);

        // ImageLoader has to be initialised once before any adapter calls displayImage, or
        // getInstance use fails.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    /**
     * Starts (or renews) location updates from GPS and the network; each fix feeds getLat/getLon.
     * Does nothing without a location permission.
     */
    public void initLocation() {
        // Either permission is enough to go on; the early return leaves the stored location
        // unchanged.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            // getProviders(true) lists only enabled providers; with none enabled the loop does
            // nothing and location stays null.
            for (String provider : locationManager.getProviders(true)) {
                Location last = locationManager.getLastKnownLocation(provider);
                // A cached fix is taken only while there is none yet, so it seeds the getters
                // without replacing a newer fix. With two providers, the first non-null one in
                // list order wins.
                if (location == null && last != null) {
                    location = last;
                }
                // Asks for updates with a 5000 ms minimum interval and a 10 m minimum distance,
                // delivered on the main looper, so the listener runs on the UI thread.
                locationManager.requestLocationUpdates(provider, 5000, 10, locationListener, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            // A SecurityException, such as a permission revoked after the check, ends the loop,
            // and providers after it are not registered.
            e.printStackTrace();
        }
    }

    /**
     * Latitude of the last device location, -1 when there is no fix.
     */
    public static double getLat() {
        // Reading the field once into a local keeps a concurrent update from changing the value
        // between the null check and getLatitude.
        Location l = location;
        return l == null ? -1 : l.getLatitude();
    }

    /**
     * Longitude of the last device location, -1 when there is no fix.
     */
    public static double getLon() {
        // Same single read as getLat, but the two getters read separately, so a latitude and
        // longitude pair may come from different fixes.
        Location l = location;
        return l == null ? -1 : l.getLongitude();
    }
}
