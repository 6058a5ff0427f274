/*
 * Plays the memory card game and the blocks game on real screens. Memory is checked for mismatched
 * pairs, matched pairs and the win; in a bomb challenge, for the warning, the loss and the timeout
 * after the loss. Blocks is checked for drops off and on a block's place and the win, and for a
 * block put back while its drawing runs in the background. start resets the two games' level
 * progress and turns bombs, rotation and vibration off, since GameState2 keeps these between
 * tests. press acts with one frame where the cards need no animation. playAgain checks that the
 * result panel leads back to setup.
 */
package se.rx.imageine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import se.rx.gl.input.SceneNode;
import se.rx.imageine.frame.GameState2;
import se.rx.imageine.jigsaw.BlockGame;
import se.rx.imageine.jigsaw.PlayMemoryScreen;
import se.rx.imageine.jigsaw.SelectGamePage;
import se.rx.imageine.jigsaw2.MemoryTile;
import se.rx.imageine.jigsaw2.TileGrid;
import se.rx.render.Screen;

@RunWith(RobolectricTestRunner.class)
public class MemoryBlocksTest {

    private Driver driver;

    @Before
    public void start() {
        GameState2.setMode(0, 0);
        GameState2.setVibrateEnabled(false);
        GameState2.setMemoryBombs(false);
        GameState2.setBlocksRotation(false);
        for (int game : new int[] {2, 8}) {
            GameState2.setLevelIndex(game);
            GameState2.setLevelProgress(0);
        }
        // the jigsaw's preview starts selected, so a tap on another one only selects it
        GameState2.setLevelIndex(0);
        driver = new Driver();
    }

    /** A tap that waits for no animation: the cards act on the press. */
    private void press(SceneNode node) {
        driver.touch(MotionEvent.ACTION_DOWN, node.getCenterX(), node.getCenterY());
        driver.touch(MotionEvent.ACTION_UP, node.getCenterX(), node.getCenterY());
        // One frame only, so the next press comes before any flip animation has run.
        driver.frame();
    }

    /** Play on the result panel leads back to the game setup. */
    private void playAgain(ResultScreen results) {
        driver.frames(40);
        driver.tap(results.getPlayButton());
        driver.until(() -> driver.screen() instanceof SelectGamePage);
    }

    @Test
    public void memoryPairsMatchOrTurnBackAndAllPairsWin() {
        Screen game = driver.playFromMenu(0, "memoryPreview", PlayMemoryScreen.class, "started");
        List<MemoryTile> tiles = Driver.field(game, "tiles");
        assertEquals(16, tiles.size());

        // two cards that differ stay open until the next tap, which turns both back
        MemoryTile a = tiles.get(0);
        MemoryTile b = tiles.stream().filter(t -> t.value != a.value).findFirst().get();
        driver.tap(a);
        driver.tap(b);
        assertTrue(a.flipped && b.flipped);
        // The third tap lands on a itself, yet a ends closed too: the tap that turns the open pair
        // back does not open the tapped card.
        driver.tap(a);
        assertFalse(a.flipped || b.flipped || a.locked || b.locked);

        // every pair found: matched cards leave play, and the board is solved
        for (MemoryTile t : tiles) {
            // A pair is locked by the time its second card comes up in the loop, so the locked
            // test makes each pair be played once.
            if (!t.locked) {
                MemoryTile pair = tiles.stream().filter(o -> o != t && o.value == t.value).findFirst().get();
                press(t);
                press(pair);
                assertTrue(t.locked && pair.locked);
            }
        }
        assertTrue(Driver.<Boolean>field(game, "finished"));
        assertEquals(0, (int) Driver.<Integer>field(game, "remaining"));
        playAgain(Driver.field(game, "results"));
    }

