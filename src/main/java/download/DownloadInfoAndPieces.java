/*
 * Bundles one DownloadInfo with its list of DownloadPiece entries so both can travel together
 * through an Android Parcel, reading back the info first and then the pieces, in the order
 * writeToParcel writes them.
 */
package download;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class DownloadInfoAndPieces implements Parcelable {
	public static final Creator<DownloadInfoAndPieces> CREATOR = new Creator<DownloadInfoAndPieces>() {
		@Override
		public DownloadInfoAndPieces createFromParcel(Parcel in) {
			return new DownloadInfoAndPieces(in);
		}

		@Override
		public DownloadInfoAndPieces[] newArray(int size) {
			return new DownloadInfoAndPieces[size];
		}
	};

	public DownloadInfoAndPieces() {
	}

	public DownloadInfoAndPieces(Parcel in) {
		// The read order here must stay in step with writeToParcel, or the fields will be read
		// from the wrong bytes.
		info = in.readParcelable(DownloadInfo.class.getClassLoader());
		pieces = in.createTypedArrayList(DownloadPiece.CREATOR);
	}

	public DownloadInfo info;
	public List<DownloadPiece> pieces;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof DownloadInfoAndPieces)) {
			return false;
		}
		if (o == this) {
			return true;
		}
		DownloadInfoAndPieces d = (DownloadInfoAndPieces) o;
		// Pieces are compared as a set after the size check, so the same pieces in another order
		// still count as equal; both objects need non-null info and pieces.
		if (this.pieces.size() != d.pieces.size()) {
			return false;
		}
		return this.info.equals(d.info) && this.pieces.containsAll(d.pieces);
	}

	@Override
	public int hashCode() {
		return info.id.hashCode();
	}

	@Override
	public String toString() {
		return "InfoAndPieces{" + "info=" + info + ", pieces=" + pieces + '}';
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(info, flags);
		dest.writeTypedList(pieces);
	}
}
