/*
 * Draws a folder or contact settings editor on a Canvas and handles its touches, in one of two
 * modes: a scrolling form when activity.mode is 0 and a dial keypad otherwise. onSizeChanged
 * derives every size from the view dimensions, loads the scaled icons and builds the first preview
 * through updatePhoto, so it has to run before onDraw can paint anything meaningful. onDraw lays
 * the form out in rows of itemSize pixels and writes the alignment hit rects, saveBarRow and
 * maxScrollY, which onTouchEvent later reads to map taps back to the same rows and right-edge
 * slots. Slow work, such as picking contacts, rebuilding the preview or saving, is recorded in
 * activity.pendingAction; onDraw then draws a busy clock and schedules activity.actionHandler, and
 * performPendingAction runs the work and clears the code. Most state, including the entry lists,
 * the preview and the chosen options, is kept on the shared PhoneMail activity rather than in this
 * view.
 */
package com.galdatra.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

final class KeypadView extends View {

    /**
     * GaldatraStorage.backgroundBitmap scaled so that its shorter side equals previewSize.
     * updatePhoto builds it only while it is null, so callers set it to null to force a rebuild. A
     * tap on slot 1 of row 1 is accepted only while it exists.
     */
    Bitmap photoScaled = null;
    /**
     * The top-left previewSize square of photoScaled, shrunk to itemSize, drawn in slot 1 of row 1
     * as the background-image choice.
     */
    Bitmap cropThumb;
    /**
     * The folder's current photo from loadPhoto, scaled to itemSize wide and cut to a square when
     * it is taller than wide. It is built once while null, and its presence enables the row 2 slot
     * 1 choice.
     */
    Bitmap iconThumb;
    /**
     * Height of one form row and side of each list icon, in pixels. It is 0 until onSizeChanged
     * sets it.
     */
    int itemSize;
    /**
     * Horizontal step between icons counted from the right edge, itemSize plus padding;
     * onTouchEvent divides by it to find the tapped slot.
     */
    float slotWidth;
    final PhoneMail activity;
    /**
     * Baseline of the typed number inside the keypad display box.
     */
    int numberY;
    int halfItemSize;
    float padding;
    float textSize;
    float numberTextSize;
    Paint textPaint;
    Paint fillPaint;
    Paint strokePaint;
    Paint scrollPaint;
    /**
     * Largest allowed scrollOffset. onDraw recomputes it from the content height on each frame,
     * and selectItem and removeSelectedItem also set it so the scroll jumps before the next draw.
     */
    float maxScrollY;
    /**
     * Pixels the form is scrolled up. Each form row is drawn at its row index times itemSize minus
     * this value, and clampScroll keeps it within 0..maxScrollY.
     */
    float scrollOffset;
    /**
     * Keypad character picked at ACTION_DOWN. A space means no key, and ACTION_UP sets it back to
     * a space after acting on it.
     */
    char pressedKey = ' ';
    int textOffsetY;
    /**
     * rowCount includes the top row used for the number display, so keys occupy rows 1 to rowCount
     * - 1.
     */
    int rowCount;
    int columnCount;
    int cellHeight;
    int cellWidth;
    /**
     * gridLeft and gridTop centre the key grid. The last column and row count only cellSize, not a
     * full cell, because each key bitmap is cellSize square.
     */
    int gridLeft;
    int gridTop;
    int cellSize;
    int textOffsetX;
    Bitmap deleteKeyIcon;
    Bitmap closeKeyIcon;
    Bitmap keyBackground;
    Bitmap keyPressedBackground;
    /**
     * Rounded box in the top keypad row that frames the typed number; drawKeypad also clips the
     * number text to it.
     */
    RectF numberRect;
    float strokeWidth;
    float echoTextSize;
    Bitmap storageIcon;
    Bitmap phoneIcon;
    Bitmap phoneFullIcon;
    Bitmap emailIcon;
    Bitmap emailFullIcon;
    Bitmap dispatchIcon;
    Bitmap selectIcon;
    Bitmap tagIcon;
    Bitmap tagFullIcon;
    Bitmap addTagIcon;
    Bitmap checkIcon;
    Bitmap checkSmallIcon;
    Bitmap checkBorderIcon;
    Bitmap invalidIcon;
    Bitmap googleContactIcon;
    Bitmap simContactIcon;
    Bitmap dialerIcon;
    Bitmap galleryIcon;
    Bitmap cameraIcon;
    Bitmap rotateIcon;
    Bitmap rotateLeftIcon;
    Bitmap alignLeftIcon;
    Bitmap alignHCenterIcon;
    Bitmap alignRightIcon;
    Bitmap alignTopIcon;
    Bitmap alignCenterIcon;
    Bitmap alignBottomIcon;
    Bitmap landscapeCenterIcon;
    Bitmap portraitCenterIcon;
    Bitmap atIcon;
    Bitmap garbageIcon;
    Bitmap closeSmallIcon;
    Paint dotPaint;
    /**
     * Vertical movement of the last ACTION_MOVE, positive when the finger moves up, which is also
     * the direction scrollOffset grows. ACTION_UP divides it by the last move interval to get the
     * fling velocity.
     */
    float dragDelta;
    /**
     * Absolute movement summed over one gesture. Once it is above dragThreshold the gesture counts
     * as a drag and ACTION_UP skips tap handling.
     */
    float dragDistance;
    /**
     * The shorter view side divided by diagonalDivisor + 1, set in onSizeChanged.
     */
    float dragThreshold;
    float lastTouchY;
    float scrollBarLeft;
    float scrollBarRight;
    // 0 until the first onSizeChanged; before that a picked picture is kept in activity.photo.
    int displayState;

    /**
     * Prepares the paints only. Sizes and bitmaps stay unset until onSizeChanged, which onDraw
     * depends on. The view's context is also stored in GaldatraStorage.appContext for the storage
     * helpers.
     */
    KeypadView(final PhoneMail activity,
               final Context context) {
        super(context);
        this.activity = activity;
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setFakeBoldText(true);
        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(0xff333333);
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        scrollPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        scrollPaint.setStyle(Paint.Style.FILL);
        scrollPaint.setColor(0x88888888);
        dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dotPaint.setStrokeWidth(1);
        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setStrokeJoin(Paint.Join.ROUND);
        dotPaint.setStrokeCap(Paint.Cap.SQUARE);
        itemSize = 0;
        scrollOffset = 0;
        iconThumb = null;
        GaldatraStorage.appContext = this.getContext();
    }

    /**
     * Returns the folder's current picture. Hidden folders first try a built-in contact icon
     * chosen by the second letter of folderName, so folderName needs at least two characters then.
     * A letter outside the icon table falls through to the folder's .jpg file. Example: a second
     * letter 'C' gives index 2.
     */
    final Bitmap loadPhoto() {
        Bitmap icon = null;
        if (activity.isHidden) {
            // the second letter of the folder name selects a built-in contact icon
            final int iconIndex = activity.folderName.charAt(1) - 'A';
            if (iconIndex >= 0 && iconIndex < GaldatraStorage.contactIcons.length) {
                icon = BitmapFactory.decodeResource(activity.resources,
                        GaldatraStorage.contactIcons[iconIndex]);
            }
        }
        return icon == null ? activity.loadBitmap(activity.folder + ".jpg") : icon;
    }

    /**
     * Decodes a drawable and scales it to a square of activity.iconSize, so iconSize has to be set
     * first; onSizeChanged does this twice, once for keypad bitmaps and once for list icons.
     */
    private Bitmap loadScaledIcon(final int icon) {
        return Bitmap.createScaledBitmap(
                BitmapFactory.decodeResource(activity.resources, icon),
                activity.iconSize, activity.iconSize, true);
    }

    /**
     * Selects an entry and scrolls to the end of the list. index -1 means the last entry, as after
     * an append. The target puts the bottom of row selectedPosition + 16 at the screen bottom;
     * entries start at row 14, and the extra rows cover the gap row and the save bar. Example:
     * index 2 with itemSize 80 and viewHeight 1280 gives (2 + 1 + 16) * 80 - 1280 = 240. A
     * negative result means everything fits, and both values become 0.
     */
    private void selectItem(final int index, final ArrayList items) {
        if (index == -1) {
            activity.selectedPosition = items.size() - 1;
        } else {
            activity.selectedPosition = index;
        }

        scrollOffset = this.maxScrollY = (activity.selectedPosition
                + 1 + 16)
                * itemSize
                - this.activity.viewHeight;

        if (scrollOffset < 0) {
            scrollOffset = this.maxScrollY = 0;
        }
    }

