/*
 * Asks for the service days of a delivery point between a from date and a to date, with a language
 * code, on top of GatewayRequestDTO.
 */
package obvatia.rest.gateway.dtos;

public class ExtServiceDayRequestDTO extends GatewayRequestDTO {

    private String deliveryPointCode;
    /**
     * Both bounds are primitive longs that read 0 when unset, and nothing here checks that
     * fromDate comes before toDate.
     */
    private long fromDate;
    private String languageCode;
    private long toDate;

    public String getDeliveryPointCode() {

        return deliveryPointCode;
    } //method closure

    public void setDeliveryPointCode(final String deliveryPointCode) {

        this.deliveryPointCode = deliveryPointCode;
    } //method closure

    public long getFromDate() {

        return fromDate;
    } //method closure

    public void setFromDate(final long fromDate) {

        this.fromDate = fromDate;
    } //method closure

    public String getLanguageCode() {

        return languageCode;
    } //method closure

    public void setLanguageCode(final String languageCode) {

        this.languageCode = languageCode;
    } //method closure

    public long getToDate() {

        return toDate;
    } //method closure

    public void setToDate(final long toDate) {

        this.toDate = toDate;
    } //method closure
}//class closure
