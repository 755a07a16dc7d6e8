/*
 * Checks SetRingtoneService against a provider registered under the media store's authority. A
 * readable asset track is copied into the public ringtones folder, the row it is inserted as
 * becomes the default ringtone, and RINGTONE_SET is broadcast locally. A track that cannot be read
 * sets nothing and broadcasts ERROR. onHandleIntent is called directly on the test thread, so the
 * work is done when setAsRingtone returns.
 */
package com.mivorio.dev763603.app852071;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	/** The device's media store (host side): it takes the new entry as row 7 and reports it as audio. */
	public static class MediaStoreProvider extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		/**
		 * A null cursor: no stored entry is ever found.
		 */
		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri uri) { return "audio/mpeg"; }
		/**
		 * Every insert gets row 7, which the first test expects as the ringtone's URI.
		 */
		@Override public Uri insert(Uri uri, ContentValues values) { return ContentUris.withAppendedId(uri, 7); }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Action names in the order they arrive. JUnit makes a new test instance for each test, so the
	 * list starts empty.
	 */
	private final List<String> broadcasts = new ArrayList<>();

	@Before
	public void setUp() {
		// MediaStore URIs use the "media" authority, so the service's resolver calls reach this
		// provider.
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
		filter.addAction(SetRingtoneService.ERROR);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				broadcasts.add(intent.getAction());
			}
		}, filter);
	}

	/** A track of Audio421123's playlist, packed in the assets under its folder. */
	private static AudioItem assetTrack(String name, String title) {
		return new AudioItem(name, title, "", AudioItem.TrackType.ASSET);
	}

	private void setAsRingtone(AudioItem item) {
		Intent intent = new Intent(context, SetRingtoneService.class);
		intent.putExtra(SetRingtoneService.AUDIO_ITEM, item);
		// The asset folder the track is read from; the first test reads the same file from
		// src/main/assets/Audio421123.
		intent.putExtra(SetRingtoneService.AUDIO_FOLDER, "Audio421123");
		intent.putExtra(SetRingtoneService.RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		// The service is only created, not started. Its handler runs here rather than on a worker
		// thread.
		Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		// Local broadcasts are delivered through the main looper, so idling it fills broadcasts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void copiesTheTrackSetsItAsRingtoneAndBroadcasts() throws Exception {
		setAsRingtone(assetTrack("tone1.wav", "Bell"));

		assertEquals(SetRingtoneService.RINGTONE_SET, broadcasts.get(0));
		assertEquals(ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 7),
				RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
		File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "tone1.wav");
		// The copy must hold the same bytes as the packed asset. That asset is read by a path
		// relative to the working directory.
		assertArrayEquals(Files.readAllBytes(new File("src/main/assets/Audio421123/tone1.wav").toPath()), Files.readAllBytes(copy.toPath()));
	}

	@Test
	public void aTrackThatCannotBeReadSetsNothingAndBroadcastsError() {
		// No asset of this name exists.
		setAsRingtone(assetTrack("missing.wav", "Gone"));

		assertEquals(SetRingtoneService.ERROR, broadcasts.get(0));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
	}
}
