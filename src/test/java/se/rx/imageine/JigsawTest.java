/*
 * Drives the jigsaw screen with real touch events. A 3 x 3 game is started with a fixed seed;
 * pieces are dragged by pressing an uncovered point on them and moving the touch by the offset
 * between the piece's box and the target corner. The tests check snapping to the board, joining
 * neighbours, rotation, stacking order after a resume, and the result panel at the end. cellLeft
 * and cellTop give a piece's board cell from the source photo's position. dragTo and turn rely on
 * reach so that each touch lands on the intended piece. freePlay resets GameState2 before each
 * test because those settings outlive a single test.
 */
package se.rx.imageine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.rx.gl.input.SceneNode;
import se.rx.imageine.frame.GameState2;
import se.rx.imageine.jigsaw.JigsawView;
import se.rx.imageine.jigsaw.MainMenuScreen2;
import se.rx.imageine.jigsaw.SelectGamePage;
import se.rx.imageine.jigsaw2.BorderedPiece;

@RunWith(RobolectricTestRunner.class)
public class JigsawTest {

    private Driver driver;
    /**
     * Reassigned by start and again after a resume, so the helpers always read the screen now in
     * play.
     */
    private JigsawView game;

    @Before
    public void freePlay() {
        // free play of the first picture, jigsaw at its smallest size (3 x 3), no rotation
        GameState2.setMode(0, 0);
        GameState2.setLimitType(4);
        GameState2.setOffset(0, 0);
        GameState2.setLevelIndex(0);
        GameState2.setLevelProgress(0);
        GameState2.setJigsawRotation(false);
        driver = new Driver();
    }

    /** Starts a 3 x 3 jigsaw the way SelectGamePage does, with a fixed seed. */
    private void start(boolean rotate) {
        // The fixed seed gives the same piece layout on every run, so the drag targets below are
        // repeatable.
        driver.editor().requestJigsawScreen(7L, 3, 0, 0, rotate, false, false);
        game = driver.started(JigsawView.class, "started");
    }

    private BorderedPiece piece(int row, int col) {
        return Driver.<BorderedPiece[][]>field(game, "pieces")[row][col];
    }

    private float cellLeft(BorderedPiece piece) {
        int tabSize = Driver.field(game, "tabSize");
        int tabOffset = Driver.field(game, "tabOffset");
        // A cell's left edge is the photo's x plus column times tabSize, less tabOffset: with the
        // photo at 100, tabSize 80 and tabOffset 20, column 2 gives 100 + 160 - 20 = 240.
        return Driver.<SceneNode>field(game, "sourcePhoto").getX() + piece.tileColumn * tabSize - tabOffset;
    }

    private float cellTop(BorderedPiece piece) {
        int tabSize = Driver.field(game, "tabSize");
        int tabOffset = Driver.field(game, "tabOffset");
        return Driver.<SceneNode>field(game, "sourcePhoto").getY() + piece.tileRow * tabSize - tabOffset;
    }

    /** A point on the piece's solid middle, on screen, that no loose piece touched later lies over. */
    private PointF reach(BorderedPiece piece) {
        RectF box = piece.getHitBounds();
        // Samples the middle of the hit box, from 26% to 74% in 4% steps, row by row. It returns
        // the first point that is inside the 1280x720 screen and not inside any other loose piece
        // that could lie above. Placed pieces, pieces with a lower zOrder and members of the same
        // group are not counted as cover. Returns null when every sample is covered or off screen.
        for (float fy = 0.26f; fy <= 0.74f; fy += 0.04f) {
            for (float fx = 0.26f; fx <= 0.74f; fx += 0.04f) {
                float x = box.left + box.width() * fx;
                float y = box.top + box.height() * fy;
                boolean free = x > 0 && x < 1280 && y > 0 && y < 720;
                for (BorderedPiece[] row : Driver.<BorderedPiece[][]>field(game, "pieces")) {
                    for (BorderedPiece other : row) {
                        free &= other == piece || other.placed || other.zOrder < piece.zOrder
                                || (other.rotatableSprite != null && other.rotatableSprite == piece.rotatableSprite)
                                || !other.getHitBounds().contains(x, y);
                    }
                }
                if (free) {
                    return new PointF(x, y);
                }
            }
        }
        return null;
    }

