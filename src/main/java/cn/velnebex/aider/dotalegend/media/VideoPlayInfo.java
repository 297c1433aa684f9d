/*
 * Carries a video's identity, URI, position, aspect ratio and play flags between components as a
 * Parcelable; VideoControlPanel fills it before opening the floating window. CREATOR reads the
 * fields back in exactly the order writeToParcel writes them, and reuses no instance.
 */
package cn.velnebex.aider.dotalegend.media;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class VideoPlayInfo implements Parcelable {
	public VideoPlayInfo() {
	}

	public long sourceId;
	public String title;
	public String name;
	public Uri uri;
	public int position;
	public float aspectRatio;
	public boolean fullscreen;
	public boolean wasPlaying;
	
	public static final Parcelable.Creator<VideoPlayInfo> CREATOR = new Parcelable.Creator<VideoPlayInfo>() {
		@Override
		public final VideoPlayInfo createFromParcel(Parcel parcel) {
			VideoPlayInfo playInfo = new VideoPlayInfo();
			playInfo.sourceId = parcel.readLong();
			playInfo.title = parcel.readString();
			playInfo.name = parcel.readString();
			// Uri is itself Parcelable. The class loader comes from the anonymous CREATOR class,
			// which is in the app's own loader.
			playInfo.uri = parcel.readParcelable(getClass().getClassLoader());
			playInfo.position = parcel.readInt();
			playInfo.aspectRatio = parcel.readFloat();
			// Any positive int reads as true.
			playInfo.wasPlaying = parcel.readInt() > 0;
			playInfo.fullscreen = parcel.readInt() > 0;
			return playInfo;
		}

		@Override
		public final VideoPlayInfo[] newArray(int size) {
			return new VideoPlayInfo[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match createFromParcel exactly. wasPlaying and fullscreen travel as
		// ints, 1 or 0.
		dest.writeLong(sourceId);
		dest.writeString(title);
		dest.writeString(name);
		dest.writeParcelable(uri, 0);
		dest.writeInt(position);
		dest.writeFloat(aspectRatio);
		dest.writeInt(wasPlaying ? 1 : 0);
		dest.writeInt(fullscreen ? 1 : 0);
	}
}
