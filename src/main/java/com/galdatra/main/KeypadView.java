package com.galdatra.main;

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

/**
 * Settings screen for a folder or contact. Mode 0 draws a scrolling list of rows and handles taps
 * on it; any other mode draws a dial keypad for typing a phone number. Layout sizes computed here
 * are also stored in fields of the activity.
 */
final class KeypadView extends View {

    Bitmap photoScaled = null;
    Bitmap cropThumb;
    Bitmap iconThumb;
    int itemSize;
    float labelOffset;
    final PhoneMail activity;
    int titleY;
    int iconOffset;
    float padding;
    float textSize;
    float smallTextSize;
    Paint textPaint;
    Paint fillPaint;
    Paint strokePaint;
    Paint scrollPaint;
    float maxScrollY;
    float scrollOffset;
    char pressedKey = ' ';
    int textOffsetY;
    int rowCount;
    int columnCount;
    int cellHeight;
    int cellWidth;
    int gridLeft;
    int gridTop;
    int cellSize;
    int textOffsetX;
    Bitmap deleteKeyIcon;
    Bitmap closeKeyIcon;
    Bitmap keyBackground;
    Bitmap keyPressedBackground;
    RectF keypadRect;
    float strokeWidth;
    float maxTextSize;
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
    Paint scrollPaint3;
    float dragDelta;
    float dragDistance;
    float dragThreshold;
    float touchDownY;
    float scrollBarLeft;
    float scrollBarRight;
    // 0 until the first onSizeChanged; before that a picked picture is kept in activity.photo.
    int displayState;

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
        scrollPaint3 = new Paint(Paint.ANTI_ALIAS_FLAG);
        scrollPaint3.setStrokeWidth(1);
        scrollPaint3.setStyle(Paint.Style.FILL);
        scrollPaint3.setStrokeJoin(Paint.Join.ROUND);
        scrollPaint3.setStrokeCap(Paint.Cap.SQUARE);
        itemSize = 0;
        scrollOffset = 0;
        iconThumb = null;
        GaldatraStorage.appContext = this.getContext();
    }

    final Bitmap loadPhoto() {
        Bitmap icon2 = null;
        if (activity.isHidden) {
            // the second letter of the folder name selects a built-in contact icon
            final int v = activity.folderName.charAt(1) - 'A';
            if (v >= 0 && v < GaldatraStorage.contactIcons.length) {
                icon2 = BitmapFactory.decodeResource(activity.resources,
                        GaldatraStorage.contactIcons[v]);
            }
        }
        return icon2 == null ? activity.loadBitmap(activity.folder + ".jpg") : icon2;
    }

    private Bitmap loadScaledIcon(final int icon) {
        return Bitmap.createScaledBitmap(
                BitmapFactory.decodeResource(activity.resources, icon),
                activity.maxItems, activity.maxItems, true);
    }

    /**
     * Selects index, or the last item when index is -1. It then scrolls so the bottom of the save
     * bar meets the bottom of the screen.
     */
    private void selectItem(final int index, final ArrayList items) {
        if (index == -1) {
            activity.selectedPosition = items.size() - 1;
        } else {
            activity.selectedPosition = index;
        }

        // Example: itemSize 80, position 2, height 1280 gives (2 + 1 + 16) * 80 - 1280 = 240. When
        // the list is shorter than the screen, the result goes negative and is clamped to 0.
        scrollOffset = this.maxScrollY = (activity.selectedPosition
                + 1 + 16)
                * itemSize
                - this.activity.size;

        if (scrollOffset < 0) {
            scrollOffset = this.maxScrollY = 0;
        }
    }

    @SuppressWarnings("boxing")
    final void updatePhoto(Bitmap refresh_photo) {
        invalidate();

        // photoScaled is built only once, while it is null. Clearing it forces the scaling to run
        // again.
        if (GaldatraStorage.backgroundBitmap != null && photoScaled == null) {
            final int w = GaldatraStorage.backgroundBitmap.getWidth(), h = GaldatraStorage.backgroundBitmap
                    .getHeight();
            if (w < h) {
                // The shorter side is scaled to scrollY. Example: 1000x2000 with scrollY 200 gives
                // 200x400.
                int h2 = (int) ((float) (h * this.activity.scrollY) / w);
                if (h2 > 0) {
                    try {
                        photoScaled = Bitmap.createScaledBitmap(
                                GaldatraStorage.backgroundBitmap,
                                this.activity.scrollY, h2, true);
                    } catch (final OutOfMemoryError e) {
                        this.activity.showError(R.string.no_mem);
                        return;
                    }
                }
            } else {
                int w2 = (int) ((float) (w * this.activity.scrollY) / h);
                if (w2 > 0) {
                    try {
                        photoScaled = Bitmap.createScaledBitmap(
                                GaldatraStorage.backgroundBitmap, w2,
                                this.activity.scrollY, true);
                    } catch (final OutOfMemoryError e) {
                        this.activity.showError(R.string.no_mem);
                        return;
                    }
                }
            }
            if (photoScaled != null) {
                try {
                    // The top-left square of photoScaled, shrunk to itemSize, is used as the small
                    // thumb in row 1.
                    cropThumb = Bitmap.createBitmap(photoScaled, 0, 0,
                            this.activity.scrollY, this.activity.scrollY);
                } catch (final OutOfMemoryError e) {
                    this.activity.showError(R.string.no_mem);
                    return;
                }
                cropThumb = Bitmap.createScaledBitmap(cropThumb, itemSize,
                        itemSize, true);
            }
        }

        // iconType -1 means no icon is chosen, and then nothing below runs.
        if (this.activity.iconType != -1) {
            int x = 0, y = 0, width, height;
            // The previous preview is released before a new one is built.
            PhoneMail.recycleBitmap(this.activity.background);
            this.activity.background = null;

            if (this.activity.iconType == 0) {
                if (photoScaled != null) {
                    try {
                        this.activity.background = Bitmap
                                .createBitmap(photoScaled);
                    } catch (final OutOfMemoryError e) {
                        this.activity.showError(R.string.no_mem);
                        return;
                    }
                }
            } else if (refresh_photo == null) {
                if (this.activity.iconType == 2) {
                    this.activity.background = this.activity
                            .loadBitmap(this.activity.iconFile);
                } else if (this.activity.iconType == 3) {
                    this.activity.background = loadPhoto();
                    if (iconThumb == null && this.activity.background != null) {
                        width = this.activity.background.getWidth();
                        height = this.activity.background.getHeight();
                        // iconThumb is itemSize wide. Example: 600x900 with itemSize 80 gives
                        // 80x120, then only the top 80x80 is kept.
                        int newHeight = itemSize * height / width;
                        if (newHeight > 0) {
                            try {
                                iconThumb = Bitmap
                                        .createScaledBitmap(
                                                this.activity.background,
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
                // A picked photo passed in replaces any source other than iconType 0.
                this.activity.background = refresh_photo;
            }

            if (this.activity.background != null) {
                // Rotation comes first, so the aspect tests below see the rotated size.
                if (this.activity.photoOffset != 0) {
                    this.activity.background = GaldatraStorage
                            .rotateBitmap(this.activity.background,
                                    this.activity.photoOffset);
                }
                width = this.activity.background.getWidth();
                height = this.activity.background.getHeight();
                // isLoading marks a non-square image, which enables the alignment buttons. isDirty
                // marks landscape, which selects the horizontal alignment icons.
                this.activity.isLoading = (width != height);

                this.activity.isDirty = (width > height);
                if (this.activity.isDirty) {
                    // colorIndex 3 fits the whole image inside the square, so the long side
                    // becomes scrollY. The "> 0 ? : 1" keeps createScaledBitmap from getting a
                    // zero size, which it rejects.
                    if (this.activity.colorIndex == 3) {
                        final int h5 = this.activity.scrollY * height / width;
                        try {
                            this.activity.background = Bitmap
                                    .createScaledBitmap(this.activity.background,
                                            this.activity.scrollY,
                                            h5 > 0 ? h5 : 1, true);
                        } catch (final OutOfMemoryError e) {
                            this.activity.showError(R.string.no_mem);
                            return;
                        }
                    } else {
                        // Other alignments scale the short side to scrollY and crop. Example:
                        // 300x200 with scrollY 200 needs no scaling. colorIndex 1 then gives x =
                        // (300 - 200) / 2 = 50, and colorIndex 2 gives x = 100.
                        if (height != this.activity.scrollY) {
                            int value = this.activity.scrollY * width / height;
                            try {
                                this.activity.background = Bitmap
                                        .createScaledBitmap(
                                                this.activity.background,
                                                value > 0 ? value : 1,
                                                this.activity.scrollY, true);
                            } catch (final OutOfMemoryError e) {
                                this.activity.showError(R.string.no_mem);
                                return;
                            }
                        }
                        width = this.activity.background.getWidth();
                        height = this.activity.scrollY;

                        if (this.activity.colorIndex == 1) {
                            x = (width - height) / 2;
                        } else if (this.activity.colorIndex == 2) {
                            x = width - height;
                        }
                    }
                } else {
                    if (this.activity.colorIndex == 3) {
                        final int w5 = this.activity.scrollY * width / height;
                        try {
                            this.activity.background = Bitmap
                                    .createScaledBitmap(this.activity.background,
                                            w5 > 0 ? w5 : 1,
                                            this.activity.scrollY, true);
                        } catch (final OutOfMemoryError e) {
                            this.activity.showError(R.string.no_mem);
                            return;
                        }
                    } else {
                        if (width != this.activity.scrollY) {
                            int value = this.activity.scrollY * height / width;
                            try {
                                this.activity.background = Bitmap
                                        .createScaledBitmap(
                                                this.activity.background,
                                                this.activity.scrollY,
                                                value > 0 ? value : 1, true);
                            } catch (final OutOfMemoryError e) {
                                this.activity.showError(R.string.no_mem);
                                return;
                            }
                        }
                        width = this.activity.scrollY;
                        height = this.activity.background.getHeight();

                        if (this.activity.colorIndex == 1) {
                            y = (height - width) / 2;
                        } else if (this.activity.colorIndex == 2) {
                            y = height - width;
                        }
                    }
                }

                // Cut the scrollY square at (x, y). Fit mode keeps the whole scaled image.
                if (this.activity.background != null) {
                    if (this.activity.colorIndex != 3) {
                        try {
                            this.activity.background = Bitmap.createBitmap(
                                    this.activity.background, x, y,
                                    this.activity.scrollY, this.activity.scrollY);
                        } catch (final OutOfMemoryError e) {
                            this.activity.showError(R.string.no_mem);
                            return;
                        }
                    }

                    // Fresh hit rects, positioned by the next onDraw.
                    this.activity.thumbRect = new RectF();
                    this.activity.cropRect = new RectF();
                    this.activity.bounds = new RectF();
                    this.activity.clipRect = new RectF();
                }
            }
            // Without a preview the hit rects are null. Touch code reaches them only when
            // background is not null.
            if (this.activity.background == null) {
                this.activity.clipRect = this.activity.bounds = this.activity.cropRect = this.activity.thumbRect = null;
            }

        }
    }

    /**
     * Reports the error, drops the bitmap and rebuilds the preview with rotation reset to 0.
     */
    private void showErrorAndReload(final Bitmap b, final int errorId) {
        this.activity.showError(errorId);
        PhoneMail.recycleBitmap(b);
        this.activity.photoOffset = 0;
        updatePhoto((Bitmap) null);
    }

    /**
     * Row 0 of the grid is the number display; keys occupy rows 1 to rowCount - 1.
     */
    private void drawKeypad(final Canvas canvas) {
        canvas.drawColor(0xff000000);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(this.textSize);
        textPaint.setColor(0xffffffff);

        // empty is true once a number has been typed. It makes the 'V' key show the pressed
        // background instead of the close icon.
        final boolean empty = activity.number.length() > 0;
        // ch walks keyLayouts in reading order. Each layout needs (rowCount - 1) * columnCount
        // keys, which is 15 for both 4x5 and 6x3.
        for (int i = 1, ch = 0; i < rowCount; i++) {
            for (int j = 0; j < columnCount; j++, ch++) {
                final char c = PhoneMail.keyLayouts[activity.tagIndex]
                        [ch];
                final Bitmap background;
                if (c == 'V') {
                    background = (empty ? this.keyPressedBackground
                            : this.closeKeyIcon);
                } else if (c == '<') {
                    background = this.deleteKeyIcon;
                } else {
                    background = this.keyBackground;
                }

                final int x = this.cellWidth * j + gridLeft, y = this.cellHeight
                        * i + gridTop;
                canvas.drawBitmap(background, x, y, null);
                // Only plain keys get a text label; 'V' and '<' are shown by their images.
                if (background == this.keyBackground) {
                    canvas.drawText("" + c, this.textOffsetX + x, this.textOffsetY
                            + y, this.textPaint);
                }
            }
        }

        strokePaint.setColor(0xff333333);
        strokePaint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(keypadRect, this.keypadRect.width() / 20,
                this.keypadRect.width() / 20, strokePaint);

        strokePaint.setColor(0xffdddddd);
        strokePaint.setStyle(Paint.Style.STROKE);
        canvas.drawRoundRect(keypadRect, this.keypadRect.width() / 20,
                this.keypadRect.width() / 20, strokePaint);

        // The pressed key is echoed in large type centred at the top.
        if (this.pressedKey != ' ' && this.pressedKey != 'V'
                && this.pressedKey != '<') {
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(this.maxTextSize);
            canvas.drawText("" + this.pressedKey, this.activity.selectedIndex,
                    this.maxTextSize, textPaint);
        }

        textPaint.setTextAlign(Paint.Align.RIGHT);
        textPaint.setTextSize(this.smallTextSize);
        // The clip stays in effect for the rest of this draw, so it comes last. The number is
        // right-aligned, so a long number loses its start at the left border and the latest digits
        // stay visible.
        canvas.clipRect(keypadRect.left + this.strokeWidth,
                keypadRect.top, keypadRect.right, keypadRect.bottom);
        canvas.drawText(activity.number, this.keypadRect.right
                - this.strokeWidth * 2, this.titleY, this.textPaint);
    }

    /**
     * Runs the action requested by a touch through activity.state, then always resets state to 0.
     * While state is nonzero, onDraw draws the busy clock and schedules actionHandler.
     */
    final void performPendingAction() {
        if (activity.state == 1) {
            PhoneMail.access$3800(activity);
        } else if (activity.state == 2) {
            PhoneMail.access$3000(activity, 0);
        } else if (activity.state == 6) {
            PhoneMail.access$3000(activity, 3);
        } else if (activity.state == 5) {
            PhoneMail.view.saveFolder();
        } else if (activity.state == 7) {
            PhoneMail.access$4500(activity);
        } else if (activity.state == 8) {
            PhoneMail.view.updatePhoto(activity.pendingPhoto);
        }
        activity.state = 0;
    }

    /**
     * Writes the icon, folder info and contact.info, then finishes the activity with a result. It
     * returns early when no icon source is available.
     */
    private void saveFolder() {
        invalidate();
        if (activity.iconType == -1
                || activity.iconType == 0 && GaldatraStorage.backgroundBitmap == null) {
            return;
        }
        PhoneMail.recycleBitmap(activity.background);
        activity.background = null;
        final int phoneCount = activity.phoneInfo.size();
        final int emailCount = activity.emailInfo.size();
        final int tagCount = activity.tagInfo.size();
        String path = activity.folder;
        if (activity.isCreate) {
            // A new folder gets a timestamped name inside activity.folder, so repeated creates do
            // not collide.
            path = path + "/~" + System.currentTimeMillis();
        }
        // The image is rewritten only when creating, when the source is not the folder's own
        // photo, or when it was rotated. Otherwise the existing .jpg is kept.
        if (activity.isCreate || activity.iconType != 3 || activity.photoOffset != 0) {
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
            if (activity.photoOffset != 0) {
                bitmap = GaldatraStorage.rotateBitmap(bitmap, activity.photoOffset);
            }
            // the saved icon is limited to half of the larger screen side
            final int maxSize = Math.max(activity.limit, activity.size) >> 1;
            final int width = bitmap.getWidth();
            final int height = bitmap.getHeight();
            // Example: a 720x1280 screen gives maxSize 640, so a 2000x1500 image is saved as
            // 640x480. Smaller images are kept as they are.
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
            // The old icon is removed before saving the new one.
            if (iconFile.exists()) {
                iconFile.delete();
            }
            if (!GaldatraStorage.saveBitmap(bitmap, iconPath)) {
                showErrorAndReload(bitmap, R.string.cant_save_icon);
                return;
            }
            // The folder is created only after its icon is saved. A failure at either step reloads
            // the preview instead of finishing.
            if (activity.isCreate && !GaldatraStorage.makeDirs(path)) {
                showErrorAndReload(null, R.string.cant_create_folder);
                return;
            }
        }
        final boolean hasPhones = phoneCount > 0;
        final boolean hasEmails = emailCount > 0;
        final boolean hasTags = tagCount > 0;
        GaldatraStorage.writeFlagsFile(path, activity.type, hasPhones, hasEmails, hasTags,
                activity.colorIndex);
        // contact.info is deleted first and rewritten only when there are entries, so emptying all
        // lists leaves no file.
        final File infoFile = new File(path + "/contact.info");
        if (infoFile.exists()) {
            infoFile.delete();
        }
        if (hasPhones || hasEmails || hasTags) {
            try (final FileOutputStream stream = new FileOutputStream(infoFile);
                 final OutputStreamWriter writer = new OutputStreamWriter(stream)) {
                // One entry per line, marked by a prefix: '#' for a phone, '@' for an email, '-'
                // for a tag.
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
        GaldatraStorage.reloadShortcutBitmap(path, Math.max(activity.limit, activity.size));
        final Intent intent = new Intent();
        intent.putExtra("done", true);
        // -1 is Activity.RESULT_OK.
        activity.setResult(-1, intent);
        activity.finish();
    }

    /**
     * Positive counts scroll towards the end of the list, stopping at the ends.
     */
    final void scrollByItems(final int count) {
        scrollOffset += (float) (itemSize * count);
        clampScroll();
        invalidate();
    }

    /**
     * A duplicate, as judged by isSameText, is not added again; the existing entry is selected
     * whatever isSelect says. A new item is appended and selected only when isSelect is true.
     */
    final void addItem(final String item1, final ArrayList items1,
                       final boolean isSelect) {
        boolean flag = true;
        for (int i = 0, j = items1.size(); i < j; i++) {
            if (GaldatraStorage.isSameText(item1,
                    (String) items1.get(i))) {
                selectItem(i, items1);
                flag = false;
                break;
            }
        }
        if (flag) {
            items1.add(item1);
            if (isSelect) {
                selectItem(-1, items1);
            }
        }
    }

    /**
     * true closes without saving. false requests a save through state 5, but only when canSave
     * allows it.
     */
    private void closeOrSave(boolean isClose1) {
        if (isClose1) {
            activity.finish();
        } else if (canSave()) {
            activity.state = 5;
        }
    }

    /**
     * One fling step. offsetX is the velocity in pixels per ms and offsetY the slowdown per ms.
     * The velocity shrinks by offsetY * elapsed per step. Steps keep being scheduled until the
     * velocity crosses zero or the scroll hits an end.
     */
    final void fling() {
        if (Math.abs(this.activity.offsetX) <= 0f) {
            return;
        }
        this.activity.lastTouchTime = System.currentTimeMillis();
        final long elapsed = activity.lastTouchTime
                - this.activity.downTime;
        this.activity.downTime = this.activity.lastTouchTime;
        invalidate();

        final float prevOffset = this.activity.offsetX;
        // Because onTouchEvent sets offsetY to offsetX / 2000, every fling stops after about 2000
        // ms. Example: 30 px in 100 ms gives 0.3 px/ms, and after 2000 ms 0.3 - 0.00015 * 2000 =
        // 0.
        this.activity.offsetX -= this.activity.offsetY * elapsed;

        // stop when the velocity changes sign
        if (prevOffset < 0 && this.activity.offsetX >= 0
                || prevOffset >= 0 && this.activity.offsetX < 0) {
            this.activity.offsetX = 0;
        } else {
            scrollOffset += elapsed * this.activity.offsetX;
            if (clampScroll()) {
                PhoneMail.settings.scheduleUpdate();
            } else {
                this.activity.offsetX = 0;
            }
        }
    }

    /**
     * Removes the selected entry and clears the selection. The scroll then jumps so the save bar's
     * bottom meets the screen bottom, counting an empty list as its single "empty" row.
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
        scrollOffset = this.maxScrollY = size * itemSize - activity.size;
        if (this.maxScrollY < 0) {
            scrollOffset = 0;
            this.maxScrollY = 0;
        }
        clampScroll();
        invalidate();
    }

    /**
     * Keeps scrollOffset within 0..maxScrollY. Returns false when it had to clamp, which fling
     * uses to stop.
     */
    final boolean clampScroll() {
        final boolean flag;
        if (scrollOffset < 0) {
            flag = false;
            scrollOffset = 0;
        } else if (scrollOffset > this.maxScrollY) {
            flag = false;
            scrollOffset = this.maxScrollY;
        } else {
            flag = true;
        }
        return flag;
    }

    /**
     * Saving needs an icon and a preview. Type 1 also needs at least one phone and type 2 at least
     * one email; types 0 and 3 or more need nothing more.
     */
    private boolean canSave() {
        return (activity.iconType >= 0)
                && activity.background != null
                && (activity.type == 0
                || activity.type >= 3
                || (activity.type == 1 && activity.phoneInfo.size() > 0) || (activity.type == 2 && activity.emailInfo
                .size() > 0));
    }

    /**
     * Decides whether the contact rows (12 onward) are shown and tappable.
     */
    private boolean hasContent() {
        return activity.isContact
                || activity.type > 0
                || activity.phoneInfo.size() > 0
                || activity.emailInfo.size() > 0 || activity.tagInfo.size() > 0;
    }

    @Override
    @SuppressWarnings("boxing")
    protected final void onDraw(final Canvas canvas) {
        // List mode lays everything out in rows of itemSize, shifted up by scrollOffset. Row 0 is
        // the title, rows 1 to 4 hold the picture icons and preview, row 5 the dispatch label, and
        // rows 6 to 10 the five dispatch types. Row 12 holds the contact tabs and row 13 the
        // contact actions. Entries start at row 14, followed by the save bar. onTouchEvent maps
        // taps back using the same row numbers, so both must change together.
        if (this.activity.mode == 0) {
            canvas.drawColor(0xff000000);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setColor(0xffffffff);
            textPaint.setTextSize(itemSize * 0.55f);
            // Baseline that roughly centres text of 0.55 * itemSize within a row.
            float offsetY = (itemSize + itemSize * 0.55f)
                    / 2.2f - scrollOffset;

            int idx = 0;
            float xOffset = 0;
            boolean showTypeofContacts = hasContent();
            if (this.activity.isContact) {
                idx = this.activity.isCreate ? R.string.create_contact
                        : R.string.contact_settings;
            } else {
                idx = this.activity.isCreate ? R.string.create_folder : R.string.folder_settings;
            }
            canvas
                    .drawText(this.activity.getText(idx).toString(),
                            this.activity.selectedIndex, offsetY, textPaint);
            textPaint.setTextAlign(Paint.Align.LEFT);
            canvas
                    .drawText(this.activity
                                    .getText(R.string.folder_icon).toString(),
                            0, offsetY + itemSize, textPaint);
            if (showTypeofContacts) {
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

            // Row 1 on screen. Icons sit in slots counted from the right edge: the picker is in
            // slot 0 and the current picture in slot 1.
            float yPos1 = itemSize - scrollOffset;
            if (!this.activity.isHidden) {
                canvas.drawBitmap(galleryIcon,
                        this.activity.limit - this.labelOffset, yPos1, null);
                xOffset = this.activity.limit - this.labelOffset - this.labelOffset;
                if (this.photoScaled != null) {
                    canvas.drawBitmap(cropThumb, xOffset, yPos1, null);
                }

                float iconY = yPos1 + itemSize;
                if (this.iconThumb != null) {
                    canvas.drawBitmap(this.iconThumb, xOffset, iconY, null);
                }
                canvas.drawBitmap(googleContactIcon,
                        this.activity.limit - this.labelOffset, iconY, null);

                iconY += itemSize;
                if (GaldatraStorage.showExtraShortcuts) {
                    canvas.drawBitmap(cameraIcon,
                            this.activity.limit - this.labelOffset, iconY,
                            null);
                }

                if (this.activity.background != null) {
                    iconY += itemSize;

                    canvas.drawBitmap(rotateLeftIcon, xOffset, iconY, null);
                    canvas.drawBitmap(rotateIcon,
                            this.activity.limit - this.labelOffset, iconY, null);
                }
            }

            // draw thumb
            if (this.activity.background != null) {
                final float thumbTop = itemSize + yPos1;
                float x = 0, y = thumbTop;
                // In fit mode the image is centred in the preview square. The fitted image already
                // has its long side equal to scrollY, so the gap is half the difference of the
                // sides.
                if (this.activity.colorIndex == 3) {
                    final float x2 = this.activity.background
                            .getWidth(), y2 = this.activity.background
                            .getHeight();
                    if (x2 < y2) {
                        x = (y2 - x2) / 2.0f;
                    } else {
                        y += (x2 - y2) / 2.0f;
                    }
                }
                canvas.drawBitmap(this.activity.background, x, y, null);

                if (this.activity.isLoading) {
                    final Bitmap p1 = this.activity.isDirty ? alignLeftIcon
                            : this.alignTopIcon;
                    final Bitmap p2 = this.activity.isDirty ? alignHCenterIcon
                            : this.alignCenterIcon;
                    final Bitmap p3 = this.activity.isDirty ? alignRightIcon
                            : this.alignBottomIcon;
                    final Bitmap p4 = this.activity.isDirty ? landscapeCenterIcon
                            : portraitCenterIcon;
                    // Example: itemSize 80 gives padding 10, scrollY 200 and boundsx 210. The
                    // three buttons stack at rows 2, 3 and 4 relative to the preview, and the fit
                    // button sits at x 300 in the middle row. The rects are rewritten on every
                    // draw, so taps always use the last frame's positions.
                    final int padding = itemSize / 8;
                    final int boundsx = padding + this.activity.scrollY;
                    final RectF thumbRect = this.activity.thumbRect;
                    final RectF cropRect = this.activity.cropRect;
                    final RectF clipRect = this.activity.clipRect;
                    final RectF bounds = this.activity.bounds;
                    clipRect.left = cropRect.left = thumbRect.left = boundsx;
                    clipRect.right = cropRect.right = thumbRect.right = boundsx
                            + itemSize;
                    bounds.left = padding + cropRect.right;
                    bounds.right = bounds.left + itemSize;
                    thumbRect.top = thumbTop;
                    canvas.drawBitmap(p1, boundsx, thumbTop, null);
                    bounds.top = cropRect.top = thumbRect.bottom = thumbTop
                            + itemSize;

                    canvas.drawBitmap(p2, boundsx,
                            thumbRect.bottom, null);
                    clipRect.top = bounds.bottom = cropRect.bottom = thumbTop
                            + itemSize + itemSize;
                    canvas.drawBitmap(p3, boundsx,
                            clipRect.top, null);
                    canvas.drawBitmap(p4, bounds.left,
                            bounds.top, null);

                    clipRect.bottom = clipRect.top + itemSize;

                    // mark the selected alignment
                    if (this.activity.colorIndex >= 0
                            && this.activity.colorIndex < 4) {
                        final float checkX = this.activity.colorIndex == 3 ? bounds.left
                                : boundsx;
                        final float checkY = this.activity.colorIndex == 0 ? thumbRect.top
                                : this.activity.colorIndex == 1 ? cropRect.top
                                : this.activity.colorIndex == 2 ? clipRect.top
                                : bounds.top;
                        canvas.drawBitmap(checkSmallIcon,
                                checkX, checkY, null);
                    }
                }
            } else {
                this.activity.clipRect = this.activity.cropRect = this.activity.thumbRect = null;
            }
            float yPos2 = itemSize * 6;

            // draw other icons
            final float labelSize = itemSize * 0.4f;
            textPaint.setTextSize(labelSize);
            float offsetY2 = (itemSize + labelSize) / 2.0f - scrollOffset;

            canvas.drawBitmap(storageIcon, 0, yPos2
                    - scrollOffset, null);
            canvas.drawText(this.activity
                            .getText(R.string.storage_only).toString(),
                    this.labelOffset, yPos2 + offsetY2, textPaint);

            yPos2 += itemSize;
            if (!GaldatraStorage.showPhoneShortcut) {
                this.phoneIcon = GaldatraStorage.makeUnavailableIcon(this.phoneIcon);
            }
            canvas.drawBitmap(this.phoneIcon, 0, yPos2
                    - scrollOffset, null);
            canvas.drawText(this.activity
                            .getText(R.string.send_mms).toString(),
                    this.labelOffset, yPos2 + offsetY2, textPaint);
            yPos2 += itemSize;
            canvas.drawBitmap(emailIcon, 0, yPos2
                    - scrollOffset, null);
            canvas.drawText(this.activity
                            .getText(R.string.send_email).toString(),
                    this.labelOffset, yPos2 + offsetY2, textPaint);
            yPos2 += itemSize;
            canvas.drawBitmap(dispatchIcon, 0, yPos2
                    - scrollOffset, null);
            canvas.drawText(this.activity
                            .getText(R.string.send_dispatch).toString(),
                    this.labelOffset, yPos2 + offsetY2, textPaint);

            yPos2 += itemSize;
            canvas.drawBitmap(selectIcon, 0, yPos2
                    - scrollOffset, null);
            canvas.drawText(this.activity
                            .getText(R.string.select_dispatch).toString(),
                    this.labelOffset, yPos2 + offsetY2, textPaint);

            // The check marks the chosen dispatch type. Type t is at row t + 6, which matches
            // activity.type = i2 - 6 on tap.
            canvas.drawBitmap(checkIcon, 0, (this.activity.type + 6)
                    * itemSize - scrollOffset, null);
            yPos2 += itemSize * 2;

            boolean flag3 = true;
            if (showTypeofContacts) {
                offsetY = yPos2 - scrollOffset;
                Bitmap icon = this.activity.tagInfo.size() == 0 ? tagIcon
                        : tagFullIcon;
                // Tabs from the right: email in slot 0, phone in slot 1, tag in slot 2.
                float xPos = this.activity.limit - this.labelOffset * 3;
                canvas.drawBitmap(icon, xPos, offsetY, null);
                icon = this.activity.phoneInfo.size() == 0 ? this.phoneIcon
                        : this.phoneFullIcon;
                float xPos2 = this.activity.limit - this.labelOffset * 2;
                canvas.drawBitmap(icon, xPos2, offsetY, null);
                icon = this.activity.emailInfo.size() == 0 ? emailIcon
                        : this.emailFullIcon;
                float xPos3 = this.activity.limit - this.labelOffset;
                canvas.drawBitmap(icon, xPos3, offsetY, null);

                scrollPaint3.setStyle(Paint.Style.FILL);
                scrollPaint3.setColor(0xff00ff00);
                // A green dot with a black outline marks the active tab.
                canvas.drawCircle((this.activity.contactType == 0 ? xPos2
                        : this.activity.contactType == 1 ? xPos3 : xPos)
                        + itemSize / 2.0f, this.iconOffset + yPos2
                        - scrollOffset, itemSize / 5.0f, scrollPaint3);
                scrollPaint3.setStyle(Paint.Style.STROKE);
                scrollPaint3.setColor(0xff000000);

                canvas.drawCircle((this.activity.contactType == 0 ? xPos2
                        : this.activity.contactType == 1 ? xPos3 : xPos)
                        + itemSize / 2.0f, this.iconOffset + yPos2
                        - scrollOffset, itemSize / 5.0f, scrollPaint3);

                yPos2 += itemSize;
                icon = this.activity.contactType == 0 ? dialerIcon
                        : (this.activity.contactType == 1 ? atIcon
                        : addTagIcon);
                canvas.drawBitmap(icon, this.activity.limit - labelOffset,
                        yPos2 - scrollOffset, null);

                // iconIndex tracks the next free slot from the right. An icon drawn at limit - k *
                // labelOffset sits in tap slot k - 1. For phones this gives slot 0 dialer, slot 1
                // SIM, slot 2 contacts and slot 3 garbage, which matches the i values handled in
                // onTouchEvent.
                int iconIndex = 2;
                if (this.activity.contactType != 2) {
                    if (this.activity.contactType == 0) {
                        if (GaldatraStorage.showPhoneShortcut) {
                            canvas.drawBitmap(simContactIcon,
                                    this.activity.limit - labelOffset * 2, yPos2
                                    - scrollOffset, null);
                        }
                        iconIndex = 3;
                    }
                    canvas.drawBitmap(googleContactIcon,
                            this.activity.limit
                                    - labelOffset * iconIndex,
                            yPos2 - scrollOffset, null);
                    iconIndex++;
                }
                if (this.activity.selectedPosition != -1) {
                    canvas.drawBitmap(garbageIcon, this.activity.limit
                            - labelOffset * iconIndex, yPos2
                            - scrollOffset, null);
                }
                yPos2 += itemSize;
                final float textSize2 = labelSize * 1.2f;
                textPaint.setTextSize(textSize2);
                final float credits2 = (itemSize + textSize2) / 2.2f;
                textPaint.setTextAlign(Paint.Align.LEFT);

                final ArrayList items = this.activity.currentList();
                final Rect rect = new Rect();
                offsetY = credits2 + yPos2 - scrollOffset;

                float paddingX = 0;
                int iLimit = items.size();
                if (iLimit != 0) {
                    // number of rows that reach into the visible area
                    final int offset = (int) (scrollOffset + this.activity.size)
                            / itemSize + 1 - 14;
                    // Example: scrollOffset 0, height 1280 and itemSize 80 give 1280/80 + 1 - 14 =
                    // 3 rows. The save bar is drawn only when every item fits in that count.
                    // Otherwise flag3 stays false, the bar is not drawn and anchor stays -1, so it
                    // cannot be tapped.
                    if (offset > iLimit) {
                        flag3 = true;
                    } else {
                        iLimit = offset;
                        flag3 = false;
                    }
                    for (int i = 0; i < iLimit; i++) {
                        final String item = (String) items.get(i);

                        paddingX = 0;
                        if (i == this.activity.selectedPosition) {
                            canvas.drawRect(0,
                                    yPos2 - scrollOffset + i * itemSize,
                                    this.activity.limit,
                                    yPos2 - scrollOffset + i * itemSize
                                            + itemSize, fillPaint);
                            textPaint.setColor(0xffffffff);
                            paddingX = this.padding;
                        } else {
                            textPaint.setColor(0xffdddddd);
                        }
                        // Entries are "title\ntag". With no newline the whole entry is the tag.
                        // With a leading newline, as the keypad adds, the title is empty and the
                        // rest is drawn at the left.
                        final int index = item.indexOf('\n');
                        final String tag = item.substring(index + 1,
                                item.length());
                        float tagWidth = paddingX;
                        if (index > 0) {
                            final String title = item.substring(0, index);
                            textPaint.getTextBounds(title, 0, title.length(),
                                    rect);
                            canvas.drawText(title, paddingX, offsetY + i
                                    * itemSize, textPaint);

                            textPaint.setColor(0xff888888);

                            tagWidth += rect.width() + this.padding * 2;
                            textPaint.getTextBounds(tag, 0, tag.length(), rect);
                            // If the tag fits after the title, it is moved to the right edge.
                            // Otherwise it stays just after the title.
                            if (rect.width() + tagWidth < this.activity.limit) {
                                tagWidth = this.activity.limit - rect.width();
                            }
                        }
                        canvas.drawText(tag, tagWidth, offsetY + i * itemSize,
                                textPaint);
                    }
                } else {
                    canvas.drawText(this.activity.getText(R.string.list_empty)
                            .toString(), padding, offsetY, textPaint);
                    yPos2 += itemSize;
                }
                // Skip past the entries plus one spacer row; the save bar follows.
                yPos2 += (items.size() + 1) * itemSize;
            }
            this.activity.anchor = -1;
            if (flag3) {
                Bitmap icon = canSave() ? checkBorderIcon
                        : invalidIcon;
                final Paint paint = new Paint();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0xff555555);
                offsetY = yPos2 - scrollOffset;
                canvas.drawRect(0, offsetY, this.activity.limit, offsetY + itemSize,
                        paint);
                canvas.drawBitmap(icon, this.activity.limit / 4 - iconOffset,
                        offsetY, textPaint);

                icon = closeSmallIcon;
                canvas.drawBitmap(icon, this.activity.limit * 3 / 4 - iconOffset,
                        offsetY, textPaint);

                // anchor is the save bar's row, used for taps when the contact rows are hidden.
                this.activity.anchor = (int) ((1.0f + yPos2) / itemSize);
            }
            // The furthest scroll puts the bottom of the save bar at the bottom of the screen.
            this.maxScrollY = (itemSize + yPos2 - this.activity.size);
            if (this.maxScrollY < 0) {
                scrollOffset = this.maxScrollY = 0;
            }
            if (this.maxScrollY > 0) {
                // Example: height 1280 and maxScrollY 1280 give a 640 px bar. It moves over the
                // remaining 640 px in proportion to scrollOffset.
                final float barHeight = this.activity.size
                        * (this.activity.size / (this.maxScrollY + this.activity.size));
                final float barTop = (this.activity.size - barHeight) * scrollOffset
                        / this.maxScrollY;
                canvas.drawRect(scrollBarLeft, barTop, scrollBarRight,
                        barHeight + barTop, scrollPaint);
            }

            // A pending action draws the busy clock and is run through actionHandler.
            if (this.activity.state != 0) {
                GaldatraStorage.drawClock(canvas, this.activity.limit,
                        this.activity.size, null);
                RefreshHandler2.access$000(this.activity.selection);
            }

        } else {
            drawKeypad(canvas);
        }
    }

    /**
     * All sizes derive from the view size here, so this must run before the first onDraw or touch.
     */
    @Override
    protected final void onSizeChanged(final int w, final int h, final int oldw,
                                       final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        activity.limit = w;
        activity.size = h;
        activity.selectedIndex = activity.limit / 2;
        {

            // Landscape uses a 4x5 key grid with layout 0; portrait uses 6x3 with layout 1.
            // itemSize starts from the longer side and dragThreshold from the shorter.
            if (w > h) {
                rowCount = 4;
                columnCount = 5;
                activity.tagIndex = 0;
                itemSize = activity.limit;
                dragThreshold = activity.size;
            } else {
                rowCount = 6;
                columnCount = 3;
                activity.tagIndex = 1;
                itemSize = activity.size;
                dragThreshold = activity.limit;
            }

            // scroll bar position
            scrollBarLeft = activity.limit - activity.limit * 0.011764706f;
            scrollBarRight = activity.limit - 1;

            // Integer division follows, so dpiMax must be at least 1.
            int dpiMax =
                    (int) (GaldatraStorage.computeScreenDiagonal(activity.getWindowManager()) * 0.9f);
            itemSize = itemSize / dpiMax;
            // The cap keeps at least seven items across the width. Example: a longer side of 1280
            // with dpiMax 10 gives 128, and a width of 720 then caps it to 102.
            if (this.itemSize * 7 > w) {
                this.itemSize = (int) (w / 7);
            }

            // Side of the preview square, 2.5 rows. Example: itemSize 80 gives 200.
            activity.scrollY = itemSize * 5 / 2;
            dragThreshold = dragThreshold / (1 + dpiMax);

            iconOffset = itemSize / 2;
            padding = w / 40;
            // One slot width, icon plus padding; tap columns are counted in these units.
            labelOffset = itemSize + padding;

            // load main thumb
            updatePhoto(activity.photo);
            displayState = 1;

            // The keypad metrics below do not depend on updatePhoto above, which needs only
            // itemSize and scrollY.
            cellHeight = activity.size / rowCount;
            cellWidth = activity.limit / columnCount;
            cellSize =
                    cellHeight < cellWidth ? cellHeight : cellWidth;
            // Centres the grid, whose keys are cellSize squares. Example: 720x1280 portrait gives
            // cells 240x213 and cellSize 213, so gridLeft = (720 - (480 + 213)) / 2 = 13.
            gridLeft = (activity.limit - ((columnCount - 1)
                    * cellWidth + cellSize)) / 2;
            gridTop = (activity.size - ((rowCount - 1)
                    * cellHeight + cellSize)) / 2;
            textOffsetX = cellSize / 2;
            // textSize is assigned inside this expression; titleY below depends on it.
            textOffsetY = (int) (1.07f * (cellHeight - (textSize =
                    cellSize * 0.4f)));
            smallTextSize = cellSize * 0.45f;
            titleY = (int) (1.12f * (cellHeight - textSize));

            // loadScaledIcon sizes by maxItems: cellSize for the keypad bitmaps here, then
            // itemSize for the list icons below. Each batch must follow its assignment.
            activity.maxItems = cellSize;
            keyBackground = loadScaledIcon(R.drawable.icon_dial_button);
            keyPressedBackground = loadScaledIcon(R.drawable.icon_dial_button_checked);
            deleteKeyIcon = loadScaledIcon(R.drawable.icon_dial_button_del);
            closeKeyIcon = loadScaledIcon(R.drawable.icon_dial_button_close);

            final int mh = activity.limit / 30;
            final int mv = activity.limit / 45;
            // The display box covers the top cell, inset by limit/30 at the sides and limit/45 at
            // top and bottom.
            keypadRect = new RectF(mh, mv,
                    activity.limit - mh, cellHeight - mv);
            strokeWidth = activity.limit / 120;
            strokePaint.setStrokeWidth(strokeWidth);
            final int size2 = 600;
            // The key echo height is the key rows' height, at most 600.
            maxTextSize = Math.min(size2, (rowCount - 1)
                    * cellHeight);
        }
        {

            activity.maxItems = itemSize;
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

    @Override
    public final boolean onTouchEvent(final MotionEvent event) {
        final float x = event.getX(), y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (this.activity.mode == 0) {
                    touchDownY = y;
                    // New gesture: reset drag distance, velocity and timing.
                    dragDistance = dragDelta = activity.offsetY = activity.offsetX = 0;
                    activity.lastTouchTime = activity.downTime = System
                            .currentTimeMillis();
                    activity.isEditing = false;
                } else {
                    // Minus one because row 0 is the display. Touches there give a negative index
                    // and are ignored.
                    int i = (int) (y / cellHeight) - 1,
                            j = (int) (x / cellWidth);
                    final int ch2 = i * columnCount + j;
                    if (ch2 >= 0
                            && ch2 < PhoneMail.keyLayouts[this.activity.tagIndex].length) {
                        this.pressedKey =
                                PhoneMail.keyLayouts[this.activity.tagIndex][ch2];
                        invalidate();
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (this.activity.mode == 0) {
                    // Absolute travel accumulates. Past dragThreshold the gesture counts as a
                    // drag, and UP is no longer treated as a tap.
                    dragDistance += Math.abs(dragDelta = touchDownY
                            - y);
                    if (dragDistance > dragThreshold) {
                        activity.isEditing = true;
                    }
                    scrollOffset += dragDelta;
                    this.clampScroll();
                    // downTime and lastTouchTime hold the last two move times, so UP measures the
                    // final move's interval.
                    activity.downTime = activity.lastTouchTime;
                    activity.lastTouchTime = System.currentTimeMillis();
                    touchDownY = y;
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                break;
            case MotionEvent.ACTION_UP:
                if (this.activity.mode == 0) {
                    if (activity.isEditing) {
                        final long elapsed = System.currentTimeMillis() - activity.downTime;
                        // A fling starts only if the last move was under 200 ms ago. The zero
                        // check avoids dividing by zero.
                        if (elapsed < 200 && elapsed > 0) {
                            activity.offsetX = dragDelta / elapsed;
                            this.activity.offsetY = activity.offsetX
                                    / 2000.0f;
                            this.fling();
                        }
                        break;
                    }
                    boolean dirtyMode = false;
                    if (activity.background != null
                            && activity.isLoading) {
                        // Hit areas laid out by onDraw: thumbRect, cropRect and clipRect are the
                        // three stacked buttons for alignment 0, 1 and 2. bounds is the fit
                        // button, alignment 3, placed beside the middle one. These rects are
                        // filled only while isLoading, which is why isLoading is tested here.
                        int i = this.activity.thumbRect
                                .contains(x, y) ? 0
                                : (this.activity.cropRect.contains(x,
                                y) ? 1
                                : (this.activity.bounds.contains(x,
                                y) ? 3
                                : (this.activity.clipRect.contains(x,
                                y) ? 2 : -1)));
                        if (i != -1) {
                            this.activity.colorIndex = i;
                            PhoneMail.access$700(this.activity);
                            this.activity.state = 8;
                            dirtyMode = true;
                        }

                    }
                    if (!dirtyMode) {
                        // i counts slot widths (labelOffset) leftwards from the right edge, so 0
                        // is the rightmost icon. i2 is the absolute row under the finger, with
                        // scrolling taken into account.
                        int i = (int) ((this.activity.limit - x) / labelOffset);
                        int i2 = (int) ((scrollOffset + y) / itemSize);
                        if (!activity.isHidden) {
                            if (i2 == 1) {
                                if (i == 0) {
                                    PhoneMail.access$800(activity);
                                }
                                else if (i == 1) {
                                    if (photoScaled != null) {
                                        activity.iconType = 0;
                                        activity.iconFile = "";
                                        activity.photoOffset = 0;
                                        PhoneMail.access$700(this.activity);
                                        this.activity.state = 8;
                                    }
                                }
                            } else if (i2 == 2) {
                                if (i == 0) {
                                    this.activity.state = 6;
                                }
                                else if (i == 1) {
                                    if (!activity.isCreate
                                            && iconThumb != null) {
                                        activity.iconType = 3;
                                        activity.iconFile = "";
                                        activity.photoOffset = 0;
                                        PhoneMail.access$700(this.activity);
                                        this.activity.state = 8;
                                    }
                                }
                            } else if (i2 == 3) {
                                if (i == 0) {
                                    if (!GaldatraStorage.showExtraShortcuts) {
                                        break;
                                    }
                                    final Intent shortcutIntent = new Intent();
                                    shortcutIntent
                                            .putExtra("iscreatefolder", true);

                                    shortcutIntent.setClass(activity,
                                            CameraPreview.class);

                                    this.activity.startActivityForResult(
                                            shortcutIntent, 2);
                                }
                            } else if (i2 == 4) {
                                // Slot 0 turns right by 90 and slot 1 turns left by 90.
                                final boolean rotateLeft = i == 1;
                                if (activity.background != null && (i == 0
                                        || rotateLeft)) {
                                    activity.photoOffset += (rotateLeft ? -90
                                            : 90);
                                    // Only a full +360 turn folds back to 0; turning left from 0
                                    // gives negative values.
                                    if (Math.abs(activity.photoOffset - 360) < 0.001f) {
                                        activity.photoOffset = 0;
                                    }

                                    // regenerate background
                                    if (activity.iconType == 0) {
                                        PhoneMail.recycleBitmap(photoScaled);
                                        photoScaled = null;
                                    }
                                    PhoneMail.access$700(this.activity);
                                    this.activity.state = 8;
                                }
                            }
                        }
                        if (i2 >= 6 && i2 <= 10) {
                            // Row 7 (send MMS) is refused with a toast while the phone shortcut is
                            // off.
                            if (i2 == 7 && !GaldatraStorage.showPhoneShortcut) {
                                GaldatraStorage.showPictureToast(R.drawable.icon_invalid,
                                        this.getContext());
                                break;
                            }
                            activity.type = i2 - 6;
                        } else if (!hasContent()) {
                            // Without contact rows, only the save bar reacts. Right of centre
                            // closes, left saves.
                            if (i2 == this.activity.anchor) {
                                this.closeOrSave(x > this.activity.selectedIndex);
                            }
                        } else {
                            // Slot 0 is the email tab, slot 1 phone and slot 2 tag, matching the
                            // drawing order.
                            if (i2 == 12) {
                                if (i == 0) {
                                    activity.contactType = 1;
                                } else if (i == 1) {
                                    activity.contactType = 0;
                                } else if (i == 2) {
                                    activity.contactType = 2;
                                }
                                activity.selectedPosition = -1;
                            } else if (i2 == 13) {
                                // Action slots per tab. Phones: 0 keypad, 1 SIM, 2 contacts, 3
                                // delete. Emails: 0 new, 1 contacts, 2 delete. Tags: 0 new, 1
                                // delete.
                                if (activity.contactType == 0) {
                                    if (i < 4) {
                                        if (i == 0) {
                                            this.activity.mode = 1;
                                        }
                                        else if (i == 1) {
                                            if (GaldatraStorage.showPhoneShortcut) {
                                                this.activity.state = 1;
                                            }
                                        }
                                        else if (i == 2) {
                                            this.activity.state = 2;
                                        } else {
                                            PhoneMail.access$1300(this.activity);
                                        }
                                    }
                                } else if (activity.contactType == 1) {
                                    if (i < 3) {
                                        if (i == 0) {
                                            activity.refreshDialog(2);
                                        } else if (i == 1) {
                                            this.activity.state = 2;
                                        } else {
                                            PhoneMail.access$1300(this.activity);
                                        }
                                    }
                                } else if (activity.contactType == 2) {
                                    if (i == 0) {
                                        this.activity.refreshDialog(20);
                                    } else if (i == 1) {
                                        PhoneMail.access$1300(this.activity);
                                    }
                                }
                            } else if (i2 >= 14) {
                                int size = activity.currentList().size();
                                final int position = i2 - 14;
                                if (position >= 0 && position < size) {
                                    activity.selectedPosition = position;
                                    // Bottom of the selected entry's row. The list is scrolled
                                    // down just far enough to show it, and never scrolled up.
                                    float selectCount = (activity.selectedPosition
                                            + 1 + 14)
                                            * itemSize;
                                    if (selectCount > scrollOffset
                                            + activity.size) {
                                        scrollOffset = selectCount
                                                - activity.size;
                                    }
                                } else {
                                    if (size == 0) {
                                        size = 1;
                                    }
                                    // Rows past the entries: an empty list counts as one row, then
                                    // one spacer row, then the save bar.
                                    if (position == size + 1) {
                                        this.closeOrSave(x > this.activity.selectedIndex);
                                    }
                                }
                            }
                        }
                    }
                    invalidate();
                } else {
                    // Keypad release acts on the key noted at ACTION_DOWN.
                    if (pressedKey == 0x3c) { // '<'
                        if (activity.number.length() > 0) {
                            activity.number = activity.number
                                    .substring(0, activity.number
                                            .length() - 1);
                        }
                    } else if (pressedKey == 0x56) { // 'V'
                        if (activity.number.length() > 0) {
                            // The typed number is stored with an empty title and selected. An
                            // empty number in openMode 0 cancels the whole activity instead.
                            this.addItem("\n" + activity.number,
                                    activity.phoneInfo,
                                    true);
                        } else if (activity.openMode == 0) {
                            activity.cancelAndFinish();
                            break;
                        }

                        activity.number = "";
                        this.activity.mode = 0;
                        this.activity.getIntent().putExtra("openphonemail"
                                , -1);
                    } else if (this.pressedKey != ' ') { // ' ': no key pressed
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
