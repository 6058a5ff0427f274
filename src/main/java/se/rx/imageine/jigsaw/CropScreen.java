/*
 * Lets the user pick a region of an image at a fixed aspect ratio and writes out the cropped
 * pixels. onStart builds the scene graph: the image view holds a thick white outline rectangle
 * with a thin black one inside, a translucent top-left handle, and an accept button sits beside
 * them. layoutImage then fits the image and centers the rectangle. onExit adds the root and
 * enables touch, and onEnter disables it and fades out. onTouch moves the rectangle, resizes it
 * from the top-left corner keeping the aspect, or on accept crops the source bitmap, stores it
 * according to target, deletes the in-progress file and leaves the screen.
 */
package se.rx.imageine.jigsaw;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import se.rx.gl.image.BitmapCache;
import se.rx.gl.image.BitmapLoader;
import se.rx.gl.display.Ticker;
import se.rx.gl.input.BitmapView;
import se.rx.gl.input.SceneNode;
import se.rx.imageine.ImageEditorScreen;
import se.rx.imageine.frame.WorldManager;
import se.rx.imageine.premium.R;

public class CropScreen extends JigsawScreenBase
{
    private Ticker clock;
    private SceneNode rootNode;
    private BitmapView cropImage;
    private SceneNode cropRect;
    private SceneNode cropBorder;
    private SceneNode handleNode;
    private BitmapView acceptButton;

    // Finger drag status
    private float touchStartX;
    private float touchStartY;
    /**
     * Gesture of the current finger, set on ACTION_DOWN inside the rectangle and reset to
     * DRAG_IDLE on up, cancel or pointer up; only these three values are ever assigned.
     */
    private int dragMode = DRAG_IDLE;
    private static final int DRAG_TOP_LEFT = 0;
    private static final int DRAG_CROP_RECTANGLE = 4;
    private static final int DRAG_IDLE = 5;

    /**
     * Rectangle geometry captured at ACTION_DOWN; each MOVE applies the total offset from the
     * start point to these saved values, so successive MOVE events do not accumulate error.
     */
    private float savedLeft;
    private float savedTop;
    private float savedWidth;
    /**
     * Set once the accept button has produced its result, so later taps on it do nothing.
     */
    private boolean applied = false;
    private BitmapCache textureCache;
    private final BitmapLoader textureLoader;
    private final int target;
    private boolean active;
    private final float aspect;

    // Current size values
    private int handleSize;
    private int minSize;
    /**
     * Written by layoutImage from the fitted size, with one side derived through aspect.
     */
    private int imageHeight;
    private int imageWidth;
    private Bitmap background;

    /**
     * Fields that come from the scene stay null if there is no scene yet; onStart fills them in.
     */
    public CropScreen(ImageEditorScreen screen, boolean centerTiles, Bitmap bitmap, int targetNum)
    {
        super(screen);
        Context context = screen.getContext();
        Resources res = context.getResources();
        clock = scene == null ? null : scene.getTicker();
        textureCache = scene == null ? null : scene.getResourceCache();
        textureLoader = BitmapLoader.getInstance(res);
        // May be null; then it is loaded from the crop file in onStart
        background = bitmap;
        target = targetNum;
        // Fixed for the screen's lifetime; every layout and drag step multiplies or divides by it.
        // Example: for target 19 it is 1, otherwise a 1280x720 scene gives about 1.78.
        aspect = target == 19 ? 1.0f : (float)scene.getWidth()/(float)(scene.getHeight());
    }

