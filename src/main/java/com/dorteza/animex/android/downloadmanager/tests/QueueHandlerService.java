/*
 * Runs a producer–consumer download queue. onStartCommand creates a static blocking queue with
 * room for one task and sets up a notification channel. It then starts a consumer thread that
 * takes one task at a time, logs it as JSON and waits five seconds. Next it builds eighteen items
 * and, after a four-second delay, passes them to enqueueDownloads. That method wraps each item in
 * a DownloadTask on its own thread and puts it into the queue. Because the queue holds a single
 * task, each put blocks until the consumer has taken the previous one.
 */
package com.dorteza.animex.android.downloadmanager.tests;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.dorteza.animex.android.R;

import app.download.adapter.DownloadFormats;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

public class QueueHandlerService extends Service {

	private static final String channelId = String.valueOf(-978294581);

	private static NotificationManager notificationManager;

	/**
	 * Static so that the static enqueueDownloads can reach it; each onStartCommand replaces it
	 * with a new queue.
	 */
	private static ArrayBlockingQueue<DownloadTask> downloadQueue;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.e("TAG", "onStartCommand: ");
		// First step, create blocking queue
		downloadQueue = new ArrayBlockingQueue<>(1);

		notificationManager = DownloadFormats.getNotificationManager(this);
		DownloadFormats.createNotificationChannel(this, notificationManager, channelId, "Downloads", true);

		new NotificationCompat.Builder(this, channelId)
				.setSmallIcon(R.drawable.notification_icon)
				.setDefaults(NotificationCompat.DEFAULT_LIGHTS)
				.setPriority(NotificationCompat.PRIORITY_HIGH)
				.setColor(getResources().getColor(R.color.notification_color))
				.setContentText("يتم طلب معلومات الملف")
				.setSound(null)
				.setOngoing(true)
				.setNotificationSilent()
				.setGroupSummary(true)
				.setProgress(100, 0, false);

		new Thread() {
			@Override
			public void run() {
				DownloadTask downloadTask;
				// Loops until interrupted while waiting in take(), which blocks on an empty queue
				// instead of spinning. An interrupt during the five-second pause is only logged,
				// and the loop continues.
				do {
					try {
						downloadTask = downloadQueue.take();
						if (downloadTask == null) return;
						System.out.println("Fetch next download");
						System.out.println(new Gson().toJson(downloadTask));
						try {
							Thread.sleep(5000);
						} catch (Exception ee) {
							ee.printStackTrace();
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
						break;
					}
				} while (true);
			}
		}.start();

		// Eighteen items built from the same arguments; with a one-slot queue and a five-second
		// pause per task, they are consumed about five seconds apart.
		List<DownloadItem> list = new ArrayList<>();
		list.add(new DownloadItem("@", null));
		list.add(new DownloadItem("@", null));
		list.add(new DownloadItem("@", null));
		list.add(new DownloadItem("@", null));
		list.add(new DownloadItem("@", null));
		list.add(new DownloadItem("@", null));
		list.add(new DownloadItem("@", null));
		list.add(new DownloadItem("@", null));
		list.add(new DownloadItem("@", null));
		list.add(new DownloadItem("@", null));
		list.add(new DownloadItem("@", null));
		list.add(new DownloadItem("@", null));
		list.add(new DownloadItem("@", null));
		list.add(new DownloadItem("@", null));
		list.add(new DownloadItem("@", null));
		list.add(new DownloadItem("@", null));
		list.add(new DownloadItem("@", null));
		list.add(new DownloadItem("@", null));

		// The four-second wait before enqueuing runs on its own thread, so onStartCommand returns
		// at once and the main thread is not blocked.
		new Thread(() -> {
			try {
				Thread.sleep(4000);

				enqueueDownloads("Dkgd", "Test", "720", "fe", list, true, true);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}).start();

		return super.onStartCommand(intent, flags, startId);
	}

	public static void enqueueDownloads(final String animeId,
										final String animeTitle,
										final String quality,
										final String source,
										final List<DownloadItem> downloadItems,
										final boolean isSubbed,
										final boolean useCache) {

		// Work runs on a new thread because put() blocks while the slot is full, which would
		// otherwise stall the caller.
		new Thread() {
			@Override
			public void run() {
				for (DownloadItem downloadItem : downloadItems) {
					DownloadTask downloadTask = new DownloadTask();
					downloadTask.setAnimeId(animeId);
					downloadTask.setAnimeTitle(animeTitle);
					downloadTask.setQuality(quality);
					downloadTask.setItem(downloadItem);
					downloadTask.setSource(source);
					downloadTask.setSubbed(isSubbed);
					downloadTask.setUseCache(useCache);
					Log.i("TAG", "enqueue: " + downloadItem.hashCode());
					// Checked for each item; if no queue exists yet, this item and all remaining
					// ones are dropped.
					if (downloadQueue == null) {
						// Should not reach here
						Log.e("TAG", "enqueue: blockingQueue is null");
						return;
					}
					try {
						// An interrupt while waiting for the slot is logged and that task is
						// skipped; the loop moves on to the next item.
						downloadQueue.put(downloadTask);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}.start();

	}
}
