/*
 * Zoom animation that moves linearly from start to end over the given milliseconds of uptime, then
 * holds end and marks itself completed.
 */
package Extensions;

import android.os.SystemClock;

class CRunScreenZoomAnimLinear
    extends CRunScreenZoomAnim
{
	private float current;
	private float end;
	private float initial;
	private long initialTime;
	private long duration;
	
	public CRunScreenZoomAnimLinear()
	{
	}
	
	public CRunScreenZoomAnimLinear(float start, float end, int millis)
	{
		initial = start;
		this.end = end;
		duration = millis;
		current = start;
		initialTime = SystemClock.uptimeMillis();
		completed = false;
	}
	
	@Override
	public float animate()
	{
		long time = SystemClock.uptimeMillis() - initialTime;
		if (time >= duration)
		{
			completed = true;
			current = end;
		}
		else
		{
			// For 1.0 to 2.0 over 1000 ms, 250 ms in gives 1.25.
			current = initial + (end - initial) * time / duration; 
		}
		return current;
	}
}
