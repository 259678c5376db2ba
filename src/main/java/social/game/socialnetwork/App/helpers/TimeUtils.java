/*
 * Converts Unix timestamps in seconds into chat labels and tracks the offset between the device
 * and server clocks. init must run first: it keeps the context for string lookups and the 24-hour
 * setting, and it loads localized weekday names in Monday-first order. Dates are compared through
 * an integer code, year*10000 + month*100 + day, where month is Calendar's zero-based value, so a
 * later day always gives a larger code. getDate walks a calendar forward day by day from a week
 * ago to label recent dates by weekday, yesterday or today, and it labels older dates by day and
 * month name.
 */
package social.game.socialnetwork.App.helpers;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.Log;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import social.game.socialnetwork.R;

public class TimeUtils {

    private static final String ONLY_DATE_FORMAT_TIME = "dd MMM";
    private static final String DATE_FORMAT_TIME = "HH:mm";
    private static final String DATE_FORMAT_TIME_12 = "hh:mm a";
    private static Context appContext;

    /**
     * Seconds by which the device clock is ahead of the server; it is set by setServerTime and is
     * 0 until then.
     */
    private static int timeDiff = 0;

    public static void init(Context context) {
        appContext = context;
        dayNamesLocilized = new String[] {
                appContext.getString(R.string.monday),
                appContext.getString(R.string.tuesday),
                appContext.getString(R.string.wednesday),
                appContext.getString(R.string.thursday),
                appContext.getString(R.string.friday),
                appContext.getString(R.string.saturday),
                appContext.getString(R.string.sunday)
        };
    }

    public static int getCurrentTime() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    public static void setServerTime(long serverTime) {
        // The value is positive when the device is ahead. For example, device 1000 and server 940
        // give 60.
        timeDiff = (int) (getCurrentTime() - serverTime);
        Log.d("TIME","SETTED timeDiff time : " + timeDiff);
    }

    public static int getTimeDiff() {
        return timeDiff;
    }

    /**
     * Returns the same day code that getChatFeedDate compares against, computed in the default
     * time zone.
     */
    public static int getDateCode(int timeStamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis((long) (timeStamp) * 1000);
        return getCalendarCode(calendar);
    }

    public static String getDate(int timeStamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis((long) (timeStamp) * 1000);
        final int date = calendar.get(Calendar.DAY_OF_MONTH);
        final int month = calendar.get(Calendar.MONTH);
        final int year = calendar.get(Calendar.YEAR);

        return getChatFeedDate(date, month, year);
    }

    private static int getDayOfWeek(Calendar calendar) {
        // Maps Calendar's Sunday-first constants to Monday=0 through Sunday=6, the order of
        // dayNamesLocilized.
        int dayOfWeekFromCalendar = calendar.get(Calendar.DAY_OF_WEEK);

        int dauOfWeek = -1;
        switch (dayOfWeekFromCalendar) {
            case Calendar.SUNDAY:
                dauOfWeek = 6;
                break;
            case Calendar.MONDAY:
                dauOfWeek = 0;
                break;
            case Calendar.TUESDAY:
                dauOfWeek = 1;
                break;
            case Calendar.WEDNESDAY:
                dauOfWeek = 2;
                break;
            case Calendar.THURSDAY:
                dauOfWeek = 3;
                break;
            case Calendar.FRIDAY:
                dauOfWeek = 4;
                break;
            case Calendar.SATURDAY:
                dauOfWeek = 5;
                break;
        }
        return dauOfWeek;
    }

    private static String getChatFeedDate(final int day, final int month, final int year) {

        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());

        final int dayOfWeek = getDayOfWeek(calendar);

        // Moving back 7 days gives the cutoff, so only the last six days and today get day labels.
        // Future dates also pass the test but end up returning null.
        calendar.add(Calendar.DATE, -7);
        final int code7 = getCalendarCode(calendar);

        // Example: day 15 of MONTH 2 in year Y gives Y*10000 + 215.
        final int code = year * 10000 + month * 100 + day;

