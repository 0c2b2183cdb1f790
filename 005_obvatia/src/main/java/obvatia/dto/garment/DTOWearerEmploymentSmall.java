/*
 * Gathers the employment details of a wearer: card number, name and code label layouts, dispense
 * credit, flag, wearer function and subtype, and coded references to the delivery points, the
 * distribution point and its cost center, the lockers and a garment dispenser. It extends
 * PersistentObject for the id, with -1 passed by the no-arg constructor, and every accessor reads
 * or writes one field without checks. DTOWearerInventorySmall points back to this class through
 * its wearerEmployment field.
 */
package obvatia.dto.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.WearerFunctionSubtype;
import obvatia.dto.DTOCode;
import obvatia.dto.DTONumber;

public class DTOWearerEmploymentSmall extends PersistentObject {

    private String cardNumber;
    /**
     * Two separate LabelLayout references are kept, this one and nameLabelLayout below. Both start
     * null and can be set to the same object or to different ones.
     */
    private LabelLayout codeLabelLayout;
    /**
     * The field has the same name as its type, DTOWearer. Inside this class that simple name in an
     * expression means the field, so the getter and setter read and write the wearer object.
     */
    private DTOWearer DTOWearer;
    /**
     * A plain int with default 0; no bound or sign check is made here, so a negative credit is
     * stored as given.
     */
    private int dispenseCredit;
    private Flag flag;
    private LabelLayout nameLabelLayout;
    /**
     * Stored as a short, so only values from -32768 to 32767 fit, and an int argument needs an
     * explicit cast before the setter is called.
     */
    private short sequenceNumber;
    private WearerFunctionSubtype wearerFunctionSubtype;
    /**
     * The distribution data uses DTONumber for the department per distribution point and for the
     * distribution point itself, but DTOCode for the cost center and the delivery points.
     */
    private DTONumber DTODeptPerDistributionPoint;
    private DTOCode deliveryPoint;
    private DTONumber distributionPoint;
    private DTOCode distributionPointCostCenter;
    /**
     * The lockers and the garment dispenser each have a matching delivery point field. Each setter
     * changes only its own field, so replacing a locker leaves lockerDeliveryPoint as it was.
     */
    private DTOCode externalLocker;
    private DTOCode garmentDispenser;
    private DTOCode garmentDispenserDeliveryPoint;
    private DTOCode locker;
    private DTOCode lockerDeliveryPoint;
    private DTOCode wearerFunction;

    public DTOWearerEmploymentSmall() {
        this(-1);
    }

    public DTOWearerEmploymentSmall(long id) {
        super(id);
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public LabelLayout getCodeLabelLayout() {
        return codeLabelLayout;
    }

    public void setCodeLabelLayout(LabelLayout codeLabelLayout) {
        this.codeLabelLayout = codeLabelLayout;
    }

    public DTOWearer getDTOWearer() {
        return DTOWearer;
    }

    public void setDTOWearer(DTOWearer DTOWearer) {
        this.DTOWearer = DTOWearer;
    }

    public int getDispenseCredit() {
        return dispenseCredit;
    }

    public void setDispenseCredit(int dispenseCredit) {
        this.dispenseCredit = dispenseCredit;
    }

    public Flag getFlag() {
        return flag;
    }

    public void setFlag(Flag flag) {
        this.flag = flag;
    }

    public LabelLayout getNameLabelLayout() {
        return nameLabelLayout;
    }

    public void setNameLabelLayout(LabelLayout nameLabelLayout) {
        this.nameLabelLayout = nameLabelLayout;
    }

    public short getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(short sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public WearerFunctionSubtype getWearerFunctionSubtype() {
        return wearerFunctionSubtype;
    }

    public void setWearerFunctionSubtype(WearerFunctionSubtype wearerFunctionSubtype) {
        this.wearerFunctionSubtype = wearerFunctionSubtype;
    }

    public DTONumber getDTODeptPerDistributionPoint() {
        return DTODeptPerDistributionPoint;
    }

    public void setDTODeptPerDistributionPoint(DTONumber DTODeptPerDistributionPoint) {
        this.DTODeptPerDistributionPoint = DTODeptPerDistributionPoint;
    }

    public DTOCode getDeliveryPoint() {
        return deliveryPoint;
    }

    public void setDeliveryPoint(DTOCode deliveryPoint) {
        this.deliveryPoint = deliveryPoint;
    }

    public DTONumber getDistributionPoint() {
        return distributionPoint;
    }

    public void setDistributionPoint(DTONumber distributionPoint) {
        this.distributionPoint = distributionPoint;
    }

    public DTOCode getDistributionPointCostCenter() {
        return distributionPointCostCenter;
    }

    public void setDistributionPointCostCenter(DTOCode distributionPointCostCenter) {
        this.distributionPointCostCenter = distributionPointCostCenter;
    }

    public DTOCode getExternalLocker() {
        return externalLocker;
    }

    public void setExternalLocker(DTOCode externalLocker) {
        this.externalLocker = externalLocker;
    }

    public DTOCode getGarmentDispenser() {
        return garmentDispenser;
    }

    public void setGarmentDispenser(DTOCode garmentDispenser) {
        this.garmentDispenser = garmentDispenser;
    }

    public DTOCode getGarmentDispenserDeliveryPoint() {
        return garmentDispenserDeliveryPoint;
    }

    public void setGarmentDispenserDeliveryPoint(DTOCode garmentDispenserDeliveryPoint) {
        this.garmentDispenserDeliveryPoint = garmentDispenserDeliveryPoint;
    }

    public DTOCode getLocker() {
        return locker;
    }

    public void setLocker(DTOCode locker) {
        this.locker = locker;
    }

    public DTOCode getLockerDeliveryPoint() {
        return lockerDeliveryPoint;
    }

    public void setLockerDeliveryPoint(DTOCode lockerDeliveryPoint) {
        this.lockerDeliveryPoint = lockerDeliveryPoint;
    }

    public DTOCode getWearerFunction() {
        return wearerFunction;
    }

    public void setWearerFunction(DTOCode wearerFunction) {
        this.wearerFunction = wearerFunction;
    }
}
