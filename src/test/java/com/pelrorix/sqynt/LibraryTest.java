/*
 * Checks library parts directly: the sob content provider's URIs and where clauses, how
 * GLTextTexture draws and uploads, and Geo's bounding boxes and map tile numbers. NATIVE graphics
 * mode makes Robolectric draw real pixels, so the uploaded bitmap can be read back and checked.
 */
package com.pelrorix.sqynt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.view.Gravity;

import com.pelrorix.geo.Geo;
import com.pelrorix.layer.sob.SobDatabase.Sobs;
import com.pelrorix.opengl.texture.GLTextTexture;
import com.pelrorix.opengl.texture.GLTextTextureParameters;
import com.pelrorix.opengl.texture.GLTextureManager;
import com.pelrorix.stubs.GLStandIn;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryTest extends ProgramTest {

	/**
	 * A single-title row, used for both inserts and updates.
	 */
	private static ContentValues title(String title) {
		ContentValues values = new ContentValues();
		values.put(Sobs.TITLE, title);
		return values;
	}

	/**
	 * Joins the titles of every row in cursor order and closes the cursor.
	 */
	private static String titles(Cursor cursor) {
		StringBuilder titles = new StringBuilder();
		while (cursor.moveToNext())
			titles.append(cursor.getString(cursor.getColumnIndex(Sobs.TITLE)));
		cursor.close();
		return titles.toString();
	}

	@Test
	public void theSobDatabaseAnswersByUriAndByWhere() {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		// B is inserted without a modified date and A with modified date 5, so A is the older row.
		Uri b = resolver.insert(Sobs.CONTENT_URI, title("B"));
		ContentValues older = title("A");
		older.put(Sobs.MODIFIED_DATE, 5L);
		resolver.insert(Sobs.CONTENT_URI, older);

		try (Cursor cursor = resolver.query(b, null, null, null, null)) {
			assertTrue(cursor.moveToFirst());
			assertEquals(1, cursor.getCount());
			// Columns left out get defaults: latitude 1000, and a modified date equal to the
			// created date.
			assertEquals(1000f, cursor.getFloat(cursor.getColumnIndex(Sobs.LATITUDE)), 0f);
			assertEquals("", cursor.getString(cursor.getColumnIndex(Sobs.PROVIDER_ID)));
			assertEquals(cursor.getLong(cursor.getColumnIndex(Sobs.CREATED_DATE)), cursor.getLong(cursor.getColumnIndex(Sobs.MODIFIED_DATE)));
		}
		// Unsorted, B, which has the later modified date, comes before A; sorted by title the
		// order is AB.
		assertEquals("BA", titles(resolver.query(Sobs.CONTENT_URI, null, null, null, null)));
		assertEquals("AB", titles(resolver.query(Sobs.CONTENT_URI, null, null, null, Sobs.TITLE)));

		// An item URI is combined with the where clause: row b is already C, so title=B matches
		// nothing and 0 rows change.
		assertEquals(1, resolver.update(b, title("C"), null, null));
		assertEquals(0, resolver.update(b, title("D"), Sobs.TITLE + "=?", new String[] { "B" }));
		// On the collection URI the where clause alone selects A, which becomes E.
		assertEquals(1, resolver.update(Sobs.CONTENT_URI, title("E"), Sobs.TITLE + "=?", new String[] { "A" }));
		assertEquals("CE", titles(resolver.query(Sobs.CONTENT_URI, null, null, null, null)));

		// Deletes follow the same rule: b is titled C, not E, so nothing goes; b alone then goes,
		// and E goes by its where clause.
		assertEquals(0, resolver.delete(b, Sobs.TITLE + "=?", new String[] { "E" }));
		assertEquals(1, resolver.delete(b, null, null));
		assertEquals(1, resolver.delete(Sobs.CONTENT_URI, Sobs.TITLE + "=?", new String[] { "E" }));
		assertEquals("", titles(resolver.query(Sobs.CONTENT_URI, null, null, null, null)));

		// A path the provider doesn't match is rejected for query and delete, and an insert on an
		// item URI is rejected too.
		Uri unknown = Uri.parse("content://" + Sobs.CONTENT_URI.getAuthority() + "/places");
		assertThrows(IllegalArgumentException.class, () -> resolver.query(unknown, null, null, null, null));
		assertThrows(IllegalArgumentException.class, () -> resolver.insert(b, title("F")));
		assertThrows(IllegalArgumentException.class, () -> resolver.delete(unknown, null, null));
	}

	@Test
	public void aTextTextureDrawsItsTextOverItsDrawableScaledToFitAndPlacedByGravity() throws Exception {
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.getPaint().setColor(Color.RED);
		drawable.setIntrinsicWidth(200);
		drawable.setIntrinsicHeight(100);
		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setTextSize(40);
		// A 200 by 100 drawable fitted into 100 by 100 shrinks to 100 by 50, and bottom gravity
		// places it at rows 50 to 100.
		GLTextTexture texture = new GLTextTexture(new GLTextTextureParameters(100, 100, Color.WHITE, drawable,
				Gravity.BOTTOM, "WWW", 2, 95, paint));

		GLStandIn gl = new GLStandIn(new GLSurfaceView(RuntimeEnvironment.getApplication()));
		// One load is allowed, so this prepareForRender can upload the texture.
		GLTextureManager.setAllowedLoads(1);
		assertTrue(texture.prepareForRender(gl.gl()));
		assertEquals(new Rect(0, 50, 100, 100), drawable.getBounds());
		GLStandIn.Call upload = gl.calls("glTexImage2D").get(0);
		// In glTexImage2D, args[3] is the width and args[8] the pixel buffer.
		assertEquals(100, upload.args[3]);
		// The uploaded pixels, read back in the machine's own pixel order.
		Bitmap uploaded = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		uploaded.copyPixelsFromBuffer((ByteBuffer) upload.args[8]);
		// Above the drawable the background is white; the point (98, 55) lies inside the red
		// drawable.
		assertEquals(Color.WHITE, uploaded.getPixel(50, 20));
		assertEquals(Color.RED, uploaded.getPixel(98, 55));
		int text = 0;
		// Black pixels in the drawable's band show that the text was drawn over it.
		for (int y = 50; y < 100; y++) {
			for (int x = 0; x < 100; x++)
				text += uploaded.getPixel(x, y) == Color.BLACK ? 1 : 0;
		}
		assertTrue(text > 50);
	}

	@Test
	public void geoGivesBoundingBoxesAndTileNumbers() {
		float[] bbox = new float[4];
		// Around (60, 18) with 1000, the box reaches 0.0045 degrees of latitude each way, about
		// 500 m, and twice as far in longitude because cos 60° is 0.5.
		Geo.calculateBoundingBox(60f, 18f, 1000f, bbox);
		assertEquals(59.9955f, bbox[0], 1e-4f);
		assertEquals(17.991f, bbox[1], 1e-4f);
		assertEquals(60.0045f, bbox[2], 1e-4f);
		assertEquals(18.009f, bbox[3], 1e-4f);

		// Zoom 1 has 2 tiles across, and longitude 0 begins the second: (0 + 180) / 360 × 2 = 1.
		assertEquals(1, Geo.getXTileNumber(0f, 1));
		// London at zoom 10 is tile 511, 340; the tile's west and north edges bound it.
		assertEquals(511, Geo.getXTileNumber(-0.1278f, 10));
		assertEquals(340, Geo.getYTileNumber(51.5074f, 10));
		assertTrue(Geo.getLongitudeForTile(511, 10) <= -0.1278f && -0.1278f < Geo.getLongitudeForTile(512, 10));
		assertTrue(Geo.getLatitudeForTile(340, 10) >= 51.5074f && 51.5074f > Geo.getLatitudeForTile(341, 10));
	}
}
