/*
 * A jigsaw puzzle screen that cuts a level photo into a gridSize by gridSize grid of pieces with
 * interlocking edge masks and scatters them beside a framed board. The player drags pieces, taps
 * to turn them when rotations is on, and snaps or groups them. onStart builds sizes, bitmaps,
 * frame, rails and pieces, then either scatters new pieces or rebuilds a saved game. onTouch
 * drives selection, dragging, tap rotation and the rail buttons. releasePiece settles a dropped
 * piece into its slot, joins a neighbour through joinPieces and snapNeighbours, or returns it to
 * the loose layer. Pieces move between three layers: shownPieces for placed pieces, stackedPieces
 * for loose ones, and dragLayer for the held one. The puzzle counts as complete once stackedPieces
 * is empty.
 */
package se.rx.imageine.jigsaw;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;

import se.rx.render.Interpolators;
import se.rx.gl.animation.Animation;
import se.rx.gl.animation.RotateAnimation;
import se.rx.gl.input.BitmapView;
import se.rx.gl.input.SceneNode;
import se.rx.imageine.ImageEditorScreen;
import se.rx.imageine.ResultScreen;
import se.rx.imageine.frame.FrameSpec;
import se.rx.imageine.frame.GameState;
import se.rx.imageine.frame.GameState2;
import se.rx.imageine.frame.LevelData;
import se.rx.imageine.frame.WorldManager;
import se.rx.imageine.graphics.BitmapUtil;
import se.rx.imageine.io.SaveGameManager;
import se.rx.imageine.jigsaw2.BorderedPiece;
import se.rx.imageine.jigsaw2.GlassPreview;
import se.rx.imageine.jigsaw2.RotatableSprite;
import se.rx.imageine.premium.R;

/**
 * Relies on inherited members such as scene, bitmapStore, animator, clock, context, rootNode,
 * resourceInfo and margin. Touch input is ignored until introRunnable sets started at the end of
 * the fade-in begun by onExit.
 */
public class JigsawView extends GameScreen {
	
	/**
	 * Seeded from the constructor's seed, so edge shapes, initial stacking, scatter spots and
	 * starting rotations drawn in onStart repeat for the same seed and screen size.
	 */
	private Random random;
	/**
	 * gridSize is the number of pieces per side. world and level are the world and level
	 * numbers and are only used to load the photo.
	 */
	private final int gridSize, world, level; 
	/**
	 * Indexed [row][col]. createPieces fills every cell, and all later lookups of grid neighbours
	 * go through this array.
	 */
	private BorderedPiece[][] pieces;
	private Paint paint;
	/**
	 * paint, srcRect and dstRect are only needed while createPieceBitmap runs inside onStart.
	 * onStart sets them to null after createPieces, so piece bitmaps cannot be rebuilt later
	 * without recreating them.
	 */
	private Rect srcRect, dstRect;
	/**
	 * Layer holding placed pieces and groups. It is added to rootNode before stackedPieces and
	 * dragLayer, so it draws beneath both.
	 */
	private SceneNode shownPieces;
	/**
	 * Layer holding loose pieces and loose groups. The puzzle is complete when this layer has no
	 * children left.
	 */
	private SceneNode stackedPieces;
	/**
	 * Holds at most the one piece or group being held. releasePiece removes its first child, and
	 * that is the held node.
	 */
	private SceneNode dragLayer;
	/**
	 * dragLayer's position at touch-down. Each move sets the layer to this origin plus the
	 * finger's offset from touchDownX and touchDownY.
	 */
	private float dragStartX;
	private float dragStartY;
	/**
	 * Increasing stacking counter. A higher zOrder wins in pieceAt, and saves are written in
	 * zOrder order.
	 */
	private long zCounter;
	/**
	 * tabSize is the grid step between neighbouring cells, and pieceSize is twice that, so a piece
	 * bitmap covers its cell plus a tab margin on each side.
	 */
	private int pieceSize, tabSize;
	/**
	 * Largest offset, in pixels on each axis, at which a dropped piece still snaps to its slot or
	 * to a neighbour.
	 */
	private float snapTolerance;
	/**
	 * The selected piece's board slot widened by snapTolerance on every side. It is set on
	 * touch-down and tested when the piece is released.
	 */
	private final RectF pieceBounds = new RectF();
	private BorderedPiece selectedPiece;
	/**
	 * Candidate centre points built by scatterPieces. Each loose piece being moved consumes one
	 * spot in shuffled order.
	 */
	private ArrayList<Point> spots;
	/**
	 * Set once a drag has really begun. Later move events then keep dragging without rechecking
	 * time or slop.
	 */
	private boolean moved;
	private long touchDownTime;
	private float touchDownX;
	private float touchDownY;
	/**
	 * tabSize times gridSize, the side length of the photo area inside the frame.
	 */
	private int boardSize;
	/**
	 * Side of the square frame. It starts as the root height and is recomputed when the board has
	 * to be sized by the screen width.
	 */
	private int frameSize;
	private BitmapView leftFrame;
	private BitmapView rightFrame;
	private BitmapView topFrame;
	private BitmapView bottomFrame;
	private SceneNode frameGroup;
	/**
	 * Full photo placed exactly over the board and hidden by default. Its position is also the
	 * origin for every slot position.
	 */
	private BitmapView sourcePhoto;
	/**
	 * Framed thumbnail of the photo shown at the top of the right side column. Its bounds decide
	 * which pieces a partial scatter moves.
	 */
	private BitmapView miniPreview;

	/**
	 * Half of tabSize, the margin by which a piece bitmap sticks out past its cell. For example,
	 * tabSize 40 gives tabOffset 20, pieceSize 80 and a slot x of photo x + col*40 - 20.
	 */
	private int tabOffset;
	
	private SceneNode leftRail, rightRail, progressBar;
	private GlassPreview spreadButton;
	private GlassPreview previewButton;
	private GlassPreview showAllButton;

	/**
	 * True while interior pieces are hidden. Each show-all press sets interior visibility to this
	 * value and then flips it.
	 */
	boolean showBorders;
	private int buttonSize;
	/**
	 * Border pieces not yet placed, starting at 4n-4 (16 for a 5x5 grid, with corners counted
	 * once). It is zero when border pieces start pre-placed.
	 */
	private int piecesLeft;
	/**
	 * Cleared when the board config sets flagBit2; the preview button is then neither created nor
	 * handled.
	 */
	private boolean previewEnabled= true;

	private final boolean rotations; 
	
	/**
	 * Run by fadeInThen when the screen has faded in. It starts the timer and enables touch
	 * handling.
	 */
	private Runnable introRunnable= new Runnable() {			
		@Override
		public void run() {
			controlPanel.startTimer();
			started= true;
		}
	};
	private ResultScreen controlPanel;
	/**
	 * started allows input, completed is set on success, and finished is set by the failure
	 * callback given to ResultScreen. onDestroy saves only while started is true and both of the
	 * others are false.
	 */
	private boolean started;
	private boolean completed;
	private boolean finished;
	private final int touchSlop;
	/**
	 * Board settings from LevelData. It may be null, and every use checks for that first.
	 */
	private final FrameSpec config;
	
	private boolean loadSaved;

	/**
	 * Runnable for selected piece when rotating to refresh piece bounds and edges 
	 * in a group.
	 */
	private Runnable refreshRunnable= new Runnable() {
		@Override
		public void run() {
			if(selectedPiece != null) {
				if(selectedPiece.rotatableSprite == null) {
					selectedPiece.redrawRotated();
				} else {
					// A grouped piece redraws every member, because all members turn together with
					// the group.
					ArrayList<SceneNode> groupPieces= selectedPiece.rotatableSprite.getChildren();
					int n= groupPieces.size();
					for(int i= 0; i < n; i++) {
						((BorderedPiece) groupPieces.get(i)).redrawRotated();
					}
				}
			}
		}
	};
	
	/**
	 * Button whose press animation started on touch-down. Its action runs on the following up or
	 * cancel event, and then it is cleared.
	 */
	private GlassPreview pressedButton;
	
	/**
	 * End action of the tap-rotation animation. It reapplies the new rotation, releases the piece
	 * without counting a move, and ends the input block started before the animation.
	 */
	private Runnable moveDoneRunnable= new Runnable() {
		@Override
		public void run() {
			if(selectedPiece != null) {
				if(selectedPiece.rotatableSprite != null) {
					placeGroup(selectedPiece.rotatableSprite, false);
				} else {
					placePiece(selectedPiece, false);
				}
				
				// The false argument keeps releasePiece from calling onMoveTaken for a rotation.
				releasePiece(false);
				stopBlocking();
			}
		}
	};

	private Runnable scatterRunnable;

	/**
	 * Cycles the preview through three states: small thumbnail, then full photo over the board,
	 * then off, then back to the thumbnail. The preview button icon changes to match each state.
	 */
	private Runnable switchPreviewRunnable= new Runnable() {
		@Override
		public void run() {
			if(miniPreview.isVisible()) {
				miniPreview.setVisible(false);
				sourcePhoto.setVisible(true);
				previewButton.setPreviewBitmap(bitmapStore.get(R.id.JIGSAW_PREVIEW_BUTTON));
			} else if(sourcePhoto.isVisible()) {
				sourcePhoto.setVisible(false);
				previewButton.setPreviewBitmap(bitmapStore.get(R.id.JIGSAW_PREVIEW_OFF_BUTTON));
			} else {
				miniPreview.setVisible(true);
				previewButton.setPreviewBitmap(bitmapStore.get(R.id.JIGSAW_PREVIEW_SMALL_BUTTON));
				// Turning the thumbnail on moves any loose pieces lying under it to fresh spots.
				scatterPieces(true);
			}
				
		}
	};
	
	private Runnable switchBordersRunnable= new Runnable() {
		@Override
		public void run() {
			// Indices run from 1 to gridSize-2, so only interior pieces are shown or hidden and
			// the border ring stays visible.
			for(int i= 1; i < gridSize-1; i++) {
				for (int j = 1; j < gridSize - 1; j++) {
					pieces[i][j].setVisible(showBorders);
				}
			}
			showBorders= !showBorders;
		}
	};
	
