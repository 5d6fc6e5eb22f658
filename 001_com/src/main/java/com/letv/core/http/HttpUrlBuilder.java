/*
 * Builds request addresses from a domain, a base path and a parameter map. buildUrl joins domain
 * and baseUrl, treating null parts as empty, and for GET appends the encoded pairs from
 * buildParameter. For other types the caller sends buildParameter separately. LetvHttpAsyncRequest
 * also uses buildUrl plus buildParameter as its cache key.
 */
package com.letv.core.http;

import com.letv.core.StringUtils;
import com.letv.coresdk.http.impl.LetvBaseParameter;
import com.letv.coresdk.http.impl.LetvHttpBaseUrlBuilder;

import java.util.Map;

/**
 * domain + baseUrl为请求地址；参数以key=value&...编码，GET时拼在地址后，POST时作为请求体
 */
public class HttpUrlBuilder extends LetvHttpBaseUrlBuilder {
	protected final LetvBaseParameter mParameter;

	public HttpUrlBuilder(String domain, String baseUrl, LetvBaseParameter baseParam, int type) {
		super(domain, baseUrl, type);
		mParameter = baseParam;
	}

	@Override
	public String buildUrl() {
		String url = (domain == null ? "" : domain) + (baseUrl == null ? "" : baseUrl);
		if (type == Type.GET) {
			StringBuilder params = buildParameter();
			if (params.length() > 0) {
				// Example: baseUrl "api?x=1" with parameter k=v ends in "api?x=1&k=v"; without a
				// question mark it ends in "api?k=v".
				url += (url.contains("?") ? "&" : "?") + params;
			}
		}
		return url;
	}

	@Override
	public StringBuilder buildParameter() {
		StringBuilder sb = new StringBuilder();
		if (mParameter != null) {
			for (Map.Entry<String, Object> entry : mParameter.entrySet()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				// Keys are written as is and values are URL-encoded, with null values sent as
				// empty. Pair order follows the parameter's entrySet.
				sb.append(entry.getKey()).append('=').append(StringUtils.encodeStr(entry.getValue() == null ? "" : String.valueOf(entry.getValue())));
			}
		}
		return sb;
	}
}
