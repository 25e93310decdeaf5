/*
 * Models the result of an asynchronous request as one HTTP-style status code plus a JSONObject of
 * named messages, and turns it into JSON text, a JSONObject or a JavaScript callback call. The
 * code is the single source of state: each setter rewrites it, and updateState derives the ok,
 * error, verify and redirect flags from it, so only one flag can be true at a time. Messages are
 * collected with addMessage or addError, read back with getStringMessage or getStringMessages, and
 * restored from JSON by valueOf.
 */
package vms.common.web;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vms.common.util.ConvertUtil;
import vms.common.util.JsonUtils;
import vms.common.util.ValidateUtil;

/**
 * 
 * 要声明的功能 JSON异步响应结果资源模型模型
 * <p>
 * 使用说明 :<br />
 * <ul>
 * <li>提供预设的提示信息添加方法</li>
 * <li>提供指定的提示信息添加方法</li>
 * <li>提供追加或覆盖的提示信息添加方法</li>
 * <li>提供输出到 JSONObject 方法</li>
 * <li>提供输出到 JSON 字符串方法</li>
 * <li>提供输出到 Js 字符串方法</li>
 * <li>提供根据 Key 获取字段信息并转换为 String[]</li>
 * <li>提供根据 JSONObject 反向生成 JsonResponse 的方法</li>
 * <li>提供根据 String 反向生成 JsonResponse 的方法</li>
 * <li>提供快速返回内容,提示消息,提示错误,返回url地址的功能</li>
 * </ul>
 */
public class JsonResponse {
	/**
	 * 正常
	 */
	public static final int OK = 200;
	/**
	 * 错误
	 */
	public static final int ERROR = 500;
	/**
	 * 登录验证
	 */
	public static final int VERIFY = 403;
	/**
	 * 访问其它页面
	 */
	public static final int REDIRECT = 302;
	// 状态码
	private int code = OK;
	// ok:true|false
	// 是否处理成功
	private boolean ok;
	// error:true|false
	// 是否处理出错
	private boolean error;
	// redirect:true|false
	// 是否需要页面跳转
	private boolean redirect;
	// verify:true|false
	// 是否需要登录验证
	private boolean verify;
	// messages:JSONObject
	// 提示到页面的消息内容
	private JSONObject messages = new JSONObject();

	/**
	 * Leaves the four flags false, even though code starts at OK, until updateState runs through
	 * toJSON or a setter.
	 */
	public JsonResponse() {
		super();
	}

	public JsonResponse(int code) {
		super();
		this.code = code;
		updateState();
	}

	/**
	 * Each flag is true only when code equals its constant, so a code outside the four constants
	 * leaves every flag false.
	 */
	private void updateState() {
		ok = code == OK;
		error = code == ERROR;
		verify = code == VERIFY;
		redirect = code == REDIRECT;
	}

	/**
	 * Returns true for any code other than OK, so REDIRECT and VERIFY also count as errors.
	 */
	public boolean hasError() {
		return code != OK || (code == ERROR & messages != null);
	}

