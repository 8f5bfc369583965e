package tracking

import android.os.Parcel
import android.os.Parcelable

/**
 * The state bits of the tracking service (see [com.miberen.mapapp.TrackingService]), sent to its
 * callbacks when they change.
 */
class StatusInfo(val state: Int) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeInt(state)

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<StatusInfo> {
            override fun createFromParcel(source: Parcel) = StatusInfo(source.readInt())
            override fun newArray(size: Int) = arrayOfNulls<StatusInfo>(size)
        }
    }
}
