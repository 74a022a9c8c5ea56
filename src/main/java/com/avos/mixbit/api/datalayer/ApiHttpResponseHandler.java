package com.avos.mixbit.api.datalayer;

import android.os.Message;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Decodes an ApiResponse envelope and turns its "pkg" into an instance of clazz.
 */
public class ApiHttpResponseHandler<T> extends AsyncHttpResponseHandler{

	protected static final int SUCCESS_JSON_MESSAGE = 100;
    private Class<T> clazz;
    private JsonParser jsonParser;
    
    public ApiHttpResponseHandler(Class<T> clazz) {
        super();
        this.clazz = clazz;
        jsonParser = new JsonParser();
    }	
    
    public void onSuccess(T response) {}
	
    public void onFail(ApiResponse apiResponse, String response) {}
    
	/**
	 * Reached only for a success status; pkg then holds the converted T.
	 */
	public void onSuccess(int statusCode, ApiResponse response) {
		this.onSuccess((T)response.getPkg());
	}

	public void onFailure(Throwable e, JSONObject errorResponse) {}
	public void onFailure(Throwable e, JSONArray errorResponse) {}

	protected void sendSuccessMessage(int statusCode, String responseBody) {
		// A response that parsed into an ApiResponse is dispatched; any other body is a failure.
		Object jsonResponse = parseResponse(responseBody);
		if (jsonResponse != null){
			// The Handler runs this on the thread it is bound to, so callbacks never run on the
			// network thread.
			sendMessage(obtainMessage(SUCCESS_JSON_MESSAGE, new Object[] { Integer.valueOf(statusCode), jsonResponse }));
		} else {
			sendFailureMessage(new JSONException("Unexpected response"), responseBody);
		}
	}

	@Override
	protected void handleMessage(Message msg) {
		switch(msg.what){
		case SUCCESS_JSON_MESSAGE:
			Object[] response = (Object[])msg.obj;
			handleSuccessApiMessage((Integer)response[0], response[1]);
			break;
		default:
			// Any other message is left to the base handler.
			super.handleMessage(msg);
		}
	}
	
	protected void handleSuccessApiMessage(int statusCode, Object apiResposne){
		
		if (apiResposne instanceof ApiResponse){
		    ApiResponse resp = (ApiResponse)apiResposne;
			if(resp.getStatus() == ApiResponse.ResultCode.success){
				// Only a successful response gets its raw pkg JSON converted into clazz.
				T body = GlobalGson.getGson().fromJson((JsonElement)resp.getPkg(), clazz);
				resp.setPkg(body);
				onSuccess(statusCode, resp);
			} else {
				onFail(resp, resp.getError());
			}
		} else {
			onFailure(new JSONException("Unexpected type " + apiResposne.getClass().getName()), (JSONObject)null);
		}
	}

	protected Object parseResponse(String responseBody) {
		Object result = null;
		// trim the string and only parse bodies that start like JSON; anything else yields null
		responseBody = responseBody.trim();
		if(responseBody.startsWith("{") || responseBody.startsWith("[")) {
				result = parseResponseWithJsonObjectForPackage(responseBody);			
		}
		return result;
	}

	@Override
	protected void handleFailureMessage(Throwable e, String responseBody) {
		if (responseBody != null) {
			Object jsonResponse = parseResponse(responseBody);
			if (jsonResponse instanceof JSONObject) {
				onFailure(e, (JSONObject)jsonResponse);
			} else if (jsonResponse instanceof JSONArray) {
				onFailure(e, (JSONArray)jsonResponse);
			} else {
				onFailure(e, responseBody);
			}
		} else {
			onFailure(e, "");
		}
	}
	
	private ApiResponse parseResponseWithJsonObjectForPackage(String response){
		
		// pkg is taken out before Gson maps the rest, so ApiResponse fields bind without the
		// payload type. A JSON null pkg becomes Java null. A body that is no JSON object gives null.
		JsonElement parsed = jsonParser.parse(response);
		if (!parsed.isJsonObject()){
			return null;
		}
		JsonObject json = parsed.getAsJsonObject();
		JsonElement pkg = null;
		if (json.has("pkg")){
			pkg = json.get("pkg");
			if(pkg.isJsonNull()){
				pkg = null;
			}
			json.remove("pkg");
		}
		
		ApiResponse resp = GlobalGson.getGson().fromJson(json, ApiResponse.class);
		resp.setPkg(pkg);
		return resp;
	}
}
