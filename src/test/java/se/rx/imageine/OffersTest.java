/*
 * Checks where a locked picture in the carousel leads: the expansion pack's offer, the premium
 * upgrade offer, the share offer that unlocks its world, and, with the pack installed, the normal
 * game setup page. Each test sets the static GameState2 mode and world offset, and openCarousel
 * then builds a fresh Driver that walks to the carousel. Taps go through the Driver, and what the
 * app launched is read back from the Robolectric shadow of its activity. Lock state is checked on
 * WorldManager before and after each offer.
 */
package se.rx.imageine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.rx.gl.input.SceneNode;
import se.rx.imageine.frame.GameState2;
import se.rx.imageine.frame.WorldManager;
import se.rx.imageine.jigsaw.CarouselScreen;
import se.rx.imageine.jigsaw.ExpansionPackScreen;
import se.rx.imageine.jigsaw.SelectGamePage;
import se.rx.imageine.jigsaw.SharePremiumScreen;
import se.rx.imageine.jigsaw.UpgradeScreen;
import se.rx.render.Screen;

@RunWith(RobolectricTestRunner.class)
public class OffersTest {

    /** Expansion pack one's first world. */
    private static final int PACK_WORLD = 15;
    /** The world that a share unlocks. */
    private static final int SHARE_WORLD = 13;

    /**
     * Built anew by openCarousel, which must run before nextStarted, since nextStarted reads this
     * Driver's activity.
     */
    private Driver driver;

    /** Starts the app and walks main menu Play to the carousel on the given world. */
    private void openCarousel(int world) {
        // GameState2 is static, so mode and world offset are set before the Driver exists and are
        // in place when it starts the app.
        GameState2.setMode(0, 0);
        GameState2.setOffset(world, 0);
        driver = new Driver();
        driver.openCarousel();
    }

    /**
     * The shadow hands back the next recorded launch and drops it from its queue, so successive
     * calls see launches in the order they happened.
     */
    private Intent nextStarted() {
        return shadowOf(driver.activity).getNextStartedActivity();
    }

    @Test
    public void withoutItsPackAPackPictureOpensThePacksOfferAndNotAGame() {
        openCarousel(PACK_WORLD);
        // Without the pack the world is missing from the list built with false.
        assertFalse(WorldManager.getUnlocked(false).contains(PACK_WORLD));
        // the pack's worlds are shown, not played in order
        assertTrue(WorldManager.getUnlocked(true).contains(PACK_WORLD));

        // Index 1 is one of the pack world's pictures that stay locked without the pack, so
        // choosing it returns an offer screen instead of a game page.
        Screen offer = driver.choosePicture(1);
        assertTrue(offer instanceof ExpansionPackScreen);
        driver.tap(Driver.<SceneNode>field(offer, "downloadButton"));
        // The download button launches a view intent whose data is the pack's store page.
        assertEquals("market://details?id=se.rx.imageine.expansionpack1", nextStarted().getDataString());

        // Back first, and wait for the carousel, so the next request starts from it.
        driver.back();
        driver.until(() -> driver.screen() instanceof CarouselScreen);
        // any other locked picture gets the premium offer
        driver.editor().requestToolScreen(false, 8, 7, 1);
        driver.until(() -> driver.screen() instanceof UpgradeScreen);
        driver.frames(20);
        driver.tap(Driver.<SceneNode>field(driver.screen(), "upgradeButton"));
        assertEquals("market://details?id=se.rx.imageine.premium", nextStarted().getDataString());
    }

    @Test
    public void aShareFromTheShareWorldsOfferUnlocksIt() {
        GameState2.setPaused(false);
        openCarousel(SHARE_WORLD);
        // Picture 0 of the share world starts locked.
        assertTrue(WorldManager.isLocked(SHARE_WORLD, 0));
        Screen offer = driver.choosePicture(0);
        assertTrue(offer instanceof SharePremiumScreen);

        driver.tap(Driver.<SceneNode>field(offer, "shareButton"));
        // The share button launches a chooser, and the send intent sits wrapped in its
        // EXTRA_INTENT extra.
        Intent sent = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The world is unlocked once the share intent is launched, without any result coming back.
        assertFalse(WorldManager.isLocked(SHARE_WORLD, 0));

        driver.back();
        driver.until(() -> driver.screen() instanceof CarouselScreen);
        driver.frames(20);
        // The same picture now opens the game setup page instead of the offer.
        assertTrue(driver.choosePicture(0) instanceof SelectGamePage);
    }

    @Test
    public void anInstalledPackOpensItsWorldAndJoinsTheOrder() {
        // The pack is installed before openCarousel creates the Driver.
        MainMenuTest.installPack(1);
        openCarousel(PACK_WORLD);
        assertTrue(WorldManager.getUnlocked(false).contains(PACK_WORLD));
        // Picture 1 of the pack world is no longer locked.
        assertFalse(WorldManager.isLocked(PACK_WORLD, 1));
        assertTrue(driver.choosePicture(1) instanceof SelectGamePage);
    }
}
