/*
 * Zoom animation that moves from start to end in a quarter-cosine step, then swings past end and
 * back around it. Each time the value reaches end, the swing size and step time are multiplied by
 * factor, and it snaps to end once a step would last under 10 ms.
 */
package Extensions;

import android.os.SystemClock;

class CRunScreenZoomAnimElastic
    extends CRunScreenZoomAnim
{
	private float current;
	private float end;
	private float middle;
	private long initialTime;
	private long duration;
	private float length;
	private float factor;
	
	private float phase;
	
	public CRunScreenZoomAnimElastic()
	{
	}
	
	public CRunScreenZoomAnimElastic(float start, float end, int millis, int friction)
	{
		middle = (end + start) / 2;
		this.end = end;
		duration = millis;
		length = end - start;
		// friction below 2 is treated as 2, so the factor stays in (0,0.5] and the swings shrink
		// until the animation ends; with friction 2 each swing is half the last.
		factor = (float) (1.0/Math.max(friction, 2.0));
		current = start;
		initialTime = SystemClock.uptimeMillis();
		completed = false;
		phase = 0;
	}
	
	@Override
	public float animate()
	{
		double percent = (SystemClock.uptimeMillis() - initialTime) / (double)duration;
		double position = (percent * Math.PI / 2.0);
		
		if (position >= Math.PI/2.0)
		{
			// Phases 0 and 2 finish exactly on end. With 400 ms and friction 2 the step times run
			// 400, 200, 100, 50, 25, 12, and the drop to 6 completes the animation.
			if (phase == 0.0f || phase == 2.0f)
			{
				length *= factor;
				duration *= factor;
				if (duration < 10)
				{
					completed = true;
					current = end;
					return current;
				}
			}
			phase = (phase + 1.0f) % 4.0f;
			position = 0.0f;
			initialTime = SystemClock.uptimeMillis();
		}
		
		current = (float) (end - length * Math.cos(position + (phase * (Math.PI / 2.0))));
		return current;
	}
	
}
