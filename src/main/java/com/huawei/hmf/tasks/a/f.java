/*
 * Passes a finished task's failure to an OnFailureListener. onComplete ignores tasks that
 * succeeded or whose i.c cancellation flag is set. Otherwise it posts a job to executor b, which
 * reads getException and, under lock c, calls the listener if it is not null.
 */
package com.huawei.hmf.tasks.a;

import com.huawei.hmf.tasks.ExecuteResult;
import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.Task;

import java.util.concurrent.Executor;

public class f implements ExecuteResult {

    // listener told about the failure
    public OnFailureListener a;

    // executor the listener runs on
    public Executor b;

    // guards the listener
    public final Object c = new Object();

    @Override
    public final void onComplete(final Task task) {
        // The cast assumes every task passed in is an i; any other Task type throws
        // ClassCastException here.
        if (task.isSuccessful() || ((i) task).c) {
            return;
        }
        b.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (c) {
                    if (a != null) {
                        a.onFailure(task.getException());
                    }
                }
            }
        });
    }

    public f(Executor executor, OnFailureListener listener) {
        this.a = listener;
        this.b = executor;
    }
}
