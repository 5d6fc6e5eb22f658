/*
 * Shell activity that builds a plugin activity inside itself and then forwards its own lifecycle
 * and input events to that instance. onCreate looks up the widget's context and package info and
 * loads the plugin class through the widget's class loader. reconstructNestedActivity then copies
 * the host's framework state (window, fragments, token, intent and more) into the bare plugin
 * instance by reflection on android.app.Activity's private members. isKeyStepsOK records whether
 * the essential copies worked; only then does the plugin's onCreate run and the host register with
 * HostActivityManager. Later callbacks reach the plugin through reflection on protected Activity
 * methods or through its public ones.
 */
package letv.plugin.framework.activity;

import android.app.Activity;
import android.app.Fragment;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import letv.plugin.framework.base.Widget;
import letv.plugin.framework.base.WidgetContext;
import letv.plugin.framework.core.WidgetInstrumentation;
import letv.plugin.framework.core.WidgetManager;
import letv.plugin.framework.log.Logger;

/**
 * 宿主Activity<br/>
 * <br/>
 * 对外提供一个空壳的Activity，由此Activity来加载插件中真正的Activity
 */
public final class HostActivity extends AbsHostActivity {

    /**
     * Looked up by mNestedWidgetId; supplies the class loader, base context and application
     * context given to the plugin instance.
     */
    private WidgetContext         mNestedWidgetContext;
    /**
     * Set to android.app.Activity itself, because getDeclaredField and getDeclaredMethod only see
     * members declared on that exact class. Invoking a Method found there still dispatches to the
     * plugin's override, if it has one.
     */
    private Class<?>              mActivityClass;
    private Activity              mNestedActivity;
    /**
     * The plugin's manifest entry whose name equals mNestedActivityClassName. It stays null if the
     * widget is missing or no entry matches; the soft-input, ui-options and window-manager steps
     * are then skipped.
     */
    private ActivityInfo          mNestedActivityInfo;
    private Widget                mNestedWidget;

    /**
     * Starts true and is cleared by a failure in any essential reflective step; nothing sets it
     * back to true, and onCreate finishes the host when it is false.
     */
    private boolean               isKeyStepsOK = true;

    private final Logger          mLogger      = new Logger(HostActivity.class.getSimpleName());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super reads the class name and widget id and may already have called finish(); the code
        // below still runs with whatever values it read.
        super.onCreate(savedInstanceState);

        // Any exception here is only logged. If it occurs before the plugin instance is created,
        // mNestedActivity stays null and the else branch below finishes the host.
        try {
            // Get Widget Context of plugin for future use
            mNestedWidgetContext = WidgetManager.getWidgetContext(mNestedWidgetId);
            mNestedWidget = WidgetManager.getWidget(mNestedWidgetId);

            // 获取插件Activity的一些信息
            if (mNestedWidget != null) {
                // The first declared activity whose name matches exactly wins.
                for (ActivityInfo ai : mNestedWidget.getPackageInfo().activities) {
                    if (ai.name.equals(mNestedActivityClassName)) {
                        mNestedActivityInfo = ai;
                        break;
                    }
                }
            }

            // 生成插件Activity
            ClassLoader cl = mNestedWidgetContext.getClassLoader();
            // newInstance needs a public no-argument constructor. The result is a bare object with
            // no context, window or token until reconstructNestedActivity fills them in.
            mNestedActivity = (Activity) cl.loadClass(mNestedActivityClassName).newInstance();
            // Must be set before reconstructNestedActivity, since every field and method lookup
            // there goes through mActivityClass.
            mActivityClass = Class.forName("android.app.Activity");
            reconstructNestedActivity();
        } catch (Exception e) {
            e.printStackTrace();
            mLogger.e("HostActivity onCreate error! Exception occured!!");
        }

