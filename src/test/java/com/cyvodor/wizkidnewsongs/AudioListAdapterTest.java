/*
 * Checks that the list adapter shows each playlist track in a row and marks only the current track
 * with its play state. It also checks that row taps and context-menu requests reach the listeners
 * with the row's position. The test class is both listeners and records the last position each one
 * received. A two-track playlist, with the second track current and paused, is bound into a real
 * RecyclerView inside the main activity, and the rows are inspected once layout has run.
 */
package com.cyvodor.wizkidnewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioListAdapterTest implements AudioListAdapter.ItemClickListener, AudioListAdapter.ItemContextMenuListener {

	/**
	 * -1 means the listener was never called; both fields are expected to hold 1 after the second
	 * row is used.
	 */
	private int clicked = -1;
	private int contextMenuRow = -1;

	@Override
	public void onItemClick(int position) {
		clicked = position;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		contextMenuRow = position;
	}

	@Test
	public void rowsShowTheTracksAndTheCurrentOnesPlayStateAndPassTapsAndContextMenus() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		Playlist playlist = new Playlist.PlaylistExpander("list", "List").addTracks(
				new String[] { "a.mp3", "b.mp3" }, new String[] { "Song A", "Song B" },
				new String[] { "", "Second song" }, new String[] { "ASSET", "ASSET" }).build();
		playlist.setCurrentIndex(1);
		playlist.playerState = AudioService.PlaybackState.Paused;

		RecyclerView recycler = new RecyclerView(activity);
		recycler.setLayoutManager(new LinearLayoutManager(activity));
		AudioListAdapter adapter = new AudioListAdapter(activity, this, this, playlist, R.layout.audio_list_row_audio410469);
		recycler.setAdapter(adapter);
		activity.setContentView(recycler);
		// Draining the main looper runs the pending layout pass; without it the recycler has no
		// child rows and getChildAt returns null.
		shadowOf(android.os.Looper.getMainLooper()).idle();

		View first = recycler.getChildAt(0);
		View second = recycler.getChildAt(1);
		assertEquals("Song A", ((TextView) first.findViewById(R.id.title)).getText().toString());
		assertEquals(View.GONE, first.findViewById(R.id.description).getVisibility());
		// The first track is not the current one, so its play-state image is expected to have no
		// drawable.
		assertNull(((ImageView) first.findViewById(R.id.play_state)).getDrawable());
		assertEquals("Second song", ((TextView) second.findViewById(R.id.description)).getText().toString());
		assertEquals(android.R.drawable.ic_media_pause,
				shadowOf(((ImageView) second.findViewById(R.id.play_state)).getDrawable()).getCreatedFromResId());

		second.performClick();
		assertEquals(1, clicked);
		second.createContextMenu(new com.android.internal.view.menu.ContextMenuBuilder(activity));
		assertEquals(1, contextMenuRow);
		assertEquals("Song B", adapter.getItem(1).title);
		// Position 2 is one past the last track, and getItem is expected to return null there
		// rather than throw.
		assertNull(adapter.getItem(2));
	}
}
