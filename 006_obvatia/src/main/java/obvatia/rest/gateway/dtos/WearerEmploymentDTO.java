/*
 * Carries one employment of a wearer: department and distribution point, delivery point, locker,
 * bank, card number, dispenser code, dispense credit, function code and sequence number. It
 * extends GatewayRequestDTO. Setters only assign and getters only return, with no checks.
 */
package obvatia.rest.gateway.dtos;

public class WearerEmploymentDTO extends GatewayRequestDTO {

    private String bank;
    /**
     * cardNumber is kept as text, so leading zeros are preserved as given.
     */
    private String cardNumber;
    private String deliveryPoint;
    /**
     * departmentNumber and distributionPointNumber are Long, so they may be null, while
     * wearerNumber is primitive long and reads as 0 when unset.
     */
    private Long departmentNumber;
    /**
     * Integer, so an unset credit is null rather than zero; no range is enforced.
     */
    private Integer dispenseCredit;
    private Long distributionPointNumber;
    private String garmentDispenserCode;
    private String locker;
    /**
     * Short holds only -32768 to 32767. A long sequence number, as WearerInventoryDTO uses, has to
     * be narrowed to fit; for example, a cast of 40000 to short gives -25536.
     */
    private Short sequenceNumber;
    private String wearerFunctionCode;
    /**
     * Links the employment to its wearer by number only; this class holds no reference to a
     * WearerDTO.
     */
    private long wearerNumber;

    public String getBank() {

        return bank;
    } //method closure

    public void setBank(final String bank) {

        this.bank = bank;
    } //method closure

    public String getCardNumber() {

        return cardNumber;
    } //method closure

    public void setCardNumber(final String cardNumber) {

        this.cardNumber = cardNumber;
    } //method closure

    public String getDeliveryPoint() {

        return deliveryPoint;
    } //method closure

    public void setDeliveryPoint(final String deliveryPoint) {

        this.deliveryPoint = deliveryPoint;
    } //method closure

    public Long getDepartmentNumber() {

        return departmentNumber;
    } //method closure

    public void setDepartmentNumber(final Long departmentNumber) {

        this.departmentNumber = departmentNumber;
    } //method closure

    public Integer getDispenseCredit() {

        return dispenseCredit;
    } //method closure

    public void setDispenseCredit(final Integer dispenseCredit) {

        this.dispenseCredit = dispenseCredit;
    } //method closure

    public Long getDistributionPointNumber() {

        return distributionPointNumber;
    } //method closure

    public void setDistributionPointNumber(final Long distributionPointNumber) {

        this.distributionPointNumber = distributionPointNumber;
    } //method closure

    public String getGarmentDispenserCode() {

        return garmentDispenserCode;
    } //method closure

    public void setGarmentDispenserCode(final String garmentDispenserCode) {

        this.garmentDispenserCode = garmentDispenserCode;
    } //method closure

    public String getLocker() {

        return locker;
    } //method closure

    public void setLocker(final String locker) {

        this.locker = locker;
    } //method closure

    public Short getSequenceNumber() {

        return sequenceNumber;
    } //method closure

    public void setSequenceNumber(final Short sequenceNumber) {

        this.sequenceNumber = sequenceNumber;
    } //method closure

    public String getWearerFunctionCode() {

        return wearerFunctionCode;
    } //method closure

    public void setWearerFunctionCode(final String wearerFunctionCode) {

        this.wearerFunctionCode = wearerFunctionCode;
    } //method closure

    public long getWearerNumber() {

        return wearerNumber;
    } //method closure

    public void setWearerNumber(final long wearerNumber) {

        this.wearerNumber = wearerNumber;
    } //method closure
}//class closure
