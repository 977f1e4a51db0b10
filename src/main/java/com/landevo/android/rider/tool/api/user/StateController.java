/*
 * Wraps the per-user state endpoints that sit under a base address given at construction:
 * heartbeat, location reporting, and reading and writing the rider's state. Each method first
 * points the inherited request address at the base plus MainApplication.userId plus an action
 * segment. It sends the session token as an "access-token" header. It then reads the JSON reply's
 * "code" field, and only the string "200" counts as success. The address is shared state on the
 * object and is reset right before each request, so every method sets its own.
 */
package com.landevo.android.rider.tool.api.user;

import com.landevo.android.rider.application.MainApplication;
import com.landevo.android.rider.data.constant.WorkType;
import com.landevo.android.rider.tool.api.BaseApi;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StateController extends BaseApi {
    /**
     * Base address; with user id 42, heartbeat goes to this value followed by "/42/heartbeat".
     */
    String stateUrl;
    public StateController(String url){
        stateUrl = url;
    }

    /**
     * Posts an empty JSON body and returns true only when a reply arrives with code "200"; a null
     * reply, a missing field or any other code gives false.
     */
    public boolean heartbeat(){
        this.setUrl(stateUrl+"/"+ MainApplication.userId+"/heartbeat");
        JSONObject paramJSON = new JSONObject();
        LinkedList<String> names = new LinkedList<>();
        LinkedList<String> values = new LinkedList<>();
        // Header names and values go in as parallel lists, so the name at each index pairs with
        // the value at the same index and both must be added in the same order.
        names.add("access-token");
        values.add(MainApplication.accessToken);
        JSONObject outJSON = writePOST(paramJSON,names,values);
        if(outJSON != null){
            try {
                String code = outJSON.getString("code");
                // getString throws when "msg" is absent, so a reply with code "200" but no msg
                // still ends in the catch and returns false.
                String msg = outJSON.getString("msg");

                if(code.equals("200")){
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Reports the current business region and position; returns true only on code "200".
     */
    public boolean location(JSONArray currBizRegion, String latitude, String longitude){
        this.setUrl(stateUrl+"/"+ MainApplication.userId+"/location");
        JSONObject paramJSON = new JSONObject();
        try {
            paramJSON.put("currBizRegion",currBizRegion);
            // Coordinates are sent only as a pair, so if either one is null both are left out.
            if(latitude!=null&&longitude!=null){
                paramJSON.put("latitude",latitude);
                paramJSON.put("longitude",longitude);
            }
            paramJSON.put("userId",MainApplication.userId);

        } catch (JSONException e) {
            // A failure while building the body is only logged, and the request still goes out
            // with whatever keys were already put.
            e.printStackTrace();
        }
        LinkedList<String> names = new LinkedList<>();
        LinkedList<String> values = new LinkedList<>();
        names.add("access-token");
        values.add(MainApplication.accessToken);
        JSONObject outJSON = writePOST(paramJSON,names,values);
        if(outJSON != null){
            try {
                String code = outJSON.getString("code");
                String msg = outJSON.getString("msg");
                if(code.equals("200")){
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Returns the first object of the reply's "data" array, or null when the reply is missing, the
     * code is not "200", "data" is absent or empty, or "data" is not an array, which makes
     * getJSONArray throw.
     */
    public JSONObject getState(){
        this.setUrl(stateUrl + "/" + MainApplication.userId+"/state");
        JSONObject result = null;
        LinkedList<String> names = new LinkedList<>();
        LinkedList<String> values = new LinkedList<>();
        names.add("access-token");
        values.add(MainApplication.accessToken);
        JSONObject outJSON = writeGET(names,values);
        if(outJSON != null){
            try {
                String code = outJSON.getString("code");
                String msg = outJSON.getString("msg");
                if(code.equals("200") && outJSON.has("data")){
                    if(outJSON.getJSONArray("data")!=null && outJSON.getJSONArray("data").length()>0) {
                        result = outJSON.getJSONArray("data").getJSONObject(0);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Writes the rider's state; a JSONException while building or reading skips to the outer catch
     * and returns false.
     */
    public boolean setState(int assignQuantity, String state, JSONObject startLocations, JSONArray destinationIds){
        this.setUrl(stateUrl+"/"+ MainApplication.userId+"/state");
        JSONObject paramJSON = new JSONObject();
        try {
            // A workType other than these three leaves "assignType" out of the body.
            switch(MainApplication.workType){
                case WorkType.manual:
                    paramJSON.put("assignType","MANUAL");
                    break;
                case WorkType.destination:
                    paramJSON.put("assignType","END");
                    break;
                case WorkType.arbitrary:
                    paramJSON.put("assignType","RANDOM");
                    break;
            }

            // -1 means "not given", so assignQuantity is omitted; any other value, including 0, is
            // sent.
            if(assignQuantity!=-1){
                paramJSON.put("assignQuantity",assignQuantity);
            }
            paramJSON.put("registrationId", MainApplication.JpushRegistrationId);
            paramJSON.put("regionCode",MainApplication.regionCode);
            paramJSON.put("state",state);
            paramJSON.put("userId", MainApplication.userId);
            // startLocation and destinationIds are optional and are sent only when non-null.
            if(startLocations != null){
                paramJSON.put("startLocation",startLocations);
            }
            if(destinationIds!=null){
                paramJSON.put("destinationIds",destinationIds);
            }
            LinkedList<String> names = new LinkedList<>();
            LinkedList<String> values = new LinkedList<>();
            names.add("access-token");
            values.add(MainApplication.accessToken);
            JSONObject outJSON = writePOST(paramJSON,names,values);
            if(outJSON != null){
                try {
                    String code = outJSON.getString("code");
                    String msg = outJSON.getString("msg");
                    if(code.equals("200")){
                        return true;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }
}
