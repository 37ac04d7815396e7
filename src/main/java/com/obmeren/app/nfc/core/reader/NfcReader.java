/*
 * Drives NFC foreground dispatch for one Activity and turns each discovered tag into a classified,
 * stored result. startDispatch must run first, because it stores the Handler and builds the
 * adapter, PendingIntent, filters and tech list used by resumeDispatch, stopDispatch and
 * pushTextRecord. startDispatch also handles the launch intent when a tag opened the app. For each
 * tag, the payload or TagReader description is classified, stripped of markup, saved through
 * HistoryDbHelper and passed to an EvveZoTask. A Message with the text, type and row id is then
 * posted to the Handler.
 */
package com.obmeren.app.nfc.core.reader;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.tech.NfcF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;

import com.obmeren.app.nfc.core.model.ScanEntry;
import com.obmeren.app.nfc.core.model.SavedCode;
import com.obmeren.app.nfc.core.db.HistoryDbHelper;
import com.obmeren.app.nfc.core.db.SavedCodeDbHelper;
import com.obmeren.app.nfc.core.reader.card.parser.TagReader;
import com.evvezo.sdk.android.core.task.EvveZoTask;
import com.google.common.base.Charsets;
import com.google.common.primitives.Bytes;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class NfcReader {
  private Activity activity;
  private NfcAdapter nfcAdapter;
  private PendingIntent pendingIntent;
  private IntentFilter[] intentFilters;
  private String[][] techLists;
  private Handler handler;
  private boolean initialized;

  public NfcReader(Activity act) {
    activity = act;
    initialized = false;
  }

  /**
   * Gives "transit" when TagReader describes the tag without the unknown-tag marker. Otherwise it
   * checks the text in order: an http URL anywhere gives "http", a card prefix gives "namecard",
   * "contact:" gives "contact", and anything else gives "text".
   */
  private String detectType(String message, Parcelable tag) {
    String type = TagReader.readTag(tag, activity.getResources());
    if (type != null && !type.contains("未知的电子标签")) {
      type = "transit";
    } else {
      // Drops an NDEF Text header: status byte 2 (UTF-8, two-byte language) plus "en". For
      // example, "\002enhello" becomes "hello"; other languages keep their prefix.
      if (message.startsWith("\002en")) {
        message = message.substring(3);
      }
      Pattern p = Pattern.compile("http://([\\w-]+\\.)+[\\w-]+(/[\\w- ./?%&=]*)?");
      Matcher m = p.matcher(message);
      if (m.find() && m.groupCount() >= 0) {
        type = "http";
      } else {
        if (message.startsWith("VCARD:") ||
            message.startsWith("CARD:") ||
            message.startsWith("BEGIN:VCARD") ||
            message.startsWith("card:") ||
            message.startsWith("MECARD:")) {
          type = "namecard";
        } else if (message.startsWith("contact:")) {
          type = "contact";
        } else {
          type = "text";
        }
      }
    }
    return type;
  }

  /**
   * For every type except transit, removes the unknown-tag HTML header and doubled line breaks;
   * transit descriptions keep their markup.
   */
  private static String stripMarkup(String message, String type) {
    if (!type.equals("transit")) {
      message = message
          .replaceAll(
              "<br/><b>未知的电子标签</b><br/><img src=\"spliter\"/><br/><b>标识：</b> ", "")
          .replaceAll("<br/><br/>", "");
    }
    return message;
  }

  /**
   * Writes nothing and returns 0 when the text is blank after the prefix is dropped. The prefix is
   * removed only from the stored copy; the caller's string is unchanged.
   */
  private long saveRecord(String message, String type) {
    // strip language code if there
    if (message.startsWith("\002en")) {
      message = message.substring(3);
    }
    long rowId = 0;
    if (!message.trim().equals("")) {
      final ScanEntry entry = new ScanEntry();
      entry.setType(type);
      entry.setCode(message);
      HistoryDbHelper historyDbHelper = new HistoryDbHelper(activity);
      rowId = historyDbHelper.insertRecord(entry);
    }
    return rowId;
  }

  /**
   * For an intent without NDEF messages, such as a non-NDEF tag, returns one message holding an
   * empty TNF_UNKNOWN record. This lets callers always read messages[0].getRecords()[0] and get an
   * empty payload.
   */
  private static NdefMessage[] extractMessages(Intent intent) {
    NdefMessage[] msgs;
    Parcelable[] rawMsgs = intent
        .getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
    if (rawMsgs != null) {
      msgs = new NdefMessage[rawMsgs.length];
      for (int i = 0; i < rawMsgs.length; i++)
        msgs[i] = (NdefMessage) rawMsgs[i];
    } else {
      byte[] empty = new byte[0];
      final NdefRecord rec = new NdefRecord(NdefRecord.TNF_UNKNOWN,
          empty, empty, empty);

      msgs = new NdefMessage[] { new NdefMessage(
          new NdefRecord[] { rec }) };
    }
    return msgs;
  }

  public final void stopDispatch() {
    nfcAdapter.disableForegroundDispatch(activity);
  }

  /**
   * Meant for intents delivered by foreground dispatch; it needs the handler that startDispatch
   * sets.
   */
  public final void handleIntent(Intent intent) {
    NdefMessage[] messages = extractMessages(intent);
    // Decoded with the platform default charset, so a text record still starts with its status
    // byte and language code here.
    String message = new String(messages[0].getRecords()[0].getPayload());

    Parcelable tag = intent.getParcelableExtra("android.nfc.extra.TAG");
    // A non-null TagReader description replaces the NDEF text, so both classification and storage
    // see the description.
    if (tag != null) {
      String tagType = TagReader.readTag(tag, activity.getResources());
      if (tagType != null) {
        message = tagType;
      }
    }
    String messageType = detectType(message, tag);
    String strippedMessage = stripMarkup(message, messageType);
    long rowId = saveRecord(strippedMessage, messageType);

    new EvveZoTask(activity, messageType, strippedMessage).execute();
    Bundle bundle = new Bundle();
    Message msg = new Message();
    // what=0 marks a scan result; obj is the text, and the bundle's "nfcType" is the type.
    msg.what = 0;
    msg.obj = strippedMessage;
    bundle.putString("nfcType", messageType);
    // Row id narrowed to int: 0 means nothing was stored or the insert threw, and -1 means SQLite
    // rejected it.
    msg.arg1 = (int) rowId;
    msg.setData(bundle);
    handler.sendMessage(msg);
  }

  /**
   * Setup runs once; later calls do nothing, even when given a different Handler.
   */
  public final void startDispatch(Handler resultHandler) {
    if (!initialized) {
      handler = resultHandler;
      nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
      Intent intent = new Intent(activity, activity.getClass());
      intent.setAction(NfcAdapter.ACTION_TECH_DISCOVERED);
      intent.putExtra("ifread", true);
      // SINGLE_TOP delivers tag intents to the running activity instead of starting a new
      // instance.
      pendingIntent = PendingIntent.getActivity(activity, 0, intent.addFlags(
          Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
      IntentFilter filter = new IntentFilter(
          NfcAdapter.ACTION_NDEF_DISCOVERED);
      try {
        filter.addDataType("*/*");
      } catch (IntentFilter.MalformedMimeTypeException e) {
        throw new RuntimeException("fail", e);
      }
      intentFilters = new IntentFilter[] {
          filter,
          new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED),
          new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED) };
      // TECH_DISCOVERED dispatch only matches tags exposing NfcF.
      techLists = new String[][] { new String[] { NfcF.class.getName() }, };
      initialized = true;

      // in case user started app thru nfc scan
      Intent thisIntent = activity.getIntent();
      Parcelable tag = thisIntent.getParcelableExtra("android.nfc.extra.TAG");
      String curAction = thisIntent.getAction();
      // Only TAG or TECH discovery launch intents are processed here; an app started by
      // NDEF_DISCOVERED is not.
      if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(curAction)
          || (NfcAdapter.ACTION_TECH_DISCOVERED.equals(curAction) && handler != null)) {
        NdefMessage[] messages = extractMessages(thisIntent);
        String message = new String(messages[0].getRecords()[0]
            .getPayload());

        Message msg = new Message();
        String tagText = message;
        if (tag != null) {
          String tagType = TagReader.readTag(tag, activity.getResources());
          if (tagType != null) {
            tagText = tagType;
          }
        }
        // Unlike handleIntent, classification receives the raw payload, while the stored text is
        // the TagReader description when one exists.
        String messageType = detectType(message, tag);
        String strippedMessage = stripMarkup(tagText, messageType);
        long rowId = saveRecord(strippedMessage, messageType);

        new EvveZoTask(activity, messageType, strippedMessage).execute();
        msg.what = 0;
        msg.obj = strippedMessage;
        Bundle bundle = new Bundle();
        bundle.putString("nfcType", messageType);
        msg.arg1 = (int) rowId;
        msg.setData(bundle);
        handler.sendMessage(msg);
      }
    }
  }

  /**
   * Needs the adapter and dispatch parameters from startDispatch.
   */
  public final void resumeDispatch() {
    nfcAdapter.enableForegroundDispatch(activity, pendingIntent, intentFilters,
        techLists);
  }

  /**
   * Pushes nothing when no saved code is flagged isShare.
   */
  public final void pushTextRecord() {
    byte[] langBytes = Locale.US.getLanguage().getBytes(Charsets.US_ASCII);

    SavedCode code = new SavedCodeDbHelper(activity).getSharedCode();
    if (code != null) {
      byte[] textBytes = code.getValue().getBytes(Charsets.UTF_8);

      int langLength = langBytes.length;

      // Status byte: bit 7 clear means UTF-8, and the low bits give the language length. With "en"
      // the payload starts 0x02 'e' 'n', the same prefix detectType and saveRecord strip.
      byte[] payload = Bytes.concat(new byte[] { (byte) (0x00 | langLength) }, langBytes, textBytes);
      NdefRecord textRecord = new NdefRecord(NdefRecord.TNF_WELL_KNOWN,
          NdefRecord.RTD_TEXT, new byte[0], payload);
      final NdefMessage message = new NdefMessage(new NdefRecord[] { textRecord });
      nfcAdapter.enableForegroundNdefPush(activity, message);
    }
  }
}
