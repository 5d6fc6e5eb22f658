/*
 * Runs one HTTP GET or POST over HttpURLConnection and returns the response body as a string. Each
 * request applies optional gzip negotiation, caller headers and a cookie before connecting. It
 * then takes one of three paths: read a 200 body (unzipped when the server says gzip), follow a
 * 301/302 by calling itself on the resolved Location, or throw IOException. Redirects draw on a
 * per-instance budget set by setRedirectCount. The headers of the last successful response are
 * kept for getResponseHeader.
 */
package com.letv.coresdk.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.zip.GZIPInputStream;

public class LetvHttpHandler {

	private static final String HEADER_ACCEPT_ENCODING = "Accept-Encoding";// 标记http请求和http返回用于压缩。

	private static final String HEADER_CONTENT_ENCODING = "Content-Encoding";

	private static final String ENCODING_GZIP = "gzip";

	/**
	 * Redirects followed so far by this instance; it only goes up, so the budget is shared by
	 * every call made on the same handler.
	 */
	private int mRedirectCount;
	/**
	 * Redirect budget; stays 0 unless setRedirectCount is called, and with 0 any 301/302 goes to
	 * the IOException branch.
	 */
	private int mRedirectTotalCount;
	/**
	 * Headers of the most recent 200 response; a failing call leaves the previous value in place.
	 */
	private Map<String, List<String>> mResponseHeader;

