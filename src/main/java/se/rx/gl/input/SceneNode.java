package se.rx.gl.input;

import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;

import se.rx.render.IterationSafeList;
import se.rx.render.MathUtils;
import se.rx.render.Scene;
import se.rx.gl.display.Bounded;

/**
 * A node in the scene graph that can hold child nodes.<br/><br/>
 *
 * Offers utility functions for moving, aligning, rotating and drawing
 * nodes together with their children, using android.graphics.Camera and
 * android.graphics.RectF for the transforms.
 */
public class SceneNode implements Bounded {
	private boolean visible = true;
	protected boolean clipChildren = false;
	protected String name;
	protected boolean propagateAlpha = false;
	protected int alpha = 255;
	protected int effectiveAlpha = 255;
	protected float alphaScale = 1f;
	protected int backgroundColor = Color.TRANSPARENT;
	protected float rotationX;
	protected float rotationY;
	protected float rotationZ;
	protected Matrix rotateMatrix;
	protected Matrix inverseMatrix;
	protected float depth;
	protected final Scene renderer;
	protected RectF clipRect;
	protected RectF rotatedBounds;
	protected float scale = 1f;
	protected float hitMargin;
	protected int strokeColor;
	protected float strokeWidth;
	protected float strokeInset;
	protected RectF strokeRect;
	protected float pivotX;
	protected float pivotY;
	protected boolean useAbsolutePivot = false;
	protected final RectF bounds;
	protected final Paint paint;
	protected SceneNode parent;
	protected final IterationSafeList<SceneNode> children = new IterationSafeList<SceneNode>();

	/**
	 * Create an empty node at the origin.
	 * @param renderer The renderer shared by the scene graph.
	 */
	public SceneNode(Scene renderer) {
		this(renderer, 0, 0, 0, 0);
	}

	/**
	 * Convenience for naming the node.
	 * @param name Name of the node for debugging.
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Sets the background color to render the node bounds with.
	 * @param backgroundColor The color to draw the node bounds with.
	 */
	public void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	/**
	 * Add a child below the other children, so it is drawn first.
	 * @param child The node to add.
	 */
	public void addChildBelow(SceneNode child) {
		children.add(0, child);
		child.setParent(this);
	}

	/**
	 * Remove the child and clear its parent.
	 * @param child The node to remove.
	 */
	public void removeChild(SceneNode child) {
		children.remove(child);
		child.setParent(null);
	}

	/**
	 * Set this node's parent.
	 * @param parent The parent node.
	 */
	public void setParent(SceneNode parent) {
		this.parent = parent;
	}

	/**
	 * Get the children of this node.
	 * @return The list of children.
	 */
	public IterationSafeList<SceneNode> getChildren() {
		return children;
	}

	/**
	 * Get the bounds' height.
	 * @return Bounds' height.
	 */
	public float getHeight() {
		return bounds.height();
	}

	/**
	 * Get the node's name, for debugging.
	 * @return Name, or null if none.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Get the inverse matrix.
	 * @return A matrix, or null if no rotation has been set.
	 */
	public Matrix getInverseMatrix() {
		return inverseMatrix;
	}

	/**
	 * Get this node's parent.
	 * @return Parent node if set, null otherwise.
	 */
	public SceneNode getParent() {
		return parent;
	}

	/**
	 * Get the bounds to use for testing the hits. This is like
	 * the bounds but rotated if a rotation was set with setRotateAbout.
	 * @return The bounds.
	 */
	public RectF getHitBounds() {
		return rotatedBounds != null ? rotatedBounds : getEffectiveRect();
	}

	/**
	 * Left edge of the hit test bounds.
	 * @return Left edge.
	 */
	public float getLeft() {
		return getHitBounds().left;
	}

	/**
	 * Top edge of the hit test bounds.
	 * @return Top edge.
	 */
	public float getTop() {
		return getHitBounds().top;
	}

	/**
	 * Get the negative value of x rotation.
	 * @return The negated x rotation.
	 */
	public float getNegRotationX() {
		return -rotationX;
	}

	/**
	 * Get the negative value of y rotation.
	 * @return The negated y rotation.
	 */
	public float getNegRotationY() {
		return -rotationY;
	}

	/**
	 * Get the negative value of z rotation.
	 * @return The negated z rotation.
	 */
	public float getNegRotationZ() {
		return -rotationZ;
	}

