/*
 * Sends HTTP GET, POST and DELETE requests for the app's controllers and turns each reply into a
 * JSONObject. A caller first stores the target with setUrl on its own thread, then calls a write
 * method. The write method opens the connection, adds the header pairs, keeps the body only for
 * status 200, and hands off to read(), which parses the stored body and then clears it. Any other
 * status leaves no body, so the caller gets null. A 401 also posts DELETE_ACCOUNT to
 * MainActivity's handler, and a parsed body whose "code" isn't "200" also posts SHOW_API_MSG
 * there.
 */
package com.landevo.android.rider.tool.api;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.landevo.android.rider.MainActivity;
import com.landevo.android.rider.data.constant.MessageWhat;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedList;
import java.util.concurrent.Semaphore;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared HTTP helper: a subclass sets a URL, then calls one write method, which returns the
 * response body parsed as JSON. The URL is held per thread, because the controllers are shared
 * by the app's threads; connection and body are held per instance, so each instance carries one
 * request at a time, its write methods being synchronized through read().
 */
public class BaseApi {

    /**
     * Has one permit, taken before a connection is opened and given back after disconnect or in
     * the catch blocks. With the synchronized write methods, this lets one request run on an
     * instance at a time.
     */
    private final Semaphore semaphore = new Semaphore(1);

    /**
     * Each thread reads back only the URL it set itself. A thread that never called setUrl gets
     * null here, so opening the connection throws NullPointerException to the caller.
     */
    private final ThreadLocal<URL> url = new ThreadLocal<URL>();
    /**
     * Replaced by every write method and shared by them, so it only describes the request in
     * progress.
     */
    private HttpURLConnection connection;
    /**
     * Carries a 200 body from a write method to read(). Because read() resets it to null, a later
     * failed request returns null instead of an earlier body.
     */
    private String responseBody = null;

    /**
     * On a malformed URL the exception is only printed and the thread's previous URL is kept.
     */
    protected void setUrl(String url) {
        try {
            this.url.set(new URL(url));
        } catch (MalformedURLException e) {
            // After this, the next write method on this thread goes to the thread's previous URL,
            // or hits the null case when there was none.
            e.printStackTrace();
        }
    }

    /**
     * name and value are parallel lists, and the i-th name is sent as a header with the i-th
     * value, so value must have at least as many items as name. The result is read()'s, which is
     * null unless the status is 200 and the body is JSON.
     */
    public synchronized JSONObject writeGET(LinkedList<String> name, LinkedList<String> value) {
        JSONObject outjson = null;
        try {
            semaphore.acquire();
            // ①连接远程服务器
            connection = (HttpURLConnection) url.get().openConnection();
            connection.setRequestMethod("GET");
            // ②2.请求的超时时间
            connection.setConnectTimeout(600000);
            connection.setRequestProperty("Content-Type", "application/json");
            // Headers must be set before connect(); the Content-Type set above can be overridden
            // by a later pair with the same name.
            for (int i = 0; i < name.size(); i++) {
                connection.setRequestProperty(name.get(i), value.get(i));
            }
            // ③执行HTTP请求
            connection.connect();
            if (connection == null)
                return outjson;
            // ④读取数据
            Log.i("API_HTTP_GET", "" + connection.getResponseCode());
            // Only exactly 200 keeps the body; other 2xx codes are treated like errors and leave
            // responseBody null.
            if (connection.getResponseCode() == 200) {
                // IOUtils.toString reads the whole stream into memory before disconnect.
                responseBody = IOUtils.toString(connection.getInputStream());
            } else {
                // A 401 posts DELETE_ACCOUNT to MainActivity's handler. This is skipped while the
                // activity or its handler doesn't exist.
                if (connection.getResponseCode() == 401) {
                    Message m = new Message();
                    m.what = MessageWhat.DELETE_ACCOUNT;
                    if (MainActivity.getInstance() != null && MainActivity.getInstance().nHandler != null) {
                        MainActivity.getInstance().nHandler.sendMessage(m);
                    }
                }
            }
            connection.disconnect();
            semaphore.release();
        } catch (IOException e) {
            // On an I/O failure the permit is still given back, and read() below returns null
            // because no body was stored.
            e.printStackTrace();
            semaphore.release();
        } catch (InterruptedException e) {
            e.printStackTrace();
            semaphore.release();
        }
        // read() runs inside this synchronized method, so no other write on this instance can
        // replace responseBody before it is parsed.
        return read();
    }

