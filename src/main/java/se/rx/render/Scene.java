/*
 * Holds everything one frame needs: the node list, running animations, a camera and matrix,
 * language-aware resource lookup and touch routing. draw is the per-frame entry point. It runs
 * pending tasks, advances every animation to the ticker's time and recycles finished ones, then
 * paints background, elements and foreground in that order. The language comes from saved settings
 * or the app's language resource. It picks the typefaces and decides which resource names the
 * lookups try first. onTouch routes a gesture to the one listener whose node was hit on the down
 * event, until the gesture ends.
 */
package se.rx.render;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.util.TypedValue;
import android.view.MotionEvent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import se.rx.gl.animation.Animation;
import se.rx.gl.animation.AnimationPool;
import se.rx.gl.display.Bounded;
import se.rx.gl.display.Ticker;
import se.rx.gl.display.TouchListener;
import se.rx.gl.image.BitmapCache;
import se.rx.gl.input.SceneNode;

/**
 * All-in-one scene including an {@code <element>} list, an animation list, language, and resources.
 * <p/>
 * Uses a {@code <Ticker>} for the time that drives the animations, and draws the elements.
 *
 * @see SceneNode
 * @see Ticker
 */
public class Scene implements Bounded {

    private String language;
    private Resources resources;
    private Typeface[] typefaces;

    private final Context context;
    private final Ticker ticker;
    private Matrix matrix;
    private Camera camera;
    /**
     * Camera Z is captured at construction so applyCameraZ can restore it. It stays 0 below Jelly
     * Bean, where setCameraZ ignores it anyway.
     */
    private float cameraZ;

    private final RectF bounds;

    private SceneNode background;
    private SceneNode foreground;
    private final IterationSafeList<SceneNode> elements = new IterationSafeList<>();

    private final IterationSafeList<Animation> animations = new IterationSafeList<>();
    private final LinkedList<Runnable> pendingTasks = new LinkedList<>();
    private final AnimationPool animationPool;

    /**
     * Holds one listener per node; activeTouchHandler is the listener that owns the current
     * gesture, or null between gestures.
     */
    private final HashMap<SceneNode, TouchListener> touchTargets = new HashMap<>();
    private TouchListener activeTouchHandler = null;

    private final BitmapCache resourceCache;

    public Scene(final int width, final int height, final Ticker ticker, final Context context) {
        this.context = context;
        this.resources = context.getResources();
        this.resourceCache = new BitmapCache(resources);
        this.ticker = ticker;
        this.bounds = new RectF(0f, 0f, width, height);
        this.animationPool = AnimationPool.getInstance();
        this.matrix = new Matrix();
        this.camera = new Camera();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            cameraZ = camera.getLocationZ();
        }

