package com.dorteza.animex.android.downloadmanager.tests;

/** One queued test task: which episode item of which anime, in what quality and from what source. */
public class DownloadTask {
	/**
	 * Fields are set one by one through setters. Any field not set stays null, or false for the
	 * booleans.
	 */
	private String animeId;
	private String animeTitle;
	private String quality;
	private DownloadItem item;
	private String source;
	private boolean subbed;
	private boolean useCache;

	public void setAnimeId(String animeId) { this.animeId = animeId; }
	public void setAnimeTitle(String animeTitle) { this.animeTitle = animeTitle; }
	public void setQuality(String quality) { this.quality = quality; }
	public void setItem(DownloadItem item) { this.item = item; }
	public void setSource(String source) { this.source = source; }
	public void setSubbed(boolean subbed) { this.subbed = subbed; }
	public void setUseCache(boolean useCache) { this.useCache = useCache; }
}
