package Extensions;

/**
 * Base of the zoom animations: animate() gives the value for the current time and sets completed
 * once the animation has reached its end.
 */
abstract class CRunScreenZoomAnim
{
	public boolean completed;

	public abstract float animate();
}
