/*
 * Rotates a node about a pivot, interpolating each axis from a start angle towards an end angle.
 * An axis with no setRotation call keeps the node's current angle, which is read again each frame.
 * setRotationX, setRotationY and setRotationZ pick the angle to interpolate towards from a
 * direction flag, while the final frame snaps to the requested target angle. With rotateOnly set,
 * only the Z angle is applied, through setRotationAbsolute.
 */
package se.rx.gl.animation;

import android.view.animation.Interpolator;

import se.rx.gl.input.SceneNode;

public class RotateAnimation extends Animation {

	private float  rotationPivotX, rotationPivotY;
	private float  startX, startY, startZ;
	private float  finalX, finalY, finalZ;
	private float  endX, endY, endZ;
	private boolean hasStartX, hasStartY, hasStartZ;
	private boolean rotateOnly;

	public void setupPivot(final SceneNode target, final float pivotX, final float pivotY, final long duration, final Interpolator interpolator) {
		super.setup(target, duration, interpolator);
		this.rotationPivotX = pivotX;
		this.rotationPivotY = pivotY;
	}

	/**
	 * With dir 1 the angle must increase: 350 to 10 gives an end of 370, a 20-degree turn. With
	 * dir -1, 10 to 350 gives -10. dir 0 holds at fromX until the final frame snaps to toX, and
	 * other values go straight to toX.
	 */
	public void setRotationX(final float fromX, final float toX, final int dir) {
		this.hasStartX = true;
		this.startX = fromX;
		this.finalX = toX;
		if (dir == 0) {
			this.endX = fromX;
		} else if (dir == 1 && toX <= fromX) {
			this.endX = toX + 360f;
		} else if (dir == -1 && toX >= fromX) {
			this.endX = toX - 360f;
		} else {
			this.endX = toX;
		}
	}

	public void setRotationY(final float fromY, final float toY, final int dir) {
		this.hasStartY = true;
		this.startY = fromY;
		this.finalY = toY;
		if (dir == 0) {
			this.endY = fromY;
		} else if (dir == 1 && toY <= fromY) {
			this.endY = toY + 360f;
		} else if (dir == -1 && toY >= fromY) {
			this.endY = toY - 360f;
		} else {
			this.endY = toY;
		}
	}

	public void setRotationZ(final float fromZ, final float toZ, final int dir) {
		this.hasStartZ = true;
		this.startZ = fromZ;
		this.finalZ = toZ;
		if (dir == 0) {
			this.endZ = fromZ;
		} else if (dir == 1 && toZ <= fromZ) {
			this.endZ = toZ + 360f;
		} else if (dir == -1 && toZ >= fromZ) {
			this.endZ = toZ - 360f;
		} else {
			this.endZ = toZ;
		}
	}

	@Override
	public void reset() {
		super.reset();
		// Only the flags are cleared; stale angles are ignored until a setRotation call sets the
		// flag again.
		this.hasStartX = false;
		this.hasStartY = false;
		this.hasStartZ = false;
		this.rotateOnly = false;
		this.rotationPivotX = 0f;
		this.rotationPivotY = 0f;
	}

	public void setRotateOnly(final boolean rotateOnly)
	{
		this.rotateOnly = rotateOnly;
	}

	@Override
	public void applyProgress(final float progress)
	{
		// Update applies exactly 1 at the end of a forward run, so the node lands on the requested
		// angle, such as 10, rather than the unwrapped 370.
		if (progress != 1f) {
			// An axis with no start reuses the node's current angle, so this animation leaves it
			// unchanged.
			final float angleZ = this.hasStartZ ? this.startZ + (this.endZ - this.startZ) * progress : this.target.getNegRotationZ();
			if (this.rotateOnly) {
				this.target.setRotationAbsolute(angleZ, this.rotationPivotX, this.rotationPivotY);
			} else {
				float angleX = this.hasStartX ? this.startX + (this.endX - this.startX) * progress : this.target.getNegRotationX();
				float angleY = this.hasStartY ? this.startY + (this.endY - this.startY) * progress : this.target.getNegRotationY();
				this.target.setRotation3DPivot(angleX, angleY, angleZ, this.rotationPivotX, this.rotationPivotY);
			}
		} else {
			float angleZ = this.hasStartZ ? this.finalZ : this.target.getNegRotationZ();
			if (this.rotateOnly) {
				this.target.setRotationAbsolute(angleZ, this.rotationPivotX, this.rotationPivotY);
			} else {
				float angleX = this.hasStartX ? this.finalX : this.target.getNegRotationX();
				float angleY = this.hasStartY ? this.finalY : this.target.getNegRotationY();
				this.target.setRotation3DPivot(angleX, angleY, angleZ, this.rotationPivotX, this.rotationPivotY);
			}
		}
	}
}
