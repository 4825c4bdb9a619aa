/*
 * Robolectric tests, drawn with native graphics, for the agenda and its alarms and notifications.
 * Each test writes events as a name.hwo and name.jpg pair under the agenda folder on external
 * storage. It then drives the main screen, the date/time picker and the notification list with
 * touches at positions computed from view sizes, and checks the files, scheduled alarms,
 * notification records and drawn pixels. The picker() helper stores the picker's request and
 * activity in two fields. A test must call it before it hands the picker's answer back to the main
 * screen with receiveResult.
 */
package com.galdatra.main;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Environment;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J12-J16: the agenda, its events, their alarms and the notification list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AgendaTest extends AppHost {

	/**
	 * Every event folder lies below this path: dated folders for single events, and "all", "dow",
	 * "day" and "m-d" for repeating ones.
	 */
	private static String agenda() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Galdatra/+agenda";
	}

	/**
	 * Today's folder nests year, month and day (yyyy/MM/dd), so a single event sits three folder
	 * levels below the agenda.
	 */
	private static String today() {
		return agenda() + "/" + new SimpleDateFormat("yyyy/MM/dd").format(new Date());
	}

	/** An event as the app saves it: name.hwo and its picture name.jpg, in a folder of the agenda. */
	private static String event(String folder, String name, int colour) throws Exception {
		// mkdirs builds the whole date chain at once, since the year and month folders may not
		// exist yet.
		new File(folder).mkdirs();
		String path = folder + "/" + name;
		// The .hwo file gets a one-byte body, and its name carries the times (for example
		// 09-00-10-00-15_0 as used below).
		FileOutputStream hwo = new FileOutputStream(path + ".hwo");
		hwo.write(new byte[] { 0 });
		hwo.close();
		// A plain 40x40 picture in one colour, so a pixel at the centre of the event's drawn box
		// can be matched against it.
		Bitmap picture = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		picture.eraseColor(colour);
		FileOutputStream jpg = new FileOutputStream(path + ".jpg");
		// JPEG at quality 95 shifts colours slightly, which is why pixel checks go through near()
		// and not exact equality.
		picture.compress(Bitmap.CompressFormat.JPEG, 95, jpg);
		jpg.close();
		// The path is returned without an extension, in the same form as the events' basePath.
		return path;
	}

	/** A tap on slot i of the main screen's six-slot toolbar. */
	private static void toolbar(Galdatra app, int slot) {
		// The x position is the centre of one sixth of the width: slot 2 on a 600-pixel view gives
		// 2.5 * 100 = 250. The y position is 20 pixels below the drawing area, inside the toolbar
		// strip.
		DocumentView view = Galdatra.documentView;
		touch(view, (slot + 0.5F) * view.getWidth() / 6, app.drawingHeight + 20);
		// Drawing after the tap lets the view run the action the tap queued.
		draw(view);
	}

	/** A tap on the picker, then the two draws that apply the mode change it queued and show the new mode. */
	private static void tap(View picker, float x, float y) {
		touch(picker, x, y);
		draw(picker);
		draw(picker);
	}

	/** The user taps "Open" on the desktop's toolbar and picks "+agenda" in the browser. */
	private Galdatra openAgenda() {
		return openAgenda(startApp());
	}

	/**
	 * Slot 2 is the Open key. The browser is checked to be Grid2, and its answer carries the
	 * chosen folder in the "res" extra.
	 */
	private static Galdatra openAgenda(Galdatra app) {
		toolbar(app, 2);
		ShadowActivity.IntentForResult browser = shadowOf(app).getNextStartedActivityForResult();
		assertEquals(Grid2.class.getName(), browser.intent.getComponent().getClassName());
		shadowOf(app).receiveResult(browser.intent, Activity.RESULT_OK, new Intent().putExtra("res", agenda()));
		// The result is handled on the main looper, so the looper is idled before the caller
		// inspects the app.
		idle();
		return app;
	}

	/**
	 * The alarm service comes from the application context, so every helper and test sees the same
	 * shadow list of scheduled alarms.
	 */
	private static AlarmManager alarms() {
		return (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
	}

	/**
	 * Each of red, green and blue may differ by at most 39. This absorbs the JPEG loss from
	 * event() while still telling red from blue.
	 */
	private static boolean near(int pixel, int colour) {
		return Math.abs(Color.red(pixel) - Color.red(colour)) < 40 && Math.abs(Color.green(pixel) - Color.green(colour)) < 40
				&& Math.abs(Color.blue(pixel) - Color.blue(colour)) < 40;
	}

	/**
	 * One single event sits in today's folder and one daily event in "all". Both must appear,
	 * ordered by start time (9:00 before 14:00), and each picture must be drawn inside its own
	 * srcRect.
	 */
	@Test
	public void theAgendaShowsTodaysEventsAndTheDailyOnes() throws Exception {
		String once = event(today(), "09-00-10-00-15_0", Color.RED);
		String daily = event(agenda() + "/all", "14-00-15-30_0", Color.BLUE);
		Galdatra app = openAgenda();
		assertEquals(4, app.viewMode);
		// The events are read only after this first draw of the agenda.
		Bitmap shown = draw(Galdatra.documentView);
		assertEquals(2, app.events.length);
		assertEquals(once, app.events[0].basePath);
		assertEquals(daily, app.events[1].basePath);
		int[] colours = { Color.RED, Color.BLUE };
		for (int i = 0; i < 2; i++) {
			Rect box = app.events[i].srcRect;
			assertTrue("event " + i + " drawn in its time box", near(shown.getPixel(box.centerX(), box.centerY()), colours[i]));
		}
	}

	/**
	 * Slot 5 of the desktop toolbar opens the agenda directly, without the browser; viewMode 4 is
	 * the same agenda mode that openAgenda reaches.
	 */
	@Test
	public void theDesktopsAgendaKeyShowsTheAgenda() throws Exception {
		String once = event(today(), "09-00-10-00_0", Color.RED);
		Galdatra app = startApp();
		key(app, 5);
		draw(Galdatra.documentView);
		assertEquals(4, app.viewMode);
		assertEquals(once, app.events[0].basePath);
	}

	/**
	 * Two events: the 8:00 one comes first. Tapping the centre of the 18:40 event's box must
	 * change the header pixels to that event's times.
	 */
	@Test
	public void theHeaderShowsTheActiveEventsTimesAndAnotherAfterATapOnIt() throws Exception {
		event(today(), "08-00-09-00_0", Color.BLUE);
		event(today(), "18-40-19-45_0", Color.RED);
		Galdatra app = openAgenda();
		Bitmap first = header(app);
		Rect other = app.events[1].srcRect;
		touch(Galdatra.documentView, other.centerX(), other.centerY());
		assertFalse("the tapped event's times replace the first's", first.sameAs(header(app)));
	}

	/** The left half of the agenda's top strip, where the active event's times stand. */
	private static Bitmap header(Galdatra app) {
		// The crop is the left half of the width and the top sixteenth of the height: on 800x1200
		// that is a 400x75 strip.
		return Bitmap.createBitmap(draw(Galdatra.documentView), 0, 0, app.drawingWidth / 2, app.drawingHeight / 16);
	}

	/** The picker the app started for a result, started as Android would, and its view. */
	private View picker(Galdatra app) {
		// The main screen must have asked for DateTimePickerActivity. Its intent is kept in
		// pickerRequest so the answer can later be matched to the same request.
		ShadowActivity.IntentForResult asked = shadowOf(app).getNextStartedActivityForResult();
		assertEquals(DateTimePickerActivity.class.getName(), asked.intent.getComponent().getClassName());
		pickerRequest = asked.intent;
		// The picker is started with the very intent the app sent, so it reads the same extras it
		// would get on a phone.
		pickerActivity = start(DateTimePickerActivity.class, asked.intent).get();
		return ((android.view.ViewGroup) pickerActivity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/**
	 * Set by picker() and read afterwards by the tests; both fields stay null until a test calls
	 * picker().
	 */
	private Intent pickerRequest;
	private DateTimePickerActivity pickerActivity;

	/** Today in the picker's calendar, whose second row holds the week of the start date. */
	private static void tapToday(View picker) {
		// The calendar starts 15% down and has five week rows. The weekday maps Sunday to 0 and
		// Saturday to 6: DAY_OF_WEEK 1 gives (1 + 6) % 7 = 0. The tap lands at the middle of row
		// 1; with a height of 1000 that is 150 + 1.5 * 170 = 405.
		float gridTop = 0.15F * picker.getHeight(), week = (picker.getHeight() - gridTop) / 5;
		int weekday = (java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_WEEK) + 6) % 7;
		tap(picker, (weekday + 0.5F) * picker.getWidth() / 7, gridTop + 1.5F * week);
	}

	/** The calendar's cell for today plus days, counted from today's cell (second row). */
	private static void tapDay(View picker, int days) {
		float gridTop = 0.15F * picker.getHeight(), week = (picker.getHeight() - gridTop) / 5;
		// Cells are numbered from the top-left, with today at weekday + 7 (row 1). Adding days and
		// splitting by 7 gives the column and row. On a Saturday, days = 1 gives cell 6 + 7 + 1 =
		// 14, which is column 0 of row 2.
		int cell = (java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_WEEK) + 6) % 7 + 7 + days;
		tap(picker, (cell % 7 + 0.5F) * picker.getWidth() / 7, gridTop + (cell / 7 + 0.5F) * week);
	}

	/** A cell of the hour/minute grid of the start time and duration modes: rows 0-3 hours, 4 the icon bar, 5-6 minutes. */
	private static void tapCell(View picker, float column, int row) {
		// Below a header of 10% of the height lie seven equal rows. The column is in sixths of the
		// width, so 5.8 lands near the right edge and 0.5 at the centre of the first cell.
		float header = 0.1F * picker.getHeight();
		tap(picker, column * picker.getWidth() / 6, header + (row + 0.5F) * (picker.getHeight() - header) / 7);
	}

	/** The user writes a space into a new document and saves it to "+agenda": the app asks for the event's time. */
	private View pickerForNewEvent(Galdatra app) {
		// Each toolbar tap uses the main screen's slot layout; the saved document must be
		// non-empty for the app to save it.
		toolbar(app, 0); // pen
		toolbar(app, 2); // a space: the document is no longer empty
		toolbar(app, 0); // back to the desktop
		toolbar(app, 3); // save
		ShadowActivity.IntentForResult browser = shadowOf(app).getNextStartedActivityForResult();
		assertEquals(Grid2.class.getName(), browser.intent.getComponent().getClassName());
		// Saving into the agenda folder makes the main screen ask for the event's time, so the
		// next started activity must be the picker.
		shadowOf(app).receiveResult(browser.intent, Activity.RESULT_OK, new Intent().putExtra("res", agenda()));
		idle();
		return picker(app);
	}

	@Test
	public void thePickersAnswerSavesANewEventInTheFolderOfItsRepeat() throws Exception {
		Galdatra app = startApp();
		View picker = pickerForNewEvent(app);
		// The repeat and alarm screen splits the area below the header into eight rows, which is
		// where row8 comes from.
		float w = picker.getWidth(), h = picker.getHeight(), header = 0.1F * h, row8 = (h - header) / 8;
		float gridTop = 0.15F * h, week = (h - gridTop) / 5;
		int weekday = (java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_WEEK) + 6) % 7;
		// Before any tap, today's cell shows the picked green. It is sampled near the cell's left
		// edge (0.1 of a column) and low in row 1 (1.9 weeks down).
		assertEquals("today is picked in its weekday's column", 0xff00aa00, draw(picker).getPixel((int) ((weekday + 0.1F) * w / 7), (int) (gridTop + 1.9F * week)));
		tapToday(picker);
		// Hour cells hold 6 * row + column hours, so column 3 of row 1 is 9 h and column 1 of row
		// 0 is 1 h.
		tapCell(picker, 3.5F, 1); // 9 h
		tapCell(picker, 0.5F, 6); // 30 min
		tapCell(picker, 5.8F, 4); // next: duration
		tapCell(picker, 1.5F, 0); // 1 h
		tapCell(picker, 0.5F, 5); // 0 min
		tapCell(picker, 5.8F, 4); // repeat
		tap(picker, 20, header + 4.5F * row8); // every day
		tap(picker, w - 20, header + 5.5F * row8); // alarm
		tap(picker, 20, header + 0.5F * row8); // in minutes
		// Fifteen taps on "one more" give a 15-minute lead, which matches the "-15" in the
		// expected name.
		for (int i = 0; i < 15; i++)
			tap(picker, 0.9F * w, header + 1.5F * row8); // one more
		tap(picker, w / 2, header + 7.5F * row8); // done
		assertTrue(pickerActivity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(pickerActivity).getResultCode());
		// The alarm already scheduled is cancelled, so the alarm checked at the end is one the
		// saved event scheduled.
		alarms().cancel(PendingIntent.getBroadcast(app, 0, new Intent(app, RepeatingAlarm.class), 0));
		// The answer is handed back through pickerRequest, as Android would return it to the main
		// screen.
		shadowOf(app).receiveResult(pickerRequest, Activity.RESULT_OK, shadowOf(pickerActivity).getResultIntent());
		idle();
		// today 9:30 for an hour, every day, the alarm 15 minutes before: in all/, the layout digit last
		String saved = agenda() + "/all/09-30-10-30-15_0";
		assertTrue(new File(saved + ".hwo").exists());
		assertTrue(new File(saved + ".jpg").exists());
		assertNotNull("the new alarm is scheduled", shadowOf(alarms()).getNextScheduledAlarm());
	}

	@Test
	public void aMovedEventsFilesAreRenamed() throws Exception {
		// The event's name holds 09:00 to 10:00 with a 15-minute lead; slot 2 of the agenda
		// toolbar starts the picker to move it.
		String before = event(today(), "09-00-10-00-15_0", Color.RED);
		Galdatra app = openAgenda();
		draw(Galdatra.documentView);
		toolbar(app, 2); // move
		View picker = picker(app);
		// The picker is told which event it moves by the event's base path in "streventtomove".
		assertEquals(before, pickerRequest.getStringExtra("streventtomove"));
		tapToday(picker);
		// Column 0 of row 6 is 30 minutes. The hour stays at the event's own 9 h, so the new start
		// is 9:30.
		tapCell(picker, 0.5F, 6); // 9:30, over the event's own old time
		tapCell(picker, 5.8F, 4); // next: the duration stays one hour
		tapCell(picker, 4.5F, 4); // done
		assertTrue(pickerActivity.isFinishing());
		// Cancelling here means the non-null check below sees an alarm scheduled by the move.
		alarms().cancel(PendingIntent.getBroadcast(app, 0, new Intent(app, RepeatingAlarm.class), 0));
		shadowOf(app).receiveResult(pickerRequest, Activity.RESULT_OK, shadowOf(pickerActivity).getResultIntent());
		idle();
		// The one-hour duration and the 15-minute lead are kept, and only the times in the name
		// change. The event also stays in today's folder.
		String after = today() + "/09-30-10-30-15_0";
		assertFalse(new File(before + ".hwo").exists());
		assertFalse(new File(before + ".jpg").exists());
		assertTrue(new File(after + ".hwo").exists());
		assertTrue(new File(after + ".jpg").exists());
		assertNotNull("its alarm is rescheduled", shadowOf(alarms()).getNextScheduledAlarm());
		// After the draw, the moved event is again the day's first and only event.
		draw(Galdatra.documentView);
		assertEquals(after, app.events[0].basePath);
	}

	/** An event of every day whose alarm (lead minutes before it) is due this minute; its picture in the given colour. */
	private static String dueNow(int lead, int colour) throws Exception {
		// If the second is past 50, the test waits 11 seconds, so the minute cannot turn between
		// building the name and ringing the alarm.
		java.util.Calendar at = java.util.Calendar.getInstance();
		if (at.get(java.util.Calendar.SECOND) > 50)
			Thread.sleep(11000); // not on a minute's edge
		at = java.util.Calendar.getInstance();
		at.add(java.util.Calendar.MINUTE, lead);
		// Start is now plus lead and the end is 30 minutes later. At 14:05 with lead 10 the name
		// is 14-15-14-45-10_0, whose alarm falls at 14:05, the current minute.
		String start = new SimpleDateFormat("HH-mm").format(at.getTime());
		at.add(java.util.Calendar.MINUTE, 30);
		return event(agenda() + "/all", start + "-" + new SimpleDateFormat("HH-mm").format(at.getTime()) + "-" + lead + "_0", colour);
	}

	/** The alarm Android delivers: the broadcast of the pending intent the app scheduled. */
	private static void alarmRings() {
		// The test calls onReceive directly with the saved intent of the next scheduled alarm; the
		// test needs an alarm to be scheduled first.
		PendingIntent operation = shadowOf(alarms()).getNextScheduledAlarm().operation;
		new RepeatingAlarm().onReceive(RuntimeEnvironment.getApplication(), shadowOf(operation).getSavedIntent());
	}

	private static String notifyDir() {
		// Notification records live in the app's files folder on external storage, in the
		// "+notify" subfolder.
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.galdatra.main/files/+notify";
	}

	@Test
	public void anAlarmDueNowWritesItsRecordAndPostsTheNotification() throws Exception {
		startApp();
		String event = dueNow(10, Color.RED);
		alarmRings();
		File[] records = new File(notifyDir()).listFiles();
		assertEquals(1, records.length);
		assertTrue(records[0].getName().endsWith(".txt"));
		// A record is a .txt file whose text is the event's picture path.
		assertEquals(event + ".jpg", new String(java.nio.file.Files.readAllBytes(records[0].toPath())));
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(manager).size());
		Intent opens = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
		assertEquals(MyNotificationDisplay.class.getName(), opens.getComponent().getClassName());
		// Midnight is built from today's year, month and date + 1; the Date constructor rolls a
		// day past the month's end into the next month. The next alarm must fall within a second
		// of it.
		long midnight = new Date(new Date().getYear(), new Date().getMonth(), new Date().getDate() + 1).getTime();
		assertEquals("the next alarm is at midnight", midnight, shadowOf(alarms()).getNextScheduledAlarm().triggerAtTime, 1000);
	}

	@Test
	public void aWeeklyEventsAlarmRingsTodayWhenItsTimeAndLeadPassMidnight() throws Exception {
		startApp();
		if (java.util.Calendar.getInstance().get(java.util.Calendar.SECOND) > 50)
			Thread.sleep(11000); // not on a minute's edge
		java.util.Calendar now = java.util.Calendar.getInstance();
		// The lead is the minutes from now to 23:59. At 22:30 it is 1439 - 1350 = 89, so 23:59
		// minus 89 minutes is 22:30, the current minute.
		int lead = 23 * 60 + 59 - now.get(java.util.Calendar.HOUR_OF_DAY) * 60 - now.get(java.util.Calendar.MINUTE);
		int weekday = (now.get(java.util.Calendar.DAY_OF_WEEK) + 6) % 7;
		// The event lies in today's weekday folder and ends at 00:29, past midnight, yet its alarm
		// must still ring today.
		String event = event(agenda() + "/dow/0" + weekday, "23-59-00-29-" + lead + "_0", Color.RED); // today at 23:59, its alarm now
		alarmRings();
		File[] records = new File(notifyDir()).listFiles();
		assertEquals("the alarm wrote its record", 1, records.length);
		assertEquals(event + ".jpg", new String(java.nio.file.Files.readAllBytes(records[0].toPath())));
	}

	@Test
	public void theNotificationListShowsTheNewestRecordDeletesAndClosesWhenEmpty() throws Exception {
		startApp();
		// Two daily events, due now with leads of 10 and 20 minutes; one alarm call must write a
		// record for each.
		dueNow(10, Color.RED);
		dueNow(20, Color.BLUE);
		alarmRings();
		File[] records = new File(notifyDir()).listFiles();
		assertEquals(2, records.length);
		// After sorting by name, the first record is dated a minute before the second, so the
		// second is the newest.
		java.util.Arrays.sort(records);
		records[0].setLastModified(records[1].lastModified() - 60000); // the later event's record is the newest
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		Intent opens = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
		MyNotificationDisplay list = start(MyNotificationDisplay.class, opens).get();
		View view = ((android.view.ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
		// The list shows a record's file name with '@' turned back into ':' and ".txt" removed,
		// and it starts at the newest one.
		assertEquals(records[1].getName().replace('@', ':').replace(".txt", ""), list.names.get(list.currentIndex));
		Bitmap shown = draw(view);
		assertTrue("the newest record's picture", near(shown.getPixel(view.getWidth() / 2, (int) (list.viewHeight / 2)), Color.BLUE));
		// The delete key sits at 1.5 quarters of the width, in the strip half an icon above the
		// bottom edge.
		float strip = view.getHeight() - list.iconSize / 2F;
		touch(view, 1.5F * view.getWidth() / 4, strip); // delete
		assertFalse(records[1].exists());
		assertFalse(list.isFinishing());
		assertTrue(near(draw(view).getPixel(view.getWidth() / 2, (int) (list.viewHeight / 2)), Color.RED));
		// Deleting the last record finishes the list and removes the notification as well.
		touch(view, 1.5F * view.getWidth() / 4, strip); // delete the last one
		assertFalse(records[0].exists());
		assertTrue(list.isFinishing());
		assertEquals(0, shadowOf(manager).size());
	}

	@Test
	public void thePickerShowsTheDaysBusyRangeAndLimitsTheDurationToTheNextEvent() throws Exception {
		event(today(), "10-00-11-30_0", Color.GREEN);
		Galdatra app = startApp();
		View picker = pickerForNewEvent(app);
		tapToday(picker);
		// Today's busy range is 10:00 to 11:30. Its first rectangle must be filled grey 0xffaaaaaa
		// just inside its top edge.
		RectF busy = (RectF) pickerActivity.rangeRects.get(0);
		assertEquals("10:00-11:30 drawn in the hour rows", 0xffaaaaaa, draw(picker).getPixel((int) busy.centerX(), (int) busy.top + 3));
		// A start at 10 h falls inside the busy range, so "next" leaves the picker on the start
		// time.
		tapCell(picker, 4.5F, 1); // 10 h: busy
		tapCell(picker, 5.8F, 4); // next: refused
		tapCell(picker, 3.5F, 1); // 9 h
		tapCell(picker, 0.5F, 5); // 0 min
		tapCell(picker, 5.8F, 4); // next
		// With a start at 9:00, a duration of 2 h would reach past 10:00, so "done" is refused; 1
		// h ends exactly at the next event and is accepted.
		tapCell(picker, 2.5F, 0); // 2 h: past the next event
		tapCell(picker, 4.5F, 4); // done: refused
		assertFalse(pickerActivity.isFinishing());
		tapCell(picker, 1.5F, 0); // 1 h: up to it
		tapCell(picker, 4.5F, 4); // done
		assertTrue(pickerActivity.isFinishing());
		Intent answer = shadowOf(pickerActivity).getResultIntent();
		// The answer carries the duration in minutes in "nummindur" and the start in milliseconds
		// in "seldatemsec".
		assertEquals(60, answer.getIntExtra("nummindur", 0));
		Date start = new Date(answer.getLongExtra("seldatemsec", 0));
		assertEquals(9, start.getHours());
		assertEquals(0, start.getMinutes());
	}

	@Test
	public void thePickersNextDayShowsOnlyTheOvernightPartAndTakesAnyDurationBeforeAnUnreadableEntry() throws Exception {
		event(today(), "22-00-01-00_0", Color.GREEN);
		// The entry two days ahead has a name without times, and the picker must not treat it as a
		// busy range.
		event(agenda() + "/" + new SimpleDateFormat("yyyy/MM/dd").format(new Date(System.currentTimeMillis() + 2 * 86400000L)), "shopping-list_0", Color.BLUE);
		Galdatra app = startApp();
		View picker = pickerForNewEvent(app);
		tapToday(picker);
		assertFalse(pickerActivity.rangeRects.isEmpty());
		// A tap high in the header (5% of the height) returns to the calendar.
		tap(picker, 5, 0.05F * picker.getHeight()); // back to the calendar
		tapDay(picker, 1); // tomorrow: no entries of its own
		// Tomorrow has no folder of its own. Its one range is the 00:00 to 01:00 tail of today's
		// 22:00 to 01:00 event, starting at the left edge.
		assertEquals("only yesterday's 22:00-01:00 past midnight, in the first hour row", 1, pickerActivity.rangeRects.size());
		assertEquals(0, ((RectF) pickerActivity.rangeRects.get(0)).left, 0.5F);
		tapCell(picker, 0.5F, 0); // 0 h: busy
		tapCell(picker, 5.8F, 4); // next: refused
		tapCell(picker, 2.5F, 0); // 2 h
		tapCell(picker, 0.5F, 5); // 0 min
		tapCell(picker, 5.8F, 4); // next
		// From 2:00, a 1 h duration is accepted because nothing readable follows it.
		tapCell(picker, 1.5F, 0); // 1 h: the day after holds only an unreadable name
		tapCell(picker, 4.5F, 4); // done
		assertTrue(pickerActivity.isFinishing());
		Date start = new Date(shadowOf(pickerActivity).getResultIntent().getLongExtra("seldatemsec", 0));
		assertEquals(2, start.getHours());
		assertEquals(60, shadowOf(pickerActivity).getResultIntent().getIntExtra("nummindur", 0));
	}

	@Test
	public void eachRepeatHasItsFolderAndTheDayShowsOnlyItsOwn() throws Exception {
		Galdatra app = startApp();
		// Called only to set pickerRequest; the answers below are built by hand, not tapped into
		// the picker.
		pickerForNewEvent(app);
		Date today = new Date();
		int[] hours = { 7, 8, 12 };
		for (int repeat = 1; repeat <= 3; repeat++) {
			Date at = new Date(today.getYear(), today.getMonth(), today.getDate(), hours[repeat - 1], 0);
			// Repeat types 1, 2 and 3 are used with starts at 7, 8 and 12 h. alarmminutes -1 gives
			// names without a lead part, such as 07-00-08-00_0.
			shadowOf(app).receiveResult(pickerRequest, Activity.RESULT_OK, new Intent().putExtra("seldatemsec", at.getTime())
					.putExtra("nummindur", 60).putExtra("repeattype", repeat).putExtra("destination", 0).putExtra("alarmminutes", -1));
			idle();
		}
		String monthDay = new SimpleDateFormat("MM/dd").format(today), day = new SimpleDateFormat("dd").format(today);
		int weekday = (java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_WEEK) + 6) % 7;
		// Type 1 is stored under m-d/MM/dd, type 2 under day/dd and type 3 under dow/0 plus the
		// Sunday-based weekday.
		assertTrue(new File(agenda() + "/m-d/" + monthDay + "/07-00-08-00_0.hwo").exists());
		assertTrue(new File(agenda() + "/day/" + day + "/08-00-09-00_0.hwo").exists());
		assertTrue(new File(agenda() + "/dow/0" + weekday + "/12-00-13-00_0.hwo").exists());
		// An event for tomorrow's weekday is added; it must not be among today's three events.
		event(agenda() + "/dow/0" + (weekday + 1) % 7, "13-00-14-00_0", Color.BLUE); // tomorrow's weekday
		openAgenda(app);
		draw(Galdatra.documentView);
		assertEquals(3, app.events.length);
		// The weekly event at 12:00 comes last in time order.
		assertEquals(agenda() + "/dow/0" + weekday + "/12-00-13-00_0", app.events[2].basePath);
	}

	private static File alarmsFile() {
		// The alarm list file sits in the app's files folder on external storage.
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.galdatra.main/files/alarms.txt");
	}

	@Test
	public void yesterdaysAlarmListIsRebuiltAndABootReschedules() throws Exception {
		startApp();
		String due = dueNow(10, Color.RED);
		// The stale entry points at an event outside the agenda folder.
		String stale = event(Environment.getExternalStorageDirectory() + "/old", "00-00-00-30-10_0", Color.BLUE);
		java.util.Calendar now = java.util.Calendar.getInstance();
		// The minute of the day is padded to four digits: 14:05 gives 845, written as "0845".
		String minute = String.format("%04d", now.get(java.util.Calendar.HOUR_OF_DAY) * 60 + now.get(java.util.Calendar.MINUTE));
		// The list holds a timestamp from a day ago, a comma, the four-digit minute and then the
		// .hwo path, with no separator between minute and path.
		java.nio.file.Files.write(alarmsFile().toPath(), ((now.getTimeInMillis() - 86400000L) + "," + minute + stale + ".hwo").getBytes());
		alarmRings();
		File[] records = new File(notifyDir()).listFiles();
		assertEquals(1, records.length);
		assertEquals(due + ".jpg", new String(java.nio.file.Files.readAllBytes(records[0].toPath())));
		// After the alarm, the list's first field is a time of today, so the app wrote the list
		// anew.
		long written = Long.parseLong(new String(java.nio.file.Files.readAllBytes(alarmsFile().toPath())).split(",")[0]);
		assertEquals(new Date().getDate(), new Date(written).getDate());

		// The test cancels the pending alarm so the alarm found after the boot is the one
		// BootReceiver scheduled.
		alarms().cancel(PendingIntent.getBroadcast(RuntimeEnvironment.getApplication(), 0, new Intent(RuntimeEnvironment.getApplication(), RepeatingAlarm.class), 0));
		new BootReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertFalse("the list is rebuilt at the next alarm", alarmsFile().exists());
		// After a boot the list is gone, and the next alarm is set within 2 seconds of now.
		assertEquals(System.currentTimeMillis(), shadowOf(alarms()).getNextScheduledAlarm().triggerAtTime, 2000);
	}

	@Test
	public void theAgendaJumpsToAPickedDayAndDeletesTheTickedEvent() throws Exception {
		Date tomorrow = new Date(System.currentTimeMillis() + 86400000L);
		String folder = agenda() + "/" + new SimpleDateFormat("yyyy/MM/dd").format(tomorrow);
		String first = event(folder, "08-00-09-00_0", Color.RED), second = event(folder, "11-00-12-00_0", Color.BLUE);
		Galdatra app = openAgenda();
		draw(Galdatra.documentView);
		// The events are for tomorrow, so today's agenda starts empty.
		assertEquals(0, app.events.length);
		toolbar(app, 1); // to a date
		View picker = picker(app);
		// Tapping a day in this mode finishes the picker at once, with no time screens.
		tapDay(picker, 1);
		assertTrue(pickerActivity.isFinishing());
		shadowOf(app).receiveResult(pickerRequest, Activity.RESULT_OK, shadowOf(pickerActivity).getResultIntent());
		idle();
		draw(Galdatra.documentView);
		assertEquals(tomorrow.getDate(), app.selectedDate.getDate());
		assertEquals(2, app.events.length);
		toolbar(app, 3); // delete: the shown event is ticked
		android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		// The positive button confirms the delete, and only the first event's files go.
		dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(new File(first + ".hwo").exists());
		assertFalse(new File(first + ".jpg").exists());
		assertTrue(new File(second + ".hwo").exists());
		draw(Galdatra.documentView);
		assertEquals(1, app.events.length);
		assertEquals(second, app.events[0].basePath);
	}
}
