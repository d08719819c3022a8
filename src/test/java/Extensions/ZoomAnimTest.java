/*
 * Checks the zoom animations under Robolectric by moving the main looper's clock forward and then
 * reading animate(). The linear one must be halfway at half its time and land exactly on its end
 * value. The elastic one must overshoot its target before settling on it with completed set.
 */
package Extensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class ZoomAnimTest {
    /**
     * Runs the paused main looper forward by millis, running whatever falls due in that time.
     */
    private static void advance(long millis) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Steps the animation a frame at a time until it completes; returns the largest value seen. */
    private static float runToEnd(CRunScreenZoomAnim anim) {
        float max = Float.NEGATIVE_INFINITY;
        // The cap of 10000 frames, about 160 seconds at 16 ms a frame, ends the loop if completed
        // never turns true.
        for (int frame = 0; frame < 10000 && !anim.completed; frame++) {
            advance(16);
            max = Math.max(max, anim.animate());
        }
        return max;
    }

    @Test
    public void linearMovesAtConstantSpeedThenCompletesAtTheEnd() {
        CRunScreenZoomAnimLinear anim = new CRunScreenZoomAnimLinear(1f, 2f, 1000);
        advance(500);
        // The animation goes from 1 to 2 over 1000 ms, so 500 ms in gives 1 + 0.5 × (2 − 1) = 1.5.
        assertEquals(1.5f, anim.animate(), 0.001f);
        assertFalse(anim.completed);
        advance(500);
        assertEquals(2f, anim.animate(), 0f);
        assertTrue(anim.completed);
    }

    @Test
    public void linearWithNoTimeCompletesAtOnce() {
        CRunScreenZoomAnimLinear anim = new CRunScreenZoomAnimLinear(1f, 2f, 0);
        assertEquals(2f, anim.animate(), 0f);
        assertTrue(anim.completed);
    }

    @Test
    public void elasticSwingsPastTheEndAndSettlesThere() {
        CRunScreenZoomAnimElastic anim = new CRunScreenZoomAnimElastic(1f, 2f, 500, 2);
        // The peak must pass 2.1, more than a tenth of the 1-unit distance beyond the target.
        assertTrue(runToEnd(anim) > 2.1f);
        assertTrue(anim.completed);
        assertEquals(2f, anim.animate(), 0f);
    }

    @Test
    public void elasticFrictionBelowTwoIsTreatedAsTwoAndStillEnds() {
        // Friction 0 and only 8 ms: the test expects this to act as friction 2 and still finish on
        // 2.
        CRunScreenZoomAnimElastic anim = new CRunScreenZoomAnimElastic(1f, 2f, 8, 0);
        runToEnd(anim);
        assertTrue(anim.completed);
        assertEquals(2f, anim.animate(), 0f);
    }
}
