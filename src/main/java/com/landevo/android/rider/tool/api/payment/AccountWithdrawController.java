/*
 * Sends withdrawal requests and lists past withdrawals for the current user. Both calls set the
 * URL first, then send the access token and the "x-user-id" header taken from MainApplication.
 * withdraw reports success as a boolean, while getWithdrawList returns the "data" array, or null
 * on failure.
 */
package com.landevo.android.rider.tool.api.payment;

import com.landevo.android.rider.application.MainApplication;
import com.landevo.android.rider.tool.api.BaseApi;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountWithdrawController extends BaseApi{

	String withdrawUrl;
	
	public AccountWithdrawController(String url){
		withdrawUrl = url;
	}
	
	public boolean withdraw(double amount){		
		boolean status = false;
		// The amount goes in the query string as Java's double text: 12.5 becomes "amount=12.5"
		// and 100 becomes "amount=100.0".
		setUrl(withdrawUrl + "/withdraw?amount=" + amount);
		
		// The POST body is an empty JSON object because the amount travels in the URL.
		JSONObject paramJSON = new JSONObject();
				
		LinkedList<String> names = new LinkedList<String>();
		LinkedList<String> values = new LinkedList<String>();	
			
			names.add("access-token"); 	
		values.add(MainApplication.accessToken);
			names.add("x-user-id"); 	
		values.add(MainApplication.userId);
		
		JSONObject outJSON = writePOST(paramJSON, names, values); //调用API
			
		if (outJSON != null){ //返回Response
			try {					
				String code = outJSON.getString("code"); 
				outJSON.getString("msg"); 
				// true only when the code is "200"; no reply, any other code or a parse error
				// leaves it false.
				if (code.equals("200")){
					status = true;
				}
					
			}catch (JSONException e) {
				e.printStackTrace();
			}
		}	
		return status;
	}
	
	public JSONArray getWithdrawList(int page, int size){
		// The caller's page and size are passed through unchanged; for example 0 and 10 give
		// "?page=0&size=10".
		setUrl(withdrawUrl + "/getWithdrawList?page=" + page + "&size=" + size);
		JSONArray outData = null;
		
		LinkedList<String> names = new LinkedList<String>();
		LinkedList<String> values = new LinkedList<String>();
		names.add("access-token");
		values.add(MainApplication.accessToken);
		
		names.add("x-user-id");
		values.add(MainApplication.userId);
		
		JSONObject result = super.writeGET(names, values);
			
		if (result != null) { //正常返回
			try {					
				String code = result.getString("code"); 
				result.getString("msg");
				
				if (code.equals("200")){
					outData = result.getJSONArray("data");
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}	
		return outData;
	}
	

	
}
