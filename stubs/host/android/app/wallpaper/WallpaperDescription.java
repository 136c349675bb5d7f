// Stand-in for the host: this android-all lacks android.app.wallpaper.WallpaperDescription, which
// Robolectric's wallpaper shadows name. An empty Parcelable is all they need.
package android.app.wallpaper;

import android.os.Parcel;
import android.os.Parcelable;

public final class WallpaperDescription implements Parcelable {
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {}
}