	/**
	 * Records the game parameters in the shared saved-game state before anything is built; setGame
	 * gets 0 when resuming and -1 otherwise. Drawing, bitmaps and pieces wait for onStart, where
	 * the screen size is known.
	 */
	public JigsawView(ImageEditorScreen context, long seed, int boardSize,
			            int world, int level, boolean rotations,
			            boolean loadSaved) {
		super(context);
		
		scatterRunnable= new Runnable() {
			@Override
			public void run() {
				scatterPieces(false);
			}
		};
		
		GameState state= GameState2.getSavedGame();
		
		state.difficulty= GameState2.getLevelProgress();
		state.boardSize= boardSize;
		state.level= level;
		state.world= world;
		state.extra= rotations ? 1 : 0;
		state.seed= seed;
		state.mode= GameState2.getLimitType();
		state.setGame(loadSaved ? 0 : -1);
		
		// May return null. Every config flag read later is guarded by a null check and defaults to
		// off.
		config= LevelData.createCurrentBoard();

		this.world= world;
		this.level= level;
		gridSize= boardSize;
		
		random= new Random(seed);
		// border pieces of the board
		piecesLeft= gridSize*4-4;
		completed= false;
		this.rotations= rotations;
		// Platform distance a finger may wander before the motion counts as a drag rather than a
		// tap.
		touchSlop= ViewConfiguration.get(context.getContext()).getScaledTouchSlop();
		this.loadSaved= loadSaved; 
	}
	
	/**
	 * Builds every piece row by row, left to right. Each piece's left and top edges are derived
	 * from neighbours already built, so every shared edge interlocks, and the outer ring is always
	 * flat. It requires onStart to have set the sizes, the mask bitmaps, SOURCE_PHOTO, sourcePhoto
	 * and both piece layers.
	 */
	private void createPieces() {
		int n= gridSize;
		
		pieces= new BorderedPiece[n][n];
		
		moved= false;
		
		// With this mode every interior edge uses one of two styles, one for horizontal joins and
		// one for vertical joins, chosen once. Top and left take the opposite of bottom and right,
		// so the uniform grid still interlocks.
		boolean shouldCreateCorners= (config != null && config.mode0Bit12);

		int bottomStyle= 0;
		int rightStyle= 0;
		int topStyle= 0;
		int leftStyle= 0;
		
		if(shouldCreateCorners) {
			bottomStyle= random.nextInt(2);
			rightStyle= random.nextInt(2);
			
			topStyle= oppositeEdge(bottomStyle);
			leftStyle= oppositeEdge(rightStyle);	
		}
		
		// disableAllTabs marks every border piece as already placed and sets piecesLeft to zero.
		// disableHighlightTabs marks every interior piece as placed instead.
		boolean disableHighlightTabs= (config != null && config.mode0Bit11);
		boolean disableAllTabs= (config != null && config.mode0Bit10);
		int[] piece;
		boolean highlightPiece;
		
		piecesLeft= disableAllTabs ? 0 : piecesLeft;
		
		ArrayList<BorderedPiece> pieceList= new ArrayList<BorderedPiece>(n*n);
		
		for(int row= 0; row < n; row++) {

			// Edge slots are 0 left, 1 bottom, 2 right and 3 top. Each slot is rewritten for every
			// piece before use, so one array per row is enough.
			piece= new int[4];
			
			for(int col= 0; col < n; col++) {
				
				highlightPiece= false;
				
				// determine edge shapes of this piece
				// 0= hole, 1= bulge, 2= flat
				if(row == 0) {
					piece[3]= 2;
					highlightPiece= true;
				} else {
					if(shouldCreateCorners) {
						piece[3]= topStyle;
					} else {
						// The piece above was built in the previous row. If its bottom is a bulge
						// (1), this top becomes a hole (0).
						piece[3]= oppositeEdge(pieces[row-1][col].bottomEdge);
					}
				}
				
				if(col == 0) {
					piece[0]= 2;
					highlightPiece= true;
				} else {
					if(shouldCreateCorners) {
						piece[0]= leftStyle;
					} else {
						piece[0]= oppositeEdge(pieces[row][col-1].rightEdge);	
					}
				}
				
				if(col == n-1) {
					piece[2]= 2;
					highlightPiece= true;
				} else {
					if(shouldCreateCorners) {
						piece[2]= rightStyle;
					} else {
						// Right and bottom edges are drawn at random as hole or bulge. The next
						// piece in the row or column derives its matching edge from them.
						piece[2]= random.nextInt(2);
					}
				}
				
				if(row == n-1) {
					piece[1]= 2;
					highlightPiece= true;
				} else {
					if(shouldCreateCorners) {
						piece[1]= bottomStyle;
					} else {
						piece[1]= random.nextInt(2);
					}
				}
				
				// Arguments are column, row, then left, top, right and bottom shapes, in the order
				// createPieceBitmap expects.
				Bitmap ownBitmap= createPieceBitmap(col, row, piece[0], piece[3], piece[2], piece[1]);
				
				pieces[row][col]= new BorderedPiece(
									         scene, bitmapStore, ownBitmap, col, row,
									         piece[0], piece[3], piece[2], piece[1], 
									         highlightPiece, rotations);
				
				if(disableAllTabs) {
					if(highlightPiece) {
						pieces[row][col].placed= true;
					}
				}
				
				if(disableHighlightTabs) {
					if(!highlightPiece) {
						pieces[row][col].placed= true;
					}
				}
				
				// Pieces are positioned in a chain. The first aligns to the photo's corner, and
				// each later piece aligns to its left or upper neighbour. A quarter of pieceSize
				// equals tabOffset and half equals tabSize, the grid step. Pre-placed pieces keep
				// this assembled position; scatterPieces moves the rest.
				if(col == 0) {
					if(row == 0) {
						pieces[row][col].alignTo(0.25f, 0.25f,
							   sourcePhoto, 0, 0);
					} else {
						pieces[row][col].alignTo(0,  0.5f,
								           pieces[row-1][col], 0, 1f);
					}
				} else {
					pieces[row][col].alignTo(0.5f, 0f,
							                  pieces[row][col-1], 1f, 0f);
				}
				
				pieceList.add(pieces[row][col]);
			}
		}
		
		// The shuffle makes the initial stacking order random. zOrder is assigned in shuffled
		// order, and pre-placed pieces go straight to shownPieces.
		Collections.shuffle(pieceList, random);

		for(int i= 0; i < pieceList.size(); i++) {
			BorderedPiece tile= pieceList.get(i);
			tile.zOrder= zCounter++;
			
			if(tile.placed) {
				shownPieces.addChild(tile);
			} else {
				stackedPieces.addChild(tile);				
			}
		}
	}
	
	/**
	 * Slide the control rails and the progress bar off screen.
	 */
	private void slidePanelsAway() {
		// All three panels start on the same tick, slightly after now, and are not held at their
		// end positions.
		long startTime= scene.getTicker().getTime() + 16;
		// The rails drop below the bottom of the scene, and the progress bar rises above the top.
		Animation anim= animator.obtainTranslate(leftRail, leftRail.getX(), leftRail.getY(), leftRail.getX(), scene.getHeight()+1, 400, Interpolators.getAccelerate());
		anim.setStartTime(startTime);
		anim.setFillAfter(false);
		scene.addAnimation(anim);
		anim= animator.obtainTranslate(rightRail, rightRail.getX(), rightRail.getY(), rightRail.getX(), scene.getHeight()+1, 400, Interpolators.getAccelerate());
		anim.setStartTime(startTime);
		anim.setFillAfter(false);						
		scene.addAnimation(anim);
		anim= animator.obtainTranslate(progressBar, progressBar.getX(), progressBar.getY(), progressBar.getX(), -progressBar.getHeight()-1, 400, Interpolators.getAccelerate());
		anim.setStartTime(startTime);
		anim.setFillAfter(false);						
		scene.addAnimation(anim);
	}
	
	/**
	 * Rebuilds a saved board over the freshly scattered pieces. It returns false and leaves the
	 * scatter in place when loadSave rejects slot 0 for the stored checksum. Fields are read in
	 * exactly the order onDestroy writes them: piecesLeft, then for each piece row, column, placed
	 * flag, x, y, zOrder, group index, and rotation only when rotations is on.
	 */
	public boolean restoreState() {
		SaveGameManager saveGame= new SaveGameManager(context);
		
		long checksum= GameState2.getSavedGame().checksum;

		if(!saveGame.loadSave(0, checksum)) {
			return false;
		}
		
		ArrayList<RotatableSprite> groupList= new ArrayList<RotatableSprite>();
		
		piecesLeft= saveGame.readInt();
		
		// One record is read for each piece on the board. Records arrive in ascending zOrder, so
		// re-adding each piece to the end of its layer rebuilds the draw order. The counter goes
		// on from the highest zOrder read, so a piece touched next lies above them all.
		for(int count= gridSize*gridSize; count > 0; count--) {
			int row= saveGame.readInt();
			int col= saveGame.readInt();
			
			BorderedPiece piece= pieces[row][col];
			
			piece.placed= saveGame.readFlag();
			piece.setPosition(saveGame.readFloat() , saveGame.readFloat());
			piece.zOrder= saveGame.readLong();
			zCounter= Math.max(zCounter, piece.zOrder);
			
			// group index
			int groupIndex= saveGame.readInt();
			
			if(rotations) {
				piece.rotationDegrees= saveGame.readInt();
				
				// A grouped piece's own rotation is zeroed here. The group's rotation is applied
				// once all its members have been read.
				if(groupIndex == -1) {
					piece.setRotation(piece.rotationDegrees);
					placePiece(piece, true);
				} else {
					piece.setRotation(0);
				}
			}
			
			if(groupIndex != -1) {
				stackedPieces.removeChild(piece);
				RotatableSprite group;
				
				// onDestroy numbers groups by first appearance in the same record order, so an
				// index seen for the first time always equals the current list size.
				if(groupList.size() <= groupIndex) {
					group= new RotatableSprite(scene);
					// A new group takes the rotation of its first member read, and its layer is
					// chosen from that member's placed flag.
					group.rotation= piece.rotationDegrees;
					groupList.add(group);
					
					if(!piece.placed) {
						stackedPieces.addChild(group);
					} else {
						shownPieces.addChild(group);
					}
				} else {
					group= groupList.get(groupIndex);
				}
				
				group.addChild(piece);
				piece.rotatableSprite= group;
			} else {
				// Removing and re-adding a piece moves it to the end of its layer, which restores
				// the saved stacking order.
				if(piece.placed) {
					stackedPieces.removeChild(piece);
					shownPieces.addChild(piece);
				} else {
					stackedPieces.removeChild(piece);
					stackedPieces.addChild(piece);
				}
			}
		}

		// Groups are sized only after all members are in, and only then rotated and laid out about
		// their centre.
		for(RotatableSprite group : groupList) {
			group.fitToChildren();
			if(rotations) {
				placeGroup(group, true);
				group.setRotation(group.rotation);
			}
		}

		saveGame.clearLoaded();
		
		return true;
	}
	
