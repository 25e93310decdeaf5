/*
 * Checked exception carrying an error code alongside its message; toJSON turns both into an object
 * with "code" and "message" keys and prints, rather than throws, a JSONException.
 */
package torbedex.server.support;

import org.json.JSONException;
import org.json.JSONObject;

public class ActionException extends Exception {

	private static final long serialVersionUID = -4777546823923822846L;

	private String errorCode;
	
	public ActionException(Throwable e){
		super(e);
		// A wrapped cause always gets the code "internal_error", and its message is the cause's
		// toString, as Exception(Throwable) sets it.
		this.errorCode="internal_error";
	}
	public ActionException(String code){
		this(code,code);
	}
	public ActionException(String code,String message) {
		super(message);
		this.errorCode = code;
	}
	public JSONObject toJSON(){
		JSONObject o = new JSONObject();
		try {
			o.put("code", errorCode);
			o.put("message", this.getMessage());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return o;
	}
}
