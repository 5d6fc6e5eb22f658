/*
 * Runs one multi-part HTTP download as an AsyncTask. On its background thread it picks a target
 * directory and, when no parts exist yet, probes the file size and Range support, then splits the
 * byte range into parts. It starts one FilePartDownloader thread per part, each writing into the
 * same file. It then polls the parts, sums their byte counts into the shared DownloadInfo, and
 * reports through setStatus, which also saves the info and drives the listener. Cancellation sets
 * every part's cancelled flag so their threads leave their loops, and onPostExecute or onCancelled
 * records the final state.
 */
package com.letv.component.upgrade.core.service.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.format.Formatter;

import com.letv.component.upgrade.bean.DownloadInfo;
import com.letv.component.upgrade.bean.DownloadInfo.DownloadState;
import com.letv.component.upgrade.bean.PartInfo;
import com.letv.component.upgrade.core.service.DownloadManager;
import com.letv.component.upgrade.utils.LetvUtil;
import com.letv.component.utils.DebugLog;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class FileDownloader extends AsyncTask<Void, Void, DownloadInfo>
{
	private static final String TAG = "FileDownloader";
	private static final String ERROR_URL="error_url";
	private Context mContext;
	private DownloadInfo info;
	/**
	 * One runnable per part, index-aligned with threads; null until doInBackground spawns them,
	 * which is why stopPartDownload checks it.
	 */
	public FilePartDownloader parts[];
	public static String userAgent = "Mozilla/5.0 (Windows; U; "+ "Windows NT 5.1; en-US; rv:1.9.2.3) Gecko/20100401";
	public String status;
	private Thread threads[];

    public FileDownloader(DownloadInfo info, Context context)
    {
        super();
        this.info = info;
        mContext = context;
        this.status = "Starting...";
    }
    @Override
    protected void onPreExecute() {
        DebugLog.log(TAG,"onPre");
    }
    
    /**
     * Returns true when the task should stop: state STOPPED or ERROR, or the AsyncTask itself
     * cancelled. The string is only logged, except ERROR_URL, which removes the download from
     * DownloadManager. The listener is created lazily from the manager, and each state maps to one
     * listener callback.
     */
    private boolean setStatus(String str) {
    	// Throttles persistence to one save per five seconds; bTime starts at construction, so the
    	// first save needs five seconds after the task was built.
    	if(System.currentTimeMillis() - bTime > 5000){
    		bTime = System.currentTimeMillis();
    		 DownloadManager.getInstance(mContext).saveDownloadInfo(info);
    	}
    	if(ERROR_URL.equalsIgnoreCase(str) ) {
    		 DownloadManager.getInstance(mContext).removeDownload(info.id);
    	}
    	DebugLog.log(TAG,"---------------->> setStatus str="+str);
    	if(info.listener != null){
    		
    	}else{
    		info.listener = DownloadManager.getInstance(mContext).newListener();
    	}
    	if(info.listener != null){
    		// A value of -1 means not known yet; listeners always get 0 instead.
    		if(info.downloaded == -1){
    			info.downloaded = 0;
    		}
    		if(info.total == -1){
    			info.total = 0;
    		}
    		if(info.state == DownloadState.FINISHED) {
    			info.listener.finishDownload(info);
    			DebugLog.log(TAG, "下载完毕"+info.downloaded+"文件大小"+info.total);
    		}
    		if(info.state == DownloadState.STARTED) {
    			// Part counters can overshoot the total, so progress is clamped to at most 100%.
    			if(info.downloaded>info.total){
    				DebugLog.log(TAG, "大于总大小"+info.downloaded+"___"+info.total);
    				info.downloaded = info.total;
    				DebugLog.log(TAG, "已下载大于总大小");
    			}
    			info.listener.updateProgress(info);
    		}
    		if(info.state == DownloadState.STOPPED) {
    			// isStartPending is true unless errorCancel or doCancelled changed it, and is
    			// handed through to the listener.
    			info.listener.stopDownload(info,isStartPending);
    		}
    		if(info.state == DownloadState.ERROR) {
    			info.listener.errorDownload(info,isStartPending);
    		}
    	}
    	// isCancelled() here is AsyncTask's method, not the isCancelled field of the same name.
    	if(info.state == DownloadState.STOPPED
    			|| info.state == DownloadState.ERROR
    			|| isCancelled()) return true;
        return false;
    }
    
    /**
     * Splits 0..total-1 into info.threads contiguous ranges, only when no parts exist, so a
     * resumed download keeps its earlier parts and their progress. Example: total 1000, threads 3,
     * inc 333 gives 0-333, 334-667 and 668-999. Every part but the last holds inc+1 bytes.
     */
    private void makeParts() {
        // create the download parts if they haven't been created in
        // previous runs (or this is a new download) 	
        if(info.parts == null) {
            info.parts = new PartInfo[info.threads];
            
            // Integer division; the remainder ends up in the last part, whose end is forced to
            // total-1.
            long inc = info.total / info.threads;
            long first = 0;
            long last = 0;
            
            for(int i = 0; i < info.threads; i++) {
                last = first + inc;
                if(i == info.threads - 1) { // last part
                    last = info.total - 1;
                }
                info.parts[i] = DownloadManager.getInstance(mContext).newDownloadPart(info, first, last);
                first = last + 1;
            }
        }
    }    
    
    /**
     * Returns the content length reported by the server, retrying until it
     * connects; 0 if the URL is invalid or the download was cancelled.
     */
    private long getContentLength(String url) {
        URL u;
		try {
			u = new URL(url);
		} catch (MalformedURLException e) {
			return 0;
		}
        // Keeps reconnecting until the isCancelled field is set or setStatus reports a stop; each
        // attempt is bounded only by the 10-second timeouts.
        while(!isCancelled) {
            try {
                boolean cancelled = setStatus("Connecting to " + u.getHost());
                if(cancelled) return 0;
                URLConnection conn = null;
                conn = LetvUtil.initConnection(u, mContext);
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setRequestProperty("User-Agent", userAgent);
                conn.connect();
                // URLConnection returns -1 when the server sends no Content-Length; the caller
                // treats -1 like 0.
                return conn.getContentLength();
            } catch (IOException e) {
                DebugLog.log(TAG,"Could not open connection:" + e);
                setStatus("Could not connect. Retrying...");
                if(isCancelled) return 0;
            }
        }
        return 0;  
    }
    
	public void  createEmptyFile (File file, long size) throws IOException {
    		
    }
    
    private String path;
    @Override
    protected DownloadInfo doInBackground(Void... ps) {
        DebugLog.log(TAG,"doInBackground");
        
        // An already finished download skips all work; onPostExecute then sees downloaded >= total
        // and keeps FINISHED.
        if(info.state == DownloadState.FINISHED) return info;
        
        DebugLog.log(TAG,"notifyProgress");
        
        info.state = DownloadState.STARTED;
        isCancelled = false;
        // Falls back to an app-private directory named "updata" when external storage is not
        // mounted; MODE_WORLD_READABLE makes it readable outside the app.
        if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {//外部存储设备不可用
        	path = mContext.getDir("updata", Context.MODE_WORLD_READABLE).getPath();//使用内部存储设备
        } else {
        	 path = info.fileDir;
        }
        File directory  = new File(path); // The directory and file to write to
        if (!directory.exists()){
			directory.mkdirs();
		}
        File file = new File(path, info.fileName);
        
        // Resuming: clearing each part's cancelled flag lets the new part threads run. The size
        // and range probes are skipped because total is already known.
        if(info.parts != null) {
        	for(int i=0; i <info.parts.length;i++){
        		info.parts[i].cancelled = false;
        	}
        } else {
	        // get size of file
	        if(setStatus("Getting file size...")) {
	        	DebugLog.log(TAG,"----------info.parts---------");
	            return info;
	        }
	        info.total = getContentLength(info.url);
	        DebugLog.log(TAG,"info.total  ==  "+info.total);
	        if(info.total == -1 || info.total == 0) {
	        	DebugLog.log(TAG,"File size not returned by server");
	        	// A null result makes onPostExecute mark ERROR and remove the download through
	        	// ERROR_URL.
	        	return null;
	        }
	        
	        // check that the server supports range requests, fail otherwise
	        if(setStatus("Checking multi-part support...")) return info;
	        try {
	            URL url_ = new URL(info.url);
	            URLConnection conn = null;
	            conn = LetvUtil.initConnection(url_, mContext);
	            conn.setConnectTimeout(10000);
	            conn.setReadTimeout(10000);
	            // A server that honours Range answers bytes 0-127 with Content-Length 128. One
	            // that ignores it reports the whole size, so any other length aborts.
	            conn.setRequestProperty("Range", "bytes=0-127");
	            conn.connect();
	            int length = conn.getContentLength();
	            if(length != 128) {
	            	DebugLog.log(TAG,"Multi-part downloads not supported by server");
	            	return null;
	            }
	        } catch (IOException e) {
	        	return null;
	        }
	
	        DebugLog.log(TAG,"File<"+info.fileName+"> is " + Formatter.formatFileSize(mContext, info.total) + " bytes");
	      //创建
	        if(setStatus("Creating " + info.fileName + "...")) {
	           return info;
	        }
        }
        
        if(setStatus("Spawning threads...")) {
        	DebugLog.log(TAG,"----------Spawning threads-------");
            return info;
        }
        // The start time is stamped only if doCancelled has not already switched the state to
        // STOPPED meanwhile.
        if(info.state == DownloadState.TOSTART || info.state == DownloadState.STARTED) {
            info.state = DownloadState.STARTED;
            info.lastStarted = System.currentTimeMillis();
        }
        makeParts();//对大文件开启多线程处理

        DebugLog.log(TAG,info.fileName + "-makeParts:"+(info.parts == null?"info.parts==null":info.parts.length));

        // spawn threads and start downloading parts
        URL u = null;
		try {
			u = new URL(info.url);
		} catch (MalformedURLException e1) {
			return null;
		}

        parts = new FilePartDownloader[info.parts.length];
        threads = new Thread[info.parts.length];
        
        for(int i = 0; i < info.parts.length; i++) {
            parts[i] = new FilePartDownloader(info.parts[i], info, u, file, mContext);
            threads[i] = new Thread(parts[i]);
            // Priority 3 is below Thread.NORM_PRIORITY (5), so part threads yield to normal
            // threads.
            threads[i].setPriority(3);
            threads[i].start();
        }
        
        // wait for all threads to finish
        long lastNotification = System.currentTimeMillis();

        // Polls the parts continuously. The loop ends when the summed bytes reach total, when the
        // state turns FINISHED or STOPPED (from doCancelled or the dead-thread check below), or
        // when setStatus asks to stop.
        while((info.downloaded < info.total) && (info.state != DownloadState.FINISHED) && (info.state != DownloadState.STOPPED)) { 
            int d = 0;
            boolean running = false;

            for(int i = 0; i < info.threads; i++) {
            	if(parts[i] != null) {
            		running |= threads[i].isAlive();
            		d += parts[i].info.downloaded;
            	}
            }
            
            // Part counters include bytes from earlier runs; the d > 0 guard keeps the previous
            // total while no part has reported yet.
            if(d > 0) info.downloaded = d;
            // every part gave up before the file was complete: the download stops and can resume
            if(!running && info.downloaded < info.total) info.state = DownloadState.STOPPED;
            
            // Reports at most every two seconds with a message such as "500/1000-7"
            // (downloaded/total-rowId).
            if(System.currentTimeMillis() - lastNotification > 2000 ) {

                lastNotification = System.currentTimeMillis();
                StringBuffer s = new StringBuffer();
                s.append(info.downloaded).append("/")
                .append(info.total).append("-")
                .append(info.rowId);

                if(setStatus(s.toString())) return info;
            }
        }
        
        // mark the file as finished and set the finish & total times. 
        if(info.state == DownloadState.STARTED) {
            // Elapsed time accumulates across runs; lastStarted 0 marks that no run is in
            // progress.
            info.elapsedTime += (System.currentTimeMillis() - info.lastStarted);
            info.lastStarted = 0;
            info.state = DownloadState.FINISHED;            
        }
        // isStartPending starts true, so a normal completion also goes through setStatus. With
        // state FINISHED, that is where listener.finishDownload is called.
        if(isCancelled() || isStartPending){
        	setStatus("Canceled");
            return info;
        }
        return info;
    }
    
    @Override
    protected void onProgressUpdate(Void... values) {
    }
    
    @Override
    protected void onPostExecute(DownloadInfo result) {
        if(result == null) { //下载错误
            DebugLog.log(TAG,"File " + info.fileName + " download error");
            stopPartDownload();
            info.state = DownloadState.ERROR;
            setStatus(ERROR_URL);
        } else
        if(info.downloaded >= info.total && info.total > 0) { //下载完成
            DebugLog.log(TAG,"File " + info.fileName + "<" +
                    Formatter.formatFileSize(mContext, info.total) +
                    "> download finished in " + getFormattedDuration());
            stopPartDownload();         
            info.state = DownloadState.FINISHED;
        } else { //中断
            DebugLog.log(TAG,"File " + info.fileName + " download cancelled");
            stopPartDownload();      
            info.state = DownloadState.STOPPED; 
            setStatus("Canceled");             
        }
    }
    
   
    /**
     * Only sets each part's cancelled flag and does not wait; each part thread stops after its
     * current read returns.
     */
    private void stopPartDownload(){
    	 DebugLog.log(TAG,"stopPartDownload");
    	 if(parts != null) {
             for(int i = 0; i < parts.length; i++) {
                 if(parts[i] != null) {
                     DebugLog.log(TAG,"onCancelled thread #" + parts[i].info.rowId);
                     parts[i].info.cancelled = true;
                 }
             }
         }
    }
    /**
     * Forwarded to the listener's stop and error callbacks; errorCancel sets it false, and
     * doCancelled sets it to the caller's value.
     */
    boolean isStartPending = true;
    /**
     * Stops the getContentLength retry loop; set by errorCancel and doCancelled, and cleared at
     * the start of doInBackground.
     */
    boolean isCancelled = false;
    
    /**
     * Marks ERROR and saves at once, because cancel(false) means onCancelled runs instead of
     * onPostExecute. false does not interrupt the background thread; it stops through the flags.
     */
    public void errorCancel(){
    	isStartPending = false;
    	stopPartDownload();
    	isCancelled = true;
    	DebugLog.log(TAG,"errorCancel:"+info.fileName+"--"+info.state.toString());
    	info.state = DownloadState.ERROR;
		DownloadManager.getInstance(mContext).saveDownloadInfo(info);
    	cancel(false);
    }
    
    /**
     * Time of the last save made by setStatus, used for its five-second throttle.
     */
    private long bTime = System.currentTimeMillis();
    
    /**
     * User stop: the state becomes STOPPED, which ends the polling loop in doInBackground, and the
     * parts are flagged to stop.
     */
    public void doCancelled(boolean isStartPending){
    	DebugLog.log(TAG,"doCancelled in FileDownloader");
       	this.isStartPending = isStartPending;
    	stopPartDownload();
    	isCancelled = true;
    	info.state = DownloadState.STOPPED; 
    	cancel(false);
    }
    
    @Override
    protected void onCancelled() {
    	super.onCancelled();
        DebugLog.log(TAG, "File "+info.id+"--" + info.fileName + " download cancelled");
      
        info.elapsedTime =getTotalTime();
		DownloadManager.getInstance(mContext).saveDownloadInfo(info);
    }

    /**
     * Example: 90000 ms gives "1.5mins", 45000 ms gives "45.0s", and exactly 60000 ms still gives
     * "60.0s".
     */
    private static String formatDuration(long time) {
        if(time > (60 * 1000)) {
            return String.format("%.1fmins", (double) time / (60 * 1000));
        } else {
            return String.format("%.1fs", (double) time / 1000);
        }
    }
    
    /**
     * Earlier runs' time plus the current run, counted only while the state is STARTED.
     */
    private long getTotalTime() {
        long rv = info.elapsedTime;
        
        if(info.state == DownloadState.STARTED) {
            rv += System.currentTimeMillis() - info.lastStarted;
        }
        return rv;
    }
    
    public String getFormattedDuration() {
        return formatDuration(getTotalTime());
    }
    
    public String getFormattedSpeed() {
        String rv = "";
        
        long cur = System.currentTimeMillis();
        // Returns an empty string when lastStarted is not before now.
        if(info.lastStarted >= cur) return rv;
        
        // Average over the total time, e.g. 2,000,000 bytes in 4000 ms gives 500,000 bytes per
        // second before formatting.
        long bps = (long)((double) info.downloaded / ((double) getTotalTime() / 1000));
        rv = "@ " + Formatter.formatFileSize(mContext, bps) + "/s";
        
        return rv;
    }
}
