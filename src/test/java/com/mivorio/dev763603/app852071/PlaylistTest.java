/*
 * Unit checks for Playlist and AudioItem, and for the static hand-overs through which AudioService
 * takes up a reloaded playlist. They cover how next and previous move the current index under each
 * RepeatMode and AdvanceReason, shuffling, and matching and lookups. They also cover track-type
 * selection with a Parcel round trip, and a corrupt playlist file. The playlist helper builds
 * files t0.ogg, t1.ogg and so on under the path Audio1/list, using each name as both URI and
 * title.
 */
package com.mivorio.dev763603.app852071;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.HashSet;

/** The playlist rules the screens and the service rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	private static Playlist playlist(String id, int tracks) {
		String[] files = new String[tracks];
		for (int i = 0; i < tracks; i++) {
			files[i] = "t" + i + ".ogg";
		}
		return new Playlist.PlaylistExpander(id, "Audio1/list").expand(files, files, new String[0], new String[0]).build();
	}

	@Test
	public void advancesByRepeatMode() {
		Playlist p = playlist("a", 3);
		// On a new playlist, a manual next lands on the first track.
		assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, p.getCurrentIndex());
		p.setCurrentIndex(2);
		// OFF: completing the last track returns false and leaves the index at 2.
		assertFalse(p.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(2, p.getCurrentIndex());
		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK: completion repeats index 2, while a manual next at the last track still
		// returns false.
		assertTrue(p.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(2, p.getCurrentIndex());
		assertFalse(p.next(Playlist.AdvanceReason.MANUAL));
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// ALL_TRACKS: completion at 2 wraps to 0, and previous from 0 wraps back to 2.
		assertTrue(p.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(0, p.getCurrentIndex());
		p.previous();
		assertEquals(2, p.getCurrentIndex());
		p.repeatMode = Playlist.RepeatMode.OFF;
		p.setCurrentIndex(0);
		// With OFF, previous at index 0 stays at 0.
		p.previous();
		assertEquals(0, p.getCurrentIndex());
		// A playlist without tracks has nothing to advance to.
		assertFalse(playlist("a", 0).next(Playlist.AdvanceReason.MANUAL));
	}

	@Test
	public void shuffleKeepsTracksAndCurrentTrack() {
		Playlist p = playlist("a", 20);
		Playlist copy = playlist("a", 20);
		p.setCurrentIndex(5);
		AudioItem current = p.getCurrentItem();
		assertTrue(p.isSameAs(copy));
		p.shuffle();
		// The same item object is still current after shuffling.
		assertSame(current, p.getCurrentItem());
		// isSameAs compares track order, so the shuffled list no longer equals the copy built in
		// the same order.
		assertFalse(p.isSameAs(copy));
		assertTrue(p.isSameAs(p));
		HashSet<String> uris = new HashSet<>();
		for (int i = 0; i < p.size(); i++) {
			uris.add(p.getItemUri(i));
		}
		assertEquals(20, uris.size());
	}

	@Test
	public void matchesAndLooksUp() {
		Playlist p = playlist("a", 3);
		Playlist q = playlist("a", 3);
		// isSamePlaylist compares ids only: a one-track list with id a matches, while another id
		// or null doesn't.
		assertTrue(p.isSamePlaylist(playlist("a", 1)));
		assertFalse(p.isSamePlaylist(playlist("b", 3)));
		assertFalse(p.isSamePlaylist(null));
		assertTrue(p.matches(q));
		q.setCurrentIndex(1);
		// matches also needs the same current index and track count.
		assertFalse(p.matches(q));
		assertFalse(p.matches(playlist("a", 2)));
		// q's item is found in p at index 1, so the lookup compares items by content, not by
		// object.
		assertEquals(1, p.indexOf(q.getItem(1)));
		assertEquals(2, p.indexOfUri("t2.ogg"));
		assertEquals(-1, p.indexOfUri("none"));
		assertEquals(-1, p.indexOf(AudioItem.empty()));
		assertNull(p.getItem(3));
		assertFalse(p.isValidIndex(-1));
		p.setCurrentIndex(7);
		// An out-of-range index leaves the playlist with no current track, -1.
		assertEquals(-1, p.getCurrentIndex());
		assertFalse(p.isCurrentIndex(-1));
		// folder is the first segment of the path Audio1/list.
		assertEquals("Audio1", p.folder);
		assertTrue(AudioItem.areSame(null, null));
		assertFalse(AudioItem.areSame(p.getItem(0), null));
		// Two nulls count as the same, but two empty items never do.
		assertFalse(AudioItem.empty().isSameAs(AudioItem.empty()));
	}

	@Test
	public void trackTypesAndParcel() {
		Context context = RuntimeEnvironment.getApplication();
		Playlist p = new Playlist.PlaylistExpander(context).addTracks(context, R.array.Audio421123_track_files,
				R.array.Audio421123_track_titles, R.array.Audio421123_track_descriptions, R.array.Audio421123_track_types).build();
		AudioItem asset = p.getItem(0);
		AudioItem remote = p.getItem(2);
		assertTrue(asset.isAsset() && !asset.isRemote() && !asset.isDownloadable());
		assertTrue(remote.isRemote() && remote.isDownloadable() && !remote.type.isLiveStream());
		AudioItem live = new AudioItem("http://127.0.0.1/live", "", "", AudioItem.TrackType.of("LIVE_STREAM", null));
		assertTrue(live.isRemote() && !live.isDownloadable() && live.type.isLiveStream());
		// With no type given, an https URI is REMOTE and a bare name is ASSET.
		assertEquals(AudioItem.TrackType.REMOTE, AudioItem.TrackType.of("", "https://127.0.0.1/x.mp3"));
		assertEquals(AudioItem.TrackType.ASSET, AudioItem.TrackType.of(null, "x.mp3"));
		assertTrue(Playlist.isExpandable(context, R.array.Audio421123_track_types, R.array.Audio421123_track_files));

		remote.year = "2001";
		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(remote, 0);
		// Rewinds the parcel before reading back what was written.
		parcel.setDataPosition(0);
		AudioItem back = parcel.readParcelable(AudioItem.class.getClassLoader());
		assertTrue(AudioItem.areSame(remote, back));
		// year, set after construction, survives the round trip.
		assertEquals("2001", back.year);
	}

	@Test
	public void corruptFileFailsWithoutThrowing() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		try (FileOutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
			out.write("{not json".getBytes("UTF-8"));
		}
		Playlist.PlaylistFile file = new Playlist.PlaylistFile();
		file.load(context, "bad.json");
		assertTrue(file.hasFailed());
		// A failed load gives null instead of throwing.
		assertNull(file.readPlaylist(context));
	}

	@Test
	public void serviceTakesUpOnlyAMatchingPlaylistWithTracks() {
		AudioService service = Robolectric.buildService(AudioService.class).create().get();
		Playlist playing = playlist("a", 3);
		playing.setCurrentIndex(2);
		service.setPlaylist(playing);
		Playlist reloaded = playlist("a", 3);
		reloaded.shuffle();
		// reloaded has the same id, so the service takes it up and keeps t2.ogg current, even
		// though the shuffle moved it.
		AudioService.onPlaylistLoaded(reloaded);
		assertSame(reloaded, service.getPlaylist());
		assertEquals("t2.ogg", reloaded.getCurrentItem().uri);
		// Both are ignored: a playlist with no tracks, then one with another id.
		AudioService.onPlaylistExpanded(playlist("a", 0));
		AudioService.onPlaylistLoaded(playlist("b", 3));
		assertSame(reloaded, service.getPlaylist());
		service.onDestroy();
		// After onDestroy, the hand-over no longer reaches this service.
		AudioService.onPlaylistLoaded(playlist("a", 3));
		assertSame(reloaded, service.getPlaylist());
	}
}
