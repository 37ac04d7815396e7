/*
 * Holds one card transaction as eight strings in the order save writes and parse reads them: time,
 * consumeType, cost, balance, busName, onOffStation, onStation and offStation. The fields are
 * package-visible so CardManager reads them directly, and save calls trim on each of them.
 */
package com.midavel.card.data;

public final class ConsumeRecord {
	String time;
	String consumeType;
	String cost;
	String balance;
	String busName;
	String onOffStation;
	String onStation;
	String offStation;
	
	public ConsumeRecord(String time, String consumeType, String cost,
	String balance, String busName, String onOffStation,
	String onStation, String offStation) {
		this.time = time;
		this.consumeType = consumeType;
		this.cost = cost;
		this.balance = balance;
		this.busName = busName;
		this.onOffStation = onOffStation;
		this.onStation = onStation;
		this.offStation = offStation;		
	}
	
	public final String getBalance() {
		return balance;
	}

	@Override
	public final String toString() {
		return "ConsumeRecord [time=" + time + ", consumeType=" + consumeType
				+ ", cost=" + cost + ", balance=" + balance + ", busName="
				+ busName + ", onOffStation=" + onOffStation + ", onStation="
				+ onStation + ", offStation=" + offStation + "]";
	}
}
