/*
 * Process-wide cache of idle animations, one set per concrete type. Each obtain method removes any
 * idle instance of the type, or creates one, then runs that type's setup method on it. recycle
 * resets an animation and files it into the matching set; resetting an AnimationSet recycles its
 * children as well. The obtain methods and recycle are synchronized on the single pool instance,
 * so they never interleave with each other.
 */
package se.rx.gl.animation;

import android.view.animation.Interpolator;

import se.rx.gl.input.SceneNode;

import java.util.HashSet;
import java.util.Iterator;

public class AnimationPool {

	private static AnimationPool instance;

	/**
	 * The animation classes shown don't override equals, so these sets hold instances by identity,
	 * and recycling the same object twice stores it once.
	 */
	private HashSet<AlphaAnimation> alphaPool = new HashSet<>();
	private HashSet<TranslateAnimation> translatePool = new HashSet<>();
	private HashSet<FloatAnimation> floatPool = new HashSet<>();
	private HashSet<AnimationSet> setPool = new HashSet<>();
	private HashSet<RotateAnimation> rotatePool = new HashSet<>();

	private AnimationPool()
	{

	}

	/**
	 * Created lazily on first call.
	 */
	public static AnimationPool getInstance()
	{
		if(instance==null) {
			instance = new AnimationPool();
		}
		return instance;
	}

	public synchronized AlphaAnimation obtainAlpha(final SceneNode target, final int fromAlpha, final int toAlpha, final long duration, final Interpolator interpolator)
	{
		AlphaAnimation result;
		if(!this.alphaPool.isEmpty()) {
			// Takes whichever element the iterator yields first; any idle instance serves, because
			// setup overwrites the fields that reset cleared.
			final Iterator<AlphaAnimation> iterator = this.alphaPool.iterator();
			result = iterator.next();
			iterator.remove();
		} else {
			result = new AlphaAnimation();
		}
		result.setupAlpha(target,fromAlpha,toAlpha, duration,interpolator);
		return result;
	}

	public synchronized FloatAnimation obtainFloat(final SceneNode target, final float from, final float to,
	                                               final long duration, final Interpolator interpolator)
	{
		FloatAnimation result;
		if(!this.floatPool.isEmpty()) {
			final Iterator<FloatAnimation> iterator = this.floatPool.iterator();
			result = iterator.next();
			iterator.remove();
		} else {
			result = new FloatAnimation();
		}
		result.setupRange(target,from,to, duration,interpolator);
		return result;
	}

	public synchronized RotateAnimation obtainRotate(final SceneNode target, final float pivotX, final float pivotY, final long duration, final Interpolator interpolator)
	{
		RotateAnimation result;
		if(!this.rotatePool.isEmpty()) {
			final Iterator<RotateAnimation> iterator = this.rotatePool.iterator();
			result = iterator.next();
			iterator.remove();
		} else {
			result = new RotateAnimation();
		}

		result.setupPivot(target, pivotX, pivotY, duration,interpolator);
		return result;
	}

	/**
	 * Relative form: the start point is read from the node when the animation begins, not here.
	 */
	public synchronized TranslateAnimation obtainTranslate(final SceneNode target, final float dx, final float dy, final long duration, final Interpolator interpolator)
	{
		TranslateAnimation result;
		if(!this.translatePool.isEmpty()) {
			final Iterator<TranslateAnimation> iterator = this.translatePool.iterator();
			result = iterator.next();
			iterator.remove();
		} else {
			result = new TranslateAnimation();
		}
		result.setupDelta(target,dx,dy, duration,interpolator);
		return result;
	}

	/**
	 * Absolute form: both endpoints are fixed now.
	 */
	public synchronized TranslateAnimation obtainTranslate(final SceneNode target, final float fromX, final float fromY, final float toX, final float
			toY, final long duration, final Interpolator interpolator)
	{
		TranslateAnimation result;
		if(!this.translatePool.isEmpty()) {
			final Iterator<TranslateAnimation> iterator = this.translatePool.iterator();
			result = iterator.next();
			iterator.remove();
		} else {
			result = new TranslateAnimation();
		}
		result.setupTranslate(target,fromX,fromY, toX,toY, duration,interpolator);
		return result;
	}

	public synchronized AnimationSet obtainSet()
	{
		AnimationSet result;
		if(!this.setPool.isEmpty()) {
			final Iterator<AnimationSet> iterator = this.setPool.iterator();
			result = iterator.next();
			iterator.remove();
		} else {
			result = new AnimationSet();
		}
		// initialize marks the start as unset and binds the set to this pool for recycling its
		// children.
		result.initialize();
		return result;
	}

	public synchronized boolean recycle(final Animation animation)
	{
		// Checks each pooled type in turn; any other type, such as FrameAnimation or a plain
		// Animation, is returned unchanged and the call gives false.
		if (animation instanceof TranslateAnimation) {
			animation.reset();
			return this.translatePool.add((TranslateAnimation) animation);
		} else if (animation instanceof AlphaAnimation) {
			animation.reset();
			return this.alphaPool.add((AlphaAnimation) animation);
		} else if (animation instanceof FloatAnimation) {
			animation.reset();
			return this.floatPool.add((FloatAnimation) animation);
		} else if (animation instanceof AnimationSet) {
			// Resetting a set also recycles each of its children into their own pools before its
			// child list is cleared.
			animation.reset();
			return this.setPool.add((AnimationSet) animation);
		} else if (animation instanceof RotateAnimation) {
			animation.reset();
			return this.rotatePool.add((RotateAnimation) animation);
		}
		return false;
	}

}
