/*
 * Stand-in for the FreedomPay Freeway web service binding type Pos (generated client code, not
 * available here); called members only.
 */
package com.freedompay.types;

/**
 * Keeps each value it is given but, unlike the generated binding class, has no getters, so nothing
 * set here can be read back.
 */
public class Pos {
    protected String entryMode;
    protected String track2;
    protected String track2E;
    protected String track2Len;
    protected String trackKsn;
    protected String cardPresent;
    protected String encMode;
    protected String msrType;
    protected String paymentDate;

    public void setEntryMode(String value) {
        this.entryMode = value;
    }

    public void setTrack2(String value) {
        this.track2 = value;
    }

    public void setTrack2E(String value) {
        this.track2E = value;
    }

    public void setTrack2Len(String value) {
        this.track2Len = value;
    }

    public void setTrackKsn(String value) {
        this.trackKsn = value;
    }

    public void setCardPresent(String value) {
        this.cardPresent = value;
    }

    public void setEncMode(String value) {
        this.encMode = value;
    }

    public void setMsrType(String value) {
        this.msrType = value;
    }

    public void setPaymentDate(String value) {
        this.paymentDate = value;
    }
}