    /**
     * Fits the bitmap inside rootNode keeping its proportions, then sizes a crop rectangle with
     * the screen aspect at half the limiting side and centers both. Example: a 2000x1000 bitmap in
     * a 1000x600 root is taller than the root, so it first gets height 600 and width 1200; that is
     * too wide, so it is refit to 1000x500.
     */
    private void layoutImage(Bitmap bitmap)
    {
        // Compute size
        float imageWidth;
        float imageHeight;
        // Bitmaps taller than the root are fitted to its height, others to its width; either way
        // the other side is rechecked and refit if it still overflows.
        if (bitmap.getHeight() > rootNode.getHeight())
        {
            imageHeight = rootNode.getHeight();
            imageWidth = imageHeight/bitmap.getHeight()*bitmap.getWidth();
            if (imageWidth > rootNode.getWidth())
            {
                imageWidth = rootNode.getWidth();
                imageHeight = imageWidth/bitmap.getWidth()*bitmap.getHeight();
            }
        }
        else
        {
            imageWidth = rootNode.getWidth();
            imageHeight = imageWidth/bitmap.getWidth()*bitmap.getHeight();
            if (imageHeight > rootNode.getHeight())
            {
                imageHeight = rootNode.getHeight();
                imageWidth = imageHeight/bitmap.getHeight()*bitmap.getWidth();
            }
        }

        // Make crop rectangle
        float rectWidth;
        float rectHeight;
        // The rectangle takes half of whichever side limits an aspect-shaped box. With 1000x500
        // and aspect 1.78, 500*1.78=890 is below 1000, so the rectangle is 250 high and about 445
        // wide.
        if (imageHeight*aspect < imageWidth)
        {
            this.imageHeight = (int)imageHeight;
            this.imageWidth = (int)(this.imageHeight*aspect);
            rectHeight = (imageHeight/2);
            rectWidth = rectHeight*aspect;
        }
        else
        {
            this.imageWidth = (int)imageWidth;
            this.imageHeight = (int)(this.imageWidth/aspect);
            rectWidth = (imageWidth/2);
            rectHeight = rectWidth/aspect;
        }

        cropImage.setBitmap(bitmap);
        // The view keeps the fitted float size, while the int fields hold the aspect-shaped size.
        cropImage.getBounds().set(0, 0, imageWidth, imageHeight);
        cropImage.alignTo(0.5f, 0.5f, rootNode, 0.5f, 0.5f);

        // cropBorder sits inside cropRect and gets the same size, so the thin black outline lies
        // on the thick white one.
        cropRect.getBounds().set(0, 0, rectWidth, rectHeight);
        cropBorder.getBounds().set(0, 0, rectWidth, rectHeight);
        cropRect.alignTo(0.5f, 0.5f, cropImage, 0.5f, 0.5f);

        // The handle is placed after the rectangle so that it picks up the rectangle's new
        // top-left corner.
        updateHandle();
    }

    /**
     * Pins the handle's top-left to the crop rectangle's top-left; called after each layout and
     * each drag move.
     */
    private void updateHandle()
    {
        handleNode.alignTo(0, 0, cropRect, 0, 0);
    }

    /**
     * Removes the app-private in-progress file that onStart decodes when no bitmap was passed in;
     * called on back and after accepting.
     */
    private void deleteCropFile()
    {
        scene.getContext().deleteFile("cropinprogress.jpg");
    }

    @Override
    public void onEnter(boolean forced)
    {
        // Touch is turned off before the fade, so onTouch swallows any event while the root fades
        // out.
        active = false;
        fadeOut(rootNode, true, clock.getTime());
    }

    @Override
    public void onExit(boolean forced)
    {
        // Needs rootNode from onStart; touch is enabled only after the node is added and its
        // fade-in has started.
        scene.addElement(rootNode);
        fadeIn(rootNode, clock.getTime());
        active = true;
    }

