/*
 * Parameter map for the mobile upgrade request. A static block works out the device id once per
 * class load. The constructor only stores four strings, and combineParams writes seven keys into
 * this same map and returns it. Calling combineParams again overwrites the same keys.
 */
package com.letv.upgrade.http.parameter;

import com.letv.core.ContextProvider;
import com.letv.core.DevicesUtils;
import com.letv.core.StringUtils;
import com.letv.core.SystemUtil;
import com.letv.coresdk.http.impl.LetvBaseParameter;

public class MobileUpgradeParameter extends LetvBaseParameter {

	private static final long serialVersionUID = -6696431583924895751L;
	private static final String COMMON_KEY_PCODE = "pcode";
	private static final String COMMON_KEY_DEV_KEY = "devKey";
	private static final String COMMON_KEY_DEV_ID = "devId";
	private static final String COMMON_KEY_TERMINAL_SERIES = "terminalSeries";
	private static final String COMMON_KEY_APP_VERSION = "appVersion";
	@SuppressWarnings("unused")
	private static final String COMMON_KEY_UID = "uid";
	@SuppressWarnings("unused")
	private static final String COMMON_KEY_TOKEN = "token";
	@SuppressWarnings("unused")
	private static final String COMMON_KEY_BS_CHANNEL = "bsChannel";
	private static final String COMMON_KEY_TERMINAL_APPLICATION = "terminalApplication";
	private final static String COMMON_KEY_TERMINAL_BRAND = "terminalBrand";
	@SuppressWarnings("unused")
	private final static String COMMON_KEY_LANGCODE = "langcode";
	@SuppressWarnings("unused")
	private final static String COMMON_KEY_WCODE = "wcode";
	private static final String COMMON_KEY_MAC = "mac";
	/**
	 * Fixed value sent under the pcode key.
	 */
	private static final String PCODE = "160110000";
	private static String devId = null;

	private final String terminalSeries;
	private final String appVersion;
	private final String terminalApplication;
	private final String terminalBrand;
	private static String mac = null;
	
	static {
		
		try{
			// The MAC fallback runs only when getIEMI throws; a null or blank id returned without
			// an exception is kept as is.
			devId = DevicesUtils.getIEMI(ContextProvider.getApplicationContext());
		}catch (Exception e) {
			try{
				devId = SystemUtil.getMacAddress();
			}catch (Exception e1){
				e1.printStackTrace();
			}
			// Checked only inside the catch, so "0" is used only when the IMEI lookup threw and
			// the MAC was blank or its lookup failed too.
			if(StringUtils.isBlank(devId)){
				devId="0";
			}
		}
		
		// The mac key gets the device-id value, not a separate MAC lookup.
		mac = devId;
	}
	
	/**
     * 初始化手机更新参数，没有存放任何数据
     * @param terminalBrand
     * @param terminalSeries
     * @param terminalApplication
     * @param appVersion
     */
	public MobileUpgradeParameter(String terminalBrand, String terminalSeries, String terminalApplication, String appVersion) {
		super();
		this.terminalApplication = terminalApplication;
		this.terminalSeries = terminalSeries;
		this.terminalBrand = terminalBrand;
		this.appVersion = appVersion;
	}
	
	public LetvBaseParameter combineParams() {
		
	    // Puts into this instance, not into a new map as UpgradeParameter does; any null field is
	    // stored as a null value.
	    this.put(COMMON_KEY_PCODE, PCODE);
		this.put(COMMON_KEY_DEV_ID, devId);
		this.put(COMMON_KEY_TERMINAL_APPLICATION, terminalApplication);
		this.put(COMMON_KEY_TERMINAL_SERIES, terminalSeries);
		this.put(COMMON_KEY_APP_VERSION, appVersion);
		this.put(COMMON_KEY_TERMINAL_BRAND, terminalBrand);
		this.put(COMMON_KEY_MAC, mac);
		return this;
	}

}
