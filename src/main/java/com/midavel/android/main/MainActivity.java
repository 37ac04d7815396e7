/*
 * Hosts the three-tab screen for transit cards: tab 1 shows data read from the card, tab 2 its
 * consumption records and tab 3 the saved cards. Button and list listeners call back into
 * switchTab, loadHeads and refreshRecords. All card state lives in the CardManager singleton,
 * which these listeners, this activity and UpdateHandler share. Web queries run CardQueryTask on a
 * background thread with uiHandler, and NfcReader is handed uiHandler when dispatch starts.
 * onCreate must run first, because every view field and the handler are set there.
 */
package com.midavel.android.main;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.obmeren.app.nfc.core.reader.NfcReader;
import com.midavel.card.query.CardQueryTask;
import com.midavel.card.data.CardManager;
import com.midavel.adapter.AlternatingSimpleAdapter;
import com.midavel.adapter.CardListAdapter;
import com.midavel.adapter.DisplayUtils;

import java.util.List;

// 主程序
public class MainActivity extends Activity {
	
	// 刷新频率，24小时
	private static long refreshIntervalSec = 86400;
	
	// 本次运行中上次刷新的时间(不使用文件中保存的时间)
	private static long lastRefreshTime = 0;
	
	private TabHost tabHost;
	private Button query1Button;
	private Button query2Button;
	private Button query3Button;
	private Button addButton;
	private Button refreshSelectedButton;
	private DisplayMetrics displayMetrics;
	/**
	 * Set in onCreate; refreshRecords passes it to CardQueryTask and onResume passes it to
	 * NfcReader, so results come back on the UI thread.
	 */
	private Handler uiHandler = null;
	/**
	 * Stays null on devices without an NFC adapter; every use below is guarded by nfcAvailable.
	 */
	private NfcReader nfcReader = null;
	boolean nfcAvailable = false;

	private ListView cardListView = null;
	private ListView busListView = null;
	private ListView headListView = null;
	private List cardRecords = null;
	private List busRecords = null;
	/**
	 * Package-visible so RecordItemClickListener can look up the clicked row by position;
	 * loadHeads replaces it and headAdapter together, which keeps the two in step.
	 */
	List headRecords = null;
	private AlternatingSimpleAdapter cardRecordAdapter;
	private AlternatingSimpleAdapter busRecordAdapter;
	CardListAdapter headAdapter;
	
	TextView cardInfoText = null;
	private TextView busInfoText = null;
	/**
	 * -1 means no row is selected. It keeps its value across loadHeads so the highlight survives
	 * rebuilding the list while a card is current.
	 */
	int selectedIndex = -1;
	
	// 这里统一用一个ProgressHelper对象，可以管理大部分对话框
	ProgressHelper progressHelper;
	
	
	// 加载并显示所有的表头记录
	public final void loadHeads() {
		// A new adapter is built on each call. The highlight is put back only when a row was
		// picked and CardManager still holds a card number: selectedIndex 2 with no card number
		// leaves no row highlighted.
		headRecords = CardManager.getInstance().getCardSummaries();
	    headAdapter = new CardListAdapter(this, headRecords);
	    headListView.setAdapter(headAdapter);
	    if (selectedIndex >= 0 && CardManager.getInstance().hasCardNo()) {
	    	headAdapter.setSelected(selectedIndex);
	    	headAdapter.notifyDataSetChanged();
	    }
	}
	
	// 切换到指定页面
	public final void switchTab(char option) {
		Resources res = getBaseContext().getResources();
	    Drawable drawNormal = res.getDrawable(R.drawable.main_button);
		Drawable drawFocus = res.getDrawable(R.drawable.button_press);
		// One query button gets the pressed background and its tab is shown; any other character
		// changes nothing, although both drawables are still loaded.
		switch (option) {
		case '1':
			query1Button.setBackgroundDrawable(drawFocus);
			query2Button.setBackgroundDrawable(drawNormal);
			query3Button.setBackgroundDrawable(drawNormal);
			tabHost.setCurrentTabByTag("TAB1");
			break;
		case '2':
			query1Button.setBackgroundDrawable(drawNormal);
			query2Button.setBackgroundDrawable(drawFocus);
			query3Button.setBackgroundDrawable(drawNormal);
			tabHost.setCurrentTabByTag("TAB2");
			break;
		case '3':
			query1Button.setBackgroundDrawable(drawNormal);
			query2Button.setBackgroundDrawable(drawNormal);
			query3Button.setBackgroundDrawable(drawFocus);
			tabHost.setCurrentTabByTag("TAB3");
			break;
		}
	}

