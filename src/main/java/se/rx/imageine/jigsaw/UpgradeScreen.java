/*
 * Builds a full-screen prompt that compares the free and premium editions and sends the user to
 * the store listing for the premium app. onStart lays out a tree of scene nodes under root: a
 * close button, two tilted gold-framed image previews, a header whose text depends on mode,
 * side-by-side free and premium feature panels, an upgrade button and a title plate. onExit
 * attaches root to the scene and enables touch, while onEnter disables touch and fades root out.
 * The constructor must run first because it takes the ticker, cache and loader that onStart uses.
 * onStart must run before any touch arrives, because onTouch reads closeButton without a null
 * check.
 */
package se.rx.imageine.jigsaw;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.view.MotionEvent;

import se.rx.gl.animation.AnimationPool;
import se.rx.gl.image.BitmapCache;
import se.rx.gl.image.BitmapLoader;
import se.rx.gl.input.BitmapView;
import se.rx.gl.input.SceneNode;
import se.rx.gl.input.TextBitmapView;
import se.rx.gl.display.Ticker;
import se.rx.imageine.ImageEditorScreen;
import se.rx.imageine.frame.PhotoFrames;
import se.rx.imageine.frame.WorldManager;
import se.rx.imageine.premium.R;
import se.rx.imageine.jigsaw2.GlassPreview;
import se.rx.imageine.jigsaw2.ToggleButton;

public class UpgradeScreen extends JigsawScreenBase {

	/**
	 * Top node of everything this screen draws. It is created in onStart and is null before that
	 * call.
	 */
	private SceneNode root;
	private GlassPreview closeButton;
	private ToggleButton upgradeButton;
	private final Ticker clock;
	private final BitmapCache sprites;
	private final BitmapLoader imageLoader;
	/**
	 * Gate for onTouch. It is false until onExit runs, so touches before then are swallowed
	 * without action.
	 */
	private boolean active;

	/**
	 * Selects the preview images and the header text in onStart. Mode 0 and mode 1 have their own
	 * branches, and any other value falls into the generic premium-feature wording.
	 */
	private final int mode;
	private final int world;
	private final int level;
	
	public UpgradeScreen(ImageEditorScreen context, int world, int level, int mode) {
		super(context);
		Resources resources = context.getContext().getResources();
		clock = scene.getTicker();
		sprites = scene.getResourceCache();
		imageLoader = BitmapLoader.getInstance(resources);
		AnimationPool.getInstance();
		this.world = world;
		this.level = level;
		this.mode = mode;
	}

	@Override
	public void onEnter(boolean animated) {
		// Touch is switched off before the fade starts, so no button can be hit while root is
		// fading.
		active = false;
		fadeOut(root, true, clock.getTime());
	}
	
	@Override
	public void onExit(boolean animated) {
		// Root has to be in the scene before fadeIn can show it. The active flag is set last, so
		// input is only accepted once root is attached.
		scene.addElement(root);				
		fadeIn(root, clock.getTime());
		active = true;		
	}

