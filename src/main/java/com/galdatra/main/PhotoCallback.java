/*
 * Hands the bytes of a taken picture to a new SavePhotoTask, which writes them to a file on a
 * background thread.
 */
package com.galdatra.main;

import android.hardware.Camera;

final class PhotoCallback implements android.hardware.Camera.PictureCallback {
	final CameraPreview owner;
	PhotoCallback(CameraPreview cameraPreview) {
		owner = cameraPreview;
	}
	@Override
	public final void onPictureTaken(byte[] imageBytes, Camera camera) {
		new SavePhotoTask(owner).execute(new byte[][]{imageBytes});
	}
}
