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
	 * A month counts as 31 days and a year as 365 days.
	 */
	static final int[] unitMinutes = { 1, 60, 60 * 24, 60 * 24 * 7,
			60 * 24 * 31, 60 * 24 * 365 };

	static final int[] maxMinutes = { 1000000000, 60 * 24 * 365,
			60 * 24 * 31, 60 * 24 * 7, 60 * 24 };

	// current date and time
	Date selectedDate;
	private Date initialDate;
	private Date pendingDate;
	private String eventName;

	// destination
	private int destination;

	static boolean flag;

	ArrayList unitItems = new ArrayList();
	ArrayList valueItems = new ArrayList();

	// change date flag
	boolean dateChanged;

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
		Bundle b = getIntent().getExtras();
		long msec = b.getLong("datemsec");

		initialDate = new Date();

		// A zero or missing "datemsec" keeps the current time.
		if (msec != 0) {
			initialDate.setTime(msec);
		}

		destination = b.getInt("destination");

		eventName = null;
		String s = b.getString("streventtomove");
		// An empty event name is treated the same as a missing one.
		if (s != null && s.length() > 0) {
			eventName = s;
		}

		// init variables
		selectedDate = new Date();
		pendingDate = new Date();

		// create the UI
		picker = new DateTimePickerView(this, this, initialDate, destination,
				eventName);
		setContentView(picker);
	}
}