	/**
	 * 提示非error的消息
	 * 
	 * @param id
	 * @param message
	 */
	public void addMessage(String id, Object message) {
		// Null ids or messages are dropped without changing the response.
		if (ValidateUtil.isNull(id) || ValidateUtil.isNull(message)) {
			return;
		}
		try {
			// A repeated id turns the value into a list: adding "x" and then "y" under "a" gives
			// ["x","y"]. If the stored value is already a JSONArray, the new message is appended
			// to that same array.
			if (messages.has(id)) {
				Object v = messages.get(id);
				if (v instanceof JSONArray) {
					JSONArray array = (JSONArray) v;
					array.put(message);
				} else {
					JSONArray n = new JSONArray();
					n.put(v);
					n.put(message);
					messages.put(id, n);
				}
			} else {
				messages.put(id, message);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 错误消息
	 * 
	 * @param error
	 * @see addError(String errorKey ,Object errorMessage)
	 */
	public void addError(JSONObject error) {
		try {
			// Replaces any earlier "error" entry, unlike addMessage, which merges values.
			messages.put("error", error);
			setError(true);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 错误消息
	 * 
	 * @param errorKey
	 * @param errorMessage
	 */
	public void addError(String errorKey, Object errorMessage) {
		try {
			// Overwrites an existing message under the same key rather than merging, then switches
			// the code to ERROR.
			messages.put(errorKey, errorMessage);
			setError(true);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 内容标记ok
	 * <p>
	 * 值为false将默认 ok = false
	 * 
	 * @param ok
	 */
	public void setOk(boolean ok) {
		this.ok = ok;
		// Passing false sets ERROR rather than restoring an earlier REDIRECT or VERIFY code.
		code = ok ? OK : ERROR;
		updateState();
	}

	public boolean isOk() {
		ok = code == OK;
		return ok;
	}

	public boolean isError() {
		return code == ERROR;
	}

	/**
	 * 内容标记error
	 * 
	 * @param error
	 *            值为true将默认 error = true
	 */
	public void setError(boolean error) {
		this.error = error;
		// Passing false resets the code to OK, which also clears redirect and verify.
		code = error ? ERROR : OK;
		updateState();
	}

	/**
	 * redirect<br />
	 * 
	 * @param redirect
	 *            值为true将默认 redirect = true
	 */
	public void setRedirect(boolean redirect) {
		this.redirect = redirect;
		code = redirect ? REDIRECT : OK;
		updateState();
	}

	/**
	 * redirect<br/>
	 * redirect表明了需要重定向到某地址<br/>
	 * 
	 * messages['returnUrl'] = url
	 * 
	 * @param url
	 */
	public void setRedirect(String url) {
		try {
			// The URL is stored before the code is switched to REDIRECT, so callers read it from
			// messages under "returnUrl".
			messages.put("returnUrl", url);
			setRedirect(true);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public boolean getRedirect() {
		redirect = code == REDIRECT;
		return redirect;
	}

	public void setVerify(boolean verify) {
		this.verify = verify;
		code = verify ? VERIFY : OK;
		updateState();
	}

	public boolean isVerify() {
		verify = code == VERIFY;
		return verify;
	}

	@Override
	public String toString() {
		return toJSON();
	}

	/**
	 * 快速输出到JSONObject对象
	 * 
	 * @return JSONObject
	 * @throws JSONException
	 */
	public JSONObject toJSONObject() throws JSONException {
		// Builds the object by parsing the text from toJSON, so it reflects whatever JsonUtils
		// serializes.
		return new JSONObject(toJSON());
	}

	/**
	 * 快速输出收集到的信息到JSON字符串
	 * 
	 * @return
	 */
	public String toJSON() {
		// Flags are refreshed first, so a code changed through setCode, which skips updateState,
		// is still serialized with matching flags.
		updateState();
		return JsonUtils.toJsonString(this);
	}

	public String getStringMessage(String key) {
		try {
			// A missing key throws JSONException here, which ends in a null return; only ArrayList,
			// JSONArray and String values are read.
			Object v = messages.get(key);
			if (v instanceof JSONArray) {
				// Only the first element is returned; an empty array gives null.
				return ((JSONArray) v).length() > 0 ? ((JSONArray) v).getString(0) : null;
			}
			if (v instanceof ArrayList) {
				@SuppressWarnings("unchecked")
				ArrayList<String> list = (ArrayList<String>) v;
				if (list != null && list.size() > 0)
					return list.get(0);
			}
			// Also reached by an empty ArrayList, which therefore yields null.
			if (!(v instanceof String)) {
				return null;
			}
			return (String) v;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns every value stored under the key as strings; a missing key or an unsupported type
	 * gives an empty array, never null.
	 */
	public String[] getStringMessages(String key) {
		try {
			Object v = messages.get(key);
			if (v instanceof ArrayList) {
				@SuppressWarnings("unchecked")
				ArrayList<String> list = (ArrayList<String>) v;
				return list.toArray(new String[list.size()]);
			}
			if (v instanceof JSONArray) {
				JSONArray array = (JSONArray) v;
				String[] values = new String[array.length()];
				for (int i = 0; i < values.length; i++) {
					values[i] = array.getString(i);
				}
				return values;
			}
			if (v instanceof String) {
				return new String[] { (String) v };
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return new String[] {};
	}

	/**
	 * Returns the live object, so changes made through it alter this response.
	 */
	public JSONObject getMessages() {
		return messages;
	}

	/**
	 * 返回JS字符串对象
	 * 
	 * @param callback
	 * @return
	 */
	public String toJs(String callback) {
		// With no callback name, "jsCallBack" is used, giving if(jsCallBack){ jsCallBack({...});
		// }.
		if (ValidateUtil.isNull(callback))
			callback = "jsCallBack";
		callback = ConvertUtil.toPlainText(callback);
		StringBuffer js = new StringBuffer();
		String json = toJSON();
		js.append("if(" + callback + "){\n" + callback + "(" + json + ");\n" + "}");
		return js.toString();
	}

	/**
	 * JsonUtils rebuilds the fields, then messages is set from the "messages" key when it is
	 * present, replacing whatever the generic mapping produced.
	 */
	public static JsonResponse valueOf(JSONObject json) throws JSONException {
		JsonResponse response = JsonUtils.fromJson(json.toString(), JsonResponse.class);
		if (json.has("messages"))
			response.setMessages(json.getJSONObject("messages"));
		return response;
	}

	public static JsonResponse valueOf(String content) throws JSONException {
		return valueOf(new JSONObject(content));
	}

	/**
	 * @return the code
	 */
	public int getCode() {
		return code;
	}

	/**
	 * @param code
	 *            the code to set
	 */
	public void setCode(int code) {
		// Does not refresh the flags; they catch up on the next toJSON, isOk, isVerify or
		// getRedirect call.
		this.code = code;
	}

	/**
	 * @param messages
	 *            the messages to set
	 */
	public void setMessages(JSONObject messages) {
		this.messages = messages;
	}

	/**
	 * Each later setter overrides the code: addError sets ERROR, setRedirect(true) sets REDIRECT
	 * and setVerify(true) leaves VERIFY. The "Integer" message added earlier is overwritten by
	 * addError.
	 */
	public static void main(String[] args) throws Exception {
		JsonResponse res = new JsonResponse();
		JSONArray array = new JSONArray();
		array.put("string");
		array.put(1);
		array.put(1.234);
		array.put(new Date());
		res.addMessage("array", array);
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("String", "a");
		jsonObject.put("Integer", 1);
		jsonObject.put("Double", 1.2345);
		jsonObject.put("Date", new Date());
		res.addMessage("object", jsonObject);
		res.addMessage("date", new Date());
		res.addMessage("string", "string");
		res.addMessage("Integer", 1);
		res.addError("Integer", 1);
		res.setRedirect(true);
		res.setVerify(true);

		String jsonString = res.toString();
		System.out.println(jsonString);
		// Round-trips the serialized text to show that the messages, including the nested array,
		// survive valueOf.
		JsonResponse jsonResponse = valueOf(jsonString);
		JSONObject json = jsonResponse.getMessages();
		System.out.println(json.getJSONArray("array"));
		System.out.println(jsonResponse);
	}
}
