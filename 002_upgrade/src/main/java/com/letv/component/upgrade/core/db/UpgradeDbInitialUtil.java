/*
 * Registers LetvDataBaseHelperAgent with LetvDatebase through its initDatebase call, so later
 * database access uses the upgrade tables' name, version and schema.
 */
package com.letv.component.upgrade.core.db;

import android.content.Context;

import com.letv.component.core.database.IDatabaseHelperAgent;
import com.letv.component.core.database.LetvDatebase;

/**
 * @Description : 数据库初始化类
 */
public class UpgradeDbInitialUtil {

    public void initDB(Context context) {

        // =========================升级模块数据库初始化=========================
        IDatabaseHelperAgent Agent = new LetvDataBaseHelperAgent();
        LetvDatebase.initDatebase(context, Agent);

    }

}
