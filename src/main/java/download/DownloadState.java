/*
 * Tracks one URL's download: whether it has finished and how many bytes were read.
 */
package download;

public class DownloadState {
	public boolean finished = false;
	public String url;
	public long bytesRead;

	public DownloadState(String url) {
		this.url = url;
	}
}
