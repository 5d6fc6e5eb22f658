/*
 * Runs a plugin Service object inside the framework: it loads the plugin's service class through
 * the widget's class loader, attaches the widget's contexts, and calls lifecycle callbacks by
 * reflection on android.app.Service. Start and bind each prepare the environment and call onCreate
 * when the state is INVALIDE or DESTROYED, then call onStartCommand or onBind. Unbind counts binds
 * down, calls onUnbind at zero, and destroys a service that was not started. mState, bindCount,
 * isStarted and the cached iBinder together track the start and bind lifecycle. Subclasses must
 * set up what initRequiredComponents covers, including mWidgetContext, before the service class is
 * loaded.
 */
package letv.plugin.framework.service.plugin;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.IBinder;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import letv.plugin.framework.base.Widget;
import letv.plugin.framework.base.WidgetContext;
import letv.plugin.framework.core.WidgetManager;
import letv.plugin.framework.log.Logger;

public abstract class AbsPluginService {

    /**
     * Only INVALIDE and DESTROYED trigger re-initialisation and onCreate; the other values just
     * record the last callback made.
     */
    public enum State {
        INVALIDE, CREATED, STARTED, BINDED, UNBINDED, REBINDED, DESTROYED
    }

    protected final String widgetServiceClassName; // 插件中Service的完整类名
    protected final int widgetId;
    protected final String widgetLocation;

    protected Service widgetService; // 插件的Service对象

    protected Widget mWidget;
    protected WidgetContext mWidgetContext;

    /**
     * Starts as INVALIDE so the first start or bind initialises and creates the service.
     */
    private State mState = State.INVALIDE;
    /**
     * Cached after the first onBind and returned to every later bind until destroy clears it, so
     * onBind runs once per created instance.
     */
    private IBinder iBinder;// onBind生成的binder

    protected Class<?> mServiceClass;

    protected int startCommandReturned;// onStartCommand返回的值
    private final ComponentName componentName;

    /**
     * Cleared when attaching the base context or replacing mApplication fails; start and bind then
     * refuse to run the plugin.
     */
    private boolean isKeyStepsOK = true;

    private final Logger mLogger = new Logger("AbsPluginService");

    /**
     * Incremented on each bind that returns a binder and decremented on each unbind; isLastUnbind
     * reports true at zero.
     */
    private int bindCount = 0;
    private boolean isStarted;// 已被start且尚未stop
    private static final String[] ACTIVITY_FIELD_TO_REPLACE = new String[] { "mStartCompatibility" };

    protected AbsPluginService(String serviceClassName, int widgetId, String widgetLocation) {
        this.widgetServiceClassName = serviceClassName;
        this.widgetId = widgetId;
        this.widgetLocation = widgetLocation;
        // Fixed at construction from the widget's package name, so the widget must already be
        // known to WidgetManager when this object is built.
        componentName = new ComponentName(WidgetManager.getWidget(widgetId).getPackageInfo().packageName, widgetServiceClassName);
    }

    public boolean isLastUnbind() {
        return bindCount == 0;
    }

    public boolean isStarted() {
        return isStarted;
    }

    /**
     * A first start on an INVALIDE service runs initEnvironment, onCreate and then onStartCommand,
     * returning its result. A second start while STARTED skips both init and onCreate. If setup
     * failed, it returns START_STICKY without calling the plugin.
     */
    public int startPluginService(Intent intent, int flags, int startId) {
        initEnvironment();
        if (widgetService == null || !isKeyStepsOK) {
            mLogger.e("HostService onCreate error!! Create nested activity failed!!!!");
            return Service.START_STICKY;
        }

        // initEnvironment does not change mState, so this check sees the same state and onCreate
        // follows a fresh init.
        if (mState == State.DESTROYED || mState == State.INVALIDE) {
            invokeServiceOnCreate();   //为了与onStartCommand的生命周期一致，在插件化这里的onCreate执行早一点
        }

        isStarted = true;
        startCommandReturned = invokeServiceOnStartCommand(intent, flags, startId);
        return startCommandReturned;
    }

