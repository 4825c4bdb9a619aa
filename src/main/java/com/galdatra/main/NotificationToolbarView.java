package com.galdatra.main;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;

/**
 * Shows the current image above a row of four icons centred at 1/8, 3/8, 5/8 and 7/8 of the width.
 */
final class NotificationToolbarView extends View {
	
	final MyNotificationDisplay display;
	
	NotificationToolbarView(MyNotificationDisplay d, Context context) {
		super(context);
		display = d;
	}
	
    Paint textPaint, backgroundPaint;
    float centerX, halfIconSize;
    Rect bounds;

    @Override protected final void onDraw(Canvas canvas) {
        canvas.drawColor(Color.BLACK);
        Bitmap b = display.currentImage;
        if (b != null) {
            float centerY = display.availableHeight / 2F;
        	float x = centerX - display.currentImage.getWidth() / 2F;
        	float y = centerY - display.currentImage.getHeight() / 2F;
        	// Keeps the image below the name band, which is density pixels high.
        	if (y < display.density) y = display.density;
            canvas.drawBitmap(display.currentImage, x, y, null);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(display.bottomInset);
            textPaint.setColor(Color.BLACK);
            canvas.drawRect(0, 0, display.maxWidth, display.density, textPaint);
            textPaint.setColor(Color.WHITE);
            canvas.drawText(display.names.get(display.currentIndex), centerX, display.bottomInset, textPaint);
            float iconSpace = (float)display.maxWidth / 8;
            // Icons sit at the top of the bottom strip, which is visibleCount pixels high.
            float topSpace = display.availableHeight - display.visibleCount - 1;
            canvas.drawRect(bounds, backgroundPaint);
            // Previous is shown only if an earlier item exists, and next only if a later one does.
            if (display.currentIndex > 0) {
                canvas.drawBitmap(display.previousImage, iconSpace - halfIconSize, topSpace, null);
            }
            canvas.drawBitmap(display.leftImage, iconSpace * 3 - halfIconSize, topSpace, null);
            if (display.currentIndex < display.fileCount - 1) {
                canvas.drawBitmap(display.nextImage, iconSpace * 5 - halfIconSize, topSpace, null);
            }
            canvas.drawBitmap(display.rightImage, iconSpace * 7 - halfIconSize, topSpace, null);
        }
    }
    
    @Override protected final void onSizeChanged(int new_width, int new_height, int old_width, int old_height) {
        super.onSizeChanged(new_width, new_height, old_width, old_height);
        display.maxWidth = new_width;
        display.availableHeight = new_height;
        // Unset, the ratio is 9, the "regular" toolbar width of the settings (dialog 19).
        GaldatraStorage.toolBarSizeRatio = display.getSharedPreferences("fngpaintprefs", Context.MODE_PRIVATE).getInt("mToolBarSizeRatio", 9);
        display.topInset = Math.min(new_width, new_height);
        // Icon size is 1.5 times the shorter side over toolBarSizeRatio. Example: 1080x1920 with
        // ratio 10 gives 162 px icons.
        display.visibleCount = (int) (1.5F * display.topInset / (float)GaldatraStorage.toolBarSizeRatio);
        Resources r = getResources();
        display.leftImage = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(r, R.drawable.icon_garbage_transp), display.visibleCount, display.visibleCount, true);
        display.previousImage = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(r, R.drawable.icon_prev_transp_border), display.visibleCount, display.visibleCount, true);
        display.nextImage = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(r, R.drawable.icon_next_transp_border), display.visibleCount, display.visibleCount, true);
        display.rightImage = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(r, R.drawable.icon_close_transp_small), display.visibleCount, display.visibleCount, true);
        // Text size is width / 20 and the band is 1.2 times that; 1080 px gives 54 and 64.8.
        display.bottomInset = (float)display.maxWidth / 20;
        display.density = 1.2F * display.bottomInset;
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setDither(true);
        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setDither(true);
        backgroundPaint.setColor(Color.BLACK);
        backgroundPaint.setStyle(Paint.Style.FILL);
        centerX = display.maxWidth / 2F;
        halfIconSize = (float)display.visibleCount / 2;
        // Black backdrop from 2 px above the icon row down to the bottom.
        bounds = new Rect(0, (int)(display.availableHeight - display.visibleCount) - 2, new_width, new_height);
        MyNotificationDisplay.loadCurrentImage(display);
    }
        
    // The toolbar is split into four zones: previous, delete, next, close
    @Override public final boolean onTouchEvent(MotionEvent event) {
        // Only presses in the icon strip act; other touches are consumed and ignored.
        if (event.getAction() == MotionEvent.ACTION_DOWN && !(event.getY() < display.availableHeight - display.visibleCount)) {
        	// Four equal zones: x 600 of 1080 gives index 2, which is next.
        	int index = (int)(event.getX() / ((float)display.maxWidth / 4));
        	switch (index) {
	        	case 0: 
	        		if (display.currentIndex > 0) display.currentIndex--;
	        		break;
	        	case 1:
	        		// The file and all three parallel lists drop the same index, then the view
	        		// steps back to the previous item.
	        		if (display.currentIndex >= 0 && display.currentIndex < display.fileCount) {
	        			new File(display.paths.get(display.currentIndex)).delete();
	        			display.contents.remove(display.currentIndex);
	        			display.names.remove(display.currentIndex);
	        			display.paths.remove(display.currentIndex);
	        			display.currentIndex--;
	        		}
	        		break;
	        	case 2:
	        		if (display.currentIndex < display.fileCount - 1) display.currentIndex++;
	        		break;
	        	default:
	        		// Closing skips the index clamping and refresh below.
	        		display.finish();
	        		return true;
        	}
        	
            // Deleting the first item leaves -1, which is clamped back to 0.
            if (display.currentIndex < 0) display.currentIndex = 0;
            int current = display.currentIndex;
            
        	// Count is refreshed from contents, so an index past the end falls to the last item.
        	display.fileCount = display.contents.size();
        	if (current >= display.fileCount) display.currentIndex = display.fileCount - 1;
        	// An empty list leaves -1, which cancels the notification and closes.
        	if (display.currentIndex >= 0) {
        		MyNotificationDisplay.loadCurrentImage(display);
            	invalidate();
        	} else {
        		display.cancelNotification();
        		display.finish();
        	}
        }
        return true;
    }

}
