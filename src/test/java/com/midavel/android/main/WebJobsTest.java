/*
 * Checks the consume-records side of MainActivity against the local card website and statistics
 * server, started once per class. Records come from the saved card file when present, otherwise
 * from the website, and the answer is written back to the file. The web query is refused offline,
 * within 24 hours of the last refresh, and within 30 seconds of the previous query. A failed
 * lookup ends in a toast, and each card tap is posted to the statistics server.
 */
package com.midavel.android.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.midavel.adapter.TimeUtils;
import com.midavel.card.data.CardManager;
import com.midavel.stub.CardWebsite;
import com.midavel.stub.TransitCard;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class WebJobsTest extends AppScreen {
	/**
	 * Card number, type, expiry, count and balance. In these tests they are followed by the
	 * refresh date, its epoch seconds, a semicolon, and records each ending in #.
	 */
	static final String SUMMARY = CARD + ",01,2030.12.31,35,52.30,";

	@BeforeClass
	public static void startWebsite() throws Exception {
		CardWebsite.start();
	}

	/**
	 * Joins a Tab 2 row's time and line as one string, for comparing rows.
	 */
	private String row(int i) {
		ListView records = list(R.id.gridview2);
		View row = records.getAdapter().getView(i, null, records);
		return ((TextView) row.findViewById(R.id.time)).getText() + " " + ((TextView) row.findViewById(R.id.busName)).getText();
	}

	@Test
	public void recordsButtonShowsTheSavedFileElseFetchesTheWeb() throws Exception {
		writeCard(CARD, SUMMARY + "2012.05.02,1335916800;" + SAVED_RECORD + "2012-03-31 20:00,充值,50.00,62.00,,,,#");
		selectCard(CARD);
		click(R.id.query2);
		assertEquals("TAB2", currentTab());
		// Both records come from the file, and no dialog appears, so the website was not asked.
		assertEquals(2, list(R.id.gridview2).getAdapter().getCount());
		assertEquals("2012-04-01 09:00 地铁1号线", row(0));
		assertNull(ShadowDialog.getLatestDialog());

		writeCard("10007510987654320", "10007510987654320,01,2029.01.31,8,18.60,从未更新,0;");
		selectCard("10007510987654320");
		// A never-updated card with no records makes the same button fetch from the website
		// instead.
		click(R.id.query2);
		awaitQuery();
		assertEquals(2, list(R.id.gridview2).getAdapter().getCount());
		assertEquals("2012-05-02 07:45 特8路", row(0));
	}

	@Test
	public void cardTapQueriesTheWebAndSavesRecordsBalanceAndRefreshDate() throws Exception {
		// The card reports 40.00, yet the text and file show 52.30, so after the query the balance
		// comes from the web answer. The finally restores the shared static.
		TransitCard.balanceFen = 4000;
		try {
			tapCard();
			awaitQuery();
		} finally {
			TransitCard.balanceFen = 5230;
		}
		assertEquals("TAB2", currentTab());
		assertEquals("2012-04-30 18:02 快速公交1线", row(1));
		assertEquals("卡号:" + CARD + "   余额:52.30 元", text(R.id.textView2));
		String saved = CardManager.getInstance().readFile();
		// The refresh date written back is today's date from TimeUtils.
		assertTrue(saved, saved.startsWith(SUMMARY + TimeUtils.getDateString() + ","));
		assertTrue(saved, saved.contains(";2012-05-01 08:30,地铁,2.00,52.30,地铁1号线,进站：西单->出站：国贸,西单,国贸#"));
		assertTrue(saved, saved.endsWith("#2012-04-29 20:00,充值,50.00,56.70,,,,#"));
	}

	@Test
	public void webQueryIsRefusedOfflineWithin24HoursAndWithin30Seconds() throws Exception {
		writeCard(CARD, SUMMARY + "从未更新,0;");
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the query stops at a toast, before any dialog.
		shadowOf(cm).setDefaultNetworkActive(false);
		selectCard(CARD);
		click(R.id.query2);
		assertEquals("没有连接互联网，请检查您的网络设置!", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());
		shadowOf(cm).setDefaultNetworkActive(true);

		// Seconds from one hour ago fall inside the 24-hour window, so the refresh is refused.
		writeCard(CARD, SUMMARY + "2026.12.16," + (System.currentTimeMillis() / 1000 - 3600) + ";");
		selectCard(CARD);
		click(R.id.buttonRefreshSelected);
		assertEquals("您的消费记录已经最新，请稍后再刷新！", ShadowToast.getTextOfLatestToast());

		writeCard(CARD, SUMMARY + "2012.05.02,1335916800;");
		selectCard(CARD);
		click(R.id.buttonRefreshSelected);
		awaitQuery();
		// This query follows the one just done, so the 30-second gap blocks it even for a
		// different card.
		writeCard("10007510987654320", "10007510987654320,01,2029.01.31,8,18.60,从未更新,0;");
		selectCard("10007510987654320");
		click(R.id.buttonRefreshSelected);
		assertEquals("两次刷新间隔不能小于30秒！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anUnknownCardEndsInTheErrorToast() throws Exception {
		// The website has no rows for this number, so its page has no table and the app shows its
		// error toast.
		writeCard("10007510000000000", "10007510000000000,01,2030.12.31,1,1.00,从未更新,0;");
		selectCard("10007510000000000");
		click(R.id.query2);
		awaitQuery();
		assertEquals("目标地址不可达或网络数据请求出错", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refreshSelectedQueriesTheWebEvenWithASavedFile() throws Exception {
		// With no card selected, refresh does nothing: no dialog and no toast.
		click(R.id.buttonRefreshSelected);
		assertNull(ShadowDialog.getLatestDialog());
		assertNull(ShadowToast.getTextOfLatestToast());

		writeCard(CARD, SUMMARY + "2012.05.02,1335916800;" + SAVED_RECORD);
		selectCard(CARD);
		click(R.id.buttonRefreshSelected);
		awaitQuery();
		assertEquals("TAB2", currentTab());
		// Four rows show the web answer, not the single saved record, so refresh goes to the
		// website even when a file exists.
		assertEquals(4, list(R.id.gridview2).getAdapter().getCount());
	}

	@Test
	public void aCardTapIsReportedToTheStatisticsServer() throws Exception {
		tapCard();
		Map<String, String> report = null;
		// The report is sent off the main thread, so this polls for up to ten seconds for a
		// transit report.
		for (int i = 0; i < 200 && report == null; i++) {
			Thread.sleep(50);
			report = CardWebsite.reports.stream().filter(r -> "transit".equals(r.get("barcodeType"))).findFirst().orElse(null);
		}
		assertNotNull(report);
		// The reported content is TagReader's HTML, with the 16-digit number read from the card.
		assertTrue(report.get("barcodeContent").contains("卡号： 1000751012345678 "));
		assertEquals("android", report.get("mobileOs"));
	}
}
