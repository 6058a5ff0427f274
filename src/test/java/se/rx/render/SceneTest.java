/*
 * Robolectric tests of a Scene obtained from a BaseSceneView that has an
 * XHardwareAcceleratedRenderingView attached and is sized to 1280×720. They cover string and dimen
 * lookup by language, node geometry under scale, drawing with a parent's alpha, and BitmapLoader's
 * rotate and decode.
 */
package se.rx.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.rx.gl.image.BitmapLoader;
import se.rx.gl.input.ReflectionView;
import se.rx.gl.input.SceneNode;
import se.rx.gl.input.TextBitmapView;

@RunWith(RobolectricTestRunner.class)
public class SceneTest {

    private Scene scene;

    @Before
    public void makeScene() {
        Context context = RuntimeEnvironment.getApplication();
        XHardwareAcceleratedRenderingView view = new XHardwareAcceleratedRenderingView(context, null);
        // The hooks are left empty, because only the scene that the view builds after attachView
        // and onSizeChanged is needed.
        BaseSceneView owner = new BaseSceneView(context) {
            @Override protected void setRendering(boolean on) { }
            @Override protected void onSceneSetup() { }
            @Override protected void onSceneCreated() { }
        };
        owner.attachView(view, view);
        owner.onSizeChanged(1280, 720);
        scene = owner.getScene();
        assertNotNull(scene);
    }

    @Test
    public void resolvesNamesInLanguageOrder() {
        assertEquals("en", scene.getLanguage());
        assertEquals("Play", scene.getString("button_play"));
        assertEquals("PLAY", scene.getStringUpper("button_play"));
        // After switching to "sv", names with a Swedish text return it. The rest fall back to the
        // app's default string resource.
        scene.setLanguage("sv");
        assertEquals("Spela", scene.getString("button_play"));
        // no Swedish text: the plain name
        assertEquals(RuntimeEnvironment.getApplication().getString(
                se.rx.imageine.premium.R.string.button_share), scene.getString("button_share"));
    }

    @Test
    public void formatsStringsAndReadsFloatDimens() {
        assertEquals("MY IMAGES 3", scene.getFormattedStringUpper("header_custom_x", 3));
        assertEquals(0.4f, scene.getDimen("main_menu_large_button_text_multiplier"), 1e-6f);
    }

    @Test
    public void throwsForAnUnknownName() {
        // An unknown string or dimen name throws instead of returning a default.
        assertThrows(IllegalArgumentException.class, () -> scene.getString("no_such_text"));
        assertThrows(IllegalArgumentException.class, () -> scene.getDimen("no_such_dimen"));
    }

    @Test
    public void snapsAndAlignsAScaledNodeByTheRectItShows() {
        SceneNode node = new SceneNode(scene, 10, 20, 100, 50);
        node.setScale(0.5f);
        // The rect is read once and asserted after each later call, so snapToPixel and the aligns
        // must update that same object. At scale 0.5 about the centre (60, 45), the 100×50 node
        // shows as 50×25 at (35, 32.5) to (85, 57.5), and snapping makes y 33 to 58.
        RectF seen = node.getEffectiveRect();
        node.snapToPixel();
        assertEquals(new RectF(35, 33, 85, 58), seen);
        // With fractions 0, the shown rect's left edge goes to the other node's x = 200, giving
        // 200 to 250. The vertical align below moves the top to 300 in the same way.
        node.alignHorizontal(0f, new SceneNode(scene, 200, 0, 10, 10), 0f);
        assertEquals(new RectF(200, 33, 250, 58), seen);
        node.alignVertical(0f, new SceneNode(scene, 0, 300, 10, 10), 0f);
        assertEquals(new RectF(200, 300, 250, 325), seen);
    }

    @Test
    public void drawsNodesWithTheirParentsTransformAndFade() {
        Bitmap picture = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        // Everything is drawn 100 px to the right. The red node at (0, 0) therefore covers x 100
        // to 150, and pixel (25, 25) stays transparent.
        canvas.translate(100, 0);
        SceneNode tilted = new SceneNode(scene, 0, 0, 50, 50);
        tilted.setBackgroundColor(Color.RED);
        tilted.setRotation3D(10, 0, 0);
        tilted.draw(canvas);
        assertEquals(Color.RED, picture.getPixel(125, 25));
        assertEquals(0, picture.getPixel(25, 25));

        SceneNode parent = new SceneNode(scene), child = new SceneNode(scene);
        SceneNode grandchild = new SceneNode(scene, 0, 60, 10, 10);
        parent.addChild(child);
        child.addChild(grandchild);
        grandchild.setBackgroundColor(Color.WHITE);
        // The child sets its own alpha to 255 after the parent propagates 128, yet the grandchild
        // still draws at 128. At (105, 65), which is the translate plus the middle of the 10×10
        // grandchild at y = 60, the pixel's alpha is 128.
        parent.setAlphaPropagate(128, true);
        child.setAlpha(255);
        parent.draw(canvas);
        assertEquals(128, Color.alpha(picture.getPixel(105, 65)));

        TextBitmapView label = new TextBitmapView(scene, 20, "Play");
        // A zero-width space as text must draw without throwing. No pixel is checked.
        label.setText("\u200B");
        label.draw(canvas);

        // The reflection is drawn with a source bitmap set directly, then with one set through
        // setBitmap, then with null. Each draw must not throw.
        ReflectionView mirror = new ReflectionView(scene) {{
            sourceBitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        }};
        mirror.setScale(0.5f);
        mirror.draw(canvas);
        mirror.setBitmap(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888));
        mirror.draw(canvas);
        mirror.setBitmap(null);
        mirror.draw(canvas);
    }

    @Test
    public void turnsAndDecodesPictures() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Bitmap turned = BitmapLoader.getInstance(context.getResources())
                .rotate(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888), 90);
        // A 90° turn swaps the sides, so 100×50 becomes 50×100.
        assertEquals(50, turned.getWidth());
        assertEquals(100, turned.getHeight());

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri download = Uri.parse("content://com.android.providers.downloads.documents/document/1234");
        AtomicInteger open = new AtomicInteger();
        // Each open of the registered Uri raises the counter, and each close lowers it. A count of
        // 0 after decoding means every stream that decodeUri opened was closed.
        shadowOf(context.getContentResolver()).registerInputStreamSupplier(download, () -> {
            open.incrementAndGet();
            return new ByteArrayInputStream(png.toByteArray()) {
                @Override public void close() {
                    open.decrementAndGet();
                }
            };
        });
        // The 100-pixel-wide PNG decodes to width 50 when 50 is requested.
        assertEquals(50, BitmapLoader.decodeUri(context, download, 50).getWidth());
        assertEquals(0, open.get());
    }
}
