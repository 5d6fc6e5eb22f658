/*
 * Concrete URL builder that passes domain, base path, parameter map and request type straight to
 * HttpUrlBuilder and adds nothing.
 */
package com.letv.upgrade.http.builder;

import com.letv.core.http.HttpUrlBuilder;
import com.letv.coresdk.http.impl.LetvBaseParameter;

/**
 * 网络请求地址构建类
 *
 */
public class CommonUrlBuilder extends HttpUrlBuilder{
    
	public CommonUrlBuilder(String domain, String baseUrl, LetvBaseParameter baseParam, int type) {
	    
		super(domain, baseUrl, baseParam, type);
	}
    
}
