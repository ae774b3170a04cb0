/*
 * Checked error of the smart card terminal classes, carrying only a message.
 */
package com.zennenia.tc.platform.spnxsmartcard;

public class SpnxCardException extends Exception {

    public SpnxCardException(String message) {
        super(message);
    }
}
