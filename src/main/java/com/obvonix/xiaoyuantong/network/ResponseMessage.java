/*
 * Holds one service answer. Callers set body, call praseBody, then compare code with
 * RESULT_TAG_SUCCESS and read message, total and datas.
 */
package com.obvonix.xiaoyuantong.network;

import com.obvonix.xiaoyuantong.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One answer of the school service: body is the JSON text, which carries code, message, total and
 * the rows. A new message is not a success until praseBody reads a success code.
 */
public class ResponseMessage {

	public static final int RESULT_TAG_SUCCESS = 1;
	public static final int RESLUT_TAG_PERMISSION_DENIED = 2;
	public static final int RESLUT_TAG_LOGED_IN_SOME_WHERE = 3;

	public int code = 0;
	public int total;
	public String message;
	public String body;
	/**
	 * The rows of the body as JSON text, or null when it has none.
	 */
	public String datas;

	public void praseBody() throws JSONException {
		if (body == null) {
			throw new JSONException("no answer to parse");
		}
		JSONObject json = new JSONObject(body);
		// Missing keys leave code and total at 0 and message empty, so a body without a code stays
		// a failure.
		code = json.optInt("code");
		total = json.optInt("total");
		message = json.optString("message");
		JSONArray rows = json.optJSONArray("rows");
		// Example: rows [{"id":"1"}] becomes that same array text, ready for
		// JSONParser.parseParentInfo.
		datas = rows == null || rows.length() == 0 ? null : rows.toString();
	}

	public void logFailure(String tag, String what) {
		Log.w(tag, String.format("%s failed, code:%d, message:%s", what, code, message));
	}
}
