/*
 * Passes a successful task's result to an OnSuccessListener. onComplete ignores tasks that failed,
 * are unfinished or have the i.c cancellation flag set. Otherwise it posts a job to executor b,
 * which reads getResult and, under lock c, calls the listener if it is not null.
 */
package com.huawei.hmf.tasks.a;

import com.huawei.hmf.tasks.ExecuteResult;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hmf.tasks.Task;

import java.util.concurrent.Executor;

public class h implements ExecuteResult {

    // listener told about the result
    public OnSuccessListener a;

    // executor the listener runs on
    public Executor b;

    // guards the listener
    public final Object c = new Object();

    @Override
    public final void onComplete(final Task task) {
        // The cast assumes every task passed in is an i; any other Task type throws
        // ClassCastException here.
        if (!task.isSuccessful() || ((i) task).c) {
            return;
        }
        b.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (c) {
                    if (a != null) {
                        a.onSuccess(task.getResult());
                    }
                }
            }
        });
    }

    public h(Executor executor, OnSuccessListener listener) {
        this.a = listener;
        this.b = executor;
    }
}
