/*
 * Launches an installed widget through an AsyncTask. In the background it reuses the context
 * cached by WidgetManager for the widget id or builds a new one, then parses the widget's manifest
 * once. Back on the main thread, a new context gets its plugin Application made and created
 * through reflection on framework classes. The widget's activator class is then instantiated and
 * started, and the optional listener is told of success. A failure in creating the context or in
 * the main-thread steps reaches onLaunchFailure with the exception instead.
 */
package letv.plugin.framework.core;

import android.app.ActivityThread;
import android.app.Application;
import android.app.Instrumentation;
import android.app.LoadedApk;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import java.lang.reflect.Field;

import letv.plugin.framework.base.Widget;
import letv.plugin.framework.base.WidgetActivator;
import letv.plugin.framework.base.WidgetContext;
import letv.plugin.framework.core.manifest.ManifestParser;
import letv.plugin.framework.core.manifest.WidgetLightManifest;
import letv.plugin.framework.log.Logger;
import letv.plugin.framework.utils.StringUtils;

/**
 * 启动widget
 */
public final class WidgetLauncher {

    /**
     * Called from onPostExecute, so on the main thread.
     */
    public interface WidgetLaunchListener {
        void onLaunchSuccess(Widget widget, WidgetContext context);

        void onLaunchFailure(Widget widget, Exception exception);
    }


    private final Logger mLogger = new Logger(WidgetLauncher.class.getSimpleName());

    /**
     * Null when the no-argument constructor is used; results are then not reported.
     */
    private WidgetLaunchListener launchListener;

    public WidgetLauncher(WidgetLaunchListener listener) {
        this.launchListener = listener;
    }

    public WidgetLauncher() {
    }


    /**
     * The cache lookup runs on the calling thread; a null result makes the task build a new
     * context.
     */
    public void doAsyncLaunch(Context hostContext, Widget widget, Bundle extras) {
        WidgetContext widgetContext = WidgetManager.getWidgetContext(widget.getWidgetId());
        new LaunchAsyncTask(widget, extras, widgetContext, hostContext).execute();
    }

    class LaunchAsyncTask extends AsyncTask<Void, Void, Exception> {

        private final Widget widget;
        private final Bundle extras;
        /**
         * Not final because doInBackground replaces it when nothing was cached.
         */
        private WidgetContext widgetContext;
        private final Context hostContext;

        public LaunchAsyncTask(Widget widget, Bundle extras, WidgetContext widgetContext, Context hostContext) {
            this.widget = widget;
            this.extras = extras;
            this.widgetContext = widgetContext;
            this.hostContext = hostContext;
        }

        @Override
        protected Exception doInBackground(Void[] params) {
            // 创建插件Context
            if (widgetContext == null) {
                try {
                    widgetContext = createWidgetContext(hostContext, widget);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Returning the exception instead of throwing carries it to onPostExecute.
                    return e;
                }
            }

            // 解析插件manifest
            parseWidgetManifest(widget, widgetContext);

            return null;
        }

        @Override
        protected void onPostExecute(Exception exception) {
            mLogger.i("finished launch================");

            if (exception != null) {
                launchFailure(widget, exception);
                return;
            }

            // A context other than the one cached for this id is treated as new and gets an
            // Application; a reused cached context keeps its existing one.
            try {
                //设置插件的Application；再次启动时沿用已缓存Context的Application
                if (widgetContext != WidgetManager.getWidgetContext(widget.getWidgetId())) {
                    makeWidgetApplication(widgetContext);
                }

                //启动插件的WidgetActivator
                startWidgetActivator(widgetContext, widget, extras);
            } catch (Exception e) {
                e.printStackTrace();
                launchFailure(widget, e);
                return;
            }

            launchSuccess(widget, widgetContext);

        }
    }

