package com.letv.component.core.http.bean;

import java.io.Serializable;

/**
 * 解析结果的标记接口
 */
public interface LetvBaseBean extends Serializable {
}
