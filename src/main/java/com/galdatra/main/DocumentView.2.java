package com.galdatra.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import java.util.ArrayList;

// View that lays out and draws the page items
public final class DocumentView extends View
{ 
	private float rotatedMinX;
	private float rotatedMaxX;
	private float rotatedMinY;
	private float rotatedMaxY;
	
	// Available length of the current line
	private float lineLength;
	private float previewMargin;
	
	// Start offset and spacing of the items of the current line
	private float lineOffset;
	private float itemSpacing;
	
	// Animation state
	float animProgress;
	float zoomOffset;
	
	private float captionTextSize;
	private float rotatedDx;
	public float viewOffsetX;
	private float rotatedDy;
	private boolean applyTouch;
	
	// Size of the scaled backup bitmap
	private int slotWidthInt;
	private int slotHeightInt;
	
	private int canvasHeight;
	public float viewOffsetY;
	float rotatedOffsetX;
	float rotatedOffsetY;
	
	// Background bitmap
	Bitmap backBitmap;
	private Canvas overlayCanvas;
	
	// Current drawing target
	private Canvas backCanvas;
	
	private boolean applyClick;
	private float aspect;
	private int navigationBarHeight;
	final Galdatra activity;
	private Rect iconRect = new Rect();
	private Context context;
	int animationStep;
	private int currentDate;
	int snapStartX;
	int snapStartY;
	private int canvasWidth;
	private int columnCountPerPage;
	
	// Canvas of the cached bitmap
	private Canvas cacheCanvas;
	
	private Path strokePath;
	boolean updateDate;
	int activeIndex;
	private int lastPickedIndex;
	private float imageRatio;
	private boolean previewLayout;
	
	// Pool of AppWebView elements for displaying pages
	public AppWebView[] buttons;

