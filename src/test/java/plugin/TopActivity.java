/*
 * Empty DemoActivity subclass; a new host naming it finishes the older one.
 */
package plugin;

public class TopActivity extends DemoActivity {
}
