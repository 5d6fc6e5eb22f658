/*
 * Reports facts about the TV or box the app runs on and derives feature switches from them. On UI
 * 3.0 and 5.0 systems the device type comes from LetvManager; otherwise it comes from the
 * ro.letv.product.name system property. Substring rules then normalise it into a DeviceType, which
 * is cached for the process, while the UI version is re-read from ro.letv.ui on every call. Most
 * checks (animation, 3D, key codes, buffering, audio control) combine these two values, and a
 * device counts as "other" only when both are unknown. Static flags keep some log lines to one
 * print, and the id, device type, pre-buffering and first-seek answers are memoised in
 * unsynchronised static fields.
 */
package com.letv.core;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.android.letvmanager.LetvManager;

import java.lang.reflect.Field;
import java.util.Locale;

/**
 * 功能：检测当前设备信息
 */
public class DevicesUtils {
	@SuppressWarnings("unused")
	private static final String TAG = "DevicesUtils";

	// 机型
	public static final String TYPE_X60 = "x60";
	public static final String TYPE_S50 = "s50";
	public static final String TYPE_S40 = "s40";
	public static final String TYPE_C1 = "c1";
	public static final String TYPE_C1S = "c1s";
	public static final String TYPE_C1A = "c1a";
	public static final String TYPE_C1B = "c1b";
	public static final String TYPE_T1S = "t1s";
	public static final String TYPE_NEWC1S = "newc1s";
	public static final String TYPE_C2 = "c2";
	public static final String TYPE_OTHER = "other";
	public static final String TYPE_MAX70 = "max70";
	public static final String TYPE_S250F = "s250f";
	public static final String TYPE_S250U = "s250u";
	public static final String TYPE_S255U = "s255u";
	public static final String TYPE_X365 = "x365";
    public static final String TYPE_U2 = "u2";
    public static final String TYPE_U3 = "u3";
    public static final String TYPE_G1 = "g1";
    public static final String TYPE_RECOVERY = "0radixROM";
	public static final String TYPE_S240F = "s240f";
	public static final String TYPE_S243F = "s243f";
	public static final String TYPE_GS39 = "gs39";
	public static final String TYPE_MXYTV = "mxytv";
	public static final String TYPE_SHM6 = "shm6";

	/**
	 * Models that getTerminalSeries returns exactly as reported, without the platform suffix it
	 * adds for other models.
	 */
	public static final String[] NEW_DEVICE_MODEL = new String[] { "Letv C1", "Letv C1S", "Letv T1S", "Letv New C1S", "Letv U2", "Letv U3", "Letv G1",
		"LBA-010-CH", "Letv G1", "Letv S50", "Letv S40", "Letv X50 Air", "Letv X3-55", "Letv X3-65",
		"Letv S50 Air", "Letv S40 Air", "Letv S43 Air", "Letv GS39" };

	// UIVerion
	private static final String UITYPE_20 = "2.0";
	private static final String UITYPE_23 = "2.3";
	private static final String UITYPE_30 = "3.0";
	private static final String UITYPE_50 = "5.0";
	private static final String UITYPE_OTHER = "0.0";

	private static final String MAINDATA = "maindata";
	private static final String DEVICEDATA = "devicedata";
	private static final String DEVICETYPE = "devicetype";
	private static final String UIVERSION = "uiversion";
	private static final String TYPE3D = "type3d";
	/**
	 * System property keys read through SystemUtil.getSystemProperty: the product name feeds the
	 * device type, the variant feeds the S50 3D check, and ro.letv.ui gives the UI version.
	 */
	private static final String LETVPRODUCTNAME = "ro.letv.product.name";
	private static final String HISENSEPRODUCTSERIES = "ro.product.series";
	private static final String LETVPRODUCTVARIANT = "ro.letv.product.variant";
	private static final String LETVUIVERSION = "ro.letv.ui";
	private static final String LOWERCASE3D = "3d";
	private static final String UPPERCASE3D = "3D";

	private static final String HISENSE_SERIES = "hisense_series";

	/**
	 * Id cached by getIEMI; once it is non-null it is returned without querying the phone or Wi-Fi
	 * services again.
	 */
	private static String DEVICE_ID = null;

