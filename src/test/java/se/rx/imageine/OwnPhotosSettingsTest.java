/*
 * Runs the own-photos world and the settings screen end to end: adding a photo through the
 * permission request, gallery pick and crop, then deleting it; the cap on the add slot; background
 * swatches surviving restarts; and switching language by flag. The test plays the host's part
 * itself. pick() checks the ACTION_PICK request, writes a one-colour JPEG and feeds it back as the
 * result, then waits on the CropScreen. restart() runs the activity down and builds a new Driver,
 * so only stored state carries over. Results are checked on WorldManager state, on files in the
 * activity's file directory and on bitmaps read from screen fields.
 */
package se.rx.imageine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import se.rx.gl.input.BitmapView;
import se.rx.gl.input.SceneNode;
import se.rx.gl.input.TextBitmapView;
import se.rx.imageine.frame.GameState2;
import se.rx.imageine.frame.PhotoFrames;
import se.rx.imageine.frame.WorldManager;
import se.rx.imageine.jigsaw.BackgroundPickerScreen;
import se.rx.imageine.jigsaw.CarouselScreen;
import se.rx.imageine.jigsaw.CropScreen;
import se.rx.imageine.jigsaw.MainMenuScreen2;
import se.rx.render.Screen;

@RunWith(RobolectricTestRunner.class)
public class OwnPhotosSettingsTest {

    /**
     * The own-photos world's offset; getCustomState is asked about slots of this world.
     */
    private static final int OWN_WORLD = 10000;

    @Before
    public void start() {
        // These settings are static and outlive a test in the same process, so they are cleared
        // here to keep one test's pictures out of the next.
        WorldManager.getCustomImages().clear();
        WorldManager.setCustomWorldSettings(0, 0);
        GameState2.setMode(0, 0);
        GameState2.setOffset(OWN_WORLD, 0);
    }

