/*
 * Uploads a zipped log file for one feedback id as a multipart POST on a background thread, then
 * passes the server's "code" field to a callback. doInBackground signs the request with the ts,
 * random and sign headers from FeedbackRequestHeader and builds the whole body in memory from
 * zipFile. It returns the response text, "uploadfaild" for a non-200 status, or null after an
 * exception. onPostExecute then deletes the zip, parses that text as JSON and hands the code, or
 * null, to FeedCallBack on the UI thread.
 */
package com.letv.component.feedback.request;

import android.os.AsyncTask;
import android.util.Log;

import com.letv.component.feedback.bean.FeedbackRequestHeader;
import com.letv.component.feedback.mgr.FeedCallBack;
import com.letv.component.feedback.utils.LetvHttpConstant;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class LetvUpLogTaskHttpPost extends AsyncTask<String, Integer, String> {

	private static final String TAG = "LetvUpLogTask";
	/**
	 * Zip to send; buildMultipartBody reads it, and the task tries to delete it once it ends.
	 */
	private File zipFile;
	private FeedCallBack feedCallBack;
	private String fbid;
	/**
	 * Holds the parsed "code" value; only onPostExecute writes it.
	 */
	private String reString;

	public LetvUpLogTaskHttpPost(File zipFile, FeedCallBack callBack, String fbid) {
		this.zipFile = zipFile;
		this.fbid = fbid;
		this.feedCallBack = callBack;
	}


	@Override
	protected String doInBackground(String... params) {
		String result = null;
		String fileName = "logFile.zip";
		String url = "http://api.feedback.platform.example/fb/logUpload?fbid=%s";
		URI uri = null;
		try {
			// fbid goes into the query string through String.format, so a null fbid becomes the
			// text "null".
			uri = new URI(String.format(url, fbid));
			DefaultHttpClient client = new DefaultHttpClient();
			HttpPost post = new HttpPost(uri);
			FeedbackRequestHeader header = new FeedbackRequestHeader();
			// initParam must run before the getters so that ts, random and sign are filled in for
			// this request.
			header.initParam();
			post.addHeader("ts", header.getTs());
			post.addHeader("random", header.getRandom());
			post.addHeader("sign", header.getSign());
			// This boundary must match the MP_BOUNDARY and END_MP_BOUNDARY markers that
			// buildMultipartBody writes into the body.
			post.addHeader("Content-Type", LetvHttpConstant.MULTIPART_FORM_DATA + "; boundary=" + LetvHttpConstant.BOUNDARY);
			// The whole file is loaded into a byte array, so memory use grows with the zip size;
			// LetvZipFileTask starts this task only for archives under 20 MiB.
			post.setEntity(new ByteArrayEntity(buildMultipartBody(fileName)));
			HttpResponse response;

			try {
				response = client.execute(post);
				// Only status 200 returns the body text; the "uploadfaild" marker is not JSON, so
				// it ends as a null code in onPostExecute.
				if (response.getStatusLine().getStatusCode() == 200) {
					result = EntityUtils.toString(response.getEntity());
				} else {
					result = "uploadfaild";
				}
				client.getConnectionManager().shutdown();
				return result;
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (URISyntaxException e1) {
			e1.printStackTrace();
		}
		// Reached only after an exception, with result still null.
		if (zipFile != null) {
			zipFile.delete();
		}
		return result;
	}

	/**
	 * multipart/form-data body holding the zip file as the "file" part.
	 */
	private byte[] buildMultipartBody(String fileName) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Part header: opening boundary, form field "file", the given file name and the zip
		// content type, then the blank line that separates headers from data.
		body.write((LetvHttpConstant.MP_BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
				+ fileName + "\"\r\nContent-Type: application/zip\r\n\r\n").getBytes("UTF-8"));
		FileInputStream in = new FileInputStream(zipFile);
		byte[] buf = new byte[8192];
		int len;
		// Copies the file in 8 KB chunks until read returns -1 at end of file.
		while ((len = in.read(buf)) != -1) {
			body.write(buf, 0, len);
		}
		in.close();
		// The CRLF ends the file data before the closing boundary, whose trailing -- marks the
		// last part.
		body.write(("\r\n" + LetvHttpConstant.END_MP_BOUNDARY + "\r\n").getBytes("UTF-8"));
		return body.toByteArray();
	}

	@Override
	protected void onPostExecute(String result) {
		Log.i(TAG, "result=" + result);
		// Deletion is attempted on every outcome, so an upload attempt never leaves the zip behind
		// on purpose.
		if (zipFile != null) {
			zipFile.delete();
		}
		try {
			// A null or non-JSON result leaves reString null, and the callback gets null once.
			JSONObject json = new JSONObject(result);
			reString = json.getString("code");
		} catch (JSONException e) {
			reString = null;
		} catch (NullPointerException e) {
			reString = null;
		}
		if (feedCallBack != null) {
			feedCallBack.response(reString);
		}
	}

}
