/*
 * Maps the upgrade-check reply into an UpgradeInfo. parse gets the whole reply object, reads its
 * data member field by field and, when relatedapps is present, builds one RelatedAppUpgradeInfo
 * per array element. It returns null for a null object or a reply without data, and an unfilled
 * UpgradeInfo when data is not an object.
 */
package com.letv.component.upgrade.core.upgrade;

import com.letv.component.upgrade.bean.RelatedAppUpgradeInfo;
import com.letv.component.upgrade.bean.UpgradeInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpgradeInfoParser extends UpgradeBaseParser {

	@Override
	public UpgradeInfo parse(Object object) throws Exception {
		JSONObject jsonObject = (JSONObject) object;
		if (jsonObject == null) {
			return null;
		}
		UpgradeInfo mUpgradeInfo = null;
		if (jsonObject.has("data")) {
			mUpgradeInfo = new UpgradeInfo();
			JSONObject dataObject = jsonObject.optJSONObject("data");
			if(dataObject!=null){
				// optString and optInt give "" and 0 for missing keys, so absent fields never
				// throw here.
				mUpgradeInfo.setVersion(dataObject.optString("version"));
				mUpgradeInfo.setTitle(dataObject.optString("title"));
				mUpgradeInfo.setDesc(dataObject.optString("desc"));
				mUpgradeInfo.setUptype(dataObject.optInt("uptype"));
				mUpgradeInfo.setUpurl(dataObject.optString("upurl"));
				mUpgradeInfo.setUpgrade(dataObject.optInt("upgrade"));
				mUpgradeInfo.setAppName(dataObject.optString("filename"));
				mUpgradeInfo.setIsSilentDownload(dataObject.optInt("silentdl"));
				mUpgradeInfo.setIsSilentInstall(dataObject.optInt("silentinstall"));
				// This 0 replaces the server's silentinstall value; only the relatedapps branch
				// below sets it again, to 1.
				mUpgradeInfo.setIsSilentInstall(0);
				mUpgradeInfo.setRelatedInfoString(dataObject.optString("relatedinfo"));
				mUpgradeInfo.setRelatedcheck(dataObject.optInt("relatedcheck"));
				mUpgradeInfo.setPromptAlways(dataObject.optInt("promptalways"));
				mUpgradeInfo.setPromptInterval(dataObject.optInt("promptinterval"));
				mUpgradeInfo.setFileMd5(dataObject.optString("filemd5"));
				mUpgradeInfo.setIsPrompt(dataObject.optInt("isprompt"));
				mUpgradeInfo.setVerName(dataObject.optString("vername"));
				// silentnotice is set only when present, so otherwise UpgradeInfo keeps its own
				// default.
				if(dataObject.has("silentnotice")){
					mUpgradeInfo.setSilentNotice(dataObject.optString("silentnotice"));
				}
				if(dataObject.has("relatedapps")){
					JSONArray appArray = dataObject.optJSONArray("relatedapps");
					ArrayList<RelatedAppUpgradeInfo> list = new ArrayList<RelatedAppUpgradeInfo>();
					if(appArray != null && appArray.length() > 0){
						for(int i = 0;i < appArray.length(); i++){
							// getJSONObject throws if an element is not an object, which aborts
							// the whole parse.
							JSONObject relatedJsonObject = appArray.getJSONObject(i);
							RelatedAppUpgradeInfo app = new RelatedAppUpgradeInfo();
							app.setVersion(relatedJsonObject.optString("version"));
							app.setDownloadUrl(relatedJsonObject.optString("upurl"));
							app.setPackageName(relatedJsonObject.optString("pkgname"));
							app.setAppName(relatedJsonObject.optString("filename"));
							app.setIsDownloadSilent(relatedJsonObject.optInt("silentdl"));
							app.setIsInstallSlient(relatedJsonObject.optInt("silentinstall"));
							app.setRelatedTitle(relatedJsonObject.optString("relatedtitle"));
							app.setRelatedFileMd5(relatedJsonObject.optString("filemd5"));
							app.setVerName(relatedJsonObject.optString("vername"));
							list.add(app);
						}
					}
					// The list is set even when the array is empty or null, and silentinstall
					// becomes 1 whenever the relatedapps key exists.
					mUpgradeInfo.setNeedUpgradeList(list);
					mUpgradeInfo.setIsSilentInstall(1);	
				}
			}
		}
		return mUpgradeInfo;
	}

}
