package com.dorteza.animex.android.downloadmanager.tests;

/** An episode item of a test task: its number and its link. */
public class DownloadItem {
	/**
	 * Both fields are final, so an item never changes after creation.
	 */
	private final String number;
	private final String url;

	public DownloadItem(String number, String url) {
		this.number = number;
		this.url = url;
	}
}
