/*
 * Template for turning a raw response string into a bean. Subclasses define the check, the
 * conversion and the build step, and the JSON helpers give defaults for absent keys.
 */
package com.letv.component.core.http.parse;

import com.letv.component.core.http.bean.LetvBaseBean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解析流程：canParse判断能否解析，getData取出数据，parse生成结果；不能解析时返回null
 */
public abstract class LetvMainParser<T extends LetvBaseBean, D> {
	protected final int domain;
	private String message;

	public LetvMainParser() {
		// domain defaults to 0 when none is given.
		this(0);
	}

	public LetvMainParser(int domain) {
		this.domain = domain;
	}

	protected abstract boolean canParse(String data);

	protected abstract D getData(String data) throws Exception;

	public abstract T parse(D data) throws Exception;

	public T initialParse(String data) throws Exception {
		if (data == null || !canParse(data)) {
			return null;
		}
		return parse(getData(data));
	}

	protected String getString(JSONObject o, String name) throws JSONException {
		// An absent key gives "" here and 0 in getLong instead of a JSONException; a key that is
		// present but holds the wrong type still throws.
		return o.has(name) ? o.getString(name) : "";
	}

	protected long getLong(JSONObject o, String name) throws JSONException {
		return o.has(name) ? o.getLong(name) : 0;
	}

	protected void setMessage(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
