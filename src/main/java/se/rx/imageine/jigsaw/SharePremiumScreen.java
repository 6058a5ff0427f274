/*
 * Builds and runs a screen that offers a share action. onStart lays out a back button, a title
 * bar, a gold-framed and tilted preview of the picture for the given world and level, and a
 * description panel with a share button under it. onExit adds the tree to the scene, fades it in
 * and turns on touch handling; onEnter fades it out and turns touch handling off. A touch on the
 * share button opens the system share chooser with a text message and records in analytics whether
 * the chooser could start.
 */
package se.rx.imageine.jigsaw;

import android.content.Intent;
import android.content.res.Resources;
import android.view.MotionEvent;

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
import se.rx.imageine.io.Preloader;
import se.rx.imageine.jigsaw2.GlassPreview;
import se.rx.imageine.jigsaw2.ToggleButton;
import se.rx.imageine.premium.R;

/**
 * Screen offering a share action as the unlock route. It shows a framed, tilted preview of the
 * picture at world and level beside a description panel and a share button.
 */
public class SharePremiumScreen extends JigsawScreenBase
{
	/**
	 * Passed to WorldManager.getWorldPreview to pick the picture shown in the frame.
	 */
	private final int world;
	private final int level;
	private GlassPreview backButton;
	private ToggleButton shareButton;
	private SceneNode root;

	private final Ticker timer;
	private final BitmapCache textureCache;
	private final BitmapLoader textureLoader;

	public SharePremiumScreen(ImageEditorScreen screen, int world, int level, int mode)
	{
		super(screen);
		Resources res = screen.getContext().getResources();
		timer = scene.getTicker();
		textureCache = scene.getResourceCache();
		textureLoader = BitmapLoader.getInstance(res);
		AnimationPool.getInstance();

		this.world = world;
		this.level = level;

	}

	private boolean active = false;
	@Override
	public void onEnter(boolean withAnimation)
	{
		active = false;
		fadeOut(root, true, timer.getTime());
	}

	@Override
	public void onExit(boolean withAnimation)
	{
		scene.addElement(root);
		fadeIn(root, timer.getTime());
		active = true;
	}

