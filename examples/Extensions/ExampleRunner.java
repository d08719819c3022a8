package Extensions;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Runs an example class under Robolectric, the Android host. The command line's arguments reach
 * it through a system property, as Robolectric loads the example's classes anew.
 */
public class ExampleRunner {
    public static void run(Class<?> example, String[] commandLine) {
        System.setProperty("example.args", String.join("\n", commandLine));
        Result result = JUnitCore.runClasses(example);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    public static String[] args() {
        return System.getProperty("example.args").split("\n");
    }
}
