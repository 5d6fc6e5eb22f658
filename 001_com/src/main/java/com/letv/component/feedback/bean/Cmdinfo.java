/*
 * Carries one feedback session returned by the init call: the session id and code, the period and
 * end-time values, and the commands to run. LetvFeedbackParser fills it through the setters and by
 * adding to getCmdAry().
 */
package com.letv.component.feedback.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 初始化接口返回的反馈会话信息
 */
public class Cmdinfo {
	private long fbId;
	private String fbCode;
	private int upPeriod;
	private long endTime;
	/**
	 * Created empty and has no setter, so the list is never null and callers append to the
	 * returned list directly.
	 */
	private List<Order.Tag> cmdAry = new ArrayList<Order.Tag>();

	public long getFbId() {
		return fbId;
	}

	public void setFbId(long fbId) {
		this.fbId = fbId;
	}

	public String getFbCode() {
		return fbCode;
	}

	public void setFbCode(String fbCode) {
		this.fbCode = fbCode;
	}

	public int getUpPeriod() {
		return upPeriod;
	}

	public void setUpPeriod(int upPeriod) {
		this.upPeriod = upPeriod;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public List<Order.Tag> getCmdAry() {
		return cmdAry;
	}
}
