/*
 * Builds a square jigsaw piece whose outline is made from four side images taken from a bitmap
 * cache. The images are drawn into an offscreen buffer, which a child view shows over the piece's
 * top-left corner. The constructor picks one image per side from each edge type and draws them
 * once. redrawRotated later repaints the same buffer for a quarter-turn rotation: it remaps which
 * edge type each side uses and turns the canvas about its centre. It needs the buffer to have been
 * kept by passing keepBuffer true.
 */
package se.rx.imageine.jigsaw2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import se.rx.gl.image.BitmapCache;
import se.rx.gl.input.BitmapView;
import se.rx.render.Scene;
import se.rx.imageine.premium.R;

public class BorderedPiece extends BitmapView {

	public int tileColumn;
	public int tileRow;
	/**
	 * Half the image width, used as the pivot when turning the buffer canvas in redrawRotated.
	 */
	private final int halfSize;

	// edge types: 0 = in, 1 = out, other = flat
	public int leftEdge;
	public int topEdge;
	public int rightEdge;
	public int bottomEdge;
	private BitmapView content;

	private BitmapCache borderSource;
	private Bitmap buffer;
	private Canvas bufferCanvas;

	public final boolean borderPiece;

	public RotatableSprite rotatableSprite = null;
	public boolean placed = false;
	public long zOrder = 0;
	public int rotationDegrees = 0; // multiple of 90 degrees

	public BorderedPiece(Scene scene, BitmapCache atlas, Bitmap image, int colIndex, int rowIndex, int left, int top,
			int right, int bottom, boolean borderPiece, boolean keepBuffer) {
		super(scene, image);
		rotatableSprite = null;
		borderSource = atlas;
		this.borderPiece = borderPiece;
		tileColumn = colIndex;
		tileRow = rowIndex;
		leftEdge = left;
		topEdge = top;
		rightEdge = right;
		bottomEdge = bottom;
		halfSize = image.getWidth() / 2;

		// Both sides of the buffer use the image width, so the buffer is square whatever the image
		// height.
		buffer = Bitmap.createBitmap(image.getWidth(), image.getWidth(), Bitmap.Config.ARGB_8888);
		bufferCanvas = new Canvas(buffer);

		content = new BitmapView(scene, buffer);
		content.alignTo(0.0f, 0.0f, this, 0.0f, 0.0f);

		drawEdges(keepBuffer);

		addChild(content);

	}

	private void drawEdges(boolean keepBuffer) {
		// left side
		int left;
		switch (leftEdge) {
			case 0:
				left = R.id.JIGSAW_LEFT_IN_BORDER;
				break;
			case 1:
				left = R.id.JIGSAW_LEFT_OUT_BORDER;
				break;
			default:
				left = R.id.JIGSAW_LEFT_FLAT_BORDER;
				break;
		}
		// Left and top images both start at the buffer origin. Later draws composite over earlier
		// ones, so the order left, top, right, bottom decides which image shows where they
		// overlap.
		bufferCanvas.drawBitmap(borderSource.get(left), 0.0f, 0.0f, null);

		// top side
		int top;
		switch (topEdge) {
			case 0:
				top = R.id.JIGSAW_TOP_IN_BORDER;
				break;
			case 1:
				top = R.id.JIGSAW_TOP_OUT_BORDER;
				break;
			default:
				top = R.id.JIGSAW_TOP_FLAT_BORDER;
				break;
		}
		bufferCanvas.drawBitmap(borderSource.get(top), 0.0f, 0.0f, null);

		int right;
		switch (rightEdge) {
			case 0:
				right = R.id.JIGSAW_RIGHT_IN_BORDER;
				break;
			case 1:
				right = R.id.JIGSAW_RIGHT_OUT_BORDER;
				break;
			default:
				right = R.id.JIGSAW_RIGHT_FLAT_BORDER;
				break;
		}
		// The right image starts halfway across: for a 200-pixel bitmap it is drawn at x = 100.
		bufferCanvas.drawBitmap(borderSource.get(right), bitmap.getWidth() / 2, 0.0f, null);

		int bottom;
		switch (bottomEdge) {
			case 0:
				bottom = R.id.JIGSAW_BOTTOM_IN_BORDER;
				break;
			case 1:
				bottom = R.id.JIGSAW_BOTTOM_OUT_BORDER;
				break;
			default:
				bottom = R.id.JIGSAW_BOTTOM_FLAT_BORDER;
				break;
		}
		bufferCanvas.drawBitmap(borderSource.get(bottom), 0.0f, bitmap.getWidth() / 2, null);

		// Without keepBuffer both fields are cleared, leaving redrawRotated no buffer or canvas to
		// draw into.
		if (!keepBuffer) {
			buffer = null;
			bufferCanvas = null;
		}
	}

