/*
 * Base class for upgrade request parameters. combineCommonParams adds shared app and device fields
 * into a map the caller gives and returns that same map, or returns null when given null.
 */
package com.letv.upgrade.http.parameter;

import com.letv.core.ContextProvider;
import com.letv.core.LanguageCodeUtil;
import com.letv.core.StringUtils;
import com.letv.core.SystemUtil;
import com.letv.core.TerminalUtils;
import com.letv.coresdk.http.impl.LetvBaseParameter;

/**
 * 升级接口通用参数<br/>
 * 
 */
public class UpgradeHttpCommonParameter extends LetvBaseParameter {

	private static final long serialVersionUID = 1L;

	/** 应用版本号 */
	private static final String APP_CODE = "appCode";

	/**  MAC */
	private static final String MAC = "mac";

	/**  品牌号 */
	private static final String BROADCAST_ID = "broadcastId";

	/** 渠道号 */
	private static final String BS_CHANNEL = "bsChannel";

	/** 平台型号，例如：Reeli系列中的X50、MAX2 */
	protected static final String TERMINAL_SERIES = "terminalSeries";

	/** 语言编码 */
	private static final String SYSTEM_LAUGUAGE = "langcode";

	/** 国家代码 */
	private static final String COUNTRY_CODE = "wcode";

	/**
	 * 组装参数
	 * 
	 * @param requestParameter
	 * @return
	 */
	protected LetvBaseParameter combineCommonParams(LetvBaseParameter requestParameter) {
		if (requestParameter != null) {
			// The version code is read through the application context from ContextProvider.
			requestParameter.put(APP_CODE, SystemUtil.getVersionCode(ContextProvider.getApplicationContext()));
			
			requestParameter.put(MAC, SystemUtil.getMacAddress());
			// The language code is passed through StringUtils.encodeStr before it is stored.
			requestParameter.put(SYSTEM_LAUGUAGE, StringUtils.encodeStr(LanguageCodeUtil.getLanguageCode()));
			requestParameter.put(BROADCAST_ID, TerminalUtils.getBroadcastId());
			// bsChannel and wcode are always sent as empty strings, so both keys are present in
			// every request.
			requestParameter.put(BS_CHANNEL, "");
			requestParameter.put(COUNTRY_CODE, "");
			
		}
		return requestParameter;
	}

}
