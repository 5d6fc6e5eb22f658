/*
 * Holds one node read from an xml list; FeedbackCmd uses name as the label and url as the target
 * of a speed test.
 */
package com.letv.component.feedback.bean;

public class XmlData {
	private String name;
	private String gone;
	private String url;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getGone() {
		return gone;
	}

	public void setGone(String gone) {
		this.gone = gone;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
