/*
 * Covers the three ring games: starting each from a chosen picture, then playing circles, discs
 * and segtor to a win, and a turn that ends after the clock ran out. Each game is opened through
 * the Driver's editor request methods and waited on with started(). Discs and segtor are first set
 * to their solved layout by solve() and putSegtorHome(), so one clockwise turn breaks it and the
 * counter-clockwise turn that follows wins. Move counts are read off the result panel, which the
 * circles and segtor screens keep in a field named menu and the discs screen in one named
 * controller. againstTheClock switches the static state to a timed challenge, and runOutDuring
 * holds the solving button down across the time limit to show the failure stays.
 */
package se.rx.imageine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.LinkedList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.rx.gl.input.BitmapView;
import se.rx.gl.input.SceneNode;
import se.rx.imageine.frame.GameState;
import se.rx.imageine.frame.GameState2;
import se.rx.imageine.jigsaw.JigsawScene;
import se.rx.imageine.jigsaw.JigsawScreen;
import se.rx.imageine.jigsaw.JigsawScreen2;
import se.rx.imageine.jigsaw.SelectGamePage;
import se.rx.imageine.jigsaw2.RotatingBoard;
import se.rx.imageine.jigsaw2.RotatingPiece;
import se.rx.imageine.jigsaw2.RotatingTile;
import se.rx.imageine.jigsaw2.ScatteredPiece;
import se.rx.render.Screen;

/** Circles (game 4), discs (game 6) and segtor (game 7). */
@RunWith(RobolectricTestRunner.class)
public class RingGamesTest {

    private Driver driver;

    /**
     * GameState2 is static, so free-play settings are put back before each test's Driver is
     * created.
     */
    @Before
    public void freePlay() {
        GameState2.setMode(0, 0);
        GameState2.setLimitType(4);
        GameState2.setOffset(0, 0);
        driver = new Driver();
    }

    /** The time limit of world 5's third challenge (discs, 70 s at difficulty 2). */
    private static void againstTheClock() {
        GameState2.setLimit(20000, 5);
        GameState2.setDifficulty(2);
        GameState2.setMode(4, 5);
        GameState2.setLimitType(0);
    }

    private static int moves(Screen game, String panel) {
        // The panel field name differs per game: menu for circles and segtor, controller for
        // discs.
        return Driver.field(Driver.field(game, panel), "moveCount");
    }

    @Test
    public void playAPictureThenEachRingGameStartsOnIt() {
        driver.openCarousel();
        driver.choosePicture(2);
        String[] previews = {"circlesPreview", "discsPreview", "segtorPreview"};
        // Paired by index with the previews above.
        Class<?>[] games = {JigsawScene.class, JigsawScreen.class, JigsawScreen2.class};
        for (int i = 0; i < previews.length; i++) {
            // asSubclass turns the Class<?> into a Screen subclass type and throws if the class is
            // no Screen.
            Screen game = driver.startGame(previews[i], games[i].asSubclass(Screen.class), "ready");
            // the picture and the size chosen are the game's, and its save says so
            GameState saved = GameState2.getSavedGame();
            assertEquals(GameState2.getOffsetX(), saved.world);
            assertEquals(2, saved.level);
            assertEquals(GameState2.getLevelValue(), saved.boardSize);
            // Only the circles scene is checked for its piece count and difficulty.
            if (game instanceof JigsawScene) {
                assertEquals(GameState2.getLevelValue(), (int) Driver.<Integer>field(game, "pieceCount"));
                assertEquals(GameState2.getLevelProgress(), (int) Driver.<Integer>field(game, "difficulty"));
            }
            // Back to the setup page, and settle there, before the next preview is tried.
            driver.back();
            driver.until(() -> driver.screen() instanceof SelectGamePage);
            driver.frames(20);
        }
    }