    /**
     * Builds the choice thumbnails and activity.previewBitmap. photoScaled and cropThumb are
     * rebuilt if missing. When an icon type is set, the old preview is recycled and a new source
     * is loaded: type 0 uses photoScaled, a non-null newPhoto is used for every other type, and
     * with no newPhoto type 2 reads iconFile and type 3 uses loadPhoto. The source is rotated by
     * photoRotation and then scaled and cropped to the previewSize square according to alignment.
     * Each OutOfMemoryError shows no_mem and returns at once, skipping the remaining steps.
     */
    @SuppressWarnings("boxing")
    final void updatePhoto(Bitmap newPhoto) {
        // The redraw is requested at the start, so it also follows an early return.
        invalidate();

        // Only rebuilt while photoScaled is null; the rotate tap sets it to null for type 0 to get
        // a fresh copy.
        if (GaldatraStorage.backgroundBitmap != null && photoScaled == null) {
            final int w = GaldatraStorage.backgroundBitmap.getWidth(), h = GaldatraStorage.backgroundBitmap
                    .getHeight();
            if (w < h) {
                // The shorter side is scaled to previewSize. Example: 1000x2000 with previewSize 200 gives
                // 200x400.
                int scaledHeight = (int) ((float) (h * this.activity.previewSize) / w);
                // A zero size is skipped, which leaves photoScaled null, so cropThumb is not built
                // either.
                if (scaledHeight > 0) {
                    try {
                        photoScaled = Bitmap.createScaledBitmap(
                                GaldatraStorage.backgroundBitmap,
                                this.activity.previewSize, scaledHeight, true);
                    } catch (final OutOfMemoryError e) {
                        this.activity.showError(R.string.no_mem);
                        return;
                    }
                }
            } else {
                // Landscape or square: the height is the shorter side here. Example: 2000x1000
                // with previewSize 200 gives 400x200.
                int scaledWidth = (int) ((float) (w * this.activity.previewSize) / h);
                if (scaledWidth > 0) {
                    try {
                        photoScaled = Bitmap.createScaledBitmap(
                                GaldatraStorage.backgroundBitmap, scaledWidth,
                                this.activity.previewSize, true);
                    } catch (final OutOfMemoryError e) {
                        this.activity.showError(R.string.no_mem);
                        return;
                    }
                }
            }
            if (photoScaled != null) {
                try {
                    // The shorter side is previewSize, so a previewSize square taken from the
                    // top-left corner fits inside photoScaled.
                    cropThumb = Bitmap.createBitmap(photoScaled, 0, 0,
                            this.activity.previewSize, this.activity.previewSize);
                } catch (final OutOfMemoryError e) {
                    this.activity.showError(R.string.no_mem);
                    return;
                }
                // The square is then shrunk to one row height for drawing in the form.
                cropThumb = Bitmap.createScaledBitmap(cropThumb, itemSize,
                        itemSize, true);
            }
        }

        // With iconType -1 the preview and its hit rects are left untouched.
        if (this.activity.iconType != -1) {
            int x = 0, y = 0, width, height;
            // The previous preview is recycled before any replacement is loaded.
            PhoneMail.recycleBitmap(this.activity.previewBitmap);
            this.activity.previewBitmap = null;

            // Type 0 starts from photoScaled, the background already scaled so its shorter side is
            // previewSize.
            if (this.activity.iconType == 0) {
                if (photoScaled != null) {
                    try {
                        this.activity.previewBitmap = Bitmap
                                .createBitmap(photoScaled);
                    } catch (final OutOfMemoryError e) {
                        this.activity.showError(R.string.no_mem);
                        return;
                    }
                }
            } else if (newPhoto == null) {
                // With no new photo, types 2 and 3 reload their source from storage on every call.
                if (this.activity.iconType == 2) {
                    this.activity.previewBitmap = this.activity
                            .loadBitmap(this.activity.iconFile);
                } else if (this.activity.iconType == 3) {
                    this.activity.previewBitmap = loadPhoto();
                    // iconThumb is made only here and only once. Example: a 400x600 photo with
                    // itemSize 80 becomes 80x120, which is then cut to its top 80x80 square.
                    if (iconThumb == null && this.activity.previewBitmap != null) {
                        width = this.activity.previewBitmap.getWidth();
                        height = this.activity.previewBitmap.getHeight();
                        int newHeight = itemSize * height / width;
                        if (newHeight > 0) {
                            try {
                                iconThumb = Bitmap
                                        .createScaledBitmap(
                                                this.activity.previewBitmap,
                                                itemSize, newHeight, true);
                            } catch (final OutOfMemoryError e) {
                                this.activity.showError(R.string.no_mem);
                                return;
                            }
                            height = iconThumb.getHeight();
                            width = iconThumb.getWidth();
                            if (height > width) {
                                try {
                                    iconThumb = Bitmap.createBitmap(iconThumb,
                                            0, 0, width, width);
                                } catch (final OutOfMemoryError e) {
                                    this.activity.showError(R.string.no_mem);
                                    return;
                                }
                            }
                        }
                    }
                }
            } else {
                // A non-null newPhoto is used as the source for every type other than 0.
                this.activity.previewBitmap = newPhoto;
            }

            if (this.activity.previewBitmap != null) {
                // Rotation comes before measuring, so orientation, scaling and crop offsets all
                // work on the rotated image.
                if (this.activity.photoRotation != 0) {
                    this.activity.previewBitmap = GaldatraStorage
                            .rotateBitmap(this.activity.previewBitmap,
                                    this.activity.photoRotation);
                }
                width = this.activity.previewBitmap.getWidth();
                height = this.activity.previewBitmap.getHeight();
                // isNonSquare marks a non-square image, which enables the alignment buttons. isLandscape
                // marks landscape, which selects the horizontal alignment icons.
                this.activity.isNonSquare = (width != height);

                this.activity.isLandscape = (width > height);
                if (this.activity.isLandscape) {
                    // alignment 3 fits the whole image inside the square, so the long side
                    // becomes previewSize. The "> 0 ? : 1" keeps createScaledBitmap from getting a
                    // zero size, which it rejects.
                    if (this.activity.alignment == 3) {
                        // Example: 400x300 with previewSize 200 gives 200x150.
                        final int fitHeight = this.activity.previewSize * height / width;
                        try {
                            this.activity.previewBitmap = Bitmap
                                    .createScaledBitmap(this.activity.previewBitmap,
                                            this.activity.previewSize,
                                            fitHeight > 0 ? fitHeight : 1, true);
                        } catch (final OutOfMemoryError e) {
                            this.activity.showError(R.string.no_mem);
                            return;
                        }
                    } else {
                        // Other alignments scale the short side to previewSize and crop. Example:
                        // 300x200 with previewSize 200 needs no scaling. alignment 1 then gives x =
                        // (300 - 200) / 2 = 50, and alignment 2 gives x = 100.
                        if (height != this.activity.previewSize) {
                            int scaledWidth = this.activity.previewSize * width / height;
                            try {
                                this.activity.previewBitmap = Bitmap
                                        .createScaledBitmap(
                                                this.activity.previewBitmap,
                                                scaledWidth > 0 ? scaledWidth : 1,
                                                this.activity.previewSize, true);
                            } catch (final OutOfMemoryError e) {
                                this.activity.showError(R.string.no_mem);
                                return;
                            }
                        }
                        // The height is taken as previewSize rather than measured, because the
                        // bitmap was scaled to that height or already had it. alignment 0 keeps x
                        // at 0, the left edge.
                        width = this.activity.previewBitmap.getWidth();
                        height = this.activity.previewSize;

                        if (this.activity.alignment == 1) {
                            x = (width - height) / 2;
                        } else if (this.activity.alignment == 2) {
                            x = width - height;
                        }
                    }
                } else {
                    // Mirrors the landscape branch with the axes swapped. A square image also
                    // lands here, and its crop offsets all come out 0.
                    if (this.activity.alignment == 3) {
                        // Example: 300x400 with previewSize 200 gives 150x200.
                        final int fitWidth = this.activity.previewSize * width / height;
                        try {
                            this.activity.previewBitmap = Bitmap
                                    .createScaledBitmap(this.activity.previewBitmap,
                                            fitWidth > 0 ? fitWidth : 1,
                                            this.activity.previewSize, true);
                        } catch (final OutOfMemoryError e) {
                            this.activity.showError(R.string.no_mem);
                            return;
                        }
                    } else {
                        // Example: 300x600 with previewSize 200 becomes 200x400. alignment 1 then
                        // gives y = (400 - 200) / 2 = 100, and alignment 2 gives y = 200.
                        if (width != this.activity.previewSize) {
                            int scaledHeight = this.activity.previewSize * height / width;
                            try {
                                this.activity.previewBitmap = Bitmap
                                        .createScaledBitmap(
                                                this.activity.previewBitmap,
                                                this.activity.previewSize,
                                                scaledHeight > 0 ? scaledHeight : 1, true);
                            } catch (final OutOfMemoryError e) {
                                this.activity.showError(R.string.no_mem);
                                return;
                            }
                        }
                        width = this.activity.previewSize;
                        height = this.activity.previewBitmap.getHeight();

                        if (this.activity.alignment == 1) {
                            y = (height - width) / 2;
                        } else if (this.activity.alignment == 2) {
                            y = height - width;
                        }
                    }
                }

                // Cut the previewSize square at (x, y). Fit mode keeps the whole scaled image.
                if (this.activity.previewBitmap != null) {
                    if (this.activity.alignment != 3) {
                        try {
                            this.activity.previewBitmap = Bitmap.createBitmap(
                                    this.activity.previewBitmap, x, y,
                                    this.activity.previewSize, this.activity.previewSize);
                        } catch (final OutOfMemoryError e) {
                            this.activity.showError(R.string.no_mem);
                            return;
                        }
                    }

                    // Fresh empty rects are created here. onDraw fills in their positions on each
                    // frame, and onTouchEvent tests taps against them.
                    this.activity.alignStartRect = new RectF();
                    this.activity.alignCenterRect = new RectF();
                    this.activity.fitRect = new RectF();
                    this.activity.alignEndRect = new RectF();
                }
            }
            // Without a preview the hit rects are null. Touch code reaches them only when
            // previewBitmap is not null.
            if (this.activity.previewBitmap == null) {
                this.activity.alignEndRect = this.activity.fitRect = this.activity.alignCenterRect = this.activity.alignStartRect = null;
            }

        }
    }

