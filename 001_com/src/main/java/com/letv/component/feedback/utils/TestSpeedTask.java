/*
 * Measures download speed by reading a little over 512 KB from a URL with GET and reporting the
 * rate in bytes per millisecond to a TestSpeedListener. onPreExecute signals the start, and
 * doInBackground reads the stream byte by byte, updating speed as it goes. onPostExecute then
 * reports either the error or the result string, passing the caller's param value back unchanged.
 */
package com.letv.component.feedback.utils;

import android.os.AsyncTask;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class TestSpeedTask extends AsyncTask<Void, Long, String> {

    private TestSpeedListener listener = null;
    private String strUrl = null;
    private Throwable error;
    /**
     * Value given to the constructor and returned unchanged in onFinish; the measurement does not
     * use it.
     */
    private Long param;
    /**
     * Last computed rate in bytes per millisecond; it stays 0 if no byte is read or all reads
     * finish within the same millisecond.
     */
    long speed = 0;

    public TestSpeedTask(String url) {
        this.strUrl = url;
    }

    public TestSpeedTask(TestSpeedListener listener, String url, Long speed) {
        this.strUrl = url;
        this.listener = listener;
        this.param = speed;
    }

    @Override
    protected void onPreExecute() {
        if (listener != null) {
            listener.onTestSpeedStart();
        }
    }

    @Override
    protected String doInBackground(Void... param) {
        long finishedBytes = 0L;
        final int MAX_TEST_BYTES = 512 * 1024;
        long allTime = 0L;
        HttpURLConnection conn = null;
        try {
            URL url = new URL(strUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.connect();
            if (conn.getResponseCode() == 200) {
                InputStream is = conn.getInputStream();
                long start = System.currentTimeMillis();
                // One byte is read per call and the rate is recomputed after each byte, so speed
                // reflects the moment of the last byte read.
                while (is.read() != -1) {
                    finishedBytes++ ;
                    allTime = System.currentTimeMillis() - start;
                    if (allTime == 0) {
                        speed = 0;
                    } else {
                        // Integer division: 300000 bytes after 600 ms gives 500, about 500 kB/s.
                        speed = (finishedBytes) / allTime;
                    }
                    // Reading stops once more than 524288 bytes have been read, that is, at byte
                    // 524289.
                    if (finishedBytes > MAX_TEST_BYTES) {
                        break;
                    }
                }
                conn.disconnect();
            } else {
                // A non-200 status is thrown so that the catch below takes the error path.
                throw new RuntimeException("检测更新失败，服务器连接异常，状态码:" + conn.getResponseCode());
            }
        } catch (Exception e) {

            // After any exception, error is set and onPostExecute calls onTestError instead of
            // onFinish; the string returned is still the speed measured so far.
            error = new Throwable();
        }
        return speed + "";
    }

    @Override
    protected void onPostExecute(String result) {
        if (error != null) {
            if (listener != null) {
                listener.onTestError(error);
            }
        } else if (listener != null) {
            listener.onFinish(result, param);
        }
    }
}
