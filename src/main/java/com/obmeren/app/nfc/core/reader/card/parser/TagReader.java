/*
 * Turns a tapped NFC tag into HTML text. readTag sorts the tag by its technologies and hands
 * IsoDep tags to readCard. readCard sends the three fixed commands and up to ten record reads,
 * then builds a card summary and one line per transaction. NDEF tags yield null. A tag that has no
 * IsoDep, or whose exchange is refused or lost, becomes a line with its id in hex.
 */
package com.obmeren.app.nfc.core.reader.card.parser;

import android.content.res.Resources;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.Ndef;
import android.os.Parcelable;

import java.io.IOException;

/**
 * Describes a tag as HTML: a Beijing transit card with its summary and transaction lines, any
 * other tag by its id. NDEF tags are left to the caller (null).
 */
public final class TagReader {
  private static final byte[] SELECT_1001 = { 0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x10, 0x01 };
  private static final byte[] READ_PUBLIC = { 0x00, (byte) 0xB0, (byte) 0x95, 0x00, 0x00 };
  private static final byte[] GET_BALANCE = { (byte) 0x80, 0x5C, 0x00, 0x02, 0x04 };

  public static String readTag(Parcelable parcelable, Resources res) {
    if (!(parcelable instanceof Tag)) {
      return null;
    }
    Tag tag = (Tag) parcelable;
    // NDEF is checked first, so a tag that offers both NDEF and IsoDep is never read as a card.
    if (Ndef.get(tag) != null) {
      return null;
    }
    IsoDep isoDep = IsoDep.get(tag);
    String card = isoDep != null ? readCard(isoDep) : null;
    if (card != null) {
      return card;
    }
    // Reached for tags without IsoDep and for cards that readCard rejects; the id bytes 04 A1 B2
    // C3 print as 04A1B2C3.
    return "<br/><b>未知的电子标签</b><br/><img src=\"spliter\"/><br/><b>标识：</b> "
        + toHex(tag.getId(), 0, tag.getId().length);
  }

  // ISO 7816-4 over IsoDep; null when the card refuses a command or is lost
  private static String readCard(IsoDep isoDep) {
    try {
      isoDep.connect();
      byte[] info = isSuccess(isoDep.transceive(SELECT_1001)) ? isoDep.transceive(READ_PUBLIC) : null;
      // A failed SELECT leaves info null, which isSuccess rejects before length is read. Thirty
      // bytes cover the fields read up to offset 27 plus the two status bytes.
      if (!isSuccess(info) || info.length < 30) {
        return null;
      }
      byte[] balance = isoDep.transceive(GET_BALANCE);
      if (!isSuccess(balance)) {
        return null;
      }
      StringBuilder lines = new StringBuilder();
      int count = 0;
      // Stops at the first refused or short record, so fewer than ten lines are normal.
      // Twenty-five bytes cover offsets up to 22 plus the status.
      for (int n = 1; n <= 10; n++) {
        byte[] rec = isoDep.transceive(new byte[] { 0x00, (byte) 0xB2, (byte) n, (byte) 0xC4, 0x00 });
        if (!isSuccess(rec) || rec.length < 25) {
          break;
        }
        if (n == 1) {
          // The count comes from the first record only, read big-endian: 0x00 0x23 gives 35.
          count = toInt(rec, 0, 2);
        }
        // BCD bytes printed as hex give their digits, so 20120430180000 becomes 2012.04.30 and
        // 18:00.
        String time = toHex(rec, 16, 7);
        lines.append("<br/>").append(date(time)).append(' ')
            .append(time, 8, 10).append(':').append(time, 10, 12)
            .append(rec[9] == 0x02 ? " 充值 " : " 消费 ").append(yuan(toInt(rec, 5, 4))).append("元");
      }
      return "<b>北京市政交通一卡通</b><br/>卡号： " + toHex(info, 12, 8) + " <br/>类型： "
          + toHex(info, 8, 1) + "<br/>有效期：" + date(toHex(info, 20, 4)) + " - "
          + date(toHex(info, 24, 4)) + "<br/>次数： " + count + "次<br/><b>余额：</b>"
          + yuan(toInt(balance, 0, 4)) + "元<br/><img src=\"spliter\"/><br/><b>交易记录</b>" + lines;
    } catch (IOException e) {
      return null;
    } finally {
      try {
        // Runs on every return, including the early nulls, so the connection is closed either way.
        isoDep.close();
      } catch (IOException e) {
        // ignore
      }
    }
  }

  private static boolean isSuccess(byte[] resp) {
    return resp != null && resp.length >= 2 && resp[resp.length - 2] == (byte) 0x90
        && resp[resp.length - 1] == 0x00;
  }

  private static int toInt(byte[] b, int start, int length) {
    int value = 0;
    for (int i = start; i < start + length; i++) {
      value = (value << 8) | (b[i] & 0xFF);
    }
    return value;
  }

  private static String toHex(byte[] b, int start, int length) {
    StringBuilder sb = new StringBuilder();
    for (int i = start; i < start + length; i++) {
      // For a byte argument, %X prints the unsigned value, so (byte) 0xA1 gives A1 rather than a
      // negative number.
      sb.append(String.format("%02X", b[i]));
    }
    return sb.toString();
  }

  // yyyymmdd... as yyyy.mm.dd
  private static String date(String bcd) {
    return bcd.substring(0, 4) + "." + bcd.substring(4, 6) + "." + bcd.substring(6, 8);
  }

  private static String yuan(int fen) {
    // 5230 fen prints as 52.30.
    return String.format("%d.%02d", fen / 100, fen % 100);
  }
}
