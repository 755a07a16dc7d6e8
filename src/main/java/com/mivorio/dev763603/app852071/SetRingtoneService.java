/*
 * Intents are handled one at a time on the IntentService's worker thread. onHandleIntent reads the
 * track and the sound type, copyToStorage finds the source through open and the target folder
 * through folderFor, and setDefaultSound registers the copy. Any IOException or SecurityException
 * along that chain ends the job with ERROR. The result goes out through LocalBroadcastManager, so
 * only receivers in this process see it. An intent without a track sends ERROR and does nothing
 * else.
 */
package com.mivorio.dev763603.app852071;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: it copies the track to
 * the shared storage folder for that kind of sound, enters it in the media store and sets it
 * through RingtoneManager. It then broadcasts RINGTONE_SET, or ERROR when any step failed.
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "com.mivorio.dev763603.app852071.SetRingtoneService.";
	/** The track, an AudioItem. */
	public static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	/** The playlist's folder, under which asset tracks lie. */
	public static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	/** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
	public static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	/**
	 * Both result actions carry no extras, so receivers learn only success or failure, not which
	 * track or type.
	 */
	public static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
	public static final String ERROR = PREFIX + "ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		boolean set = false;
		// A null intent is treated like one without a track: nothing is copied and ERROR is
		// broadcast.
		AudioItem item = intent != null ? (AudioItem) intent.getParcelableExtra(AUDIO_ITEM) : null;
		if (item != null) {
			// A missing type means the ringtone. A number that is not one of the three types
			// reaches folderFor, which throws IOException, so ERROR is sent.
			int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
			try {
				// The copy comes first because the media store entry points at the copy's path,
				// not at the source.
				set = setDefaultSound(copyToStorage(item, intent.getStringExtra(AUDIO_FOLDER), type), item.title, type);
			}
			catch (IOException | SecurityException e) {
				// no storage, an unreadable track, or no right to change system settings
				set = false;
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(set ? RINGTONE_SET : ERROR));
	}

	private File copyToStorage(AudioItem item, String folder, int type) throws IOException {
		// The copy keeps the source's last path segment as its name, for example "tone1.wav" for
		// an asset of that name or "track3.mp3" for a remote address ending in it.
		String name = Uri.parse(item.uri).getLastPathSegment();
		if (name == null) {
			throw new IOException("no file name in " + item.uri);
		}
		File dir = Environment.getExternalStoragePublicDirectory(folderFor(type));
		// The isDirectory check lets an existing folder pass. mkdirs also makes missing parents,
		// and its false result means the folder could not be made.
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("cannot make " + dir);
		}
		File file = new File(dir, name);
		InputStream in = open(item, folder);
		try {
			// The output is opened inside the outer try, so if creating the file fails the source
			// stream is still closed. An existing file of the same name is overwritten.
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int n;
				// read returns -1 only at the end of the stream; a short read writes just the n
				// bytes it filled.
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
			}
			finally {
				out.close();
			}
		}
		finally {
			in.close();
		}
		return file;
	}

	/** Assets lie under the playlist's folder ("music" and "a.mp3" give "music/a.mp3"), as the screens open them. */
	private InputStream open(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			// A null or empty folder opens the asset by its bare name instead of as "/name".
			return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
		}
		if (item.isRemote()) {
			return new URL(item.uri).openStream();
		}
		return new FileInputStream(item.uri.startsWith("file://") ? item.uri.substring("file://".length()) : item.uri);
	}

	private static String folderFor(int type) throws IOException {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return Environment.DIRECTORY_RINGTONES;
			case RingtoneManager.TYPE_NOTIFICATION:
				return Environment.DIRECTORY_NOTIFICATIONS;
			case RingtoneManager.TYPE_ALARM:
				return Environment.DIRECTORY_ALARMS;
			default:
				// An unknown type is raised as an IOException so that the single catch in
				// onHandleIntent turns it into the ERROR broadcast.
				throw new IOException("not a sound type: " + type);
		}
	}

	/** Enters the file in the media store, replacing an older entry of it, and makes it the default sound. */
	private boolean setDefaultSound(File file, String title, int type) {
		String path = file.getAbsolutePath();
		ContentResolver resolver = getContentResolver();
		// the file lies in shared (external) storage
		Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		// Rows are matched by absolute path. A track set again, after its copy overwrote the same
		// file, therefore leaves one entry instead of two pointing at one file.
		resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
		// The extension chooses the MIME type, so "a.mp3" gives audio/mpeg; a name whose extension
		// is not known also ends as audio/mpeg in the next lines.
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName()));
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		// An empty or missing title falls back to the file name, so "tone1.wav" is listed under
		// that name.
		values.put(MediaStore.MediaColumns.TITLE, title != null && title.length() > 0 ? title : file.getName());
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
		// Exactly one of the three flags is true, the one matching type, so the entry is marked
		// only for the kind of sound being set.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		Uri sound = resolver.insert(table, values);
		// A null from insert means the provider did not take the row; no default is changed and
		// ERROR follows.
		if (sound == null) {
			return false;
		}
		RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
		// RingtoneManager ignores a sound it cannot read back from the media store; then nothing was set.
		return sound.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type));
	}
}