	/**
	 * Get a rect which encloses the visible bounds. If a scale is set,
	 * will return the smaller clipping rect.
	 * @return Rect in pixels.
	 */
	public RectF getEffectiveRect() {
		return clipRect == null ? bounds : clipRect;
	}

	/**
	 * Get the bounds' width.
	 * @return Bounds' width.
	 */
	public float getWidth() {
		return bounds.width();
	}

	/**
	 * Get the bounds' x.
	 * @return Bounds' x.
	 */
	public float getX() {
		return bounds.left;
	}

	/**
	 * Get the bounds' y.
	 * @return Bounds' y.
	 */
	public float getY() {
		return bounds.top;
	}

	/**
	 * Get the scale for rendering bounds.
	 * @return The scale.
	 */
	public float getScale() {
		return scale;
	}

	/**
	 * Visibility flag for this node.
	 * @return Visibility flag.
	 */
	public boolean isVisible() {
		return visible;
	}

	/**
	 * Get the node visibility hierarchically verified.
	 * Your parent is not visible? Neither are you.
	 * You are visible? Very well!
	 * @return isVisible() plus parents' visibility.
	 */
	public boolean isEffectivelyVisible() {
		return parent == null ? visible : visible && parent.isEffectivelyVisible();
	}

	/**
	 * Make the bounds square around their center by swapping the
	 * width and the height.
	 */
	public void makeSquare() {
		final float off = (bounds.width() - bounds.height()) / 2.f ;
		bounds.set(bounds.left + off, bounds.top - off, bounds.right - off, bounds.bottom + off);
	}

	/**
	 * Round the top left corner to whole pixels.
	 */
	public void snapToPixel() {
		setPosition(Math.round(getEffectiveRect().left), Math.round(getEffectiveRect().top));
	}

	/**
	 * Create a node with the given bounds.
	 * @param renderer The renderer shared by the scene graph.
	 * @param bounds The bounds of the node.
	 */
	public SceneNode(Scene renderer, Rect bounds) {
		this(renderer, bounds.left, bounds.top, bounds.width(), bounds.height());
	}

	/**
	 * Draw this node and its children.
	 * @param canvas The canvas to draw with.
	 */
	public void draw(Canvas canvas) {
		if (!visible)
			return;

		// Any x/y rotation or depth takes the camera path; a z-only rotation takes the cheaper
		// canvas.rotate path below. The same three-way test is repeated at the end of draw, so
		// both tests must stay identical or the save/restore calls fall out of balance.
		if (rotationX != 0 || rotationY != 0 || depth != 0) {
			canvas.save();
			final Camera camera = renderer.getCamera();
			// The camera is shared through the renderer, so its state is saved here and restored
			// after the children have drawn. Children drawn in between push and pop their own
			// camera state on top.
			camera.save();
			// A depth translation is applied only from Jelly Bean upwards; on older versions a
			// node with depth but no x/y rotation still takes the camera path, without the
			// translation.
			if (depth != 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				camera.translate(0f, 0f, -depth);
				camera.rotateX(rotationX);
				camera.rotateY(rotationY);
				camera.rotateZ(rotationZ);
				final Matrix m = renderer.getMatrix();
				// The matrix comes from the renderer and is overwritten here, so it holds valid
				// data only until the next node draws.
				camera.getMatrix(m);

				// The camera rotates about the origin. Pre-translating by the negative pivot and
				// post-translating by the pivot moves the rotation centre to the pivot. For
				// example, bounds (10,20)-(110,70) with pivot 0.5,0.5 rotate about (60,45).
				m.preTranslate(-(pivotX * bounds.width() + bounds.left), -(bounds.height() * pivotY + bounds.top));
				m.postTranslate(pivotX * bounds.width() + bounds.left, bounds.height() * pivotY + bounds.top);

				// concat keeps any transform a parent or the view set on the canvas.
				canvas.concat(m);
			} else {
				camera.rotateX(rotationX);
				camera.rotateY(rotationY);
				camera.rotateZ(rotationZ);
				final Matrix m = renderer.getMatrix();
				camera.getMatrix(m);
				m.preTranslate(-(pivotX * bounds.width() + bounds.left), -(bounds.height() * pivotY + bounds.top));
				m.postTranslate(pivotX * bounds.width() + bounds.left, bounds.height() * pivotY + bounds.top);

				canvas.concat(m);
			}
		} else if (rotationZ != 0f) {
			canvas.save();
			// With an absolute pivot, pivotX/pivotY are pixel coordinates; otherwise they are
			// fractions of the bounds. The rotation is negated again here because the setters
			// stored it negated.
			if (useAbsolutePivot)
				canvas.rotate(-rotationZ, pivotX, pivotY);
			else
				canvas.rotate(-rotationZ, pivotX * bounds.width() + bounds.left, pivotY * bounds.height() + bounds.top);
		}

		if (bounds != null) {
			drawBackground(canvas);

			if (strokeWidth > 0.f) {
				paint.setColor(strokeColor);
				// Scales the stroke colour's own alpha by the node's effective alpha, e.g. 128 *
				// 200 / 255 = 100. Integer division rounds down.
				paint.setAlpha(MathUtils.clamp(0, 255, effectiveAlpha * Color.alpha(strokeColor) / 255));
				paint.setStrokeWidth(strokeWidth);
				paint.setStyle(Paint.Style.STROKE);

				RectF r = getEffectiveRect();
				// A positive inset (half the width) keeps the stroke inside the rect, and a
				// negative inset pushes it outwards. setStroke must have run first, since
				// strokeRect stays null until it does.
				strokeRect.set(r.left + strokeInset, r.top + strokeInset, r.right - strokeInset, r.bottom - strokeInset);
				canvas.drawRect(strokeRect, paint);

				// The style and alpha are reset so that subclasses drawing with the shared paint
				// afterwards get the fill style and the node alpha.
				paint.setStyle(Paint.Style.FILL);
				paint.setAlpha(effectiveAlpha);
			}
		}

		if (clipChildren && bounds != null) {
			canvas.save();
			// The clip uses the scaled clip rect when one is set, so a scaled node also clips its
			// children to the smaller area.
			canvas.clipRect(clipRect == null? bounds : clipRect);
		}

		// Children are drawn after the background and stroke, and inside this node's transform and
		// clip, in list order; later children therefore paint on top.
		for (SceneNode node : children)
			node.draw(canvas);

		if (clipChildren && bounds != null)
			canvas.restore();

		// Restores must undo the saves in reverse order: the clip is restored first (above), then
		// the rotation.
		if (rotationX != 0 || rotationY != 0 || depth != 0) {
			renderer.getCamera().restore();
			canvas.restore();
		} else if (rotationZ != 0f) {
			canvas.restore();
		}
	}

