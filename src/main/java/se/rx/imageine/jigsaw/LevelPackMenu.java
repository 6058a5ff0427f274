/*
 * Shows a paged grid of unlocked image packs, six per page, with arrow cells for the pages before
 * and after, a back button and a header. onStart builds every node once, and populatePage then
 * fills the six reused cells and the two arrow previews for the current pageIndex. A page turn
 * blocks input, fades the arrows out and slides the grid out. A serial AsyncTask then refills the
 * page on its post-execute step and slides the grid back in. Touches record the cell under a press
 * and act only when the release lands on the same cell.
 */
package se.rx.imageine.jigsaw;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.MotionEvent;

import java.util.ArrayList;

import se.rx.render.Interpolators;
import se.rx.gl.animation.Animation;
import se.rx.gl.animation.AnimationPool;
import se.rx.gl.display.Ticker;
import se.rx.gl.image.BitmapCache;
import se.rx.gl.image.BitmapLoader;
import se.rx.gl.input.BitmapView;
import se.rx.gl.input.SceneNode;
import se.rx.gl.input.TextBitmapView;
import se.rx.imageine.ImageEditorScreen;
import se.rx.imageine.frame.GameState2;
import se.rx.imageine.frame.PhotoFrames;
import se.rx.imageine.frame.WorldManager;
import se.rx.imageine.premium.R;
import se.rx.imageine.jigsaw2.GlassPreview;

public class LevelPackMenu extends JigsawScreenBase
{
    /**
     * Set true by onExit and false by onEnter; onTouch ignores every event while it is false.
     */
    private boolean interactive;

    /**
     * Both flags are written by populatePage and guard the arrow taps in onTouch, so a hidden
     * arrow at either end cannot turn the page.
     */
    private boolean atLastPage;
    private boolean atFirstPage;

    /**
     * Zero-based page into the list from WorldManager.getUnlocked(true); page p shows list
     * positions p*6 to p*6+5.
     */
    private int pageIndex;
    /**
     * Direction of the last turn, read by onPostExecute to choose the side the new page slides in
     * from.
     */
    private boolean movingForward;

    //UI Elements
    private SceneNode root;
    private SceneNode gridHolder;
    private SceneNode prevButtonView;
    private SceneNode nextButtonView;
    private PhotoFrames.FrameSet prevArrow;
    private PhotoFrames.FrameSet nextArrow;
    private GlassPreview backButton;
    private TextBitmapView[] cellLabels;
    private SceneNode[] cellViews;
    /**
     * Six cells of three frames each: index 0 is the front panel with the tall overlay, and 1 and
     * 2 sit rotated behind it.
     */
    private PhotoFrames.FrameSet[][] cellPanels;
    /**
     * Pixel size returned by PhotoFrames.applyDefaultFrame in onStart, used as the decode size for
     * every preview image.
     */
    private int cellSize;

    /**
     * The cell hit on ACTION_DOWN and its slot 0 to 5; a release selects a pack only if it lands
     * inside this same node.
     */
    private SceneNode pressedCell;
    private int pressedIndex;

    private final BitmapCache imageLoader;
    private final BitmapLoader drawableLoader;
    private final Ticker clock;

    public LevelPackMenu(ImageEditorScreen context)
    {
        super(context);
        Resources resources = context.getContext().getResources();

        // Six cells per page with three frames per cell; onStart creates the contents.
        this.cellPanels = new PhotoFrames.FrameSet[6][3];
        this.cellViews = new SceneNode[6];
        this.cellLabels = new TextBitmapView[6];

        this.movingForward = false;

        this.clock = scene.getTicker();
        this.imageLoader = scene.getResourceCache();
        this.drawableLoader = BitmapLoader.getInstance(resources);
        AnimationPool.getInstance();
    }

