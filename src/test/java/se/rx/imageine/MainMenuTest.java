/*
 * Checks the main menu: the groups shown at start, the credits page and the way back, the music
 * toggle, the privacy and share intents, and leaving the app. Each test gets a new Driver, whose
 * current screen is the menu. The share test builds a second Driver after installing packs,
 * because the first menu was made before those settings existed.
 */
package se.rx.imageine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.rx.gl.input.SceneNode;
import se.rx.imageine.frame.GameState2;
import se.rx.imageine.jigsaw.MainMenuScreen2;
import se.rx.render.Screen;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    private Driver driver;
    private Screen menu;

    @Before
    public void start() {
        driver = new Driver();
        menu = driver.screen();
    }

    @Test
    public void startsOnTheMainMenu() {
        assertTrue(menu instanceof MainMenuScreen2);
        SceneNode main = Driver.field(menu, "mainGroup");
        assertTrue(main.isVisible());
    }

    @Test
    public void aboutThenBackShowsTheMenuAgain() {
        SceneNode main = Driver.field(menu, "mainGroup");
        SceneNode credits = Driver.field(menu, "creditsGroup");
        driver.tap(Driver.<SceneNode>field(menu, "aboutButton"));
        assertTrue(credits.isVisible());
        assertFalse(main.isVisible());
        driver.back();
        // the menu slides in 400 ms after the credits start to slide out
        driver.until(() -> main.isVisible() && !credits.isVisible()
                && Driver.<AtomicInteger>field(menu, "blockCount").get() == 0);
        assertSame(menu, driver.screen());
        // the credits come back on screen the next time
        driver.tap(Driver.<SceneNode>field(menu, "aboutButton"));
        assertTrue(credits.isVisible());
        // Equal x shows the credits came back to the same on-screen place as the main group, not
        // left where they slid out to.
        assertEquals(main.getX(), credits.getX(), 0.5f);
    }

    @Test
    public void musicButtonTurnsMusicOnAndOff() {
        boolean before = GameState2.isMusicEnabled();
        driver.tap(Driver.<SceneNode>field(menu, "musicButton"));
        // Tapping twice leaves the shared music setting as it was before the test.
        assertEquals(!before, GameState2.isMusicEnabled());
        driver.tap(Driver.<SceneNode>field(menu, "musicButton"));
        assertEquals(before, GameState2.isMusicEnabled());
    }

    @Test
    public void privacyLinkOpensTheBrowser() {
        driver.tap(Driver.<SceneNode>field(menu, "aboutButton"));
        driver.tap(Driver.<SceneNode>field(menu, "privacyLink"));
        Intent intent = shadowOf(driver.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.getDataString().contains("privacy"));
    }

    @Test
    public void shareSendsTheAppsLink() {
        // the share strip shows when no pack is missing, every third solve past five
        installPack(1);
        installPack(2);
        GameState2.setTickCount(6);
        // The menu built in start predates the installed packs and tick count, so a new Driver and
        // menu are made to show them.
        driver = new Driver();
        menu = driver.screen();
        SceneNode share = Driver.field(menu, "shareButton");
        assertNotNull(share);
        driver.tap(share);
        Intent chooser = shadowOf(driver.activity).getNextStartedActivity();
        // The share opens a chooser, and the actual send intent rides in its EXTRA_INTENT extra.
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("se.rx.imageine"));
    }

    static void installPack(int pack) {
        // Registers a package with Robolectric's package manager under the pack's name, so the app
        // finds that pack installed.
        PackageInfo info = new PackageInfo();
        info.packageName = "se.rx.imageine.expansionpack" + pack;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void backOnTheMenuLeavesTheApp() {
        driver.back();
        // Back on the menu finishes the activity instead of moving to another screen.
        assertTrue(driver.activity.isFinishing());
    }
}
