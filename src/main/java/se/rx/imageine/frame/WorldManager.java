/*
 * Maps world ids to titles, difficulties, lock states and level images for built-in worlds (ids 0
 * to 14), two expansion packs (15 to 24 and 25 to 26), custom worlds (from 10000) and challenge
 * worlds (from 20000). Static tables give each world's title key, number, difficulty and
 * drawables. getUnlocked builds and caches a navigation order, which getNext and getPrev walk, and
 * a display order that also holds extra pack worlds. Custom images are saved as JPEG files in app
 * storage and tracked by customImages, customPackCount and customSlot. addCustomImage and
 * deleteCustomImage keep these counters and both cached orders in step, so every method here
 * shares one static state.
 */
package se.rx.imageine.frame;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import se.rx.render.Scene;
import se.rx.gl.image.BitmapLoader;
import se.rx.imageine.ImageEditorScreen;
import se.rx.imageine.premium.R;

public class WorldManager {

	/**
	 * One row per built-in world, indexed by world id: position in the navigation order, title
	 * string key, number passed to the formatted title when above 1, and difficulty as returned by
	 * getWorldDiff. Rows are read in step with imageIds, so both tables need the same row count.
	 * The row with difficulty 3 has position -1 and is placed by getUnlocked instead.
	 */
	private static final Object[][] baseWorlds = {
		{ 0, "header_animals", 1, 0 },
		{ 1, "header_landscapes", 1, 0 },
		{ 2, "header_nature", 1, 0 },
		{ 3, "header_food", 1, 0 },
		{ 4, "header_animals_x", 2, 0 },
		{ 5, "header_artistic", 1, 1 },
		{ 6, "header_birds", 1, 1 },
		{ 7, "header_architecture", 1, 1 },
		{ 8, "header_animals_x", 3, 1 },
		{ 9, "header_mix", 1, 1 },
		{ 10, "header_cats_and_dogs", 1, 1 },
		{ 11, "header_mix_x", 2, 1 },
		{ 13, "header_christmas", 1, 1 },
		{ -1, "header_facebook", 1, 3 },
		{ 12, "header_mix_x", 3, 1 }
	};
	
	/**
	 * Rows for pack one worlds, ids packStarts[0] plus the row. Columns 1 to 3 match baseWorlds,
	 * and column 4 is the drawable name prefix looked up in the pack's resources, e.g. "_japan_"
	 * plus level 0 + 1 gives "_japan_1".
	 */
	private static final Object[][] expansionOneWorlds = {
		{ -1, "header_japan", 1, 1, "_japan_" },
		{ -1, "header_dogs", 1, 1, "_dogs_" },
		{ -1, "header_architecture_x", 2, 1, "_architecture2_" },
		{ -1, "header_nature_x", 2, 1, "_nature2_" },
		{ -1, "header_animals_x", 4, 1, "_animals4_" },
		{ -1, "header_artistic_x", 2, 1, "_artistic2_" },
		{ -1, "header_landscapes_x", 2, 1, "_landscapes2_" },
		{ -1, "header_birds_x", 2, 1, "_birds2_" },
		{ -1, "header_food_x", 2, 1, "_food2_" },
		{ -1, "header_mix_x", 4, 1, "_mix4_" }
	};
	
	/**
	 * Same layout as expansionOneWorlds for pack two, whose ids are packStarts[1] plus the row, 25
	 * and 26 with the current tables.
	 */
	private static final Object[][] expansionTwoWorlds = {
		{ -1, "header_artistic_x", 3, 1, "_artistic3_" },
		{ -1, "header_cats_and_dogs_x", 2, 1, "_cats_and_dogs2_" }
	};
	
