/*
 * Draws and drives a multi-step date and time picker shown by DateTimePickerActivity: a five-week
 * calendar (mode 0), start-time and duration grids (modes 1 and 2), a repeat choice (mode 3) and
 * an alarm lead-time page with a slider (mode 4). Touches arrive in onTouchEvent and handleTap,
 * which request page changes by setting pendingAction; onDraw paints the current page, then runs
 * the setup for the requested page, switches mode and redraws. Busy periods come from event files
 * listed by GaldatraStorage and are kept in slotBusy as 288 five-minute slots, plus rectangles
 * stored on the activity. onSizeChanged must run before any draw or touch, because it computes all
 * layout and loads the icons. returnResult packs the chosen date, duration, repeat type and alarm
 * into an Intent and finishes the activity.
 */
package com.galdatra.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Keeps all picker state in fields; the activity owns the range rectangle and color lists, the
 * today Date, dragVibrated and the static draggingThumb flag, which this view fills and reads.
 */
final class DateTimePickerView extends View {

     /**
      * Owning activity: receives the result in returnResult and holds rangeRects, rangeColors,
      * today and dragVibrated for this view.
      */
     final DateTimePickerActivity activity;
     /**
      * Paints are created once in the constructor; their text sizes are set in onSizeChanged.
      */
     private Paint linePaint;
     private Paint highlightLinePaint;
     private Paint dayTextPaint;
     private Paint countPaint;
     private Resources resources;
     private Paint bgPaint;
     private Paint fillPaint;
     /**
      * View size from onSizeChanged; both stay 0 until the first layout.
      */
     private int width;
     private int height;
     private int centerX;
     private Paint greenPaint;
     private Paint redPaint;
     private Paint dimPaint;
     private Paint headerPaint;
     private Paint summaryPaint;
     private Paint hourPaint;
     private Paint weekdayPaint;
     private Paint rangePaint;
     /**
      * Caller's purpose code, sent back in the result. Value 1 returns as soon as a date is
      * tapped; value 2 means the entry at entryName is being edited, so it is parsed at
      * construction and skipped when busy slots are loaded.
      */
     private int destination;
     /**
      * Date the calendar first opens on; it is placed in the second week row at its weekday
      * column.
      */
     private Date baseDate;
    /**
     * Page requested by a touch, or -1 for none. onDraw performs the setup for it after painting
     * the current frame, then copies it into mode and redraws, so state that onDraw prepares
     * (selectedDate from the tapped cell) is ready before the new page appears.
     */
    private int pendingAction;
    /**
     * headerHeight is the top tenth of the view, gridTop the top of the calendar cells,
     * hourRowHeight one of the seven equal rows under the header in the time grids; all set in
     * onSizeChanged.
     */
    private float headerHeight;
    private float gridTop;
    private float hourRowHeight;
    /**
     * hourCellWidth is a sixth of the width (time grids), cellWidth a seventh (calendar),
     * cellHeight an eighth of the space below the header (repeat and alarm pages).
     */
    private float hourCellWidth;
    private float cellWidth;
    private float cellHeight;
    private float weekRowHeight;
    private float weekdayY;
    private float cellCenterX;
    private float dayTextY;
    private float headerTextY;
    private int firstWeekday; // 0=Sun,...,6=Sat
    /**
     * Index 0..34 of the highlighted calendar cell, counted row by row from gridStartDate. onDraw
     * copies that cell's year, month and day into selectedDate on every frame, so after scrolling
     * the selection stays at the same screen position and takes the date now shown there.
     */
    private int selectedIndex;
    /**
     * Date in the top-left calendar cell. The constructor puts it on weekday 0 and the shifts move
     * it only by 7 or 35 days, so a cell's index modulo 7 matches its drawn column, which
     * handleTap relies on when turning a touch position into selectedIndex.
     */
    private Date gridStartDate;

    /**
     * Icons scaled in onSizeChanged; the header icon width also bounds the left hit area used for
     * going back a page.
     */
    private Bitmap dateIcon;
    private Bitmap durationIcon;
    private Bitmap timeIcon;
    private Bitmap nextIcon;
    private Bitmap checkIcon;

    private Bitmap backIcon;
    /** Label of the selected date */
    private String selectedDateLabel;
    /** 0 calendar, 1 start time, 2 duration, 3 repeat, 4 alarm */
    private int mode;
    /**
     * Result date: year, month and day come from the selected calendar cell, hours and minutes are
     * written when the start time is confirmed; otherwise it keeps the time of day from
     * construction.
     */
    private Date selectedDate;
    /**
     * Chosen start time; startHour -1 means none chosen. Filled from the edited entry's file name
     * when editing.
     */
    private int startHour, startMinute;
    /**
     * Chosen duration as hours and minutes; returnResult sends it as total minutes.
     */
    private int durationHours, durationMinutes;
    /**
     * Path of the entry being edited, or null. The file on disk is this path plus ".hwo", which is
     * how the edited entry is recognised among listed event files.
     */
    private String entryName;
    /**
     * Five texts of the repeat options, rebuilt from selectedDate each time the duration grid is
     * entered from the start-time grid.
     */
    private String[] repeatLabels;
    private String[] weekdayNames;
    private String everyText;
    /**
     * Last tapped cell of the duration and start grids: 0..23 for an hour cell, 24..35 for a
     * minute cell, -1 for none; that cell is drawn as chosen.
     */
    private int durationFocus, startFocus;
    /**
     * 288 flags, one per five minutes. After loadEntriesForDay the index is clock time of the
     * selected day; after loadBusySlots it is time elapsed since the chosen start, so the duration
     * grid reads it directly as durationHours * 12 + minute step.
     */
    private boolean[] slotBusy;
    /**
     * True for an hour whose twelve slots are all busy, derived from slotBusy by updateHourFilled.
     */
    private boolean[] hourFilled;
    /**
     * Event counts of the 35 calendar cells, reloaded only when gridStartDate changes.
     */
    private int[] dayCounts;
    /**
     * Year, month and day of gridStartDate when dayCounts was last filled; -1 forces the first
     * load.
     */
    private int cachedYear, cachedMonth, cachedDay;
    private String[] alarmLabels;
    private Bitmap nextDownIcon;
    private Bitmap prevUpIcon;
    private float iconTop;
    private Bitmap repeatIcon;
    /**
     * Selected repeat option 0..4, returned to the caller and used to index maxMinutes when
     * limiting the alarm amount.
     */
    private int repeatType;
    /**
     * Icon edge for the repeat and alarm pages: five sixths of an eighth-row, at most 64 px;
     * handleTap uses it for the row-5 icon hit areas.
     */
    private int iconSize;
    private int iconHalf;
    private Bitmap radioCheckedIcon;
    private Bitmap radioUncheckedIcon;
    /**
     * Alarm lead time in minutes, -1 for no alarm. Read from the edited entry, turned into a unit
     * row and amount when the alarm page opens, and rebuilt from them when that page returns.
     */
    private int alarmMinutes;
    private Paint listPaint;
    /**
     * Selected row of the alarm page: 0..5 a time unit, 6 the no-alarm row.
     */
    private int alarmRow;
    /**
     * Left edge of the alarm slider column at 80% of the width; touches left of it pick a unit
     * row.
     */
    private float arrowX;
    /**
     * Amount per alarm unit; only the entry at alarmRow is shown and returned.
     */
    private int[] alarmAmounts;
    /**
     * Slider thumb, one row tall, moving between row 1 (largest amount) and row 4 (zero) of the
     * alarm page.
     */
    private RectF thumbRect;
    private Path upArrowPath;
    private Path downArrowPath;
    /**
     * Y of the previous touch point: in the calendar the reference for week scrolling and tap
     * detection, on the alarm page the base for moving the thumb by the finger's change in Y.
     */
    private float lastTouchY;
    /**
     * Whether the last onDraw of a time grid drew the bottom-row action icons.
     */
    private boolean showActionIcons;
    private Paint subHeaderPaint;
    /**
     * Set on a calendar ACTION_DOWN and cleared once the touch scrolls the grid, so a scroll does
     * not also select a cell on release.
     */
    private boolean tapPending;
    private Rect tmpBounds = new Rect();
    private Rect tmpRect = new Rect();
    /**
     * Shared rectangle handed out by setCellRect; each call overwrites it.
     */
    private RectF cellRect = new RectF();

