/*
 * Drives MainActivity through Robolectric from the NFC side. It checks the starting screen,
 * foreground dispatch over the activity's lifecycle, and what a transit tap shows, saves and
 * queries. It also covers how other tags are classed in history and how the My cards tab adds,
 * selects and deletes cards. Each test starts from the launched activity in AppScreen and reads
 * its results from views, toasts, dialogs, the history table and the card files.
 */
package com.midavel.android.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.tech.TagTechnology;
import android.os.Parcelable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.midavel.card.data.CardManager;
import com.midavel.stub.TransitCard;
import com.obmeren.app.nfc.core.db.SavedCodeDbHelper;

import java.io.File;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

public class NfcJobsTest extends AppScreen {

	@Test
	public void startShowsThreeButtonsAndTabsAndAnEmptyMenu() {
		assertEquals("读卡", text(R.id.query1));
		assertEquals("消费记录", text(R.id.query2));
		assertEquals("我的卡", text(R.id.query3));
		// A fresh menu shows that onCreateOptionsMenu accepts the menu yet adds no items.
		RoboMenu menu = new RoboMenu(activity);
		assertTrue(activity.onCreateOptionsMenu(menu));
		assertEquals(0, menu.size());
		click(R.id.query3);
		assertEquals("TAB3", currentTab());
		click(R.id.query2);
		assertEquals("TAB2", currentTab());
	}

	@Test
	@Config(qualifiers = "w240dp-h320dp-port-mdpi")
	public void smallScreenButtonsUseTextSize16() {
		assertEquals(16f, ((Button) activity.findViewById(R.id.query2)).getTextSize(), 0.01);
	}

	@Test
	public void withoutNfcTheQueryButtonToastsAndClearsTheCardText() {
		// The activity must be rebuilt after NFC hardware is turned off, because the NFC check
		// happens as it starts.
		controller.pause().stop().destroy();
		ShadowNfcAdapter.setNfcHardwareExists(false);
		start(null);
		// Leaving Tab 1 first shows that the read button itself switches back to TAB1, even
		// without NFC.
		click(R.id.query3);
		click(R.id.query1);
		assertEquals("TAB1", currentTab());
		assertEquals("您的手机不支持NFC，无法使用此功能!", ShadowToast.getTextOfLatestToast());
		assertEquals("", text(R.id.textView1));
	}

