/*
 * Builds the parameter map for the upgrade interface. combineParams makes a new UpgradeParameter
 * from the same four fields and adds the common fields from the base class. It then adds the
 * upgrade-specific keys and returns the new map. The instance it is called on is never filled, so
 * each call gives a separate, complete map.
 */
package com.letv.upgrade.http.parameter;

import com.letv.core.DevicesUtils;
import com.letv.core.SystemUtil;
import com.letv.coresdk.http.impl.LetvBaseParameter;
import com.letv.upgrade.utils.UpgradeUtils;

/**
 * 升级接口请求参数
 * 
 */
public class UpgradeParameter extends UpgradeHttpCommonParameter {

	private static final long serialVersionUID = 1L;

	/** 平台(TV、电脑、手机等) */
	private static final String TERMINAL_APPLICATION = "terminalApplication";

	/** APP的版本号 */
	private static final String INSTALL_VERSION = "installVersion";

	/** 终端资源身份识别码 */
	private static final String IDENTIFY_CODE = "identifyCode";

	/** 设备系统，例如：android */
	private static final String CLIENT = "client";

	/** 品牌名称 */
	private static final String TERMINAL_BRAND = "terminalBrand";

	/** 客户端uuid */
	private static final String CLIENT_UUID = "clientUuid";

	/** 机器唯一特征值，这里使用mac */
	private static final String TERMINAL_UNIQUE = "terminalUnique";

	/** 机器设备号 */
	private static final String TERMINAL_UUID = "terminalUuid";

	/** 终端UI代码，例如：LetvUI */
	private static final String TERMINAL_UICODE = "terminalUiCode";

	/** UI版本号 */
	private static final String TERMINAL_UIVERSION = "terminalUiVersion";

	private final String terminalBrand;
	private final String terminalSeries;
	private final String terminalApplication;
	private final String appVersion;

	/**
	 * 初始化升级接口参数，并不会创建参数
	 * 
	 * @param terminalBrand
	 * @param terminalSeries
	 * @param terminalApplication
	 * @param appVersion
	 */
	public UpgradeParameter(String terminalBrand, String terminalSeries, String terminalApplication, String appVersion) {
		super();
		this.terminalBrand = terminalBrand;
		this.terminalSeries = terminalSeries;
		this.terminalApplication = terminalApplication;
		this.appVersion = appVersion;
	}

	public LetvBaseParameter combineParams() {
		// A fresh instance, so repeated calls do not pile entries onto this object.
		LetvBaseParameter requestParameter = new UpgradeParameter(terminalBrand, terminalSeries, terminalApplication, appVersion);
		requestParameter = super.combineCommonParams(requestParameter);
		// Read once and reused for clientUuid, terminalUuid and terminalUnique. The common "mac"
		// key was filled by its own getMacAddress call.
		String mac =  SystemUtil.getMacAddress();

		// terminalUiCode is added only when isOtherDevice is false; otherwise the key is left out.
		if (!DevicesUtils.isOtherDevice()) {
			requestParameter.put(TERMINAL_UICODE, "LetvUI");
		}
		requestParameter.put(TERMINAL_UIVERSION, DevicesUtils.getUIVersion().getUIVersion());
		requestParameter.put(IDENTIFY_CODE, UpgradeUtils.getTerminalIdentifyCode());
		requestParameter.put(CLIENT, "android");
		// TERMINAL_SERIES is the protected key inherited from UpgradeHttpCommonParameter.
		requestParameter.put(TERMINAL_SERIES, terminalSeries);
		requestParameter.put(TERMINAL_BRAND, terminalBrand);

		String clientUUID = UpgradeUtils.getClientUUID(terminalBrand, terminalSeries, mac);

		requestParameter.put(CLIENT_UUID, clientUUID);
		requestParameter.put(TERMINAL_UNIQUE, mac);

		String terminalUUID = UpgradeUtils.getTerminalUUID(terminalBrand, terminalSeries, mac);

		requestParameter.put(TERMINAL_UUID, terminalUUID);
		requestParameter.put(TERMINAL_APPLICATION, terminalApplication);
		// The given appVersion goes out as installVersion, separate from the appCode that
		// combineCommonParams reads from the system.
		requestParameter.put(INSTALL_VERSION, appVersion);
		return requestParameter;
	}

}
