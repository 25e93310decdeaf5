/*
 * Base entity whose string form, toString(boolean) and toJSON all come from JsonUtils, so the all
 * flag does not change output; getDesc returns null here.
 */
package vms.common.db;

import org.json.JSONException;
import org.json.JSONObject;

import vms.common.util.JsonUtils;

/**
 * 实体通用基类
 */
public class GenericEntity implements IEntity {
	private static final long serialVersionUID = 4050206349168425014L;

	@Override
	public String toString() {
		return toString(false);
	}

	public String toString(boolean all) {
		return JsonUtils.toJsonString(this);
	}

	public EntityDescription getDesc() {
		return null;
	}

	public String toJSON() {
		return JsonUtils.toJsonString(this);
	}

	public JSONObject toJSONObject() throws JSONException {
		return new JSONObject(toJSON());
	}
}