	private static final Logger logger = new Logger(TAG);

	// 上下切换和EPG
	private static final int KEYCODE_LIST_224 = 224;
	private static final int KEYCODE_LIST_225 = 225;
	private static final int KEYCODE_LIST_257 = 257;

	// 手势左右切台
	private static final int KEYCODE_GESTURE_LEFT_228 = 228;
	private static final int KEYCODE_GESTURE_LEFT_4407 = 4407;
	private static final int KEYCODE_GESTURE_RIGHT_229 = 229;
	private static final int KEYCODE_GESTURE_RIGHT_4408 = 4408;

	private static final int KEYCODE_LETV_234 = 234;
	private static final int KEYCODE_LETV_4415 = 4415;

	// UI版本号的整数部分
	private static final int UIVERSION_CODE_30 = 3; // 3.0
	private static final int UIVERSION_CODE_50 = 5; // 5.0

	private static final String ZERO = "0";

	private static String strDeviceType = ZERO;
	private static String strUIVersion = ZERO;
	private static String strType3D = ZERO;
	private static String strHisenseSeries = null;

	// 只打印一次log的标志
	private static boolean isLogType = true;
	private static boolean isLogType3d = true;
	private static boolean isLogUIVersion = true;
	private static boolean isLogInnerType = true;

	/**
	 * Lazy caches where null means not computed yet; each is filled on the first call and then
	 * stays fixed for the process, even if system properties change later.
	 */
	private static Boolean mIsSupportPreBuffering = null;
	private static DeviceType mDeviceType = null;
	private static Boolean mIsSupportFirstSeek = null;

	public static final String UI_TYPE_FULL = "full";
	public static final String UI_TYPE_FULL_CN = "full_cn";
	public static final String UI_TYPE_OTT = "ott";
	public static final String UI_TYPE_OTT_CN = "ott_cn";
	public static final String UI_TYPE_CIBN = "cibn";
	public static final String UI_TYPE_HK = "hk";
	public static final String UI_TYPE_US = "us";
    public static final String UI_TYPE_CIBN_UEC = "cibn_uec";
	public static final String UI_TYPE_GAME_CIBN = "game_cibn";
	
	/**
	 * Known platforms, each tied to its lower-case code; getDeviceTypeByString maps codes back, so
	 * a code without an entry here, after the folding done in getDeviceType(String), ends up as
	 * DEVICE_OTHER.
	 */
	public enum DeviceType {
		DEVICE_X60(TYPE_X60),
		DEVICE_S50(TYPE_S50),
		DEVICE_S40(TYPE_S40),
		DEVICE_C1(TYPE_C1),
		DEVICE_C1S(TYPE_C1S),
		DEVICE_OTHER(TYPE_OTHER),
		DEVICE_MAX70(TYPE_MAX70),
		DEVICE_S250F(TYPE_S250F), 
		DEVICE_S250U(TYPE_S250U),
		DEVICE_NEWC1S(TYPE_NEWC1S),
		DEVICE_C2(TYPE_C2),
		DEVICE_T1S(TYPE_T1S),
		DEVICE_S240F(TYPE_S240F),
		DEVICE_MXYTV(TYPE_MXYTV),
		DEVICE_GS39(TYPE_GS39),
		DEVICE_RECOVERY(TYPE_RECOVERY),
		DEVICE_S255U(TYPE_S255U),
		DEVICE_X365(TYPE_X365),
		DEVICE_U2(TYPE_U2),
		DEVICE_G1(TYPE_G1);

		final String mDeviceType;

		DeviceType(String deviceType) {
			mDeviceType = deviceType;
		}
		
		public String getDeviceType() {
			return mDeviceType;
		}
		
		/**
		 * The box models are C1, C1S, new C1S, C2, T1S, U2 and G1; isAudioCtrlPermitted accepts
		 * exactly the same set.
		 */
		public static boolean isLetvBox(DeviceType deviceType) {
		    return deviceType == DeviceType.DEVICE_C1 || deviceType == DeviceType.DEVICE_C1S 
                    || deviceType == DeviceType.DEVICE_NEWC1S || deviceType == DeviceType.DEVICE_C2
                    || deviceType == DeviceType.DEVICE_T1S || deviceType == DeviceType.DEVICE_U2
                    || deviceType == DeviceType.DEVICE_G1;
		}
		
