/*
 * Runs a background WorkManager job that asks the anime API client to subscribe to airing topics.
 * schedule enqueues the job under a fixed unique name. WorkManager later creates the worker
 * through the two-argument constructor and calls doWork on a background thread.
 */
package com.dorteza.animex.android.scheduled_tasks;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

import app.anime.api.AnimeApiClient;

public class AutoSubscribeToAimeTopicsWorker extends Worker {

    public AutoSubscribeToAimeTopicsWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    // enqueues a unique periodic job (every 12 hours, only while connected) unless one already exists
    public static void schedule(Context context) {
        // The first run waits 2 minutes after enqueueing, and later runs repeat about every 12
        // hours. With KEEP, calling schedule again while the job exists leaves the existing
        // schedule and delay untouched.
        PeriodicWorkRequest work = new PeriodicWorkRequest.Builder(AutoSubscribeToAimeTopicsWorker.class, 12, TimeUnit.HOURS)
                .setInitialDelay(2, TimeUnit.MINUTES)
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build();
        WorkManager.getInstance(context).enqueueUniquePeriodicWork("AutoSubscribeToAimeTopics", ExistingPeriodicWorkPolicy.KEEP, work);
    }

    @Override
    public ListenableWorker.Result doWork() {
        // A fresh client is built for each run from the application context.
        AnimeApiClient client = new AnimeApiClient(getApplicationContext());
        client.subscribeAiringTopics();

        // Success is reported whatever subscribeAiringTopics does, so WorkManager does not retry
        // this run; an exception thrown from doWork is reported as a failure instead.
        return ListenableWorker.Result.success();
    }
}
