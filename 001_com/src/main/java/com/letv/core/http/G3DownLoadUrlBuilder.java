/*
 * HttpUrlBuilder fixed to GET, so its parameters are appended to the address.
 */
package com.letv.core.http;

import com.letv.coresdk.http.impl.LetvBaseParameter;

/**
 * G3调度地址，GET请求
 */
public class G3DownLoadUrlBuilder extends HttpUrlBuilder {
	public G3DownLoadUrlBuilder(String domain, String baseUrl, LetvBaseParameter baseParam) {
		super(domain, baseUrl, baseParam, Type.GET);
	}
}