		/**
		 * Calls toLowerCase on its argument, so a null string throws NullPointerException;
		 * getDeviceType(String) handles blank input before calling this.
		 */
		public static DeviceType getDeviceTypeByString(String type) {
		    // Matching ignores case, so the mixed-case recovery code matches too. Any unmatched
		    // string, including codes with no enum entry such as "u3" or "s243f", returns
		    // DEVICE_OTHER.
		    String lowerType = type.toLowerCase();
		    DeviceType[] typeArray = DeviceType.values();
		    for (DeviceType deviceType : typeArray) {
		        if (deviceType.getDeviceType().equalsIgnoreCase(lowerType)) {
		            return deviceType;
		        }
		    }
		    
		    return DeviceType.DEVICE_OTHER;
		}
	}
	
	/**
	 * UI generations; getUIVersionByString collapses any 3.x to 3.0 and anything 5 or above to
	 * 5.0, while 2.0 and 2.3 must match the string exactly.
	 */
	public enum UIVersion {
		UIVERSION_20(UITYPE_20),
		UIVERSION_23(UITYPE_23),
		UIVERSION_30(UITYPE_30),
		UIVERSION_50(UITYPE_50),
		UIVERSION_OTHER(UITYPE_OTHER);
		
		final String mUIVersion;
		
		UIVersion(String uiVersion) {
			mUIVersion = uiVersion;
		}
		
		public String getUIVersion() {
			return mUIVersion;
		}
		
		public static UIVersion getUIVersionByString(String version) {
			// Null or unparsable input leaves 0 here, so no band applies and the raw string, which
			// cannot equal any of the numeric codes, ends in UIVERSION_OTHER.
			double dVersion = 0;
			try {
				dVersion = Double.valueOf(version);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Truncation picks the band: "3.5" gives 3 and becomes "3.0", "4.9" gives 4 and also
			// becomes "3.0", "6.1" gives 6 and becomes "5.0"; "2.3" gives 2, stays as is and
			// matches UIVERSION_23, while "2.1" matches nothing and yields UIVERSION_OTHER.
			int nVer = (int) dVersion;
			if (nVer >= UIVERSION_CODE_30 && nVer < UIVERSION_CODE_50) { // 3.0
				version = UITYPE_30;
			} else if (nVer >= UIVERSION_CODE_50) { // 5.0
				version = UITYPE_50;
			}

			UIVersion[] uiVersionArray = UIVersion.values();
			for (UIVersion uiVersion : uiVersionArray) {
				String sVersion = uiVersion.getUIVersion();
				if (sVersion.equals(version)) {
					return uiVersion;
				}
			}
			
			return UIVERSION_OTHER;
		}
	}

	/**
	 * 获取IEMI，读取不到时使用WIFI网卡Mac地址的MD5。
	 */
	public static String getIEMI(Context ctx) {
		// Every failure, including the explicit null checks, leaves as a RuntimeException wrapping
		// the cause, and the context check runs before the cache check, so a null context throws
		// even after an id is stored.
		try {
			if (ctx == null) {
				throw new NullPointerException(
						"getIEMI(Context context):The context is null");
			}

			if (DEVICE_ID != null)
				return DEVICE_ID;
			// 读取设备Id，对于Android设备来说，是IMEI。
			TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
			// Without the phone-state permission Android throws SecurityException here, which the
			// catch below wraps.
			DEVICE_ID = tm.getDeviceId();
			if (StringUtils.isBlank(DEVICE_ID)) {
				// 如果没有读取到Id，读取WIFI网卡的Mac地址。
				WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
				// The connection info is only checked for null; the MAC that is hashed comes from
				// SystemUtil.getMacAddress, not from wifiInfo.
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				if (wifiInfo == null) {
					throw new NullPointerException(
							"getIEMI(Context context):wifiManager.getConnectionInfo() ==> null");
				}

				String mac = SystemUtil.getMacAddress();
				if (StringUtils.isBlank(mac)) {
					throw new NullPointerException(
							"getIEMI(Context context):wifiInfo.getMacAddress() ==> null");
				}

				// The MD5 helper's output becomes the cached id that later calls return.
				DEVICE_ID = StringUtils.md5Helper(mac);
			}
		} catch (Throwable t) {
			throw new RuntimeException(t);
		}
		return DEVICE_ID;
	}