	/**
	 * Fifteen level drawables per built-in world, indexed by world id and then level;
	 * getWorldImageId and getWorldPreview read them.
	 */
	private static final int[][] imageIds = {
		{ R.drawable._animals_1, R.drawable._animals_2, R.drawable._animals_3,
		  R.drawable._animals_4, R.drawable._animals_5, R.drawable._animals_6,
		  R.drawable._animals_7, R.drawable._animals_8, R.drawable._animals_9,
		  R.drawable._animals_10, R.drawable._animals_11, R.drawable._animals_12, R.drawable._animals_13,
		  R.drawable._animals_14, R.drawable._animals_15 },
		{ R.drawable._landscapes_1, R.drawable._landscapes_2, R.drawable._landscapes_3,
		  R.drawable._landscapes_4, R.drawable._landscapes_5, R.drawable._landscapes_6,
		  R.drawable._landscapes_7, R.drawable._landscapes_8, R.drawable._landscapes_9,
		  R.drawable._landscapes_10, R.drawable._landscapes_11, R.drawable._landscapes_12,
		  R.drawable._landscapes_13, R.drawable._landscapes_14, R.drawable._landscapes_15 },
		{ R.drawable._nature_1, R.drawable._nature_2, R.drawable._nature_3,
		  R.drawable._nature_4, R.drawable._nature_5, R.drawable._nature_6,
		  R.drawable._nature_7, R.drawable._nature_8, R.drawable._nature_9,
		  R.drawable._nature_10, R.drawable._nature_11, R.drawable._nature_12,
		  R.drawable._nature_13, R.drawable._nature_14, R.drawable._nature_15 },
		{ R.drawable._food_1, R.drawable._food_2, R.drawable._food_3,
		  R.drawable._food_4, R.drawable._food_5, R.drawable._food_6,
		  R.drawable._food_7, R.drawable._food_8, R.drawable._food_9,
		  R.drawable._food_10, R.drawable._food_11, R.drawable._food_12, R.drawable._food_13,
		  R.drawable._food_14, R.drawable._food_15 },
		{ R.drawable._animals2_1, R.drawable._animals2_2, R.drawable._animals2_3,
		  R.drawable._animals2_4, R.drawable._animals2_5, R.drawable._animals2_6,
		  R.drawable._animals2_7, R.drawable._animals2_8, R.drawable._animals2_9,
		  R.drawable._animals2_10, R.drawable._animals2_11, R.drawable._animals2_12, R.drawable._animals2_13,
		  R.drawable._animals2_14, R.drawable._animals2_15 },
		{ R.drawable._artistic_1, R.drawable._artistic_2, R.drawable._artistic_3,
		  R.drawable._artistic_4, R.drawable._artistic_5, R.drawable._artistic_6,
		  R.drawable._artistic_7, R.drawable._artistic_8, R.drawable._artistic_9,
		  R.drawable._artistic_10, R.drawable._artistic_11, R.drawable._artistic_12,
		  R.drawable._artistic_13, R.drawable._artistic_14, R.drawable._artistic_15 },
		{ R.drawable._birds_1, R.drawable._birds_2, R.drawable._birds_3,
		  R.drawable._birds_4, R.drawable._birds_5, R.drawable._birds_6,
		  R.drawable._birds_7, R.drawable._birds_8, R.drawable._birds_9,
		  R.drawable._birds_10, R.drawable._birds_11, R.drawable._birds_12, R.drawable._birds_13,
		  R.drawable._birds_14, R.drawable._birds_15 },
		{ R.drawable._architecture_1, R.drawable._architecture_2, R.drawable._architecture_3,
		  R.drawable._architecture_4, R.drawable._architecture_5, R.drawable._architecture_6,
		  R.drawable._architecture_7, R.drawable._architecture_8, R.drawable._architecture_9,
		  R.drawable._architecture_10, R.drawable._architecture_11, R.drawable._architecture_12,
		  R.drawable._architecture_13, R.drawable._architecture_14, R.drawable._architecture_15 },
		{ R.drawable._animals3_1, R.drawable._animals3_2, R.drawable._animals3_3,
		  R.drawable._animals3_4, R.drawable._animals3_5, R.drawable._animals3_6,
		  R.drawable._animals3_7, R.drawable._animals3_8, R.drawable._animals3_9,
		  R.drawable._animals3_10, R.drawable._animals3_11, R.drawable._animals3_12,
		  R.drawable._animals3_13, R.drawable._animals3_14, R.drawable._animals3_15 },
		{ R.drawable._mix_1, R.drawable._mix_2, R.drawable._mix_3,
		  R.drawable._mix_4, R.drawable._mix_5, R.drawable._mix_6,
		  R.drawable._mix_7, R.drawable._mix_8, R.drawable._mix_9,
		  R.drawable._mix_10, R.drawable._mix_11, R.drawable._mix_12,
		  R.drawable._mix_13, R.drawable._mix_14, R.drawable._mix_15 },
		{ R.drawable._cats_and_dogs_1, R.drawable._cats_and_dogs_2, R.drawable._cats_and_dogs_3,
		  R.drawable._cats_and_dogs_4, R.drawable._cats_and_dogs_5, R.drawable._cats_and_dogs_6,
		  R.drawable._cats_and_dogs_7, R.drawable._cats_and_dogs_8, R.drawable._cats_and_dogs_9,
		  R.drawable._cats_and_dogs_10, R.drawable._cats_and_dogs_11, R.drawable._cats_and_dogs_12,
		  R.drawable._cats_and_dogs_13, R.drawable._cats_and_dogs_14, R.drawable._cats_and_dogs_15 },
		{ R.drawable._mix2_1, R.drawable._mix2_2, R.drawable._mix2_3,
		  R.drawable._mix2_4, R.drawable._mix2_5, R.drawable._mix2_6,
		  R.drawable._mix2_7, R.drawable._mix2_8, R.drawable._mix2_9,
		  R.drawable._mix2_10, R.drawable._mix2_11, R.drawable._mix2_12,
		  R.drawable._mix2_13, R.drawable._mix2_14, R.drawable._mix2_15 },
		{ R.drawable._christmas_1, R.drawable._christmas_2, R.drawable._christmas_3,
		  R.drawable._christmas_4, R.drawable._christmas_5, R.drawable._christmas_6,
		  R.drawable._christmas_7, R.drawable._christmas_8, R.drawable._christmas_9,
		  R.drawable._christmas_10, R.drawable._christmas_11, R.drawable._christmas_12,
		  R.drawable._christmas_13, R.drawable._christmas_14, R.drawable._christmas_15 },
		{ R.drawable._facebook_1, R.drawable._facebook_2, R.drawable._facebook_3,
		  R.drawable._facebook_4, R.drawable._facebook_5, R.drawable._facebook_6,
		  R.drawable._facebook_7, R.drawable._facebook_8, R.drawable._facebook_9,
		  R.drawable._facebook_10, R.drawable._facebook_11, R.drawable._facebook_12,
		  R.drawable._facebook_13, R.drawable._facebook_14, R.drawable._facebook_15 },
		{ R.drawable._mix3_1, R.drawable._mix3_2, R.drawable._mix3_3,
		  R.drawable._mix3_4, R.drawable._mix3_5, R.drawable._mix3_6,
		  R.drawable._mix3_7, R.drawable._mix3_8, R.drawable._mix3_9,
		  R.drawable._mix3_10, R.drawable._mix3_11, R.drawable._mix3_12,
		  R.drawable._mix3_13, R.drawable._mix3_14, R.drawable._mix3_15 },
	};
	
