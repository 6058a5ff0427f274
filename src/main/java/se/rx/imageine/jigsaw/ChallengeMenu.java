/*
 * Builds and runs the challenge difficulty-selection screen. onStart lays out a scene graph under
 * one root node: a back button, a title plate and three difficulty panels. As it goes, it
 * registers sized nine-patch bitmaps in the scene's shared cache. onEnter and onExit fade that
 * root against the scene ticker and toggle the flag that gates input. onTouch hit-tests the back
 * button and the three select buttons, writes the chosen difficulty into GameState2 and asks the
 * host for the level-select screen. onStart must run before the other callbacks, since they use
 * root and the button fields it fills.
 */
package se.rx.imageine.jigsaw;

import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.MotionEvent;

import se.rx.gl.display.Ticker;
import se.rx.gl.image.BitmapCache;
import se.rx.gl.image.BitmapLoader;
import se.rx.gl.input.BitmapView;
import se.rx.gl.input.SceneNode;
import se.rx.gl.input.TextBitmapView;
import se.rx.imageine.ImageEditorScreen;
import se.rx.imageine.frame.GameState2;
import se.rx.imageine.jigsaw2.GlassPreview;
import se.rx.imageine.jigsaw2.ToggleButton;
import se.rx.imageine.premium.R;

/**
 * Every field except the constructor-set ones is filled in onStart and read later by onTouch and
 * the enter/exit fades.
 */
public class ChallengeMenu extends JigsawScreenBase {
	
	/**
	 * Used only for the title plate, which is built straight from the drawable instead of being
	 * stored in the atlas.
	 */
	private final BitmapLoader bitmapLoader;
	
	private ToggleButton easyButton;
	private ToggleButton normalButton;
	private ToggleButton hardButton;
	private GlassPreview backButton;
	
	/**
	 * Parent of every node on this screen, so a single fade or scene insertion acts on the whole
	 * menu.
	 */
	private SceneNode root;

	/**
	 * Gates onTouch: set false in onEnter and set true only after onExit has re-added root and
	 * started its fade-in.
	 */
	private boolean active;
	
	private final Ticker clock;
	/**
	 * Cache owned by the scene and keyed by R.id values; entries put here in onStart stay until
	 * onStop evicts unused ones.
	 */
	private final BitmapCache atlas;
	
	public ChallengeMenu(ImageEditorScreen activity) {
		super(activity);

		Resources res = activity.getContext().getResources();

		this.clock = this.scene.getTicker();
		this.atlas = this.scene.getResourceCache();
		
		this.bitmapLoader = BitmapLoader.getInstance(res);
	}
	