	/**
	 * 获得设备型号
	 */
	public static String getDeviceModel() {
		return android.os.Build.MODEL;
	}

	@SuppressWarnings("deprecation")
    public static String getResolution(Activity context) {
		// Metrics of the activity's default display in the current orientation, formatted as
		// width*height, for example "1920*1080".
		DisplayMetrics dm = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels + "*" + dm.heightPixels;
	}

	public static int[] getScreenSize(Activity context) {
		DisplayMetrics dm = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(dm);

		// Index 0 holds the width and index 1 the height, both in pixels.
		int[] ret = new int[2];
		ret[0] = dm.widthPixels;
		ret[1] = dm.heightPixels;

		return ret;
	}

	@SuppressWarnings("deprecation")
    public static String getDensity(Activity context) {
		DisplayMetrics dm = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// String concatenation turns the float density, for example 2.0, into "2.0".
		return dm.density + "";
	}

	public static float getScreenDensity(Activity context) {
		DisplayMetrics dm = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.density;
	}

	/**
	 * 获取合作方
	 */
	public static String getPartner() {
		return "";
	}

	/**
	 * 获取设备系列型号
	 */
	public static String getTerminalSeries() {
		String ret = "";

		// 海信版本
		if ("hisense".equalsIgnoreCase("letv")) { // 如果有则用之
			String str = getHisenseSeries();
			if (!StringUtils.isBlank(str)) {
				if (str.length() > 0 && str.contains(HISENSEPRODUCTSERIES)) {
					ret = str.substring(HISENSEPRODUCTSERIES.length() + 5, str
							.length() - 1);
				}

				if (!StringUtils.isBlank(ret))
					return ret;
			}
		}

		// 没有或者乐视系统则用此字段
		ret = Build.MODEL;
		// If MODEL is empty, the same static field is read again by reflection; any reflection
		// error leaves "-" as the model.
		if (TextUtils.isEmpty(ret)) {
			try {
				Build build = new Build();
				Class<Build> build_class = Build.class;
				Field field = build_class.getField("MODEL");
				String modelName = (String) field.get(build);
				ret = modelName;
			} catch (Exception e) {
				ret = "-";
			}
		}
    	// 忽略这些型号
        for (int i = 0, len = NEW_DEVICE_MODEL.length; i < len; i++) {
            // Only an exact, case-sensitive match against the list returns the model untouched and
            // skips the suffix logic below.
            if (ret.equals(NEW_DEVICE_MODEL[i])) {
                return ret;
            }
        }

		// 老平台需要大写
		DeviceType type = getDeviceType();
		// Adds a platform tag based on the cached device type; for example, model "ABC" on a C1
		// becomes "ABC_UI_2". GS39, recovery and S255U replace the model entirely, and types
		// without a branch, such as X60 or OTHER, keep the plain model.
		if (type == DeviceType.DEVICE_S50) {
		    ret += " S50";
		} else if (type == DeviceType.DEVICE_S40) { 
		    ret += " S40";
		} else if (type == DeviceType.DEVICE_MXYTV) {
		    ret += " MXYTV";
		} else if (type == DeviceType.DEVICE_C1) {
		    ret += "_UI_2";
		} else if (type == DeviceType.DEVICE_C1S) {
		    ret += "_C1S_UI_2";
	    } else if (type == DeviceType.DEVICE_NEWC1S) {
	    	ret += "_NEWC1S";
		} else if(type == DeviceType.DEVICE_C2){
		    ret += "_C2";
		} else if(type == DeviceType.DEVICE_MAX70){
			ret += "_MAX70";
		} else if(type == DeviceType.DEVICE_T1S){
			ret += "_T1S_UI20";
		} else if (type == DeviceType.DEVICE_S250F) {
		    ret += "_S250F";
		} else if (type == DeviceType.DEVICE_S240F) {
		    ret += "_S240F";
		} else if (type == DeviceType.DEVICE_GS39) {
		    ret = "gs39".toUpperCase();
		} else if (type == DeviceType.DEVICE_RECOVERY) {
		    ret = "0radixROM";
		} else if (type == DeviceType.DEVICE_S255U) {
		    ret = "s255u".toUpperCase();
		}

		return ret;
	}

