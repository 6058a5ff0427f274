/*
 * Moves a node linearly between two points, built either with absolute endpoints through
 * setupTranslate or with an offset through setupDelta. For the offset form, markInitialized, which
 * Animation.update calls on the first update of a run, reads the node's position then. The move
 * therefore starts from wherever the node is when the run begins.
 */
package se.rx.gl.animation;

import android.view.animation.Interpolator;

import se.rx.gl.input.SceneNode;

public class TranslateAnimation extends Animation {

	private float fromX;
	private float fromY;
	private float toX;
	private float toY;
	private float deltaX;
	private float deltaY;

	@SuppressWarnings("unused")
	TranslateAnimation() {
	}

	public void setupTranslate(final SceneNode target, final float fromX, final float fromY, final float toX, final float toY, final long duration, final Interpolator interpolator) {
		super.setup(target, duration, interpolator);
		this.fromX = fromX;
		this.fromY = fromY;
		this.toX = toX;
		this.toY = toY;
		this.deltaX = toX - fromX;
		this.deltaY = toY - fromY;
		// Marks the endpoints as fixed so markInitialized leaves them alone on the first run.
		this.initialized = true;
	}

	@Override
	protected void markInitialized() {
		// update clears initialized at each cycle end, so a run restarted by
		// AnimationSet.setStartTime reads the position again, even for the absolute form.
		if (!this.initialized) {
			this.fromX = this.target.getX();
			this.fromY = this.target.getY();
			this.toX = this.fromX + this.deltaX;
			this.toY = this.fromY + this.deltaY;
			this.initialized = true;
		}
	}

	@Override
	public void reset() {
		super.reset();
		this.fromX = 0f;
		this.fromY = 0f;
		this.toX = 0f;
		this.toY = 0f;
		this.deltaX = 0f;
		this.deltaY = 0f;
	}

	public void setupDelta(final SceneNode target, final float dx, final float dy, final long duration, final Interpolator interpolator) {
		super.setup(target, duration, interpolator);
		this.deltaX = dx;
		// For example, dx 50 with the node at x 10 when the run begins moves it from 10 to 60.
		this.deltaY = dy;
	}

	@Override
	protected void applyProgress(final float progress)
	{
		this.target.setPosition(this.fromX + (this.toX - this.fromX) * progress, this.fromY + (this.toY - this.fromY) * progress);
	}
}