	/** Lays out the page items line by line and draws them */
	private void layoutAndDraw(Canvas canvas, boolean noLayline, int layoutFlags)
	{
		// Without a canvas in modes 0 and 1 the page takes the activity sizes instead of the
		// scaled page bounds.
		if (activity.dateRange <= 1 && canvas == null)
		{
			activity.page.strokeWidth = activity.dialogMode;
			activity.page.opacity = activity.cropOffsetY;
		}
		else
		{
			float width = activity.page.bounds.width();
			float scale = currentScale();
			activity.page.strokeWidth = width * scale;
			activity.page.opacity = activity.page.bounds.height() * scale;
		}
		
		// startY is rebuilt from startYFactor on every call, so the multiply by the line length
		// further down never compounds across calls.
		activity.page.startY = activity.page.startYFactor;
		
		int itemIndex = 0;
		int row = 0;
		int lineStart = 0;
		
		if (canvas == null)
		{
			if (previewLayout)
			{
				float left = activity.page.bounds.left;
				float scale = currentScale();
				activity.page.endX = left * scale;
				activity.page.endY = activity.page.bounds.top * scale;

				// A language above 1 is used as the factor itself, for example 2 doubles the
				// sizes; a language of 1 gives 1.5.
				if (activity.dateRange == 2 && activity.language > 0)
				{
					float factor;
					
					if (activity.language > 1)
					{
						factor = activity.language;
					}
					else
					{
						factor = 1.5f;
					}
					
					activity.page.endX *= factor;
					activity.page.endY *= factor;
					activity.page.strokeWidth *= factor;
					activity.page.opacity *= factor;
				}
			}
			else
			{
				// Continue the layout from the line of the given item
				if (layoutFlags > 0)
				{
					// A positive layoutFlags is the index of an item to resume from; its
					// clusterIndex and segmentLineIndex from an earlier pass restore the row and
					// line start. It must be below points.size().
					Stroke startItem = (Stroke)activity.page.points.get(layoutFlags);
					
					row = startItem.clusterIndex;
					lineStart = startItem.segmentLineIndex;
					itemIndex = lineStart;
				}
				
				if (noLayline)
				{
					clampScroll();
				}
				
				renderCache();
				
				previewMargin = activity.page.angle;
				backCanvas = cacheCanvas;
			}
		}
		else
		{
			backCanvas = canvas;
			
			if (activity.language > 0)
			{
				float factor = 1.5f;
				
				if (activity.language > 1)
				{
					factor = activity.language;
				}
				
				activity.page.strokeWidth *= factor;
				activity.page.opacity *= factor;
			}
		}
		
		float startY = activity.page.startY;
		float length;
		// With calendarPrecision lines run across the width, otherwise down the height.
		if (activity.calendarPrecision)
		{
			length = activity.page.strokeWidth;
		}
		else
		{
			length = activity.page.opacity;
		}
		lineLength = length;
		activity.page.startY = length * startY;
		
		activity.pageMargin = lineLength * activity.page.spacing;
		
		final int pointCount = activity.page.points.size();
		if (pointCount == 0)
		{
			computeOffsets();
			
			if (canvas != null)
			{
				drawItems(true);
			} 
		}
		else
		{
			if (activity.page.styleIndex <= 0)
			{
				computeOffsets();
			}
			
			// A layoutFlags of -1 skips the layout and only draws.
			if (layoutFlags != -1)
			{ 
				activity.page.startX = lineLength * activity.page.tilt;
				float itemScale = activity.page.startX * activity.page.scale;
				// The margin is taken off both ends of the line.
				lineLength -= 2.0f * activity.pageMargin;
				
				float usedLength = 0.0f;
				Stroke lineFirst;
				Stroke item = lineFirst = (Stroke)activity.page.points.get(itemIndex);
				
				while (itemIndex < pointCount) 
				{
					float gapSum = 0.0f;
					Stroke previous = null;

					// Collect the items that fit into the current line; an item with zero rotation ends the line
					while (itemIndex < pointCount)
					{
						item = (Stroke)activity.page.points.get(itemIndex);
						// An item with zero rotation is a line break; it is never packed into a
						// line and gets a row of its own.
						if (item.rotation == 0.0f)
						{
							break;
						}
						
						// The gap after an item is 20% of its scaled size, for example startX 50
						// gives trailingGap 10. The gap of the previous item is added before the
						// next one, so the first item of a line carries no leading gap.
						item.trailingGap = (item.startX = item.scaleX * itemScale) * 0.2f;
						
						float gap;
						if (previous != null)
						{
							gap = previous.trailingGap;
						}
						else
						{
							gap = 0.0f;
						}
						
						float newLength = usedLength + gap + item.startX * item.rotation;
						// The lineStart check lets the first item of a line stay even when it
						// alone is longer than the line, so every pass of the outer loop moves
						// forward and the loop cannot spin forever.
						if (newLength > lineLength && lineStart != itemIndex)
						{
							break;
						}
						
						itemIndex++;
						gapSum = gap + gapSum;
						usedLength = newLength;
						previous = item;
					}

					if (itemIndex > lineStart)
					{
						lineOffset = activity.pageMargin;
						int gaps = itemIndex - lineStart - 1;
						// The spacing averages the gaps between placed items, for example a gap
						// sum of 20 over three items gives 10. With one item it falls back to the
						// trailingGap of the last item read.
						itemSpacing = gaps > 0 ? gapSum / gaps : item.trailingGap;
						
						int alignment = activity.page.strokeStyle;
						
						// The last line of a justified block is not stretched
						if (alignment == 3 && (item.rotation == 0.0f || itemIndex == pointCount))
						{
							alignment = 0;
						}
						
						if (alignment != 0)
						{
							float freeLength = lineLength - usedLength;
							
							if (alignment == 1)
							{
								lineOffset += freeLength / 2.0f;
							}
							else if (alignment == 2)
							{
								lineOffset += freeLength;
							}
							else
							{
								if (lineFirst.rotation == 0.0f && gaps >= 2) 
								{
									gaps--;
								}
								
								if (gaps < 0) 
								{
									gaps = 1;
								}
								
								// The free length is spread over the gaps, for example 30 free
								// over 3 gaps adds 10 to each.
								itemSpacing = freeLength / gaps + itemSpacing;
							}
						}
						
						float rowPosition;
						float position;
						if (activity.calendarPrecision)
						{
							position = activity.daylightSaving ? lineOffset : activity.page.strokeWidth - lineOffset;
							rowPosition = row * activity.page.startX + activity.pageMargin;
						}
						else
						{
							position = lineOffset;
							if (activity.daylightSaving)
							{
								rowPosition = row * activity.page.startX + activity.pageMargin;
							}
							else
							{
								// When daylightSaving is false, columns are counted from the right
								// edge, so row 0 sits at strokeWidth minus the margin minus one
								// column.
								rowPosition = activity.page.strokeWidth - activity.pageMargin - (row + 1) * activity.page.startX;
							}
						}
						
						for (int i = lineStart; i < itemIndex; i++)
						{
							Stroke block = (Stroke)activity.page.points.get(i);
							float blockLength = block.startX * block.rotation;
							float advance = itemSpacing + blockLength;
							
							if (activity.calendarPrecision)
							{
								if (activity.daylightSaving)
								{
									placeItem(position, rowPosition, block, blockLength);
									position += advance;
								}
								else
								{
									// Right-to-left lines place each block so that it ends at the
									// current position and then step left.
									float blockStart = position - blockLength;
									placeItem(blockStart, rowPosition, block, blockLength);
									position = blockStart - itemSpacing;
								}
							}
							else
							{
								RectF bounds = block.bounds;
								block.offsetX = rowPosition;
								bounds.left = rowPosition;
								block.offsetY = position;
								bounds.top = position;
								// The bottom includes itemSpacing, so the bounds also cover the
								// gap after the block.
								block.lastY = bounds.bottom = blockLength + position + itemSpacing;
								block.lastX = bounds.right = activity.page.startX + rowPosition;
								position += advance;
							}
							
							// Cluster reference
							block.clusterIndex = row;
							// These two fields are what a later call with a positive layoutFlags
							// reads to resume from this line.
							block.segmentLineIndex = lineStart;
						}
						
						// Stretch the first and last item of the line to the margins
						RectF lastBounds = ((Stroke)activity.page.points.get(itemIndex - 1)).bounds;
						float rowTop = row * activity.page.startX + activity.pageMargin;
						
						if (activity.calendarPrecision)
						{
							if (activity.daylightSaving)
							{
								lineFirst.bounds.left = activity.pageMargin;
								lastBounds.right = activity.dialogMode - activity.pageMargin;
							}
							else
							{
								lineFirst.bounds.right = activity.dialogMode - activity.pageMargin;
								lastBounds.left = activity.pageMargin;
							}
							
							if (item.rotation == 0.0f)
							{
								item.offsetY = item.bounds.top = activity.pageMargin + (row + 1) * activity.page.startX;
								item.lastY = item.bounds.bottom = item.offsetY + activity.page.startX;
								item.bounds.left = activity.pageMargin;
								item.bounds.right = activity.dialogMode - activity.pageMargin;
								
								float edge = activity.pageMargin;
								if (!activity.daylightSaving)
								{
									edge = item.bounds.right;
								}
								item.lastX = edge;
								item.offsetX = edge;
								
								item.clusterIndex = row;
								item.segmentLineIndex = lineStart;
								// The break item is skipped, so the next line starts after it.
								lineStart = itemIndex + 1;
							}
							else
							{
								lineStart = itemIndex;
							}
						}
						else
						{
							lineFirst.bounds.top = activity.pageMargin;
							lastBounds.bottom = activity.cropOffsetY - activity.pageMargin;
							
							if (item.rotation == 0.0f)
							{
								float left = rowTop + activity.page.startX;
								float right = activity.page.startX + left;
								
								if (!activity.daylightSaving)
								{
									left = activity.page.strokeWidth - right;
									right = activity.page.startX + left;
								}
								
								item.bounds.left = left;
								item.offsetX = left;
								item.bounds.right = right;
								item.lastX = right;
								item.bounds.bottom = activity.cropOffsetY - activity.pageMargin;
								
								float top = activity.pageMargin;
								item.bounds.top = top;
								item.lastY = top;
								item.offsetY = top;
								
								item.clusterIndex = row;
								item.segmentLineIndex = lineStart;
								lineStart = itemIndex + 1;
							}
							else
							{
								lineStart = itemIndex;
							}
						}
						
						row++;
						usedLength = 0.0f;
						
						// After the last line lineStart can equal the size, so lineFirst keeps its
						// old value.
						if (lineStart < activity.page.points.size())
						{
							lineFirst = (Stroke)activity.page.points.get(lineStart);
						}
						itemIndex = lineStart;
					}
					else if (item.rotation == 0.0f)
					{
						// Line break item at the start of a line
						RectF bounds = item.bounds;
						
						if (activity.calendarPrecision)
						{
							item.offsetY = bounds.top = activity.pageMargin + (row + 1) * activity.page.startX;
							item.lastY = bounds.bottom = item.offsetY + activity.page.startX;
							bounds.left = activity.pageMargin;
							bounds.right = activity.dialogMode - activity.pageMargin;
							
							float edge = activity.pageMargin;
							if (!activity.daylightSaving)
							{
								edge = bounds.right;
							}
							item.lastX = edge;
							item.offsetX = edge;
						}
						else
						{
							float margin = activity.pageMargin;
							float left = (row + 1) * activity.page.startX + margin;
							float right = activity.page.startX + left;
							
							if (!activity.daylightSaving)
							{
								left = activity.page.strokeWidth - right;
								right = activity.page.startX + left;
							}
							
							bounds.left = left;
							item.offsetX = left;
							bounds.right = right;
							item.lastX = right;
							bounds.bottom = activity.cropOffsetY - activity.pageMargin;
							
							float top = activity.pageMargin;
							bounds.top = top;
							item.lastY = top;
							item.offsetY = top;
						}
						
						item.clusterIndex = row;
						item.segmentLineIndex = itemIndex;
						
						row++;
						lineStart++;
						lineFirst = lineStart < activity.page.points.size() ? (Stroke)activity.page.points.get(lineStart) : lineFirst;
						itemIndex++;
					}
				} 
			}
			
			if (canvas == null)
			{
				// In modes 2 and 3 the cache pass only asks for a redraw and draws nothing itself.
				if (activity.dateRange == 2 || activity.dateRange == 3)
				{
					invalidate();
					return;
				}
				
				if (previewLayout)
				{
					return;
				}
			}
			
			drawItems(canvas != null);
		}
		
		if (canvas == null)
		{
			invalidate();
		}
	}
	