	/** 
	 * {@inheritDoc}
	 */
	@Override
	public void onStop() {
		// Frees bitmaps the store no longer needs while the screen is stopped.
		bitmapStore.evictUnused();
	}

	/**
	 * Save the current game state so it can be restored later.
	 */
	@Override
	public void onDestroy() {
		int n= gridSize;
		
		if(started && !finished && !completed) {
			controlPanel.saveState();
			
			SaveGameManager saveGame= new SaveGameManager(context);
			
			saveGame.startSave(0);
			
			// Gives each group an index in order of first appearance in the sorted records,
			// matching how restoreState rebuilds groups.
			ArrayList<RotatableSprite> groupList= new ArrayList<RotatableSprite>();
			 
			ArrayList<BorderedPiece> byZOrder= new ArrayList<BorderedPiece>(n*n);
			
			saveGame.writeInt(piecesLeft);
			
			for(int row= 0; row < n; row++) {
				for(int col= 0; col < n; col++) {
					byZOrder.add(pieces[row][col]);
				}
			}
			
			// Ascending zOrder makes restoreState re-add pieces bottom first, which reproduces the
			// stacking order.
			Collections.sort(byZOrder, new Comparator<BorderedPiece>() {
				@Override
				public int compare(BorderedPiece piece1,
						           BorderedPiece piece2) {
					return Long.valueOf(piece1.zOrder).compareTo(piece2.zOrder);
				}
			});
			
			for(BorderedPiece piece: byZOrder) {
			
				saveGame.writeInt(piece.tileRow);
				saveGame.writeInt(piece.tileColumn);

				saveGame.writeFlag(piece.placed);
				saveGame.writeFloat(piece.getX());
				saveGame.writeFloat(piece.getY());
				saveGame.writeLong(piece.zOrder);
				
				if(piece.rotatableSprite == null) {
					// write a sentinel
					saveGame.writeInt(-1); 
				} else {
					// After the add, indexOf returns the new last index, which is size-1.
					int groupIndex= groupList.indexOf(piece.rotatableSprite);
					if(groupIndex == -1) {
						groupList.add(piece.rotatableSprite);
						groupIndex= groupList.indexOf(piece.rotatableSprite);
					}
					saveGame.writeInt(groupIndex);
				}
				
				// Rotation is written only in rotation mode, and restoreState reads it only then.
				if(rotations) {
					saveGame.writeInt(piece.rotationDegrees);
				}
					
			}
			
			saveGame.finishSave();
		}
	}

	@Override
	public Bitmap getPreview() {
		int boardSize= (int)frameGroup.getWidth();
		float x= frameGroup.getX();
		float y= frameGroup.getY();
		
		Bitmap b= Bitmap.createBitmap(boardSize, boardSize, Bitmap.Config.ARGB_8888);  
		Canvas c= new Canvas(b);
		
		drawSprite(leftFrame,   x, y, c);
		drawSprite(topFrame,    x, y, c);
		drawSprite(rightFrame,  x, y, c);
		drawSprite(bottomFrame, x, y, c);
		drawSprite(sourcePhoto, x, y, c);

		for(int col= 0; col < gridSize; col++) {
			for(int row= 0; row < gridSize; row++) {
				drawSprite(pieces[row][col].getContent(), x, y, c);
			}
		}
		
		return b;
	}


	@Override
	public boolean isPreviewReady() {
		return true;
	}

	
	@Override
	public void onExit(boolean animate) {
		scene.addElement(rootNode);
		fadeInThen(rootNode, clock.getTime(), introRunnable);
	}

	@Override
	protected void onStorageReady(int permission) {
		controlPanel.handleAction(permission);
	}