    /**
     * Returns false only when already destroyed; otherwise onDestroy runs even while bindCount is
     * above zero.
     */
    public boolean stopPluginService() {
        if (mState != State.DESTROYED) {
            invokeServiceOnDestroy();
        } else {
            return false;
        }
        return true;
    }

    /**
     * Returns null when setup failed, without counting the bind.
     */
    public IBinder bindPluginService(Intent intent) {
        initEnvironment();
        if (widgetService == null || !isKeyStepsOK) {
            mLogger.e("HostService onCreate error!! Create nested activity failed!!!!");
            return null;
        }

        if (mState == State.DESTROYED || mState == State.INVALIDE) {
            invokeServiceOnCreate();
        }

        if (iBinder == null) {
            iBinder = invokeServiceOnBind(intent);
        }

        bindCount++;

        mLogger.d("onBind>>>>>counts-----------> " + bindCount);

        return iBinder;
    }

    public boolean unbindPluginService(Intent intent) {
        if (widgetService == null) {
            mLogger.e("HostService create error!! on unbindPluginService ");
            return false;
        }

        // An unbind with no outstanding binds throws IllegalArgumentException rather than
        // returning false.
        if (bindCount == 0) {
            throw new IllegalArgumentException("Service not registered: " + widgetService.toString());
        }

        bindCount--;

        // 最后一个绑定解除时，执行onUnbind；未被start的Service随之销毁
        if (bindCount == 0) {
            invokeServiceOnUnbind(intent);
            if (!isStarted) {
                invokeServiceOnDestroy();
            }
        }

        mLogger.d("onUnBind>>>>>counts-----------> " + bindCount);

        return true;
    }

    public void lowServiceMemory() {
        invokeServiceOnLowMemory();
    }

    public void trimServiceMemory(int level) {
        invokeServiceOnTrimMemory(level);
    }

    public ComponentName getComponentName() {
        return componentName;
    }

    public String getWidgetServiceClassName() {
        return widgetServiceClassName;
    }

    /**
     * 初始化需要装载的组件，包括：资源、类加载器等等
     */
    protected abstract void initRequiredComponents();