	/**
	 * Level drawables for challenge worlds; row r belongs to world id 20000 + r.
	 */
	private static final int[][] challengeIds = {
		{ R.drawable._challenges_1, R.drawable._challenges_2, R.drawable._challenges_3,
		  R.drawable._challenges_4, R.drawable._challenges_5, R.drawable._challenges_6,
		  R.drawable._challenges_7, R.drawable._challenges_8, R.drawable._challenges_9,
		  R.drawable._challenges_10, R.drawable._challenges_11, R.drawable._challenges_12,
		  R.drawable._challenges_13, R.drawable._challenges_14, R.drawable._challenges_15 }
	};
	
	/**
	 * First world id of each pack: 15 for pack one and 25 for pack two with the current table
	 * sizes, so pack ids start right after the built-in ids.
	 */
	private static final int[] packStarts = { imageIds.length, imageIds.length + expansionOneWorlds.length };
	
	/**
	 * File ids of saved custom images in slot order. The image for custom world 10000 + p, level s
	 * sits at index p * 15 + s and is stored as "custom" + id + ".jpg".
	 */
	private static ArrayList<Integer> customImages = new ArrayList<Integer>(); 
	/**
	 * Next file id handed out by addCustomImage; it only grows, so a file name is not reused after
	 * a delete.
	 */
	private static int nextCustomId = 0;
	/**
	 * Zero-based index of the last custom world, so custom worlds 10000 to 10000 + customPackCount
	 * exist.
	 */
	private static int customPackCount = 0;
	/**
	 * Count of images in the last custom world, 0 to 14; it is also the level index of that
	 * world's add slot.
	 */
	private static int customSlot = 0;
	/**
	 * Cached navigation order built by getUnlocked; addCustomImage and deleteCustomImage edit it
	 * in place.
	 */
	private static ArrayList<Integer> unlockedOrder = null;
	/**
	 * Cached display order: the navigation order plus the extra pack worlds, placed before or
	 * after it.
	 */
	private static ArrayList<Integer> displayOrder = null;
	/**
	 * Challenge world ids in order, built once by getChallenges.
	 */
	private static ArrayList<Integer> challengeOrder = null;
	
	/**
	 * Returns the world after index in the navigation order, or -1 when index is last or absent.
	 * The getUnlocked call also makes sure unlockedOrder is built before it is read directly.
	 */
	public static int getNext(int index) {
		int position = getUnlocked(false).indexOf(Integer.valueOf(index));
		if(position >= 0) {
			position++;
			if(position < unlockedOrder.size()) {
				return unlockedOrder.get(position).intValue();
			}
		}
		return -1;
	}
	
	/**
	 * Returns the world before index in the navigation order; the first world and unknown ids both
	 * give -1, since their position is 0 or -1.
	 */
	public static int getPrev(int index) {
		int position = getUnlocked(false).indexOf(Integer.valueOf(index));
		if(position > 0) {
			return unlockedOrder.get(position - 1).intValue();
		}
		return -1;
	}
	
