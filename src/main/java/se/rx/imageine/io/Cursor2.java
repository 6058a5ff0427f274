package se.rx.imageine.io;

/**
 * A cursor pointer
 */
class Cursor2 {
    /**
     * Starts at 0 and only moves forward; nothing checks it against the buffer size.
     */
    private int position = 0;

    /**
     * Advance the pointer
     * @param length amount of bytes
     */
    public void advance(int length) {
        position += length;
    }

    /**
     * Get the position
     * @return position in the stream
     */
    public int getPosition() {
        return position;
    }
}
