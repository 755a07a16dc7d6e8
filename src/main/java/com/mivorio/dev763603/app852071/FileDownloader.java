/*
 * Downloads one URI per queued intent on the IntentService worker thread and reports each stage as
 * a local broadcast. Each broadcast carries the request's extras plus the URI. onHandleIntent
 * reads the extras and calls downloadFile. downloadFile resolves the destination, holds a Wi-Fi
 * lock, sends DOWNLOADING and runs DownloadUtils.download with a ProgressListener that sends
 * PROGRESS. The result becomes DOWNLOADED, CANCELLED or ERROR. Cancel intents are matched in
 * onStartCommand on the main thread against the running job's fromUri and timestamp. A match sets
 * the shared volatile cancelled flag and the listener's own flag.
 */
package com.mivorio.dev763603.app852071;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

@SuppressWarnings("WeakerAccess")
public class FileDownloader extends IntentService {
	public static final String ACTION_CANCEL = "com.mivorio.dev763603.app852071.FileDownloader.action.CANCEL";
	
	public static final String BROADCAST_CANCELLED = "com.mivorio.dev763603.app852071.FileDownloader.broadcast.CANCELLED";
	public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev763603.app852071.FileDownloader.broadcast.DOWNLOADED";
	public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev763603.app852071.FileDownloader.broadcast.DOWNLOADING";
	public static final String BROADCAST_ERROR = "com.mivorio.dev763603.app852071.FileDownloader.broadcast.ERROR";
	public static final String BROADCAST_PROGRESS = "com.mivorio.dev763603.app852071.FileDownloader.broadcast.PROGRESS";
	
	public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev763603.app852071.extra.ACCEPT_HEADER";
	public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev763603.app852071.extra.ERROR_MESSAGE";
	public static final String EXTRA_FROM_URI = "com.mivorio.dev763603.app852071.extra.FROM_URI";
	public static final String EXTRA_OVERWRITE = "com.mivorio.dev763603.app852071.extra.OVERWRITE";
	public static final String EXTRA_TIMESTAMP = "com.mivorio.dev763603.app852071.extra.TIMESTAMP";
	public static final String EXTRA_TO_PATH = "com.mivorio.dev763603.app852071.extra.TO_PATH";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev763603.app852071.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev763603.app852071.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev763603.app852071.extra.TOTAL_BYTES";
	
	/**
	 * Written by onStartCommand or onDestroy on the main thread and read by the worker thread,
	 * hence volatile; reset at the start of every job.
	 */
	private volatile boolean cancelled;
	/**
	 * The running job's URI and timestamp, kept so a cancel request can be matched to it.
	 */
	private volatile String fromUri;
	private volatile long timestamp;
	LocalBroadcastManager broadcastManager;
	/**
	 * Listener of the latest job; its cancelled flag is the one handed back to DownloadUtils
	 * through onProgress.
	 */
	ProgressListener progressListener;
	
	private final class ProgressListener implements DownloadUtils.ProgressCallback {
		boolean cancelled;
		private String fromUri;
		private long totalBytes;
		private Intent originalIntent;
		
		ProgressListener(String fromUri, Intent originalIntent) {
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		}
		
		@Override
		public void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}
		
		@Override
		public int getProgressInterval() {
			// Reports every 5% of the total but never more often than every 2,097,152 bytes:
			// 100,000,000 total gives 5,000,000, while 10,000,000 total gives 500,000, so
			// 2,097,152 is used (also when totalBytes is still 0).
			return Math.max((int)(totalBytes * 0.05), 2 * 1024 * 1024);
		}
		