	/**
	 * Draw the background of this node, no strokes.
	 * @param canvas Canvas to draw it with.
	 */
	protected void drawBackground(Canvas canvas) {
		if (backgroundColor != Color.TRANSPARENT) {
			paint.setColor(backgroundColor);
			// Same alpha combination as the stroke; afterwards the paint alpha is left at
			// effectiveAlpha for subclasses.
			paint.setAlpha(MathUtils.clamp(0, 255, effectiveAlpha * Color.alpha(backgroundColor) / 255));
			canvas.drawRect(clipRect == null? bounds : clipRect, paint);
			paint.setAlpha(effectiveAlpha);
		} else {
			paint.setAlpha(effectiveAlpha);
		}
	}

	/**
	 * Convenience function for setting the rotation about the relative pivot point 0.5f, 0.5f.
	 * @param angle Angle of rotation, in degrees.
	 */
	public void setRotation(float angle) {
		// setRotation and setRotation3D keep any existing x/y rotation or z rotation untouched
		// only as far as each setter writes; setRotation writes z alone.
		setRotationRelative(angle, 0.5f, 0.5f);
	}

	/**
	 * Set scale as to enclose the scaled rect in the rect.
	 * The scale is also applied to all children.
	 * @param scale The scale; 1f sets the clip rect null.
	 */
	public void setScale(float scale) {
		this.scale = scale;
		// A scale of exactly 1 drops the clip rect, so getEffectiveRect falls back to the bounds.
		if (scale == 1f) {
			clipRect = null;
		} else {
			final float w = bounds.width() * scale;
			final float h = bounds.height() * scale;
			if (clipRect == null)
				clipRect = new RectF();
			// The clip rect is the bounds scaled about their centre; e.g. 100x50 bounds at scale
			// 0.5 give a 50x25 rect with the same centre.
			clipRect.set(bounds.centerX() - w/2f, bounds.centerY() - h/2f, bounds.centerX() + w/2f, bounds.centerY() + h/2f);
			if (parent != null) {
				RectF parentClip = parent.getEffectiveRect();
				RectF parentBounds = parent.getBounds();
				// A clip rect distinct from the parent's bounds means the parent is scaled. The
				// child's offset from the parent's centre is scaled by the same factor, so the
				// child stays in place relative to the shrunken parent. The x factor is used for
				// dy too, which assumes uniform scaling.
				if (parentClip != parentBounds) {
					float scaleX = parentClip.width() / parentBounds.width();
					float dx = (bounds.centerX() - parentBounds.centerX()) * scaleX;
					float dy = (bounds.centerY() - parentBounds.centerY()) * scaleX;
					clipRect.offset(dx - (clipRect.centerX() - parentClip.centerX()), dy - (clipRect.centerY() - parentClip.centerY()));
				}
			}
		}
		// Children get the same scale; because this node's clip rect is already set, their offsets
		// follow it.
		for (SceneNode node : children) {
			node.setScale(scale);
		}
	}

