/*
 * An error with a numeric code and a text, which can be sent through a Parcel.
 */
package ru.pelraro.mrgservice;

import android.os.Parcel;
import android.os.Parcelable;

public class MRGSError implements Parcelable {
    private final int code;
    private final String text;

    public MRGSError(int code, String text) {
        this.code = code;
        this.text = text;
    }

    public int getErrorCode() {
        return code;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the code, then the text; createFromParcel reads them in this order, so the two
        // must change together.
        dest.writeInt(code);
        dest.writeString(text);
    }

    /**
     * Required by Parcelable to rebuild errors from a Parcel.
     */
    public static final Creator<MRGSError> CREATOR = new Creator<MRGSError>() {
        @Override
        public MRGSError createFromParcel(Parcel source) {
            return new MRGSError(source.readInt(), source.readString());
        }

        @Override
        public MRGSError[] newArray(int size) {
            return new MRGSError[size];
        }
    };
}