		@Override
		public boolean onProgress(long progressBytes) {
			// After cancellation no PROGRESS broadcasts are sent, and true is returned to
			// DownloadUtils.
			if (!cancelled) {
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PROGRESS);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				if (originalIntent != null) {
					// The request's extras go in first so the URI and byte counts below overwrite
					// any same-named keys.
					intent.putExtras(originalIntent.getExtras());
				}
				intent.putExtra(EXTRA_FROM_URI, fromUri);
				intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
				intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
				broadcastManager.sendBroadcast(intent);
			}
			return cancelled;
		}
	}
	
	public FileDownloader() {
		super(FileDownloader.class.getSimpleName());
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any intent is handled, since every broadcast goes through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Flags both fields so a download still running on the worker sees the cancellation.
		cancelled = true;
		if (progressListener != null) {
			progressListener.cancelled = true;
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// The cancel intent is queued here too; onStartCommand has already handled it.
		if (ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		// Each job starts uncancelled.
		cancelled = false;
		String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		this.fromUri = fromUri;
		// A timestamp of 0 means none was given; a missing overwrite extra means overwrite.
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		String toType = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
		if (fromUri != null && toType != null) {
			File destinationFile = downloadFile(fromUri, toType, acceptHeader, unacceptableMimeTypes, overwrite, intent);
			// Checked before the file so a cancelled job that still returned a file reports
			// CANCELLED; a null file without cancellation means downloadFile already sent ERROR.
			if (cancelled) {
				sendCancelledBroadcast(fromUri, intent);
			} else if (destinationFile != null) {
				String toPath = destinationFile.getAbsolutePath();
				Intent downloadedIntent = new Intent();
				downloadedIntent.setAction(BROADCAST_DOWNLOADED);
				downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null) {
					downloadedIntent.putExtras(intent.getExtras());
				}
				downloadedIntent.putExtra(EXTRA_FROM_URI, fromUri);
				downloadedIntent.putExtra(EXTRA_TO_PATH, toPath);
				broadcastManager.sendBroadcast(downloadedIntent);
			}
		} else {
			sendErrorBroadcast(fromUri, getString(R.string.error_invalid_parameters), intent);
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null) {
				if (action.equals(ACTION_CANCEL)) {
					String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
					long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
					// Either timestamp being 0 accepts the request; otherwise the cancel must not
					// predate the job, e.g. cancel 5 against job 7 is ignored.
					boolean timestampOK = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
					// && binds tighter than ||, so a cancel without a URI stops whatever job is
					// running regardless of timestamp, while an empty URI never matches.
					if (fromUri == null || fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampOK) {
						cancelled = true;
						if (progressListener != null) {
							progressListener.cancelled = true;
						}
						// The running job sends the one CANCELLED; the service stops when its queue is done.
					}
				}
			}
		}
		// The superclass also queues the cancel intent, which onHandleIntent then skips.
		return super.onStartCommand(intent, flags, startId);
	}
	
	private File downloadFile(String fromUri, String toPath, String acceptMimeTypes, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
		if (fromUri == null || toPath == null) {
			return null;
		}
		File destinationFile = new File(toPath);
		if (destinationFile.isDirectory()) {
			// When given a directory, the file name is guessed from the URL.
			String filename = URLUtil.guessFileName(fromUri, null, null);
			if (filename == null) {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
			destinationFile = new File(destinationFile, filename);
		}
		// An existing file is returned without downloading, so the caller still sends DOWNLOADED
		// for it.
		if (!overwrite && destinationFile.exists()) {
			return destinationFile;
		}
		WifiManager.WifiLock wifiLock = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
		try {
			try {
				if (wifiLock != null) {
					// Not reference counted, so the single release in finally fully undoes the
					// acquire.
					wifiLock.setReferenceCounted(false);
					try {
						wifiLock.acquire();
					} catch (UnsupportedOperationException uoe) {
						uoe.printStackTrace();
					}
				}
				String toPathAbsolute = destinationFile.getAbsolutePath();
				Intent downloadingIntent = new Intent();
				downloadingIntent.setAction(BROADCAST_DOWNLOADING);
				downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (originalIntent != null) {
					downloadingIntent.putExtras(originalIntent.getExtras());
				}
				downloadingIntent.putExtra(EXTRA_FROM_URI, fromUri);
				downloadingIntent.putExtra(EXTRA_TO_PATH, toPathAbsolute);
				broadcastManager.sendBroadcast(downloadingIntent);
				progressListener = new ProgressListener(fromUri, new Intent(originalIntent));
				DownloadUtils.download(fromUri, destinationFile, acceptMimeTypes, unacceptableMimeTypes, progressListener);
				return destinationFile;
			} catch (IOException ioe) {
				ioe.printStackTrace();
				sendErrorBroadcast(fromUri, ioe.getMessage(), originalIntent);
				return null;
			}
		} finally {
			// Released only if held, because acquire may have failed or been skipped.
			if (wifiLock != null && wifiLock.isHeld()) {
				wifiLock.release();
			}
		}
	}
	
	private void sendCancelledBroadcast(String fromUri, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void sendErrorBroadcast(String fromUri, String errorMessage, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		broadcastManager.sendBroadcast(intent);
	}
}
