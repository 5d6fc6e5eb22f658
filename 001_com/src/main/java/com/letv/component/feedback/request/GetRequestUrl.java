/*
 * Collects app, user and device details, posts them through HttpFeedbackRequest, and turns the
 * parsed reply into AlarmManager alarms that start the FeedbackCmd service. startFeedback stores
 * the fields in the shared singleton. The request's callback parses the reply and copies its end
 * time, period, code and id into static fields. For upType "1" it schedules a repeating upload,
 * one alarm per command and a close alarm. initCmd, StopFeedback and updataEndtime act on that
 * same state later and need the response handler to have fetched alarmManager and created the
 * intent lists. Alarms are told apart by PendingIntent request code: 0 for close, 1 for the
 * periodic upload, and 2 upward for commands.
 */
package com.letv.component.feedback.request;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.letv.component.feedback.Constants;
import com.letv.component.feedback.bean.Cmdinfo;
import com.letv.component.feedback.bean.Order;
import com.letv.component.feedback.cmd.FeedbackCmd;
import com.letv.component.feedback.datautils.CpuInfoUtil;
import com.letv.component.feedback.datautils.LetvUtil;
import com.letv.component.feedback.datautils.MemoryInfoUtil;
import com.letv.component.feedback.datautils.getResultCallback;
import com.letv.component.feedback.mgr.FeedCallBack;
import com.letv.component.feedback.parser.LetvFeedbackParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * @description 此类主要是用来获取初始化指令
 */
public class GetRequestUrl {
	private static final String TAG = "GetRequestUrl";
	/**
	 * Request fields start empty; because the instance is shared, a field keeps its earlier value
	 * when startFeedback receives null for it.
	 */
	private String uptype = "";
	private String appid = "";
	private String fbtype = "";
	private String fbcontent = "";
	private String contactman = "";
	private String contactway = "";
	private String fbExtContent = "";
	private String clienttime = "";
	private String devosversion = "";
	private String devid = "";
	private String devvendor = "";
	private String devmodel = "";
	private String devmac = "";
	private String devWiredMac = "";
	private String devCpu = "";
	private String devRam = "";
	private String devRom = "";
	private String devSdcard = "";
	private String resolution = "";
	private String snNo = "";
	private String imeiNo = "";
	private String netType = "";
	private String gpsInfo = "";
	private String appVersion = "";
	private String romVersion = "";
	private String sdkVersion = "";
	private String userId = "";
	private String userName = "";
	private String userLogin = "";
	private String userLevel = "";
	private String busId1 = "";
	private String busId2 = "";
	private String busId3 = "";
	private String busId4 = "";
	private String busId5 = "";
	private String busName1 = "";
	private String busName2 = "";
	private String busName3 = "";
	private String busName4 = "";
	private String busName5 = "";
	/**
	 * Next request code for a command PendingIntent; starting at 2 keeps command intents off codes
	 * 0 and 1, and incrementing per command gives each its own alarm.
	 */
	public static int pendingIntentNum = 2;
	private SimpleDateFormat sDateFormat;
	private static GetRequestUrl instance;
	/**
	 * Copied from the latest parsed reply; endTime is added to currentTime as a millisecond
	 * offset, and upPeriod is in seconds, multiplied by 1000 when scheduling.
	 */
	public static String fbCode;
	private List<Order.Tag> cmdAry;
	public static Long fbId;
	public static int upPeriod;
	public static Long endTime;

	private AlarmManager alarmManager; 
	/**
	 * Wall-clock time when the last reply was parsed; every close alarm fires at currentTime +
	 * endTime.
	 */
	private long currentTime;
	private FeedCallBack feedCallBack; 
	/**
	 * Command alarms added by initCmd and cancelled by StopFeedback; both lists are created only
	 * in the upType "1" reply branch.
	 */
	private static List<PendingIntent> mIntents;
	/**
	 * Holds the periodic upload intent registered by startUpload(0, 0) so updataEndtime can cancel
	 * it.
	 */
	private static List<PendingIntent> endIntents;
	/**
	 * Set to 1 when a reply holds a command of cmdType 1; reset to 0 on each upType "1" reply.
	 */
	public static int uploadLog = 0;
	private Context mContext;