	@Override
	public void onStart() {

		this.root = new SceneNode(this.scene, context.getCropRect(22));
		
		// First-pass width sizes only the header. Example: root width 1200 and margin 10 give 300
		// - 20 = 280, so headerHeight = 280 * 240 / 740 = 90 by integer division, and backSize =
		// 45.
		int buttonWidth = (int)((root.getWidth() / 4f) - (context.getMargin() * 2));
		int headerHeight = buttonWidth * 240 / 740;
		int backSize = (int)(headerHeight * 0.5f);
		int challengeFontSize = (int)(scene.getDimen("share_or_like_title_text_multiplier") * headerHeight);

		// PREVIEW OFF

		// big off button with text
		this.atlas.putNinePatch(R.id.GLASS_PREVIEW_OFF, R.drawable.glass_preview_white, headerHeight, headerHeight);
		this.atlas.putNinePatch(R.id.MAIN_MENU_BACK_HOLO, R.drawable.back_holo, backSize, backSize);

		// Both images must already be in the atlas, since the button is built from their ids.
		this.backButton = new GlassPreview(this.scene, false, R.id.GLASS_PREVIEW_OFF, R.id.MAIN_MENU_BACK_HOLO);

		// Pins the back button to root's top-left corner, inset by one margin on each axis.
		this.backButton.alignToOffset(0f, 0f, root, 0f, 0f, context.getMargin(), context.getMargin(), true);
		
		root.addChild(backButton);
		
		// MODES
		

		buttonWidth = (int)((root.getWidth() - (context.getMargin() * 4)) / 3f);
		int availableHeight = (int)(root.getHeight() - this.backButton.getHeight() - (context.getMargin() * 3));

		int modeSize = Math.min(availableHeight, buttonWidth);
		
		// prepare assets for choice of difficulty

		int challengePanelHeight = (int)(modeSize * 0.985f);
		// Continuing the example: panel height 380, leaving a wrap of 6 that is later added to the
		// gap between panels. modeSize is then (380 - 20) / 3 = 120 and buttonHeight = 60.
		int challengePanelWrap = modeSize - challengePanelHeight;
		
		modeSize = (challengePanelHeight - context.getMargin() * 2) / 3;
		int buttonHeight = modeSize / 2;

		int challengeHeaderHeight = challengePanelHeight / 6;
		// Panel height. When getCount is below 14 it drops one button height and a margin (380 -
		// 60 - 10 = 310); otherwise it drops only the wrap (374).
		int challengeInfoHeight = GameState2.getCount() < 14 ? challengePanelHeight - buttonHeight - context.getMargin() : challengePanelHeight - challengePanelWrap;
		
		// With buttonHeight 60: stampWidth 240, stampSize 39, modeIconSize 28 and selectTextSize
		// 24.
		int stampWidth = buttonHeight * 960 / 240;

		int stampSize = (int)(buttonHeight * 0.65f);
		int modeIconSize = (int)(buttonHeight * 0.48f);
		int selectTextSize = (int)(buttonHeight * 0.4f);

		this.atlas.putNinePatch(R.id.GLASS_BUTTON_GREEN, R.drawable.glass_text_window_green, stampWidth, buttonHeight);
		this.atlas.putNinePatch(R.id.GLASS_BUTTON_ORANGE, R.drawable.glass_text_window_orange, stampWidth, buttonHeight);
		this.atlas.putNinePatch(R.id.GLASS_BUTTON_RED, R.drawable.glass_text_window_red, stampWidth, buttonHeight);
		this.atlas.putNinePatch(R.id.GLASS_BUTTON_OFF, R.drawable.glass_text_window_off, stampWidth, buttonHeight);

		this.atlas.putNinePatch(R.id.SETUP_PLAY_HOLO, R.drawable.play_holo, stampSize, stampSize);
		this.atlas.putNinePatch(R.id.CHALLENGE_TUTORIAL_HOLO_LARGE, R.drawable.challenge_tutorial_holo, stampSize, stampSize);
		this.atlas.putNinePatch(R.id.SETUP_MODE_TIME_HOLO, R.drawable.time_holo, modeIconSize, modeIconSize);
		this.atlas.putNinePatch(R.id.SETUP_MODE_MOVES_HOLO, R.drawable.moves_holo, modeIconSize, modeIconSize);
		// The SRC_IN filter keeps the drawable's alpha but paints every visible pixel in the given
		// opaque colour.
		this.atlas.putNinePatch(R.id.CHALLENGE_COMPLETED_HOLO, R.drawable.ok_holo, modeIconSize, modeIconSize, new PorterDuffColorFilter(0xFF006608, PorterDuff.Mode.SRC_IN));
		this.atlas.putNinePatch(R.id.CHALLENGE_DOT_HOLO, R.drawable.dot_holo, modeIconSize, modeIconSize);
		this.atlas.putNinePatch(R.id.CHALLENGE_UNLOCKED_HOLO, R.drawable.unlocked_holo, modeIconSize, modeIconSize);
		
		// icons!
		this.atlas.putNinePatch(R.id.SETUP_GAME_JIGSAW_HOLO, R.drawable.jigsaw_holo, modeIconSize, modeIconSize);
		this.atlas.putNinePatch(R.id.SETUP_GAME_MEMORY_HOLO, R.drawable.memory_holo, modeIconSize, modeIconSize);
		this.atlas.putNinePatch(R.id.SETUP_GAME_FIFTEEN_HOLO, R.drawable.fifteen_holo, modeIconSize, modeIconSize);
		this.atlas.putNinePatch(R.id.SETUP_GAME_SLIDE_HOLO, R.drawable.slide_holo, modeIconSize, modeIconSize);
		this.atlas.putNinePatch(R.id.SETUP_GAME_CIRCLES_HOLO, R.drawable.circles_holo, modeIconSize, modeIconSize);
		this.atlas.putNinePatch(R.id.SETUP_GAME_SWAP_HOLO, R.drawable.swap_holo, modeIconSize, modeIconSize);
		this.atlas.putNinePatch(R.id.SETUP_GAME_DISCS_HOLO, R.drawable.discs_holo, modeIconSize, modeIconSize);
		this.atlas.putNinePatch(R.id.SETUP_GAME_SEGTOR_HOLO, R.drawable.segtor_holo, modeIconSize, modeIconSize);
		this.atlas.putNinePatch(R.id.SETUP_GAME_BLOCKS_HOLO, R.drawable.blocks_holo, modeIconSize, modeIconSize);

		// header icons!
		this.atlas.putNinePatch(R.id.CHALLENGE_EASY_HOLO, R.drawable.challenge_easy_holo, modeIconSize, modeIconSize);
		this.atlas.putNinePatch(R.id.CHALLENGE_NORMAL_HOLO, R.drawable.challenge_normal_holo, modeIconSize, modeIconSize);
		this.atlas.putNinePatch(R.id.CHALLENGE_HARD_HOLO, R.drawable.challenge_hard_holo, modeIconSize, modeIconSize);

		this.atlas.putNinePatch(R.id.CHALLENGE_BUTTON_ACTIVE, R.drawable.glass_text_white_small, modeSize, buttonHeight);
		this.atlas.putNinePatch(R.id.CHALLENGE_BUTTON_INACTIVE, R.drawable.glass_text_off_small, modeSize, buttonHeight);
		this.atlas.putNinePatch(R.id.CHALLENGE_BUTTON_GLOW, R.drawable.glass_text_glow_small, modeSize, buttonHeight);
		
		// difficulty panels

		SceneNode challengePanel;

		// normal in the center, easy to the left and hard to the right of it
		{

			challengePanel = new SceneNode(this.scene, challengePanelHeight, challengeInfoHeight);
			// The normal panel starts centred on root's bottom edge before being lifted.
			challengePanel.alignToRounded(0.5f, 1.0f, root, 0.5f, 1.0f, true);
			// Lifts the panel by half the spare height plus a margin. With 580 and 310 that is
			// (580 - 310) / 2 + 10 = 145.
			challengePanel.move(0f, -(availableHeight - challengePanel.getHeight()) / 2f - context.getMargin());
			challengePanel.setBackgroundColor(0xBB000000);
			challengePanel.setStroke(2f, 0xFFFFFFFF);

			root.addChild(challengePanel);

			SceneNode info = new SceneNode(this.scene, challengePanelHeight, challengeHeaderHeight);
			info.alignTo(0f, 0f, challengePanel, 0f, 0f);
			info.setBackgroundColor(0x33FFDD99);
			info.setStroke(2f, 0xFFFFFFFF);

			challengePanel.addChild(info);
			
			SceneNode title = new TextBitmapView(this.scene, challengeFontSize, this.scene.getStringUpper("challenge_normal"), 0xFFFFAA00);
			title.alignToRounded(0.5f, 0.5f, info, 0.5f, 0.5f, true);
			info.addChild(title);
			
			SceneNode button = normalButton = new ToggleButton(this.scene, this.scene.getStringUpper("challenge_select"), selectTextSize, true, false, R.id.GLASS_BUTTON_ORANGE, R.id.CHALLENGE_NORMAL_HOLO);
			button.alignToOffset(0.5f, 1f, challengePanel, 0.5f, 1.0f, 0f, -context.getMargin(), true);
			
			challengePanel.addChild(button);
			
			// Counter for difficulty index 1, matching setDifficulty(1) in onTouch; the easy and
			// hard panels pass 0 and 2.
			SceneNode text = new TextBitmapView(this.scene, challengeInfoHeight / 6, GameState2.getCounter(GameState2.getLimit(), 1) + " / 42", 0xFFFFFFFF);
			// Sits above the button with a margin gap; the star icon is then stacked above this
			// text the same way.
			text.alignToOffset(0.5f, 1f, button, 0.5f, 0f, 0f, -context.getMargin(), true);
			
			challengePanel.addChild(text);
			
			// Whatever height is left after the header, button, text and 3.5 margins goes to the
			// star icon.
			int spaceForStars = (int)(challengeInfoHeight - info.getHeight() - button.getHeight() - text.getHeight() - (context.getMargin() * 3.5));
			
			// The clamp keeps the nine-patch size positive when the panel is too short to fit the
			// other parts.
			spaceForStars = Math.max(spaceForStars, 1);
			
			// Sized once from the normal panel's parts. The easy and hard panels reuse the same
			// entry because their panels have identical dimensions.
			atlas.putNinePatch(R.id.CHALLENGE_STARS_NEEDED, R.drawable.star_on, spaceForStars, spaceForStars);

			SceneNode starsNeeded = new BitmapView(this.scene, atlas.get(R.id.CHALLENGE_STARS_NEEDED));
			starsNeeded.alignToOffset(0.5f, 1f, text, 0.5f, 0f, 0f, -context.getMargin() / 2, false);
			
			challengePanel.addChild(starsNeeded);
			
			// Kept as the anchor for the other two panels, since challengePanel is reassigned
			// next.
			SceneNode normalPanel = challengePanel;
			
			challengePanel = new SceneNode(this.scene, challengePanelHeight, challengeInfoHeight);
			// The easy panel's right edge meets the normal panel's left edge, shifted left by
			// margin plus wrap (16 in the example), so the gaps are wider than one margin.
			challengePanel.alignToOffset(1f, 0f, normalPanel, 0.0f, 0.0f, -(context.getMargin() + challengePanelWrap), 0.0f, true);
			challengePanel.setBackgroundColor(0xBB000000);
			challengePanel.setStroke(2f, 0xFFFFFFFF);

			root.addChild(challengePanel);

			info = new SceneNode(this.scene, challengePanelHeight, challengeHeaderHeight);
			info.alignTo(0f, 0f, challengePanel, 0f, 0f);
			info.setBackgroundColor(0x3300FF00);
			info.setStroke(2f, 0xFFFFFFFF);

			challengePanel.addChild(info);
			
			title = new TextBitmapView(this.scene, challengeFontSize, this.scene.getStringUpper("challenge_easy"), 0xFF00DD00);
			title.alignToRounded(0.5f, 0.5f, info, 0.5f, 0.5f, true);
			info.addChild(title);

			button = easyButton = new ToggleButton(this.scene, this.scene.getStringUpper("challenge_select"), selectTextSize, true, false, R.id.GLASS_BUTTON_GREEN, R.id.CHALLENGE_EASY_HOLO);
			button.alignToOffset(0.5f, 1f, challengePanel, 0.5f, 1f, 0f, -context.getMargin(), true);
			
			challengePanel.addChild(button);
			
			text = new TextBitmapView(this.scene, challengeInfoHeight / 6, GameState2.getCounter(GameState2.getLimit(), 0) + " / 42", 0xFFFFFFFF);
			text.alignToOffset(0.5f, 1f, button, 0.5f, 0f, 0f, -context.getMargin(), true);
			
			challengePanel.addChild(text);
			
			starsNeeded = new BitmapView(this.scene, atlas.get(R.id.CHALLENGE_STARS_NEEDED));
			starsNeeded.alignToOffset(0.5f, 1f, text, 0.5f, 0f, 0f, -context.getMargin() / 2, false);
			
			challengePanel.addChild(starsNeeded);
			
			challengePanel = new SceneNode(this.scene, challengePanelHeight, challengeInfoHeight);
			// Mirror of the easy placement: the hard panel's left edge goes past the normal
			// panel's right edge by the same gap.
			challengePanel.alignToOffset(0f, 0f, normalPanel, 1f, 0f, context.getMargin() + challengePanelWrap, 0.0f, true);
			challengePanel.setBackgroundColor(0xBB000000);
			challengePanel.setStroke(2f, 0xFFFFFFFF);
			
			root.addChild(challengePanel);

			info = new SceneNode(this.scene, challengePanelHeight, challengeHeaderHeight);
			info.alignTo(0f, 0f, challengePanel, 0f, 0f);
			info.setBackgroundColor(0x33FF9999);
			info.setStroke(2f, 0xFFFFFFFF);

			challengePanel.addChild(info);
			
			title = new TextBitmapView(this.scene, challengeFontSize, this.scene.getStringUpper("challenge_hard"), 0xFFFF0000);
			title.alignToRounded(0.5f, 0.5f, info, 0.5f, 0.5f, true);
			info.addChild(title);

			button = hardButton = new ToggleButton(this.scene, this.scene.getStringUpper("challenge_select"), selectTextSize, true, false, R.id.GLASS_BUTTON_RED, R.id.CHALLENGE_HARD_HOLO);
			button.alignToOffset(0.5f, 1f, challengePanel, 0.5f, 1f, 0f, -context.getMargin(), true);
			
			challengePanel.addChild(button);

			text = new TextBitmapView(this.scene, challengeInfoHeight / 6, GameState2.getCounter(GameState2.getLimit(), 2) + " / 42", 0xFFFFFFFF);
			text.alignToOffset(0.5f, 1f, button, 0.5f, 0f, 0f, -context.getMargin(), true);
			
			challengePanel.addChild(text);
			
			starsNeeded = new BitmapView(this.scene, atlas.get(R.id.CHALLENGE_STARS_NEEDED));
			starsNeeded.alignToOffset(0.5f, 1f, text, 0.5f, 0f, 0f, -context.getMargin() / 2, false);
			
			challengePanel.addChild(starsNeeded);
		}
		

		TextBitmapView label = new TextBitmapView(this.scene, challengeFontSize, this.scene.getStringUpper("challenge_select_difficulty_title"), 0xFF000000);

		// Pads the plate by 0.75 font size on each side of the label text.
		int w = (int)(label.getWidth() + (challengeFontSize * 1.5f));

		SceneNode titleBack = new BitmapView(this.scene, this.bitmapLoader.createNinePatch(R.drawable.title_white, w, headerHeight));

		titleBack.alignToOffset(0.5f, 0.0f, root, 0.5f, 0.0f, 0.0f, context.getMargin(), true);
		
		label.alignToRounded(0.5f, 0.5f, titleBack, 0.5f, 0.5f, true);

		titleBack.addChild(label);
		
		root.addChild(titleBack);
	}
	