    /** Drags the piece in play so that its centre ends on (x, y). */
    private void dragPiece(JigsawScene game, ScatteredPiece piece, float x, float y) {
        driver.touch(MotionEvent.ACTION_DOWN, piece.getCenterX(), piece.getCenterY());
        assertSame(piece, Driver.field(game, "draggedPiece"));
        // The grab offset the game stored on touch down, added back when the target is computed.
        float offsetX = Driver.field(game, "touchOffsetX");
        float offsetY = Driver.field(game, "touchOffsetY");
        driver.frame();
        // The move point is the piece's top-left at the target plus the grab offset; e.g. width
        // 100, x = 300, offset 50 gives 300 - 50 + 50 = 300.
        float toX = x - piece.getWidth() / 2 + offsetX;
        float toY = y - piece.getHeight() / 2 + offsetY;
        driver.touch(MotionEvent.ACTION_MOVE, toX, toY);
        // A frame between move and up lets the game take the move before the release.
        driver.frame();
        driver.touch(MotionEvent.ACTION_UP, toX, toY);
        driver.frames(30);
    }

    @Test
    public void circlesHintsAMissPaintsAHitAndWinsWhenNoPieceIsLeft() {
        GameState2.setLevelIndex(4);
        driver.editor().requestCirclesScreen(7L, 0, 5, 0, 0, false, false);
        JigsawScene game = driver.started(JigsawScene.class, "ready");
        // the board and the photo lie inside the frame, on screen
        BitmapView photo = Driver.field(game, "sourceSprite");
        BitmapView board = Driver.field(game, "previewSprite");
        // The photo and the board share a top edge, within half a pixel.
        assertEquals(photo.getY(), board.getY(), 0.5f);
        assertTrue(photo.getY() > 0);
        // Both stay within the 720 high screen.
        assertTrue(photo.getY() + photo.getHeight() < 720);

        // dropped on the photo short of its place, a piece stays in play with a green ring
        LinkedList<ScatteredPiece> inPlay = Driver.field(game, "placedPieces");
        ScatteredPiece piece = inPlay.getFirst();
        int targetX = Driver.field(piece, "targetX");
        int targetY = Driver.field(piece, "targetY");
        int snap = Driver.field(piece, "snapRadius");
        int green = Driver.field(game, "glowThresholdLow");
        // Halfway between the snap radius and the green threshold, e.g. snap 20 and threshold 60
        // give 40 px off target: too far to snap, close enough for the green ring.
        float miss = (snap + green) / 2f;
        // Offset toward the photo's centre so the drop still lands on the photo.
        dragPiece(game, piece, targetX + (targetX < photo.getCenterX() ? miss : -miss), targetY);
        assertTrue(inPlay.contains(piece));
        assertSame(Driver.field(game, "ringGreen"), Driver.<BitmapView>field(piece, "outline").getBitmap());
        // The missed drop still counts as a move.
        assertEquals(1, moves(game, "menu"));

        // each piece dropped on its place is painted in, and its slot takes the next
        ArrayList<ScatteredPiece> spare = Driver.field(game, "unplacedPieces");
        assertEquals(2, spare.size());
        dragPiece(game, piece, targetX, targetY);
        assertFalse(inPlay.contains(piece));
        // The placed piece's slot was refilled from the spares, so three stay in play and one
        // spare is left.
        assertEquals(1, spare.size());
        assertEquals(3, inPlay.size());
        while (!inPlay.isEmpty()) {
            assertFalse(Driver.<Boolean>field(game, "solved"));
            ScatteredPiece next = inPlay.getFirst();
            dragPiece(game, next, Driver.<Integer>field(next, "targetX"), Driver.<Integer>field(next, "targetY"));
        }
        assertTrue(Driver.<Boolean>field(game, "solved"));
        // One miss plus five placing drops: the first piece, two more in play, and the last spare.
        assertEquals(6, moves(game, "menu"));
        ResultScreen results = Driver.field(game, "menu");
        assertNotNull(results.getMessagePanel());
        assertTrue(photo.isVisible());
        // After the win the photo stays shown and the board is hidden.
        assertFalse(board.isVisible());
    }

