/*
 * Builds and runs a settings screen with one row of five background swatches and one row of
 * language flags. onStart lays out the scene tree once and restores the stored background choice.
 * onExit adds the tree to the scene and fades it in, which turns on touch handling; onEnter fades
 * it out and turns touch handling off. Touches pick a background through applyBackground, which
 * stores the choice in the "rxsettings" preferences and reloads the background, or switch the
 * language and go back. The custom swatch moves between three bitmaps (placeholder, preview,
 * marked preview), and the touch handler tells these states apart by which bitmap the swatch
 * holds.
 */
package se.rx.imageine.jigsaw;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.view.MotionEvent;
import android.widget.Toast;

import se.rx.gl.animation.AnimationPool;
import se.rx.gl.display.Ticker;
import se.rx.gl.image.BitmapCache;
import se.rx.gl.image.BitmapLoader;
import se.rx.gl.input.BitmapView;
import se.rx.gl.input.SceneNode;
import se.rx.gl.input.TextBitmapView;
import se.rx.imageine.ImageEditorScreen;
import se.rx.imageine.Imageine;
import se.rx.imageine.jigsaw2.GlassPreview;
import se.rx.imageine.premium.R;

public class BackgroundPickerScreen extends JigsawScreenBase
{
	/**
	 * When this is 1, onStart selects the custom background as soon as the layout is built.
	 */
	private final int mode;

	private GlassPreview backButton;

	private BitmapView classicSwatch;
	private BitmapView darkSwatch;
	private BitmapView lightSwatch;
	private BitmapView blueSwatch;
	private BitmapView customSwatch;
	/**
	 * Currently highlighted swatch and label. selectBackground resets these to the idle colours
	 * before it highlights the new pair.
	 */
	private BitmapView selectedSwatch;

	/**
	 * Flag of the language active when onStart ran; touching it does nothing.
	 */
	private BitmapView selectedFlag;

	private TextBitmapView classicLabel;
	private TextBitmapView darkLabel;
	private TextBitmapView lightLabel;
	private TextBitmapView blueLabel;
	private TextBitmapView customLabel;
	private TextBitmapView selectedLabel;

	private SceneNode root;
	private BitmapView[] flagSprites;

	/**
	 * The swatch shows exactly one of these three bitmaps, and onTouch compares them by reference
	 * to decide whether a touch picks, selects or deletes the custom background.
	 */
	private Bitmap customBitmap;
	private Bitmap customBitmapMarked;
	private Bitmap placeholderBitmap;

	/**
	 * 0 is custom, 1 classic, 2 dark, 3 light and 4 blue; 4 is the default when the user has not
	 * chosen one.
	 */
	private int backgroundIndex = 4;

	private final Ticker timer;
	private final BitmapCache textureCache;
	private final BitmapLoader textureLoader;

	/**
	 * Each code forms a drawable name "flag_" plus the code, and is also the value passed to
	 * scene.setLanguage. One flag sprite is built per entry, so adding a code needs a matching
	 * flag drawable.
	 */
	private static final String[] LANGUAGES = {
			"en",
			"es",
			"pt_br",
			"pt",
			"ru",
			"it",
			"pl",
			"sv",
			"fr",
			"ar",
			"de"
	};

	public BackgroundPickerScreen(ImageEditorScreen screen, int mode)
	{
		super(screen);
		Resources res = screen.getContext().getResources();
		timer = scene.getTicker();
		textureCache = scene.getResourceCache();
		textureLoader = BitmapLoader.getInstance(res);
		AnimationPool.getInstance();
		this.mode = mode;
	}

