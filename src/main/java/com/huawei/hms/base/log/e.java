/*
 * Captures one log record. The constructor stamps the time, thread id, process id and one caller
 * stack frame. Message text is then appended through the a overloads. c() renders a bracketed
 * header, a() renders the message, and toString renders both.
 */
package com.huawei.hms.base.log;

import android.util.Log;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class e {

    // message text
    public final StringBuilder a = new StringBuilder();

    // log level
    public int d = 0;

    // index of the stack frame taken as the caller
    public int j = 0;

    // tag
    public String c = "HMS";

    // log name
    public String b;

    // creation time in milliseconds
    public long e = 0L;

    // caller's file name
    public String g;

    // caller's line number
    public int i;

    // thread id
    public long f = 0L;

    // process id
    public int h;

    public e(int stackDepth, String logName, int level, String tag) {
        this.j = stackDepth;
        this.b = logName;
        this.d = level;
        if (tag != null) {
            this.c = tag;
        }
        b();
    }

    public final e b() {
        this.e = System.currentTimeMillis();

        Thread currentThread = Thread.currentThread();
        f = currentThread.getId();
        h = android.os.Process.myPid();

        StackTraceElement[] stackTraceElements = currentThread.getStackTrace();
        // If the stack has j or fewer frames, g stays null and i stays 0, so the header ends in
        // null:0.
        if (stackTraceElements.length > j) {
            StackTraceElement stackTraceElement = stackTraceElements[j];
            g = stackTraceElement.getFileName();
            i = stackTraceElement.getLineNumber();
        }

        return this;
    }

    public static String a(int level) {
        // Levels 3 to 6 map to letters; any other level prints as its number, so level 7 prints as
        // 7.
        switch (level) {
            case 3:
                return "D";
            case 4:
                return "I";
            case 5:
                return "W";
            case 6:
                return "E";
            default:
                return String.valueOf(level);
        }
    }

    public String c() {
        StringBuilder stringBuilder = new StringBuilder();
        this.b(stringBuilder);
        return stringBuilder.toString();
    }

    public final StringBuilder b(StringBuilder stringBuilder) {
        // A new formatter is created on each call, so no SimpleDateFormat instance is shared
        // between threads.
        Format simpleDateFormat =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());

        stringBuilder.append('[')
            .append(simpleDateFormat.format(this.e))
            .append(' ').append(a(this.d))
            .append('/')
            .append(c)
            .append('/')
            .append(b)
            .append(' ')
            .append(h)
            .append(':').append(f)
            .append(' ')
            .append(g)
            .append(':').append(i)
            .append(']');

        return stringBuilder;
    }

    @Override
    public String toString() {
        StringBuilder header = new StringBuilder();
        b(header);
        a(header);
        return header.toString();
    }

    public <T> e a(T object) {
        // StringBuilder.append(Object) goes through String.valueOf, so a null argument appends the
        // text null.
        a.append(object);
        return this;
    }

    public e a(Throwable tr) {
        // A newline always comes before the trace; for a null throwable, Log.getStackTraceString
        // returns an empty string, which leaves just that newline.
        a(Character.valueOf('\n')).a(Log.getStackTraceString(tr));
        return this;
    }

    public String a() {
        StringBuilder stringBuilder = new StringBuilder();
        this.a(stringBuilder);
        return stringBuilder.toString();
    }

    public final StringBuilder a(StringBuilder builder) {
        // The leading space separates the message from the header when the two are joined.
        builder.append(' ');
        builder.append(a.toString());
        return builder;
    }
}