    /**
     * Same flow as writeGET, plus jsontext sent as the request body.
     */
    public synchronized JSONObject writePOST(JSONObject jsontext, LinkedList<String> name, LinkedList<String> value) {
        JSONObject outjson = null;

        try {
            semaphore.acquire();
            // ①连接远程服务器
            connection = (HttpURLConnection) url.get().openConnection();
            // ②1.设定请求的方法为"POST"，默认是GET
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // ②2.请求的超时时间
            connection.setConnectTimeout(600000);
            // Unlike GET and DELETE, POST also waits up to ten minutes for the response.
            connection.setReadTimeout(600000);
            connection.setRequestProperty("Content-Type", "application/json");
            for (int i = 0; i < name.size(); i++) {
                connection.setRequestProperty(name.get(i), value.get(i));
            }
            // The length counts the bytes in the platform default encoding, the same bytes written
            // next; for example, the body {"a":1} gives 7.
            connection.setRequestProperty("Content-Length", "" + jsontext.toString().getBytes().length);
            // Getting the output stream connects implicitly, so no connect() call is needed, but
            // every header has to be set before this line.
            connection.getOutputStream().write(jsontext.toString().getBytes());
            if (connection == null)
                return outjson;
            // ④读取数据
            Log.i("API_HTTP_POST", "" + connection.getResponseCode());
            if (connection.getResponseCode() == 200) {
                responseBody = IOUtils.toString(connection.getInputStream());
            } else {
                if (connection.getResponseCode() == 401) {
                    Message m = new Message();
                    m.what = MessageWhat.DELETE_ACCOUNT;
                    if (MainActivity.getInstance() != null && MainActivity.getInstance().nHandler != null) {
                        MainActivity.getInstance().nHandler.sendMessage(m);
                    }
                }
            }
            connection.disconnect();
            semaphore.release();
        } catch (IOException e) {
            e.printStackTrace();
            semaphore.release();
        } catch (InterruptedException e) {
            e.printStackTrace();
            semaphore.release();
        }
        return read();
    }

    /**
     * Same flow as writeGET with method DELETE; no request body is sent.
     */
    public synchronized JSONObject writeDELETE(LinkedList<String> name, LinkedList<String> value) {
        JSONObject outjson = null;
        try {
            semaphore.acquire();
            // ①连接远程服务器
            connection = (HttpURLConnection) url.get().openConnection();
            connection.setRequestMethod("DELETE");
            // ②2.请求的超时时间
            connection.setConnectTimeout(600000);
            connection.setRequestProperty("Content-Type", "application/json");
            for (int i = 0; i < name.size(); i++) {
                connection.setRequestProperty(name.get(i), value.get(i));
            }
            // ③执行HTTP请求
            connection.connect();
            if (connection == null)
                return outjson;
            // ④读取数据
            Log.i("API_HTTP_DELETE", "" + connection.getResponseCode());
            if (connection.getResponseCode() == 200) {
                responseBody = IOUtils.toString(connection.getInputStream());
            } else {
                if (connection.getResponseCode() == 401) {
                    Message m = new Message();
                    m.what = MessageWhat.DELETE_ACCOUNT;
                    if (MainActivity.getInstance() != null && MainActivity.getInstance().nHandler != null) {
                        MainActivity.getInstance().nHandler.sendMessage(m);
                    }
                }
            }
            connection.disconnect();
            semaphore.release();
        } catch (IOException e) {
            e.printStackTrace();
            semaphore.release();
        } catch (InterruptedException e) {
            e.printStackTrace();
            semaphore.release();
        }
        return read();
    }

    /**
     * Parses and clears responseBody. Returns null when no body is stored or the body isn't valid
     * JSON. If "code" isn't "200", SHOW_API_MSG is posted with the body's "msg" under the key
     * "msg". A missing "code" or "msg" is printed, but the parsed object is still returned.
     */
    protected JSONObject read() {
        JSONObject resultObject = null;
        try {
            Log.i("what happened", "" + responseBody);
            if (responseBody != null) {
                // 处理服务器响应-读
                resultObject = new JSONObject(responseBody);
                Log.i("ERROR MESSAGE", resultObject.toString());
                String resultString = resultObject.getString("code");
                // Errors reported inside a 200 reply are shown through the handler as well, and
                // the object is still returned so callers can inspect "code" themselves.
                if(!resultString.equals("200")){
                    Message message = new Message();
                    message.what = MessageWhat.SHOW_API_MSG;
                    Bundle bundle = new Bundle();
                    // If "msg" is missing, the JSONException skips the handler message, yet the
                    // parsed object is still returned.
                    bundle.putSerializable("msg",resultObject.getString("msg"));
                    message.setData(bundle);
                    if (MainActivity.getInstance() != null && MainActivity.getInstance().nHandler != null) {
                        MainActivity.getInstance().nHandler.sendMessage(message);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // This runs on every path, including a parse failure, so the next request starts with no
        // body.
        responseBody = null;
        return resultObject;
    }
}
