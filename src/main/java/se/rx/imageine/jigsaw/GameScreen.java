/*
 * Shared base for puzzle screens. The constructor gathers the scene's ticker and bitmap cache, the
 * shared bitmap loader and animation pool, and an 8 dp margin converted to pixels. Storage access
 * goes through requestStoragePermission. It either asks the activity for write permission or calls
 * onStorageReady straight away. When a request is answered, onPermissionResult forwards only
 * action codes 43 and 44 to that same hook. By default onStorageReady does nothing, getPreview
 * returns null and isPreviewReady returns false.
 */
package se.rx.imageine.jigsaw;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.util.TypedValue;

import se.rx.gl.animation.AnimationPool;
import se.rx.gl.display.Ticker;
import se.rx.gl.image.BitmapCache;
import se.rx.gl.image.BitmapLoader;
import se.rx.gl.input.BitmapView;
import se.rx.gl.input.SceneNode;
import se.rx.imageine.Imageine;
import se.rx.imageine.ImageEditorScreen;

/**
 * Base for puzzle screens, holding the scene's ticker, bitmap cache, loader and animator.
 */
public abstract class GameScreen extends JigsawScreenBase
{
    protected final int margin;
    protected SceneNode rootNode;

    protected final Ticker clock;
    protected final BitmapCache bitmapStore;
    protected final BitmapLoader resourceInfo;
    protected final AnimationPool animator;

    public GameScreen(ImageEditorScreen context)
    {
        super(context);

        Resources res = context.getContext().getResources();

        clock = scene.getTicker();
        bitmapStore = scene.getResourceCache();
        resourceInfo = BitmapLoader.getInstance(res);
        animator = AnimationPool.getInstance();
        // 8 dp converted to whole pixels for the current screen density and truncated by the cast;
        // at density 2.0 it is 16 pixels.
        margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, res.getDisplayMetrics());
    }

    /**
     * Draws the sprite's bitmap at its scene position minus the given origin, so passing the
     * top-left of the area the canvas covers maps scene coordinates into canvas coordinates; no
     * paint is used.
     */
    protected void drawSprite(BitmapView icon, float originX, float originY, Canvas canvas)
    {
        Bitmap bmp = icon.getBitmap();

        canvas.drawBitmap(bmp, icon.getX() - originX, icon.getY() - originY, null);
    }

    public void requestStoragePermission(int code)
    {
        // Below API 23 the permission comes with the install, and when it is already held nothing
        // needs asking, so both cases call onStorageReady with the same code at once.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && (context.getContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED))
        {
            // The cast requires the screen's context to be the Imageine activity; the code is
            // passed as the request code, so it identifies this request in the permission result.
            Imageine am = (Imageine)context.getContext();
            String[] perms = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            am.requestPermissions(perms, code);
        }
        else
        {
            onStorageReady(code);
        }
    }

    public SceneNode getRootNode()
    {
        return rootNode;
    }

    @Override
    public void onPermissionResult(int action)
    {
        // Only action codes 43 and 44 are forwarded; any other result is ignored here.
        if(action == 43 || action == 44)
            onStorageReady(action);
    }

    /**
     * Receives the request code either immediately when storage is already available or from a 43
     * or 44 permission result; does nothing unless overridden.
     */
    protected void onStorageReady(int exportFlags)
    {

    }


    /**
     * Override to supply a preview bitmap.
     * @return The preview bitmap, or null when there is none.
     */
    public Bitmap getPreview()
    {
        return null;
    }

    /**
     * Override to report that a preview is available.
     * @return Whether the preview should be enabled.
     */
    public boolean isPreviewReady()
    {
        return false;
    }
}
