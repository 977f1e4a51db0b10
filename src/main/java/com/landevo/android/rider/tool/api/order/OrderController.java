/*
 * Asks the order service how many orders in the current business region
 * (MainApplication.regionCode) are not yet picked or shipped. It authenticates with the stored
 * access token and returns the first object of the reply's "data" array, or null.
 */
package com.landevo.android.rider.tool.api.order;

import com.landevo.android.rider.application.MainApplication;
import com.landevo.android.rider.tool.api.BaseApi;

import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderController extends BaseApi {
	
	private String orderUrl;
    
	public OrderController(String url){
		orderUrl = url;
    }
    
	/**
	 *  获取未被拣选未发货订单数
	 */
	public JSONObject countUnPackedOrder(){
		// regionCode is read at call time, so the count follows whichever region the app holds at
		// that moment.
		String requestURL = orderUrl + "/countUnPackedOrder?bizRegionCode=" + MainApplication.regionCode;
				
		setUrl(requestURL);
		LinkedList<String> names = new LinkedList<String>();
		LinkedList<String> values = new LinkedList<String>();	
		names.add("access-token");
		 		
		values.add(MainApplication.accessToken);		
		
		JSONObject outData = null;
		JSONObject outJSON = super.writeGET(names, values); //调用API
			
		if (outJSON != null){ //返回Response
			try {					
				String code = outJSON.getString("code"); 
				outJSON.getString("msg"); 
				// The has("data") check makes a reply with code 200 but no "data" return null
				// without throwing. An empty "data" array still throws at getJSONObject(0) and
				// ends in the catch.
				if (code.equals("200") && (outJSON.has("data"))){
					outData = outJSON.getJSONArray("data").getJSONObject(0);
				}					
			}catch (JSONException e) {
				e.printStackTrace();
			}
		}	
		return outData;		
	}

}
