package com.galdatra.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * J18: the folder and contact editor PhoneMail with its KeypadView, started as Grid2 starts it
 * (new folder, folder settings) and as the main screen's contact keys start it. The gallery, the
 * SIM card and the contacts program are supplied as a phone supplies them: registered providers.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FolderEditorTest extends AppHost {
	/** The picture file the gallery hands back. */
	static String galleryPicture;

	private PhoneMail mail;
	private KeypadView view;

	@Before
	public void phoneProviders() {
		Robolectric.setupContentProvider(Phone.class, "media");
		Robolectric.setupContentProvider(Phone.class, "icc");
		Robolectric.setupContentProvider(Phone.class, "contacts");
	}

	@Test
	public void aNewFolderSavedWithATypedPhoneAnEmailAndATagWritesItsInfoAndReturnsDone() throws Exception {
		Galdatra app = startApp();
		Grid2 grid = openContactBrowser(app);
		tapSlot(grid, 0); // new contact folder
		ShadowActivity.IntentForResult request = shadowOf(grid).getNextStartedActivityForResult();
		assertEquals(1, request.requestCode);
		openEditor(request.intent);
		// Without an icon the save bar does nothing.
		tapSaveBar();
		assertFalse(mail.isFinishing());

		pickGalleryPicture(300, 200);
		tap(12, 1); // phone tab
		tap(13, 0); // keypad
		assertEquals(1, mail.mode);
		dial("5551234V");
		assertEquals(0, mail.mode);
		tap(12, 0); // e-mail tab
		tap(13, 0);
		answerDialog("bob@example.com");
		tap(12, 2); // tag tab
		tap(13, 0);
		answerDialog("work");
		tapSaveBar();

		assertTrue(mail.isFinishing());
		ShadowActivity shadow = shadowOf(mail);
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		assertTrue(shadow.getResultIntent().getBooleanExtra("done", false));
		shadowOf(grid).receiveResult(request.intent, shadow.getResultCode(), shadow.getResultIntent());
		frames(grid);
		assertEquals("the browser shows the new folder", 1, grid.itemCount);
		String folder = grid.currentFolder + "/" + grid.itemNames[grid.itemOrder[0]];
		assertTrue(new File(folder).isDirectory());
		// The icon is kept at most half the longer screen side (470 / 2).
		Bitmap icon = BitmapFactory.decodeFile(folder + ".jpg");
		assertEquals(235, icon.getWidth());
		assertEquals(156, icon.getHeight());
		assertEquals("01110", GaldatraStorage.readFlagsInfo(folder));
		ArrayList phones = new ArrayList(), emails = new ArrayList(), tags = new ArrayList();
		assertTrue(GaldatraStorage.readContactInfo(folder, phones, emails, tags));
		assertEquals(Arrays.asList("\n5551234"), phones);
		assertEquals(Arrays.asList("\nbob@example.com"), emails);
		assertEquals(Arrays.asList("\nwork"), tags);
	}

	@Test
	public void simAndPickedContactsAddTheirNumbersFromTheMainScreensDialKey() throws Exception {
		// A phone with a SIM card. The app asks once a process whether the phone has telephony;
		// this test is such a process's first start, and leaves the answer as it found it.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		Boolean cachedTelephony = GaldatraStorage.showPhoneShortcut;
		GaldatraStorage.showPhoneShortcut = null;
		try {
			editFromTheDialKey();
		} finally {
			GaldatraStorage.showPhoneShortcut = cachedTelephony;
		}
	}

	private void editFromTheDialKey() throws Exception {
		Galdatra app = startApp();
		// What the main screen's dial key runs (its e-mail key passes 1).
		Galdatra.documentView.openPhoneMail(0);
		ShadowActivity.IntentForResult request = shadowOf(app).getNextStartedActivityForResult();
		assertEquals(6, request.requestCode);
		openEditor(request.intent);
		assertEquals(1, mail.mode); // straight on the keypad
		touch(view, view.cellWidth / 2f, view.cellHeight / 2f); // the number's row: no key
		frame();
		dial("0601V");
		tap(13, 1); // SIM
		waitForTasks();
		AlertDialog sim = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(sim.isShowing());
		shadowOf(sim).clickOnItem(1); // sorted: Ann, Bob
		tap(13, 2); // contacts
		ShadowActivity.IntentForResult pick = shadowOf(mail).getNextStartedActivityForResult();
		assertEquals(0, pick.requestCode);
		shadowOf(mail).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://contacts/people/7")));
		waitForTasks();
		assertEquals(Arrays.asList("\n0601", "Bob\n555 0202", "Carl\n555 0303"), mail.phoneInfo);
		assertEquals(Arrays.asList("Carl\ncarl@example.com"), mail.emailInfo);
	}

	@Test
	public void aPictureFromTheGalleryTurnedAndAlignedIsSavedAsTheFoldersIcon() throws Exception {
		Galdatra app = startApp();
		File folder = new File(GaldatraStorage.dataDirA, "Anna");
		folder.mkdirs();
		GaldatraStorage.writeFlagsFile(folder.getPath(), 1, true, false, false, 0);
		try (FileOutputStream out = new FileOutputStream(new File(folder, "contact.info"))) {
			out.write("#Anna\n555 0404\n".getBytes());
		}
		openEditor(folderSettings(app, "Anna"));
		assertEquals(Arrays.asList("Anna\n555 0404"), mail.phoneInfo);
		assertEquals(1, mail.dispatchType);

		pickGalleryPicture(200, 300); // red above, blue below
		tap(4, 0); // turn right
		assertEquals(90f, mail.photoRotation, 0f);
		touch(view, mail.fitRect.centerX(), mail.fitRect.centerY()); // fit the whole picture
		frame();
		assertEquals(3, mail.alignment);
		tapSaveBar();

		assertTrue(shadowOf(mail).getResultIntent().getBooleanExtra("done", false));
		Bitmap icon = BitmapFactory.decodeFile(folder.getPath() + ".jpg");
		assertEquals(235, icon.getWidth());
		assertEquals(156, icon.getHeight());
		assertEquals("the top turned to the right", 255, Color.red(icon.getPixel(220, 78)), 40);
		assertEquals(255, Color.blue(icon.getPixel(15, 78)), 40);
		assertEquals("11003", GaldatraStorage.readFlagsInfo(folder.getPath()));
		ArrayList phones = new ArrayList();
		GaldatraStorage.readContactInfo(folder.getPath(), phones, new ArrayList(), new ArrayList());
		assertEquals(Arrays.asList("Anna\n555 0404"), phones);
	}

	@Test
	public void theMainScreensEmailKeyRefusesABadAddressAndCancelReturnsCancelled() {
		Galdatra app = startApp();
		Galdatra.documentView.openPhoneMail(1);
		ShadowActivity.IntentForResult request = shadowOf(app).getNextStartedActivityForResult();
		assertEquals(6, request.requestCode);
		openEditor(request.intent);
		ShadowToast.reset();
		answerDialog("bob"); // the e-mail dialog is open from the start
		assertNotNull(ShadowToast.getLatestToast());
		for (String bad : new String[] { "@example.com", "bob@.com", "bob@example" }) {
			ShadowToast.reset();
			tap(13, 0);
			answerDialog(bad);
			assertNotNull(bad, ShadowToast.getLatestToast());
		}
		assertTrue(mail.emailInfo.isEmpty());
		tap(13, 0);
		answerDialog("bob@x.org");
		assertEquals(Arrays.asList("\nbob@x.org"), mail.emailInfo);

		tap(13, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(mail.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(mail).getResultCode());
	}

	@Test
	public void anEntryDeletedThroughTheOptionBarAndADispatchTypeThatNeedsEntries() throws Exception {
		Galdatra app = startApp();
		File folder = new File(GaldatraStorage.dataDirA, "Anna");
		folder.mkdirs();
		Bitmap own = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		own.eraseColor(Color.GREEN);
		assertTrue(GaldatraStorage.saveBitmap(own, folder.getPath() + ".jpg"));
		long iconTime = new File(folder.getPath() + ".jpg").lastModified();
		GaldatraStorage.writeFlagsFile(folder.getPath(), 1, true, false, false, 0);
		try (FileOutputStream out = new FileOutputStream(new File(folder, "contact.info"))) {
			out.write("#Anna\n555 0404\n".getBytes());
		}
		openEditor(folderSettings(app, "Anna"));
		assertEquals(3, mail.iconType); // the folder's own icon
		// A contact.info that cannot be written (a folder in its place): the save says so and keeps the entry.
		File info = new File(folder, "contact.info");
		info.delete();
		new File(info, "x").mkdirs();
		tapSaveBar();
		assertFalse(mail.isFinishing());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(Arrays.asList("Anna\n555 0404"), mail.phoneInfo);
		new File(info, "x").delete();

		tap(14, 1); // the entry
		assertEquals(0, mail.selectedPosition);
		tap(13, 3); // delete
		OptionBarView bar = IconOptionsDialog.barView;
		touch(bar, bar.width / 8f, bar.height / 2f); // the garbage can
		draw(bar);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		assertTrue(mail.phoneInfo.isEmpty());
		assertEquals(-1, mail.selectedPosition);

		frame();
		tapSaveBar(); // MMS dispatch without a phone: refused
		assertFalse(mail.isFinishing());
		tap(6, 4); // storage only
		assertEquals(0, mail.dispatchType);
		tapSaveBar();

		assertTrue(shadowOf(mail).getResultIntent().getBooleanExtra("done", false));
		assertEquals("00000", GaldatraStorage.readFlagsInfo(folder.getPath()));
		assertFalse(new File(folder, "contact.info").exists());
		assertEquals("the own icon is kept as it was", iconTime, new File(folder.getPath() + ".jpg").lastModified());
	}

	@Test
	public void aContactsPhotoBecomesTheNewFoldersIcon() throws Exception {
		Galdatra app = startApp();
		Grid2 grid = openContactBrowser(app);
		tapSlot(grid, 0); // new contact folder
		openEditor(shadowOf(grid).getNextStartedActivityForResult().intent);
		tap(2, 0); // the contact's photo
		ShadowActivity.IntentForResult pick = shadowOf(mail).getNextStartedActivityForResult();
		assertEquals(3, pick.requestCode);
		shadowOf(mail).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://contacts/people/7")));
		waitForTasks();
		frame();
		assertEquals(2, mail.iconType);
		assertEquals(Arrays.asList("Carl\n555 0303"), mail.phoneInfo);
		assertEquals(-1, mail.selectedPosition); // added, not selected
		tapSaveBar();

		File[] made = new File(grid.currentFolder).listFiles((dir, name) -> name.startsWith("~") && name.endsWith(".jpg"));
		Bitmap icon = BitmapFactory.decodeFile(made[0].getPath());
		assertEquals(96, icon.getWidth());
		assertEquals(255, Color.green(icon.getPixel(48, 48)), 40);
	}

	// ---- the user's part ----

	/** The main screen's contact key (desktop page 0, slot 4) starts the contact browser Grid2. */
	private Grid2 openContactBrowser(Galdatra app) {
		DocumentView main = Galdatra.documentView;
		touch(main, 4.5f * main.getWidth() / 6, main.getHeight() - 2);
		draw(main);
		idle();
		ShadowActivity.IntentForResult request = shadowOf(app).getNextStartedActivityForResult();
		assertEquals(4, request.requestCode);
		Grid2 grid = start(Grid2.class, request.intent).get();
		frames(grid);
		return grid;
	}

	private void openEditor(Intent intent) {
		mail = start(PhoneMail.class, intent).get();
		view = PhoneMail.view;
		frame();
	}

	/** In the contact browser, the folder selected and its settings key (slot 1): Grid2 starts PhoneMail. */
	private Intent folderSettings(Galdatra app, String name) {
		Grid2 grid = openContactBrowser(app);
		int i = 0;
		while (!grid.itemNames[grid.itemOrder[i]].equals(name))
			i++;
		RectF r = grid.itemRects[grid.itemOrder[i]];
		touch(Grid2.gridView, r.centerX(), r.centerY() - grid.scrollY);
		frames(grid);
		tapSlot(grid, 1);
		ShadowActivity.IntentForResult request = shadowOf(grid).getNextStartedActivityForResult();
		assertEquals(1, request.requestCode);
		return request.intent;
	}

	/** The view draws, what the draw scheduled runs, and the view draws what that changed. */
	private void frame() {
		draw(view);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
		draw(view);
	}

	/** A tap on a list row, in the icon slot counted from the right edge; the D-pad scrolls to it. */
	private void tap(int row, int slot) {
		tapAt(row, mail.viewWidth - slot * view.slotWidth - view.slotWidth / 2);
	}

	private void tapAt(int row, float x) {
		float top = row * view.itemSize;
		for (int i = 0; i < 40 && top + view.itemSize - view.scrollOffset > mail.viewHeight; i++)
			key(KeyEvent.KEYCODE_DPAD_DOWN);
		for (int i = 0; i < 40 && top < view.scrollOffset; i++)
			key(KeyEvent.KEYCODE_DPAD_UP);
		touch(view, x, top - view.scrollOffset + view.itemSize / 2f);
		frame();
	}

	/** The save bar follows the entries of the shown list (an empty list counts one row) and a spacer. */
	private void tapSaveBar() {
		tapAt(14 + Math.max(1, mail.currentList().size()) + 1, mail.viewWidth / 4f);
	}

	private void key(int code) {
		mail.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		mail.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		frame();
	}

	/** Keys of the dial pad, found where KeypadView lays them out. */
	private void dial(String keys) {
		char[] layout = PhoneMail.keyLayouts[mail.keyLayoutIndex];
		for (char c : keys.toCharArray()) {
			int k = new String(layout).indexOf(c);
			touch(view, (k % view.columnCount) * view.cellWidth + view.cellWidth / 2f,
					(k / view.columnCount + 1) * view.cellHeight + view.cellHeight / 2f);
			frame();
		}
	}

	private void answerDialog(String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		((EditText) dialog.findViewById(R.id.username_edit)).setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		frame();
	}

	/** The gallery key, then the gallery's answer: a picture file the phone holds. */
	private void pickGalleryPicture(int width, int height) throws Exception {
		Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.RED);
		Paint blue = new Paint();
		blue.setColor(Color.BLUE);
		new Canvas(picture).drawRect(0, height / 2, width, height, blue);
		File file = new File(Environment.getExternalStorageDirectory(), "DCIM/picture.jpg");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		galleryPicture = file.getPath();
		tap(1, 0);
		ShadowActivity.IntentForResult pick = shadowOf(mail).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		shadowOf(mail).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		frame();
	}

	/** AsyncTasks run in order on one executor: once a later job runs, the earlier result is posted. */
	private static void waitForTasks() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		assertTrue(done.await(10, TimeUnit.SECONDS));
		idle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
	}

	/** The phone's gallery, SIM card and contacts, as their providers answer. */
	public static class Phone extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			String path = uri.getPath();
			MatrixCursor cursor;
			switch (uri.getAuthority()) {
			case "media":
				cursor = new MatrixCursor(new String[] { "_data" });
				cursor.addRow(new Object[] { galleryPicture });
				return cursor;
			case "icc":
				cursor = new MatrixCursor(new String[] { "name", "number" });
				cursor.addRow(new Object[] { "Bob", "555 0202" });
				cursor.addRow(new Object[] { "Ann", "555 0101" });
				return cursor;
			default:
				if (path.equals("/people/7")) {
					cursor = new MatrixCursor(projection);
					cursor.addRow(new Object[] { projection[0].equals("display_name") ? "Carl" : "3" });
				} else if (path.equals("/people/7/photo")) {
					Bitmap photo = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
					photo.eraseColor(Color.GREEN);
					java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
					photo.compress(Bitmap.CompressFormat.PNG, 100, png);
					cursor = new MatrixCursor(new String[] { "data" });
					cursor.addRow(new Object[] { png.toByteArray() });
				} else if (path.equals("/people/7/phones")) {
					cursor = new MatrixCursor(new String[] { "number" });
					cursor.addRow(new Object[] { "555 0303" });
				} else if (path.equals("/contact_methods/email") && "_id = ?".equals(selection) && Arrays.equals(args, new String[] { "3" })) {
					cursor = new MatrixCursor(new String[] { "data" });
					cursor.addRow(new Object[] { "carl@example.com" });
				} else
					return null;
				return cursor;
			}
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