	// 这是刷新的核心函数
	public final void refreshRecords(UpdateMode mode) {
		// The checks run in a fixed order: no card, cached records, saved file, network, the
		// 24-hour gate, the 30-second gate, and only then the background query.
		CardManager cardManager = CardManager.getInstance();
		
		// 如果没有选中通卡，则清空前端显示
		if (!cardManager.hasCardNo()) {
			busListView.setAdapter(null);
			busInfoText.setText("");
			return;
		}
		
		// 如果卡号没变化，并且在内存中已经存在记录，无需重新计算更新
		if (!cardManager.isChanged() && cardManager.hasRecords())	return;
		
		String noNetworkMessage = "没有连接互联网，请检查你的网络设置!";
		
		// 如果存在保存的文件，则认为是更新本地文件，但如果mode为UPDATE_FROM_WEB，则仍然进行网络访问
		if (cardManager.fileExists() && mode != UpdateMode.UPDATE_FROM_WEB) {
			String text = cardManager.readFile();
			cardManager.parse(text, true, false);
			// Records parsed from the file go to tab 2, and no network access happens.
			if (cardManager.hasRecords()) {
				showBusRecords(true);
				return;
			}
			// 如果文件里也没有，则仍要从网上更新
			noNetworkMessage = "没有连接互联网，请检查您的网络设置!";
		}
		
		// 如果没有网络连接，则无法更新
		if (!ProgressHelper.isNetworkConnected(this)) {
			ProgressHelper.showToast(this, noNetworkMessage);
			return;
		}
		
		// 接下来检验上次更新的时间
		long sec = System.currentTimeMillis()/1000;
		// An empty stored time counts as 0. Example: a stored time of 1000 and a current time of
		// 50000 give 49000, which is less than 86400, so the update is refused.
		cardManager.refreshSec = cardManager.refreshSec.equals("") ? "0" : cardManager.refreshSec;
		if (sec - Long.parseLong(cardManager.refreshSec) < refreshIntervalSec) {
			ProgressHelper.showToast(this, "您的消费记录已经最新，请稍后再刷新！");
			return;
		}
		
		// 两次更新的时间间隔不能小于30秒
		if (sec - lastRefreshTime < 30) {
			ProgressHelper.showToast(this, "两次刷新间隔不能小于30秒！");
			return;
		}
		// 设置上次更新时间
		lastRefreshTime = sec;
		
		// 进度提示框
		progressHelper.showMessage("正在连接网络更新消费记录...\n(本次更新预计消耗20KB流量)");
		// The progress dialog stays up until UpdateHandler handles the query result; both of its
		// outcomes dismiss it.
		new Thread(new CardQueryTask(uiHandler, cardManager.cardNo)).start();
	}
	
	// 更新Tab1, 点击查询按钮
	public final void showCardRecords(boolean forceReload) {
		CardManager cardManager = CardManager.getInstance();
		
		// Rebuilds tab 1 from CardManager's line maps, binding each map's line-number and
		// line-text keys to the two row views. The forceReload flag is not read.
		cardRecords = cardManager.getLineMaps();
	    cardRecordAdapter = new AlternatingSimpleAdapter(this,
	    		cardRecords,
	      	    R.layout.item_tab1,
	      	    new String[] {"REC_NFC_LINENO", "REC_NFC_LINESTR"},
	      	    new int[] {R.id.No, R.id.reclist}
	    	);
	    	cardListView.setAdapter(cardRecordAdapter);
	    	cardInfoText.setText(cardManager.getTitle());
	}
	
