package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

public class SQSetInCirculation extends PersistentObject {

    private int changesPerWeek;
    private Customer customer;
    private Department department;
    private DistributionPoint distributionPoint;
    private FinishingMethod finishingMethod;
    private long freeCircInv;
    private long freeMaxInv;
    private long maxInv;
    private boolean noDepartmentBudget;
    private long numberEmplCustRentStop;
    private long numberEmploymentsCharge;
    private long numberEmploymentsFree;
    private long numberEmploymentsRentStop;
    private Product product;
    private SizeDefinition sizeDefinition;
    private StatusQuoHeader statusQuoHeader;
    private long totalCircInv;
    private WearerEmployment wearerEmployment;

    public SQSetInCirculation() {
        this(-1);
    }

    public SQSetInCirculation(long id) {
        super(id);
    }

    public int getChangesPerWeek() {
        return changesPerWeek;
    }

    public void setChangesPerWeek(int changesPerWeek) {
        this.changesPerWeek = changesPerWeek;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public void setDepartment(Department department) {
        this.department = department;
    }

    public DistributionPoint getDistributionPoint() {
        return distributionPoint;
    }

    public void setDistributionPoint(DistributionPoint distributionPoint) {
        this.distributionPoint = distributionPoint;
    }

    public FinishingMethod getFinishingMethod() {
        return finishingMethod;
    }

    public void setFinishingMethod(FinishingMethod finishingMethod) {
        this.finishingMethod = finishingMethod;
    }

    public long getFreeCircInv() {
        return freeCircInv;
    }

    public void setFreeCircInv(long freeCircInv) {
        this.freeCircInv = freeCircInv;
    }

    public long getFreeMaxInv() {
        return freeMaxInv;
    }

    public void setFreeMaxInv(long freeMaxInv) {
        this.freeMaxInv = freeMaxInv;
    }

    public long getMaxInv() {
        return maxInv;
    }

    public void setMaxInv(long maxInv) {
        this.maxInv = maxInv;
    }

    public boolean isNoDepartmentBudget() {
        return noDepartmentBudget;
    }

    public long getNumberEmplCustRentStop() {
        return numberEmplCustRentStop;
    }

    public void setNumberEmplCustRentStop(long numberEmplCustRentStop) {
        this.numberEmplCustRentStop = numberEmplCustRentStop;
    }

    public long getNumberEmploymentsCharge() {
        return numberEmploymentsCharge;
    }

    public void setNumberEmploymentsCharge(long numberEmploymentsCharge) {
        this.numberEmploymentsCharge = numberEmploymentsCharge;
    }

    public long getNumberEmploymentsFree() {
        return numberEmploymentsFree;
    }

    public void setNumberEmploymentsFree(long numberEmploymentsFree) {
        this.numberEmploymentsFree = numberEmploymentsFree;
    }

    public long getNumberEmploymentsRentStop() {
        return numberEmploymentsRentStop;
    }

    public void setNumberEmploymentsRentStop(long numberEmploymentsRentStop) {
        this.numberEmploymentsRentStop = numberEmploymentsRentStop;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public SizeDefinition getSizeDefinition() {
        return sizeDefinition;
    }

    public void setSizeDefinition(SizeDefinition sizeDefinition) {
        this.sizeDefinition = sizeDefinition;
    }

    public StatusQuoHeader getStatusQuoHeader() {
        return statusQuoHeader;
    }

    public void setStatusQuoHeader(StatusQuoHeader statusQuoHeader) {
        this.statusQuoHeader = statusQuoHeader;
    }

    public long getTotalCircInv() {
        return totalCircInv;
    }

    public void setTotalCircInv(long totalCircInv) {
        this.totalCircInv = totalCircInv;
    }

    public WearerEmployment getWearerEmployment() {
        return wearerEmployment;
    }

    public void setWearerEmployment(WearerEmployment wearerEmployment) {
        this.wearerEmployment = wearerEmployment;
    }
}
