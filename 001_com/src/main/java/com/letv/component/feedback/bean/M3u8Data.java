/*
 * Holds one node address read from an m3u8 list; FeedbackCmd tests its speed under the fixed name
 * "m3u8".
 */
package com.letv.component.feedback.bean;

public class M3u8Data {
	private String url;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