	@Test
	public void dispatchIsOnWhileResumedAndOffAfterPause() {
		// While the activity is resumed, the adapter holds it as the foreground activity, with an
		// intent for TECH_DISCOVERED.
		ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(activity));
		assertSame(activity, nfc.getEnabledActivity());
		assertEquals(NfcAdapter.ACTION_TECH_DISCOVERED, shadowOf(nfc.getIntent()).getSavedIntent().getAction());
		controller.pause();
		assertSame(activity, nfc.getDisabledActivity());
	}

	@Test
	public void transitTapShowsTheCardKeepsHistoryAndQueriesTheWebForANewCard() {
		tapCard();
		assertEquals("TAB1", currentTab());
		// The title uses the 17-digit CARD form, and 52.30 comes from TransitCard's 5230 fen.
		assertEquals("卡号:" + CARD + "   余额:52.30 元", text(R.id.textView1));
		ListView lines = list(R.id.gridview1);
		// TransitCard's two records give two lines; index 1 is the older 5000-fen load, whose type
		// 2 picks the load label.
		assertEquals(2, lines.getAdapter().getCount());
		TextView line = lines.getAdapter().getView(1, null, lines).findViewById(R.id.reclist);
		assertEquals("2012.04.30 18:00 充值 50.00元", line.getText().toString());
		// The history row keeps TagReader's HTML, which holds the 16 digits read from the card.
		assertTrue(lastScan().startsWith("transit|<b>北京市政交通一卡通</b><br/>卡号： 1000751012345678 "));
		// A dialog appears because no file is saved for this card, so the web query starts.
		assertNotNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void transitTapOfASavedCardSavesItsNewDataWithoutTheWeb() throws Exception {
		// The saved summary has count 30 and balance 60.00; the tap replaces both with the card's
		// 35 and 52.30 and leaves the date, seconds and record untouched.
		writeCard(CARD, CARD + ",01,2030.12.31,30,60.00,2012.04.01,1333238400;" + SAVED_RECORD);
		tapCard();
		assertEquals(CARD + ",01,2030.12.31,35,52.30,2012.04.01,1333238400;" + SAVED_RECORD,
				CardManager.getInstance().readFile());
		// No dialog means a saved card does not go to the web on a tap.
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void appStartedByATapReadsThatCard() {
		controller.pause().stop().destroy();
		Intent tap = TransitCard.tap(new byte[] { 1, 2, 3, 4 }, TagTechnology.ISO_DEP);
		// Started by a TAG_DISCOVERED intent rather than a new one, the activity must still read
		// the card during its own start.
		start(tap.setAction(NfcAdapter.ACTION_TAG_DISCOVERED));
		ShadowLooper.idleMainLooper();
		assertEquals("卡号:" + CARD + "   余额:52.30 元", text(R.id.textView1));
		assertTrue(lastScan().startsWith("transit|<b>北京市政交通一卡通</b>"));
	}

	@Test
	public void otherTagsAreClassedAndKept() {
		// Each NDEF text is classed by its content, and the class and text are stored as
		// type|code.
		assertEquals("text|hello", scanNdef("hello"));
		assertEquals("http|http://example.com/a", scanNdef("http://example.com/a"));
		assertEquals("namecard|MECARD:N:Li;;", scanNdef("MECARD:N:Li;;"));
		assertEquals("contact|contact:Li", scanNdef("contact:Li"));
		byte[] id = { 0x04, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3 };
		// An NFC_A-only tag has no IsoDep, so TagReader falls back to its id.
		controller.newIntent(TransitCard.tap(id, TagTechnology.NFC_A));
		ShadowLooper.idleMainLooper();
		assertEquals("text|04A1B2C3", lastScan());
		// A null number makes SELECT fail. The finally restores the static, because TransitCard's
		// fields outlive this test.
		TransitCard.number = null;
		try {
			controller.newIntent(TransitCard.tap(new byte[] { 0x0B }, TagTechnology.ISO_DEP));
			ShadowLooper.idleMainLooper();
			assertEquals("text|0B", lastScan());
		} finally {
			TransitCard.number = "1000751012345678";
		}
		// Tags that are not transit cards leave the card title empty.
		assertEquals("", text(R.id.textView1));
	}

	private String scanNdef(String text) {
		// The tag must list NDEF so that TagReader returns null and the app reads the message
		// extra instead.
		NdefMessage message = new NdefMessage(NdefRecord.createTextRecord("en", text));
		controller.newIntent(TransitCard.tap(new byte[] { 7 }, TagTechnology.NDEF)
				.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[] { message }));
		ShadowLooper.idleMainLooper();
		return lastScan();
	}

	@Test
	public void myCardsListsEverySavedCardWithTheSelectedRowInBold() throws Exception {
		writeCard(CARD, CARD + ",01,2030.12.31,35,52.30,2012.05.02,1335916800;");
		writeCard("10007510987654320", "10007510987654320,01,2029.01.31,8,18.60,从未更新,0;");
		int selected = selectCard("10007510987654320");
		assertEquals("TAB3", currentTab());
		ListView cards = list(R.id.gridview3);
		assertEquals(2, cards.getAdapter().getCount());
		for (int i = 0; i < 2; i++) {
			View row = cards.getAdapter().getView(i, null, cards);
			TextView no = row.findViewById(R.id.CardNo);
			TextView balance = row.findViewById(R.id.CardBalance);
			// Rows are matched by number, not position, and each must show its own saved balance.
			assertEquals(no.getText().equals(CARD) ? "52.30" : "18.60", balance.getText().toString());
			// Only the row that selectCard clicked is drawn in fake bold.
			assertEquals(i == selected, no.getPaint().isFakeBoldText());
		}
		assertEquals("10007510987654320", CardManager.getInstance().cardNo);
	}

	@Test
	public void addCardRefusesAWrongLengthAndADuplicate() {
		// A 13-digit number is refused with the 17-digit prompt, and nothing is added.
		assertEquals("输入位数可能不正确,请重新输入17位卡号!", addCard("1000751012345"));
		assertEquals("增加成功,请更新消费记录！", addCard(CARD));
		ListView cards = list(R.id.gridview3);
		assertEquals(1, cards.getAdapter().getCount());
		TextView refreshed = cards.getAdapter().getView(0, null, cards).findViewById(R.id.RefreshDate);
		// A card added by hand starts with the never-updated text as its refresh date.
		assertEquals("从未更新", refreshed.getText().toString());
		// Adding the same number again is refused, and the count stays at one.
		assertEquals("该卡已存在!", addCard(CARD));
		assertEquals(1, cards.getAdapter().getCount());
	}

	private String addCard(String number) {
		// The add button opens a dialog whose view is the EditText for the number; confirming it
		// leads to a toast.
		click(R.id.buttonAdd);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(number);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void deleteRemovesTheRowAndTheFileAndClearsTheCurrentCard() throws Exception {
		writeCard(CARD, CARD + ",01,2030.12.31,35,52.30,2012.05.02,1335916800;");
		selectCard(CARD);
		ListView cards = list(R.id.gridview3);
		// Row 0 is the only saved card, and its line button deletes it.
		cards.getAdapter().getView(0, null, cards).findViewById(R.id.LineButton).performClick();
		assertEquals(0, cards.getAdapter().getCount());
		assertFalse(new File(activity.getFilesDir(), CARD + ".txt").exists());
		// Deleting the selected card also clears CardManager's current card.
		assertFalse(CardManager.getInstance().hasCardNo());
	}

	@Test
	@Config(shadows = NdefPushCatcher.class)
	public void theSharedCodeIsPushedAsAnNdefTextRecordOnResume() {
		SQLiteDatabase db = new SavedCodeDbHelper(activity).getWritableDatabase();
		ContentValues row = new ContentValues();
		row.put("value", "hi");
		// isShare 1 marks the row as the code to share, and the pause and resume that follow make
		// the app push it.
		row.put("isShare", 1);
		db.insert("my_nfc", null, row);
		db.close();
		controller.pause().resume();
		NdefPushCatcher push = Shadow.extract(NfcAdapter.getDefaultAdapter(activity));
		NdefRecord record = push.pushed.getRecords()[0];
		assertArrayEquals(NdefRecord.RTD_TEXT, record.getType());
		// The first payload byte is the language code's length, 2 for en, followed by the code and
		// the UTF-8 text, as in the NDEF text record layout.
		assertArrayEquals(new byte[] { 2, 'e', 'n', 'h', 'i' }, record.getPayload());
	}

	/** Android 15's own NdefPush does nothing: this keeps what the app hands on. */
	@Implements(NfcAdapter.class)
	public static class NdefPushCatcher extends ShadowNfcAdapter {
		NdefMessage pushed;

		@Implementation
		protected void enableForegroundNdefPush(Activity activity, NdefMessage message) {
			// Keeps only the last message, so pushed stays null if the app never calls this.
			pushed = message;
		}
	}
}