    private void populatePage()
    {
        ArrayList<Integer> indices = WorldManager.getUnlocked(true);
        // Each position from pageIndex*6 on is looked up in this list, so the grid and onTouch
        // must read the same list for indices to match.
        int entries = indices.size();

        //Fill in visible cells
        if (pageIndex <= entries / 6)
        {
            for (int i = 0; i < 6; i++)
            {
                // Slots past the list end are hidden; with 8 entries on page 1, slots 0 and 1 show
                // positions 6 and 7 and slots 2 to 5 are hidden.
                if ((pageIndex * 6) + i < entries)
                {
                    int index = indices.get((pageIndex * 6) + i);

                    // Each of the three frames gets its own preview of the same pack, selected by
                    // the fourth argument 0, 1 or 2.
                    cellPanels[i][0].setImage(WorldManager.getWorldPreview(context, drawableLoader, index, 0, cellSize));
                    cellPanels[i][1].setImage(WorldManager.getWorldPreview(context, drawableLoader, index, 1, cellSize));
                    cellPanels[i][2].setImage(WorldManager.getWorldPreview(context, drawableLoader, index, 2, cellSize));

                    // The frame style follows WorldManager.isLocked(index, 1). A pack gets the
                    // plain frames while it is open, and gold side frames while it is locked. The
                    // front panel turns gold only when the variant is not 1.
                    if (!WorldManager.isLocked(index, 1))
                    {
                        cellPanels[i][0].loadEdges(imageLoader, PhotoFrames.tallFrameIds);
                        cellPanels[i][1].loadEdges(imageLoader, PhotoFrames.frameIds);
                        cellPanels[i][2].loadEdges(imageLoader, PhotoFrames.frameIds);
                    }
                    else
                    {
                        if (WorldManager.getWorldDiff(index) != 1)
                        {
                            cellPanels[i][0].loadEdges(imageLoader, PhotoFrames.tallPremiumFrameIds);
                        }
                        else
                        {
                            cellPanels[i][0].loadEdges(imageLoader, PhotoFrames.tallFrameIds);
                        }

                        cellPanels[i][1].loadEdges(imageLoader, PhotoFrames.premiumFrameIds);
                        cellPanels[i][2].loadEdges(imageLoader, PhotoFrames.premiumFrameIds);
                    }

                    // The label is re-aligned after its text changes, with the same anchors that
                    // layoutPackCell used.
                    cellLabels[i].setText(WorldManager.getWorldTitle(scene, index));
                    cellLabels[i].alignTo(0.5f, 0.5f, cellPanels[i][0].getBottomEdge(), 0.5f, 0.45f);
                    cellViews[i].setVisible(true);
                }
                else
                {
                    cellViews[i].setVisible(false);
                }
            }
        }

        //Set previews on the page turn buttons
        if (pageIndex != 0)
        {
            // The previous arrow shows the last pack of the page before, position pageIndex*6-1;
            // if that is past the list end a fixed drawable is used instead.
            if (((pageIndex * 6) - 1) < entries)
            {
                int upDrawableIndex = indices.get((pageIndex * 6) - 1);
                prevArrow.setImage(WorldManager.getWorldPreview(context, drawableLoader, upDrawableIndex, 0, cellSize));
            }
            else
            {
                prevArrow.setImage(drawableLoader.decodeResource(R.drawable.imageine_expansion_pack_1_preview, cellSize, cellSize));
            }

            fadeInCue(prevButtonView, clock.getTime());
            atFirstPage = false;
        }
        else
        {
            atFirstPage = true;
        }

        // Integer division marks the last page: 13 entries give (13-1)/6 = 2, so page 2 is last;
        // with no entries (0-1)/6 is 0 in Java, so page 0 counts as last.
        if (pageIndex != (entries - 1) / 6)
        {
            // The next arrow previews the first pack of the next page, position (pageIndex+1)*6.
            int downDrawableIndex = indices.get((pageIndex + 1) * 6);
            nextArrow.setImage(WorldManager.getWorldPreview(context, drawableLoader, downDrawableIndex, 0, cellSize));

            fadeInCue(nextButtonView, clock.getTime());
            atLastPage = false;
        }
        else
        {
            atLastPage = true;
        }
    }

