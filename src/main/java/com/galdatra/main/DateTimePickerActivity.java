/*
 * Full-screen activity that reads a start time, a destination and an optional event name from its
 * intent extras, then hands them, along with itself, to a DateTimePickerView that draws and runs
 * the picker.
 */
package com.galdatra.main;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Date;

public class DateTimePickerActivity extends Activity {

	// constants
	static final int[] rangeLimits = { 60, 24, 31, 4, 12, 5 };
	static final int[] unitNameIds = { R.string.minutes, R.string.hours,
			R.string.days, R.string.weeks, R.string.months, R.string.years };
	/**
	 * Minutes per unit, in the order of unitNameIds, with a month counted as 31 days and a year as
	 * 365; for example, 2 weeks is 2 × 10080 = 20160 minutes.
	 */
	static final int[] unitMinutes = { 1, 60, 60 * 24, 60 * 24 * 7,
			60 * 24 * 31, 60 * 24 * 365 };

	static final int[] maxMinutes = { 1000000000, 60 * 24 * 365,
			60 * 24 * 31, 60 * 24 * 7, 60 * 24 };

	// current date and time
	Date today;
	private Date initialDate;
	private Date pendingDate;
	private String eventName;

	// destination
	private int destination;

	static boolean draggingThumb;

	ArrayList rangeRects = new ArrayList();
	ArrayList rangeColors = new ArrayList();

	// set once a thumb drag has vibrated
	boolean dragVibrated;

	// UI
	private DateTimePickerView picker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// set full-screen mode
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// read parameters
		Bundle extras = getIntent().getExtras();
		long msec = extras.getLong("datemsec");

		initialDate = new Date();

		// A missing or zero datemsec extra reads as 0 and leaves the current time.
		if (msec != 0) {
			initialDate.setTime(msec);
		}

		destination = extras.getInt("destination");

		eventName = null;
		String entryPath = extras.getString("streventtomove");
		// An empty event path counts as no event, leaving eventName null.
		if (entryPath != null && entryPath.length() > 0) {
			eventName = entryPath;
		}

		// init variables
		today = new Date();
		pendingDate = new Date();

		// create the UI
		picker = new DateTimePickerView(this, this, initialDate, destination,
				eventName);
		setContentView(picker);
	}
}