        // Both conditions are needed. For example, if attachBaseContext failed, the instance
        // exists but isKeyStepsOK is false, so the plugin's onCreate never runs and the host
        // finishes.
        if (mNestedActivity != null && isKeyStepsOK) {
            try {
                // 执行插件Activity的onCreate方法
                Method onCreateMethod = mActivityClass.getDeclaredMethod("onCreate", Bundle.class);
                onCreateMethod.setAccessible(true);
                // Runs the plugin's own onCreate; any setContentView it calls lands in the host's
                // window, which reconstructNestedActivity shared with it.
                onCreateMethod.invoke(mNestedActivity, savedInstanceState);
            } catch (Exception e) {
                e.printStackTrace();
                // 插件onCreate失败,finish
                finish();
                // Returning skips registration, so a host whose plugin onCreate threw is never
                // tracked by HostActivityManager.
                return;
            }
            // Registration comes last; the manager may now finish earlier hosts of the same
            // widget, based on the launch flag in the intent and the plugin's launch mode.
            HostActivityManager.onHostActivityCreated(mNestedWidgetId,
                                                      this,
                                                      getIntent());

        } else {
            // 如果关键步骤出现了错误,finish
            finish();

            mLogger.e("HostActivity onCreate error!! Create nested activity failed!!!!");
        }
    }

    /** 生成被加载的Activity所需要替换的mXXX成员 */
    private static final String[] ACTIVITY_FIELD_TO_REPLACE = new String[] { "mUiThread",
                                                                             "mMainThread",
                                                                             "mToken",
                                                                             "mIdent",
                                                                             "mIntent",
                                                                             "mComponent",
                                                                             "mTitle",
                                                                             "mParent",
                                                                             "mEmbeddedID",
                                                                             "mLastNonConfigurationInstances",
                                                                             "mWindowManager",
                                                                             "mCurrentConfig",
                                                                             "mVoiceInteractor" };

    /**
     * 重构插件的Activity，使插件页面得以加载
     */
    private void reconstructNestedActivity() {
        /** 重构成员mBase */
        try {
            // attachBaseContext is declared on ContextThemeWrapper, so it is looked up there; it
            // points the plugin's base context at the widget context, and a failure is fatal.
            Class<?> ContextThemeWrapperClass = Class.forName("android.view.ContextThemeWrapper");
            Method attachBaseContextMethod = ContextThemeWrapperClass.getDeclaredMethod("attachBaseContext",
                                                                                        Context.class);
            attachBaseContextMethod.setAccessible(true);
            attachBaseContextMethod.invoke(mNestedActivity, mNestedWidgetContext);
        } catch (Exception e) {
            mLogger.e("HostActivity reconstructNestedActivity error! attachBaseContext failed!!");
            e.printStackTrace();
            isKeyStepsOK = false;
        }

        /** 重构成员mFragments */
        try {
            // The host's fragment manager object is given to the plugin by reference, not copied.
            // Its mActivity is then pointed at the plugin, so host and plugin share one manager
            // that reports to the plugin.
            Field mFragmentsField = mActivityClass.getDeclaredField("mFragments");
            mFragmentsField.setAccessible(true);
            // The plugin gets the host's reference first; the field is then read again from the
            // host to reach the same object for the mActivity change.
            mFragmentsField.set(mNestedActivity, mFragmentsField.get(this));

            Object fragmentsObj = mFragmentsField.get(this);
            Class<?> fragmentManagerClass = Class.forName("android.app.FragmentManagerImpl");
            Field mActivityField = fragmentManagerClass.getDeclaredField("mActivity");
            mActivityField.setAccessible(true);
            mActivityField.set(fragmentsObj, mNestedActivity);

        } catch (Exception e) {
            mLogger.e("HostActivity reconstructNestedActivity error! mFragments.attachActivity failed!!");
            e.printStackTrace();
            isKeyStepsOK = false;
        }

        /** 重构成员mWindow */
        try {
            // The plugin shares the host's Window object, so both getWindow() calls return the
            // same window from here on.
            Field mWindowField = mActivityClass.getDeclaredField("mWindow");
            mWindowField.setAccessible(true);
            mWindowField.set(mNestedActivity, getWindow());// getWindow()返回mWindow

            // PhoneWindow's inflater and Window's mContext are switched to the plugin, so views
            // inflated into the shared window are built with the plugin's context.
            Class<?> phoneWindowClass = Class.forName("com.android.internal.policy.impl.PhoneWindow");
            Field mLayoutInflaterField = phoneWindowClass.getDeclaredField("mLayoutInflater");
            mLayoutInflaterField.setAccessible(true);
            mLayoutInflaterField.set(getWindow(), LayoutInflater.from(mNestedActivity));

            Class<?> windowClass = Class.forName("android.view.Window");
            Field mContextField = windowClass.getDeclaredField("mContext");
            mContextField.setAccessible(true);
            mContextField.set(getWindow(), mNestedActivity);

            // Window callbacks now go to the plugin instead of the host. The host stays the
            // inflater's private factory, the role an Activity plays for fragment tags in layouts.
            mNestedActivity.getWindow().setCallback(mNestedActivity);
            mNestedActivity.getWindow().getLayoutInflater().setPrivateFactory(this);

            // Manifest values from the plugin entry override the window only when they differ from
            // the defaults: unspecified soft-input state and zero ui options.
            if (mNestedActivityInfo != null
                && mNestedActivityInfo.softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED) {
                mNestedActivity.getWindow().setSoftInputMode(mNestedActivityInfo.softInputMode);
            }
            if (mNestedActivityInfo != null
                && mNestedActivityInfo.uiOptions != 0) {
                mNestedActivity.getWindow().setUiOptions(mNestedActivityInfo.uiOptions);
            }

            // From API 21 the window's dismissed callback is also pointed at the plugin, through a
            // method that is looked up and made accessible by reflection.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Method setOnWindowDismissedCallbackMethod = windowClass.getDeclaredMethod("setOnWindowDismissedCallback",
                                                                                          Class.forName("android.view.Window$OnWindowDismissedCallback"));
                setOnWindowDismissedCallbackMethod.setAccessible(true);
                setOnWindowDismissedCallbackMethod.invoke(mNestedActivity.getWindow(),
                                                          mNestedActivity);
            }
        } catch (Exception e) {
            // One catch covers the whole window step, so a failure part-way leaves the earlier
            // sub-steps applied and still marks the step as failed.
            mLogger.e("HostActivity reconstructNestedActivity error! PolicyManager.makeNewWindow failed!!");
            e.printStackTrace();
            isKeyStepsOK = false;
        }

        /** 重构mInstrumentation */
        try {
            Field mInstrumentationField = mActivityClass.getDeclaredField("mInstrumentation");
            mInstrumentationField.setAccessible(true);
            // The plugin gets a WidgetInstrumentation built from the host's instrumentation and
            // the widget context; the host's own mInstrumentation is left as it was.
            mInstrumentationField.set(mNestedActivity, new WidgetInstrumentation((Instrumentation) mInstrumentationField.get(this),
                                                                                 mNestedWidgetContext));
        } catch (Exception e) {
            mLogger.e("HostActivity reconstructNestedActivity error! replace mInstrumentation failed!!");
            e.printStackTrace();
            isKeyStepsOK = false;
        }

        /** 重构mApplication */
        try {
            Field mApplicationField = mActivityClass.getDeclaredField("mApplication");
            mApplicationField.setAccessible(true);
            // Field.set throws if this context is not an Application instance, which counts as a
            // failed essential step.
            mApplicationField.set(mNestedActivity,
                                  mNestedWidgetContext.getApplicationContext());
        } catch (Exception e) {
            mLogger.e("HostActivity reconstructNestedActivity error! replace Application failed!!");
            e.printStackTrace();
            isKeyStepsOK = false;
        }

        /** 重构mActivityInfo */
        try {
            // 注入插件的ActivityInfo
            Field mActivityInfoField = mActivityClass.getDeclaredField("mActivityInfo");
            // Falls back to the host's own ActivityInfo when no manifest entry matched. A failure
            // here is only logged and does not clear isKeyStepsOK.
            mActivityInfoField.setAccessible(true);
            if (mNestedActivityInfo != null) {
                mActivityInfoField.set(mNestedActivity,
                                       mNestedActivityInfo);
            } else {
                mActivityInfoField.set(mNestedActivity,
                                       mActivityInfoField.get(this));
            }
        } catch (Exception e) {
            mLogger.e("HostActivity reconstructNestedActivity error! replace mActivityInfo failed!!");
        }

        /** 修改WindowManager特性 */
        try {
            // Rebinds the shared window's window manager with the host's token and component name,
            // taking hardware acceleration from the plugin's flags: flags containing
            // FLAG_HARDWARE_ACCELERATED give true. Before API 21, null is passed as the manager.
            // Failure here is not fatal.
            if (mNestedActivityInfo != null) {
                Field mTokenField = mActivityClass.getDeclaredField("mToken");
                mTokenField.setAccessible(true);
                Field mComponentField = mActivityClass.getDeclaredField("mComponent");
                mComponentField.setAccessible(true);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getWindow().setWindowManager((WindowManager) getSystemService(Context.WINDOW_SERVICE),
                                                 (IBinder) mTokenField.get(this),
                                                 ((ComponentName) mComponentField.get(this)).flattenToString(),
                                                 (mNestedActivityInfo.flags & ActivityInfo.FLAG_HARDWARE_ACCELERATED) != 0);
                } else {
                    getWindow().setWindowManager(null,
                                                 (IBinder) mTokenField.get(this),
                                                 ((ComponentName) mComponentField.get(this)).flattenToString(),
                                                 (mNestedActivityInfo.flags & ActivityInfo.FLAG_HARDWARE_ACCELERATED) != 0);
                }
            }
        } catch (Exception e) {
            mLogger.e("HostActivity reconstructNestedActivity error! set WindowManager feature failed!!");
        }

        /** 设置插件Activity的Theme */
        try {
            // Applies the plugin's manifest theme when it is non-zero; any exception here is only
            // logged.
            if (mNestedActivityInfo.theme != 0) {
                mNestedActivity.setTheme(mNestedActivityInfo.theme);
            }
        } catch (Exception e) {
            mLogger.e("HostActivity reconstructNestedActivity error! setTheme failed!!");
        }

        /** 根据内置表，设置被加载的插件Activity完整的mXXX成员 */
        for (String fieldName : ACTIVITY_FIELD_TO_REPLACE) {
            // Each listed member is copied in its own try, so a field missing on the running
            // platform skips only that entry; only failures on mToken and mIntent are fatal.
            try {
                Field fieldToReplace = mActivityClass.getDeclaredField(fieldName);
                fieldToReplace.setAccessible(true);
                // References are copied, not values. For example, the plugin's getIntent() returns
                // the very Intent that started the host, plugin_component_class_name and
                // plugin_widget_id extras included.
                fieldToReplace.set(mNestedActivity, fieldToReplace.get(this));
            } catch (Exception e) {
                mLogger.e("HostActivity reconstructNestedActivity error! when replacing " + fieldName);
                if ("mToken".equals(fieldName) || "mIntent".equals(fieldName)) {
                    e.printStackTrace();
                    isKeyStepsOK = false;
                }
            }
        }
    }

    @Override
    protected void onStart() {
        // Like each forwarded lifecycle callback, the host's super runs first, which also updates
        // mState, and then the plugin's matching Activity method is invoked; errors are only
        // printed.
        super.onStart();
        if (mNestedActivity != null) {
            try {
                Method onStartMethod = mActivityClass.getDeclaredMethod("onStart");
                onStartMethod.setAccessible(true);
                onStartMethod.invoke(mNestedActivity);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (mNestedActivity != null) {
            try {
                // onRestart, onResume, onPause, onStop and onDestroy follow the same pattern. An
                // exception thrown inside the plugin's callback arrives wrapped in
                // InvocationTargetException and is only printed, so the host keeps going.
                Method onRestartMethod = mActivityClass.getDeclaredMethod("onRestart");
                onRestartMethod.setAccessible(true);
                onRestartMethod.invoke(mNestedActivity);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mNestedActivity != null) {
            try {
                Method onResumeMethod = mActivityClass.getDeclaredMethod("onResume");
                onResumeMethod.setAccessible(true);
                onResumeMethod.invoke(mNestedActivity);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mNestedActivity != null) {
            try {
                Method onPauseMethod = mActivityClass.getDeclaredMethod("onPause");
                onPauseMethod.setAccessible(true);
                onPauseMethod.invoke(mNestedActivity);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mNestedActivity != null) {
            try {
                Method onStopMethod = mActivityClass.getDeclaredMethod("onStop");
                onStopMethod.setAccessible(true);
                onStopMethod.invoke(mNestedActivity);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mNestedActivity != null) {
            try {
                Method onDestroyMethod = mActivityClass.getDeclaredMethod("onDestroy");
                onDestroyMethod.setAccessible(true);
                onDestroyMethod.invoke(mNestedActivity);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }

        // Runs whether or not a plugin instance exists; removing a host that was never registered
        // leaves the widget's list unchanged.
        HostActivityManager.onHostActivityDestroyed(mNestedWidgetId, this);
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {
        // The system delivers results to the host, which is the activity it started; they are
        // passed on to the plugin's protected onActivityResult.
        try {
            Method onActivityResultMethod = mActivityClass.getDeclaredMethod("onActivityResult",
                                                                             new Class[] { int.class,
                                                                                          int.class,
                                                                                          Intent.class });
            onActivityResultMethod.setAccessible(true);
            onActivityResultMethod.invoke(mNestedActivity,
                                          requestCode,
                                          resultCode,
                                          data);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the plugin's own onBackPressed decides what a back press does,
        // and with no plugin instance it does nothing.
        if (mNestedActivity != null) {
            mNestedActivity.onBackPressed();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The plugin sees the event first; the host's own handling runs only when the plugin is
        // absent or returns false.
        if (mNestedActivity != null && mNestedActivity.onTouchEvent(event)) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mNestedActivity != null) {
            mNestedActivity.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (mNestedActivity != null) {
            mNestedActivity.onAttachFragment(fragment);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode,
                             KeyEvent event) {
        // Key down, long press and key up use the same order: plugin first, then the host's super
        // only if the plugin did not consume the event.
        if (mNestedActivity != null && mNestedActivity.onKeyDown(keyCode,
                                                                 event)) {
            return true;
        }
        return super.onKeyDown(keyCode,
                               event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode,
                                  KeyEvent event) {
        if (mNestedActivity != null && mNestedActivity.onKeyLongPress(keyCode,
                                                                      event)) {
            return true;
        }
        return super.onKeyLongPress(keyCode,
                                    event);
    }

    @Override
    public boolean onKeyUp(int keyCode,
                           KeyEvent event) {
        if (mNestedActivity != null && mNestedActivity.onKeyUp(keyCode, event)) {
            return true;
        }
        return super.onKeyUp(keyCode,
                             event);
    }

    /**
     * Exposes the widget context looked up in onCreate; null if that lookup failed.
     */
    protected WidgetContext getNestedWidgetContext() {
        return mNestedWidgetContext;
    }

    protected int getNestedWidgetId() {
        return mNestedWidgetId;
    }

    @Override
    public void onLowMemory() {
        // Only the plugin is notified here; the host's super is not called.
        if (mNestedActivity != null) {
            mNestedActivity.onLowMemory();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Host and plugin write into the same outState bundle, the host first, so their keys share
        // one namespace.
        super.onSaveInstanceState(outState);
        try {
            Method onSaveInstanceStateMethod = mActivityClass.getDeclaredMethod("onSaveInstanceState",
                                                                                new Class[] { Bundle.class });
            onSaveInstanceStateMethod.setAccessible(true);
            onSaveInstanceStateMethod.invoke(mNestedActivity,
                                             outState);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // The plugin reads the same bundle, so it gets back what its onSaveInstanceState stored
        // there.
        super.onRestoreInstanceState(savedInstanceState);
        try {
            Method onRestoreInstanceStateMethod = mActivityClass.getDeclaredMethod("onRestoreInstanceState",
                                                                                   new Class[] { Bundle.class });
            onRestoreInstanceStateMethod.setAccessible(true);
            onRestoreInstanceStateMethod.invoke(mNestedActivity,
                                                savedInstanceState);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

}
