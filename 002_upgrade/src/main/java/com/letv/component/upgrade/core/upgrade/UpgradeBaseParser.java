/*
 * Base parser for replies shaped as an outer object with code, timestamp and data. canParse reads
 * the outer JSON, stores code and timestamp in fields and accepts only code A000000, ignoring
 * case, passing any other code to setMessage. getData reads that stored code, so it relies on
 * canParse having run on the same instance first.
 */
package com.letv.component.upgrade.core.upgrade;

import com.letv.component.core.http.parse.LetvMainParser;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class UpgradeBaseParser extends LetvMainParser {

	public UpgradeBaseParser() {
		super();
	}

	public UpgradeBaseParser(int domain) {
		super(domain);
	}

	/** code在JSONObject中的名称 */
	protected final String CODE = "code";
	/** 时间戳 */
	protected final String TIMESTAMP = "timestamp";
	/** data在JSONObject中的名称 */
	protected final String DATA = "data";

	/**
	 * 接口返回状态码
	 */
	public interface CODE_STATE {
		/** 业务数据成功返回： A000000 */
		public static final String SUCCESS = "A000000";
		/** 参数非法（导致无法提供服务）： A000001 */
		public static final String PARAMETER_INVALID = "A000001";
		/** 无数据返回提示语： A000004 */
		public static final String NODATA = "A000004";
		/** 服务端错误返回： E000000 */
		public static final String SERVER_ERR = "E000000";
	}

	/** 双层JSON解析时第一层返回的CODE码 */
	private String code;
	/** 服务器返回的时间戳 */
	private long time_stamp;

	protected final boolean canParse(String source) {
		JSONObject object;
		try {
			object = new JSONObject(source);
			// A reply without a code key is rejected without touching the stored code or
			// timestamp.
			if (!object.has(CODE)) {
				return false;
			}
			code = getString(object, CODE);
			time_stamp = getLong(object, TIMESTAMP);
			if (CODE_STATE.SUCCESS.equalsIgnoreCase(code)) {
				return true;
			} else {
				setMessage(code);
				return false;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	protected JSONObject getData(String source) throws JSONException {
		JSONObject data = null;
		// Success returns the whole reply, not its data member, so subclasses read data
		// themselves; codes other than success and no-data give null.
		if (CODE_STATE.SUCCESS.equalsIgnoreCase(code)) {
			// 业务数据成功返回
			data = new JSONObject(source);
		}else if(CODE_STATE.NODATA.equalsIgnoreCase(code)){
			// 无数据返回时使用子类定义的本地数据
			data = new JSONObject(getLocationData());
		}
		return data;
	}

	/**
	 * 子类实现可定义无数据成功提示
	 */
	protected String getLocationData() {
		return null;
	}
	
	public long getTime_stamp() {
		return time_stamp;
	}
}
