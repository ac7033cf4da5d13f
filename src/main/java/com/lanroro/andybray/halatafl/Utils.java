package com.lanroro.andybray.halatafl;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Logging, date formatting and small UI helpers shared by the screens and the engine.
 */
public class Utils {

    /**
     * Debug logging switch: d, i and e write to the Android log only when this is on.
     */
    public static boolean LOG = false;

    /**
     * The form of SQLite's DATETIME columns, as CURRENT_TIMESTAMP writes them.
     */
    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static void d(String tag, String msg) {
        if (LOG) Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        if (LOG) Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        if (LOG) Log.e(tag, msg);
    }

    /**
     * Returns the position of value in list, or -1 when it is not there.
     */
    public static int getIndexOfIntInList(int value, int[] list) {
        // Gives the first match; list must not be null.
        for (int i = 0; i < list.length; i++)
            if (list[i] == value)
                return i;
        return -1;
    }

    /**
     * Formats a date as SQLite stores it, in UTC when utc is set and in local time otherwise.
     * getDateFromString reads the local form back.
     */
    public static String getDateTimeAsString(Date date, boolean utc) {
        // Locale.US keeps the digits in the form SQLite writes, whatever the device language; a
        // new formatter each call because SimpleDateFormat is not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat(DATE_TIME_FORMAT, Locale.US);
        if (utc)
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /**
     * Parses the local form of getDateTimeAsString; text that is not a date gives the current date.
     */
    public static Date getDateFromString(String date) {
        try {
            // Parsed in the device's time zone, so a UTC string read here comes back shifted by
            // the zone offset.
            return new SimpleDateFormat(DATE_TIME_FORMAT, Locale.US).parse(date);
        } catch (ParseException | NullPointerException e) {
            return new Date();
        }
    }

    public static String getDateAsString(Date date) {
        return DateFormat.getDateInstance(DateFormat.SHORT).format(date);
    }

    public static String getTimeAsString(Date date) {
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
    }

    /**
     * A game length as minutes and zero-padded seconds, for example 125000 ms gives "2:05".
     */
    public static String getTimeFromMilliseconds(long milliseconds) {
        // Part seconds are dropped, so 125999 ms also gives "2:05".
        long seconds = milliseconds / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    public static void showSimpleDialog(Activity activity, String message) {
        new AlertDialog.Builder(activity, R.style.MyAlertDialog)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    public static void keepScreenOn(Activity activity, boolean on) {
        if (on)
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public static void vibrate(Context context, int milliseconds) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Does nothing on a device with no vibrator.
        if (vibrator != null && vibrator.hasVibrator())
            vibrator.vibrate(milliseconds);
    }

    public static void showToastLong(Activity activity, String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }
}