	/**
	 *  {@inheritDoc}
	 */
	@Override
	public void onStart() {
		// create basic layout
		rootNode= new SceneNode(scene, context.getCropRect(3));
		rootNode.setVisible(false);
		
		frameSize= (int)rootNode.getHeight();
		
		// The board takes 1000/1100 of the frame height. With frameSize 1100 and gridSize 5 this
		// gives 100, so tabOffset is 100, tabSize 200, pieceSize 400 and boardSize 1000.
		tabSize= (frameSize*1000/1100)/gridSize/2;
		
		tabOffset= tabSize;
		
		tabSize*= 2;
		
		pieceSize= tabSize*2;
		
		boardSize= tabSize*gridSize;
		
		// Falls back to sizing by width when the board plus room for two pieces is wider than the
		// root. Width 1200 and gridSize 5 give 1200/9/2=66, so tabSize is 132, pieceSize 264,
		// boardSize 660 and frameSize 726.
		if(boardSize+pieceSize*2 > rootNode.getWidth()) {
			tabSize= (int)rootNode.getWidth()/(gridSize+4)/2;
			tabOffset= tabSize;
			tabSize*= 2;
			pieceSize= tabSize*2;
			boardSize= tabSize*gridSize;
			frameSize= boardSize*275/250;
		}
		
		
		// snapping tolerance
		if(GameState2.isLargeScreen()) {
			snapTolerance= pieceSize*0.40f;
		} else {
			snapTolerance= pieceSize*0.20f;
		}
		
		paint= new Paint(Paint.ANTI_ALIAS_FLAG);
		// SRC_IN keeps the photo only where the mask strips already drew opaque pixels, which cuts
		// the piece to its tab shape.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		srcRect= new Rect();
		dstRect= new Rect(0, 0, pieceSize, pieceSize);
		
		// The frame is drawn once at full size and sliced into four strips; the whole frame is
		// then removed from the store.
		bitmapStore.putNinePatch(R.id.PHOTO_FRAME, R.drawable.frame, frameSize, frameSize);
		
		// An odd remainder goes to the right and bottom strips. A difference of 101 gives 50 on
		// the left and top, and 51 on the right and bottom.
		int leftFrameWidth= (frameSize-boardSize)/2;
		int topFrameHeight= leftFrameWidth;
		int rightFrameWidth= frameSize-boardSize-leftFrameWidth;
		int bottomFrameHeight= rightFrameWidth;
		
		// Width of one side column. The thumbnail is a square of this size made from the whole
		// frame scaled down.
		int miniPreviewOffsetX= ((int)rootNode.getWidth() - frameSize)/2;
		int miniPreviewOffsetY= miniPreviewOffsetX;
		
		Bitmap frame= bitmapStore.get(R.id.PHOTO_FRAME);

		bitmapStore.putScaled(R.id.JIGSAW_MINI_PREVIEW, frame, null,
				            miniPreviewOffsetX, miniPreviewOffsetY);
		

		bitmapStore.putScaled(R.id.PHOTO_FRAME_LEFT, frame,
				                    new Rect(0, 0,
				                    		 leftFrameWidth, frameSize),
									leftFrameWidth, frameSize);
		bitmapStore.putScaled(R.id.PHOTO_FRAME_RIGHT, frame,
				                    new Rect(frameSize-rightFrameWidth, 0,
				                    		 frameSize, frameSize),
									rightFrameWidth, frameSize);
		bitmapStore.putScaled(R.id.PHOTO_FRAME_TOP, frame,
                        new Rect(leftFrameWidth, 0,
                        		 frameSize-rightFrameWidth,
                        		 topFrameHeight),
                        	     boardSize,
                        	     topFrameHeight);
		bitmapStore.putScaled(R.id.PHOTO_FRAME_BOTTOM, frame,
                   new Rect(leftFrameWidth, frameSize-bottomFrameHeight,
                   		 frameSize-rightFrameWidth,
                   		 frameSize),
                   			 boardSize,
                   			 bottomFrameHeight);

		bitmapStore.remove(R.id.PHOTO_FRAME);
		
		// The photo is loaded at boardSize. A sepia or black-and-white copy replaces it when the
		// config asks, and the original bitmap is recycled.
		Bitmap backgroundBitmap= WorldManager.getWorldPreview(context, resourceInfo, world, level, boardSize);
		
		if(config != null) {
			Bitmap backgroundBitmap2;
			
			if(config.flagBit0) {
				backgroundBitmap2= BitmapUtil.toSepia(backgroundBitmap);
				backgroundBitmap.recycle();
			} else {
				if(config.flagBit1) {
					backgroundBitmap2= BitmapUtil.toBlackAndWhite(backgroundBitmap, boardSize, boardSize, true);
					backgroundBitmap.recycle();
				} else {
					backgroundBitmap2= backgroundBitmap;
				}
			}
			
			backgroundBitmap= backgroundBitmap2;
			
			previewEnabled= !config.flagBit2;
		}
			
		bitmapStore.put(R.id.SOURCE_PHOTO, backgroundBitmap);
		
		Canvas c= new Canvas(bitmapStore.get(R.id.JIGSAW_MINI_PREVIEW));
		
		// The photo is drawn inside the thumbnail's border using the same proportions as the big
		// frame. A side of 200 and a frame of 1000 give a scale of 0.2, so a 50 pixel border
		// becomes a 10 pixel inset.
		float miniPreviewScale= (float)miniPreviewOffsetX/(float)frameSize;
		
		c.drawBitmap(bitmapStore.get(R.id.SOURCE_PHOTO), null, new RectF((float)leftFrameWidth*miniPreviewScale,
																  (float)leftFrameWidth*miniPreviewScale,
																  (float)(leftFrameWidth+boardSize)*miniPreviewScale,
																  (float)(leftFrameWidth+boardSize)*miniPreviewScale), null);
		
		// buttons
		
		buttonSize= Math.min((((int)rootNode.getWidth()-frameSize)/4)-margin, (int)rootNode.getHeight()/8);
		
		int innerButtonSize= (int)(buttonSize*0.49f);
		
		bitmapStore.putNinePatch(R.id.JIGSAW_BUTTON_SHOW_BORDERS_ONLY, R.drawable.button_push_show_borders, innerButtonSize, innerButtonSize);
		bitmapStore.putNinePatch(R.id.JIGSAW_BUTTON_SHOW_ALL, R.drawable.button_push_show_all, innerButtonSize, innerButtonSize);
		bitmapStore.putNinePatch(R.id.JIGSAW_BUTTON_SPREAD, R.drawable.button_push_scatter, innerButtonSize, innerButtonSize);
		bitmapStore.putNinePatch(R.id.SETUP_PLAY_HOLO, R.drawable.play_holo, innerButtonSize, innerButtonSize);
		bitmapStore.putNinePatch(R.id.MAIN_MENU_SHARE_HOLO, R.drawable.share_holo, innerButtonSize, innerButtonSize);
		bitmapStore.putNinePatch(R.id.SAVE_HOLO, R.drawable.save_holo, innerButtonSize, innerButtonSize);
		bitmapStore.putNinePatch(R.id.JIGSAW_PREVIEW_BUTTON, R.drawable.button_push_preview, innerButtonSize, innerButtonSize);
		bitmapStore.putNinePatch(R.id.JIGSAW_PREVIEW_SMALL_BUTTON, R.drawable.button_push_preview_small, innerButtonSize, innerButtonSize);
		bitmapStore.putNinePatch(R.id.JIGSAW_PREVIEW_OFF_BUTTON, R.drawable.button_push_preview_off, innerButtonSize, innerButtonSize);
		bitmapStore.putNinePatch(R.id.MAIN_MENU_BACK_HOLO, R.drawable.back_holo, innerButtonSize, innerButtonSize);
		bitmapStore.putNinePatch(R.id.GLASS_PREVIEW_BLUE, R.drawable.glass_preview_blue, buttonSize, buttonSize);
		bitmapStore.putNinePatch(R.id.GLASS_PREVIEW_GREEN, R.drawable.glass_preview_green, buttonSize, buttonSize);
		bitmapStore.putNinePatch(R.id.GLASS_PREVIEW_OFF, R.drawable.glass_preview_white, buttonSize, buttonSize);
		bitmapStore.putNinePatch(R.id.GLASS_PREVIEW_GLOW, R.drawable.glass_preview_white_glow, buttonSize, buttonSize);
		
		// Horizontal mask strips are pieceSize wide and tabSize tall, and vertical strips are the
		// reverse. Together they cover a whole pieceSize square in createPieceBitmap.
		bitmapStore.putNinePatch(R.id.JIGSAW_TOP_FLAT, R.drawable.jigsaw_top_flat, pieceSize, tabSize);
		bitmapStore.putNinePatch(R.id.JIGSAW_TOP_IN, R.drawable.jigsaw_top_in, pieceSize, tabSize);
		bitmapStore.putNinePatch(R.id.JIGSAW_TOP_OUT, R.drawable.jigsaw_top_out, pieceSize, tabSize);
		bitmapStore.putNinePatch(R.id.JIGSAW_BOTTOM_FLAT, R.drawable.jigsaw_bottom_flat, pieceSize, tabSize);
		bitmapStore.putNinePatch(R.id.JIGSAW_BOTTOM_IN, R.drawable.jigsaw_bottom_in, pieceSize, tabSize);
		bitmapStore.putNinePatch(R.id.JIGSAW_BOTTOM_OUT, R.drawable.jigsaw_bottom_out, pieceSize, tabSize);
		bitmapStore.putNinePatch(R.id.JIGSAW_LEFT_FLAT, R.drawable.jigsaw_left_flat, tabSize, pieceSize);
		bitmapStore.putNinePatch(R.id.JIGSAW_LEFT_IN, R.drawable.jigsaw_left_in, tabSize, pieceSize);
		bitmapStore.putNinePatch(R.id.JIGSAW_LEFT_OUT, R.drawable.jigsaw_left_out, tabSize, pieceSize);
		bitmapStore.putNinePatch(R.id.JIGSAW_RIGHT_FLAT, R.drawable.jigsaw_right_flat, tabSize, pieceSize);
		bitmapStore.putNinePatch(R.id.JIGSAW_RIGHT_IN, R.drawable.jigsaw_right_in, tabSize, pieceSize);
		bitmapStore.putNinePatch(R.id.JIGSAW_RIGHT_OUT, R.drawable.jigsaw_right_out, tabSize, pieceSize);

		bitmapStore.putNinePatch(R.id.JIGSAW_TOP_FLAT_BORDER, R.drawable.jigsaw_top_flat_border, pieceSize, tabSize);
		bitmapStore.putNinePatch(R.id.JIGSAW_TOP_IN_BORDER, R.drawable.jigsaw_top_in_border, pieceSize, tabSize);
		bitmapStore.putNinePatch(R.id.JIGSAW_TOP_OUT_BORDER, R.drawable.jigsaw_top_out_border, pieceSize, tabSize);
		bitmapStore.putNinePatch(R.id.JIGSAW_BOTTOM_FLAT_BORDER, R.drawable.jigsaw_bottom_flat_border, pieceSize, tabSize);
		bitmapStore.putNinePatch(R.id.JIGSAW_BOTTOM_IN_BORDER, R.drawable.jigsaw_bottom_in_border, pieceSize, tabSize);
		bitmapStore.putNinePatch(R.id.JIGSAW_BOTTOM_OUT_BORDER, R.drawable.jigsaw_bottom_out_border, pieceSize, tabSize);
		bitmapStore.putNinePatch(R.id.JIGSAW_LEFT_FLAT_BORDER, R.drawable.jigsaw_left_flat_border, tabSize, pieceSize);
		bitmapStore.putNinePatch(R.id.JIGSAW_LEFT_IN_BORDER, R.drawable.jigsaw_left_in_border, tabSize, pieceSize);
		bitmapStore.putNinePatch(R.id.JIGSAW_LEFT_OUT_BORDER, R.drawable.jigsaw_left_out_border, tabSize, pieceSize);
		bitmapStore.putNinePatch(R.id.JIGSAW_RIGHT_FLAT_BORDER, R.drawable.jigsaw_right_flat_border, tabSize, pieceSize);
		bitmapStore.putNinePatch(R.id.JIGSAW_RIGHT_IN_BORDER, R.drawable.jigsaw_right_in_border, tabSize, pieceSize);
		bitmapStore.putNinePatch(R.id.JIGSAW_RIGHT_OUT_BORDER, R.drawable.jigsaw_right_out_border, tabSize, pieceSize);
		
		// Each rail fills one side column less margins on both sides and is pinned to the bottom
		// corner of the root.
		int leftRailWidth= ((int)rootNode.getWidth() - frameSize)/2 - margin*2; 
		
		leftRail= new SceneNode(scene, leftRailWidth, buttonSize);
		leftRail.alignTo(0f, 1f, rootNode, 0f, 1f);
		leftRail.move(margin, -margin);
		rightRail= new SceneNode(scene, leftRailWidth, buttonSize);
		rightRail.alignTo(1f, 1f, rootNode, 1f, 1f);
		rightRail.move(-margin, -margin);
		
		if(previewEnabled) {
			previewButton= new GlassPreview(scene, false, R.id.GLASS_PREVIEW_OFF, R.id.JIGSAW_PREVIEW_OFF_BUTTON);
			previewButton.alignTo(0.5f, 0.5f, rightRail, 0.5f, 0.5f);
			previewButton.snapToPixel();
			rightRail.addChild(previewButton);
		}
		
		// Failure callback, which does nothing once the puzzle is complete. It marks the game
		// finished, settles and drops any held piece counting it as a move, slides the panels away
		// and shows the failure message.
		controlPanel= new ResultScreen(scene, context, this, buttonSize,
								        new Runnable() {
									@Override
									public void run() {										
										if(!completed) {
											finished= true;
											
											if(selectedPiece != null) {
												if(selectedPiece.rotatableSprite != null) {
													placeGroup(selectedPiece.rotatableSprite, true);
												} else {
													placePiece(selectedPiece, true);
												}
											}
											releasePiece(true);
											slidePanelsAway();
											
											controlPanel.showFailure();
										}
									}
		},
		loadSaved);
		
		progressBar= controlPanel.getRootGroup();
		// The progress bar is centred horizontally over the left rail at the top margin.
		progressBar.setPositionRelative(leftRail.getBounds().centerX(), rootNode.getY() + margin, 0.5f, 0f);
			
		// Frame strips are chained: top to the right of left, right to the right of top, and
		// bottom along left's bottom-right corner. frameGroup is then fitted and centred in the
		// root.
		frameGroup= new SceneNode(scene);
		
		leftFrame= new BitmapView(scene, bitmapStore.get(R.id.PHOTO_FRAME_LEFT));
		frameGroup.addChild(leftFrame);
		
		topFrame= new BitmapView(scene, bitmapStore.get(R.id.PHOTO_FRAME_TOP));
		topFrame.alignTo(0, 0, leftFrame, 1f, 0f);
		frameGroup.addChild(topFrame);
		
		rightFrame= new BitmapView(scene, bitmapStore.get(R.id.PHOTO_FRAME_RIGHT));
		rightFrame.alignTo(0, 0, topFrame, 1f, 0f);
		frameGroup.addChild(rightFrame);
		
		bottomFrame= new BitmapView(scene, bitmapStore.get(R.id.PHOTO_FRAME_BOTTOM));
		bottomFrame.alignTo(0, 1f, leftFrame, 1f, 1f);
		frameGroup.addChild(bottomFrame);
		
		frameGroup.fitToChildren();
		
		frameGroup.alignTo(0.5f, 0.5f, rootNode, 0.5f, 0.5f);
		frameGroup.snapToPixel();
		
		rootNode.addChild(frameGroup);

		sourcePhoto= new BitmapView(scene, bitmapStore.get(R.id.SOURCE_PHOTO));
		// The top border has the same height as the left border, so one offset places the photo on
		// both axes.
		sourcePhoto.setPosition(frameGroup.getX()+leftFrameWidth, frameGroup.getY()+leftFrameWidth);
		sourcePhoto.setVisible(false);
		rootNode.addChild(sourcePhoto);
		
		miniPreview= new BitmapView(scene, bitmapStore.get(R.id.JIGSAW_MINI_PREVIEW));
		// Centre of the right side column, where the thumbnail hangs from the top edge.
		float centerOfRightSide= rootNode.getX() + rootNode.getWidth() - (rootNode.getWidth()-frameSize)/4;
		miniPreview.setPositionRelative(centerOfRightSide, rootNode.getY(), 0.5f, 0f);
		miniPreview.setVisible(false);
		
		rootNode.addChild(miniPreview);
		
		// Children are added in draw order: frame, photo, thumbnail, rails, progress bar, then
		// placed, loose and held pieces on top.
		rootNode.addChild(leftRail);
		rootNode.addChild(rightRail);
		rootNode.addChild(progressBar);
		
		shownPieces= new SceneNode(scene);
		rootNode.addChild(shownPieces);
		
		stackedPieces= new SceneNode(scene);
		rootNode.addChild(stackedPieces);
 
		dragLayer= new SceneNode(scene);
		rootNode.addChild(dragLayer);
	
		createPieces();

		// cleanup
		paint= null;
		srcRect= null;
		dstRect= null;
		
		// Scatter runs before restoreState, so a successful restore overrides the fresh positions.
		scatterPieces(false);
		
		if(loadSaved) {
			restoreState();
		} else { 
			if(rotations) {
				for(int row= 0; row < gridSize; row++) {
					for(int col= 0; col < gridSize; col++) {
						BorderedPiece piece= pieces[row][col];
						// Each loose piece starts at a random multiple of 90 degrees. A pre-placed
						// piece stays upright on the board.
						int newValue= random.nextInt(4)*90;
						
						if(rotations && !piece.placed) {
							piece.rotationDegrees= newValue;
							piece.setRotationRelative(piece.rotationDegrees, 0.5f, 0.5f);
							piece.setRotationAboutCenter(piece.rotationDegrees);
						}
					}
				}
			}
		}
		
		// With no border pieces left to place there is nothing to toggle, so show-all is hidden
		// and the spread button sits in the middle of the rail.
		boolean noMorePieces= piecesLeft == 0;
		
		spreadButton= new GlassPreview(scene, false, R.id.GLASS_PREVIEW_OFF, R.id.JIGSAW_BUTTON_SPREAD);
		spreadButton.alignTo(0.5f, 0.5f, leftRail, noMorePieces ? 0.5f : 0.25f, 0.5f);
		spreadButton.snapToPixel();
		leftRail.addChild(spreadButton);
		
		showAllButton= new GlassPreview(scene, false, R.id.GLASS_PREVIEW_OFF, R.id.JIGSAW_BUTTON_SHOW_ALL);
		showAllButton.alignTo(0.5f, 0.5f, leftRail, 0.75f, 0.5f);
		showAllButton.snapToPixel();
		if(noMorePieces) {
			showAllButton.setVisible(false);
		}
		leftRail.addChild(showAllButton);
	}

