package com.galdatra.main;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.view.View;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public final class DocumentView extends View {
	final Galdatra activity;
	Bitmap backBuffer;
	private Canvas backCanvas;
	private Canvas bufferCanvas;
	private boolean adjusting;
	private boolean dirty;
	boolean isFlinging;
	int activeIndex;
	boolean horizontal;
	private boolean batchMode;
	private boolean isScaling;
	private float baseScale;
	float touchX;
	float touchY;
	public float offsetX;
	private boolean isBusy;
	private int activeSlot;
	private Canvas cacheCanvas;
	public float offsetY;
	private int lastPickedIndex;
	private float captionSize;
	private int downSlot;
	private float flingDecelX;
	private float dragOffsetX;
	private float dragOffsetY;
	private float flingDecelY;
	private int animationStep;
	private boolean isDragging2;
	private Path strokePath;
	boolean backPressed;
	int currentFrameIndex;
	
	private boolean drawAgenda(Canvas canvas) {
		if (this.activity.selectedDate == null) {
			this.activity.selectedDate = new Date();
		}
		Paint p = new Paint(1);
		p.setTextAlign(Paint.Align.CENTER);
		p.setStyle(Paint.Style.STROKE);
		Paint pfill = new Paint();
		pfill.setAntiAlias(false);
		p.setTextSize(((float) this.activeSlot) * this.captionSize);
		File[] events = null;
		int countFiles = 0;
		boolean extraItem = false;
		File oneNextDayEventFile;
		// Event files are reread from storage only when backPressed is set. Otherwise countFiles
		// stays 0, events stays null, and the ClipFrames already in activity.events are drawn.
		if (this.backPressed) {
			File[] previousDayEventFiles = GaldatraStorage.listEventFiles(GaldatraStorage.addDays(this.activity.selectedDate, -1), false);
			if (previousDayEventFiles == null || previousDayEventFiles.length <= 0) {
				oneNextDayEventFile = null;
			} else {
				String previousDayLastEventName = GaldatraStorage.stripExtension(previousDayEventFiles[previousDayEventFiles.length - 1].getName());
				int previousDayLastEventEndHour = 0;
				int previousDayLastEventEndMinute = 0;
				int todayFirstEventStartHour = 0;
				int todayFirstEventStartMinute = 0;
				try {
					// Each name is read as fixed-width fields: characters 0-1 and 3-4 give the
					// start hour and minute, 6-7 and 9-10 the end hour and minute.
					todayFirstEventStartHour = Integer.parseInt(previousDayLastEventName.substring(0, 2));
					todayFirstEventStartMinute = Integer.parseInt(previousDayLastEventName.substring(3, 5));
					previousDayLastEventEndHour = Integer.parseInt(previousDayLastEventName.substring(6, 8));
					previousDayLastEventEndMinute = Integer.parseInt(previousDayLastEventName.substring(9, 11));
				} catch (NumberFormatException localNumberFormatException) {
					previousDayLastEventEndHour = 0;
					todayFirstEventStartMinute = 0;
					todayFirstEventStartHour = 0;
				}
				// an event that ends before it starts runs past midnight into the selected day
				if (previousDayLastEventEndMinute + (60 * previousDayLastEventEndHour) < todayFirstEventStartMinute + (60 * todayFirstEventStartHour)) {
					oneNextDayEventFile = previousDayEventFiles[previousDayEventFiles.length - 1];
				} else {
					oneNextDayEventFile = null;
				}
			}
			File[] todayEventFiles = GaldatraStorage.listEventFiles(this.activity.selectedDate, false);
			int todayEventsCount = todayEventFiles != null ? todayEventFiles.length : 0;
			countFiles = todayEventsCount;
			extraItem = oneNextDayEventFile != null;
			// The carried-over event is put at index 0, because the k == 0 && extraItem check
			// further down depends on that position.
			if (extraItem) {
				countFiles = todayEventsCount + 1;
				events = new File[countFiles];
				events[0] = oneNextDayEventFile;
				if (todayEventFiles != null) {
					for (int n = 0; n < todayEventFiles.length; n++) {
						events[n + 1] = todayEventFiles[n];
					}
				}
			} else {
				events = todayEventFiles;
			}
			this.activity.clearEvents();
			if (this.activity.events == null || this.activity.events.length != countFiles) {
				this.activity.events = new ClipFrame[countFiles];
			}
		}
		if (countFiles > 0 && this.activeIndex < 0) {
			this.activeIndex = 0;
		}
		// Either layout gives lines × cols = 24, one cell per hour. minutesPerColumn below is
		// lines × 60 to match.
		int lines;
		int cols;
		if (this.horizontal) {
			lines = 4;
			cols = 6;
		} else {
			lines = 6;
			cols = 4;
		}
		int colWidth = this.activity.dialogMode / cols;
		int drawH = this.activity.cropOffsetY - this.activeSlot;
		float lineH = ((float) drawH) / ((float) lines);
		pfill.setColor(-13421773);
		p.setColor(-1);
		canvas.drawRect(0.0f, 0.0f, (float) this.activity.dialogMode, (float) this.activeSlot, pfill);
		p.setTextAlign(Paint.Align.RIGHT);
		float y = ((float) this.activeSlot) * 0.75f;
		canvas.drawText(new SimpleDateFormat("E " + GaldatraStorage.dateFormats[GaldatraStorage.dateFormatIndex] + " yyyy").format(this.activity.selectedDate), (float) this.activity.dialogMode, y, p);
		if ((!this.backPressed && this.activity.events.length == 0) || (this.backPressed && countFiles == 0)) {
			p.setTextAlign(Paint.Align.LEFT);
			canvas.drawText(this.activity.getAgendaEmptyText(), 0.0f, y, p);
		}
		p.setTextAlign(Paint.Align.CENTER);
		Paint pline = new Paint();
		pline.setAntiAlias(false);
		pline.setStyle(Paint.Style.STROKE);
		// fze is never below 1, so line widths scaled by it never drop under their base value.
		float fze = Math.max(1.0f, ((float) (this.horizontal ? this.activity.frameHeight : this.activity.frameWidth)) / ((float) Math.max(this.activity.frameHeight, this.activity.frameWidth)));
		pfill.setStyle(Paint.Style.FILL);
		int k = 0;
		for (int j = 0; j < cols; j++) {
			for (int i = 0; i < lines; i++) {
				// k runs column by column, so it equals the hour shown in the cell. Hours 0-11 get
				// one shade and 12-23 the other.
				pfill.setColor(k < 12 ? -10066330 : -11184811);
				canvas.drawRect((float) (colWidth * j), (((float) i) * lineH) + ((float) this.activeSlot), (float) ((j + 1) * colWidth), (((float) (i + 1)) * lineH) + ((float) this.activeSlot), pfill);
				k++;
			}
		}
		// czf is a quarter of an hour row, so the three lighter lines mark 15-minute steps.
		float czf = lineH / 4.0f;
		for (int h = 0; h < lines; h++) {
			pline.setColor(-16777216);
			float hby = ((float) this.activeSlot) + (((float) (h + 1)) * lineH);
			canvas.drawLine(0.0f, hby, (float) this.activity.dialogMode, hby, pline);
			pline.setColor(-12303292);
			for (int s = 1; s < 4; s++) {
				float syb = hby - (((float) s) * czf);
				canvas.drawLine(0.0f, syb, (float) this.activity.dialogMode, syb, pline);
			}
		}
		pline.setStrokeWidth(Math.max(1.0f, 0.63f * fze));
		pline.setColor(-16777216);
		float x1;
		float x2;
		float y1 = ((float) this.activeSlot) + (((float) lines) * lineH);
		for (int g = 1; g < cols; g++) {
			x1 = (float) (g * colWidth);
			x2 = x1;
			canvas.drawLine(x1, (float) this.activeSlot, x2, y1, pline);
		}
		p.setTextSize(czf);
		p.setColor(-1);
		k = 0;
		for (int q = 0; q < cols; q++) {
			for (int trt = 0; trt < lines; trt++) {
				canvas.drawText(GaldatraStorage.formatHour(k, 1, GaldatraStorage.use24Hour), (((float) q) + 0.5f) * ((float) colWidth), ((float) this.activeSlot) + ((((float) trt) + 0.58f) * lineH), p);
				k++;
			}
		}
		// -1 means no pick is pending. -2 selects the last event.
		if (this.lastPickedIndex != -1) {
			if (this.lastPickedIndex == -2) {
				this.activeIndex = this.activity.events.length - 1;
			} else {
				this.activeIndex = this.lastPickedIndex;
			}
			this.lastPickedIndex = -1;
		}
		pfill.setStrokeJoin(Paint.Join.ROUND);
		pfill.setStrokeWidth(1.4f * fze);
		ClipFrame clipFp;
		String fname;
		String fnamejpg;
		int ht;
		int wt;
		if (this.backPressed) {
			this.backPressed = false;
			this.activity.lastError = 0;
			k = 0;
			// Loading stops at the first event with no readable image, and the list is cut there.
			// After an out-of-memory error the current event is kept and loading stops.
			while (k < countFiles) {
				Bitmap bmp = loadBitmap(GaldatraStorage.stripExtension(events[k].getPath()) + ".jpg");
				if (bmp == null) {
					countFiles = k;
					break;
				} else if (this.activity.lastError == R.string.error_GET_AGENDA_JPG_OUTOFMEM) {
					countFiles = k + 1;
					break;
				} else {
					// the fifth character from the end of the path tells how the image is placed
					int transp = 0;
					int transpPos = events[k].getPath().length() - 5;
					if (transpPos >= 0) {
						try {
							transp = Integer.parseInt(events[k].getPath().substring(transpPos, transpPos + 1));
						} catch (NumberFormatException localNumberFormatException4) {
							transp = 0;
						}
					}
					fname = GaldatraStorage.stripExtension(events[k].getName());
					fnamejpg = fname + ".jpg";
					this.activity.events[k] = new ClipFrame(this.activity, GaldatraStorage.getParentPath(events[k]), fnamejpg, fname);
					clipFp = this.activity.events[k];
					if (k == 0 && extraItem) {
						clipFp.carryOverStart();
						clipFp.carryOverEnd();
					}
					// Times become minutes since midnight. An end earlier than the start is moved
					// to the next day by adding 1440, so 23:00-01:00 spans 1380-1500.
					int staz = clipFp.startHour * 60 + clipFp.startMinute;
					int stwz = clipFp.endHour * 60 + clipFp.endMinute;
					if (stwz < staz) {
						stwz += 24 * 60;
					}
					int minutesPerColumn;
					if (this.horizontal) {
						minutesPerColumn = 240;
					} else {
						minutesPerColumn = 360;
					}
					float scaleYoffsetr = ((float) drawH) / ((float) minutesPerColumn);
					// An event is placed only in the column where it starts, and its end is
					// measured from that column's start. Horizontal example: 240 minutes per
					// column, a 9:30 start is 570, so column 2, columnStart 480, top offset 90 ×
					// drawH/240.
					int column = staz / minutesPerColumn;
					int columnStart = minutesPerColumn * column;
					int offsetYr = ((int) (((float) (staz - columnStart)) * scaleYoffsetr)) + this.activeSlot;
					int medjfz = ((int) (((float) (stwz - columnStart)) * scaleYoffsetr)) + this.activeSlot;
					int fbkx1 = colWidth * column;
					int fbkx2 = fbkx1 + colWidth;
					if (clipFp.evBounds == null) {
						clipFp.evBounds = new Rect(fbkx1, offsetYr, fbkx2, medjfz);
					} else {
						setRect(clipFp.evBounds, fbkx1, offsetYr, fbkx2, medjfz);
					}
					wt = bmp.getWidth();
					ht = bmp.getHeight();
					if (transp == 0) {
						clipFp.cutImage = Bitmap.createScaledBitmap(bmp, colWidth, (ht * colWidth) / wt, true);
						clipFp.imageDisplayBounds = new Rect(clipFp.evBounds);
						clipFp.imageDisplayBounds.bottom = clipFp.imageDisplayBounds.top + clipFp.cutImage.getHeight();
					} else {
						// For a nonzero placement the image is scaled to a height of 1.5 column
						// widths and then cropped to one column width. It keeps the left part for
						// 1 and the right part otherwise. Example: colWidth 100 gives height 150,
						// so a 400x300 image becomes 200x150 and is cropped to 100 wide.
						int trpp = (colWidth * 3) / 2;
						int wtp = (wt * trpp) / ht;
						clipFp.cutImage = Bitmap.createScaledBitmap(bmp, wtp, trpp, true);
						int minW = Math.min(colWidth, wtp);
						if (minW != wtp) {
							clipFp.cutImage = Bitmap.createBitmap(clipFp.cutImage, transp == 1 ? 0 : wtp - minW, 0, minW, trpp);
						}
						if (transp == 1) {
							clipFp.evBounds.right = clipFp.evBounds.left + clipFp.cutImage.getWidth();
						}
						clipFp.imageDisplayBounds = new Rect(transp == 1 ? clipFp.evBounds.left : clipFp.evBounds.right - minW, clipFp.evBounds.top, clipFp.evBounds.right, clipFp.evBounds.top + clipFp.cutImage.getHeight());
						clipFp.evBounds.left = clipFp.imageDisplayBounds.left;
					}
					if (GaldatraStorage.isEventFile(events[k].getName())) {
						// The alarm icon is a fifth of the column width, at most half the box
						// height minus 2, and never over 64 px. It is not drawn when it works out
						// to 0 or less.
						medjfz = colWidth / 5;
						if (medjfz > (clipFp.evBounds.height() >> 1)) {
							medjfz = (clipFp.evBounds.height() >> 1) - 2;
						}
						if (medjfz > 64) {
							medjfz = 64;
						}
						if (medjfz > 0) {
							// The scaled icon is cached on the activity and rebuilt only when the
							// needed size changes.
							if (this.activity.alarmIcon == null || this.activity.alarmIcon.getWidth() != medjfz) {
								this.activity.alarmIcon = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(this.activity.appResources, R.drawable.icon_alarm), medjfz, medjfz, true);
							}
							if (this.activity.alarmIcon != null) {
								// The icon is painted into the top corner of the event image: left
								// for placement 2, right otherwise.
								new Canvas(clipFp.cutImage).drawBitmap(this.activity.alarmIcon, (float) (transp == 2 ? 1 : (colWidth - medjfz) - 1), 1.0f, null);
							}
						}
					}
					if (k == this.activeIndex) {
						drawCaption(clipFp.title, canvas, p);
					}
					k++;
				}
			}
			// The array is shortened to the number of events actually loaded, so later indexing
			// stays in range.
			if (countFiles < this.activity.events.length) {
				ClipFrame[] eventss = new ClipFrame[countFiles];
				for (k = 0; k < countFiles; k++) {
					eventss[k] = this.activity.events[k];
				}
				this.activity.events = eventss;
			}
			if (this.activity.lastError != 0) {
				this.activity.showErrorDialog(this.activity.lastError);
			}
		}
		// The active event is drawn last so that it lies on top of any overlapping events.
		k = this.activity.events.length;
		if (k > 0) {
			if (this.activeIndex < 0 || this.activeIndex >= k) {
				updateSelectionByTime();
			}
			for (int n = 0; n < k; n++) {
				if (n != this.activeIndex) {
					drawRow(canvas, this.activity.events[n], pfill, colWidth, false);
				}
			}
			drawRow(canvas, this.activity.events[this.activeIndex], pfill, colWidth, true);
			canvas.clipRect(0.0f, 0.0f, (float) this.activity.dialogMode, (float) this.activity.cropOffsetY, Region.Op.REPLACE);
			drawCaption(this.activity.events[this.activeIndex].title, canvas, p);
		}
		// The AM and PM tags sit at 1/4 and 3/4 of the width. In both layouts that is the middle
		// of the hours 0-11 half and the hours 12-23 half.
		if (!GaldatraStorage.use24Hour) {
			Paint ptext2 = new Paint(1);
			ptext2.setTextAlign(Paint.Align.CENTER);
			ptext2.setTextSize(0.5f * czf);
			ptext2.setColor(-1);
			pline.setColor(-1);
			pline.setStrokeWidth(fze);
			x1 = (float) (this.activity.dialogMode / 4);
			y1 = (float) this.activeSlot;
			float deltatxt = ptext2.getTextSize() * 1.1f;
			float px1 = x1 - deltatxt;
			float py1 = y1 - 1.0f;
			float px2 = x1 + deltatxt;
			float py2 = y1 + deltatxt;
			pfill.setAntiAlias(false);
			pfill.setColor(-12303292);
			pfill.setStyle(Paint.Style.FILL);
			canvas.drawRect(px1, py1, px2, py2, pfill);
			canvas.drawLine(px2, py1, px2, py2, pline);
			canvas.drawLine(px2, py2, px1, py2, pline);
			canvas.drawLine(px1, py2, px1, py1, pline);
			ptext2.setTextAlign(Paint.Align.CENTER);
			canvas.drawText("AM", x1, y1 + (0.8f * deltatxt), ptext2);
			x1 = (float) ((this.activity.dialogMode * 3) / 4);
			px1 = x1 - deltatxt;
			px2 = x1 + deltatxt;
			canvas.drawRect(px1, py1, px2, py2, pfill);
			canvas.drawLine(px2, py1, px2, py2, pline);
			canvas.drawLine(px2, py2, px1, py2, pline);
			canvas.drawLine(px1, py2, px1, py1, pline);
			canvas.drawText("PM", x1, y1 + (0.8f * deltatxt), ptext2);
		}
		return true;
	}
	
	/**
	 * A single group with fewer than two points counts as empty, so a lone tap adds nothing.
	 */
	private boolean hasNoContent() {
		return this.activity.currentStroke == null || this.activity.currentStroke.groups == null || this.activity.currentStroke.groups.size() == 0 || (this.activity.currentStroke.groups.size() == 1 && ((TextBlockGroup) this.activity.currentStroke.groups.get(0)).points.size() < 2);
	}
	
	final void commitResize() {
		if (hasNoContent()) {
			createItems();
			return;
		}
		float ff = this.activity.currentFrame.scrollPos;
		float zqx = ((float) this.activity.cropOffsetY) / ((float) this.activity.dialogMode);
		float zqy = ((float) this.activity.dialogMode) / ((float) this.activity.cropOffsetY);
		// selectedFrameIndex -1 means a new frame is created as a child of the current one.
		// Otherwise the selected frame's strokes are replaced by the current stroke.
		boolean currentlyCreate = this.activity.selectedFrameIndex == -1;
		ElementStyle firstframe;
		if (currentlyCreate) {
			firstframe = this.activity.currentFrame;
			int szf = this.currentFrameIndex;
			this.currentFrameIndex = this.activity.frames.size();
			this.activity.frames.add(this.activity.currentFrame = new ElementStyle());
			this.activity.currentFrame.startOffset = 0.0f;
			this.activity.currentFrame.parentIndex = szf;
			this.activity.currentFrame.background = firstframe.background;
			this.activity.currentFrame.gridStyle = firstframe.gridStyle;
		} else {
			this.currentFrameIndex = this.activity.selectedFrameIndex;
			this.activity.currentFrame = (ElementStyle) this.activity.frames.get(this.currentFrameIndex);
			firstframe = (ElementStyle) this.activity.frames.get(this.activity.currentFrame.parentIndex);
			this.activity.currentFrame.strokes.clear();
		}
		float mk1 = 1.0f - zqy;
		float hfet = this.activity.horizontalMode ? this.activity.horizontalScale : this.activity.verticalScale;
		int qsize = this.activity.currentStroke.groups.size();
		// Only horizontal, non-reversed input shifts x, by 1 - dialogMode/cropOffsetY.
		boolean rim = this.activity.horizontalMode && !this.activity.reversed;
		for (int i = 0; i < qsize; i++) {
			ArrayList<FloatPoint> list = ((TextBlockGroup) this.activity.currentStroke.groups.get(i)).points;
			int w2 = list.size();
			for (int j = 0; j < w2; j++) {
				FloatPoint fp = (FloatPoint) list.get(j);
				fp.x *= hfet;
				if (rim) {
					fp.x += mk1;
				}
				fp.y *= hfet;
			}
		}
		if (currentlyCreate) {
			this.activity.currentFrame.bounds = new RectF(firstframe.bounds);
			RectF uf = this.activity.currentFrame.bounds;
			if (this.activity.horizontalMode) {
				this.activity.currentFrame.aspectRatio = zqx;
				// The parent's scroll position is converted from screen units to frame units
				// before it moves the new frame's edge.
				uf.top += firstframe.scrollPos / (((float) this.activity.dialogMode) / firstframe.bounds.width());
			} else {
				this.activity.currentFrame.aspectRatio = zqy;
				float jimf = firstframe.scrollPos / (((float) this.activity.cropOffsetY) / firstframe.bounds.height());
				if (this.activity.reversed) {
					uf.left += jimf;
				} else {
					uf.right -= jimf;
				}
			}
			this.activity.currentFrame.scrollPos = ff;
		}
		Stroke strokeUf2 = this.activity.currentStroke;
		// Points were already scaled above, so extent and scale reset to 1 to avoid scaling them
		// again.
		this.activity.currentStroke.extent = 1.0f;
		strokeUf2.scale = 1.0f;
		this.activity.currentFrame.strokes.add(this.activity.currentStroke);
		cancelPending();
	}
	
	private void switchFrame() {
		if (this.activity.selectedFrameIndex != -1) {
			createItems();
			this.currentFrameIndex = this.activity.selectedFrameIndex;
			this.activity.currentFrame = (ElementStyle) this.activity.frames.get(this.currentFrameIndex);
			this.activity.mode = 2;
			renderPages();
			refreshState(true, true);
		} else if (hasNoContent()) {
			createItems();
		} else {
			Stroke strokeBfp = null;
			int cntrfff = this.activity.currentFrame.strokes.size();
			// cursorPos counts the strokes before the cursor, so the stroke just before it is at
			// cursorPos - 1. It is accepted only when it is in 1..size.
			if (cntrfff > 0 && this.activity.currentFrame.cursorPos <= cntrfff && this.activity.currentFrame.cursorPos > 0) {
				strokeBfp = (Stroke) this.activity.currentFrame.strokes.get(this.activity.currentFrame.cursorPos - 1);
			}
			boolean dfm3 = strokeBfp != null;
			if (this.activity.pendingMove) {
				// pendingMove stays set only when a stroke before the cursor exists. The branches
				// below read strokeBfp whenever pendingMove is true.
				this.activity.pendingMove = dfm3;
			} else if (dfm3 && strokeBfp.extent > 1.0E-4f) {
				this.activity.currentStroke.scale = strokeBfp.scale;
				this.activity.currentStroke.baseline = strokeBfp.baseline;
				this.activity.currentStroke.spacing = strokeBfp.spacing;
			}
			int qsize = this.activity.currentStroke.groups.size();
			ArrayList listz;
			float fxvt;
			float sf;
			int t;
			// Points are made relative to the stroke's minimum on the writing axis and to the
			// panel base on the other axis, then multiplied by the mode's scale.
			if (this.activity.horizontalMode) {
				float scacv = this.activity.inputTwoPanels ? this.activity.horizontalBase + (((float) this.activity.panelIndex) * this.activity.horizontalUnit) : 0.0f;
				float kvp = this.activity.currentStroke.minX;
				if (this.activity.pendingMove) {
					kvp -= strokeBfp.extent * this.activity.horizontalUnit;
				}
				for (int r = 0; r < qsize; r++) {
					ArrayList<FloatPoint> ar = ((TextBlockGroup) this.activity.currentStroke.groups.get(r)).points;
					int ap = ar.size();
					for (int i = 0; i < ap; i++) {
						fxvt = (((FloatPoint) ar.get(i)).x - kvp) * this.activity.horizontalScale;
						sf = (((FloatPoint) ar.get(i)).y - scacv) * this.activity.horizontalScale;
						((FloatPoint) ar.get(i)).x = fxvt;
						((FloatPoint) ar.get(i)).y = sf;
					}
				}
				this.activity.currentStroke.extent = (this.activity.currentStroke.maxX - this.activity.currentStroke.minX) * this.activity.horizontalScale;
			} else {
				float szp = this.activity.inputTwoPanels ? this.activity.verticalBase + (((float) this.activity.panelIndex) * this.activity.verticalUnit) : 0.0f;
				float dfmk = this.activity.currentStroke.minY;
				if (this.activity.pendingMove) {
					dfmk -= strokeBfp.extent * this.activity.verticalUnit;
				}
				for (int tt4 = 0; tt4 < qsize; tt4++) {
					ArrayList<FloatPoint> constv = ((TextBlockGroup) this.activity.currentStroke.groups.get(tt4)).points;
					int listSize = constv.size();
					for (int e = 0; e < listSize; e++) {
						fxvt = (((FloatPoint) constv.get(e)).x - szp) * this.activity.verticalScale;
						sf = (((FloatPoint) constv.get(e)).y - dfmk) * this.activity.verticalScale;
						((FloatPoint) constv.get(e)).x = fxvt;
						((FloatPoint) constv.get(e)).y = sf;
					}
				}
				this.activity.currentStroke.extent = (this.activity.currentStroke.maxY - this.activity.currentStroke.minY) * this.activity.verticalScale;
			}
			// Layout restarts from the stroke before the cursor, clamped to 0 when the cursor is
			// at the start.
			int scpf2 = this.activity.currentFrame.cursorPos - 1;
			if (scpf2 < 0) {
				scpf2 = 0;
			}
			// In a pending move, the new groups are appended to the previous stroke and its extent
			// grows, so no new stroke is inserted.
			if (this.activity.pendingMove) {
				listz = strokeBfp.groups;
				for (t = 0; t < qsize; t++) {
					listz.add((TextBlockGroup) this.activity.currentStroke.groups.get(t));
				}
				strokeBfp.extent += this.activity.currentStroke.extent;
				this.activity.pendingGroup = new TextBlockGroup(null, this.activity.currentColor);
				this.activity.pendingSelection = null;
			} else {
				// A zero extent is raised to 1.0E-4 so that the stroke still goes into the list.
				// The extent > 1.0E-4 test above then does not take this stroke's scale, baseline
				// or spacing as a model.
				if (this.activity.currentStroke.extent == 0.0f) {
					this.activity.currentStroke.extent = 1.0E-4f;
				}
				this.activity.currentFrame.strokes.add(this.activity.currentFrame.cursorPos, this.activity.currentStroke);
				ElementStyle tivb = this.activity.currentFrame;
				tivb.cursorPos++;
			}
			this.activity.modified = true;
			// batchMode is true only while this one layout pass runs.
			this.batchMode = true;
			layoutAndDraw(null, false, scpf2);
			this.batchMode = false;
			clampScroll();
			renderCache();
			this.baseScale = this.activity.currentFrame.scrollPos;
			this.backCanvas = this.cacheCanvas;
			drawItems(false);
			createItems();
			resetBuffer();
			invalidate();
		}
	}
	
	final boolean isDocumentEmpty() {
		// Empty means a single frame, no strokes and no background image name.
		return this.activity.currentFrame.strokes.size() == 0 && this.activity.docJpgFileName.length() == 0 && this.activity.frames.size() == 1;
	}
	
	final void savePreferences() {
		if (this.activity.saveEnabled) {
			SharedPreferences.Editor ped = this.activity.getSharedPreferences("fngpaintprefs", 0).edit();
			// Unmodified or empty documents are not saved. Only the per-frame cursor positions are
			// stored, as a comma-terminated list like "3,0,5,", and the base files are removed.
			if (!this.activity.modified || isDocumentEmpty()) {
				if (!isDocumentEmpty()) {
					int nf = this.activity.frames.size();
					if (nf > 0) {
						String allposes = "";
						for (int o = 0; o < nf; o++) {
							allposes = allposes + ((ElementStyle) this.activity.frames.get(o)).cursorPos + ",";
						}
						ped.putString("cursorPosList", allposes);
					}
				}
				ped.putInt("mCurFrameIndex", this.currentFrameIndex);
				GaldatraStorage.deleteRecursive(this.activity.baseFileName);
			} else {
				String orfn = this.activity.currentFileName;
				// If the save fails, the method returns before commit, so none of the preferences
				// below are written.
				if (!saveFile(this.activity.baseFileName + ".hwo")) {
					return;
				}
				this.activity.modified = true;
				// currentFileName keeps the value it had before saving to the base file.
				this.activity.currentFileName = orfn;
			}
			ped.putFloat("def_CharHeightRatio", GaldatraStorage.defCharHeightRatio);
			ped.putFloat("def_lineHeightRatio", GaldatraStorage.defLineHeightRatio);
			ped.putBoolean("dirleft2right", GaldatraStorage.showGrid);
			ped.putBoolean("dirhoriz", GaldatraStorage.showIcons);
			ped.putFloat("def_frameStroke", GaldatraStorage.defFrameStroke);
			ped.putInt("def_frameTextColor", GaldatraStorage.defFrameTextColor);
			ped.putInt("def_alignment", GaldatraStorage.defAlignment);
			ped.putInt("def_outputSize", GaldatraStorage.viewMode);
			ped.putBoolean("def_mMinOutputSizeScreen", GaldatraStorage.showLabels);
			ped.putFloat("def_marginSizeRatio", GaldatraStorage.defMarginSizeRatio);
			ped.putInt("def_docBackgroundColor", GaldatraStorage.defDocBackgroundColor);
			ped.putString("curframefilename", this.activity.currentFileName);
			ped.putInt("mMode", this.activity.mode);
			ped.putInt("mCurColor", this.activity.currentColor);
			ped.putInt("textinputcolor", this.activity.textInputColor);
			ped.putInt("mGridColor", this.activity.gridColor);
			ped.putInt("mCurCursorColor", this.activity.cursorColor);
			ped.putString("mDocJpgFileName", this.activity.docJpgFileName);
			ped.putFloat("mCurTextInputStrokeWidthRatio", this.activity.textInputStrokeRatio);
			ped.putBoolean("modified", this.activity.modified);
			ped.putInt("mSelectedTextColor", this.activity.selectedTextColor);
			ped.putFloat("mCurCursorWidthRatio", this.activity.cursorWidthRatio);
			ped.putBoolean("agendaHorizontal", this.activity.agendaHorizontal);
			ped.putBoolean("agendaLeft2Right", this.activity.agendaLeftToRight);
			ped.putBoolean("timeFormat23", GaldatraStorage.use24Hour);
			ped.putInt("dateFormat", GaldatraStorage.dateFormatIndex);
			ped.putBoolean("lengthFormatMetric", GaldatraStorage.useMetric);
			ped.putBoolean("mInput2Panels", this.activity.inputTwoPanels);
			ped.putInt("mInputPanelsFormat", this.activity.inputPanelsFormat);
			ped.putInt("mToolBarSizeRatio", GaldatraStorage.toolBarSizeRatio);
			ped.putBoolean("sourceGPSsat", GaldatraStorage.networkProviderEnabled);
			ped.putBoolean("sourceGPSnet", GaldatraStorage.gpsProviderEnabled);
			ped.putLong("dtAgendaMsec", this.activity.selectedDate.getTime());
			ped.putLong("lastSaveMsec", new Date().getTime());
			ped.putString("defaultEmailSubject", GaldatraStorage.defaultEmailSubject);
			ped.putFloat("desktopOffsetX", this.activity.zoomX);
			ped.putFloat("desktopOffsetY", this.activity.zoomY);
			ped.putFloat("desktopIconSizeRatio", GaldatraStorage.zoomScale);
			ped.putBoolean("nonotifbar", GaldatraStorage.noNotificationBar);
			ped.putInt("landscapeid", this.horizontal ? 1 : 0);
			ped.putBoolean("locked", this.activity.locked);
			ped.putBoolean("eulaAccepted", this.activity.eulaAccepted);
			ped.putBoolean("clearhelp2-2", false);
			ped.commit();
		}
	}
	
	/**
	 * Returns the first event whose [scrollStart, scrollEnd) holds the current scroll position. It
	 * falls back to the last event when none matches, and returns -1 when there are no events.
	 */
	private int findAgendaIndex() {
		if (this.activity.events != null) {
			int ls = this.activity.events.length;
			if (ls != 0) {
				int crrnt = 0;
				boolean flag_obl;
				while (crrnt < ls) {
					boolean flag_cxdo;
					if (this.activity.currentFrame.scrollPos >= this.activity.events[crrnt].scrollStart) {
						flag_cxdo = true;
					} else {
						flag_cxdo = false;
					}
					if (flag_cxdo & (this.activity.currentFrame.scrollPos < this.activity.events[crrnt].scrollEnd)) {
						flag_obl = true;
					} else {
						flag_obl = false;
					}
					if (flag_obl) {
						break;
					}
					crrnt++;
				}
				return crrnt >= ls ? ls - 1 : crrnt;
			}
		}
		return -1;
	}
}
