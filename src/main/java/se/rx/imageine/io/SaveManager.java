/*
 * Serializes settings, the custom image list, the saved game, defaults, tile statistics and
 * per-level counters into one tagged binary record, and reads that record back into the same
 * static registries. writeSave backs up the current file, fills a buffer section by section
 * through one shared cursor, then patches the length and a checksum into reserved header bytes
 * before writing. loadSave tries the main file, then the backup, then copies the main file from
 * another installed package and tries again; only after that succeeds does it also copy that
 * package's extra save and custom images. tryLoad checks the checksum and version, then dispatches
 * on one-byte section tags, using the stored version to choose older field layouts.
 */
package se.rx.imageine.io;

import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import se.rx.imageine.Imageine;
import se.rx.imageine.frame.GameState;
import se.rx.imageine.frame.GameState2;
import se.rx.imageine.frame.LevelData;
import se.rx.imageine.frame.StatsRegistry;
import se.rx.imageine.frame.TileStats;
import se.rx.imageine.frame.WorldManager;

public class SaveManager {

	/**
	 * Main save; each writeSave first copies it to BACKUP_FILENAME, so the backup holds the file's
	 * previous contents.
	 */
	private static final String SAVE_FILE = "default.rxs";
	private static final String BACKUP_FILENAME = "backup.rxs";
	/**
	 * Copied by importFullSave under the same name in both packages.
	 */
	private static final String FREE_SAVE = "savegame.rxs";
	/**
	 * XORed with the computed checksum before it is stored in the header, and XORed again with the
	 * stored value on load before comparing.
	 */
	private static final long CHECKSUM_PRIME = 0x2d845b345c34f8aaL;
	/**
	 * Stored in every save; tryLoad rejects files with a higher version and uses lower ones to
	 * pick older layouts, so a new field needs this raised and its read gated on the new number.
	 */
	private static final int VERSION = 26;

	/**
	 * Writes tiles back to back with no count; callers write the size first so readTileOps knows
	 * how many to read.
	 */
	private void writeTileList(Collection<TileStats> list, ByteCodec codec, byte[] content, Cursor2 c) {
		for (final TileStats tileStats : list) {
			writeTile(tileStats, codec, content, c);
		}		
	}

	/**
	 * If no main save exists yet, copyFile returns before creating anything, so no backup is made.
	 */
	private static void backupSave(Context context) {
		copyFile(context, SAVE_FILE, context, BACKUP_FILENAME);
	}

