/*
 * Base timeline for node animations: setup stores the target, duration and interpolator, and
 * update(time) is called once per frame to start, advance, repeat or finish a run. The first
 * update with no start time pins startTime to that frame's time. begin runs at the start of each
 * cycle, and subclasses turn the interpolated progress into node changes in applyProgress. Inside
 * an AnimationSet, start and end changes are reported to the parent through updateRange. reset
 * returns every field to its default so AnimationPool can reuse the object.
 */
package se.rx.gl.animation;

import android.view.animation.Interpolator;

import se.rx.gl.input.SceneNode;

public class Animation {

	protected AnimationSet parent;
	protected SceneNode target;
	/**
	 * -1 means not yet started; update replaces it with the first frame time it sees.
	 */
	protected long startTime;
	protected long endTime;
	protected long duration;
	protected boolean finished = false;
	protected Interpolator interpolator;
	protected float progress;
	protected boolean fillAfter = true;
	protected boolean hideOnEnd = false;
	/**
	 * 0 finishes after the current run, -1 repeats forever, and a positive value counts the
	 * repeats still left.
	 */
	protected int repeatCount;
	protected float speed;
	protected boolean initialized = false;
	protected boolean begun = false;
	protected boolean reverse;
	/**
	 * Used only in reverse mode: the absolute time at which progress peaks at 1 before falling
	 * back to 0.
	 */
	protected long pivotTime;
	protected SceneNode secondTarget;
	protected float originX;
	protected float originY;
	protected float pivotX;
	protected float pivotY;
	protected Runnable startAction;
	protected Runnable endAction;
	protected boolean cancelled = false;
	protected boolean aborted = false;
	protected boolean abortOnRepeat = false;

	public Animation()
	{
	}

	public Animation(final SceneNode target, final long duration, final Interpolator interpolator)
	{
		this.setup(target, duration, interpolator);
	}

	public void setup(final SceneNode target, final long duration, final Interpolator interpolator)
	{
		this.target = target;
		this.startTime = -1;
		this.setDuration(duration);
		this.interpolator = interpolator;
	}

	public void computePivot() {
		// For example, duration 1000, speed 0.5 and start 200 give a pivot of 700; with no start
		// yet, the pivot stays relative until setStartTime recomputes it.
		this.pivotTime = (long) (this.duration * this.speed);
		if(this.startTime!=-1){
			this.pivotTime+=this.startTime;
		}
	}

	public long getEndTime()
	{
		return this.endTime;
	}

	public int getRepeatCount()
	{
		return this.repeatCount;
	}

	public void setDuration(final long duration)
	{
		this.duration = duration;
		// While startTime is still -1 this gives duration minus one; setStartTime recomputes the
		// end once the real start is known.
		this.endTime = this.startTime + duration;
		if (this.reverse) {
			this.computePivot();
		}
		if (this.parent != null) {
			this.parent.updateRange(this.startTime, this.endTime);
		}
	}

	public void setStartTime(final long startTime)
	{
		this.startTime = startTime;
		this.endTime = this.duration + startTime;
		if (this.reverse) {
			this.computePivot();
		}
		if (this.parent != null) {
			this.parent.updateRange(startTime, this.endTime);
		}
	}

	public boolean isCancelled()
	{
		return this.cancelled;
	}

	public void reset()
	{
		this.parent = null;
		this.target = null;
		this.interpolator = null;
		this.reverse = false;
		this.pivotTime = 0;
		this.startTime = 0;
		this.endTime = 0;
		this.duration = 0;
		this.finished = false;
		this.fillAfter = true;
		this.hideOnEnd = false;
		this.progress = 0f;
		this.repeatCount = 0;
		this.speed = 0f;
		this.initialized = false;
		this.begun = false;
		this.cancelled = false;
		this.aborted = false;
		this.abortOnRepeat = false;
		this.secondTarget = null;
		this.originX = 0f;
		this.originY = 0f;
		this.pivotX = 0f;
		this.pivotY = 0f;
		this.startAction = null;
		this.endAction = null;
	}

	public void restart()
	{
		this.begun = false;
		this.finished = false;
	}

	public void runEndAction()
	{
		if (this.endAction != null) {
			this.endAction.run();
		}
	}

