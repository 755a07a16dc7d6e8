package com.mivorio.dev763603.app852071;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * A list screen that plays audio files in sequence or randomly and can set a file as a ringtone.
 *
 */
public class Audio422115 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	// For determining whether this activity was started by its parent on the stack
	private static MivorioActivity.ParentChecker navigationChecker = new MivorioActivity.ParentChecker();

    // For retaining data between configuration changes
	private boolean configRetained;

	// Remember permission request context
	private int pendingRequestCode = -1;
	/**
	 * Together with pendingRequestCode, holds the ringtone request while dialogs and system
	 * screens are open; -1 in both means nothing is pending, and every cancel, denial or
	 * completion path resets the two fields together.
	 */
	private int pendingTrackIndex = -1;

    /**
     * Overwritten in onStart from the stored preference each time the screen becomes visible, so
     * the initial STREAM value only lasts until the first onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use by showToast and then reused, so a new message replaces the text of a
     * toast already on screen instead of queueing another one behind it.
     */
    private Toast toast = null;

    // Colors of the player controls
	private int primaryColor = 0xDFFFFFFF;
	/**
	 * primaryColor tints the active controls, and secondaryColor tints shuffle and repeat when
	 * they are off; applyThemeColor recomputes both from the theme, so these initial values only
	 * cover the time before it runs.
	 */
	private int secondaryColor = 0xDFFFFFFF;
	/**
	 * Set by onToolbarSwatchReady and painted as the background of the music controls bar.
	 */
	private int toolbarColor;
	/**
	 * serviceBinding is raised before bindService is called, so onStart does not issue a second
	 * bind while one is still in progress; onStop clears both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These flags decide which context-menu entries onCreateItemContextMenu adds, and
	 * onContextItemSelected checks the same flags again before it acts on a group.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar or removed
	 * from the menu.
	 */
	private boolean shareMenuEnabled = true;
	/**
	 * Flipped on every blinker tick; it decides whether the elapsed-time view is shown or hidden
	 * on the next tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * The activity is constructed on the main thread, so runnables posted here from task or
	 * listener callbacks do their dialog and view work on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Recorded once in onCreate from the default display.
	 */
	private int displayRotation = -1;
	/**
	 * -1 until onCreate looks up the app label; the share paths use it to build a fallback text
	 * when no track text is available.
	 */
	int appNameResId = -1;

	// For keeping track of asynchronous tasks
	private CacheSyncTask cacheTask;

	// For talking to services
	private LocalBroadcastManager localBroadcast;
	/**
	 * Taken from the binder in onServiceConnected and dropped in onDestroy; the service can be
	 * null at any time before binding, so every use checks it first.
	 */
	private AudioService audioService;
	/**
	 * Set by cacheConnection. When it is null, the cache actions in onContextItemSelected fall
	 * back to starting AudioCacheService with an explicit intent.
	 */
	private AudioCacheService cacheService;
	/**
	 * Each receiver is non-null only while it is registered: onStart registers it only when the
	 * field is null, and onStop unregisters it and nulls the field, so every registration is
	 * paired with exactly one unregistration.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private boolean cacheBound;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private AudioCacheCallbacks playlistLoader;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. refreshAdapter
	 * or onServiceConnected uses it once both the playlist and the service are ready, then resets
	 * it so it is never used twice.
	 */
	private int autoPlayTrack = -1;

	// For tracking track info state
	boolean showingTrackInfo;
	/**
	 * Inflated in onCreateDialog for dialog 2 and filled in by onPrepareDialog;
	 * onSaveInstanceState reads the scroll position from it.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog's ScrollView. It is saved in the bundle, reapplied by a
	 * post in onPrepareDialog, and reset to 0 whenever fresh info is shown.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are the text of the info dialog's sections; a null or empty value
	 * hides that section's heading, divider line and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while progress dialog 3 is up. It is saved in the bundle,
	 * so a recreated activity knows a fetch was underway and onCreate loads the playlist with no
	 * age limit.
	 */
	AudioItem pendingItem;
	/**
	 * The running info task. It is cancelled when the progress dialog is cancelled or the activity
	 * is destroyed, and cleared when results arrive.
	 */
	InfoTask pendingTask;
	/**
	 * Uri of the last live stream whose stream info came back null. onPrepareDialog skips the
	 * network fetch for that same uri and shows empty info instead. Being volatile, a write from a
	 * callback thread is visible to the main thread.
	 */
	volatile String lastBadHtml;
	/**
	 * Last text passed to setTrackTitle, kept even when the view is missing. It is saved in the
	 * bundle and compared against the no_track placeholder to decide whether a title may be
	 * replaced.
	 */
	private String statusText;
	/**
	 * True when the track arrays need expanding by the playlist manager. It chooses between
	 * loading and building directly in onCreate, and decides whether onStop saves and whether
	 * onRestart reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is played once both the service and the playlist are ready;
	 * refreshAdapter and onServiceConnected clear it after trying.
	 */
	private boolean autoPlayPending;

	// Views
	private MenuItem refreshItem;
	/**
	 * Remembers a request to show refresh progress made before the menu existed;
	 * onCreateOptionsMenu applies it once the refresh item is found.
	 */
	private boolean progressPending;
	/**
	 * Keeps the refresh item in the options menu; it is true only for expandable playlists and
	 * survives recreation through the bundle.
	 */
	private boolean refreshNeeded;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * These views are looked up lazily. onStop nulls titleView and seekBar, so they are found
	 * again after restart, and a null titleView also tells updatePlayerUi to reset the title.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	// The current playlist
	private Playlist playlist;

	/**
	 * Used when setting this item as a ringtone, notification sound, or alarm sound.
	 * Checks for the WRITE_EXTERNAL_STORAGE permission and then either asks the user for it, after showing
	 * a rationale dialog if needed, or sets the item as the selected ringtone.
	 * @param requestCode Either 1 for ringtone, 2 for notification sound, 3 for alarm sound
	 * @param trackIndex The index of the item in the playlist to be set.
	 */
	private void requestSetTrackType( int requestCode, int trackIndex )
	{
		// Stored first so the rationale dialog, onRequestPermissionsResult and onActivityResult
		// can all continue the same request after this method returns.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		// When storage access is already granted, the track is set at once and the pending request
		// is cleared. For example, requestCode 2 maps to TYPE_NOTIFICATION. A code outside 1 to 3
		// matches no case, so the pending fields are simply cleared.
		if( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) == PackageManager.PERMISSION_GRANTED )
		{
			switch( requestCode )
			{
				case 1:
					setTrackAsRingtone( trackIndex, RingtoneManager.TYPE_RINGTONE );
					break;
				case 2:
					setTrackAsRingtone( trackIndex, RingtoneManager.TYPE_NOTIFICATION );
					break;
				case 3:
					setTrackAsRingtone( trackIndex, RingtoneManager.TYPE_ALARM );
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
		else
		{
			// True after the user has already denied the permission once. The explanatory dialog
			// is shown first, and only its positive button asks the system again.
			if( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
			{
				DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick( DialogInterface dialog, int which )
					{
						switch( which )
						{
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// The stored request code is sent as the permission request code,
								// so onRequestPermissionsResult's switch can map 1, 2 or 3 back to
								// the ringtone type.
								ActivityCompat.requestPermissions( Audio422115.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode );
								break;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};

				// Dismissing with back or by touching outside the dialog drops the request, the
				// same as pressing Cancel.
				DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel( DialogInterface dialog )
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};

				showPermissionDialog( getString( R.string.file_save_permission_request ), onClick, onCancel );
			}
			else
			{
				// No explanation is needed, so the system is asked directly; the answer arrives in
				// onRequestPermissionsResult carrying this requestCode.
				ActivityCompat.requestPermissions( this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode );
			}
		}
	}

	/**
	 * Builds the share text: the title, then a parenthesised list of album, artist and year with
	 * only the non-empty parts joined by commas, then the uri for remote items. For example, title
	 * "Song", no album, artist "Band" and year "1999" give "Song (Band, 1999)". Without a title,
	 * the uri alone is used, and a null item gives empty text; the result is always formatted
	 * through the listening_to string.
	 */
	private String listeningText( AudioItem audioItem )
	{
		String listeningText = "";
		if( audioItem != null )
		{
			String title = audioItem.title;
			if( title != null && title.length() > 0 )
			{
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if( hasAlbum || hasArtist || hasYear )
				{
					title += " (";
					if( hasAlbum )
					{
						title += album;
						if( hasArtist )
						{
							title += ( ", " + artist );
						}
						if( hasYear )
						{
							title += ( ", " + year );
						}
					}
					else if( hasArtist )
					{
						title += artist;
						if( hasYear )
						{
							title += ( ", " + year );
						}
					}
					else if( hasYear )
					{
						title += year;
					}
					title += ")";
				}
				// Remote items carry their uri after a space, so whoever receives the share text
				// gets the stream location.
				if( audioItem.isRemote() )
				{
					title += ( " " + audioItem.uri );
				}
				listeningText = title;
			}
			else
			{
				String description = audioItem.uri;
				if( description != null && description.length() > 0 )
				{
					listeningText = audioItem.uri;
				}
			}
		}
		return getString( R.string.listening_to, listeningText );
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing an age limit in
	 * milliseconds. The outcome reaches PlaylistManagerReceiver as PLAYLIST_LOADED, which adopts
	 * the playlist, or PLAYLIST_NOT_LOADED, which starts an expansion.
	 */
	private void loadPlaylist( long maxAgeMillis )
	{
		Intent intent = new Intent( "com.mivorio.dev763603.app852071.Audio422115.PlaylistManager.action.LOAD", null, this, Audio422115_PlaylistManager.class );
		intent.putExtra( "com.mivorio.dev763603.app852071.PlaylistManager.extra.FILENAME", "Audio422115_playlist.json" );
		intent.putExtra( "com.mivorio.dev763603.app852071.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis );
		startService( intent );
	}

	/**
	 * Formats track info for display
	 * @param audioItem
	 * @param streamInfo
	 */
	private void setTrackInfo( final AudioItem audioItem, final StreamInfo streamInfo )
	{
		// Stream info is used only when it is non-null and not the shared StreamInfo.empty()
		// instance, compared by reference. The song title, when present, is placed after a blank
		// line: "Radio" becomes "Radio", two line separators, then the song name.
		if( streamInfo != null && streamInfo != StreamInfo.empty() )
		{
			String status;
			String lineSeparator = System.getProperty("line.separator");
			if( streamInfo.getSongTitle().length() > 0 )
			{
				trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + streamInfo.getSongTitle();
			}
			else
			{
				trackInfoTitle = audioItem.title;
			}
			// A non-zero status counts as the stream being online; the listener counts and bitrate
			// follow, one per line.
			if( streamInfo.status != 0 )
			{
				status = getString( R.string.metadata_status_online );
			}
			else
			{
				status = getString( R.string.metadata_status_offline );
			}
			trackInfoShoutcast = status + lineSeparator +
					getString( R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners ) + lineSeparator +
					getString( R.string.metadata_peak_listeners, streamInfo.peakListeners ) + lineSeparator +
					getString( R.string.metadata_max_listeners, streamInfo.maxListeners ) + lineSeparator +
					getString( R.string.metadata_bitrate, streamInfo.bitrate );
		}
		else
		{
			trackInfoTitle = audioItem.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always blanked here; only the metadata listener in
		// onPrepareDialog fills them in, so these sections stay hidden for stream info.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * Clears the pending request first, so a later saved state no longer carries the item. The
	 * dialog switch is posted to the handler, which was created on the main thread. Package-visible
	 * for the stream-info helpers Audio422115StreamInfoListener, Audio422040StreamInfoListener and Audio422059StreamInfoListener.
	 */
	void showTrackInfo( final AudioItem item, final StreamInfo streamInfo )
	{
		// Runs on the caller's thread, and only the dialog work is posted; clearing the two fields
		// first means onSaveInstanceState no longer stores the item.
		pendingTask = null;
		pendingItem = null;
		if( handler != null )
		{
			handler.post( new Runnable()
			{
				@Override
				public void run()
				{
					// The progress dialog is removed before the info dialog is shown, so the
					// spinner does not stay behind the results.
					removeDialog( 3 );
					setTrackInfo( item, streamInfo );
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog( 2 );
					isNewBadHtml( item.uri );
				}
			} );
		}
	}

	/**
	 * Updates the image and color of the shuffle button.
	 *
	 * @param shuffleMode
	 */
	private void updateShuffleIcon( Playlist.ShuffleMode shuffleMode )
	{
		ImageButton imageView = (ImageButton) findViewById( R.id.indicator_shuffle );
		if( imageView != null )
		{
			// SHUFFLE only retints the current drawable with the primary color; every other mode
			// resets the drawable and tints it with the secondary color, so shuffle off looks
			// inactive.
			switch( shuffleMode )
			{
				case SEQUENTIAL:
					imageView.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
					imageView.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
					break;
				case SHUFFLE:
					imageView.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
					break;
				default:
					imageView.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
					imageView.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
					break;
			}
		}
	}

	/**
	 * Sets the shuffle mode of the service and the playlist.
	 *
	 * @param shuffleMode
	 * @param message
	 */
	private void applyShuffleMode( Playlist.ShuffleMode shuffleMode, String message )
	{
		// The mode is applied to the activity's playlist and then to the service's playlist, so
		// both agree whichever one is playing.
		if( playlist != null )
		{
			playlist.shuffleMode = shuffleMode;
			if( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
			{
				playlist.shuffle();
			}
		}
		Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if( audioServicePlaylist != null )
		{
			audioServicePlaylist.shuffleMode = shuffleMode;
			if( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
			{
				// When isSameAs reports that the service's playlist matches the activity's, the
				// service's copy is left alone, because the activity's playlist was already
				// shuffled above.
				boolean shuffleMatchesPlaylist = playlist != null &&
												 audioServicePlaylist.isSameAs( playlist );
				if( !shuffleMatchesPlaylist )
				{
					audioServicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon( shuffleMode );
        // Persisted by enum name under PLAYLIST_MODE, which getShuffleMode reads back with
        // valueOf; commit writes synchronously before the toast appears.
        SharedPreferences prefs = getAppPrefs();
        if( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if( editor != null )
            {
                editor.putString( "PLAYLIST_MODE", shuffleMode.name() );
                editor.commit();
            }
        }
		// The menu path passes null, so a toast appears only for presses of the on-screen button.
		if( message != null && message.length() > 0 )
		{
			showToast( message );
		}
	}

	/**
	 * OFF shows the plain repeat icon in the secondary color, ONE_TRACK shows the repeat-one icon
	 * in the primary color, and ALL_TRACKS shows the plain repeat icon in the primary color.
	 */
	private void updateRepeatIcon( Playlist.RepeatMode repeatMode )
	{
		ImageView imageView = (ImageView) findViewById( R.id.indicator_repeat );
		if( imageView != null )
		{
			switch( repeatMode )
			{
				case OFF:
					imageView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					imageView.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
					break;
				case ONE_TRACK:
					imageView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
					imageView.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					imageView.setColorFilter( ThemeUtils.getAttrColor( this, R.attr.colorPrimary ) );
					imageView.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
					break;
				default:
					imageView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					imageView.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
					break;
			}
		}
	}

	private void applyRepeatMode( Playlist.RepeatMode repeatMode, String message )
	{
		// The service is told first, then the local playlist, the icon and the REPEAT_MODE
		// preference, so getRepeatMode and the next playback step agree.
		if( audioService != null )
		{
			audioService.setRepeatMode( repeatMode );
		}
		if( playlist != null )
		{
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon( repeatMode );
        SharedPreferences prefs = getAppPrefs();
        if( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if( editor != null )
            {
                editor.putString( "REPEAT_MODE", repeatMode.name() );
                editor.commit();
            }
        }
		if( message != null && message.length() > 0 )
		{
			showToast( message );
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument; the
	 * cancel listener covers a dismissal by back press.
	 */
	private void showPermissionDialog( String message, DialogInterface.OnClickListener onClick, DialogInterface
			.OnCancelListener onCancel )
	{
		AlertDialog.Builder builder = new AlertDialog.Builder( this );
		builder.setMessage( message );
		builder.setPositiveButton( android.R.string.ok, onClick );
		builder.setNegativeButton( android.R.string.cancel, onClick );
		builder.setOnCancelListener( onCancel );
		builder.create().show();
	}

	private void updatePlayPauseButtons( boolean isPlaying )
	{
		// The pause button shows only when the service is playing and its playlist is this
		// screen's. If another screen's playlist is playing, this screen still shows play.
		boolean isMyActivity = isPlaying && isPlayingPlaylist();
		if( playButton == null )
		{
			playButton = (ImageButton) findViewById( R.id.play );
		}
		if( playButton != null )
		{
			if( isMyActivity )
			{
				playButton.setVisibility( View.GONE );
			}
			else
			{
				playButton.setVisibility( View.VISIBLE );
			}
		}
		if( pauseButton == null )
		{
			pauseButton = (ImageButton) findViewById( R.id.pause );
		}
		if( pauseButton != null )
		{
			if( isMyActivity )
			{
				pauseButton.setVisibility( View.VISIBLE );
			}
			else
			{
				pauseButton.setVisibility( View.GONE );
			}
		}
	}

	/**
	 * False when the cache service is not bound or the argument is null or empty. Otherwise it
	 * checks the file at the path the cache service maps the argument to.
	 * CacheSyncTask passes the track's uri, which is the cache key.
	 */
	private boolean isCachedFile( String uri )
	{
		boolean fileExists = false;
		if( cacheService != null && uri != null && uri.length() > 0 )
		{
			File file = new File( cacheService.getCachePath( uri ) );
			fileExists = file.exists();
		}
		return fileExists;
	}

	/**
	 * Checks whether the provided html is different from the most recently seen bad html.
	 *
	 * @param html
	 * @return
	 */
	private boolean isNewBadHtml( final String html )
	{
		// A null value never counts as new; a value equal to lastBadHtml returns false, which
		// makes onPrepareDialog skip the fetch for a stream known to return nothing.
		return html != null && !html.equals( lastBadHtml );
	}

	private void requestWriteSettings( int requestCode, int trackIndex )
	{
		// The request is stored before the dialog opens; it is resumed in onActivityResult under
		// request code 50 once the user returns from the system settings screen.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick( DialogInterface dialog, int which )
			{
				switch( which )
				{
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent( android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS );
						// A package uri opens the write-settings page for this app rather than the
						// general list.
						intent.setData( Uri.parse( "package:com.mivorio.dev763603.app852071" ) );
						startActivityForResult( intent, 50 );
						break;
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel( DialogInterface dialog )
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};

		showPermissionDialog( getString( R.string.write_settings_permission_request ), onClick, onCancel );
	}

	/**
	 * Hands a freshly loaded playlist to the audio service, keeping the track that is currently playing selected.
	 *
	 * @param loadedPlaylist
	 */
	private void mergeLoadedPlaylist( Playlist loadedPlaylist )
	{
		// Does nothing unless both the service and the loaded playlist exist. If the service holds
		// no playlist, it simply takes the loaded one.
		if( audioService != null && loadedPlaylist != null )
		{
			Playlist currentPlaylist = audioService.getPlaylist();
			if( currentPlaylist != null )
			{
				Playlist.verify();
				// When the service's playlist does not match this screen's, the loaded one
				// replaces it only if it is the same playlist; otherwise the method returns and
				// the service keeps playing what it has.
				if( !currentPlaylist.matches( playlist ) )
				{
					if( !currentPlaylist.isSamePlaylist( loadedPlaylist ) )
					{
						return;
					}
					int currentPlaylistTrackIndex = currentPlaylist.getCurrentIndex();
					// If the service's index is -1, or no longer points at the item actually
					// playing, the playing item is looked up in the loaded list, first as an item
					// and then by its uri. For example, a playing item whose uri now sits at
					// position 6 moves the loaded list's index to 6.
					if( currentPlaylistTrackIndex == -1 ||
							!AudioItem.areSame( currentPlaylist.getItem( currentPlaylistTrackIndex ), audioService.getCurrentItem() ) )
					{
						AudioItem playingItem = audioService.getCurrentItem();
						if( playingItem != null )
						{
							currentPlaylistTrackIndex = loadedPlaylist.indexOf( playingItem );
							if( currentPlaylistTrackIndex == -1 )
							{
								currentPlaylistTrackIndex = loadedPlaylist.indexOfUri( playingItem.uri );
							}
						}
						else
						{
							currentPlaylistTrackIndex = -1;
						}
					}
					// An index the loaded list cannot hold, such as -1 when nothing is playing, is
					// not applied, so the loaded list keeps its own selection.
					if( loadedPlaylist.isValidIndex( currentPlaylistTrackIndex ) )
					{
						loadedPlaylist.setCurrentIndex( currentPlaylistTrackIndex );
					}
				}
				// The player state is copied, so the new playlist reports the same playing or
				// paused state as the one it replaces.
				loadedPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist( loadedPlaylist );
			// The retry counter is reset on every playlist handoff, as it is in playTrack and the
			// play button handler.
			audioService.retryCount = 0;
		}
	}

	private void showToast( String message )
	{
		if( message != null && message.length() > 0 )
		{
			if( toast == null )
			{
				toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
			}
			if( toast != null )
			{
				toast.setText( message );
				toast.show();
			}
		}
	}

	/**
	 * Applies the specified color to the player controls.
	 *
	 * @param color
	 */
	private void applyThemeColor( int color )
	{
		// A color of -1 means "use the toolbar theme's text color"; if there is no toolbar theme,
		// primaryColor keeps its earlier value.
		if( color == -1 )
		{
			int theme = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme );
			if( theme != 0 )
			{
				color = ThemeUtils.getTextColor( ThemeUtils.getThemedContext( this, theme ) );
				primaryColor = color;
			}
		}
		else
		{
			primaryColor = color;
		}
		// The secondary color falls back to the primary one and is derived from it only when a
		// toolbar theme exists.
		secondaryColor = primaryColor;
		int theme = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme );
		if( theme != 0 )
		{
			secondaryColor = ThemeUtils.getSecondaryColor( ThemeUtils.getThemedContext( this, theme ), primaryColor );
		}
		ImageView playButton = (ImageView) findViewById( R.id.play );
		if( playButton != null )
		{
			playButton.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
		}
		ImageView pauseButton = (ImageView) findViewById( R.id.pause );
		if( pauseButton != null )
		{
			pauseButton.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
		}
		TextView titleText = (TextView) findViewById( R.id.track_title );
		if( titleText != null )
		{
			titleText.setTextColor( primaryColor );
		}
		TextView currentText = (TextView) findViewById( R.id.time_current );
		if( currentText != null )
		{
			currentText.setTextColor( primaryColor );
		}
		ImageView prevButton = (ImageView) findViewById( R.id.prev );
		if( prevButton != null )
		{
			prevButton.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
		}
		ImageView nextButton = (ImageView) findViewById( R.id.next );
		if( nextButton != null )
		{
			nextButton.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
		}
		// Shuffle and repeat are tinted with the secondary color here; updateShuffleIcon and
		// updateRepeatIcon switch them to the primary color when their mode is on.
		ImageView shuffleButton = (ImageView) findViewById( R.id.indicator_shuffle );
		if( shuffleButton != null )
		{
			shuffleButton.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
		}
		ImageView repeatButton = (ImageView) findViewById( R.id.indicator_repeat );
		if( repeatButton != null )
		{
			repeatButton.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
		}
		TextView totalText = (TextView) findViewById( R.id.time_total );
		if( totalText != null )
		{
			totalText.setTextColor( primaryColor );
		}
	}

	/**
	 * Sets a track as a ringtone/notification/alarm by starting {@link SetRingtoneService} with the
	 * provided ringtone type.
	 *
	 * @param trackIndex
	 * @param ringtoneType
	 */
	private void setTrackAsRingtone( int trackIndex, int ringtoneType )
	{
		// Checks run in order: storage mounted, playlist present, index valid, not a live stream,
		// and telephony available when the target is the ringtone. Each failure shows its own long
		// toast and starts nothing.
		String state = Environment.getExternalStorageState();
		if( Environment.MEDIA_MOUNTED.equals( state ) )
		{
			if( playlist != null )
			{
				AudioItem item = playlist.isValidIndex( trackIndex ) ? playlist.getItem( trackIndex ) : null;
				if( item != null )
				{
					if( item.type.isLiveStream() )
					{
						String ringtoneName = getRingtoneTypeName( ringtoneType );
						Toast.makeText( this, getString( R.string.unable_to_set_live_stream, ringtoneName ), Toast
								.LENGTH_LONG ).show();
					}
					else if( !hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE )
					{
						Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
					}
					else
					{
						// The service receives the item, the playlist folder and the
						// RingtoneManager type; SetRingtoneReceiver listens for its RINGTONE_SET
						// and ERROR broadcasts.
						Intent intent = new Intent( this, SetRingtoneService.class );
						intent.putExtra( "com.mivorio.dev763603.app852071.SetRingtoneService.AUDIO_ITEM", item );
						intent.putExtra( "com.mivorio.dev763603.app852071.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
						intent.putExtra( "com.mivorio.dev763603.app852071.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
						startService( intent );
					}
				}
				else
				{
					Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
				}
			}
			else
			{
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
		}
		else
		{
			String ringtoneName = getRingtoneTypeName( ringtoneType );
			Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, ringtoneName ), Toast
					.LENGTH_LONG ).show();
		}
	}

	/**
	 * Sets the text of the total time view.
	 *
	 * @param text
	 */
	private void setTotalTime( String text )
	{
		if( totalTimeView == null )
		{
			totalTimeView = (TextView) findViewById( R.id.time_total );
		}
		if( totalTimeView != null )
		{
			totalTimeView.setText( text );
		}
	}

	/**
	 * Selects the given track, hands this {@link Playlist} to the {@link AudioService}
	 * and starts playing the track, binding to the service if necessary.
	 *
	 * @param trackIndex
	 */
	private void playTrack( int trackIndex )
	{
		// The index is set on the activity's playlist before the playlist is handed over, so the
		// service starts from the chosen track.
		Playlist playlist = this.playlist;
		if( playlist != null )
		{
			playlist.setCurrentIndex( trackIndex );
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem( trackIndex ) : null;
		// Nothing is played when the adapter has no item at that index or the service is not bound
		// yet.
		if( audioItem != null && audioService != null )
		{
			audioService.setPlaylist( playlist );
			audioService.retryCount = 0;
			audioService.setAutoResume( false );
			Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
			intent.putExtra( "com.mivorio.dev763603.app852071.extra.TRACK_INDEX", trackIndex );
			startService( intent );
			// Nulling titleView makes updatePlayerUi replace the title with the service's
			// now-playing text, instead of keeping the old text.
			titleView = null;
			// If no binding exists, the same intent is used to bind; onServiceConnected then
			// refreshes the controls, so updatePlayerUi is called directly only when already
			// bound.
			if( !serviceBound )
			{
				serviceBinding = true;
				bindService( intent, playerConnection, Context.BIND_AUTO_CREATE );
			}
			else
			{
				updatePlayerUi();
			}
		}
	}

	/**
	 * Sets the text of the time elapsed view.
	 *
	 * @param text
	 */
	private void setCurrentTime( String text )
	{
		if( currentTimeView == null )
		{
			currentTimeView = (TextView) findViewById( R.id.time_current );
		}
		if( currentTimeView != null )
		{
			currentTimeView.setText( text );
		}
	}

	/**
	 * Sets the text of the track title view.
	 */
	private void setTrackTitle( String text )
	{
		// statusText is updated even when the view cannot be found, so the saved state and the
		// placeholder checks still see the latest text.
		statusText = text;
		if( titleView == null )
		{
			titleView = (TextView) findViewById( R.id.track_title );
		}
		if( titleView != null )
		{
			titleView.setText( text );
		}
	}

	private static String getEventName()
	{
		// Always returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Asks the playlist manager to expand the playlist and shows the refresh progress.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent( "com.mivorio.dev763603.app852071.Audio422115.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio422115_PlaylistManager.class );
		// An unexpanded playlist with the same path, modes and id as the direct build is handed to
		// the manager through its static setter before the service is started, so the manager has
		// it when the intent arrives.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
		expander.path = "Audio422115/playlist_852071_763603_422115";
		expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		Playlist unexpandedPlaylist = expander.build();
		Audio422115_PlaylistManager.setCurrentPlaylist( unexpandedPlaylist );
		// The four resource arrays describe the tracks to expand, and SAVE_AFTER_EXPANDING means
		// the PLAYLIST_EXPANDED handler does not save it again itself.
		intent.putExtra( "com.mivorio.dev763603.app852071.PlaylistManager.extra.FILES_RES_ID", R.array.Audio422115_track_files );
		intent.putExtra( "com.mivorio.dev763603.app852071.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio422115_track_titles );
		intent.putExtra( "com.mivorio.dev763603.app852071.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio422115_track_descriptions );
		intent.putExtra( "com.mivorio.dev763603.app852071.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio422115_track_types );
		intent.putExtra( "com.mivorio.dev763603.app852071.PlaylistManager.extra.FILENAME", "Audio422115_playlist.json" );
		intent.putExtra( "com.mivorio.dev763603.app852071.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService( intent );
		// Progress stays visible until hideRefreshItem runs on the expanded or failed broadcasts,
		// or in onStop.
		showRefreshItem();
	}

	/**
	 * Sets or refreshes the adapter for the recyclerView based on the {@code playlist}.
	 * Also plays a given track if {@code autoPlayTrack} is set or {@code autoPlayPending} is true.
	 * This is called both from when the activity is created and also
	 * when the play list is loaded or expanded by the play list manager.
	 */
	private void refreshAdapter()
	{
		// Without the RecyclerView, which onCreate sets, nothing can be shown, so the method
		// returns before creating any adapter.
		if( recyclerView == null )
		{
			return;
		}
		// The adapter is created once; later calls only swap its playlist, which keeps the list's
		// scroll state and row views.
		if( recyclerView.getAdapter() == null )
		{
			recyclerView.setAdapter( new PlaylistAdapter( this, this, this, playlist, R.layout.audio_list_row_audio422115 ) );
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if( adapter != null )
			{
				adapter.setPlaylist( playlist );
			}
		}
		// Scrolls to the first fully visible row saved by savePlaybackState, or to the top when
		// nothing has been saved.
		SharedPreferences settings = getPreferences(  MODE_PRIVATE );
		if( settings != null )
		{
			int index = settings.getInt("listIndex", 0);
			if( layoutManager != null )
			{
				layoutManager.scrollToPosition(index);
			}
		}
		// Auto-play only happens once the service is bound. A track is started only when the
		// service is stopped, or paused on a different playlist, so playback of this playlist is
		// never restarted.
		if( playlist != null && audioService != null )
		{
			if( autoPlayTrack >= 0 )
			{
				boolean isServicePlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
				if( audioService.isStopped() || ( audioService.isPaused() && !isServicePlaylist ) )
				{
					playTrack( autoPlayTrack );
				}
				// Cleared whether or not it played, so a later reload does not jump back to this
				// track.
				autoPlayTrack = -1;
			}
			else if( autoPlayPending )
			{
				boolean isServicePlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
				if( audioService.isStopped() || ( audioService.isPaused() && !isServicePlaylist ) )
				{
					playTrack( 0 );
				}
			}
			else
			{
				// With nothing pending, returns before touching autoPlayPending.
				return;
			}
			autoPlayPending = false;
		}
	}

    /**
     * A named preferences file for shuffle and repeat, separate from getPreferences, which holds
     * the list position and player state.
     */
    private SharedPreferences getAppPrefs()
    {
        return getSharedPreferences("com.mivorio.dev763603.app852071.AudioActivity", Context.MODE_PRIVATE);
    }

	/**
	 * Gets the current shuffle mode in this order: from preferences, the playlist, the audio service, or the default.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
        // The stored name defaults to SEQUENTIAL, so valueOf returns a constant whenever
        // preferences exist; the playlist, service and default fallbacks apply only when the
        // preferences object is null. A stored name that is not a constant makes valueOf throw
        // IllegalArgumentException.
        SharedPreferences prefs = getAppPrefs();
        Playlist.ShuffleMode mode = null;
        if( prefs != null )
        {
            mode = Playlist.ShuffleMode.valueOf( prefs.getString( "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name() ) );
        }
        Playlist.ShuffleMode shuffleMode = mode;
        if( shuffleMode == null )
        {
            if( playlist != null )
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if( audioService != null )
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
		return shuffleMode;
	}

	private Playlist.RepeatMode getRepeatMode()
	{
        // Same lookup as getShuffleMode, with REPEAT_MODE and OFF as the default.
        SharedPreferences prefs = getAppPrefs();
        Playlist.RepeatMode mode = null;
        if( prefs != null )
        {
            mode = Playlist.RepeatMode.valueOf( prefs.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() ) );
        }
        Playlist.RepeatMode repeatMode = mode;
        if( repeatMode == null )
        {
            if( playlist != null )
            {
                repeatMode = playlist.repeatMode;
            }
            else if( audioService != null )
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
		return repeatMode;
	}

	private void savePlaybackState()
	{
		int listIndex = 0;
		if( layoutManager != null )
		{
			// -1 means no row is completely visible, for example a single tall row, and is stored
			// as 0 so refreshAdapter scrolls to the top.
			listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if( listIndex == -1 )
			{
				listIndex = 0;
			}
			SharedPreferences settings = getPreferences( MODE_PRIVATE);
			if( settings != null )
			{
				SharedPreferences.Editor editor = settings.edit();
				if( editor != null )
				{
					editor.putInt( "listIndex", listIndex );
					if( playlist != null )
					{
						// The player state name and current index are stored alongside the scroll
						// position whenever a playlist exists; nothing is written when there is no
						// layout manager.
						editor.putString( "playerState", playlist.playerState.name() );
						editor.putInt( "currentTrack", playlist.getCurrentIndex() );
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Checks whether the {@link AudioService} playlist is the same as this {@link Playlist}.
	 *
	 * @return
	 */
	private boolean isPlayingPlaylist()
	{
		// False when the service is unbound or there is no playlist; otherwise the answer comes
		// from Playlist.isSamePlaylist.
		boolean isSamePlaylist = audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist( audioService.getPlaylist() );
		return isSamePlaylist;
	}

	private boolean canWriteSettings()
	{
		boolean canWrite = true;
		// Before API 23 there is no runtime write-settings permission, so writing is treated as
		// allowed.
		if( Build.VERSION.SDK_INT >= 23 )
		{
			canWrite = Settings.System.canWrite( this );
		}
		return canWrite;
	}

	private boolean hasTelephony()
	{
		TelephonyManager manager = (TelephonyManager) getSystemService( TELEPHONY_SERVICE );
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE blocks
		// ringtone setting.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private String getRingtoneTypeName( int ringtoneType )
	{
		String ringtoneName = "";
		int resId = 0;
		// Only the three RingtoneManager types have names; any other value throws, which is how an
		// invalid type shows up in the toast paths.
		switch( ringtoneType )
		{
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException( "Invalid type: " + ringtoneType );
		}
		if( resId != 0 )
		{
			ringtoneName = getString( resId );
		}
		return ringtoneName;
	}

	/**
	 * Starts the refresh progress indicator, or remembers to start it once the menu item exists.
	 */
	private void showRefreshItem()
	{
		// If the refresh item exists, expanding its action view shows progress at once; otherwise
		// progressPending makes onCreateOptionsMenu start it later.
		boolean startProgress = true;
		if( refreshItem != null )
		{
			MenuItemCompat.expandActionView( refreshItem );
			startProgress = false;
		}
		progressPending = startProgress;
	}

	/**
	 * Clears the refresh progress indicator.
	 */
	private void hideRefreshItem()
	{
		// progressPending is cleared even without a menu, so a menu created later does not start
		// stale progress.
		if( refreshItem != null )
		{
			MenuItemCompat.collapseActionView( refreshItem );
		}
		progressPending = false;
	}

	private void updatePlayerUi()
	{
		// The seek bar is looked up again on every call, because onStop nulls it.
		seekBar = (SeekBar) findViewById( R.id.seekbar );
		if( seekBar != null )
		{
			// Controls are live only when the service is bound and playing this screen's playlist;
			// otherwise the else branch resets them to the idle placeholder.
			if( audioService != null && isPlayingPlaylist() )
			{
				seekBar.setEnabled( true );
				if( audioService.isPrepared() )
				{
					seekBar.setMax( audioService.getDuration() );
					// The title is replaced only when the view was dropped, no text was set, or
					// the text is the no_track placeholder, so error messages and restored text
					// survive.
					if( titleView == null || statusText == null || statusText.equals( getString( R.string
							.no_track ) ) )
					{
						setTrackTitle( audioService.getNowPlayingText() );
					}
					int currentPosition = audioService.getCurrentPosition();
					String timeString = "0:00";
					// The service reports -1 when the position or duration is unknown; it is shown
					// as 0:00.
					if( currentPosition != -1 )
					{
						seekBar.setProgress( currentPosition );
						timeString = TimeFormatter.format( currentPosition );
					}
					else
					{
						seekBar.setProgress( 0 );
					}
					setCurrentTime( timeString );
					int duration = audioService.getDuration();
					timeString = "0:00";
					if( duration != -1 )
					{
						timeString = TimeFormatter.format( duration );
					}
					setTotalTime( timeString );

					if( audioService.isPlaying() )
					{
						// Starts the progressUpdater loop, which then reposts itself every 1000 ms
						// while playing.
						seekBar.postDelayed( progressUpdater, 1000 );
					}
				}
				else
				{
					seekBar.setProgress( 0 );
				}

				seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
					{
						// Only drags by the user seek, and only when this playlist is the one
						// playing; changes made by code through setProgress are ignored here.
						if( fromUser )
						{
							if( audioService != null )
							{
								if( isPlayingPlaylist() )
								{
									audioService.seekTo( progress );
								}
								setCurrentTime( TimeFormatter.format( progress ) );
							}
						}
					}

					@Override
					public void onStartTrackingTouch( SeekBar seekBar )
					{
					}

					@Override
					public void onStopTrackingTouch( SeekBar seekBar )
					{
					}
				} );

				updatePlayPauseButtons( audioService.isPlaying() );
			}
			else
			{
				seekBar.setEnabled( false );
				seekBar.setProgress( 0 );
				updatePlayPauseButtons( false );
				setCurrentTime( "0:00" );
				setTotalTime( "0:00" );
				setTrackTitle( getString( R.string.no_track ) );
				stopBlink();
				// Redraws the rows so no item still shows a playing state after the service moves
				// to another playlist.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void savePlaylist()
	{
		// Hands the playlist to the manager through its static setter, then asks it to save under
		// the same JSON file name used by loadPlaylist and expandPlaylist.
		Intent intent = new Intent( "com.mivorio.dev763603.app852071.Audio422115.PlaylistManager.action.SAVE", null, this, Audio422115_PlaylistManager.class );
		intent.putExtra( "com.mivorio.dev763603.app852071.PlaylistManager.extra.FILENAME", "Audio422115_playlist.json" );
		Audio422115_PlaylistManager.setCurrentPlaylist( playlist );
		startService( intent );
	}

	private void stopBlink()
	{
		// Stopping the blinker can leave the time hidden, so it is made visible again; nothing is
		// done if the view was never found.
		if( blinker != null && currentTimeView != null )
		{
			blinker.stop();
			currentTimeView.setVisibility( View.VISIBLE );
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString( R.string.Audio422115_activity_title );
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		// Fixed type string reported for analytics.
		return "Audio";
	}

	/**
	 * Notifies the {@link MivorioActivity} class that this activity does not handle its own window color.
	 */
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Gets the array of parent class names for this activity.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray( R.array.activity_000_classes );
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// navigationChecker is static, so all instances of this screen share one checker.
		return navigationChecker.isReachable( this, "material" );
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Continues setting a track as ringtone after the user returned from the write settings screen.
	 */
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		// 50 is the request code requestWriteSettings uses for the system write-settings screen.
		if( requestCode == 50 )
		{
			// If writing is now allowed, the saved request goes on to the storage-permission step;
			// if not, it is dropped. Other request codes go only to super.
			if( canWriteSettings() )
			{
				if( pendingRequestCode != -1 && pendingTrackIndex != -1 )
				{
					requestSetTrackType( pendingRequestCode, pendingTrackIndex );
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult( requestCode, resultCode, data );
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Sets up the player controls and the track list, restores the saved state
	 * and loads or builds the playlist.
	 *
	 * @param savedInstanceState A Bundle containing the state of the activity when it was
	 *                           previously terminated.
	 */
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		// Call parent OnCreate
		super.onCreate( savedInstanceState );

		// Activity variables
		boolean showTrackInfoOnResume = false;
		// The local broadcast manager is fetched here, because onStart uses it to register
		// receivers before any playback events arrive.
		localBroadcast = LocalBroadcastManager.getInstance( this );

		setToolbarTitle( R.string.Audio422115_activity_title );

		// The music controls are inflated from the stub with NO_ID, so the inflated layout keeps
		// its own view ids; a null inflation result hides the stub.
		ViewStub viewStub = (ViewStub) findViewById( R.id.music_controls );
		if( viewStub != null )
		{
			viewStub.setLayoutResource( com.mivorio.dev763603.app852071.R.layout.music_controls );
			viewStub.setInflatedId( View.NO_ID );
			View inflatedViewStub = viewStub.inflate();
			if( inflatedViewStub == null )
			{
				viewStub.setVisibility( View.GONE );
			}
		}

		if( playButton == null )
		{
			playButton = (ImageButton) findViewById( R.id.play );
		}
		if( playButton != null )
		{
			playButton.setOnClickListener( this );
		}
		if( pauseButton == null )
		{
			pauseButton = (ImageButton) findViewById( R.id.pause );
		}
		if( pauseButton != null )
		{
			pauseButton.setOnClickListener( this );
		}
		ImageButton imageButton = (ImageButton) findViewById( R.id.prev );
		if( imageButton != null )
		{
			imageButton.setOnClickListener( this );
		}
		imageButton = (ImageButton) findViewById( R.id.next );
		if( imageButton != null )
		{
			imageButton.setOnClickListener( this );
		}
		imageButton = (ImageButton) findViewById( R.id.indicator_shuffle );
		if( imageButton != null )
		{
			imageButton.setOnClickListener( this );
		}
		imageButton = (ImageButton) findViewById( R.id.indicator_repeat );
		if( imageButton != null )
		{
			imageButton.setOnClickListener( this );
		}

		// The list view is used without a null check here and in other handlers, so the layout
		// must contain R.id.recycler.
		recyclerView = (RecyclerView) findViewById( R.id.recycler );
		recyclerView.setHasFixedSize( true );
		layoutManager = new LinearLayoutManager( this );
		recyclerView.setLayoutManager( layoutManager );

		if(appNameResId == -1)
		{
			appNameResId = AppLabels.getLabelId(this);
		}

		// Restores the track-info state, status text and menu flags saved by onSaveInstanceState.
		if( savedInstanceState != null )
		{
			showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
			lastBadHtml = savedInstanceState.getString( "LastBad7Html" );
			pendingItem = savedInstanceState.getParcelable( "GettingTrackInfo" );
			// A saved pendingItem means an info fetch was underway, so the playlist is loaded
			// below with no age limit.
			showTrackInfoOnResume = pendingItem != null;
			trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
			trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
			trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
			trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
			trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
			trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
			trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
			statusText = savedInstanceState.getString( "StatusText" );
			if( statusText != null )
			{
				setTrackTitle( statusText );
			}
			progressPending = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
			refreshNeeded = savedInstanceState.getBoolean( "NeedRefreshAction" );
			playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
		}
		Intent intent = getIntent();
		if( intent != null )
		{
			// The AutoPlayTrack extra selects a track to play once the service binds; -1 means
			// none.
			autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
			boolean fromNotification = intent.getBooleanExtra( "fromNotification", false );
		}
		autoPlayPending = false;

		// When the manager is not already busy, an expandable playlist is requested from it, and a
		// plain one is built directly from the four resource arrays.
		if( !Audio422115_PlaylistManager.isLoadingOrExpanding(this) )
		{
			playlistExpandable = Playlist.isExpandable( this, R.array.Audio422115_track_types, R.array
					.Audio422115_track_files );
			if( playlistExpandable )
			{
				refreshNeeded = true;
				// 86400000 ms is 24 hours, the age limit for the saved playlist; when the info
				// dialog was open or pending, 0 is passed instead.
				long maxAgeMilliseconds = 86400000;
				if( showingTrackInfo || showTrackInfoOnResume )
				{
					maxAgeMilliseconds = 0;
				}
				loadPlaylist( maxAgeMilliseconds );
			}
			else
			{
				// Non-expandable tracks are built here without the manager, using the same path,
				// id and stored modes that expandPlaylist uses.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
				expander.path = "Audio422115/playlist_852071_763603_422115";
				Playlist.PlaylistExpander trackExpander = expander.addTracks( this,
						R.array.Audio422115_track_files,
						R.array.Audio422115_track_titles,
						R.array.Audio422115_track_descriptions,
						R.array.Audio422115_track_types
				);
				trackExpander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
				trackExpander.shuffleMode = getShuffleMode();
				trackExpander.repeatMode = getRepeatMode();
				trackExpander.id = getClass().getName();
				playlist = trackExpander.build();
				refreshAdapter();
			}
		}
		else
		{
			// The manager is busy, so its result arrives later by broadcast to the receiver that
			// onStart registers. On a fresh start the expandable flag is recomputed, and progress
			// is shown if an expansion is running.
			if( savedInstanceState == null )
			{
				playlistExpandable = Playlist.isExpandable( this, R.array.Audio422115_track_types, R.array
						.Audio422115_track_files );
				refreshNeeded = playlistExpandable;
			}
			if( Audio422115_PlaylistManager.isExpanding(this) )
			{
				showRefreshItem();
			}
		}

		// Volume keys control the music stream while this screen is in front.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );

		// Ads
		AdManager.loadContentAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );

		// Remember the display rotation
		Display display = ( (WindowManager) getSystemService( android.content.Context.WINDOW_SERVICE ) ).getDefaultDisplay();
		// The display can be null; the rotation keeps its -1 default in that case.
		if( display != null )
		{
			displayRotation = display.getRotation();
		}

		// App theme
		applyThemeColor( -1 );
	}

	/**
	 * Creates the dialog for track info.
	 * Uses the default progress dialog and custom views for track info.
	 *
	 * @param id
	 * @return
	 */
	@Override
	protected Dialog onCreateDialog( int id )
	{
		// Id 2 is the track info dialog and id 3 is the progress dialog shown while info is
		// fetched; other ids go to super.
		switch( id )
		{
			case 2:
				LayoutInflater inflater = LayoutInflater.from( this );
				trackInfoView = inflater.inflate( R.layout.audio_track_info, null );

				AlertDialog.Builder builder = new AlertDialog.Builder( this );
				builder.setTitle( R.string.track_info_dialog_title );
				builder.setView( trackInfoView );
				builder.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick( DialogInterface dialog, int id )
					{
						// Clearing showingTrackInfo stops onSaveInstanceState and onCreate from
						// treating the dialog as still open.
						showingTrackInfo = false;
					}
				} );
				builder.setOnCancelListener( new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel( DialogInterface dialog )
					{
						showingTrackInfo = false;
					}
				} );
				return builder.create();
			case 3:
				ProgressDialog progressDialog = new ProgressDialog( this );
				progressDialog.setMessage( getString( R.string.getting_track_info ) );
				progressDialog.setIndeterminate( true );
				progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel( DialogInterface dialog )
					{
						// Cancelling the spinner cancels the running task and removes the dialog,
						// so the next showDialog(3) creates and prepares a new one.
						if( pendingTask != null )
						{
							pendingTask.cancel( true );
							pendingTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				} );
				return progressDialog;
			default:
				return super.onCreateDialog( id );
		}
	}

	/**
	 * Inflates the options menu, shows or removes the share item
	 * and keeps the refresh item only if a refresh is needed.
	 *
	 * @param menu The options menu in which you place your items.
	 * @return True if the menu was inflated, false otherwise.
	 */
	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate( R.menu.audio_list_options_menu, menu );
		// The share item is either pinned to the toolbar with its icon or removed, depending on
		// shareMenuEnabled.
		if( shareMenuEnabled )
		{
			MenuItem shareItem = menu.findItem( R.id.share );
			if( shareItem != null )
			{
				shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				if( shareItem != null )
				{
					shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
					shareItem.setIcon( com.mivorio.dev763603.app852071.R.drawable.ic_share_black_24dp );
				}
			}
		}
		else
		{
			menu.removeItem( R.id.share );
		}
		// The refresh item is kept only when refreshNeeded; a progress request made before the
		// menu existed is applied now that the item is available.
		if( refreshNeeded )
		{
			refreshItem = menu.findItem( R.id.refresh );
			if( progressPending )
			{
				showRefreshItem();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem( R.id.refresh );
		}
		return super.onCreateOptionsMenu( menuInflater, menu, false );
	}

	/**
	 * Sets up the ads when the activity loads after a delay.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.loadContentAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );
	}

	/**
	 * Cancels a pending track info request and drops the audio service reference.
	 */
	@Override
	protected void onDestroy()
	{
		// The running info task is cancelled so its callback does not post dialogs to a destroyed
		// activity.
		if( pendingTask != null )
		{
			pendingTask.cancel( true );
			pendingTask = null;
		}
		pendingItem = null;
		// Dropping the service reference makes every later null check in the callbacks take the
		// unbound branch.
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Handles the selected option item.
	 *
	 * @param item The menu item selected.
	 * @return True if the item was handled here, otherwise the result of super.onOptionsItemSelected(item).
	 */
	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		// Event tracking
		boolean handled = true;
		int itemId = item.getItemId();
		boolean customHandler = false;
		switch( itemId )
		{
			case R.id.goto_current_track:
				Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
				break;
			// Stop goes to the service as an intent action rather than a direct call.
			case R.id.stop:
				if( audioService != null )
				{
					startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
				}
				handled = true;
				break;
			// The share text comes from the service's now-playing text when it is prepared, with
			// the remote uri added; otherwise from the playlist's current item; and if that is
			// still empty, from the app label.
			case R.id.share:
				String trackName = "";
				if( audioService != null && audioService.isPrepared() )
				{
					trackName = audioService.getNowPlayingText();
					if( trackName == null || trackName.length() <= 0 || trackName.equals( getString( R.string.no_track ) ) )
					{
						trackName = "";
					}
					else
					{
						trackName = getString( R.string.listening_to, trackName );
					}
					AudioItem audioItem = audioService.getCurrentItem();
					// Remote items get their uri added after a space, or on its own when no
					// now-playing text exists.
					if( audioItem != null && audioItem.isRemote() )
					{
						if( trackName.length() > 0 )
						{
							trackName += " ";
						}
						trackName += audioItem.uri;
					}
				}
				else if( playlist != null && playlist.getCurrentIndex() != -1 )
				{
					trackName = listeningText( playlist.getCurrentItem() );
				}
				if( trackName.length() == 0 )
				{
					trackName = getString( R.string.listening_to, AppLabels.getLabel(this, appNameResId) );
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, trackName);
				startActivity(sendIntent);
				break;
			case R.id.repeat_mode_off:
				if( playlist != null )
				{
					applyRepeatMode( Playlist.RepeatMode.OFF, null );
				}
				else
				{
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if( playlist != null )
				{
					applyRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
				}
				else
				{
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if( playlist != null )
				{
					applyRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
				}
				else
				{
					handled = false;
				}
				break;
			// handled stays false, so after the mode is applied the item is also passed to
			// super.onOptionsItemSelected.
			case R.id.shuffle_mode_off:
				applyShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				applyShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
				handled = false;
				break;
			// The list position is saved before expanding, so refreshAdapter can scroll back to it
			// when the new playlist arrives.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				customHandler = true;
				break;
			default:
				handled = false;
				break;
		}
		if( customHandler )
		{
			String eventName = getEventName();
			String value = getActivityTitleForAnalytics();
		}
		// Any item this method did not handle goes to super, including the shuffle items above.
		if( !handled )
		{
			return super.onOptionsItemSelected( item );
		}
		return true;
	}

	/**
	 * Preserves the current list index to the preferences
	 * and calls the parent {@link MivorioActivity#onPause()}
	 */
	@Override
	protected void onPause()
	{
		// Call parent OnPause
		super.onPause();

		// Saved on every pause, so the next refreshAdapter scrolls back to the same row.
		savePlaybackState();
		// Reset here and set by onRetainCustomNonConfigurationInstance, which runs only when the
		// activity is recreated for a configuration change.
		configRetained = false;
	}

	/**
	 * Updates the dialog UI. For the track info dialog, the collected track info is set in its views.
	 * For the progress dialog, a background task is started that gathers the info of the pending item:
	 * stream info for live streams, or metadata for asset and other files.
	 *
	 * @param id
	 * @param dialog
	 */
	@Override
	protected void onPrepareDialog( int id, final Dialog dialog )
	{
		super.onPrepareDialog( id, dialog );
		switch( id )
		{
			case 2:
				// The info dialog is filled in only while showingTrackInfo is true and its view
				// exists.
				if( showingTrackInfo && trackInfoView != null )
				{
					TextView titleText = (TextView) trackInfoView.findViewById( R.id.title_text );
					if( titleText != null )
					{
						String titleString = getString( R.string.track_has_no_title );
						if( trackInfoTitle != null && trackInfoTitle.length() > 0 )
						{
							titleString = trackInfoTitle;
						}
						titleText.setText( titleString );
					}
					// Artist, album, year, stream and description each show their heading, line
					// and text only when their string is non-empty; otherwise all three are
					// hidden.
					View heading = trackInfoView.findViewById( R.id.artist_heading );
					View line = trackInfoView.findViewById( R.id.artist_line );
					TextView description = (TextView) trackInfoView.findViewById( R.id.artist_text );
					if( trackInfoArtist != null && trackInfoArtist.length() > 0 )
					{
						if( heading != null )
						{
							heading.setVisibility( View.VISIBLE );
						}
						if( line != null )
						{
							line.setVisibility( View.VISIBLE );
						}
						if( description != null )
						{
							description.setText( trackInfoArtist );
							description.setVisibility( View.VISIBLE );
						}
					}
					else
					{
						if( heading != null )
						{
							heading.setVisibility( View.GONE );
						}
						if( line != null )
						{
							line.setVisibility( View.GONE );
						}
						if( description != null )
						{
							description.setVisibility( View.GONE );
						}
					}
					heading = trackInfoView.findViewById( R.id.album_heading );
					line = trackInfoView.findViewById( R.id.album_line );
					description = (TextView) trackInfoView.findViewById( R.id.album_text );
					if( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
					{
						if( heading != null )
						{
							heading.setVisibility( View.VISIBLE );
						}
						if( line != null )
						{
							line.setVisibility( View.VISIBLE );
						}
						if( description != null )
						{
							description.setText( trackInfoAlbum );
							description.setVisibility( View.VISIBLE );
						}
					}
					else
					{
						if( heading != null )
						{
							heading.setVisibility( View.GONE );
						}
						if( line != null )
						{
							line.setVisibility( View.GONE );
						}
						if( description != null )
						{
							description.setVisibility( View.GONE );
						}
					}
					heading = trackInfoView.findViewById( R.id.year_heading );
					line = trackInfoView.findViewById( R.id.year_line );
					description = (TextView) trackInfoView.findViewById( R.id.year_text );
					if( trackInfoYear != null && trackInfoYear.length() > 0 )
					{
						if( heading != null )
						{
							heading.setVisibility( View.VISIBLE );
						}
						if( line != null )
						{
							line.setVisibility( View.VISIBLE );
						}
						if( description != null )
						{
							description.setText( trackInfoYear );
							description.setVisibility( View.VISIBLE );
						}
					}
					else
					{
						if( heading != null )
						{
							heading.setVisibility( View.GONE );
						}
						if( line != null )
						{
							line.setVisibility( View.GONE );
						}
						if( description != null )
						{
							description.setVisibility( View.GONE );
						}
					}
					heading = trackInfoView.findViewById( R.id.shoutcast_heading );
					line = trackInfoView.findViewById( R.id.shoutcast_line );
					description = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
					if( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
					{
						if( heading != null )
						{
							heading.setVisibility( View.VISIBLE );
						}
						if( line != null )
						{
							line.setVisibility( View.VISIBLE );
						}
						if( description != null )
						{
							description.setText( trackInfoShoutcast );
							description.setVisibility( View.VISIBLE );
						}
					}
					else
					{
						if( heading != null )
						{
							heading.setVisibility( View.GONE );
						}
						if( line != null )
						{
							line.setVisibility( View.GONE );
						}
						if( description != null )
						{
							description.setVisibility( View.GONE );
						}
					}
					heading = trackInfoView.findViewById( R.id.description_heading );
					line = trackInfoView.findViewById( R.id.description_line );
					description = (TextView) trackInfoView.findViewById( R.id.description_text );
					if( trackInfoDescription != null && trackInfoDescription.length() > 0 )
					{
						if( heading != null )
						{
							heading.setVisibility( View.VISIBLE );
						}
						if( line != null )
						{
							line.setVisibility( View.VISIBLE );
						}
						if( description != null )
						{
							description.setText( trackInfoDescription );
							description.setVisibility( View.VISIBLE );
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById( R.id.scrollview );
							if( scrollView != null )
							{
								// The scroll is posted, so it runs after the dialog has laid out
								// its text; a restored offset would otherwise be clipped to zero.
								scrollView.post( new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo( 0, trackInfoScrollY );
									}
								} );
							}
						}
					}
					else
					{
						if( heading != null )
						{
							heading.setVisibility( View.GONE );
						}
						if( line != null )
						{
							line.setVisibility( View.GONE );
						}
						if( description != null )
						{
							description.setVisibility( View.GONE );
						}
					}
				}
				break;
			case 3:
			{
				// Dialog 3 starts the fetch for pendingItem; with no item, the spinner is removed
				// by a post.
				final AudioItem item = pendingItem;
				if( item != null )
				{
					if( item.type.isLiveStream() )
					{
						// A live stream fetches stream info unless its uri equals lastBadHtml; in
						// that case the dialog shows the item's own info with empty stream info.
						if( isNewBadHtml( item.uri ) )
						{
							pendingItem = item;
							Downloader.Listener listener = new Downloader.Listener()
							{
								@Override
								public void onStreamInfoRetrieved( StreamInfo streamInfo )
								{
									// A null result records the uri as bad, so the next request
									// for the same stream skips the network fetch.
									if( streamInfo == null )
									{
										lastBadHtml = item.uri;
									}
									showTrackInfo( item, streamInfo );
								}
							};
							Downloader infoTask = new Downloader( listener );
							pendingTask = infoTask;
							infoTask.execute( new String[]{ item.uri } );
							// The return skips the post at the end that would remove the spinner,
							// because showTrackInfo removes it when the result arrives.
							return;
						}
						showTrackInfo( item, StreamInfo.empty() );
						return;
					}
					// Files that are not streams use a metadata listener; it fills album, artist
					// and year and falls back to the item's title when no title is read.
					pendingItem = item;
					TrackMetadataListener listener = new TrackMetadataListener()
					{
						@Override
						public void onMetadata( String title, String album, String artist, String year )
						{
							// Clearing the pending fields means a later saved state no longer asks
							// onCreate to resume the fetch.
							pendingTask = null;
							pendingItem = null;
							trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
							trackInfoAlbum = album;
							trackInfoArtist = artist;
							trackInfoYear = year;
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							// The callback may run off the main thread, so the dialog switch is
							// posted to the handler.
							if( handler != null )
							{
								handler.post( new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog( 3 );
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog( 2 );
									}
								} );
							}
						}
					};

					String filename = item.uri;
					if( item.isAsset() )
					{
						AssetInfoTask infoTask = new AssetInfoTask( listener );
						pendingTask = infoTask;
						try
						{
							String filePath = filename;
							String playlistFolder = ( playlist != null ) ? playlist.folder : null;
							// Asset paths are prefixed with the playlist folder when one is set:
							// "a.mp3" in folder "music" opens "music/a.mp3".
							if( playlistFolder != null && !"".equals( playlistFolder ) )
							{
								filePath = playlistFolder + "/" + filename;
							}
							infoTask.execute( new AssetFileDescriptor[]{ getAssets().openFd( filePath ) } );
						}
						catch( IOException ex )
						{
							// If the asset cannot be opened, the dialog falls back to the title
							// and description the playlist item already carries.
							ex.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if( handler != null )
							{
								// Show the info known from the playlist item
								handler.post( new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog( 3 );
										setTrackInfo( item, null );
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog( 2 );
									}
								} );
							}
						}
						return;
					}
					// Any other item is read by uri with LocalMetadataTask.
					LocalMetadataTask localTask = new LocalMetadataTask( listener );
					pendingTask = localTask;
					localTask.execute( new String[]{ filename } );
					return;
				}
				if( handler != null )
				{
					handler.post( new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog( 3 );
						}
					} );
				}
				break;
			}
		}
	}

	/**
	 * Updates the {@link Menu#findItem(int) shuffle_mode} and {@link Menu#findItem(int) repeat_mode} menus for selections in the overflow menu.
	 *
	 * @param menu The options menu in which you place your items.
	 * @return You must return true for the menu to be displayed; if you return false it will not be shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
	{
		// Checks the radio entries that match the stored modes each time the menu opens, so they
		// follow changes made with the on-screen buttons.
		MenuItem menuItem = menu.findItem( R.id.shuffle_mode );
		if( menuItem != null )
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if( subMenu != null )
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = subMenu.findItem( id );
				if( item != null )
				{
					item.setChecked( true );
				}
			}
		}
		menuItem = menu.findItem( R.id.repeat_mode );
		if( menuItem != null )
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if( subMenu != null )
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch( repeatMode )
				{
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
				}
				MenuItem item = subMenu.findItem( id );
				if( item != null )
				{
					item.setChecked( true );
				}
			}
		}
		return super.onPrepareOptionsMenu( menu );
	}

	/**
	 * Sets the selected track as ringtone, notification sound, or alarm sound
	 * if the user granted the storage permission.
	 * @param requestCode 1 for ringtone, 2 for notification sound, 3 for alarm sound
	 * @param permissions Not used.
	 * @param grantResults The grant results of the request.
	 */
	@Override
	public void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults )
	{
		// Codes 1 to 3 come from requestSetTrackType; the track index is taken from
		// pendingTrackIndex, because the permission result does not carry it.
		switch( requestCode )
		{
			case 1:
				// If request is cancelled, the result arrays are empty
				if( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
				{
					setTrackAsRingtone( pendingTrackIndex, RingtoneManager.TYPE_RINGTONE );
				}
				break;
			case 2:
				// If request is cancelled, the result arrays are empty
				if( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
				{
					setTrackAsRingtone( pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
				}
				break;
			case 3:
				// If request is cancelled, the result arrays are empty
				if( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
				{
					setTrackAsRingtone( pendingTrackIndex, RingtoneManager.TYPE_ALARM );
				}
				break;
			default:
				super.onRequestPermissionsResult( requestCode, permissions, grantResults );
				break;
		}
		// Cleared for every code, including ones passed to super, so a stale request cannot fire
		// later.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Expands or reloads the playlist when the activity is restarted, if the playlist is expandable.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable playlists are refreshed: an EXPANDED status triggers a new expansion,
		// and a SAVED status reloads with the 24-hour age limit.
		if( playlistExpandable )
		{
			AdManager.refresh();
			PlaylistStatus status = Audio422115_PlaylistManager.readStatus( this );
			if( status == PlaylistStatus.EXPANDED )
			{
				expandPlaylist();
			}
			else if( status == PlaylistStatus.SAVED )
			{
				loadPlaylist( 86400000L );
			}
		}
	}

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState )
	{
		super.onRestoreInstanceState( savedInstanceState );
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Marks the configuration as retained and calls the parent.
	 *
	 * @return
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change; onPause resets
		// the flag.
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track info and menu state.
	 *
	 * @param bundle The Bundle to save the current state.
	 */
	@Override
	public void onSaveInstanceState( Bundle bundle )
	{
		// Call parent first
		super.onSaveInstanceState( bundle );

		// Saved only when non-null; onCreate treats its presence as a fetch that was still in
		// progress.
		if( pendingItem != null )
		{
			bundle.putParcelable( "GettingTrackInfo", pendingItem );
		}
		bundle.putString( "LastBad7Html", lastBadHtml );
		bundle.putBoolean( "ShowingTrackInfo", showingTrackInfo );
		// The scroll offset is read from the live dialog only while it is open; otherwise the last
		// stored value is saved.
		if( showingTrackInfo && trackInfoView != null )
		{
			View scrollView = trackInfoView.findViewById( R.id.scrollview );
			if( scrollView != null )
			{
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt( "TrackInfoScrollY", trackInfoScrollY );
			}
		}
		bundle.putString( "TrackInfoTitle", trackInfoTitle );
		bundle.putString( "TrackInfoAlbum", trackInfoAlbum );
		bundle.putString( "TrackInfoArtist", trackInfoArtist );
		bundle.putString( "TrackInfoYear", trackInfoYear );
		bundle.putString( "TrackInfoShoutcast", trackInfoShoutcast );
		bundle.putString( "TrackInfoDescription", trackInfoDescription );
		bundle.putBoolean( "StartProgressWhenActionReady", progressPending );
		bundle.putBoolean( "NeedRefreshAction", refreshNeeded );
		bundle.putBoolean( "PlaylistIsExpandable", playlistExpandable );
		bundle.putString( "StatusText", statusText );
	}

	/**
	 * Binds to the audio service, registers the broadcast receivers and updates the player controls.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// Reread on every start, so a changed preference takes effect when the user returns to the
		// screen.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service
		if( !serviceBound && !serviceBinding )
		{
			// Raised before binding, so a second onStart before onServiceConnected does not bind
			// twice.
			serviceBinding = true;
			Intent intent = new Intent( "com.mivorio.dev763603.app852071.audio.action.START", null, this, AudioService.class );
			// Sends 0 as the player type extra, the same value the play button and the
			// cache-and-play intents pass.
			intent.putExtra( "com.mivorio.dev763603.app852071.extra.PLAYER_TYPE", 0 );
			bindService( intent, playerConnection, Context.BIND_AUTO_CREATE );
		}
		// The receivers are registered only when null, so a repeated onStart without an onStop
		// does not register them twice.
		if( audioReceiver == null )
		{
			IntentFilter intentFilter = new IntentFilter( "com.mivorio.dev763603.app852071.broadcast.STATE_CHANGED" );
			intentFilter.addAction( "com.mivorio.dev763603.app852071.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			intentFilter.addAction( "com.mivorio.dev763603.app852071.broadcast.POSITION_CHANGED" );
			intentFilter.addAction( "com.mivorio.dev763603.app852071.broadcast.TRACK_CHANGED" );
			intentFilter.addAction( "com.mivorio.dev763603.app852071.broadcast.ERROR" );
			intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
			audioReceiver = new AudioServiceReceiver();
			if( audioReceiver != null )
			{
				localBroadcast.registerReceiver( audioReceiver, intentFilter );
			}
		}
		if( ringtoneReceiver == null )
		{
			IntentFilter intentFilter = new IntentFilter( "com.mivorio.dev763603.app852071.SetRingtoneService.RINGTONE_SET" );
			intentFilter.addAction( "com.mivorio.dev763603.app852071.SetRingtoneService.ERROR" );
			intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
			ringtoneReceiver = new SetRingtoneReceiver();
			if( ringtoneReceiver != null )
			{
				localBroadcast.registerReceiver( ringtoneReceiver, intentFilter );
			}
		}
		if( playlistReceiver == null )
		{
			IntentFilter intentFilter = new IntentFilter( "com.mivorio.dev763603.app852071.Audio422115.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			intentFilter.addAction( "com.mivorio.dev763603.app852071.Audio422115.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			intentFilter.addAction( "com.mivorio.dev763603.app852071.Audio422115.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			intentFilter.addAction( "com.mivorio.dev763603.app852071.Audio422115.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			intentFilter.addAction( "com.mivorio.dev763603.app852071.Audio422115.PlaylistManager.broadcast.ERROR" );
			intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
			playlistReceiver = new PlaylistManagerReceiver();
			if( playlistReceiver != null )
			{
				localBroadcast.registerReceiver( playlistReceiver, intentFilter );
			}
		}
		// Called before the bind completes, so the controls first show the idle placeholder until
		// onServiceConnected runs.
		updatePlayerUi();
	}

	/**
	 * Saves the playlist if needed, unbinds the audio service and unregisters the broadcast receivers.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// The playlist is saved only when expandable and not already being saved or expanded by
		// the manager, so two writes to the same file are not queued.
		if( playlistExpandable && !Audio422115_PlaylistManager.isSavingOrExpanding(this) )
		{
			savePlaylist();
		}
		// Any cache sync still running is cancelled; its onPostExecute then skips updating the
		// adapter.
		if( cacheTask != null )
		{
			cacheTask.cancel( true );
			cacheTask = null;
		}
		// Unbinds only after a completed bind; serviceBinding is also cleared so the next onStart
		// binds again.
		if( serviceBound )
		{
			unbindService( playerConnection );
			serviceBound = false;
			serviceBinding = false;
		}
		if( audioReceiver != null )
		{
			localBroadcast.unregisterReceiver( audioReceiver );
			audioReceiver = null;
		}
		if( ringtoneReceiver != null )
		{
			localBroadcast.unregisterReceiver( ringtoneReceiver );
			ringtoneReceiver = null;
		}
		if( playlistReceiver != null )
		{
			localBroadcast.unregisterReceiver( playlistReceiver );
			playlistReceiver = null;
		}
		// onServiceConnected starts the blinking again after the next bind, if still paused.
		stopBlink();
		// Nulling titleView makes the next updatePlayerUi replace the title with the service's
		// current text.
		titleView = null;
		seekBar = null;
		hideRefreshItem();
	}

	/**
	 * Applies the toolbar color to the music controls and the theme color to the player controls.
	 */
	@Override
	protected void onToolbarSwatchReady( int color, int themeColor )
	{
		// -1 means no toolbar color is available; the theme color is still applied to the
		// controls.
		if( color != -1 )
		{
			toolbarColor = color;
			LinearLayout layout = (LinearLayout) findViewById( R.id.music_controls );
			if( layout != null )
			{
				layout.setBackgroundColor( toolbarColor );
			}
		}
		applyThemeColor( themeColor );
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onClick( View view )
	{
		if( view != null )
		{
			int id = view.getId();
			// Play sends the playlist and its current index to the service, or index 0 without a
			// playlist, and the service starts from there.
			if( id == R.id.play )
			{
				if( audioService != null )
				{
					audioService.setPlaylist( playlist );
					audioService.retryCount = 0;
					Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService
							.getClass() );
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra( "com.mivorio.dev763603.app852071.extra.TRACK_INDEX", trackIndex );
					intent.putExtra( "com.mivorio.dev763603.app852071.extra.PLAYER_TYPE", 0 );
					startService( intent );
					String eventName = getEventName();
					String value = getActivityTitleForAnalytics();
				}
			}
			else if( id == R.id.pause )
			{
				if( audioService != null )
				{
					startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
				}
			}
			else if( id == R.id.stop )
			{
				if( audioService != null )
				{
					startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
				}
			}
			else if( id == R.id.prev )
			{
				// While this playlist is the one playing, the service moves to the previous track;
				// otherwise only the local selection moves and the rows are redrawn, without
				// starting playback.
				if( isPlayingPlaylist() )
				{
					startService( new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() ) );
				}
				else if( playlist != null )
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if( adapter != null )
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
				}
			}
			else if( id == R.id.next )
			{
				if( isPlayingPlaylist() )
				{
					startService( new Intent( audioService.getNextAction(), null, this, audioService.getClass() ) );
				}
				else if( playlist != null )
				{
					playlist.next( Playlist.AdvanceReason.MANUAL );
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if( adapter != null )
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
				}
			}
			else if( id == R.id.indicator_shuffle )
			{
				// Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if( shuffleMode == Playlist.ShuffleMode.SEQUENTIAL )
				{
					applyShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
				}
				else
				{
					applyShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
				}
			}
			else if( id == R.id.indicator_repeat )
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Each press cycles the repeat mode OFF, then ONE_TRACK, then ALL_TRACKS, then
				// back to OFF.
				switch( repeatMode )
				{
					case ALL_TRACKS:
						applyRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
						break;
					case OFF:
						applyRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string
								.repeating_current_song ) );
						break;
					case ONE_TRACK:
						applyRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string
								.repeating_all_songs ) );
						break;
				}
			}
		}
	}

	@Override
	protected void setContentView()
	{
		setContentView( R.layout.audio_main );
	}

	/**
	 * Called when a row is selected. Calls {@code playTrack(position)},
	 * which changes the state of the activity.
	 *
	 * @param position The index of the item selected.
	 */
	@Override
	public void onItemClick( int position )
	{
		// Sanity check for position
		if( position < 0 )
		{
			// Negative positions, such as a row with no adapter position, are ignored.
			return;
		}
		else
		{
			playTrack( position );
			String eventName = getEventName();
			String value = getActivityTitleForAnalytics();
		}
	}

	/**
	 * <p>Prepares the context menus.
	 * Populates the header with the name of the track selected in the list.
	 *
	 * @param menu     The menu to be presented for developers to fill in context options.
	 * @param position The specific index of the track.
	 */
	@Override
	public void onCreateItemContextMenu( ContextMenu menu, int position )
	{
		// Each entry uses the track position as its item id and the action as its group, which is
		// how onContextItemSelected decodes them.
		if( playlist != null && playlist.isValidIndex( position ) )
		{
			AudioItem audioItem = playlist.getItem( position );
			if( audioItem != null )
			{
				menu.setHeaderTitle( audioItem.title );
				// The info entry is added only when the item exists; a null item still gets the
				// ringtone and share entries under a generic header.
				menu.add( 6, position, 0, R.string.audio_context_menu_track_info );
			}
			else
			{
				menu.setHeaderTitle( R.string.audio_context_menu_title );
			}
			// The ringtone entry needs telephony, matching the check in setTrackAsRingtone.
			if( ringtoneEnabled && hasTelephony() )
			{
				menu.add( 1, position, 0, R.string.audio_context_menu_ringtone );
			}
			if( notificationEnabled )
			{
				menu.add( 2, position, 0, R.string.audio_context_menu_notification_sound );
			}
			if( alarmEnabled )
			{
				menu.add( 3, position, 0, R.string.audio_context_menu_alarm_sound );
			}
			if( shareEnabled )
			{
				menu.add( 4, position, 0, R.string.audio_context_menu_share );
			}
		}
	}

	/**
	 * Processes the event on selecting a context menu item.
	 * <ul>
	 * <li>Group 1 - set audio item as ringtone
	 * <li>Group 2 - set audio item as notification sound
	 * <li>Group 3 - set audio item as alarm sound
	 * <li>Group 4 - share audio item
	 * <li>Group 6 - show track info
	 * <li>Group 11 - cache and play audio item
	 * <li>Group 12 - download audio item
	 * <li>Group 13 - cancel download of audio item
	 * <li>Group 14 - play audio item
	 * <li>Group 15 - play audio item
	 * <li>Group 16 - pause audio item
	 * <li>Group 17 - stop playback of audio item
	 * <li>Group 18 - reset playback position of audio item
	 * <li>Group 19 - delete cached audio item
	 * </ul>
	 *
	 * @param item The context menu item selected.
	 */
	@Override
	public boolean onContextItemSelected( MenuItem item )
	{
		// Event tracking
		boolean handled = true;
		// The item id is the track position from onCreateItemContextMenu; -1 goes straight to
		// super.
		int position = item.getItemId();
		boolean trackEvent = false;
		if( position != -1 )
		{
			int menuGroup = item.getGroupId();
			switch( menuGroup )
			{
				// Groups 1 to 3 first make sure system settings can be written, then take the
				// storage-permission step; both routes reach requestSetTrackType with the same
				// code.
				case 1:
					if( ringtoneEnabled )
					{
						if( canWriteSettings() )
						{
							requestSetTrackType( 1, position );
						}
						else
						{
							requestWriteSettings( 1, position );
						}
					}
					break;
				case 2:
					if( notificationEnabled )
					{
						if( canWriteSettings() )
						{
							requestSetTrackType( 2, position );
						}
						else
						{
							requestWriteSettings( 2, position );
						}
					}
					break;
				case 3:
					if( alarmEnabled )
					{
						if( canWriteSettings() )
						{
							requestSetTrackType( 3, position );
						}
						else
						{
							requestWriteSettings( 3, position );
						}
					}
					break;
				// Shares the same text listeningText builds, with the app label as a fallback if
				// it is empty.
				case 4:
					if( shareEnabled )
					{
						Intent intent = null;
						if( playlist != null )
						{
							AudioItem audioItem = playlist.getItem( position );
							if( audioItem != null )
							{
								String shareText = listeningText( audioItem );
								if( shareText.length() == 0 )
								{
									shareText = getString( R.string.listening_to, AppLabels.getLabel(this, appNameResId) );
								}
								intent = new Intent( Intent.ACTION_SEND );
								intent.setType( "text/plain" );
								intent.putExtra( Intent.EXTRA_TEXT, shareText );
							}
							else
							{
								Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
							}
						}
						else
						{
							Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
						}
						if( intent != null )
						{
							startActivity( intent );
						}
					}
					break;
				// The chosen item is stored before the progress dialog opens, because
				// onPrepareDialog reads pendingItem to start the fetch.
				case 6:
					final Playlist playlistL = playlist;
					if( playlistL != null )
					{
						final AudioItem item2 = playlistL.getItem( position );
						if( item2 != null )
						{
							boolean local = item2.type.isLiveStream();
							pendingItem = item2;
							showDialog( 3 );
						}
					}
					break;
				// Caching before playing applies only to downloadable items that are not live
				// streams.
				case 11:
					Playlist playlistK = playlist;
					if( playlistK != null )
					{
						AudioItem item2 = playlistK.getItem( position );
						if( item2 != null && item2.isDownloadable() && !item2.type.isLiveStream() )
						{
							// Fresh request codes keep the play and load PendingIntents distinct
							// from each other and from earlier ones, so the system does not merge
							// them.
							int requestCode = RequestCodes.next();
							Playlist playlist1 = playlist;
							String title = item2.title;
							Intent intent = new Intent("com.mivorio.dev763603.app852071.audio.action.PLAY", null, this, AudioService.class);
							intent.putExtra("com.mivorio.dev763603.app852071.extra.TRACK_INDEX", position);
							intent.putExtra("com.mivorio.dev763603.app852071.extra.PLAYER_TYPE", 0);
							if (playlist1 != null) {
								intent.putExtra("com.mivorio.dev763603.app852071.extra.PLAYLIST_ID", playlist1.id);
							}
							intent.putExtra("com.mivorio.dev763603.app852071.extra.PLAYLIST_MANAGER_PREFIX", Audio422115_PlaylistManager.getPackagePrefix());
							if (title != null && !title.isEmpty()) {
								intent.putExtra("com.mivorio.dev763603.app852071.extra.TITLE", title);
							}
							// A PendingIntent that reloads this screen's saved playlist is
							// attached to the play intent along with the playlist id and manager
							// prefix.
							Intent mloadIntent = Audio422115_PlaylistManager.createLoadIntent(this, "Audio422115_playlist.json");
							intent.putExtra("com.mivorio.dev763603.app852071.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), mloadIntent, 0));
							PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);
							if (playIntent != null) {
								// A bound cache service downloads directly; otherwise
								// AudioCacheService is started with a DOWNLOAD intent that carries
								// the same autoplay intent.
								if (cacheService != null) {
									cacheService.download(item2.uri, false, true, playIntent);
								}
								else {
									intent = new Intent("com.mivorio.dev763603.app852071.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev763603.app852071.extra.FROM_URI", item2.uri);
									intent.putExtra("com.mivorio.dev763603.app852071.extra.AUTOPLAY", true);
									intent.putExtra("com.mivorio.dev763603.app852071.extra.AUTOPLAY_INTENT", playIntent);
									startService(intent);
								}
								trackEvent = true;
							}
							else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				// Queues a download without playing; the intent fallback sets AUTOPLAY to false.
				case 12:
					final Playlist playlistJ = playlist;
					if( playlistJ != null )
					{
						final AudioItem item2 = playlistJ.getItem( position );
						if( item2 != null && item2.isDownloadable() && !item2.type.isLiveStream() )
						{
							if( cacheService != null )
							{
								cacheService.queueDownload( item2.uri );
							}
							else
							{
								Intent intent = new Intent("com.mivorio.dev763603.app852071.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra( "com.mivorio.dev763603.app852071.extra.FROM_URI", item2.uri );
								intent.putExtra( "com.mivorio.dev763603.app852071.extra.AUTOPLAY", false );
								startService( intent );
							}
						}
					}
					break;
				// Cancelling needs the bound cache service; without it nothing happens.
				case 13:
					final Playlist playlistI = playlist;
					if( playlistI != null && cacheService != null )
					{
						final AudioItem item2 = playlistI.getItem( position );
						if( item2 != null )
						{
							cacheService.cancelDownload( item2.uri );
						}
					}
					break;
				// Both play groups call playTrack.
				case 14:
				case 15:
					playTrack( position );
					trackEvent = true;
					break;
				case 16:
					if( audioService != null && playlist != null )
					{
						boolean isPlayingPlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
						// Pause and stop act only on the row that is the current track of the
						// playlist the service is playing; other rows are ignored.
						boolean isCurrentTrack = isPlayingPlaylist && playlist.isCurrentIndex( position );
						if( isCurrentTrack )
						{
							audioService.retryCount = 0;
							audioService.setAutoResume( false );
							Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService
									.getClass() );
							startService( intent );
						}
					}
					break;
				case 17:
					if( audioService != null && playlist != null )
					{
						boolean isPlayingPlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
						boolean isCurrentTrack = isPlayingPlaylist && playlist.isCurrentIndex( position );
						if( isCurrentTrack )
						{
							audioService.retryCount = 0;
							audioService.setAutoResume( false );
							Intent intent = new Intent( audioService.getStopAction(), null, this, audioService
									.getClass() );
							startService( intent );
						}
					}
					break;
				// Resetting the position seeks to 0 when the row is playing now, and stores
				// progress 0 in the cache when the cache service is bound, then redraws the rows.
				case 18:
					if( audioService != null && playlist != null )
					{
						boolean isPlayingPlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
						boolean isCurrentTrack = isPlayingPlaylist && playlist.isCurrentIndex( position );
						boolean needRefresh = false;
						if( isCurrentTrack )
						{
							audioService.retryCount = 0;
							audioService.setAutoResume( false );
							audioService.seekTo( 0 );
							if( cacheService != null )
							{
								cacheService.setProgress( playlist.getItemUri( position ), 0 );
							}
							needRefresh = true;
						}
						else if( cacheService != null )
						{
							cacheService.setProgress( playlist.getItemUri( position ), 0 );
							needRefresh = true;
						}
						if( needRefresh )
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if( adapter != null )
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					final Playlist playlselect = playlist;
					if( playlselect != null )
					{
						final AudioItem item2 = playlselect.getItem( position );
						if( item2 != null )
						{
							if( cacheService != null )
							{
								cacheService.deleteCache( item2.uri );
							}
							else
							{
								Intent intent = new Intent( "com.mivorio.dev763603.app852071.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
								intent.putExtra( "com.mivorio.dev763603.app852071.extra.FROM_URI", item2.uri );
								startService( intent );
							}
						}
					}
					break;
				// Unknown groups go to super, which also skips the analytics block below.
				default:
					return super.onContextItemSelected( item );
			}
		}
		else
		{
			return super.onContextItemSelected( item );
		}
		if( trackEvent )
		{
			String eventName = getEventName();
			String value = getActivityTitleForAnalytics();
		}
		return handled;
	}

	// Audio service connection

	/**
	 * Saves the service binder and sets {@link Audio422115#serviceBound} to {@code true}.
	 * Updates the player controls, starts blinking the current time if the track is paused,
	 * synchronizes the playlist with the service and plays a pending track.
	 * Updates the shuffle mode and repeat mode buttons.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected( ComponentName name, IBinder service )
		{
			// The binder is a ServiceBinder holding a reference to the service; the reference can
			// be empty, so later uses check audioService again.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			updatePlayerUi();
			// A service paused on this playlist starts the blinking time at once.
			if( audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused )
			{
				if( blinker != null )
				{
					blinker.start();
				}
			}

			if( playlist != null && audioService != null )
			{
				Playlist audioPlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, takes this screen's playlist.
				if( audioPlaylist == null || audioPlaylist.size() == 0 )
				{
					audioService.setPlaylist( playlist );
					audioService.retryCount = 0;
					audioService.setAutoResume( false );
				}
				else
				{
					// When the service already holds the same playlist, the activity adopts the
					// service's instance, so both share one current index and state.
					boolean isSamePlaylist = playlist.isSamePlaylist( audioPlaylist );
					if( isSamePlaylist )
					{
						playlist = audioPlaylist;
						audioService.retryCount = 0;
						audioService.setAutoResume( false );
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if( adapter != null )
						{
							adapter.setPlaylist( audioPlaylist );
						}
					}
				}
				// A pending auto-play track, or track 0 when autoPlayPending is set, is played now
				// that the service is available.
				if( autoPlayTrack >= 0 )
				{
					playTrack( autoPlayTrack );
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if( autoPlayPending )
				{
					playTrack( 0 );
					autoPlayPending = false;
				}
			}
			updateShuffleIcon( getShuffleMode() );
			updateRepeatIcon( getRepeatMode() );
		}

		@Override
		public void onServiceDisconnected( ComponentName name )
		{
			// Only the bound flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	// Audio cache service connection

	/**
	 * Sets the service binder, sets {@link Audio422115#cacheBound} to true, and merges the
	 * local cache with the {@link AudioCacheService} cache.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected( ComponentName className, IBinder binder )
		{
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			// The shared cache file is selected before this screen's own cache file is merged into
			// it.
			cacheService.setCurrentFile( "audio_cache.dat" );
			cacheService.mergeCache( "Audio422115_cache.dat" );
		}

		@Override
		public void onServiceDisconnected( ComponentName className )
		{
			cacheBound = false;
			playlistLoader = null;
		}
	};

	// Blinks the elapsed time while playback is paused
	private BlinkTimer blinker = new BlinkTimer( new Runnable() {
		@Override
		public void run() {
			// Each tick swaps the elapsed time between visible and invisible, so a paused track's
			// time blinks.
			if( currentTimeView != null )
			{
				if( blinkVisible )
				{
					currentTimeView.setVisibility( View.VISIBLE );
				}
				else
				{
					currentTimeView.setVisibility( View.INVISIBLE );
				}
				blinkVisible = !blinkVisible;
			}
		}
	} );

	/**
	 * Updates the seek bar and the elapsed time once a second while playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// The loop ends when the service is gone or the seek bar was nulled in onStop.
			if( audioService != null )
			{
				if( seekBar != null )
				{
					int currentPosition = audioService.getCurrentPosition();
					String timeString = "0:00";
					if( currentPosition != -1 )
					{
						seekBar.setProgress( currentPosition );
						timeString = TimeFormatter.format( currentPosition );
					}
					else
					{
						seekBar.setProgress( currentPosition );
					}
					setCurrentTime( timeString );
					// Reposts itself every 1000 ms only while playing; updatePlayerUi starts it
					// again when playback resumes.
					if( audioService.isPlaying() )
					{
						seekBar.postDelayed( progressUpdater, 1000 );
					}
				}
			}
		}
	};

	// Updates the player controls based on events from the audio service

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String intentAction = intent.getAction();
			// Events are ignored unless the service is playing this screen's playlist, so another
			// screen's playback leaves these controls idle.
			if( !isPlayingPlaylist() )
			{
				return;
			}
			if( "com.mivorio.dev763603.app852071.broadcast.STATE_CHANGED".equals( intentAction ) )
			{
				String stateName = intent.getStringExtra( "com.mivorio.dev763603.app852071.extra.STATE" );
				int playerTypeCode = intent.getIntExtra( "com.mivorio.dev763603.app852071.extra.PLAYER_TYPE", 0 );
				// valueOf throws IllegalArgumentException if the state extra is not a PlayerState
				// name.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf( stateName );
				switch( state )
				{
					// Preparing shows the new title, shows the pause button early and resets the
					// time to 0:00.
					case Preparing:
						if( audioService != null )
						{
							setTrackTitle( audioService.getNowPlayingText() );
						}
						updatePlayPauseButtons( true );
						stopBlink();
						if( seekBar != null )
						{
							seekBar.setProgress( 0 );
						}
						setCurrentTime( "0:00" );
						break;
					case Stopped:
						if( seekBar == null )
						{
							seekBar = (SeekBar) findViewById( R.id.seekbar );
						}
						if( seekBar != null )
						{
							seekBar.setProgress( 0 );
						}
						setCurrentTime( "0:00" );
						updatePlayPauseButtons( false );
						stopBlink();
						// A stopped player clears a real title but leaves the no_track placeholder
						// in place.
						if( statusText == null ||
								statusText.equals( getString( R.string.no_track ) ) )
						{
						}
						else
						{
							setTrackTitle( "" );
						}
						break;
					// Playing refreshes all controls, which also restarts the progress loop.
					case Playing:
						updatePlayerUi();
						updatePlayPauseButtons( true );
						stopBlink();
						break;
					// Paused shows the play button and starts the blinking time.
					case Paused:
						updatePlayPauseButtons( false );
						if( blinker != null )
						{
							blinker.start();
						}
						break;
				}
				// Redraws the rows after every state change, so each row reflects the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if( "com.mivorio.dev763603.app852071.broadcast.POSITION_CHANGED".equals( intentAction ) )
			{
				// The seek bar follows seeks reported by the service; before the bar is found,
				// these events are ignored.
				if( seekBar != null )
				{
					int seekPosition = intent.getIntExtra( "com.mivorio.dev763603.app852071.extra.SEEK_POSITION", 0 );
					seekBar.setProgress( seekPosition );
					setCurrentTime( TimeFormatter.format( seekPosition ) );
				}
			}
			else if( "com.mivorio.dev763603.app852071.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( intentAction ) )
			{
				String nowPlayingText = intent.getStringExtra( "com.mivorio.dev763603.app852071.extra.NOW_PLAYING_TEXT" );
				// Empty text becomes the no_track placeholder; while the service is stopped, new
				// text blanks a real title instead of showing it.
				if( nowPlayingText == null || nowPlayingText.length() == 0 )
				{
					nowPlayingText = getString( R.string.no_track );
				}
				else if( audioService != null &&
						audioService.getState() == AudioService.PlayerState.Stopped &&
						statusText != null &&
						!statusText.equals( getString( R.string.no_track ) ) )
				{
					nowPlayingText = "";
				}
				setTrackTitle( nowPlayingText );
			}
			else if( !"com.mivorio.dev763603.app852071.broadcast.TRACK_CHANGED".equals( intentAction ) &&
					"com.mivorio.dev763603.app852071.broadcast.ERROR".equals( intentAction ) )
			{
				// Errors replace the title with the service's message; TRACK_CHANGED needs no
				// handling here.
				String errorMessage = intent.getStringExtra( "com.mivorio.dev763603.app852071.extra.ERROR_MESSAGE" );
				if( errorMessage != null )
				{
					setTrackTitle( errorMessage );
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String intentAction = intent.getAction();
			if( !"com.mivorio.dev763603.app852071.SetRingtoneService.RINGTONE_SET".equals( intentAction ) )
			{
				"com.mivorio.dev763603.app852071.SetRingtoneService.ERROR".equals( intentAction );
			}
		}
	}

	// Processes new playlist loaded and refreshes screen. Expands the list if it did not load.

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String intentAction = intent.getAction();
			boolean isPlayingPlaylist = false;
			PlaylistStatus status = null;
			if( "com.mivorio.dev763603.app852071.Audio422115.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( intentAction ) )
			{
				// Computed from the old playlist before it is replaced; a service with no playlist
				// also counts as playing this one.
				isPlayingPlaylist = audioService != null &&
						( audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist( playlist ) );
				// The stored modes override whatever modes the loaded playlist carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The loaded playlist is read from the manager's static field, not from the
				// intent.
				Playlist playlist2 = Audio422115_PlaylistManager.getCurrentPlaylist();
				if( playlist2 != null )
				{
					playlist = playlist2;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Merged into the service before the adapter is refreshed, then saved back
					// through the manager.
					mergeLoadedPlaylist( playlist );
					refreshAdapter();
					updateShuffleIcon( getShuffleMode() );
					updateRepeatIcon( getRepeatMode() );
					savePlaylist();
					// If the service was playing this playlist, it switches to the newly loaded
					// instance.
					if( isPlayingPlaylist )
					{
						audioService.setPlaylist( playlist );
						audioService.retryCount = 0;
					}
					updatePlayerUi();
					if( audioService != null )
					{
						if( isPlayingPlaylist() &&
								audioService.getState() == AudioService.PlayerState.Paused )
						{
							if( blinker != null )
							{
								blinker.start();
							}
						}
					}
				}
			}
			else if( "com.mivorio.dev763603.app852071.Audio422115.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( intentAction ) )
			{
				// No saved playlist could be loaded, so the tracks are expanded from the resource
				// arrays.
				expandPlaylist();
			}
			else if( "com.mivorio.dev763603.app852071.Audio422115.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( intentAction ) )
			{
				// Same adoption as for a load, but without saving, because the expand request
				// asked the manager to save.
				isPlayingPlaylist = audioService != null &&
						( audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist( playlist ) );
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist2 = Audio422115_PlaylistManager.getCurrentPlaylist();
				if( playlist2 != null )
				{
					playlist = playlist2;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeLoadedPlaylist( playlist );
					refreshAdapter();
					updateShuffleIcon( getShuffleMode() );
					updateRepeatIcon( getRepeatMode() );
					if( isPlayingPlaylist )
					{
						audioService.setPlaylist( playlist );
						audioService.retryCount = 0;
					}
				}
				// Progress ends whether or not an expanded playlist was available.
				hideRefreshItem();
			}
			else if( "com.mivorio.dev763603.app852071.Audio422115.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( intentAction ) )
			{
				// Nothing to do
			}
			else if( "com.mivorio.dev763603.app852071.Audio422115.PlaylistManager.broadcast.ERROR".equals( intentAction ) )
			{
				// Only expansion errors and cancelled expansions stop the refresh progress; load
				// and save errors leave the screen as it is.
				String statusName = intent.getStringExtra( "com.mivorio.dev763603.app852071.PlaylistManager.extra.STATUS" );
				if( statusName != null )
				{
					status = PlaylistStatus.valueOf( statusName );
					switch( status )
					{
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						// A cancelled expand also ends without a playlist, and the refresh progress stops.
						case CANCELLED_EXPANDING:
						case ERROR_EXPANDING:
							hideRefreshItem();
							break;
					}
				}
			}
		}
	}

	// Synchronizes the cache state of each playlist item with the cache service and the player

	final class CacheSyncTask extends AsyncTask<Object, Integer, Object>
	{
		/**
		 * The activity whose playlist, services and views the task reads and updates.
		 */
		Audio422115 activity;

		@Override
		protected Object doInBackground( Object... params )
		{
			// Becomes true whenever a cache state changes, telling onPostExecute to redraw the
			// rows.
			boolean updateAdapter = false;
			if( activity.playlist != null && activity.cacheService != null )
			{
				boolean storageAvailable = CachePolicy.isStorageAvailable();
				boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
				// With the service bound, play states are reconciled as well as downloads; without
				// it, only downloads are checked.
				if( activity.audioService != null )
				{
					// Only the service's current item can count as the track in play, and only
					// when it plays this playlist.
					boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem tempItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					for( int index = 0; index < trackCount; index++ )
					{
						if( isCancelled() )
						{
							break;
						}
						AudioItem audioItem = activity.playlist.getItem( index );
						if( audioItem != null )
						{
							String uri = audioItem.uri;
							boolean isSameTrack = audioItem.isSameAs( tempItem );
							// Items with no cache entry skip reconciliation but can still receive
							// a play state below.
							if( activity.cacheService.hasItem( uri ) )
							{
								CacheItem cacheItem = activity.cacheService.getItem( uri );
								CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
								// An item marked downloaded is unmarked when storage is
								// unavailable or its cached file is gone.
								if( cacheItem.downloaded )
								{
									boolean shouldClear = false;
									if( storageAvailable )
									{
										boolean cacheExists = activity.isCachedFile( uri );
										if( !cacheExists )
										{
											shouldClear = true;
										}
									}
									else
									{
										shouldClear = true;
									}
									if( shouldClear )
									{
										activity.cacheService.setDownloaded( uri, false );
										updateAdapter = true;
									}
								}
								else if( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
								{
									// An item in the DOWNLOADED state without the flag is marked
									// downloaded if its file exists, and reset to NONE otherwise.
									boolean cacheExists = false;
									if( storageAvailable )
									{
										cacheExists = activity.isCachedFile( uri );
									}
									if( cacheExists )
									{
										activity.cacheService.setDownloaded( uri, true );
									}
									else
									{
										activity.cacheService.setStatus( uri, CacheItem.CacheState.NONE );
									}
									updateAdapter = true;
								}
								// Uses the state read before the changes above, so an item just
								// reset still acts on its old state in this pass.
								cacheState = cacheItem.state;
								// With auto-download on, queued downloadable tracks that are not
								// live streams are queued again.
								if( autoDownload && cacheState == CacheItem.CacheState.QUEUED )
								{
									if( audioItem.isDownloadable() && !audioItem.type.isLiveStream() )
									{
										activity.cacheService.queueDownload( audioItem.uri );
									}
								}
								else if( cacheState == CacheItem.CacheState.PLAYING ||
										cacheState == CacheItem.CacheState.STREAMING )
								{
									// A PLAYING or STREAMING state left on any track other than
									// the current one is reset to STOPPED.
									boolean isCurrentTrack = isCurrentPlaylist && isSameTrack;
									if( !isCurrentTrack )
									{
										activity.cacheService.setStatus( uri, CacheItem.CacheState.STOPPED );
										updateAdapter = true;
									}
								}
							}
							// The current track gets STREAMING or PLAYING while the service plays,
							// or PAUSED while it is paused.
							if( isCurrentPlaylist )
							{
								if( isSameTrack )
								{
									if( activity.audioService.isPlaying() )
									{
										if( activity.audioService.isStreaming() )
										{
											activity.cacheService.setStatus( uri, CacheItem.CacheState.STREAMING );
											updateAdapter = true;
										}
										else
										{
											activity.cacheService.setStatus( uri, CacheItem.CacheState.PLAYING );
											updateAdapter = true;
										}
									}
									else if( activity.audioService.isPaused() )
									{
										activity.cacheService.setStatus( uri, CacheItem.CacheState.PAUSED );
										updateAdapter = true;
									}
								}
							}
						}
					}
				}
				else
				{
					// Without the service, only the downloaded flags are reconciled, and an item
					// whose file still exists is skipped.
					int trackCount = activity.playlist.size();
					for( int index = 0; index < trackCount; index++ )
					{
						if( isCancelled() )
						{
							break;
						}
						AudioItem audioItem = activity.playlist.getItem( index );
						if( audioItem != null )
						{
							String uri = audioItem.uri;
							if( activity.cacheService.hasItem( uri ) )
							{
								CacheItem cacheItem = activity.cacheService.getItem( uri );
								if( cacheItem.downloaded )
								{
									boolean shouldClear = false;
									if( storageAvailable )
									{
										boolean cacheExists = activity.isCachedFile( uri );
										if( !cacheExists )
										{
											shouldClear = true;
										}
									}
									else
									{
										shouldClear = true;
									}
									if( !shouldClear )
									{
										continue;
									}
									activity.cacheService.setDownloaded( uri, false );
									updateAdapter = true;
								}
								else if( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
								{
									boolean cacheExists = false;
									if( storageAvailable )
									{
										cacheExists = activity.isCachedFile( uri );
									}
									if( cacheExists )
									{
										activity.cacheService.setDownloaded( uri, true );
									}
									else
									{
										activity.cacheService.setStatus( uri, CacheItem.CacheState.NONE );
									}
									updateAdapter = true;
								}
							}
						}
					}
				}
			}
			else if( activity.playlist != null )
			{
				AudioCacheService cacheService = activity.cacheService;
			}
			return new Boolean( updateAdapter );
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute( Object result )
		{
			// Runs on the main thread, so the adapter can be notified here.
			Boolean updateAdapter = (Boolean) result;
			// A cancelled task does not touch the list, even if it finished its loop.
			if( !isCancelled() )
			{
				if( updateAdapter && activity.recyclerView != null )
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if( adapter != null )
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
