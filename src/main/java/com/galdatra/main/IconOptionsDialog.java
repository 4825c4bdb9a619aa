/*
 * Shows a full-screen, untitled dialog holding one OptionBarView, a bar of up to five icon slots
 * whose icons and count depend on optionType. The constructor stores most options in static
 * fields, which the bar view and SelectionDelayHandler read directly, so each new dialog
 * overwrites the previous one's state. onCreate then builds the bar, loads icons into iconFirst to
 * iconFifth, sizes the bar from the close icon's width and scales icons down when needed. A chosen
 * slot reaches the caller's listener through DialogOptionListener; a stop without that path
 * reports -1 from onStop.
 */
package com.galdatra.main;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;

public final class IconOptionsDialog extends Dialog {
    /**
     * The current bar, static so SelectionDelayHandler can reach it; replaced on every onCreate.
     */
    static OptionBarView barView;
    /**
     * Number of selectable slots; the bar's length is divided by it both to size the bar and to
     * map a touch to a slot.
     */
    static int optionCount;
    OptionSelectedListener listener;
    /**
     * Chooses the icon set here and the slot positions and shading in OptionBarView.
     */
    static int optionType;
    /**
     * Set by markDismissed when a selection closes the dialog, cleared at the end of onCreate, and
     * read by onStop.
     */
    boolean dismissed;
    private boolean rotateIcons;
    /**
     * Whether the bar runs vertically; onCreate forces it false for three or fewer options.
     */
    static boolean rotated;
    private String imagePath;
    private Bitmap backgroundImage;
    Bitmap iconFirst;
    Bitmap iconSecond;
    Bitmap iconThird;
    Bitmap iconFourth;
    Bitmap iconFifth;
    private Resources resources;
    private static boolean compactLayout;
    /**
     * hasPhone and hasEmail pick the type 0 icons here and decide which slots OptionBarView shades
     * and ignores.
     */
    static boolean hasPhone;
    static boolean hasEmail;

    public IconOptionsDialog(Context context, OptionSelectedListener listener, int optionType, String imagePath, boolean rotated, boolean hasPhone, boolean hasEmail, boolean rotateIcons) {
        super(context);
        // Both are set before setContentView in onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.listener = listener;
        this.rotateIcons = rotateIcons;
        IconOptionsDialog.rotated = rotated;
        // Compact layout applies only to type 0 with an even cameraOrientation. It swaps the check
        // and close/more slots and turns the icons another 180°.
        compactLayout = (optionType == 0 && (GaldatraStorage.cameraOrientation & 0x1) == 0x0);
        IconOptionsDialog.hasPhone = hasPhone;
        IconOptionsDialog.hasEmail = hasEmail;
        this.imagePath = imagePath;
        IconOptionsDialog.optionType = optionType;
    }

    /**
     * Decodes at the resource's own size; resources must already be set, which onCreate does
     * before any icon is loaded.
     */
    private Bitmap loadIcon(final int resId) {
        return BitmapFactory.decodeResource(resources, resId);
    }

    /**
     * Squares the bitmap to scaledCellSize regardless of its original aspect.
     */
    private static Bitmap scaleIcon(final Bitmap bitmap) {
        return Bitmap.createScaledBitmap(bitmap, barView.scaledCellSize, barView.scaledCellSize, true);
    }

