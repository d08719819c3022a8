package Extensions;

import android.app.Activity;
import android.os.Looper;
import android.view.Display;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDisplay;

/**
 * Opens and closes a soft keyboard of the given height (pixels) over an activity and prints what
 * KeyboardHeight reports. Argument: the keyboard's height.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyboardHeightExample {
    public static void main(String[] args) {
        ExampleRunner.run(KeyboardHeightExample.class, args);
    }

    @Test
    public void run() {
        int keyboard = Integer.parseInt(ExampleRunner.args()[0]);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        KeyboardHeight keyboardHeight = new KeyboardHeight(activity);
        keyboardHeight.setListener(height -> System.out.println("keyboard height: " + height));
        View root = activity.findViewById(android.R.id.content).getRootView();
        System.out.println("screen height: " + root.getHeight());

        System.out.println("keyboard opens (" + keyboard + " px)");
        showKeyboard(root, keyboard);
        System.out.println("keyboard closes");
        showKeyboard(root, 0);
    }

    /**
     * The keyboard is the device's part: it covers the bottom of the window, so the window's
     * visible frame (on this host, the display's) loses its height; then a layout pass runs.
     */
    static void showKeyboard(View root, int height) {
        Display display = ShadowDisplay.getDefaultDisplay();
        Shadows.shadowOf(display).setHeight(root.getHeight() - height);
        root.requestLayout();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }
}
