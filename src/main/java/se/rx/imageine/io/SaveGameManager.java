/*
 * Writes and reads one private save file through a ByteCodec and cursor pair. startSave allocates
 * a buffer, skips 8 leading bytes and writes a header of a 2-byte format number (3) and the 4-byte
 * slot. Callers then append values with the write methods, which do nothing unless a save is open.
 * finishSave computes the checksum, writes the file, records the masked checksum and slot in the
 * saved-game state, and resets. loadSave reads the file back, checks length, checksum, format and
 * slot, and leaves the cursor past the header so the read methods return values in write order.
 */
package se.rx.imageine.io;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import se.rx.imageine.ImageEditorScreen;
import se.rx.imageine.frame.GameState;
import se.rx.imageine.frame.GameState2;

public class SaveGameManager {
    private final ImageEditorScreen context;
    private final ByteCodec codec;
    private Cursor2 writer;
    private byte[] buffer;
    private Cursor2 reader;
    private byte[] data;
    /**
     * Gates every write method; it is true only between startSave and finishSave.
     */
    private boolean saving = false;
    /**
     * Makes loadSave refuse a second load until clearLoaded resets it.
     */
    private boolean loaded = false;
    private int slot = -1;

    public SaveGameManager(ImageEditorScreen context) {
        this.context = context;
        this.codec = new ByteCodec(2881924749074895684L);
    }

    /**
     * Read methods don't check loaded. They need data and reader from a successful loadSave, and
     * their calls must mirror the order and widths of the writes.
     */
    public boolean readFlag() {
        return this.codec.readBoolean(this.data, this.reader, 1);
    }

    public float readFloat() {
        return this.codec.readFloat(this.data, this.reader);
    }

    public void writeInt(int value) {
        if (this.saving)
            this.codec.writeInt(this.buffer, this.writer, value, 4);
    }

    /**
     * Requires startSave first, because writer and buffer come from it. Only the first position
     * bytes are written out. The checksum is computed before the write, so it is returned whether
     * or not the file was saved.
     */
    public long finishSave() {
        int position = this.writer.getPosition();
        long checksum = this.codec.checksum(this.buffer, position, 8);
        try {
            FileOutputStream out = this.context.getContext().openFileOutput("savegame.rxs", Context.MODE_PRIVATE);
            int writeAttempts = 0;
            // Makes up to 10 write attempts and moves on after that even if every one failed, so
            // the file may be partial; then nothing is recorded.
            while (writeAttempts < 10) {
                boolean success = false;
                try {
                    out.write(this.buffer, 0, position);
                    success = true;
                } catch (IOException ignored) {
                }
                if (success)
                    break;
                writeAttempts++;
            }
            try {
                out.flush();
            } catch (IOException ignored) {
            }
            out.close();
            GameState gameState = GameState2.getSavedGame();
            // The expected checksum is only recorded once a write went through and the stream
            // has closed without an IOException.
            if (writeAttempts < 10) {
                // The XOR here and the XOR in loadSave cancel out, so passing this stored value as
                // expectedChecksum compares the raw checksum of the file.
                gameState.checksum = checksum ^ 0x1dea17447c0011a5L;
                gameState.setGame(this.slot);
            }
        } catch (IOException ignored) {
        }
        // Save state is cleared on every outcome, so a failed save has to be started again with
        // startSave.
        this.writer = null;
        this.buffer = null;
        this.slot = -1;
        this.saving = false;
        this.context.clearSavedState();
        return checksum;
    }

    public void writeFlag(boolean value) {
        if (this.saving)
            this.codec.writeBoolean(this.buffer, this.writer, value, 1);
    }

    public void writeLong(long value) {
        if (this.saving)
            this.codec.writeLong(this.buffer, this.writer, value, 8);
    }

    public void writeFloat(float value) {
        if (this.saving)
            this.codec.writeFloat(this.buffer, this.writer, value);
    }

    public boolean loadSave(int expectedSlot, long expectedChecksum) {
        if (this.loaded)
            return false;
        FileInputStream in = null;
        try {
            for (int attempt = 0; attempt < 5; attempt++) {
                in = this.context.getContext().openFileInput("savegame.rxs");
                if (in != null)
                    break;
            }
        } catch (FileNotFoundException ignored) {
            return false;
        }
        if (in == null)
            return false;
        this.data = this.codec.readStream(in);
        // 14 is 8 skipped bytes plus the 2-byte format plus the 4-byte slot, the smallest file
        // startSave can produce. An early return here leaves data set while loaded stays false.
        if (this.data.length < 14)
            return false;
        this.reader = new Cursor2();
        // Skips the same 8 leading bytes that startSave left before the header.
        this.reader.advance(8);
        if ((expectedChecksum ^ 0x1dea17447c0011a5L) != this.codec.checksum(this.data, this.data.length, 8))
            return false;
        // A format number above 3 is rejected; 3 or lower passes.
        if (3 < this.codec.readInt(this.data, this.reader, 2))
            return false;
        // This consumes the slot, so on success reader points at the first value written after
        // startSave.
        if (this.readInt() != expectedSlot)
            return false;
        this.loaded = true;
        return true;
    }

    public int readInt() {
        return this.codec.readInt(this.data, this.reader, 4);
    }

    public long readLong() {
        return this.codec.readLong(this.data, this.reader, 8);
    }

    /**
     * Each call drops any unfinished save and starts a fresh 1048575-byte buffer.
     */
    public void startSave(int slot) {
        this.writer = new Cursor2();
        this.buffer = new byte[1048575];
        this.saving = true;
        this.slot = slot;
        this.writer.advance(8);
        this.codec.writeInt(this.buffer, this.writer, 3, 2);
        // This write goes through because saving was set just above.
        this.writeInt(slot);
    }

    public void clearLoaded() {
        this.loaded = false;
        this.reader = null;
        this.data = null;
    }
}