	/**
	 * Synchronized so concurrent first calls cannot create two instances.
	 */
	public synchronized static GetRequestUrl getInstance() {
		if (instance == null) {
			instance = new GetRequestUrl();
		}
		return instance;
	}

    public void startFeedback(String upType, String appID, String mfbtype,
			String appversion, String romversion, String userid,
			String username, String userlogin, String userlevel, String busid1,
			String busid2, String busid3, String busid4, String busid5,
			String busname1, String busname2, String busname3, String busname4,
			String busname5, String mfbcontent, String mcontactman,
			String mcontactway, String mfbExtContent, String nettype,
			String gpsinfo, Context context) {
    	// Passes no file path and no callback, so no file task runs after the reply and the stored
    	// callback stays as it was.
    	startFeedback(upType, appID, mfbtype, appversion, romversion, userid, username, 
    			 userlogin, userlevel, busid1, busid2, busid3, busid4, busid5,
    			 busname1, busname2, busname3, busname4, busname5, mfbcontent,
    			 mcontactman, mcontactway, mfbExtContent, nettype, gpsinfo, null, null, context);
		
	}
	@SuppressLint("SimpleDateFormat")
	public void startFeedback(String upType, String appID, String mfbtype,
			String appversion, String romversion, String userid,
			String username, String userlogin, String userlevel, String busid1,
			String busid2, String busid3, String busid4, String busid5,
			String busname1, String busname2, String busname3, String busname4,
			String busname5, String mfbcontent, String mcontactman,
			String mcontactway, String mfbExtContent, String nettype,
			String gpsinfo, String filepath, FeedCallBack feedcallBack,
			Context context) {

		// uptype is the only argument stored even when null; the response handler branches on it.
		this.uptype = upType;
		if (appID != null) {
			this.appid = appID;
		}
		if (appversion != null) {
			this.appVersion = appversion;
		}
		if (romversion != null) {
			this.romVersion = romversion;
		}
		if (userid != null) {
			this.userId = userid;
		}
		if (username != null) {
			this.userName = username;
		}
		if (userlogin != null) {
			this.userLogin = userlogin;
		}
		if (userlevel != null) {
			this.userLevel = userlevel;
		}
		if (busid1 != null) {
			this.busId1 = busid1;
		}
		if (busid2 != null) {
			this.busId2 = busid2;
		}
		if (busid3 != null) {
			this.busId3 = busid3;
		}
		if (busid4 != null) {
			this.busId4 = busid4;
		}
		if (busid5 != null) {
			this.busId5 = busid5;
		}
		if (busname1 != null) {
			this.busName1 = busname1;
		}
		if (busname2 != null) {
			this.busName2 = busname2;
		}
		if (busname3 != null) {
			this.busName3 = busname3;
		}
		if (busname4 != null) {
			this.busName4 = busname4;
		}
		if (busname5 != null) {
			this.busName5 = busname5;
		}
		this.sdkVersion = "1.0";
		sDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		this.clienttime = sDateFormat.format(new Date());
		this.devosversion = LetvUtil.getOSVersionName();
		this.devid = LetvUtil.generateDeviceId(context);
		this.devvendor = LetvUtil.getBrandName();
		this.devmodel = LetvUtil.getDeviceName();
		this.devmac = LetvUtil.getMacAddress(context);
		this.devWiredMac = LetvUtil.getEthMAC();
		this.mContext = context;
		if (mfbtype != null) {
			this.fbtype = mfbtype;
		}
		if (mfbcontent != null) {
			this.fbcontent = mfbcontent;
		}
		if (mcontactman != null) {
			this.contactman = mcontactman;
		}
		if (mcontactway != null) {
			this.contactway = mcontactway;
		}
		if (mfbExtContent != null) {
			this.fbExtContent = mfbExtContent;
		}
		this.devCpu = CpuInfoUtil.getCpuInfo() + " NumCores:"
				+ CpuInfoUtil.getNumCores();
		this.devRam = MemoryInfoUtil.getMemTotal() / 1024L + "";
		// Integer division gives whole-number strings, e.g. 2147483648 / (1024 * 1024) yields
		// "2048".
		this.devRom = CpuInfoUtil.getTotalInternalMemorySize() / (1024L * 1024L)
				+ "";
		this.devSdcard = MemoryInfoUtil.getSDCardMemory() / (1024L * 1024L) + "";
		this.resolution = LetvUtil.getResolution(context);
		this.snNo = Build.SERIAL;
		this.imeiNo = LetvUtil.getIMEI(context);

		if (nettype != null) {
			this.netType = nettype;
		}
		// Unlike the other fields, a null gpsinfo resets to "" instead of keeping the earlier
		// value.
		if (gpsinfo == null) {
			this.gpsInfo = "";
		} else {
			this.gpsInfo = gpsinfo;
		}
		if (feedcallBack != null) {
			this.feedCallBack = feedcallBack;
		}

		Log.i(TAG, "uptype=" + uptype);
		Log.i(TAG, "appid=" + appid);
		Log.i(TAG, "appversion=" + appversion);
		Log.i(TAG, "fbtype=" + fbtype);
		Log.i(TAG, "fbcontent=" + fbcontent);
		Log.i(TAG, "contactman=" + contactman);
		Log.i(TAG, "contactway=" + contactway);
		Log.i(TAG, "fbExtContent=" + fbExtContent);
		Log.i(TAG, "clienttime=" + clienttime);
		Log.i(TAG, "devosversion=" + devosversion);
		Log.i(TAG, "devid=" + devid);
		Log.i(TAG, "devvendor=" + devvendor);
		Log.i(TAG, "devmodel=" + devmodel);
		Log.i(TAG, "devmac=" + devmac);
		Log.i(TAG, "devCpu=" + devCpu);
		Log.i(TAG, "devRam=" + devRam);
		Log.i(TAG, "devRom=" + devRom);
		Log.i(TAG, "devSdcard=" + devSdcard);
		Log.i(TAG, "fbExtContent=" + fbExtContent);
		Log.i(TAG, "devWiredMac=" + devWiredMac);
		Log.i(TAG, "resolution=" + resolution);
		Log.i(TAG, "snNo=" + snNo);
		Log.i(TAG, "imeiNo=" + imeiNo);
		Log.i(TAG, "netType=" + netType);
		Log.i(TAG, "gpsInfo=" + gpsInfo);

		// The callback runs after the request task finishes; response is null when the status was
		// not 200 or the request failed.
		HttpFeedbackRequest feedbackrequest = new HttpFeedbackRequest(
				new getResultCallback() {

					@Override
					public void response(String response) {
						Log.i(TAG, "res" + response);
						Cmdinfo cmded = null;
						try {
							cmded = new LetvFeedbackParser().parse(response);
							if (cmded == null) {
								Log.i(TAG, "Parserfiled");
								return;
							}
							Log.i(TAG, "ParserOK");
							// This timestamp is the base for every close alarm computed
							// afterwards, including those set later by initCmd.
							currentTime = System.currentTimeMillis();

							// alarmManager is fetched only here, so the methods that schedule or
							// cancel alarms work only after a reply has been handled.
							if (alarmManager == null) {
								alarmManager = (AlarmManager) mContext
										.getSystemService(Context.ALARM_SERVICE);
							}
							endTime = cmded.getEndTime();
							upPeriod = cmded.getUpPeriod();
							fbCode = cmded.getFbCode();
							fbId = cmded.getFbId();
							// Order matters: the lists must exist before startUpload adds to
							// endIntents and initCmd adds to mIntents, and endFeedback(1) then
							// sets the close alarm at currentTime + endTime.
							if (uptype != null && "1".equals(uptype)) {

								uploadLog = 0;
								if (FeedbackCmd.list != null) {
									FeedbackCmd.list.clear();
								}
								if (mIntents == null) {
									mIntents = new ArrayList<PendingIntent>();
								}
								if (endIntents == null) {
									endIntents = new ArrayList<PendingIntent>();
								}
								startUpload(0, 0);
								initCmd(cmded);
								endFeedback(1);

							} else if (uptype != null && "2".equals(uptype)) {
								// upType "2" schedules no alarms and only runs a file task for the
								// log directory, tagged with fbId and "1".
								new LetvZipFileTask(Constants.getLogDir(mContext), fbId.toString(), "1", null)
										.execute();
							}
							// Whatever the upType, a file path starts a second task tagged "2"
							// that receives the stored callback.
							if (filepath != null) {
								Log.i(TAG, "startUpLog" + filepath);
								new LetvZipFileTask(filepath, fbId.toString(),"2", feedCallBack).execute();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
		// Positional: HttpFeedbackRequest maps values[0] through values[39] to JSON keys by index,
		// so this array and that mapping must change together.
		feedbackrequest.execute(new String[] { uptype, appid, appVersion,
				fbtype, fbcontent, contactman, contactway, clienttime,
				devosversion, devid, devvendor, devmodel, devmac, devCpu,
				devRam, devRom, devSdcard, fbExtContent, devWiredMac,
				resolution, snNo, imeiNo, netType, gpsInfo, romVersion,
				sdkVersion, userId, userName, userLogin, userLevel, busId1,
				busId2, busId3, busId4, busId5, busName1, busName2, busName3,
				busName4, busName5});
	}

	/**
	 * Cancels each command alarm, walking from the end so removal does not shift unvisited
	 * indices; an exception logs and leaves the rest in the list.
	 */
	public void StopFeedback() {
		if (mIntents == null || mIntents.size() == 0) {
			return;
		}
		try {
			for (int i = mIntents.size() - 1; i >= 0; i--) {
				alarmManager.cancel(mIntents.get(i));
				Log.i("endfeedback", "cancelalarmManager" + i);
				mIntents.remove(i);
			}
			if (mIntents.size() != 0) {
				StopFeedback();
			}
		} catch (Exception e) {
			Log.i("endfeedback", "Exception e");
		}
	}

	/**
	 * Cancels and drops only the alarms in endIntents, which holds the periodic upload intent;
	 * command and close alarms stay scheduled.
	 */
	public void updataEndtime() {
		if (endIntents == null) {
			return;
		}
		try {
			for (int i = endIntents.size() - 1; i >= 0; i--) {
				alarmManager.cancel(endIntents.get(i));
				endIntents.remove(i);
			}
		} catch (Exception e) {
			Log.i("endfeedback", "Exception e2");
		}
	}

	/**
	 * @discription 此方法是用来取出指令数据集，然后进一步调用start或close命令
	 * @param cmdinfo
	 */
	public void initCmd(Cmdinfo cmdinfo) {
		if (cmdinfo == null) {
			return;
		}
		fbCode = cmdinfo.getFbCode();
		fbId = cmdinfo.getFbId();

		/** 上报周期变化时重新设置定时上传 */
		if (upPeriod != cmdinfo.getUpPeriod()) {
			upPeriod = cmdinfo.getUpPeriod();
			// startUpload(1, 0) reuses request code 1, so the new repeating alarm replaces the old
			// one; time 1 keeps it out of endIntents. From the response handler upPeriod was just
			// copied from the same Cmdinfo, so this branch acts on later Cmdinfo objects.
			startUpload(1, 0);
		}
		// A later end extends the close alarm. An earlier end closes at once if the old end has
		// passed; otherwise it reschedules. E.g. currentTime 1,000,000, old endTime 600,000, new
		// 300,000, now 1,200,000: 1,200,000 < 1,600,000, so the close alarm moves to 1,300,000.
		if (endTime != cmdinfo.getEndTime()) {
			if (cmdinfo.getEndTime() > endTime) {
				endTime = cmdinfo.getEndTime();
				endFeedback(1);
			} else if (cmdinfo.getEndTime() < endTime) {
				if (System.currentTimeMillis() > currentTime + endTime) {
					endFeedback(2);
				} else if (System.currentTimeMillis() < currentTime + endTime) {
					endTime = cmdinfo.getEndTime();
					endFeedback(1);
				}
			}
		}
		cmdAry = cmdinfo.getCmdAry();
		if (cmdAry == null || cmdAry.size() == 0) {
			return;
		}

		for (int i = 0; i < cmdAry.size(); i++) {
			/*
			 * 判断是否包含日志上传指令
			 */
			if (cmdAry.get(i).getCmdType() == 1) {
				uploadLog = 1;
			} else {
				// Every command type other than 1 becomes a service intent carrying its id,
				// upType, type and URL as extras.
				Intent intent = new Intent(mContext, FeedbackCmd.class);
				Bundle bundle = new Bundle();
				bundle.putLong("cmdId", cmdAry.get(i).getCmdId());
				bundle.putInt("upType", cmdAry.get(i).getUpType());
				bundle.putInt("cmdType", cmdAry.get(i).getCmdType());
				bundle.putString("cmdUrl", cmdAry.get(i).getCmdUrl());
				intent.putExtras(bundle);
				// A distinct request code per command keeps the PendingIntents from merging, since
				// extras alone do not make intents differ.
				PendingIntent pendingIntent = PendingIntent.getService(
						mContext, pendingIntentNum++, intent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				mIntents.add(pendingIntent);
				Log.i("endfeedback",
						"alarmManager" + " CmdType="
								+ cmdAry.get(i).getCmdType() + "Cmdid="
								+ cmdAry.get(i).getCmdId() + "upType="
								+ cmdAry.get(i).getUpType() + "cmdUrl="
								+ cmdAry.get(i).getCmdUrl()
								+ "pendingIntentNum=" + pendingIntentNum);
				// upType 1 fires once now and upType 2 repeats every upPeriod seconds from now (30
				// gives 30000 ms); any other upType is only kept in mIntents.
				if (cmdAry.get(i).getUpType() == 1) {
					alarmManager.set(AlarmManager.RTC_WAKEUP,
							System.currentTimeMillis(), pendingIntent);
				} else if (cmdAry.get(i).getUpType() == 2) {
					alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
							System.currentTimeMillis(), upPeriod * 1000,
							pendingIntent);
				}
			}
		}
	}

	/**
	 * @discription 此方法是用来使用AlarmManager工具来结束上传操作
	 * @param type
	 */
	private void endFeedback(int type) {
		Intent intent = new Intent(mContext, FeedbackCmd.class);
		intent.putExtra("close", "1");
		// Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent each call, so a
		// new set replaces the earlier close alarm.
		PendingIntent pendingIntent = PendingIntent.getService(mContext, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// Type 1 closes at currentTime + endTime and type 2 closes at once; any other value
		// schedules nothing.
		if (type == 1) {
			Log.i("endfeedback",
					"alarmManager2" + "endtime="
							+ (currentTime + endTime));

			alarmManager.set(AlarmManager.RTC_WAKEUP, currentTime + endTime,
					pendingIntent);
		} else if (type == 2) {
			alarmManager.set(AlarmManager.RTC_WAKEUP,
					System.currentTimeMillis(), pendingIntent);
		}
	}

	/**
	 * @discription 此方法是定时上传的操作
	 */
	private void startUpload(int time, int uptype) {
		Log.i("startUpload", "time=" + time + "uptype=" + uptype);
		Intent intent = new Intent(mContext, FeedbackCmd.class);
		intent.putExtra("cmdType", "0");
		PendingIntent pendingIntent = PendingIntent.getService(mContext, 1,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// The first periodic upload comes 10000 ms from now and then repeats every upPeriod * 1000
		// ms.
		long starttime = System.currentTimeMillis() + 10000L;
		Log.i("startUpload", "alarmManager1" + "Starttime=" + starttime + "period="+ upPeriod);
		// Only time 0 records the intent in endIntents, making it cancellable by updataEndtime.
		if (time == 0) {
			endIntents.add(pendingIntent);
		}
		// This parameter shadows the field: 0 sets the repeating upload and 1 fires one upload
		// immediately.
		if (uptype == 0) {
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, starttime,
					upPeriod * 1000, pendingIntent);
		} else if (uptype == 1) {
			alarmManager.set(AlarmManager.RTC_WAKEUP,
					System.currentTimeMillis(), pendingIntent);
		}
	}

}