	/**
	 * Create a node at the origin with the given size.
	 * @param renderer The renderer shared by the scene graph.
	 * @param width Width of the node.
	 * @param height Height of the node.
	 */
	public SceneNode(Scene renderer, int width, int height) {
		this(renderer, 0, 0, width, height);
	}

	/**
	 * Set rotation around the center of the sprite.
     *
	 * @param rotx Rotation about x-axis.
	 * @param roty Rotation about y-axis.
	 * @param rotz Rotation about z-axis.
	 */
	public void setRotation3D(float rotx, float roty, float rotz) {
		setRotation3DPivot(rotx, roty, rotz, 0.5f, 0.5f);
	}

	/**
	 * Set rotation around a pivot point, with pivot coordinates in
	 * absolute pixels.
	 *
	 * @param angle Rotation angle about pivot point.
	 * @param x Rotation point x in pixels.
	 * @param y Rotation point y in pixels.
	 */
	public void setRotationAbsolute(float angle, float x, float y) {
		useAbsolutePivot = true;
		// The angle is stored negated, and draw negates it again for canvas.rotate.
		rotationZ = -angle;
		pivotX = x;
		pivotY = y;
	}

	/**
	 * Get the bounds' centerY.
	 * @return Bounds' centerY.
	 */
	public float getCenterY() {
		return bounds.centerY();
	}

	/**
	 * Create a node at the specified x and y with the given size.
	 *
	 * @param renderer The renderer shared by the scene graph.
	 * @param x The x position.
	 * @param y The y position.
	 * @param width Width of the node.
	 * @param height Height of the node.
	 */
	public SceneNode(Scene renderer, float x, float y, int width, int height) {
		bounds = new RectF(x, y, x + width, y + height);
		this.renderer = renderer;
		paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
	}

	/**
	 * Visually move all the children and this node by dx and dy.
	 * The rotated hit bounds are not updated, so hit testing might
	 * go wrong after moving rotated nodes.
	 *
	 * @param dx X delta increment.
	 * @param dy Y delta increment.
	 */
	public void move(float dx, float dy) {
		// Only the clip rect and bounds move; rotatedBounds stays where it was until
		// setRotateAbout is called again.
		if (clipRect != null)
			clipRect.offset(dx, dy);
		if (bounds != null) {
			bounds.offset(dx, dy);
		}
		for (SceneNode child : children)
			child.move(dx, dy);
	}

	/**
	 * Get the bounds' centerX.
	 * @return Bounds' centerX.
	 */
	public float getCenterX() {
		return bounds.centerX();
	}

	/**
	 * Add a sub node, and expand the node bounds to contain that node.
	 * @param node A node to add. Bounds already set.
	 */
	public void expandBounds(SceneNode node) {
		addChild(node);
		final RectF nodeBounds = node.getBounds();
		// The bounds only grow to include the new child; they never shrink. A child's clip rect is
		// ignored.
		if (bounds.left > nodeBounds.left)
			bounds.left = nodeBounds.left;
		if (bounds.right < nodeBounds.right)
			bounds.right = nodeBounds.right;
		if (bounds.top > nodeBounds.top)
			bounds.top = nodeBounds.top;
		if (bounds.bottom < nodeBounds.bottom)
			bounds.bottom = nodeBounds.bottom;
	}

	/**
	 * Convenience function to set the rotate pivot at the center of the sprite,
	 * instead of specifying the pivot values.
	 * @param angle Angle of rotation, in degrees.
	 */
	public void setRotationAboutCenter(float angle) {
		setRotateAbout(getCenterX(), getCenterY(), angle);
	}

