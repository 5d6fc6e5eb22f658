/*
 * Static registry of live host activities, grouped per widget id (stored as its decimal string) in
 * the order they registered. HostActivity calls onHostActivityCreated once the plugin's onCreate
 * succeeds, and onHostActivityDestroyed from onDestroy. On creation, earlier hosts of the same
 * widget may be finished: all of them when the intent carries a non-zero
 * host_activity_launch_flag, otherwise those hosting the same plugin class, according to its
 * manifest launch mode. The map is accessed without locking; its callers are Activity lifecycle
 * callbacks.
 */
package letv.plugin.framework.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import letv.plugin.framework.core.WidgetManager;

/*
 *管理所有的HostActivity
 */
final class HostActivityManager {

    /**
     * Only static members are used; the private constructor blocks instances.
     */
    private HostActivityManager() {}

    /** 存储所有宿主Activity实例 ; key是控件ID; */
    private static final HashMap<String, LinkedList<AbsHostActivity>> mHostActivityInstances = new HashMap<String, LinkedList<AbsHostActivity>>();

    /**
     * 当HostActivity创建的时候需要调用这个方法
     * 
     * @param widgetId
     * @param hostActivity
     */
    static void onHostActivityCreated(int widgetId,
                                      AbsHostActivity hostActivity,
                                      Intent intent) {
        synchronized (intent) {

        }
        // Null when this widget has no hosts registered yet.
        LinkedList<AbsHostActivity> activities = mHostActivityInstances.get(String.valueOf(widgetId));
        // A non-zero flag clears the widget: destroyed entries are removed, and live ones are
        // asked to finish, staying listed until their own onDestroy removes them.
        if (intent.getIntExtra("host_activity_launch_flag",
                               0) != 0) {
            if (activities != null && activities.size() > 0) {
                Iterator<AbsHostActivity> iterator = activities.iterator();
                while (iterator.hasNext()) {
                    AbsHostActivity activity = iterator.next();
                    if (activity.isActivityDestroyed()) {
                        iterator.remove();
                    } else {
                        activity.finish();
                    }
                }
            }
        } else {
            if (activities != null && activities.size() != 0) {// 如果同一个widget里面包含两个同类型的activity.需要根据启动模式进行相应的处理
                if (WidgetManager.getWidget(widgetId).getPackageInfo() != null
                    && WidgetManager.getWidget(widgetId).getPackageInfo().activities != null) {
                    PackageInfo packageInfo = WidgetManager.getWidget(widgetId).getPackageInfo();
                    for (ActivityInfo activityInfo : packageInfo.activities) {
                        if (hostActivity.getNestedActivityClassName().equals(activityInfo.name)) {
                            // singleTask and singleInstance finish every earlier host of the same
                            // class in this widget, not just those above it. For example, with
                            // hosts [A, B, A] and a new singleTask A, both earlier A hosts finish
                            // and B stays.
                            if (activityInfo.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK
                                || activityInfo.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE) {
                                Iterator<AbsHostActivity> iterator = activities.iterator();
                                while (iterator.hasNext()) {
                                    AbsHostActivity activity = iterator.next();
                                    if (activity.getNestedActivityClassName()
                                        .equals(hostActivity.getNestedActivityClassName())) {
                                        if (activity.isActivityDestroyed()) {
                                            iterator.remove();
                                        } else {
                                            activity.finish();
                                        }
                                    }
                                }
                            } else if (activityInfo.launchMode == ActivityInfo.LAUNCH_MULTIPLE) {
                                // 标准启动模式.直接启动即可.不用管是否存在同类型的Activity.
                            } else if (activityInfo.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP) {
                                // 栈顶复用模式.判断最上层的Activity是否为同类型，是则销毁之后重新启动.
                                AbsHostActivity activity = activities.getLast();
                                // singleTop checks only the last registered host, since the new
                                // host is not added yet. For example, with [B, A] a new singleTop
                                // A finishes the earlier A, while with [A, B] nothing is finished.
                                if (activity.getNestedActivityClassName()
                                    .equals(hostActivity.getNestedActivityClassName())) {
                                    if (activity.isActivityDestroyed()) {
                                        // Not iterating here, so removal goes through the helper
                                        // rather than an iterator.
                                        removeActivityOfWidget(widgetId,
                                                               activity);
                                    } else {
                                        activity.finish();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Added after every sweep, so the new host is never finished by them; it becomes the tail
        // that a later singleTop check compares against.
        addActivityOfWidget(widgetId,
                            hostActivity);

    }

    /**
     * 当HostActivity被销毁时需要调用该方法来删除管理
     * 
     * @param widgetId
     * @param hostActivity
     */
    static void onHostActivityDestroyed(int widgetId,
                                        AbsHostActivity hostActivity) {
        // LinkedList.remove uses equals, which for activities is identity, and removes only the
        // first occurrence.
        removeActivityOfWidget(widgetId,
                               hostActivity);
    }

    private static void removeActivityOfWidget(int widgetId,
                                               AbsHostActivity hostActivity) {
        // Does nothing when the widget has no list; a list emptied this way stays in the map.
        if (getActivitiesOfWidget(widgetId) != null) {
            getActivitiesOfWidget(widgetId).remove(hostActivity);
        }
    }

    static private List<AbsHostActivity> getActivitiesOfWidget(int widgetId) {
        return mHostActivityInstances.get(String.valueOf(widgetId));
    }

    private static void addActivityOfWidget(int widgetId,
                                            AbsHostActivity hostActivity) {
        // Creates the widget's list on first use and appends afterwards, keeping registration
        // order.
        if (getActivitiesOfWidget(widgetId) != null) {
            getActivitiesOfWidget(widgetId).add(hostActivity);
        } else {
            LinkedList<AbsHostActivity> hostActivities = new LinkedList<AbsHostActivity>();
            hostActivities.add(hostActivity);
            mHostActivityInstances.put(String.valueOf(widgetId),
                                       hostActivities);
        }
    }

}
