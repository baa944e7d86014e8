/*
 * Pairs a helper that turns a task into its result or an ExecutionException with d, a listener
 * whose latch releases one waiter when a task succeeds or fails.
 */
package com.huawei.hmf.tasks.a;

import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hmf.tasks.Task;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;

public class j {

    public final Object a(Task<?> task) throws ExecutionException {
        if (!task.isSuccessful()) {
            throw new ExecutionException(task.getException());
        }
        return task.getResult();
    }

    public static class d implements OnSuccessListener<Object>, OnFailureListener {

        // released once the task finishes either way
        public final CountDownLatch a = new CountDownLatch(1);

        @Override
        public final void onFailure(Exception e) {
            // Both outcomes count the latch down, so one d registered as the success and the
            // failure listener gives a single signal either way.
            a.countDown();
        }

        @Override
        public final void onSuccess(Object result) {
            a.countDown();
        }
    }
}
