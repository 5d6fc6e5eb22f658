/*
 * Namespace for a command pushed by the feedback platform; its Tag holds one entry of the init
 * response's cmdAry.
 */
package com.letv.component.feedback.bean;

/**
 * 反馈平台下发的指令
 */
public class Order {

	/**
	 * LetvFeedbackParser fills this with opt reads, so a missing cmdId, cmdType or upType is 0 and
	 * a missing cmdUrl is an empty string.
	 */
	public static class Tag {
		private long cmdId;
		private int cmdType;
		private int upType;
		private String cmdUrl;

		public long getCmdId() {
			return cmdId;
		}

		public void setCmdId(long cmdId) {
			this.cmdId = cmdId;
		}

		public int getCmdType() {
			return cmdType;
		}

		public void setCmdType(int cmdType) {
			this.cmdType = cmdType;
		}

		public int getUpType() {
			return upType;
		}

		public void setUpType(int upType) {
			this.upType = upType;
		}

		public String getCmdUrl() {
			return cmdUrl;
		}

		public void setCmdUrl(String cmdUrl) {
			this.cmdUrl = cmdUrl;
		}
	}
}