    @Test
    public void aBombSeenOnceWarnsTappedAgainLosesAndTheCountdownEndsQuietly() {
        // world 6's second challenge: memory on 5x5 with 5 bombs against the clock
        GameState2.setLimit(20000, 6);
        GameState2.setDifficulty(2);
        GameState2.setMode(3, 6);
        GameState2.setLimitType(0);
        GameState2.setLevelIndex(2);
        driver.editor().requestMemoryScreen(7001, 5, 20000, 6, false, false, false);
        Screen game = driver.started(PlayMemoryScreen.class, "started");
        List<MemoryTile> tiles = Driver.field(game, "tiles");
        MemoryTile bomb = tiles.stream().filter(t -> t.isBomb).findFirst().get();
        MemoryTile card = tiles.stream().filter(t -> !t.isBomb).findFirst().get();

        // A first tap on a bomb only raises its bombLevel to 1; the game goes on.
        driver.tap(bomb);
        assertEquals(1, bomb.bombLevel);
        driver.tap(card);
        // Opening and closing a card hides the bomb again, and the game is not lost.
        driver.tap(card);
        assertFalse(bomb.flipped);
        assertFalse(Driver.<Boolean>field(game, "failed"));

        // The same bomb tapped a second time loses the game.
        driver.tap(bomb);
        assertTrue(Driver.<Boolean>field(game, "failed"));
        ResultScreen results = Driver.field(game, "results");
        SceneNode panel = results.getMessagePanel();
        assertNotNull(panel);

        // the 45 s the level allows run out after the game is lost
        driver.advanceClock(60000);
        driver.frames(10);
        // The same panel object is still shown, so the timer running out after the loss does not
        // replace it.
        assertSame(panel, results.getMessagePanel());
    }

    @Test
    public void blocksDroppedOnTheirPlaceStayAndElsewhereWaitAndAllPlacedWin() {
        Screen game = driver.playFromMenu(0, "blocksPreview", BlockGame.class, "active");
        LinkedList<TileGrid> queue = Driver.field(game, "shuffledQueue");

        // dropped away from its place, the block stays unplaced where it fell; the drop is a move
        TileGrid first = Driver.field(game, "currentBlock");
        int queued = queue.size();
        // Dropped at (40, 40), far from its place, the block stays current and the queue keeps its
        // size.
        driver.drag(first.mainSprite.getCenterX(), first.mainSprite.getCenterY(), 40, 40);
        assertSame(first, Driver.field(game, "currentBlock"));
        assertEquals(queued, queue.size());
        ResultScreen results = Driver.field(game, "controller");
        assertEquals(1, (int) Driver.<Integer>field(results, "moveCount"));

        // dropped on its place, each block is painted into the board and the next one comes
        while (Driver.field(game, "currentBlock") != null) {
            // The next block has no sprite until it is shown, so the drag waits for currentSprite.
            driver.until(() -> Driver.field(game, "currentSprite") != null);
            TileGrid block = Driver.field(game, "currentBlock");
            RectF home = block.bounds;
            // Dragged from its sprite's centre to the centre of block.bounds, its place on the
            // board.
            driver.drag(block.mainSprite.getCenterX(), block.mainSprite.getCenterY(), home.centerX(), home.centerY());
            assertNotSame(block, Driver.field(game, "currentBlock"));
        }
        assertTrue(queue.isEmpty());
        assertTrue(Driver.<Boolean>field(game, "solved"));
        playAgain(results);
    }

    @Test
    public void aBlockPutBackShowsAgainOnlyOnceItIsDrawnAgain() {
        Screen game = driver.playFromMenu(0, "blocksPreview", BlockGame.class, "active");
        LinkedList<TileGrid> queue = Driver.field(game, "shuffledQueue");
        SceneNode next = Driver.field(game, "nextArrowSprite");
        // the blocks' drawing in the background waits until the test runs it
        List<Runnable> drawing = new ArrayList<>();
        // Background drawing jobs are collected in the list instead of run, so the test decides
        // when each one runs.
        ShadowPausedAsyncTask.overrideExecutor(drawing::add);
        try {
            // put back, the first block gives up its bitmaps; its new drawing is held until it comes round
            TileGrid first = Driver.field(game, "currentBlock");
            Runnable firstDrawn = null;
            do {
                driver.tap(next);
                // When first has just moved to queue index 2, its newest drawing job is held back;
                // every other job runs at once.
                if (firstDrawn == null && queue.indexOf(first) == 2) {
                    firstDrawn = drawing.remove(drawing.size() - 1);
                }
                drawing.forEach(Runnable::run);
                drawing.clear();
                driver.frames(2);
            } while (Driver.field(game, "currentBlock") != first);
            // first is current again, but with its drawing held it has no sprite to show.
            assertNull(Driver.<SceneNode>field(game, "currentSprite"));
            // next waits for a block to be shown
            driver.tap(next);
            assertSame(first, Driver.field(game, "currentBlock"));
            // Running the held job gives first its sprite, drawn from bitmaps that were not
            // recycled.
            firstDrawn.run();
            driver.frames(2);
            assertSame(first.mainSprite, Driver.field(game, "currentSprite"));
            assertFalse(first.mainSprite.getBitmap().isRecycled());
            assertFalse(first.shadowSprite.getBitmap().isRecycled());
        } finally {
            // Restores the default executor so later tests draw in the background as usual.
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
    }
}