    /** Drags the piece (and its group) so the piece's box has its top left corner at (left, top). */
    private void dragTo(BorderedPiece piece, float left, float top) {
        // Moving the touch by (left - getLeft(), top - getTop()) moves the box's corner to (left,
        // top): with the box at left 300, a press at x 330 and a target of 400, the touch ends at
        // 430.
        PointF at = reach(piece);
        driver.touch(MotionEvent.ACTION_DOWN, at.x, at.y);
        BorderedPiece picked = Driver.field(game, "selectedPiece");
        // In a group the touch may select another member, so the selected piece only has to share
        // the dragged piece's rotatableSprite.
        assertTrue(picked == piece || picked.rotatableSprite == piece.rotatableSprite);
        driver.frame();
        driver.touch(MotionEvent.ACTION_MOVE, at.x + left - piece.getLeft(), at.y + top - piece.getTop());
        driver.touch(MotionEvent.ACTION_UP, at.x + left - piece.getLeft(), at.y + top - piece.getTop());
        // the drop's pulse scales the piece for 200 ms
        driver.frames(15);
    }

    /** A quick tap, which turns the piece or its group. */
    private void turn(BorderedPiece piece) {
        PointF at = reach(piece);
        // Down and up at the same point with no frame between them; then 20 frames pass before the
        // next step.
        driver.touch(MotionEvent.ACTION_DOWN, at.x, at.y);
        driver.touch(MotionEvent.ACTION_UP, at.x, at.y);
        driver.frames(20);
    }

    @Test
    public void playAPictureJigsawWithRotationStartsTheGame() {
        // Starting from index 1 lets the assertion below show that choosing the jigsaw preview
        // sets the level index to 0.
        GameState2.setLevelIndex(1);
        driver.openCarousel();
        SelectGamePage page = (SelectGamePage) driver.choosePicture(0);
        driver.tap(Driver.<SceneNode>field(page, "jigsawPreview"));
        assertEquals(0, GameState2.getLevelIndex());
        driver.tap(Driver.<SceneNode>field(page, "rotationButton"));
        assertTrue(GameState2.hasJigsawRotation());
        driver.tap(Driver.<SceneNode>field(page, "startButton"));
        game = driver.started(JigsawView.class, "started");
        assertTrue(Driver.<Boolean>field(game, "rotations"));
        assertEquals(3, Driver.<BorderedPiece[][]>field(game, "pieces").length);
    }

    @Test
    public void aPieceDroppedOnItsCellSnapsAndCounts() {
        start(false);
        BorderedPiece border = piece(1, 0);
        int left = Driver.field(game, "piecesLeft");
        Object panel = Driver.field(game, "controlPanel");
        int moves = Driver.field(panel, "moveCount");
        // a few pixels off the cell is within the snap tolerance
        dragTo(border, cellLeft(border) + 5, cellTop(border) - 5);
        assertTrue(border.placed);
        // The snap moves the piece exactly onto its cell, not just near it.
        assertEquals(cellLeft(border), border.getX(), 0.5f);
        assertEquals(cellTop(border), border.getY(), 0.5f);
        assertSame(Driver.field(game, "shownPieces"), border.getParent());
        assertEquals(left - 1, (int) Driver.<Integer>field(game, "piecesLeft"));
        assertEquals(moves + 1, (int) Driver.<Integer>field(panel, "moveCount"));
    }

    @Test
    public void rightNeighboursJoinAndMoveTogether() {
        start(false);
        int tabSize = Driver.field(game, "tabSize");
        BorderedPiece a = piece(1, 0);
        BorderedPiece b = piece(1, 1);
        // on the board, but too far below their cells to snap there
        dragTo(a, 400, 400);
        // the right neighbour dropped beside it, a little off
        dragTo(b, 400 + tabSize + 6, 400 + 4);
        assertNotNull(a.rotatableSprite);
        assertSame(a.rotatableSprite, b.rotatableSprite);
        // b was dropped 6 px right and 4 px low of the spot beside a, and joining pulls it to
        // exactly (400 + tabSize, 400).
        assertEquals(400 + tabSize, b.getX(), 0.5f);
        assertEquals(400, b.getY(), 0.5f);
        assertFalse(b.placed);
        // dragging one moves both
        dragTo(a, 420, 480);
        assertEquals(420 + tabSize, b.getX(), 0.5f);
        assertEquals(480, b.getY(), 0.5f);
    }

