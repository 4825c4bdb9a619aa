/*
 * Full-screen activity that shows stored notification entries one at a time. If today's alarm text
 * is empty, onCreate cancels the notification and closes. Otherwise it reads the files in the
 * notify directory, oldest first, taking each file's text as an image path and its name as a
 * label, in three index-aligned lists. It then starts at the newest entry and hands itself to
 * NotificationToolbarView; loadCurrentImage decodes and fits the image at currentIndex.
 */
package com.galdatra.main;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;

public class MyNotificationDisplay extends Activity {

	int fileCount;
	int currentIndex;
	int iconSize;
	float viewWidth;
	float viewHeight;
	float shorterSide;
	float nameBandHeight;
	float textSize;
	Bitmap currentImage;
	Bitmap nextIcon;
	Bitmap previousIcon;
	Bitmap deleteIcon;
	Bitmap closeIcon;
	ArrayList<String> imagePaths;
	ArrayList<String> recordPaths;
	ArrayList<String> names;

	// UI
	private NotificationToolbarView view;

	final void cancelNotification() {
		// Cancels the notification whose id is the button_ok string resource id.
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(R.string.button_ok);
	}

	// loads the image of the current entry, scaled to fit the free area
	static void loadCurrentImage(MyNotificationDisplay display) {
		display.currentImage = null;
		try {
			display.currentImage = BitmapFactory
					.decodeFile(display.imagePaths
							.get(display.currentIndex));
		} catch (OutOfMemoryError ex) {
			display.currentImage = null;
		}

		if (display.currentImage != null) {
			// Fits the image into the view minus one text line and only ever shrinks it: with a
			// 480x800 view and textSize 40, a 960x1280 image is capped to width 480 (height 640),
			// which fits under 760, giving 480x640.
			float height = display.viewHeight - display.textSize;
			float width = display.currentImage.getWidth();
			float bmpHeight = display.currentImage.getHeight();
			float ratio = width / bmpHeight;

			if (width > display.viewWidth) {
				width = display.viewWidth;
				bmpHeight = width / ratio;
			}

			if (bmpHeight > height) {
				width = height * ratio;
			} else {
				height = bmpHeight;
			}

			// Sizes that truncate to zero skip scaling and keep the decoded bitmap.
			if ((int) width != 0 && (int) height != 0) {
				try {
					display.currentImage = Bitmap.createScaledBitmap(
							display.currentImage, (int) width, (int) height,
							true);
				} catch (OutOfMemoryError ex) {
					display.currentImage = null;
				}
			}
		}

		// A failed load falls back to the question-mark icon.
		if (display.currentImage == null) {
			display.currentImage = BitmapFactory.decodeResource(
					display.getResources(), R.drawable.icon_questionmark);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// init storage paths if necessary
		if (GaldatraStorage.dataDir == null) {
			GaldatraStorage.initPaths(null, null);
		}

		// set full-screen mode
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// nothing to show: cancel the notification
		String alarmText = GaldatraStorage.getTodayAlarmText();
		if (alarmText == null || alarmText.length() == 0) {
			cancelNotification();
			finish();
			return;
		}

		// load notification data
		boolean[] picked;
		long[] times;

		File[] files = (new File(GaldatraStorage.notifyDir)).listFiles();
		fileCount = files.length;
		imagePaths = new ArrayList<String>();
		names = new ArrayList<String>();
		recordPaths = new ArrayList<String>();

		times = new long[fileCount];
		picked = new boolean[fileCount];

		for (int i = 0; i < fileCount; ++i) {
			times[i] = files[i].lastModified();
			picked[i] = true;
		}

		// The times are sorted, and for each time the first unused file with that time is taken;
		// picked keeps a file from being taken twice when times are equal.
		Arrays.sort(times);

		for (int i = 0; i < fileCount; ++i) {
			for (int n = 0; n < fileCount; ++n) {
				if (!picked[n] || times[i] != files[n].lastModified())
					continue;

				String data;
				try {
					FileInputStream fis = new FileInputStream(files[n]);
					InputStreamReader isr = new InputStreamReader(fis);
					char[] text = new char[(int) files[n].length()];
					// The file is read as text into a buffer sized by its byte length; for an
					// empty file read returns -1, which is clamped to an empty string.
					data = new String(text, 0, Math.max(isr.read(text), 0));
					isr.close();
					fis.close();
				} catch (IOException ex) {
					// A read error skips this time slot and leaves the file out of the lists.
					break;
				}

				picked[n] = false;
				String fileName = files[n].getName();
				names.add((fileName.substring(0, fileName.length() - 4)).replace('@', ':'));
				recordPaths.add(files[n].getPath());
				imagePaths.add(data);
				break;
			}
		}

		// nothing could be read: cancel the notification
		fileCount = imagePaths.size();

		// The count is taken again from the lists because unreadable files were skipped.
		if (fileCount == 0) {
			cancelNotification();
			finish();
			return;
		}

		currentIndex = fileCount - 1;

		// init UI
		view = new NotificationToolbarView(this, this);
		setContentView(view);
	}
}
