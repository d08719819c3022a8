// Stand-in for the game engine's log.
package Runtime;

public class Log {
    public static void Log(String text) {
        android.util.Log.i("MMFRuntime", text);
    }
}