    // Draws the icon shrunk onto the background image when one is available
    private Bitmap loadFramedIcon(final int resId) {
        Bitmap icon = this.loadIcon(resId);
        if (backgroundImage != null) {
            // Example: a cellSize of 96 gives a 72 px icon drawn at offset (96 - 72) / 2 = 12,
            // centred over the background on a black cell.
            final int iconSize = (int)(barView.cellSize * 0.75f);
            final Bitmap scaledBitmap = Bitmap.createScaledBitmap(icon, iconSize, iconSize, true);
            icon = Bitmap.createBitmap(barView.cellSize, 
                    barView.cellSize, 
                    Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(icon);
            canvas.drawColor(Color.BLACK);
            canvas.drawBitmap(backgroundImage, 0.0f, 0.0f, null);
            final float offset = (barView.cellSize - scaledBitmap.getWidth()) / 2.0f;
            canvas.drawBitmap(scaledBitmap, offset, offset, null);
        }
        return icon;
    }

    /**
     * Must run before dismiss, because dismissing triggers onStop, which would otherwise report
     * -1.
     */
    static void markDismissed(IconOptionsDialog dialog) {
        dialog.dismissed = true;
    }
     
    @Override
    protected final void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // The bar must exist before icons load, since rotated icons are decoded through its
        // resources.
        IconOptionsDialog.barView = new OptionBarView(getContext(), new DialogOptionListener(this));
        IconOptionsDialog.barView.parent = this;
        resources = IconOptionsDialog.barView.getResources();
        final Bitmap closeIcon = this.loadIcon(R.drawable.icon_close);
        // The close icon's width becomes the cell size that all bar sizing and scaling below
        // depend on.
        final int width = closeIcon.getWidth();
        IconOptionsDialog.barView.cellSize = width;
        backgroundImage = null;
        iconFifth = null;
        iconFourth = null;
        iconThird = null;
        iconSecond = null;
        iconFirst = null;
        // A background is built only if the path or the path plus .jpg exists; without one,
        // loadFramedIcon returns plain icons.
        if (imagePath != null) {
            File file = new File(imagePath);
            if (file.exists() || (file = new File(imagePath + ".jpg")).exists()) {
                backgroundImage = GaldatraStorage.buildThumbnail(file.isDirectory(), 
                        imagePath, 
                        GaldatraStorage.fileName(imagePath), 
                        width, false, false);
            }
        }
        // The close icon is the default fourth icon; branches that use that slot differently
        // overwrite it.
        iconFourth = closeIcon;
        if (IconOptionsDialog.optionType == 18) {
            iconFirst = this.loadIcon(R.drawable.icon_reload_3);
            iconSecond = this.loadIcon(R.drawable.icon_reload_5);
            iconThird = this.loadIcon(R.drawable.icon_reload_15);
            iconFourth = this.loadIcon(R.drawable.icon_reload_no);
            iconFifth = closeIcon;
            IconOptionsDialog.optionCount = 5;
        }
        else if (IconOptionsDialog.optionType == 17) {
            iconSecond = this.loadIcon(R.drawable.icon_frametextcolor);
            iconThird = this.loadIcon(R.drawable.icon_framebackcolor);
            IconOptionsDialog.optionCount = 3;
        }
        else if (IconOptionsDialog.optionType == 14) {
            iconSecond = this.loadIcon(R.drawable.icon_gallery);
            iconThird = this.loadIcon(R.drawable.icon_camfolder);
            IconOptionsDialog.optionCount = 3;
        }
        else if (IconOptionsDialog.optionType == 10) {
            iconSecond = this.loadIcon(R.drawable.icon_edit_settings);
            iconThird = this.loadIcon(R.drawable.icon_frame_settings);
            iconFourth = this.loadIcon(R.drawable.icon_questionmark);
            IconOptionsDialog.optionCount = 3;
        }
        else if (IconOptionsDialog.optionType == 9) {
            iconFirst = this.loadIcon(R.drawable.icon_frame_settings);
            iconSecond = this.loadIcon(R.drawable.icon_doc_settings);
            iconThird = this.loadIcon(R.drawable.icon_edit_settings);
            iconFourth = this.loadIcon(R.drawable.icon_app_settings);
            iconFifth = closeIcon;
            IconOptionsDialog.optionCount = 5;
        }
        else if (IconOptionsDialog.optionType == 8) {
            iconSecond = this.loadFramedIcon(R.drawable.icon_drop_to_folder);
            iconThird = this.loadIcon(R.drawable.icon_swap_location);
            IconOptionsDialog.optionCount = 3;
        }
        else if (IconOptionsDialog.optionType == 7) {
            iconSecond = this.loadIcon(R.drawable.icon_android_apps);
            iconThird = this.loadIcon(R.drawable.icon_bookmark);
            // With neither Wi-Fi nor mobile data connected, the third icon is replaced by its
            // unavailable form.
            if (!GaldatraStorage.wifiConnected && !GaldatraStorage.mobileConnected) {
                iconThird = GaldatraStorage.makeUnavailableIcon(iconThird);
            }
            IconOptionsDialog.optionCount = 3;
        }
        else if (IconOptionsDialog.optionType == 6) {
            if (rotateIcons) {
                iconFirst = OptionBarView.loadRotatedIcon(IconOptionsDialog.barView, R.drawable.icon_just_left, 90.0f);
                iconSecond = OptionBarView.loadRotatedIcon(IconOptionsDialog.barView, R.drawable.icon_just_right, 90.0f);
                iconThird = OptionBarView.loadRotatedIcon(IconOptionsDialog.barView, R.drawable.icon_just_center, 90.0f);
                iconFourth = OptionBarView.loadRotatedIcon(IconOptionsDialog.barView, R.drawable.icon_just_justify, 90.0f);
            }
            else {
                iconFirst = this.loadIcon(R.drawable.icon_just_left);
                iconSecond = this.loadIcon(R.drawable.icon_just_right);
                iconThird = this.loadIcon(R.drawable.icon_just_center);
                iconFourth = this.loadIcon(R.drawable.icon_just_justify);
            }
            iconFifth = closeIcon;
            IconOptionsDialog.optionCount = 5;
        }
        else if (IconOptionsDialog.optionType == 5) {
            iconFirst = this.loadFramedIcon(R.drawable.icon_save_inv_transp);
            iconSecond = closeIcon;
            IconOptionsDialog.optionCount = 2;
        }
        else if (IconOptionsDialog.optionType == 4) {
            iconSecond = this.loadFramedIcon(R.drawable.icon_save_inv_transp);
            iconThird = this.loadIcon(R.drawable.icon_more);
            IconOptionsDialog.optionCount = 3;
        }
        else if (IconOptionsDialog.optionType == 3) {
            iconFirst = this.loadFramedIcon(R.drawable.icon_garbage_transp);
            iconSecond = closeIcon;
            IconOptionsDialog.optionCount = 2;
        }
        else if (IconOptionsDialog.optionType == 2) {
            iconFirst = this.loadIcon(R.drawable.icon_dialer);
            iconSecond = this.loadIcon(R.drawable.icon_sms);
            iconThird = this.loadIcon(R.drawable.icon_email_empty);
            iconFourth = this.loadIcon(R.drawable.icon_open);
            iconFifth = closeIcon;
            IconOptionsDialog.optionCount = 5;
        }
        else if (IconOptionsDialog.optionType == 1) {
            iconFirst = this.loadIcon(R.drawable.icon_phone);
            iconSecond = this.loadIcon(R.drawable.icon_email);
            iconFourth = this.loadIcon(R.drawable.icon_dispatch);
            iconFifth = closeIcon;
            IconOptionsDialog.optionCount = 4;
        }
        else if (IconOptionsDialog.optionType == 0) {
            // rotated is read here before it is cleared below for three options, so type 0 icons
            // still turn though the bar stays horizontal; rotated and compact gives -90 + 180 = 90
            // degrees.
            float angle = 0.0f;
            if (IconOptionsDialog.rotated) {
                angle = -90.0f;
            }
            int secondIconId = R.drawable.icon_check_transp;
            int fourthIconId;
            if (compactLayout) {
                angle += 180.0f;
                secondIconId = (hasPhone ? R.drawable.icon_close : R.drawable.icon_more);
                fourthIconId = R.drawable.icon_check_transp;
            }
            else {
                fourthIconId = (IconOptionsDialog.hasPhone ? R.drawable.icon_close : R.drawable.icon_more);
            }
            // Without a phone, the middle slot offers saving to the camera folder and the end slot
            // shows more instead of close.
            final int thirdIconId = hasPhone ? R.drawable.icon_more : R.drawable.icon_save2camfolder;
            iconSecond = OptionBarView.loadRotatedIcon(IconOptionsDialog.barView, secondIconId, angle);
            iconThird = OptionBarView.loadRotatedIcon(IconOptionsDialog.barView, thirdIconId, angle);
            iconFourth = OptionBarView.loadRotatedIcon(IconOptionsDialog.barView, fourthIconId, angle);
            IconOptionsDialog.optionCount = 3;
        }
        // Bars of three or fewer options are always laid out horizontally.
        if (IconOptionsDialog.optionCount <= 3) {
            IconOptionsDialog.rotated = false;
        }
        // Example: width 80 and five options give 5 * 80 + 20 * 4 = 480 long and 80 * 500 / 220 =
        // 181 thick; three options give 3 * 80 + 20 * 2 = 280 by 160.
        final int barLength = IconOptionsDialog.optionCount * width + (width / 4) * (IconOptionsDialog.optionCount - 1);
        final int barThickness = (IconOptionsDialog.optionCount <= 3) ? (2 * width) : (width * 500 / 220);
        // When rotated, the bar's length runs along its height; onMeasure reports these two values
        // as the view's size.
        if (IconOptionsDialog.rotated) {
            IconOptionsDialog.barView.width = barThickness;
            IconOptionsDialog.barView.height = barLength;
        }
        else {
            IconOptionsDialog.barView.width = barLength;
            IconOptionsDialog.barView.height = barThickness;
        }
        // Cells shrink to GaldatraStorage.iconSize when that is smaller, so icons are only ever
        // scaled down.
        IconOptionsDialog.barView.scaledCellSize = Math.min(width, GaldatraStorage.iconSize);
        // Only when the cell shrinks are the non-null icons rescaled; null slots are unused by the
        // chosen type.
        if (width != IconOptionsDialog.barView.scaledCellSize) {
            if (iconFirst != null) {
                iconFirst = scaleIcon(iconFirst);
            }
            if (iconSecond != null) {
                iconSecond = scaleIcon(iconSecond);
            }
            if (iconThird != null) {
                iconThird = scaleIcon(iconThird);
            }
            if (iconFourth != null) {
                iconFourth = scaleIcon(iconFourth);
            }
            if (iconFifth != null) {
                iconFifth = scaleIcon(iconFifth);
            }
        }
        setContentView(IconOptionsDialog.barView);
        // Cleared last so onStop reports -1 unless a selection arrives after the bar is shown.
        dismissed = false;
    }

    @Override
    protected final void onStop() {
        // Any stop that did not come through DialogOptionListener, such as the dialog being
        // cancelled, tells the listener -1.
        if (!dismissed) {
            listener.onOptionSelected(-1);
        }
        super.onStop();
    }
}
