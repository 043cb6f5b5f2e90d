/*
 * Runs the places application and checks what a fix brings. A fix loads the 20 places nearest to
 * it as lobs, ordered farthest first, in an array the radar also holds. Stored places show at
 * once, places stored more than a day ago are removed from the database, and a failed request
 * leaves the stored places shown. place() builds rows the way the places layer stores them.
 */
package com.pelrorix.sqynt;

import static com.pelrorix.sqynt.ProgramHost.LATITUDE;
import static com.pelrorix.sqynt.ProgramHost.LONGITUDE;
import static com.pelrorix.sqynt.ProgramHost.get;
import static com.pelrorix.sqynt.ProgramHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.location.LocationManager;

import com.pelrorix.ar.ArLob;
import com.pelrorix.layer.sob.SobDatabase.Sobs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@Config(application = SqyntForQype.class)
public class PlacesTest extends ProgramTest {

	/**
	 * The 20 places of stubs/data/places.txt nearest the fix, nearest first.
	 */
	private static final List<String> NEAREST = Arrays.asList("Harbour Cafe", "Old Mill", "City Museum", "Corner Shop",
			"Blue Bar", "Park Hotel", "Fish Market", "Tea Room", "Book Store", "Jazz Club", "Town Hall Grill",
			"Bakery North", "Art Gallery", "Noodle House", "Wine Cellar", "Flower Shop", "Sailor Inn", "Pizza Place",
			"Ice Cream Bar", "Record Store");

	@Test
	public void aFixBringsTheNearestPlacesAsLobsFarthestFirst() throws Exception {
		start(SqyntForQypeActivity.class);
		host.fix(LocationManager.GPS_PROVIDER, LATITUDE, LONGITUDE, System.currentTimeMillis());
		// Waits until the lob array holds exactly the 20 places.
		assertTrue(until(() -> host.lobs().length == NEAREST.size()));

		List<String> farthestFirst = new ArrayList<String>(NEAREST);
		Collections.reverse(farthestFirst);
		// The lobs run farthest first, the reverse of NEAREST, and the loop checks that distances
		// never grow along the array.
		assertEquals(farthestFirst, host.titles());
		ArLob[] lobs = host.lobs();
		for (int i = 1; i < lobs.length; i++)
			assertTrue(lobs[i - 1].getDistance() >= lobs[i].getDistance());
		// The radar's dots view holds this very array, not a copy of it.
		assertSame(lobs, get(get(get(host.context, "mRadar"), "mDotsView"), "mLobs"));
	}

	@Test
	public void storedPlacesComeAtOnceExpiredOnesArePurgedAndAFailedRequestKeepsThem() throws Exception {
		ContentResolver resolver = org.robolectric.RuntimeEnvironment.getApplication().getContentResolver();
		long now = System.currentTimeMillis();
		resolver.insert(Sobs.CONTENT_URI, place("fresh", "Fresh Place", now));
		// One place was modified now and one 25 hours ago; the test expects the second to be
		// purged.
		resolver.insert(Sobs.CONTENT_URI, place("old", "Old Place", now - 25 * 3600 * 1000L));
		start(SqyntForQypeActivity.class);
		// With the server stopped, the places request fails.
		server.stop();

		host.fix(LocationManager.GPS_PROVIDER, LATITUDE, LONGITUDE, now);
		// The fresh stored place shows right after the fix, before any request has answered.
		assertEquals(Arrays.asList("Fresh Place"), host.titles());
		// The old row is gone from the database itself, not only from the lobs.
		try (Cursor cursor = resolver.query(Sobs.CONTENT_URI, null, Sobs.PROVIDER_ID + "='old'", null, null)) {
			assertEquals(0, cursor.getCount());
		}

		// The places service is down: its error is logged, the stored place stays shown.
		assertTrue(until(() -> ShadowLog.getLogsForTag("LobXmlRequest").stream().anyMatch(log -> log.type == android.util.Log.ERROR)));
		ProgramHost.idle();
		assertEquals(Arrays.asList("Fresh Place"), host.titles());
		// After the failure the stored place is still the only lob, and it is not culled.
		assertFalse(host.lobs()[0].isCulled());
	}

	/**
	 * A row as the places layer stores it: 0.001 degrees north of the fix, about 110 m, with 4.0
	 * in the custom column.
	 */
	private static ContentValues place(String id, String title, long modified) {
		ContentValues values = new ContentValues();
		values.put(Sobs.PROVIDER, QypePlaces.NAME);
		values.put(Sobs.PROVIDER_ID, id);
		values.put(Sobs.CLASS, QypePlace.class.getName());
		values.put(Sobs.TITLE, title);
		values.put(Sobs.LATITUDE, LATITUDE + 0.001);
		values.put(Sobs.LONGITUDE, LONGITUDE);
		values.put(Sobs.CUSTOM, "4.0");
		values.put(Sobs.MODIFIED_DATE, modified);
		return values;
	}
}
