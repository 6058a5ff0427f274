/*
 * Plays challenge mode through the real Activity under Robolectric. The Driver taps buttons found
 * by reflection and waits for screens, and the tests read private fields and GameState2 to check
 * difficulty, back stack size, game settings, stars and failure messages. Each test starts from
 * the state that start sets before the Activity is created.
 */
package se.rx.imageine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayDeque;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.rx.gl.input.SceneNode;
import se.rx.gl.input.TextBitmapView;
import se.rx.imageine.frame.GameState2;
import se.rx.imageine.frame.LevelData;
import se.rx.imageine.jigsaw.ChallengeMenu;
import se.rx.imageine.jigsaw.ChallengeSelectScreen;
import se.rx.imageine.jigsaw.JigsawScreen2;
import se.rx.imageine.jigsaw.JigsawView;
import se.rx.imageine.jigsaw.LevelSelectScreen;
import se.rx.imageine.jigsaw.MainMenuScreen2;
import se.rx.imageine.jigsaw.PlayMemoryScreen;
import se.rx.render.Screen;

@RunWith(RobolectricTestRunner.class)
public class ChallengesTest {

    private Driver driver;

    @Before
    public void start() {
        // State is set before the Driver launches the Activity, so the main menu already sees it.
        GameState2.setMode(0, 0);
        GameState2.setVibrateEnabled(false);
        GameState2.setDifficulty(3);
        GameState2.setLimit(20000, 0);
        // The counters of world 20000 go to 0 at difficulties 0 to 2, and the flags and cells of
        // levels 0 and 6, the two the tests play, are cleared for all three challenges.
        for (int difficulty = 0; difficulty < 3; difficulty++) {
            GameState2.setCounter(20000, 0, difficulty);
            for (int level : new int[] {0, 6}) {
                for (int challenge = 0; challenge < 3; challenge++) {
                    LevelData.setFlag(20000, level, challenge, difficulty, false);
                    LevelData.setCell(20000, level, challenge, difficulty, 0, 0);
                }
            }
        }
        driver = new Driver();
    }

    /**
     * Waits for a screen of that type, then runs 20 more frames so taps come after the switch has
     * had time to run out.
     */
    private <T extends Screen> T reach(Class<T> type) {
        driver.until(() -> type.isInstance(driver.screen()));
        driver.frames(20);
        return type.cast(driver.screen());
    }

    /**
     * Also waits for the game's own flag, read by reflection, that it has started.
     */
    private <T extends Screen> T started(Class<T> type, String flag) {
        T game = reach(type);
        driver.until(() -> Driver.<Boolean>field(game, flag));
        return game;
    }

    private SceneNode node(Object owner, String name) {
        return Driver.field(owner, name);
    }

    /** The level list's picture cells, or the star strips under them. */
    private SceneNode[] cells(LevelSelectScreen levels, String name) {
        // Nodes of the list's current row, read through its private currentRow field.
        return Driver.field(Driver.field(levels, "currentRow"), name);
    }

    /** A challenge of the briefing chosen, then Play if it shows. */
    private boolean play(ChallengeSelectScreen briefing, String challenge) {
        // Play is tapped only when the chosen challenge shows it; the result is its visibility
        // read after the taps, so a locked challenge gives false.
        driver.tap(node(briefing, challenge));
        SceneNode play = node(briefing, "playButton");
        if (play.isVisible()) {
            driver.tap(play);
        }
        return play.isVisible();
    }

    private void assertHeading(String key, ResultScreen results) {
        // by index: a for-each left early would keep the panel's child list locked
        List<SceneNode> children = results.getMessagePanel().getChildren();
        for (int i = 0; i < children.size(); i++) {
            SceneNode child = children.get(i);
            if (child instanceof TextBitmapView) {
                assertEquals(driver.editor().getScene().getString(key), Driver.field(child, "text"));
                return;
            }
        }
        throw new AssertionError("no heading");
    }

    @Test
    public void challengesLeadThroughDifficultyAndLevelToTheChallengeUnderItsRules() {
        driver.tap(node(driver.screen(), "challengesButton"));
        ChallengeMenu menu = reach(ChallengeMenu.class);
        driver.tap(node(menu, "easyButton"));
        reach(LevelSelectScreen.class);
        assertEquals(0, GameState2.getDifficulty());
        // the list takes the picker's place, and the place of the list the picker came from
        assertEquals(2, Driver.<ArrayDeque<?>>field(driver.editor(), "backStack").size());
        // The assertion below checks that returning to the list through the picker leaves two
        // entries again, not more.
        driver.tap(node(driver.screen(), "rightButton"));
        driver.tap(node(reach(ChallengeMenu.class), "normalButton"));
        LevelSelectScreen levels = reach(LevelSelectScreen.class);
        assertEquals(1, GameState2.getDifficulty());
        assertEquals(2, Driver.<ArrayDeque<?>>field(driver.editor(), "backStack").size());

        // stars[0] is the first level's cell; with no stars counted, its first challenge can still
        // start.
        driver.tap(cells(levels, "stars")[0]);
        ChallengeSelectScreen briefing = reach(ChallengeSelectScreen.class);
        assertEquals(0, GameState2.getCount());
        assertTrue(play(briefing, "challengeButtonFirst"));

        // level 1's first challenge: a jigsaw of 5, against 106 s at normal
        JigsawView game = started(JigsawView.class, "started");
        // The challenge's settings are checked in GameState2 and in the game's and result panel's
        // private fields.
        assertEquals(2, GameState2.getMode());
        assertEquals(0, GameState2.getModeArg());
        assertEquals(5, (int) Driver.<Integer>field(game, "gridSize"));
        ResultScreen results = Driver.field(game, "controlPanel");
        assertEquals(106, (int) Driver.<Integer>field(results, "timeLimit"));
    }