	public BitmapView getContent() {
		return content;
	}

	/**
	 * Records a quarter turn without redrawing, keeping the value in 0..270: 270 + 90 = 360 wraps
	 * to 0.
	 */
	public void rotateDegrees() {
		rotationDegrees += 90;
		if (rotationDegrees >= 360)
			rotationDegrees -= 360;
	}

	/**
	 * Rotation the buffer was last drawn for; 0 matches the constructor's unrotated drawing.
	 */
	private int appliedRotation = 0;

	/**
	 * Marks the border buffer stale, so the next redrawRotated draws it again.
	 */
	public void invalidate() {
		appliedRotation = -1;
	}

	public void redrawRotated() {

		// Returns at once when the rotation is unchanged since the last draw, so repeated calls
		// are cheap.
		if (appliedRotation == rotationDegrees)
			return;

		appliedRotation = rotationDegrees;

		// pick the edge types for each side before rotating the buffer
		int le = leftEdge;
		int ri = rightEdge;
		int to = topEdge;
		int bo = bottomEdge;

		// Remaps edge types for the new rotation: at 90 the left side takes the bottom edge's type
		// and the top takes the left's, and so on round the piece.
		switch (rotationDegrees) {
			case 90:
				le = bottomEdge;
				to = leftEdge;
				ri = topEdge;
				bo = rightEdge;
				break;
			case 180:
				le = rightEdge;
				to = bottomEdge;
				ri = leftEdge;
				bo = topEdge;
				break;
			case 270:
				le = topEdge;
				to = rightEdge;
				ri = bottomEdge;
				bo = leftEdge;
				break;
			default:
				// not rotated
				break;
		}

		// Clears the old outline, because drawBitmap composites over whatever the buffer already
		// holds.
		buffer.eraseColor(Color.TRANSPARENT);
		bufferCanvas.save();
		// Turns the canvas by minus the rotation about the buffer centre, so the side images drawn
		// below land rotated. save and restore stop the turn from building up across calls.
		bufferCanvas.rotate(-rotationDegrees, halfSize, halfSize);

		// left side
		int left;
		switch (le) {
			case 0:
				left = R.id.JIGSAW_LEFT_IN_BORDER;
				break;
			case 1:
				left = R.id.JIGSAW_LEFT_OUT_BORDER;
				break;
			default:
				left = R.id.JIGSAW_LEFT_FLAT_BORDER;
				break;
		}
		bufferCanvas.drawBitmap(borderSource.get(left), 0.0f, 0.0f, null);

		// top side
		int top;
		switch (to) {
			case 0:
				top = R.id.JIGSAW_TOP_IN_BORDER;
				break;
			case 1:
				top = R.id.JIGSAW_TOP_OUT_BORDER;
				break;
			default:
				top = R.id.JIGSAW_TOP_FLAT_BORDER;
				break;
		}
		bufferCanvas.drawBitmap(borderSource.get(top), 0.0f, 0.0f, null);

		int right;
		switch (ri) {
			case 0:
				right = R.id.JIGSAW_RIGHT_IN_BORDER;
				break;
			case 1:
				right = R.id.JIGSAW_RIGHT_OUT_BORDER;
				break;
			default:
				right = R.id.JIGSAW_RIGHT_FLAT_BORDER;
				break;
		}
		bufferCanvas.drawBitmap(borderSource.get(right), bitmap.getWidth() / 2, 0.0f, null);

		int bottom;
		switch (bo) {
			case 0:
				bottom = R.id.JIGSAW_BOTTOM_IN_BORDER;
				break;
			case 1:
				bottom = R.id.JIGSAW_BOTTOM_OUT_BORDER;
				break;
			default:
				bottom = R.id.JIGSAW_BOTTOM_FLAT_BORDER;
				break;
		}
		bufferCanvas.drawBitmap(borderSource.get(bottom), 0.0f, bitmap.getWidth() / 2, null);

		bufferCanvas.restore();

	}

}
