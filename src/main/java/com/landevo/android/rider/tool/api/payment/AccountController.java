/*
 * Fetches the current user's account summary with a GET that carries the user id in the query and
 * the access token in a header. It returns the first object of the reply's "data" array when
 * "code" is "200", and null otherwise.
 */
package com.landevo.android.rider.tool.api.payment;

import com.landevo.android.rider.application.MainApplication;
import com.landevo.android.rider.tool.api.BaseApi;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountController extends BaseApi {
	
	String accountUrl;
	
	public AccountController(String url){
		accountUrl = url;
	}

	public void getBankCard(){		
	}
	
	public void setBankCard(){		
	}
	
	public JSONObject getMsg(){
		// The userId is taken from MainApplication at call time and appended unencoded.
		setUrl(accountUrl + "/account/msg?userId=" + MainApplication.userId);
		JSONObject outData = null;
		
		LinkedList<String> names = new LinkedList<String>();
		LinkedList<String> values = new LinkedList<String>();
		names.add("access-token");
		values.add(MainApplication.accessToken);
		
		JSONObject result = super.writeGET(names, values);
			
		if (result != null) { //正常返回
			try {					
				String code = result.getString("code"); 
				result.getString("msg");
				
				if (code.equals("200")){
					// The first element is the only one returned; an empty array throws
					// JSONException, which is caught, and the method returns null.
					JSONArray dataArray = result.getJSONArray("data");
					outData = dataArray.getJSONObject(0);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}	
		return outData;
	}
	
}