	@Override
	public void onEnter(boolean animated) {
		// Input is disabled before the fade starts, so taps during the animation fall through.
		this.active = false;
		
		// The fade is timed from the ticker's current time; root is not added to the scene here.
		this.fadeOut(root, true, this.clock.getTime());
	}

	@Override
	public void onExit(boolean animated) {
		
		// Root is attached here rather than in onStart, so it joins the scene only when this
		// callback runs.
		this.scene.addElement(root);
		
		this.fadeIn(root, this.clock.getTime());
		
		this.active = true;
	}
	
	@Override
	public boolean onTouch(MotionEvent event) {
		
		// Events outside this condition are still consumed, because the method returns true
		// regardless.
		if(this.active && !this.isBlocked()) {
		
			final float x = event.getX();
			final float y = event.getY(); 
			
			switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_POINTER_DOWN: {
					
					// The first hit wins, tested in the order back, easy, normal, hard, so
					// overlapping areas resolve to the earlier button.
					if(backButton.containsPoint(x, y)) {
						context.goBack();
					} else if(easyButton.containsPoint(x, y)) {
						GameState2.setDifficulty(0);
						// Each branch sets the difficulty, then the same mode, before requesting
						// the level-select screen, so that screen reads both values already set.
						GameState2.setMode(1, 0);
						context.requestLevelSelectScreen(false);
					} else if(normalButton.containsPoint(x, y)) {
						GameState2.setDifficulty(1);
						GameState2.setMode(1, 0);
						context.requestLevelSelectScreen(false);
					} else if(hardButton.containsPoint(x, y)) {
						GameState2.setDifficulty(2);
						GameState2.setMode(1, 0);
						context.requestLevelSelectScreen(false);
					}
				}
			}
		}
		
		// Always claiming the event keeps later move and up events of the gesture routed to this
		// screen.
		return true;
	}
	
	@Override
	public void onStop() {
		
		
		// Clears cache entries nothing still uses, including bitmaps registered by onStart once
		// their nodes are released.
		this.atlas.evictUnused();
	}
}
