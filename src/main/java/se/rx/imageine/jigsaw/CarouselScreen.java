/*
 * Shows one world's fifteen level thumbnails as a five-by-three grid. The user can swipe between
 * worlds, tap a slot to open it, or add and delete custom images. Three Reel nodes rotate roles:
 * currentReel sits at reelX, while nextReel and prevReel are loaded one at a time by LoadTask on a
 * single worker thread and parked one root width to either side. A press either hits a button or
 * starts a drag; moves call dragTo. A release either runs a SlideAnimation, which drives dragTo to
 * a target and then rotates the reels in a swap runnable, or is handled as a tap on the pressed
 * slot. GameState2's offset records the selected world and slot, and onStart must build the root
 * node, buttons and reels before any of this runs.
 */
package se.rx.imageine.jigsaw;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.Toast;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import se.rx.render.Interpolators;
import se.rx.render.Scene;
import se.rx.gl.animation.AlphaAnimation;
import se.rx.gl.animation.Animation;
import se.rx.gl.animation.AnimationPool;
import se.rx.gl.display.Ticker;
import se.rx.gl.image.BitmapCache;
import se.rx.gl.image.BitmapLoader;
import se.rx.gl.input.BitmapView;
import se.rx.gl.input.SceneNode;
import se.rx.gl.input.TextBitmapView;
import se.rx.imageine.ImageEditorScreen;
import se.rx.imageine.Imageine;
import se.rx.imageine.frame.GameState;
import se.rx.imageine.frame.GameState2;
import se.rx.imageine.frame.LevelData;
import se.rx.imageine.frame.PhotoFrames;
import se.rx.imageine.frame.WorldManager;
import se.rx.imageine.io.Preloader;
import se.rx.imageine.jigsaw2.GlassPreview;
import se.rx.imageine.premium.R;

public class CarouselScreen extends JigsawScreenBase {
	private final ThreadPoolExecutor loadExecutor;
	private final Ticker clock;
	private final BitmapCache textureCache;
	private final BitmapLoader bitmapLoader;
	private final AnimationPool animator;
		
	private SceneNode rootNode;

	/**
	 * Roles, not fixed objects: the swap runnables exchange these references, so a Reel that was
	 * the neighbour becomes currentReel after a slide.
	 */
	private Reel currentReel, nextReel, prevReel;

	private GlassPreview backButton, deleteButton;
	
	private int headerTextSize, headerHeight;
	private int reelX, reelY;

    /**
     * touching is set only by a press that missed both buttons; dragging only becomes true once a
     * move passes touchSlop outside delete mode.
     */
    private boolean active, dragging, touching;
    private boolean canGoNext, canGoPrev;
    private boolean deleteMode = false;

    private int thumbSize;
    private int touchStartX;
    private final int touchSlop;
    private long touchStartTime;
    
    private final int minFlingVelocity;
    private int maxFlingVelocity;
    
    /**
     * Set by Reel.hitSlot on press and cleared on every release, so a tap counts only when press
     * and release land in the same slot.
     */
    private PhotoFrames.FrameSet pressedSlot;
    private int pressedIndex;


    public CarouselScreen(ImageEditorScreen activity) {
        super(activity);

        Context context = activity.getContext();
        Resources res = context.getResources();
        
        // One core thread with an unbounded queue, so reel loads run strictly one after another in
        // submission order and never overlap on a shared Reel.
        loadExecutor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        
        clock = scene.getTicker();
        textureCache = scene.getResourceCache();
        bitmapLoader = BitmapLoader.getInstance(res);
		animator = AnimationPool.getInstance();
		
		ViewConfiguration configuration = ViewConfiguration.get(context);
		touchSlop = configuration.getScaledTouchSlop();
        // The platform minimum is doubled so slow swipes fall through to the drag rules. If that
        // reaches the maximum, the maximum becomes three times the base value; e.g. base 50 gives
        // min 100, and a max of 100 is raised to 150.
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 2;
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        if (minFlingVelocity >= maxFlingVelocity) {
            maxFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 3;
        }
    }