    /** Puts every lens piece home and unturned, as the discs are before the scramble. */
    private static void solve(JigsawScreen game) {
        ArrayList<RotatingBoard> rings = Driver.field(game, "pieceList");
        ArrayList<RotatingPiece> lenses = Driver.field(game, "edgeList");
        // Side offsets within a ring's cell: 0 top middle, 1 right middle, 2 bottom middle, 3 left
        // middle.
        float[] sideX = {0.5f, 1, 0.5f, 0};
        float[] sideY = {0, 0.5f, 1, 0.5f};
        for (RotatingBoard ring : rings) {
            for (int side = 0; side < 4; side++) {
                for (RotatingPiece lens : lenses) {
                    // A lens belongs to a side when its column plus pivot and its row plus pivot
                    // fall exactly on that side's point of the ring.
                    if (lens.getCol() + lens.getPivotX() == ring.getColumn() + sideX[side]
                            && lens.getRow() + lens.getPivotY() == ring.getRow() + sideY[side]) {
                        lens.setAngle(0);
                        ring.setPiece(side, lens);
                    }
                }
            }
            ring.snapParity();
            ring.updateSolvedState();
        }
    }

    private JigsawScreen startDiscs() {
        GameState2.setLevelIndex(6);
        driver.editor().requestDiscsScreen(7L, 2, 0, 0, false, false);
        JigsawScreen game = driver.started(JigsawScreen.class, "ready");
        solve(game);
        return game;
    }

    @Test
    public void discsCountATurnOfTheSelectedRingAndWinWhenEveryRingIsRight() {
        JigsawScreen game = startDiscs();
        ArrayList<RotatingBoard> rings = Driver.field(game, "pieceList");
        // Takes a ring that is not selected yet, so the tap has to change the selection.
        RotatingBoard ring = rings.get(rings.get(0) == Driver.field(game, "selectedPiece") ? 1 : 0);
        driver.tap(ring);
        assertSame(ring, Driver.field(game, "selectedPiece"));
        RotatingPiece lens = ring.getPiece(0);
        driver.tap(Driver.<SceneNode>field(game, "rotateCwButton"));
        // the lens on top went to the right side, a quarter turned
        assertSame(lens, ring.getPiece(1));
        assertEquals(90, lens.getAngle());
        assertFalse(ring.isSolved());
        // One clockwise turn counts as one move and breaks the solved layout.
        assertEquals(1, moves(game, "controller"));
        assertFalse(Driver.<Boolean>field(game, "puzzleComplete"));

        driver.tap(Driver.<SceneNode>field(game, "rotateCcwButton"));
        assertEquals(2, moves(game, "controller"));
        // The counter-clockwise turn undoes it, which solves the board and hides it.
        assertTrue(Driver.<Boolean>field(game, "puzzleComplete"));
        assertFalse(Driver.<SceneNode>field(game, "board").isVisible());
        assertNotNull(Driver.<ResultScreen>field(game, "controller").getMessagePanel());
    }

    static void putSegtorHome(JigsawScreen2 game) {
        ArrayList<RotatingTile> tiles = Driver.field(game, "tiles");
        RotatingTile[][] grid = Driver.field(game, "tileGrid");
        int next = 0;
        for (RotatingTile[] ring : grid) {
            for (int slot = 0; slot < ring.length; slot++) {
                // Fills the grid ring by ring in the tiles list's order, each tile reset to state
                // 0.
                ring[slot] = tiles.get(next++);
                ring[slot].setState(0, false, 0, 0, 0);
            }
        }
    }

    private JigsawScreen2 startSegtor() {
        GameState2.setLevelIndex(7);
        driver.editor().requestSegtorScreen(7L, 8, 0, 0, false, false);
        JigsawScreen2 game = driver.started(JigsawScreen2.class, "ready");
        putSegtorHome(game);
        return game;
    }