    /**
     * 需要在子线程中完成
     */
    WidgetContext createWidgetContext(Context hostContext, Widget widget) throws Exception {
        WidgetContext widgetContext = null;
        try {  // 创建插件的Context
            widgetContext = WidgetContextMaker.makeWidgetContext(widget, hostContext);
        } catch (Exception e) {
            // Every failure is rethrown as a RuntimeException that keeps the cause.
            throw new RuntimeException(
                    "WidgetManager getOrCreateWidgetContext exception! create WidgetContext failed!", e);
        }
        return widgetContext;
    }

    /**
     * 通过插件的LoadedApk创建插件Application，设置其mBase为插件Context，
     * 并借助instrumentation调用Application的onCreate
     */
    void makeWidgetApplication(WidgetContext context) throws ClassNotFoundException, NoSuchFieldException,
            IllegalArgumentException, IllegalAccessException {
        // The nested context is read as a ContextImpl, whose mPackageInfo field holds the widget's
        // LoadedApk.
        Context baseContext = context.getNestedAppContext();
        Class<?> contextImplClass = Class.forName("android.app.ContextImpl");
        Field packageInfoField = contextImplClass.getDeclaredField("mPackageInfo");
        packageInfoField.setAccessible(true);
        LoadedApk loadedWidgetApk = (LoadedApk) packageInfoField.get(baseContext);
        // No instrumentation is passed, so onCreate is not run here, which is why
        // callApplicationOnCreate follows.
        Application application = loadedWidgetApk.makeApplication(false, null);
        //修改application的mBase为插件的Context

        Class<?> contextWrapperClass = Class.forName("android.content.ContextWrapper");
        Field mBaseField = contextWrapperClass.getDeclaredField("mBase");
        mBaseField.setAccessible(true);
        // Routes the Application's Context calls to the widget context.
        mBaseField.set(application, context);
        // call application onCreate
        callApplicationOnCreate(application);
    }

    private void callApplicationOnCreate(Application application) {
        // With no instrumentation, onCreate is never called. An exception is rethrown unless
        // onException reports it handled.
        Instrumentation instrumentation = ActivityThread.currentActivityThread().getInstrumentation();
        if (instrumentation != null) {
            try {
                instrumentation.callApplicationOnCreate(application);
            } catch (Exception e) {
                if (!instrumentation.onException(application, e)) {
                    throw new RuntimeException("Unable to create application "
                            + application.getClass().getName() + ": " + e.toString(), e);
                }
            }
        }
    }

    /**
     * 启动插件的WidgetActivator
     */
    private void startWidgetActivator(WidgetContext widgetContext, Widget widget, Bundle extras) throws Exception {
        // With no activator nothing is started, yet the launch is still reported as a success.
        String activator = widget.getWidgetActivator();
        if (!StringUtils.equalsNull(activator)) {
            // Loaded through the widget's class loader; it needs a public no-argument constructor,
            // and a class that is not a WidgetActivator fails the cast, which onPostExecute
            // catches.
            Class<?> activatorClazz = widgetContext.getClassLoader().loadClass(activator);
            WidgetActivator widgetActivator = (WidgetActivator) activatorClazz.newInstance();
            if (extras == null) {
                widgetActivator.start(widgetContext);
            } else {
                widgetActivator.start(widgetContext, extras);
            }
        }
    }

    /**
     * 解析插件的Manifest
     */
    void parseWidgetManifest(Widget widget, WidgetContext widgetContext) {
        // Parsed only once per Widget object; the cast requires a WidgetImpl.
        if (!widget.hasLightManifest()) {
            WidgetLightManifest manifest = ManifestParser.parse(widgetContext);
            ((WidgetImpl) widget).setLightManifest(manifest);
        }
    }

    private void launchSuccess(Widget widget, WidgetContext context) {
        if (launchListener != null) {
            launchListener.onLaunchSuccess(widget, context);
        }
    }

    private void launchFailure(Widget widget, Exception exception) {
        if (launchListener != null) {
            launchListener.onLaunchFailure(widget, exception);
        }
    }


}