	/**
	 * Same walk as getNext over the challenge order, which getChallenges builds on first use.
	 */
	public static int getNextChallenge(int index) {
		int position = getChallenges().indexOf(Integer.valueOf(index));
		if(position >= 0) {
			position++;
			if(position < challengeOrder.size()) {
				return challengeOrder.get(position).intValue();
			}
		}
		return -1;
	}
	
	/**
	 * Previous challenge world, or -1 for the first or an unknown id.
	 */
	public static int getPrevChallenge(int index) {
		int position = getChallenges().indexOf(Integer.valueOf(index));
		if(position > 0) {
			return challengeOrder.get(position - 1).intValue();
		}
		return -1;
	}
	
	// Custom worlds use ids from 10000, challenge worlds ids from 20000
	public static boolean isChallengesWorld(int id) {
		return id >= 20000;
	}
	
	public static boolean isCustomWorld(int id) {
		return id >= 10000 && id < 20000;
	}
	
	/**
	 * True for ids from packStarts[0] up to the last pack two id, 15 to 26 with the current
	 * tables.
	 */
	public static boolean isExpansionPackWorld(int id) {
		return id >= packStarts[0] && id < packStarts[1] + expansionTwoWorlds.length;
	}
	
	/**
	 * Fifteen levels for each built-in, challenge and pack one world: (15 + 1 + 10) * 15 = 390
	 * with the current tables.
	 */
	public static int getNumTotalLevels() {
		return (imageIds.length + challengeIds.length + expansionOneWorlds.length) * 15;
	}
	
	/**
	 * With the current tables this is 15 - 5 - 1 + (1 + 5) * 15 + 15 + 10 = 124.
	 */
	public static int getMaxProgress() {
		return imageIds.length - 5 - 1 + (challengeIds.length + 5) * 15 + 15 + expansionOneWorlds.length;
	}
	
	/**
	 * Restores the custom counters from a saved image count and next file id; e.g. 32 images give
	 * customPackCount 2 and customSlot 2, so world 10002 holds two images and its add slot is
	 * level 2. Call it before getUnlocked first builds its lists, since the custom world count is
	 * only read while they are built.
	 */
	public static void setCustomWorldSettings(int numCustom, int nextCustom) {
		nextCustomId = nextCustom;
		customSlot = numCustom % 15;
		customPackCount = numCustom / 15;
		
		if(customSlot == 15) {
			customSlot = 0;
			if(customPackCount * 15 < 615) {
				customPackCount++;
			}
		}
	}
	
	/**
	 * Builds both orders on first use or when ImageEditorScreen asks for a rebuild, then returns
	 * the display order when forGameState is true and the navigation order otherwise. The
	 * navigation order is custom worlds, then the low group, then built-in worlds by table
	 * position, then the high group.
	 */
	public static ArrayList<Integer> getUnlocked(boolean forGameState) {
		if(unlockedOrder == null || ImageEditorScreen.shouldRebuildWorldOrder()) {
		
			unlockedOrder = new ArrayList<Integer>(imageIds.length + challengeIds.length + customPackCount);
			displayOrder = new ArrayList<Integer>(imageIds.length + challengeIds.length + customPackCount + ImageEditorScreen.getExtraWorlds().size());
			
			ArrayList<Integer> available = new ArrayList<Integer>();
			ArrayList<Integer> customAvailable = new ArrayList<Integer>();
			ArrayList<Integer> lowUnlocked = new ArrayList<Integer>();
			ArrayList<Integer> highUnlocked = new ArrayList<Integer>();
			
			// Custom ids run from 10000 to 10000 + customPackCount, so world 10000 is always
			// present, holding the add slot when no images exist.
			if(customPackCount == 0) {
				customAvailable.add(Integer.valueOf(10000));
			} else {
				for(int i = 0; i < customPackCount + 1; i++) {
					customAvailable.add(Integer.valueOf(i + 10000));
				}
			}
			
			// Built-in worlds are placed by column 0 of baseWorlds, not by id: row 14 has position
			// 12 and row 12 has position 13, so world 14 comes before world 12. c counts the rows
			// placed this way, so the later loop reads only filled positions.
			int[] orderedAvailable = new int[imageIds.length];
			
			int c = 0;
			for(int i = 0; i < imageIds.length; i++) {
				// Rows with difficulty 3 join the low group once the tick count passes 2 and go to
				// the end of the order before that.
				if(baseWorlds[i][3].equals(Integer.valueOf(3))) {
					if(GameState2.getTickCount() > 2) {
						lowUnlocked.add(Integer.valueOf(i));
					} else {
						highUnlocked.add(Integer.valueOf(i));
					}
				} else {
					orderedAvailable[((Integer)baseWorlds[i][0]).intValue()] = i;
					c++;
				}
			}
			
			// Challenge worlds move from the end to just after the custom worlds once the tick
			// count passes 10.
			if(GameState2.getTickCount() > 10) {
				for(int i = 0; i < challengeIds.length; i++) {
					lowUnlocked.add(Integer.valueOf(i + 20000));
				}
			} else {
				for(int i = 0; i < challengeIds.length; i++) {
					highUnlocked.add(Integer.valueOf(i + 20000));
				}
			}
			
			// Pack one worlds join the navigation order only when that pack is installed, and
			// always at the end.
			if(ImageEditorScreen.isExpansionPackInstalled(1)) {
				for(int i = 0; i < expansionOneWorlds.length; i++) {
					highUnlocked.add(Integer.valueOf(packStarts[0] + i));
				}
			}
			
			// The pack worlds that are shown but not in the navigation order
			available.addAll(ImageEditorScreen.getExtraWorlds());
			
			unlockedOrder.addAll(customAvailable);
			unlockedOrder.addAll(lowUnlocked);
			
			for(int i = 0; i < c; i++) {
				unlockedOrder.add(Integer.valueOf(orderedAvailable[i]));
			}
			
			unlockedOrder.addAll(highUnlocked);
			
			// After the tick count passes 5 the extra worlds come first in the display order;
			// before that they follow the navigation order. displayOrder holds its own copy of the
			// entries, so later edits must be made to both lists.
			if(GameState2.getTickCount() > 5) {
				displayOrder.addAll(available);
				displayOrder.addAll(unlockedOrder);
			} else {
				displayOrder.addAll(unlockedOrder);
				displayOrder.addAll(available);
			}
		}
		
		return forGameState ? displayOrder : unlockedOrder;
	}
	