    /**
     * True only when the variant property equals lower-case "3d" exactly; is3DPermitted uses it to
     * tell 3D S50 sets from plain ones.
     */
    private static boolean isS503D() {
        return SystemUtil.getSystemProperty(
                LETVPRODUCTVARIANT).equals(LOWERCASE3D);
    }

	private static String getHisenseSeries() {
		return SystemUtil.getSystemProperty(
				HISENSEPRODUCTSERIES);
	}

	/**
	 * The first call resolves and stores the type, and later calls return the stored value;
	 * nothing else in this class resets mDeviceType.
	 */
	public static DeviceType getDeviceType() {
	    if (mDeviceType == null) {
	        mDeviceType = getDeviceType(getDeviceTypeTextInternal());
	    }
        return mDeviceType;
    }

	/**
	 * Returns the raw, unnormalised platform string and queries the system on every call, unlike
	 * the cached getDeviceType.
	 */
	public static String getDeviceTypeText() {
		return getDeviceTypeTextInternal();
	}

	/**
	 * 判断当前平台类型
	 */
	private static String getDeviceTypeTextInternal() {
		// Whatever is left, possibly null or blank, goes back to the caller; getDeviceType(String)
		// maps blank values to DEVICE_OTHER.
		String type = null;

		// 3.0以上UI先通过接口返回type
		UIVersion uiVersion = getUIVersion();

		// Only UI 3.0 and 5.0 systems ask LetvManager; any Throwable from that call, linkage
		// errors included, is logged and type stays null.
		if (uiVersion == UIVersion.UIVERSION_30
				|| uiVersion == UIVersion.UIVERSION_50) {
			try {
				type = LetvManager.getLetvModel();
            } catch (Throwable e) {

				logger.e("LetvManager getLetvModel fucntion is not supported.");
            }
			// The log prints once per process, but the lookup itself repeats on every
			// getDeviceTypeText call.
			if (isLogType) {
				isLogType = false;
				logger.i("get from LetvManager, type:" + type);
			}
		}
		// 老平台以及LetvManager接口无结果，再通过系统命令返回
		if (StringUtils.equalsNull(type)) {
			// Fallback for older UIs, or when LetvManager gave nothing usable according to
			// StringUtils.equalsNull.
			type = SystemUtil.getSystemProperty(LETVPRODUCTNAME);
		}

		return type;
	}

	public static boolean isLetvBox() {
	    return DeviceType.isLetvBox(getDeviceType());
	}

	/**
	 * Ordered substring checks on the lower-cased text mean the earliest rule wins: "x60 s50" maps
	 * to X60. Family codes are folded together (s243f to s240f, u3 to u2, c1a or c1b to c1s, shm6
	 * to newc1s). Any other text must then equal a code exactly, ignoring case, so "c1s" gives C1S
	 * but "letv c1s" gives DEVICE_OTHER.
	 */
	private static DeviceType getDeviceType(String type) {
		// Blank or null input is answered here, because getDeviceTypeByString calls toLowerCase on
		// its argument.
		if (StringUtils.isBlank(type)) {
			strDeviceType = TYPE_OTHER;
			return DeviceType.DEVICE_OTHER;
		}

		if (type != null) {
			type = type.toLowerCase(Locale.getDefault());
			if (type.contains(TYPE_X60))
				type = TYPE_X60;
			else if (type.contains(TYPE_S50))
				type = TYPE_S50;
			else if (type.contains(TYPE_S40))
				type = TYPE_S40;
			else if (type.contains(TYPE_S243F))
			    type = TYPE_S240F;
			else if (type.contains(TYPE_U3))
			    type = TYPE_U2;
			else if (type.contains(TYPE_MAX70))
			    type = TYPE_MAX70;
			else if(type.contains(TYPE_C1A) || type.contains(TYPE_C1B)){
				type = TYPE_C1S;
			} else if (type.contains(TYPE_SHM6)) {// newC1S
				type = TYPE_NEWC1S;
			}
		}

		if (isLogInnerType) {
			isLogInnerType = false;
			logger.i("get from system command, type:" + type);
		}

		return DeviceType.getDeviceTypeByString(type);
	}