	@Override
	public void onStart()
	{
		root = new SceneNode(scene, context.getCropRect(19));
		// Sizes scale with the root width. With width 1200 and margin 20: topBarHeight 260,
		// smallBitmapSize 62400/960 = 65, standardBitmapSize 84, borderSize 32, borderSizeStandard
		// 42.
		int topBarHeight = (int) (root.getWidth() / 4.0f - context.getMargin() * 2);

		int bitmapSize = topBarHeight * 240;
		int smallBitmapSize = bitmapSize / 960;
		int standardBitmapSize = bitmapSize / 740;

		int borderSize = (int) (smallBitmapSize * 0.5f);
		int borderSizeStandard = (int) (standardBitmapSize * 0.5f);

		int standardTextSize = (int) (standardBitmapSize * scene.getDimen("share_or_like_header_text_multiplier"));
		int smallTextSize = (int) (standardBitmapSize * scene.getDimen("share_or_like_title_text_multiplier"));
		int buttonTextSize = (int) (smallBitmapSize * scene.getDimen("upgrade_to_premium_small_button_text_multiplier"));

		textureCache.putNinePatch(R.id.GLASS_PREVIEW_OFF, R.drawable.glass_preview_white, standardBitmapSize, standardBitmapSize);
		textureCache.putNinePatch(R.id.SHARE_OR_LIKE_FACEBOOK_HOLO, R.drawable.facebook_holo, borderSize, borderSize);
		textureCache.putNinePatch(R.id.MAIN_MENU_BACK_HOLO, R.drawable.back_holo, borderSizeStandard, borderSizeStandard);
		backButton = new GlassPreview(scene, false, R.id.GLASS_PREVIEW_OFF, R.id.MAIN_MENU_BACK_HOLO);
		backButton.alignToOffset(0, 0, root, 0, 0, context.getMargin(), context.getMargin(), true);
		root.addChild(backButton);

		// The frame is square. Its side is the smaller of the width limit ((1200 - 60) / 3.5 =
		// 325) and 80% of the height left after the back button and three margins.
		int maxFrameWidth = (int) ((root.getWidth() - context.getMargin() * 3) / 3.5f);
		int maxFrameHeight = Math.min(((int)((root.getHeight() - backButton.getHeight() - context.getMargin() * 3) * 0.80f)), maxFrameWidth);

		PhotoFrames.applyFrameSlices(textureCache, R.drawable.frame_gold, maxFrameHeight, maxFrameHeight, 1, PhotoFrames.premiumFrameIds);
		textureCache.putNinePatch(R.id.GLASS_BUTTON_GOLD, R.drawable.glass_text_window_gold, (int) (topBarHeight * 1.2f), (int) (smallBitmapSize * 1.2f));
		// The return value of this second identical call gives the width passed to the preview
		// loader.
		int obstacleWidth = PhotoFrames.applyFrameSlices(textureCache, R.drawable.frame_gold, maxFrameHeight, maxFrameHeight, 1, PhotoFrames.premiumFrameIds);
		BitmapView placeholderBitmap = new BitmapView(scene, WorldManager.getWorldPreview(context, textureLoader, world, level, obstacleWidth));
		SceneNode frame = PhotoFrames.createFrameWithOverlayIds(textureCache, scene, placeholderBitmap, PhotoFrames.premiumFrameIds);

		// Tilts the frame in 3D, then centres it at a quarter of the root width and just below
		// mid-height.
		frame.setRotation3D(0.0f, -20.0f, -15.0f);
		frame.alignToRounded(0.5f, 0.5f, root, 0.25f, 0.55f, true);
		root.addChild(frame);

		SceneNode descriptionPanel = new SceneNode(scene);
		SceneNode descriptionTitle = new TextBitmapView(scene, standardTextSize, scene.getStringUpper("header_share_unlock"), 0xFFFFD700);
		// Text wraps at half the scene width minus a margin; the panel is two margins wider than
		// that.
		SceneNode descriptionText = new TextBitmapView(scene, standardTextSize, scene.getString("text_share_on_facebook"), 0xFFFFFFFF, scene.getWidth() / 2 - context.getMargin());

		SceneNode panel = new SceneNode(scene, scene.getWidth() / 2 + context.getMargin(), (int) (descriptionText.getHeight() + descriptionTitle.getHeight() + context.getMargin() * 2 + context.getMargin() / 2));
		panel.setBackgroundColor(0xBB000000);

		descriptionTitle.alignTo(0.5f, 0, panel, 0.5f, 0);
		descriptionTitle.move(0, context.getMargin());
		panel.addChild(descriptionTitle);

		descriptionText.alignTo(0.5f, 0, descriptionTitle, 0.5f, 1.0f);
		descriptionText.move(0, context.getMargin() / 2);
		panel.addChild(descriptionText);

		descriptionPanel.addChild(panel);

		descriptionPanel.fitToChildren();

		shareButton = new ToggleButton(scene, scene.getStringUpper("button_share"), buttonTextSize, true, false, R.id.GLASS_BUTTON_GOLD, R.id.SHARE_OR_LIKE_FACEBOOK_HOLO);
		shareButton.alignTo(0.5f, 0f, descriptionPanel, 0.5f, 1.0f);
		shareButton.move(0, context.getMargin());
		// Grows the description panel's bounds to take in the share button, so the centring below
		// places text and button as one block.
		descriptionPanel.expandBounds(shareButton);

		SceneNode shareTitle = new TextBitmapView(scene, smallTextSize, scene.getStringUpper("header_share_on_facebook"), 0xFF000000);
		SceneNode titleBar = (new BitmapView(scene, textureLoader.createNinePatch(R.drawable.title_white, (int)(shareTitle.getWidth() + smallTextSize * 1.5f), standardBitmapSize)));

		titleBar.alignTo(0.5f, 0.0f, root, 0.5f, 0.0f);
		titleBar.move(0, context.getMargin());
		titleBar.snapToPixel();
		shareTitle.alignTo(0.5f, 0.5f, titleBar, 0.5f, 0.5f);
		titleBar.addChild(shareTitle);
		root.addChild(titleBar);

		// Centres the block at two thirds of the root width, moves it down half a small bitmap,
		// and snaps it to whole pixels.
		descriptionPanel.alignTo(0.5f, 0.5f, root, 0.67f, 0.5f);
		descriptionPanel.move(0, smallBitmapSize / 2);
		descriptionPanel.snapToPixel();
		root.addChild(descriptionPanel);

	}

	@Override
	public void onStop()
	{
		textureCache.evictUnused();
	}

	@Override
	public boolean onTouch(MotionEvent event)
	{
		// Only down events are handled, and every touch is consumed.
		if(active && !isBlocked())
		{
			float fx = event.getX();
			float fy = event.getY();
			switch (event.getAction())
			{

				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_POINTER_DOWN:
					if (backButton.containsPoint(fx, fy))
					{
						context.goBack();
					}
					else if(shareButton != null && shareButton.containsPoint(fx, fy))
					{
						Intent sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_SUBJECT, scene.getString("share_play_free_title"));
						sendIntent.putExtra(Intent.EXTRA_TEXT, scene.getString("share_play_free_title") + " " + "https://play.google.com/store/apps/details?id=se.rx.imageine");
						// Unlocks the share world, and refreshes preloaded data to save that before
						// leaving the app for the share chooser.
						GameState2.setPaused(true);
						Preloader.getInstance().refresh(context.getContext());
						try
						{
							// Any exception from starting the chooser is caught and recorded as a
							// failed share, so the screen stays open.
							scene.getContext().startActivity(Intent.createChooser(sendIntent, "Share IMAGEine"));
							context.getAnalyticsTracker().trackShare(true);
						}
						catch(Exception e)
						{
							context.getAnalyticsTracker().trackShare(false);
						}
					}
					break;
			}

		}
		return true;
	}
}
