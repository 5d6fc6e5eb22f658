package com.letv.coresdk.http.bean;

import java.io.Serializable;

/**
 * 网络请求解析结果的基类型
 */
public interface LetvHttpBaseBean<T> extends Serializable {
}