	/**
	 * Runs on the first update and again at each repeat; with hideOnEnd set it makes the target
	 * visible again for the new cycle.
	 */
	protected void begin()
	{
		if (this.startAction != null) {
			this.startAction.run();
		}
		if (this.secondTarget != null) {
			this.target.alignTo(this.originX, this.originY, this.secondTarget, this.pivotX, this.pivotY);
		}
		if(this.hideOnEnd) {
			this.target.setVisible(true);
		}
	}

	public boolean hasEnded(final long time)
	{
		// Strict comparison, so a frame at exactly endTime is still treated as in progress.
		return time > this.endTime;
	}

	public boolean hasStarted(final long time)
	{
		return this.startTime != -1 && time >= this.startTime;
	}

	/**
	 * Returns true once the run has finished, and false while running, before the start time, or
	 * after an abort on repeat.
	 */
	public boolean update(final long time) {
		if (this.aborted) {
			return false;
		}
		if (this.finished) {
			return true;
		}
		if (this.startTime == -1) {
			this.setStartTime(time);
		}
		if (!this.hasStarted(time)) {
			return false;
		}
		if (!this.begun) {
			this.markInitialized();
			this.begun = true;
			this.begin();
		}
		// A loop, not an if, so one late frame can step over several cycles. For example, with
		// duration 100, start 0, repeatCount 2 and time 250, the first pass restarts at 100, the
		// second at 200, and progress ends at 0.5.
		while (this.hasEnded(time)) {
			this.initialized = false;
			if (this.reverse) {
				this.applyProgress(0f);
			} else {
				this.applyProgress(1f);
			}
			if (this.repeatCount == 0) {
				if (this.target != null) {
					this.target.setVisible(this.fillAfter);
				}
				this.finished = true;
				return true;
			} else if (this.repeatCount == -1 || this.repeatCount-- > 0) {
				if (this.abortOnRepeat) {
					this.applyProgress(0f);
					this.aborted = true;
					return false;
				}
				// Chains the next cycle onto the previous end time rather than the frame time, so
				// cycles stay evenly spaced.
				this.setStartTime(this.endTime);
				this.updateProgress(time);
				if (this.endAction != null) {
					this.endAction.run();
				}
				this.begin();
			}
		}
		this.updateProgress(time);
		this.applyProgress(this.progress);
		return false;
	}

	public void setSpeed(final float speed, final boolean reverse)
	{
		this.speed = speed;
		this.reverse = reverse;
		if (this.reverse) {
			this.computePivot();
		}
	}

	public void setFillAfter(final boolean fillAfter)
	{
		this.fillAfter = fillAfter;
	}

	public long getStartTime()
	{
		return this.startTime;
	}

	protected void applyProgress(final float progress)
	{

	}

	public void cancel()
	{
		this.cancelled = true;
	}

	public void setEndAction(final Runnable endRunnable)
	{
		this.endAction = endRunnable;
	}

	protected void markInitialized() {
		this.initialized = true;
	}

	public void setParent(final AnimationSet parent)
	{
		this.parent = parent;
	}

	public void setRepeatCount(final int count)
	{
		this.repeatCount = count;
	}

	public void setHideOnEnd(final boolean hideOnEnd)
	{
		this.hideOnEnd = hideOnEnd;
	}

	public void setStartAction(final Runnable startAction)
	{
		this.startAction = startAction;
	}

	protected void updateProgress(final long time)
	{
		// At or before startTime the previous progress value is kept, and it is still passed
		// through the interpolator, which must be set.
		if (time > this.startTime) {
			if (this.reverse) {
				// Reverse mode rises from 0 to 1 until the pivot, then falls back; for example,
				// start 0, pivot 500, end 1000 and time 750 give 0.5 before interpolation.
				if (time < this.pivotTime) {
					this.progress = (float) (time - this.startTime) / (float) (this.pivotTime - this.startTime);
				} else {
					this.progress = 1f - ((float) (time - this.pivotTime) / (float) (this.endTime - this.pivotTime));
				}
			} else {
				this.progress = (float) (time - this.startTime) / this.duration;
			}
		}
		this.progress = this.interpolator.getInterpolation(this.progress);
	}

}
