package com.zennenia.tc.platform.spnxsmartcard;

/**
 * Thrown when no resource manager is left to talk to: the library did not load, the service is
 * gone or failed internally.
 */
public class SpnxCardFatalException extends SpnxCardException {

    public SpnxCardFatalException(String message) {
        super(message);
    }
}
