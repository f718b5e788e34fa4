/*
 * Checks that AssetDescriptorTask reads title, artist, album and year through
 * MediaMetadataRetriever and hands a TrackInfo to its callback, or null when the source cannot be
 * read. Robolectric's shadow retriever answers from metadata or exceptions registered for a data
 * source, so the file's bytes do not matter.
 */
package com.cyvodor.wizkidnewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TagReaderTest {

	private TrackInfo result;

	/**
	 * A 64-byte temp file of zeros, opened as a descriptor from offset 0 over its full length.
	 */
	private AssetFileDescriptor asset() throws Exception {
		File file = File.createTempFile("track", ".mp3");
		file.deleteOnExit();
		Files.write(file.toPath(), new byte[64]);
		return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 64);
	}

	private void read(AssetFileDescriptor descriptor) throws Exception {
		// Preset to a non-null value, so a null afterwards proves the callback delivered null.
		result = new TrackInfo("unset", null, null, null);
		AssetDescriptorTask task = new AssetDescriptorTask(info -> result = info);
		task.execute(descriptor);
		// get waits for the background work; idling the main looper then runs the callback that
		// sets result.
		task.get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void assetTagsAreRead() throws Exception {
		AssetFileDescriptor descriptor = asset();
		// Registered under the descriptor, offset 0 and length 64 that the asset uses, so the
		// shadow matches the source the task opens.
		DataSource source = DataSource.toDataSource(descriptor.getFileDescriptor(), 0, 64);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Ojuelegba");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Wizkid");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Ayo");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2014");
		read(descriptor);
		assertEquals("Ojuelegba", result.title);
		assertEquals("Wizkid", result.artist);
		assertEquals("Ayo", result.album);
		assertEquals("2014", result.year);
	}

	@Test
	public void unreadableAssetGivesNull() throws Exception {
		AssetFileDescriptor descriptor = asset();
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(descriptor.getFileDescriptor(), 0, 64),
				new IllegalArgumentException("not audio"));
		read(descriptor);
		assertNull(result);
	}
}
