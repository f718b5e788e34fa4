/*
 * Keeps per-address cache records in a HashMap guarded by the map's own monitor. The setters
 * create an entry on first use through item(), while the getters return CacheItem.empty() for an
 * unknown address and never add one. setState is the one mutator that acts outside the map: it
 * leaves the lock before deleting a file and calling deleteCallback and listener, so those
 * callbacks run without holding the map. save and load share one record format: a true flag, then
 * key, state name, pinned, progress and file name, with a false flag ending the list.
 */
package com.cyvodor.wizkidnewsongs;

import android.content.Context;
import android.webkit.URLUtil;

import com.cyvodor.wizkidnewsongs.CacheItem.CacheState;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache entries of one list file, keyed by address: state, pin flag, progress and the path of
 * the cached file in the app's cache folder. Saved to and loaded from the list file (in the app's
 * files folder) by AudioCacheSaver and AudioCacheLoader; used from the main thread and theirs.
 */
public class AudioCacheMap
{
	public interface CacheDeleteCallback
	{
		void onDeleteResult(String filename, String path, boolean result);
	}

	static final AudioCacheMap	EMPTY		= new AudioCacheMap(null);
	/**
	 * The folder of the cached files; AudioCacheService.onCreate sets it.
	 */
	static String				directory	= "";

	/**
	 * May be null; setState then still deletes files but reports nothing.
	 */
	CacheDeleteCallback			deleteCallback;
	/**
	 * Told of each state change by setState, outside the lock; may be null.
	 */
	CacheStatusListener			listener;
	private final Map<String, CacheItem> items = new HashMap<>();

	public AudioCacheMap(CacheDeleteCallback deleteCallback)
	{
		this.deleteCallback = deleteCallback;
	}

	public synchronized boolean contains(String key)
	{
		return items.containsKey(key);
	}

	/**
	 * Any address with an entry counts as available, whatever its state.
	 */
	public boolean isAvailable(String key)
	{
		return contains(key);
	}

	/**
	 * An unknown address gives an empty item.
	 */
	public synchronized CacheItem getItem(String key)
	{
		CacheItem item = items.get(key);
		return (item != null) ? item : CacheItem.empty();
	}

	public CacheState getState(String key)
	{
		return getItem(key).state;
	}

	public String getFilePath(String key)
	{
		return getItem(key).fileName;
	}

	public String getDirectory()
	{
		return directory;
	}

	/**
	 * The file for an address: the name in the address, after the address's hash so that equal
	 * names from different addresses don't meet. Example: "http://host/a/song.mp3" gives
	 * directory + "/" + its hash in hex + "_song.mp3".
	 */
	public String makeFilePath(String key)
	{
		// hashCode can be negative, and toHexString then gives the eight digits of its two's
		// complement, so the name never holds a minus sign; for example, -1 gives ffffffff.
		return new File(directory, Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null)).getPath();
	}

	public synchronized void setFlag(String key, boolean pinned)
	{
		item(key).pinned = pinned;
	}

	public synchronized void setProgress(String key, int progress)
	{
		item(key).progress = progress;
	}

	public synchronized void setPath(String key, String path)
	{
		item(key).fileName = path;
	}

	/**
	 * A new address gets an entry. Only a change of state is told to the listener. An entry reset
	 * to NONE keeps no file: a file left on disk is deleted here and the result is reported through
	 * deleteCallback.
	 */
	public void setState(String key, CacheState state)
	{
		String path;
		synchronized(this) {
			CacheItem item = item(key);
			// The early return also skips the file deletion, so setting NONE twice deletes at most
			// once.
			if(item.state == state) {
				return;
			}
			item.state = state;
			// The path is read under the lock, so the deletion below uses the name as it stood at
			// the change.
			path = item.fileName;
		}
		if(state == CacheState.NONE && path.length() > 0 && new File(path).exists()) {
			boolean result = new File(path).delete();
			if(deleteCallback != null) {
				deleteCallback.onDeleteResult(key, path, result);
			}
		}
		if(listener != null) {
			listener.onStatusChanged(key, state);
		}
	}

	/**
	 * Takes in all entries of another map; its entries replace those of the same address.
	 */
	public synchronized void copyFrom(AudioCacheMap other)
	{
		// Entries are shared, not cloned: afterwards both maps hold the same CacheItem objects, so
		// a setter on one shows in the other.
		synchronized(other) {
			items.putAll(other.items);
		}
	}

	synchronized void save(Context context, String filename) throws IOException
	{
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
		try {
			// HashMap order is unspecified, so the record order in the file varies; load does not
			// depend on it.
			for(Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				out.writeBoolean(true);
				out.writeUTF(entry.getKey());
				out.writeUTF(item.state.name());
				out.writeBoolean(item.pinned);
				out.writeInt(item.progress);
				out.writeUTF(item.fileName);
			}
			// The false flag ends load's while loop; without it, load would read past the end and
			// throw EOFException.
			out.writeBoolean(false);
		}
		finally {
			// close flushes the buffer, so an error in that final write also reaches the caller as
			// IOException.
			out.close();
		}
	}

	/**
	 * Throws FileNotFoundException when the list file does not exist.
	 */
	static AudioCacheMap load(Context context, String filename) throws IOException
	{
		AudioCacheMap map = new AudioCacheMap(null);
		DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
		try {
			// A truncated file throws EOFException, which is an IOException, and then no map is
			// returned.
			while(in.readBoolean()) {
				CacheItem item = new CacheItem();
				String key = in.readUTF();
				item.state = CacheState.valueOf(in.readUTF());
				item.pinned = in.readBoolean();
				item.progress = in.readInt();
				item.fileName = in.readUTF();
				// A repeated key keeps the last record read.
				map.items.put(key, item);
			}
		}
		finally {
			in.close();
		}
		return map;
	}

	/**
	 * Not synchronized itself; every caller already holds this map's lock.
	 */
	private CacheItem item(String key)
	{
		CacheItem item = items.get(key);
		if(item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}
}