    /**
     * Shows the error, recycles the given bitmap when there is one, resets the rotation to 0 and
     * rebuilds the preview from the unrotated source.
     */
    private void showErrorAndReload(final Bitmap bitmap, final int errorId) {
        this.activity.showError(errorId);
        PhoneMail.recycleBitmap(bitmap);
        this.activity.photoRotation = 0;
        updatePhoto(null);
    }

    /**
     * Paints keypad mode in this order: the key grid, the number display box, a large echo of the
     * pressed key and the typed number. The clip set near the end stays on the canvas until the
     * method returns, so it has to come last.
     */
    private void drawKeypad(final Canvas canvas) {
        canvas.drawColor(0xff000000);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(this.textSize);
        textPaint.setColor(0xffffffff);

        // hasNumber is true once a number has been typed. It makes the 'V' key show the pressed
        // background instead of the close icon.
        final boolean hasNumber = activity.number.length() > 0;
        // keyIndex walks keyLayouts in reading order. Each layout needs (rowCount - 1) * columnCount
        // keys, which is 15 for both 4x5 and 6x3.
        for (int i = 1, keyIndex = 0; i < rowCount; i++) {
            for (int j = 0; j < columnCount; j++, keyIndex++) {
                // Key characters come from PhoneMail.keyLayouts, using the layout onSizeChanged
                // chose: 0 for landscape and 1 for portrait.
                final char key = PhoneMail.keyLayouts[activity.keyLayoutIndex]
                        [keyIndex];
                final Bitmap background;
                // 'V' and '<' are drawn as icon bitmaps without a label; only keys drawn on
                // keyBackground get their character written on top.
                if (key == 'V') {
                    background = (hasNumber ? this.keyPressedBackground
                            : this.closeKeyIcon);
                } else if (key == '<') {
                    background = this.deleteKeyIcon;
                } else {
                    background = this.keyBackground;
                }

                // Cells advance by the full cell pitch, but each bitmap is only cellSize square.
                // Example: 720x1280 portrait gives cellHeight 213, cellWidth 240, cellSize 213,
                // gridLeft (720 - 693) / 2 = 13 and gridTop (1280 - 1278) / 2 = 1.
                final int x = this.cellWidth * j + gridLeft, y = this.cellHeight
                        * i + gridTop;
                canvas.drawBitmap(background, x, y, null);
                if (background == this.keyBackground) {
                    canvas.drawText("" + key, this.textOffsetX + x, this.textOffsetY
                            + y, this.textPaint);
                }
            }
        }

        // The box is drawn twice: a filled dark rounded rect, then a light stroked outline on top,
        // both with a corner radius of one twentieth of its width.
        strokePaint.setColor(0xff333333);
        strokePaint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(numberRect, this.numberRect.width() / 20,
                this.numberRect.width() / 20, strokePaint);

        strokePaint.setColor(0xffdddddd);
        strokePaint.setStyle(Paint.Style.STROKE);
        canvas.drawRoundRect(numberRect, this.numberRect.width() / 20,
                this.numberRect.width() / 20, strokePaint);

        // A pressed key is echoed in large text centred at the top, with its baseline at
        // echoTextSize; the 'V' and '<' control keys are not echoed.
        if (this.pressedKey != ' ' && this.pressedKey != 'V'
                && this.pressedKey != '<') {
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(this.echoTextSize);
            canvas.drawText("" + this.pressedKey, this.activity.centerX,
                    this.echoTextSize, textPaint);
        }

        textPaint.setTextAlign(Paint.Align.RIGHT);
        textPaint.setTextSize(this.numberTextSize);
        // The number is right-aligned against the box's right edge, so with the clip a long number
        // loses its leading digits at the left side.
        canvas.clipRect(numberRect.left + this.strokeWidth,
                numberRect.top, numberRect.right, numberRect.bottom);
        canvas.drawText(activity.number, this.numberRect.right
                - this.strokeWidth * 2, this.numberY, this.textPaint);
    }

    /**
     * Runs the action requested by a touch through activity.pendingAction, then always resets it to 0.
     * While pendingAction is nonzero, onDraw draws the busy clock and schedules actionHandler.
     */
    final void performPendingAction() {
        // Any other nonzero code does nothing here but is still reset to 0 below.
        if (activity.pendingAction == 1) {
            PhoneMail.loadSimContactsInBackground(activity);
        } else if (activity.pendingAction == 2) {
            PhoneMail.pickContact(activity, 0);
        } else if (activity.pendingAction == 6) {
            PhoneMail.pickContact(activity, 3);
        } else if (activity.pendingAction == 5) {
            PhoneMail.view.saveFolder();
        } else if (activity.pendingAction == 7) {
            PhoneMail.loadPickedImage(activity);
        } else if (activity.pendingAction == 8) {
            // Code 8 is queued by the alignment, icon-choice and rotation taps in onTouchEvent,
            // each after calling clearPendingPhoto.
            PhoneMail.view.updatePhoto(activity.pendingPhoto);
        }
        activity.pendingAction = 0;
    }

