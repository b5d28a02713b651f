// Stand-in for the Fetch2 download library (com.tonyodev.fetch2core.DownloadBlock): one byte
// range of a download. This replacement downloads over a single connection, so a download has
// exactly one block covering the whole file.
package com.tonyodev.fetch2core;

public interface DownloadBlock {
}