	/**
	 * Settles the held piece or group. An upright piece lying wholly inside its widened slot snaps
	 * into place. Otherwise it joins the first neighbour that fits, or returns to stackedPieces.
	 * It then raises zOrder, clears the selection, and checks for completion or the last border
	 * piece. animate selects whether the move is counted.
	 */
	private void releasePiece(boolean animate) {
		if(selectedPiece != null) {
			
			int previousPiecesLeft= piecesLeft;
			
			// The held node is the only child of dragLayer.
			dragLayer.getChildren().remove(0);
			
			// newX and newY are deltas for move. With tabSize 100 and tabOffset 50, a column 3
			// piece at x 500 over a photo at x 200 moves by 200+300-50-500, which is -50.
			if(selectedPiece.rotationDegrees == 0 && pieceBounds.contains(selectedPiece.getBounds())) {
				float newX= sourcePhoto.getX() + (selectedPiece.tileColumn)*tabSize-tabOffset - selectedPiece.getX();
				float newY= sourcePhoto.getY() + (selectedPiece.tileRow)*tabSize-tabOffset - selectedPiece.getY();
				
				if(selectedPiece.rotatableSprite == null) {
					shownPieces.addChild(selectedPiece);
					selectedPiece.placed= true;
					selectedPiece.move(newX, newY);
					if(selectedPiece.borderPiece) {
						piecesLeft--;
					}
				} else {
					// Every member of the group becomes placed and border members are counted. The
					// whole group shifts by the selected piece's offset, since its members are
					// already aligned with each other.
					shownPieces.addChild(selectedPiece.rotatableSprite);
					ArrayList<SceneNode> pieces= selectedPiece.rotatableSprite.getChildren();
					for(int i= 0; i < pieces.size(); i++) {
						BorderedPiece piece= (BorderedPiece) pieces.get(i);
						piece.placed= true;
						if(piece.borderPiece) {
							piecesLeft--;
						}
					}
					
					selectedPiece.rotatableSprite.move(newX, newY);
				}
				
				highlightPiece(selectedPiece);
			} else {
				// affected group pieces
				ArrayList<SceneNode> affectedPieces;
				
				if(selectedPiece.rotatableSprite != null) {
					affectedPieces= selectedPiece.rotatableSprite.getChildren();
					BorderedPiece neighbour= null;
					
					// Only the first member that has a fitting neighbour joins, and the break
					// stops the search. snapNeighbours then pulls in any further neighbours lined
					// up with the new group.
					for(int i= 0; i < affectedPieces.size(); i++) {
						BorderedPiece pieceInSelectionGroup= (BorderedPiece) affectedPieces.get(i);
						neighbour= findSnapNeighbour(pieceInSelectionGroup);
						
						if(neighbour != null) {
							SceneNode joinResult= joinPieces(pieceInSelectionGroup, neighbour);
							if(joinResult != null) {
								snapNeighbours(joinResult);
							}
							
							highlightPiece(selectedPiece);
							break;
						}
					}
					
					// neighbour is still null only when no member found a partner, so the group
					// goes back to the loose layer unchanged.
					if(neighbour == null) {
						stackedPieces.addChild(selectedPiece.rotatableSprite);
					}
				} else {
					BorderedPiece neighbour= findSnapNeighbour(selectedPiece);
					
					if(neighbour != null) {
						SceneNode joinResult= joinPieces(selectedPiece, neighbour);
						if(joinResult != null) {
							snapNeighbours(joinResult);
						}
						
						highlightPiece(selectedPiece);
					} else {
						stackedPieces.addChild(selectedPiece);
					}
				}
			}
			
			// Raises the released piece or group above all others for later hit tests and saves.
			updateZOrder(selectedPiece);
			
			selectedPiece= null;
			
			if(!finished) {
				// Hidden interior pieces stay in stackedPieces, so completion also requires that
				// every interior piece has been placed.
				if(!completed && stackedPieces.getChildren().size() == 0) {
					completed= true;
					controlPanel.stopTimer();
					
					shownPieces.setVisible(false);
					miniPreview.setVisible(false);
					sourcePhoto.setVisible(true);
					
					slidePanelsAway();
					
					if(animate) {
						controlPanel.onMoveTaken();
					}
					
					controlPanel.showSuccess();
				} else {
					// auto show middle pieces if no border pieces left 
					if(previousPiecesLeft > 0 && this.piecesLeft == 0) {
						showBorders= false;
						
						long startTime= scene.getTicker().getTime()+16;
					
						Animation hideShowAllAnimation= animator.obtainTranslate(showAllButton, showAllButton.getX(), showAllButton.getY(), showAllButton.getX(), scene.getHeight()+1, 500, Interpolators.getAccelerate());
						hideShowAllAnimation.setStartTime(startTime);
						hideShowAllAnimation.setFillAfter(false);
						hideShowAllAnimation.setEndAction(new Runnable() {
							
							@Override
							public void run() {
								for(int i= 1; i < gridSize-1; i++) {
									for (int j = 1; j < gridSize - 1; j++) {
										pieces[i][j].setVisible(true);
									}
								}
							}
						});
						
						scene.addAnimation(hideShowAllAnimation);
						
						Animation centerSpreadAnimation= animator.obtainTranslate(spreadButton, leftRail.getBounds().centerX() - spreadButton.getBounds().centerX(), 0f, 500, Interpolators.getOvershoot());
						centerSpreadAnimation.setStartTime(hideShowAllAnimation.getEndTime());
						scene.addAnimation(centerSpreadAnimation); 
					}
				}
			}
			
			// When this release completed the puzzle, the completion branch has already counted
			// the move, so it is not counted twice.
			if(animate && !completed) {
				controlPanel.onMoveTaken();
			}
		}
	}
	
	/**
	 * Generate bitmap for a jigsaw piece.
	 * @return Bitmap with the assembled piece.
	 */
	private Bitmap createPieceBitmap(int x, int y, int leftEdge, int topEdge,
			                int rightEdge, int bottomEdge) {
		Bitmap b= Bitmap.createBitmap(pieceSize, pieceSize, Bitmap.Config.ARGB_8888);
		Canvas c= new Canvas(b);

		// mask
		int maskLeft;
		if(leftEdge == 0) {
			maskLeft= R.id.JIGSAW_LEFT_IN;
		} else if(leftEdge == 1) {
			maskLeft= R.id.JIGSAW_LEFT_OUT;
		} else {
			maskLeft= R.id.JIGSAW_LEFT_FLAT;
		}
		c.drawBitmap(bitmapStore.get(maskLeft), 0, 0, null);
		
		int maskTop;
		if(topEdge == 0) {
			maskTop= R.id.JIGSAW_TOP_IN;
		} else if(topEdge == 1) {
			maskTop= R.id.JIGSAW_TOP_OUT;
		} else {
			maskTop= R.id.JIGSAW_TOP_FLAT;
		}
		c.drawBitmap(bitmapStore.get(maskTop), 0, 0, null);
		
		int maskRight;
		if(rightEdge == 0) {
			maskRight= R.id.JIGSAW_RIGHT_IN;
		} else if(rightEdge == 1) {
			maskRight= R.id.JIGSAW_RIGHT_OUT;
		} else {
			maskRight= R.id.JIGSAW_RIGHT_FLAT;
		}
		c.drawBitmap(bitmapStore.get(maskRight), tabSize, 0, null);

		int maskBottom;
		if(bottomEdge == 0) {
			maskBottom= R.id.JIGSAW_BOTTOM_IN;
		} else if (bottomEdge == 1) {
			maskBottom= R.id.JIGSAW_BOTTOM_OUT;
		} else {
			maskBottom= R.id.JIGSAW_BOTTOM_FLAT;
		}
		c.drawBitmap(bitmapStore.get(maskBottom), 0, tabSize, null);
		
		// dst rect is static, src rect is moving
		srcRect.left= -tabOffset+x*tabSize;
		srcRect.top= -tabOffset+y*tabSize;
		srcRect.right= srcRect.left+pieceSize;
		srcRect.bottom= srcRect.top+pieceSize;
		
		// draw area of background corresponding to this piece 
		c.drawBitmap(bitmapStore.get(R.id.SOURCE_PHOTO), srcRect, dstRect, paint);

		return b;
	}