    /**
     * Writes the folder to storage and closes the editor with RESULT_OK and a "done" extra. The
     * steps run in order: icon file, the new folder directory, the flags file, contact.info and
     * the shortcut bitmap reload. Nothing is saved when no icon type is set or when type 0 has no
     * background. Each failure returns early without finishing; most of them show an error first.
     */
    private void saveFolder() {
        // The redraw is requested first, so each early return still gets one.
        invalidate();
        if (activity.iconType == -1
                || activity.iconType == 0 && GaldatraStorage.backgroundBitmap == null) {
            return;
        }
        // The preview is recycled before the full-size bitmap is loaded.
        PhoneMail.recycleBitmap(activity.previewBitmap);
        activity.previewBitmap = null;
        final int phoneCount = activity.phoneInfo.size();
        final int emailCount = activity.emailInfo.size();
        final int tagCount = activity.tagInfo.size();
        String path = activity.folder;
        // A new folder gets a fresh name under activity.folder: "~" followed by the current time
        // in milliseconds.
        if (activity.isCreate) {
            path = path + "/~" + System.currentTimeMillis();
        }
        // The icon is rewritten only when creating, when it does not come from the folder's own
        // photo (type 3), or when a rotation has to be applied; editing with the existing photo
        // unrotated keeps the current file.
        if (activity.isCreate || activity.iconType != 3 || activity.photoRotation != 0) {
            Bitmap bitmap;
            if (activity.iconType == 0) {
                try {
                    bitmap = Bitmap.createBitmap(GaldatraStorage.backgroundBitmap);
                } catch (final OutOfMemoryError e) {
                    activity.showError(R.string.no_mem);
                    return;
                }
            } else if (activity.iconType == 2) {
                bitmap = activity.loadBitmap(activity.iconFile);
            } else if (activity.iconType == 3) {
                bitmap = loadPhoto();
            } else {
                bitmap = null;
            }
            if (bitmap == null) {
                return;
            }
            if (activity.photoRotation != 0) {
                bitmap = GaldatraStorage.rotateBitmap(bitmap, activity.photoRotation);
            }
            // the saved icon is limited to half of the larger screen side
            final int maxSize = Math.max(activity.viewWidth, activity.viewHeight) >> 1;
            final int width = bitmap.getWidth();
            final int height = bitmap.getHeight();
            // Example: maxSize 640 and a 1600x1200 bitmap give 640x480. A bitmap already within
            // maxSize is saved at its own size.
            if (width > height) {
                if (width > maxSize) {
                    final int newHeight = height * maxSize / width;
                    if (newHeight > 0) {
                        try {
                            bitmap = Bitmap.createScaledBitmap(bitmap, maxSize, newHeight, true);
                        } catch (final OutOfMemoryError e) {
                            activity.showError(R.string.no_mem);
                            return;
                        }
                    }
                }
            } else if (height > maxSize) {
                final int newWidth = width * maxSize / height;
                if (newWidth > 0) {
                    try {
                        bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, maxSize, true);
                    } catch (final OutOfMemoryError e) {
                        activity.showError(R.string.no_mem);
                        return;
                    }
                }
            }
            final String iconPath = path + ".jpg";
            final File iconFile = new File(iconPath);
            // Any existing icon file is deleted before saveBitmap writes the new one.
            if (iconFile.exists()) {
                iconFile.delete();
            }
            if (!GaldatraStorage.saveBitmap(bitmap, iconPath)) {
                showErrorAndReload(bitmap, R.string.cant_save_icon);
                return;
            }
            // The directory is made after the icon, which is stored beside it as path + ".jpg"
            // rather than inside it.
            if (activity.isCreate && !GaldatraStorage.makeDirs(path)) {
                showErrorAndReload(null, R.string.cant_create_folder);
                return;
            }
        }
        final boolean hasPhones = phoneCount > 0;
        final boolean hasEmails = emailCount > 0;
        final boolean hasTags = tagCount > 0;
        // The flags file is written on each save, including an edit with no contact entries.
        GaldatraStorage.writeFlagsFile(path, activity.dispatchType, hasPhones, hasEmails, hasTags,
                activity.alignment);
        // contact.info is deleted first and recreated only when some list has entries, so emptying
        // all lists leaves no file.
        final File infoFile = new File(path + "/contact.info");
        if (infoFile.exists()) {
            infoFile.delete();
        }
        if (hasPhones || hasEmails || hasTags) {
            // Each entry is one line with a prefix for its list: '#' phone, '@' email, '-' tag, in
            // list order. try-with-resources closes the writer and the stream even when a write
            // fails.
            try (final FileOutputStream stream = new FileOutputStream(infoFile);
                 final OutputStreamWriter writer = new OutputStreamWriter(stream)) {
                for (int i = 0; i < phoneCount; i++) {
                    writer.write("#" + (String) activity.phoneInfo.get(i) + "\n");
                }
                for (int i = 0; i < emailCount; i++) {
                    writer.write("@" + (String) activity.emailInfo.get(i) + "\n");
                }
                for (int i = 0; i < tagCount; i++) {
                    writer.write("-" + (String) activity.tagInfo.get(i) + "\n");
                }
            } catch (final IOException e) {
                // The entries stay in the editor, so the user can save again.
                showErrorAndReload(null, R.string.cant_write_file);
                return;
            }
        }
        // After the files are written, the shortcut bitmap for the path is reloaded, sized by the
        // larger screen side.
        GaldatraStorage.reloadShortcutBitmap(path, Math.max(activity.viewWidth, activity.viewHeight));
        final Intent intent = new Intent();
        intent.putExtra("done", true);
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }

    /**
     * Scrolls by whole rows; a negative count scrolls up, and clampScroll holds the result in
     * range.
     */
    final void scrollByItems(final int count) {
        scrollOffset += itemSize * count;
        clampScroll();
        invalidate();
    }

    /**
     * A duplicate, as judged by isSameText, is not added again; the existing entry is selected
     * whatever select says. A new item is appended and selected only when select is true.
     */
    final void addItem(final String item, final ArrayList items,
                       final boolean select) {
        // isNew stays true unless a match is found, and the scan stops at the first match.
        // Selecting an existing match also scrolls to the end of the list through selectItem.
        boolean isNew = true;
        for (int i = 0, j = items.size(); i < j; i++) {
            if (GaldatraStorage.isSameText(item,
                    (String) items.get(i))) {
                selectItem(i, items);
                isNew = false;
                break;
            }
        }
        if (isNew) {
            items.add(item);
            if (select) {
                selectItem(-1, items);
            }
        }
    }

    /**
     * true closes without saving. false requests a save through pendingAction 5, but only when canSave
     * allows it.
     */
    private void closeOrSave(boolean isClose) {
        if (isClose) {
            activity.finish();
        } else if (canSave()) {
            activity.pendingAction = 5;
        }
    }

    /**
     * One fling step. flingVelocity is the velocity in pixels per ms and flingDeceleration the slowdown per ms.
     * The velocity shrinks by flingDeceleration * elapsed per step. Steps keep being scheduled until the
     * velocity crosses zero or the scroll hits an end.
     */
    final void fling() {
        // A zero velocity ends the chain of steps; ACTION_UP sets it nonzero only for a release
        // soon after the last move.
        if (Math.abs(this.activity.flingVelocity) <= 0f) {
            return;
        }
        // The first step measures from the same previousTouchTime that ACTION_UP used, and later
        // steps measure from the previous step.
        this.activity.lastTouchTime = System.currentTimeMillis();
        final long elapsed = activity.lastTouchTime
                - this.activity.previousTouchTime;
        this.activity.previousTouchTime = this.activity.lastTouchTime;
        invalidate();

        final float previousVelocity = this.activity.flingVelocity;
        // Because onTouchEvent sets flingDeceleration to flingVelocity / 2000, every fling stops after about 2000
        // ms. Example: 30 px in 100 ms gives 0.3 px/ms, and after 2000 ms 0.3 - 0.00015 * 2000 =
        // 0.
        this.activity.flingVelocity -= this.activity.flingDeceleration * elapsed;

        // stop when the velocity changes sign
        if (previousVelocity < 0 && this.activity.flingVelocity >= 0
                || previousVelocity >= 0 && this.activity.flingVelocity < 0) {
            this.activity.flingVelocity = 0;
        } else {
            // Example: 0.3 px/ms and a 16 ms step first lower the velocity by 0.00015 * 16, then
            // move about 4.8 px.
            scrollOffset += elapsed * this.activity.flingVelocity;
            // true means the offset was still in range, so another step is scheduled through
            // flingHandler; reaching either end stops the fling.
            if (clampScroll()) {
                PhoneMail.flingHandler.scheduleUpdate();
            } else {
                this.activity.flingVelocity = 0;
            }
        }
    }

    /**
     * Removes the selected entry of the current list, clears the selection and scrolls to the end
     * as selectItem does. selectedPosition has to be a valid index, because ArrayList.remove(int)
     * throws for -1. An empty list counts as one row for the "list empty" line that onDraw draws
     * in its place: (1 + 16) * itemSize is the bottom of the save bar at row 16.
     */
    final void removeSelectedItem() {
        final ArrayList items = activity.currentList();
        items.remove(activity.selectedPosition);
        activity.selectedPosition = -1;
        int size = items.size();
        if (size == 0) {
            size = 1;
        }
        size += 16;
        scrollOffset = this.maxScrollY = size * itemSize - activity.viewHeight;
        if (this.maxScrollY < 0) {
            scrollOffset = 0;
            this.maxScrollY = 0;
        }
        clampScroll();
        invalidate();
    }

    /**
     * Pulls scrollOffset back into 0..maxScrollY and reports whether it was already inside; 0 and
     * maxScrollY count as inside. fling stops on false.
     */
    final boolean clampScroll() {
        final boolean inRange;
        if (scrollOffset < 0) {
            inRange = false;
            scrollOffset = 0;
        } else if (scrollOffset > this.maxScrollY) {
            inRange = false;
            scrollOffset = this.maxScrollY;
        } else {
            inRange = true;
        }
        return inRange;
    }

    /**
     * Saving needs a chosen icon type and a preview. Dispatch types 1 and 2 also need at least one
     * phone or one email entry; types 0 and 3 and above need no entries. The save bar shows
     * checkBorderIcon or invalidIcon according to this result.
     */
    private boolean canSave() {
        return (activity.iconType >= 0)
                && activity.previewBitmap != null
                && (activity.dispatchType == 0
                || activity.dispatchType >= 3
                || (activity.dispatchType == 1 && activity.phoneInfo.size() > 0) || (activity.dispatchType == 2 && activity.emailInfo
                .size() > 0));
    }

    /**
     * Decides whether the contact section, rows 12 onward, is shown: contacts always get it, and
     * folders get it once a dispatch type above 0 is picked or any list has entries. When false,
     * the save bar moves up to row 12 and onTouchEvent finds it through saveBarRow.
     */
    private boolean hasContent() {
        return activity.isContact
                || activity.dispatchType > 0
                || activity.phoneInfo.size() > 0
                || activity.emailInfo.size() > 0 || activity.tagInfo.size() > 0;
    }

    /**
     * Form rows, each itemSize tall and shifted up by scrollOffset: 0 title, 1 to 4 icon choices
     * and preview, 5 dispatch label, 6 to 10 dispatch choices, 12 contact tabs, 13 actions for the
     * current list, 14 onward list entries, then a gap row and the save bar. Besides drawing, it
     * writes the alignment rects, saveBarRow and maxScrollY that touch handling and scrolling
     * read.
     */
    @Override
    @SuppressWarnings("boxing")
    protected final void onDraw(final Canvas canvas) {
        if (this.activity.mode == 0) {
            canvas.drawColor(0xff000000);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setColor(0xffffffff);
            textPaint.setTextSize(itemSize * 0.55f);
            // The title baseline sits near the middle of row 0. Example: itemSize 80 gives (80 +
            // 44) / 2.2, about 56, before the scroll is subtracted.
            float offsetY = (itemSize + itemSize * 0.55f)
                    / 2.2f - scrollOffset;

            int titleResId = 0;
            float slot1X = 0;
            boolean showContacts = hasContent();
            if (this.activity.isContact) {
                titleResId = this.activity.isCreate ? R.string.create_contact
                        : R.string.contact_settings;
            } else {
                titleResId = this.activity.isCreate ? R.string.create_folder : R.string.folder_settings;
            }
            canvas
                    .drawText(this.activity.getText(titleResId).toString(),
                            this.activity.centerX, offsetY, textPaint);
            textPaint.setTextAlign(Paint.Align.LEFT);
            canvas
                    .drawText(this.activity
                                    .getText(R.string.folder_icon).toString(),
                            0, offsetY + itemSize, textPaint);
            if (showContacts) {
                canvas
                        .drawText(this.activity
                                .getText(R.string.contact).toString(), 0,
                                offsetY + itemSize * 12, textPaint);
            }
            canvas
                    .drawText(this.activity
                                    .getText(R.string.folder_dispatch)
                                    .toString(), 0, offsetY + itemSize * 5,
                            textPaint);

            // row1Y is the screen top of row 1. Icon choices sit in slots counted from the right
            // edge: slot 0 at viewWidth - slotWidth and slot 1 one slotWidth further left.
            float row1Y = itemSize - scrollOffset;
            // Hidden folders get no icon choices or rotation buttons, and onTouchEvent also
            // ignores their taps on rows 1 to 4.
            if (!this.activity.isHidden) {
                canvas.drawBitmap(galleryIcon,
                        this.activity.viewWidth - this.slotWidth, row1Y, null);
                slot1X = this.activity.viewWidth - this.slotWidth - this.slotWidth;
                if (this.photoScaled != null) {
                    canvas.drawBitmap(cropThumb, slot1X, row1Y, null);
                }

                float iconY = row1Y + itemSize;
                if (this.iconThumb != null) {
                    canvas.drawBitmap(this.iconThumb, slot1X, iconY, null);
                }
                canvas.drawBitmap(googleContactIcon,
                        this.activity.viewWidth - this.slotWidth, iconY, null);

                iconY += itemSize;
                if (GaldatraStorage.showExtraShortcuts) {
                    canvas.drawBitmap(cameraIcon,
                            this.activity.viewWidth - this.slotWidth, iconY,
                            null);
                }

                // The rotation buttons go on row 4 only when a preview exists, which matches the
                // previewBitmap check on tap.
                if (this.activity.previewBitmap != null) {
                    iconY += itemSize;

                    canvas.drawBitmap(rotateLeftIcon, slot1X, iconY, null);
                    canvas.drawBitmap(rotateIcon,
                            this.activity.viewWidth - this.slotWidth, iconY, null);
                }
            }

            // draw thumb
            if (this.activity.previewBitmap != null) {
                // The preview's top-left corner is at the top of row 2 on the left edge, and it
                // spans previewSize, two and a half rows.
                final float thumbTop = itemSize + row1Y;
                float x = 0, y = thumbTop;
                // In fit mode the image is centred in the preview square. The fitted image already
                // has its long side equal to previewSize, so the gap is half the difference of the
                // sides.
                if (this.activity.alignment == 3) {
                    final float imageWidth = this.activity.previewBitmap
                            .getWidth(), imageHeight = this.activity.previewBitmap
                            .getHeight();
                    if (imageWidth < imageHeight) {
                        // Example: a fitted 150x200 image in a 200 square gets x = 25.
                        x = (imageHeight - imageWidth) / 2.0f;
                    } else {
                        y += (imageWidth - imageHeight) / 2.0f;
                    }
                }
                canvas.drawBitmap(this.activity.previewBitmap, x, y, null);

                if (this.activity.isNonSquare) {
                    final Bitmap startIcon = this.activity.isLandscape ? alignLeftIcon
                            : this.alignTopIcon;
                    final Bitmap centerIcon = this.activity.isLandscape ? alignHCenterIcon
                            : this.alignCenterIcon;
                    final Bitmap endIcon = this.activity.isLandscape ? alignRightIcon
                            : this.alignBottomIcon;
                    final Bitmap fitIcon = this.activity.isLandscape ? landscapeCenterIcon
                            : portraitCenterIcon;
                    // Example: itemSize 80 gives padding 10, previewSize 200 and buttonX 210. The
                    // three buttons stack at rows 2, 3 and 4 relative to the preview, and the fit
                    // button sits at x 300 in the middle row. The rects are rewritten on every
                    // draw, so taps always use the last frame's positions.
                    final int padding = itemSize / 8;
                    final int buttonX = padding + this.activity.previewSize;
                    final RectF startRect = this.activity.alignStartRect;
                    final RectF centerRect = this.activity.alignCenterRect;
                    final RectF endRect = this.activity.alignEndRect;
                    final RectF fitRect = this.activity.fitRect;
                    endRect.left = centerRect.left = startRect.left = buttonX;
                    endRect.right = centerRect.right = startRect.right = buttonX
                            + itemSize;
                    fitRect.left = padding + centerRect.right;
                    fitRect.right = fitRect.left + itemSize;
                    startRect.top = thumbTop;
                    canvas.drawBitmap(startIcon, buttonX, thumbTop, null);
                    fitRect.top = centerRect.top = startRect.bottom = thumbTop
                            + itemSize;

                    canvas.drawBitmap(centerIcon, buttonX,
                            startRect.bottom, null);
                    endRect.top = fitRect.bottom = centerRect.bottom = thumbTop
                            + itemSize + itemSize;
                    canvas.drawBitmap(endIcon, buttonX,
                            endRect.top, null);
                    canvas.drawBitmap(fitIcon, fitRect.left,
                            fitRect.top, null);

                    endRect.bottom = endRect.top + itemSize;

                    // mark the selected alignment
                    if (this.activity.alignment >= 0
                            && this.activity.alignment < 4) {
                        final float checkX = this.activity.alignment == 3 ? fitRect.left
                                : buttonX;
                        final float checkY = this.activity.alignment == 0 ? startRect.top
                                : this.activity.alignment == 1 ? centerRect.top
                                : this.activity.alignment == 2 ? endRect.top
                                : fitRect.top;
                        canvas.drawBitmap(checkSmallIcon,
                                checkX, checkY, null);
                    }
                }
            } else {
                // Without a preview the stacked-button rects are set to null; onTouchEvent reads
                // them only while previewBitmap is set.
                this.activity.alignEndRect = this.activity.alignCenterRect = this.activity.alignStartRect = null;
            }
            // rowY is an unscrolled content position, and scrollOffset is subtracted when drawing.
            // The dispatch choices start at row 6.
            float rowY = itemSize * 6;

            // draw other icons
            final float labelSize = itemSize * 0.4f;
            textPaint.setTextSize(labelSize);
            // labelBaseline already includes -scrollOffset, so rowY + labelBaseline is a screen y.
            // Example: itemSize 80 gives label text 32 and a baseline 56 px into the row.
            float labelBaseline = (itemSize + labelSize) / 2.0f - scrollOffset;

            canvas.drawBitmap(storageIcon, 0, rowY
                    - scrollOffset, null);
            canvas.drawText(this.activity
                            .getText(R.string.storage_only).toString(),
                    this.slotWidth, rowY + labelBaseline, textPaint);

            rowY += itemSize;
            // With the phone shortcut off, phoneIcon is replaced by its unavailable form, which
            // the phone tab in row 12 then also shows; a tap on row 7 shows a toast instead of
            // choosing it.
            if (!GaldatraStorage.showPhoneShortcut) {
                this.phoneIcon = GaldatraStorage.makeUnavailableIcon(this.phoneIcon);
            }
            canvas.drawBitmap(this.phoneIcon, 0, rowY
                    - scrollOffset, null);
            canvas.drawText(this.activity
                            .getText(R.string.send_mms).toString(),
                    this.slotWidth, rowY + labelBaseline, textPaint);
            rowY += itemSize;
            canvas.drawBitmap(emailIcon, 0, rowY
                    - scrollOffset, null);
            canvas.drawText(this.activity
                            .getText(R.string.send_email).toString(),
                    this.slotWidth, rowY + labelBaseline, textPaint);
            rowY += itemSize;
            canvas.drawBitmap(dispatchIcon, 0, rowY
                    - scrollOffset, null);
            canvas.drawText(this.activity
                            .getText(R.string.send_dispatch).toString(),
                    this.slotWidth, rowY + labelBaseline, textPaint);

            rowY += itemSize;
            canvas.drawBitmap(selectIcon, 0, rowY
                    - scrollOffset, null);
            canvas.drawText(this.activity
                            .getText(R.string.select_dispatch).toString(),
                    this.slotWidth, rowY + labelBaseline, textPaint);

            // The check marks the chosen dispatch type. Type t is at row t + 6, which matches
            // activity.dispatchType = row - 6 on tap.
            canvas.drawBitmap(checkIcon, 0, (this.activity.dispatchType + 6)
                    * itemSize - scrollOffset, null);
            // Skips row 11, leaving rowY at row 12 for the contact section or the save bar.
            rowY += itemSize * 2;

            // Starts as true, so without the contact section the bar is drawn at row 12.
            boolean showSaveBar = true;
            if (showContacts) {
                offsetY = rowY - scrollOffset;
                Bitmap icon = this.activity.tagInfo.size() == 0 ? tagIcon
                        : tagFullIcon;
                // Tabs from the right: email in slot 0, phone in slot 1, tags in slot 2, the same
                // mapping onTouchEvent uses for row 12.
                float tagTabX = this.activity.viewWidth - this.slotWidth * 3;
                canvas.drawBitmap(icon, tagTabX, offsetY, null);
                icon = this.activity.phoneInfo.size() == 0 ? this.phoneIcon
                        : this.phoneFullIcon;
                float phoneTabX = this.activity.viewWidth - this.slotWidth * 2;
                canvas.drawBitmap(icon, phoneTabX, offsetY, null);
                icon = this.activity.emailInfo.size() == 0 ? emailIcon
                        : this.emailFullIcon;
                float emailTabX = this.activity.viewWidth - this.slotWidth;
                canvas.drawBitmap(icon, emailTabX, offsetY, null);

                // The current list's tab gets a green dot with a black outline at the centre of
                // the row, radius itemSize / 5.
                dotPaint.setStyle(Paint.Style.FILL);
                dotPaint.setColor(0xff00ff00);
                canvas.drawCircle((this.activity.contactType == 0 ? phoneTabX
                        : this.activity.contactType == 1 ? emailTabX : tagTabX)
                        + itemSize / 2.0f, this.halfItemSize + rowY
                        - scrollOffset, itemSize / 5.0f, dotPaint);
                dotPaint.setStyle(Paint.Style.STROKE);
                dotPaint.setColor(0xff000000);

                canvas.drawCircle((this.activity.contactType == 0 ? phoneTabX
                        : this.activity.contactType == 1 ? emailTabX : tagTabX)
                        + itemSize / 2.0f, this.halfItemSize + rowY
                        - scrollOffset, itemSize / 5.0f, dotPaint);

                rowY += itemSize;
                // Slot 0 of row 13 holds the add action for the current list: the dialer icon for
                // phones, atIcon for emails and addTagIcon for tags. A tap there opens the keypad
                // or calls activity.refreshDialog.
                icon = this.activity.contactType == 0 ? dialerIcon
                        : (this.activity.contactType == 1 ? atIcon
                        : addTagIcon);
                canvas.drawBitmap(icon, this.activity.viewWidth - slotWidth,
                        rowY - scrollOffset, null);

                // iconIndex tracks the next free slot from the right. An icon drawn at viewWidth - k *
                // slotWidth sits in tap slot k - 1. For phones this gives slot 0 dialer, slot 1
                // SIM, slot 2 contacts and slot 3 garbage, which matches the slot values handled in
                // onTouchEvent.
                int iconIndex = 2;
                if (this.activity.contactType != 2) {
                    if (this.activity.contactType == 0) {
                        if (GaldatraStorage.showPhoneShortcut) {
                            canvas.drawBitmap(simContactIcon,
                                    this.activity.viewWidth - slotWidth * 2, rowY
                                    - scrollOffset, null);
                        }
                        iconIndex = 3;
                    }
                    canvas.drawBitmap(googleContactIcon,
                            this.activity.viewWidth
                                    - slotWidth * iconIndex,
                            rowY - scrollOffset, null);
                    iconIndex++;
                }
                if (this.activity.selectedPosition != -1) {
                    canvas.drawBitmap(garbageIcon, this.activity.viewWidth
                            - slotWidth * iconIndex, rowY
                            - scrollOffset, null);
                }
                rowY += itemSize;
                // Entries use text 1.2 times the label size. Example: itemSize 80 gives 38.4 px
                // text and a baseline about 54 px into the row.
                final float entryTextSize = labelSize * 1.2f;
                textPaint.setTextSize(entryTextSize);
                final float entryBaseline = (itemSize + entryTextSize) / 2.2f;
                textPaint.setTextAlign(Paint.Align.LEFT);

                // Entries are drawn from activity.currentList(), each as "title\ntag" or as a bare
                // string.
                final ArrayList items = this.activity.currentList();
                final Rect rect = new Rect();
                offsetY = entryBaseline + rowY - scrollOffset;

                float paddingX = 0;
                int drawCount = items.size();
                if (drawCount != 0) {
                    // number of rows that reach into the visible area
                    final int visibleRows = (int) (scrollOffset + this.activity.viewHeight)
                            / itemSize + 1 - 14;
                    // Example: scrollOffset 0, height 1280 and itemSize 80 give 1280/80 + 1 - 14 =
                    // 3 rows. The save bar is drawn only when every item fits in that count.
                    // Otherwise showSaveBar stays false, the bar is not drawn and saveBarRow stays -1, so it
                    // cannot be tapped.
                    if (visibleRows > drawCount) {
                        showSaveBar = true;
                    } else {
                        drawCount = visibleRows;
                        showSaveBar = false;
                    }
                    for (int i = 0; i < drawCount; i++) {
                        final String item = (String) items.get(i);

                        paddingX = 0;
                        // The selected entry gets a dark bar across its row, and its text is
                        // indented by padding.
                        if (i == this.activity.selectedPosition) {
                            canvas.drawRect(0,
                                    rowY - scrollOffset + i * itemSize,
                                    this.activity.viewWidth,
                                    rowY - scrollOffset + i * itemSize
                                            + itemSize, fillPaint);
                            textPaint.setColor(0xffffffff);
                            paddingX = this.padding;
                        } else {
                            textPaint.setColor(0xffdddddd);
                        }
                        // An entry is split at its first newline: the part before it is a title
                        // and the rest is the tag. With no newline index is -1 and the whole
                        // string is the tag. A leading newline, as keypad numbers get in
                        // onTouchEvent, gives an empty title, so the tag alone is drawn at the
                        // left.
                        final int index = item.indexOf('\n');
                        final String tag = item.substring(index + 1,
                                item.length());
                        float tagX = paddingX;
                        if (index > 0) {
                            final String title = item.substring(0, index);
                            textPaint.getTextBounds(title, 0, title.length(),
                                    rect);
                            canvas.drawText(title, paddingX, offsetY + i
                                    * itemSize, textPaint);

                            textPaint.setColor(0xff888888);

                            // The tag is right-aligned to the view edge when it fits after the
                            // title plus twice padding, and otherwise starts just after the title.
                            // Example: viewWidth 720, title width 200, padding 18 and tag width
                            // 150 give tagX 236; 386 is less than 720, so tagX becomes 570.
                            tagX += rect.width() + this.padding * 2;
                            textPaint.getTextBounds(tag, 0, tag.length(), rect);
                            if (rect.width() + tagX < this.activity.viewWidth) {
                                tagX = this.activity.viewWidth - rect.width();
                            }
                        }
                        canvas.drawText(tag, tagX, offsetY + i * itemSize,
                                textPaint);
                    }
                } else {
                    // The empty-list message takes row 14 and adds one extra row, matching the
                    // empty-as-one rule in removeSelectedItem and onTouchEvent.
                    canvas.drawText(this.activity.getText(R.string.list_empty)
                            .toString(), padding, offsetY, textPaint);
                    rowY += itemSize;
                }
                // Advances past the entries and one gap row, so the save bar sits at row 15 +
                // size, or row 16 for an empty list; onTouchEvent looks for it at position size +
                // 1 counted from row 14.
                rowY += (items.size() + 1) * itemSize;
            }
            // Reset on each frame and set only while the bar is actually drawn.
            this.activity.saveBarRow = -1;
            if (showSaveBar) {
                // The save icon sits in the left quarter and the close icon in the right quarter;
                // a tap on the bar is decided by which half of the width it falls in, the right
                // half closing without saving.
                Bitmap icon = canSave() ? checkBorderIcon
                        : invalidIcon;
                final Paint paint = new Paint();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0xff555555);
                offsetY = rowY - scrollOffset;
                canvas.drawRect(0, offsetY, this.activity.viewWidth, offsetY + itemSize,
                        paint);
                canvas.drawBitmap(icon, this.activity.viewWidth / 4 - halfItemSize,
                        offsetY, textPaint);

                icon = closeSmallIcon;
                canvas.drawBitmap(icon, this.activity.viewWidth * 3 / 4 - halfItemSize,
                        offsetY, textPaint);

                // saveBarRow is the save bar's row, used for taps when the contact rows are hidden.
                this.activity.saveBarRow = (int) ((1.0f + rowY) / itemSize);
            }
            // The content ends one row below rowY, which is the save bar's top or the row after
            // the list, so the scroll range is that bottom minus the view height.
            this.maxScrollY = (itemSize + rowY - this.activity.viewHeight);
            if (this.maxScrollY < 0) {
                scrollOffset = this.maxScrollY = 0;
            }
            if (this.maxScrollY > 0) {
                // The thumb height is the visible fraction of the content. Example: viewHeight
                // 1280 and maxScrollY 1280 give a 640 px thumb, and scrollOffset 640 puts its top
                // at (1280 - 640) * 640 / 1280 = 320.
                final float barHeight = this.activity.viewHeight
                        * (this.activity.viewHeight / (this.maxScrollY + this.activity.viewHeight));
                final float barTop = (this.activity.viewHeight - barHeight) * scrollOffset
                        / this.maxScrollY;
                canvas.drawRect(scrollBarLeft, barTop, scrollBarRight,
                        barHeight + barTop, scrollPaint);
            }

            // A pending action draws the busy clock and is run through actionHandler.
            if (this.activity.pendingAction != 0) {
                GaldatraStorage.drawClock(canvas, this.activity.viewWidth,
                        this.activity.viewHeight, null);
                RefreshHandler2.scheduleRefresh(this.activity.actionHandler);
            }

        } else {
            drawKeypad(canvas);
        }
    }

    /**
     * Recomputes all layout from the new size: form row size, preview size, drag threshold, keypad
     * grid and text metrics, followed by every icon at its size. Landscape uses key layout 0 with
     * 4 rows of 5 cells and portrait layout 1 with 6 rows of 3. The preview is built from
     * activity.photo here and displayState is set to 1.
     */
    @Override
    protected final void onSizeChanged(final int w, final int h, final int oldw,
                                       final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        activity.viewWidth = w;
        activity.viewHeight = h;
        activity.centerX = activity.viewWidth / 2;
        {

            // itemSize first takes the longer side and dragThreshold the shorter one; both are
            // divided further down.
            if (w > h) {
                rowCount = 4;
                columnCount = 5;
                activity.keyLayoutIndex = 0;
                itemSize = activity.viewWidth;
                dragThreshold = activity.viewHeight;
            } else {
                rowCount = 6;
                columnCount = 3;
                activity.keyLayoutIndex = 1;
                itemSize = activity.viewHeight;
                dragThreshold = activity.viewWidth;
            }

            // scroll bar position
            scrollBarLeft = activity.viewWidth - activity.viewWidth * 0.011764706f;
            // Example: a width of 720 puts the scroll bar between about 711.5 and 719.
            scrollBarRight = activity.viewWidth - 1;

            // Integer division follows, so diagonalDivisor must be at least 1.
            int diagonalDivisor =
                    (int) (GaldatraStorage.computeScreenDiagonal(activity.getWindowManager()) * 0.9f);
            itemSize = itemSize / diagonalDivisor;
            // The cap keeps at least seven items across the width. Example: a longer side of 1280
            // with diagonalDivisor 10 gives 128, and a width of 720 then caps it to 102.
            if (this.itemSize * 7 > w) {
                this.itemSize = w / 7;
            }

            // previewSize is two and a half rows. Example: itemSize 80 gives 200.
            activity.previewSize = itemSize * 5 / 2;
            // Example: a portrait width of 720 with diagonalDivisor 10 gives a drag threshold of
            // 720 / 11, about 65.45 px.
            dragThreshold = dragThreshold / (1 + diagonalDivisor);

            halfItemSize = itemSize / 2;
            // w / 40 is integer division. Example: w 720 gives padding 18, and with itemSize 102
            // slotWidth becomes 120.
            padding = w / 40;
            slotWidth = itemSize + padding;

            // load main thumb
            updatePhoto(activity.photo);
            displayState = 1;

            // The keypad metrics below do not depend on updatePhoto above, which needs only
            // itemSize and previewSize.
            cellHeight = activity.viewHeight / rowCount;
            cellWidth = activity.viewWidth / columnCount;
            cellSize =
                    cellHeight < cellWidth ? cellHeight : cellWidth;
            gridLeft = (activity.viewWidth - ((columnCount - 1)
                    * cellWidth + cellSize)) / 2;
            gridTop = (activity.viewHeight - ((rowCount - 1)
                    * cellHeight + cellSize)) / 2;
            textOffsetX = cellSize / 2;
            // textSize is assigned inside this expression; numberY below depends on it.
            textOffsetY = (int) (1.07f * (cellHeight - (textSize =
                    cellSize * 0.4f)));
            // Example: cellHeight 213 and cellSize 213 give textSize 85.2, textOffsetY 136,
            // numberTextSize about 95.9 and numberY 143.
            numberTextSize = cellSize * 0.45f;
            numberY = (int) (1.12f * (cellHeight - textSize));

            // loadScaledIcon sizes by iconSize: cellSize for the keypad bitmaps here, then
            // itemSize for the list icons below. Each batch must follow its assignment.
            activity.iconSize = cellSize;
            // Key bitmaps are cellSize squares drawn at the top-left of each cell.
            keyBackground = loadScaledIcon(R.drawable.icon_dial_button);
            keyPressedBackground = loadScaledIcon(R.drawable.icon_dial_button_checked);
            deleteKeyIcon = loadScaledIcon(R.drawable.icon_dial_button_del);
            closeKeyIcon = loadScaledIcon(R.drawable.icon_dial_button_close);

            final int marginX = activity.viewWidth / 30;
            final int marginY = activity.viewWidth / 45;
            // The display box covers the top cell, inset by viewWidth/30 at the sides and viewWidth/45 at
            // top and bottom.
            numberRect = new RectF(marginX, marginY,
                    activity.viewWidth - marginX, cellHeight - marginY);
            // strokeWidth also insets the clip and the number's right edge in drawKeypad. Example:
            // width 720 gives 6.
            strokeWidth = activity.viewWidth / 120;
            strokePaint.setStrokeWidth(strokeWidth);
            // The echo text is capped at 600 px. Example: 5 * 213 = 1065 is capped to 600.
            echoTextSize = Math.min(600, (rowCount - 1)
                    * cellHeight);
        }
        {

            // List icons are itemSize squares, one row tall; slotWidth adds padding between them.
            activity.iconSize = itemSize;
            storageIcon =
                    loadScaledIcon(R.drawable.icon_open_transp);
            phoneIcon =
                    loadScaledIcon(R.drawable.icon_phone);
            phoneFullIcon =
                    loadScaledIcon(R.drawable.icon_phone_full_transp);
            emailIcon =
                    loadScaledIcon(R.drawable.icon_email);
            emailFullIcon =
                    loadScaledIcon(R.drawable.icon_email_full_transp);
            dispatchIcon =
                    loadScaledIcon(R.drawable.icon_dispatch);
            checkIcon = loadScaledIcon(R.drawable.icon_check_green_transp_border);
            checkSmallIcon = loadScaledIcon(R.drawable.icon_check_green_transp_border_small);
            checkBorderIcon = loadScaledIcon(R.drawable.icon_check_transp_border);
            invalidIcon = loadScaledIcon(R.drawable.icon_invalid);
            googleContactIcon =
                    loadScaledIcon(R.drawable.icon_pick_contact_google);
            simContactIcon =
                    loadScaledIcon(R.drawable.icon_pick_contact_sim);
            dialerIcon =
                    loadScaledIcon(R.drawable.icon_dialer);
            atIcon = loadScaledIcon(R.drawable.icon_at);
            garbageIcon =
                    loadScaledIcon(R.drawable.icon_garbage);
            galleryIcon =
                    loadScaledIcon(R.drawable.icon_gallery);
            cameraIcon =
                    loadScaledIcon(R.drawable.icon_camera);

            closeSmallIcon =
                    loadScaledIcon(R.drawable.icon_close_transp_small);
            selectIcon =
                    loadScaledIcon(R.drawable.icon_select);
            tagIcon = loadScaledIcon(R.drawable.icon_tag);
            tagFullIcon =
                    loadScaledIcon(R.drawable.icon_tag_full);
            addTagIcon =
                    loadScaledIcon(R.drawable.icon_add_tag);
            rotateIcon =
                    loadScaledIcon(R.drawable.icon_rotate);
            rotateLeftIcon =
                    loadScaledIcon(R.drawable.icon_rotate_left);
            landscapeCenterIcon =
                    loadScaledIcon(R.drawable.icon_lcenter);
            portraitCenterIcon =
                    loadScaledIcon(R.drawable.icon_pcenter);
            alignTopIcon =
                    loadScaledIcon(R.drawable.icon_palign_top);
            alignCenterIcon =
                    loadScaledIcon(R.drawable.icon_palign_center);
            alignBottomIcon =
                    loadScaledIcon(R.drawable.icon_palign_bottom);
            alignLeftIcon =
                    loadScaledIcon(R.drawable.icon_lalign_left);
            alignHCenterIcon =
                    loadScaledIcon(R.drawable.icon_lalign_center);
            alignRightIcon =
                    loadScaledIcon(R.drawable.icon_lalign_right);
        }
    }

    /**
     * Every path returns true, so the view receives the whole gesture. In form mode DOWN resets
     * the drag state, MOVE scrolls, and UP either starts a fling after a drag or treats the touch
     * as a tap on the row and slot under the finger. In keypad mode DOWN picks the key and UP acts
     * on it.
     */
    @Override
    public final boolean onTouchEvent(final MotionEvent event) {
        final float x = event.getX(), y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (this.activity.mode == 0) {
                    lastTouchY = y;
                    dragDistance = dragDelta = activity.flingDeceleration = activity.flingVelocity = 0;
                    activity.lastTouchTime = activity.previousTouchTime = System
                            .currentTimeMillis();
                    activity.isDragging = false;
                } else {
                    // Row 0 is the number display, so i is one less than the cell row, and a touch
                    // in row 0 gives a negative keyIndex that is ignored. Example: cellHeight 213
                    // and cellWidth 240 with a touch at (300, 500) give i = 1, j = 1 and keyIndex
                    // 4.
                    int i = (int) (y / cellHeight) - 1,
                            j = (int) (x / cellWidth);
                    final int keyIndex = i * columnCount + j;
                    if (keyIndex >= 0
                            && keyIndex < PhoneMail.keyLayouts[this.activity.keyLayoutIndex].length) {
                        this.pressedKey =
                                PhoneMail.keyLayouts[this.activity.keyLayoutIndex][keyIndex];
                        invalidate();
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (this.activity.mode == 0) {
                    // dragDelta is the change since the previous move, positive when the finger
                    // goes up, which scrolls the content up.
                    dragDistance += Math.abs(dragDelta = lastTouchY
                            - y);
                    // Scrolling follows the finger from the first move; the threshold only decides
                    // whether UP counts as a drag or a tap.
                    if (dragDistance > dragThreshold) {
                        activity.isDragging = true;
                    }
                    scrollOffset += dragDelta;
                    this.clampScroll();
                    // previousTouchTime and lastTouchTime hold the last two move times, so UP measures the
                    // final move's interval.
                    activity.previousTouchTime = activity.lastTouchTime;
                    activity.lastTouchTime = System.currentTimeMillis();
                    lastTouchY = y;
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                break;
            case MotionEvent.ACTION_UP:
                if (this.activity.mode == 0) {
                    if (activity.isDragging) {
                        final long elapsed = System.currentTimeMillis() - activity.previousTouchTime;
                        // A release is flung only when the last move came less than 200 ms
                        // earlier; a slower release just stops. Example: dragDelta 30 over 100 ms
                        // gives 0.3 px/ms.
                        if (elapsed < 200 && elapsed > 0) {
                            activity.flingVelocity = dragDelta / elapsed;
                            this.activity.flingDeceleration = activity.flingVelocity
                                    / 2000.0f;
                            this.fling();
                        }
                        // A drag never falls through to tap handling, even when no fling starts.
                        break;
                    }
                    boolean alignmentPicked = false;
                    // The alignment buttons are tested first; a hit sets the alignment, queues
                    // code 8 to rebuild the preview and skips the row handling.
                    if (activity.previewBitmap != null
                            && activity.isNonSquare) {
                        // Hit areas laid out by onDraw: alignStartRect, alignCenterRect and alignEndRect are the
                        // three stacked buttons for alignment 0, 1 and 2. fitRect is the fit
                        // button, alignment 3, placed beside the middle one. These rects are
                        // filled only while isNonSquare, which is why isNonSquare is tested here.
                        int picked = this.activity.alignStartRect
                                .contains(x, y) ? 0
                                : (this.activity.alignCenterRect.contains(x,
                                y) ? 1
                                : (this.activity.fitRect.contains(x,
                                y) ? 3
                                : (this.activity.alignEndRect.contains(x,
                                y) ? 2 : -1)));
                        if (picked != -1) {
                            this.activity.alignment = picked;
                            PhoneMail.clearPendingPhoto(this.activity);
                            this.activity.pendingAction = 8;
                            alignmentPicked = true;
                        }

                    }
                    if (!alignmentPicked) {
                        // slot counts slot widths (slotWidth) leftwards from the right edge, so 0
                        // is the rightmost icon. row is the absolute row under the finger, with
                        // scrolling taken into account.
                        int slot = (int) ((this.activity.viewWidth - x) / slotWidth);
                        int row = (int) ((scrollOffset + y) / itemSize);
                        if (!activity.isHidden) {
                            // Row 1: slot 0 opens the gallery picker, and slot 1 picks the
                            // background thumbnail as icon type 0.
                            if (row == 1) {
                                if (slot == 0) {
                                    PhoneMail.pickGalleryImage(activity);
                                }
                                else if (slot == 1) {
                                    if (photoScaled != null) {
                                        activity.iconType = 0;
                                        // Each icon choice clears iconFile and the rotation and
                                        // queues code 8, so the preview is rebuilt from the new
                                        // source.
                                        activity.iconFile = "";
                                        activity.photoRotation = 0;
                                        PhoneMail.clearPendingPhoto(this.activity);
                                        this.activity.pendingAction = 8;
                                    }
                                }
                            } else if (row == 2) {
                                // Row 2: slot 0 queues code 6, which calls pickContact with 3;
                                // slot 1 picks the folder's own photo as type 3, only when editing
                                // and when iconThumb exists.
                                if (slot == 0) {
                                    this.activity.pendingAction = 6;
                                }
                                else if (slot == 1) {
                                    if (!activity.isCreate
                                            && iconThumb != null) {
                                        activity.iconType = 3;
                                        activity.iconFile = "";
                                        activity.photoRotation = 0;
                                        PhoneMail.clearPendingPhoto(this.activity);
                                        this.activity.pendingAction = 8;
                                    }
                                }
                            } else if (row == 3) {
                                if (slot == 0) {
                                    // With the extra shortcuts off the camera icon is not drawn,
                                    // and this break ends the event without a redraw.
                                    if (!GaldatraStorage.showExtraShortcuts) {
                                        break;
                                    }
                                    final Intent cameraIntent = new Intent();
                                    cameraIntent
                                            .putExtra("iscreatefolder", true);

                                    cameraIntent.setClass(activity,
                                            CameraPreview.class);

                                    this.activity.startActivityForResult(
                                            cameraIntent, 2);
                                }
                            } else if (row == 4) {
                                // Slot 0 holds the right-rotate icon and slot 1 the left one, as
                                // onDraw places them.
                                final boolean rotateLeft = slot == 1;
                                if (activity.previewBitmap != null && (slot == 0
                                        || rotateLeft)) {
                                    activity.photoRotation += (rotateLeft ? -90
                                            : 90);
                                    // Only +360 folds back to 0; turning left produces negative
                                    // values, which are passed to rotateBitmap as they are.
                                    if (Math.abs(activity.photoRotation - 360) < 0.001f) {
                                        activity.photoRotation = 0;
                                    }

                                    // regenerate the preview
                                    if (activity.iconType == 0) {
                                        PhoneMail.recycleBitmap(photoScaled);
                                        photoScaled = null;
                                    }
                                    PhoneMail.clearPendingPhoto(this.activity);
                                    this.activity.pendingAction = 8;
                                }
                            }
                        }
                        // Rows 6 to 10 set dispatchType 0 to 4, the rows where onDraw puts the
                        // check mark. These rows also work for hidden folders.
                        if (row >= 6 && row <= 10) {
                            if (row == 7 && !GaldatraStorage.showPhoneShortcut) {
                                GaldatraStorage.showPictureToast(R.drawable.icon_invalid,
                                        this.getContext());
                                break;
                            }
                            activity.dispatchType = row - 6;
                        } else if (!hasContent()) {
                            if (row == this.activity.saveBarRow) {
                                this.closeOrSave(x > this.activity.centerX);
                            }
                        } else {
                            // Row 12 tab slots match onDraw: slot 0 email (type 1), slot 1 phone
                            // (type 0), slot 2 tags (type 2). Any tap on the row clears the
                            // selection.
                            if (row == 12) {
                                if (slot == 0) {
                                    activity.contactType = 1;
                                } else if (slot == 1) {
                                    activity.contactType = 0;
                                } else if (slot == 2) {
                                    activity.contactType = 2;
                                }
                                activity.selectedPosition = -1;
                            } else if (row == 13) {
                                // Phone actions by slot: 0 opens the keypad by setting mode 1, 1
                                // queues SIM contacts when the phone shortcut is on, 2 queues code
                                // 2, which calls pickContact with 0, and 3 shows the item options.
                                if (activity.contactType == 0) {
                                    if (slot < 4) {
                                        if (slot == 0) {
                                            this.activity.mode = 1;
                                        }
                                        else if (slot == 1) {
                                            if (GaldatraStorage.showPhoneShortcut) {
                                                this.activity.pendingAction = 1;
                                            }
                                        }
                                        else if (slot == 2) {
                                            this.activity.pendingAction = 2;
                                        } else {
                                            PhoneMail.showItemOptions(this.activity);
                                        }
                                    }
                                } else if (activity.contactType == 1) {
                                    // Email actions: slot 0 calls refreshDialog(2), slot 1 queues
                                    // code 2 and slot 2 shows the item options. For tags, slot 0
                                    // calls refreshDialog(20) and slot 1 shows the item options.
                                    if (slot < 3) {
                                        if (slot == 0) {
                                            activity.refreshDialog(2);
                                        } else if (slot == 1) {
                                            this.activity.pendingAction = 2;
                                        } else {
                                            PhoneMail.showItemOptions(this.activity);
                                        }
                                    }
                                } else if (activity.contactType == 2) {
                                    if (slot == 0) {
                                        this.activity.refreshDialog(20);
                                    } else if (slot == 1) {
                                        PhoneMail.showItemOptions(this.activity);
                                    }
                                }
                            } else if (row >= 14) {
                                // position counts entries from row 14, where onDraw starts the
                                // list.
                                int size = activity.currentList().size();
                                final int position = row - 14;
                                if (position >= 0 && position < size) {
                                    activity.selectedPosition = position;
                                    // The view scrolls only when the entry's bottom is below the
                                    // screen, and then brings it to the bottom edge. Example:
                                    // position 5, itemSize 80, viewHeight 1280 and scrollOffset 0
                                    // give a bottom of 20 * 80 = 1600, so scrollOffset becomes
                                    // 320.
                                    float rowBottom = (activity.selectedPosition
                                            + 1 + 14)
                                            * itemSize;
                                    if (rowBottom > scrollOffset
                                            + activity.viewHeight) {
                                        scrollOffset = rowBottom
                                                - activity.viewHeight;
                                    }
                                } else {
                                    // An empty list counts as one row for its message, so in both
                                    // cases the save bar is at position size + 1, one gap row
                                    // after the list.
                                    if (size == 0) {
                                        size = 1;
                                    }
                                    if (position == size + 1) {
                                        this.closeOrSave(x > this.activity.centerX);
                                    }
                                }
                            }
                        }
                    }
                    // Redraws after each tap, showing the new choice or the busy clock for a
                    // queued action.
                    invalidate();
                } else {
                    // UP acts on the key picked at ACTION_DOWN, not on the key under the finger
                    // when it lifts.
                    if (pressedKey == 0x3c) { // '<'
                        if (activity.number.length() > 0) {
                            activity.number = activity.number
                                    .substring(0, activity.number
                                            .length() - 1);
                        }
                    } else if (pressedKey == 0x56) { // 'V'
                        // 'V' with a number stores "\n" plus the digits in phoneInfo and selects
                        // it; a number already in the list is selected instead of being added
                        // again.
                        if (activity.number.length() > 0) {
                            this.addItem("\n" + activity.number,
                                    activity.phoneInfo,
                                    true);
                        } else if (activity.openMode == 0) {
                            activity.cancelAndFinish();
                            break;
                        }

                        // Leaving the keypad clears the number, returns to form mode and sets the
                        // intent's "openphonemail" extra to -1.
                        activity.number = "";
                        this.activity.mode = 0;
                        this.activity.getIntent().putExtra("openphonemail"
                                , -1);
                    } else if (this.pressedKey != ' ') { // ' ': no key pressed
                        // Any other key is appended to the number. pressedKey is reset to a space
                        // afterwards, so an UP with no key picked at DOWN adds nothing.
                        activity.number = activity.number
                                + this.pressedKey;
                    }
                    this.pressedKey = ' ';
                    invalidate();
                }
                break;
            default:
                break;
        }

        return true;
    }
}
