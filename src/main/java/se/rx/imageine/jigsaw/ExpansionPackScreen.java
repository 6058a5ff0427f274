/*
 * Shows an offer screen for one expansion pack and sends the user to the store to get it. The
 * constructor resolves the pack's display code through WorldManager. onStart builds a title plate,
 * a tilted framed preview of the pack, a dark info panel with header, text and download button,
 * and a close button. onExit adds the root and enables touch, onEnter disables it and fades out,
 * and onTouch handles the two buttons.
 */
package se.rx.imageine.jigsaw;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.MotionEvent;

import se.rx.gl.animation.AnimationPool;
import se.rx.gl.image.BitmapCache;
import se.rx.gl.image.BitmapLoader;
import se.rx.gl.display.Ticker;
import se.rx.gl.input.BitmapView;
import se.rx.gl.input.SceneNode;
import se.rx.gl.input.TextBitmapView;
import se.rx.imageine.ImageEditorScreen;
import se.rx.imageine.frame.PhotoFrames;
import se.rx.imageine.frame.WorldManager;
import se.rx.imageine.jigsaw2.GlassPreview;
import se.rx.imageine.jigsaw2.ToggleButton;
import se.rx.imageine.premium.R;

public class ExpansionPackScreen extends JigsawScreenBase
{
    private SceneNode rootNode;
    private GlassPreview closeButton;
    private ToggleButton downloadButton;

    private final Ticker clock;

    private final BitmapLoader textureLoader;
    private final BitmapCache textureCache;
    private boolean active;

    /**
     * packId selects the preview image; packCode is derived from it and appears in the title, the
     * text and the store package id.
     */
    private final int packId;
    private final int packCode;
    
    public ExpansionPackScreen(ImageEditorScreen screen, int packId)
    {
        super(screen);
        final Context context = screen.getContext();
        final Resources res = context.getResources();
        clock = scene.getTicker();
        textureCache = scene.getResourceCache();
        textureLoader = BitmapLoader.getInstance(res);
        AnimationPool.getInstance();
        this.packId = packId;
        this.packCode = WorldManager.getExpPackIndex(packId);
    }

    @Override
    public void onEnter(boolean forced)
    {
        // Touch is turned off before the fade, so onTouch swallows any event while the root fades
        // out.
        active = false;
        fadeOut(rootNode, true, clock.getTime());
    }

    @Override
    public void onExit(boolean forced)
    {
        // Needs rootNode from onStart; touch is enabled only after the node is added and its
        // fade-in has started.
        scene.addElement(rootNode);
        fadeIn(rootNode, clock.getTime());
        active = true;
    }