    @Test
    public void aWinRecordsItsStarAndOpensTheLevelThatWaitedForIt() {
        // level 7 (index 6) wants 8 stars at easy, level 8 wants 10
        GameState2.setDifficulty(0);
        // Nine stars at easy: enough for index 6, one short of index 7.
        GameState2.setCounter(20000, 9, 0);
        GameState2.setOffset(1, 0);
        driver.tap(node(driver.screen(), "challengesButton"));
        LevelSelectScreen levels = reach(LevelSelectScreen.class);
        // a short drag on the list snaps back and leaves the picture browser where it was
        SceneNode cell = cells(levels, "stars")[2];
        driver.drag(cell.getCenterX(), cell.getCenterY(), cell.getCenterX() - 100, cell.getCenterY());
        assertEquals(1, GameState2.getOffsetX());
        assertEquals(20000, GameState2.getLimit());
        // While index 7 is locked its star block stays hidden and its briefing offers no Play.
        assertFalse(cells(levels, "starBlocks")[7].isVisible());
        driver.tap(cells(levels, "stars")[7]);
        assertFalse(play(reach(ChallengeSelectScreen.class), "challengeButtonFirst"));
        driver.back();

        levels = reach(LevelSelectScreen.class);
        driver.tap(cells(levels, "stars")[6]);
        assertTrue(play(reach(ChallengeSelectScreen.class), "challengeButtonThird"));
        // The third challenge of index 6 is a segtor game; putSegtorHome from RingGamesTest
        // arranges it, and a turn and its reverse make the moves after which it must report
        // solved.
        JigsawScreen2 segtor = started(JigsawScreen2.class, "ready");
        RingGamesTest.putSegtorHome(segtor);
        driver.tap(node(segtor, "rotateCwButton"));
        driver.tap(node(segtor, "rotateCcwButton"));
        assertTrue(Driver.<Boolean>field(segtor, "solved"));
        ResultScreen results = Driver.field(segtor, "menu");
        assertHeading("header_challenge_solved", results);
        // The win sets the flag of level 6, challenge 2 at easy, and raises the counter from 9 to
        // 10, the count index 7 waited for.
        assertTrue(LevelData.isFlagged(20000, 6, 2, 0));
        assertEquals(10, GameState2.getCounter(20000, 0));

        // Play on the result leads to a briefing; back returns to the list, where index 7 now
        // shows its block and a challenge with Play.
        driver.tap(results.getPlayButton());
        reach(ChallengeSelectScreen.class);
        driver.back();
        levels = reach(LevelSelectScreen.class);
        assertTrue(cells(levels, "starBlocks")[7].isVisible());
        driver.tap(cells(levels, "stars")[7]);
        ChallengeSelectScreen next = reach(ChallengeSelectScreen.class);
        driver.tap(node(next, "challengeButtonFirst"));
        assertTrue(node(next, "playButton").isVisible());

        // with every star, the last card's Play leads back to the main menu
        GameState2.setCounter(20000, 36, 0);
        GameState2.setLimit(20000, 14);
        driver.editor().requestChallengeSelectScreen(false);
        driver.tap(node(reach(ChallengeSelectScreen.class), "playButton"));
        reach(MainMenuScreen2.class);
        // Reaching the main menu through openMainMenu leaves it as the only stack entry.
        assertEquals(1, Driver.<ArrayDeque<?>>field(driver.editor(), "backStack").size());
    }

    @Test
    public void runningOutOfMovesOrTimeFailsTheChallengeWithItsReason() {
        GameState2.setDifficulty(2);
        // Nine stars at hard, with the limit at world 20000 and level 6, opens that level's
        // briefing directly.
        GameState2.setCounter(20000, 9, 2);
        GameState2.setLimit(20000, 6);
        driver.editor().requestChallengeSelectScreen(false);

        // the third challenge: segtor, 4 moves at hard
        ChallengeSelectScreen briefing = reach(ChallengeSelectScreen.class);
        assertTrue(play(briefing, "challengeButtonThird"));
        JigsawScreen2 segtor = started(JigsawScreen2.class, "ready");
        ResultScreen moves = Driver.field(segtor, "menu");
        // No message shows before each of the four allowed turns; the fourth uses the last move,
        // and the failure heading must then appear.
        for (int i = 0; i < 4; i++) {
            assertNull(moves.getMessagePanel());
            driver.tap(node(segtor, "rotateCwButton"));
        }
        assertHeading("text_challenge_out_of_moves", moves);
        // A failed challenge sets no flag.
        assertFalse(LevelData.isFlagged(20000, 6, 2, 2));

        // Play leads back to the briefing with the failed challenge still chosen
        driver.tap(moves.getPlayButton());
        briefing = reach(ChallengeSelectScreen.class);
        // selectedChallenge counts from 0, so 2 is the third.
        assertEquals(2, (int) Driver.<Integer>field(briefing, "selectedChallenge"));

        // the second: memory, 45 s at hard
        assertTrue(play(briefing, "challengeButtonSecond"));
        PlayMemoryScreen memory = started(PlayMemoryScreen.class, "started");
        ResultScreen clock = Driver.field(memory, "results");
        assertEquals(45, (int) Driver.<Integer>field(clock, "timeLimit"));
        // The clock is moved past the 45 s limit by reflection, and the frames let the game notice
        // it.
        driver.advanceClock(45000);
        driver.frames(30);
        assertHeading("text_challenge_out_of_time", clock);
        assertFalse(LevelData.isFlagged(20000, 6, 1, 2));
    }
}
