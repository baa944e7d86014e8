/*
 * Forwards logging and init calls to a delegate set through a(d); until one is set, each call is
 * dropped, and the constructor does not keep the HMSExtLogger passed to it.
 */
package com.huawei.hms.base.log;

import android.content.Context;

import com.huawei.hms.support.log.HMSExtLogger;

public class a implements d {

    // target that receives the forwarded calls
    public d b;

    public a(HMSExtLogger hmsExtLogger) {

    }

    @Override
    public void a(String header, int level, String tag, String msg) {
        if (b != null) {
            b.a(header, level, tag, msg);
        }
    }

    @Override
    public void a(Context context, String tag) {
        if (b != null) {
            b.a(context, tag);
        }
    }

    @Override
    public void a(d delegate) {
        this.b = delegate;
    }
}
