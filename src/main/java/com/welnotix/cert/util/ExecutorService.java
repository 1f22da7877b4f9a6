/*
 * Runs queued Runnables on the IntentService worker thread, and each delivered intent polls and
 * runs at most one task from the static queue, which is guarded by the class lock.
 */
package com.welnotix.cert.util;

import android.app.IntentService;
import android.content.Intent;

import java.util.ArrayDeque;

public class ExecutorService extends IntentService {

	public static final ArrayDeque<Runnable> TASK_QUEUE = new ArrayDeque<Runnable>();

	public ExecutorService() {
		super("TwcaMobileCert");
	}

	public static synchronized void enqueue(Runnable task) {
		TASK_QUEUE.offer(task);
	}

	@Override
	public void onHandleIntent(Intent intent) {
		Runnable task;
		synchronized (ExecutorService.class) {
			task = TASK_QUEUE.poll();
		}
		if (task != null) task.run();
	}
}
