/*
 * Builds a labelled toggle button as a scene node: a background that is the on icon when checked
 * or the shared GLASS_BUTTON_OFF bitmap otherwise, with an icon and a black text label centred
 * vertically on it. The right flag mirrors the layout, putting the icon and the text on opposite
 * sides. playFlash starts an endless scale animation on the icon.
 */
package se.rx.imageine.jigsaw2;

import android.graphics.Color;

import se.rx.render.Interpolators;
import se.rx.render.Scene;
import se.rx.gl.animation.Animation;
import se.rx.gl.animation.AnimationPool;
import se.rx.gl.animation.AnimationSet;
import se.rx.gl.animation.RotateAnimation;
import se.rx.gl.image.BitmapCache;
import se.rx.gl.input.BitmapView;
import se.rx.gl.input.SceneNode;
import se.rx.gl.input.TextBitmapView;
import se.rx.imageine.premium.R;

public class ToggleButton extends SceneNode {

    private int onIconId;

    private BitmapCache resources;
    private AnimationPool animator;

    private BitmapView background;
    private BitmapView iconSprite;

    private RotateAnimation pulseTween;
    private AnimationSet fadeTween;
    private AnimationSet slideTween;
    private AnimationSet zoomTween;

    private Runnable onPulseEnd = new Runnable() {
        @Override
        public void run() {
            if (pulseTween.getRepeatCount() == 0) {
                pulseTween = null;
            }
        }
    };

    private Runnable onFadeEnd = new Runnable() {
        @Override
        public void run() {
            fadeTween = null;
        }
    };

    private Runnable onSlideEnd = new Runnable() {
        @Override
        public void run() {
            slideTween = null;
        }
    };

    private Runnable onZoomEnd = new Runnable() {
        @Override
        public void run() {
            zoomTween = null;
        }
    };

    public ToggleButton(Scene scene, String label, int fontSize, boolean checked, boolean right, int onIconId, int iconId) {
        super(scene);
        this.onIconId = onIconId;
        this.resources = renderer.getResourceCache();
        this.animator = AnimationPool.getInstance();

        background = new BitmapView(renderer, resources.get(checked ? onIconId : R.id.GLASS_BUTTON_OFF));
        addChild(background);
        // Runs while the background is the only child, before the icon and the text are added.
        fitToChildren();

        iconSprite = new BitmapView(renderer, resources.get(iconId));
        // 0.178 and 0.822 add up to 1, as do 0.584 and 0.416 below, so switching right mirrors the
        // icon and the text about the centre.
        iconSprite.alignTo(0.5f, 0.5f, background, right ? 0.17799997f : 0.822f, 0.5f);
        iconSprite.setAlpha(0xD0);
        addChild(iconSprite);
        SceneNode text = new TextBitmapView(renderer, fontSize, label, Color.BLACK, true);
        text.alignTo(0.5f, 0.5f, background, right ? 0.584f : 0.416f, 0.5f);
        addChild(text);
    }

    /**
     * Every call queues a new endless animation and keeps no reference to it, so repeated calls
     * stack animations that this class cannot stop.
     */
    public void playFlash() {
        Animation flashScale = animator.obtainFloat(iconSprite, 1f, 0.8f, 800, Interpolators.getAccelerate());
        flashScale.setRepeatCount(-1);
        flashScale.setSpeed(0.5f, true);
        renderer.addAnimation(flashScale);
    }
}