    @Override
    public void onPermissionResult(int code) {
        // 42 is the request code sent by requestPhotoPick, so only that grant reopens the picker.
        if (code == 42) {
        	startPhotoPicker();
        }
    }

    
    @Override
    public boolean onTouch(MotionEvent event) {
        // Swallows all input while inactive or while a slide animation holds the block taken by
        // startBlocking.
        if (!active || isBlocked())
        	return true;

        final float x = event.getX();
        final float y = event.getY();
        // The selected world index, read once so every branch of this event sees the same value.
        final int offsetX = GameState2.getOffsetX();

        switch (event.getAction()) {
	        case MotionEvent.ACTION_DOWN:
	        case MotionEvent.ACTION_POINTER_DOWN:
	        	// The delete button is checked first and is only hittable while visible, which
	        	// onStart and applySelection restrict to offsets 10000 to 19999.
	        	if (deleteButton.isVisible() && deleteButton.containsPoint(x, y)) {
	        		deleteMode = !deleteMode;
	        		deleteButton.setSelected(deleteMode);
	        		
	        	} else if (backButton.containsPoint(x, y)) {
	        		context.goBack();
	        		
	        	} else {
		        	touchStartX = (int) x;
		        	touchStartTime = clock.getTime();
		            dragging = false;
		            touching = true;
	       
		            // canGoPrev is true when WorldManager.getNext has a world for this offset, and
		            // canGoNext when getPrev does; they gate flingToPrev and flingToNext below.
		            canGoPrev = WorldManager.getNext(offsetX) >= 0;
		            canGoNext = WorldManager.getPrev(offsetX) >= 0;
		            
		            // hit test slot
		            currentReel.hitSlot(x, y);
	        	}
	            break;
	            
	        case MotionEvent.ACTION_UP:
	        case MotionEvent.ACTION_CANCEL:
	        case MotionEvent.ACTION_POINTER_UP:
        	{
	            // dx is positive when the finger moved left. Velocity is pixels per second: 300 px
	            // in 0.1 s gives 3000. With dt of zero, float division gives infinity, which casts
	            // to Long.MAX_VALUE and fails the upper bound, so no fling is reported.
	            float dx = touchStartX - x;
	            float dt = (clock.getTime() - touchStartTime) / 1000f;
	            long velocity = (long) (Math.abs(dx) / dt);
	            // A fling needs a drag-eligible press, no delete mode, and a speed strictly inside
	            // the min/max window.
	            boolean isFling = touching && !deleteMode && (velocity > minFlingVelocity && velocity < maxFlingVelocity);
	            
	            if (isFling && dx > 0 && canGoPrev) { 
	                flingToPrev(x);
	                
	            } else if (isFling && dx < 0 && canGoNext) { 
	            	flingToNext(x);

	            } else if (!deleteMode && dragging) {
	                // Without a fling, a drag still commits once it passes a quarter of the root
	                // width (250 px on a 1000 px root); otherwise the reels snap back.
	                if (dx > 0 && dx > rootNode.getWidth() / 4f && canGoPrev) { 
		                flingToPrev(x);
		                
	                } else if (dx < 0 && dx < -rootNode.getWidth() / 4f && canGoNext) {	                	
	                	flingToNext(x);

	                } else {
	                	snapBack(x);
	                }
	                
	            } else if (pressedSlot != null && pressedSlot.containsPoint(x, y)) {
		            // Offsets of 20000 and up use challenge routing, 10000 to 19999 are
		            // custom-image worlds, and lower offsets are regular worlds.
		            if (offsetX >= 20000) {
		            	// If any of the three isWithinLimit checks passes for this slot, it opens
		            	// like a normal level; otherwise the challenge flow is entered.
		            	if (LevelData.isWithinLimit(pressedIndex, 0) || LevelData.isWithinLimit(pressedIndex, 1) || LevelData.isWithinLimit(pressedIndex, 2)) {
		            		GameState2.setOffset(offsetX, pressedIndex);
		            		context.requestSelectScreen(false);
		            		
		            	} else {
			            	GameState2.setMode(1, 0);
			            	
			            	if (GameState2.getDifficulty() == 3)
			            		context.requestChallengeMenu(false);
			            	else {
			            		GameState2.setLimit(offsetX, pressedIndex);
				                context.requestChallengeSelectScreen(false);
			            	}
		            	}
		            	
		            } else if (offsetX >= 10000) {
		            	// States other than 0, 1 and 3 fall through the switch and do nothing.
		            	int state = WorldManager.getCustomState(offsetX, pressedIndex);
		            	switch (state) {
		            		case 3: // add limit reached
				            	if (!deleteMode)
					                Toast.makeText(context.getContext(), scene.getString("toast_maximum_number_of_images"), Toast.LENGTH_LONG).show();
		            			break;

		                	case 1: // add 
			                	if (!deleteMode)
			                		requestPhotoPick();
		            			break;
		            			
		                	case 0: // existing image: delete or open
		                		if (deleteMode) {
					        		WorldManager.deleteCustomImage(scene.getContext(), offsetX, pressedIndex);
					        		
					                // Selection moves to the slot before the deleted one if it
					                // still holds an image, otherwise to slot 0; e.g. deleting
					                // slot 4 selects slot 3.
					                if (WorldManager.getCustomState(offsetX, pressedIndex > 0 ? pressedIndex-1 : 0) == 0)
					                	GameState2.setOffset(offsetX, pressedIndex > 0 ? pressedIndex-1 : 0);
					                else 
					                	GameState2.setOffset(offsetX, 0);
		
					                // update thumbnails
					                PhotoFrames.FrameSet[] slots = currentReel.getSlots();
					                // Thumbnails shift one place left from the deleted slot, and
					                // only the last slot is fetched again; deleting slot 12 copies
					                // 13 into 12 and 14 into 13, then reloads 14.
					                for (int i = pressedIndex; i < 15; i++) {
					                	if (i < 14) {
					                		slots[i].setImage(slots[i+1].getImage());
					                		
					                	} else {
					                		Bitmap thumb = WorldManager.getWorldPreview(context, bitmapLoader, offsetX, i, thumbSize);
					                		slots[i].setImage(thumb);
					                	}
					                }

					                // A saved game that points into a custom world is reset with
					                // setGame(-1).
					                GameState listener = GameState2.getSavedGame();
					                if (WorldManager.isCustomWorld(listener.world)) {
					                	listener.setGame(-1);
					                }
					                
					                Preloader.getInstance().refresh(context.getContext());
	
					                deleteMode = false;
					                deleteButton.setSelected(deleteMode);
					                // Delete mode is switched off, and the neighbour reel is
					                // reloaded because the world contents changed.
					                slideNext(true);
		                		} else {
						            GameState2.setOffset(offsetX, pressedIndex);
						            context.requestSelectScreen(false);
		                		}
		            			break;
		            	}
		            	
		            } else {
		            	// Locked slots route by world difficulty: 3 goes to the premium share
		            	// screen, anything else to the tool screen.
		            	if (WorldManager.isLocked(offsetX, pressedIndex)) {
			                if (WorldManager.getWorldDiff(offsetX) == 3)
			                	context.requestSharePremiumScreen(false, offsetX, pressedIndex, 0);
			                else 
			                	context.requestToolScreen(false, offsetX, pressedIndex, 1);

			        	} else {
				            GameState2.setOffset(offsetX, pressedIndex);
				            context.requestSelectScreen(false);
			        	}
		            }
	            }
	            
	            // Reset on every release path, including button presses and cancels, so the next
	            // gesture starts fresh.
	            pressedSlot = null;
	            dragging = false;
	            touching = false;
	            break;
        	}
	            
	        case MotionEvent.ACTION_MOVE:
	            if (touching) {
	            	if (dragging) {
	            		dragTo(x);

	            	} else if (!deleteMode && Math.abs(touchStartX - x) > touchSlop) {
	                    dragging = true;
	                    dragTo(x);
	                }            	
	            }
	            break;
        }
        
        return true;
    }

    
	@Override
	public void onEnter(boolean rewind) {
		// Input is disabled here and re-enabled only in onExit, which also re-adds rootNode to the
		// scene before fading it in.
		active = false;
        fadeOut(rootNode, true, clock.getTime());
	}
		
