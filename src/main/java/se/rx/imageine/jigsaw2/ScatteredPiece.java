package se.rx.imageine.jigsaw2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;

import java.util.Random;

import se.rx.gl.animation.Animation;
import se.rx.gl.animation.AlphaAnimation;
import se.rx.gl.animation.AnimationPool;
import se.rx.gl.animation.AnimationSet;
import se.rx.gl.input.BitmapView;
import se.rx.gl.input.SceneNode;
import se.rx.render.Interpolators;
import se.rx.render.Scene;

/**
 * A round piece cut from the main image at a random spot inside the snap target; it starts off
 * screen and is dragged towards its target centre, snapping when within snapRadius.
 */
public class ScatteredPiece extends SceneNode {

	private Rect sourceRect; // source rect of the piece in the main image
	private SceneNode snapTarget; // node the piece has been snapped into
	private int targetX; // centre position the piece belongs at
	private int targetY; // - " -
	private BitmapView pieceSprite; // only shown during the snap-in animation
	private BitmapView shadowA;
	private BitmapView shadowB;
	private AnimationSet shadowSetA;
	private AnimationSet shadowSetB;

	private int snapRadius;
	private BitmapView outline;
	private Bitmap clipped;

	public ScatteredPiece(Scene scene, Bitmap outlineBitmap, Bitmap image, BitmapView mainImage, SceneNode snapTarget,
			int pieceDimension, int snapRadius, Random random) {
		super(scene, pieceDimension, pieceDimension);

		float boundY = snapTarget.getHeight() - pieceDimension;
		float boundX = snapTarget.getWidth() - pieceDimension;

		// randomize a position inside the snap target
		int y = random.nextInt((int) boundY);
		// nextInt throws if the bound is zero or negative, so the snap target must be larger than
		// pieceDimension in both directions.
		int x = random.nextInt((int) boundX);

		// stash a source rect for this new piece
		int posY = (int) (snapTarget.getY() - mainImage.getY() + y);
		// Converts the target-relative offset into main image coordinates, so sourceRect is the
		// source rect to sample and the destination when drawing the finished piece.
		int posX = (int) (snapTarget.getX() - mainImage.getX() + x);
		sourceRect = new Rect(posX, posY, posX + pieceDimension, posY + pieceDimension);

		this.snapRadius = snapRadius;

		pieceSprite = new BitmapView(this.renderer, image);
		pieceSprite.setVisible(false); // only show during snap-in animation
		// align by center
		pieceSprite.alignTo(0.5f, 0.5f, this, 0.5f, 0.5f);
		addChild(pieceSprite);

		shadowA = new BitmapView(renderer, null);
		shadowA.setVisible(false);
		addChild(shadowA);
		shadowB = new BitmapView(renderer, null);
		shadowB.setVisible(false);
		addChild(shadowB);

		// cut out piece from main image
		clipped = Bitmap.createBitmap(pieceDimension, pieceDimension, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(clipped);
		Path p = new Path();
		// Clip to the inscribed circle; a 64 px piece gets a circle of radius 32 centred at (32,
		// 32).
		p.addCircle(pieceDimension / 2, pieceDimension / 2, pieceDimension / 2, Path.Direction.CW);
		c.clipPath(p);
		Rect pieceRect = new Rect(0, 0, pieceDimension, pieceDimension);
		c.drawBitmap(mainImage.getBitmap(), sourceRect, pieceRect, null); // render piece from main image into
																	// individual bitmap

		BitmapView clippedView = new BitmapView(this.renderer, clipped);
		addChild(clippedView);

		this.outline = new BitmapView(this.renderer, outlineBitmap);
		addChild(this.outline);

		// place at the random position to find the target centre, then move off screen
		setPosition(snapTarget.getX() + x, snapTarget.getY() + y);
		// The target centre is read from bounds while the piece sits at its home spot, before
		// being moved off screen.
		targetX = (int) bounds.centerX();
		targetY = (int) bounds.centerY();
		// Parks the piece fully outside the view, just beyond the top-left corner.
		setPosition(-pieceDimension, -pieceDimension);

	}

	private void clearAnimations() {
		if (shadowSetA != null) {
			renderer.removeAnimation(shadowSetA);
			shadowSetA = null;
		}
		if (shadowSetB != null) {
			renderer.removeAnimation(shadowSetB);
			shadowSetB = null;
		}
	}

	public SceneNode getSnapTarget() {
		return snapTarget;
	}

	public boolean isWithinSnap() {
		// Inclusive, so a piece exactly snapRadius away still snaps.
		return distanceToTarget() <= snapRadius;
	}

	/**
	 * Draw the piece once onto a canvas to be re-used in drawing.
	 */
	public void drawPiece(Canvas variantCanvas, boolean animated) {
		// Paints the piece into the shared canvas at its source rect, so the result lines up with
		// the main image.
		variantCanvas.drawBitmap(clipped, null, sourceRect, null);
		outline.setVisible(false);

		// align with center
		setPositionRelative(targetX, targetY, 0.5f, 0.5f);

		AnimationPool animator = AnimationPool.getInstance();
		if (animated) {
			// animate the piece sprite; the piece is removed from its parent when done
			Animation anim = animator.obtainFloat(pieceSprite, 0.5f, 1.0f, 500L,
					Interpolators.getDecelerate());
			anim.setSpeed(0.3f, true);
			anim.setHideOnEnd(true);
			anim.setFillAfter(false);
			// When the fade ends the whole piece is detached from its parent, not only the sprite.
			anim.setEndAction(onFadeDone);
			renderer.addAnimation(anim);

			AlphaAnimation anim2 = animator.obtainAlpha(pieceSprite, 255, 80, 500L,
					Interpolators.getLinear());
			renderer.addAnimation(anim2);
		}
	}

	/**
	 * Indicates a new target board to snap the piece into.
	 */
	public void setSnapTarget(SceneNode target) {
		this.snapTarget = target;
	}

	/**
	 * Snap the scattered piece into place at a given node.
	 */
	public void snapTo(SceneNode target) {
		// Rounded alignment keeps the piece on whole pixels at the node centre.
		alignToRounded(0.5f, 0.5f, target, 0.5f, 0.5f, true);

		snapTarget = target;
		// Hidden at once; the scale animation below is what brings it back into view.
		setVisible(false);
		// animate the whole piece in, which at this point contains the piece sprite
		Animation anim = AnimationPool.getInstance().obtainFloat(this, 0.0f, 1.0f, 300L,
				Interpolators.getOvershoot());

		anim.setHideOnEnd(true);
		renderer.addAnimation(anim);
	}

	/**
	 * Returns the distance to the target position.
	 */
	public float distanceToTarget() {

		float diffX = Math.abs(bounds.centerX() - targetX);
		float diffY = Math.abs(bounds.centerY() - targetY);

		// Shortcuts for purely horizontal or vertical offsets; they give the same value as hypot.
		if (diffX == 0)
			return diffY;
		if (diffY == 0)
			return diffX;
		return (float) Math.hypot(diffX, diffY);
	}

	public void setImage(Bitmap img, boolean active) {
		// Any running hint blink is stopped first so it cannot show the shadows again.
		clearAnimations();
		outline.setBitmap(img);

		if (active)
			outline.setAlpha(17);
		else
			outline.setAlpha(255);
		shadowA.setVisible(false);
		shadowB.setVisible(false);
	}

	private Runnable onFadeDone = new Runnable() {
		public void run() {
			SceneNode parent = getParent();
			if (parent != null) {
				parent.removeChild(ScatteredPiece.this);
			}
		}
	};

	// shows two blinking hint images beside the piece, rotated towards its target position
	public void showHint(Bitmap img, Bitmap imgShadow) {
		this.clearAnimations();
		outline.setAlpha(255);
		float x = getEffectiveRect().centerX();
		float y = getEffectiveRect().centerY();

		// Adding a quarter turn turns the angle to the target into a sprite rotation, so the hint
		// faces the target.
		double rotation = Math.atan2((targetY - y), (targetX - x)) + Math.PI / 2;
		// Shifts the hint a twelfth of the piece size along the rotated direction.
		x += getWidth() / 12.0f * Math.sin(rotation);
		y -= getHeight() / 12.0f * Math.cos(rotation);

		float angle = (float) Math.toDegrees(rotation);
		shadowA.setBitmap(imgShadow);
		shadowB.setBitmap(imgShadow);
		shadowA.setPositionRelative(x, y, 0.5f, 0.5f);
		shadowB.setPositionRelative(x, y, 0.5f, 0.5f);
		shadowA.setRotation(angle);
		shadowB.setRotation(angle);
		shadowA.setVisible(false);
		shadowB.setVisible(false);
		shadowSetA = buildFade(shadowA, renderer.getTicker().getTime());
		// The second shadow starts 200 ms later, so the two blink out of step.
		shadowSetB = buildFade(shadowB, renderer.getTicker().getTime() + 200);

		renderer.addAnimation(shadowSetA);
		renderer.addAnimation(shadowSetB);

		outline.setBitmap(img);

	}

	private AnimationSet buildFade(SceneNode node, long time) {
		AnimationPool pool = AnimationPool.getInstance();
		AnimationSet set = pool.obtainSet();
		// Repeats forever, until clearAnimations removes the set.
		set.setRepeatCount(-1);

		Animation fadeIn = pool.obtainAlpha(node, 0, 255, 400, Interpolators.getLinear());
		fadeIn.setStartTime(time); // fade in
		fadeIn.setHideOnEnd(true);
		set.addAnimation(fadeIn);
		Animation fadeOut = pool.obtainAlpha(node, 255, 0, 400, Interpolators.getLinear());
		// Each cycle is 400 ms in, 1200 ms pause, then 400 ms out.
		fadeOut.setStartTime(fadeIn.getEndTime() + 1200); // fade out after a pause
		fadeOut.setFillAfter(false);
		set.addAnimation(fadeOut);

		return set;
	}

}
