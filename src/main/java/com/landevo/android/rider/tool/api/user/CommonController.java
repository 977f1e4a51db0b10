/*
 * Calls made before login that identify the device through an "X-Device-Id" header instead of an
 * access token: fetching an image captcha, fetching the server public key, and requesting an SMS
 * code. getCaptcha and getPublicKey read the reply without checking "code", and getSmsCode
 * succeeds only on "200".
 */
package com.landevo.android.rider.tool.api.user;

import android.util.Log;

import com.landevo.android.rider.tool.ToolBox;
import com.landevo.android.rider.tool.api.BaseApi;

import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonController extends BaseApi {
    
	private String commonUrl;
	
	public CommonController(String url){
		commonUrl = url;
    }
    
	/**
	 * 获取图片验证码 加密码、base64图片
	 */
	public String[] getCaptcha(String deviceId) {
		setUrl(commonUrl + "/captcha"); 

		String[] outData = null;
		try{
			LinkedList<String> names = new LinkedList<String>();
			LinkedList<String> values = new LinkedList<String>();
			names.add("X-Device-Id"); 	
			values.add(deviceId);
			
			// The reply is parsed inside the outer try, so any JSONException from the fields below
			// lands in the single catch.
			JSONObject outJSON = writeGET(names, values); 

			if (outJSON != null){ // Response received from server
				// The array is created before parsing. If a later get throws, the method returns
				// this two-slot array with null entries rather than null.
				outData = new String[2];
				
				// The code is read but not compared, so any reply whose first data object has
				// "enCode" and "image" is accepted. Slot 0 holds the encoded captcha and slot 1
				// holds the base64 image.
				outJSON.getString("code"); 
				outData[0] = outJSON.getJSONArray("data").getJSONObject(0).getString("enCode");  
				outData[1] = outJSON.getJSONArray("data").getJSONObject(0).getString("image");
				outJSON.getString("msg");  
			}else{ // No response from server
				Log.i("YUDING", "connect failed");
			}		
		}catch (JSONException e) {
			e.printStackTrace();
		}	
		return outData; 			
			
	}

	/**
	 * 获取公钥
	 */
	public String getPublicKey(String deviceId) {
		setUrl(commonUrl + "/publicKey"); 

		String outData = null;
		try{
			LinkedList<String> names = new LinkedList<String>();
			LinkedList<String> values = new LinkedList<String>();
			names.add("X-Device-Id"); 	
			values.add(deviceId);
			JSONObject outJSON = writeGET(names, values); 

			if (outJSON != null){ // Response received from server
				outJSON.getString("code");  
				// Returns the first element of "data" as a string. A missing or empty array
				// throws, and the method returns null.
				outData = outJSON.getJSONArray("data").getString(0);
				outJSON.getString("msg");  
			}else{ // No response from server
				Log.i("YUDING", "connect failed");
			}		
		}catch (JSONException e) {
			e.printStackTrace();
		}	
		return outData; 			
			
	}

	/**
	 * @param mobile: phone number as String
	 * @param captcha: captcha as String
	 */
	public boolean getSmsCode(String mobile, String captcha, String deviceId) {
		// Only the captcha is URL-encoded; the mobile number is appended as given.
		setUrl(commonUrl + "/smsCode?mobile=" + mobile + "&captcha=" + ToolBox.toURLEncoded(captcha));
		LinkedList<String> names = new LinkedList<String>();
		LinkedList<String> values = new LinkedList<String>();	
		names.add("X-Device-Id");
		values.add(deviceId);		
		
		JSONObject outJSON = writeGET(names, values); //调用API
			
		if (outJSON != null){ //返回Response
			try {					
				String code = outJSON.getString("code"); 
				outJSON.getString("msg"); 
				if (code.equals("200")){
					// Returns true directly on code "200". All other outcomes, including no reply
					// and parse errors, fall through to false.
					return true;
				}					
			}catch (JSONException e) {
				e.printStackTrace();
			}
		}	
		return false;
	}
	
	
	
}
