/*
 * Picks a linear or elastic zoom animation from the first argument. It then advances the main
 * looper's clock by 16 ms per frame and samples animate() until the animation sets completed or
 * 1000 frames have passed.
 */
package Extensions;

import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * Steps a zoom animation frame by frame (16 ms) and prints the time and value of each frame.
 * Arguments: linear|elastic start end milliseconds [friction].
 */
@RunWith(RobolectricTestRunner.class)
public class ZoomExample {
    public static void main(String[] args) {
        ExampleRunner.run(ZoomExample.class, args);
    }

    @Test
    public void run() {
        String[] args = ExampleRunner.args();
        float start = Float.parseFloat(args[1]);
        float end = Float.parseFloat(args[2]);
        int millis = Integer.parseInt(args[3]);
        // The friction argument is read only for the elastic animation; the linear one takes none.
        CRunScreenZoomAnim anim = args[0].equals("elastic")
                ? new CRunScreenZoomAnimElastic(start, end, millis, Integer.parseInt(args[4]))
                : new CRunScreenZoomAnimLinear(start, end, millis);
        // Times are printed relative to this start, so the first frame's line shows the 16 ms just
        // idled.
        long begin = SystemClock.uptimeMillis();
        // The 1000-frame cap stops an animation that never completes from looping forever.
        for (int frame = 0; frame < 1000 && !anim.completed; frame++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            float value = anim.animate();
            System.out.println((SystemClock.uptimeMillis() - begin) + " ms: " + value);
        }
        System.out.println(anim.completed ? "completed" : "not completed after 1000 frames");
    }
}