	/**
	 * Set the top-left position of the node, adjusting any clipping
	 * so each of the four cropped edges move equally in position, based
	 * on them being crop marks.
	 *
	 * @param x X position to move the node.
	 * @param y Y position to move the node.
	 */
	public void setPosition(float x, float y) {
		// Positions by the effective rect, so on a scaled node x and y address the visible clipped
		// corner, not the bounds corner.
		move(x - getEffectiveRect().left, y - getEffectiveRect().top);
	}

	/**
	 * Get the relative alpha of the node; not the same as the effective alpha.
	 * @return An integer between 0-255.
	 */
	public int getAlpha() {
		return alpha;
	}

	/**
	 * Set the scale to apply to the alpha, thereby fading this and its children.
	 * @param scale Scale to apply to the alphas.
	 */
	public void setAlphaScale(float scale) {
		alphaScale = scale;
		// effectiveAlpha is the node alpha times the scale inherited from above, e.g. 200 * 0.5 =
		// 100, clamped to 0-255.
		effectiveAlpha = MathUtils.clamp(0, 255, (int) (alpha * scale));
		if (propagateAlpha) {
			// When propagating, children receive the inherited scale multiplied by this node's own
			// alpha as a fraction.
			setChildrenAlphaScale(scale * alpha / 255f);
		} else
			setChildrenAlphaScale(scale);
	}

	/**
	 * Set the relative rotation, around a relative pivot point.
	 * @param angle Angle to rotate by.
	 * @param x Pivot should be a value from 0-1, 0 being the left edge, 1 the right edge.
	 * @param y Pivot should be a value from 0-1, 0 being the top edge, 1 the bottom edge.
	 */
	public void setRotationRelative(float angle, float x, float y) {
		useAbsolutePivot = false;
		rotationZ = -angle;
		pivotX = x;
		pivotY = y;
	}

	/**
	 * Test if a hit point is within the bounds of this node.
	 * Hit point doesn't need to be positioned at the parent, just anywhere
	 * in the correct coordinate system.
	 *
	 * @param x x coordinate to test
	 * @param y y coordinate to test
	 * @return True if the point is within the bounds of the node.
	 */
	public boolean containsPoint(float x, float y) {
		return hitTestWithMargin(x, y, true);
	}

	/**
	 * Whether the node should be drawn.
	 * @param visible Whether the node is visible.
	 */
	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/**
	 * Set the alpha scale of each child of this node.
	 * @param scale The scale to apply to the children.
	 */
	public void setChildrenAlphaScale(float scale) {
		for (SceneNode node : children)
			node.setAlphaScale(scale);
	}

	/**
	 * Set the node bounds to match those of the children.
	 */
	public void fitToChildren() {
		fitToChildrenPadded(true, 0);
	}

	/**
	 * Align on the pivot points, vertically.
	 * @param ourY Relative to our node height, from 0 (top edge) to 1 (bottom edge).
	 * @param otherNode Other node to attach the edge to.
	 * @param otherY Y position relative to the top of the other node, from 0 (top edge) to 1 (bottom edge).
	 */
	public void alignVertical(float ourY, Bounded otherNode, float otherY) {
		alignVerticalOffset(ourY, otherNode, otherY, 0, false);
	}

	/**
	 * Align the nodes with an offset.
	 * @param ourY Y to base our alignment on.
	 * @param otherNode The other node.
	 * @param otherY Y to base the alignment on.
	 * @param offset Offset in pixels to add to the position.
	 * @param round Whether to snap to the nearest integer.
	 */
	public void alignVerticalOffset(float ourY, Bounded otherNode, float otherY, float offset, boolean round) {
		final RectF other = otherNode.getBounds();
		final float ou = ourY * bounds.height();
		final float oy = otherY * other.height();
		// Places our fractional point ourY on the other node's fractional point otherY; e.g. ourY
		// 1 and otherY 0 put our bottom edge on its top edge.
		final float py = other.top + oy - ou + offset;
		if (round)
			setPosition(getEffectiveRect().left, Math.round(py));
		else
			setPosition(getEffectiveRect().left, py);
	}

	/**
	 * Add a child node, drawn above the existing children.
	 * @param childNode The child node to add.
	 */
	public void addChild(SceneNode childNode) {
		children.add(childNode);
		childNode.setParent(this);
	}

