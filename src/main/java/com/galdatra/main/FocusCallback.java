/*
 * When autofocus succeeds during a capture, cancels the pending CameraPreview timer message and
 * clears capturing so the picture is taken once. The picture is then handled by
 * owner.pictureCallback.
 */
package com.galdatra.main;

import android.hardware.Camera;

final class FocusCallback implements android.hardware.Camera.AutoFocusCallback {
	FocusCallback(CameraPreview cameraPreview) {
		owner = cameraPreview;
	}
	@Override
	public final void onAutoFocus(boolean focused, Camera camera) {
		if (focused && owner.capturing) {
			CameraPreview.handler.removeMessages(0);
			owner.capturing = false;
			camera.takePicture(null, null, owner.pictureCallback);
		}
	}
	final CameraPreview owner;
}
