package com.letv.core.http;

import com.letv.coresdk.http.bean.LetvHttpBaseBean;

/**
 * A parsed reply that reports server success and payload presence separately.
 */
public interface LetvBaseBean<T> extends LetvHttpBaseBean<T> {
	boolean isSuccess();

	boolean isDataValid();
}
