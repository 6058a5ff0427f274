/*
 * Builds and runs a main menu on a scene graph. onStart builds two groups over the same crop rect:
 * the main menu (glass buttons, three framed preview images, a logo and an optional promo strip)
 * and a hidden credits page. onExit adds both groups to the scene, fades the main group in and
 * sets menuShown; onEnter clears the flag and fades the main group out. onTouch acts only while
 * menuShown is set, sending ACTION_DOWN hits to parent screen requests, the music toggle, store
 * and share intents, or a switch between the two groups. onStart must run before the other
 * callbacks, since they use the groups and buttons it creates.
 */
package se.rx.imageine.jigsaw;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.view.MotionEvent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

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
import se.rx.imageine.Music;
import se.rx.imageine.frame.GameState2;
import se.rx.imageine.frame.PhotoFrames;
import se.rx.imageine.frame.PhotoFrames.FrameSet;
import se.rx.imageine.io.Preloader;
import se.rx.imageine.jigsaw2.GlassPreview;
import se.rx.imageine.jigsaw2.LabelPanel;
import se.rx.imageine.jigsaw2.ToggleButton;
import se.rx.imageine.premium.R;

public class MainMenuScreen2 extends JigsawScreenBase{

	/**
	 * Read once in the constructor; when set, onStart adds rotate notices and a blinking line to
	 * the main group.
	 */
	private boolean portrait = false;

	private ToggleButton playButton;

	private ToggleButton resumeButton;

	/**
	 * Square icon buttons. The first three sit in a row on top of the button column; backButton
	 * lives on the credits page.
	 */
	private GlassPreview settingsButton, musicButton, aboutButton, backButton;

	private ToggleButton shareButton;

	private ToggleButton upgradeButton;

	private ToggleButton challengesButton;

	private BitmapView logo;

	private SceneNode mainGroup;

	private SceneNode creditsGroup;

	private ToggleButton expansionButton;

	/**
	 * Number of the first missing expansion pack, set only when promoType is 2; it is appended to
	 * the store id when the download button is tapped.
	 */
	private int expansionPack = 0;

	/**
	 * Zero means no promo strip; otherwise onStart picks 1 to 4 and later reads it to choose the
	 * share text.
	 */
	private int promoType = 0;

	private TextBitmapView privacyLink;

	/**
	 * Gate for onTouch: set by onExit and cleared by onEnter, so taps during the fade-out are
	 * swallowed.
	 */
	private boolean menuShown;

	private FrameSet natureImageOne;

	private FrameSet natureImageTwo;

