/*
 * Cuts a frame image into left, right, top and bottom pieces stored in a BitmapCache, then builds
 * scene nodes from those pieces. applyFrameSlices renders the frame as a nine-patch, slices it,
 * and returns the inner size left for the picture. The createFrame methods later read the pieces
 * back by the same IDs and place them in a FrameSet. FrameSet keeps the edge and image nodes so it
 * can change their bitmaps later without rebuilding the layout. Every ID array lists its pieces in
 * the order left, right, top, bottom, and the code indexes them that way.
 */
package se.rx.imageine.frame;

import android.graphics.Bitmap;
import android.graphics.Rect;

import se.rx.render.Scene;
import se.rx.gl.image.BitmapCache;
import se.rx.gl.input.BitmapView;
import se.rx.gl.input.SceneNode;
import se.rx.imageine.premium.R;

public class PhotoFrames {
    public static final int[] frameIds = new int[] { R.id.PHOTO_FRAME_LEFT,
            R.id.PHOTO_FRAME_RIGHT, R.id.PHOTO_FRAME_TOP, R.id.PHOTO_FRAME_BOTTOM };
    public static final int[] premiumFrameIds = new int[] { R.id.PHOTO_FRAME_PREMIUM_LEFT,
            R.id.PHOTO_FRAME_PREMIUM_RIGHT, R.id.PHOTO_FRAME_PREMIUM_TOP, R.id.PHOTO_FRAME_PREMIUM_BOTTOM };
    public static final int[] tallFrameIds = new int[] { R.id.PHOTO_FRAME_TALL_LEFT,
            R.id.PHOTO_FRAME_TALL_RIGHT, R.id.PHOTO_FRAME_TALL_TOP, R.id.PHOTO_FRAME_TALL_BOTTOM };
    public static final int[] tallPremiumFrameIds = new int[] { R.id.PHOTO_FRAME_TALL_PREMIUM_LEFT,
            R.id.PHOTO_FRAME_TALL_PREMIUM_RIGHT, R.id.PHOTO_FRAME_TALL_PREMIUM_TOP, R.id.PHOTO_FRAME_TALL_PREMIUM_BOTTOM };

    public static int applyDefaultFrame(BitmapCache bitmapCache, int edgeSize, int alignTo) {
        return applyFrameSlices(bitmapCache, R.drawable.frame, edgeSize, edgeSize, alignTo, frameIds);
    }

    public static int applyFrame(BitmapCache bitmapCache, int frameId, int frameWidth, int frameHeight, int alignTo) {
        return applyFrameSlices(bitmapCache, frameId, frameWidth, frameHeight, alignTo, frameIds);
    }
    public static int applyFrameSlices(BitmapCache bitmapCache, int frameId, int frameWidth, int frameHeight,
                                       int alignTo, int[] frameIds) {
        bitmapCache.putNinePatch(R.id.PHOTO_FRAME, frameId, frameWidth, frameHeight);
        // The inner size is about 250/275 of the width, rounded down to a multiple of alignTo,
        // which must be non-zero. For example, width 550 with alignTo 16 gives 500, rounded down
        // to 496. The remaining 54 pixels split 27 and 27 between left and right, and 27 goes to
        // the top.
        int centerSize = (frameWidth * 250 / 275) / alignTo * alignTo;
        int leftWidth = (frameWidth - centerSize) / 2;
        int rightWidth = (frameWidth - centerSize) - (frameWidth - centerSize) / 2;
        int topHeight = (frameWidth - centerSize) / 2;
        // The bottom takes whatever height is left after the inner size and the top: a 550 by 550
        // frame gives 550 - 496 - 27 = 27.
        int bottomHeight = frameHeight - centerSize - (frameWidth - centerSize) / 2;
        Bitmap frame = bitmapCache.get(R.id.PHOTO_FRAME);
        bitmapCache.putScaled(frameIds[0], frame, new Rect(0, 0, leftWidth, frameHeight),
                leftWidth, frameHeight);
        bitmapCache.putScaled(frameIds[1], frame, new Rect(frameWidth -rightWidth, 0, frameWidth, frameHeight),
                rightWidth, frameHeight);
        // The top slice spans x from leftWidth to frameHeight minus bottomHeight; for a square
        // frame that equals frameWidth minus rightWidth (523 in the example).
        bitmapCache.putScaled(frameIds[2], frame, new Rect(leftWidth, 0, frameHeight - bottomHeight, topHeight),
                centerSize, topHeight);
        bitmapCache.putScaled(frameIds[3],
                frame,
                new Rect(leftWidth, frameHeight - bottomHeight, frameWidth - rightWidth, frameHeight),
                centerSize, bottomHeight);
        // The full nine-patch is needed only while slicing, so it is removed and only the four
        // pieces stay cached.
        bitmapCache.remove(R.id.PHOTO_FRAME);
        return centerSize;
    }