	// Helper for setting a Rect value (assuming the Rect exists)
	private static void setRect(Rect r, int left, int top, int right, int bottom)
	{
		r.left = left;
		r.top = top;
		r.right = right;
		r.bottom = bottom;
	}
	
	// Helper for setting a RectF value (assuming the RectF exists)
	private static void setRectF(RectF r, float left, float top, float right, float bottom)
	{
		r.left = left;
		r.top = top;
		r.right = right;
		r.bottom = bottom;
	}
	
	/* Draw the strokes of a Stroke object */
	private void drawStrokes(Stroke stroke, float dragX, float dragY)
	{
		float scale = stroke.startX;
		float originX = stroke.offsetX;
		float originY = stroke.offsetY;

		final int segmentCount = stroke.points.size();
		for (int i = 0; i < segmentCount; i++)
		{        	
			TextBlockGroup segment = (TextBlockGroup)stroke.points.get(i);     	  	
			int pen = segment.elements.size();
			if (pen == 0)
			{
				continue;
			}
			
			// Move to the first point
			activity.clipPath.reset();
			// The shared clipPath is reset for each segment, so segments never join.
			Path path = activity.clipPath;

			FloatPoint point = (FloatPoint)segment.elements.get(0);

			float x = originX + point.x * scale;
			float y = originY + point.y * scale;

			path.moveTo(x - dragX, y - dragY);

			// Smooth the segments through the midpoints
			for (int j = 1; j < pen; j++)
			{
				Path segmentPath = activity.clipPath;
				point = (FloatPoint)segment.elements.get(j);

				float nextX = point.x * scale + originX;
				float nextY = originY + point.y * scale;

				// Each point is a control point and each curve ends halfway to the next point,
				// which gives a smooth line; the final lineTo reaches the last real point.
				segmentPath.quadTo(x - dragX, y - dragY, (x + nextX) / 2.0f - dragX, (y + nextY) / 2.0f - dragY);

				y = nextY;
				x = nextX;
			}
			
			activity.clipPath.lineTo(x - dragX, y - dragY);
			backCanvas.drawPath(activity.clipPath, activity.backPaint);
		}
	}
	
