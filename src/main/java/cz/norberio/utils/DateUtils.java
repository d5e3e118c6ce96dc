/*
 * Turns a past instant into a short relative label followed by its exact clock time in
 * parentheses.
 */
package cz.norberio.utils;

import android.content.Context;

import cz.norberio.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils
{
    public static String getTimeAgo(Context context, Date date)
    {
        String generatedTime;
        long time = date.getTime();
        long currentTime = System.currentTimeMillis();
        long timeDiff = currentTime - time;

        DateFormat df = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
        String exactTime = " (" + df.format(date) + ")";

        // Anything under one minute, including a future date whose difference is negative, gets
        // the "just now" text plus the time.
        if (timeDiff < 60 * 1000)
        {
            generatedTime = context.getString(R.string.time_just_now) + exactTime;
        }
        else
        {
            // Older dates get Android's relative span measured against now, such as "5 minutes
            // ago".
            generatedTime = android.text.format.DateUtils.getRelativeTimeSpanString(time).toString();
            generatedTime += exactTime;
        }

        return generatedTime;
    }
}
