package com.galdatra.main;

import android.graphics.Bitmap;
import android.graphics.Rect;

final class ClipFrame
{
	Bitmap bitmap;
	float offsetX, offsetY;
	String label;
	String code;
	Rect srcRect, dstRect;
	final Galdatra owner;
	int hours, minutes, seconds, frames;
	boolean active;

	ClipFrame(final Galdatra owner, final String drawId, final String fileName, final String time)
	{
		this.owner = owner;
		label = drawId + GaldatraStorage.stripExtension(fileName);
		code = fileName;
		offsetX = offsetY = 0;
        try
        {
            // Fixed offsets: "09-30-10-45" starts at 9:30 and ends at 10:45 (hours:minutes, then
            // seconds:frames hold the end hour and minute); separators go unchecked.
            hours = Integer.parseInt(time.substring(0, 2));
            minutes = Integer.parseInt(time.substring(3, 5));
            seconds = Integer.parseInt(time.substring(6, 8));
            frames = Integer.parseInt(time.substring(9, 11));
        }
        catch (final NumberFormatException exception)
        {
            // One unparsable field zeroes all four.
            hours = minutes = seconds = frames = 0;
        }
		// A '2' right after the agenda prefix makes the clip inactive.
		active = drawId.charAt(GaldatraStorage.agendaDirLength) != '2';
	}

	/** An event carried over from the day before begins at midnight of the shown day. */
	final void carryOverStart() { hours = minutes = 0; }

	/** Its end stays in the shown day: one before its (new) start becomes the day's last minute. */
	final void carryOverEnd() { if (seconds * 60 + frames < hours * 60 + minutes) { seconds = 23; frames = 59; } }
}
