/*
 * Handles account entry for riders: password login, SMS login, setting a password, checking a
 * mobile number and registering. Every call identifies the device with an "X-Device-Id" header
 * instead of an access token. The POST methods first fill a JSON body. The methods report failure
 * in different ways, so callers must follow each one's rule: a null array or string, the sentinels
 * -1 and -2, the literal codes "8009" and "8019", or a default of true.
 */
package com.landevo.android.rider.tool.api.user;

import com.landevo.android.rider.application.MainApplication;
import com.landevo.android.rider.tool.api.BaseApi;

import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginController extends BaseApi {
	
	/**
	 * Base URL that every endpoint path in this class is appended to.
	 */
	private String _url;
	
	public LoginController(String url){
		_url = url;
	}

	/**
	 * POST	/login	登录
	 * @param loginId: String
	 * @param loginSecret: String
	 * @param loginType: String
	 * @param deviceId String
	 * @return accessToken and userId, or null on failure
	 */
	public String[] login(String loginId, String loginSecret, String loginType, String deviceId) {
		setUrl(_url + "/login");

		String[] outData = null;
				
		JSONObject paramJSON = new JSONObject();
		try {	
			paramJSON.put("loginId", loginId);
			// The secret is placed into the JSON body as given; the code here does no hashing or
			// encryption.
			paramJSON.put("loginSecret", loginSecret);
			paramJSON.put("loginType", loginType);
			paramJSON.put("roleType", "RIDER");
			
			// The push registration id is sent only when it is set and not empty, so the body
			// never carries an empty value.
			if (MainApplication.JpushRegistrationId != null && !MainApplication.JpushRegistrationId.equals("")){
				paramJSON.put("registrationId", MainApplication.JpushRegistrationId);  //jiguang_cloud registrationID
			}

			LinkedList<String> names = new LinkedList<String>();
			LinkedList<String> values = new LinkedList<String>();	
			names.add("X-Device-Id"); 	
			values.add(deviceId);	
			JSONObject outJSON = writePOST(paramJSON, names, values);

			
			if (outJSON != null){ 
				try {					
					String code = outJSON.getString("code");  
					outJSON.getString("msg");  
					// Only code "200" fills the result: slot 0 holds the accessToken and slot 1
					// holds the userId, both from the first data object.
					if (code.equals("200")) {
						outData = new String[2];
						outData[0] = outJSON.getJSONArray("data").getJSONObject(0).getString("accessToken");
						outData[1] = outJSON.getJSONArray("data").getJSONObject(0).getString("userId");
					}
				}catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
		}catch (JSONException e) {
			e.printStackTrace();
		}
				
		return outData;		
	}
	
	public int loginWithMobileSms(String mobile, String roleType, String deviceId) {
		// mobile and roleType are appended without URL encoding.
		setUrl(_url + "/login/sms?mobile=" + mobile + "&roleType=" + roleType);
		
		// -1 means no reply, an unrecognised code or a parse error. -2 means the server returned
		// code 8005. Any other value is the "count" field from the first data object.
		int status = -1;
		LinkedList<String> names = new LinkedList<String>();
		LinkedList<String> values = new LinkedList<String>();	
		names.add("X-Device-Id"); 	
		values.add(deviceId);	
		JSONObject outJSON = writeGET(names, values);

		if (outJSON != null){ 
			try {					
				String code = outJSON.getString("code"); 
				outJSON.getString("msg"); 
				if (code.equals("200")){
					status = outJSON.getJSONArray("data").getJSONObject(0).getInt("count");
				}else if (code.equals("8005")){
					status = -2;
				}	
			}catch (JSONException e) {
				e.printStackTrace();
			}
		}	
		return status;
	}
	
	
	/**
	 * POST	/password	创建用户密码
	 * @param userId: String
	 * @param PWD: String
	 * @param userName: String
	 * @param deviceId String
	 * @return userId String
	 */
	public String setPassword(String userName, String PWD, String userId, String deviceId) {
		setUrl(_url + "/password");

		String outData = null;
				
		JSONObject paramJSON = new JSONObject();
		try {	
			paramJSON.put("password", PWD);
			// The body keys are lowercase "userid" and "username", unlike the camel-case keys used
			// elsewhere.
			paramJSON.put("userid", userId);
			paramJSON.put("username", userName);
			
			LinkedList<String> names = new LinkedList<String>();
			LinkedList<String> values = new LinkedList<String>();	
			names.add("X-Device-Id"); 	
			values.add(deviceId);	
			JSONObject outJSON = writePOST(paramJSON, names, values);

			if (outJSON != null){ 
				try {					
					// The code is not checked: any reply whose "data" holds a first string returns
					// that string. A missing or empty array returns null.
					outJSON.getString("code");  
					outJSON.getString("msg");  
					outData = outJSON.getJSONArray("data").getString(0);
				}catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
		}catch (JSONException e) {
			e.printStackTrace();
		}
				
		return outData;		
	}
    
	/**
	 * @param mobile: phone number as String
	 * @return first data value from the server, or true if the request fails
	 */
	public boolean checkMobile(String mobile) {
		setUrl(_url + "/check/mobile/" + mobile);
		LinkedList<String> names = new LinkedList<String>();
		LinkedList<String> values = new LinkedList<String>();	
		names.add("X-Device-Id"); 	
		// Uses MainApplication.deviceId instead of taking the device id as a parameter like the
		// other methods.
		values.add(MainApplication.deviceId);	
		
		JSONObject outJSON = writeGET(names, values);

		if (outJSON != null){ 
			try {					
				String code = outJSON.getString("code"); 
				outJSON.getString("msg"); 
				if (code.equals("200")){
					return outJSON.getJSONArray("data").getBoolean(0);
				}	
			}catch (JSONException e) {
				e.printStackTrace();
			}
		}	
		// Defaults to true when there is no reply, the code is not "200" or parsing fails, so
		// callers cannot tell these cases apart from a server answer of true.
		return true;
	}

	/**
	 * POST	/register	注册用户 
	 * @param mobile: String
	 * @param readContract: Boolean
	 * @param sms: String
	 * @param riderOrMerchant: String
	 * @param deviceId String
	 * @return userId String
	 */
	public String register(String mobile, boolean readContract, String sms, String riderOrMerchant, String deviceId) {
		setUrl(_url + "/register");

		String outData = null;
				
		JSONObject paramJSON = new JSONObject();
		try {	
			paramJSON.put("mobile", mobile);
			// readContract is stored as a JSON boolean, not a string.
			paramJSON.put("readContract", readContract);
			paramJSON.put("roleType", riderOrMerchant);
			paramJSON.put("sms", sms);
			
			LinkedList<String> names = new LinkedList<String>();
			LinkedList<String> values = new LinkedList<String>();	
			names.add("X-Device-Id"); 	
			values.add(deviceId);	
			JSONObject outJSON = writePOST(paramJSON, names, values);

			if (outJSON != null){ 
				try {					
					String code = outJSON.getString("code"); 
					outJSON.getString("msg");
					// On "200" the user id from data is returned. The codes 8009 and 8019 come
					// back as the literal strings "8009" and "8019", so callers must compare
					// against them before treating the result as a user id. Any other outcome
					// returns null.
					if (code.equals("200")) {
						outData = outJSON.getJSONArray("data").getString(0);
					}else if (code.equals("8009")) {
						outData = "8009";
					}else if (code.equals("8019")) {
						outData = "8019";
					}
				}catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
		}catch (JSONException e) {
			e.printStackTrace();
		}
				
		return outData;		
	}
	
	
}
