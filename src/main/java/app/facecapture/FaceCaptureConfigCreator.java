package app.facecapture;

import android.os.Parcel;
import android.os.Parcelable;

import com.gallevan.facecapture.FaceCaptureConfig;

public final class FaceCaptureConfigCreator implements Parcelable.Creator {
    public final Object[] newArray(int size) {
        return new FaceCaptureConfig[size];
    }

    public final Object createFromParcel(Parcel parcel) {
        // Field order must match the writer: one float, then three ints read as booleans where any
        // non-zero value means true.
        FaceCaptureConfig faceCaptureConfig = new FaceCaptureConfig(parcel.readFloat(), parcel.readInt() != 0, parcel.readInt() != 0, parcel.readInt() != 0);
        return faceCaptureConfig;
    }
}
