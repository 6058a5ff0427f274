/*
 * Builds a glass tile as a scene node from three centred layers: a background showing the on or
 * off bitmap depending on selection, an optional glow overlay that starts hidden, and a partly
 * transparent preview image. Animations come from the shared AnimationPool and are queued on the
 * scene. Each tween field is cleared by its end-action Runnable, so a non-null field marks that
 * animation as still running. playEntrance refuses while an entrance or swap runs, and swapBitmap
 * starts at the end of a running entrance. A pulsing preview loops an endless Y rotation while
 * selected, and deselection lets the current cycle finish before onPulseEnd drops it.
 */
package se.rx.imageine.jigsaw2;

import android.graphics.Bitmap;

import se.rx.render.Interpolators;
import se.rx.render.Scene;
import se.rx.gl.animation.Animation;
import se.rx.gl.animation.AnimationPool;
import se.rx.gl.animation.AnimationSet;
import se.rx.gl.animation.RotateAnimation;
import se.rx.gl.image.BitmapCache;
import se.rx.gl.input.BitmapView;
import se.rx.gl.input.SceneNode;
import se.rx.imageine.premium.R;

public class GlassPreview extends SceneNode {
	private boolean selected, pulsing;
	private Bitmap onBitmap, offBitmap, pendingBitmap;
	private BitmapCache resources;
	private AnimationPool animator;
	private BitmapView background;
	private BitmapView preview;
	private BitmapView glowOverlay;
	private RotateAnimation pulseTween;
	private AnimationSet entranceTween;
	private AnimationSet swapTween;
	private AnimationSet zoomTween;
	private Runnable onPulseEnd = new Runnable() {
		@Override
		public void run() {
			// Only a pulse whose repeats have run out is forgotten, so a pulse switched back to
			// endless keeps its reference.
			if (pulseTween.getRepeatCount() == 0) {
                pulseTween = null;
			}
		}
	};

	private Runnable onBitmapSwap = new Runnable() {
		@Override
		public void run() {
			// Skips the swap if no bitmap is pending or if the preview already shows it.
			if (pendingBitmap != null && preview.getBitmap() != pendingBitmap) {
                preview.setBitmap(pendingBitmap);
			}
		}
	};

	private Runnable onEntranceEnd = new Runnable() {
		@Override
		public void run() {
            entranceTween = null;
		}
	};

	private Runnable onSwapEnd = new Runnable() {
		@Override
		public void run() {
            swapTween = null;
		}
	};

    /**
     * Selection mirrors pulsing here, and the off bitmap always comes from the shared
     * GLASS_PREVIEW_OFF resource.
     */
    public GlassPreview(Scene scene, boolean pulsing, int onId, int previewId) {
        this(scene, pulsing, pulsing, scene.getResourceCache().get(onId), scene.getResourceCache().get(R.id.GLASS_PREVIEW_OFF), previewId);
    }

    public GlassPreview(Scene scene, boolean pulsing, boolean selected, int onId, int previewId) {
        this(scene, pulsing, selected, scene.getResourceCache().get(onId), scene.getResourceCache().get(R.id.GLASS_PREVIEW_OFF), previewId);
    }

    public GlassPreview(Scene scene, boolean pulsing, Bitmap onBitmap, Bitmap offBitmap, int previewId) {
        this(scene, pulsing, pulsing, onBitmap, offBitmap, previewId);
    }

    public GlassPreview(Scene scene, boolean pulsing, boolean selected, Bitmap onBitmap, Bitmap offBitmap, int previewId) {
        this(scene, pulsing, selected, onBitmap, offBitmap, previewId, R.id.GLASS_PREVIEW_GLOW);
    }

    public GlassPreview(Scene scene, boolean pulsing, Bitmap onBitmap, Bitmap offBitmap, int previewId, int glowId) {
        this(scene, pulsing, pulsing, onBitmap, offBitmap, previewId, glowId);
    }

