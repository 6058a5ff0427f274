/*
 * Holds one piece of a rotating board cell: its home column and row, the fixed edge anchor used to
 * align it to the board, and its angle snapped to multiples of 90.
 */
package se.rx.imageine.jigsaw2;

import se.rx.gl.input.BitmapView;
import se.rx.gl.input.SceneNode;
import se.rx.render.Scene;

public class RotatingPiece extends BitmapView {

	private int angle = 0;
	private final float anchorX; // source sprite and target position pivot points
	private final float anchorY;
	private final int row;
	private final int col;

	public RotatingPiece(Scene scene, int srcWidth, int srcHeight, int col, int row, float pivotX, float pivotY,
			SceneNode board) {
		super(scene, null, 0, 0, srcWidth, srcHeight);
		this.col = col;
		this.row = row;
		anchorX = pivotX;
		anchorY = pivotY;
		alignTo(pivotX, pivotY, board, pivotX, pivotY);
	}

	public float getPivotX() {
		return anchorX;
	}

	public float getPivotY() {
		return anchorY;
	}

	public int getRow() {
		return row;
	}

	public int getCol() {
		return col;
	}

	public int getAngle() {
		return angle;
	}

	public void setAngle(float angle) {
		// The float is cast to int first, then integer division truncates toward zero: 179.9 gives
		// 90 and -135 gives -90.
		this.angle = (int) angle / 90 * 90;
	}
}
