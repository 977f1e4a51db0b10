/*
 * Reads and updates a rider's profile. getRiderInfo sends a GET for the given user and token and
 * returns the first object of "data". setRiderInfo builds a JSON body from the form fields and
 * POSTs it for MainApplication.userId, returning the server's status and message. Both build their
 * URLs from infoUrl.
 */
package com.landevo.android.rider.tool.api.user;

import com.landevo.android.rider.application.MainApplication;
import com.landevo.android.rider.tool.api.BaseApi;

import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public class InfoController extends BaseApi {
	
	/**
	 * Stays null when the no-argument constructor is used; string concatenation then produces URLs
	 * starting with "null".
	 */
	private String infoUrl;
	
	public InfoController(String url) {
		this.infoUrl = url;
	}
	
	public InfoController() {
		
	}
	
	public void getMerchantInfo() {
		
	}
	
	public void setMerchantInfo() {
		
	}
	
	/**
	 * GET	/rider/info/{userId}	获取骑手信息
	 * @param userId: String
	 * @param accessToken: String
	 */
	public JSONObject getRiderInfo(String userId, String accessToken){
		// userId is appended as an unencoded path segment.
		setUrl(infoUrl + "/rider/info/" + userId);
		LinkedList<String> names = new LinkedList<String>();
		LinkedList<String> values = new LinkedList<String>();	
		names.add("access-token"); 	
		values.add(accessToken);		
		
		JSONObject outData = null;
		
		JSONObject outJSON = writeGET(names, values);
			
		if (outJSON != null){ 
			try {					
				String code = outJSON.getString("code"); 
				outJSON.getString("msg");  
				if (code.equals("200")) {
					// Only the first element of "data" is returned. An empty array or a non-200
					// code gives null.
					outData = outJSON.getJSONArray("data").getJSONObject(0);
				}
			}catch (JSONException e) {
				e.printStackTrace();
			}
		}	
		return outData;
	}
	

	/**
	 * Returns two entries [status, message] taken from the first data object on code "200". On any
	 * other code it returns one entry holding the server "msg". It returns null when there is no
	 * reply or parsing fails.
	 */
	public String[] setRiderInfo(String apartment, String cityId, String email, String enrollYear, String gender, String colleageId, String idCard, String idPhotoCode, String userName, String riderType, String university, String provinceId) {
		setUrl(infoUrl + "/rider/info/" + MainApplication.userId);

		String[] outData = null;
										
		JSONObject paramJSON = new JSONObject();
		try {
			// Under org.json, put with a null value removes the key, so null fields here are left
			// out of the body rather than sent as null.
			paramJSON.put("apartment", apartment);
			if (cityId != null) {
				paramJSON.put("cityCode", cityId);
			}			
			paramJSON.put("email", email);
			paramJSON.put("enrollYear", enrollYear);
			// gender must be non-null, since a null value throws NullPointerException, which the
			// JSONException catch does not handle. Any value other than "男" is sent as FEMALE.
			if (gender.equals("男")) {
				paramJSON.put("gender", "MALE");
			}else{
				paramJSON.put("gender", "FEMALE");
			}
			// The colleageId argument is sent under the key "id".
			paramJSON.put("id", colleageId);
			paramJSON.put("idCode", idCard);
			paramJSON.put("realName", userName);
			paramJSON.put("university", university);	
			// roleType is always "RIDER" regardless of input.
			paramJSON.put("roleType", "RIDER");
			paramJSON.put("riderType", riderType);
			paramJSON.put("livePic", idPhotoCode);
			if (provinceId != null) {
				paramJSON.put("provinceCode", provinceId);
			}			
			
			
			LinkedList<String> names = new LinkedList<String>();
			LinkedList<String> values = new LinkedList<String>();	
			names.add("access-token"); 	
			values.add(MainApplication.accessToken);	
			JSONObject outJSON = writePOST(paramJSON, names, values);
			
			if (outJSON != null){ 
				try {					
					String code = outJSON.getString("code"); 
					// The message is kept because it becomes the single returned entry when the
					// code is not "200".
					String message = outJSON.getString("msg");  
					if (code.equals("200")) {
						outData = new String[2];
						outData[0] = outJSON.getJSONArray("data").getJSONObject(0).getString("status");  
						outData[1] = outJSON.getJSONArray("data").getJSONObject(0).getString("message"); 
					}else{
						outData = new String[1];
						outData[0] = message;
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