    @Override
    public void onStart()
    {
        // All sizes below derive from the root's width: buttonWidth is a quarter minus two
        // margins, and the heights use 240:960 and 240:740. Example: root 1280 and margin 16 give
        // buttonWidth 288, main height 72 and done height 93.
        rootNode = new SceneNode(scene, context.getCropRect(25));

        final int buttonWidth = (int)(rootNode.getWidth() / 4 - context.getMargin() * 2);
        final int mainButtonHeight = buttonWidth * 240/960;
        final int doneButtonHeight = buttonWidth * 240/740;
        final int squareButtonHeight = doneButtonHeight;
        final int smallButtonTextSize = (int)(mainButtonHeight*scene.getDimen("download_image_pack_small_button_text_multiplier"));
        final int backButtonSize = (int)(0.5f * squareButtonHeight);
        final int headerTextSize = (int)(doneButtonHeight*scene.getDimen("download_image_pack_header_text_multiplier"));
        final int proButtonTextSize = (int)(doneButtonHeight*scene.getDimen("share_or_like_title_text_multiplier"));
        textureCache.putNinePatch(R.id.GLASS_PREVIEW_OFF, R.drawable.glass_preview_white, squareButtonHeight, doneButtonHeight);
        textureCache.putNinePatch(R.id.MAIN_MENU_DOWNLOAD_HOLO, R.drawable.download_holo, backButtonSize, backButtonSize);
        textureCache.putNinePatch(R.id.MAIN_MENU_BACK_HOLO, R.drawable.back_holo, backButtonSize, backButtonSize);

        closeButton = new GlassPreview(scene, false, R.id.GLASS_PREVIEW_OFF, R.id.MAIN_MENU_BACK_HOLO);
        closeButton.alignToOffset(0, 0, rootNode, 0, 0, context.getMargin(), context.getMargin(), true);
        rootNode.addChild(closeButton);

        // The preview tile is square, limited by a 3.5th of the width and by 80% of the height
        // left below the close button.
        final int maxWidth = (int)((rootNode.getWidth() - context.getMargin() * 3)/3.5f);
        final int maxHeight = (int)((rootNode.getHeight() - closeButton.getHeight() - context.getMargin() * 3) * 0.8f);
        final int tileSize = Math.min(maxHeight, maxWidth);
        final int winW = (int)(buttonWidth*1.2f);
        final int winH = (int)(mainButtonHeight*1.2f);
        textureCache.putNinePatch(R.id.GLASS_BUTTON_GOLD, R.drawable.glass_text_window_gold, winW, winH);
        // The id returned here is passed to getWorldPreview together with packId.
        final int frameId = PhotoFrames.applyFrameSlices(textureCache, R.drawable.frame, tileSize, tileSize, 1, PhotoFrames.frameIds);

        final SceneNode frame = PhotoFrames.createFrameWithOverlayIds(textureCache, scene, new BitmapView(scene, WorldManager.getWorldPreview(context, textureLoader, packId, 0, frameId)), PhotoFrames.frameIds);
        // The frame is tilted in 3D and centered at a quarter of the root's width, slightly below
        // the middle.
        frame.setRotation3D(0, -20, -15);
        frame.alignToRounded(0.5f, 0.5f, rootNode, 0.25f, 0.55f, true);
        rootNode.addChild(frame);

        SceneNode infoNode = new SceneNode(scene);
        String title = scene.getFormattedStringUpper("header_expansion_pack_download", 150);
        SceneNode header = new TextBitmapView(scene, headerTextSize, title, 0xffffd700);
        String text = scene.getFormattedString("text_expansion_pack_download_free", packCode);
        SceneNode infoText = new TextBitmapView(scene, headerTextSize, text, Color.WHITE, scene.getWidth()/2 - context.getMargin());
        // The panel height is both text heights plus two and a half margins: a margin above the
        // header, half a margin between the texts and a margin left below.
        SceneNode container = new SceneNode(scene, scene.getWidth()/2 + context.getMargin(), (int)(infoText.getHeight() + header.getHeight() + context.getMargin()*2 + context.getMargin()/2 ));
        container.setBackgroundColor(0xBB000000);
        header.alignTo(0.5f, 0, container, 0.5f, 0);
        header.move(0, context.getMargin());
        container.addChild(header);
        infoText.alignTo(0.5f, 0, header, 0.5f, 1);
        infoText.move(0, context.getMargin()/2);
        container.addChild(infoText);
        infoNode.addChild(container);
        // infoNode is first sized to the panel, then grown to include the download button a margin
        // below it, so the later centering covers panel and button together.
        infoNode.fitToChildren();
        downloadButton = new ToggleButton(scene, scene.getStringUpper("button_download"), smallButtonTextSize, true, false, R.id.GLASS_BUTTON_GOLD, R.id.MAIN_MENU_DOWNLOAD_HOLO);
        downloadButton.alignTo(0.5f, 0, infoNode, 0.5f, 1);
        downloadButton.move(0, context.getMargin());
        infoNode.expandBounds(downloadButton);

        SceneNode titleNode = new TextBitmapView(scene, proButtonTextSize, "IMAGEine Expansion Pack " + packCode, Color.BLACK);
        final int titleHeight = squareButtonHeight;
        // The title plate is the text width plus one and a half text sizes, so its padding scales
        // with the font.
        final int titleWidth = (int)(titleNode.getWidth() + proButtonTextSize * 1.5f);
        final Bitmap ninePatch = textureLoader.createNinePatch(R.drawable.title_white, titleWidth, titleHeight);
        SceneNode buttonNode = new BitmapView(scene, ninePatch);
        buttonNode.alignTo(0.5f, 0, rootNode, 0.5f, 0);
        buttonNode.move(0, context.getMargin());
        buttonNode.snapToPixel();
        titleNode.alignTo(0.5f, 0.5f, buttonNode, 0.5f, 0.5f);
        buttonNode.addChild(titleNode);
        rootNode.addChild(buttonNode);

        // The panel is centered at two thirds of the width, then shifted down by half a main
        // button height.
        infoNode.alignTo(0.5f, 0.5f, rootNode, 0.67f, 0.5f);
        infoNode.move(0, mainButtonHeight/2);
        infoNode.snapToPixel();
        rootNode.addChild(infoNode);
    }

    @Override
    public void onStop()
    {
        // Releases cached textures, such as the nine-patches made in onStart, that are no longer
        // in use.
        textureCache.evictUnused();
    }

    @Override
    public boolean onTouch(MotionEvent event)
    {
        // Only down events matter: close goes back, and download opens the pack's store page
        // through the market scheme, falling back to the equivalent web page if no app handles it.
        // Every event is reported as consumed.
        if (active && !isBlocked())
        {
            float x = event.getX();
            float y = event.getY();
            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                    if (closeButton.containsPoint(x, y))
                    {
                        context.goBack();
                    }

                    else if (downloadButton != null && downloadButton.containsPoint(x, y))
                    {
                        try
                        {
                            // The store package id is a fixed prefix followed by packCode.
                            scene.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=se.rx.imageine.expansionpack" + packCode)));
                        }

                        catch (ActivityNotFoundException anfe)
                        {
                            scene.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=se.rx.imageine.expansionpack" + packCode)));
                        }
                    }
                    break;
            }
        }

        return true;
    }
}
