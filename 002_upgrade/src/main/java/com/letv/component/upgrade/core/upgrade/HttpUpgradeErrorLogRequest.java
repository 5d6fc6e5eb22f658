/*
 * Builds the GET parameters for an upgrade error-log report sent to the log URL. getRequestParams
 * takes five positional arguments, fills the fields it has no value for with "-", adds device
 * details from LetvUtil and wraps everything in a LetvHttpParameter. parseData returns null, so
 * the server's reply is never turned into a bean.
 */
package com.letv.component.upgrade.core.upgrade;

import android.content.Context;
import android.os.Bundle;

import com.letv.component.core.async.LetvHttpAsyncRequest;
import com.letv.component.core.async.TaskCallBack;
import com.letv.component.core.http.bean.LetvBaseBean;
import com.letv.component.feedback.parser.LetvHttpParameter;
import com.letv.component.upgrade.utils.LetvUtil;
import com.letv.component.upgrade.utils.UpgradeHttpApi;

import java.util.Random;

/**
 * 升级错误日志发送
 */
public class HttpUpgradeErrorLogRequest extends LetvHttpAsyncRequest {
	
	public HttpUpgradeErrorLogRequest(Context context, TaskCallBack callBack) {
		super(context, callBack);
	}

	@Override
	public LetvHttpParameter getRequestParams(Object... params) {
		// Callers must pass at least five arguments in the order p1, p2, p3, error text, version;
		// String.valueOf turns a null entry into the text "null" rather than failing.
		String p1 = String.valueOf(params[0]);
		String p2 = String.valueOf(params[1]);
		String p3 = String.valueOf(params[2]);
		String err = String.valueOf(params[3]); 
		String ver = String.valueOf(params[4]);
		// 频道id，获取不到设置为-
		String cid = "-";
		// 播放源id，获取不到设置为-
		String pid = "-";
		String vid = "-";
		// 专辑id，获取不到设置为-
		String zid = "-";
		String lc = "-";  
		// 机器唯一标识，统计时以此值作为唯一值
		String auid = LetvUtil.getDataEmpty(LetvUtil.getDeviceID(context));
		// 请求的唯一值(当前时间戳加随机数)
		String r = System.currentTimeMillis()+""+(new Random().nextInt(100)+1);
		// 设备ip
		String ip = LetvUtil.getLocalIpAddress(context);
		// 设备mac地址
		String mac = LetvUtil.getMacAddress(context);
		// 设备网络
		String nt = LetvUtil.getNetType(context);
		// 设备型号
		String model = LetvUtil.getDataEmpty(LetvUtil.getDeviceName());
		// 扩展字段
		String ep = "-";
		

		// The r value above joins the millisecond time and a number from 1 to 100 with no
		// separator, so 1234 and 7 give "12347", and its length varies with the random part.
		Bundle bundle = new Bundle();
		bundle.putString("ver", ver);
		bundle.putString("p1", p1);
		bundle.putString("p2", p2);
		bundle.putString("p3", p3);
		bundle.putString("cid", cid);
		bundle.putString("pid", pid);
		bundle.putString("vid", vid);
		bundle.putString("lc", lc);
		bundle.putString("auid", auid);
		bundle.putString("err", err);
		bundle.putString("ip", ip);
		bundle.putString("mac", mac);
		bundle.putString("nt", nt);
		bundle.putString("model", model);
		bundle.putString("ep", ep);
		bundle.putString("zid", zid);
		bundle.putString("r", r);
		
		String logUrl = UpgradeHttpApi.getUPGRADE_LOG_URL(context);
		// Both log requests and the upgrade check pass Type.GET here, so a change to it should keep
		// all three in step.
		LetvHttpParameter parameter = new LetvHttpParameter(logUrl, "", bundle,
				LetvHttpParameter.Type.GET);
		return parameter;

	}

	/**
	 * No bean is built from the log server's reply; the result is always null.
	 */
	public LetvBaseBean parseData(String sourceData) throws Exception {
		return null;
	}
	
	
}
