/*
 * Checks the shared screen base class through a minimal subclass. Robolectric builds the subclass,
 * and the test reads the action bar title and the swatch that the base passes to
 * onToolbarSwatchReady. It then clicks home and expects the parent array to send the user to
 * MainActivity while the screen finishes.
 */
package com.cyvodor.wizkidnewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {

	/** A screen as the playlist screens declare themselves to the base. */
	public static class Screen extends AndromoActivity {
		/**
		 * Last toolbar colour the base passed to onToolbarSwatchReady; it stays 0 until that call.
		 */
		int swatch;

		@Override
		public void onCreate(android.os.Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// The test expects this title resource to show as the action bar title "Wizkid Hits".
			setToolbarTitle(R.string.Audio410469_activity_title);
		}

		@Override
		protected void setContentView() {
			setContentView(R.layout.audio_main);
		}

		@Override
		public String[] getParentClassNamesArray() {
			// The up-navigation target is read from this array; the test expects it to lead to
			// MainActivity.
			return getResources().getStringArray(R.array.activity_000_classes);
		}

		@Override
		protected void onToolbarSwatchReady(int toolbarSwatch, int toolbarHighlight) {
			swatch = toolbarSwatch;
		}

		@Override
		protected boolean getHandleCustomWindowColor() {
			return false;
		}

		@Override
		protected String getActivityTitleForAnalytics() {
			return "Screen";
		}

		@Override
		protected String getActivityTypeForAnalytics() {
			return "Audio";
		}
	}

	@Test
	public void upLeadsToTheHomeScreenNamedByTheParentArray() {
		Screen screen = Robolectric.setupActivity(Screen.class);
		assertEquals("Wizkid Hits", screen.getSupportActionBar().getTitle());
		assertEquals(0xFF1565C0, screen.swatch);

		shadowOf(screen).clickMenuItem(android.R.id.home);

		assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}
}