	private void refreshForMode()
	{
		// Mode 0 needs no refresh; mode 2 uses the animated update only when animations are on.
		if (activity.dateRange != 0)
		{
			if (activity.dateRange == 2 && activity.animationsEnabled)
			{
				updateAnimatedView();
			}
			else
			{
				updateView();
			}
		}
	}
	
	private void startAnimationStep(float progress)
	{
		animationStep = 15;
		animProgress = progress;
		invalidate();
	}
	
	/* Strip a possible extension from a caption and draw the caption */
	private void drawCaption(String captionString, Canvas canvas, Paint paint) 
	{
		String caption;
		
		caption = PathUtil.stripExtension(captionString);
		paint.setTextAlign(Paint.Align.LEFT);
		
		// Text size follows the canvas height and the baseline sits at 75% of it.
		paint.setTextSize(canvasHeight * captionTextSize);
		
		int oldColor = paint.getColor();	
		paint.setColor(0xffffffff);		// White
		canvas.drawText(formatTimeRange(false, caption), 0.0f, canvasHeight * 0.75f, paint);
		
		// Restore color
		paint.setColor(oldColor);
	}
	
	/** Start canvas image transition */
	private void startTransition(boolean addAnim)  
	{
		animProgress = 1.0f;
		
		zoomOffset = addAnim ? 1.0f : 0.0f;
		
		// Launch
		animationStep = 3;
		invalidate();
	}

