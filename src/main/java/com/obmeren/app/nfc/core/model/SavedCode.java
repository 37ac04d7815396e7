/*
 * Holds the text of a saved code that NfcReader pushes over NFC.
 */
package com.obmeren.app.nfc.core.model;

public final class SavedCode {
    private String value;

    public final String getValue() {
        return value;
    }

    public final void setValue(String string) {
        value = string;
    }
}
