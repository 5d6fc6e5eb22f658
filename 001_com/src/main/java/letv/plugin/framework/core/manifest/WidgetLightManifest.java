/*
 * Holds the package name and the declared activity and service class names. ManifestParser fills
 * it through package-private fields, and both lists start empty.
 */
package letv.plugin.framework.core.manifest;

import java.util.ArrayList;
import java.util.List;

/**
 * 插件manifest中与宿主相关的部分：包名及声明的Activity、Service类名
 */
public class WidgetLightManifest {
	String packageName;
	final List<String> activities = new ArrayList<String>();
	final List<String> services = new ArrayList<String>();
}