    /**
     * All the other constructors end here. Layers are added back to front: background, then glow,
     * then preview.
     */
    public GlassPreview(Scene scene, boolean pulsing, boolean selected, Bitmap onBitmap, Bitmap offBitmap, int previewId, int glowId) {
        super(scene);
        this.selected = selected;
        this.pulsing = pulsing;
        this.onBitmap = onBitmap;
        this.offBitmap = offBitmap;
        this.resources = renderer.getResourceCache();
        this.animator = AnimationPool.getInstance();

        background = new BitmapView(renderer, selected ? onBitmap : offBitmap);
        addChild(background);
        // Runs while the background is the only child, before the glow and the preview are added.
        fitToChildren();

        // The glow is created only when the cache holds glowId, so every later use checks it for
        // null.
        if (resources.contains(glowId)) {
            glowOverlay = new BitmapView(renderer, resources.get(glowId));
            glowOverlay.alignTo(0.5f, 0.5f, background, 0.5f, 0.5f);
            glowOverlay.setVisible(false);
            addChild(glowOverlay);
        }
        preview = new BitmapView(renderer, resources.get(previewId));
        preview.alignTo(0.5f, 0.5f, background, 0.5f, 0.5f);
        // 0xD0 is 208 of 255, so the preview stays slightly see-through.
        preview.setAlpha(0xD0);
        addChild(preview);
        if (this.pulsing) {
            startPulse();
        }
    }

	public void setPreviewBitmap(Bitmap bitmap) {
		preview.setBitmap(bitmap);
	}

	/**
	 * A new on bitmap shows at once only while selected; otherwise it appears at the next
	 * setSelected(true).
	 */
	public void setOnBitmap(Bitmap bitmap) {
        onBitmap = bitmap;
		if (selected) {
            background.setBitmap(onBitmap);
		}
	}

	public void setSelected(boolean enabled) {
		if (enabled != selected) {
			selected = enabled;
            background.setBitmap(selected ? onBitmap : offBitmap);
			// Repeat count 0 lets the running cycle end, after which onPulseEnd clears pulseTween,
			// and a later selection builds a new pulse.
			if (pulsing) {
				if (selected) {
					startPulse();
				} else if (pulseTween != null) {
                    pulseTween.setRepeatCount(0);
				}
			}
		}
	}

	/**
	 * A call made while a swap is running is ignored, including its bitmap.
	 */
	public void swapBitmap(Bitmap bitmap) {
		if (swapTween != null) {
			return;
		}
		long startTime;
		// Chains after a running entrance so that the two animations don't drive the preview's
		// scale at once.
		if (entranceTween != null) {
			startTime = entranceTween.getEndTime();
		} else {
			startTime = renderer.getTicker().getTime();
		}
        swapTween = animator.obtainSet();
        swapTween.setStartTime(startTime);

		pendingBitmap = bitmap;
		if (glowOverlay != null) {
			Animation alphaAnim = animator.obtainAlpha(glowOverlay, glowOverlay.getAlpha(), 0, 500, Interpolators.getLinear());
			alphaAnim.setFillAfter(false);
            swapTween.addAnimation(alphaAnim);
			alphaAnim.setStartTime(startTime);
		}

		// With a bitmap the preview flips: starting at t it turns to -90 degrees by t+400, then
		// the second half starts at 90 and returns to 0 by t+800. The bitmap is replaced at t+400,
		// when the preview is edge-on. Both branches scale the preview back to 1 from wherever
		// zoomAt or playEntrance left it.
		if (pendingBitmap != null) {
			Animation scaleAnim = animator.obtainFloat(preview, preview.getScale(), 1, 500, Interpolators.getAccelerate());
            swapTween.addAnimation(scaleAnim);
			scaleAnim.setStartTime(startTime);

			RotateAnimation firstHalf = animator.obtainRotate(preview, 0.5f, 0.5f, 400, Interpolators.getAccelerate());
			firstHalf.setRotationY(0, -90, -1);
            swapTween.addAnimation(firstHalf);
			firstHalf.setStartTime(startTime);

			RotateAnimation secondHalf = animator.obtainRotate(preview, 0.5f, 0.5f, 400, Interpolators.getDecelerate());
			secondHalf.setRotationY(90, 0, -1);
			secondHalf.setStartTime(firstHalf.getEndTime());
			secondHalf.setStartAction(onBitmapSwap);
            swapTween.addAnimation(secondHalf);
		} else {
			Animation scaleAnim = animator.obtainFloat(preview, preview.getScale(), 1, 500, Interpolators.getStrongOvershoot());
            swapTween.addAnimation(scaleAnim);
			scaleAnim.setStartTime(startTime);
		}
        swapTween.setEndAction(onSwapEnd);
        renderer.addAnimation(swapTween);
	}

