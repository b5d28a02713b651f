/*
 * Links a download id and URL to a local path and modified time.
 */
package download;

import java.util.UUID;

public class FileInfo {
	public UUID id;
	public String url;
	public String path;
	public long lastModified;

	public FileInfo(UUID id, String url, String path) {
		this.id = id;
		this.url = url;
		this.path = path;
	}
}
