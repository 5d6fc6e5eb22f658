/*
 * Downloads one byte range of a shared file on its own thread. It requests firstByte+downloaded
 * through lastByte with an HTTP Range header and writes at the matching offset through its own
 * RandomAccessFile, so parts land in disjoint regions. Progress goes into the PartInfo's
 * downloaded counter, which FileDownloader sums. The loop ends when the range is done, when the
 * cancelled flag is set, or on the fourth failed attempt, with two seconds between attempts.
 */
package com.letv.component.upgrade.core.service.task;

import android.content.Context;

import com.letv.component.upgrade.bean.DownloadInfo;
import com.letv.component.upgrade.bean.PartInfo;
import com.letv.component.upgrade.utils.LetvUtil;
import com.letv.component.utils.DebugLog;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class FilePartDownloader implements Runnable
{
    private static final String TAG = "FilePartDownloader";
    /**
     * The counter is never reset, so one initial attempt plus three retries are allowed for the
     * whole run.
     */
    private static final int RETRY_TIMES = 3;
    private static final long RETRY_DELAY = 2000;
    
    /**
     * Shared with FileDownloader, which reads downloaded and sets cancelled from another thread.
     */
    public PartInfo info;
    public DownloadInfo downloadInfo;
    private URL url;
    private File file;
    private Context context;
    
    public FilePartDownloader(PartInfo info, DownloadInfo di, URL u, File f, Context mContext) {
        this.info = info;
        this.downloadInfo = di;
        this.url = u; 
        this.file = f;
        this.context = mContext;
    }

    @Override
    public void run() {
    	HttpURLConnection conn = null;
        InputStream is = null;
        RandomAccessFile raf = null;        
        boolean finish = false;
        int retries = 0;
        while(!finish && !info.cancelled) {
            try {
                byte[] buffer = new byte[1024];
                int len = 0;
                
                // Resumes where this part stopped. Example: firstByte 334 with 100 bytes done
                // gives start 434 and the header "bytes=434-667".
                long start = info.firstByte + info.downloaded;
                
                DebugLog.log(TAG,Thread.currentThread().getId()+">info.firstByte:"+info.firstByte+",info.downloaded:"+info.downloaded+",info.lastByte:"+info.lastByte+"---"+info.rowId+"___________________"+file.getName()+"--"+info.rowId);
                DebugLog.log(TAG,Thread.currentThread().getId()+">info.started:"+(info.firstByte + info.downloaded)+"---"+info.rowId+"_____________"+file.getName()+"--"+info.rowId);
                // A fresh handle on each attempt; "rw" creates the file if missing. Each thread
                // has its own handle, so seek positions never interfere.
                raf = new RandomAccessFile(file, "rw");
                
                raf.seek(info.firstByte + info.downloaded);
                DebugLog.log(TAG,Thread.currentThread().getId()+">raf.getFilePointer after seek:"+raf.getFilePointer()+"---"+info.rowId+"_____________"+file.getName()+"--"+info.rowId);
                
                // When start is past lastByte the part was already complete, for example on
                // resume, and no request is made.
                if(start <= info.lastByte) {
                    conn = (HttpURLConnection)LetvUtil.initConnection(url, this.context);
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    conn.setRequestProperty("User-Agent", FileDownloader.userAgent);
                    conn.setRequestProperty("Range", "bytes=" + start + "-" + info.lastByte);
                    
                    conn.connect();
                    is = conn.getInputStream();
                    
                    // len starts at 0, so the first pass writes nothing and only reads. downloaded
                    // grows right after each write, so a retry resumes at the exact next byte.
                    // Cancel is seen between reads of up to 1024 bytes.
                    while(len != -1 && !info.cancelled) {
                        raf.write(buffer, 0, len);
                        
                        info.downloaded += len;
                        
                        len = is.read(buffer);
                    }
                    is.close(); is = null;
                    raf.close(); raf = null;
                    conn.disconnect(); conn = null;
                    
                    // If cancelled mid-stream, finish stays false and the outer loop exits on its
                    // cancelled check.
                    if(!info.cancelled) finish = true;
                }else{
                	// nothing left to fetch for this part
                	raf.close(); raf = null;
                	break;
                }
            } catch (Exception ie) {					
                // Releases whatever was open when the failure hit; close errors are only logged so
                // the retry logic below still runs.
                try {
	                if(raf != null) {
	                    DebugLog.log(TAG,Thread.currentThread().getId()+">info.started in Exception:"+(info.firstByte + info.downloaded)+"---"+info.rowId+"__________"+file.getName()+"--"+info.rowId);
	                    DebugLog.log(TAG,Thread.currentThread().getId()+">raf.getFilePointer in Exception:"+raf.getFilePointer()+"---"+info.rowId+"———————————"+file.getName()+"--"+info.rowId);
	                }
	                if(is != null) is.close(); is = null;
	                if(raf != null) raf.close(); raf = null;
	                if(conn != null) conn.disconnect(); conn = null;
				} catch (Exception e) {
                    DebugLog.log(TAG,"FilePartDownload Close Exception:"+e);
                    DebugLog.log(TAG,"FilePartDownload Close Exception:"+(e!=null? e.getMessage():"null")+"____________"+file.getName()+"--"+info.rowId);
                    if(e != null){
                    	if (DebugLog.isDebug())e.printStackTrace();
                    }
				}
                DebugLog.log(TAG,"FilePartDownload Exception:"+ie);
                DebugLog.log(TAG,Thread.currentThread().getId()+">FilePartDownload Exception:"+ie.getClass().getSimpleName()+"---"+info.rowId+"____________"+file.getName()+"--"+info.rowId);

                if(ie != null) if (DebugLog.isDebug())ie.printStackTrace();

                // stop here on a real cancellation, or when the part keeps failing; else wait and retry
                if(info.cancelled || ++retries > RETRY_TIMES) {
                	break;
                }
                try {
                	Thread.sleep(RETRY_DELAY);
                } catch (InterruptedException e) {
                	// An interrupt during the back-off ends this part like a give-up.
                	break;
                }
            }
        }
        DebugLog.log(TAG,Thread.currentThread().getId()+">FilePartDownloader:info.cancelled:"+info.cancelled+",finish:"+finish+"_____________"+file.getName()+"--"+info.rowId);

        if(info.cancelled){
        	DebugLog.log(TAG,"Thread #" + Thread.currentThread().getId() + ">info.firstByte:"+info.firstByte+",info.downloaded:"+info.downloaded+",info.lastByte:"+info.lastByte+" info.cancelled " +"__________"+file.getName()+"--"+info.rowId);
        }else{
        	DebugLog.log(TAG,"Thread #" + Thread.currentThread().getId() +">info.firstByte:"+info.firstByte+",info.downloaded:"+info.downloaded+",info.lastByte:"+info.lastByte+" successfully"+"_________"+file.getName()+"--"+info.rowId);
        }
    }

}
