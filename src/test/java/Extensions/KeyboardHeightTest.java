/*
 * Checks, under Robolectric, that KeyboardHeight reports an open keyboard's height once and then 0
 * when it closes, and never reports a keyboard of 15% of the root view's height. Each test moves a
 * fake keyboard with KeyboardHeightExample.showKeyboard and compares the values the listener
 * recorded.
 */
package Extensions;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyboardHeightTest {
    /**
     * Every value the listener receives, in the order received.
     */
    private final List<Integer> reports = new ArrayList<>();
    private View root;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new KeyboardHeight(activity).setListener(reports::add);
        root = activity.findViewById(android.R.id.content).getRootView();
    }

    @Test
    public void reportsTheHeightOnceWhenOpenAndZeroWhenClosed() {
        // A third of the root height counts as open, so it is reported once. Growing it by 20
        // pixels must add no second report, and closing adds 0.
        int third = root.getHeight() / 3;
        KeyboardHeightExample.showKeyboard(root, third);
        KeyboardHeightExample.showKeyboard(root, third + 20);
        KeyboardHeightExample.showKeyboard(root, 0);
        assertEquals(List.of(third, 0), reports);
    }

    @Test
    public void aKeyboardUnderFifteenPercentIsNotReported() {
        // Exactly 15% of the root height. No opening is reported, so closing afterwards must
        // report nothing either.
        KeyboardHeightExample.showKeyboard(root, root.getHeight() * 15 / 100);
        KeyboardHeightExample.showKeyboard(root, 0);
        assertEquals(List.of(), reports);
    }
}
