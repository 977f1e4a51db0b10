/*
 * Wraps the region lookup endpoints: cities, districts, business regions, destinations, schools,
 * the region tree and the current position. Each working method builds a full URL from the base
 * given to the constructor and passes it to setUrl before calling writeGET, so the request goes to
 * the URL set in that same method. The access token goes in the "access-token" header. A reply
 * counts as success only when its "code" is "200", and then its "data" is returned. No reply, any
 * other code or a parse error gives null.
 */
package com.landevo.android.rider.tool.api.metadata;

import com.landevo.android.rider.application.MainApplication;
import com.landevo.android.rider.tool.ToolBox;
import com.landevo.android.rider.tool.api.BaseApi;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Region extends BaseApi {

	/**
	 * Base prefix for every request URL built here; set once by the constructor.
	 */
	String regionURL;
	
	public Region(String url){
		regionURL = url;
	}
	
	public void saveBatchDestination(){		
	}
	
	public void saveDestination(){		
	}
	
	public void saveRegion(){		
	}
	
	public void getUserDestinations(){		
	}
	
	public void listByIds(){		
	}
	
	public void getByCodes(){		
	}
	
	public void provinces(){		
	}
	
	public JSONArray getCities(){
		// Page 0 with size 5000 fetches the whole city list in one request instead of paging.
		setUrl(regionURL + "/cities?page=0&size=5000");
		JSONArray outData = null;
		
		LinkedList<String> names = new LinkedList<String>();
		LinkedList<String> values = new LinkedList<String>();	
		// Header names and values are parallel lists: the entry at index i in names pairs with the
		// entry at index i in values, so they must be added in the same order.
		names.add("access-token");
		values.add(MainApplication.accessToken);
		
		JSONObject result = super.writeGET(names, values);
			
		if (result != null) { //正常返回
			try {					
				String code = result.getString("code"); 
				// getString throws JSONException when "msg" is absent, so a reply without "msg"
				// falls into the catch and yields null even when code is "200".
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
	
	public JSONArray bizRegions(int radius, int page, int size, String cityCode, String districtCode){
		String requestURL = regionURL + "/bizRegions";
		
		// The city and district filters are added only when both codes are given. For example,
		// cityCode "C1", districtCode "D2" and radius 3 give
		// "/bizRegions?cityCode=C1&distCode=D2&radius=3&page=0&size=5000". With either code null
		// the result is "/bizRegions?radius=3&page=0&size=5000".
		if (cityCode != null && districtCode != null){
			requestURL += "?cityCode=" + cityCode + "&distCode=" + districtCode;
			requestURL += "&";
		}else{
			requestURL += "?";
		}
		// The page and size in the query are fixed at 0 and 5000 whatever values are passed in.
		requestURL += "radius=" + radius + "&page=0&size=5000";
		setUrl(requestURL); 
		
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
	
	public JSONArray destinations(int radius, Integer page, Integer size, String lat, String lon){
		String requestURL = regionURL + "/destinations";

		// Coordinates take priority; without both, the filter falls back to the app's current
		// regionCode. "bizRegionCode=" is URL-encoded so its "=" is not read as a top-level query
		// separator.
		if (lat != null && lon != null){
			requestURL += "?latitude=" + lat + "&longitude=" + lon;
		}else{
			requestURL += "?search=" + ToolBox.toURLEncoded("bizRegionCode=") + MainApplication.regionCode;
		}
		
		// The caller's paging is used only when both page and size are non-null. For example,
		// radius 500, page 2 and size 20 give "&radius=500&page=2&size=20"; if either is null the
		// query asks for page 0 with size 5000.
		if (page != null && size != null){
			requestURL += "&radius=" + radius + "&page=" + page + "&size=" + size;
		}else{
			requestURL += "&radius=" + radius + "&page=0&size=5000";
		}
		setUrl(requestURL); 
		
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
	
	public JSONArray getDistricts(String cityCode){
		// cityCode is appended without encoding. Size 10000 is meant to return every district of
		// the city in one page.
		setUrl(regionURL + "/districts?cityCode=" + cityCode + "&page=0&size=10000");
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
	
    /**
     * Uses the token passed in rather than MainApplication.accessToken. Returns "200" for any
     * non-null reply without reading its code or data, and null when no reply came back.
     */
    public String tree(String accessToken){
		setUrl(regionURL + "/tree");
		String status = null;
		
		LinkedList<String> names = new LinkedList<String>();
		LinkedList<String> values = new LinkedList<String>();		
		names.add("access-token"); 	
		values.add(accessToken);
		
		JSONObject result = super.writeGET(names, values);

		if (result != null){
			status = "200";
		}
		return status;   	
    }

    public JSONObject getCurrentPosition(double lat, double lon, String accessToken){
		// Search radius is fixed at 2000. The doubles are concatenated in Java's default form,
		// e.g. 31.2 becomes "31.2".
		setUrl(regionURL + "/getCurrentPosition?latitude=" + lat + "&longitude=" + lon + "&radius=2000");

		JSONObject outData = null;
		
		LinkedList<String> names = new LinkedList<String>();
		LinkedList<String> values = new LinkedList<String>();		
		names.add("access-token"); 	
		values.add(accessToken);
		
		JSONObject outJSON = writeGET(names, values);
		if (outJSON != null){ // Response received from server
			try {					
				String code = outJSON.getString("code"); 
				outJSON.getString("msg");  
				if (code.equals("200")) {
					// Only the first element of "data" is returned; an empty array throws
					// JSONException, so the method returns null.
					outData = outJSON.getJSONArray("data").getJSONObject(0);
				}
			}catch (JSONException e) {
				e.printStackTrace();
			}
		}	
		return outData;
    }
    
	public JSONArray getSchools(){
		// Fetches the school list in one page of up to 5000 entries, with the same success rule as
		// getCities.
		setUrl(regionURL + "/getSchoolList?page=0&size=5000");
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
			}catch (JSONException e) {
				e.printStackTrace();
			}
		}	
		return outData;
	}
	
}
