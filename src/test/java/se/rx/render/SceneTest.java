package se.rx.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SceneTest {

    private Scene scene;

    @Before
    public void makeScene() {
        Context context = RuntimeEnvironment.getApplication();
        XHardwareAcceleratedRenderingView view = new XHardwareAcceleratedRenderingView(context, null);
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
        assertThrows(IllegalArgumentException.class, () -> scene.getString("no_such_text"));
        assertThrows(IllegalArgumentException.class, () -> scene.getDimen("no_such_dimen"));
    }
}
