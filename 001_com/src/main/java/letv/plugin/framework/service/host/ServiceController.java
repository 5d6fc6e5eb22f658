/*
 * Routes plugin service requests to one of two lazily created controllers. Intents whose target
 * service declares a process name different from its widget's application process go to
 * ProcessHostServiceController, and all others go to HostServiceController. The choice is made per
 * intent, from the plugin_widget_id and plugin_component_class_name extras and the widget's
 * PackageInfo. Unbinding asks both controllers, because a ServiceConnection carries no intent to
 * choose by. destroyServiceController tears both down and drops the singleton, so the next
 * getInstance builds a fresh one.
 */
package letv.plugin.framework.service.host;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.text.TextUtils;

import letv.plugin.framework.base.Widget;
import letv.plugin.framework.core.WidgetManager;

public final class ServiceController {
    private static ServiceController mInstance = null;

    private HostServiceController hostServiceController;
    private ProcessHostServiceController processHostServiceController;

    private ControllerFactory controllerFactory = new ControllerFactory();
    
    private ServiceController() {
    }

    public static ServiceController getInstance() {
        if (mInstance == null) {
            mInstance = new ServiceController();
        }
        return mInstance;
    }

    private class ControllerFactory {
        /**
         * Each controller is created on first need and then reused, so all separate-process
         * services share one ProcessHostServiceController and its single host process binding.
         */
        public IController getController(Intent intent) {
            if (isSeparateProcessService(intent)) {
                if (processHostServiceController == null) {
                    processHostServiceController = new ProcessHostServiceController();
                }
                return processHostServiceController;
            }

            if (hostServiceController == null) {
                hostServiceController = new HostServiceController();
            }
            return hostServiceController;
        }

        private int getWidgetId(Intent intent) {
            // Returns -1 when the extra is missing; a widget lookup that yields null then makes
            // isSeparateProcessService throw.
            return intent.getIntExtra("plugin_widget_id", -1);
        }

        private String getClassName(Intent intent) {
            return intent.getStringExtra("plugin_component_class_name");
        }

        /**
         * For example, a service declared with process com.a:remote in a package whose application
         * process is com.a returns true. A service with no process name, one equal to com.a, or a
         * class not among the declared services returns false.
         */
        private boolean isSeparateProcessService(Intent intent) {

            int widgetId = getWidgetId(intent);
            String componentName = getClassName(intent);

            Widget widget = WidgetManager.getWidget(widgetId);
            if (widget == null) {
                throw new IllegalStateException("无法找到Widget，id：" + widgetId);
            }
            PackageInfo packageInfo = widget.getPackageInfo();

            String processName = getServiceProcessName(packageInfo, componentName);
            if (!TextUtils.isEmpty(processName) && !processName.equals(packageInfo.applicationInfo.processName)) {
                return true;
            }

            return false;
        }

        /**
         * Matches by exact fully qualified name. A package with no services returns null, while a
         * null componentName throws NullPointerException at the first declared service.
         */
        private String getServiceProcessName(PackageInfo packageInfo, String componentName) {
            if (packageInfo != null && packageInfo.services != null) {
                for (int i = 0; i < packageInfo.services.length; i++) {
                    ServiceInfo serviceInfo = packageInfo.services[i];
                    if (componentName.equals(serviceInfo.name)) {
                        return serviceInfo.processName;
                    }
                }
            }
            return null;
        }
    }

    public void initHostService(HostService service) {
        hostServiceController.initHostService(service);
    }

    public ComponentName startServiceForPlugin(Intent pluginIntent) {
        final IController controller = controllerFactory.getController(pluginIntent);
        return controller.startPluginService(pluginIntent);
    }

    public boolean bindServiceForPlugin(Intent pluginIntent, ServiceConnection conn, int flags) {
        final IController controller = controllerFactory.getController(pluginIntent);
        return controller.bindPluginService(pluginIntent, conn, flags);
    }

    public boolean stopServiceForPlugin(Intent pluginIntent) {
        final IController controller = controllerFactory.getController(pluginIntent);
        return controller.stopPluginService(pluginIntent);
    }

    /**
     * Calls both existing controllers even when the first succeeds, since the same connection may
     * have bound services of both kinds.
     */
    public boolean unbindAllServiceForPlugin(ServiceConnection conn) {

        boolean result = false, resultForProcess = false;

        if (hostServiceController != null) {
            result = hostServiceController.unbindPluginService(conn);
        }

        if (processHostServiceController != null) {
            resultForProcess = processHostServiceController.unbindPluginService(conn);
        }

        // True if either controller held the connection.
        return result || resultForProcess;
    }

    /**
     * Destroys in-process services first, then the separate-process binding. Nulling the fields
     * means the factory would create new controllers if this instance were still used.
     */
    public void destroyServiceController() {
        if (hostServiceController != null) {
            hostServiceController.destroyHostService();
            hostServiceController = null;
        }

        if (processHostServiceController != null) {
            processHostServiceController.destroyProcessHostService();
            processHostServiceController = null;
        }

        mInstance = null;
    }

}
