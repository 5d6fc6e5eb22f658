/*
 * Base shell activity that reads from its launch intent which plugin activity class and widget id
 * it should host, and finishes at once when either is missing. It records the latest lifecycle
 * callback in mState, so other code can ask whether the host is resumed or destroyed. Subclasses
 * call super first in each callback, so the state is already set when their own work runs.
 */
package letv.plugin.framework.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import letv.plugin.framework.utils.StringUtils;

/**
 * 宿主Activity基类
 */
public abstract class AbsHostActivity extends Activity {

    /** 无效的控件ID */
    private static final int INVALID_WIDGET_ID = -1;

    /** 被包装的Activity的类名 */
    protected String mNestedActivityClassName;
    /** 被包装的Activity的控件ID */
    protected int    mNestedWidgetId;

    /**
     * 宿主Activity的状态
     */
    public enum State {
        INVALIDE,//初始状态
        CREATED,
        STARTED,
        RESUMED,
        RESTARTED,
        PAUSED,
        STOPPED,
        DESTROYED
    }

    /**
     * Holds only the most recent callback: RESTARTED is replaced by STARTED as soon as onStart
     * follows onRestart.
     */
    protected State mState = State.INVALIDE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mState = State.CREATED;

        Intent intent = getIntent();
        // Both extras come from whoever starts this activity; the class name is later matched
        // exactly against the plugin's declared activity names.
        mNestedActivityClassName = intent.getStringExtra("plugin_component_class_name");
        mNestedWidgetId = intent.getIntExtra("plugin_widget_id",
                                             INVALID_WIDGET_ID);
        // The default id -1 or an empty class name means there is nothing to host. Returning here
        // does not stop a subclass's onCreate, which carries on after super.onCreate returns.
        if (StringUtils.equalsNull(mNestedActivityClassName) || mNestedWidgetId == INVALID_WIDGET_ID) {
            finish();
            return;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        mState = State.STARTED;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        mState = State.RESTARTED;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mState = State.RESUMED;
    }

    @Override
    protected void onPause() {
        super.onPause();
        mState = State.PAUSED;
    }

    @Override
    protected void onStop() {
        super.onStop();
        mState = State.STOPPED;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mState = State.DESTROYED;
    }

    /**
     * Package-private so HostActivityManager can compare hosts of the same plugin class when
     * applying launch modes.
     */
    String getNestedActivityClassName() {
        return mNestedActivityClassName;
    }

    public State getState() {
        return mState;
    }

    /**
     * 宿主Activity是否处于resumed状态
     */
    public boolean isActivityResumed() {
        return mState == State.RESUMED;
    }

    /**
     * 宿主Activity是否已销毁
     */
    public boolean isActivityDestroyed() {
        // HostActivityManager uses this to drop dead entries from its lists instead of finishing
        // them again.
        return mState == State.DESTROYED;
    }

}
