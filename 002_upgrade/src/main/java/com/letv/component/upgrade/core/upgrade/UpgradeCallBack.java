/*
 * Receiver of upgrade results: parsed info, state values, force and sign flags, dialog requests, a
 * combined data call, and an exit request.
 */
package com.letv.component.upgrade.core.upgrade;

import com.letv.component.upgrade.bean.UpgradeInfo;

public interface UpgradeCallBack {
	public void setUpgradeData(UpgradeInfo info);
	public void setUpgradeState(int state);
	public void setUpgradeType(int force_upgrade,int upgrade_sign);
	public void setUpgradeDialog(int state, UpgradeInfo info);
	public void upgradeData(UpgradeInfo data, int upgrade_state, int upgradeid);
	public void exitApp();
}