    @Override
    public void onStart()
    {
        // Fills in the clock and caches when the constructor ran without a scene.
        if (clock == null || scene == null)
        {
            scene = context.getScene();
            clock = scene.getTicker();
            textureCache = scene.getResourceCache();
        }

        // Everything below depends on the root node's size, so it is created first; the handle,
        // minimum width and button sizes are all fractions of it.
        rootNode = new SceneNode(scene, context.getCropRect(14));
        final int buttonWidth = (int)(rootNode.getWidth() / 4 - context.getMargin() * 2);
        // Button height keeps a 240:740 proportion, e.g. width 296 gives height 96.
        final int buttonHeight = buttonWidth * 240/740;
        textureCache.putNinePatch(R.id.GLASS_BUTTON_WHITE, R.drawable.glass_button_white, buttonWidth, buttonHeight);
        textureCache.putNinePatch(R.id.GLASS_BUTTON_GREEN, R.drawable.glass_button_green, buttonWidth, buttonHeight);

        cropImage = new BitmapView(scene);
        cropRect = new SceneNode(scene);
        cropRect.setStroke(3, Color.WHITE);
        cropBorder = new SceneNode(scene);
        cropBorder.setStroke(1, Color.BLACK);
        // cropRect (with cropBorder inside) and handleNode are children of cropImage, so they are
        // positioned together with the image.
        cropRect.addChild(cropBorder);
        cropImage.addChild(cropRect);
        handleSize = (int)(rootNode.getHeight() * 0.25f);
        // Example: root height 800 gives handleSize 200, minSize 356 at aspect 1.78, and a shade
        // square of 100.
        minSize = (int)(handleSize * aspect);
        final int shadeSize = handleSize / 2;
        handleNode = new SceneNode(scene, shadeSize, shadeSize);
        handleNode.setBackgroundColor(0x55ffffff);
        cropImage.addChild(handleNode);

        // The knob is two thirds of the shade square and centered in it; a shade of 100 gives a
        // 66-pixel knob.
        int knobSize = shadeSize * 2/3;
        Bitmap knobBitmap = textureLoader.decodeResource(R.drawable.resize_handle_tl_br, knobSize, knobSize);
        BitmapView knob = new BitmapView(scene, knobBitmap);
        knob.alignToRounded(0.5f, 0.5f, handleNode, 0.5f, 0.5f, true);
        handleNode.addChild(knob);

        int okSize = shadeSize * 3/2;
        Bitmap accept = textureLoader.decodeResource(R.drawable.accept, okSize, okSize);
        acceptButton = new BitmapView(scene, accept);
        acceptButton.alignTo(1.5f, 1.5f, rootNode, 1, 1);
        rootNode.addChild(cropImage);
        rootNode.addChild(acceptButton);

        // A bitmap passed to the constructor takes precedence; otherwise the saved crop file is
        // decoded, and if that yields null, layoutImage is skipped and no image is shown.
        if (background == null)
        {
            background = textureLoader.decodeFile(scene.getContext(), "cropinprogress.jpg", 5);
        }

        if (background != null)
        {
            layoutImage(background);
        }
    }

    @Override
    public void onStop()
    {
        // Releases cached textures that are no longer in use once the screen stops.
        textureCache.evictUnused();
    }

    @Override
    public boolean onBackPressed()
    {
        // The in-progress file is deleted on every back press; for target 20 the press returns to
        // the background list with result 0 and counts as handled, otherwise false passes it on.
        deleteCropFile();

        if (target == 20)
        {
            context.returnToBackgrounds(true, 0);

            return true;
        }

        return false;

    }

