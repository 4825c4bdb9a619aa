/*
 * View whose drawing is delegated to CameraPreview.drawOverlay; the preview field must be set
 * before the first draw.
 */
package com.galdatra.main;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

final class PreviewOverlayView extends View {
	public PreviewOverlayView(final Context context) {
		super(context);
	}
	@Override
	protected final void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		preview.drawOverlay(canvas);
		return;
	}
	CameraPreview preview;
}
