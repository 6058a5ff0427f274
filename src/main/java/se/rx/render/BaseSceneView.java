/*
 * Links a Display and Ticker to a Scene, and lets size reports drive the scene's life cycle.
 * attachView must run first, because initScene and onSizeChanged both use the view and ticker it
 * stores. Registering as the size listener can call onSizeChanged at once if the display already
 * knows its size. The first nonzero size builds a Scene, runs the onSceneSetup hook, hands the
 * scene to the display and turns rendering on. A later, different size detaches the display's
 * scene and screen and leaves rebuilding to onSceneCreated.
 */
package se.rx.render;

import android.content.Context;
import android.util.TypedValue;

import se.rx.gl.display.Display;
import se.rx.gl.display.SizeChangedListener;
import se.rx.gl.display.Ticker;

public abstract class BaseSceneView implements SizeChangedListener {

    protected Scene scene;
    protected final Context context;
    protected int width, height;
    protected int margin;

    protected Ticker ticker;
    protected Display view;

    protected abstract void setRendering(boolean on);
    protected abstract void onSceneSetup();
    protected abstract void onSceneCreated();

    public BaseSceneView(final Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public int getMargin() {
        return margin;
    }
    public Scene getScene() {
        return scene;
    }

    protected void initScene() {
        // Clears the old scene first, so if the display has no size yet the field stays null and
        // the next onSizeChanged builds the scene instead.
        setScene(null);
        if(view.getVisibleWidth() != 0 && view.getVisibleHeight() != 0){
            setScene(new Scene(view.getVisibleWidth(), view.getVisibleHeight(), ticker, context));
            onSceneSetup();
            view.setScene(this.scene);
            setRendering(true);
        }
    }

    public void attachView(Ticker ticker, Display display) {
        if(view != null) {
            view.setOnSizeChangedListener(null);
        }
        this.ticker = ticker;
        view = display;
        view.setOnSizeChangedListener(this);
    }

    protected void setScene(Scene scene) {
        this.scene = scene;
    }

    @Override
    public void onSizeChanged(int w, int h) {
        if (w != 0 && h != 0) {
            // The margin is 8dp converted to pixels, for example 16 at a display density of 2.
            margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, context.getResources().getDisplayMetrics());
            if(this.scene == null) {
                setScene(new Scene(w, h, ticker, context));

                onSceneSetup();

                view.setScene(this.scene);

                width = w;
                height = h;
                setRendering(true);
            } else if(width != w || height != h) {
                width = w;
                height = h;

                view.setAutoInvalidate(false);
                view.setScene(null);
                view.setScreen(null);

                onSceneCreated();
            }
        }
    }
}
