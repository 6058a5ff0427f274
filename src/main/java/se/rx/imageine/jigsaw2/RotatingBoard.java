/*
 * Manages a board cell whose four pieces are anchored to its top, right, bottom and left edge
 * midpoints and turn together about the cell centre. createPiece or setPiece fills the four slots
 * in that order. rotateAnimated or rotateInstant records each piece's new angle. reorderPieces
 * then applies the angles, rebuilds visibility and the solved flag, and shifts the slots so each
 * index again names the piece at that side. A piece counts as in place, and is hidden, when it is
 * unrotated and comes from this cell, or from the cell above or to the left on the shared edge.
 */
package se.rx.imageine.jigsaw2;

import android.graphics.Bitmap;

import se.rx.gl.animation.AnimationPool;
import se.rx.gl.animation.AnimationSet;
import se.rx.gl.animation.RotateAnimation;
import se.rx.gl.input.BitmapView;
import se.rx.render.Interpolators;
import se.rx.render.Scene;

public class RotatingBoard extends BitmapView {

	private final int row;
	private final int column;
	private boolean solved;
	private final RotatingPiece[] pieces = new RotatingPiece[4];
	/**
	 * Scratch array that lets reorderPieces shift the slots without overwriting pieces it still
	 * has to read.
	 */
	private final RotatingPiece[] helper = new RotatingPiece[4];
	/**
	 * Degrees of the latest rotation request, not a running total; reorderPieces derives its slot
	 * shift from it.
	 */
	private float rotation;

	private final Runnable onDone;
	private final AnimationPool animator;

	/**
	 * Runs when the rotate animation set ends, so the slots are reordered before the caller's
	 * onDone sees the board.
	 */
	private Runnable onRotated = new Runnable() {
		public void run() {
			reorderPieces();
			onDone.run();
		}
	};

	public RotatingBoard(Scene scene, Bitmap b, int column, int row, Runnable onDone) {
		super(scene, b);
		solved = true;
		this.column = column;
		this.row = row;
		this.animator = AnimationPool.getInstance();
		this.onDone = onDone;
	}

	private void reorderPieces() {

		float pivotX = getEffectiveRect().centerX();
		float pivotY = getEffectiveRect().centerY();

		solved = true; // changed if a piece is out of its right cell

		for (int i = 0; i < 4; i++) {

			// apply the normalized angle as absolute rotation
			int angle = pieces[i].getAngle();
			pieces[i].setRotationAbsolute(angle, pivotX, pivotY);

			// check if this piece is unrotated in its home cell
			if ((angle == 0 && pieces[i].getCol() == column && pieces[i].getRow() == row)
					|| (pieces[i].getPivotY() == 1f && angle == 0 && pieces[i].getCol() == column
						&& pieces[i].getRow() == row - 1)
					|| (pieces[i].getPivotX() == 1f && angle == 0 && pieces[i].getCol() == column - 1
						&& pieces[i].getRow() == row)) {
				// piece is in place, hide it
				pieces[i].setVisible(false);
			} else {
				pieces[i].setVisible(true);
				solved = false;
			}
		}

		// Signed count of quarter turns: 90 gives 1, -180 gives -2, and 450 gives 1 because the
		// modulo drops full turns.
		int steps = (int) Math.abs(rotation / 90) % 4;
		if (rotation < 0)
			steps *= -1;

		RotatingPiece hold = pieces[0];

		// re-arrange pieces according to rotation
		for (int i = 0; i < 4; i++) {
			// Negative steps pull from higher slots: with steps -1, helper[i] = pieces[(i + 1) mod
			// 4], so the right piece (slot 1) becomes the top piece (slot 0).
			if (steps < 0) {
				int rot = (i + (steps * -1));
				if (rot > 3)
					rot = rot - 4;
				if (rot == 0) {
					helper[i] = hold;
				} else {
					helper[i] = pieces[rot];
				}
			} else if (steps > 0) {
				// Positive steps pull from lower slots: with steps 1, helper[1] takes pieces[0]
				// and helper[0] takes pieces[3] after -1 wraps to 3.
				int rot = (i - steps);
				if (rot < 0)
					rot = 4 + rot;
				if (rot == 0) {
					helper[i] = hold;
				} else {
					helper[i] = pieces[rot];
				}
			} else {
				helper[i] = pieces[i];
			}
		}
		// With steps 0 the helper takes the pieces in their order, so none moves.
		System.arraycopy(helper, 0, pieces, 0, 4);
	}

	public int getRow() {
		return row;
	}

	public int getColumn() {
		return column;
	}

	public boolean isSolved() {
		return solved;
	}

