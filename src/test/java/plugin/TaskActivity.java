/*
 * Empty DemoActivity subclass; a second host naming it finishes the first.
 */
package plugin;

public class TaskActivity extends DemoActivity {
}
