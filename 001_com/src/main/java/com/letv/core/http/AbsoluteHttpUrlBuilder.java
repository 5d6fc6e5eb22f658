/*
 * HttpUrlBuilder for a full request address; with a null domain, buildUrl uses fullUrl alone.
 */
package com.letv.core.http;

import com.letv.coresdk.http.impl.LetvBaseParameter;

/**
 * 以完整地址请求，domain可为null
 */
public class AbsoluteHttpUrlBuilder extends HttpUrlBuilder {
	public AbsoluteHttpUrlBuilder(String domain, String fullUrl, LetvBaseParameter baseParam, int type) {
		super(domain, fullUrl, baseParam, type);
	}
}
