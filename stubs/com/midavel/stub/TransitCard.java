/*
 * Stand-in for a Beijing transit card held to the phone: a Robolectric shadow of IsoDep that
 * answers the card's ISO 7816-4 commands (SELECT 1001, READ BINARY of the public data, GET
 * BALANCE, READ RECORD of the transaction log) from the one card set in its static fields.
 * Users name it in @Config(shadows = TransitCard.class); tap() makes the intent of a tap.
 */
package com.midavel.stub;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

@Implements(IsoDep.class)
public class TransitCard extends ShadowIsoDep {
	/** 16 digits; null makes the card refuse SELECT, as a card of another kind does. */
	public static String number = "1000751012345678";
	public static int type = 1;
	public static String startDate = "20100101";
	public static String expiryDate = "20301231";
	public static int balanceFen = 5230;
	/** Transaction log, newest first: "yyyyMMddHHmmss,type,fen,counter" (type 2 load, 6 or 9 purchase). */
	public static String[] records = {
		"20120501083000,6,200,35",
		"20120430180000,2,5000,34",
	};

	private boolean selected;

	/** The intent that a tap of a tag with this id and these technologies brings. */
	public static Intent tap(byte[] id, int... techs) {
		Bundle[] extras = new Bundle[techs.length];
		Arrays.fill(extras, new Bundle());
		Tag tag = Tag.createMockTag(id, techs, extras, 0L);
		return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
	}

	@Override
	@Implementation
	protected byte[] transceive(byte[] apdu) {
		int cla = apdu[0] & 0xFF, ins = apdu[1] & 0xFF, p1 = apdu[2] & 0xFF;
		if (ins == 0xA4) {
			selected = number != null && apdu[5] == 0x10 && apdu[6] == 0x01;
			return selected ? ok(new byte[0]) : status(0x6A82);
		}
		if (!selected) {
			return status(0x6985);
		}
		if (ins == 0xB0 && p1 == 0x95) {
			byte[] data = new byte[28];
			data[8] = (byte) type;
			bcd(number + startDate + expiryDate, data, 12);
			return ok(data);
		}
		if (cla == 0x80 && ins == 0x5C) {
			return ok(new byte[] { (byte) (balanceFen >> 24), (byte) (balanceFen >> 16), (byte) (balanceFen >> 8), (byte) balanceFen });
		}
		if (ins == 0xB2 && (apdu[3] & 0xFF) == 0xC4) {
			if (p1 < 1 || p1 > records.length) {
				return status(0x6A83);
			}
			String[] f = records[p1 - 1].split(",");
			int fen = Integer.parseInt(f[2]), counter = Integer.parseInt(f[3]);
			byte[] rec = new byte[23];
			rec[0] = (byte) (counter >> 8);
			rec[1] = (byte) counter;
			for (int i = 0; i < 4; i++) {
				rec[5 + i] = (byte) (fen >> (24 - 8 * i));
			}
			rec[9] = (byte) Integer.parseInt(f[1]);
			bcd(f[0], rec, 16);
			return ok(rec);
		}
		return status(0x6D00);
	}

	private static void bcd(String digits, byte[] into, int at) {
		for (int i = 0; i < digits.length(); i += 2) {
			into[at + i / 2] = (byte) Integer.parseInt(digits.substring(i, i + 2), 16);
		}
	}

	private static byte[] ok(byte[] data) {
		byte[] resp = Arrays.copyOf(data, data.length + 2);
		resp[data.length] = (byte) 0x90;
		return resp;
	}

	private static byte[] status(int sw) {
		return new byte[] { (byte) (sw >> 8), (byte) sw };
	}
}