	/**
	 * Returns 1 for pack one ids and 2 for pack two ids by scanning packStarts from the last start
	 * down, e.g. id 20 fails 20 >= 25, passes 20 >= 15 and gives 1. Ids at or past the end of pack
	 * two, or below the first start, throw.
	 */
	public static int getExpPackIndex(int id) {
		if(id >= packStarts[packStarts.length - 1] + expansionTwoWorlds.length) {
			throw new IllegalArgumentException("Not an Image Pack world!");
		}
		for(int i = packStarts.length - 1; i >= 0 ; i--) {
			if(packStarts[i] <= id) {
				return i + 1;
			}
		}
		
		throw new IllegalArgumentException("Not an Image Pack world!");
	}
	
	/**
	 * Reads the file id of an existing custom image, e.g. world 10001 level 3 reads index 18; the
	 * slot must hold an image.
	 */
	public static int getCustomImageId(int worldIndex, int levelIndex) {
		return customImages.get((worldIndex - 10000) * 15 + levelIndex).intValue();
	}
	
	/**
	 * Only built-in and challenge worlds with a level from 0 to 14 have drawables here; every
	 * other pair throws IllegalArgumentException.
	 */
	public static int getWorldImageId(int worldId, int levelIndex) {
		if(worldId >= 0 && worldId < imageIds.length && levelIndex >= 0 && levelIndex < 15) {
			return imageIds[worldId][levelIndex];
		}
		if(worldId >= 20000 && worldId < 20000 + challengeIds.length && levelIndex >= 0 && levelIndex < 15) {
			return challengeIds[worldId - 20000][levelIndex];
		}
		throw new IllegalArgumentException();
	}
	