    @Test
    public void turnedThreeQuartersTheLeftNeighbourJoinsFromBelowOnly() {
        start(true);
        int tabSize = Driver.field(game, "tabSize");
        BorderedPiece a = piece(1, 0);
        BorderedPiece b = piece(1, 1);
        // turned pieces never snap to the board, so it is free room
        dragTo(a, 400, 250);
        // a quick tap turns a piece 90 degrees clockwise
        for (BorderedPiece p : new BorderedPiece[] {a, b}) {
            // Each tap adds 90 degrees, so at most four taps reach 270 from any start; the loop
            // stops as soon as it gets there.
            for (int i = 0; i < 4 && p.rotationDegrees != 270; i++) {
                turn(p);
            }
            assertEquals(270, p.rotationDegrees);
            assertEquals(270, p.getNegRotationZ(), 0.01f);
        }
        // three quarters clockwise, the left neighbour lies below: above it is the mirror image
        dragTo(b, 400, 250 + tabSize);
        assertNull(b.rotatableSprite);
        // b is now one tabSize above a, so a, b's left neighbour, lies below it as it must at 270.
        // The 5 px error still joins, and b is pulled to a's left edge and exactly tabSize above
        // a.
        dragTo(b, 400 + 5, 250 - tabSize + 5);
        assertNotNull(b.rotatableSprite);
        assertSame(a.rotatableSprite, b.rotatableSprite);
        assertEquals(a.getLeft(), b.getLeft(), 0.5f);
        assertEquals(a.getTop() - tabSize, b.getTop(), 0.5f);
    }

    @Test
    public void aPieceTouchedAfterAResumeLiesAboveThoseTouchedBefore() {
        start(false);
        BorderedPiece before = piece(2, 2);
        dragTo(before, 400, 400);
        dragTo(before, 420, 400);
        // leaving saves the game, and Resume on the menu restores it
        driver.back();
        driver.until(() -> driver.screen() instanceof MainMenuScreen2);
        driver.tap(Driver.<SceneNode>field(driver.screen(), "resumeButton"));
        game = driver.started(JigsawView.class, "started");
        BorderedPiece after = piece(0, 0);
        // Walks the pieces in row order (i / 3 and i % 3 over the 3 x 3 grid) until one has an
        // uncovered point to press.
        for (int i = 0; reach(after) == null; i++) {
            after = piece(i / 3, i % 3);
        }
        // after is dropped where before last went, (420, 400), so a press at its centre lies on
        // both boxes; the selection shows which piece is on top.
        dragTo(after, 420, 400);
        driver.touch(MotionEvent.ACTION_DOWN, after.getCenterX(), after.getCenterY());
        assertSame(after, Driver.field(game, "selectedPiece"));
        driver.touch(MotionEvent.ACTION_UP, after.getCenterX(), after.getCenterY());
    }

    @Test
    public void placingEveryPieceShowsTheResultPanel() {
        start(false);
        BorderedPiece[][] pieces = Driver.field(game, "pieces");
        // A piece covered by others cannot be reached in the pass that finds it covered, so passes
        // repeat, up to nine, the number of pieces, until the board is completed.
        for (int pass = 0; pass < 9 && !Driver.<Boolean>field(game, "completed"); pass++) {
            for (BorderedPiece[] row : pieces) {
                for (BorderedPiece piece : row) {
                    if (!piece.placed && reach(piece) != null) {
                        dragTo(piece, cellLeft(piece), cellTop(piece));
                    }
                }
            }
        }
        assertTrue(Driver.<Boolean>field(game, "completed"));
        SceneNode result = Driver.field(Driver.field(game, "controlPanel"), "resultPanel");
        assertNotNull(result);
        assertTrue(result.isEffectivelyVisible());
        // The result panel hangs directly from the root node, not from a group that could hide it.
        assertSame(game.getRootNode(), result.getParent());
    }
}
