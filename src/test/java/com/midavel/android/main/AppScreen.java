package com.midavel.android.main;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.nfc.tech.TagTechnology;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.midavel.card.data.CardManager;
import com.midavel.stub.TransitCard;
import com.obmeren.app.nfc.core.db.HistoryDbHelper;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowViewGroup;

/** MainActivity as a user meets it: NFC on, the activity resumed, the stand-in card at hand. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { TransitCard.class, AppScreen.FrameworkTabHost.class, AppScreen.FrameworkTabSpec.class })
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// the JDK's TLS on both ends of the statistics report: with Conscrypt first, the stand-in server's cannot start
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class AppScreen {
	static final String CARD = "10007510123456780";
	/** One consume record as the app saves it. */
	static final String SAVED_RECORD = "2012-04-01 09:00,地铁,2.00,60.00,地铁1号线,进站：西单->出站：国贸,西单,国贸#";
	ActivityController<MainActivity> controller;
	MainActivity activity;

	@Before
	public void launch() throws Exception {
		// the app keeps these in statics, which outlive an activity; a new start begins clean
		Field field = MainActivity.class.getDeclaredField("lastRefreshTime");
		field.setAccessible(true);
		field.setLong(null, 0);
		field = CardManager.class.getDeclaredField("instance");
		field.setAccessible(true);
		field.set(null, null);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_NFC, true);
		ShadowNfcAdapter.setNfcHardwareExists(true);
		start(null);
	}

	void start(Intent intent) {
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		activity = controller.get();
	}

	void tapCard() {
		controller.newIntent(TransitCard.tap(new byte[] { 1, 2, 3, 4 }, TagTechnology.ISO_DEP));
		ShadowLooper.idleMainLooper();
	}

	/** Waits for the query thread to answer and the progress dialog to go. */
	void awaitQuery() throws InterruptedException {
		for (int i = 0; i < 200 && ShadowDialog.getLatestDialog().isShowing(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	void click(int id) {
		activity.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	ListView list(int id) {
		return (ListView) activity.findViewById(id);
	}

	String currentTab() {
		return ((TabHost) activity.findViewById(R.id.tabhost)).getCurrentTabTag();
	}

	/** Clicks the card's row in My cards (Tab 3); returns its position. */
	int selectCard(String cardNo) {
		click(R.id.query3);
		ListView cards = list(R.id.gridview3);
		int i = 0;
		while (!((Map) activity.headRecords.get(i)).get("HEAD_SERL").equals(cardNo)) {
			i++;
		}
		cards.performItemClick(cards.getAdapter().getView(i, null, cards), i, i);
		return i;
	}

	void writeCard(String cardNo, String content) throws Exception {
		try (FileOutputStream out = activity.openFileOutput(cardNo + ".txt", 0)) {
			out.write(content.getBytes(StandardCharsets.UTF_8));
		}
	}

	/** The newest history row as "type|code". */
	String lastScan() {
		SQLiteDatabase db = new HistoryDbHelper(activity).getReadableDatabase();
		try (Cursor c = db.rawQuery("SELECT scanType, scanCode FROM history ORDER BY id DESC LIMIT 1", null)) {
			return c.moveToFirst() ? c.getString(0) + "|" + c.getString(1) : null;
		} finally {
			db.close();
		}
	}

	/** Robolectric's own TabHost shadow shows every page at once; these let Android's TabHost run. */
	@Implements(TabHost.class)
	public static class FrameworkTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class FrameworkTabSpec {
	}
}