	public void pulseBy(int direction) {
		// When a finite pulse is running, this adds one more repeat and ignores direction; during an
		// endless pulse it does nothing.
		if (pulseTween != null && pulseTween.getRepeatCount() != -1) {
            pulseTween.setRepeatCount(pulseTween.getRepeatCount() + 1);
		} else if (pulseTween == null) {
			// A one-shot 230 ms rotation; with repeat count 0 it plays once and is then cleared by
			// onPulseEnd.
			pulseTween = animator.obtainRotate(preview, 0.5f, 0.5f, 230, Interpolators.getAccelerateDecelerate());
            pulseTween.setRepeatCount(0);
            pulseTween.setRotationZ(0, 0, direction);
            pulseTween.setEndAction(onPulseEnd);
            renderer.addAnimation(pulseTween);
		}
	}

	public void startPulse() {
		// A running finite pulse, such as one left by setSelected(false) or pulseBy, is made
		// endless again instead of being replaced.
		if (pulseTween != null && pulseTween.getRepeatCount() != -1) {
            pulseTween.setRepeatCount(-1);
		} else if (pulseTween == null) {
			// A 2800 ms linear Y rotation that repeats until its repeat count is set to 0.
			pulseTween = animator.obtainRotate(preview, 0.5f, 0.5f, 2800, Interpolators.getLinear());
            pulseTween.setRepeatCount(-1);
            pulseTween.setRotationY(0, 0, -1);
            pulseTween.setEndAction(onPulseEnd);
            renderer.addAnimation(pulseTween);
		}
	}

	/**
	 * Sets the scale and the rotation at once with no animation. A later swap or entrance animates
	 * the scale from this 1.3.
	 */
	public void zoomAt(float x, float y, float z) {
		preview.setScale(1.3f);
		preview.setRotation3D(x, y, z);
	}

	public boolean playEntrance() {
		// Returns false and changes nothing while an entrance or a swap is in progress.
		if (entranceTween != null || swapTween != null) {
			return false;
		}

        entranceTween = animator.obtainSet();
        entranceTween.setStartTime(renderer.getTicker().getTime());

		// 50 ms to shrink the preview to 0.85 of its size, with the glow brought to full alpha
		// over the same time.
		Animation scaleAnim = animator.obtainFloat(preview, preview.getScale(), 0.85f, 50, Interpolators.getLinear());
        entranceTween.addAnimation(scaleAnim);

		if (glowOverlay != null) {
			Animation alphaAnim = animator.obtainAlpha(glowOverlay, glowOverlay.getAlpha(), 255, 50, Interpolators.getLinear());
			alphaAnim.setHideOnEnd(true);
            entranceTween.addAnimation(alphaAnim);
		}
        entranceTween.setEndAction(onEntranceEnd);
        renderer.addAnimation(entranceTween);
		return true;
	}

	private Runnable onZoomEnd = new Runnable() {
		@Override
		public void run() {
            zoomTween = null;
		}
	};
}