    /**
     * Builds the localized weekday names, positions the calendar around baseDate, creates the
     * paints and, when editing, reads start, duration and alarm from the entry's file name. Layout
     * and icons are not ready until onSizeChanged.
     */
    DateTimePickerView(DateTimePickerActivity activity, Context context, Date baseDate, int destination, String entryPath) {
        super(context);
        this.activity = activity;
        this.destination = destination;
        resources = getResources();
        weekdayNames = new String[7];
        Date date = new Date();
        Calendar calendar = Calendar.getInstance();
        // Walks seven consecutive days from today, so each weekday index 0..6 gets its short name
        // once, with dots removed.
        for (int i = 0; i < 7; i++) {
            date.setTime( calendar.getTimeInMillis());
            // Calendar.SUNDAY (1) maps to 0 and Calendar.SATURDAY (7) to 6, the numbering
            // firstWeekday and the calendar columns share.
            int weekday= (calendar.get( Calendar.DAY_OF_WEEK) + 6) %7;
            weekdayNames[weekday] =  new SimpleDateFormat("E").format(date).replace(".", "");
            calendar.add( Calendar.DATE, 1);
        }
        this.baseDate = baseDate;
        calendar.setTimeInMillis(this.baseDate.getTime());
        firstWeekday = (calendar.get( Calendar.DAY_OF_WEEK) + 6) %7;
        // Example: a Wednesday base date gives firstWeekday 3 and selectedIndex 10, so the grid
        // starts ten days earlier, on the Sunday of the week before, and the base date appears in
        // row 1, column 3.
        selectedIndex=firstWeekday+ 7;
        gridStartDate= GaldatraStorage.addDays( this.baseDate, - selectedIndex);
        selectedDateLabel = formatDate( this.baseDate);
        linePaint = new Paint();
        linePaint.setStyle( Paint.Style.STROKE);
        linePaint.setColor( Color.BLACK);
        linePaint.setStrokeWidth(1.0f);
        highlightLinePaint= new Paint( Paint.ANTI_ALIAS_FLAG);
        highlightLinePaint.setStyle( Paint.Style.STROKE);
        highlightLinePaint.setColor( 0xffddddDD);
        highlightLinePaint.setStrokeWidth(2.0f);
        dayTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dayTextPaint.setStyle( Paint.Style.FILL);
        dayTextPaint.setTextAlign( Paint.Align.CENTER);
        countPaint = new Paint( Paint.ANTI_ALIAS_FLAG);
        countPaint.setColor( 0xffbbbbbb);
        countPaint.setTextAlign( Paint.Align.CENTER);
        countPaint.setFakeBoldText( true);
        fillPaint = new Paint( Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor( Color.BLACK);
        weekdayPaint = new Paint( Paint.ANTI_ALIAS_FLAG);
        weekdayPaint.setColor( Color.WHITE);
        weekdayPaint.setTextAlign( Paint.Align.CENTER);
        headerPaint = new Paint( Paint.ANTI_ALIAS_FLAG);
        headerPaint.setColor( Color.WHITE);
        headerPaint.setTextAlign( Paint.Align.CENTER);
        summaryPaint= new Paint( Paint.ANTI_ALIAS_FLAG);
        summaryPaint.setTextAlign( Paint.Align.LEFT);
        summaryPaint.setColor( Color.WHITE);
        hourPaint= new Paint( Paint.ANTI_ALIAS_FLAG);
        hourPaint.setTextAlign( Paint.Align.CENTER);
        hourPaint.setColor( 0xffcccccc);
        bgPaint= new Paint( Paint.ANTI_ALIAS_FLAG);
        bgPaint.setStyle(Paint.Style.FILL);
        bgPaint.setStrokeJoin(Paint.Join.ROUND);
        bgPaint.setStrokeWidth(5.0f);
        redPaint=new Paint( Paint.ANTI_ALIAS_FLAG);
        redPaint.setColor( 0xffff0000);
        greenPaint=new Paint( Paint.ANTI_ALIAS_FLAG);
        greenPaint.setColor( 0xff00aa00);
        dimPaint=new Paint( Paint.ANTI_ALIAS_FLAG);
        dimPaint.setColor( 0xff555555);
        rangePaint=new Paint( Paint.ANTI_ALIAS_FLAG);
        rangePaint.setStyle( Paint.Style.FILL);
        // No page change pending; no start hour, focus or alarm chosen yet.
        pendingAction = -1;
        startHour = durationFocus = startFocus = -1;
        alarmRow = durationMinutes = durationHours = startMinute = 0;
        alarmMinutes = -1;
        entryName = entryPath;
        // Only for an edited agenda entry. The file name is read by position: hours at 0-1,
        // minutes at 3-4, end hour at 6-7, end minute at 9-10, and if character 11 is '-' the
        // alarm minutes from 12 up to two characters before the end.
        if ( this.destination == 2 && entryName != null && GaldatraStorage.isAgendaPath( entryName)) {
            String entry = GaldatraStorage.fileName( entryName);
            if ( entry.length() > 12)
                try {
                    startHour = Integer.parseInt( entry.substring(0, 2));
                    startMinute = Integer.parseInt( entry.substring(3, 5));
                    int stopHour = Integer.parseInt( entry.substring(6, 8));
                    int stopMinute = Integer.parseInt( entry.substring(9, 11));
                    int start = startHour * 60 + startMinute;
                    int stop = stopHour * 60 + stopMinute;
                    // An end before the start means the entry runs past midnight. Example: 22:30
                    // to 01:00 gives start 1350 and stop 60, raised to 1500, so the duration is
                    // 150 minutes, that is 2 h 30.
                    if (stop < start)
                        stop+= 24 * 60;
                    stop-= start;
                    durationHours = stop / 60;
                    durationMinutes = stop - durationHours * 60;
// Alarm minutes
                    if ( entry.charAt( 11) == '-')
                        alarmMinutes = Integer.parseInt( entry.substring(12, entry.length() - 2));
                } catch ( NumberFormatException nfe) {
                    // Any unreadable number, including the alarm part, puts start and duration
                    // back to unset.
                    startHour = -1;
                    startMinute = durationHours = durationMinutes = 0;
                }
        }
        mode  = 0;
        everyText=" " + activity.getText( R.string.every) + " ";
        repeatLabels = new String[ 5];
        // One label per alarm unit, read from the activity's string resources.
        alarmLabels = new String[ DateTimePickerActivity.unitNameIds.length];
        for (int unit = 0; unit < alarmLabels.length; unit++)
            alarmLabels[unit] = (String) activity.getText( DateTimePickerActivity.unitNameIds[unit]);
        // 35 cells for the five-week calendar, 24 hour flags and 288 five-minute slots per day.
        dayCounts = new int[35];
        cachedDay = cachedMonth = cachedYear = -1;
        hourFilled= new boolean[24];
        slotBusy = new boolean[ 24 * 12];
        alarmAmounts = new int[ DateTimePickerActivity.unitNameIds.length];
        for (int unit = 0; unit < DateTimePickerActivity.unitNameIds.length; unit++)
            alarmAmounts[unit] = 0;
        repeatType = 0;
        selectedDate = new Date();
        listPaint= new Paint( Paint.ANTI_ALIAS_FLAG);
        subHeaderPaint= new Paint( Paint.ANTI_ALIAS_FLAG);
    }

    /**
     * Decodes the drawable and returns a square copy scaled with filtering to dimension pixels per
     * side; it decodes again on every call.
     */
    private Bitmap loadScaledIcon(int resourceId, int dimension) {
        Bitmap bitmap = BitmapFactory.decodeResource(resources, resourceId);
        return Bitmap.createScaledBitmap(bitmap, dimension, dimension, true);
    }

    /**
     * Overwrites and returns the shared cellRect, so drawing the grid needs no new RectF per cell;
     * callers must use it before the next call.
     */
    private RectF setCellRect(float x1, float y1, float x2, float y2) {
        cellRect.left = x1;
        cellRect.top = y1;
        cellRect.right = x2;
        cellRect.bottom = y2;
        return cellRect;
    }

    /**
     * Date text in the user's chosen pattern from GaldatraStorage.dateFormats, followed by the
     * year.
     */
    private static String formatDate( Date date) {
        return new SimpleDateFormat( GaldatraStorage.dateFormats[ GaldatraStorage.dateFormatIndex] + " yyyy").format( date);
    }
    /**
     * Sends the picker result to the calling activity and closes it. Duration goes as total
     * minutes (1 h 45 gives 105); alarmminutes is -1 when no alarm was chosen.
     */
    private void returnResult() {
        Intent data = new Intent();
        data.putExtra("seldatemsec", selectedDate.getTime());
        data.putExtra("nummindur", durationHours * 60 + durationMinutes);
        data.putExtra("repeattype", repeatType);
        data.putExtra("destination", destination);
        data.putExtra("alarmminutes", alarmMinutes);
        activity.setResult(Activity.RESULT_OK, data);
        activity.finish();
    }
    /**
     * Acts on a tap in the calendar, time grids and repeat page; the alarm page is handled in
     * onTouchEvent. Page changes are only requested through pendingAction and take effect in
     * onDraw.
     */
    private void handleTap(float xPos, float yPos) {
        if (mode == 0) {
            float relativeY = yPos - gridTop;
            int gridRow = (int) (relativeY / weekRowHeight);
            // The band above gridTop holds the previous and next icons at its left and right
            // edges; they move the grid by the whole 35 days shown. A tap between them does
            // nothing.
            if (relativeY <= 0) {
                float iconWidth = prevUpIcon.getWidth();
                if (xPos <= iconWidth)
                    shiftGrid(-35);
                else if (xPos >= width - iconWidth)
                    shiftGrid(35);
                return;
            } else {
                // Column from x plus seven per row; the date update and the page change happen in
                // onDraw, which must first copy the cell's date into selectedDate.
                selectedIndex = (int) (xPos / cellWidth) + gridRow * 7;
                pendingAction = 1;
                invalidate();
            }
        } else if (mode == 3) {
            // Only the left header icon acts here, returning to the duration grid without
            // rebuilding the repeat labels.
            if (yPos <= headerHeight) {
                if (xPos <= durationIcon.getWidth())
                    pendingAction = 2;
            } else {
                // Same eight-row layout as onDraw's repeat page: rows 0..4 are the options, row 5
                // the icon bar, rows 6 and 7 do nothing.
                float rowHeight = (height - headerHeight) / 8.0f;
                int optionIndex = (int) ((yPos - headerHeight) / rowHeight);
                if (optionIndex < 5)
                    repeatType = optionIndex;
                else if (optionIndex == 5) {
                    // Hit areas match the icons drawn at width - 2.7 * iconSize (check) and width
                    // - 1.35 * iconSize (alarm); the repeat icon at the left has no action.
                    if (xPos < width - 2.7f * iconSize)
                        return; // No action for empty icon
                    else if (xPos < width - iconSize * 1.35f) {
                        returnResult();
                        return;
                    } else
                        pendingAction = 4;
                }
            }
        } else {
            // Start-time (mode 1) and duration (mode 2) grids. The left header icon steps back one
            // page: from start time to the calendar, from duration to start time.
            if (yPos < headerHeight) {
                if (xPos <= dateIcon.getWidth()) {
                    pendingAction = mode - 1;
                    invalidate();
                }
                return;
            }
            // Seven equal rows under the header: 0..3 hours, six per row; 4 the action bar; 5 and
            // 6 minutes.
            int columnIndex = (int) (xPos / hourCellWidth);
            int rowIndex = (int) ((yPos - headerHeight) / hourRowHeight);
            if (rowIndex == 4) { // Bottom row
                // showActionIcons comes from the last onDraw, so the bottom-row icons react only
                // when they were drawn, that is, when a value is set and nothing conflicts. The
                // left icon area never acts.
                if (!showActionIcons || xPos <= dateIcon.getWidth())
                    return;
                // Confirming the start time writes it into selectedDate, which buildTimeRangeText
                // and the alarm time later count from.
                if (mode == 1) {
                    selectedDate.setHours(startHour);
                    selectedDate.setMinutes(startMinute);
                    pendingAction = 2; //mode = 2
                } else {
                    // Everything left of the repeat icon's area acts as the check icon and
                    // returns; the right part opens the repeat page.
                    if (xPos < width - dateIcon.getWidth() * 1.35f) {
                        returnResult();
                        return;
                    }
                    pendingAction = 3; //mode = 3
                }
                invalidate();
                return;
            } else if (rowIndex < 0)
                return;
            if (rowIndex < 4) {
                // Example: row 2, column 3 gives hour 15.
                int hour = rowIndex * 6 + columnIndex;
                if (mode == 1)
                    startFocus = startHour = hour;
                else
                    durationFocus = durationHours = hour;
            } else {
                // Minute rows are 5 and 6: row 5 gives 0..25 and row 6 gives 30..55, in
                // five-minute steps. minuteCellIndex runs 24..35, after the hour indices 0..23, so
                // one focus field can mark either an hour cell or a minute cell. onDraw counts
                // focusIndex up from 24 to match.
                int minute = (rowIndex - 5) * 30 + columnIndex * 5;
                int minuteCellIndex = (rowIndex - 1) * 6 + columnIndex;
                if (mode == 1) {
                    startMinute = minute;
                    startFocus = minuteCellIndex;
                } else {
                    durationMinutes = minute;
                    durationFocus = minuteCellIndex;
                }
            }
        }
        invalidate();
    }
    /**
     * Moves the calendar by a number of days; onDraw sees the new start date and reloads the
     * counts. selectedIndex is kept, so the selection moves to the date now at that position.
     */
    private void shiftGrid(int days) {
        gridStartDate = GaldatraStorage.addDays( gridStartDate, days);
        invalidate();
    }
    /**
     * Turns slots startIndex..endIndex into rectangles over the four hour rows, each row covering
     * six hours across the full width. Slots are laid on a strip four widths long and cut at each
     * width; a range crossing rows becomes a first piece to the right edge, full middle rows and a
     * last piece from the left edge, outer ends pushed 10 px beyond the view. Example: width 600
     * gives scaleFactor 600 * 4 / 288 ≈ 8.33, so slot 78 (06:30) lands at 650, row 1, x 50.
     */
    private void addRangeRects(int startIndex, int endIndex, float scaleFactor, int color) {
        float startX = startIndex * scaleFactor;
        int startRow = (int) startX  / width;
        float endX = endIndex * scaleFactor;
        int endRow = (int) endX / width;
        // Every rectangle added to rangeRects gets a color at the same index in rangeColors. onDraw
        // reads both lists by that index, so the two must grow together.
        activity.rangeColors.add(color);
        if (startRow == endRow) {
            int adjustStart = startRow * width;
            float topY = headerHeight + startRow * hourRowHeight;
            float bottomY = topY + hourRowHeight;
            activity.rangeRects.add(new RectF(startX - adjustStart, topY, endX - adjustStart, bottomY));
        } else {
            int adjustStart =  width * startRow;
            float firstX1 = startX - adjustStart;
            float firstX2 = width + 10;
            float topY = headerHeight + startRow * hourRowHeight;
            float bottomY = topY + hourRowHeight;
            activity.rangeRects.add(new RectF(firstX1, topY, firstX2, bottomY));
            int adjustEnd = width * endRow;
            float lastX1 = -10;
            float lastX2 = endX - adjustEnd;
            topY = headerHeight + endRow * hourRowHeight;
            bottomY = topY + hourRowHeight;
            activity.rangeRects.add(new RectF(lastX1, topY, lastX2, bottomY));
            activity.rangeColors.add(color);
            for (int row = startRow + 1; row < endRow; row++) {
                topY = headerHeight + row * hourRowHeight;
                bottomY = topY + hourRowHeight;
                activity.rangeRects.add(new RectF(-10, topY, firstX2, bottomY));
                activity.rangeColors.add(color);
            }
        }
    }
    /**
     * Formats the interval from start to end. The end is selectedDate plus the duration through
     * Calendar, so it wraps past midnight: start 23:30 with 1 h gives 00:30, provided selectedDate
     * already carries the confirmed start. mode is 1 only while formatTime is called with it; a
     * duration part of -1 counts as 0.
     */
    private String buildTimeRangeText() {
        int previousMode = mode;
        mode = 1;
        String text= GaldatraStorage.formatTime(startHour, startMinute, mode);
        Calendar calendar = Calendar.getInstance();
        int hours = durationHours;
        if (hours == -1)
            hours = 0;
        int minutes = durationMinutes;
        if (minutes == -1)
            minutes = 0;
        calendar.setTimeInMillis( selectedDate.getTime());
        calendar.add( Calendar.MINUTE, hours * 60 + minutes);
        text+= " - " + GaldatraStorage.formatTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), mode);
        mode= previousMode;
        return text;
    }
    /**
     * Like formatDate, with the short weekday name in front.
     */
    private static String formatWeekdayDate(Date date) {
        return new SimpleDateFormat( "E " + GaldatraStorage.dateFormats[ GaldatraStorage.dateFormatIndex] + " yyyy").format( date);
    }
    /**
     * Prepares slotBusy for the duration grid when moving from start time to duration. It scans
     * clock-time slots from the start to the first busy one, then rewrites the array by elapsed
     * time: slots 0..duration-1 free, the rest busy. Example: start 10:00 (slot 120) and next
     * entry at 10:40 (slot 128) give duration 9, so 0..40 minutes are free and 45 onwards busy.
     * startHour must not be -1, or the first index is negative.
     */
    private void loadBusySlots() {
        int slotIndex = startHour * 12 + startMinute / 5;
        int startSlot = slotIndex; // 12 x 5 minutes
        while ( slotIndex < 24 * 12)
            if (slotBusy[slotIndex])
                break;
            else
                slotIndex++;
        if ( slotIndex == 24 * 12) { // No busy slot after the start on this day
            // The next day's first listed entry bounds the window; with no entries there, 576
            // slots exceed the cap below and all 24 hours stay free.
            File[] files = GaldatraStorage.listEventFiles( GaldatraStorage.addDays( selectedDate, 1), false);
            if (files == null || files.length == 0)
                slotIndex+= 24 * 12;
            else {
                int fileIndex = 0;
// skip the edited entry if it is the first one of the next day
                if (destination == 2) {
                       String editedFilePath= entryName + ".hwo";
                    if (editedFilePath.equals( files[ 0].getPath())) {
                        if (files.length > 1)
                            fileIndex = 1;
                        else
                            fileIndex = -1;
                    }
                }
                if ( fileIndex == -1)
                    slotIndex+= 24 * 12;
                else {
                     String entryNext= files[ fileIndex].getName();
// Start time of the next day's entry
                    try {
                        int hour = Integer.parseInt( entryNext.substring(0, 2));
                         int minute = Integer.parseInt( entryNext.substring(3, 5)) / 5;
                        // Example: start 22:00 (slot 264) and a next-day entry at 01:00 give 288 +
                        // 12 = 300, a window of 37 slots, so durations up to 3 h are free.
                        slotIndex+= hour * 12 + minute;
                    } catch ( NumberFormatException nfe) {
                        // An unreadable time counts as no entry, as loadEntriesForDay skips it.
                        slotIndex+= 24 * 12;
                    }
                }
            }
        }
        // The +1 keeps the slot that ends exactly at the next start free; the cap keeps indices
        // within the 288-slot array.
        int duration = slotIndex - startSlot + 1;
        if (duration >= 24 * 12)
            duration= 24 * 12;
        for (int k = 0; k < duration; k++)
            slotBusy[k] = false;
        while (duration < 24 * 12)
            slotBusy[duration++] = true;
        // If the 1-hour row is fully busy, no whole hour fits, so the hour part is forced to 0.
        updateHourFilled();
        if ( hourFilled [1])
            durationHours = 0;
    }
    /**
     * An hour is filled only when all twelve five-minute slots are busy; one free slot leaves it
     * open.
     */
    private void updateHourFilled() {
        for (int hour = 0; hour < 24; hour++) {
            int slot = hour * 12;
            hourFilled[hour] = true;
            for (int slotInHour = 0; slotInHour < 12; slotInHour++)
                 if ( !slotBusy[slot + slotInHour]) { // 5 minute slots
                     hourFilled[hour] = false;
                     break;
                 }
        }
    }
    /**
     * Builds the clock-time busy map and shaded rectangles of the selected day. It runs on every
     * entry to the start-time grid, so coming back from duration also restores the map that
     * loadBusySlots replaced.
     */
    private void loadEntriesForDay() {
        for (int k = 0; k < slotBusy.length; k++)
            slotBusy[k] = false; // reset
        activity.rangeRects.clear();
        activity.rangeColors.clear();
        float scaleFactor = width * 4 / (float)( 24 * 12); // pixels per 5-minute slot over four rows
// Load current agenda
        File[] files = GaldatraStorage.listEventFiles( selectedDate, false);
        if ( files != null) {
            int filesCount = files.length;
            if ( filesCount != 0) {
                boolean[] active = new boolean[ filesCount];
                for (int k = 0; k < filesCount; k++)
                    active[k] = true;
                // When editing, the entry's own file is left out so it does not block its own
                // times.
                if (destination == 2) {
                    String editedFilePath=entryName + ".hwo";
                     for (int k = 0; k < filesCount; k++)
                        if (GaldatraStorage.isSameText( editedFilePath, files[k].getPath()))
                            active[k] = false;
                }
// mark busy slots
                int colorFlag = 0;
                for (int k = 0; k < filesCount; k++)
                    if (active[k]) {
                         String entry = files[ k].getName();
                        int hourStart, minuteStart, hourEnd, minuteEnd;
                        try {
// hour and minute from the file name
                            hourStart = Integer.parseInt( entry.substring(0, 2));
                            minuteStart = Integer.parseInt( entry.substring(3, 5));
                            hourEnd = Integer.parseInt( entry.substring(6, 8));
                            minuteEnd = Integer.parseInt( entry.substring(9, 11));
                        } catch ( NumberFormatException nfe) {
                            continue;
                        }
                        int startIndex = hourStart * 12 + minuteStart / 5;
                        int endIndex = hourEnd * 12 + minuteEnd / 5;
                        // An end before the start runs past midnight, so the range is cut at slot
                        // 288; the next day sees it through the previous-day pass.
                        if (endIndex < startIndex)
                            endIndex = 24 * 12;
                        // Ranges outside the day are neither marked nor shaded; colorFlag advances
                        // only for drawn ranges, so neighbouring ranges alternate between two
                        // shades.
                        if (startIndex >= 0 && startIndex < 24 * 12 && endIndex >= 0 && endIndex <= 24 * 12 && hourStart >= 0 && hourStart < 24 && hourEnd >= 0 && hourEnd < 24) {
                             for (int slot = startIndex; slot < endIndex; slot++)
                                slotBusy[slot] = true;
                            Integer color;
                             if ((colorFlag & 1) != 0)
                                color = 0xff777777;
                            else
                                color = 0xffaaaaaa;
                             colorFlag++;
                            addRangeRects(startIndex, endIndex, scaleFactor, color);
                        }
                    }
            }
        }
// Load previous day, if any
        files = GaldatraStorage.listEventFiles( GaldatraStorage.addDays( selectedDate, -1), false);
        if ( files != null && files.length > 0) {
             String entry = files[ files.length - 1].getName();
            int hourStart, minuteStart, hourEnd, minuteEnd;
            try { // hour and minute from the file name
                hourStart = Integer.parseInt( entry.substring(0, 2));
                minuteStart = Integer.parseInt( entry.substring(3, 5));
                hourEnd = Integer.parseInt( entry.substring(6, 8));
                minuteEnd = Integer.parseInt( entry.substring(9, 11));
            } catch ( NumberFormatException nfe) {
                hourStart = minuteStart = hourEnd = minuteEnd = 0;
            }
            boolean checkDay = true;
            int lastIndex = 0;
            int startIndex = hourStart * 12 + minuteStart / 5;
            int endIndex = hourEnd * 12 + minuteEnd / 5;
            if (endIndex < startIndex) {
                if ( destination == 2) {
                    String editedFilePath=entryName + ".hwo";
                    if (editedFilePath.equals( files[ files.length - 1].getPath()))
                        checkDay = false;
                }
                if ( checkDay) {
                    for (int slot = lastIndex; slot < endIndex; slot++)
                        slotBusy[slot] = true;
                    addRangeRects(lastIndex, endIndex, scaleFactor, 0xff888888);
                }
            }
        }
        updateHourFilled();
    }

    /**
     * Places the thumb by the current amount: 0 puts its top at headerHeight + 4 * cellHeight,
     * rangeLimits[alarmRow] - 1 at headerHeight + cellHeight, linearly between. alarmRow must be a
     * unit row, not 6.
     */
    private void updateThumbRect() {
        float scaleFactor = (float) alarmAmounts[alarmRow] / (DateTimePickerActivity.rangeLimits[alarmRow] - 1);
        float topPosition = headerHeight + 4 * cellHeight - scaleFactor * (3.0f * cellHeight);
        thumbRect.top = topPosition;
        thumbRect.bottom = topPosition + cellHeight;
    }
    /**
     * Paints the current page, then the header text, then applies any pendingAction. Painting the
     * calendar also updates selectedDate, so a date chosen by a tap is in place before that setup
     * reads it.
     */
    @Override
    protected final void onDraw( Canvas canvas) {
        if ( mode == 0) {
// Global background
            bgPaint.setColor(0xff333333);
            canvas.drawRect(0, 0, width, gridTop, bgPaint);
            canvas.drawBitmap(prevUpIcon, 0, 0, null);
            canvas.drawBitmap(nextDownIcon, width - nextDownIcon.getWidth(), 0, null);
            Calendar calendar = Calendar.getInstance();
            int currentYear = gridStartDate.getYear();
            int currentMonth = gridStartDate.getMonth();
            int currentDay = gridStartDate.getDate();
            // Counts are listed from storage only when the grid's first date differs from the
            // cached one: on the first draw and after scrolling.
            boolean updateCounts = currentYear != cachedYear || currentMonth != cachedMonth || currentDay != cachedDay;
            cachedYear = currentYear;
            cachedMonth = currentMonth;
            cachedDay = currentDay;
            // Height of the band at the top of each cell that holds the event count.
            float selectionSize = countPaint.getTextSize() * 1.2f;
            // activity.today is set to now, so the matching cell gets the today color.
            activity.today.setTime( System.currentTimeMillis());
            dayTextPaint.setColor( Color.WHITE);
            for (int cellIndex = 0; cellIndex < 35; cellIndex++) {
                // The calendar is reset to the grid's first date per cell and advanced by
                // cellIndex days, so month and year ends roll over.
                calendar.set( currentYear, currentMonth, currentDay);
                calendar.add( Calendar.DATE, cellIndex);
                int year = calendar.get( Calendar.YEAR);
                int month = calendar.get( Calendar.MONTH);
                int day = calendar.get( Calendar.DATE);
                Date cellDate = new Date(year, month, day);
                // calendar holds Date's 1900-based year, whose weekdays (Julian, year 126 for 2026)
                // run three behind this century's: +2 here is the +6 used elsewhere.
                int column = (calendar.get( Calendar.DAY_OF_WEEK) + 2) %7;
                int row = cellIndex / 7;
                float textY = dayTextY + row * weekRowHeight;
                int backgroundColor;
                // Backgrounds alternate by month parity, making month boundaries visible.
                if ((month & 1) == 0)
                    backgroundColor = 0xff666666;
                else
                    backgroundColor = 0xff555555;
                // The selected cell is the only place where selectedDate's date and the calendar
                // label are set.
                if (cellIndex == selectedIndex) {
                    selectedDate.setYear(year);
                    selectedDate.setMonth(month);
                    selectedDate.setDate(day);
                    selectedDateLabel = formatDate( cellDate);
                    backgroundColor = 0xff00aa00;
                } else if ( day == activity.today.getDate() && month == activity.today.getMonth() && year == activity.today.getYear())
                    backgroundColor = 0xff007777;
                bgPaint.setColor(backgroundColor);
                float left = column * cellWidth, top = gridTop + row * weekRowHeight;
                float right = (column + 1) * cellWidth;
                float bottom = gridTop + (row + 1) * weekRowHeight;
                canvas.drawRect(left, top, right, bottom, bgPaint);
                if ( updateCounts) {
                    File[] files = GaldatraStorage.listEventFiles( cellDate, true);
                    if ( files != null)
                        dayCounts[cellIndex] = files.length;
                    else
                        dayCounts[cellIndex] = 0;
                }
                top = gridTop + row * weekRowHeight;
                bgPaint.setColor(0xff444444);
                // Count band across the cell top; the count is drawn only when non-zero, the day
                // number lower in the cell.
                canvas.drawRect(column * cellWidth, top, (column + 1) * cellWidth, top + selectionSize, bgPaint);
                if (dayCounts[ cellIndex] != 0)
                    canvas.drawText("" + dayCounts[ cellIndex], (column + 0.5f) * cellWidth, textY, countPaint);
                canvas.drawText("" + cellDate.getDate(), cellCenterX + column * cellWidth, textY + weekRowHeight / 2.2f, dayTextPaint);
            }
            for (int column = 0; column < 7; column++) {
                float x= column * cellWidth;
                canvas.drawLine(x, gridTop, x, height, linePaint);
                canvas.drawText(weekdayNames[ column], cellCenterX + column * cellWidth, weekdayY, weekdayPaint);
            }
            // Each week row gets a line at its top and another under its count band.
            for (int row = 0; row < 5; row++) {
                float y= gridTop + row * weekRowHeight;
                canvas.drawLine(0, y, width, y, linePaint);
                y+= selectionSize;
                canvas.drawLine(0, y, width, y, linePaint);
            }
        } else if (mode == 4 ) {
            canvas.drawColor(0xff555555);
            bgPaint.setColor(0xff333333);
            canvas.drawRect(0, 0, width, headerHeight, bgPaint);
            canvas.drawBitmap( loadScaledIcon(R.drawable.icon_repeat_date, iconSize), 0, iconTop, null);
            canvas.drawBitmap( backIcon, iconHalf, iconTop, null);
            listPaint.setTextAlign(Paint.Align.LEFT);
            listPaint.setColor(0xffdddddd);
            bgPaint.setColor(Color.BLACK);
            float rowY = headerHeight + 7 * cellHeight;
            canvas.drawRect(0, rowY, width, rowY + cellHeight, bgPaint);
            bgPaint.setColor( 0xff222222);
            bgPaint.setStrokeWidth( 1.0f);
            float unitOffset = radioCheckedIcon.getWidth();
             float textOffset = (headerHeight - (cellHeight - listPaint.getTextSize()) / 2.2f);
            listPaint.setTextSize(cellHeight * 0.4f);
            for (int unitIndex = 0; unitIndex < 6; unitIndex++) {
                float unitY = textOffset + (unitIndex + 1) * cellHeight;
                String unitDetail = alarmLabels[ unitIndex];
                // Only the selected unit shows its amount, in the radio-icon column, and the
                // "before" suffix; the slider is drawn only while a unit row is selected.
                if (unitIndex == alarmRow) {
// Highlight
                    float startY = headerHeight + unitIndex * cellHeight;
                    canvas.drawRect(0, startY, width, startY + cellHeight, bgPaint);
// amount
                    listPaint.setTextAlign(Paint.Align.CENTER);
                    canvas.drawText("" + alarmAmounts[ alarmRow], unitOffset / 2.0f, unitY, listPaint);
                    listPaint.setTextAlign(Paint.Align.LEFT);
// "before"
                    unitDetail += " " + activity.getText( R.string.before);
// Display background
                    startY = headerHeight + 6 * cellHeight;
                    canvas.drawRect(arrowX, headerHeight, (float)(width), startY, bgPaint);
                    bgPaint.setColor(Color.GRAY);
                    canvas.drawPath(upArrowPath, bgPaint);
                    canvas.drawPath(downArrowPath, bgPaint);
                    canvas.drawRoundRect(thumbRect, thumbRect.width() * 0.2f, thumbRect.height() * 0.2f, bgPaint);
// Draw outlines
                    canvas.drawPath(upArrowPath, highlightLinePaint);
                    canvas.drawPath(downArrowPath, highlightLinePaint);
                    canvas.drawRoundRect(thumbRect, thumbRect.width() * 0.2f, thumbRect.height() * 0.2f, highlightLinePaint);
                }
// Units
                canvas.drawText(unitDetail, unitOffset, unitY, listPaint);
            }
// no alarm
            float noAlarmY = textOffset + 7 * cellHeight;
            // With no alarm selected the highlight branch above never ran, so bgPaint still holds
            // the highlight color here.
            if (alarmRow == 6) {
                float highlightY = headerHeight + alarmRow * cellHeight;
                canvas.drawRect(0, highlightY, width, highlightY + cellHeight, bgPaint);
            }
            canvas.drawText((String)activity.getText( R.string.no_alarm), unitOffset, noAlarmY, listPaint);
// Return
            noAlarmY = headerHeight + 7.5f * cellHeight;
            // Check icon centred in row 7; onTouchEvent returns on any tap at or below row 6 other
            // than row 6 itself.
            canvas.drawBitmap(checkIcon, width / 2 - iconHalf, noAlarmY - iconHalf, null);
        } else if ( mode == 3) {
            canvas.drawColor( 0xff555555);
            bgPaint.setColor( 0xff333333);
            canvas.drawRect( 0, 0, width, headerHeight, bgPaint);
            canvas.drawBitmap( durationIcon, 0, iconTop, null);
            canvas.drawBitmap( backIcon, iconHalf, iconTop, null);
            float rowHeight= (height - headerHeight) / 8.0f;
            bgPaint.setColor(Color.BLACK);
            float topValue= headerHeight + 5 * rowHeight;
            canvas.drawRect(0, topValue, width, topValue + rowHeight, bgPaint);
            float rowOffset = 7 * rowHeight + headerHeight;
            float textOffset = rowHeight - subHeaderPaint.getTextSize();
             float textY = rowOffset - textOffset / 2.2f;
            subHeaderPaint.setTextSize( 0.4f * rowHeight);
            // time range of the entry
            subHeaderPaint.setTextAlign(Paint.Align.CENTER);
            subHeaderPaint.setColor(Color.WHITE);
            canvas.drawText(buildTimeRangeText(), centerX, textY, subHeaderPaint);
            float labelX =  radioCheckedIcon.getWidth();
            subHeaderPaint.setTextAlign( Paint.Align.LEFT);
            subHeaderPaint.setColor( 0xffdddddd);
             // Moves the baseline from row 6 up six rows, to the first option row.
             textY-= 6 * rowHeight;
             float radioTop =  headerHeight + (rowHeight - radioCheckedIcon.getHeight()) / 2;
            for (int option = 0; option < 5; option++) {
                canvas.drawText( repeatLabels[ option], labelX, textY + option * rowHeight, subHeaderPaint);
                topValue= radioTop + option * rowHeight;
                if ( repeatType == option)
                    canvas.drawBitmap( radioCheckedIcon, 0, topValue, null);
                else
                    canvas.drawBitmap( radioUncheckedIcon, 0, topValue, null);
            }
            int maxRadioSize = 64;
                // Same formula as the iconSize field, so the icons sit where handleTap's row-5 hit
                // areas expect them.
                int iconSize = Math.min( maxRadioSize, (int)(5 * rowHeight / 6));
             topValue = headerHeight +  5 * rowHeight + (rowHeight - iconSize) / 2;
// 5th row: repeat, check, alarm
            canvas.drawBitmap( loadScaledIcon(R.drawable.icon_repeat_date, iconSize), 0, topValue, null);
            canvas.drawBitmap( checkIcon, width - 2.7f * iconSize, topValue, null);
            canvas.drawBitmap( loadScaledIcon(R.drawable.icon_alarm, iconSize), width - iconSize * 1.35f, topValue, null);
        } else {
            canvas.drawColor(0xff555555);
            bgPaint.setColor(0xff333333);
            canvas.drawRect(0, 0, width, headerHeight, bgPaint);
            float yPosition = headerHeight + 4 * hourRowHeight;
            canvas.drawRect(0, yPosition, width, yPosition + hourRowHeight, fillPaint);
            // In the start grid the rows for hours 12..23 are tinted and the day's busy ranges are
            // drawn over them.
            if ( mode == 1) {
                rangePaint.setColor( 0xff444444);
                yPosition = headerHeight + 2 * hourRowHeight;
                canvas.drawRect(0, yPosition, width, yPosition + 2 * hourRowHeight, rangePaint);
// Intervals
                int itemCount = activity.rangeRects.size();
                if (itemCount > 0)
                    for (int index = 0; index < itemCount; index++) {
                        rangePaint.setColor((Integer) activity.rangeColors.get(index));
                        canvas.drawRect((RectF) activity.rangeRects.get(index), rangePaint);
                    }
            }
            float positionY = headerHeight + hourRowHeight;
             float verticalOffset = (hourRowHeight - 0.75f * hourPaint.getTextSize()) / 2.0f;
            float horizontalOffset = hourCellWidth / 2.0f;
            float labelY = positionY - verticalOffset;
             int hoursPassed = 0;
            // set when the chosen value falls on a busy slot
            boolean conflict = false;
            for (int rowIndex = 0; rowIndex < 4; rowIndex++) {
                float textY = labelY + rowIndex * hourRowHeight;
                int cellTop = (int)(headerHeight + rowIndex * hourRowHeight);
                int cellBottom = (int)( headerHeight + (rowIndex + 1) * hourRowHeight);
                for (int columnIndex = 0; columnIndex < 6; columnIndex++) {
                    float textX = horizontalOffset + columnIndex * hourCellWidth;
                    boolean isSet = false;
                    boolean isWhite = true, isBusy = false;
                    // A fully busy hour counts as busy; it turns red only if it is the chosen
                    // value, which also sets conflict and hides the action icons.
                    if ( hourFilled[ hoursPassed]) {
                        isSet = true;
                        isWhite = true;
                        isBusy = true;
                    }
                    String hourText;
                    if ( mode == 1) {
                        hourText = GaldatraStorage.formatHour( hoursPassed, mode, GaldatraStorage.use24Hour);
                        if ( isBusy) {
                            if (startHour == hoursPassed) {
                                isSet= true;
                                isWhite = false;
                                conflict= true;
                            }
                        }
                        if ( startFocus == hoursPassed) {
                            isSet= true;
                            isWhite = false;
                        }
                    } else {
                        hourText="" + hoursPassed;
                         if ( isBusy) {
                             if (durationHours == hoursPassed) {
                                isSet= true;
                                isWhite = false;
                                conflict= true;
                            }
                        }
                        if ( durationFocus == hoursPassed) {
                            isSet= true;
                            isWhite = false;
                        }
                    }
                    // A busy cell that is not chosen is set but gets no fill.
                    if ( isSet) {
                        float cellLeft = columnIndex * hourCellWidth;
                        setCellRect(cellLeft, cellTop, cellLeft + hourCellWidth, cellBottom);
                        if ( !isWhite && !isBusy) // chosen, free
                            canvas.drawRect( cellRect, greenPaint);
                        else if ( isBusy && !isWhite) // chosen, occupied
                            canvas.drawRect( cellRect, redPaint);
                    }
                    // Busy hours are dimmed only in the duration grid; the start grid shows them
                    // through the range rectangles.
                    if ( mode == 2 && isBusy)
                        hourPaint.setColor( 0xff444444);
                    else
                        hourPaint.setColor( 0xffcccccc);
                    canvas.drawText( hourText, textX, textY, hourPaint);
                    hoursPassed++;
                }
            }
            positionY = labelY + 5 * hourRowHeight;
            int currentMinute = 0, slotIndex = 0, focusIndex = 24;
            for (int minuteRow = 0; minuteRow < 2; minuteRow++) {
                float textY = positionY + minuteRow * hourRowHeight;
                float cellTop = headerHeight + (minuteRow + 5) * hourRowHeight;
                float cellBottom = cellTop + hourRowHeight;
                for (int subIndex = 0; subIndex < 6; subIndex++) {
                    float textX= horizontalOffset + subIndex * hourCellWidth;
                    String valueText = GaldatraStorage.padToTwoDigits("" + currentMinute);
                    boolean isSet = false;
                    boolean isWhite = true, isBusy = false;
                    if ( mode == 1) {
                        // Minute cells check the slot inside the chosen hour: slotIndex 0..11 is
                        // the five-minute step, so hour 14 and minute 35 read slot 14 * 12 + 7. In
                        // the duration grid these slots are elapsed time from loadBusySlots.
                        if (startHour != -1 && slotBusy[startHour * 12 + slotIndex]) {
                            isSet= true; isBusy= true; // occupied
                            if (startMinute == currentMinute) {
                                isWhite = false; // chosen
                                conflict = true;
                            }
                        }
                        if ( startFocus == focusIndex) {
                            isSet= true;  isWhite = false; // chosen
                        }
                    } else {
                        if (durationHours != -1 && slotBusy[durationHours * 12 + slotIndex]) {
                            isSet= true; isBusy= true; // occupied
                            if (durationMinutes == currentMinute) {
                                isWhite = false; // chosen
                                conflict = true;
                            }
                        }
                        if ( durationFocus == focusIndex) {
                            isSet= true; isWhite = false; // chosen
                        }
                    }
                    if ( isSet) {
                        float cellLeft = subIndex * hourCellWidth;
                        setCellRect(cellLeft, cellTop, cellLeft + hourCellWidth, cellBottom);
                        if ( !isWhite && !isBusy) // chosen, free
                            canvas.drawRect( cellRect, greenPaint);
                        else if ( isBusy && !isWhite) // chosen, occupied
                            canvas.drawRect( cellRect, redPaint);
                    }
                    if ( isBusy)
                        hourPaint.setColor( 0xff444444);
                    else
                        hourPaint.setColor( 0xffcccccc);
                    canvas.drawText(valueText, textX, textY, hourPaint);
                    currentMinute += 5;
                    focusIndex++;
                    slotIndex++;
                }
            }
            String timeText;
            boolean isUndefined;
            boolean hasValue;
            // hasValue chooses between the value and a placeholder label; isUndefined forces
            // conflict. Example: start hour -1 with minute 0 shows the placeholder in white, start
            // hour -1 with minute 5 shows red text, and a duration of 0:00 is placeholder and
            // undefined, so the action icons stay hidden in each case.
            if ( mode == 1) {
                isUndefined = startHour == -1 || startMinute == -1;
                hasValue = !(startHour == -1 && startMinute <= 0);
                timeText= GaldatraStorage.formatTime(startHour, startMinute, mode);
            } else {
                isUndefined = durationHours == -1 || durationMinutes == -1 || (durationHours == 0 && durationMinutes == 0);
                hasValue = !(durationHours == 0 && durationMinutes == 0);
                timeText= GaldatraStorage.formatTime(durationHours, durationMinutes, mode);
            }
            if (isUndefined)
                conflict = true;
            int textColor;
            if (hasValue) {
                if (conflict)
                    textColor = 0xffff0000;
                else
                    textColor = 0xffffffff;
            } else {
                textColor= 0xffffffff;
                if ( mode == 1)
                    timeText=(String) activity.getText(R.string.time);
                else
                    timeText=(String) activity.getText(R.string.duration);
            }
            float iconWidth = dateIcon.getWidth();
            summaryPaint.setColor(textColor);
            canvas.drawText(" " + timeText, iconWidth, headerHeight + hourRowHeight * 5 - (hourRowHeight - 0.8f * summaryPaint.getTextSize()) / 2.0f, summaryPaint);
            yPosition= headerHeight + hourRowHeight * 4;
            positionY = (hourRowHeight - dateIcon.getHeight()) / 2.0f;
            // handleTap reads this on the next touch to decide whether the bottom-row icons act.
            showActionIcons = hasValue && !conflict;
            float iconX= width - 1.35f * iconWidth;
            if ( mode == 1) {
// date, back
                canvas.drawBitmap( dateIcon, 0, iconTop, null);
                canvas.drawBitmap( backIcon, iconHalf, iconTop, null);
// start time
                canvas.drawBitmap( timeIcon, 0, yPosition + positionY, null);
// next
                if ( showActionIcons )
                    canvas.drawBitmap(nextIcon, iconX, yPosition + positionY, null);
            } else {
                // start time, back
                canvas.drawBitmap( timeIcon, 0, iconTop, null);
                canvas.drawBitmap( backIcon, iconHalf, iconTop, null);
// duration
                canvas.drawBitmap( durationIcon, 0, yPosition + positionY, null);
                if ( showActionIcons) {
// save, repeat
                    canvas.drawBitmap( checkIcon, width - 2.7f * iconWidth, yPosition + positionY, null);
                    canvas.drawBitmap( repeatIcon, iconX, yPosition + positionY, null);
                }
            }
// Grid
            yPosition = headerHeight + 4 * hourRowHeight;
            positionY = headerHeight + 5 * hourRowHeight;
            for (int gridColumn = 1; gridColumn < 6; gridColumn++) {
                float lineX = gridColumn * hourCellWidth;
                canvas.drawLine(lineX, headerHeight, lineX, yPosition, linePaint);
                canvas.drawLine(lineX, positionY, lineX, height, linePaint);
            }
            for (int rowIndex = 0; rowIndex < 7; rowIndex++) {
                float lineY = headerHeight + rowIndex * hourRowHeight;
                canvas.drawLine(0, lineY, width, lineY, linePaint);
            }
// AM/PM markers for the 12-hour clock
            if ( mode == 1 && !GaldatraStorage.use24Hour) {
                float boxX = centerX;
                float amY = headerHeight + hourRowHeight;
                float halfHeight = countPaint.getTextSize() * 0.6f;
                float halfWidth = 1.85f * halfHeight;
                float left = boxX - halfWidth;
                float top = amY - halfHeight;
                float right = boxX + halfWidth;
                float bottom = amY + halfHeight;
                canvas.drawRect(left, top, right, bottom, fillPaint);
                canvas.drawLine(left, top, right, top, linePaint);
                canvas.drawLine(right, top, right, bottom, linePaint);
                canvas.drawLine(right, bottom, left, bottom, linePaint);
                canvas.drawLine(left, bottom, left, top, linePaint);
                countPaint.setTextAlign( Paint.Align.CENTER);
                float textShift = 0.6f * halfHeight;
                canvas.drawText( "AM", boxX, amY + textShift, countPaint);
// 2.
                float pmY = headerHeight + 3 * hourRowHeight;
                top = pmY - halfHeight;
                bottom = pmY + halfHeight;
                canvas.drawRect(left, top, right, bottom, fillPaint);
                canvas.drawLine(left, top, right, top, linePaint);
                canvas.drawLine(right, top, right, bottom, linePaint);
                canvas.drawLine(right, bottom, left, bottom, linePaint);
                canvas.drawLine(left, bottom, left, top, linePaint);
                canvas.drawText( "PM", boxX, pmY + textShift, countPaint);
                countPaint.setTextAlign( Paint.Align.RIGHT);
            }
        }
        // Header text: the selected date in the calendar, weekday and date on the start-time and
        // repeat pages, the interval in the duration grid, and on the alarm page the moment the
        // alarm would fire.
        String text;
        if ( mode == 0)
            text = selectedDateLabel;
        else if ( mode == 1 || mode == 3)
            text= formatWeekdayDate(selectedDate);
        else if ( mode == 4) {
            // Alarm moment is selectedDate minus amount times the unit's minutes, shown as a time
            // and a day-month-year or month-day-year date by dateFormatIndex; with no alarm only
            // the date shows.
            if ( alarmRow < DateTimePickerActivity.unitMinutes.length) {
                int previousMode = mode;
                mode= 1;
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis( selectedDate.getTime());
                calendar.add( Calendar.MINUTE, -(alarmAmounts[alarmRow] * DateTimePickerActivity.unitMinutes[alarmRow]));
// Date
                String calendarDate = "";
                int month = calendar.get(Calendar.MONTH) + 1;
                if (GaldatraStorage.dateFormatIndex == 0)
                    calendarDate = calendar.get(Calendar.DATE) + "-" + month;
                else
                    calendarDate = month + "-" + calendar.get(Calendar.DATE);
                calendarDate += "-" + calendar.get(Calendar.YEAR);
                text= GaldatraStorage.formatTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), mode) + " " + calendarDate;
                mode= previousMode;
            } else
                text= formatWeekdayDate(selectedDate);
        } else
            text= buildTimeRangeText();
        headerPaint.setTextAlign(Paint.Align.CENTER);
        float xPosition;
        // The calendar centres its label; other pages right-align it with a trailing space, clear
        // of the left header icons.
        if ( mode == 0) {
            xPosition = centerX;
            headerPaint.setTextAlign( Paint.Align.CENTER);
        } else {
            xPosition = width;
             headerPaint.setTextAlign(Paint.Align.RIGHT);
            text+= " ";
        }
        canvas.drawText(text, xPosition, headerHeight - (headerHeight - headerPaint.getTextSize()) / 1.5f, headerPaint);
        // The setup for the requested page runs after drawing, then mode switches and invalidate
        // draws the new page.
        if ( pendingAction != -1) {
            if ( pendingAction == 1) {
                // Destination 1 needs only a date, so the first date tap returns.
                if ( destination == 1) {
                    returnResult();
                    return;
                }
                loadEntriesForDay();
            } else if ( pendingAction == 2) {
                // Entering duration from the start grid, not coming back from repeat, rebuilds
                // busy slots, repeat labels and repeat type, so the repeat choice resets to 0 or
                // to the edited entry's folder each time.
                if ( mode != 3) {
                    loadBusySlots();
                    repeatLabels[ 0] = " " + formatWeekdayDate(selectedDate);
                    String dateText=new SimpleDateFormat( GaldatraStorage.dateFormats[ GaldatraStorage.dateFormatIndex]).format( selectedDate);
                    repeatLabels[ 1] = everyText + dateText;
                    repeatLabels[ 2] = everyText+ new SimpleDateFormat( "dd").format( selectedDate);
                    repeatLabels[ 3] = everyText + new SimpleDateFormat( "E").format( selectedDate);
                    repeatLabels[ 4] = everyText + " " + activity.getText( R.string.day);
                    repeatType = 0;
// detect mode if editing an entry
                    if (entryName != null) {
                        // The folder after agendaDir selects the type: m-d/ gives 1, day/ gives 2,
                        // dow/ gives 3, anything else 0.
                        String repeatFolder= entryName.substring(GaldatraStorage.agendaDir.length(), entryName.length());
                        if (repeatFolder.substring(0, 4).equals("m-d/"))
                            repeatType = 1;
                        else if (repeatFolder.substring(0, 4).equals("day/"))
                            repeatType = 2;
                        else if (repeatFolder.substring(0, 4).equals("dow/"))
                            repeatType = 3;
                    }
                }
            } else if ( pendingAction == 4) {
                // Opening the alarm page turns alarmMinutes into a unit row and amount: the first
                // unit whose range (rangeLimits * unitMinutes) exceeds the minutes is used, moving
                // from unit 2 to unit 3 when the minutes divide evenly by unit 3. An amount beyond
                // the range or beyond maxMinutes for the repeat type falls back to unit 0 with
                // amount 0; no alarm selects row 6.
                if (alarmMinutes != -1) {
// find the unit that fits the alarm minutes
                    int units = DateTimePickerActivity.unitMinutes.length;
                    int index = 0;
                    while (index < units) {
                        alarmAmounts[index] = 0;
                        int amount = DateTimePickerActivity.rangeLimits[index] * DateTimePickerActivity.unitMinutes[index];
                        if (alarmMinutes < amount)
                            break;
                        index++;
                    }
                    alarmRow = index;
                    if (index == 2)
                        if (alarmMinutes % DateTimePickerActivity.unitMinutes[3] == 0)
                            alarmRow = 3;
                    index = alarmMinutes / DateTimePickerActivity.unitMinutes[alarmRow];
                    if (index >= DateTimePickerActivity.rangeLimits[alarmRow] || DateTimePickerActivity.unitMinutes[alarmRow] * index >= DateTimePickerActivity.maxMinutes[repeatType]) {
                        index = 0;
                        alarmRow = 0;
                    }
                    alarmAmounts[alarmRow] = index;
                    updateThumbRect();
                } else
                    alarmRow = 6;
            }
            mode = pendingAction;
            pendingAction = -1;
            invalidate();
        }
    }

    /**
     * Recomputes every size, path, text size and icon from the new dimensions. Example: 600 x 1000
     * gives a 100 header, a calendar from 150 with 170-high week rows and 85.7-wide cells (text
     * 34.3, counts 22.3), eight 112.5 rows on the repeat and alarm pages with 64 px icons, and
     * seven time-grid rows of about 128.6 by six 100-wide cells.
     */
    @Override
    protected final void onSizeChanged(int newWidth, int newHeight, int previousWidth, int previousHeight) {
        super.onSizeChanged( newWidth, newHeight, previousWidth, previousHeight);
         width= newWidth;
        height= newHeight;
         centerX= width / 2;
        gridTop = height * 0.15f;
        headerHeight = height * 0.1f;
         cellHeight = (height - headerHeight) / 8.0f;
        int maxIconSize = 64;
        iconSize = Math.min( maxIconSize, (int)(5 * cellHeight / 6));
        iconHalf =iconSize / 2;
        iconTop = (headerHeight - iconSize) / 2.0f;
        arrowX = 0.8f * width;
        float diff = 0.02f * width;
        // Up arrow triangle in row 0 of the slider column with its apex at the top centre; the
        // down arrow mirrors it in row 5; both are inset by 2% of the width.
        upArrowPath = new Path ();
        upArrowPath.moveTo(arrowX + diff, headerHeight + cellHeight - diff);
        upArrowPath.lineTo(0.9f * width, headerHeight + diff);
        upArrowPath.lineTo((float)(width) - diff, headerHeight + cellHeight - diff);
        upArrowPath.lineTo(arrowX + diff, headerHeight + cellHeight - diff);
         float top= headerHeight + 6 * cellHeight;
        downArrowPath = new Path ();
        downArrowPath.moveTo(arrowX + diff, headerHeight + 5 * cellHeight + diff);
        downArrowPath.lineTo(0.9f * width, top - diff);
        downArrowPath.lineTo((float)(width) - diff, headerHeight + 5 * cellHeight + diff);
        downArrowPath.lineTo(arrowX + diff, headerHeight + 5 * cellHeight + diff);
        // The thumb starts at row 4, where updateThumbRect puts a zero amount.
        thumbRect = new RectF( arrowX + 4, top - 2 * cellHeight, width - 6, top - 1 * cellHeight);
        hourRowHeight = (newHeight - headerHeight) / 7.0f;
        hourCellWidth = newWidth / 6.0f;
         float tsize = 0.45f * headerHeight;
        headerPaint.setTextSize( tsize);
        tsize = 0.03f * newHeight;
        weekdayPaint.setTextSize( tsize);
        weekdayY = tsize / 2.0f + 0.1f * newHeight + newHeight / 40;
        cellWidth = newWidth / 7.0f;
        cellCenterX = cellWidth / 2.0f;
        weekRowHeight = (newHeight - gridTop) / 5.0f;
        float fontSize;
        float countSize;
        // Calendar text scales from whichever of cell width and week-row height is smaller.
        if ( cellWidth < weekRowHeight) {
             fontSize = 0.4f * cellWidth;
            countSize = 0.26f * cellWidth;
        } else {
            fontSize = 0.3f * weekRowHeight;
            countSize = 0.2f * weekRowHeight;
        }
        float dimension;
        // Hour text scales from the smaller side of a time-grid cell.
        if (hourCellWidth < hourRowHeight)
            dimension= hourCellWidth;
        else
            dimension= hourRowHeight;
        tsize = 0.4f * dimension;
        float standardSize = 0.6f * dimension;
         headerTextY = countSize + 0.15f * newHeight;
        dayTextY = headerTextY;
        dayTextPaint.setTextSize( fontSize);
        countPaint.setTextSize( countSize);
        hourPaint.setTextSize( tsize);
        summaryPaint.setTextSize( standardSize);
        // Header icons fit inside the header, capped at 64 px; the back icon uses iconSize and is
        // drawn at x = iconHalf over the page icon.
        int headerSize = Math.min( maxIconSize, (int) headerHeight -1);
        dateIcon= loadScaledIcon(R.drawable.icon_date_transp, headerSize);
        durationIcon= loadScaledIcon(R.drawable.icon_duration_transp, headerSize);
        timeIcon= loadScaledIcon(R.drawable.icon_watch_transp, headerSize);
        nextIcon= loadScaledIcon(R.drawable.icon_next, headerSize);
        checkIcon= loadScaledIcon(R.drawable.icon_check_transp, headerSize);
        nextDownIcon= loadScaledIcon(R.drawable.icon_next_down_transp, headerSize);
        prevUpIcon= loadScaledIcon(R.drawable.icon_prev_up_transp, headerSize);
        repeatIcon= loadScaledIcon(R.drawable.icon_repeat_date, headerSize);
        backIcon= loadScaledIcon(R.drawable.icon_left_transp, iconSize);
        // Radio icons are an eighth of the space below the header, capped at 64 px; their width
        // also sets the text indent on the repeat and alarm pages and the alarm header hit area.
        headerSize=( newHeight -  (int)headerHeight) / 8;
        headerSize= Math.min( maxIconSize, headerSize);
        radioCheckedIcon= loadScaledIcon(R.drawable.icon_radio_checked_transp, headerSize);
        radioUncheckedIcon= loadScaledIcon(R.drawable.icon_radio_unchecked_transp, headerSize);
    }

    /**
     * Returns true for every event so the view keeps getting the move and up events of the
     * gesture. The calendar waits for ACTION_UP to tell a tap from a scroll, the alarm page is
     * handled here, and other pages act on ACTION_DOWN through handleTap.
     */
    @Override
    public final boolean onTouchEvent( MotionEvent event) {
        float xPosition = event.getX();
        float yPosition = event.getY();
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // Alarm page: the header icon goes back to repeat, rows from 6 down select no alarm or
            // return, the left part picks a unit, and the slider column steps the amount or grabs
            // the thumb.
            if ( mode == 4) {
                DateTimePickerActivity.draggingThumb = false;
                float maxY = headerHeight + 6 * cellHeight;
                int rowIndex = (int)((yPosition - headerHeight) / cellHeight);
                if (yPosition < headerHeight) {
                    if (xPosition < radioCheckedIcon.getWidth())
                        pendingAction = 3;
                } else if (yPosition >= maxY) {
                    // Any row other than 6 at or below maxY is the check bar: alarmMinutes is
                    // rebuilt from the selected unit and amount before returning.
                    if (rowIndex != 6) {
                        if (alarmRow == 6)
                            alarmMinutes = -1;
                        else
                            alarmMinutes = alarmAmounts[alarmRow] * DateTimePickerActivity.unitMinutes[alarmRow];
                        returnResult();
                        return true;
                    }
                     alarmRow = rowIndex;
                }
                else if (xPosition < arrowX) {
// Alarm selection
                    if (rowIndex >= 0 && rowIndex < 6) {
                        alarmRow = rowIndex;
                        updateThumbRect();
                    }
                } else if (alarmRow < alarmAmounts.length) {
                     // A tap above the thumb adds one, below it subtracts one; passing maxMinutes
                     // for the repeat type vibrates instead, while the range limit and zero simply
                     // stop.
                     if (yPosition > headerHeight && yPosition < thumbRect.top) {
                         int alarmAmount = alarmAmounts[alarmRow] + 1;
                        if (alarmAmount < DateTimePickerActivity.rangeLimits[alarmRow]) {
                            if (alarmAmount * DateTimePickerActivity.unitMinutes[alarmRow] < DateTimePickerActivity.maxMinutes[repeatType])
                                 alarmAmounts[alarmRow]++;
                            else
                                GaldatraStorage.vibrate();
                        }
                    }
                    else if (yPosition >= thumbRect.bottom && yPosition < maxY) {
                        if (alarmAmounts[alarmRow] > 0)
                            alarmAmounts[alarmRow]--;
                    } else if (thumbRect.contains(xPosition, yPosition)) {
                         // dragVibrated marks that this drag has already vibrated, so the warning
                         // fires once per drag.
                         activity.dragVibrated = false;
                        DateTimePickerActivity.draggingThumb = true;
                        lastTouchY =yPosition;
                        // break leaves the switch, so grabbing the thumb neither moves it nor
                        // redraws.
                        break;
                    }
                    updateThumbRect();
                }
                invalidate();
                break;
            }
            if ( mode == 0) {
                lastTouchY= yPosition;
                tapPending = true;
            } else
                handleTap(xPosition, yPosition);
            break;
        case MotionEvent.ACTION_UP:
            if ( mode == 4)
                DateTimePickerActivity.draggingThumb = false;
            else if ( mode == 0 && tapPending)
                if (Math.abs(yPosition - lastTouchY) < (height / 30.0f))
                    handleTap(xPosition, yPosition);
            break;
        case MotionEvent.ACTION_MOVE:
            if ( mode == 0) {
                float deltaY = yPosition - lastTouchY;
                // Each half week-row of vertical travel scrolls one week, dragging down showing
                // earlier weeks; lastTouchY resets after each step, so a long drag scrolls several
                // weeks.
                if (Math.abs(deltaY) > weekRowHeight / 2.0f) {
                    lastTouchY= yPosition;
                    shiftGrid( deltaY > 0 ? -7 : 7);
                     tapPending = false;
                }
            } else if ( mode == 4 && DateTimePickerActivity.draggingThumb) {
                 // The thumb follows the finger's change in Y. A top between row 1 and row 4 maps
                 // to a fraction from 1 down to 0 of rangeLimits; positions outside that band are
                 // ignored, but lastTouchY still moves.
                 float thumbPos = yPosition - lastTouchY + thumbRect.top;
                float top = headerHeight + cellHeight;
                if (thumbPos >= top && thumbPos <= headerHeight + 4 * cellHeight) {
                    float value = 1.0f - (thumbPos - top) / (3.0f * cellHeight);
                    int alarmAmount = (int)(value * DateTimePickerActivity.rangeLimits[alarmRow]);
                     if (alarmAmount < DateTimePickerActivity.rangeLimits[alarmRow]) {
                        if (DateTimePickerActivity.unitMinutes[alarmRow] * alarmAmount < DateTimePickerActivity.maxMinutes[repeatType]) {
                            alarmAmounts[alarmRow] =alarmAmount;
                            thumbRect.top = thumbPos;
                            thumbRect.bottom = thumbPos + cellHeight;
                        } else if (!activity.dragVibrated) {
                            GaldatraStorage.vibrate();
                            activity.dragVibrated = true;
                        }
                    }
                }
                lastTouchY= yPosition;
                invalidate();
            }
            break;
        }
        return true;
    }
}