	/**
	 * 是否允许动画
	 * 
	 * @return S40、S50、S240F、S250F、S250U及其它设备返回false
	 */
	public static boolean isAnimationPermitted() {
		// Only the device type is checked, not the UI version, so an unrecognised model running UI
		// 5.0 still has animation refused.
		boolean isPermitted = true;
		DeviceType type = getDeviceType();

		if (   type == DeviceType.DEVICE_S40 || type == DeviceType.DEVICE_S50 
			|| type == DeviceType.DEVICE_S240F  || type == DeviceType.DEVICE_S250F 
			|| type == DeviceType.DEVICE_S250U
			|| type == DeviceType.DEVICE_OTHER)
		{
			isPermitted = false;
		}

		return isPermitted;
	}
	
	/**
	 * 是否允许背景直播，只有x60和max70允许
	 */
	public static boolean isBackgroundLivePermitted() 
	{
		boolean isPermitted = true;
		DeviceType type = getDeviceType();
		if (type != DeviceType.DEVICE_X60
		 && type != DeviceType.DEVICE_MAX70
		 )
		{
			isPermitted = false;
		}

		return isPermitted;
	}

	/**
	 * 是否允许3D
	 * 
	 * @return S40、S240F、MXYTV及非3D的S50返回false；3.0以上UI由LetvManager接口决定
	 */
	public static boolean is3DPermitted() {
		// Works in two stages: a device rule runs first, then on UI 3.0 or 5.0 the LetvManager
		// dimensions answer replaces it entirely. For example, an S40 on UI 5.0 that reports "3D"
		// is permitted, while any device on those UIs reporting "3d" or nothing is refused,
		// because the comparison is case-sensitive.
		boolean isPermitted = true;
		String type3d = "";
		DeviceType type = getDeviceType();
		boolean isS503D = isS503D();

		if (type == DeviceType.DEVICE_S40 || type == DeviceType.DEVICE_S240F
				|| type == DeviceType.DEVICE_MXYTV
				|| (!isS503D && type == DeviceType.DEVICE_S50)) {
			isPermitted = false;
		} else {
			if (isOtherDevice()) {
				isPermitted = true;
			}
		}
		UIVersion uiVersion = getUIVersion();
		if (uiVersion == UIVersion.UIVERSION_30
				|| uiVersion == UIVersion.UIVERSION_50) {
			try {
				type3d = LetvManager.getLetvDimensions();
			} catch (Throwable e) {
				logger.e("LetvManager getLetvDimensions fucntion is not supported.");
			}

			if (isLogType3d) {
				isLogType3d = false;
				logger.i("get from LetvManager, type3d:" + type3d);
			}
			// An answer that StringUtils.equalsNull treats as empty counts as no 3D support.
			isPermitted = StringUtils.equalsNull(type3d) ? false : type3d
					.equals(UPPERCASE3D);

		}

		return isPermitted;
	}

	/**
	 * 是否Dolby
	 */
	public static boolean isDolbyPermitted() {
		// Dolby is refused only when both device type and UI version are unknown; a known UI on an
		// unrecognised model still passes.
		boolean isPermitted = true;
		if (isOtherDevice()) { // 其它设备不支持dolby
			isPermitted = false;
		}
		return isPermitted;
	}

	/**
	 * 判断是否为乐视遥控器
	 */
	public static boolean isLetvKeyCode(int keyCode) {
		// Either Letv code qualifies, whatever the device type.
		return (keyCode == KEYCODE_LETV_234 || keyCode == KEYCODE_LETV_4415);
	}

