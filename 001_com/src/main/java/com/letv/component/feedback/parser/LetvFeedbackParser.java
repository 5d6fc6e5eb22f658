/*
 * Turns the init response text into a Cmdinfo. The code field is not read; only an object under
 * data decides success. Any JSON or null-pointer failure, including a non-object entry in cmdAry,
 * discards the whole result and returns null.
 */
package com.letv.component.feedback.parser;

import com.letv.component.feedback.bean.Cmdinfo;
import com.letv.component.feedback.bean.Order;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解析初始化接口的返回：{"code":"200","data":{"fbId":..,"fbCode":..,"upPeriod":..,"endTime":..,
 * "cmdAry":[{"cmdId":..,"cmdType":..,"upType":..,"cmdUrl":..}]}}；无法解析或没有data时返回null
 */
public class LetvFeedbackParser {

	public Cmdinfo parse(String json) {
		try {
			JSONObject data = new JSONObject(json).optJSONObject("data");
			if (data == null) {
				return null;
			}
			Cmdinfo info = new Cmdinfo();
			// fbId is the one required field: getLong throws when it is missing, which gives null.
			// The other fields default to 0 or an empty string.
			info.setFbId(data.getLong("fbId"));
			info.setFbCode(data.optString("fbCode"));
			info.setUpPeriod(data.optInt("upPeriod"));
			info.setEndTime(data.optLong("endTime"));
			JSONArray cmds = data.optJSONArray("cmdAry");
			// A missing cmdAry leaves the list empty rather than failing.
			for (int i = 0; cmds != null && i < cmds.length(); i++) {
				JSONObject cmd = cmds.getJSONObject(i);
				Order.Tag tag = new Order.Tag();
				tag.setCmdId(cmd.optLong("cmdId"));
				tag.setCmdType(cmd.optInt("cmdType"));
				tag.setUpType(cmd.optInt("upType"));
				tag.setCmdUrl(cmd.optString("cmdUrl"));
				info.getCmdAry().add(tag);
			}
			return info;
		} catch (JSONException e) {
			return null;
		} catch (NullPointerException e) {
			return null;
		}
	}
}