	/**
	 * Dark fill with a lighter plus sign inside a centred square whose side equals the height. For
	 * 150x100: padding 20, circleSize 45, offsetX 25, so the vertical bar spans x 70..80, y 20..80
	 * and the horizontal bar spans x 45..105, y 45..55.
	 */
	private Bitmap createPlaceholder(int width, int height)
	{
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		canvas.drawColor(0xFF333333);

		Paint paint = new Paint();
		paint.setColor(0xFF666666);

		float padding = height * 0.2f;
		float circleSize = height * 0.45f;
		// Integer division, so an odd width difference loses half a pixel of centring.
		float offsetX = (width - height) / 2;

		canvas.drawRect(offsetX + circleSize, padding, offsetX + height - circleSize, height - padding, paint);
		canvas.drawRect(offsetX + padding, circleSize, offsetX + height - padding, height - circleSize, paint);

		return bitmap;
	}

	private Bitmap loadCustomBackground(int width, int height)
	{
		// Returns whatever the loader decodes. A null result makes onStart fall back to the
		// placeholder and skip the marked copy.
		return textureLoader.decodeFileScaled(scene.getContext(), "custombackgroundpreview.jpg", width, height);
	}

	private void selectBackground(int index)
	{
		// Returns the previous pair to white text and a blue stroke before the new pair turns
		// green.
		if(selectedLabel != null)
		{
			selectedLabel.setTextColorRedraw(0xFFFFFFFF);
		}
		if(selectedSwatch != null)
		{
			selectedSwatch.setStroke(2, 0xFF63C2FF);
		}
		// An index outside 0..4 matches no case, so the previous pair is highlighted again.
		switch (index)
		{
			case 0:
				selectedLabel = customLabel;
				selectedSwatch = customSwatch;
				break;
			case 1:
				selectedLabel = classicLabel;
				selectedSwatch = classicSwatch;
				break;
			case 2:
				selectedLabel = darkLabel;
				selectedSwatch = darkSwatch;
				break;
			case 3:
				selectedLabel = lightLabel;
				selectedSwatch = lightSwatch;
				break;
			case 4:
				selectedLabel = blueLabel;
				selectedSwatch = blueSwatch;
				break;
		}
		if(selectedLabel != null)
		{
			selectedLabel.setTextColorRedraw(0xFF04FF40);
		}
		if(selectedSwatch != null)
		{
			selectedSwatch.setStroke(2, 0xFF04FF40);
		}
	}