	/**
	 * @return True if the first piece comes right after the other one and they fit together.
	 */
	private boolean fitsAfter(BorderedPiece me, BorderedPiece other) {
		boolean match= false;
		
		if(me.rotationDegrees == other.rotationDegrees) {
			if(me.isVisible() && other.isVisible()) {
				if(me.rotatableSprite == null || me.rotatableSprite != other.rotatableSprite) {
					switch(me.rotationDegrees) {
					default:
						// above
						if(Math.abs(me.getLeft()-other.getLeft()) <= snapTolerance &&
						   Math.abs(me.getTop()-(other.getTop()+tabSize)) <= snapTolerance) {
							match= true;
						}
						break;
					case 90:
						// left
						if(Math.abs(me.getTop()-other.getTop()) <= snapTolerance &&
					       Math.abs(other.getLeft()-(me.getLeft()+tabSize)) <= snapTolerance) {
							match= true;
						}	
						break;
					case 180:
						// below
						if(Math.abs(me.getLeft()-other.getLeft()) <= snapTolerance &&
						   Math.abs(other.getTop()-(me.getTop()+tabSize)) <= snapTolerance) {
							match= true;
						}	
						break;
					case 270:
						// right
						if(Math.abs(me.getTop()-other.getTop()) <= snapTolerance &&
					       Math.abs(me.getLeft()-(other.getLeft()+tabSize)) <= snapTolerance) {
							match= true;
						}
						break;
					}
				}
			}
		}
		
		return match;
	}

	@Override
	public void onEnter(boolean animate) {
		started= false;
		
		fadeOut(rootNode, true, clock.getTime());
	}

	/**
	 * Animates a float from 1.0 to 1.1 over 200 ms, at half speed, on the piece or on its whole
	 * group.
	 */
	private void highlightPiece(BorderedPiece piece) {
		if(piece != null) {
			SceneNode tile= (piece.rotatableSprite == null) ? piece : piece.rotatableSprite;
			
			Animation anim= animator.obtainFloat(tile, 1.0f, 1.1f, 200, Interpolators.getDecelerate());
			anim.setSpeed(0.5f, true);
			
			scene.addAnimation(anim);
		}
	}
	
	@Override
	public boolean onTouch(MotionEvent event) {
		if(!started || isBlocked()) {
			return true;
		}
		
		float x= event.getX();
		float y= event.getY();		

		switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				
				// After a failure only the play button responds.
				if(finished) {
					if(controlPanel.getPlayButton().hitTest(x, y)) {
						context.advance();
					}
					return true;
				}
				
				// After success, the first tap brings the message panel back. While it is visible,
				// play advances and the jigsaw button hides the panel so the finished picture can
				// be seen.
				if(completed) {
					if(!controlPanel.getMessagePanel().isVisible()) {
						controlPanel.getMessagePanel().setVisible(true);
					} else {
						if(controlPanel.getPlayButton().hitTest(x, y)) {
							context.advance();
						} else if(controlPanel.getJigsawButton().hitTest(x, y)) {
							controlPanel.getMessagePanel().setVisible(false);
						}
					}
					return true;
				}

				selectedPiece= pieceAt(x, y);
				
				if(selectedPiece != null) {
					
					// Grabbing a piece hides the full photo overlay and sets the preview button to
					// its off icon.
					if(sourcePhoto.isVisible()) {
						sourcePhoto.setVisible(false);
						previewButton.setPreviewBitmap(bitmapStore.get(R.id.JIGSAW_PREVIEW_OFF_BUTTON));
					}
					
					if(selectedPiece.rotatableSprite == null) {
						stackedPieces.removeChild(selectedPiece);
						dragLayer.addChild(selectedPiece);
					} else {
						stackedPieces.removeChild(selectedPiece.rotatableSprite);
						dragLayer.addChild(selectedPiece.rotatableSprite);
					}
				
					// Fitting the layer to the held node makes dragStartX and dragStartY the
					// node's own position.
					dragLayer.fitToChildren();
	
					touchDownTime= System.currentTimeMillis();
					touchDownX= x;
					touchDownY= y;
					
					dragStartX= dragLayer.getX();
					dragStartY= dragLayer.getY();
					
					updateZOrder(selectedPiece);
					
					// With tabSize 100, tabOffset 50, tolerance 40 and the photo at 200,100, a row
					// 1 column 2 piece accepts bounds from 310,110 to 510,310.
					pieceBounds.left= sourcePhoto.getX() + (selectedPiece.tileColumn)*tabSize - snapTolerance-tabOffset;
					pieceBounds.top= sourcePhoto.getY() + (selectedPiece.tileRow)*tabSize - snapTolerance-tabOffset;
					pieceBounds.right= pieceBounds.left + pieceSize + 2*snapTolerance;  
					pieceBounds.bottom= pieceBounds.top + pieceSize + 2*snapTolerance;
				} else if(controlPanel.getActiveGroup().hitTest(x, y)) {
					context.goBack();
					return true;
				} else if(showAllButton.hitTest(x, y) && (showBorders || piecesLeft != 0)) {
					if(showAllButton.playEntrance()) {
						pressedButton= showAllButton;
					}
				} else if(spreadButton.hitTest(x, y)) {
					if(spreadButton.playEntrance()) {
						pressedButton= spreadButton;
					}
				} else if(previewEnabled && previewButton.hitTest(x, y)) {
					if(previewButton.playEntrance()) {
						pressedButton= previewButton;
					}
				}
				
				break;
				
				
			case MotionEvent.ACTION_MOVE:
				if(selectedPiece != null) {
					boolean startMove= false;
					
					// Allow moving if...
					// - not rotating.
					// - already moving.
					// - doing a long press or preparing to move.
					long duration= System.currentTimeMillis()-touchDownTime;
					// In rotation mode a quick still touch must stay a tap. Dragging starts only
					// after 200 ms or once the finger leaves the slop square.
					if(!rotations ||
						moved ||
					    duration > 200 ||	
					    (Math.abs(touchDownX-x) > touchSlop || Math.abs(touchDownY-y) > touchSlop)) {
						
						startMove= true;
					}
					
					if(startMove) {
						float deltaX= x-touchDownX;
						float deltaY= y-touchDownY;
						
						dragLayer.setPosition(dragStartX+deltaX, dragStartY+deltaY);
						
						moved= true;
					}
				}
				break;
				
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				// A lift within 200 ms and inside the slop square counts as a tap. It turns the
				// piece or group by 90 degrees, and moveDoneRunnable releases it when the
				// animation ends. Input stays blocked until then.
				if(rotations && selectedPiece != null &&
					System.currentTimeMillis()-touchDownTime < 200 &&
					Math.abs(touchDownX-x) < touchSlop &&
					Math.abs(touchDownY-y) < touchSlop) {
					
					updateZOrder(selectedPiece);

					startBlocking();

					// rotate a wrapped animatable
					int fromAngle;
					SceneNode animatableNode;
					
					if(selectedPiece.rotatableSprite == null) {
						selectedPiece.rotateDegrees();
						fromAngle= selectedPiece.rotationDegrees;
						animatableNode= selectedPiece;
					} else {
						// A group turns as a whole, and each member also advances its own angle so
						// neighbour checks compare matching rotations.
						selectedPiece.rotatableSprite.rotate90();
						fromAngle= selectedPiece.rotatableSprite.rotation;
						animatableNode= selectedPiece.rotatableSprite;

						ArrayList<SceneNode> pieces= selectedPiece.rotatableSprite.getChildren();
						for(int i= 0; i < pieces.size(); i++) {
							BorderedPiece piece= (BorderedPiece) pieces.get(i);
							piece.rotateDegrees();
							piece.invalidate();
						}
					}
						
					refreshRunnable.run();					
						
					// A 232 ms rotation about the node's centre. moveDoneRunnable runs at its end.
					RotateAnimation anim= animator.obtainRotate(animatableNode, 0.5f, 0.5f, 232, Interpolators.getAccelerateDecelerate());
					anim.setRotationZ(animatableNode.getNegRotationZ(), fromAngle, 1);
					anim.setEndAction(moveDoneRunnable);
					scene.addAnimation(anim);
				} else {
					// A drag ending in rotation mode reapplies the current angle before the
					// release checks bounds and neighbours.
					if(rotations && selectedPiece != null) {
						if(selectedPiece.rotatableSprite != null) {
							placeGroup(selectedPiece.rotatableSprite, false);
						} else {
							placePiece(selectedPiece, false);
						}
					}
					
					releasePiece(true);
				}
				
				moved= false;
				
				// Button actions run on lift, and only for a button whose entrance animation
				// started on touch-down.
				if(pressedButton == spreadButton) {
					scatterRunnable.run();
					pressedButton.swapBitmap(null);
				} else if(pressedButton == showAllButton) {
					for(int i= 1; i < gridSize-1; i++) {
						for (int j = 1; j < gridSize - 1; j++) {
							pieces[i][j].setVisible(showBorders);
						}
					}
					showBorders= !showBorders;
					
					pressedButton.swapBitmap(bitmapStore.get(showBorders ? R.id.JIGSAW_BUTTON_SHOW_BORDERS_ONLY : R.id.JIGSAW_BUTTON_SHOW_ALL));
				} else if(previewEnabled && pressedButton == previewButton) {
					if(miniPreview.isVisible()) {
						miniPreview.setVisible(false);
						sourcePhoto.setVisible(true);
						pressedButton.swapBitmap(bitmapStore.get(R.id.JIGSAW_PREVIEW_BUTTON));
					} else if(sourcePhoto.isVisible()) {
						sourcePhoto.setVisible(false);
						pressedButton.swapBitmap(bitmapStore.get(R.id.JIGSAW_PREVIEW_OFF_BUTTON));
					} else {
						miniPreview.setVisible(true);
						pressedButton.swapBitmap(bitmapStore.get(R.id.JIGSAW_PREVIEW_SMALL_BUTTON));
						scatterPieces(true);
					}
				}
				pressedButton= null;
				
				break;
		}
		
