/*
 * Base for requests whose response becomes a LetvBaseBean. parseData runs the parse hook, which
 * subclasses override and which yields null by default, then validates the result with checkData
 * and throws when validation fails. IP polling is off, and the domain manager is looked up with no
 * IP list.
 */
package com.letv.upgrade.http.request;

import android.content.Context;

import com.letv.core.http.LetvBaseBean;
import com.letv.core.http.LetvHttpBaseRequest;
import com.letv.coresdk.async.TaskCallBack;
import com.letv.coresdk.http.impl.LetvHttpBaseUrlBuilder;
import com.letv.coresdk.utils.DomainManagerController;
import com.letv.coresdk.utils.HttpDomainManager;

public abstract class LetvHttpCommonRequest<T> extends LetvHttpBaseRequest {
    public LetvHttpCommonRequest(Context context, TaskCallBack callback) {
        super(context, callback);
    }

    protected boolean isNeedIpPolling() {
        return false;
    }

    protected HttpDomainManager getHttpDomainManager(LetvHttpBaseUrlBuilder urlBuilder) {
        if (urlBuilder == null) {
            return null;
        }
        return DomainManagerController.getInstance().getOrCreatManager(urlBuilder.getSourceDomain(), null);
    }

    public LetvBaseBean<T> parseData(String httpResult) throws Exception {
        LetvBaseBean<T> baseBean = parse(httpResult);
        if (checkData(baseBean)) {
            return baseBean;
        }
        throw new Exception("check data and data is invalid");
    }

    protected LetvBaseBean<T> parse(String httpResult) throws Exception {
        return null;
    }

    protected boolean checkData(LetvBaseBean<T> result) {
        return checkDataDefault(result);
    }

    private boolean checkDataDefault(LetvBaseBean<T> result) {
        // Rejects null, and rejects a bean that reports success but has invalid data. A failed
        // bean passes so its error can reach the caller: when isSuccess is false this returns
        // true.
        return result != null && (!result.isSuccess() || result.isDataValid());
    }
}
