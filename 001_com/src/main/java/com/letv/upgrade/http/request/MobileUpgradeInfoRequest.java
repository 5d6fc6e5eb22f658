/*
 * Fetches start-up upgrade information by POST to the bootstrap path and deserializes the reply
 * with fastjson. Overriding parseData bypasses the inherited parse and checkData steps, so no
 * validity check runs here.
 */
package com.letv.upgrade.http.request;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.letv.core.CommonResponse;
import com.letv.core.http.LetvBaseBean;
import com.letv.coresdk.async.TaskCallBack;
import com.letv.coresdk.http.impl.LetvBaseParameter;
import com.letv.coresdk.http.impl.LetvHttpBaseUrlBuilder;
import com.letv.upgrade.http.builder.CommonUrlBuilder;
import com.letv.upgrade.http.model.UpgradeModel;

public class MobileUpgradeInfoRequest extends LetvHttpCommonRequest<UpgradeModel> {
    public MobileUpgradeInfoRequest(Context context, TaskCallBack callback) {
        super(context, callback);
    }

    public LetvHttpBaseUrlBuilder getRequestUrl(LetvBaseParameter parameter) {
        return new CommonUrlBuilder("http://mobile-upgrade.example/", "mobile/start/bootStrap.json", parameter, LetvHttpBaseUrlBuilder.Type.POST);
    }

    public LetvBaseBean<UpgradeModel> parseData(String httpResult) throws Exception {
        // The anonymous TypeReference subclass keeps the full generic type, so the response's data
        // is built as an UpgradeModel.
        return JSON.parseObject(httpResult, new TypeReference<CommonResponse<UpgradeModel>>(){});
    }
}