	/**
	 * 判断是否为当前机型的列表键
	 */
	public static boolean isListKeyCode(int keyCode) {
		// Each family has its own list key: 224 on X60, MAX70 and the C-series boxes, 225 on S50,
		// S40 and MXYTV, and 257 on S250F and S250U. T1S, U2, G1, OTHER and the remaining types
		// have no list key and always get false.
		boolean isListKeyCode = false;
		DeviceType type = getDeviceType();

		// getDeviceType returns DEVICE_OTHER rather than null when the type is unknown, so
		// switching on it cannot throw.
		switch (type) {
		case DEVICE_X60:
		case DEVICE_MAX70:
			if (keyCode == KEYCODE_LIST_224)
				isListKeyCode = true;
			break;

		case DEVICE_S50:
		case DEVICE_S40:
		case DEVICE_MXYTV:
			if (keyCode == KEYCODE_LIST_225)
				isListKeyCode = true;
			break;

		case DEVICE_S250F:
		case DEVICE_S250U:
			if (keyCode == KEYCODE_LIST_257) {
				isListKeyCode = true;
			}
			break;

		case DEVICE_NEWC1S:
		case DEVICE_C2:
		case DEVICE_C1S:
		case DEVICE_C1:
			if (keyCode == KEYCODE_LIST_224)
				isListKeyCode = true;
			break;

		default:
			break;
		}

		return isListKeyCode;
	}

	/**
	 * 手势按键左
	 */
	public static boolean isGestureLeftKeyCode(int keyCode) {
		// Gesture keys count only on recognised devices, and either code of the pair matches.
		return (!isOtherDevice() && (keyCode == KEYCODE_GESTURE_LEFT_228 || keyCode == KEYCODE_GESTURE_LEFT_4407));
	}

	/**
	 * 手势按键右
	 */
	public static boolean isGestureRightKeyCode(int keyCode) {
		// Mirrors the left-gesture check, using the right-gesture pair.
		return (!isOtherDevice() && (keyCode == KEYCODE_GESTURE_RIGHT_229 || keyCode == KEYCODE_GESTURE_RIGHT_4408));
	}

	/**
	 * UI版本和机型均为other时返回true
	 */
	public static boolean isOtherUI() {
		// Uses the same condition as isOtherDevice, plus a one-time log of both values on the
		// first call.
		boolean result = false;
		if (isLogUIVersion) {
			isLogUIVersion = false;
			logger.i("uiversion = " + getUIVersion() + "   deviceType = "
					+ getDeviceType());

		}

		if (getUIVersion() == UIVersion.UIVERSION_OTHER
				&& getDeviceType() == DeviceType.DEVICE_OTHER) {
			result = true;
		}

		return result;
	}

	/**
	 * 机型和UI版本均为other时为其它设备
	 */
	public static boolean isOtherDevice() {
		// Both parts are needed: a known model on an unknown UI, or an unrecognised model on UI
		// 2.0, is not treated as other.
		return getDeviceType() == DeviceType.DEVICE_OTHER && getUIVersion() == UIVersion.UIVERSION_OTHER;
	}

	/**
	 * Box set for the buffering policy; unlike isLetvBox, it leaves out C2 and T1S.
	 */
	public static boolean isBufferPolicyForBox() {
		DeviceType type = getDeviceType();
		return type == DeviceType.DEVICE_C1 || type == DeviceType.DEVICE_C1S
				|| type == DeviceType.DEVICE_NEWC1S || type == DeviceType.DEVICE_U2
				|| type == DeviceType.DEVICE_G1;
	}

	/**
	 * 其它设备或盒子使用的播放缓冲策略
	 */
	public static boolean isUsedOtherDevicesBufferPolicy() {
		// True for unknown devices and for the C1, C1S, new C1S, U2 and G1 boxes.
		return isOtherDevice() || isBufferPolicyForBox();
	}

	public static boolean isDevicesSupportHardAccelerater() {
		return true;
	}

