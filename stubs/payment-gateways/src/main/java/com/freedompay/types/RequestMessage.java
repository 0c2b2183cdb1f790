/*
 * Stand-in for the FreedomPay Freeway web service binding type RequestMessage (generated client
 * code, not available here); called members only.
 */
package com.freedompay.types;

/**
 * Stores what its setters are given but has no getters to read it back, and nothing here sends it
 * to the service, so no ReplyMessage ever comes of it.
 */
public class RequestMessage {
    protected String storeId;
    protected String terminalId;
    protected String merchantReferenceCode;
    protected BillTo billTo;
    protected ClientMetadata clientMetadata;
    protected CCAuthService ccAuthService;
    protected CCCaptureService ccCaptureService;
    protected Card card;
    protected Pos pos;
    protected PurchaseTotals purchaseTotals;
    protected TokenCreateService tokenCreateService;
    protected InvoiceHeader invoiceHeader;
    protected ArrayOfItem items;
    protected ShipTo shipTo;
    protected ShipFrom shipFrom;

    public void setStoreId(String value) {
        this.storeId = value;
    }

    public void setTerminalId(String value) {
        this.terminalId = value;
    }

    public void setMerchantReferenceCode(String value) {
        this.merchantReferenceCode = value;
    }

    public void setBillTo(BillTo value) {
        this.billTo = value;
    }

    public void setClientMetadata(ClientMetadata value) {
        this.clientMetadata = value;
    }

    public void setCcAuthService(CCAuthService value) {
        this.ccAuthService = value;
    }

    public void setCcCaptureService(CCCaptureService value) {
        this.ccCaptureService = value;
    }

    public void setCard(Card value) {
        this.card = value;
    }

    public void setPos(Pos value) {
        this.pos = value;
    }

    public void setPurchaseTotals(PurchaseTotals value) {
        this.purchaseTotals = value;
    }

    public void setTokenCreateService(TokenCreateService value) {
        this.tokenCreateService = value;
    }

    public void setInvoiceHeader(InvoiceHeader value) {
        this.invoiceHeader = value;
    }

    public void setItems(ArrayOfItem value) {
        this.items = value;
    }

    public void setShipTo(ShipTo value) {
        this.shipTo = value;
    }

    public void setShipFrom(ShipFrom value) {
        this.shipFrom = value;
    }
}
