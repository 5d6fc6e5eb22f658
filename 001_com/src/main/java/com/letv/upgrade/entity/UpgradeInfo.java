/*
 * Holds the upgrade response data inherited from UpgradeModel plus an int id for the local record;
 * toString puts the id before the parent's text.
 */
package com.letv.upgrade.entity;

import com.letv.upgrade.http.model.UpgradeModel;

/**
 * 升级接口返回的升级信息：接口数据加上本地的记录id
 */
public class UpgradeInfo extends UpgradeModel {
	private int id;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	@Override
	public String toString() {
		return "UpgradeInfo[id=" + id + ", " + super.toString() + "]";
	}
}
