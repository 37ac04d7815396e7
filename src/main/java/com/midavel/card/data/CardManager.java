/*
 * Keeps one card's summary and transaction records in memory. They are filled from a scraped HTML
 * page, from setCardInfo or from a saved text file, and written back to a private file named after
 * the card number. The shared instance from getInstance holds the current card; setCardNo and
 * reset clear it when the number changes, and changed tells callers whether it holds new data. The
 * file holds one summary ended by ';' followed by records each ended by '#', with fields split by
 * commas; save writes this layout and parse reads it. getCardSummaries parses every saved file
 * into a fresh instance to list the cards.
 */
package com.midavel.card.data;

import android.content.Context;

import com.midavel.android.main.ProgressHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.util.EncodingUtils;

public final class CardManager {
	private static CardManager instance = null;
	private Context context;

	/**
	 * ConsumeRecord objects, filled by parse and written out by save.
	 */
	public ArrayList records;
	/**
	 * Text pieces taken from the page by parseHtml; null until parseHtml has run.
	 */
	private ArrayList lines;
	
	public String cardNo;
	private String cardType;
	private String validDate;
	private String count;
	private String balance;
	public String refreshDate;
	public String refreshSec;
	
	/**
	 * Set true by setCardInfo, by parseHtml, by setCardNo on a new number and by
	 * DeleteClickListener; setCardNo sets it false when the number repeats.
	 */
	private boolean changed = false;
	/**
	 * Length of the ".txt" suffix that is stripped from file names.
	 */
	private final static int suffixLength = 4;
	
	/**
	 * records must exist before reset runs. reset leaves every text field as "" rather than null,
	 * which parse relies on when it calls equals("").
	 */
	public CardManager(){
		records = new ArrayList();
		reset();
	}
	
	public static synchronized CardManager getInstance(){
		if(instance == null)
			instance = new CardManager();
		
		return instance;
	}
	
	private String getFileName(){
		return cardNo != null ? cardNo + ".txt": null;
	}