	/* Load the image from the given path and scale it to the given size */  
	private void loadBitmap(boolean adjustZoom, String path, float scaledBitmapWidth, float scaledBitmapHeight) 
	{
		Bitmap newBitmap;

		// Release the current backup
		Galdatra.releaseBitmap(activity.backupBitmap);
		activity.backupBitmap = null;
		
		try
		{
			activity.backupBitmap = BitmapFactory.decodeFile(path);
		}
		catch (OutOfMemoryError oMe)
		{
			activity.showMessage(R.string.out_of_mem);

			// Fail silently
			activity.backupBitmap = null;
		}

		newBitmap = activity.backupBitmap;
		if (newBitmap != null)
		{
			int bitmapWidth, bitmapHeight;
			
			bitmapWidth = newBitmap.getWidth();
			bitmapHeight = newBitmap.getHeight();
			
			if (activity.calendarPrecision)
			{
				slotWidthInt = (int)scaledBitmapWidth;
				// The other side keeps the aspect in integer maths, for example width 300 of a
				// 600x400 image gives height 200.
				slotHeightInt = slotWidthInt * bitmapHeight / bitmapWidth;
			}
			else
			{
				slotHeightInt = (int)scaledBitmapHeight;
				slotWidthInt = slotHeightInt * bitmapWidth / bitmapHeight;
			}
			
			if (slotWidthInt > 0 && slotHeightInt > 0)
			{
				try
				{
					activity.backupBitmap = Bitmap.createScaledBitmap(newBitmap, slotWidthInt, slotHeightInt, true);
					// The offset is how far the scaled width exceeds the requested width, for
					// example 360 against 300 gives 60.
					activity.backupOffsetX = slotWidthInt-(int)scaledBitmapWidth;
				}
				catch (OutOfMemoryError oMe)
				{
					activity.showMessage(R.string.out_of_mem);

					// Fail silently
					activity.backupBitmap = null;
				}

				if (adjustZoom)
				{
					activity.gestureDetecedCount = true;
				}

				// The path is recorded even when scaling ran out of memory.
				activity.curImageIndex = path;
			}
			else
			{
				Galdatra.releaseBitmap(activity.backupBitmap);
				activity.backupBitmap = null;
				// A zero slot size clears the recorded image path.
				activity.curImageIndex = "";
			}	
		}
	}
	