	private void requestStoragePermission()
	{

		// Below API 23, or once the read permission is held, the picker opens at once. Otherwise
		// the request goes out with code 42, and onPermissionResult opens the picker when that
		// code comes back.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context.getContext().checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			Imageine imageineAct = ((Imageine) context.getContext());
			imageineAct.requestPermissions(new String[] {android.Manifest.permission.READ_EXTERNAL_STORAGE}, 42);
		}
		else
		{
			pickImage();
		}
	}

	private void pickImage()
	{

		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		Activity act = (Imageine) context.getContext();
		try
		{
			// The chosen image comes back to the activity under request code 20.
			act.startActivityForResult(intent, 20);
		}
		catch (ActivityNotFoundException e)
		{
			Toast.makeText(context.getContext(), "Unable to find a photo picker! Please install any photo picker such as Google Photos", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onStart()
	{
		SharedPreferences settings = scene.getContext().getSharedPreferences("rxsettings", Context.MODE_PRIVATE);
		// The stored index is used only after the user has chosen once, so the default 4 (blue)
		// stays in force until then.
		if(settings.getBoolean("backgroundSetByUser", false))
		{
			backgroundIndex = settings.getInt("background", 4);
		}
		root = new SceneNode(scene, context.getCropRect(21));

		// Sizes scale with the root width. With width 1200 and margin 20: topBarHeight 260,
		// standardBitmapSize 62400/740 = 84, borderSize 42, swatchWidth 171 and swatchHeight 114.
		int topBarHeight = (int) (root.getWidth() / 4.0f - context.getMargin() * 2);

		int bitmapSize = topBarHeight * 240;
		int standardBitmapSize = bitmapSize / 740;

		int borderSize = (int) (standardBitmapSize * 0.5f);

		int standardTextSize = (int) (standardBitmapSize * scene.getDimen("settings_text_size_multiplier"));
		int smallTextSize = (int) (standardTextSize * scene.getDimen("settings_small_text_size_multiplier"));

		int swatchWidth = (int) (root.getWidth() / 7.0f);
		int swatchHeight = swatchWidth * 2 / 3;

		textureCache.putNinePatch(R.id.GLASS_PREVIEW_OFF, R.drawable.glass_preview_white, standardBitmapSize, standardBitmapSize);
		textureCache.putNinePatch(R.id.MAIN_MENU_BACK_HOLO, R.drawable.back_holo, borderSize, borderSize);
		// The delete icon must be cached at this point, because createMarkedPreview reads it from
		// the cache further down.
		textureCache.putNinePatch(R.id.MAIN_MENU_DELETE_HOLO, R.drawable.delete_holo, swatchHeight / 2, swatchHeight / 2);
		backButton = new GlassPreview(scene, false, R.id.GLASS_PREVIEW_OFF, R.id.MAIN_MENU_BACK_HOLO);
		backButton.alignToOffset(0, 0, root, 0, 0, context.getMargin(), context.getMargin(), true);
		root.addChild(backButton);

		float startY = context.getMargin();
		TextBitmapView titleLabel = new TextBitmapView(scene, standardTextSize, scene.getStringUpper("header_settings"), 0xFF000000);
		SceneNode titleBar = (new BitmapView(scene, textureLoader.createNinePatch(R.drawable.title_white, (int)(titleLabel.getWidth() + standardTextSize * 1.5f), standardBitmapSize)));

		titleBar.alignTo(0.5f, 0.0f, root, 0.5f, 0.0f);
		titleBar.move(0, startY);
		titleLabel.alignTo(0.5f, 0.5f, titleBar, 0.5f, 0.5f);
		titleBar.addChild(titleLabel);
		root.addChild(titleBar);

		TextBitmapView backgroundLabel = new TextBitmapView(scene, standardTextSize, scene.getStringUpper("header_background"), 0xFFFFD700);
		blueLabel = new TextBitmapView(scene, smallTextSize, scene.getStringUpper("label_blue"), 0xFFFFFFFF);
		classicLabel = new TextBitmapView(scene, smallTextSize, scene.getStringUpper("label_classic"), 0xFFFFFFFF);
		darkLabel = new TextBitmapView(scene, smallTextSize, scene.getStringUpper("label_dark"), 0xFFFFFFFF);
		lightLabel = new TextBitmapView(scene, smallTextSize, scene.getStringUpper("label_light"), 0xFFFFFFFF);
		customLabel = new TextBitmapView(scene, smallTextSize, scene.getStringUpper("label_custom"), 0xFFFFFFFF);
		int maxTextHeight = (int)Math.max(Math.max(classicLabel.getHeight(), darkLabel.getHeight()), Math.max(lightLabel.getHeight(), customLabel.getHeight()));

		SceneNode frame = new SceneNode(scene);
		// Six margins and five swatch widths: one margin before each swatch and one after the
		// last. With the numbers above this gives 975 wide.
		SceneNode backgroundPanel = new SceneNode(scene, context.getMargin() * 6 + swatchWidth * 5, (int) (context.getMargin() * 2 + swatchHeight + backgroundLabel.getHeight() + maxTextHeight));
		backgroundPanel.setBackgroundColor(0xBB000000);
		backgroundPanel.setStroke(2, 0xFFFFFFFF);
		backgroundLabel.alignTo(0.5f, 0.0f, backgroundPanel, 0.5f, 0.0f);
		backgroundLabel.move(0, context.getMargin() / 2);

		backgroundPanel.addChild(backgroundLabel);

		float swatchY = (int) (backgroundLabel.getY() + backgroundLabel.getHeight() + context.getMargin() / 2);

		// Swatches go left to right as blue, classic, dark, light, custom. That order differs from
		// the index order used by selectBackground.
		blueSwatch = new BitmapView(scene, textureLoader.decodeResource(R.drawable.background_blue_preview, swatchWidth, swatchHeight));
		blueSwatch.setPosition(backgroundPanel.getX() + context.getMargin(), swatchY);
		blueSwatch.setStroke(2, 0xFF63C2FF);
		backgroundPanel.addChild(blueSwatch);

		blueLabel.alignTo(0.5f, 0.0f, blueSwatch, 0.5f, 1.0f);
		blueLabel.move(0, context.getMargin() / 2);
		backgroundPanel.addChild(blueLabel);

		classicSwatch = new BitmapView(scene, textureLoader.decodeResource(R.drawable.background_classic_preview, swatchWidth, swatchHeight));
		classicSwatch.setPosition(blueSwatch.getX() + swatchWidth + context.getMargin(), swatchY);
		classicSwatch.setStroke(2, 0xFF63C2FF);
		backgroundPanel.addChild(classicSwatch);

		classicLabel.alignTo(0.5f, 0.0f, classicSwatch, 0.5f, 1.0f);
		classicLabel.move(0, context.getMargin() / 2);
		backgroundPanel.addChild(classicLabel);

		darkSwatch = new BitmapView(scene, textureLoader.decodeResource(R.drawable.background_dark_preview, swatchWidth, swatchHeight));
		darkSwatch.setPosition(classicSwatch.getX() + swatchWidth + context.getMargin(), swatchY);
		darkSwatch.setStroke(2, 0xFF63C2FF);
		backgroundPanel.addChild(darkSwatch);

		darkLabel.alignTo(0.5f, 0.0f, darkSwatch, 0.5f, 1.0f);
		darkLabel.move(0, context.getMargin() / 2);
		backgroundPanel.addChild(darkLabel);

		lightSwatch = new BitmapView(scene, textureLoader.decodeResource(R.drawable.background_light_preview, swatchWidth, swatchHeight));
		lightSwatch.setPosition(darkSwatch.getX() + swatchWidth + context.getMargin(), swatchY);
		lightSwatch.setStroke(2, 0xFF63C2FF);
		backgroundPanel.addChild(lightSwatch);

		lightLabel.alignTo(0.5f, 0.0f, lightSwatch, 0.5f, 1.0f);
		lightLabel.move(0, context.getMargin() / 2);
		backgroundPanel.addChild(lightLabel);

		placeholderBitmap = createPlaceholder(swatchWidth, swatchHeight);
		customBitmap = loadCustomBackground(swatchWidth, swatchHeight);
		customBitmapMarked = createMarkedPreview(customBitmap);

		// The marked copy appears only when custom is the stored choice. Otherwise the plain
		// preview is shown, or the placeholder when no preview file could be decoded.
		Bitmap customSwatchBitmap = backgroundIndex == 0 && customBitmapMarked != null ? customBitmapMarked : (customBitmap != null ? customBitmap : placeholderBitmap);
		customSwatch = new BitmapView(scene, customSwatchBitmap);
		customSwatch.setPosition(lightSwatch.getX() + swatchWidth + context.getMargin(), swatchY);
		customSwatch.setStroke(2, 0xFF63C2FF);
		backgroundPanel.addChild(customSwatch);

		customLabel.alignTo(0.5f, 0.0f, customSwatch, 0.5f, 1.0f);
		customLabel.move(0, context.getMargin() / 2);
		backgroundPanel.addChild(customLabel);

		frame.addChild(backgroundPanel);

		// Called after every swatch and label exists, so the switch in selectBackground never
		// assigns a null pair.
		selectBackground(backgroundIndex);

		int swatchCount = LANGUAGES.length;

		// Splits the panel width into equal squares with a margin around each. With width 975,
		// margin 20 and 11 codes: (975 - 240) / 11 = 66.
		int flagWidth = (int) ((backgroundPanel.getWidth() - (context.getMargin() * (swatchCount + 1))) / swatchCount);

		SceneNode languageLabel = new TextBitmapView(scene, standardTextSize, scene.getStringUpper("header_language"), 0xFFFFD700);

		SceneNode languagePanel = new SceneNode(scene, (int) backgroundPanel.getWidth(), (int) (context.getMargin() * 2 + flagWidth + languageLabel.getHeight()));
		languagePanel.setBackgroundColor(0xBB000000);
		languagePanel.setStroke(2, 0xFFFFFFFF);
		languagePanel.setPosition(backgroundPanel.getX(), backgroundPanel.getY() + backgroundPanel.getHeight() + context.getMargin());

		languageLabel.alignTo(0.5f, 0.0f, languagePanel, 0.5f, 0.0f);
		languageLabel.move(0, context.getMargin() / 2);

		languagePanel.addChild(languageLabel);

		frame.addChild(languagePanel);

		frame.fitToChildren();
		// Centres the frame on the root, then shifts it down by half the space the title takes up,
		// so it is centred in the area below the title.
		frame.setPositionRelative(root.getX() + root.getWidth() / 2.0f, root.getY() + root.getHeight() / 2.0f + ((titleLabel.getY() - root.getY() + titleLabel.getHeight() + context.getMargin()) / 2.0f), 0.5f, 0.5f);

		SceneNode padding = new SceneNode(scene, 10, 10);
		Resources res = context.getContext().getResources();

		flagSprites = new BitmapView[LANGUAGES.length];
		String packageName = scene.getContext().getPackageName();

		String currentLanguage = scene.getLanguage();
		for(int i = 0; i < LANGUAGES.length; i++)
		{
			// Each sprite is named with its code, and onTouch passes that name to
			// scene.setLanguage.
			flagSprites[i] = new BitmapView(scene, textureLoader.decodeResource(res.getIdentifier("flag_" + LANGUAGES[i], "drawable", packageName), flagWidth, flagWidth));
			flagSprites[i].setName(LANGUAGES[i]);
			// Positions are relative to the padding node, and fitToChildren then sizes that node
			// to the flag row so it can be centred in the language panel.
			flagSprites[i].setPosition(i * context.getMargin() + i * flagWidth, 0);
			if(currentLanguage.equals(LANGUAGES[i]))
			{
				flagSprites[i].setStrokeInside(2, 0xFF04FF40, true);
				selectedFlag = flagSprites[i];
			}
			else
			{
				flagSprites[i].setStrokeInside(2, 0xFF63C2FF, true);
			}
			padding.addChild(flagSprites[i]);
		}

		padding.fitToChildren();
		int yFlagOffset = (int) (languageLabel.getHeight() + context.getMargin());

		padding.alignToRounded(0.5f, 0.0f, languagePanel, 0.5f, 0.0f, true);
		padding.move(0, yFlagOffset);
		languagePanel.addChild(padding);

		root.addChild(frame);

		// applyBackground runs before the marked bitmap is set, because switching away from a
		// stored custom choice resets the swatch bitmap.
		if(mode == 1)
		{
			applyBackground(0);
			customSwatch.setBitmap(customBitmapMarked);
		}
	}

	@Override
	public void onStop()
	{
		// Evicts cache entries that are no longer in use, including the nine-patches that onStart
		// stored.
		textureCache.evictUnused();
	}

	private boolean active = false;

	@Override
	public void onExit(boolean withAnimation)
	{
		scene.addElement(root);
		fadeIn(root, timer.getTime());
		active = true;
	}

	private void applyBackground(int backgroundIndex)
	{
		// Re-reads the stored index on every call, because this method never assigns the field
		// directly. After the first choice, apply has already updated the in-memory preferences,
		// so this read returns the last applied index.
		SharedPreferences settings = scene.getContext().getSharedPreferences("rxsettings", Context.MODE_PRIVATE);
		if(settings.getBoolean("backgroundSetByUser", false))
		{
			this.backgroundIndex = settings.getInt("background", 4);
		}
		// Choosing the current background again changes nothing and writes nothing.
		if(this.backgroundIndex != backgroundIndex)
		{
			// When leaving the custom choice, the swatch drops its marked look so that a later
			// touch selects it again instead of deleting it.
			if(this.backgroundIndex == 0)
			{
				customSwatch.setBitmap(customBitmap != null ? customBitmap : placeholderBitmap);
			}
			selectBackground(backgroundIndex);

			SharedPreferences.Editor prefs = settings.edit();
			prefs.putInt("background", backgroundIndex);
			prefs.putBoolean("backgroundSetByUser", true);
			prefs.apply();

			context.reloadBackground();
		}
	}

	private Bitmap createMarkedPreview(Bitmap bitmap)
	{
		if(bitmap != null)
		{
			// Works on a mutable copy, so the plain preview stays untouched for the unselected
			// state. The copy gets a translucent white wash with the delete icon centred on it;
			// for 171x114 with a 57x57 icon, the icon is drawn at (57, 29).
			Bitmap bitmap2 = bitmap.copy(Bitmap.Config.ARGB_8888, true);
			Canvas canvas = new Canvas(bitmap2);
			canvas.drawColor(0x79FFFFFF);
			Bitmap buttonBitmap = textureCache.get(R.id.MAIN_MENU_DELETE_HOLO);
			canvas.drawBitmap(buttonBitmap, bitmap2.getWidth() / 2 - buttonBitmap.getWidth() / 2, bitmap2.getHeight() / 2 - buttonBitmap.getHeight() / 2, null);
			return bitmap2;
		}
		return null;
	}

	@Override
	public void onEnter(boolean withAnimation)
	{
		active = false;
		fadeOut(root, true, timer.getTime());

	}

	@Override
	public boolean onTouch(MotionEvent event)
	{
		// Nothing reacts until onExit has run. The touch is consumed whatever it hits.
		if(active && !isBlocked())
		{
			float fx = event.getX();
			float fy = event.getY();
			switch (event.getAction())
			{

				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_POINTER_DOWN:
					// Hit tests run in order and stop at the first match, so the back button wins
					// over anything that overlaps it.
					if (backButton.containsPoint(fx, fy))
					{
						context.goBack();
					}
					else if(classicSwatch.containsPoint(fx, fy))
					{
						applyBackground(1);
					}
					else if(darkSwatch.containsPoint(fx, fy))
					{
						applyBackground(2);
					}
					else if(lightSwatch.containsPoint(fx, fy))
					{
						applyBackground(3);
					}
					else if(blueSwatch.containsPoint(fx, fy))
					{
						applyBackground(4);
					}
					else if(customSwatch.containsPoint(fx, fy))
					{
						Bitmap bitmap = customSwatch.getBitmap();
						// Placeholder means there is no custom image, so the user is sent to pick
						// one. Plain preview means custom is selected and the swatch is marked.
						// Marked means a second touch deletes both files, frees both bitmaps and
						// falls back to blue.
						if(bitmap == placeholderBitmap)
						{
							requestStoragePermission();
						}
						else if(bitmap == customBitmap)
						{
							applyBackground(0);
							customSwatch.setBitmap(customBitmapMarked);
						}
						else if(bitmap == customBitmapMarked)
						{
							// The placeholder is set before the bitmaps are recycled, so the
							// swatch never holds a recycled bitmap.
							customSwatch.setBitmap(placeholderBitmap);
							deleteFile("custombackground.jpg");
							deleteFile("custombackgroundpreview.jpg");
							customBitmapMarked.recycle();
							customBitmapMarked = null;
							customBitmap.recycle();
							customBitmap = null;
							applyBackground(4);

						}
						else
						{
							requestStoragePermission();
						}
					}
					else if(selectedFlag != null && selectedFlag.containsPoint(fx, fy))
					{
						// The current language is already selected
					}
					else
					{
						for(int i = 0; i < flagSprites.length; i++)
						{
							// The loop does not stop at the first hit.
							if(flagSprites[i].containsPoint(fx, fy))
							{
								scene.setLanguage(flagSprites[i].getName());
								context.goBack();
							}
						}
					}

					break;
			}

		}
		return true;
	}

	private void deleteFile(String name)
	{
		// Deletes the named file from the app's private files directory.
		scene.getContext().deleteFile(name);
	}

	@Override
	public void onPermissionResult(int code)
	{
		if(code == 42)
		{
			pickImage();
		}
	}
}
