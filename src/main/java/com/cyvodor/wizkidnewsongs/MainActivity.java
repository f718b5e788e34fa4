/*
 * Builds a plain ListView in code, with no layout, whose rows are the resolved titles. SCREENS and
 * TITLES are parallel arrays, so a tap's position picks the class name to launch.
 */
package com.cyvodor.wizkidnewsongs;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The home screen: lists the five playlist screens by title and opens the one tapped. The
 * screens' Up leads back here (R.array.activity_000_classes).
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

	/**
	 * Must keep the same length and order as TITLES, since one position indexes both.
	 */
	static final String[] SCREENS = { "Audio410469", "Audio410729", "Audio410732", "Audio410745", "Audio410786" };
	private static final int[] TITLES = {
			R.string.Audio410469_activity_title, R.string.Audio410729_activity_title, R.string.Audio410732_activity_title,
			R.string.Audio410745_activity_title, R.string.Audio410786_activity_title };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String[] titles = new String[TITLES.length];
		for (int i = 0; i < TITLES.length; i++) {
			// Titles are resolved here because the adapter takes strings, not resource ids.
			titles[i] = getString(TITLES[i]);
		}
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(this);
		setContentView(list);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// By class name, so this compiles whichever screens are built.
		startActivity(new Intent().setClassName(this, getPackageName() + "." + SCREENS[position]));
	}
}