	/**
	 * Returns a previewSize square bitmap for one level, chosen by the kind of world: challenge,
	 * custom, expansion pack or built-in. The level must be 0 to 14 for every kind, and a custom
	 * image that cannot be read gives null.
	 */
	public static Bitmap getWorldPreview(ImageEditorScreen screen, BitmapLoader loader, int worldIndex,
										 int levelIndex, int previewSize) {
		if(levelIndex < 0 || levelIndex >= 15) {
			throw new IllegalArgumentException("Invalid level! Valid range: 0 - 14 - Actual: " + levelIndex);
		}
		if(isChallengesWorld(worldIndex)) {
			// Outside free play, only the unlock at the current difficulty reveals the
			// image. Otherwise an unlock at any of difficulties 0 to 2 is enough.
			if(GameState2.getMode() != 0) {
				if(LevelData.isWithinLimit(levelIndex, GameState2.getDifficulty())) {
					return loader.decodeResource(getWorldImageId(worldIndex, levelIndex), previewSize, previewSize);
				}
			} else {
				if(LevelData.isWithinLimit(levelIndex, 0) || LevelData.isWithinLimit(levelIndex, 1) || LevelData.isWithinLimit(levelIndex, 2)) {
					return loader.decodeResource(getWorldImageId(worldIndex, levelIndex), previewSize, previewSize);
				}
			}
			
			// Locked challenge level: the image under a translucent black fill, with the lock icon
			// at 6/8 of the size and an offset of 1/8, e.g. previewSize 256 gives n = 32 and a 192
			// pixel lock drawn at (32, 32).
			Bitmap result = Bitmap.createBitmap(previewSize, previewSize, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(result);
			canvas.drawBitmap(loader.decodeResource(getWorldImageId(worldIndex, levelIndex), previewSize, previewSize), 0, 0, null);
			canvas.drawColor(0x79000000);
			
			Paint paint = new Paint();
			paint.setAlpha(0xBB);
			
			int n = previewSize / 8;
			Bitmap lockBitmap = loader.decodeResource(R.drawable.locked, n * 6, n * 6);
			
			canvas.drawBitmap(lockBitmap, n, n, paint);
			
			return result;
		}
		if(isCustomWorld(worldIndex)) {
			switch(getCustomState(worldIndex, levelIndex)) {
			case CUSTOM_EXISTING: {
				FileInputStream inputStream = null;
				
				try {
					// Opens the image file from app storage; a missing or unreadable file ends in
					// the IOException handler and gives null.
					for(int i = 0; i < 5; i++) {
						inputStream = screen.getContext().openFileInput("custom" + customImages.get((worldIndex - 10000) * 15 + levelIndex) + ".jpg");
						if(inputStream != null) {
							break;
						}
					}

					if(inputStream != null) {
						// The source is stretched to fill the square without keeping its aspect
						// ratio and then recycled, since only the scaled copy is returned.
						Bitmap src = BitmapFactory.decodeStream(inputStream);
						inputStream.close();
						Bitmap result = Bitmap.createBitmap(previewSize, previewSize, Bitmap.Config.ARGB_8888);
						Canvas canvas = new Canvas(result);
						canvas.drawBitmap(src, null, new Rect(0, 0, previewSize, previewSize), null);
						src.recycle();
						return result;
					}
					return null;
				} catch(IOException e) {
					return null;
				}
			}
			// Slots past the add slot are a plain dark square.
			case CUSTOM_MISSING: {
				Bitmap result = Bitmap.createBitmap(previewSize, previewSize, Bitmap.Config.ARGB_8888);
				result.eraseColor(0xFF333333);
				return result;
			}
			default: {
				// Slot for adding a new image: a plus sign on a dark background
				Bitmap result = Bitmap.createBitmap(previewSize, previewSize, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(result);
				canvas.drawColor(0xFF333333);
				Paint paint = new Paint();
				paint.setColor(0xFF666666);
				// Both the add and final slots draw this sign. Each bar is a tenth of the size
				// across and spans 0.2 to 0.8 of it, e.g. previewSize 100 gives (45, 20)-(55, 80)
				// and (20, 45)-(80, 55).
				canvas.drawRect(previewSize * 0.45f, previewSize * 0.2f, previewSize - previewSize * 0.45f
						, previewSize - previewSize * 0.2f, paint);
				canvas.drawRect(previewSize * 0.2f, previewSize * 0.45f, previewSize - previewSize * 0.2f,
								previewSize - previewSize * 0.45f, paint);
				
				return result;
			}
			}
		 } else if(worldIndex >= packStarts[0]) {
			 // Ids past pack two make getExpPackIndex throw. An uninstalled pack shows a pack
			 // preview image; an installed one has its drawable looked up by name in the pack's
			 // own resources.
			 int expPack = getExpPackIndex(worldIndex);
			 switch(expPack) {
			 case 1: {
				 if(!ImageEditorScreen.isExpansionPackInstalled(expPack)) {
					return loader.decodeResource(R.drawable.imageine_expansion_pack_1_preview, previewSize, previewSize);
				 }
				 
				 Resources res = ImageEditorScreen.getExpansionPackResources(expPack);
				 if(res != null) {
					int imageId = res.getIdentifier((String) expansionOneWorlds[worldIndex - packStarts[0]][4]
						+ (levelIndex + 1), "drawable", "se.rx.imageine.expansionpack" + expPack);
					
					// getIdentifier returns 0 when no drawable has that name, which falls through
					// to the grey square below.
					if(imageId != 0) {
						return loader.decodeResource(res, imageId, previewSize, previewSize);
					}
				 }
			 } break;
			 case 2: {
				if(!ImageEditorScreen.isExpansionPackInstalled(expPack)) {
					return loader.decodeResource(R.drawable.imageine_expansion_pack_1_preview, previewSize, previewSize);
				}
			   	
				Resources res = ImageEditorScreen.getExpansionPackResources(expPack);
				if(res != null) {
					int imageId = res.getIdentifier((String) expansionTwoWorlds[worldIndex - packStarts[1]][4]
						+ (levelIndex + 1), "drawable", "se.rx.imageine.expansionpack" + expPack);
					
					if(imageId != 0) {
						return loader.decodeResource(res, imageId, previewSize, previewSize);
					}
				}
			 } break;
			}
			
			// Reached when the pack resources are null, the name is not found, or the pack index
			// is neither 1 nor 2.
			Bitmap result = Bitmap.createBitmap(previewSize, previewSize, Bitmap.Config.ARGB_8888);
			result.eraseColor(0xFF333333);
			return result;
		 } else {
			// Negative ids fall back to the first built-in world's image for the same level.
			if(worldIndex < 0 || worldIndex >= imageIds.length) {
				return loader.decodeResource(getWorldImageId(0, levelIndex), previewSize, previewSize);
			}
			return loader.decodeResource(getWorldImageId(worldIndex, levelIndex), previewSize, previewSize);
		}
	}
	
	/**
	 * Acts only on an existing image. Its file id is removed by position from customImages, so
	 * every later image moves back one slot, possibly into the previous world. If customSlot was
	 * 0, the last world held only its add slot and is dropped from both orders, e.g.
	 * customPackCount 2 removes id 10002, the count becomes 1 and customSlot 14.
	 */
	public static void deleteCustomImage(Context context, int worldIndex, int levelIndex) {
		if(isCustomWorld(worldIndex) && getCustomState(worldIndex, levelIndex) == CUSTOM_EXISTING) {			
			// The int argument selects List.remove by index, which returns the stored file id used
			// for the file name.
			context.deleteFile("custom" + customImages.remove((worldIndex - 10000) * 15 + levelIndex).intValue() + ".jpg");
			customSlot--;
			if(customSlot < 0) {
				customSlot = 14;
				// The boxed Integer makes these calls remove by value rather than by position.
				getUnlocked(false).remove(Integer.valueOf(customPackCount + 10000));
				getUnlocked(true).remove(Integer.valueOf(customPackCount + 10000));
				customPackCount--;
			}
		}
	}
	
	/**
	 * Saves image as JPEG at quality 90 under a fresh file id and appends it to the last custom
	 * world. The id is taken before the file is opened, so a failed open still uses it up and adds
	 * nothing.
	 */
	public static void addCustomImage(Context context, Bitmap image) {
		int customImageIndex = nextCustomId++;
		
		FileOutputStream outputStream = null;
		
		try {
			outputStream = context.openFileOutput("custom" + customImageIndex + ".jpg", Context.MODE_PRIVATE);
			// Retries compressing up to five times while compress throws; flush and close errors
			// are ignored.
			for(int i = 0; i < 5; i++) {
				boolean success = true;
				try {
					image.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);	
				} catch(Exception e) {
					success = false;
				}
				
				if(success) {
					break;
				}
			}
			
			try {
				outputStream.flush();
			} catch(IOException e) {}
			try {
				outputStream.close();
			} catch(IOException e) {}
		} catch(FileNotFoundException e) {
			return;
		}
		
		customImages.add(customImageIndex);
		
		customSlot++;
		// A full world opens the next one while fewer than 615 slots, 41 worlds of 15, are
		// counted; e.g. count 40 gives 600 < 615 and moves to 41, while 41 gives 615 and stays.
		if(customSlot == 15) {
			customSlot = 0;
			
			if(customPackCount * 15 < 615) {
				customPackCount++;
				
				// Custom ids lead the navigation order in sequence, so the new id goes at index
				// customPackCount; in the display order extra worlds may come first, so it goes
				// right after the previous custom id.
				getUnlocked(false).add(customPackCount, Integer.valueOf(customPackCount + 10000));
				ArrayList<Integer> unlocked = getUnlocked(true);
				unlocked.add(unlocked.indexOf(Integer.valueOf(customPackCount + 10000 - 1)) + 1,
							 Integer.valueOf(customPackCount + 10000));
			}
		}
	}
	
	/**
	 * Returns the live list, so changes made by the caller affect every method here.
	 */
	public static ArrayList<Integer> getCustomImages() {
		return customImages;
	}
	
	/**
	 * Built once and never rebuilt: ids 20000 up to 20000 + challengeIds.length - 1.
	 */
	public static ArrayList<Integer> getChallenges() {
		
		if(challengeOrder == null) {
			challengeOrder = new ArrayList<Integer>(challengeIds.length);
			
			for(int i = 0; i < challengeIds.length; i++) {
				challengeOrder.add(Integer.valueOf(i + 20000));
			}
		}
		
		return challengeOrder;
	}
	
	/**
	 * Builds a world title from its id range. Challenge worlds use the numbered challenge header,
	 * custom world 10000 the plain custom header and later ones the numbered header from 2 up. Ids
	 * past the last challenge, custom or pack world, and negative ids, give an empty string.
	 */
	public static String getWorldTitle(Scene scene, int id) {
		if(id >= 20000) {
			int index = id - 20000;
			return index >= challengeIds.length ? "" : scene.getFormattedString("header_challenges_x", String.valueOf(index + 1));
		} else if(id >= 10000) {
			id -= 10000;
			
			return id > customPackCount ? "" : (id == 0 ? scene.getString("header_custom")
																		: scene.getFormattedString("header_custom_x", id + 1));
		} else {
			if(id >= packStarts[0]) {
				if(id >= packStarts[1] + expansionTwoWorlds.length) {
					return "";
				}
				
				int expPack = getExpPackIndex(id);
				int expId = id - packStarts[expPack - 1];
				
				// An uninstalled pack shows its pack number instead of the world title.
				if(!ImageEditorScreen.isExpansionPackInstalled(expPack)) {
					return scene.getFormattedString("expansion_x", Integer.valueOf(expPack));
				} else if(id >= packStarts[1]){
					// A world number above 1 goes into the formatted title key; number 1 uses the
					// plain key.
					if(((Integer)expansionTwoWorlds[expId][2]).intValue() > 1) {
						return scene.getFormattedString((String)expansionTwoWorlds[expId][1], expansionTwoWorlds[expId][2]);
					} else {
						return scene.getString((String)expansionTwoWorlds[expId][1]);	
					}
				} else {
					if(((Integer)expansionOneWorlds[expId][2]).intValue() > 1) {
						return scene.getFormattedString((String)expansionOneWorlds[expId][1], expansionOneWorlds[expId][2]);
					} else {
						return scene.getString((String)expansionOneWorlds[expId][1]);
					}
				}
			}
			
			return id >= 0 && id < imageIds.length ? (((Integer)baseWorlds[id][2]).intValue() > 1
					? scene.getFormattedString((String)baseWorlds[id][1], baseWorlds[id][2]) : scene.getString((String)baseWorlds[id][1])) : "";
		}
	}
	
	/**
	 * Challenge worlds give 5, custom 2, pack worlds 1 and built-in worlds column 3 of baseWorlds;
	 * any other id must be a valid baseWorlds row or the array access throws.
	 */
	public static int getWorldDiff(int index) {
		return isChallengesWorld(index) ? 5 : (isCustomWorld(index) ? 2 : (isExpansionPackWorld(index) ? 1 : ((Integer)baseWorlds[index][3]).intValue()));
	}
	
	/**
	 * Difficulty 3 worlds stay locked until GameState2 reports paused, and difficulty 4 until
	 * finished. Challenge, custom and the other built-in worlds are never locked. In a pack world
	 * level 0 is always open and later levels need the pack installed.
	 */
	public static boolean isLocked(int worldIndex, int levelIndex) {
		int diff = getWorldDiff(worldIndex);
		if(diff == 3) {
			return !GameState2.isPaused();
		} else if(diff == 4) {
			return !GameState2.isFinished();
		} else if(diff == 5) {
			return false;
		} else if(isExpansionPackWorld(worldIndex)) {
			if(levelIndex <= 0) {
				return false;
			} else {
				return !ImageEditorScreen.isExpansionPackInstalled(getExpPackIndex(worldIndex));
			}
		} else {
			return false;
		}
	}
	
	// States of a level slot in a custom world
	private static final int CUSTOM_EXISTING = 0;
	private static final int CUSTOM_ADD = 1;
	private static final int CUSTOM_MISSING = 2;
	/**
	 * Returned in place of CUSTOM_ADD once customImages holds 615 entries.
	 */
	private static final int CUSTOM_FINAL = 3;
	
	/**
	 * Classifies a slot: below the world's image count it exists, at it is the add or final slot,
	 * above it is missing. Full worlds use 15, outside the 0 to 14 range, so all their levels
	 * exist; e.g. with customPackCount 1 and customSlot 4, world 10001 has levels 0 to 3 existing,
	 * 4 add and 5 to 14 missing.
	 */
	public static int getCustomState(int worldIndex, int levelIndex) {
		if(!isCustomWorld(worldIndex)) {
			throw new IllegalArgumentException("Invalid custom world!");
		}
		
		int c = worldIndex - 10000;
		if(customPackCount < c) {
			throw new IllegalArgumentException("Invalid custom world! Valid range 10000 - " + (10000 + customPackCount)
												+ " - Actual: " + worldIndex);
		}
		
		int max = (customPackCount == c) ? customSlot : 15;
		
		if(levelIndex == max) {
			if(customImages.size() < 615) {
				return CUSTOM_ADD;
			} else {
				return CUSTOM_FINAL;
			}
		} else {
			return levelIndex > max ? CUSTOM_MISSING : CUSTOM_EXISTING;
		}
	}
}