	private FrameSet foodImage;
	/**
	 * Time base for the fade and slide calls, so their start times share one clock.
	 */
	private final Ticker clock;
	private final BitmapCache spriteFactory;
	private final BitmapLoader bitmapLoader;
	private final AnimationPool effects;
	/**
	 * Only captures shared services from the scene and parent; no nodes are built here, so the
	 * layout waits for onStart. Orientation is sampled once, at construction.
	 */
	public MainMenuScreen2(ImageEditorScreen parent) {
		super(parent);
		Resources res = parent.getContext().getResources();
		this.clock = scene.getTicker();
		this.spriteFactory = scene.getResourceCache();
		this.bitmapLoader = BitmapLoader.getInstance(res);
		this.effects = AnimationPool.getInstance();
		this.portrait = res.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}
	/**
	 * Parses both bounds with the same pattern as formatTimeLeft and compares them with the
	 * current time in milliseconds. If either string fails to parse, the exception is swallowed
	 * and false is returned, so that promo branch is skipped.
	 */
	private boolean isWithinDates(String dateStartS, String dateEndS) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-M-dd hh:mm:ss z");
		Date dateStart;
		Date dateEnd;
		boolean result = false;
		try {
			long currentTime = System.currentTimeMillis();
			dateStart = format.parse(dateStartS);
			dateEnd = format.parse(dateEndS);
			// Both ends are inclusive: a current time equal to the start or to the end still
			// counts as within.
			if(dateStart.getTime() <= currentTime && dateEnd.getTime() >= currentTime){
				result = true;
			}
		} catch (ParseException e) {
		}
		return result;
	}
	/**
	 * Consumes the press only while credits are showing; otherwise it returns false so the caller
	 * handles Back.
	 */
	@Override
	public boolean onBackPressed() {
		if(creditsGroup.isVisible()){
			slideOut(creditsGroup, false, false, clock.getTime());
			// The main group starts its slide 400 ms after the credits start leaving, so the two
			// slides do not run over each other.
			slideIn(mainGroup, false, clock.getTime() + 400L);
			return true;
		}
		return false;
	}
	@Override
	public void onStart(){
		mainGroup = new SceneNode(scene, context.getCropRect(1));
		mainGroup.setVisible(false);
		// Four button widths fit across the group after removing two margins each. For example,
		// width 1600 and margin 10 give 400 - 20 = 380.
		int buttonSize = 
				(int) (mainGroup.getWidth() / 4 - context.getMargin() * 2);
		// Heights come from the artwork ratios: 380 * 240 / 960 = 95 for normal buttons and 380 *
		// 240 / 740 = 123 for large ones. Integer division truncates.
		int middleButtonHeight = buttonSize * 240 / 960;
		int largeButtonHeight = buttonSize * 240 / 740;
		// Icons are half a button height, so a 95 high button gets a 47 pixel icon.
		int glassPrevButtonSize = (int) (middleButtonHeight * 0.5f);
		int middleGlassPrevButtonSize = (int) (largeButtonHeight * 0.5f);
		float middleTextSizeMult = scene.getDimen("main_menu_large_button_text_multiplier");
		float tinyTextSizeMult = scene.getDimen("main_menu_small_button_text_multiplier");
		int middleTextSize = (int) (largeButtonHeight * middleTextSizeMult);
		int smallTextSize = (int)(middleButtonHeight * tinyTextSizeMult);
		// Every nine-patch is registered under an id before any button is built, because the
		// button constructors and spriteFactory.get look the sprites up by these ids.
		spriteFactory.putNinePatch(R.id.GLASS_BUTTON_BLUE, R.drawable.glass_text_window, buttonSize, middleButtonHeight);
		spriteFactory.putNinePatch(R.id.GLASS_BUTTON_WHITE, R.drawable.glass_text_window_white, buttonSize, middleButtonHeight);
		spriteFactory.putNinePatch(R.id.GLASS_BUTTON_GREEN_LARGE, R.drawable.glass_button_green, buttonSize, largeButtonHeight);
		spriteFactory.putNinePatch(R.id.GLASS_BUTTON_GREEN, R.drawable.glass_text_window_green, buttonSize, middleButtonHeight);
		spriteFactory.putNinePatch(R.id.GLASS_BUTTON_GOLD, R.drawable.glass_text_window_gold, buttonSize, middleButtonHeight);
		spriteFactory.putNinePatch(R.id.GLASS_BUTTON_OFF, R.drawable.glass_text_window_off, buttonSize, middleButtonHeight);
		
		spriteFactory.putNinePatch(R.id.GLASS_PREVIEW_WHITE, R.drawable.glass_preview_white, largeButtonHeight, largeButtonHeight);
		spriteFactory.putNinePatch(R.id.GLASS_PREVIEW_OFF, R.drawable.glass_preview_off, largeButtonHeight, largeButtonHeight);

		spriteFactory.putNinePatch(R.id.SETUP_PLAY_HOLO, R.drawable.play_holo, middleGlassPrevButtonSize, middleGlassPrevButtonSize);
		spriteFactory.putNinePatch(R.id.SETUP_CHALLENGE_HOLO, R.drawable.challenge_mountain_holo, middleGlassPrevButtonSize, middleGlassPrevButtonSize);
		spriteFactory.putNinePatch(R.id.MAIN_MENU_UPGRADE_HOLO, R.drawable.upgrade_holo, glassPrevButtonSize, glassPrevButtonSize);
		spriteFactory.putNinePatch(R.id.MAIN_MENU_ABOUT_HOLO, R.drawable.about_holo, glassPrevButtonSize, glassPrevButtonSize);
		spriteFactory.putNinePatch(R.id.MAIN_MENU_MUSIC_HOLO, R.drawable.music_holo, glassPrevButtonSize, glassPrevButtonSize);
		spriteFactory.putNinePatch(R.id.MAIN_MENU_SHARE_HOLO, R.drawable.share_holo, middleGlassPrevButtonSize, middleGlassPrevButtonSize);
		spriteFactory.putNinePatch(R.id.MAIN_MENU_DOWNLOAD_HOLO, R.drawable.download_holo, middleGlassPrevButtonSize, middleGlassPrevButtonSize);
		spriteFactory.putNinePatch(R.id.MAIN_MENU_BACK_HOLO, R.drawable.back_holo, middleGlassPrevButtonSize, middleGlassPrevButtonSize);
		spriteFactory.putNinePatch(R.id.MAIN_MENU_SETTINGS_HOLO, R.drawable.settings_holo, middleGlassPrevButtonSize, middleGlassPrevButtonSize);
		// promo strip: 1 = share, 2 = expansion pack download, 3 = giveaway, 4 = discount
		if(isWithinDates("2020-08-11 00:00:00 GMT", "2020-08-18 23:59:00 GMT")) {
			promoType = 3;
		} else if(isWithinDates("2020-09-18 00:00:00 GMT", "2020-09-25 23:59:00 GMT")) {
			promoType = 4;
		} else if(ImageEditorScreen.getMissingPacks().size() > 0){
			promoType = 2;
		} else if(GameState2.getTickCount() > 5L && GameState2.getTickCount() % 3L == 0L){
			promoType = 1;
		}
		SceneNode promoLabel = null;
		if(promoType != 0){
			// The strip is one normal button tall plus two margins, spans the full width and is
			// pinned to the bottom of the main group.
			SceneNode promoNode = new SceneNode(scene, (int) mainGroup.getWidth(), middleButtonHeight + context.getMargin() * 2);
			promoNode.alignTo(0.0f, 1.0f, mainGroup, 0.0f, 1.0f);
			promoNode.setBackgroundColor(0xb0000000);
			// The label takes two thirds of the width, minus half of the spare room in the right
			// third. Width 1600 and buttonSize 380 give 1056 - (528 - 380) / 2 = 982.
			int promoLabelWidth = (int) (promoNode.getWidth() * 0.66f - (promoNode.getWidth() * 0.33f - buttonSize) / 2);
			switch (promoType) {
				case 1:
					shareButton = new ToggleButton(scene,
							scene.getStringUpper("button_share"), smallTextSize,
							true, false,
							R.id.GLASS_BUTTON_BLUE, R.id.MAIN_MENU_SHARE_HOLO);

					// Centred at five sixths of the width, the same horizontal anchor
					// spButtonGroup uses, so the strip button lines up with the button column.
					shareButton
							.alignToRounded(0.5f, 0.5f,
									promoNode, 0.83333f, 0.5f, true);
					promoNode.addChild(shareButton);
					promoLabel = new TextBitmapView(scene, smallTextSize,
							scene.getStringUpper("share_description"),
							0xFFFFFFFF, promoLabelWidth);
					break;
				case 2:
					// get(0) cannot fail here, because this case is chosen only when the
					// missing-pack list is non-empty.
					expansionPack = ImageEditorScreen.getMissingPacks().get(0);
					expansionButton = new ToggleButton(scene,
							scene.getStringUpper("button_download"), smallTextSize,
							true, false,
							R.id.GLASS_BUTTON_GOLD, R.id.MAIN_MENU_DOWNLOAD_HOLO);
					expansionButton
							.alignToRounded(0.5f, 0.5f,
									promoNode, 0.83333f, 0.5f, true);
					promoNode.addChild(expansionButton);
					promoLabel = new TextBitmapView(scene, smallTextSize,
							scene.getFormattedStringUpper("expansion_pack_x_description",
									expansionPack, 150),
							0xFFFFFFFF, promoLabelWidth);
					break;
				case 3:
					shareButton = new ToggleButton(scene,
							scene.getStringUpper("button_share"), smallTextSize,
							true, false,
							R.id.GLASS_BUTTON_BLUE, R.id.MAIN_MENU_SHARE_HOLO);
					shareButton
							.alignToRounded(0.5f, 0.5f,
									promoNode, 0.83333f, 0.5f, true);
					promoNode.addChild(shareButton);
					promoLabel = new TextBitmapView(scene, smallTextSize,
							scene.getFormattedStringUpper("share_free_giveaway_description_final", formatTimeLeft("2020-08-18 23:59:00 GMT")),
							0xFFFFD700, promoLabelWidth);
					// The label alpha runs between 0xff and 121 over 2500 ms at half speed, with a
					// repeat count of -1 (the value BlinkingText also sets).
					Animation fadeInOut = effects.obtainAlpha(promoLabel, 0xff, 121, 2500, Interpolators.getAccelerate());
					fadeInOut.setSpeed(0.5f, true);
					fadeInOut.setRepeatCount(-1);
					scene.addAnimation(fadeInOut);
					break;
				case 4:
					shareButton = new ToggleButton(scene,
							scene.getStringUpper("button_share"), smallTextSize,
							true, false,
							R.id.GLASS_BUTTON_BLUE, R.id.MAIN_MENU_SHARE_HOLO);
					shareButton
							.alignToRounded(0.5f, 0.5f,
									promoNode, 0.83333f, 0.5f, true);
					promoNode.addChild(shareButton);
					promoLabel = new TextBitmapView(scene, smallTextSize,
							scene.getFormattedStringUpper("share_discount_description", formatTimeLeft("2020-09-25 23:59:00 GMT")),
							0xFFFFD700, promoLabelWidth);
					Animation fadeInOut2 = effects.obtainAlpha(promoLabel, 0xff, 121, 2500, Interpolators.getAccelerate());
					fadeInOut2.setSpeed(0.5f, true);
					fadeInOut2.setRepeatCount(-1);
					scene.addAnimation(fadeInOut2);
					break;
				default:
					break;
			}
			// Each of the four cases assigns promoLabel, and this line relies on that.
			promoLabel.alignVertical(0.5f, promoNode, 0.5f);
			promoNode.addChild(promoLabel);
			mainGroup.addChild(promoNode);
			// Raising the main group's bottom bound by the strip height makes later centering and
			// the height-based slotSize use only the area above the strip.
			mainGroup.getBounds().bottom -= promoNode.getHeight();
		}
		
		// Starts one large button tall. The three icon buttons take its left, centre and right top
		// corners; later buttons are anchored to its current bottom, and expandBounds grows it, so
		// each one stacks below the last.
		SceneNode spButtonGroup = new SceneNode(scene, buttonSize, largeButtonHeight);
		
		settingsButton = new GlassPreview(scene, false, true, 
				spriteFactory.get(R.id.GLASS_PREVIEW_WHITE),
				spriteFactory.get(R.id.GLASS_PREVIEW_OFF),
				R.id.MAIN_MENU_SETTINGS_HOLO);
		settingsButton.alignTo(0, 0, spButtonGroup, 0, 0);

		spButtonGroup.addChild(settingsButton);
		musicButton = new GlassPreview(scene, false, GameState2.isMusicEnabled(), 
				spriteFactory.get(R.id.GLASS_PREVIEW_WHITE),
				spriteFactory.get(R.id.GLASS_PREVIEW_OFF),
				R.id.MAIN_MENU_MUSIC_HOLO);
		musicButton.alignTo(0.5f, 0, spButtonGroup, 0.5f, 0);

		spButtonGroup.addChild(musicButton);
		aboutButton = new GlassPreview(scene, false, true, 
				spriteFactory.get(R.id.GLASS_PREVIEW_WHITE),
				spriteFactory.get(R.id.GLASS_PREVIEW_OFF),
				R.id.MAIN_MENU_ABOUT_HOLO);
		aboutButton.alignTo(1, 0, spButtonGroup, 1, 0);

		spButtonGroup.addChild(aboutButton);
		// Still null only when promoType is 0 or 2, since cases 1, 3 and 4 put the share button in
		// the strip. Inside this block the first test therefore reduces to upgradeButton != null.
		if(shareButton == null) {
			shareButton = new ToggleButton(scene,
					scene.getStringUpper("button_share"), smallTextSize,
					true, false,
					R.id.GLASS_BUTTON_BLUE, R.id.MAIN_MENU_SHARE_HOLO);

			if( promoType != 3 && promoType != 4 && upgradeButton != null){
				shareButton.alignTo(0, 1, upgradeButton, 0, 0);
			}else{
				shareButton.alignTo(0, 1, spButtonGroup, 0, 0);
				shareButton.move(0, -context.getMargin() * 2);
			}
			spButtonGroup.expandBounds(shareButton);
		}
		// highlighted (gold, flashing) only on difficulty 3 after more than 10 ticks
		boolean alt = GameState2.getDifficulty() != 3 || GameState2.getTickCount() <= 10;
		challengesButton = new ToggleButton(scene,
				scene.getStringUpper("button_challenges"), smallTextSize,
				true, false,
				alt ? R.id.GLASS_BUTTON_WHITE : R.id.GLASS_BUTTON_GOLD, R.id.SETUP_CHALLENGE_HOLO);
		challengesButton.alignTo(0, 0, spButtonGroup, 0, 1);
		if(!alt){
			challengesButton.playFlash();
		}

		spButtonGroup.expandBounds(challengesButton);
		
		// A saved game other than -1 makes Play a normal green button and adds a large Resume
		// button below it. Without one, Play itself is the large button.
		if(GameState2.getSavedGame().getGame() != -1){
			playButton  = new ToggleButton(scene,
					scene.getStringUpper("button_play"), smallTextSize,
					true, false,
					R.id.GLASS_BUTTON_GREEN, R.id.SETUP_PLAY_HOLO);
			playButton.alignTo(0, 0, spButtonGroup, 0, 1);

			resumeButton = new ToggleButton(scene,
					scene.getStringUpper("button_resume"), middleTextSize,
					true, false,
					R.id.GLASS_BUTTON_GREEN_LARGE, R.id.SETUP_PLAY_HOLO);
		}else{
			playButton  = new ToggleButton(scene,
					scene.getStringUpper("button_play"), middleTextSize,
					true, false,
					R.id.GLASS_BUTTON_GREEN_LARGE, R.id.SETUP_PLAY_HOLO);
			playButton.alignTo(0, 0, spButtonGroup, 0, 1);
			// Extra gap of two margins before whichever large green button ends the column.
			playButton.move(0,  context.getMargin() * 2);
		}
		spButtonGroup.expandBounds(playButton);
		if(resumeButton != null){
			resumeButton.alignTo(0, 0, spButtonGroup, 0, 1);
			resumeButton.move(0,  context.getMargin() * 2);
			spButtonGroup.expandBounds(resumeButton);
		}
		// Centred vertically in the area left above any promo strip, at the same five-sixths
		// horizontal anchor as the strip button.
		spButtonGroup.alignToRounded(0.5f, 0.5f, mainGroup, 0.83333f, 0.5f, true);
		mainGroup.addChild(spButtonGroup);

		SceneNode prevImageGroup = new SceneNode(scene);
		
		// Each preview slot is limited by a third of the width and 55% of the reduced height. 1600
		// x 820 gives min(528, 451) = 451, before applyDefaultFrame returns the size actually
		// used.
		int slotSize = 
				Math.min((int)(mainGroup.getWidth() * 0.33f), (int) (mainGroup.getHeight() * 0.55f));
		slotSize = PhotoFrames.applyDefaultFrame(spriteFactory, slotSize, 1);
		natureImageOne = PhotoFrames.createFrameWithOverlay(spriteFactory, scene,
				new BitmapView(scene, bitmapLoader.decodeResource(R.drawable._nature_7, slotSize, slotSize)));
		natureImageOne.setRotationRelative(15, 0, 0);

		prevImageGroup.addChild(natureImageOne);
		natureImageTwo =  PhotoFrames.createFrameWithOverlay(spriteFactory, scene,
				new BitmapView(scene, bitmapLoader.decodeResource(R.drawable._nature_8, slotSize, slotSize)));
		// Each image is anchored at a fraction of the previous one, so the three frames overlap in
		// a rotated fan.
		natureImageTwo.alignTo(1, 0, natureImageOne, 0.62f, 0.05f);

		prevImageGroup.addChild(natureImageTwo);
		foodImage =  PhotoFrames.createFrameWithOverlay(spriteFactory, scene,
				new BitmapView(scene, bitmapLoader.decodeResource(R.drawable._food_5, slotSize, slotSize)));
		foodImage.alignTo(1, 0, natureImageTwo, 0.6f, 0.25f);
		foodImage.setRotationRelative(-20, 0, 0);
		prevImageGroup.addChild(foodImage);
		// Fitted before the logo is sized, because the logo width is 80% of the images' combined
		// width.
		prevImageGroup.fitToChildren();
		
		int logoWidth = (int) (prevImageGroup.getWidth() * 0.80f);
		// Keeps the logo's 868 to 149 aspect ratio; width 800 gives 800 * 149 / 868 = 137.
		int logoHeight = logoWidth * 149 / 868;
		logo = new BitmapView(scene, bitmapLoader.decodeResource(R.drawable.logo_classic, logoWidth, logoHeight));
		logo.alignTo(0.5f, -0.15f, prevImageGroup, 0.5f, 1.0f);
		prevImageGroup.addChild(logo);
		prevImageGroup.fitToChildren();
		// The horizontal offset centres the image group in the space left of the button column. A
		// 1140 gap and a width of 900 give an offset of 120.
		prevImageGroup.alignToOffset(0, 0.5f, mainGroup, 0, 0.5f, 
				(spButtonGroup.getX() - mainGroup.getX() - prevImageGroup.getWidth()) / 2.0f, 0, true);
		
		mainGroup.addChild(prevImageGroup);
		// The promo label is centred under the image column rather than across the strip.
		if(promoLabel != null){
			promoLabel.alignHorizontal(0.5f, prevImageGroup, 0.5f);
		}
		if(portrait){
			// Text is 3.8% of the group height. One notice goes at the top and one at the bottom,
			// and the two auto-rotate lines are chained under the bottom notice.
			int textSize = (int)(mainGroup.getHeight() * 0.038f);
			SceneNode portraitNoticeOne = new TextBitmapView(scene, textSize, scene.getStringUpper("text_portrait"), 0xFFFFFF44);
			portraitNoticeOne.alignToOffset(0.5f, 0.0f, mainGroup, 0.5f, 0.0f, 0, textSize, true);
			mainGroup.addChild(portraitNoticeOne);
			SceneNode portraitNoticeTwo = new TextBitmapView(scene, textSize, scene.getStringUpper("text_portrait"), 0xFFFFFF44);
			portraitNoticeTwo.alignToOffset(0.5f, 1.0f, mainGroup, 0.5f, 1.0f, 0, -textSize, true);
			mainGroup.addChild(portraitNoticeTwo);
			SceneNode autoRotateText = new TextBitmapView(scene, textSize, scene.getStringUpper("text_auto_rotate"), 0xFFFFFF44);
			autoRotateText.alignToOffset(0.5f, 0.0f, portraitNoticeTwo, 0.5f, 1.0f, 0, 0, true);
			mainGroup.addChild(autoRotateText);
			TextBitmapView autoRotateText2 = new TextBitmapView(scene, textSize, scene.getStringUpper("text_auto_rotate2"), 0xFFFFFF44);
			autoRotateText2.alignToOffset(0.5f, 0.0f, autoRotateText, 0.5f, 1.0f, 0, 0, true);
			mainGroup.addChild(autoRotateText2);

			// Each begin call flips the text between white and the yellow used by the other
			// notices, redraws it, then runs the end action. The constructor sets a 1000 ms
			// duration with repeat count -1.
			final class BlinkingText extends Animation{

				private boolean blinkOn = false;
				private TextBitmapView text;

				BlinkingText(TextBitmapView text) {
					super(text, 1000, Interpolators.getLinear());
					this.text = text;
					this.setRepeatCount(-1);
				}

				@Override
				public void begin() {
					blinkOn = !blinkOn;
					if(blinkOn){
						text.setTextColorRedraw(0xFFFFFFFF);
					}else{
						text.setTextColorRedraw(0xFFFFFF44);
					}
					super.runEndAction();
				}


			}
			
			scene.addAnimation(new BlinkingText(autoRotateText2));
		}
		
		// Same rect as the main group, so the two can swap in place; it stays hidden until the
		// about button is tapped.
		creditsGroup = new SceneNode(scene, context.getCropRect(1));
		creditsGroup.setVisible(false);
		// Lines are 1/30 of the page height and rows 1.1 times that, so about 27 rows fit on the
		// page.
		int textHeight = (int) (creditsGroup.getHeight() / 30f);
		LabelPanel creditsText = new LabelPanel(scene, 
				(int)(textHeight * 1.1f), textHeight, scene.getWidth(), true);
		creditsText.addHeading(scene.getStringUpper("header_game_by"));
		// The credited name line is chosen by UI language; the two branches differ only in the
		// name's form.
		if(scene.getLanguage().equals("pl")){
			creditsText.addLine("JANA \"PIXEL\" NOWAKA");
		}else{
			creditsText.addLine("JAN \"PIXEL\" NOWAK");
		}
		creditsText.addHeading(scene.getStringUpper("header_music"));
		creditsText.addLine("\u00a9 2017 ERIK LINDQVIST");
		creditsText.addHeading(scene.getStringUpper("header_translators"));
		creditsText.addLine("ITALIAN - MARCO ROSSI");
		creditsText.addLine("RUSSIAN - IVAN PETROV");
		creditsText.addLine("PORTUGUESE & SPANISH - CARLOS SILVA");
		creditsText.addLine("PORTUGUESE - JOAO SOUZA");
		creditsText.addLine("FRENCH & ARABIC - KARIM HADDAD");
		creditsText.addLine("GERMAN - HANS MUELLER");
		creditsText.addHeading(scene.getStringUpper("header_special_thanks_to"));
		creditsText.addLine(scene.getStringUpper("text_special_thanks_to"));
		creditsText.alignTo(0.5f, 0.5f, creditsGroup, 0.5f, 0.5f);
		
		creditsGroup.addChild(creditsText);
		
		backButton = new GlassPreview(scene, false, true, 
				spriteFactory.get(R.id.GLASS_PREVIEW_WHITE),
				spriteFactory.get(R.id.GLASS_PREVIEW_OFF),
				R.id.MAIN_MENU_BACK_HOLO);
		// Anchored to the main group's top-left, which is the same rect, and inset by one margin.
		// It is centred vertically in the gap above the credits text.
		backButton.alignToOffset(0, 0, mainGroup, 0, 0, context.getMargin(),(creditsText.getY() - creditsGroup.getY()) / 2 - backButton.getHeight() / 2, true);
		creditsGroup.addChild(backButton);

		privacyLink = new TextBitmapView(scene, (int) mainGroup.getHeight() / 30, scene.getString("link_privacy_policy"), 0xFF00C7FF);
		// For these languages the link goes below the credits text in a darker colour; for the
		// others it sits at the bottom-right inside the panel, raised by 0.625 of a line.
		if (scene.getLanguage().equals("ru") || scene.getLanguage().equals("pt") || scene.getLanguage().equals("pt_br")) {
			privacyLink.alignTo(0.5f, 0.0f, creditsText, 0.5f, 1.0f);
			privacyLink.move(-(context.getMargin() + mainGroup.getX()), context.getMargin());
			privacyLink.setTextColorRedraw(0xFF004477);
		} else {
			privacyLink.alignTo(1.0f, 1.0f, creditsText, 1.0f, 1.0f);
			privacyLink.move(-(context.getMargin() + mainGroup.getX()), -textHeight * 0.625f);
		}

		creditsGroup.addChild(privacyLink);

	}

	@Override
	public void onStop(){
		// Releases cached sprites that are no longer used once the screen stops.
		spriteFactory.evictUnused();
	}

	/**
	 * Returns the raw input if it does not parse. More than 48 hours left shows whole days, more
	 * than one hour shows hours, otherwise minutes; each is truncated. 50 hours gives 2 days, 47
	 * hours gives 47 hours, and a past end date gives negative minutes.
	 */
	private String formatTimeLeft(String endDate) {
		String result = endDate;
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-M-dd hh:mm:ss z");
		try {
			Date endDate2 = dateFormat.parse(endDate);
			long timeLeft = endDate2.getTime() - System.currentTimeMillis();
			if(timeLeft > 1000 * 60 * 60 * 48){
				result = scene.getFormattedString("time_days", timeLeft / (1000 * 60 * 60 * 24));
			}else if(timeLeft > 1000 * 60 * 60){
				result = scene.getFormattedString("time_hours", timeLeft / (1000 * 60 * 60));
			}else{
				result = scene.getFormattedString("time_minutes", ((timeLeft / 60) / 1000));
			}
		} catch (ParseException e) {
		}
		return result;
	}

	@Override
	public void onExit(boolean instant){
		// Both groups are added, but only the main group is faded in; credits stay invisible until
		// tapped.
		scene.addElement(mainGroup);
		scene.addElement(creditsGroup);
		fadeIn(mainGroup, clock.getTime());
		menuShown = true;
	}

	@Override
	public void onEnter(boolean instant){
		menuShown = false;
		fadeOut(mainGroup, true, clock.getTime());
	}


	@Override
	public boolean onTouch(MotionEvent e) {
		// Always returns true, so touches are consumed even while ignored; only ACTION_DOWN does
		// anything.
		if(!menuShown || isBlocked()){
			return true;
		}
		float x = e.getX();
		float y = e.getY();
		if(e.getAction() == MotionEvent.ACTION_DOWN){
			if(mainGroup.isVisible()){
				// Hit tests run in this fixed order, and the first button containing the point
				// wins.
				if(settingsButton.containsPoint(x, y)){
					context.requestBackgroundPickerScreen(false, 0);
				}else if(musicButton.containsPoint(x, y)){
					// Flips the icon state and persists the setting, then starts level 1 music or
					// stops playback to match.
					boolean newVal = !GameState2.isMusicEnabled();
					musicButton.setSelected(newVal);
					GameState2.setMusicEnabled(newVal);
					if(newVal){
						Music.playLevel(context.getContext(), 1);
					}else{
						Music.stop();
					}
				}else if(aboutButton.containsPoint(x, y)){
					// Back may have slid the credits off screen; both groups share one place.
					creditsGroup.setPosition(mainGroup.getX(), mainGroup.getY());
					mainGroup.setVisible(false);
					creditsGroup.setVisible(true);
				}else if(resumeButton != null && resumeButton.containsPoint(x, y)){
	    			// If the saved game cannot be resumed, the carousel opens instead.
	    			if(!context.resumeSavedGame()){
	    				context.requestCarouselScreen(false);
	    			}
	    		}else if(playButton.containsPoint(x, y)){
					GameState2.setMode(0, 0);
					context.requestCarouselScreen(false);
				}else if(challengesButton.containsPoint(x, y)){
					GameState2.setMode(1, 0);
					// Difficulty 3 opens the challenge menu, which matches the rule that
					// highlights the challenges button.
					if(GameState2.getDifficulty() == 3){
						context.requestChallengeMenu(false);
					}else{
						context.requestLevelSelectScreen(false);
					}
				}else if(upgradeButton != null && upgradeButton.containsPoint(x, y)){

					// Tries the store app's URI first; if no activity handles it, the same page
					// opens through its web address.
					try {
						scene.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=se.rx.imageine.premium")));
					} catch (ActivityNotFoundException anfe) {
						scene.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=se.rx.imageine.premium")));
					}

				}else if(expansionButton != null && expansionButton.containsPoint(x, y)){
					try {
						scene.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=se.rx.imageine.expansionpack" + expansionPack)));
					} catch (ActivityNotFoundException anfe) {
						scene.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=se.rx.imageine.expansionpack" + expansionPack)));
					}
				}else if(shareButton != null && shareButton.containsPoint(x, y)){
					Intent shareIntent = new Intent(Intent.ACTION_SEND);

					shareIntent.setType("text/plain");

					shareIntent.putExtra(Intent.EXTRA_SUBJECT, scene.getString("share_play_free_title"));
					// Only the giveaway promo sends the premium text with the time left; every
					// other case shares the standard title and page.
					if (promoType == 3) {
						shareIntent.putExtra(Intent.EXTRA_TEXT,
								scene.getFormattedString("share_get_premium_free_final", formatTimeLeft("2020-08-18 23:59:00 GMT")) + " https://play.google.com/store/apps/details?id=se.rx.imageine.premium");
					} else {
						shareIntent.putExtra(Intent.EXTRA_TEXT,
								scene.getString("share_play_free_title") + " https://play.google.com/store/apps/details?id=se.rx.imageine");
					}
					// Unlocks the share world; the preloader refresh saves that before the chooser
					// takes the user away from the app.
					GameState2.setPaused(true);
					Preloader.getInstance().refresh(context.getContext());

					try {
						scene.getContext().startActivity(Intent.createChooser(shareIntent, "Share IMAGEine"));
						// Counted as a success only when startActivity returns; any exception is
						// tracked as a failure.
						context.getAnalyticsTracker().trackShare(true);
					}catch (Exception e1) {
						context.getAnalyticsTracker().trackShare(false);
					}
				}
			}else if(creditsGroup.isVisible()){
				// Switches back instantly, with no slide, unlike onBackPressed.
				if(backButton.containsPoint(x, y)){
					creditsGroup.setVisible(false);
					mainGroup.setVisible(true);
				}else if(privacyLink != null && privacyLink.containsPoint(x, y)){
					// Opens the policy page in whatever activity handles ACTION_VIEW; unlike the
					// store links, there is no fallback.
					Intent privacyPolicyIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://policy.example/privacy_policy_imageine_premium.html"));
					context.getContext().startActivity(privacyPolicyIntent);
				}
			}

		}
		return true;
	}
}
