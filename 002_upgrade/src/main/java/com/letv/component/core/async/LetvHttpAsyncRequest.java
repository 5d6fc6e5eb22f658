/*
 * Subclasses supply the request parameters and the parser. execute runs request on an AsyncTask
 * background thread, then hands its three-element result to the callback on the main thread: a
 * code, a message and the parsed bean.
 */
package com.letv.component.core.async;

import android.content.Context;
import android.os.AsyncTask;

import com.letv.component.core.http.bean.LetvBaseBean;
import com.letv.component.feedback.parser.LetvHttpParameter;
import com.letv.coresdk.http.LetvHttpConstant;
import com.letv.coresdk.http.LetvHttpHandler;

/**
 * 异步请求：后台按getRequestParams的参数发出请求并parseData，主线程回调。
 * 成功回调0和解析结果；连接失败回调1，解析异常回调2
 */
public abstract class LetvHttpAsyncRequest {
	public static final int SUCCESS = 0;
	public static final int CONNECT_ERROR = 1;
	public static final int PARSE_ERROR = 2;

	protected Context context;
	private final TaskCallBack callBack;

	public LetvHttpAsyncRequest(Context context, TaskCallBack callBack) {
		this.context = context;
		this.callBack = callBack;
	}

	public abstract LetvHttpParameter getRequestParams(Object... params);

	public abstract LetvBaseBean parseData(String sourceData) throws Exception;

	public void execute(final Object... params) {
		new AsyncTask<Void, Void, Object[]>() {
			@Override
			protected Object[] doInBackground(Void... v) {
				return request(params);
			}

			@Override
			protected void onPostExecute(Object[] result) {
				if (callBack != null) {
					// result[0] is the code and result[1] the message: "" on success, otherwise
					// the exception message, which may be null. result[2] is the bean, or null.
					callBack.callback((Integer) result[0], (String) result[1], result[2]);
				}
			}
		}.execute();
	}

	private Object[] request(Object... params) {
		LetvHttpParameter parameter = getRequestParams(params);
		// Domain and base path are joined as plain strings. GET then appends the encoded
		// parameters to this URL, while POST sends them as the body.
		String url = parameter.domain + parameter.baseUrl;
		LetvHttpHandler handler = new LetvHttpHandler();
		handler.setRedirectCount(LetvHttpConstant.REDIRECT_COUNT);
		String response;
		try {
			if (parameter.type == LetvHttpParameter.Type.POST) {
				response = handler.doPost(url, parameter.encodeUrl().toString(), null, LetvHttpConstant.READ_TIMEOUT,
						LetvHttpConstant.CONNECT_TIMEOUT, true, null, null);
			} else {
				response = handler.doGet(url + parameter.encodeUrl(), null, LetvHttpConstant.READ_TIMEOUT,
						LetvHttpConstant.CONNECT_TIMEOUT, true, null, null);
			}
		} catch (Exception e) {
			return new Object[] { CONNECT_ERROR, e.getMessage(), null };
		}
		// This step is reached only with a response. parseData may still return null, which then
		// arrives as SUCCESS with null data.
		try {
			return new Object[] { SUCCESS, "", parseData(response) };
		} catch (Exception e) {
			return new Object[] { PARSE_ERROR, e.getMessage(), null };
		}
	}
}
