/*
 * Reports the status of route document generation as four int values: invoice generation, put-up
 * documents, the field named pda, and soil tickets printed. It sits on top of GatewayResponseDTO.
 */
package obvatia.rest.gateway.dtos;

public class RouteDocumentGeneratorGetStatusResponseDTO extends GatewayResponseDTO {

    /**
     * Primitive int, so every status reads 0 until it is set. The accessors pass values through
     * without checking their range.
     */
    private int invoiceGenerationStatus;
    private int putUpDocStatus;
    private int pdaStatus;
    /**
     * Although the name reads like a flag or a count, it is a plain int like the other three
     * statuses.
     */
    private int soilTicketsPrinted;

    public int getInvoiceGenerationStatus() {

        return invoiceGenerationStatus;
    } //method closure

    public void setInvoiceGenerationStatus(final int invoiceGenerationStatus) {

        this.invoiceGenerationStatus = invoiceGenerationStatus;
    } //method closure

    public int getPutUpDocStatus() {

        return putUpDocStatus;
    } //method closure

    public void setPutUpDocStatus(final int putUpDocStatus) {

        this.putUpDocStatus = putUpDocStatus;
    } //method closure

    public int getPdaStatus() {

        return pdaStatus;
    } //method closure

    public void setPdaStatus(final int pdaStatus) {

        this.pdaStatus = pdaStatus;
    } //method closure

    public int getSoilTicketsPrinted() {

        return soilTicketsPrinted;
    } //method closure

    public void setSoilTicketsPrinted(final int soilTicketsPrinted) {

        this.soilTicketsPrinted = soilTicketsPrinted;
    } //method closure


}//class closure
