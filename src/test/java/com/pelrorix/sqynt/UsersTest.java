/*
 * Checks the users layer of Combain against the feed server. The users of the default key appear
 * and move on later polls, and a new position changes and re-sorts their distances. A key entered
 * in the menu dialog replaces them, only 20 are kept past the cap with the nearest among them, and
 * an empty key leaves none. Each test starts with a GPS fix and waits with until, since the lobs
 * only arrive once the feeds have been fetched.
 */
package com.pelrorix.sqynt;

import static com.pelrorix.sqynt.ProgramHost.LATITUDE;
import static com.pelrorix.sqynt.ProgramHost.LONGITUDE;
import static com.pelrorix.sqynt.ProgramHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.widget.EditText;

import com.pelrorix.ar.ArLob;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class UsersTest extends ProgramTest {

	private void startWithAFix() throws Exception {
		start(CombainActivity.class);
		host.fix(LocationManager.GPS_PROVIDER, LATITUDE, LONGITUDE, System.currentTimeMillis());
	}

	@Test
	public void theDefaultKeysUsersAppearAndMoveAtTheNextPoll() throws Exception {
		startWithAFix();
		assertTrue(until(() -> host.titles().containsAll(Arrays.asList("Anna", "Bertil", "Cecilia", "Erik"))));
		ArLob anna = host.lob("anna");
		float[] before = new float[3];
		anna.getXyd(before);

		// After a resume the finder waits for a new fix: Anna keeps her place until it comes.
		host.controller.pause().resume();
		// The 500 ms sleep and the idle give a poll time to happen if one were wrongly triggered
		// without a fix.
		Thread.sleep(500);
		ProgramHost.idle();
		// The tolerance is 1 metre.
		assertEquals(before[2], anna.getDistance(), 1f);
		// The fix brings a poll; Anna has moved on her track, her lob with her.
		host.fix(LocationManager.GPS_PROVIDER, LATITUDE, LONGITUDE, System.currentTimeMillis());
		// The wait ends only once getXyd returns false and y has changed from its value before the
		// resume.
		float[] after = new float[3];
		assertTrue(until(() -> !anna.getXyd(after) && after[1] != before[1]));
		assertSame(anna, host.lob("anna"));
		assertTrue(after[1] > before[1]);
	}

	@Test
	public void aMoveOfThePositionMovesAndResortsTheUsers() throws Exception {
		startWithAFix();
		assertTrue(until(() -> host.lob("cecilia") != null));
		float distance = host.lob("cecilia").getDistance();
		// 0.01 degrees of latitude is about 1.1 km north, so Cecilia's distance must change by
		// more than the 1 m tolerance.
		host.fix(LocationManager.GPS_PROVIDER, LATITUDE + 0.01, LONGITUDE, System.currentTimeMillis());
		assertNotEquals(distance, host.lob("cecilia").getDistance(), 1f);
		ArLob[] lobs = host.lobs();
		// The lobs must be ordered by distance, the farthest first.
		for (int i = 1; i < lobs.length; i++)
			assertTrue(lobs[i - 1].getDistance() >= lobs[i].getDistance());
	}

	private void enterKey(String key) {
		// Menu item 1 opens the key dialog. The newest dialog is the one filled in and confirmed,
		// then idle runs the work it posts.
		shadowOf(host.activity).clickMenuItem(1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.service_key_edit)).setText(key);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ProgramHost.idle();
	}

	@Test
	public void aKeyFromTheDialogReplacesTheUsersAndFetchesThePlacesAgain() throws Exception {
		startWithAFix();
		assertTrue(until(() -> host.lob("anna") != null && host.titles().contains("Harbour Cafe")));
		// Key "rl1" gives a different set of users, with David but without Anna, while the places
		// stay.
		enterKey("rl1");
		assertTrue(until(() -> host.lob("david") != null && host.titles().contains("Harbour Cafe")));
		assertEquals(null, host.lob("anna"));
	}

	@Test
	public void pastTheCapTheNearestUsersAreKept() throws Exception {
		startWithAFix();
		assertTrue(until(() -> host.lob("anna") != null));
		enterKey("CROWD_KEY");
		assertTrue(until(() -> host.lob("near") != null));
		// The users array holds no more than 20 entries, and "near" sits at the last index, in
		// keeping with the farthest-first order.
		ArLob[] mobs = ProgramHost.get(host.context, "mMobs");
		assertEquals(20, mobs.length);
		assertTrue(mobs[19].hasId("near"));
		assertEquals(null, host.lob("far20"));
	}

	@Test
	public void anEmptyKeyLeavesNoUsers() throws Exception {
		startWithAFix();
		assertTrue(until(() -> host.lob("anna") != null));
		enterKey("");
		// With the users gone, 20 lobs remain. The sleep and the second check make sure that no
		// late answer brings users back.
		assertTrue(until(() -> host.lobs().length == 20));
		Thread.sleep(500);
		ProgramHost.idle();
		assertEquals(20, host.lobs().length);
		assertFalse(host.titles().contains("Anna"));
	}
}
