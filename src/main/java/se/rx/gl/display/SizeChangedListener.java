/*
 * Callback receiving the new width and height after a size change.
 */
package se.rx.gl.display;

public interface SizeChangedListener {
	public void onSizeChanged(int w, int h);
}
