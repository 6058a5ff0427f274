/*
 * Keeps tiles in an ordered list that callers read back by index, and tests whether all of them
 * share one homeRow.
 */
package se.rx.imageine;

import java.util.ArrayList;

import se.rx.imageine.jigsaw2.TilePiece;

/**
 * A link of tiles that move as one, in the order they were added: the top or left tile first.
 */
public class TileSelection {
    /**
     * Insertion order is kept; index 0 is the tile the others are compared with.
     */
    private final ArrayList<TilePiece> tiles = new ArrayList<>();

    public void addTile(TilePiece tile) {
        tiles.add(tile);
    }

    public TilePiece getTile(int index) {
        return tiles.get(index);
    }

    public int getCount() {
        return tiles.size();
    }

    /**
     * True when the tiles lie side by side in one grid row, that is, share the first index of
     * pieceGrid, which JigsawScene2.createChains calls "col".
     */
    public boolean isSameColumn() {
        // An empty selection returns true, as the loop has nothing to compare.
        for (TilePiece tile : tiles) {
            if (tile.homeRow != tiles.get(0).homeRow) {
                return false;
            }
        }
        return true;
    }
}