    /**
     * Looks methods up on android.app.Service rather than the plugin class, so the base
     * declaration is found and invoke dispatches to the plugin's override. Failures are only
     * printed, and the state still advances to CREATED.
     */
    protected void invokeServiceOnCreate() {
        try {
            Method onCreateMethod = mServiceClass.getDeclaredMethod("onCreate");
            onCreateMethod.setAccessible(true);
            onCreateMethod.invoke(widgetService);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mState = State.CREATED;
    }

    protected int invokeServiceOnStartCommand(Intent intent, int flags, int startId) {
        // The state becomes STARTED before the call, and START_STICKY is returned if the
        // reflective call fails.
        mState = State.STARTED;

        int result = Service.START_STICKY;
        try {
            Method onStartCommandMethod = mServiceClass.getDeclaredMethod("onStartCommand", Intent.class, int.class, int.class);
            onStartCommandMethod.setAccessible(true);
            result = (Integer) onStartCommandMethod.invoke(widgetService, intent, flags, startId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    protected IBinder invokeServiceOnBind(Intent intent) {
        mState = State.BINDED;

        IBinder result = null;
        try {
            Method onBindMethod = mServiceClass.getDeclaredMethod("onBind", Intent.class);
            onBindMethod.setAccessible(true);
            result = (IBinder) onBindMethod.invoke(widgetService, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    protected void invokeServiceOnDestroy() {
        // 置为DESTROYED后，下次start或bind时会重新初始化，onBind也会重新执行
        mState = State.DESTROYED;
        isStarted = false;
        iBinder = null;

        try {
            Method onDestroy = mServiceClass.getDeclaredMethod("onDestroy");
            onDestroy.setAccessible(true);
            onDestroy.invoke(widgetService);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void invokeServiceOnStart(Intent intent, int startId) {
        mState = State.STARTED;
        try {
            Method onStart = mServiceClass.getDeclaredMethod("onStart", Intent.class, int.class);
            onStart.setAccessible(true);
            onStart.invoke(widgetService, intent, startId);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    protected void invokeServiceOnConfigurationChanged(Configuration newConfig) {

    }

    protected void invokeServiceOnLowMemory() {
        try {
            Method onLowMemory = mServiceClass.getDeclaredMethod("onLowMemory");
            onLowMemory.setAccessible(true);
            onLowMemory.invoke(widgetService);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void invokeServiceOnTrimMemory(int level) {
        try {
            Method onTrimMemory = mServiceClass.getDeclaredMethod("onTrimMemory", int.class);
            onTrimMemory.setAccessible(true);
            onTrimMemory.invoke(widgetService, level);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false if the reflective call fails; unbindPluginService does not use the result.
     */
    protected boolean invokeServiceOnUnbind(Intent intent) {
        mState = State.UNBINDED;
        boolean result = false;
        try {
            Method onUnbindMethod = mServiceClass.getDeclaredMethod("onUnbind", Intent.class);
            onUnbindMethod.setAccessible(true);
            result = (Boolean) onUnbindMethod.invoke(widgetService, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;

    }

    protected void invokeServiceOnRebind(Intent intent) {
        try {
            Method onRebind = mServiceClass.getDeclaredMethod("onRebind", Intent.class);
            onRebind.setAccessible(true);
            onRebind.invoke(widgetService, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void invokeServiceOnTaskRemoved(Intent rootIntent) {
        //不做任何处理，保留扩展

    }

    /**
     * Creates a new plugin Service through its no-arg constructor on every re-initialisation. If
     * loading fails, widgetService keeps its previous value, which is null on first use and is
     * checked by start and bind.
     */
    private void initServiceComponents() {
        ClassLoader cl = mWidgetContext.getClassLoader();
        try {
            widgetService = (Service) cl.loadClass(widgetServiceClassName).newInstance();
            mServiceClass = Class.forName("android.app.Service");
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }
    
    //确保init是在create之前进行的
    private void initEnvironment() {
        // Runs for INVALIDE or DESTROYED, so a destroyed service gets a fresh instance and context
        // before onCreate. The order matters: initServiceComponents reads mWidgetContext, and
        // reconstructNestedService reads widgetService and mServiceClass.
        if (mState == State.INVALIDE || mState == State.DESTROYED) {
            initRequiredComponents();
            initServiceComponents();
            reconstructNestedService();
        }
    }

    /**
     * Sets the widget's nested app context as the Service's base context and sets
     * Service.mApplication to the widget's application context. Either failure marks setup as
     * failed.
     */
    private void reconstructNestedService() {

        try {
            final Class<?> ContextWrapperClass = Class.forName("android.content.ContextWrapper");
            Method attachBaseContextMethod = ContextWrapperClass.getDeclaredMethod("attachBaseContext", Context.class);
            attachBaseContextMethod.setAccessible(true);
            attachBaseContextMethod.invoke(widgetService, mWidgetContext.getNestedAppContext());
        } catch (Exception e) {
            mLogger.e("AbsPluginService reconstructNestedService error! attachBaseContext failed!!");
            e.printStackTrace();
            isKeyStepsOK = false;
        }

        try {
            Field mApplicationField = mServiceClass.getDeclaredField("mApplication");
            mApplicationField.setAccessible(true);
            mApplicationField.set(widgetService, mWidgetContext.getApplicationContext());
        } catch (Exception e) {
            mLogger.e("AbsPluginService reconstructNestedService error! replace Application failed!!");
            e.printStackTrace();
            isKeyStepsOK = false;
        }

        // Fields in ACTIVITY_FIELD_TO_REPLACE are handled one by one; a failure is logged and does
        // not mark setup as failed.
        for (String fieldName : ACTIVITY_FIELD_TO_REPLACE) {
            try {
                Field fieldToReplace = mServiceClass.getDeclaredField(fieldName);
                fieldToReplace.setAccessible(true);
                fieldToReplace.set(widgetService, fieldToReplace.get(this));
            } catch (Exception e) {
                mLogger.e("AbsPluginService reconstructNestedService error! when replacing " + fieldName);
            }
        }
    }
}
