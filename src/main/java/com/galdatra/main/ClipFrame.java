package com.galdatra.main;

import android.graphics.Bitmap;
import android.graphics.Rect;

final class ClipFrame
{
	Bitmap bitmap;
	float scrollStart, scrollEnd;
	String basePath;
	String fileName;
	Rect srcRect, dstRect;
	final Galdatra owner;
	int startHour, startMinute, endHour, endMinute;
	boolean active;

	ClipFrame(final Galdatra owner, final String dirPath, final String fileName, final String time)
	{
		this.owner = owner;
		basePath = dirPath + GaldatraStorage.stripExtension(fileName);
		this.fileName = fileName;
		scrollStart = scrollEnd = 0;
        try
        {
            // Fixed offsets: "09-30-10-45" starts at 9:30 and ends at 10:45 (start hour and minute,
            // then end hour and minute); separators go unchecked.
            startHour = Integer.parseInt(time.substring(0, 2));
            startMinute = Integer.parseInt(time.substring(3, 5));
            endHour = Integer.parseInt(time.substring(6, 8));
            endMinute = Integer.parseInt(time.substring(9, 11));
        }
        catch (final NumberFormatException exception)
        {
            // One unparsable field zeroes all four.
            startHour = startMinute = endHour = endMinute = 0;
        }
		// A '2' right after the agenda prefix makes the clip inactive.
		active = dirPath.charAt(GaldatraStorage.agendaDirLength) != '2';
	}

	/** An event carried over from the day before begins at midnight of the shown day. */
	final void carryOverStart() { startHour = startMinute = 0; }

	/** Its end stays in the shown day: one before its (new) start becomes the day's last minute. */
	final void carryOverEnd() { if (endHour * 60 + endMinute < startHour * 60 + startMinute) { endHour = 23; endMinute = 59; } }
}
