/*
 * Builds the GET parameters for a normal upgrade log report, sent to the same log URL as the error
 * report. getRequestParams reads seven positional arguments, fills unknown ids with "-", adds
 * package, version and network details, and folds four values into one encoded ap field. parseData
 * returns null, so the reply yields no bean.
 */
package com.letv.component.upgrade.core.upgrade;

import android.content.Context;
import android.os.Bundle;

import com.letv.component.core.async.LetvHttpAsyncRequest;
import com.letv.component.core.async.TaskCallBack;
import com.letv.component.core.http.bean.LetvBaseBean;
import com.letv.component.feedback.parser.LetvHttpParameter;
import com.letv.component.upgrade.utils.AppUpgradeConstants;
import com.letv.component.upgrade.utils.LetvUtil;
import com.letv.component.upgrade.utils.UpgradeHttpApi;

import java.net.URLEncoder;
import java.util.Random;

/**
 * 升级正常日志发送
 */
public class HttpUpgradeNormalLogRequest extends LetvHttpAsyncRequest {
	
	public HttpUpgradeNormalLogRequest(Context context, TaskCallBack callBack) {
		super(context, callBack);
	}

	@Override
	public LetvHttpParameter getRequestParams(Object... params) {
		// Expects at least seven arguments in the order p1, p2, p3, wz, ver, acode, pcode; a null
		// entry among the first six becomes the text "null".
		String p1 = String.valueOf(params[0]);
		String p2 = String.valueOf(params[1]);
		String p3 = String.valueOf(params[2]);
		String wz = String.valueOf(params[3]);
		String ver = String.valueOf(params[4]);
		String acode = String.valueOf(params[5]);
		String pcode = "";
		// Only pcode is null-checked, so a missing pcode is sent as an empty string instead of
		// "null".
		if(params[6] != null){
			pcode = String.valueOf(params[6]);
		}
		// 频道id，获取不到设置为-
		String cid = "-";
		// 播放源id，获取不到设置为-
		String pid = "-";
		String vid = "-";
		String uid = "-";
		String lc = "-";   
		String cur_url = "-";
		// 机器唯一标识，统计时以此值作为唯一值
		String auid = LetvUtil.getDataEmpty(LetvUtil.getDeviceID(context));
		String ilu = "1";
		// 请求的唯一值(当前时间戳加随机数)
		String r = System.currentTimeMillis()+""+(new Random().nextInt(100)+1);
		// 当前app的版本名
		String version = LetvUtil.getClientVersionName(context);
		//获得包名
		String pn = context.getPackageName();
		String fl = "sj";
		// 设备网络
		String nt = LetvUtil.getNetType(context);
		// ap packs four values as a query-style string, e.g. fl=sj&wz=2&app=5.0&sdk=x, and the
		// one-argument URLEncoder.encode then turns = and & into %3D and %26 so they travel inside
		// a single parameter value.
		String ap = String.format("fl=%s&wz=%s&app=%s&sdk=%s", fl,wz,version,AppUpgradeConstants.sdkVersion); 
		ap = URLEncoder.encode(ap);

		Bundle bundle = new Bundle();
		bundle.putString("ver", ver);
		bundle.putString("p1", p1);
		bundle.putString("p2", p2);
		bundle.putString("p3", p3);
		bundle.putString("acode", acode);
		bundle.putString("ap", ap);
		bundle.putString("cid", cid);
		bundle.putString("pid", pid);
		bundle.putString("vid", vid);
		bundle.putString("uid", uid);
		bundle.putString("lc", lc);
		bundle.putString("cur_url", cur_url);
		bundle.putString("auid", auid);
		bundle.putString("ilu", ilu);
		bundle.putString("r", r);
		bundle.putString("pn", pn);
		bundle.putString("pcode", pcode);
		bundle.putString("nt", nt);
		
		String logUrl = UpgradeHttpApi.getUPGRADE_LOG_URL(context);
		LetvHttpParameter parameter = new LetvHttpParameter(logUrl, "", bundle,
				LetvHttpParameter.Type.GET);
		return parameter;

	}

	public LetvBaseBean parseData(String sourceData) throws Exception {
		return null;
	}
	
	
}
