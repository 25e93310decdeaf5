/*
 * Holds the form fields and stored files of one upload as two JSON arrays, in the order they were
 * added, and renders them as one object with files and fields keys.
 */
package torbedex.server.support;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 上传文件信息
 *
 * <p>
 *     "fields": [{
 *         "name": "userId",
 *         "value": "1234567",
 *     }],
 *     "files": [{
 *         "md5": "94078D0736FDEE2FA19452334A726B99",
 *         "name": "c:\\work\\demo.png",
 *         "contentType": "image/png",
 *         "speed": 51868100,
 *         "size": 1315979,
 *         "storePath": "C:\\Users\\...\\AppData\\Local\\Temp\\temp-1448524358182.upload"
 *     }]
 *
 *</p>
 *
 */
public class UploadItems {
	private static final Logger log = LoggerFactory.getLogger(UploadItems.class);
	private JSONArray files;
	private JSONArray fields;
	
	public UploadItems(){
		this.files = new JSONArray();
		this.fields = new JSONArray();
	}
	
	public boolean isUploaded(){
		// True once at least one file entry was added.
		return files.length()>0;
	}

	/**
	 * 增加表单字段
	 * @param fieldName
	 * @param value
     */
	public void addUploadField(String fieldName,String value){
		try {
			// Duplicate field names are kept as separate entries.
			JSONObject obj = new JSONObject();
			obj.put("name", fieldName);
			obj.put("value", value);
			fields.put(obj);
		} catch (JSONException e) {
			log.error("addUploadField error",e);
		}
	}

	/**
	 * 增加一个文件信息
	 * @param fileName
	 * @param fileSize
	 * @param speed
	 * @param fileType
	 * @param filePath
     */
	public void addUploadFile(String fileName,long fileSize,long speed,String fileType,String filePath){
		try {
			JSONObject obj = new JSONObject();
			obj.put("name", fileName);
			obj.put("contentType", fileType);
			obj.put("size", fileSize);
			obj.put("speed", speed);
			obj.put("storePath", filePath);
			// The MD5 is computed here, synchronously, from the saved file; if that or any put
			// fails, the whole file entry is left out and only logged.
			obj.put("md5", Md5Utils.runMd5(filePath));
			files.put(obj);
		} catch (Exception e) {
			log.error("addUploadFile error",e);
		}
	}
	
	public String toJSONString(){
		return toJSON().toString();
	}
	
	public JSONObject toJSON(){
		JSONObject json = new JSONObject();
		try {
			json.put("files",files);
			json.put("fields",fields);
		} catch (JSONException e) {
			log.error("addUploadFile error",e);
		}
		return json;
	}
}
