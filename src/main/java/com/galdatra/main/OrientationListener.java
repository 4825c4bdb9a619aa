package com.galdatra.main;

import android.content.Context;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;

final class OrientationListener extends OrientationEventListener {
	final CameraPreview owner;
	OrientationListener(final CameraPreview cameraPreview, final Context context) {
		super(context, SensorManager.SENSOR_DELAY_NORMAL);
		owner = cameraPreview;
	}
	@Override
	public final void onOrientationChanged(int orientation) {
		// quadrant of the rotation: 1 around 0 degrees, 3 around 270, 2 around 180, 4 around 90
		owner.sensorOrientation = orientation >= 315 || orientation < 45 ? 1
		       : orientation < 315 && orientation >= 225 ? 3
			   : orientation < 225 && orientation >= 135 ? 2
		       : 4;
		// -1 means no orientation yet. Only the first reading is copied; later readings update
		// sensorOrientation only.
		if (owner.orientation == -1) {
			owner.orientation = owner.sensorOrientation;
		}
		return;
	}
}
