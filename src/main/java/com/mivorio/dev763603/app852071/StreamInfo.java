/*
 * parse is the only way to build a value other than the shared EMPTY. It strips the page's HTML,
 * splits the text into seven fields and turns the first six into ints. Any page that does not fit
 * falls back to EMPTY. The numbers are public final fields, and only the title is reached through
 * a getter.
 */
package com.mivorio.dev763603.app852071;

import android.text.Html;

/**
 * A live stream's status as its server's status page ("7.html") reports it: the page body is
 * "currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle".
 */
public class StreamInfo {
	private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

	public final int currentListeners;
	/** Nonzero while the stream is on the air. */
	public final int status;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	/** In kbit/s. */
	public final int bitrate;
	private final String songTitle;

	private StreamInfo(int currentListeners, int status, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/** The one "no info" value; callers compare with it by reference. */
	public static StreamInfo empty() {
		return EMPTY;
	}

	/** The title now playing; "" when there is none. */
	public String getSongTitle() {
		return songTitle;
	}

	/** Reads a status page; a page that is not one gives {@link #empty()}. */
	public static StreamInfo parse(String page) {
		// The song title comes last and may itself hold commas.
		String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
		// With a limit of 7, the last field keeps every later comma, so "12,1,30,100,9,128,Song,
		// one" gives the title "Song, one". Fewer than seven fields means the page is not in this
		// form, such as an error page.
		if (fields.length < 7) {
			return EMPTY;
		}
		try {
			// Each field is trimmed first, so spaces around a comma, as in "12, 1", still parse.
			return new StreamInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
					Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
					Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
		}
		catch (NumberFormatException e) {
			// A non-number among the first six fields, such as "1.5", or a number beyond the int
			// range, gives EMPTY rather than a half-filled value.
			return EMPTY;
		}
	}
}
