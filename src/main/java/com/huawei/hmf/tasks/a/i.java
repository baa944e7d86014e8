/*
 * Holds one task's outcome, which a(Object) or a(Exception) settles once, along with the listeners
 * waiting for it. Listeners added before completion wait in f. The completing call runs each of
 * them under lock a and then drops the list. Listeners added later run at once on the caller's
 * thread. The h and f wrappers then post the user callbacks to their own executors.
 */
package com.huawei.hmf.tasks.a;

import com.huawei.hmf.tasks.ExecuteResult;
import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hmf.tasks.TaskExecutors;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class i extends Task {

    // guards the task state
    public final Object a = new Object();

    // pending completion listeners, cleared once they have been notified
    public List<ExecuteResult> f = new ArrayList<ExecuteResult>();

    // cancellation flag
    public volatile boolean c;

    // completion flag
    public boolean b;

    // failure cause
    public Exception e;

    // result value
    public Object d;

    public Task addOnSuccessListener(Executor executor, OnSuccessListener listener) {
        return a(new h(executor, listener));
    }

    @Override
    public Task addOnFailureListener(OnFailureListener listener) {
        Executor executor = TaskExecutors.uiThread();
        return a(new f(executor, listener));
    }

    @Override
    public Exception getException() {
        synchronized (a) {
            return e;
        }
    }

    @Override
    public boolean isSuccessful() {
        synchronized (a) {
            // A task counts as successful only when it is complete, not cancelled and has no
            // exception; a null result still counts.
            return b && !c && e == null;
        }
    }

    @Override
    public boolean isComplete() {
        synchronized (a) {
            return b;
        }
    }

    /**
     * isComplete is read under the same lock that completion holds while it notifies, so a
     * listener is either queued before b() runs or called here, never skipped; the call itself is
     * made outside the lock.
     */
    public Task a(ExecuteResult listener) {
        boolean notify = false;
        synchronized (a) {
            notify = isComplete();
            if (!notify) {
                f.add(listener);
            }
        }
        if (notify) {
            listener.onComplete(this);
        }
        return this;
    }

    @Override
    public Object getResult() {
        synchronized (a) {
            // A failed task throws its cause wrapped in a RuntimeException; an unfinished task
            // returns d, which is still null.
            if (e != null) {
                throw new RuntimeException(e);
            }
            return d;
        }
    }

    public final void b() {
        synchronized (a) {
            for (ExecuteResult listener : f) {
                try {
                    listener.onComplete(this);
                } catch (RuntimeException e) {
                    throw e;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
            // Setting f to null works because a(ExecuteResult) checks isComplete first and never
            // adds to the list after completion.
            f = null;
        }
    }

    public final void a(Exception exception) {
        synchronized (a) {
            // Only the first completion counts; later calls with a result or an exception are
            // ignored.
            if (!b) {
                b = true;
                this.e = exception;
                a.notifyAll();
                b();
            }
        }
    }

    public final void a(Object result) {
        synchronized (a) {
            if (!b) {
                b = true;
                this.d = result;
                a.notifyAll();
                b();
            }
        }
    }
}
