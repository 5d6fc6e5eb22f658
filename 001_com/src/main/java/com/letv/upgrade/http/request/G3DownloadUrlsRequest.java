/*
 * Requests a download-address response and hands the raw response text to the callback rather than
 * a parsed bean, because parseData only logs and returns null. The six-argument constructor
 * derives a base URL from the source domain and full path, and decides whether IP polling applies.
 * getRequestUrl picks a domain-based G3DownLoadUrlBuilder when domain and base URL are both
 * non-empty; otherwise it sends a GET to the absolute full path. When polling is on,
 * getHttpDomainManager builds the domain manager from the semicolon-separated IP list.
 */
package com.letv.upgrade.http.request;

import android.content.Context;

import com.letv.core.Logger;
import com.letv.core.StringUtils;
import com.letv.core.Utils;
import com.letv.core.http.AbsoluteHttpUrlBuilder;
import com.letv.core.http.G3DownLoadUrlBuilder;
import com.letv.core.http.LetvHttpBaseRequest;
import com.letv.coresdk.async.TaskCallBack;
import com.letv.coresdk.http.bean.LetvDataHull;
import com.letv.coresdk.http.bean.LetvHttpBaseBean;
import com.letv.coresdk.http.impl.LetvBaseParameter;
import com.letv.coresdk.http.impl.LetvHttpBaseUrlBuilder;
import com.letv.coresdk.utils.DomainManagerController;
import com.letv.coresdk.utils.HttpDomainManager;

public class G3DownloadUrlsRequest extends LetvHttpBaseRequest {
    private static final String TAG = "G3DownloadUrlsRequest";
    private final TaskCallBack mCallBack;
    private String domain = "";
    private String mBaseUrl = "";
    private String mFullPath = "";
    private String mLoopDomainIps = "";
    private boolean isNeedIpLoop = false;

    public G3DownloadUrlsRequest(Context context, TaskCallBack callBack, String path) {
        super(context, callBack);
        mCallBack = callBack;
        mFullPath = path;
    }

    public G3DownloadUrlsRequest(Context context, TaskCallBack callBack, String srcDomain, String fullPath, String domainIps, boolean isNeedIpPolling) {
        this(context, callBack, fullPath);
        domain = srcDomain;
        mLoopDomainIps = domainIps;
        if (StringUtils.equalsNull(domainIps)) {
            // Polling is forced off when no IP list is given, so a caller that passes true with an
            // empty list still gets false from isNeedIpPolling.
            isNeedIpPolling = false;
        }
        isNeedIpLoop = isNeedIpPolling;
        mBaseUrl = Utils.parseBaseUrl(srcDomain, fullPath);
    }

    public void onDataResponse(LetvDataHull hull) {
        Logger.i(TAG, "LetvDataHull = " + hull.sourceData);
        if (mCallBack != null) {
            // Callback codes are 0 with the raw text on success, 2 on connection failure, 3 on
            // parse error, and 1 with the hull message for anything else, including success with
            // null source data.
            if (hull.dataType == LetvDataHull.DATA_SUCCESS && hull.sourceData != null) {
                mCallBack.callback(0, "", "", hull.sourceData);
            } else if (hull.dataType == LetvDataHull.CONNECTED_FAIL) {
                mCallBack.callback(2, "", "", null);
            } else if (hull.dataType == LetvDataHull.PARSE_ERROR) {
                mCallBack.callback(3, "", "", null);
            } else {
                mCallBack.callback(1, hull.message, "", null);
            }
        }
    }

    protected boolean isNeedIpPolling() {
        return isNeedIpLoop;
    }

    protected HttpDomainManager getHttpDomainManager(LetvHttpBaseUrlBuilder urlBuilder) {
        if (urlBuilder == null || mLoopDomainIps == null) {
            return null;
        }
        // The IP list, for example "a;b", is split into entries and passed through
        // Utils.getRandomStringArray before it is registered for the source domain.
        return DomainManagerController.getInstance().getOrCreatManager(urlBuilder.getSourceDomain(), Utils.getRandomStringArray(mLoopDomainIps.split(";")));
    }

    public LetvHttpBaseUrlBuilder getRequestUrl(LetvBaseParameter parameter) {
        return (StringUtils.equalsNull(domain) || StringUtils.equalsNull(mBaseUrl)) ? new AbsoluteHttpUrlBuilder(null, mFullPath, parameter, LetvHttpBaseUrlBuilder.Type.GET) : new G3DownLoadUrlBuilder(domain, mBaseUrl, parameter);
    }

    public LetvHttpBaseBean<?> parseData(String httpResult) throws Exception {
        Logger.i(TAG, "parseData sourceData = " + httpResult);
        return null;
    }
}
