/*
 * Groups animations on a shared timeline: each added child reports its times through updateRange,
 * widening the set's start and end. update advances the set's own clock through the base class,
 * then each child. With repeatCount 0, a finished child is removed, its end action is run and it
 * goes back to the pool. update returns true once no children remain.
 */
package se.rx.gl.animation;

import se.rx.render.IterationSafeList;

import java.util.Iterator;

public class AnimationSet extends Animation {

	private IterationSafeList<Animation> children = new IterationSafeList<>();
	private AnimationPool pool;

	@SuppressWarnings("unused")
	AnimationSet()
	{
	}

	public void addAnimation(final Animation a)
	{
		// The cancelled flag marks a child as already added, so adding the same instance a second
		// time throws.
		if (a.isCancelled()) {
			throw new IllegalArgumentException("Animation already added!");
		}
		a.cancel();
		a.setParent(this);
		this.children.add(a);
		// A child without its own start takes the set's start; if both are unset, the first update
		// pins them later.
		if (a.getStartTime() == -1 && this.startTime != -1) {
			a.setStartTime(this.startTime);
		}
		this.updateRange(a.getStartTime(), a.getEndTime());
	}

	@Override
	public void setRepeatCount(final int count)
	{
		super.setRepeatCount(count);

	}

	/**
	 * Only widens the span; for example, a set at 100..500 given a child at 50..300 becomes
	 * 50..500 with a duration of 450.
	 */
	public void updateRange(final long startTime, final long endTime)
	{
		if (this.endTime < endTime) {
			this.endTime = endTime;
		}
		if (this.startTime == -1 || this.startTime > startTime) {
			this.startTime = startTime;
		}
		this.duration = this.endTime - this.startTime;
	}

	@Override
	public boolean update(final long time) {
		// The base class handles the set's own start, repeats and begin or end actions, since
		// updateProgress here is empty and applyProgress does nothing.
		super.update(time);
		if (!this.aborted) {
			final Iterator<Animation> iterator = this.children.iterator();
			while (iterator.hasNext()) {
				final Animation next = iterator.next();
				// When the set repeats, finished children are kept so setStartTime can restart
				// them on the next cycle.
				if (next.update(time) && this.repeatCount == 0) {
					iterator.remove();
					next.runEndAction();
					this.pool.recycle(next);
				}
			}
		}
		return this.children.isEmpty();
	}

	@Override
	public void setStartTime(final long startTime)
	{
		// Shifts every child by the same delta and restarts it, so a repeat replays the group with
		// its offsets kept; a child at 200 moves to 1200 when the set moves from 0 to 1000.
		long delta = startTime - this.startTime;
		this.startTime = startTime;
		this.endTime = this.duration + startTime;
		for (int i = 0; i < this.children.size(); i++) {
			Animation animation = this.children.get(i);
			animation.setStartTime(animation.getStartTime() + delta);
			animation.restart();
			if (this.endTime < animation.getEndTime()) {
				this.endTime = animation.getEndTime();
				this.duration = this.endTime - this.startTime;
			}
		}
	}

	@Override
	public void reset() {
		super.reset();
		for(int i = this.children.size() -1; i >= 0; --i) {
			this.pool.recycle(this.children.get(i));
		}
		this.children.clear();
	}

	@Override
	protected void updateProgress(final long time) {
		// intentionally empty: the time is passed down to the children in update
	}

	public void initialize()
	{
		super.setup(null, 0, null);
		this.pool = AnimationPool.getInstance();
	}
}
