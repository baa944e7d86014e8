/*
 * Filters log calls by level and builds an e record for each call that passes. It hands the
 * record's header plus message to delegate c, which a(d) can replace. If an OutOfMemoryError
 * occurs while formatting, it is caught and reported through one fixed Android error log line
 * instead.
 */
package com.huawei.hms.base.log;

import android.content.Context;
import android.util.Log;

public class b {
    // minimum level that gets logged
    public int a = 4;

    // log name put into each record
    public String b;

    // destination of the formatted records
    public d c = new c();

    public void a(Context context, int level, String tag) {
        this.a = level;
        this.b = tag;
        // The delegate is always initialized with the fixed name HMSCore, not with the tag given
        // here.
        this.c.a(context, "HMSCore");
    }

    public void b(int level, String tag, String msg, Throwable tr) {
        try {
            if (a(level)) {
                e logRecord = a(level, tag, msg, tr);
                String headText = logRecord.c() + logRecord.a();
                c.a(headText, level, tag, msg + "\n" + Log.getStackTraceString(tr));
            }
        } catch (OutOfMemoryError e) {
            b();
        }
    }


    public final e a(int level, String tag, String msg, Throwable tr) {

        // Stack depth 8 is the frame index that e records as the caller's file and line.
        e logRecord = new e(8, this.b, level, tag);
        logRecord.a(msg);
        logRecord.a(tr);
        return logRecord;
    }

    public d a() {
        return c;
    }

    public void a(d logDelegate) {
        c = logDelegate;
    }

    /**
     * With the default threshold of 4, a level 3 call is dropped, while levels 4, 5 and 6 pass.
     */
    public boolean a(int level) {
        return level >= this.a;
    }

    public void a(int level, String tag, String msg) {
        try {
            if (a(level)) {
                e logRecord = a(level, tag, msg, null);
                String headText = logRecord.c() + logRecord.a();
                c.a(headText, level, tag, msg);
            }
        } catch (OutOfMemoryError e) {
            b();
        }

    }

    public final void b() {
        try {
            Log.e("HMSSDK_LogAdaptor", "log happened OOM error.");
        } catch (Throwable ignore) {

        }
    }

    public void a(String tag, String msg) {
        try {
            e logRecord = this.a(4, tag, msg, null);
            // This path logs at level 4 without checking the threshold, and puts a newline between
            // header and message instead of a single space.
            String headText = logRecord.c() + "\n" + logRecord.a();
            c.a(headText, 4, tag, msg);
        } catch (OutOfMemoryError e) {
            b();
        }

    }
}
