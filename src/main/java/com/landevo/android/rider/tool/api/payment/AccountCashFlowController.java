/*
 * Reads the user's account cash-flow records: one method fetches a single record by id and the
 * other fetches one page of records. Both build the URL from the base given to the constructor,
 * call setUrl and then writeGET, and return the reply's "data" array only when "code" is "200".
 * Otherwise they return null.
 */
package com.landevo.android.rider.tool.api.payment;

import com.landevo.android.rider.application.MainApplication;
import com.landevo.android.rider.tool.api.BaseApi;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountCashFlowController extends BaseApi {

	String accountUrl;
	
	public AccountCashFlowController(String url){
		accountUrl = url;
	}
	
	public JSONArray getCashFlowDetail(String id){		
		// The id is appended as a raw path segment with no encoding, so it must not contain "/" or
		// "?".
		setUrl(accountUrl + "/cashflow/" + id);
		JSONArray outData = null;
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
					outData = result.getJSONArray("data");
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}	
		return outData;		
	}
	
	public JSONArray getCashFlows(int page, int size){		
		// page and size go straight into the query; for example page 1 and size 20 give
		// "/cashflows?page=1&size=20".
		setUrl(accountUrl + "/cashflows?page=" + page + "&size=" + size);
		JSONArray outData = null;
		LinkedList<String> names = new LinkedList<String>();
		LinkedList<String> values = new LinkedList<String>();	
		
		names.add("access-token");
		values.add(MainApplication.accessToken);
		
		// The list request identifies the user by an "x-user-id" header in addition to the token,
		// while the single-record request sends only the token.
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
