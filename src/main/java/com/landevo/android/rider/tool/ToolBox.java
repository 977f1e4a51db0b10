package com.landevo.android.rider.tool;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.landevo.android.rider.application.MainApplication;
import com.landevo.android.rider.tool.database.Sqlite;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

/**
 * Static helpers shared by the screens.
 */
public class ToolBox {

    /**
     * Fetches the server's public key into MainApplication.publicKey. Blocks: call it off the UI
     * thread. A failed fetch leaves the key as it was.
     */
    public static void getPublicKey() {
        String key = MainApplication.commonControllerAPI.getPublicKey(MainApplication.deviceId);
        if (key != null) {
            MainApplication.publicKey = key;
        }
    }

    /**
     * Parses a Base64 X.509 (SubjectPublicKeyInfo) RSA key. Returns null when it can't be read.
     */
    public static PublicKey getPubKey(String key) {
        try {
            byte[] bytes = Base64.decode(key, Base64.DEFAULT);
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(bytes));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * RSA/ECB/PKCS1Padding, returned as Base64 without line breaks. Returns null on failure.
     */
    public static String encryptDataByPublicKey(byte[] data, PublicKey publicKey) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            return Base64.encodeToString(cipher.doFinal(data), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * MD5 of the UTF-8 bytes as 32 lowercase hex digits.
     */
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * [0] the distance between the two times as "mm:ss" (minutes may pass 59, e.g. "75:09");
     * [1] "negative" when target is already before now, else "positive".
     */
    public static String[] getTimeDifference(Date now, Date target) {
        long diff = target.getTime() - now.getTime();
        long seconds = Math.abs(diff) / 1000;
        String text = String.format("%02d:%02d", seconds / 60, seconds % 60);
        return new String[]{text, diff < 0 ? "negative" : "positive"};
    }

    /**
     * Formats epoch milliseconds given as text; "null" (no time) gives "".
     */
    public static String getFormatDate(String millis, String pattern) {
        if (millis == null || millis.equals("null")) {
            return "";
        }
        return new SimpleDateFormat(pattern).format(new Date(Long.valueOf(millis)));
    }

    /**
     * JPEG of the bitmap as Base64 without line breaks.
     */
    public static String getImageBase64(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Decodes a Base64 image; null when it isn't one.
     */
    public static Bitmap stringtoBitmap(String string) {
        try {
            byte[] bytes = Base64.decode(string, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The app's versionName, e.g. "1.0"; "" when it can't be read.
     */
    public static String getLocalVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean checkGPSIsOpen(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static int dp2px(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Calls the number directly (CALL_PHONE permission).
     */
    public static void diallPhone(String phoneNumber, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
        try {
            activity.startActivity(intent);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * Mainland mobile number: 11 digits starting with 1.
     */
    public static boolean isPhoneNumber(String number) {
        return number != null && Pattern.matches("1\\d{10}", number);
    }

    public static boolean isEmail(String email) {
        return email != null && Pattern.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+", email);
    }

    public static String toURLEncoded(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Sets the working position.
     */
    public static void setPosition(Context context, double latitude, double longitude) {
        MainApplication.latitude = latitude;
        MainApplication.longitude = longitude;
    }

    /**
     * Stores the working position as the row positionId '1' of positiontable, which MainActivity
     * reads back when the rider is still at work.
     */
    public static void savePosition(Context context, double latitude, double longitude) {
        SQLiteDatabase db = new Sqlite(context).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("latitude", String.valueOf(latitude));
        values.put("longitude", String.valueOf(longitude));
        if (db.update("positiontable", values, "positionId = ?", new String[]{"1"}) == 0) {
            values.put("positionId", "1");
            db.insert("positiontable", null, values);
        }
        db.close();
    }
}