    public static FrameSet createFrame(BitmapCache bitmapCache, Scene scene) {
        return createFrameWithOverlayIds(bitmapCache, scene, null, frameIds);
    }
    public static FrameSet createFrameWithOverlay(BitmapCache bitmapCache, Scene scene, BitmapView overlay) {
        return createFrameWithOverlayIds(bitmapCache, scene, overlay, frameIds);
    }
    /**
     * Each piece after the first is aligned against one created before it: top against the left
     * piece, right against the top, bottom against the left, and the overlay against the top.
     * Creating them in this order means each alignment target already exists.
     */
    public static FrameSet createFrameWithOverlayIds(BitmapCache bitmapCache, Scene scene, BitmapView overlay, int[] frameIds) {
        FrameSet frameSet = new FrameSet(scene, overlay);
        BitmapView cornerLeftTopFrame = new BitmapView(scene, bitmapCache.get(frameIds[0]));
        frameSet.addChild(cornerLeftTopFrame);
        BitmapView topSideFrame = new BitmapView(scene, bitmapCache.get(frameIds[2]));
        topSideFrame.alignTo(0, 0, cornerLeftTopFrame, 1, 0);
        frameSet.addChild(topSideFrame);
        BitmapView cornerRightTopFrame = new BitmapView(scene, bitmapCache.get(frameIds[1]));
        cornerRightTopFrame.alignTo(0, 0, topSideFrame, 1, 0);
        frameSet.addChild(cornerRightTopFrame);
        BitmapView bottomSideFrame = new BitmapView(scene, bitmapCache.get(frameIds[3]));
        bottomSideFrame.alignTo(0, 1, cornerLeftTopFrame, 1, 1);
        frameSet.addChild(bottomSideFrame);
        frameSet.setEdges(cornerLeftTopFrame, cornerRightTopFrame, topSideFrame, bottomSideFrame);
        if (overlay != null) {
            overlay.alignTo(0, 0, topSideFrame, 0, 1);
            frameSet.addChild(overlay);
        }
        // Runs after every child is added, so the FrameSet's bounds take in the edges and any
        // overlay.
        frameSet.fitToChildren();
        return frameSet;
    }

    public static class FrameSet extends SceneNode {

        private BitmapView leftEdge;
        private BitmapView rightEdge;
        private BitmapView topEdge;
        private BitmapView bottomEdge;
        private BitmapView imageNode;

        public FrameSet(Scene renderer, BitmapView imageNode) {
            super(renderer);
            this.imageNode = imageNode;
        }

        public BitmapView getBottomEdge() {
            return bottomEdge;
        }

        public BitmapView getTopEdge() {
            return topEdge;
        }

        /**
         * Recycles the image bitmap but leaves it set on the node; the isRecycled check makes a
         * second call do nothing.
         */
        public void recycleImage() {
            if (imageNode != null) {
                Bitmap overlayBitmap = imageNode.getBitmap();
                if (overlayBitmap != null && !overlayBitmap.isRecycled()) {
                    overlayBitmap.recycle();
                }
            }
        }
        /**
         * The image node is created lazily the first time a non-null bitmap arrives and aligned
         * under the top edge. A null bitmap with no node does nothing, while later calls only swap
         * the bitmap, null included.
         */
        public void setImage(Bitmap bitmap) {
            if (imageNode == null) {
                if (bitmap != null) {
                    imageNode = new BitmapView(renderer, bitmap);
                    imageNode.alignTo(0, 0, topEdge, 0, 1);
                    addChild(imageNode);
                }
            } else {
                imageNode.setBitmap(bitmap);
            }
        }
        public Bitmap getImage() {
        if (imageNode != null) {
                return imageNode.getBitmap();
            }
            return null;
        }
        public void setEdges(BitmapView cornerLeft, BitmapView cornerRight, BitmapView topEdge, BitmapView bottomEdge) {
            this.topEdge = topEdge;
            // The corner pieces passed in are stored as the left and right edges.
            this.leftEdge = cornerLeft;
            this.bottomEdge = bottomEdge;
            this.rightEdge = cornerRight;
        }
        /**
         * Swaps bitmaps on the existing edge nodes, for example to a different ID set, without
         * changing the layout; setEdges must have run first or the fields are null.
         */
        public void loadEdges(BitmapCache bitmapCache, int[] frameIds) {
           leftEdge.setBitmap(bitmapCache.get(frameIds[0]));
           rightEdge.setBitmap(bitmapCache.get(frameIds[1]));
           topEdge.setBitmap(bitmapCache.get(frameIds[2]));
           bottomEdge.setBitmap(bitmapCache.get(frameIds[3]));
        }
    }
}