        String result;
        if (code > code7) {
            // Each getProperDate call moves the calendar one day forward, starting at six days
            // ago. That day's weekday is (dayOfWeek + 1) mod 7, so r keeps pace with it. Example:
            // if today is Wednesday (2), a date five days back matches at i = 1 with r = 4,
            // Friday. After five steps the calendar sits two days back.
            for (int i = 0; i < 5; i++) {
                int r = (dayOfWeek + 1 + i) % 7;

                result = getProperDate(calendar, code, dayNamesLocilized[r]);
                if (result != null)
                    return result;
            }

            // The next two steps check yesterday and then today. A date after today matches
            // neither, and null is returned.
            result = getProperDate(calendar, code, R.string.yestorday);
            if (result == null) {
                result = getProperDate(calendar, code, R.string.today);
                if (result == null) {
                    return null;
                }
            }

            return result;
        } else {
            // Older dates show the zero-padded day and the full localized month name, e.g. day 5
            // of MONTH 0 gives "05 January" in an English locale.
            result = format(day) + " " + new DateFormatSymbols(Locale.getDefault()).getMonths()[month];
            return result;
        }
    }

    private static String getProperDate(Calendar calendar, int code, final int stringId) {
        return getProperDate(calendar, code, appContext.getString(stringId));
    }

    // Moves the calendar one day forward and returns the name if it now matches the code
    private static String getProperDate(Calendar calendar, int code, final String name) {
        calendar.add(Calendar.DATE, 1);
        final int code7 = getCalendarCode(calendar);
        if (code7 != code) return null;
        else return name;
    }


    private static int getCalendarCode(Calendar calendar) {
        return calendar.get(Calendar.YEAR) * 10000 + calendar.get(Calendar.MONTH) * 100 + calendar.get(Calendar.DAY_OF_MONTH);
    }

    private static String format(int date) {
        String s;
        if (date < 10) s = "0" + date;
        else s = "" + date;

        return s;
    }


    private static String[] dayNamesLocilized;

    public static String getTime(int timestamp) {
        String result;
        if (DateFormat.is24HourFormat(appContext)) {
            SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT_TIME);
            Calendar calendar = Calendar.getInstance();
            // The long literal makes the multiplication 64-bit, so timestamps above about 2.1
            // million seconds do not overflow int.
            calendar.setTimeInMillis(timestamp * 1000l);
            result = formatter.format(calendar.getTime());
        } else {
            SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT_TIME_12);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(timestamp * 1000l);
            result = formatter.format(calendar.getTime());
        }
        return result;
    }

    public static String getTimeOrDate(int timestamp) {
        String result;

        Calendar now = Calendar.getInstance();
        Calendar calendarMessage = Calendar.getInstance();
        calendarMessage.setTimeInMillis((long) timestamp * 1000);

        // Same year and same day of year count as today, and only the time is shown, in the
        // device's 12- or 24-hour style. Any other day shows "dd MMM".
        if (now.get(Calendar.YEAR) == calendarMessage.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == calendarMessage.get(Calendar.DAY_OF_YEAR)) {
            if (DateFormat.is24HourFormat(appContext)) {
                SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT_TIME);
                result = formatter.format(calendarMessage.getTime());
            } else {
                SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT_TIME_12);
                result = formatter.format(calendarMessage.getTime());
            }
        } else {
            SimpleDateFormat formatter = new SimpleDateFormat(ONLY_DATE_FORMAT_TIME);
            result = formatter.format(calendarMessage.getTime());
        }
        return result;
    }


    public static String getTimePassed(int creationTime) {
        // getCurrentTime is in seconds, so the difference is in seconds. Example: 90000 gives
        // 90000 / 86400 = "1 days ago". A difference of 1 or less, including a negative one from a
        // future time, gives "just now".
        final int milliseconds = getCurrentTime() - creationTime;

        if (milliseconds >= 60 * 60 * 24)
            return milliseconds / (60 * 60 * 24) + " days ago";
        else if (milliseconds >= 60 * 60)
            return milliseconds / (60 * 60) + " hours ago";
        else if (milliseconds >= 60)
            return milliseconds / (60) + " mins ago";
        else if (milliseconds > 1)
            return milliseconds + " sec ago";
        else
            return "just now";
    }

    public static String getTimeLeft(int second) {
        // Example: 3725 gives 1 hour, 125 / 60 = 2 minutes and 5 seconds, shown as "01:02:05".
        // Under a minute, 45 gives "00:45".
        if (second >= 60 * 60)
            return getDecimalSec(second / (60 * 60)) + ":" + getDecimalSec(second % (60 * 60) / 60) + ":" + getDecimalSec(second % 60);
        else if (second >= 60)
            return getDecimalSec(second / (60)) + ":" + getDecimalSec(second % 60);
        else
            return "00:" + getDecimalSec(second % 60);

    }

    public static String getDecimalSec(int sec) {
        String res;
        // Single digits are padded to two characters; values of 10 and up are shown as they are.
        if (sec <= 9) res = "0" + sec;
        else res = "" + sec;

        return res;
    }

}
