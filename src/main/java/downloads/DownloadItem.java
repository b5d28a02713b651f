/*
 * Wraps a DownloadInfoAndPieces by sharing its info and pieces; equals matches on info.id, while
 * isSameContent keeps the parent class's equality for the adapter's diff callback.
 */
package downloads;

import download.DownloadInfoAndPieces;

public class DownloadItem extends DownloadInfoAndPieces {

    public DownloadItem(DownloadInfoAndPieces downloadInfo) {
        info = downloadInfo.info;
        pieces = downloadInfo.pieces;
    }


    public boolean isSameContent(DownloadItem pieceSpeed) {
        return super.equals(pieceSpeed);
    }

    @Override
    public boolean equals(Object obj) {


        if (!(obj instanceof DownloadItem))
            return false;

        if (obj == this)
            return true;

        return info.id.equals(((DownloadItem) obj).info.id);
    }

}