	@Override
	public void onStart() {
		root = new SceneNode(scene, context.getCropRect(15));
		// The layout is scaled from a quarter of the root width. For example, a root width of 1920
		// with a margin of 20 gives 480 - 40 = 440, then 240*440/960 = 110 for the small glass
		// button and 240*440/740 = 142 for the menu button, both by integer division.
		final int maxHalfWidth = (int) (root.getWidth() / 4.0f - 2 * context.getMargin());
		final int glassButtonSizeSmall = 240 * maxHalfWidth / 960; 
		final int imageMenuButtonSize = 240 * maxHalfWidth / 740;
		// These icons are drawn at half their button size; with the numbers above that is 55 and
		// 71.
		final int upgradeIconSize = (int) (glassButtonSizeSmall * 0.5f);
		final int backIconSize = (int) (0.5f * imageMenuButtonSize);
		// The text sizes are resource multipliers applied to the button sizes, so the text tracks
		// the screen width.
		final int upgradeButtonSize = (int) (scene.getDimen("upgrade_to_premium_small_button_text_multiplier") * glassButtonSizeSmall); 
		final int upgradeMainMenuButtonSize = (int) (scene.getDimen("upgrade_to_premium_text_multiplier") * imageMenuButtonSize);
		final int textSize = (int) (scene.getDimen("upgrade_to_premium_header_text_multiplier") * imageMenuButtonSize);
		final int titleWhiteSize = (int) (scene.getDimen("upgrade_to_premium_title_text_multiplier") * imageMenuButtonSize);
		sprites.putNinePatch( R.id.GLASS_PREVIEW_OFF						, R.drawable.glass_preview_white		, imageMenuButtonSize	, imageMenuButtonSize );
		sprites.putNinePatch( R.id.MAIN_MENU_UPGRADE_HOLO					, R.drawable.upgrade_holo				, upgradeIconSize		, upgradeIconSize );
		sprites.putNinePatch( R.id.MAIN_MENU_BACK_HOLO						, R.drawable.back_holo					, backIconSize			, backIconSize );

		closeButton = new GlassPreview(scene, false, R.id.GLASS_PREVIEW_OFF, R.id.MAIN_MENU_BACK_HOLO );
		closeButton.alignToOffset(0, 0, root, 0, 0, context.getMargin(),  context.getMargin(), true);
		root.addChild(closeButton);

		// The frame size is the smaller of two limits. The first is width-based: (1920 - 60) / 3.5
		// = 531. The second is 80% of the height left after the close button and three margins.
		// This keeps the frames inside the root on wide and on short screens.
		int goldFrame1Size = (int) ((root.getWidth() - 3 * context.getMargin()) / 3.5f);
		goldFrame1Size = Math.min((int) (0.8f * (root.getHeight() - closeButton.getHeight() - 3 * context.getMargin())), goldFrame1Size );
		PhotoFrames.applyFrameSlices( sprites, R.drawable.frame_gold, goldFrame1Size, goldFrame1Size, 1, PhotoFrames.premiumFrameIds);
		sprites.putNinePatch( R.id.GLASS_BUTTON_GOLD, R.drawable.glass_text_window_gold, (int) (1.2f * maxHalfWidth), (int) (1.2f * glassButtonSizeSmall) );

		int imageBitmap1;
		int imageBitmap2;
		int imageSlot1;
		int imageSlot2;
		
		// Mode 1 shows the clicked image next to its neighbour, other modes show fixed samples
		if(mode == 1) {
			imageSlot1 = world; 
			imageBitmap1 = level;
			if(imageBitmap1 == 14) {
				imageBitmap2 = imageBitmap1 - 1;
			} else {
				imageBitmap2 = imageBitmap1 + 1;
			}
			imageSlot2 = imageSlot1;
		} else {
			imageSlot1 = 8;
			imageSlot2 = 7;
			imageBitmap1 = 7;
			imageBitmap2 = 3;
		}
		
		// The returned frameId is passed to getWorldPreview for both images, so both previews are
		// rendered for the same gold frame.
		int frameId = PhotoFrames.applyFrameSlices( sprites, R.drawable.frame_gold, goldFrame1Size, goldFrame1Size, 1, PhotoFrames.premiumFrameIds);
		BitmapView image = new BitmapView(scene, WorldManager.getWorldPreview(context, imageLoader, imageSlot1, imageBitmap1, frameId) ); 
		SceneNode frame1 = PhotoFrames.createFrameWithOverlayIds(sprites, scene, image, PhotoFrames.premiumFrameIds );
		// The two frames tilt in opposite directions and sit at 25% and 75% of the root width,
		// mirroring each other about the centre.
		frame1.setRotation3D(0, -20f, -15f);

		frame1.alignToRounded(0.5f, 0.5f, root, 0.25f, 0.55f, true);
		root.addChild(frame1);
		
		image = new BitmapView(scene, WorldManager.getWorldPreview(context, imageLoader, imageSlot2, imageBitmap2, frameId) );
		SceneNode frame2 = PhotoFrames.createFrameWithOverlayIds(sprites, scene, image, PhotoFrames.premiumFrameIds );
		frame2.setRotation3D(0, 20f, 15f);
		
		frame2.alignToRounded(0.5f, 0.5f, root, 0.75f, 0.55f, true);
		root.addChild(frame2);
		
		SceneNode panel = new SceneNode(scene);
		SceneNode panelFree = new TextBitmapView(scene, titleWhiteSize, scene.getStringUpper("header_free"), Color.WHITE);
		SceneNode panelPremium = new TextBitmapView(scene, titleWhiteSize, scene.getStringUpper("header_premium"), 0xFFFFD700 );
		SceneNode panelTextFreeImages = new TextBitmapView(scene, upgradeMainMenuButtonSize, scene.getFormattedString("text_images_free", WorldManager.getMaxProgress()), Color.WHITE);
		SceneNode panelTextPremiumImages= new TextBitmapView(scene, upgradeMainMenuButtonSize, scene.getFormattedString("text_images_free", WorldManager.getNumTotalLevels() ), 0xFFFFD700);
		SceneNode panelTextFreeAds = new TextBitmapView(scene, upgradeMainMenuButtonSize, scene.getStringUpper("text_ads_free"), Color.WHITE);
		SceneNode panelTextPremiumAds = new TextBitmapView(scene, upgradeMainMenuButtonSize, scene.getStringUpper("text_ads_premium"), 0xFFFFD700);
		SceneNode panelTextFreeCustomImages = new TextBitmapView(scene, upgradeMainMenuButtonSize, scene.getStringUpper("text_custom_images_free"), Color.WHITE);
		SceneNode panelTextPremiumCustomImages = new TextBitmapView(scene, upgradeMainMenuButtonSize, scene.getStringUpper("text_custom_images_premium"), 0xFFFFD700);
		SceneNode panelTextFreeChangeBackground = new TextBitmapView(scene, upgradeMainMenuButtonSize, scene.getStringUpper("text_change_background_free"), Color.WHITE);
		SceneNode panelTextPremiumChangeBackground = new TextBitmapView(scene, upgradeMainMenuButtonSize, scene.getStringUpper("text_change_background_premium"), 0xFFFFD700);

		// Each panel stacks its lines downward. A heading is followed by lines that are each
		// aligned to the bottom centre of the previous one, and the first gap is 1.10 times the
		// heading height. fitToChildren then sizes the panel to that stack.
		SceneNode freePanel = new SceneNode(scene);
		freePanel.setBackgroundColor(0xBB000000);
		freePanel.addChild(panelFree);
		panelTextFreeAds.alignTo(0.5f, 0, panelFree, 0.5f, 1.10f);
		freePanel.addChild(panelTextFreeAds);
		panelTextFreeImages.alignTo(0.5f, 0, panelTextFreeAds, 0.5f, 1f);
		freePanel.addChild(panelTextFreeImages);
		panelTextFreeCustomImages.alignTo(0.5f, 0, panelTextFreeImages, 0.5f, 1f);
		freePanel.addChild(panelTextFreeCustomImages);
		panelTextFreeChangeBackground.alignTo(0.5f, 0, panelTextFreeCustomImages, 0.5f, 1f);
		freePanel.addChild(panelTextFreeChangeBackground);
		freePanel.fitToChildren();

		SceneNode goldPanel = new SceneNode(scene);
		goldPanel.setBackgroundColor(0xBB000000);
		goldPanel.addChild(panelPremium);
		panelTextPremiumAds.alignTo(0.5f, 0, panelPremium, 0.5f, 1.10f);
		goldPanel.addChild(panelTextPremiumAds);
		panelTextPremiumImages.alignTo(0.5f, 0, panelTextPremiumAds, 0.5f, 1f);
		goldPanel.addChild(panelTextPremiumImages);
		panelTextPremiumCustomImages.alignTo(0.5f, 0, panelTextPremiumImages, 0.5f, 1f);
		goldPanel.addChild(panelTextPremiumCustomImages);
		panelTextPremiumChangeBackground.alignTo(0.5f, 0, panelTextPremiumCustomImages, 0.5f, 1f);
		goldPanel.addChild(panelTextPremiumChangeBackground);
		goldPanel.fitToChildren();
		
		// Both panels share one width: the wider panel plus two margins. For a free panel of 300,
		// a gold panel of 400 and a margin of 10, the shared width is 420. The free offset is (420
		// - 300) / 2 = 60, which centres the narrow panel, and the gold offset is 10. Each bounds
		// rectangle is then widened left by its offset to span 420, with one margin added on top
		// and two at the bottom.
		final float premiumPanelWidth = Math.max(freePanel.getWidth(), goldPanel.getWidth()) + 2 * context.getMargin() ;
		final float freePanelOffset = (freePanel.getWidth() < goldPanel.getWidth() ) ? (premiumPanelWidth - freePanel.getWidth()) / 2 : context.getMargin();
		final float goldPanelOffset = (goldPanel.getWidth() < freePanel.getWidth() ) ?  (premiumPanelWidth - goldPanel.getWidth()) / 2 : context.getMargin();
		RectF bounds = freePanel.getBounds();
		bounds.left -= freePanelOffset;
		bounds.right = bounds.left + premiumPanelWidth;
		bounds.top -= context.getMargin();
		bounds.bottom += 2 * context.getMargin();
		bounds = goldPanel.getBounds();
		bounds.left -= goldPanelOffset;
		bounds.right = bounds.left + premiumPanelWidth;
		bounds.top -= context.getMargin();
		bounds.bottom += 2 * context.getMargin();
		
		SceneNode upgradeHeader;
		// Header wording by mode. Modes 0 and 1 have dedicated texts, and every other mode falls
		// into the generic branch. The first two branches format the count of levels above the
		// free limit into the string.
		if(mode != 0 && mode != 1 ) {
			upgradeHeader = new TextBitmapView(scene, textSize, scene.getFormattedString("text_upgrade_premium_feature", WorldManager.getNumTotalLevels() - WorldManager.getMaxProgress() ), Color.WHITE, (int) (premiumPanelWidth * 2 - context.getMargin()) );
		} else if( mode == 1 ) {
			upgradeHeader = new TextBitmapView(scene, textSize, scene.getFormattedString("text_upgrade_premium_only_image_clicked", WorldManager.getNumTotalLevels() - WorldManager.getMaxProgress() ), Color.WHITE, (int) (premiumPanelWidth * 2 - context.getMargin()) );
		} else {
			upgradeHeader = new TextBitmapView(scene, textSize, scene.getString("text_upgrade_only_one_custom_image"), Color.WHITE, (int) (premiumPanelWidth * 2 - context.getMargin()) );
		}
		
		// The header box spans both panels plus a margin, and the text inside it wraps a little
		// narrower. The text is pinned to the top edge and pushed down one margin.
		final SceneNode headerNode = new SceneNode(scene, (int) (2 * premiumPanelWidth + context.getMargin()), (int) (upgradeHeader.getHeight() + 2 * context.getMargin() ) );
		headerNode.setBackgroundColor(0xBB000000);
		upgradeHeader.alignTo(0.5f, 0, headerNode, 0.5f, 0 );
		upgradeHeader.move(0, context.getMargin() );
		headerNode.addChild(upgradeHeader);

		panel.addChild(headerNode);
		// The free panel's left edge and the gold panel's right edge line up with the header's
		// edges, just below it. This leaves a gap between the two panels.
		freePanel.alignTo(0, 0, headerNode, 0, 1);
		freePanel.move(0, context.getMargin());
		panel.addChild(freePanel);
		
		goldPanel.alignTo(1, 0, headerNode, 1, 1);
		goldPanel.move(0, context.getMargin());
		panel.addChild(goldPanel);
		panel.fitToChildren();
		
		upgradeButton = new ToggleButton(scene, scene.getStringUpper("button_upgrade_now"), upgradeButtonSize, true, false, R.id.GLASS_BUTTON_GOLD, R.id.MAIN_MENU_UPGRADE_HOLO);
		upgradeButton.alignTo(0.5f, 0, panel, 0.5f, 1);
		upgradeButton.move(0, context.getMargin());
		// expandBounds grows the panel around the button below it and the title plate above it.
		// The later alignment to root then centres the whole group, not only the header and the
		// panels.
		panel.expandBounds(upgradeButton);
		SceneNode title = new TextBitmapView(scene, titleWhiteSize, scene.getStringUpper("header_upgrade_information"), Color.BLACK);		
		// The title plate is a nine-patch sized to the title width plus 1.5 text heights, so the
		// text has padding on both sides. The plate is placed one margin above the panel.
		BitmapView titleLeft = new BitmapView(scene, imageLoader.createNinePatch(R.drawable.title_white, (int) (title.getWidth() + titleWhiteSize * 1.5f), imageMenuButtonSize) );
		titleLeft.alignTo(0.5f, 1.0f, panel, 0.5f, 0 );
		titleLeft.move(0, -context.getMargin() );

		title.alignTo(0.5f, 0.5f, titleLeft, 0.5f, 0.5f);
		titleLeft.addChild(title);
		
		panel.expandBounds(titleLeft);
		panel.alignTo(0.5f, 0, root, 0.5f, 0);
		panel.move(0, context.getMargin());		
		// The panel is snapped to whole pixels after its final move, so its text bitmaps are drawn
		// on pixel boundaries.
		panel.snapToPixel();
		root.addChild(panel);
	}
	
	@Override
	public void onStop() {
		// Asks the cache to release bitmaps no longer in use.
		sprites.evictUnused();
	}

	public int getMode() {
		return mode;
	}

	@Override
	public boolean onTouch(MotionEvent event) {
		// While inactive or blocked, the event is still reported as handled, so touches do not
		// pass through to anything beneath.
		if(!active || isBlocked()) {
			return true;
		}
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		// Only the initial press of any finger acts; moves and releases fall through and are
		// ignored. The close button is tested first, so it wins where the two buttons overlap.
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			
			if (closeButton.containsPoint(x, y)) {
				context.goBack();								
			} else if (upgradeButton != null && upgradeButton.containsPoint(x, y)) {
				try {
					// Opens the listing through the market scheme. If no app handles that scheme,
					// the same listing is opened as a web page instead.
					scene.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=se.rx.imageine.premium")));
				} catch (ActivityNotFoundException e) {
					scene.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=se.rx.imageine.premium")));
				}			
				
			}
		}
		return true;
	}
}