	/**
	 * 获取http get结果
	 * 
	 * @param baseUrl
	 *            url
	 * @param proxy
	 *            代理对象使用方法{@link Proxy.Type#HTTP}
	 * @param readTimeOut
	 *            读取超时时间
	 * @param connectTimeOut
	 *            连接超时时间
	 * @param isGzip
	 *            是否压缩
	 * @param header
	 *            请求头
	 * @param cookie
	 *            请求cookie
	 * @return 结果
	 * @throws IOException
	 */
	public String doGet(String baseUrl, Proxy proxy, int readTimeOut,
			int connectTimeOut, boolean isGzip, HashMap<String, String> header,
			String cookie) throws IOException {
		String response = null;
		HttpURLConnection httpConnection = null;
		InputStream is = null;
		try {
			LetvHttpLog.d("GET  " + baseUrl);
			URL url = new URL(baseUrl);
			// A null proxy opens a direct connection.
			if (proxy != null) {
				httpConnection = (HttpURLConnection) url.openConnection(proxy);
			} else {
				httpConnection = (HttpURLConnection) url.openConnection();
			}
			if (isGzip) {
				httpConnection.addRequestProperty(HEADER_ACCEPT_ENCODING,
						ENCODING_GZIP);
			}
			// Caller headers are added after Accept-Encoding with addRequestProperty, so a second
			// Accept-Encoding adds a value instead of replacing it; the cookie is set afterwards
			// and replaces any Cookie entry from the map.
			setHeader(httpConnection, header);
			setCookie(httpConnection, cookie);
			// All request properties and the method must be set before connect();
			// HttpURLConnection rejects them once connected.
			httpConnection.setRequestMethod("GET");
			httpConnection.setReadTimeout(readTimeOut);
			httpConnection.setConnectTimeout(connectTimeOut);
			httpConnection.connect();
			int responseCode = httpConnection.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				is = httpConnection.getInputStream();
				// The body is decompressed only when the server's Content-Encoding contains gzip,
				// whatever isGzip was.
				if (httpConnection.getHeaderField(HEADER_CONTENT_ENCODING) != null
						&& httpConnection.getHeaderField(
								HEADER_CONTENT_ENCODING).contains(ENCODING_GZIP)) {
					is = new GZIPInputStream(is);
				}
			} else if ((responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_MOVED_PERM)
					&& mRedirectCount < mRedirectTotalCount) {
				// 重定向支持301,302跳转
				++mRedirectCount;
				// Location is resolved against the current URL so relative targets work; example:
				// on a fresh handler with setRedirectCount(2), two 302s then a 200 return the
				// body, while a third 302 throws.
				String redirect = new URL(httpConnection.getURL(), httpConnection.getHeaderField("Location")).toString();
				return doGet(redirect, proxy, readTimeOut, connectTimeOut, isGzip,
						header, cookie);
			} else {
				// The error body is read only for logging in debug mode; either way the call ends
				// in IOException, so callers never receive non-200 content.
				if (LetvHttpConstant.isDebug) {
					is = httpConnection.getErrorStream();
					String errorBody = read(is);
					LetvHttpLog.e(errorBody);
				}
				throw new IOException("responseCode is not 200");
			}
			response = read(is);
			if (LetvHttpConstant.showSuccessLog)
				LetvHttpLog.d(response);
			mResponseHeader = httpConnection.getHeaderFields();
			return response;
		} finally {
			// disconnect runs before the stream is closed; in a redirect, each outer frame
			// releases its own connection here after the recursive call returns.
			if (httpConnection != null) {
				httpConnection.disconnect();
			}
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 获取http post结果
	 * 
	 * @param baseUrl
	 *            url
	 * @param content
	 *            内容
	 * @param proxy
	 *            代理对象使用方法{@link Proxy.Type#HTTP}
	 * @param readTimeOut
	 *            读取超时时间
	 * @param connectTimeOut
	 *            连接超时时间
	 * @param isGzip
	 *            是否压缩
	 * @param header
	 *            请求头
	 * @param cookie
	 *            请求cookie
	 * @return 结果
	 * @throws IOException
	 */
	public String doPost(String baseUrl, String content, Proxy proxy,
			int readTimeOut, int connectTimeOut, boolean isGzip,
			HashMap<String, String> header, String cookie) throws IOException {
		String response = null;
		HttpURLConnection httpConnection = null;
		InputStream is = null;
		try {
			URL url = new URL(baseUrl);
			if (proxy != null) {
				httpConnection = (HttpURLConnection) url.openConnection(proxy);
			} else {
				httpConnection = (HttpURLConnection) url.openConnection();
			}
			if (isGzip) {
				httpConnection.addRequestProperty(HEADER_ACCEPT_ENCODING,
						ENCODING_GZIP);
			}
			httpConnection.setRequestProperty("Charset", "UTF-8");
			setHeader(httpConnection, header);
			setCookie(httpConnection, cookie);
			httpConnection.setRequestMethod("POST");
			httpConnection.setReadTimeout(readTimeOut);
			httpConnection.setConnectTimeout(connectTimeOut);
			// Output must be enabled before connect() for getOutputStream to be allowed.
			httpConnection.setDoOutput(true);
			httpConnection.connect();

			// The content is logged after a '?' only for reading convenience; it is sent as the
			// request body, not as a query.
			LetvHttpLog.d("POST  " + baseUrl + "?" + content);
			OutputStream os = httpConnection.getOutputStream();
			// content must be non-null; it is encoded as UTF-8 to match the Charset header.
			os.write(content.getBytes("UTF-8"));

			// getResponseCode sends the written body and waits for the reply.
			int responseCode = httpConnection.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				is = httpConnection.getInputStream();
				if (httpConnection.getHeaderField(HEADER_CONTENT_ENCODING) != null
						&& httpConnection.getHeaderField(
								HEADER_CONTENT_ENCODING).contains(ENCODING_GZIP)) {
					is = new GZIPInputStream(is);
				}
			} else if ((responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_MOVED_PERM)
					&& mRedirectCount < mRedirectTotalCount) {
				// 重定向支持301,302跳转
				++mRedirectCount;
				String redirect = new URL(httpConnection.getURL(), httpConnection.getHeaderField("Location")).toString();
				// A redirected request resends the same body with POST to the new location.
				return doPost(redirect, content, proxy, readTimeOut, connectTimeOut,
						isGzip, header, cookie);
			} else {
				if (LetvHttpConstant.isDebug) {
					is = httpConnection.getErrorStream();
					String errorBody = read(is);
					LetvHttpLog.e(errorBody);
				}
				throw new IOException("responseCode is not 200");
			}
			response = read(is);
			if (LetvHttpConstant.showSuccessLog)
				LetvHttpLog.d(response);
			mResponseHeader = httpConnection.getHeaderFields();
			return response;
		} finally {
			if (httpConnection != null) {
				httpConnection.disconnect();
			}
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	private static String read(InputStream in) throws IOException {

		// getErrorStream can return null when the server sent no body, so null input yields null
		// instead of an exception.
		if (in == null) {
			return null;
		}

		InputStreamReader reader = null;
		String result = null;
		char[] buf = new char[100];
		try {
			StringBuilder sb = new StringBuilder();
			// No charset is given, so the platform default decodes the bytes; closing the reader
			// in finally also closes the wrapped stream.
			reader = new InputStreamReader(in);
			int len = 0;
			// Reads up to 100 chars at a time until end of stream; example: a 250-char body
			// arrives in chunks of 100, 100 and 50.
			while (-1 != (len = reader.read(buf))) {
				sb.append(buf, 0, len);
			}
			result = sb.toString();
			return result;
		} finally {
			if (reader != null) {
				reader.close();
			}
		}
	}

	public Map<String, List<String>> getResponseHeader() {
		return mResponseHeader;
	}

	private void setHeader(HttpURLConnection connection,
			HashMap<String, String> header) {
		// A null map adds nothing.
		if (header != null) {
			Set<Entry<String, String>> entrySet = header.entrySet();
			for (Iterator<Entry<String, String>> iterator = entrySet.iterator(); iterator
					.hasNext();) {
				Entry<String, String> entry = iterator.next();
				connection.addRequestProperty(entry.getKey(), entry.getValue());
			}
		}
	}

	/**
	 * 添加cookie
	 * 
	 * @param connection
	 * @param cookie
	 */
	private void setCookie(HttpURLConnection connection, String cookie) {
		if (cookie != null) {
			connection.setRequestProperty("Cookie", cookie);
		}
	}

	/**
	 * 重定向次数
	 * 
	 * @param count
	 */
	public void setRedirectCount(int count) {
		// Sets the total number of 301/302 hops allowed across all calls on this instance, because
		// the counter is never reset.
		mRedirectTotalCount = count;
	}
}