		return true;
	}

	/**
	 * Use to join a source piece to a target piece.
	 * @return Group created as a result of join operation, or null if the
	 *         target piece is already placed.
	 */
	private SceneNode joinPieces(BorderedPiece sourcePiece, BorderedPiece targetPiece) {
		RotatableSprite coreGroup= null;
		boolean sourceGroupExists= false;
		SceneNode result= null;
		
		// get grid positions to see where things line up
		float sourceHorizontalAdjustment= 0;
		float sourceVerticalAdjustment= 0;
	
		float sourceHorizontalOffset= 0;
		float sourceVerticalOffset= 0;

		int sourceRotation= sourcePiece.rotationDegrees;
		
		boolean sameCol= sourcePiece.tileColumn == targetPiece.tileColumn;
		boolean sameRow= sourcePiece.tileRow == targetPiece.tileRow;
		
		// Single pieces are turned back to 0 so their positions line up. Any angle is applied
		// again to the whole group below.
		if(sourceRotation != 0) {
			if(sourcePiece.rotatableSprite == null) {
				// reset rotation so we get alignment to work better
				sourcePiece.setRotation(0);
				sourcePiece.setRotationAboutCenter(0);
			}
			
			if(targetPiece.rotatableSprite == null) {
				// reset rotation so we get alignment to work better
				targetPiece.setRotation(0);
				targetPiece.setRotationAboutCenter(0);
			}
		}
		
		float ownerX= 0;
		float ownerY= 0;
		float otherX;
		float otherY;

		// The target's centre is saved before regrouping, so a rotated group can be shifted back
		// afterwards to keep the target where it was.
		otherX= targetPiece.getHitBounds().centerX();
		otherY= targetPiece.getHitBounds().centerY();
		
		if(sameCol) {
			sourceHorizontalOffset= targetPiece.getX();			
			ownerX= sourcePiece.getX();
		} else {
			if(sourcePiece.tileColumn < targetPiece.tileColumn) {
				// With tabSize 100 and the target at x 600, a source one column to the left aims
				// for x 500, and the adjustment is 500 minus the source's x.
				sourceHorizontalOffset= targetPiece.getX() - tabSize;
				ownerX= sourcePiece.getX();
			} else {
				sourceHorizontalOffset= targetPiece.getX() + tabSize;
				ownerX= sourcePiece.getX();
			}
		}

		if(sameRow) {
			sourceVerticalOffset= targetPiece.getY();
			ownerY= sourcePiece.getY();
		} else {
			if(sourcePiece.tileRow < targetPiece.tileRow) {
				sourceVerticalOffset= targetPiece.getY() - tabSize;
				ownerY= sourcePiece.getY();
			} else {
				sourceVerticalOffset= targetPiece.getY() + tabSize;
				ownerY= sourcePiece.getY();
			}
		}
		
		sourceHorizontalAdjustment= sourceHorizontalOffset - ownerX;
		sourceVerticalAdjustment= sourceVerticalOffset - ownerY;

		if(targetPiece.placed) {
			if(sourcePiece.rotatableSprite == null) {
				shownPieces.addChild(sourcePiece);
			} else {
				shownPieces.addChild(sourcePiece.rotatableSprite);
			}
		} else {
			// A loose single target with a single source starts a new group that replaces the
			// target in the loose layer. A grouped source instead takes the target into its own
			// group. A grouped target absorbs the source.
			if(targetPiece.rotatableSprite == null) {
				if(sourcePiece.rotatableSprite == null) {
					coreGroup= new RotatableSprite(scene);
					coreGroup.addChild(targetPiece);
					targetPiece.rotatableSprite= coreGroup;
					
					stackedPieces.removeChild(targetPiece);
					stackedPieces.addChild(coreGroup);
				} else {
					sourceGroupExists= true;
					coreGroup= sourcePiece.rotatableSprite;
					
					stackedPieces.removeChild(targetPiece);
					stackedPieces.addChild(coreGroup);
				}
			} else {
				coreGroup= targetPiece.rotatableSprite;
			}
		}
		
		if(sourcePiece.rotatableSprite == null) {
			sourcePiece.move(sourceHorizontalAdjustment, sourceVerticalAdjustment);
			sourcePiece.rotatableSprite= coreGroup;
			
			if(coreGroup != null) {
				coreGroup.addChild(sourcePiece);
			}
		} else {
			// The whole source group moves by the same adjustment. Its members are then moved into
			// the target's group when the two differ.
			sourcePiece.rotatableSprite.move(sourceHorizontalAdjustment, sourceVerticalAdjustment);

			if(coreGroup != null) {
				if(coreGroup != sourcePiece.rotatableSprite) {
					ArrayList<SceneNode> piecesInGroup= sourcePiece.rotatableSprite.getChildren();
					for(int j= 0; j < piecesInGroup.size(); j++) {
						BorderedPiece part= (BorderedPiece) piecesInGroup.get(j);
						
						part.rotatableSprite= coreGroup;
						coreGroup.addChild(part);
					}
				}
			}
		}	
		
		// The target joins the source's group only after the source has been moved, so the target
		// stays where it was.
		if(sourceGroupExists) {
			coreGroup.addChild(targetPiece);
			targetPiece.rotatableSprite= coreGroup;
		}
		
		// The group is sized to its members. In rotation mode it takes the source's angle, is laid
		// out, shifted so the target's centre returns to its saved point, and laid out again with
		// redraw.
		if(coreGroup != null) {
			coreGroup.fitToChildren();
			
			if(rotations) {
				coreGroup.rotation= sourceRotation;
				coreGroup.setRotation(coreGroup.rotation);
				
				placeGroup(coreGroup, false);
				
				coreGroup.move(otherX-targetPiece.getHitBounds().centerX(), otherY-targetPiece.getHitBounds().centerY());
				
				placeGroup(coreGroup, true);
			}	
			
			result= coreGroup;
		}
		
		return result;
	}

	/**
	 * Applies the piece's stored angle about its centre. The bitmap is redrawn only when animate
	 * is true.
	 */
	private void placePiece(BorderedPiece sourcePiece, boolean animate) {
		sourcePiece.setRotationAboutCenter(sourcePiece.rotationDegrees);
		
		if(animate) {
			sourcePiece.redrawRotated();
		}
	}
	
	/**
	 * A single piece gets a fresh counter value. Every member of a group gets the same fresh
	 * value, so the group stacks and saves as one unit.
	 */
	private void updateZOrder(BorderedPiece sourceOrSelectedPiece) {
		if(sourceOrSelectedPiece.rotatableSprite == null) {
			sourceOrSelectedPiece.zOrder= ++zCounter;
		} else {
			zCounter++;
			ArrayList<SceneNode> pieceList= sourceOrSelectedPiece.rotatableSprite.getChildren();
			for(int i= 0; i < pieceList.size(); i++) {
				BorderedPiece piece= (BorderedPiece) pieceList.get(i);
				piece.zOrder= zCounter;
			}
		}
	}
	
	/**
	 * Turns each member about the group's centre by the group's angle, redrawing members when
	 * animate is true, and then turns the group node itself.
	 */
	private void placeGroup(RotatableSprite sourcePiece, boolean animate) {
		float centerR= sourcePiece.getCenterX();
		float centerS= sourcePiece.getCenterY();
		
		float angle= sourcePiece.rotation;
		
		ArrayList<SceneNode> pieceList= sourcePiece.getChildren();
		
		for(int i= 0; i < pieceList.size(); i++) {
			BorderedPiece piece= (BorderedPiece) pieceList.get(i);
			piece.setRotateAbout(centerR, centerS, angle);
			if(animate) {
				piece.redrawRotated();
			}
		}

		sourcePiece.setRotationAboutCenter(sourcePiece.rotation);
	}
	
	/**
	 * Move neighbour pieces after placing one piece or a group.
	 */
	private void snapNeighbours(SceneNode group) {
		ArrayList<SceneNode> groupPieces= group.getChildren();
		
		for(int i= 0; i < groupPieces.size(); i++) {
			BorderedPiece piece= (BorderedPiece) groupPieces.get(i);
			
			if(piece.tileRow > 0 && fitsAfter(piece, pieces[piece.tileRow-1][piece.tileColumn])) {
				// snap above me
				BorderedPiece neighbour= pieces[piece.tileRow-1][piece.tileColumn];
				if(neighbour.rotatableSprite == null) {
					stackedPieces.removeChild(neighbour);
				} else {
					stackedPieces.removeChild(neighbour.rotatableSprite);						
				}
				
				joinPieces(neighbour, piece);
			}
			
			if(piece.tileRow < gridSize-1 && fitsAfter(pieces[piece.tileRow+1][piece.tileColumn], piece)) {
				// snap below me
				BorderedPiece neighbour= pieces[piece.tileRow+1][piece.tileColumn];

				if(neighbour.rotatableSprite == null) {
					stackedPieces.removeChild(neighbour);
				} else {
					stackedPieces.removeChild(neighbour.rotatableSprite);				
				}
				
				joinPieces(neighbour, piece);
			}
			
			if(piece.tileColumn > 0 && fitsBefore(piece, pieces[piece.tileRow][piece.tileColumn-1])) {
				// snap behind me
				BorderedPiece neighbour= pieces[piece.tileRow][piece.tileColumn-1];

				if(neighbour.rotatableSprite == null) {
					stackedPieces.removeChild(neighbour);
				} else {
					stackedPieces.removeChild(neighbour.rotatableSprite);				
				}
				
				joinPieces(neighbour, piece);
			}
			
			if(piece.tileColumn < gridSize-1 && fitsBefore(pieces[piece.tileRow][piece.tileColumn+1], piece)) {
				// snap in front of me
				BorderedPiece neighbour= pieces[piece.tileRow][piece.tileColumn+1];

				if(neighbour.rotatableSprite == null) {
					stackedPieces.removeChild(neighbour);
				} else {
					stackedPieces.removeChild(neighbour.rotatableSprite);				
				}
				
				joinPieces(neighbour, piece);
			}
		}
	}
	
	/**
	 * Returns the first grid neighbour that lines up, checking above, below, left and right in
	 * that order. It returns null for a placed piece or when nothing is within snapTolerance.
	 */
	private BorderedPiece findSnapNeighbour(BorderedPiece piece) {
		BorderedPiece neighbour= null;
		
		if(!piece.placed) {
			if(piece.tileRow > 0 && fitsAfter(piece, pieces[piece.tileRow-1][piece.tileColumn])) {
				// snap above me
				neighbour= pieces[piece.tileRow - 1][piece.tileColumn];
			} else if(piece.tileRow < gridSize-1 && fitsAfter(pieces[piece.tileRow+1][piece.tileColumn], piece)) {
				// snap below me
				neighbour= pieces[piece.tileRow + 1][piece.tileColumn];
			} else if(piece.tileColumn > 0 && fitsBefore(piece, pieces[piece.tileRow][piece.tileColumn-1])) {
				// snap behind me
				neighbour= pieces[piece.tileRow][piece.tileColumn - 1];
			} else if(piece.tileColumn < gridSize-1 && fitsBefore(pieces[piece.tileRow][piece.tileColumn+1], piece)) {
				// snap in front of me
				neighbour= pieces[piece.tileRow][piece.tileColumn + 1];
			}
		}
		
		return neighbour;
	}

	/**
	 * Builds shuffled drop spots in the left and right side columns and gives one to each loose
	 * single piece. With partial, only pieces overlapping the thumbnail move. Loose groups are
	 * never given spots; any group reaching outside the scene is only pushed back inside it.
	 */
	private void scatterPieces(boolean partial) {
		int n= gridSize;
		
		int piecesToDraw= n*n;
		// slots is the ceiling of n²/4. For n=5 it is 7.
		int slots= piecesToDraw/4;
		
		while(slots*4 < piecesToDraw) {
			slots++;
		}
		
		int sideSlots= slots;
		
		if(miniPreview.isVisible()) {
			// The thumbnail takes part of the right column, so the right side keeps three fifths
			// of the slots and the left side takes the rest. For n=5, sideSlots drops from 7 to 4
			// and spotCount rises from 7 to 10.
			sideSlots= (int)(((float)slots/5f)*3f);
		}
		
		// Each pass adds two spots per side, so the total is 4*max(slots,2) whenever right spots
		// are made. For n=5 that is 28 spots for 25 pieces.
		int spotCount= Math.max(slots, 2)*2-sideSlots;
		
		spots= new ArrayList<Point>(spotCount*4);
		
		int margin= (int)(pieceSize*0.4f);
		// Width of the left column, from the root's left edge to half a piece before the photo.
		// Its x range is reused for the right column, measured in from the root's right edge.
		int sideWidth= (int)(sourcePhoto.getX() - rootNode.getX() - pieceSize*0.5f);
		int leftMargin= sideWidth-margin; 
		int bottomMargin= (int)rootNode.getHeight() - buttonSize*2 - this.margin;
		bottomMargin= bottomMargin - margin*2;
		
		// Vertical step between left column rows, never below 1 so random bounds stay positive.
		int bottomGap= Math.max(bottomMargin/spotCount, 1);
		
		int sideGap= Math.max((int)((rootNode.getHeight() - buttonSize - this.margin - margin*2 - (miniPreview.isVisible() ? miniPreview.getHeight() : 0))/sideSlots), 0);
		
		for(int i= 0; i < spotCount; i++) {
			// Left column rows start below the top button height plus margin.
			int offsetY= buttonSize+bottomGap*i+margin;
			offsetY+= (int)rootNode.getY();
			// spots on the left side of the board
			spots.add(new Point((int)rootNode.getX()+margin+random.nextInt(Math.max(leftMargin, 1)), random.nextInt(Math.max(bottomGap, 1))+offsetY));
			spots.add(new Point((int)rootNode.getX()+margin+random.nextInt(Math.max(leftMargin, 1)), offsetY+random.nextInt(Math.max(bottomGap, 1))));
		}

		if(sideGap > 0) {
			for(int i= 0; i < sideSlots; i++) {
				float topMarginAdjustment= (miniPreview.isVisible() ? miniPreview.getHeight() : 0);
				// Right column rows start below the thumbnail when it is visible.
				int offsetY= (int)(sideGap*(i)+margin+topMarginAdjustment+rootNode.getY());
				// spots on the right side of the board
				spots.add(new Point((int)(rootNode.getX()+rootNode.getWidth())-sideWidth+random.nextInt(Math.max(leftMargin, 1)), random.nextInt(Math.max(sideGap, 1))+offsetY));
				spots.add(new Point((int)(rootNode.getX()+rootNode.getWidth())-sideWidth+random.nextInt(Math.max(leftMargin, 1)), offsetY+random.nextInt(Math.max(sideGap, 1))));
			}
		}
		
		Collections.shuffle(spots, random);
		
		int spotIndex= 0;
		RectF previewBounds= miniPreview.getBounds();
		
		for(int i= 0; i < n; i++) {
			for(int j= 0; j < n; j++) {

				BorderedPiece piece= pieces[i][j]; 

				if(!piece.placed) {
					if(piece.rotatableSprite == null) {
						
						if(partial) {
							if(piece.getBounds().intersects(previewBounds.left, previewBounds.top, previewBounds.right, previewBounds.bottom)) {
								Point spot= spots.get(spotIndex++);
								piece.setPositionRelative(spot.x, spot.y, 0.5f, 0.5f);
								if(rotations) {
									placePiece(piece, false);
								}
							}
						} else {
							Point spot= spots.get(spotIndex++);
							piece.setPositionRelative(spot.x, spot.y, 0.5f, 0.5f);
							if(rotations) {
								placePiece(piece, false);
							}
						}
					
					} else {
						// Shifts a group back by however far it overflows the scene. Bounds with
						// left at -30 move it 30 right, and the right edge is checked only when
						// the left edge is inside.
						if(!scene.getBounds().contains(piece.rotatableSprite.getHitBounds())) {
							RectF bounds= piece.rotatableSprite.getHitBounds(); 
							float deltaX= 0f;
							float deltaY= 0f; 
							
							if(bounds.left < 0) {
								deltaX= -bounds.left;
							} else if(bounds.right > scene.getWidth()) {
								deltaX= scene.getWidth() - bounds.right; 
							} 
							if(bounds.top < 0) {
								deltaY= -bounds.top;
							} else if(bounds.bottom > scene.getHeight()) {
								deltaY= scene.getHeight()-bounds.bottom; 
							}
							
							piece.rotatableSprite.move(deltaX, deltaY);
							
							if(rotations) {
								placeGroup(piece.rotatableSprite, false);
							}
						}
					}
				}
			}
		}
	}
	
	/* Check whether an earlier piece fits before this one. */
	private boolean fitsBefore(BorderedPiece piece, BorderedPiece previousPiece) {
		boolean result= false;
		
		if(piece.rotationDegrees == previousPiece.rotationDegrees) {
			if(piece.isVisible() && previousPiece.isVisible()) {
				if(piece.rotatableSprite == null || piece.rotatableSprite != previousPiece.rotatableSprite) {
					
					switch(piece.rotationDegrees) {
					default:
						// left
						if(Math.abs(piece.getTop()-previousPiece.getTop()) <= snapTolerance &&
					       Math.abs(piece.getLeft()-(previousPiece.getLeft()+tabSize)) <= snapTolerance) {
							result= true;
						}	
						
						break;
					case 270:
						// below
						if(Math.abs(piece.getLeft()-previousPiece.getLeft()) <= snapTolerance &&
						   Math.abs(previousPiece.getTop()-(piece.getTop()+tabSize)) <= snapTolerance) {
							result= true;
						}					
						
						break;
					case 180:
						// right
						if(Math.abs(piece.getTop()-previousPiece.getTop()) <= snapTolerance &&
						   Math.abs(previousPiece.getLeft()-(piece.getLeft()+tabSize)) <= snapTolerance) {
							result= true;
						}					
						
						break;
					case 90:
						// above
						if(Math.abs(piece.getLeft()-previousPiece.getLeft()) <= snapTolerance &&
						   Math.abs(piece.getTop()-(previousPiece.getTop()+tabSize)) <= snapTolerance) {
							result= true;
						}	
						
						break;
					}
				}
			}
		}
		
		return result;
	}

	/**
	 * Hit-tests every visible piece and considers only unplaced ones. The highest zOrder whose
	 * bitmap pixel under the finger is opaque wins. Otherwise the highest zOrder whose inner area,
	 * 5% to 95% of its width, contains the touch point is chosen, even if it lands in a hole or
	 * notch.
	 */
	private BorderedPiece pieceAt(float x, float y) {
		
		// Select the top visible and touchable piece but give priority to
		// pieces that have the touch position actually inside and not in a notch 
		// or the empty space inside a notch.
		BorderedPiece exactMatchPiece= null;
		BorderedPiece approximateMatchPiece= null;
		long exactMatchZOrderMax= -1;
		long approximateMatchZOrderMax= -1;
		
		ArrayList<BorderedPiece> intersectingPieces= new ArrayList<BorderedPiece>();
				
		for(int i= 0; i < gridSize; i++) {
			for(int j= 0; j < gridSize; j++) {
				if(pieces[i][j].isVisible() && pieces[i][j].hitTest(x, y)) {
					intersectingPieces.add(pieces[i][j]);
				}
			}
		}
		
		for(int i= intersectingPieces.size()-1; i >= 0; i--) {
			BorderedPiece piece= intersectingPieces.get(i);
			if(!piece.placed) {
				// touch position in piece-local coordinates
				int px= (int)(x-piece.getX());
				int py= (int)(y-piece.getY());
				// The local point is clamped to the bitmap, so edge touches still read a valid
				// pixel.
				px= Math.min(Math.max(0, px), piece.getBitmap().getWidth()-1);
				py= Math.min(Math.max(0, py), piece.getBitmap().getHeight()-1);
				int partialWidthMargin= (int)(piece.getWidth()*0.05f);
				int fullWidthMargin= (int)(piece.getWidth()*0.95f);
				
				if(piece.rotationDegrees != 0) {
					// A rotated piece maps the touch point back through its inverse matrix, so the
					// pixel test uses the unrotated bitmap.
					float[] values= new float[] { x, y };
					
					Matrix matrix= piece.getInverseMatrix();
					
					if(matrix != null) {
						matrix.mapPoints(values);	
					}
					
					px= (int)(values[0] - piece.getX());
					py= (int)(values[1]  - piece.getY());

					px= Math.min(Math.max(0, px), piece.getBitmap().getWidth()-1);
					py= Math.min(Math.max(0, py), piece.getBitmap().getHeight()-1);

					int clr= piece.getBitmap().getPixel(px, py);
					
					// Any non-zero alpha byte counts as touching the piece itself.
					if((clr & 0xff000000) != 0) {
						if(piece.zOrder > exactMatchZOrderMax) {
							exactMatchZOrderMax= piece.zOrder;
							exactMatchPiece= piece;
						}
					}
					
					// Approximate matches are recorded only until an exact match exists, and an
					// exact match always wins in the return value.
					if(exactMatchPiece == null) {
						if(piece.zOrder > approximateMatchZOrderMax &&
							px > partialWidthMargin && px < fullWidthMargin &&
							py > partialWidthMargin && py < fullWidthMargin) {
							
							approximateMatchZOrderMax= piece.zOrder;
							approximateMatchPiece= piece;
						}
					}
				} else {
					int clr= piece.getBitmap().getPixel(px, py);
				
					if((clr & 0xff000000) != 0) {
						if(piece.zOrder > exactMatchZOrderMax) {
							exactMatchZOrderMax= piece.zOrder;
							exactMatchPiece= piece;
						}
					}
					
					if(exactMatchPiece == null) {
						if(piece.zOrder > approximateMatchZOrderMax && 
							px > partialWidthMargin && px < fullWidthMargin &&
							py > partialWidthMargin && py < fullWidthMargin) {
							approximateMatchZOrderMax= piece.zOrder;
							approximateMatchPiece= piece;
						}
					}
				}
			}
		}
		
		return (exactMatchPiece != null) ? exactMatchPiece : approximateMatchPiece; 
	}

	/* Edge shape that matches the given edge of a neighbour. */
	private int oppositeEdge(int variant) {
		switch(variant) {
		case 0: return 1;
		case 1: return 0;
		default: return 2;
		}
	}

}
