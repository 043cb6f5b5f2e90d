/*
 * Parses XML feeds into lobs and checks which entries survive. Each feed is written to a temporary
 * file and passed to a request by its file URI. The observer adds every delivered lob to mLobs,
 * and the asserts run right after request() returns. mLobs is never cleared within a test, so its
 * counts build up across requests.
 */
package com.pelrorix.sqynt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.LayoutInflater;

import com.pelrorix.layer.lob.Lob;
import com.pelrorix.layer.lob.LobObserver;
import com.pelrorix.opengl.texture.GLTexturableViewInflater;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class FeedTest extends ProgramTest {

	private final ArrayList<Lob> mLobs = new ArrayList<Lob>();
	/**
	 * Collects every batch a request delivers, so a test reads its results from mLobs.
	 */
	private final LobObserver mObserver = new LobObserver() {
		@Override
		public void onLobs(ArrayList<Lob> lobs) {
			mLobs.addAll(lobs);
		}
	};

	/**
	 * Writes the XML to a temporary file removed when the JVM exits and returns its file: URI,
	 * which the requests read in place of a feed address.
	 */
	private static String file(String xml) throws Exception {
		File file = File.createTempFile("feed", ".xml");
		file.deleteOnExit();
		Files.writeString(file.toPath(), xml);
		return file.toURI().toString();
	}

	@Test
	public void onlyCompletePlacesAreKeptAndBrokenXmlGivesNone() throws Exception {
		String rest = "<point>59.3,18.0</point><average_rating>4</average_rating><category><title>Cafe</title></category>";
		// Only the first place has every part: the second lacks a category, the third is rated 0
		// and the fourth has latitude 95, outside the ±90 range, so one lob is expected.
		new QypeRequest(RuntimeEnvironment.getApplication()).request(mObserver, file("<places>"
				+ "<place><id>x/places/1</id><title>Full</title>" + rest + "<link rel=\"alternate\" href=\"http://a/1\"/></place>"
				+ "<place><id>x/places/2</id><title>No category</title><point>59.3,18.0</point><average_rating>4</average_rating></place>"
				+ "<place><id>x/places/3</id><title>Unrated</title>" + rest.replace(">4<", ">0<") + "</place>"
				+ "<place><id>x/places/4</id><title>Off the map</title>" + rest.replace("59.3,", "95,") + "</place>"
				+ "</places>"), null);
		assertEquals(1, mLobs.size());
		assertEquals("Full", mLobs.get(0).getTitle());
		// The id is taken from the end of x/places/1, so it is 1.
		assertEquals("1", mLobs.get(0).getId());

		// An unclosed document adds nothing: mLobs still holds just the one lob from before.
		new QypeRequest(RuntimeEnvironment.getApplication()).request(mObserver, file("<places><place><id>x/places/5</id>"), null);
		assertEquals(1, mLobs.size());
	}

	@Test
	public void aUserIsParsedAndHisButtonDialsHisNumber() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The second user's latitude of 91 is off the map, so only the first user is expected.
		new CombainUsersRequest(app).request(mObserver, file("<users>"
				+ "<user><name>anna</name><mapiconusername>Anna</mapiconusername><tel>46701234567</tel>"
				+ "<position><latitude>59.33</latitude><longitude>18.06</longitude><positiontime>12:00</positiontime></position></user>"
				+ "<user><name>nowhere</name><mapiconusername>Nowhere</mapiconusername>"
				+ "<position><latitude>91</latitude><longitude>18.06</longitude></position></user>"
				+ "</users>"), null);
		assertEquals(1, mLobs.size());
		CombainUser anna = (CombainUser) mLobs.get(0);
		// The id comes from name and the title from mapiconusername.
		assertEquals("anna", anna.getId());
		assertEquals("Anna", anna.getTitle());
		assertEquals(59.33f, anna.getLatitude(), 1e-5f);

		// The detail view is inflated through GLTexturableViewInflater, which must have a
		// LayoutInflater set first.
		GLTexturableViewInflater.setInflater(LayoutInflater.from(app));
		anna.createDetailView("40 m").findViewById(R.id.combain_user_button).performClick();
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, intent.getAction());
		// The stored number 46701234567 is dialled with a leading +.
		assertEquals("tel:+46701234567", intent.getDataString());
	}
}
