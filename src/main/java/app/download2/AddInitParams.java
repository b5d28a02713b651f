/*
 * Packs the settings for adding a download (source URL, file name, target directory, header and
 * connection options) into a Parcelable so they can cross Android component boundaries.
 * writeToParcel and the Parcel constructor form a pair: the constructor reads fields in exactly
 * the order they were written, so adding or reordering a field means changing both together.
 * Nullable wrapper fields are encoded with -1 standing for null, which keeps an unset option
 * distinct from false or zero after the round trip.
 */
package app.download2;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class AddInitParams implements Parcelable {
        public String url;
        public String fileName;
        public String description;
        /**
         * User-Agent header value.
         */
        public String userAgent;

        /**
         * Directory the file is saved to.
         */
        public Uri dirPath;

        /**
         * Whether to download the file over an unmetered connection only.
         */
        public Boolean unmeteredConnectionsOnly;
        public Boolean retry;
        public Boolean replaceFile;
        /**
         * Boxed types let each option be left null instead of defaulting to false or 0.
         */
        public Integer numPieces;

        public AddInitParams() {}

        @Override
        public int describeContents() {
            // No file descriptors are written, so no content flags are reported.
            return 0;
        }

        @Override
        public String toString() {
            return "AddInitParams{" +
                    "url='" + url + '\'' +
                    ", fileName='" + fileName + '\'' +
                    ", description='" + description + '\'' +
                    ", userAgent='" + userAgent + '\'' +
                    ", dirPath=" + dirPath +
                    ", unmeteredConnectionsOnly=" + unmeteredConnectionsOnly +
                    ", retry=" + retry +
                    ", replaceFile=" + replaceFile +
                    ", numPieces=" + numPieces +
                    '}';
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            // The Uri is Parcelable itself; it is written first and must be read first, with Uri's
            // class loader.
            out.writeParcelable(this.dirPath, flags);
            out.writeString(this.url);
            out.writeString(this.fileName);
            out.writeString(this.description);
            out.writeString(this.userAgent);
            // Nullable values are written with -1 as the "null" marker
            if (this.unmeteredConnectionsOnly == null) {
                out.writeByte((byte) -1);
            } else {
                out.writeByte((byte) (this.unmeteredConnectionsOnly.booleanValue() ? 1 : 0));
            }
            if (this.retry == null) {
                out.writeByte((byte) -1);
            } else {
                out.writeByte((byte) (this.retry.booleanValue() ? 1 : 0));
            }
            if (this.replaceFile == null) {
                out.writeByte((byte) -1);
            } else {
                out.writeByte((byte) (this.replaceFile.booleanValue() ? 1 : 0));
            }
            if (this.numPieces == null) {
                // A numPieces of -1 cannot be told apart from null and reads back as null; 0 and
                // other values survive unchanged.
                out.writeInt(-1);
            } else {
                out.writeInt(this.numPieces.intValue());
            }
        }

        public AddInitParams(Parcel in) {
            this.dirPath = in.readParcelable(Uri.class.getClassLoader());
            this.url = in.readString();
            this.fileName = in.readString();
            this.description = in.readString();
            this.userAgent = in.readString();
            byte tmpUnmeteredConnectionsOnly = in.readByte();
            if (tmpUnmeteredConnectionsOnly != (byte) -1) {
                // A positive byte becomes true and 0 becomes false, matching the 1 and 0 written
                // above; for example, a stored 1 gives true, while -1 leaves the field null.
                unmeteredConnectionsOnly = (tmpUnmeteredConnectionsOnly > 0 ? true : false);
            }
            byte tmpRetry = in.readByte();

            if (tmpRetry != (byte) -1) {
                retry = (tmpRetry > 0 ? true : false);
            }
            byte tmpReplaceFile = in.readByte();

            if (tmpReplaceFile != (byte) -1) {
                replaceFile = (tmpReplaceFile > 0 ? true : false);
            }

            int tmpNumPieces = in.readInt();

            if (tmpNumPieces != -1) {
                numPieces = tmpNumPieces;
            }
        }
        /**
         * Android looks up this static CREATOR field to rebuild instances, and it delegates to the
         * Parcel constructor.
         */
        public static final Parcelable.Creator<AddInitParams> CREATOR = new Parcelable.Creator<AddInitParams>() {
            @Override
            public AddInitParams createFromParcel(Parcel source) {return new AddInitParams(source);}

            @Override
            public AddInitParams[] newArray(int size) {return new AddInitParams[size];}
        };
    }
