/*
 * Builds the upgrade-check GET request and parses its reply. getRequestParams takes pcode and
 * appkey by position, adds app version, MAC, device id, model, OS version, network type and
 * resolution, logs a readable URL, then adds a rand value and targets the upgrade base URL.
 * parseData logs the raw reply and hands it to UpgradeInfoParser.
 */
package com.letv.component.upgrade.core.upgrade;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.letv.component.core.async.LetvHttpAsyncRequest;
import com.letv.component.core.async.TaskCallBack;
import com.letv.component.core.http.bean.LetvBaseBean;
import com.letv.component.feedback.parser.LetvHttpParameter;
import com.letv.component.upgrade.utils.LetvUtil;
import com.letv.component.upgrade.utils.UpgradeHttpApi;
import com.letv.component.utils.DebugLog;

import java.net.URLEncoder;
import java.util.Random;

public class HttpUpgradeRequest extends LetvHttpAsyncRequest {

    public HttpUpgradeRequest(Context context, TaskCallBack callBack) {
        super(context, callBack);
    }

    @Override
    public LetvHttpParameter getRequestParams(Object... params) {
        // String.valueOf runs before getDataEmpty, so a null pcode reaches it as the text "null".
        String pcode = String.valueOf(params[0]);
        String appkey = String.valueOf(params[1]);
        String osversion = LetvUtil.getDataEmpty(LetvUtil.getOSVersionName());
        String accesstype = LetvUtil.getDataEmpty(LetvUtil.getNetType(context));
        String resolution = LetvUtil.getDataEmpty(LetvUtil.getResolution(context));
        String model = LetvUtil.getDataEmpty(LetvUtil.getDeviceName());
        String devid = LetvUtil.getDataEmpty(LetvUtil.getDeviceID(context));
        pcode = LetvUtil.getDataEmpty(pcode);
        String version = LetvUtil.getClientVersionName(context);
        String macaddr = LetvUtil.getMacAddress(context);

        Bundle bundle = new Bundle();
        bundle.putString("appkey", appkey);
        bundle.putString("appversion", version);
        bundle.putString("macaddr", macaddr);
        bundle.putString("devid", devid);
        bundle.putString("devmodel", model);
        bundle.putString("pcode", pcode);
        bundle.putString("osversion", osversion);

        bundle.putString("accesstype", accesstype);
        bundle.putString("resolution", resolution);

        // 拼出完整请求地址，仅用于日志输出
        StringBuilder p = new StringBuilder();
        int flag = 0;
        // This loop only feeds the debug log; the first key gets "?" and every later one "&".
        for (String key : bundle.keySet()) {
            if (flag == 0) {
                p.append("?").toString();
                flag = 1;
            } else
                p.append("&").toString();
            String value = bundle.getString(key);
            // Null values are logged as "key=" with nothing after it; other values are
            // URL-encoded.
            if (value != null) {
                p.append(key + "=" + URLEncoder.encode(value));
            } else {
                p.append(key + "=");
            }
        }
        DebugLog.log("RemoteDownloadTaskService", UpgradeHttpApi.getUPGRADE_BASE_URL(context) + p.toString());
        // rand is added after logging, so it never appears in the logged URL; it is a number from
        // 1 to 99, "_", then the millisecond time, e.g. "57_1234".
        bundle.putString("rand", new Random().nextInt(99) + 1 + "_" + System.currentTimeMillis());
        LetvHttpParameter parameter = new LetvHttpParameter(UpgradeHttpApi.getUPGRADE_BASE_URL(context), "",
                bundle, LetvHttpParameter.Type.GET);
        return parameter;

    }

    public LetvBaseBean parseData(String sourceData) throws Exception {
        Log.i("RemoteDownloadTaskService", "服务端返回数据=" + sourceData);
        // A fresh parser is made per reply, so its stored code and timestamp are not shared
        // between requests.
        return new UpgradeInfoParser().initialParse(sourceData);
    }

}
