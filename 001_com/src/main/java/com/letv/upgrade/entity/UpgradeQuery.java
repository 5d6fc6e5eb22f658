/*
 * Plain bean for an upgrade query, holding the application name and current version. Both fields
 * stay null until set, and toString then prints them as "null".
 */
package com.letv.upgrade.entity;

/**
 * 升级查询：应用名称及当前版本
 */
public class UpgradeQuery {
	private String name;
	private String version;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	@Override
	public String toString() {
		return "UpgradeQuery[" + "name=" + name + ", " + "version=" + version + "]";
	}
}
