/*
 * Display contract: set a scene and screen, toggle auto invalidation, listen for size changes,
 * read the visible width and height.
 */
package se.rx.gl.display;

import se.rx.render.Scene;
import se.rx.render.Screen;

public interface Display {
    public void setScene(Scene scene);    
    public void setScreen(Screen screen);    
    public void setAutoInvalidate(boolean status);		
	public void setOnSizeChangedListener(SizeChangedListener listener);	
	public int getVisibleWidth();
	public int getVisibleHeight();
}
