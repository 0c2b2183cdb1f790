/*
 * Persistent settings of one product within a contract. It holds the product with its size
 * definition and finishing method, a validity date range, state flags, and references to billing,
 * additional-billing, order-delivery, image-care and BM6 settings objects. ContractProductBilling
 * and ContractProductAddBilling, which it references, are themselves subclasses of this class.
 * Each therefore carries its own product, contract and dates, and nothing here keeps those in step
 * with the owner. Every accessor reads or writes a field directly, with no checks.
 */
package obvatia.bl.contract;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.bm6.ContractProductBM6;
import obvatia.dto.contract.DTOContractForContractProduct;
import java.sql.Date;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

public class ContractProduct extends PersistentObject {

	public ContractProduct() {
		this(-1);
	}

	public ContractProduct(long id) {
		super(id);
	}

	private Product product;
	private SizeDefinition sizeDefinition;
	private FinishingMethod finishingMethod;
	/**
	 * Start and end dates are independent; nothing checks their order, and the setters keep the
	 * caller's java.sql.Date object.
	 */
	private Date startDate;
	private Date endDate;
	/**
	 * Typed as a subclass of this class, so the referenced object has its own
	 * contractProductBilling field as well.
	 */
	private ContractProductBilling contractProductBilling;
	private Contract contract;
	/**
	 * The four flags start false, Java's default, until a setter changes them.
	 */
	private boolean released;
	private boolean notUsed;
	private boolean notDefinedForAllCustomers;
	private boolean brandless;
	private ContractProductOrderDelivery contractProductOrderDelivery;
	private ContractProductImageCare contractProductImageCare;
	private ContractProductAddBilling contractProductAddBilling;
	/**
	 * On a ContractProductBilling instance, getContractProductBM6 and setContractProductBM6 are
	 * overridden to use that subclass's own field, so this field is not reached through them.
	 */
	private ContractProductBM6 contractProductBM6;
	private boolean existsAvailableCustomers;
	/**
	 * DTO view of the owning contract, kept beside the full contract reference; the two are set
	 * separately.
	 */
	private DTOContractForContractProduct dtoContractForContractProduct;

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

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public ContractProductBilling getContractProductBilling() {
		return contractProductBilling;
	}

	public void setContractProductBilling(ContractProductBilling contractProductBilling) {
		this.contractProductBilling = contractProductBilling;
	}

	public Contract getContract() {
		return contract;
	}

	public void setContract(Contract contract) {
		this.contract = contract;
	}

	public boolean isReleased() {
		return released;
	}

	public void setReleased(boolean released) {
		this.released = released;
	}

	public void setNotUsed(boolean notUsed) {
		this.notUsed = notUsed;
	}

	public boolean isNotDefinedForAllCustomers() {
		return notDefinedForAllCustomers;
	}

	public void setNotDefinedForAllCustomers(boolean notDefinedForAllCustomers) {
		this.notDefinedForAllCustomers = notDefinedForAllCustomers;
	}

	public boolean isBrandless() {
		return brandless;
	}

	public void setBrandless(boolean brandless) {
		this.brandless = brandless;
	}

	public ContractProductOrderDelivery getContractProductOrderDelivery() {
		return contractProductOrderDelivery;
	}

	public void setContractProductOrderDelivery(ContractProductOrderDelivery contractProductOrderDelivery) {
		this.contractProductOrderDelivery = contractProductOrderDelivery;
	}

	public ContractProductImageCare getContractProductImageCare() {
		return contractProductImageCare;
	}

	public void setContractProductImageCare(ContractProductImageCare contractProductImageCare) {
		this.contractProductImageCare = contractProductImageCare;
	}

	public ContractProductAddBilling getContractProductAddBilling() {
		return contractProductAddBilling;
	}

	public void setContractProductAddBilling(ContractProductAddBilling contractProductAddBilling) {
		this.contractProductAddBilling = contractProductAddBilling;
	}

	public ContractProductBM6 getContractProductBM6() {
		return contractProductBM6;
	}

	public void setContractProductBM6(ContractProductBM6 contractProductBM6) {
		this.contractProductBM6 = contractProductBM6;
	}

	public void setExistsAvailableCustomers(boolean existsAvailableCustomers) {
		this.existsAvailableCustomers = existsAvailableCustomers;
	}

	public void setDtoContractForContractProduct(DTOContractForContractProduct dtoContractForContractProduct) {
		this.dtoContractForContractProduct = dtoContractForContractProduct;
	}
}
