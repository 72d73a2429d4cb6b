/*
 * The pool on which fast changes saved with async_save run. One daemon thread: the saves run in
 * the order submitted, and the pool never keeps the JVM alive.
 */
package kd.hr.homs.business.service.orgfast.async;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncEffectingReformHelper {

    public static final ExecutorService SUBMIT_TASK_THREAD_POOL = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "homs-async-effecting");
        thread.setDaemon(true);
        return thread;
    });
}
