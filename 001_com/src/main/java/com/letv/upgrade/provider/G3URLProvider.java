/*
 * Resolves the upgrade package's version URL into a list of download URLs and hands that list to
 * the subclass's onGettingResult. The constructor builds two requests up front, and only the
 * second is given the domain, the IP list and the loop flag. request() picks one of them on each
 * call. Both callbacks fall back to a one-element list holding the version URL, so a reply always
 * carries at least one URL.
 */
package com.letv.upgrade.provider;

import android.text.TextUtils;

import com.letv.core.ContextProvider;
import com.letv.core.StringUtils;
import com.letv.core.http.G3DownloadParameter;
import com.letv.coresdk.async.TaskCallBack;
import com.letv.coresdk.http.impl.LetvBaseParameter;
import com.letv.upgrade.entity.UpgradeInfo;
import com.letv.upgrade.http.request.G3DownloadUrlsRequest;
import com.letv.upgrade.utils.FileUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class G3URLProvider implements IProvider {
	private final UpgradeInfo info;
	private final G3DownloadUrlsRequest requestNoLoop;
	private final G3DownloadUrlsRequest requestLoop;
	private final LetvBaseParameter param;
	private final String domain;
	private final boolean isNeedIpLoop;
	private final String loopDomainIps;

	public G3URLProvider(String domain, String loopDomainIps,
			boolean isNeedIpLoop, final UpgradeInfo info) {
		this.domain = domain;
		this.loopDomainIps = loopDomainIps;
		this.isNeedIpLoop = isNeedIpLoop;
		this.info = info;
		// Built once here and reused by every request() call, whichever of the two requests is
		// sent.
		param = new G3DownloadParameter().combineCommonParams();
		requestNoLoop = new G3DownloadUrlsRequest(ContextProvider.getApplicationContext(),
				new TaskCallBack() {

					@Override
					public void callback(int code, String msg,
							String errorCode, Object object) {
						List<String> urls = null;
						// Only a zero code with a body is parsed; parseG3Urls also returns the
						// version URL alone when the body is blank, malformed or has no locations.
						if (code == 0 && object != null) {
							urls = FileUtils.parseG3Urls((String) object,
									info.getVersionUrl());
						}
						if (urls == null) {
							urls = new ArrayList<String>();
							urls.add(info.getVersionUrl());
						}
						onGettingResult(code, msg, errorCode, urls);
					}
				}, info.getVersionUrl());

		requestLoop = new G3DownloadUrlsRequest(ContextProvider.getApplicationContext(),
				new TaskCallBack() {

					@Override
					public void callback(int code, String msg,
							String errorCode, Object object) {
						List<String> urls = null;
						if (code == 0 && object != null) {
							urls = FileUtils.parseG3Urls((String) object,
									info.getVersionUrl());
						}
						if (urls == null) {
							urls = new ArrayList<String>();
							urls.add(info.getVersionUrl());
						}
						onGettingResult(code, msg, errorCode, urls);
					}
				}, domain, info.getVersionUrl(), loopDomainIps, isNeedIpLoop);
	}

	@Override
	public void request() {
		// With no version URL nothing is sent and onGettingResult is not called, so a caller
		// waiting on it gets no answer.
		if (TextUtils.isEmpty(info.getVersionUrl())) {
			return;
		}
		// 域名和轮询IP都存在时使用轮询请求
		if (!StringUtils.equalsNull(domain) && !StringUtils.equalsNull(loopDomainIps)) {
			requestLoop.execute(param,false);
		} else {
			requestNoLoop.execute(param,false);
		}
	}

}
