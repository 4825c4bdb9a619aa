package com.galdatra.main;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.GridView;

import java.util.List;

/**
 * App chooser: a grid of the launcher apps' icons, seven across the "minsize" width. A tap
 * returns the app's package and class names (AppChooserItemListener).
 */
public class layoutanimation1 extends Activity {
	List<ResolveInfo> resolveInfos;
	int gridWidth;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// set full-screen mode
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		gridWidth = getIntent().getIntExtra("minsize", 0);
		Intent launcherIntent = new Intent(Intent.ACTION_MAIN, null);
		launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		resolveInfos = getPackageManager().queryIntentActivities(launcherIntent, 0);

		GridView gridView = new GridView(this);
		gridView.setNumColumns(7);
		gridView.setAdapter(new AppIconAdapter(this));
		gridView.setOnItemClickListener(new AppChooserItemListener(this));
		setContentView(gridView);
	}
}
