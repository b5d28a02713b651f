/*
 * Holds the progress of one piece of a download: which download it belongs to, its index, its byte
 * size, the bytes already fetched, a status code and message, and a speed. It can be written to an
 * Android Parcel and rebuilt from one.
 */
package download;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.UUID;

public class DownloadPiece implements Parcelable {
	public static final Creator<DownloadPiece> CREATOR = new Creator<DownloadPiece>() {
		@Override
		public DownloadPiece createFromParcel(Parcel source) {
			return new DownloadPiece(source);
		}

		@Override
		public DownloadPiece[] newArray(int size) {
			return new DownloadPiece[size];
		}
	};

	/** 此分片对应下载的的mInfo的id */
	public UUID infoId;
	public long size;
	/** 此分片在所有分片中的索引 */
	public int index;
	/** 此分片已下载多少字节 */
	public long curBytes;
	/**
	 * Starts at 190 for pieces built with the four-argument constructor; the Parcel constructor
	 * replaces it with the value that was written.
	 */
	public int statusCode = 190;
	public String statusMsg;
	/** 速度 */
	public long speed;

	/**
	 * Reads in the exact order writeToParcel writes; speed is not in the parcel, so a rebuilt
	 * piece has speed 0.
	 */
	public DownloadPiece(Parcel in) {
		infoId = (UUID) in.readSerializable();
		size = in.readLong();
		index = in.readInt();
		curBytes = in.readLong();
		statusCode = in.readInt();
		statusMsg = in.readString();
	}

	public DownloadPiece(UUID infoId, int index, long size, long curBytes) {
		this.infoId = infoId;
		this.index = index;
		this.size = size;
		this.curBytes = curBytes;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof DownloadPiece)) {
			return false;
		}
		if (o == this) {
			return true;
		}

		DownloadPiece d = (DownloadPiece) o;
		// Every field counts here, speed included, and statusMsg may be null on either side.
		return this.infoId.equals(d.infoId) && this.index == d.index && this.size == d.size
				&& this.curBytes == d.curBytes && this.speed == d.speed && this.statusCode == d.statusCode
				&& (statusMsg == null ? d.statusMsg == null : statusMsg.equals(d.statusMsg));
	}

	@Override
	public int hashCode() {
		int result = 1;
		// Only index and infoId feed the hash, and equals compares both, so equal pieces hash
		// alike; for index 2 this gives 31 * 33 = 1023 plus infoId's hash.
		result = 31 * result + index;
		return 31 * result + infoId.hashCode();
	}

	@Override
	public String toString() {
		return "DownloadPiece{" + "index=" + index + ", infoId=" + infoId + ", size=" + size + ", curBytes=" + curBytes
				+ ", statusCode=" + statusCode + ", statusMsg='" + statusMsg + '\'' + ", speed=" + speed + '}';
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeSerializable(infoId);
		dest.writeLong(size);
		dest.writeInt(index);
		dest.writeLong(curBytes);
		dest.writeInt(statusCode);
		dest.writeString(statusMsg);
	}
}
