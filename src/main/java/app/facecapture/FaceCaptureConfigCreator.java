/*
 * Rebuilds a FaceCaptureConfig from a Parcel by reading one float, then three ints, where each
 * nonzero int means true; the order must match the writer.
 */
package app.facecapture;

import android.os.Parcel;
import android.os.Parcelable;

import com.gallevan.facecapture.FaceCaptureConfig;

public final class FaceCaptureConfigCreator implements Parcelable.Creator<FaceCaptureConfig> {
    public final FaceCaptureConfig[] newArray(int size) {
        return new FaceCaptureConfig[size];
    }

    public final FaceCaptureConfig createFromParcel(Parcel parcel) {
        return new FaceCaptureConfig(parcel.readFloat(), parcel.readInt() != 0, parcel.readInt() != 0, parcel.readInt() != 0);
    }
}