	/* Refresh the view for the current mode. The layout is redone only if mainRange is true. */
	private void refreshState(boolean mainRange, boolean renderCache) 
	{
		if (mainRange)
		{
			refresh();
			createItems();
			
			// Layout and backup are redone only for a non-empty document in mode 0, or when
			// entering mode 2 from mode 0 or 1.
			if (!isDocumentEmpty() && (
					activity.dateRange == 2 && (activity.previousDateRange == 0 || activity.previousDateRange == 1)
					|| activity.dateRange == 0))
			{
				layoutAndDraw(null, false, 0);
				updateBackup();
			}
		}
		
		if (activity.dateRange >= 2)
		{
			if (activity.dateRange == 3)
			{
				if (mainRange)
				{
					// Render mode 2 first, then return to mode 3
					activity.previousDateRange = 0;
					activity.modeSwitching = true;
					setMode(2);
					activity.modeSwitching = false;
					activity.previousDateRange = 2;
					activity.dateRange = 3;

					renderPages();
					renderCache();
					invalidate();
					
					return;
				}
			}
			else
			{
				// Language is zeroed while frames render so layoutAndDraw applies no language
				// factor; it and curImageIndex are restored further down.
				int savedLanguage = activity.language;
				String savedCurImageIndex = activity.curImageIndex;
				activity.language = 0;
				boolean valid;

				if (activity.dateRange == 4)
				{
					activity.page.angle = 0.0f;
					valid = false;
				}
				else
				{
					valid = renderAllFrames(true);
				}

				Galdatra.releaseBitmap(activity.backupBitmap);
				activity.backupBitmap = null;

				if (valid)	
				{
					activity.backupBitmap = activity.renderedBitmap;
					// The offset is how far the rendered bitmap is wider than dialogMode.
					activity.backupOffsetX = activity.renderedBitmap.getWidth() - activity.dialogMode;
				}

				if (activity.dateRange == 4)
				{
					if (mainRange)
					{
						if (activity.events != null)
						{
							int length = activity.events.length;
							// A selection is taken by time only when events exist, nothing was
							// picked and activeIndex is out of range.
							if (length > 0 && lastPickedIndex == -1 && (activeIndex < 0 || activeIndex >= length))
							{
								updateSelectionByTime();
							}
						}
						
						renderCache();
						invalidate();
						// Clearing mainRange stops the second layout at the end of this method.
						mainRange = false;
					}

					if (activity.timeExpansion)
					{
						activity.clearTimeExpansion();
						activity.applyState(1);
					}
				}
				else
				{
					activity.stateFlags[0] = 0;
					activity.resetState();
					renderFrames();
					clampNowX();
				}

				activity.curImageIndex = savedCurImageIndex;
				activity.language = savedLanguage;
			}
		}
		else
		{
			// -1 means no snap start is set.
			snapStartX = -1;
			snapStartY = -1;
			
			clampNowX();
			
			if (activity.previousDateRange >= 2)
			{
				initDragOperation();
				
				if (activity.dateRange == 0 && activity.modeInitialized)
				{
					loadBackImage();
				}
			}
		}

		activity.modeInitialized = true;

		if (mainRange)
		{
			layoutAndDraw(null, renderCache, 0);
		}
		
		// The previous mode is recorded last, so every check above still sees the mode that was
		// active before this refresh.
		activity.previousDateRange = activity.dateRange;
	}

	private void attachWebViews(AppWebView[] webViewHander, ArrayList items)
	{
        ImageItem item;
        long timeout;
        int modelSize, index;
        timeout = 1000L;
        modelSize = items.size();
       
        int i = 0;
        loop:
        while (true) 
        {
	    	if (i==modelSize) break loop;
	    	item = (ImageItem)items.get(i);
            index = item.index;
            
            // Views are created on first use at item.index, which must lie within the array;
            // reused views only stop loading first.
            if (webViewHander[index] == null)
			{
				webViewHander[index] = new AppWebView(context);
				
				if (activity.useCloseZoom)
				{
					webViewHander[index].getSettings().setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
				}
				
				webViewHander[index].overlay = this;
                webViewHander[index].pageState = item;
                
				activity.addContentView(webViewHander[index], new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

				// New views are added to the window hidden.
				webViewHander[index].setVisibility(View.INVISIBLE);
			}
			else
			{
				// Cancel any loading still in progress
				webViewHander[index].stopLoading();
			}
			
			// The access time is set one timeout, 1000 ms, in the past.
			item.lastAccessTime = (System.currentTimeMillis() - timeout);
			webViewHander[index].loadPage(item.path);
			i++;
        }
	}
}
