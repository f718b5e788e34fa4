/*
 * Checks that the main screen lists five entries and that tapping one starts the screen it names.
 * The list is found as the first child of the content view. The row at position 3 is expected to
 * show that screen's title string and, when clicked, to start the activity class with the matching
 * name.
 */
package com.cyvodor.wizkidnewsongs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void tappingARowStartsThatScreen() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(5, list.getCount());
		assertEquals(activity.getString(R.string.Audio410745_activity_title), list.getItemAtPosition(3));

		// No row view is passed; position 3 and id 3 pick the fourth entry.
		list.performItemClick(null, 3, 3);

		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.cyvodor.wizkidnewsongs.Audio410745", started.getComponent().getClassName());
	}
}