	@Override
	public void onExit(boolean resume) {
		scene.addElement(rootNode);
        fadeIn(rootNode, clock.getTime());
        active = true;
	}

	@Override
	public void onStart() {
		// The root node starts invisible, presumably until the fade in onExit runs.
		rootNode = new SceneNode(scene, context.getCropRect(12));
        rootNode.setVisible(false);

        // The header is a quarter of the root width minus two margins, scaled by 240/740 with
        // integer division. With width 1480 and margin 20: 330 becomes 107, so the icons are 53.
        headerHeight = (int) ((rootNode.getWidth() / 4f) - (context.getMargin() * 2));
        headerHeight = 240 * headerHeight / 740;
        int iconSize = (int) (headerHeight * 0.5f);
        headerTextSize = (int) (headerHeight * scene.getDimen("select_level_header_multiplier"));
        
        textureCache.putNinePatch(R.id.GLASS_PREVIEW_OFF, R.drawable.glass_preview_white, headerHeight, headerHeight);
        textureCache.putNinePatch(R.id.GLASS_PREVIEW_GOLD, R.drawable.glass_preview_gold, headerHeight, headerHeight);
        
        textureCache.putNinePatch(R.id.MAIN_MENU_BACK_HOLO, R.drawable.back_holo, iconSize, iconSize);
        textureCache.putNinePatch(R.id.MAIN_MENU_DELETE_HOLO, R.drawable.delete_holo, iconSize, iconSize);

        // back button
        backButton = new GlassPreview(scene, false, R.id.GLASS_PREVIEW_OFF, R.id.MAIN_MENU_BACK_HOLO);
        backButton.alignToOffset(0, 0, rootNode, 0, 0, context.getMargin(), context.getMargin(), true);
        rootNode.addChild(backButton);
        
        // Each frame must fit both five columns across and three rows under the back button and
        // three margins; the smaller of the two sizes is used so frames stay square.
        int thumbWidth = (int) ((rootNode.getWidth() - context.getMargin()*2) / 5f);
        int thumbHeight = (int) ((rootNode.getHeight() - backButton.getHeight() - context.getMargin() * 3) / 3f);
        int frameSize = Math.min(thumbHeight, thumbWidth);
        // thumbSize, as returned here, is the size requested for every preview bitmap in loadPhoto
        // and after a delete.
        thumbSize = PhotoFrames.applyDefaultFrame(textureCache, frameSize, 1);

        PhotoFrames.applyFrameSlices(textureCache, R.drawable.frame_gold, frameSize, frameSize, 1, PhotoFrames.premiumFrameIds);

        int index = GameState2.getOffsetX();
        // The grid starts below the header band plus two margins.
        reelY = (int) (rootNode.getY() + headerHeight + context.getMargin() * 2);
        // Centres the five-frame grid horizontally inside rootNode.
        reelX = (int) (rootNode.getX() + (rootNode.getWidth() - frameSize * 5) / 2f);

        currentReel = new Reel(scene);
        nextReel = new Reel(scene);
        prevReel = new Reel(scene);
        
        // thumbnails
        currentReel.loadPhoto(index);
        currentReel.setPosition(reelX, reelY);
        currentReel.setVisible(true);
        
        // The current reel is loaded synchronously on this thread just above; the neighbours load
        // on the executor and are pushed aside by the show runnables when done.
        slideNext(true);
        slidePrev(true);
        
        deleteButton = new GlassPreview(scene, false, R.id.GLASS_PREVIEW_GOLD, R.id.MAIN_MENU_DELETE_HOLO);
        deleteButton.setPositionRelative(currentReel.getBounds().right, backButton.getY(), 1f, 0);
        rootNode.addChild(deleteButton);

        // The delete toggle is offered only for custom-image worlds.
        deleteButton.setVisible(index >= 10000 && index < 20000);

        rootNode.addChild(currentReel);
        rootNode.addChild(nextReel);
        rootNode.addChild(prevReel);
	}

	
	@Override
	public void onStop() {
        // The null checks cover an onStop that arrives before onStart has created the reels.
        textureCache.evictUnused();
        
        // free bitmaps
        if (currentReel != null)
        	currentReel.recycleSlots();
        if (prevReel != null)
        	prevReel.recycleSlots();
        if (nextReel != null)
        	nextReel.recycleSlots();
    }

	
	/**
	 * The target is one root width right of the press point, so dragTo ends with prevReel at reelX
	 * before swapToNextRunnable rotates it into currentReel.
	 */
	private void flingToNext(final float x) {
		Animation animation = new SlideAnimation(x, touchStartX + rootNode.getWidth());
		startBlocking();
    	animation.setEndAction(swapToNextRunnable);
		scene.addAnimation(animation);
	}

	
	private void flingToPrev(final float x) {
		Animation animation = new SlideAnimation(x, touchStartX - rootNode.getWidth());
		startBlocking();
    	animation.setEndAction(swapToPrevRunnable);
		scene.addAnimation(animation);
	}

	
    /**
     * The show runnable is passed so that, after loading, LoadTask parks the reel one width to the
     * left.
     */
    private void slidePrev(boolean first) {
    	prevReel.loadAsync(first, WorldManager.getPrev(GameState2.getOffsetX()), showPrevRunnable);
    }

    
    private void slideNext(boolean first) {
    	nextReel.loadAsync(first, WorldManager.getNext(GameState2.getOffsetX()), showNextRunnable);
    }

    
    /**
     * Sliding back to the press point gives dx of zero in dragTo, returning every reel to its home
     * position before reloadRunnable.
     */
    private void snapBack(final float x) {
		Animation animation = new SlideAnimation(x, touchStartX);
		startBlocking();
    	animation.setEndAction(reloadRunnable);
		scene.addAnimation(animation);
	}
    
    
    private void requestPhotoPick() {
    	boolean needsPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M 
    							&& context.getContext().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
    	// On API 23 and up, the storage permission is asked for first; request code 42 comes back
    	// through onPermissionResult, which then opens the picker.
    	if (needsPermission) {
	        ((Imageine) context.getContext()).requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 42);
	        
        } else 
        	startPhotoPicker();
    }
    
	
    /**
     * Request code 19 tags the picker result for the activity. If no app handles ACTION_PICK for
     * images, a long toast is shown instead of letting the exception escape.
     */
    private void startPhotoPicker() {
		Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");

        Activity activity = (Imageine) context.getContext();
        try {
            activity.startActivityForResult(intent, 19);

        } catch (ActivityNotFoundException e) {
            Toast.makeText(context.getContext(), "Unable to find a photo picker! Please install any photo picker such as Google Photos", Toast.LENGTH_LONG).show();
        }
    }

	
	/**
	 * Commits a world as selected with slot 0 and re-parks both neighbours one root width to
	 * either side, faded out. The current reel is faded in only if its load has finished;
	 * otherwise LoadTask.onPostExecute does that later.
	 */
	private void applySelection(int index) {
		GameState2.setOffset(index, 0);
    	deleteButton.setVisible(index >= 10000 && index < 20000);            	
        canGoPrev = WorldManager.getNext(index) >= 0;
        canGoNext = WorldManager.getPrev(index) >= 0;
        
        nextReel.setPosition(reelX + rootNode.getWidth(), reelY);
        prevReel.setPosition(reelX - rootNode.getWidth(), reelY);
        nextReel.fadeOut();
        prevReel.fadeOut();
        if (currentReel.isLoaded())
        	currentReel.fadeIn();
	}

	
    /**
     * The current reel follows the finger by dx from reelX, and the neighbours stay exactly one
     * root width away on each side, so the three move as one strip.
     */
    private void dragTo(final float x) {
        float dx = x - touchStartX;
        float dl = reelX + dx;
        
        int offsetX = GameState2.getOffsetX();
        
        // Finger moving left reveals nextReel. It is faded in only if its load finished for the
        // world WorldManager.getNext reports, so stale content is not shown. prevReel moves along
        // and fades out.
        if (dx < 0) {
        	if (nextReel.isVisible() && !nextReel.isHidden())
        		nextReel.setPosition(dl + rootNode.getWidth(), reelY);

        	else if (canGoPrev) {
            	if (nextReel.isLoaded() && WorldManager.getNext(offsetX) == nextReel.getIndex()) {
	                nextReel.fadeIn();
	            	nextReel.setPosition(dl + rootNode.getWidth(), reelY);
            	}
        	}
        	
        	if (prevReel.isVisible()) {
        		prevReel.setPosition(dl - rootNode.getWidth(), reelY);
        		if (!prevReel.isHidden())
            		prevReel.fadeOut();
        	}
        	
        } else {
        	if (prevReel.isVisible() && !prevReel.isHidden())
        		prevReel.setPosition(dl - rootNode.getWidth(), reelY);

        	else if (canGoNext) {
            	if (prevReel.isLoaded() && WorldManager.getPrev(offsetX) == prevReel.getIndex()) {
		        	prevReel.setPosition(dl - rootNode.getWidth(), reelY);
	                prevReel.fadeIn();
            	}
        	}
        	
        	if (nextReel.isVisible()) {
        		nextReel.setPosition(dl + rootNode.getWidth(), reelY);
        		if (!nextReel.isHidden())
            		nextReel.fadeOut();
        	}
        }
       
        // The current reel is positioned last, after both neighbours, whichever direction was
        // taken.
        currentReel.setPosition(dl, reelY);
    }

    
    /**
     * Runs after a load that placed nextReel at reelX, pushing it one width right into its parked
     * spot.
     */
    private final Runnable showNextRunnable = new Runnable() {
        @Override
        public void run() {
        	nextReel.move(rootNode.getWidth(), 0);
        }
    };

    
	private final Runnable showPrevRunnable = new Runnable() {
	    @Override
	    public void run() {
	    	prevReel.move(-rootNode.getWidth(), 0);
	    }
	};

	
	/**
	 * Rotates left: the old currentReel becomes prevReel and nextReel becomes current. The freed
	 * reel becomes the new nextReel and is reloaded for the world after the new selection.
	 */
	private final Runnable swapToPrevRunnable = new Runnable() {
	    @Override
	    public void run() {
	    	Reel hold = prevReel; 
	        prevReel = currentReel;
	        currentReel = nextReel;
	        nextReel = hold;

	        applySelection(WorldManager.getNext(GameState2.getOffsetX()));
	        slideNext(true);
	    }
	};

	
	/**
	 * Mirror of the left rotation: prevReel becomes current and the freed reel is reloaded as the
	 * new prevReel.
	 */
	private final Runnable swapToNextRunnable = new Runnable() {
	    @Override
	    public void run() {
	    	Reel hold = nextReel;
	        nextReel = currentReel;
	        currentReel = prevReel;
	        prevReel = hold;
	        
	    	applySelection(WorldManager.getPrev(GameState2.getOffsetX()));
	        slidePrev(true);
	    }
	};

	
	/**
	 * Used after snapBack; it keeps the same world but still resets the slot to 0 and re-parks the
	 * neighbours.
	 */
	private final Runnable reloadRunnable = new Runnable() {
	    @Override
	    public void run() {
	    	applySelection(GameState2.getOffsetX());
	    }
	};


    /**
     * One world's page: fifteen framed thumbnails plus a title plate, with load state shared
     * between the UI thread and the loader thread.
     */
    private class Reel extends SceneNode {
    	private PhotoFrames.FrameSet[] slots;

    	private BitmapView titleImage;
    	private TextBitmapView titleText;

    	private AlphaAnimation fadeAnimation;
    	
		/**
		 * Set to -1 while loading and to the world index only after all fifteen slots are filled;
		 * dragTo compares it with WorldManager to reject stale content.
		 */
		private int loadedIndex;
    	private AtomicBoolean loaded;
    	private AtomicBoolean loading;
		/**
		 * True only while a fade-out is running: clearFadeRunnable resets it when either fade
		 * ends.
		 */
		private boolean hidden;
    	
		
		public Reel(Scene renderer) {
			super(renderer);
			
			hidden = false;
			slots = new PhotoFrames.FrameSet[15];
	    	loaded = new AtomicBoolean(false);
	    	loading = new AtomicBoolean(false);
			
			initSlots();
		}
		
		
		/**
		 * Slots are laid out row-major in rows of five: every fifth slot sits under the slot five
		 * before it, and the others sit to the right of their predecessor. Slot 7 is therefore row
		 * 1, column 2.
		 */
		private void initSlots() {
            for (int i = 0; i < 15; i++) {
            	slots[i] = PhotoFrames.createFrameWithOverlay(textureCache, renderer, new BitmapView(renderer));
                if (i != 0) {
                    if (i % 5 == 0) {
                        slots[i].alignTo(0, 0, slots[i - 5], 0, 1);
                        
                    } else {
                        slots[i].alignTo(0, 0, slots[i - 1], 1, 0);
                    }
                }
                addChild(slots[i]);
            }
            
	        fitToChildren();
			setVisible(false);
		}
		
		
	    /**
	     * Shared end action for both fades, so a later fade never sees a finished animation as
	     * still running.
	     */
	    private Runnable clearFadeRunnable = new Runnable() {
	        @Override
	        public void run() {
	            fadeAnimation = null;
	            hidden = false;
	        }
	    };

	    
		private boolean isHidden() {
			return hidden;
		}

		
		/**
		 * Any running fade is removed first, so the new fade starts from the current alpha and two
		 * fades never compete.
		 */
		private void fadeIn() {
	    	if (fadeAnimation != null)
	    		renderer.removeAnimation(fadeAnimation);

	        hidden = false;
	        fadeAnimation = animator.obtainAlpha(this, getAlpha(), 255, 150, Interpolators.getAccelerate());
	        fadeAnimation.setEndAction(clearFadeRunnable);
	        fadeAnimation.setHideOnEnd(true);
	        renderer.addAnimation(fadeAnimation);
	    }

	    
	    /**
	     * fillAfter is turned off for the fade-out.
	     */
	    private void fadeOut() {
	    	if (fadeAnimation != null)
	    		renderer.removeAnimation(fadeAnimation);

	        hidden = true;
	        fadeAnimation = animator.obtainAlpha(this, getAlpha(), 0, 150, Interpolators.getAccelerate());
	        fadeAnimation.setEndAction(clearFadeRunnable);
	        fadeAnimation.setFillAfter(false);
	        renderer.addAnimation(fadeAnimation);
	    }

	    
	    public PhotoFrames.FrameSet[] getSlots() {
	    	return slots;
	    }
	    
	    
		public boolean isLoaded() {
			return loaded.get();
	    }

	    
	    /**
	     * Raising loading makes a loadPhoto running on the executor stop at its next slot check,
	     * so it does not keep writing into recycled slots.
	     */
	    public void recycleSlots() {
	    	loading.set(true);
	    	
	        for (int i = 0; i < 15; i++) {
	        	if (slots[i] != null)
	        		slots[i].recycleImage();
	        }
	    }

	    
	    public void clearLoading() {
	    	loading.set(false);
	    }
	    
	    
		/**
		 * The first slot containing the point wins, and the hit is stored in the outer pressedSlot
		 * and pressedIndex. A miss leaves them unchanged, and onTouch does not use the return
		 * value.
		 */
		public boolean hitSlot(float x, float y) {
	        for (int i = 0; i < 15; i++) {
	            if (slots[i].containsPoint(x, y)) {
	            	pressedSlot = slots[i];
	            	pressedIndex = i;
	                return true;
	            }
	        }
	        return false;
	    }
	    
	    
		public int getIndex() {
			return loadedIndex;
	    }
	    
	    
		/**
		 * The text view and plate are created once and reused. The plate width is the text width
		 * plus 1.5 times the text size; e.g. 200 px of text at size 40 gives a 260 px plate,
		 * headerHeight tall.
		 */
		public void setTitle(String title) {
	    	if (titleText == null) {
	   			titleText = new TextBitmapView(renderer, headerTextSize, title, 0xFF000000);

	   		} else 
	   			titleText.setText(title);
	    	
	    	if (titleImage == null) {
	    		titleImage = new BitmapView(renderer, bitmapLoader.createNinePatch(R.drawable.title_white, 
	    				(int) (titleText.getWidth() + headerTextSize * 1.5f), 
	    				headerHeight));

	    		addChild(titleImage);
		   		titleImage.addChild(titleText);

		   	} else
		   		titleImage.setBitmap(bitmapLoader.createNinePatch(R.drawable.title_white, 
	    				(int) (titleText.getWidth() + headerTextSize * 1.5f), 
	    				headerHeight));
		   	
	   		// The plate is aligned centred against the reel's top edge by the fractions shown,
	   		// then shifted by minus one margin vertically; the text is centred on the plate.
	   		titleImage.alignTo(0.5f, 1, this, 0.5f, 0);
	   		titleImage.move(0, -context.getMargin());
	   		
	   		titleText.alignTo(0.5f, 0.5f, titleImage, 0.5f, 0.5f);
	    }
	    
	    
	    /**
	     * Runs on the executor thread for neighbours and on the UI thread in onStart. It returns
	     * false, leaving loaded unset, if recycleSlots interrupts it.
	     */
	    public boolean loadPhoto(int index) {
			setVisible(false);

			loadedIndex = -1;
	    	for (int i = 0; i < 15; i++) {
	        	// Checked before each slot, so an interruption leaves the earlier slots filled and
	        	// loadedIndex at -1.
	        	if (loading.get()) {
	        		return false;
	        	}

        		Bitmap picture = WorldManager.getWorldPreview(context, bitmapLoader, index, i, thumbSize);
            	// Locked slots get the gold premium frame edges, and unlocked ones the default
            	// frame.
            	if (WorldManager.isLocked(index, i)) {
		            slots[i].loadEdges(textureCache, PhotoFrames.premiumFrameIds);

            	} else {
		            slots[i].loadEdges(textureCache, PhotoFrames.frameIds);
            	}

	        	// The previous bitmap is recycled only after the slot holds the new one.
	        	Bitmap old = slots[i].getImage();
	            slots[i].setImage(picture);
	            if (old != null)
	            	old.recycle();
	        }

	        setTitle(WorldManager.getWorldTitle(renderer, index));
	        loadedIndex = index;
	        loaded.set(true);
	        
	        return true;
	    }

	    
	    /**
	     * A load starts only if the reel had finished a previous load, which is cleared here, or
	     * the caller forces it with start. A negative index means no world on that side, and
	     * nothing is queued.
	     */
	    public void loadAsync(boolean start, int index, Runnable callback) {
        	if (loaded.getAndSet(false) || start) {
        		if (index >= 0) {
    	        	loading.set(true);
	        		// executeOnExecutor runs onPreExecute on the calling thread before queuing, so
	        		// the loading flag set just above is cleared again at once.
	        		new LoadTask(this, callback, index).executeOnExecutor(loadExecutor);
		        }
        	}
	    }
	}

	
	private class SlideAnimation extends Animation {
		private final float startX, distance;

		public SlideAnimation(float from, float to) {
			// Duration scales with the distance left: 300 ms per root width, with a minimum of 16
			// ms. Releasing 500 px short of the target on a 1000 px root gives 150 ms.
			super(null, Math.max(16, (long) ((Math.abs(from - to) / rootNode.getWidth()) * 300)), Interpolators.getDecelerate());

			this.startX = from;
			this.distance = to - from;
		}

		
		@Override
		protected void applyProgress(float fraction) {
            // Each frame reuses dragTo, so animated slides keep the same neighbour placement and
            // fade rules as finger drags.
            dragTo(startX + distance * fraction);
		}
		
		
		@Override
		public void runEndAction() {
			// The block is released only after the end action has run, so touches stay ignored
			// until the reels have been rotated.
			super.runEndAction();
			stopBlocking();
		}
	}
	
	
	/**
	 * Loads one Reel off the UI thread, then places it on the UI thread according to the role it
	 * holds when the load finishes.
	 */
	private class LoadTask extends AsyncTask<Void, Void, Boolean> {
    	private final Reel reel;
    	private final Runnable onDone;
    	private final int position;
    	
    	public LoadTask(Reel reel, Runnable onDone, int position) {
    		this.reel = reel;
    		this.onDone = onDone;
    		this.position = position;
    	}
    	
    	
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				return reel.loadPhoto(position);
				
			} catch (IllegalArgumentException e) {
				// An IllegalArgumentException thrown during loading is reported as a failed load,
				// so onPostExecute does nothing.
				return false;
			}
		}
		
		
		@Override
		protected void onPreExecute() {
			// Clears any stale interrupt flag from an earlier recycleSlots so this load's slot
			// loop can run.
			reel.clearLoading();
		}
		
		
	    @Override
	    protected void onPostExecute(Boolean loaded) {
	    	if (loaded) {
	    		
	    		// The reel is compared with currentReel at completion time, since a swap may have
	    		// turned a neighbour into the current reel meanwhile. The current reel is shown in
	    		// place and the selection reapplied; otherwise onDone parks it to its side.
	    		if (currentReel == reel) {
	    			currentReel.setPosition(reelX, reelY);
	    			currentReel.fadeIn();
	    			applySelection(GameState2.getOffsetX());
	    			
	    		} else {
	                reel.setPosition(reelX, reelY);
	                onDone.run();
	    		}
	    	}
	    }
    };
}
