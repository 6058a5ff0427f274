/*
 * Flip-book animation that swaps the bitmap of a BitmapView or ReflectionView target as progress
 * passes each frame's time. Frames are kept in insertion order, with the first frame at time 0.
 * begin rewinds to the first frame at each cycle, and applyProgress moves forward through frames
 * whose time has been reached. reset throws, and AnimationPool.recycle has no branch for this
 * type.
 */
package se.rx.gl.animation;

import android.graphics.Bitmap;
import android.view.animation.Interpolator;

import se.rx.gl.input.BitmapView;
import se.rx.gl.input.ReflectionView;
import se.rx.gl.input.SceneNode;

import java.util.ArrayList;

public class FrameAnimation extends Animation {

	@Override
	public void reset() {
		throw new UnsupportedOperationException();
	}

	private class Frame {

		private final float  time;
		private final Bitmap bitmap;

		public float getTime()
		{
			return this.time;
		}

		public Bitmap getBitmap()
		{
			return this.bitmap;
		}

		private Frame(final Bitmap bitmap, final float time)
		{
			this.time = time;
			this.bitmap = bitmap;
		}

	}

	private ArrayList<Frame> frames = new ArrayList<>();
	private Frame currentFrame;
	private int currentIndex;
	protected Runnable onFrameChange;

	public FrameAnimation(final SceneNode target, final Bitmap firstFrame, final long duration, final Interpolator interpolator)
	{
		super(target, duration, interpolator);
		if (!(target instanceof ReflectionView) && !(target instanceof BitmapView)) {
			throw new IllegalArgumentException();
		}
		this.currentFrame = new Frame(firstFrame, 0f);
		this.currentIndex = 0;
		this.frames.add(this.currentFrame);
	}

	/**
	 * Times are compared with the interpolated progress, so they are fractions of the run, and
	 * frames should be added in ascending order because the scan only looks past the current
	 * index.
	 */
	public void addFrame(final Bitmap bitmap, final float time)
	{
		this.frames.add(new Frame(bitmap, time));
	}

	@Override
	protected void begin()
	{
		this.currentFrame = this.frames.get(0);
		this.currentIndex = 0;
		super.begin();
	}

	private void setBitmap(final Bitmap bitmap)
	{
		if (this.target instanceof BitmapView) {
			((BitmapView) this.target).setBitmap(bitmap);
		} else {
			((ReflectionView) this.target).setBitmap(bitmap);
		}
	}

	@Override
	protected void applyProgress(final float progress)
	{
		// Moves to the last frame whose time has been reached and runs onFrameChange once per
		// frame passed; with frames at 0, 0.25 and 0.5, a progress of 0.6 from index 0 fires it
		// twice.
		for (int i = this.currentIndex + 1; i < this.frames.size(); i++) {
			final Frame nextFrame = this.frames.get(i);
			if (nextFrame.getTime() <= progress) {
				this.currentFrame = nextFrame;
				this.currentIndex = i;
				if (this.onFrameChange != null) {
					this.onFrameChange.run();
				}
			}
		}
		// Sets the bitmap on every frame, even when the frame hasn't changed.
		this.setBitmap(this.currentFrame.getBitmap());
	}
}