    @Test
    public void anOwnPhotoIsCroppedIntoANewPictureAndCanBeDeleted() throws IOException {
        Driver driver = new Driver();
        driver.openCarousel();
        // The FrameSet slots of the carousel's current reel, as read by slots().
        PhotoFrames.FrameSet[] slots = slots(driver);
        // the own-photos world starts with its add slot
        assertEquals(1, WorldManager.getCustomState(OWN_WORLD, 0));
        driver.tap(slots[0]);

        // the host asks for the permission and the player grants it
        ShadowActivity host = shadowOf(driver.activity);
        // The result below is sent back with this same request code.
        assertEquals(42, host.getLastRequestedPermission().requestCode);
        // Robolectric records the permission request but never answers it, so the test grants the
        // permission and calls onRequestPermissionsResult itself.
        shadowOf(driver.activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        driver.activity.onRequestPermissionsResult(42, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // Request code 19 is the own-photo pick; the test then waits on the crop screen with a red
        // photo loaded.
        pick(driver, 19, Color.RED);

        driver.tap(Driver.<SceneNode>field(driver.screen(), "acceptButton"));
        driver.until(() -> driver.screen() instanceof CarouselScreen);
        driver.frames(20);
        assertEquals(1, WorldManager.getCustomImages().size());
        // Slot 0 goes from 1 to 0 now that it holds the photo, and slot 1 reads 1, so the add slot
        // has moved one place on.
        assertEquals(0, WorldManager.getCustomState(OWN_WORLD, 0));
        assertEquals(1, WorldManager.getCustomState(OWN_WORLD, 1));
        // The working crop file is gone once the crop is accepted.
        assertFalse(driver.activity.getFileStreamPath("cropinprogress.jpg").exists());
        // The saved file is named from the new image's id, as custom<id>.jpg.
        File saved = driver.activity.getFileStreamPath("custom" + WorldManager.getCustomImages().get(0) + ".jpg");
        Bitmap square;
        try (FileInputStream in = new FileInputStream(saved)) {
            square = BitmapFactory.decodeStream(in);
        }
        // The 400 x 300 source comes back square, so the crop cut one side down.
        assertEquals(square.getWidth(), square.getHeight());
        // the carousel shows the photo in the first slot
        slots = slots(driver);
        Bitmap shown = slots[0].getImage();
        // Red is checked only above 200 at the centre, since JPEG compression shifts exact values.
        assertTrue(Color.red(shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2)) > 200);

        // in delete mode a tap on the picture removes it
        driver.tap(Driver.<SceneNode>field(driver.screen(), "deleteButton"));
        driver.tap(slots[0]);
        // Deleting returns the world to its start: no images, slot 0 back to the add slot, and the
        // saved file removed.
        assertEquals(0, WorldManager.getCustomImages().size());
        assertEquals(1, WorldManager.getCustomState(OWN_WORLD, 0));
        assertFalse(saved.exists());
    }

    @Test
    public void theAddSlotStopsAt615Pictures() {
        // Ids 0 to 614 fill the list up to the cap.
        for (int i = 0; i < 615; i++) {
            WorldManager.getCustomImages().add(i);
        }
        WorldManager.setCustomWorldSettings(615, 615);
        GameState2.setOffset(OWN_WORLD + 41, 0);
        Driver driver = new Driver();
        driver.openCarousel();
        driver.tap(slots(driver)[0]);
        // The cap is checked before anything else happens: only a toast shows, and no permission
        // request is made and no gallery is launched.
        assertEquals("You have reached the maximum number of images.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(driver.activity).getLastRequestedPermission());
        assertNull(shadowOf(driver.activity).getNextStartedActivityForResult());
    }

    @Test
    public void aPresetAndAnOwnBackgroundAreShownAndKeptAfterARestart() throws IOException {
        Driver first = new Driver();
        // The starting background, kept for later comparisons.
        Bitmap blue = background(first);
        openSettings(first);
        first.tap(Driver.<SceneNode>field(first.screen(), "darkSwatch"));
        Bitmap dark = background(first);
        // The dark swatch replaces the scene's background bitmap.
        assertFalse(dark.sameAs(blue));

        // The new Driver starts after the old activity has been destroyed, so the dark background
        // coming back shows the choice was stored.
        Driver second = restart(first);
        assertTrue(background(second).sameAs(dark));

        // with the permission granted, the custom swatch opens the gallery at once
        shadowOf(second.activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        openSettings(second);
        // The same custom swatch is tapped later, in the third run, to delete the own background.
        second.tap(Driver.<SceneNode>field(second.screen(), "customSwatch"));
        // Request code 20 is the background pick, apart from 19 for an own photo.
        pick(second, 20, Color.GREEN);
        second.tap(Driver.<SceneNode>field(second.screen(), "acceptButton"));
        // Accepting the crop returns to the settings screen rather than the carousel.
        second.until(() -> second.screen() instanceof BackgroundPickerScreen);
        assertGreen(background(second));
        // the settings screen that started the pick is gone
        second.back();
        assertTrue(second.screen() instanceof MainMenuScreen2);

        Driver third = restart(second);
        assertGreen(background(third));

        // the own background, shown marked while it is in use, is deleted with one more tap
        openSettings(third);
        third.tap(Driver.<SceneNode>field(third.screen(), "customSwatch"));
        // The tap on the in-use own background falls back to the starting background and deletes
        // custombackground.jpg.
        assertTrue(background(third).sameAs(blue));
        assertFalse(third.activity.getFileStreamPath("custombackground.jpg").exists());
    }

    @Test
    public void aLanguageFlagSwitchesTheShownTexts() {
        Driver driver = new Driver();
        assertEquals("PLAY", playLabel(driver));
        // a stored language that no flag shows
        driver.editor().getScene().setLanguage("nl");
        openSettings(driver);
        BitmapView[] flags = Driver.field(driver.screen(), "flagSprites");
        // Flag 7 selects Swedish, as the next asserts show, and tapping it closes settings back to
        // the main menu.
        driver.tap(flags[7]);
        driver.until(() -> driver.screen() instanceof MainMenuScreen2);
        assertEquals("sv", driver.editor().getScene().getLanguage());
        assertEquals("SPELA", playLabel(driver));
    }

    // ---- the host's part and what the test looks at

    /** The gallery returns a JPEG of one colour for the pick the program started with this code. */
    private static void pick(Driver driver, int code, int color) throws IOException {
        // Takes the launch the program asked a result for; failing if it is not a pick with the
        // expected code keeps the two picks, 19 and 20, apart.
        ShadowActivity.IntentForResult request = shadowOf(driver.activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, request.intent.getAction());
        assertEquals(code, request.requestCode);
        // A 400 x 300 photo, so a square result proves the crop step ran.
        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        photo.eraseColor(color);
        // Written to the activity's cache so a file Uri can be handed back like a gallery result.
        File file = new File(driver.activity.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Sends RESULT_OK with the file Uri as data back through the original request.
        shadowOf(driver.activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        driver.until(() -> driver.screen() instanceof CropScreen);
        driver.frames(20);
    }

    private static void openSettings(Driver driver) {
        driver.tap(Driver.<SceneNode>field(driver.screen(), "settingsButton"));
        driver.until(() -> driver.screen() instanceof BackgroundPickerScreen);
        driver.frames(20);
    }

    private static Driver restart(Driver driver) {
        // Runs the old activity through pause, stop and destroy before the next Driver is built,
        // so the new one only sees what was stored.
        driver.controller.pause().stop().destroy();
        return new Driver();
    }

    private static PhotoFrames.FrameSet[] slots(Driver driver) {
        // Goes through the screen's currentReel field to that reel's slots array.
        return Driver.field(Driver.field(driver.screen(), "currentReel"), "slots");
    }

    private static Bitmap background(Driver driver) {
        // The scene's background view, read by field name, with its current bitmap.
        return Driver.<BitmapView>field(driver.editor().getScene(), "background").getBitmap();
    }

    private static void assertGreen(Bitmap bitmap) {
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        // Loose bounds at the centre pixel, as JPEG compression shifts the pure green.
        assertTrue(Color.green(pixel) > 200 && Color.red(pixel) < 60);
    }

    private static String playLabel(Driver driver) {
        Screen menu = driver.screen();
        // The label is the play button's first TextBitmapView child, and its text field is
        // returned.
        List<SceneNode> children = Driver.<SceneNode>field(menu, "playButton").getChildren();
        for (int i = 0; i < children.size(); i++) {
            if (children.get(i) instanceof TextBitmapView) {
                return Driver.field(children.get(i), "text");
            }
        }
        // Reached only when the play button has no text child.
        throw new AssertionError("no label");
    }
}
