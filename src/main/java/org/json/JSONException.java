/*
 * Checked exception carrying either a message or a wrapped cause, with no added state.
 */
package org.json;

public class JSONException extends Exception{


    private static final long serialVersionUID = -6771247992404029286L;


    public JSONException(String message) {
        super(message);
    }


    public JSONException(Throwable cause) {
        super(cause);
    }
}
