/*
 * Tile view that knows its home and current grid cells, showing its back bitmap at home and its
 * front bitmap elsewhere; placeAt puts it on a square grid measured from a node's origin.
 */
package se.rx.imageine.jigsaw2;

import android.graphics.Bitmap;

import se.rx.gl.input.BitmapView;
import se.rx.gl.input.SceneNode;
import se.rx.render.Scene;

public class TilePiece extends BitmapView {

	private int tileIndex = -1; // -1 while unset

	public TilePiece(Scene scene) {
		super(scene);
	}

	/** get the original index of this tile, -1 if unset */
	public int getTileIndex() {
		return tileIndex;
	}

	public boolean hasTileIndex() {
		return tileIndex != -1;
	}

	public Bitmap frontBitmap;
	public Bitmap backBitmap;
	public int tileWidth;
	public int gridCol; // current position in the grid, 0..
	public int gridRow; // -
	public int homeCol; // original grid position
	public int homeRow; // original grid position

	public void setBitmaps(Bitmap front, Bitmap back) {
		frontBitmap = front;
		backBitmap = back;
		// This width spaces both columns and rows in placeAt, so tiles are treated as square.
		// setBitmaps must run before placeAt, or every tile lands at the node origin.
		tileWidth = backBitmap.getWidth();
		setBitmap(backBitmap);
	}

	public void setTileIndex(int idx) {
		this.tileIndex = idx;
	}

	public TilePiece(Scene scene, int homeCol, int homeRow) {
		super(scene);
		this.homeCol = homeCol;
		this.homeRow = homeRow;
		gridCol = homeCol;
		gridRow = homeRow;
	}

	public void setGridPosition(int col, int row) {
		gridCol = col;
		gridRow = row;

		// change image bitmap view to match correct or incorrect state
		if (gridCol == homeCol && gridRow == homeRow) {
			bitmap = backBitmap;
		} else {
			bitmap = frontBitmap;
		}
	}

	public void placeAt(SceneNode node, int col, int row) {
		setGridPosition(col, row);
		setPosition(node.getX() + (col) * tileWidth, node.getY() + (row) * tileWidth);
	}

	public void copyFrom(TilePiece p, boolean applyBounds) {
		gridCol = p.gridCol;
		gridRow = p.gridRow;
		frontBitmap = p.frontBitmap;
		backBitmap = p.backBitmap;
		// Always shows the front bitmap, without comparing the copied cell to this tile's home
		// cell, which is not copied.
		bitmap = frontBitmap;
		if (applyBounds) {
			bounds.set(p.getBounds());
		}
	}
}
