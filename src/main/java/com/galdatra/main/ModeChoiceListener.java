package com.galdatra.main;

import android.content.DialogInterface;

final class ModeChoiceListener implements DialogInterface.OnClickListener {
    final Galdatra activity;
    
    ModeChoiceListener(final Galdatra activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        final boolean showDates = activity.showDates;
        final boolean showTimes = activity.showTimes;
        activity.showDates = true;
        // Items 0 and 1 show dates and items 2 and 3 hide them; the first of each pair also shows
        // times. For example, 3 turns both off.
        int mode = which;
        if (which > 1) {
            activity.showDates = false;
            mode = which - 2;
        }
        activity.showTimes = (mode == 0);
        // Bounds for every frame and the layout are recomputed only when a setting actually
        // changed.
        if (activity.showDates != showDates || activity.showTimes != showTimes) {
            for (int i = 0; i < activity.frames.size(); ++i) {
                ((ElementStyle) activity.frames.get(i)).bounds = Galdatra.computeBounds();
            }
            Galdatra.instance.recalculateLayout();
            Galdatra.instance.updateView(activity.viewState);
        }
        activity.removeDialog(5);
    }
}