	/**
	 * Set rotation around a pivot point with rotation values in degrees.
     * @param rotx Rotation of the x-axis.
	 * @param roty Rotation of the y-axis.
	 * @param rotz Rotation of the z-axis.
     * @param pivotx Rotation point x, relative from 0 (left edge) to 1 (right edge).
     * @param pivoty Rotation point y, relative from 0 (top edge) to 1 (bottom edge).
	 */
	public void setRotation3DPivot(float rotx, float roty, float rotz, float pivotx, float pivoty) {
		useAbsolutePivot = false;
		rotationX = -rotx;
		rotationY = -roty;
		rotationZ = -rotz;
		pivotX = pivotx;
		pivotY = pivoty;
	}

	/**
	 * Get the node bounds, defined at rotation 0.f.
	 * @return The node bounds.
	 */
	@Override
	public RectF getBounds() {
		return bounds;
	}

	/**
	 * Rotate the hit test bounds about an absolute pivot point.
	 * Passing angle 0.f resets the matrices to idle.
	 *
	 * @param pivotX Pivot of rotation, x-coordinate.
	 * @param pivotY Pivot of rotation, y-coordinate.
	 * @param angle Angle to rotate on the 2d plane.
	 */
	public void setRotateAbout(float pivotX, float pivotY, float angle) {
		if (angle == 0.f) {
			rotatedBounds = null;
			if (rotateMatrix != null) {
				// With angle 0 the rotation matrix becomes identity and the inverse is reset, so
				// existing matrix objects stay usable. getInverseMatrix can still return null if
				// no rotation was ever set.
				rotateMatrix.setRotate(angle, pivotX, pivotY);
				if (inverseMatrix != null)
					inverseMatrix.reset();
			}
		} else {
			if (rotateMatrix == null)
				rotateMatrix = new Matrix();
			RectF effectiveRect = getEffectiveRect();
			rotateMatrix.setRotate(angle, pivotX, pivotY);
			if (rotatedBounds == null)
				rotatedBounds = new RectF();
			// The hit bounds are the axis-aligned box around the rotated rect, so they can be
			// larger than the rotated shape itself.
			rotateMatrix.mapRect(rotatedBounds, effectiveRect);
			if (inverseMatrix == null)
				inverseMatrix = new Matrix();
			rotateMatrix.invert(inverseMatrix);
		}
	}

	/**
	 * Test if a hit point is within the bounds of this node.
	 * Hit point doesn't need to be positioned at the parent, just anywhere
	 * in the correct coordinate system. This will also check the visibility
	 * of this node and all its parents.
	 *
	 * @param x x coordinate to test
	 * @param y y coordinate to test
	 * @return True if the point is within the bounds of the node.
	 */
	public boolean hitTest(float x, float y) {
		return hitTestWithMargin(x, y, true) && isEffectivelyVisible();
	}

	/**
	 * Test if a point is within hit test bounds, plus an epsilon.
	 * @param x X to test.
	 * @param y Y to test.
	 * @param margin Should you add the hit margin to the bounds, as to enlarge the bounds.
	 * @return Is the point contained in the node bounds +/- an epsilon.
	 */
	public boolean hitTestWithMargin(final float x, final float y, final boolean margin) {
		final RectF b = getHitBounds();
		if (margin) {
			final float leftEdge = b.left;
			final float rightEdge = b.right;
			final float topEdge = b.top;
			final float bottomEdge = b.bottom;
			// An empty or inverted hit rect never hits, even with a margin.
			if (leftEdge < rightEdge
				&& topEdge < bottomEdge
				&& x >= leftEdge - hitMargin && x <= rightEdge + hitMargin
				&& y >= topEdge - hitMargin && y <= bottomEdge + hitMargin) {
					return true;
			} else
				return false;
		}
		else
			return b.contains(x, y);
	}

	/**
	 * Set the width of an epsilon to use to add to the hit test bounds.
	 * @param e Epsilon should be positive, a floating point number in pixels to
	 *              add to all edges of the node hit test bounds.
	 */
	public void setHitMargin(float e) {
		hitMargin = e;
	}

	/**
	 * Set the bounds around another scene node.
	 * @param node Node to set bounds around.
	 * @param margin Amount of pixels to add to the bounds.
	 */
	public void setBoundsAround(SceneNode node, float margin) {
		final RectF b = node.getEffectiveRect();
		bounds.set(b.left - margin, b.top - margin, b.right + margin, b.bottom + margin);
	}

