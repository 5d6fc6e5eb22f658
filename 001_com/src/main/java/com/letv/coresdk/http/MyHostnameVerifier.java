/*
 * Delegates hostname checks to the platform default HostnameVerifier, captured once when the class
 * loads, so results match HttpsURLConnection's standard check.
 */
package com.letv.coresdk.http;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

class MyHostnameVerifier implements HostnameVerifier {
	// 使用系统默认的主机名校验
	private static final HostnameVerifier DEFAULT_VERIFIER = HttpsURLConnection
			.getDefaultHostnameVerifier();

	@Override
	public boolean verify(String hostname, SSLSession session) {
		return DEFAULT_VERIFIER.verify(hostname, session);
	}
}
