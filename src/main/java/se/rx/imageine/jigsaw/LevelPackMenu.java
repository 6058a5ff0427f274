package se.rx.imageine.jigsaw;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.MotionEvent;

import java.util.ArrayList;

import se.rx.render.Interpolators;
import se.rx.gl.animation.Animation;
import se.rx.gl.animation.AnimationPool;
import se.rx.gl.render.RenderView;
import se.rx.gl.resource.DrawableLoader;
import se.rx.gl.resource.ResourceCache;
import se.rx.gl.ui.Element;
import se.rx.gl.ui.ImageElement;
import se.rx.gl.ui.TextElement;
import se.rx.imageine.MainController;
import se.rx.imageine.game.GameState;
import se.rx.imageine.game.PackFrame;
import se.rx.imageine.game.PackRegistry;
import se.rx.imageine.premium.R;
import se.rx.imageine.widget.IconButton;

public class LevelPackMenu extends Screen
{
    private boolean interactive;

    private boolean atLastPage;
    private boolean atFirstPage;

    private int pageIndex;
    private boolean movingForward;

    //UI Elements
    private Element root;
    private Element gridHolder;
    private Element prevButtonView;
    private Element nextButtonView;
    private PackFrame.FramedImage prevArrow;
    private PackFrame.FramedImage nextArrow;
    private IconButton backButton;
    private TextElement[] cellLabels;
    private Element[] cellViews;
    private PackFrame.FramedImage[][] cellPanels;
    private int cellSize;

    private Element pressedCell;
    private int pressedIndex;

    private final ResourceCache imageLoader;
    private final DrawableLoader drawableLoader;
    private final RenderView clock;

    public LevelPackMenu(MainController context)
    {
        super(context);
        Resources resources = context.getContext().getResources();

        this.cellPanels = new PackFrame.FramedImage[6][3];
        this.cellViews = new Element[6];
        this.cellLabels = new TextElement[6];

        this.movingForward = false;

        this.clock = scene.getRenderView();
        this.imageLoader = scene.getResourceCache();
        this.drawableLoader = DrawableLoader.getInstance(resources);
        AnimationPool.getInstance();
    }

