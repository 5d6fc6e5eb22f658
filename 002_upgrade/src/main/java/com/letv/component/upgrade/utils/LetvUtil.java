/*
 * Static helpers for the upgrade component: date text, file MD5 checks, network and device facts,
 * and APK installation. Several of them forward to the feedback and core utilities.
 */
package com.letv.component.upgrade.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.letv.component.upgrade.bean.UpgradeInfo;
import com.letv.component.upgrade.core.upgrade.UpgradeCallBack;
import com.letv.component.upgrade.core.upgrade.UpgradeSilenceCallBack;
import com.letv.component.utils.DebugLog;
import com.letv.core.MD5Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

/**
 * 升级组件使用的设备、网络、文件工具
 */
public class LetvUtil {
	private static final String TAG = "LetvUtil";

	public static String unixTimeToDate(long time) {
		// time is in milliseconds since the epoch, formatted in the default time zone. Each call
		// creates a new SimpleDateFormat, so the non-thread-safe formatter is never shared.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(time));
	}

	/**
	 * 文件的MD5与md5一致(不区分大小写)
	 */
	public static boolean checkFileIsIntegrated(String md5, File file) {
		// An empty md5, a null file or a non-regular file gives false before any reading; read
		// errors give false too.
		if (TextUtils.isEmpty(md5) || file == null || !file.isFile()) {
			return false;
		}
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			FileInputStream in = new FileInputStream(file);
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) != -1) {
				digest.update(buf, 0, len);
			}
			in.close();
			// The digest is converted to hex and compared ignoring case.
			return md5.equalsIgnoreCase(MD5Util.toHex(digest.digest()));
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean isConnect(Context context) {
		return com.letv.core.SystemUtil.isNetworkAvailable(context);
	}

	public static boolean isWifi(Context context) {
		return com.letv.component.feedback.utils.NetWorkTypeUtils.isWifi(context);
	}

	/**
	 * 网络类型：wifi、mobile，无网络为none
	 */
	public static String getNetType(Context context) {
		if (!isConnect(context)) {
			return "none";
		}
		// Only wifi counts as wifi; any other connected type is reported as mobile.
		return isWifi(context) ? "wifi" : "mobile";
	}

	/**
	 * 设为所有人可读，供安装程序读取
	 */
	public static void changeFileMode(String path) {
		// ownerOnly false makes the file readable by every user, not only by this app.
		new File(path).setReadable(true, false);
	}

	public static URLConnection initConnection(URL url, Context context) throws IOException {
		return url.openConnection();
	}

	/**
	 * null或空串转为"-"
	 */
	public static String getDataEmpty(String data) {
		return TextUtils.isEmpty(data) ? "-" : data;
	}

	public static String getDeviceID(Context context) {
		return com.letv.component.feedback.datautils.LetvUtil.generateDeviceId(context);
	}

	public static String getLocalIpAddress(Context context) {
		try {
			// Returns the first non-loopback IPv4 address in interface enumeration order and skips
			// IPv6. It returns "" when no address qualifies or the lookup fails.
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
						return address.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			DebugLog.log(TAG, e);
		}
		return "";
	}

	public static String getMacAddress(Context context) {
		return com.letv.component.feedback.datautils.LetvUtil.getMacAddress(context);
	}

	public static String getDeviceName() {
		return com.letv.component.feedback.datautils.LetvUtil.getDeviceName();
	}

	public static String getOSVersionName() {
		return com.letv.component.feedback.datautils.LetvUtil.getOSVersionName();
	}

	public static String getResolution(Context context) {
		return com.letv.component.feedback.datautils.LetvUtil.getResolution(context);
	}

	public static String getClientVersionName(Context context) {
		try {
			// Any lookup failure yields "".
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * 静默安装(需要root)成功后更新通知并回调setUpgradeType(1, 200)；否则打开系统安装界面
	 */
	public static void installApk(final Context context, final String apkPath, int isSilentInstall, final UpgradeCallBack callBack,
			final UpgradeSilenceCallBack silenceCallBack) {
		// hasRoot itself runs su and waits on the calling thread before the branch is chosen.
		if (isSilentInstall == UpgradeInfo.SILENT_INSTALL && RootUtil.hasRoot(context)) {
			// A separate thread keeps the blocking su and pm calls off the caller. The callbacks
			// run on that thread, and only after pm exits with 0, so a failed install reports
			// nothing.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// -r reinstalls over the package already present.
						Process process = Runtime.getRuntime().exec(new String[] { "su", "-c", "pm install -r " + apkPath });
						if (process.waitFor() == 0) {
							if (silenceCallBack != null) {
								silenceCallBack.updateNotification();
							}
							if (callBack != null) {
								callBack.setUpgradeType(1, 200);
							}
						}
					} catch (Exception e) {
						DebugLog.log(TAG, e);
					}
				}
			}).start();
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// NEW_TASK lets a context that is not an Activity start the installer.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
		context.startActivity(intent);
	}
}