    @Override
    public boolean onTouch(MotionEvent event)
    {
        // While the screen is inactive or blocked, every event is swallowed by returning true.
        if (active && !isBlocked())
        {
            final float x = event.getX();
            final float y = event.getY();

            boolean consumed = true;
            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    consumed = true;
                    // The accept button is tested before the rectangle, so a tap on it never
                    // starts a drag.
                    if (acceptButton.containsPoint(x, y))
                    {
                        if (applied == false)
                        {
                            Bitmap bitmap = cropImage.getBitmap();
                            if (bitmap != null)
                            {
                                // imageScale converts view units back to bitmap pixels; the crop
                                // size is capped at the bitmap size. Example: a 2000-pixel-wide
                                // bitmap shown 1000 wide gives scale 2, so a 445x250 rectangle
                                // becomes 890x500.
                                float imageScale = bitmap.getWidth()/ cropImage.getWidth();
                                int croppedHeight = Math.min((int)(cropRect.getHeight()*imageScale), bitmap.getHeight());
                                int croppedWidth = Math.min((int)(cropRect.getWidth()*imageScale), bitmap.getWidth());
                                // Offset of the rectangle from the image's edge in bitmap pixels;
                                // clamping to 0 or to size minus crop size keeps srcRect inside
                                // the bitmap.
                                int left = (int)((cropRect.getX()-cropImage.getX())*imageScale);
                                if (left < 0)
                                {
                                    left = 0;
                                }
                                else if (left + croppedWidth > bitmap.getWidth())
                                {
                                    left = bitmap.getWidth() - croppedWidth;
                                }
                                int top = (int)((cropRect.getY()-cropImage.getY())*imageScale);
                                if (top < 0)
                                {
                                    top = 0;
                                }
                                else if (top + croppedHeight > bitmap.getHeight())
                                {
                                    top = bitmap.getHeight() - croppedHeight;
                                }
                                // Copies the chosen region into a new ARGB bitmap of exactly the
                                // cropped size.
                                Bitmap newBitmap = Bitmap.createBitmap(croppedWidth, croppedHeight, Bitmap.Config.ARGB_8888);
                                Canvas cropCanvas = new Canvas(newBitmap);
                                Rect srcRect = new Rect(left, top, left+croppedWidth, top+croppedHeight);
                                Rect destRect = new Rect(0, 0, croppedWidth, croppedHeight);
                                cropCanvas.drawBitmap(bitmap, srcRect, destRect, null);
                                // Target 19 passes the crop to WorldManager as a custom image;
                                // target 20 saves it as the background JPEG plus a small preview
                                // JPEG.
                                if (target == 19)
                                {
                                    WorldManager.addCustomImage(context.getContext(), newBitmap);
                                }
                                else if (target == 20)
                                {
                                    BitmapLoader.saveJpeg(scene.getContext(), "custombackground.jpg", newBitmap, 90);

                                    // The preview is a sixth of the root width at 3:2, e.g. root
                                    // 1200 gives 200x133.
                                    int previewWidth = (int)(rootNode.getWidth()/6);
                                    int previewHeight = previewWidth*2/3;
                                    // Trims the source region to 3:2 from its top-left so the
                                    // preview is not stretched. Example: for 890x500, 890/2*3=1335
                                    // is not below 500, so the width becomes min(500/2*3,
                                    // 890)=750, and 750x500 is drawn into the preview.
                                    if (croppedWidth/2*3 < croppedHeight)
                                    {
                                        croppedHeight = Math.min(croppedWidth/3*2, croppedHeight);
                                    }
                                    else
                                    {
                                        croppedWidth = Math.min(croppedHeight/2*3, croppedWidth);
                                    }
                                    Bitmap previewImage = Bitmap.createBitmap(previewWidth, previewHeight, Bitmap.Config.ARGB_8888);
                                    Canvas previewCanvas = new Canvas(previewImage);
                                    srcRect = new Rect(0, 0, croppedWidth, croppedHeight);
                                    destRect = new Rect(0, 0, previewWidth, previewHeight);
                                    previewCanvas.drawBitmap(newBitmap, srcRect, destRect, null);
                                    BitmapLoader.saveJpeg(scene.getContext(), "custombackgroundpreview.jpg", previewImage, 90);

                                    // Both bitmaps are released once they have been written to
                                    // disk.
                                    newBitmap.recycle();
                                    previewImage.recycle();
                                }
                            }

                            // The screen is marked applied and the file removed even when there
                            // was no bitmap; the background list receives 1 only if a crop was
                            // made.
                            applied = true;
                            deleteCropFile();

                            if (target == 19)
                            {
                                context.goBack();
                            }
                            else if (target == 20)
                            {
                                context.returnToBackgrounds(true, bitmap != null ? 1 : 0);
                            }
                        }
                    }
                    else
                    {
                        // A touch inside the rectangle records the start point and the rectangle
                        // geometry; a touch on the handle, which covers the top-left corner,
                        // selects a corner resize instead of a move.
                        if (cropRect.containsPoint(x, y))
                        {
                            touchStartX = x;
                            touchStartY = y;
                            savedLeft = cropRect.getX();
                            savedTop = cropRect.getY();
                            savedWidth = cropRect.getWidth();
                            if (handleNode.containsPoint(x, y))
                            {
                                dragMode = DRAG_TOP_LEFT;
                            }
                            else
                            {
                                dragMode = DRAG_CROP_RECTANGLE;
                            }
                        }
                        else
                        {
                            dragMode = DRAG_IDLE;
                        }
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (dragMode == DRAG_IDLE)
                    {
                        break;
                    }
                    float dx = x-touchStartX;
                    float dy = y-touchStartY;
                    switch (dragMode)
                    {
                        case DRAG_TOP_LEFT:
                            // A corner drag follows the larger finger delta and derives the other
                            // from aspect, then clamps so the corner cannot pass the image's left
                            // or top edge, recomputing the first delta if the second was clamped.
                            // Example: aspect 2, dx -40, dy -10: dx wins and dy becomes -20; if
                            // only 15 pixels remain above, dy is -15 and dx -30.
                            if (Math.abs(dx) > Math.abs(dy))
                            {
                                if (savedLeft + dx < cropImage.getX())
                                {
                                    dx = cropImage.getX() - savedLeft;
                                }
                                dy = dx/aspect;
                                if (savedTop + dy < cropImage.getY())
                                {
                                    dy = cropImage.getY() - savedTop;
                                    dx = dy*aspect;
                                }
                            }
                            else
                            {
                                if (savedTop + dy < cropImage.getY())
                                {
                                    dy = cropImage.getY() - savedTop;
                                }
                                dx = dy*aspect;
                                if (savedLeft + dx < cropImage.getX())
                                {
                                    dx = cropImage.getX() - savedLeft;
                                    dy = dx/aspect;
                                }
                            }
                            RectF bounds = cropRect.getBounds();
                            // The right and bottom edges stay fixed; if the width would fall below
                            // minSize, the rectangle becomes minSize wide and handleSize high,
                            // anchored at the bottom-right.
                            if (savedWidth - dx < minSize)
                            {
                                bounds.set(bounds.right - minSize, bounds.bottom - handleSize, bounds.right, bounds.bottom);
                                // cropBorder is given the same bounds so the inner outline follows
                                // the resize.
                                cropBorder.getBounds().set(bounds);
                            }
                            else
                            {
                                bounds.set(savedLeft + dx, savedTop + dy, bounds.right, bounds.bottom);
                                cropBorder.getBounds().set(bounds);
                            }
                            break;
                        case DRAG_CROP_RECTANGLE:
                            // A move keeps the size and clamps the new top-left so the whole
                            // rectangle stays inside the image; here dx and dy hold absolute
                            // coordinates.
                            dx = (Math.min(Math.max(savedLeft + dx, cropImage.getX()), cropImage.getX() + cropImage.getWidth() - cropRect.getWidth()));
                            dy = (Math.min(Math.max(savedTop + dy, cropImage.getY()), cropImage.getY() + cropImage.getHeight() - cropRect.getHeight()));
                            cropRect.setPosition(dx, dy);
                            break;
                    }
                    // Runs after either drag kind so the handle tracks the moved or resized
                    // corner.
                    updateHandle();
                    break;

                // A second finger going down is ignored, while any finger lifting or a cancel ends
                // the drag.
                case MotionEvent.ACTION_POINTER_DOWN:
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    if (dragMode != DRAG_IDLE)
                    {
                        dragMode = DRAG_IDLE;
                    }
                    consumed = true;
                    break;
            }
            return consumed;
        }
        return true;
    }
}
