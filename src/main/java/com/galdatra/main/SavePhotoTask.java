package com.galdatra.main;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes captured picture bytes to owner.tmpPath off the UI thread.
 */
final class SavePhotoTask extends AsyncTask {
	final CameraPreview owner;

	SavePhotoTask(final CameraPreview cameraPreview) {
		owner = cameraPreview;
	}
	@Override
	protected final Object doInBackground(Object... params) {
		return writePhoto((byte[][])params);
	}

	/**
	 * Only the first array is written.
	 */
	private String writePhoto(byte[]... imageBytesArray) {
		final File photoFile = new File(owner.tmpPath);
		if (photoFile.exists()) {
			photoFile.delete();
		}
		try (FileOutputStream stream = new FileOutputStream(photoFile.getPath())) {
			stream.write(imageBytesArray[0]);
		} catch (IOException e) {
			// On a write failure no follow-up capture step is scheduled. This runs off the UI
			// thread, which cannot show a toast.
			owner.runOnUiThread(() -> CameraPreview.surfaceView.showToast(R.string.cant_write_file));
			owner.cancel();
			return null;
		}
		// On success the handler continues 5 ms later.
		CameraPreview.handler.scheduleDelayed(5);
		return null;
	}
}
