/*
 * Same flow as the mobile provider, but it goes through UpgradeInfoRequest and UpgradeParameter
 * and logs nothing. The constructor builds the parameters once from brand, series, name and
 * version. The callback turns the response model into an UpgradeInfo for onGettingResult.
 */
package com.letv.upgrade.provider;

import com.letv.core.CommonResponse;
import com.letv.core.ContextProvider;
import com.letv.coresdk.async.LetvHttpAsyncRequest;
import com.letv.coresdk.async.TaskCallBack;
import com.letv.coresdk.http.impl.LetvBaseParameter;
import com.letv.upgrade.entity.UpgradeInfo;
import com.letv.upgrade.entity.UpgradeQuery;
import com.letv.upgrade.http.model.UpgradeModel;
import com.letv.upgrade.http.parameter.UpgradeParameter;
import com.letv.upgrade.http.request.UpgradeInfoRequest;

public abstract class UpgradeInfoProvider implements IProvider {

	private final UpgradeQuery query;
	private final UpgradeInfoRequest request;
	private final LetvBaseParameter param;
	private UpgradeModel model;

	public UpgradeInfoProvider(UpgradeQuery query, String terminalBrand,
			String terminalSeries) {
		this.query = query;
		request = new UpgradeInfoRequest(ContextProvider.getApplicationContext(),
				new TaskCallBack() {

					@Override
					public void callback(int code, String msg,
							String errorCode, Object object) {
						// On failure or an empty body, result arrives as a null array, not as an
						// array with a null element.
						if (code == LetvHttpAsyncRequest.CODE_SUCCESS && object != null) {
							CommonResponse<UpgradeModel> response = (CommonResponse<UpgradeModel>) object;
							UpgradeInfo info = null;
							model = response.getData();
							if (model != null) {
								info = new UpgradeInfo();
								// Id is fixed at 0; every other field mirrors the model.
								info.setId(0);
								info.setDescription(model.getDescription());
								info.setMessage(model.getMessage());
								info.setPublishTime(model.getPublishTime());
								info.setStatus(model.getStatus());
								info.setTerminalUuid(model.getTerminalUuid());
								info.setVersionName(model.getVersionName());
								info.setVersionUrl(model.getVersionUrl());
							}
							// When the response has no data, info stays null and is passed as a
							// one-element array with the success code.
							onGettingResult(code, msg, errorCode, info);
						} else {
							onGettingResult(code, msg, errorCode, (Object[]) null);
						}
					}
				});
		param = new UpgradeParameter(terminalBrand, terminalSeries,
				query.getName(), query.getVersion()).combineParams();
	}

	@Override
	public void request() {
		request.execute(param, false);
	}
}