	public void snapParity() {
		float pivotX = getEffectiveRect().centerX();
		float pivotY = getEffectiveRect().centerY();
		for (int i = 0; i < 4; ++i) {
			// change sprite's pivot point according to odd/even row and column
			boolean parityRows = (pieces[i].getRow() % 2 != row % 2);
			boolean parityCols = (pieces[i].getCol() % 2 != column % 2);
			float ax = pieces[i].getPivotX();
			float ay = pieces[i].getPivotY();
			// Mirrors the pivot only when exactly one of row and column parity differs from the
			// board's. A piece from row 2, column 3 on board row 3, column 3 is mirrored; one from
			// row 2, column 2 is not.
			if (parityRows != parityCols) {
				// mirror the pivot on the edge it lies on
				if (ax == 0f) {
					ax = 1f;
				} else if (ax == 1f) {
					ax = 0f;
				} else if (ay == 0f) {
					ay = 1f;
				} else if (ay == 1f) {
					ay = 0f;
				}
			}
			// Only the alignment moves. The piece's stored anchors are final, so solved checks
			// still use the anchors it was created with.
			pieces[i].alignTo(ax, ay, this, ax, ay);
			pieces[i].setRotationAbsolute(pieces[i].getAngle(), pivotX, pivotY);
		}
	}

	/**
	 * Applies the same in-place rule as reorderPieces, but without applying angles or shifting
	 * slots.
	 */
	public void updateSolvedState() {

		solved = true; // changed if a piece is out of its right cell

		for (int i = 0; i < 4; i++) {

			// check if this piece is unrotated in its home cell
			if ((pieces[i].getAngle() == 0 && pieces[i].getCol() == column && pieces[i].getRow() == row)
					|| (pieces[i].getPivotY() == 1f && pieces[i].getAngle() == 0 && pieces[i].getCol() == column
						&& pieces[i].getRow() == row - 1)
					|| (pieces[i].getPivotX() == 1f && pieces[i].getAngle() == 0 && pieces[i].getCol() == column - 1
						&& pieces[i].getRow() == row)) {
				// piece is in place, hide it
				pieces[i].setVisible(false);
			} else {
				pieces[i].setVisible(true);
				solved = false;
			}
		}

	}

	public RotatingPiece getPiece(int i) {
		return pieces[i];
	}

	public void rotateAnimated(float degrees) {

		float pivotX = getEffectiveRect().centerX();
		float pivotY = getEffectiveRect().centerY();

		AnimationSet set = animator.obtainSet();

		rotation = degrees;
		solved = false;
		for (int i = 0; i < 4; i++) {
			float fromRotation = pieces[i].getNegRotationZ();
			float toRotation = fromRotation + degrees;

			// A single wrap keeps the target inside -360..360 when the sum overshoots by at most
			// one turn: 270 + 180 = 450 becomes 90.
			if (toRotation >= 360) {
				toRotation = toRotation - 360;
			} else if (toRotation <= -360) {
				toRotation = toRotation + 360;
			}

			pieces[i].setAngle(toRotation);

			RotateAnimation anim = animator.obtainRotate(pieces[i], pivotX, pivotY, 232L,
					Interpolators.getAccelerateDecelerate());
			anim.setRotationZ(fromRotation, toRotation, degrees < 0 ? -1 : 1);
			anim.setRotateOnly(true);
			anim.setHideOnEnd(true);
			set.addAnimation(anim);
		}
		set.setEndAction(onRotated);
		renderer.addAnimation(set);
	}

	public void rotateInstant(float degrees) {

		rotation = degrees;
		solved = false;
		for (int i = 0; i < 4; i++) {
			float fromRotation = pieces[i].getNegRotationZ();
			float toRotation = fromRotation + degrees;

			if (toRotation >= 360) {
				toRotation = toRotation - 360;
			} else if (toRotation <= -360) {
				toRotation = toRotation + 360;
			}
			pieces[i].setAngle(toRotation);
		}
		// Applies the result at once; unlike the animated path, onDone is not run here.
		reorderPieces();
	}

	public RotatingPiece createPiece(int idx, int srcWidth, int srcHeight) {
		// idx must be 0..3 (0 top, 1 right, 2 bottom, 3 left by anchor). Any other value skips the
		// switch and then indexes outside the array.
		switch (idx) {
			case 0:
				pieces[idx] = new RotatingPiece(renderer, srcHeight, srcWidth, column, row, 0.5f, 0f, this);
				break;
			case 1:
				pieces[idx] = new RotatingPiece(renderer, srcWidth, srcHeight, column, row, 1f, 0.5f, this);
				break;
			case 2:
				pieces[idx] = new RotatingPiece(renderer, srcHeight, srcWidth, column, row, 0.5f, 1f, this);
				break;
			case 3:
				pieces[idx] = new RotatingPiece(renderer, srcWidth, srcHeight, column, row, 0f, 0.5f, this);
				break;
		}
		return pieces[idx];

	}

	public void setPiece(int idx, RotatingPiece piece) {
		pieces[idx] = piece;
	}
}