	/**
	 * Set flag to clip children to its bounds.
	 * @param clipChildren Whether to clip children to this node's bounds. Defaults to false.
	 */
	public void setClipChildren(boolean clipChildren) {
		this.clipChildren = clipChildren;
	}

	/**
	 * Set the position of the bounds around an anchor point.
	 * For example, <br/>
	 * x = 4f, fx = 0f sets the left edge of the bounds at position 4f.<br/>
	 * x = 0f, fx = 0.5f sets the center of the bounds at position 0f.<br/>
	 * x = 1f, fx = 1f sets the right edge of the bounds at position 1f.
	 * @param x X position to move the node.
	 * @param y Y position to move the node.
	 * @param fx Relative position from left edge to right edge.
	 * @param fy Relative position from top edge to bottom edge.
	 */
	public void setPositionRelative(float x, float y, float fx, float fy) {
		setPosition(x - getEffectiveRect().width() * fx, y - getEffectiveRect().height() * fy);
	}

	/**
	 * Set the alpha of the node, without propagating it to the children.
	 * @param alpha An integer between 0-255.
	 */
	public void setAlpha(int alpha) {
		setAlphaPropagate(alpha, false);
	}

	/**
	 * Set the alpha of the node.
	 * @param alpha An integer between 0-255.
	 * @param propagate Whether to propagate your alpha to the child nodes, so you multiply your alpha to children alphas recursively.
	 */
	public void setAlphaPropagate(int alpha, boolean propagate) {
		// Alpha outside 0-255 throws instead of being clamped.
		if (alpha > 255 || alpha < 0)
			throw new IllegalArgumentException("Alpha: " + alpha);

		propagateAlpha = propagate;
		this.alpha = alpha;
		// Uses the alpha scale last received from a parent, so setting alpha keeps any fade from
		// above.
		effectiveAlpha = MathUtils.clamp(0, 255, (int) (this.alpha * alphaScale));
		if (propagate)
			setChildrenAlphaScale(alphaScale * this.alpha / 255f);
		else
			setChildrenAlphaScale(alphaScale);
	}

	/**
	 * Set the node bounds to match those of the children, expanded by padding.
	 * @param ignoreHidden If true, children are included regardless of visibility; otherwise only visible children count.
	 * @param padding The number of pixels to pad around the combined children area.
	 */
	public void fitToChildrenPadded(boolean ignoreHidden, int padding) {
		// With no counted children the bounds collapse to a rect around the origin of size
		// 2*padding.
		float left = 0f, top = 0f, right = 0f, bottom = 0f;
		boolean hasChildren = false;

		// The clip rect is discarded, so a scaled node loses its scaling until setScale is called
		// again.
		clipRect = null;

		for (int i = 0; i < children.size(); i++) {
			SceneNode sn = children.get(i);
			// When ignoreHidden is true, hidden children are still counted; only with false are
			// they skipped.
			if (!ignoreHidden && !sn.isVisible())
				continue;
			float nleft = sn.getX();
			float ntop = sn.getY();
			float nright = nleft + sn.getWidth();
			float nbottom = ntop + sn.getHeight();
			if (!hasChildren) {
				left = sn.getX();
				top = sn.getY();
				right = left + sn.getWidth();
				bottom = top + sn.getHeight();
				hasChildren = true;
			} else {
				if (nleft < left) left = nleft;
				if (nright > right) right = nright;
				if (ntop < top) top = ntop;
				if (nbottom > bottom) bottom = nbottom;
			}
		}
		bounds.set(left - padding, top - padding, right + padding, bottom + padding);
	}

	/**
	 * Align two nodes on their pivot points (topleft = 0, 0, center = 0.5, 0.5 bottomright = 1, 1)
	 * @param ourX Relative to our node width, from 0 (left edge) to 1 (right edge).
	 * @param ourY Relative to our node height, from 0 (top edge) to 1 (bottom edge).
	 * @param otherNode Other node to attach the edge to.
	 * @param otherX X-position relative to the left of the other node, from 0 (left edge) to 1 (right edge).
	 * @param otherY Y-position relative to the top of the other node, from 0 (top edge) to 1 (bottom edge).
	 */
	public void alignTo(float ourX, float ourY, Bounded otherNode, float otherX, float otherY) {
		alignToOffset(ourX, ourY, otherNode, otherX, otherY, 0f, 0f, false);
	}

