/*
 * Shows one image at a time from MyNotificationDisplay's lists, with the item's name in a band at
 * the top and a bottom toolbar of previous, delete, next and close icons. onSizeChanged sizes the
 * icons, text and strip from the view and the stored toolbar ratio, creates the paints and bounds
 * that onDraw uses, then loads the current image. A press on the bottom strip picks one of four
 * equal-width zones, changes currentIndex and the shared lists, and reloads the image. When the
 * last item is deleted, the notification is cancelled and the activity closes.
 */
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

final class NotificationToolbarView extends View {
	
	final MyNotificationDisplay display;
	
	NotificationToolbarView(MyNotificationDisplay display, Context context) {
		super(context);
		this.display = display;
	}
	
    /**
     * Created in onSizeChanged; onDraw uses them only when an image is loaded.
     */
    Paint textPaint, backgroundPaint;
    float centerX, halfIconSize;
    Rect bounds;

    @Override protected final void onDraw(Canvas canvas) {
        canvas.drawColor(Color.BLACK);
        if (display.currentImage != null) {
            float centerY = display.viewHeight / 2F;
        	// Centres the bitmap horizontally and vertically before the name-band limit below
        	// pushes it down.
        	float x = centerX - display.currentImage.getWidth() / 2F;
        	float y = centerY - display.currentImage.getHeight() / 2F;
        	// Keeps the image below the name band, which is nameBandHeight pixels high.
        	if (y < display.nameBandHeight) y = display.nameBandHeight;
            canvas.drawBitmap(display.currentImage, x, y, null);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(display.textSize);
            textPaint.setColor(Color.BLACK);
            canvas.drawRect(0, 0, display.viewWidth, display.nameBandHeight, textPaint);
            textPaint.setColor(Color.WHITE);
            // The baseline at textSize keeps the name inside the band, which is 1.2 times textSize
            // high.
            canvas.drawText(display.names.get(display.currentIndex), centerX, display.textSize, textPaint);
            // Icons are centred at 1/8, 3/8, 5/8 and 7/8 of the width, the middles of the four
            // touch zones in onTouchEvent. Width 1080 gives centres 135, 405, 675 and 945.
            float iconSpace = display.viewWidth / 8;
            // Icons sit at the top of the bottom strip, which is iconSize pixels high.
            float topSpace = display.viewHeight - display.iconSize - 1;
            // Blacks out the strip behind the icons so the image does not show through.
            canvas.drawRect(bounds, backgroundPaint);
            // Previous is hidden on the first item and next on the last, matching the index limits
            // in onTouchEvent.
            if (display.currentIndex > 0) {
                canvas.drawBitmap(display.previousIcon, iconSpace - halfIconSize, topSpace, null);
            }
            canvas.drawBitmap(display.deleteIcon, iconSpace * 3 - halfIconSize, topSpace, null);
            if (display.currentIndex < display.fileCount - 1) {
                canvas.drawBitmap(display.nextIcon, iconSpace * 5 - halfIconSize, topSpace, null);
            }
            canvas.drawBitmap(display.closeIcon, iconSpace * 7 - halfIconSize, topSpace, null);
        }
    }
    
    @Override protected final void onSizeChanged(int new_width, int new_height, int old_width, int old_height) {
        super.onSizeChanged(new_width, new_height, old_width, old_height);
        display.viewWidth = new_width;
        display.viewHeight = new_height;
        // Unset, the ratio is 9, the "regular" toolbar width of the settings (dialog 19).
        GaldatraStorage.toolBarSizeRatio = display.getSharedPreferences("fngpaintprefs", Context.MODE_PRIVATE).getInt("mToolBarSizeRatio", 9);
        display.shorterSide = Math.min(new_width, new_height);
        // Example: a 1080x1920 view with ratio 9 gives 1.5 * 1080 / 9 = 180 pixel icons.
        display.iconSize = (int) (1.5F * display.shorterSide / (float)GaldatraStorage.toolBarSizeRatio);
        Resources r = getResources();
        display.deleteIcon = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(r, R.drawable.icon_garbage_transp), display.iconSize, display.iconSize, true);
        display.previousIcon = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(r, R.drawable.icon_prev_transp_border), display.iconSize, display.iconSize, true);
        display.nextIcon = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(r, R.drawable.icon_next_transp_border), display.iconSize, display.iconSize, true);
        display.closeIcon = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(r, R.drawable.icon_close_transp_small), display.iconSize, display.iconSize, true);
        // Width 1080 gives text size 54 and a name band 64.8 high.
        display.textSize = display.viewWidth / 20;
        display.nameBandHeight = 1.2F * display.textSize;
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setDither(true);
        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setDither(true);
        backgroundPaint.setColor(Color.BLACK);
        backgroundPaint.setStyle(Paint.Style.FILL);
        centerX = display.viewWidth / 2F;
        halfIconSize = (float)display.iconSize / 2;
        // Starts two pixels above the icon strip. With height 1920 and icons 180 high, the top is
        // 1738.
        bounds = new Rect(0, (int)(display.viewHeight - display.iconSize) - 2, new_width, new_height);
        MyNotificationDisplay.loadCurrentImage(display);
    }
        
    // The toolbar is split into four zones: previous, delete, next, close
    @Override public final boolean onTouchEvent(MotionEvent event) {
        // Only a press at or below the top of the icon strip counts, and only on ACTION_DOWN.
        if (event.getAction() == MotionEvent.ACTION_DOWN && !(event.getY() < display.viewHeight - display.iconSize)) {
        	// Each zone is a quarter of the width. Width 1080 makes zones 270 wide, so x 600 gives
        	// zone 2 (next). Zone 3 and any larger index reach the default case and close.
        	int index = (int)(event.getX() / (display.viewWidth / 4));
        	switch (index) {
	        	case 0: 
	        		if (display.currentIndex > 0) display.currentIndex--;
	        		break;
	        	case 1:
	        		// Deletes the record file and removes the entry from all three lists at the
	        		// same index so they stay aligned. It then steps back, so the previous item is
	        		// shown.
	        		if (display.currentIndex >= 0 && display.currentIndex < display.fileCount) {
	        			new File(display.recordPaths.get(display.currentIndex)).delete();
	        			display.imagePaths.remove(display.currentIndex);
	        			display.names.remove(display.currentIndex);
	        			display.recordPaths.remove(display.currentIndex);
	        			display.currentIndex--;
	        		}
	        		break;
	        	case 2:
	        		if (display.currentIndex < display.fileCount - 1) display.currentIndex++;
	        		break;
	        	default:
	        		display.finish();
	        		return true;
        	}
        	
            // Deleting the first item leaves -1, which becomes 0 so the new first item is shown.
            if (display.currentIndex < 0) display.currentIndex = 0;
            int current = display.currentIndex;
            
        	// Count is refreshed from imagePaths, so an index past the end falls to the last item.
        	display.fileCount = display.imagePaths.size();
        	if (current >= display.fileCount) display.currentIndex = display.fileCount - 1;
        	// After the last item is deleted, fileCount is 0 and currentIndex becomes -1, so the
        	// viewer closes.
        	if (display.currentIndex >= 0) {
        		MyNotificationDisplay.loadCurrentImage(display);
            	invalidate();
        	} else {
        		display.cancelNotification();
        		display.finish();
        	}
        }
        // Every event is consumed, including presses above the toolbar.
        return true;
    }

}
