/*
 * Shows help pages in a full-screen WebView and builds them once per language from an asset. The
 * device language picks the asset, falling back to English when it is not in supportedLocales; a
 * non-English locale also gets a translate link appended to the body line. Div markers split the
 * asset into per-mode pages. Icons referenced by toolbars and folders are exported with
 * imageFormat set to PNG for the exports and reset to JPEG afterwards. The page shown comes from
 * lastHelpUrl when that is set, otherwise from the mode extra.
 */
package com.galdatra.main;

import android.app.Activity;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

/**
 * Full-screen help viewer. When the requested page is missing it writes one help page per mode and
 * the icon PNGs under helpDir, then loads the page for the requested mode.
 */
public class WebView1 extends Activity {
	Resources resources;
	/**
	 * Directory for the exported icons; it matches the relative i/ paths used in the pages, such
	 * as the translate button's image.
	 */
	String imageDir;
	WebView webView;

	/**
	 * Decodes a drawable and saves it as imageDir + name + ".png". All calls run while onCreate
	 * has imageFormat set to PNG.
	 */
	private void saveIconPng(int iconId, String iconName) {
		GaldatraStorage.saveBitmap(BitmapFactory.decodeResource(resources, iconId),
				imageDir + iconName + ".png");
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		webView = new WebView(this);
		webView.setWebViewClient(new HelpWebViewClient(this));
		setContentView(webView);
		resources = getResources();
		imageDir = GaldatraStorage.helpDir + "i/";
		// Matches the language code exactly against supportedLocales; a miss falls back to English
		// below.
		boolean languageSupported = false;
		String localeLanguage = resources.getConfiguration().locale.getLanguage();
		for (int i = 0, n = GaldatraStorage.supportedLocales.length; i < n; ++i) {
			if (localeLanguage.equals(GaldatraStorage.supportedLocales[i])) {
				languageSupported = true;
				break;
			}
		}
		// Computed before the fallback, so any non-English locale, supported or not, gets the
		// translate link.
		boolean doTranslate = !localeLanguage.equals("en");
		if (!languageSupported) {
			localeLanguage = "en";
		}
		// Generation runs when the mode's page is missing: on the first run in this language, or
		// after the page could not be written.
		if (!new File(GaldatraStorage.helpDir + "help_" + getIntent().getIntExtra("mode", 0) + "_" + localeLanguage + ".html").exists()) {
			GaldatraStorage.makeDirs(GaldatraStorage.helpDir);
			GaldatraStorage.makeDirs(imageDir);
			AssetManager assetManager = getAssets();
			ArrayList<String> htmlLines = new ArrayList<String>();
			final String bodyPrefix = "<body"; 
			final int bodyPrefixLen = bodyPrefix.length();
			// The asset is read as UTF-8 and held in memory so that each page can be written from
			// the same lines.
			try (InputStreamReader inputStreamReader = new InputStreamReader(assetManager.open("help_" + localeLanguage + ".html"), "UTF-8")) {
				final BufferedReader reader = new BufferedReader(inputStreamReader);
				String line;
				while ((line = reader.readLine()) != null) {
					// Appends the translate link to the first line that starts with <body and is
					// longer than that prefix; clearing doTranslate means it happens only once.
					if (doTranslate && line.length() > bodyPrefixLen && line.substring(0,bodyPrefixLen).equals(bodyPrefix)) {
						line = line + "<div align='center'><a href='http://translate.example/'><img border=0 src='i/button_english_translate.png' width='56' height='40' /></a></div>";
						doTranslate = false;
					}
					htmlLines.add(line);
				}
			} catch (IOException e) {
				// Closes without loading anything if the asset cannot be read. No page has been
				// written yet, so the next open tries again.
				finish();
				return;
			}
			// In a marker line the character two places after the prefix is the control. '+' shows
			// the following lines in every page, and a digit d shows them only in page d. '-'
			// followed by a digit leaves that marker line out of that one page.
			final String divPrefix = "<div name=";
			final int divPrefixLen = divPrefix.length();
			final int lineCount = htmlLines.size();
			// With an empty asset no pages are written and the requested page stays missing, so
			// the next open tries again.
			if (lineCount > 0) {
				// Writes pages for modes 0 to 6 from the same lines, with shownMode reset to -1
				// (shown everywhere) for each page.
				for (int mode = 0; mode < 7; ++mode) {
					File htmlFile = new File(GaldatraStorage.helpDir + "help_" + mode + "_" + localeLanguage + ".html");
					if (htmlFile.exists()) {
						htmlFile.delete();
					}
					int shownMode = -1;
					try (FileOutputStream fileOutputStream = new FileOutputStream(htmlFile);
							OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream)) {
						for (int i = 0; i < lineCount; ++i) {
							String line = htmlLines.get(i);
							// Example: divPrefixLen is 10, so in <div name='2'> the control is '2'
							// at index 11; that line and the lines after it, up to the next
							// marker, go only into page 2.
							if (line.length() > divPrefixLen && line.substring(0,divPrefixLen).equals(divPrefix)) {
								String control = line.substring(divPrefixLen+1, divPrefixLen+2);
								char c = control.charAt(0);
								if (c == '+') {
									shownMode = -1;
								} else if (c == '-') {
									int droppedMode = Integer.parseInt(line.substring(divPrefixLen+2, divPrefixLen+3));
									if (droppedMode == mode) continue;
								} else {
									shownMode = Integer.parseInt(control);
								}
							}
							if (shownMode == -1 || shownMode == mode) {
								outputStreamWriter.write(line + "\n");
							}
						}
					} catch (IOException e) {
						// A page cut short is not kept, so opening it writes the pages again.
						htmlFile.delete();
					}
				}
			}
			// Marks which iconResIds entries appear on any toolbar page or alternate toolbar, plus
			// the fullscreen and split-screen icons; only marked icons are exported, named by
			// index.
			int iconCount = GaldatraStorage.iconResIds.length;
			boolean[] iconUsed = new boolean[iconCount];
			for (int iIcon = 0; iIcon < iconCount; ++iIcon) {
				iconUsed[iIcon] = false;
			}
			for (int type = 0; type < 5; ++type) {
				for (int i = 0; i < GaldatraStorage.toolbarPageCounts[type]; ++i) {
					for (int j = 0; j < 6; ++j) {
						// Entries are taken by absolute value, so a negative entry marks the same
						// icon index.
						iconUsed[Math.abs(GaldatraStorage.toolbarPages[type][i][j])] = true;
					}
				}
			}
			for (int isDown = 0; isDown < 2; ++isDown) {
				for (int i = 0; i < 4; ++i) {
					for (int j = 0; j < 6; ++j) {
						iconUsed[GaldatraStorage.toolbarAltIcons[isDown][i][j]] = true;
					}
				}
			}
			iconUsed[GaldatraStorage.FULLSCREEN_ICON] = true;
			iconUsed[GaldatraStorage.SPLITSCREEN_ICON] = true;
			GaldatraStorage.imageFormat = Bitmap.CompressFormat.PNG;
			for (int iIcon = 0; iIcon < iconCount; ++iIcon) {
				if (iconUsed[iIcon]) {
					String path = imageDir + iIcon + ".png";
					File pngFile = new File(path);
					// Existing PNGs are kept, so a regeneration only fills in missing icons.
					if (!pngFile.exists()) {
						saveIconPng(GaldatraStorage.iconResIds[iIcon], "" + iIcon);
					}
				}
			}
			for (int i = 0; i < 3; ++i) {
				for (int j = 0; j < 12; ++j) {
					if (GaldatraStorage.exportedFolderIcons[i][j]) {
						// Folder icons are numbered from 1000 as i * 12 + j + 1000; for example,
						// row 1, column 3 becomes 1015.
						String path = imageDir + (i * 12 + j + 1000) + ".png";
						File pngFile = new File(path);
						if (!pngFile.exists()) {
							GaldatraStorage.saveBitmap(BitmapFactory.decodeResource(resources, GaldatraStorage.folderIcons[i][j]), 
									path);
						}
					}
				}
			}
	    	// These three files and the named icons below are written on every regeneration, even
	    	// when they already exist.
	    	GaldatraStorage.saveBitmap(BitmapFactory.decodeResource(resources, R.drawable.icon_validate_save),
	    			imageDir + 999 + ".png");
			GaldatraStorage.saveBitmap(BitmapFactory.decodeResource(resources, R.drawable.icon_splitscreen),
					imageDir + 998 + ".png");
			GaldatraStorage.saveBitmap(BitmapFactory.decodeResource(resources, R.drawable.icon_lamp),
					imageDir + 997 + ".png");
			// iconIds and iconNames are parallel arrays indexed together, so both must keep the
			// same length and order.
			for (int iIcon = 0; iIcon < iconIds.length; ++iIcon) {
                saveIconPng(iconIds[iIcon], iconNames[iIcon]);
			}
			for (int iFolder = 0; iFolder < GaldatraStorage.contactIcons.length; ++iFolder) {
				// Contact icons are named def_folder_A, def_folder_B and so on, by index.
				saveIconPng(GaldatraStorage.contactIcons[iFolder], "def_folder_" + (char)(iFolder + 'A'));
			}
			// Restores the JPEG format once the help export is done.
			GaldatraStorage.imageFormat = Bitmap.CompressFormat.JPEG;
		}
		// A non-empty lastHelpUrl is loaded as the URL itself. Otherwise the intent must carry
		// extras; a missing "mode" reads as 0.
		String url = GaldatraStorage.lastHelpUrl;
		if (url.length() == 0) { 
			Bundle extras = getIntent().getExtras();
			// Example: mode 2 with a French locale loads help_2_fr.html from helpDir.
			url = "file://" + GaldatraStorage.helpDir + "help_" + extras.getInt("mode") + "_" + localeLanguage + ".html";
		}
		webView.loadUrl(url);
	}

	/**
	 * Drawables exported under the name at the same index in iconNames.
	 */
	private static final int[] iconIds = {
		R.drawable.icon_hand_touch,
		R.drawable.icon_hand_scroll_vert,
		R.drawable.icon_hand_scroll_horiz,
		R.drawable.icon_hand_pinchzoom,
		R.drawable.icon_hand_hold,
		R.drawable.icon_hand_tap2,
		R.drawable.icon_hand_drag,
		R.drawable.icon_plus,
		R.drawable.icon_vol_up,
		R.drawable.icon_vol_down,
		R.drawable.icon_hand_write,
		R.drawable.icon_dialpad,
		R.drawable.icon_at_contact,
		R.drawable.icon_gps,
		R.drawable.icon_validate_save_hold,
		R.drawable.icon_tool_hold,
		R.drawable.icon_textbold_hold,
		R.drawable.icon_textslim_hold,
		R.drawable.icon_prev_hold,
		R.drawable.icon_next_hold,
		R.drawable.icon_del_hold,
		R.drawable.icon_play_video,
		R.drawable.icon_contact_hold,
		R.drawable.icon_doc2galry_onblack,
		R.drawable.icon_back2galry_onblack,
		R.drawable.icon_check_transp_border,
		R.drawable.icon_check_hold,
		R.drawable.icon_next_down_hold,
		R.drawable.button_english_translate
	};
	private static final String[] iconNames = {
		"hand_touch",
		"hand_scroll_vert",
		"hand_scroll_horiz",
		"hand_pinchzoom",
		"hand_hold",
		"hand_tap2",
		"hand_drag",
		"plus",
		"volup",
		"voldo",
		"hand_write",
		"dialpad",
		"at_contact",
		"gps",
		"icon_validate_save_hold",
		"icon_tool_hold",
		"icon_textbold_hold",
		"icon_textbig_hold",
		"icon_prev_hold",
		"icon_next_hold",
		"icon_del_hold",
		"icon_play_video",
		"icon_contact_hold",
		"icon_doc2galry_onblack",
		"icon_back2galry_onblack",
		"icon_check_transp_border",
		"icon_check_hold",
		"icon_next_down_hold",
		"button_english_translate"
	};

}
