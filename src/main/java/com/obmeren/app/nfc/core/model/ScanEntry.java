/*
 * Carries one scan's detected type and payload text from NfcReader to HistoryDbHelper, which
 * stores them as scanType and scanCode.
 */
package com.obmeren.app.nfc.core.model;

public final class ScanEntry {
    private String type;
    private String code;

    public final String getType() {
        return type;
    }

    public final void setType(String string) {
        type = string;
    }

    public final String getCode() {
        return code;
    }

    public final void setCode(String string) {
        code = string;
    }
}
