/*
 * Queries the mobile upgrade interface with the terminal brand and series plus the query's name
 * and version. It maps the returned model into an UpgradeInfo and passes that to the subclass's
 * onGettingResult. The parameters are built once in the constructor and reused by each request()
 * call.
 */
package com.letv.upgrade.provider;

import com.letv.core.CommonResponse;
import com.letv.core.ContextProvider;
import com.letv.core.Logger;
import com.letv.coresdk.async.LetvHttpAsyncRequest;
import com.letv.coresdk.async.TaskCallBack;
import com.letv.coresdk.http.impl.LetvBaseParameter;
import com.letv.upgrade.entity.UpgradeInfo;
import com.letv.upgrade.entity.UpgradeQuery;
import com.letv.upgrade.http.model.UpgradeModel;
import com.letv.upgrade.http.parameter.MobileUpgradeParameter;
import com.letv.upgrade.http.request.MobileUpgradeInfoRequest;

public abstract class MobileUpgradeInfoProvider implements IProvider {

	private final Logger mLogger = new Logger(getClass().getSimpleName());

	private final UpgradeQuery query;
	private final LetvHttpAsyncRequest request;
	private final LetvBaseParameter param;
	/**
	 * Holds the data of the latest successful response; only the callback writes it.
	 */
	private UpgradeModel model;

	public MobileUpgradeInfoProvider(UpgradeQuery query, String terminalBrand,
			String terminalSeries) {
		this.query = query;
		request = new MobileUpgradeInfoRequest(ContextProvider.getApplicationContext(),
				new TaskCallBack() {

					@Override
					public void callback(int code, String msg,
							String errorCode, Object object) {
						mLogger.i("Upgrade interface callback: code==" + code);
						// A failed code or an empty body passes a null varargs array, so result
						// itself is null rather than an array holding one null.
						if (code == LetvHttpAsyncRequest.CODE_SUCCESS && object != null) {
							CommonResponse<UpgradeModel> response = (CommonResponse<UpgradeModel>) object;
							UpgradeInfo info = null;
							model = response.getData();
							if (model != null) {
								mLogger.i("got data from upgrade interface!");
								info = new UpgradeInfo();
								// Id is always 0 here; the other fields are copied one to one from
								// the model.
								info.setId(0);
								info.setDescription(model.getDescription());
								info.setMessage(model.getMessage());
								info.setPublishTime(model.getPublishTime());
								info.setStatus(model.getStatus());
								info.setTerminalUuid(model.getTerminalUuid());
								info.setVersionName(model.getVersionName());
								info.setVersionUrl(model.getVersionUrl());
							}
							// A success with no data still reports the success code, but result
							// holds a single null element, so callers must check both cases.
							onGettingResult(code, msg, errorCode, info);
						} else {
							onGettingResult(code, msg, errorCode, (Object[]) null);
						}
					}
				});
		param = new MobileUpgradeParameter(terminalBrand, terminalSeries,
				query.getName(), query.getVersion()).combineParams();
	}

	@Override
	public void request() {
		request.execute(param,false);
	}
}
