/*
 * Carries a customer's ordering settings as four boolean flags, three int values and two string
 * codes. Each is read and written through a plain getter and setter, with no validation and no
 * link between fields.
 */
package obvatia.rest.gateway.dtos.customer;

public class CustomerOrderingInfo {

    private String communicationMethodCode;
    /**
     * The int settings customerRelated, returnLinen and standardQuantityDefinition accept any int
     * and all start at 0; their allowed values are not defined in this class.
     */
    private int customerRelated;
    /**
     * Boolean flags default to false and use is-prefixed getters, so isImportOccupancyHHT and
     * setImportOccupancyHHT together form the property importOccupancyHHT under JavaBeans naming.
     */
    private boolean importOccupancyHHT;
    private boolean inscanBasedForecast;
    /**
     * Codes are stored as given, null included, and nothing here checks them against known codes.
     */
    private String orderingStockroomCode;
    private int returnLinen;
    private boolean soilCount;
    private int standardQuantityDefinition;

    public String getCommunicationMethodCode() {

        return communicationMethodCode;
    } //method closure

    public void setCommunicationMethodCode(final String communicationMethodCode) {

        this.communicationMethodCode = communicationMethodCode;
    } //method closure

    public int getCustomerRelated() {

        return customerRelated;
    } //method closure

    public void setCustomerRelated(final int customerRelated) {

        this.customerRelated = customerRelated;
    } //method closure

    public boolean isImportOccupancyHHT() {

        return importOccupancyHHT;
    } //method closure

    public void setImportOccupancyHHT(final boolean importOccupancyHHT) {

        this.importOccupancyHHT = importOccupancyHHT;
    } //method closure

    public boolean isInscanBasedForecast() {

        return inscanBasedForecast;
    } //method closure

    public void setInscanBasedForecast(final boolean inscanBasedForecast) {

        this.inscanBasedForecast = inscanBasedForecast;
    } //method closure

    public String getOrderingStockroomCode() {

        return orderingStockroomCode;
    } //method closure

    public void setOrderingStockroomCode(final String orderingStockroomCode) {

        this.orderingStockroomCode = orderingStockroomCode;
    } //method closure

    public int getReturnLinen() {

        return returnLinen;
    } //method closure

    public void setReturnLinen(final int returnLinen) {

        this.returnLinen = returnLinen;
    } //method closure

    public boolean isSoilCount() {

        return soilCount;
    } //method closure

    public void setSoilCount(final boolean soilCount) {

        this.soilCount = soilCount;
    } //method closure

    /**
     * Returns the stored int as it is; no mapping to a quantity happens here.
     */
    public int getStandardQuantityDefinition() {

        return standardQuantityDefinition;
    } //method closure

    public void setStandardQuantityDefinition(final int standardQuantityDefinition) {

        this.standardQuantityDefinition = standardQuantityDefinition;
    } //method closure
}//class closure
