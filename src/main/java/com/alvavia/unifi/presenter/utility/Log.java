/*
 * Each level method forwards to android.util.Log and then records a timestamped copy of the line
 * in a shared, bounded queue. report later copies that queue into a plain-text send intent. The
 * queue holds at most 1000 lines and drops the oldest first. Every access to it is synchronized on
 * the queue itself, so logging threads and the report runnable never interleave.
 */
package com.alvavia.unifi.presenter.utility;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;

/**
 * The app's logger: writes to Android's log and keeps the latest lines, which report() sends as user feedback.
 */
public class Log {
    /** How many lines the report holds. **/
    private static final int MAX_LINES = 1000;
    private static final String REPORT_SUBJECT = "User Feedback";
    private static final String REPORT_TYPE = "text/plain";
    /**
     * Oldest line at the head, newest at the tail, shared by every thread that logs.
     */
    private static final ArrayDeque<String> mLines = new ArrayDeque<>();

    public static void d(String tag, String message) {
        android.util.Log.d(tag, message);
        keep("D", tag, message);
    }

    public static void e(String tag, String message) {
        android.util.Log.e(tag, message);
        keep("E", tag, message);
    }

    public static void i(String tag, String message) {
        android.util.Log.i(tag, message);
        keep("I", tag, message);
    }

    public static void w(String tag, String message) {
        android.util.Log.w(tag, message);
        keep("W", tag, message);
    }

    /**
     * Collects the kept lines on the given handler and hands them to the user's mail app.
     */
    public static void report(final Context context, Handler handler) {
        // The text is built only when the runnable runs on the handler's thread, so lines logged
        // between this call and that moment are included.
        handler.post(new Runnable() {
            @Override
            public void run() {
                StringBuilder text = new StringBuilder();
                synchronized (mLines) {
                    for (String line : mLines) {
                        text.append(line).append('\n');
                    }
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType(REPORT_TYPE);
                intent.putExtra(Intent.EXTRA_SUBJECT, REPORT_SUBJECT);
                intent.putExtra(Intent.EXTRA_TEXT, text.toString());
                Intent chooser = Intent.createChooser(intent, REPORT_SUBJECT);
                // NEW_TASK lets startActivity work when the context is not an activity, such as an
                // application context.
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(chooser);
            }
        });
    }

    private static void keep(String level, String tag, String message) {
        // A new formatter is made per call because SimpleDateFormat is not thread safe, and
        // Locale.US keeps the digits ASCII whatever the device language.
        String time = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        synchronized (mLines) {
            // Removing before adding keeps the size at the cap: with 1000 lines held, the oldest
            // goes and the new one makes 1000 again; this relies on keep being the only place
            // lines are added.
            if (mLines.size() == MAX_LINES) {
                mLines.removeFirst();
            }
            mLines.add(time + " " + level + "/" + tag + ": " + message);
        }
    }
}