	/**
	 * Runs only after an imported main save has loaded, so getCustomImages already holds the ids
	 * read from that save and each custom<id>.jpg named by it is copied.
	 */
	private static void importFullSave(Context context) {
		Context other;
		try {
			// Throws NameNotFoundException when that package is not installed; it is caught below
			// and the import does nothing.
			other = context.createPackageContext("se.rx.imageine",
					Context.CONTEXT_IGNORE_SECURITY);
		
			if(other != null) {
				((Imageine)context).runOnUiThread(new ImportToast(context));
				// Toasts must be shown from the UI thread, so one is posted there; the cast needs
				// the given context to be an Imageine instance.
				copyFile(other, FREE_SAVE, context, FREE_SAVE);
				for(Integer imageId : WorldManager.getCustomImages()) {
					copyFile(other, "custom"+imageId+".jpg", context, "custom"+imageId+".jpg");
				}
			}
		
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies only the main save so loadSave can retry SAVE_FILE.
	 */
	private static void importDefaultSave(Context context) {
		Context other;
		try {
			other = context.createPackageContext("se.rx.imageine",
					Context.CONTEXT_IGNORE_SECURITY);
		
			if(other != null) {
				((Imageine)context).runOnUiThread(new ImportToast(context));
				copyFile(other, SAVE_FILE, context, SAVE_FILE);
			}
		
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Layout is 8 checksum bytes, a 2-byte total length, a 2-byte version, then sections each led
	 * by a one-byte tag (1, 2, 5, 3, 4, 6 here). tryLoad loops on tags, so section order is free,
	 * but field order inside a section must match its read branch exactly.
	 */
	public void writeSave(Context context) {
		backupSave(context);
		ByteCodec codec = new ByteCodec(3661896469726724065L);
		Cursor2 c = new Cursor2();
		// Only the first length bytes of this buffer reach the file.
		byte[] content = new byte[1048575];
		
		c.advance(8); // reserve checksum bytes
		
		// Remembered so the length can be patched in once all sections are written.
		int offsetLengthAt = c.getPosition();
		c.advance(2); // reserve save length
		
		// 1
		codec.writeInt(content, c, VERSION, 2);
		// Tag 1; its fields must stay in this order because tryLoad reads them positionally, each
		// later field gated by the version that added it.
		codec.writeInt(content, c, 1, 1); // section 1: settings

		codec.writeBoolean(content, c, GameState2.isSfxEnabled(), 1);
		codec.writeBoolean(content, c, GameState2.isMusicEnabled(), 1);
		
		// The count is stored so readers from version 15 on accept arrays longer or shorter than
		// their own.
		int[] currentLevels = GameState2.getCurrentLevels(); // store level modes / progress
		codec.writeInt(content, c, currentLevels.length, 1);
		for (int level : currentLevels) {
			codec.writeInt(content, c, level, 1);			
		}
		
		codec.writeInt(content, c, GameState2.getOffsetX(), 4);
		codec.writeInt(content, c, GameState2.getOffsetY(), 4);

		// 8
		codec.writeInt(content, c, GameState2.getDiscsControls(), 4);
		
		// 10
		codec.writeLong(content, c, GameState2.getTickCount(), 8);

		// 11
		codec.writeBoolean(content, c, GameState2.isPaused(), 1);
		codec.writeBoolean(content, c, GameState2.isFinished(), 1);
		
		// 13
		codec.writeBoolean(content, c, GameState2.hasBlocksRotation(), 1);
		
		// 26
		codec.writeBoolean(content, c, GameState2.hasJigsawRotation(), 1);

		// 20
		codec.writeBoolean(content, c, GameState2.hasMemoryBombs(), 1);

		// 24
		codec.writeInt(content, c, GameState2.getDifficulty(), 4);
		
		// custom images
		final ArrayList<Integer> customImages = WorldManager.getCustomImages();
		// Tag 2: a 4-byte count followed by one 4-byte id per image.
		codec.writeInt(content, c, 2, 1);
		codec.writeInt(content, c, customImages.size(), 4);
		for(Integer id: customImages) {
			codec.writeInt(content, c, id, 4);
		}
		
		// variables
		GameState state = GameState2.getSavedGame();
		// Tag 5; the first field is the state's own version, read back only when the file version
		// is above 24.
		codec.writeInt(content, c, 5, 1);
		
		// 25
		codec.writeInt(content, c, state.version, 4);
		
		// Stored through getGame and restored through setGame, unlike the plain fields around it.
		codec.writeInt(content, c, state.getGame(), 4);
		codec.writeInt(content, c, state.difficulty, 4);
		codec.writeLong(content, c, state.seed, 8);
		codec.writeInt(content, c, state.boardSize, 4);
		codec.writeInt(content, c, state.world, 4);
		codec.writeInt(content, c, state.level, 4);
		codec.writeInt(content, c, state.extra, 4);
		codec.writeLong(content, c, state.checksum, 8);
		codec.writeInt(content, c, state.mode, 4);
		codec.writeInt(content, c, state.time, 4);
		codec.writeInt(content, c, state.moves, 4);
		
		// 19
		codec.writeInt(content, c, state.gameType, 4);
		codec.writeInt(content, c, state.typeData, 4);
		
		// 25
		codec.writeInt(content, c, state.challengeDifficulty, 4);

		// 3
		codec.writeInt(content, c, 3, 1);
		// Tag 3 starts with the vibrate flag, then a counted list of one-byte defaults like the
		// level list in tag 1.
		codec.writeBoolean(content, c, GameState2.isVibrateEnabled(), 1);

		int[] defaults = GameState2.getDefaults(); // store defaults
		codec.writeInt(content, c, defaults.length, 1);
		for (int d : defaults) {
			codec.writeInt(content, c, d, 1);
		}

		// 4
		Collection<TileStats> normalStats = StatsRegistry.getNormalStats();
		// Normal tiles are written before bonus tiles; tryLoad reads them in that order, adding
		// the first list as normal and the second as bonus.
		Collection<TileStats> bonusStats = StatsRegistry.getBonusStats();
		
		// header
		codec.writeInt(content, c, 4, 1);

		// content
		codec.writeInt(content, c, normalStats.size(), 4);
		// Each list is preceded by its 4-byte size.
		writeTileList(normalStats, codec, content, c);
		
		codec.writeInt(content, c, bonusStats.size(), 4);
		// The total tile follows with no count of its own; tryLoad reads it only from version 18
		// on.
		writeTileList(bonusStats, codec, content, c);
		
		// 18
		writeTile(StatsRegistry.getTotalStats(), codec, content, c);
		
		// 6
		codec.writeInt(content, c, 6, 1);
		// Row count is stored in 2 bytes; level ids are not stored, since both sides rebuild them
		// as 20000 plus the row index.
		int rowCount = GameState2.getCounterRowCount();
		codec.writeInt(content, c, rowCount, 2);
		
		// storage is row-based, each row represents a level state in all slots
		for (int i = 0; i < rowCount; i++) {
			int levelId = 20000 + i;
			
			// 22 new counter system
			codec.writeInt(content, c, GameState2.getCounter(levelId, 0), 2);
			// Three 2-byte counters per row, indexes 0, 1 and 2.
			codec.writeInt(content, c, GameState2.getCounter(levelId, 1), 2);
			codec.writeInt(content, c, GameState2.getCounter(levelId, 2), 2);
			
			// iterate over slot-stat data
			for (int s = 0; s < 14; s++) {
				// Per slot, three groups each of 3 one-byte flags and 3 visits/count pairs of 4
				// bytes: 27 bytes a group, 81 a slot, so with 14 slots and the 6 counter bytes
				// each row takes 1140 bytes. tryLoad hands each pair to setCell in this
				// visits-then-count order.
				codec.writeBoolean(content, c, LevelData.isFlagged(levelId, s, 0, 0), 1);
				codec.writeBoolean(content, c, LevelData.isFlagged(levelId, s, 0, 1), 1);
				codec.writeBoolean(content, c, LevelData.isFlagged(levelId, s, 0, 2), 1);
				codec.writeInt(content, c, LevelData.getVisits(levelId, s, 0, 0), 4);
				codec.writeInt(content, c, LevelData.getCount(levelId, s, 0, 0), 4);
				codec.writeInt(content, c, LevelData.getVisits(levelId, s, 0, 1), 4);
				codec.writeInt(content, c, LevelData.getCount(levelId, s, 0, 1), 4);
				codec.writeInt(content, c, LevelData.getVisits(levelId, s, 0, 2), 4);
				codec.writeInt(content, c, LevelData.getCount(levelId, s, 0, 2), 4);

				codec.writeBoolean(content, c, LevelData.isFlagged(levelId, s, 1, 0), 1);
				codec.writeBoolean(content, c, LevelData.isFlagged(levelId, s, 1, 1), 1);
				codec.writeBoolean(content, c, LevelData.isFlagged(levelId, s, 1, 2), 1);
				codec.writeInt(content, c, LevelData.getVisits(levelId, s, 1, 0), 4);
				codec.writeInt(content, c, LevelData.getCount(levelId, s, 1, 0), 4);
				codec.writeInt(content, c, LevelData.getVisits(levelId, s, 1, 1), 4);
				codec.writeInt(content, c, LevelData.getCount(levelId, s, 1, 1), 4);
				codec.writeInt(content, c, LevelData.getVisits(levelId, s, 1, 2), 4);
				codec.writeInt(content, c, LevelData.getCount(levelId, s, 1, 2), 4);

				codec.writeBoolean(content, c, LevelData.isFlagged(levelId, s, 2, 0), 1);
				codec.writeBoolean(content, c, LevelData.isFlagged(levelId, s, 2, 1), 1);
				codec.writeBoolean(content, c, LevelData.isFlagged(levelId, s, 2, 2), 1);
				codec.writeInt(content, c, LevelData.getVisits(levelId, s, 2, 0), 4);
				codec.writeInt(content, c, LevelData.getCount(levelId, s, 2, 0), 4);
				codec.writeInt(content, c, LevelData.getVisits(levelId, s, 2, 1), 4);
				codec.writeInt(content, c, LevelData.getCount(levelId, s, 2, 1), 4);
				codec.writeInt(content, c, LevelData.getVisits(levelId, s, 2, 2), 4);
				codec.writeInt(content, c, LevelData.getCount(levelId, s, 2, 2), 4);
			}
		}
		
		// final save length before checksum
		int length = c.getPosition();
		// Patched into the reserved bytes at offset 8; it counts from the start of the file,
		// header included, which is why tryLoad compares its cursor position with it directly.
		codec.writeInt(content, offsetLengthAt, length, 2);

		// write checksum at the header
		long checksum = codec.checksum(content, c.getPosition(), 8);
		// Taken after the length is patched, over bytes 8 up to the end, so length, version and
		// all sections are covered; tryLoad recomputes it over the whole file, so the file must
		// hold exactly length bytes.
		codec.writeLong(content, 0, checksum ^ CHECKSUM_PRIME, 8);

		// save to file
		FileOutputStream fos;
		
		try {
			// On failure nothing is written, but the backup copy has already been made.
			fos = context.openFileOutput(SAVE_FILE, Context.MODE_PRIVATE);
		} catch (FileNotFoundException e) {
			return;
		}
		
		// retry up to 10 times
		boolean written = false;
		
		// Stops at the first write that completes without an IOException, after at most 10
		// attempts.
		for (int attempt = 0; attempt < 10; attempt++) {
			try {
				fos.write(content, 0, length);
				written = true;
			} catch (IOException e) {}
			
			if(written) break;
		}
		
		try {
			fos.flush();
		} catch (IOException e) {}
		
		try {
			fos.close();
		} catch (IOException e) {}
	}

	/**
	 * Owner id in 4 bytes, then count, bound and limit maps, each as a 2-byte entry count followed
	 * by 4-byte key and 4-byte value pairs; readTile mirrors this with 4-byte keys from version 12
	 * on.
	 */
	private void writeTile(TileStats tileStats, ByteCodec codec, byte[] content, Cursor2 c) {
		Set<Map.Entry<Integer, Integer>> count = tileStats.countEntries();
		Set<Map.Entry<Integer, Integer>> bound = tileStats.boundEntries();
		Set<Map.Entry<Integer, Integer>> limit = tileStats.limitEntries();

		// ownerId
		codec.writeInt(content, c, tileStats.getOwnerId(), 4);
		
		// count
		codec.writeInt(content, c, count.size(), 2);
		
		for (final Map.Entry<Integer, Integer> e : count) {
			codec.writeInt(content, c, e.getKey(), 4);
			codec.writeInt(content, c, e.getValue(), 4);
		}
		
		// bound
		codec.writeInt(content, c, bound.size(), 2);
		
		for (final Map.Entry<Integer, Integer> e : bound) {		
			codec.writeInt(content, c, e.getKey(), 4);
			codec.writeInt(content, c, e.getValue(), 4);
		}
		
		// limit
		codec.writeInt(content, c, limit.size(), 2);
		for (final Map.Entry<Integer, Integer> e : limit) {			
			codec.writeInt(content, c, e.getKey(), 4);
			codec.writeInt(content, c, e.getValue(), 4);
		}	
	}

	/**
	 * Falls through main file, backup, then an imported copy of the main file; importFullSave is
	 * reached only when that imported copy loads.
	 */
	public void loadSave(Context context) {
		// try load default
		if(tryLoad(context, SAVE_FILE)) return;
		
		// failed, try backup
		if(tryLoad(context, BACKUP_FILENAME)) return;
		
		// failed, try import
		importDefaultSave(context);
		
		// try load again
		if(!tryLoad(context, SAVE_FILE)) {
			// Returning here skips importFullSave; the registries keep whatever values they held
			// before loading.
			System.out.println("load failed, could not load from any save file (3x), need default data");
			return;
		}
		
		// imported, try import full
		importFullSave(context);
	}
	
	/**
	 * Returns true once the file opens and passes the length, checksum and version checks;
	 * sections are then applied straight into the static registries as they are read. A missing
	 * file makes openFileInput throw FileNotFoundException, caught below as false.
	 */
	private boolean tryLoad(Context context, String name) {
		try {
			FileInputStream fis = null;
			
			// we're super optimistic
			for (int i = 0; i < 5; i++) {
				fis = context.openFileInput(name);
				
				if(fis != null) break;
			}
			
			if (fis != null) {
				ByteCodec codec = new ByteCodec(3661896469726724065L);
				final byte[] data = codec.readStream(fis);
				// 12 bytes is the bare header: 8 checksum, 2 length and 2 version bytes.
				if (data.length < 12) return false; // too short
				
				Cursor2 c = new Cursor2();
				
				long checksum = codec.readLong(data, c, 8);
				// A mismatch returns false, letting loadSave move on to the backup.
				if ((checksum ^ CHECKSUM_PRIME) != codec.checksum(data, data.length, 8)) {
					return false; // corrupted file
				}
										
				int savedLength = codec.readInt(data, c, 2);
				int version = codec.readInt(data, c, 2);
				// A file from a newer format is refused rather than misread; older ones continue
				// with version-gated reads.
				if (VERSION < version) return false; // a newer version than supported
				
				// Each pass reads one tag byte and then that section's fields, until the cursor
				// reaches the stored length.
				while (c.getPosition() < savedLength) {
					int tag = codec.readInt(data, c, 1);

					switch (tag) {
					case 1:
						// sfx and music
						GameState2.setSfxEnabled(codec.readBoolean(data, c, 1));
						GameState2.setMusicEnabled(codec.readBoolean(data, c, 1));
						// Saves below version 4 carry an extra byte here that is read and
						// discarded.
						if (version < 4) {
							codec.readInt(data, c, 1); // obsolete field, skipped
						}
						if (version < 3) {
							codec.readInt(data, c, 1); // obsolete field, skipped
						} else {
							int[] currentLevels = GameState2.getCurrentLevels();
							int len = currentLevels.length;
							// Before version 15 the list had no count, so its size is taken from
							// the current array minus one for each entry added in versions 7, 9
							// and 13; a version 8 save gives the array length minus 2.
							if(version < 15) {
								if(version < 7) len--;
								if(version < 9) len--;
								if(version < 13) len--;
								for (int k = 0; k < len; k++) {
									currentLevels[k] = codec.readInt(data, c, 1);
								}	
							} else {
								int total = codec.readInt(data, c, 1);
								for (int k = 0; k < total; k++) {
									int level = codec.readInt(data, c, 1);
									if(k < len) {
										// Values are clamped to the last index of stepTable[k];
										// entries past the local array are still read so the
										// cursor stays aligned.
										currentLevels[k] = Math.min(level, GameState2.stepTable[k].length -1);
									}
								}	
							}
						}

						if (version < 5) {
							codec.readInt(data, c, 1); // ignore
						}

						int offX = codec.readInt(data, c, 4);
						int offY = codec.readInt(data, c, 4);
						GameState2.setOffset(offX, offY);
						
						// 8
						if(version >= 8) {
							GameState2.setDiscsControls(codec.readInt(data, c, 4));
						} 
						
						// 10
						if(version >= 10) {
							long ticks = codec.readLong(data, c, 8);
							// Tick counts from saves below version 25 are divided by 4 before use.
							if(version < 25) ticks /= 4;
							GameState2.setTickCount(ticks);
						} 
						
						// 11
						if(version >= 11) {
							GameState2.setPaused(codec.readBoolean(data, c, 1));
							GameState2.setFinished(codec.readBoolean(data, c, 1));
						}
						
						// 13
						if(version >= 13) {
							GameState2.setBlocksRotation(codec.readBoolean(data, c, 1));
						}
						
						// 26
						if(version >= 26) {
							GameState2.setJigsawRotation(codec.readBoolean(data, c, 1));
						}
						
						// 20
						if(version >= 20) {
							GameState2.setMemoryBombs(codec.readBoolean(data, c, 1));
						}
						
						// 24
						if(version >= 24) {
							GameState2.setDifficulty(codec.readInt(data, c, 4));
						} 
						
						break;
					case 2:
						// custom images
						final ArrayList<Integer> customImages = WorldManager.getCustomImages();
						// Cleared first so the list holds exactly the ids in the file.
						customImages.clear();
						int total = codec.readInt(data, c, 4);
						for (int k = 0; k < total; k++) {
							customImages.add(codec.readInt(data, c, 4));
						}
						
						// continue numbering after the last image
						if(total > 0) {
							// Called with the count and the last id plus one; ids [3, 7] give (2,
							// 8). Skipped for an empty list.
							WorldManager.setCustomWorldSettings(total, customImages.get(total-1)+1);
						}
						break;
					case 3:
						// defaults
						GameState2.setVibrateEnabled(codec.readBoolean(data, c, 1));
					
						int[] defaults = GameState2.getDefaults();
						int len = defaults.length;
						
						// Same scheme as the level list, except the third cut is at version 14; a
						// version 13 save reads the array length minus 1 values.
						if(version < 15) {
							if(version < 7) len--;
							if(version < 9) len--;
							if(version < 14) len--;
							for (int k = 0; k < len; k++) {
								defaults[k] = codec.readInt(data, c, 1);
							}
						} else {
							int total1 = codec.readInt(data, c, 1);
							for (int k = 0; k < total1; k++) {
								int value = codec.readInt(data, c, 1);
								if(k < len) {
									defaults[k] = Math.min(value, GameState2.stepTable[k].length -1);
								}
							}
						}
						break;
					case 4:
						// The count argument is read before readTileOps runs, so the stream order
						// is normal count, normal tiles, bonus count, bonus tiles.
						readTileOps(false, codec.readInt(data, c, 4), codec, data, c, version);
						readTileOps(true, codec.readInt(data, c, 4), codec, data, c, version);
						
						if(version >= 18) {
							// From version 18 the total tile is stored; older saves call
							// mergeTotals instead.
							StatsRegistry.setTotalStats(readTile(codec, data, c, version));
						} else {
							StatsRegistry.mergeTotals();
						}
						break;

					case 5:
						GameState state = GameState2.getSavedGame();
						
						// 25
						if(version > 24) {
							// The state version field exists only in saves from version 25 on.
							state.version = codec.readInt(data, c, 4);
						}
						
						state.setGame(codec.readInt(data, c, 4));				
						state.difficulty = codec.readInt(data, c, 4);
						state.seed = codec.readLong(data, c, 8);
						state.boardSize = codec.readInt(data, c, 4);
						state.world = codec.readInt(data, c, 4);
						state.level = codec.readInt(data, c, 4);
						state.extra = codec.readInt(data, c, 4);
						state.checksum = codec.readLong(data, c, 8);
						state.mode = codec.readInt(data, c, 4);
						state.time = codec.readInt(data, c, 4);
						state.moves = codec.readInt(data, c, 4);
						
						// 19
						if(version > 18) {
							state.gameType = codec.readInt(data, c, 4);
							state.typeData = codec.readInt(data, c, 4);
						} 

						// 25
						if(version > 24) {
							state.challengeDifficulty = codec.readInt(data, c, 4);
						} else {
							// older saves store no challenge difficulty, derive it from the game type
							if(state.gameType != 0) {
								state.challengeDifficulty = 2;
							}
						}						
						
						break;
					case 6:
						// read levels
						int levels = codec.readInt(data, c, 2);
						for (int i = 0; i < levels; i++) {
							int levelId = 20000 + i;
							
							// 22 restore counter system
							if(version > 22) {
								// Counters 0 and 1 exist only after version 22; earlier saves hold
								// only counter 2.
								GameState2.setCounter(levelId, codec.readInt(data, c, 2), 0);
								GameState2.setCounter(levelId, codec.readInt(data, c, 2), 1);
							}
							GameState2.setCounter(levelId, codec.readInt(data, c, 2), 2);
							
							// restore flags and stats
							for (int s = 0; s < 14; s++) {
								
								if(version > 22) {
									LevelData.setFlag(levelId, s, 0, 0, codec.readBoolean(data, c, 1));
									LevelData.setFlag(levelId, s, 0, 1, codec.readBoolean(data, c, 1));
								}
								LevelData.setFlag(levelId, s, 0, 2, codec.readBoolean(data, c, 1));
								
								// obsolete block in older saves
								if(version < 22) {
									codec.readLong(data, c, 8);
								} else {
									// NEW BLOCK
									if(version > 22) {
										LevelData.setCell(levelId, s, 0, 0, codec.readInt(data, c, 4), codec.readInt(data, c, 4));
										LevelData.setCell(levelId, s, 0, 1, codec.readInt(data, c, 4), codec.readInt(data, c, 4));
									}
									LevelData.setCell(levelId, s, 0, 2, codec.readInt(data, c, 4), codec.readInt(data, c, 4));
								}

								if(version > 22) {
									LevelData.setFlag(levelId, s, 1, 0, codec.readBoolean(data, c, 1)); 
									LevelData.setFlag(levelId, s, 1, 1, codec.readBoolean(data, c, 1));
								}
								LevelData.setFlag(levelId, s, 1, 2, codec.readBoolean(data, c, 1));
										
								if(version < 22) {
									codec.readLong(data, c, 8);
								} else {
									if(version > 22) {
										LevelData.setCell(levelId, s, 1, 0, codec.readInt(data, c, 4), codec.readInt(data, c, 4)); 
										LevelData.setCell(levelId, s, 1, 1, codec.readInt(data, c, 4), codec.readInt(data, c, 4));
									}
									LevelData.setCell(levelId, s, 1, 2, codec.readInt(data, c, 4), codec.readInt(data, c, 4));
								}
								
								if(version > 22) {
									LevelData.setFlag(levelId, s, 2, 0, codec.readBoolean(data, c, 1)); 
									LevelData.setFlag(levelId, s, 2, 1, codec.readBoolean(data, c, 1));
								}
								LevelData.setFlag(levelId, s, 2, 2, codec.readBoolean(data, c, 1));
								
								if(version < 22) {
									codec.readLong(data, c, 8);
								} else {
									if(version > 22) {
										LevelData.setCell(levelId, s, 2, 0, codec.readInt(data, c, 4), codec.readInt(data, c, 4)); 
										LevelData.setCell(levelId, s, 2, 1, codec.readInt(data, c, 4), codec.readInt(data, c, 4));
									}
									LevelData.setCell(levelId, s, 2, 2, codec.readInt(data, c, 4), codec.readInt(data, c, 4));
								}
							}
						}
						break;
					}
				}
			} else {
				return false;
			}

		} catch (FileNotFoundException e) {
			return false;
		}
		return true;
	}

	private void readTileOps(boolean isBonusList, int tiles, ByteCodec codec, byte[] data, Cursor2 c, int version) {
		for (int i = 0; i < tiles; i++) {
			if(isBonusList) {
				StatsRegistry.addBonusStats(readTile(codec, data, c, version));
			} else {
				StatsRegistry.addNormalStats(readTile(codec, data, c, version));
			}
		}
	}

	/**
	 * Builds one TileStats from the stream, converting keys from older versions so they match the
	 * current key scheme.
	 */
	private TileStats readTile(ByteCodec codec, byte[] data, Cursor2 c, int version) {
		HashMap<Integer, Integer> count = new HashMap<Integer, Integer>();
		HashMap<Integer, Integer> bound = new HashMap<Integer, Integer>();
		HashMap<Integer, Integer> limit = new HashMap<Integer, Integer>();
		
		// Keys were 2 bytes wide before version 12 and 4 bytes since; values are always 4.
		int size = version < 12 ? 2 : 4;
		
		int ownerId = codec.readInt(data, c, 4);
		
		// load count with index remapping
		int total = codec.readInt(data, c, 2);
		for (int i = 0; i < total; i++) {
			int key = codec.readInt(data, c, size);
			
			// 16 - for old save games, widen the upper key part from 100000 to 1000000
			if(version < 16) {
				// Moves the part above 100000 into the millions; key 123456 becomes 1 * 1000000 +
				// 23456 = 1023456.
				key = key / 100000 * 1000000 + key % 100000;
			}
			
			// 17 - remap the group index
			if(version < 17) {
				// The group index is remapped through lookupTable; a result of -1 drops the entry,
				// but its value is still read to keep the cursor aligned.
				int index = TileStats.decodeIndex(key);

				int mappedIndex = StatsRegistry.lookupTable(index, TileStats.decodeGroup(key));
				if(mappedIndex > -1) {
					int remappedKey = TileStats.encodeKey(index, mappedIndex, TileStats.decodeSlot(key), TileStats.decodeType(key));
					count.put(remappedKey, codec.readInt(data, c, 4));
				} else {
					// ignore, missing index
					codec.readInt(data, c, 4);
				}	
			} else {
				count.put(key, codec.readInt(data, c, 4));
			}
		}

		// load bound
		total = codec.readInt(data, c, 2);
		for (int i = 0; i < total; i++) {
			int key = codec.readInt(data, c, size);
			
			if(version < 16) {
				// Bound keys get the same widening as count keys but no group remapping.
				key = key / 100000 * 1000000 + key % 100000;
			}
			
			bound.put(key, codec.readInt(data, c, 4));

		}
		
		// load limit
		total = codec.readInt(data, c, 2);
		for (int i = 0; i < total; i++) {
			int key = codec.readInt(data, c, size);
			
			if(version < 16) {
				// Same widening as above, written with a named intermediate.
				int index = key / 100000;
				key = index * 1000000 + key % 100000;
			}
			
			limit.put(key, codec.readInt(data, c, 4));
		}
		
		// return snapshot
		return new TileStats(ownerId, count, bound, limit);
	}

	/**
	 * Copies a private file between two contexts; a missing input returns before creating any
	 * output, and a failed output open closes the input. Copy errors are ignored and both streams
	 * are closed afterwards.
	 */
	private static void copyFile(Context ctxIn, String nameIn, Context ctxOut, String nameOut) {
		FileInputStream fIn = null;
		FileOutputStream fOut = null;
			
			try {
				fIn = ctxIn.openFileInput(nameIn);
			} catch (FileNotFoundException e) {}
			
			if(fIn == null) return;
			
			try {
				fOut = ctxOut.openFileOutput(nameOut, Context.MODE_PRIVATE);
			} catch (FileNotFoundException e) {}
			
			if(fOut == null) {
				try {
					fIn.close();
				} catch (IOException e) {}
				return;
			}

			FileChannel src = fIn.getChannel();
			FileChannel dst = fOut.getChannel();
			
			try {
				// Transfers the input file from position 0 for its full size into the output
				// channel.
				src.transferTo(0, src.size(), dst);
			} catch (IOException e) {}
			
			try {
				fIn.close();
			} catch (IOException e) {}
			
			try {
				fOut.close();
			} catch (IOException e) {}
	}
	
	
	
	/**
	 * Posted by the import methods so the import message is shown on the UI thread with the
	 * context it was given.
	 */
	private static class ImportToast implements Runnable {
		Context context;
		public ImportToast(Context context) {
			this.context = context;
		}

		@Override
		public void run() {
			Toast.makeText(context, "Importing save file (free version)", Toast.LENGTH_LONG).show();
		}
	}
}