	// 更新消费记录
	public final void showBusRecords(boolean forceReload) {
		CardManager cardManager = CardManager.getInstance();
		// Rebuilds tab 2 from CardManager's record maps, binding time, cost, balance and bus name
		// to the four row views.
		busRecords = cardManager.getRecordMaps();
		busRecordAdapter = new AlternatingSimpleAdapter(this,
		    busRecords,
		    R.layout.item_tab2,
		    new String[] {"REC_TIME", "REC_COST", "REC_BALANCE", "REC_BUSNAME"},
		    new int[] {R.id.time, R.id.cost, R.id.balance, R.id.busName}
		);
		busListView.setAdapter(busRecordAdapter);
		busInfoText.setText(cardManager.getTitle());
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		
		// 类的初始化
		CardManager.getInstance().setContext(this);
		
		// 初始化Tab控件
		tabHost = (TabHost) findViewById(R.id.tabhost);
		// setup() must be called before tabs are added when the TabHost comes from a layout
		// instead of a TabActivity.
		tabHost.setup();
		tabHost.addTab(tabHost.newTabSpec("TAB1")
				.setIndicator("TAB1", getResources().getDrawable(R.drawable.popup_header))
				.setContent(R.id.linetab1));
		tabHost.addTab(tabHost.newTabSpec("TAB2")
				.setIndicator("TAB2", getResources().getDrawable(R.drawable.popup_header))
				.setContent(R.id.linetab2));
		tabHost.addTab(tabHost.newTabSpec("TAB3")
				.setIndicator("TAB3", getResources().getDrawable(R.drawable.popup_header))
				.setContent(R.id.linetab3));
		
		// 1: 进度提示框
		progressHelper = new ProgressHelper(this);

		// 2: 文本控件初始化
		cardInfoText = (TextView) findViewById(R.id.textView1);
		cardInfoText.setText("");
		busInfoText = (TextView) findViewById(R.id.textView2);
		busInfoText.setText("");
		cardListView = (ListView) findViewById(R.id.gridview1);
		busListView = (ListView) findViewById(R.id.gridview2);
		headListView = (ListView) findViewById(R.id.gridview3);
		headListView.setOnItemClickListener(new RecordItemClickListener(this));
		
		// 3: 主界面按钮初始化
		query1Button = (Button) findViewById(R.id.query1);
		query1Button.setOnClickListener(new NfcQueryClickListener(this));
		
		query2Button = (Button) findViewById(R.id.query2);
		query2Button.setOnClickListener(new UpdateAutoClickListener(this));
		
		query3Button = (Button) findViewById(R.id.query3);
		query3Button.setOnClickListener(new RefreshClickListener(this));
		
		// At screen level 0 the three query buttons get text size 16; other levels keep the size
		// from the layout.
		int level = DisplayUtils.getScreenLevel(displayMetrics, this);
		if (level == 0) {
			query1Button.setTextSize(16);
			query2Button.setTextSize(16);
			query3Button.setTextSize(16);
		}
		
		//4: 增加和刷新按钮初始化
		addButton = (Button)findViewById(R.id.buttonAdd);
		addButton.setOnClickListener(new AddCardClickListener(this));
		refreshSelectedButton = (Button)findViewById(R.id.buttonRefreshSelected);
		refreshSelectedButton.setOnClickListener(new RefreshSelectedClickListener(this));
		
		// nfc初始化
		nfcAvailable = NfcAdapter.getDefaultAdapter(this) != null;
		if (nfcAvailable) {
	    	nfcReader = new NfcReader(this);
		}
		
		// 消息机制初始化
		uiHandler = new UpdateHandler(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public void onNewIntent(Intent intent) {
		// 仅当intent中的ifread不为false时才读卡
		if (nfcAvailable) {
			// An intent without the extra counts as a read, so only an explicit false skips it.
			boolean ifRead = intent.getBooleanExtra("ifread", true);
	        if (ifRead) nfcReader.handleIntent(intent);
		}
    }
    
	@Override
	protected void onPause()
	{
		super.onPause();
		// Dispatch stops whenever the activity leaves the foreground and starts again in onResume
		// with uiHandler.
		if (nfcAvailable) nfcReader.stopDispatch();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		if (nfcAvailable) {
			nfcReader.startDispatch(uiHandler);
			nfcReader.resumeDispatch();
			nfcReader.pushTextRecord();
		}
	}
}