    private void populatePage()
    {
        ArrayList<Integer> indices = PackRegistry.getPackIds(true);
        int entries = indices.size();

        //Fill in visible cells
        if (pageIndex <= entries / 6)
        {
            for (int i = 0; i < 6; i++)
            {
                // Six packs fill each page, and slot i on page p holds list position p * 6 + i.
                // Slots past the end of the list are hidden rather than cleared, so touch handling
                // skips them.
                if ((pageIndex * 6) + i < entries)
                {
                    int index = indices.get((pageIndex * 6) + i);

                    cellPanels[i][0].setImage(PackRegistry.loadPreview(context, drawableLoader, index, 0, cellSize));
                    cellPanels[i][1].setImage(PackRegistry.loadPreview(context, drawableLoader, index, 1, cellSize));
                    cellPanels[i][2].setImage(PackRegistry.loadPreview(context, drawableLoader, index, 2, cellSize));

                    // The frame style follows PackRegistry.isCompleted(index, 1). A pack gets the
                    // plain frames until then, and gold side frames after. The front panel turns
                    // gold only when the variant is not 1.
                    if (!PackRegistry.isCompleted(index, 1))
                    {
                        cellPanels[i][0].setFrame(imageLoader, PackFrame.STYLE_TALL);
                        cellPanels[i][1].setFrame(imageLoader, PackFrame.STYLE_PLAIN);
                        cellPanels[i][2].setFrame(imageLoader, PackFrame.STYLE_PLAIN);
                    }
                    else
                    {
                        if (PackRegistry.getVariant(index) != 1)
                        {
                            cellPanels[i][0].setFrame(imageLoader, PackFrame.STYLE_TALL_GOLD);
                        }
                        else
                        {
                            cellPanels[i][0].setFrame(imageLoader, PackFrame.STYLE_TALL);
                        }

                        cellPanels[i][1].setFrame(imageLoader, PackFrame.STYLE_GOLD);
                        cellPanels[i][2].setFrame(imageLoader, PackFrame.STYLE_GOLD);
                    }

                    cellLabels[i].setText(PackRegistry.getName(scene, index));
                    // The label is placed again after each new text, because its width changes
                    // with the text and alignTo centres it on the current size.
                    cellLabels[i].alignTo(0.5f, 0.5f, cellPanels[i][0].getContentArea(), 0.5f, 0.45f);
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
            // Only a page after the first can reach this branch, so pageIndex * 6 - 1 is at least
            // 5 and names the last pack of the previous page. That index is always below entries
            // while the page itself is in range.
            if (((pageIndex * 6) - 1) < entries)
            {
                int upDrawableIndex = indices.get((pageIndex * 6) - 1);
                prevArrow.setImage(PackRegistry.loadPreview(context, drawableLoader, upDrawableIndex, 0, cellSize));
            }
            else
            {
                prevArrow.setImage(drawableLoader.loadFitted(R.drawable.imageine_expansion_pack_1_preview, cellSize, cellSize));
            }

            // The cue fades from its current alpha. A cue that is already showing stays visible,
            // but it still takes a blocking slot until its animation ends.
            fadeInCue(prevButtonView, clock.getTime());
            atFirstPage = false;
        }
        else
        {
            atFirstPage = true;
        }

        // (entries - 1) / 6 is the index of the last page. With 13 packs it is 2, so pages 0 and 1
        // show a next cue and page 2 does not. With 0 packs it is 0, and page 0 counts as the last
        // page.
        if (pageIndex != (entries - 1) / 6)
        {
            // This is the first pack of the following page, the same one a forward turn will show
            // in cell 0.
            int downDrawableIndex = indices.get((pageIndex + 1) * 6);
            nextArrow.setImage(PackRegistry.loadPreview(context, drawableLoader, downDrawableIndex, 0, cellSize));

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
                // This runs on the executor thread, and it sets images and frames on elements that
                // the render side draws. The slide-in is started only after the work is done, in
                // onPostExecute.
                populatePage();
                System.gc();
                return null;
            }

            @Override
            protected void onPostExecute(Void nullResult)
            {
                // The grid slides in from the side given by the last turn direction. refreshAction
                // then ends the block that turnPage started.
                slideInThen(gridHolder, movingForward, clock.getTime(), refreshAction);
            }
        };
    }

    private void layoutPackCell(Element holder, Element topFrame, Element bottomFrame, PackFrame.FramedImage main, TextElement label)
    {
        if (topFrame != null)
        {
            // All three panels share the same anchor at the top centre, about 9.4% down the
            // holder. The back two are then rotated 30 and 15 degrees about their centres, so they
            // fan out behind the main panel.
            topFrame.alignToScaled(0.5f, 0f, holder, 0.5f, 0.093704246f, true);
            topFrame.setRotation(30f, 0.5f, 0.5f);
            holder.addChild(topFrame);
        }

        if (bottomFrame != null)
        {
            bottomFrame.alignToScaled(0.5f, 0f, holder, 0.5f, 0.093704246f, true);
            bottomFrame.setRotation(15f, 0.5f, 0.5f);
            holder.addChild(bottomFrame);
        }

        // The main panel is added after the rotated frames so that it draws on top of them.
        main.alignToScaled(0.5f, 0f, holder, 0.5f, 0.093704246f, true);
        holder.addChild(main);

        label.alignTo(0.5f, 0.5f, main.getContentArea(), 0.5f, 0.45f);
        holder.addChild(label);
    }

    protected void fadeInCue(Element view, long time)
    {
        Animation anim = AnimationPool.getInstance().obtainAlpha(view, view.getAlpha(),
                255, 200L, Interpolators.getLinear());
        anim.setStartTime(time);
        anim.setShowOnStart(true);
        anim.setOnFinished(animationEndAction);

        // Each cue animation starts its own block, and animationEndAction ends it. Two cues fading
        // together must both finish before touches are taken again.
        startBlocking();
        scene.addAnimation(anim);
    }

    protected void fadeOutCue(Element view, long time)
    {
        Animation anim = AnimationPool.getInstance().obtainAlpha(view, view.getAlpha(),
                0, 200L, Interpolators.getLinear());
        anim.setStartTime(time);
        anim.setOnFinished(animationEndAction);

        startBlocking();
        scene.addAnimation(anim);
    }

    @Override public void onStart()
    {
        root = new Element(scene, context.getRegion(13));
        root.setVisible(false);

        gridHolder = new Element(scene, root.getX(), root.getY(), (int)root.getWidth(), (int)root.getHeight());

        //Buttons and labels
        int glassPreviewButtonSize =
                (int)((root.getWidth() / 4) - (2 * context.getMargin()));
        // This scales the quarter-width slot by 240/740. For example, a 740 px slot gives a 240 px
        // glass button, and the back icon inside it is half that, 120 px.
        glassPreviewButtonSize = glassPreviewButtonSize * 240 / 740;
        int backButtonSize = (int)(glassPreviewButtonSize * 0.5f);

        int headerSize = (int)(glassPreviewButtonSize * scene.getFloat("select_level_pack_header_multiplier"));

        imageLoader.load(R.id.GLASS_PREVIEW_OFF, R.drawable.glass_preview_white, glassPreviewButtonSize, glassPreviewButtonSize);
        imageLoader.load(R.id.MAIN_MENU_BACK_HOLO, R.drawable.back_holo, backButtonSize, backButtonSize);

        backButton = new IconButton(scene, false, R.id.GLASS_PREVIEW_OFF, R.id.MAIN_MENU_BACK_HOLO);
        backButton.alignToWithMargin(0f, 0f, root, 0f, 0f, context.getMargin(), context.getMargin(), true);

        root.addChild(backButton);

        // The width holds four margins and about 4.47 cell widths: three grid cells plus the space
        // used by the two page-turn cues.
        int horizontalNormal = (int)((root.getWidth() - (4 * context.getMargin())) / 4.4700003f);
        // The height left below the back button and three margins is split into two rows of cells.
        int verticalNormal = (int)((root.getHeight() - backButton.getHeight() - (3 * context.getMargin())) / 2f);

        int cellSmallerDimension = Math.min(verticalNormal, horizontalNormal);
        // Frame sizes are fixed ratios of the cell. With a 1366 px cell, plain frames are 1000 px
        // and tall frames are 1150 px high.
        int cellVerticalKeep = cellSmallerDimension * 1000 / 1366;
        int cellVerticalMountain = cellSmallerDimension * 1150 / 1366;

        cellSize = PackFrame.computeImageSize(imageLoader, cellVerticalKeep, 1);
        int cellTextSize = (int)(cellVerticalKeep * scene.getFloat("select_level_pack_label_text_multiplier"));

        PackFrame.registerFrame(imageLoader, R.drawable.frame_tall, cellVerticalKeep, cellVerticalMountain, 1, PackFrame.STYLE_TALL);
        PackFrame.registerFrame(imageLoader, R.drawable.frame_gold, cellVerticalKeep, cellVerticalKeep, 1, PackFrame.STYLE_GOLD);
        PackFrame.registerFrame(imageLoader, R.drawable.frame_tall_gold, cellVerticalKeep, cellVerticalMountain, 1, PackFrame.STYLE_TALL_GOLD);

        //Header
        Element headerLabel = new TextElement(scene, headerSize, scene.getString("header_select_image_pack"), Color.BLACK);
        Element headerTitle = new ImageElement(scene, drawableLoader.load(R.drawable.title_white, (int)(headerLabel.getWidth() + (headerSize * 1.5f)), glassPreviewButtonSize));
        headerTitle.alignTo(0.5f, 0f, root, 0.5f, 0f);
        headerTitle.offset(0f, context.getMargin());
        headerLabel.alignTo(0.5f, 0.5f, headerTitle, 0.5f, 0.5f);
        headerTitle.addChild(headerLabel);
        root.addChild(headerTitle);

        //Grid container panel
        Element gridContainer = new Element(scene,
                cellSmallerDimension * 3, cellSmallerDimension * 2);
        gridContainer.alignTo(0.5f, 1f, gridHolder, 0.5f, 1f);
        // The grid is first aligned to the bottom of gridHolder. It is then raised by half the
        // free space, which centres it vertically between the header and the bottom edge.
        gridContainer.offset(0f, -(gridHolder.getBounds().bottom - headerTitle.getBounds().bottom - gridContainer.getHeight()) / 2);

        //Cells
        for (int y = 0; y < 2; y++)
        {
            for (int x = 0; x < 3; x++)
            {
                int index = (y * 3) + x;

                cellViews[index] = new Element(scene, cellSmallerDimension, cellSmallerDimension);

                if (x == 0)
                {
                    if (y == 0)
                    {
                        cellViews[index].alignTo(0f, 0f, gridContainer, 0f, 0f);
                    }
                    else
                    {
                        // Cells in the second row start under cell 0, and each later cell sits to
                        // the right of the cell before it. This forms a 3 by 2 grid with cell
                        // index (y * 3) + x.
                        cellViews[index].alignTo(0f, 0f, cellViews[0], 0f, 1f);
                    }
                }
                else
                {
                    cellViews[index].alignTo(0f, 0f, cellViews[index - 1], 1f, 0f);
                }

                // Panels are created back to front, [2], then [1], then [0]. Index 0 is the front,
                // tall-styled panel that shows the pack label.
                cellPanels[index][2] = PackFrame.create(imageLoader, scene);
                cellPanels[index][1] = PackFrame.create(imageLoader, scene);
                cellPanels[index][0] = PackFrame.createStyled(imageLoader, scene, null, PackFrame.STYLE_TALL);

                cellLabels[index] = new TextElement(scene, cellTextSize, "", Color.BLACK);

                //Layout
                layoutPackCell(cellViews[index], cellPanels[index][2], cellPanels[index][1], cellPanels[index][0], cellLabels[index]);
                gridContainer.addChild(cellViews[index]);
            }
        }

        //Page turn buttons
        int horizontalRemainder = (int)((gridContainer.getX() - root.getX() - cellSmallerDimension) / 2f);
        prevButtonView = new Element(scene, cellSmallerDimension, cellSmallerDimension);
        prevButtonView.alignTo(1f, 0.5f, gridContainer, 0f, 0.5f);
        prevButtonView.offset(-horizontalRemainder, 0f);
        prevButtonView.setVisible(false);

        prevArrow = PackFrame.createStyled(imageLoader, scene, null, PackFrame.STYLE_TALL);

        layoutPackCell(prevButtonView, null, null, prevArrow,
                new TextElement(scene, cellTextSize, scene.getString("label_more_previous"), Color.BLACK));

        root.addChild(prevButtonView);

        nextButtonView = new Element(scene, cellSmallerDimension, cellSmallerDimension);
        nextButtonView.alignTo(0f, 0.5f, gridContainer, 1f, 0.5f);
        nextButtonView.offset(horizontalRemainder, 0f);
        nextButtonView.setVisible(false);

        nextArrow = PackFrame.createStyled(imageLoader, scene, null, PackFrame.STYLE_TALL);

        layoutPackCell(nextButtonView, null, null, nextArrow,
                new TextElement(scene, cellTextSize, scene.getString("label_more_next"), Color.BLACK));

        root.addChild(nextButtonView);

        //Initialisation
        gridHolder.addChild(gridContainer);

        //Start on the page holding the current pack
        pageIndex = PackRegistry.getPackIds(true).indexOf(GameState.getOffsetX()) / 6;

        populatePage();
        root.addChild(gridHolder);
    }

    @Override public void onStop()
    {
        imageLoader.clear();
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
        // Input stays blocked for the whole turn. The block is released by refreshAction after the
        // new page slides in.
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

        // The page is refilled only after the old grid has slid out, so the cells never change
        // while they are on screen.
        slideOutThen(gridHolder, forward, false, time, loadTask);
    }

    @Override public void onExit(boolean direction)
    {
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
        // Touches are ignored while the screen is not active or any animation still holds a block,
        // but they are always reported as consumed.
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
                    if (backButton.contains(x, y))
                    {
                        context.goBack();
                    }
                    //Previous page button
                    else if (!atFirstPage && prevButtonView.contains(x, y))
                    {
                        turnPage(false);
                    }
                    //Next page button
                    else if (!atLastPage && nextButtonView.contains(x, y))
                    {
                        turnPage(true);
                    }
                    else
                    {
                        // Hidden cells are skipped, so a press on an empty slot past the last pack
                        // never records an index.
                        for (int i = 0; i < 6; i++)
                        {
                            if (cellViews[i].isVisible())
                            {
                                if (cellViews[i].contains(x, y))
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
                    if (pressedCell != null && pressedCell.contains(x, y))
                    {
                        pressedCell = null;
                        ArrayList<Integer> indices = PackRegistry.getPackIds(true);
                        // The list is fetched again here, and the position is rebuilt from the
                        // current page and the pressed slot.
                        int index = indices.get((pageIndex * 6) + pressedIndex);

                        // A locked pack opens the purchase flow instead of starting the game.
                        if (PackRegistry.requiresPurchase(index) && !MainController.isPurchased(PackRegistry.getProductId(index)))
                        {
                            context.showPurchase(false, index);
                            break;
                        }

                        GameState.setOffset(index, 0);
                        context.startGame(false);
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
            endBlocking();
        }
    };

    final Runnable loadTask = new Runnable()
    {
        @Override public void run()
        {
            createPopulateTask().executeOnExecutor(context.getExecutor());
        }
    };

    private final Runnable animationEndAction = new Runnable()
    {
        @Override
        public void run()
        {
            endBlocking();
        }
    };
}