    final AsyncTask<Void, Void, Void> createPopulateTask()
    {
        return new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected void onPreExecute() { }

            @Override
            protected Void doInBackground(Void... nullParams)
            {
                // The background step only asks for garbage collection; all the page work is done
                // in onPostExecute.
                System.gc();
                return null;
            }

            @Override
            protected void onPostExecute(Void nullResult)
            {
                // The page is filled here, on the thread that draws, since it sets images and
                // frames on drawn elements and starts the cue fades. The grid then slides in from
                // the side given by the last turn direction, and refreshAction ends the block that
                // turnPage started.
                populatePage();
                slideInThen(gridHolder, movingForward, clock.getTime(), refreshAction);
            }
        };
    }

    private void layoutPackCell(SceneNode holder, SceneNode topFrame, SceneNode bottomFrame, PhotoFrames.FrameSet main, TextBitmapView label)
    {
        // Both back frames are optional; the arrow cells pass null and get only the front panel
        // and label.
        if (topFrame != null)
        {
            // All three frames share one anchor so they stack on the same spot, and the back two
            // are turned 30 and 15 degrees about their own centres.
            topFrame.alignToRounded(0.5f, 0f, holder, 0.5f, 0.093704246f, true);
            topFrame.setRotationRelative(30f, 0.5f, 0.5f);
            holder.addChild(topFrame);
        }

        if (bottomFrame != null)
        {
            bottomFrame.alignToRounded(0.5f, 0f, holder, 0.5f, 0.093704246f, true);
            bottomFrame.setRotationRelative(15f, 0.5f, 0.5f);
            holder.addChild(bottomFrame);
        }

        // The front panel is added after the back frames, and the label last, so it is the last
        // frame in the holder's child order.
        main.alignToRounded(0.5f, 0f, holder, 0.5f, 0.093704246f, true);
        holder.addChild(main);

        label.alignTo(0.5f, 0.5f, main.getBottomEdge(), 0.5f, 0.45f);
        holder.addChild(label);
    }

    protected void fadeInCue(SceneNode view, long time)
    {
        // Fades from the current alpha to 255 over 200 ms, so a cue already partly visible does
        // not jump.
        Animation anim = AnimationPool.getInstance().obtainAlpha(view, view.getAlpha(),
                255, 200L, Interpolators.getLinear());
        anim.setStartTime(time);
        anim.setHideOnEnd(true);
        anim.setEndAction(animationEndAction);

        // Input stays blocked until animationEndAction runs at the end of this fade.
        startBlocking();
        scene.addAnimation(anim);
    }

    protected void fadeOutCue(SceneNode view, long time)
    {
        // Same as fadeInCue but down to alpha 0.
        Animation anim = AnimationPool.getInstance().obtainAlpha(view, view.getAlpha(),
                0, 200L, Interpolators.getLinear());
        anim.setStartTime(time);
        anim.setEndAction(animationEndAction);

        startBlocking();
        scene.addAnimation(anim);
    }

    @Override public void onStart()
    {
        // Root starts hidden and is added to the scene only by onExit, which also fades it in.
        root = new SceneNode(scene, context.getCropRect(13));
        root.setVisible(false);

        // gridHolder takes root's bounds so the whole grid can slide as one node while the header,
        // back button and arrows stay put.
        gridHolder = new SceneNode(scene, root.getX(), root.getY(), (int)root.getWidth(), (int)root.getHeight());

        //Buttons and labels
        int glassPreviewButtonSize =
                (int)((root.getWidth() / 4) - (2 * context.getMargin()));
        // Worked example: root width 1480 and margin 10 give 1480/4 - 20 = 350, then 350*240/740 =
        // 113, and the back button gets 56.
        glassPreviewButtonSize = glassPreviewButtonSize * 240 / 740;
        int backButtonSize = (int)(glassPreviewButtonSize * 0.5f);

        int headerSize = (int)(glassPreviewButtonSize * scene.getDimen("select_level_pack_header_multiplier"));

        // These nine-patches are cached under the ids that the GlassPreview below draws with, so
        // they must be put first.
        imageLoader.putNinePatch(R.id.GLASS_PREVIEW_OFF, R.drawable.glass_preview_white, glassPreviewButtonSize, glassPreviewButtonSize);
        imageLoader.putNinePatch(R.id.MAIN_MENU_BACK_HOLO, R.drawable.back_holo, backButtonSize, backButtonSize);

        backButton = new GlassPreview(scene, false, R.id.GLASS_PREVIEW_OFF, R.id.MAIN_MENU_BACK_HOLO);
        backButton.alignToOffset(0f, 0f, root, 0f, 0f, context.getMargin(), context.getMargin(), true);

        root.addChild(backButton);

        int horizontalNormal = (int)((root.getWidth() - (4 * context.getMargin())) / 4.4700003f);
        // The cell side is the smaller of a width share and half the height left under the back
        // button.
        int verticalNormal = (int)((root.getHeight() - backButton.getHeight() - (3 * context.getMargin())) / 2f);

        int cellSmallerDimension = Math.min(verticalNormal, horizontalNormal);
        // Example with a 300 px cell: the square frame height is 300*1000/1366 = 219 and the tall
        // frame height 300*1150/1366 = 252.
        int cellVerticalKeep = cellSmallerDimension * 1000 / 1366;
        int cellVerticalMountain = cellSmallerDimension * 1150 / 1366;

        cellSize = PhotoFrames.applyDefaultFrame(imageLoader, cellVerticalKeep, 1);
        int cellTextSize = (int)(cellVerticalKeep * scene.getDimen("select_level_pack_label_text_multiplier"));

        // Slices the tall, gold and tall gold frames under the id sets that populatePage later
        // switches between.
        PhotoFrames.applyFrameSlices(imageLoader, R.drawable.frame_tall, cellVerticalKeep, cellVerticalMountain, 1, PhotoFrames.tallFrameIds);
        PhotoFrames.applyFrameSlices(imageLoader, R.drawable.frame_gold, cellVerticalKeep, cellVerticalKeep, 1, PhotoFrames.premiumFrameIds);
        PhotoFrames.applyFrameSlices(imageLoader, R.drawable.frame_tall_gold, cellVerticalKeep, cellVerticalMountain, 1, PhotoFrames.tallPremiumFrameIds);

        //Header
        SceneNode headerLabel = new TextBitmapView(scene, headerSize, scene.getString("header_select_image_pack"), Color.BLACK);
        // The header plate is the label width plus 1.5 header sizes wide and as tall as the glass
        // button.
        SceneNode headerTitle = new BitmapView(scene, drawableLoader.createNinePatch(R.drawable.title_white, (int)(headerLabel.getWidth() + (headerSize * 1.5f)), glassPreviewButtonSize));
        headerTitle.alignTo(0.5f, 0f, root, 0.5f, 0f);
        headerTitle.move(0f, context.getMargin());
        headerLabel.alignTo(0.5f, 0.5f, headerTitle, 0.5f, 0.5f);
        headerTitle.addChild(headerLabel);
        root.addChild(headerTitle);

        //Grid container panel
        SceneNode gridContainer = new SceneNode(scene,
                cellSmallerDimension * 3, cellSmallerDimension * 2);
        gridContainer.alignTo(0.5f, 1f, gridHolder, 0.5f, 1f);
        // The container is first pinned to the holder's bottom, then raised by half the gap under
        // the header to centre it; bottom 700, header bottom 100 and height 400 give a gap of 200
        // and a move of -100.
        gridContainer.move(0f, -(gridHolder.getBounds().bottom - headerTitle.getBounds().bottom - gridContainer.getHeight()) / 2);

        //Cells
        for (int y = 0; y < 2; y++)
        {
            for (int x = 0; x < 3; x++)
            {
                // Row-major slot number, so row 1, column 2 is slot 5.
                int index = (y * 3) + x;

                cellViews[index] = new SceneNode(scene, cellSmallerDimension, cellSmallerDimension);

                if (x == 0)
                {
                    if (y == 0)
                    {
                        cellViews[index].alignTo(0f, 0f, gridContainer, 0f, 0f);
                    }
                    else
                    {
                        // The first cell of the second row hangs below cell 0; the others chain to
                        // the right of the previous cell.
                        cellViews[index].alignTo(0f, 0f, cellViews[0], 0f, 1f);
                    }
                }
                else
                {
                    cellViews[index].alignTo(0f, 0f, cellViews[index - 1], 1f, 0f);
                }

                cellPanels[index][2] = PhotoFrames.createFrame(imageLoader, scene);
                cellPanels[index][1] = PhotoFrames.createFrame(imageLoader, scene);
                cellPanels[index][0] = PhotoFrames.createFrameWithOverlayIds(imageLoader, scene, null, PhotoFrames.tallFrameIds);

                cellLabels[index] = new TextBitmapView(scene, cellTextSize, "", Color.BLACK);

                //Layout
                layoutPackCell(cellViews[index], cellPanels[index][2], cellPanels[index][1], cellPanels[index][0], cellLabels[index]);
                gridContainer.addChild(cellViews[index]);
            }
        }

        //Page turn buttons
        int horizontalRemainder = (int)((gridContainer.getX() - root.getX() - cellSmallerDimension) / 2f);
        prevButtonView = new SceneNode(scene, cellSmallerDimension, cellSmallerDimension);
        prevButtonView.alignTo(1f, 0.5f, gridContainer, 0f, 0.5f);
        prevButtonView.move(-horizontalRemainder, 0f);
        prevButtonView.setVisible(false);

        prevArrow = PhotoFrames.createFrameWithOverlayIds(imageLoader, scene, null, PhotoFrames.tallFrameIds);

        layoutPackCell(prevButtonView, null, null, prevArrow,
                new TextBitmapView(scene, cellTextSize, scene.getString("label_more_previous"), Color.BLACK));

        // The arrows belong to root, not gridHolder, so they do not slide; they start hidden until
        // populatePage fades them in.
        root.addChild(prevButtonView);

        nextButtonView = new SceneNode(scene, cellSmallerDimension, cellSmallerDimension);
        nextButtonView.alignTo(0f, 0.5f, gridContainer, 1f, 0.5f);
        nextButtonView.move(horizontalRemainder, 0f);
        nextButtonView.setVisible(false);

        nextArrow = PhotoFrames.createFrameWithOverlayIds(imageLoader, scene, null, PhotoFrames.tallFrameIds);

        layoutPackCell(nextButtonView, null, null, nextArrow,
                new TextBitmapView(scene, cellTextSize, scene.getString("label_more_next"), Color.BLACK));

        root.addChild(nextButtonView);

        //Initialisation
        gridHolder.addChild(gridContainer);

        //Start on the page holding the current pack
        pageIndex = WorldManager.getUnlocked(true).indexOf(GameState2.getOffsetX()) / 6;

        // The first fill runs at once on this thread; later fills go through loadTask.
        populatePage();
        root.addChild(gridHolder);
    }

    @Override public void onStop()
    {
        imageLoader.evictUnused();
    }

    private void turnPage(boolean forward)
    {
        if (forward)
        {
            pageIndex++;
        }
        else
        {
            pageIndex--;
        }

        movingForward = forward;
        // Input is blocked from the start of the turn; refreshAction ends this block after the new
        // page has slid in.
        startBlocking();
        long time = clock.getTime();

        //Fade out cues
        if (prevButtonView.isVisible())
        {
            fadeOutCue(prevButtonView, time);
        }
        if (nextButtonView.isVisible())
        {
            fadeOutCue(nextButtonView, time);
        }

        // loadTask runs once the grid has slid out, so the old page is off screen before the cells
        // are refilled.
        slideOutThen(gridHolder, forward, false, time, loadTask);
    }

    @Override public void onExit(boolean direction)
    {
        // onExit shows the menu and enables input, and onEnter fades it out and disables input.
        scene.addElement(root);
        fadeIn(root, clock.getTime());
        interactive = true;
    }

    @Override public void onEnter(boolean direction)
    {
        interactive = false;
        fadeOut(root, true, clock.getTime());
    }

    @Override
    public boolean onTouch(MotionEvent event)
    {
        // The event is consumed even when ignored, since true is returned on every path.
        if (interactive && !isBlocked())
        {
            float x = event.getX();
            float y = event.getY();
            int action = event.getAction();

            switch (action)
            {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                {
                    //Back button
                    if (backButton.containsPoint(x, y))
                    {
                        context.goBack();
                    }
                    //Previous page button
                    else if (!atFirstPage && prevButtonView.containsPoint(x, y))
                    {
                        turnPage(false);
                    }
                    //Next page button
                    else if (!atLastPage && nextButtonView.containsPoint(x, y))
                    {
                        turnPage(true);
                    }
                    else
                    {
                        // Hidden cells are skipped because they hold no pack on this page; the
                        // first visible cell under the point wins.
                        for (int i = 0; i < 6; i++)
                        {
                            if (cellViews[i].isVisible())
                            {
                                if (cellViews[i].containsPoint(x, y))
                                {
                                    pressedCell = cellViews[i];
                                    pressedIndex = i;
                                    break;
                                }
                            }
                        }
                    }
                    break;
                }

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_CANCEL:
                {
                    //Pick pack button
                    if (pressedCell != null && pressedCell.containsPoint(x, y))
                    {
                        pressedCell = null;
                        ArrayList<Integer> indices = WorldManager.getUnlocked(true);
                        // Rebuilds the position from page and slot: page 1, slot 4 reads list
                        // position 10.
                        int index = indices.get((pageIndex * 6) + pressedIndex);

                        // An expansion pack world whose pack is not installed opens the tool
                        // screen instead, and break skips the carousel request.
                        if (WorldManager.isExpansionPackWorld(index) && !ImageEditorScreen.isExpansionPackInstalled(WorldManager.getExpPackIndex(index)))
                        {
                            context.requestToolScreen(false, index, 0, 1);
                            break;
                        }

                        // The chosen pack is stored in GameState2, which onStart reads back
                        // through getOffsetX to open on that pack's page.
                        GameState2.setOffset(index, 0);
                        context.requestCarouselScreen(false);
                    }
                    break;
                }
            }
        }
        return true;
    }

    //Ends the input block once the new page has slid in
    final Runnable refreshAction = new Runnable()
    {
        @Override public void run()
        {
            stopBlocking();
        }
    };

    final Runnable loadTask = new Runnable()
    {
        @Override public void run()
        {
            // The serial executor runs these tasks one at a time in order.
            createPopulateTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }
    };

    /**
     * Shared by both cue fades; each run ends the block started by one fade.
     */
    private final Runnable animationEndAction = new Runnable()
    {
        @Override
        public void run()
        {
            stopBlocking();
        }
    };
}