    @Test
    public void segtorCountsATurnOfTheSelectedRingAndWinsWhenEveryTileIsHome() {
        JigsawScreen2 game = startSegtor();
        RotatingTile[][] grid = Driver.field(game, "tileGrid");
        // the distance from the centre picks the ring, the angle from the left axis the segment
        int ring = 1 - Driver.<Integer>field(game, "selectedRing");
        int tileSize = Driver.field(game, "tileSize");
        // The tap lands midway across the ring, (ring + 0.5) tile sizes out.
        double radius = (ring + 0.5) * tileSize;
        double angle = Math.toRadians(3 * 90 + 45);
        // At 315 degrees cos is about 0.707 and sin about -0.707, so the tap falls left of and
        // below the centre, which picks segment 3.
        driver.tap(Driver.<Integer>field(game, "centerX") - (float) (radius * Math.cos(angle)),
                Driver.<Integer>field(game, "centerY") - (float) (radius * Math.sin(angle)));
        assertEquals(ring, (int) Driver.<Integer>field(game, "selectedRing"));
        assertSame(grid[ring][3], Driver.field(game, "selectedTile"));
        RotatingTile first = grid[ring][0];
        driver.tap(Driver.<SceneNode>field(game, "rotateCwButton"));
        // one segment on: each tile moved a slot and is turned out of place
        assertSame(first, grid[ring][1]);
        // The moved tile is still turning, so it is not at rest.
        assertFalse(first.isAtRest());
        assertEquals(1, moves(game, "menu"));
        assertFalse(Driver.<Boolean>field(game, "solved"));

        driver.tap(Driver.<SceneNode>field(game, "rotateCcwButton"));
        // The counter-clockwise turn puts the tile back in slot 0 and the board counts as solved.
        assertSame(first, grid[ring][0]);
        assertEquals(2, moves(game, "menu"));
        assertTrue(Driver.<Boolean>field(game, "solved"));
        assertFalse(Driver.<SceneNode>field(game, "board").isVisible());
        assertNotNull(Driver.<ResultScreen>field(game, "menu").getMessagePanel());
    }

    /** Starts the turn that would solve, and lets the clock run out before it ends. */
    private void runOutDuring(Screen game, String results) {
        ResultScreen panel = Driver.field(game, results);
        // The limit is in seconds, so it is turned into milliseconds for the clock.
        int limit = Driver.field(panel, "timeLimit");
        SceneNode turnBack = Driver.field(game, "rotateCcwButton");
        // The button is pressed before the clock runs out and released after, so the solving turn
        // ends past the limit.
        driver.touch(MotionEvent.ACTION_DOWN, turnBack.getCenterX(), turnBack.getCenterY());
        driver.advanceClock(limit * 1000L);
        driver.touch(MotionEvent.ACTION_UP, turnBack.getCenterX(), turnBack.getCenterY());
        driver.frames(30);
        SceneNode failure = panel.getMessagePanel();
        assertNotNull(failure);
        assertTrue(failure.isVisible());
    }

    @Test
    public void aTurnThatWouldSolveAfterTheTimeOutLeavesTheFailure() {
        againstTheClock();
        JigsawScreen discs = startDiscs();
        // This clockwise turn breaks the solved layout, so the counter-clockwise turn in
        // runOutDuring would solve it.
        driver.tap(Driver.<SceneNode>field(discs, "rotateCwButton"));
        runOutDuring(discs, "controller");
        assertTrue(Driver.<Boolean>field(discs, "panelOpen"));
        // The panel is open, yet the late turn did not mark the puzzle complete.
        assertFalse(Driver.<Boolean>field(discs, "puzzleComplete"));

        // Leaves discs and plays segtor in the same timed state.
        driver.back();
        JigsawScreen2 segtor = startSegtor();
        driver.tap(Driver.<SceneNode>field(segtor, "rotateCwButton"));
        runOutDuring(segtor, "menu");
        assertTrue(Driver.<Boolean>field(segtor, "finished"));
        assertFalse(Driver.<Boolean>field(segtor, "solved"));
    }
}
