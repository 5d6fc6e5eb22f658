/*
 * Sends the feedback init request in the background and returns the reply text on the main thread.
 * doInBackground maps 40 positional strings onto named JSON keys and posts the JSON with ts,
 * random and sign headers from FeedbackRequestHeader. It reads the body only on status 200. On any
 * other status or an IO failure the result is null, and onPostExecute passes it, null or not, to
 * the constructor's callback.
 */
package com.letv.component.feedback.request;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.letv.component.feedback.bean.FeedbackRequestHeader;
import com.letv.component.feedback.datautils.getResultCallback;
import com.letv.component.feedback.utils.LetvHttpConstant;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class HttpFeedbackRequest extends AsyncTask<String, Integer, String> {
	 private String Tag = "HttpFeedbackRequest";
	 private getResultCallback getResultCallBack;
	

	/**
	 * The callback is invoked unconditionally in onPostExecute, so it must not be null.
	 */
	public HttpFeedbackRequest(getResultCallback getResultCallBack) {
		this.getResultCallBack = getResultCallBack;
	}

	@Override
	protected String doInBackground(String... values) {
		String result = null;
		HttpURLConnection urlConnection = null;
		OutputStream outStream = null;
		InputStream inStream =null;
		// A HashMap gives no fixed key order in the JSON, so the body can only be read by key
		// name.
		Map<String, String > bundle = new HashMap<String, String>();
		bundle.put("upType", values[0].toString());
		bundle.put("appId", values[1].toString());
		bundle.put("appVersion", values[2].toString());
		bundle.put("fbType", values[3].toString());
		bundle.put("fbContent", values[4].toString());
		bundle.put("contactMan", values[5].toString());
		bundle.put("contactWay", values[6].toString());
		bundle.put("clientTime", values[7].toString());
		bundle.put("devOsVersion", values[8].toString());
		bundle.put("devId", values[9].toString());
		bundle.put("devVendor", values[10].toString());
		bundle.put("devModel", values[11].toString());
		bundle.put("devMac", values[12].toString());
		bundle.put("devCpu", values[13].toString());
		bundle.put("devRam", values[14].toString());
		bundle.put("devRom", values[15].toString());
		bundle.put("devSdcard", values[16].toString());
		bundle.put("fbExtContent", values[17].toString());
		bundle.put("devWiredMac", values[18].toString());
		bundle.put("resolution", values[19].toString());
		bundle.put("snNo", values[20].toString());
		bundle.put("imeiNo", values[21].toString());
		bundle.put("netType", values[22].toString());
		bundle.put("gpsInfo", values[23].toString());
		bundle.put("romVersion", values[24].toString());
		bundle.put("sdkVersion", values[25].toString());
		bundle.put("userId", values[26].toString());
		bundle.put("userName", values[27].toString());
		bundle.put("userLogin", values[28].toString());
		bundle.put("userLevel", values[29].toString());
		bundle.put("busId1", values[30].toString());
		bundle.put("busId2", values[31].toString());
		bundle.put("busId3", values[32].toString());
		bundle.put("busId4", values[33].toString());
		bundle.put("busId5", values[34].toString());
		bundle.put("busName1", values[35].toString());
		bundle.put("busName2", values[36].toString());
		bundle.put("busName3", values[37].toString());
		bundle.put("busName4", values[38].toString());
		bundle.put("busName5", values[39].toString());
		Gson gson = new Gson();
		String body = gson.toJson(bundle);
		String urlString = "http://api.feedback.platform.example/fb/init";
		Log.i("GetRequestUrl","urlString="+urlString);
	    try {
			URL url = new URL(urlString);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setReadTimeout(LetvHttpConstant.READ_TIMEOUT);
			urlConnection.setConnectTimeout(LetvHttpConstant.CONNECT_TIMEOUT);
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			urlConnection.setUseCaches(false);
			urlConnection.setRequestMethod("POST");

			FeedbackRequestHeader feedbackheader = new FeedbackRequestHeader();
			feedbackheader.initParam(); // 此处必须调用，否则得不到头部的时间戳等字段
			urlConnection.addRequestProperty("ts", feedbackheader.getTs());
			urlConnection
					.addRequestProperty("random", feedbackheader.getRandom());
			urlConnection.addRequestProperty("sign", feedbackheader.getSign());
			urlConnection.setRequestProperty("Charset", "utf-8");
			urlConnection.setRequestProperty("connection", "keep-alive");
			// getOutputStream opens the connection, so the body is written before connect() and
			// before the status is read.
			outStream = urlConnection.getOutputStream();
	        outStream.write(body.getBytes("utf-8"));
			urlConnection.connect();
			int res = urlConnection.getResponseCode();
		    // Only exactly 200 is read; any other status, including other 2xx codes, leaves result
		    // null.
		    if (res == 200) {
		    	Log.i("GetRequestUrl", "request success");
				StringBuffer sb = new StringBuffer();
				inStream = urlConnection.getInputStream();
				int ss;
				// Each byte (0 to 255) becomes one char, so the text is not yet decoded.
				while ((ss = inStream.read()) != -1) {
					sb.append((char) ss);
				}
				result = sb.toString();
				// Re-encoding as ISO-8859-1 turns each char back into its byte, which then decode
				// as UTF-8; e.g. bytes E4 B8 AD become three chars and end as one character.
				result = new String(result.getBytes("iso8859-1"), "utf-8");
				inStream.close();
			}else{
				Log.i("GetRequestUrl", "request faild");
			}
			
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			if(outStream != null){
				try {
					outStream.close();
				} catch (IOException e) {
				}
			}
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
	    return result;
	 }

	@Override
	protected void onPostExecute(String result) {
		// Runs on the main thread: the callback gets the result first, then it is logged.
		getResultCallBack.response(result);
		Log.i(Tag,"urlresult="+result);
		super.onPostExecute(result);
	}

}
