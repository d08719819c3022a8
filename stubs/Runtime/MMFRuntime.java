// Stand-in for the game engine's activity: the running one, and the application's option word.
package Runtime;

import android.app.Activity;
import android.os.Bundle;

public class MMFRuntime extends Activity {
    public static MMFRuntime inst;

    /** The running application; hdr2Options bit 0x400 is its auto-end option. */
    public static class App {
        public int hdr2Options;
    }

    public App app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inst = this;
        app = new App();
    }
}
