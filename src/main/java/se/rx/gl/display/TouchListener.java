/*
 * Touch callbacks for down, move and up, each with coordinates.
 */
package se.rx.gl.display;

public interface TouchListener {
	public void onDown(float x, float y);
	public void onMove(float x, float y);
	public void onUp(float x, float y);
}
