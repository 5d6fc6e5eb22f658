/*
 * Turns download broadcasts into Handler messages. onReceive accepts only ACTION_DOWNLOAD, reads
 * the "type" and "info" extras, and sends the DownloadInfo with a what code chosen by type.
 */
package com.letv.component.upgrade.core.upgrade;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.letv.component.upgrade.bean.DownloadInfo;
import com.letv.component.upgrade.core.service.DownloadManager;

public class UpgradeDownloadReceiver extends BroadcastReceiver{
	
	private Handler handler;
	
	public UpgradeDownloadReceiver(Handler handler) {
		this.handler = handler;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		handleIntent(context,intent);
	}
	
	private void handleIntent(Context context,Intent intent){
		if(intent!=null){
			if(intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD)){
				//下載回調
				int key = intent.getIntExtra("type", -1);
				DownloadInfo down = (DownloadInfo) intent.getParcelableExtra("info");
				switch(key){
				case DownloadManager.TYPE_PROGRESS:
					sendMsg(down, 11);
					break;
				case DownloadManager.TYPE_FINISH:
					sendMsg(down, 13);
					break;
				case DownloadManager.TYPE_START:
					sendMsg(down, 15);
					break;
				case DownloadManager.TYPE_STOP:
					sendMsg(down, 12);
					break;
				case DownloadManager.TYPE_WAITING:
					sendMsg(down, 14);
					break;
				// Case labels must be distinct constants, so 8 differs from every TYPE_ value
				// above; it is still mapped to 14, the same as waiting.
				case 8:
					sendMsg(down, 14);
					break;
				default:
					break;
				}
			}
		}
	}
	
	public void sendMsg(DownloadInfo down,int what) {
		Message msg = Message.obtain();
		msg.obj = down;
		msg.what = what;
		// With no handler the message is simply dropped.
		if(handler==null){
			return ;
		}
		handler.sendMessage(msg);
	}
}