	public final void save(int dataType) {
		boolean hasNumber = cardNo != "";
		
		// Type 2 merges the saved file first: parse only fills fields that are still "", so values
		// already in memory win over the file.
		switch(dataType) {
		case 2:
			parse(readFile(), true, false);
			break;
		default:
			break;
		}
		
		FileOutputStream fout = null;
		byte[] bytes = null;
		
		try {
			String writeStr=null; 
			
			if(hasNumber){
				// Writes the seven summary fields comma-separated and ended by ';', then each
				// record as eight trimmed fields ended by '#', which is the layout parse splits
				// apart.
				StringBuilder sb = new StringBuilder();
				//写入第一行总消费信息
				sb.append(cardNo).append(",");
				sb.append(cardType).append(",");
				sb.append(validDate).append(",");
				sb.append(count).append(",");
				sb.append(balance).append(",");
				sb.append(refreshDate).append(",");
				sb.append(refreshSec).append(";");
				
				
				if(records.size() > 0) {
					//写入各个消费记录
					for(ConsumeRecord r:(ArrayList<ConsumeRecord>)records) {
						StringBuilder line = new StringBuilder();
						line.append(r.time.trim()).append(",");
						line.append(r.consumeType.trim()).append(",");
						line.append(r.cost.trim()).append(",");
						line.append(r.balance.trim()).append(",");
						line.append(r.busName.trim()).append(",");
						line.append(r.onOffStation.trim()).append(",");
						line.append(r.onStation.trim()).append(",");
						line.append(r.offStation.trim()).append("#");
						sb.append(line);
					}
					writeStr = sb.toString();
				}
				else {
					writeStr = sb.toString();
				}
			}
			else
				writeStr = null;
			
			bytes = writeStr.getBytes();
			// MODE_PRIVATE replaces any earlier content of the card's file.
			fout = context.openFileOutput(getFileName(), Context.MODE_PRIVATE);
			fout.write(bytes);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			try {
				if(fout != null) fout.close();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public final void setContext(Context c) {
		context = c;
	}
	
	public final void setBalance(String s) {
		this.balance = s;
	}
	
	public final void setCardInfo(String cardNo, String balance, String count, String validDate,
									String cardType, String date, String sec1970){
		setCardNo(cardNo);
		this.balance = balance;
		this.count = count;
		this.validDate = validDate;
		this.cardType = cardType;
		this.refreshDate = date;
		this.refreshSec = sec1970;
		changed = true;
	}
	
	
	public final void setChanged(boolean f) {
		this.changed = f;
	}
	
	public final boolean isChanged() {
		return changed;
	}
	
	public final boolean parse(String s, boolean cardInfoEmpty, final boolean withTime) {
		if(s==null || s=="") 
			return false;
		
		boolean result = false;
		String[] sections = s.split(";");
		if(sections.length <= 0) 
			return false;
		
		//解析第一行总结
		String[] summary = sections[0].split(",");
		// At least five summary fields are needed; refresh date and seconds are read only when
		// there are seven or more.
		if(summary.length < 5)
			return false;
		// Only blank fields are filled, so values set earlier in memory are kept.
		if (cardType.equals("")) cardType = summary[1];
		if(validDate.equals("")) {
			// A valid date longer than 20 characters keeps only the 10 characters at indices 13 to
			// 22; a shorter one is taken whole.
			if(summary[2].length() > 20) 
				validDate = summary[2].substring(13, 23);
			else
				validDate = summary[2];
		}
		if(count.equals("")) count = summary[3];
		if(balance.equals("")) balance = summary[4];
		if(summary.length > 6) {
			if(refreshDate.equals("")) refreshDate = summary[5];
			if(refreshSec.equals("")) refreshSec = summary[6];
		}
		
		if (sections.length > 1) {
			String str = sections[1];
			if(str == null || str=="")
				return result;
			
			String[] eachRecords = str.split("#");
			if(eachRecords.length <= 0)
				return result;
			
			// Old records are dropped only when a record section exists. Each record is split with
			// limit -1 so empty trailing fields survive: "a,b,c,d,e,f,g," gives eight fields, the
			// last one empty.
			this.records.clear();
			for(String record:eachRecords) {
				String[] recordEles = record.split(",", -1);
				ConsumeRecord rec = new ConsumeRecord(recordEles[0], recordEles[1], recordEles[2], recordEles[3], recordEles[4], recordEles[5], recordEles[6], recordEles[7]);
				this.records.add(rec);
			}
		}
		
		result = true;
		return result;
	}
	
	public final boolean hasRecords() {
		return records.size() > 0;	
	}
	
	public final boolean setCardNo(String newCardNo) {
		// A number must be exactly 17 characters; anything else is rejected without touching
		// state.
		if(newCardNo == null || newCardNo.length() != 17)
			return false;
		
		// Repeating the current number keeps all data and clears changed; a new number wipes
		// fields and records through reset first.
		if(cardNo.equals(newCardNo))
			this.changed = false;
		else {
			reset();
			
			cardNo = newCardNo;
			changed = true;
		}
		
		return true;
	}
	
	public final boolean hasCardNo() {
		return cardNo!="" && cardNo!=null;
	}
	
	
	
	public final boolean parseHtml(String html) {
		final String tagRegex = "<[^>]+>";
		// Removing "><" joins neighbouring tags into one, so each run of tags becomes a single '#'
		// separator after the next replace.
		String text = html.replaceAll("><", "");
		text = text.replaceAll(tagRegex, "#");
		String[] pieces = text.split("#");
		if (pieces.length < 8) 
			return false;
		// The card number drops the first 4 characters and the last one of piece 2 and appends
		// '0', so a 21-character piece yields 17 characters before trim. setCardNo may reset state
		// here, before the fields below are filled.
		if(!setCardNo((pieces[2].substring(4, pieces[2].length() - 1) + "0").trim())) 
			return false;
		
		if (pieces.length >= 8) {
			cardNo = (pieces[2].substring(4, pieces[2].length() - 1) + "0").trim();
			cardType = pieces[3].substring(4, pieces[3].length()).trim();
			// The valid date starts after the first 17 characters of piece 4, and the balance
			// drops the last character of piece 7.
			validDate = pieces[4].substring(17, pieces[4].length()).trim();
			count = pieces[5].substring(4, pieces[5].length() - 1).trim();
			balance = pieces[7].substring(0, pieces[7].length() - 1).trim();

			lines = new ArrayList();
			// Pieces from index 9 on are kept as lines.
			for (int i = 9; i < pieces.length; i++) {
				lines.add(pieces[i].trim());
			}
		}
		changed = true;
		return true;
	}
	
	/**
	 * Blanks every text field to "" and empties records; lines is left as it is.
	 */
	public final void reset() {
		cardNo = cardType = validDate = count = balance = refreshDate = refreshSec = "";
		if(records.size() > 0)
			records.clear();
	}
	
	public final void deleteFile(String fileName){
		// Uses the same name.txt layout inside the app's files directory as save, so passing a
		// card number targets that card's file.
		String saveFilePath = fileName!=null ? context.getFilesDir()+"/"+fileName+".txt": null;		
		//然后验证文件是否存在
		File file = new File(saveFilePath);
		if(file.exists()&& file.isFile()){ //删掉文件
			file.delete();
		}
	}
	
	public final List getRecordMaps(){
		List items = new ArrayList();
		
    	//list-map使用各个消费信息显示
		for(ConsumeRecord r:(ArrayList<ConsumeRecord>)records) {
			Map<String,String> map=new HashMap<String,String>();  
			
			map.put("REC_TIME", r.time);  
			map.put("REC_COST", r.cost);
			map.put("REC_BALANCE", r.balance);
			map.put("REC_BUSNAME", r.busName);			
			items.add(map);
		}
		
		return items;
	}
	
	public final String getTitle() {
		return "卡号:" + cardNo + "   余额:" + balance + " 元";
	}
	
	public final boolean fileExists() {
		//先获得保存文件的路径
		String saveFilePath = cardNo!=null ? context.getFilesDir()+"/"+cardNo+".txt": null;		
		//然后验证文件是否存在
		File file = new File(saveFilePath);
		
		return file.exists();
	}
	
	public final String readFile(){
		String str = "";
		
		FileInputStream fin=null;
		try{
			fin=context.openFileInput(getFileName());
			// available() is taken as the whole file size and read in one call; str stays "" if
			// opening or reading fails.
			int length=fin.available();
			
			byte [] buffer=new byte[length];
			fin.read(buffer);
			str = EncodingUtils.getString(buffer, "UTF-8");
			fin.close();
		}
		
		catch(Exception e){
			e.printStackTrace();
		}
		
		return str;
	}
	
	public final List getCardSummaries() {
		File dir = context.getFilesDir();
		File[] files = dir.listFiles();
		ArrayList fileNames = new ArrayList();
		
		// Every .txt file in the app's files directory is treated as one saved card.
		for(File f:files) {
			if(f.getName().endsWith(".txt")) {
				fileNames.add(f.getName());
			}
		}
		
		List items = new ArrayList();
		for(String fileName:(ArrayList<String>)fileNames) {
			Map<String,String> map=new HashMap<String,String>();  
			// The key is the file name without its suffix, so "12345.txt" gives "12345".
			map.put("HEAD_SERL", fileName.substring(0, fileName.length() - suffixLength));  
			
			//解析each file
			String content = ProgressHelper.readFile(context, fileName);
			// A fresh instance per file leaves the shared instance untouched, and its blank fields
			// let parse fill every one of them from the file.
			CardManager cm = new CardManager();
			cm.parse(content, true, false);
			
			map.put("HEAD_BALANCE", cm.balance);
			map.put("HEAD_VALID_DATE", cm.validDate);
			map.put("HEAD_COUNT", cm.count);
			map.put("HEAD_REFRESH_DATE", cm.refreshDate);
			map.put("HEAD_REFRESH_SEC1970", cm.refreshSec);
			
			items.add(map);
		}
		
		return items;
	}
	
	public final List getLineMaps(){
		List items = new ArrayList();
		
    	//list-map使用各个消费信息显示
		for(int i=0; i<lines.size(); i++) {
			Map<String,String> map=new HashMap<String,String>();  
			
			map.put("REC_NFC_LINENO", ""+i);  
			map.put("REC_NFC_LINESTR", (String)lines.get(i));
			items.add(map);
		}
		
		return items;
	}
}