	/**
	 * Align two nodes on their pivot points (topleft = 0, 0, center = 0.5, 0.5, bottomright = 1, 1)
	 *
	 * @param ourX Relative to our node width, from 0 (left edge) to 1 (right edge).
	 * @param ourY Relative to our node height, from 0 (top edge) to 1 (bottom edge).
	 * @param otherNode Other node to attach the edge to.
	 * @param otherX X-position relative to the left of the other node, from 0 (left edge) to 1 (right edge).
	 * @param otherY Y-position relative to the top of the other node, from 0 (top edge) to 1 (bottom edge).
	 * @param integerSnap Whether to snap the position to the nearest integer.
	 */
	public void alignToRounded(float ourX, float ourY, Bounded otherNode, float otherX, float otherY, boolean integerSnap) {
		alignToOffset(ourX, ourY, otherNode, otherX, otherY, 0f, 0f, integerSnap);
	}

	/**
	 * Align two nodes on their pivot points (0, 0, center = 0.5, 0.5, bottomright = 1, 1), with an offset in pixels.
	 *
	 * @param ourX Relative to our node width, from 0 (left edge) to 1 (right edge).
	 * @param ourY Relative to our node height, from 0 (top edge) to 1 (bottom edge).
	 * @param otherNode Other node to attach the edge to.
	 * @param otherX X-position relative to the left of the other node, from 0 (left edge) to 1 (right edge).
	 * @param otherY Y-position relative to the top of the other node, from 0 (top edge) to 1 (bottom edge).
	 * @param offsetX An offset to add to the result.
	 * @param offsetY An offset to add to the result.
	 * @param integerSnap Whether to snap the position to the nearest integer.
	 */
	public void alignToOffset(float ourX, float ourY, Bounded otherNode, float otherX, float otherY, float offsetX, float offsetY, boolean integerSnap) {
		final RectF other = otherNode.getBounds();
		final float ou = ourX * bounds.width();
		final float ov = ourY * bounds.height();
		final float ox = otherX * other.width();
		final float oy = otherY * other.height();
		// The other node's point (otherX, otherY) is computed from its unscaled bounds and our
		// offset from our bounds. setPosition then moves the effective rect, so for scaled nodes
		// the alignment uses mixed rects.
		final float px = other.left + ox - ou + offsetX;
		final float py = other.top + oy - ov + offsetY;
		if (integerSnap)
			setPosition(Math.round(px), Math.round(py));
		else
			setPosition(px, py);
	}

	/**
	 * Align only horizontally.
	 * @param ourX X position relative to our node, from 0 (left edge) to 1 (right edge).
	 * @param otherNode The other node.
	 * @param otherX X-position relative to the left of the other node, from 0 (left edge) to 1 (right edge).
	 */
	public void alignHorizontal(float ourX, Bounded otherNode, float otherX) {
		alignHorizontalOffset(ourX, otherNode, otherX, 0f, false);
	}

	/**
	 * Align the nodes with an offset.
	 * @param ourX X to base our alignment on.
	 * @param otherNode The other node.
	 * @param otherX X to base the alignment on.
	 * @param offset Offset in pixels to add to the position.
	 * @param round Whether to snap to the nearest integer.
	 */
	public void alignHorizontalOffset(float ourX, Bounded otherNode, float otherX, float offset, boolean round) {
		final RectF other = otherNode.getBounds();
		final float ou = ourX * bounds.width();
		final float ox = otherX * other.width();
		final float px = other.left + ox - ou + offset;
		if (round)
			setPosition(Math.round(px), getEffectiveRect().top);
		else
			setPosition(px, getEffectiveRect().top);
	}

	/**
	 * Set the stroke color, drawn around this sprite.
	 * @param width The width of the stroke.
	 * @param color The color of the stroke.
	 */
	public void setStroke(float width, int color) {
		setStrokeInside(width, color, false);
	}

	/**
	 * Set the stroke, drawn around this sprite.
	 * @param width The width of the stroke.
	 * @param color The color of the stroke.
	 * @param inside If true, the stroke rect is pushed outward by the stroke width; otherwise it is inset by half the width so the stroke lies within the bounds.
	 */
	public void setStrokeInside(float width, int color, boolean inside) {
		strokeColor = color;
		strokeWidth = width;
		if (inside)
			strokeInset = -width;
		else
			strokeInset = width / 2f;
		if (strokeRect == null)
			strokeRect = new RectF();
	}

}