        loadLanguage();
    }

    private void loadLanguage() {
        // A stored language wins. Otherwise the app's language resource, then "en", is chosen and
        // saved, and apply() writes it to disk asynchronously.
        SharedPreferences prefs = context.getSharedPreferences("rxsettings", Context.MODE_PRIVATE);
        language = prefs.getString("language", null);
        if (language == null) {
            language = resources.getString(StringRes.app_language);
            if (language == null) {
                language = "en";
            }
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("language", language);
            editor.apply();
        }
        loadTypefaces();
    }

    private void loadTypefaces() {
        // The array holds one typeface for "ru" and two otherwise, so code that reads index 1 must
        // allow for length 1.
        if (language.equals("ru")) {
            typefaces = new Typeface[]{Typeface.DEFAULT_BOLD};
        } else {
            typefaces = new Typeface[]{Typeface.createFromAsset(context.getAssets(), "fonts/agreloy.otf"), Typeface.createFromAsset(context.getAssets(), "fonts/agreloy.front.otf")};
        }
    }

    public float getDimen(String name) {
        // Tries the language-prefixed name first, then the bare name: language "de" with name
        // "gap" looks up "de_gap", then "gap".
        int id = resources.getIdentifier(language + "_" + name, "dimen", context.getPackageName());
        if (id == 0) {
            id = resources.getIdentifier(name, "dimen", context.getPackageName());
        }
        if (id == 0) {
            throw new IllegalArgumentException();
        }
        TypedValue outValue = new TypedValue();
        resources.getValue(id, outValue, true);
        // getFloat reads the value's data as a float; it does not scale a dimension by display
        // metrics as getDimension would.
        return outValue.getFloat();
    }

    public String getString(String name) {
        int id = resources.getIdentifier(language + "_" + name, "string", context.getPackageName());
        // There are three tries: language "pt_br" with name "play" gives "pt_br_play", then
        // "pt_play", then "play". The middle try only runs for languages longer than two
        // characters.
        if (id == 0 && language.length() > 2) {
            id = resources.getIdentifier(language.substring(0, 2) + "_" + name, "string", context.getPackageName());
        }
        if (id == 0) {
            id = resources.getIdentifier(name, "string", context.getPackageName());
        }
        if (id == 0) {
            throw new IllegalArgumentException();
        }
        return resources.getString(id);
    }

    public String getStringUpper(String name) {
        // toUpperCase() with no argument uses the device's default locale, not the scene language.
        return getString(name).toUpperCase();
    }

    public void setLanguage(String language) {
        // Saves the new choice and swaps the typefaces. Strings and dimens are looked up on each
        // call, so they follow the new language at once.
        this.language = language;
        SharedPreferences prefs = context.getSharedPreferences("rxsettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("language", this.language);
        editor.apply();
        loadTypefaces();
    }

    public Camera getCamera() {
        return camera;
    }

    public Context getContext() {
        return context;
    }

    public Ticker getTicker() {
        return ticker;
    }

    public int getHeight() {
        return (int) bounds.height();
    }

    public String getLanguage() {
        // Only this getter substitutes "en" for a null language; the lookup methods use the field
        // directly.
        return language == null ? "en" : language;
    }

    public SceneNode getForeground() {
        return foreground;
    }

    public Matrix getMatrix() {
        return matrix;
    }

    public Typeface[] getTypefaces() {
        return typefaces;
    }

    public int getWidth() {
        return (int) bounds.width();
    }

    public void clearElements() {
        // Removes from the end through remove(int), so a walk over elements that is in progress
        // keeps its cursor correct.
        for (int idx = elements.size() - 1; idx >= 0; --idx) {
            elements.remove(idx);
        }
    }

    public void applyCameraZ() {
        setCameraZ(cameraZ);
    }

    public void setForeground(final SceneNode item) {
        foreground = item;
    }

    private void recycleAnimation(final Animation animation) {
        if (animation == null) {
            return;
        }
        animationPool.recycle(animation);
    }

    public void clearTouchTargets() {
        touchTargets.clear();
    }

    public String getFormattedString(String name, Object... args) {
        int id = resources.getIdentifier(language + "_" + name, "string", context.getPackageName());
        if (id == 0 && language.length() > 2) {
            id = resources.getIdentifier(language.substring(0, 2) + "_" + name, "string", context.getPackageName());
        }
        if (id == 0) {
            id = resources.getIdentifier(name, "string", context.getPackageName());
        }
        if (id == 0) {
            throw new IllegalArgumentException();
        }
        return resources.getString(id, args);
    }

    public String getFormattedStringUpper(String name, Object... args) {
        return getFormattedString(name, args).toUpperCase();
    }

    public BitmapCache getResourceCache() {
        return resourceCache;
    }

    public void setBackground(final SceneNode item) {
        background = item;
    }

    public void removeAnimation(final Animation animation) {
        animations.remove(animation);
        recycleAnimation(animation);
    }

    public void clearAnimations() {
        // Unlike removeAnimation, this does not hand the removed animations back to the pool.
        for (int idx = animations.size() - 1; idx >= 0; --idx) {
            animations.remove(idx);
        }
    }

    public void setCameraZ(float z) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Keeps X and Y and moves only the camera's Z; does nothing below Jelly Bean.
            camera.setLocation(camera.getLocationX(), camera.getLocationY(), z);
        }
    }

    @Override
    public RectF getBounds() {
        return bounds;
    }

    public void addElement(final SceneNode item) {
        elements.add(item);
    }

    public void addAnimation(final Animation animation) {
        // Rejects an animation whose isCancelled() already reports true, a state the message
        // treats as already added. It then calls cancel() before queuing the animation.
        if (animation.isCancelled()) {
            throw new IllegalArgumentException("Animation already added!");
        }

        animation.cancel();
        animations.add(animation);
    }

    public void draw(final Canvas canvas) {
        // Pending tasks run newest first, and each is removed only after it has run.
        while (!pendingTasks.isEmpty()) {
            pendingTasks.getLast().run();
            pendingTasks.removeLast();
        }

        // One timestamp serves the whole frame, so every animation advances to the same instant.
        final long currentTime = ticker.getTime();
        matrix.reset();
        {
            final Iterator<Animation> iter = animations.iterator();
            while (iter.hasNext()) {
                final Animation animation = iter.next();
                // When update returns true the animation is finished. It is removed before its end
                // action runs, so that action may add animations, which are appended and still
                // updated in this frame.
                if (animation.update(currentTime)) {
                    iter.remove();
                    animation.runEndAction();
                    animationPool.recycle(animation);
                }
            }
        }

        if (background != null) {
            background.draw(canvas);
        }

        // Later elements paint over earlier ones. element.draw must not walk elements itself,
        // because a second iterator() call throws while this loop runs.
        for (final SceneNode element : elements) {
            element.draw(canvas);
        }

        if (foreground != null) {
            foreground.draw(canvas);
        }
    }

    public void registerTouchTarget(final SceneNode target, final TouchListener handler) {
        // Keys follow SceneNode's equals and hashCode; registering a second listener for the same
        // node throws.
        if (touchTargets.containsKey(target)) {
            throw new IllegalArgumentException("Too many listeners for same view!");
        }

        touchTargets.put(target, handler);
    }

    public boolean onTouch(final MotionEvent event) {
        final float x = event.getX();
        final float y = event.getY();

        if (activeTouchHandler == null) {
            final int action = event.getAction();
            // A gesture starts only on a down event. The first hit target in HashMap order wins,
            // and that order is unspecified when targets overlap.
            if (action == MotionEvent.ACTION_DOWN ||
                    action == MotionEvent.ACTION_POINTER_DOWN) {
                for (final Map.Entry<SceneNode, TouchListener> entry : touchTargets.entrySet()) {
                    if (entry.getKey().hitTest(x, y)) {
                        activeTouchHandler = entry.getValue();
                        activeTouchHandler.onDown(x, y);
                        return true;
                    }
                }
            }
            return false;
        } else {
            // While a handler owns the gesture, every event is consumed. MOVE goes to onMove; UP,
            // CANCEL and POINTER_UP end the gesture; other actions are dropped.
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    activeTouchHandler.onMove(x, y);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_POINTER_UP:
                    activeTouchHandler.onUp(x, y);
                    activeTouchHandler = null;
                    break;
            }
            return true;
        }
    }
}
