package model

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import com.miberen.mapapp.ProviderNames

/**
 * How the tracking service takes its fixes: the location [provider], the least distance in metres
 * between two recorded points ([accuracy]) and the fix interval in ms. Sent with each location.
 */
class TrackingSettings(val provider: String?, val accuracy: Float, val interval: Long) : Parcelable {

    fun formatName(ctx: Context): String = ProviderNames.label(provider)

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(provider)
        dest.writeFloat(accuracy)
        dest.writeLong(interval)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<TrackingSettings> {
            override fun createFromParcel(p: Parcel) = TrackingSettings(p.readString(), p.readFloat(), p.readLong())
            override fun newArray(size: Int) = arrayOfNulls<TrackingSettings>(size)
        }
    }
}
