/*
 * A Parcelable track record that holds a uri, a title, a description, a TrackType and optional
 * artist, album and year. TrackType.of picks the type from a resource name and falls back to
 * looking at the uri. Two notions of identity sit side by side: equals, which compares uri, title,
 * description and type, and isSameAs, which compares only the uri and never matches a null uri.
 * writeToParcel and CREATOR must read and write the fields in the same order.
 */
package com.mivorio.dev763603.app852071;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is an asset path relative to the playlist folder, or the
 * address of a remote file or of a live stream.
 */
public class AudioItem implements Parcelable {

	/** Where a track comes from; a resource array names it in lower case ("asset", "remote", "live_stream"). */
	public enum TrackType {
		/** a file packaged in the app's assets, under the playlist folder */
		ASSET,
		/** a file on a server: it can be streamed or downloaded */
		REMOTE,
		/** a radio stream: it has no fixed file to download or store */
		LIVE_STREAM;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}

		/** The type a resource array names; an empty or unknown name is taken from the uri. */
		static TrackType of(String name, String uri) {
			if (name != null) {
				for (TrackType type : values()) {
					// Matching trims the name and ignores case, so " Remote " gives REMOTE.
					if (type.name().equalsIgnoreCase(name.trim())) {
						return type;
					}
				}
			}
			return ((uri != null) && uri.matches("(?i)^https?://.*")) ? REMOTE : ASSET;
		}
	}

	/**
	 * The shared placeholder has a null uri, so isSameAs is false for it, but equals still matches
	 * any other item with a null uri, "" title, "" description and ASSET type.
	 */
	private static final AudioItem EMPTY = new AudioItem(null, "", "", TrackType.ASSET);

	public String uri;
	public String title;
	public String description;
	public TrackType type;
	public String artist;
	public String album;
	public String year;

	public AudioItem(String uri, String title, String description, TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/** A placeholder that is the same track as no other item. */
	public static AudioItem empty() {
		return EMPTY;
	}

	/** Equal items (see {@link #equals}); two nulls count as the same. */
	public static boolean areSame(AudioItem a, AudioItem b) {
		return (a == null) ? (b == null) : a.equals(b);
	}

	/** The same track: the same uri. The empty item has none, so it matches nothing. */
	public boolean isSameAs(AudioItem other) {
		return (other != null) && (uri != null) && uri.equals(other.uri);
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	/** A remote file or stream: its uri is a public address that can be shared. */
	public boolean isRemote() {
		return (type == TrackType.REMOTE) || (type == TrackType.LIVE_STREAM);
	}

	/** Only a remote file can be downloaded; a live stream has no end and an asset is already here. */
	public boolean isDownloadable() {
		return type == TrackType.REMOTE;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof AudioItem)) {
			return false;
		}
		AudioItem other = (AudioItem) o;
		// artist, album and year play no part in equality.
		return same(uri, other.uri) && same(title, other.title) && same(description, other.description)
				&& (type == other.type);
	}

	@Override
	public int hashCode() {
		// Hashing only the uri agrees with equals, since equal items always have equal uris; a
		// null uri hashes to 0.
		return (uri == null) ? 0 : uri.hashCode();
	}

	private static boolean same(String a, String b) {
		return (a == null) ? (b == null) : a.equals(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		// The type travels by its enum name, and a null type is written as null.
		out.writeString((type == null) ? null : type.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates the arguments left to right, so the three reads fill uri, title and
			// description in the order they were written.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			String type = in.readString();
			// valueOf throws for a name this enum lacks; null comes back as null.
			item.type = (type == null) ? null : TrackType.valueOf(type);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