	/**
	 * 是否为letv 4k
	 */
	public static boolean isLetv4K() {
		boolean is4KSupported;
		try {
			// Uses the platform answer when available; if the call throws, only S250U counts as
			// 4K.
			is4KSupported = com.android.letvmanager.LetvManager.isLetv4K();
        } catch (Throwable e) {

			logger.e("LetvManager isLetv4K fucntion is not supported.");
			is4KSupported = getDeviceType() == DeviceType.DEVICE_S250U;
		}

		return is4KSupported;
	}

	/**
	 * 获取UI版本
	 */
	public static UIVersion getUIVersion() {
		// Not cached: the property is read and parsed again on each call, and every check built on
		// getUIVersion repeats that work.
		return UIVersion.getUIVersionByString(SystemUtil.getSystemProperty(
				LETVUIVERSION));
	}

	public static boolean isUI30orHigher() {
		UIVersion uiVersion = getUIVersion();
		return uiVersion == UIVersion.UIVERSION_30
				|| uiVersion == UIVersion.UIVERSION_50;
	}

	/**
	 * 是否支持音量控制
	 * 
	 * @return ： false : 不支持 true : 支持
	 */
	public static boolean isAudioCtrlPermitted() {
		boolean retVal = false;
		DeviceType type = getDeviceType();

		if (type == DeviceType.DEVICE_C1 || type == DeviceType.DEVICE_C1S 
		 || type == DeviceType.DEVICE_NEWC1S || type == DeviceType.DEVICE_C2
		 || type == DeviceType.DEVICE_T1S || type == DeviceType.DEVICE_G1
		 || type == DeviceType.DEVICE_U2 )
		{
			retVal = true;
		}

		return retVal;
	}

	/**
	 * 是否支持Utp升级
	 */
	public static boolean isAppUtpPermitted() {
		return true;
	}

	/**
	 * 获取DeviceKey
	 */
	public static String getDeviceKey() {
		String deviceKey = null;

		try {
			// Any Throwable is swallowed, so callers get null both when the call fails and when no
			// key exists; the log records only whether the key is blank or present, never the key
			// itself.
			deviceKey = LetvManager.getLetvDeviceKey();
			logger.d("getDeviceKey: deviceKey is " + (StringUtils.isBlank(deviceKey) ? "blank" : "present"));
		} catch (Throwable e) {
		}

		return deviceKey;
	}

	/**
	 * 当前设备是否支持设备绑定
	 */
	public static boolean isSupportDeviceBind() {
		// Device binding needs a recognised platform and a non-blank key, and the key is fetched
		// again on each call.
		return !isOtherDevice() && !StringUtils.isBlank(getDeviceKey());
	}

	/**
	 * 是否支持第一次播放video seek
	 */
	public static boolean isSupportFirstSeek() {
		// Computed once: true only for X60 or MAX70 running UI 3.0 or 5.0 at the time of the first
		// call, and that Boolean is then kept.
		if (mIsSupportFirstSeek == null) {
			DeviceType type = getDeviceType();
			boolean isDeviceSelected = type == DeviceType.DEVICE_X60
					|| type == DeviceType.DEVICE_MAX70;
			UIVersion uiVersion = getUIVersion();
			mIsSupportFirstSeek = ((uiVersion == UIVersion.UIVERSION_30 || uiVersion == UIVersion.UIVERSION_50) && isDeviceSelected);
		}
		return mIsSupportFirstSeek;
	}

	/**
	 * 是否支持预加载
	 */
	public static boolean isSupportPreBuffering() {
		// Refused only on S40 and S50; every other type, DEVICE_OTHER included, gets
		// pre-buffering, and the answer is cached after the first call.
		if (mIsSupportPreBuffering == null) {
			DeviceType deviceType = getDeviceType();
			mIsSupportPreBuffering = !(deviceType == DeviceType.DEVICE_S40 || deviceType == DeviceType.DEVICE_S50);
		}
		return mIsSupportPreBuffering;
	}

	public static String getUIType() {
		String uiType = "";
		try {
			// Returns "" when the call throws, otherwise whatever LetvManager reports; the result
			// is logged on every call.
			uiType = LetvManager.getLetvUiType();
		} catch (Throwable e) {
			logger.e("LetvManager getLetvUiType fucntion is not supported.");
		}
		logger.i("get from LetvManager, uiType:" + uiType);
		return uiType;
	}

}
