/*
 * Holds one snapshot of a live stream's status numbers and now-playing title as fixed values.
 * Callers build it from the seven fields in constructor order, or use the shared empty instance,
 * whose numbers are all zero and whose title is empty.
 */
package com.cyvodor.wizkidnewsongs;

/**
 * A live stream's status as its server's status page (7.html) gives it. empty() is one shared
 * instance, which the screens compare by reference for "no stream data".
 */
final class ShoutcastInfo {

	/**
	 * This is built once, so comparing against empty() by reference works; a page that parsed to
	 * all zeros still gives a different object.
	 */
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

	final int currentListeners;
	/** The page's status field: non-zero while the stream's source is connected. */
	final int online;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	final int bitrate;
	private final String songTitle;

	ShoutcastInfo(int currentListeners, int online, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.online = online;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	static ShoutcastInfo empty() {
		return EMPTY;
	}

	String getSongTitle() {
		return songTitle;
	}
}
