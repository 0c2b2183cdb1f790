/*
 * Holds one target usage figure for a budget unit, scoped by department, product, size definition,
 * finishing method and a start-to-end date span, with a product description. Every field is stored
 * and read through plain accessors with no checks, so an end date before the start date, or any
 * null reference, is kept as given.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import java.sql.Date;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Product;

public class TargetUsagePerBudgetUnit extends PersistentObject {

	/**
	 * Held as a bare id rather than an object reference, and 0 until set.
	 */
	private long budgetUnitID;
	private Product product;
	private SizeDefinition sizeDefinition;
	private FinishingMethod finishingMethod;
	/**
	 * java.sql.Date is mutable and the accessors pass the same object in and out, so changing a
	 * returned date changes this object's value too.
	 */
	private Date startDate;
	private Date endDate;
	private String productDescription;

	public TargetUsagePerBudgetUnit() {
		this(-1);
	}

	public TargetUsagePerBudgetUnit(long id) {
		super(id);
	}

	private Department department;
	/**
	 * Boxed Double, so an unset target is null rather than 0.0; unboxing it in arithmetic before a
	 * value is set throws NullPointerException.
	 */
	private Double targetUsage;

	public Department getDepartment() {
		return department;
	}

	public Double getTargetUsage() {
		return targetUsage;
	}

	public void setDepartment(Department department) {
		this.department = department;
	}

	public void setTargetUsage(Double targetUsage) {
		this.targetUsage = targetUsage;
	}

	public long getBudgetUnitID() {
		return budgetUnitID;
	}

	public void setBudgetUnitID(long budgetUnitID) {
		this.budgetUnitID = budgetUnitID;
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

	public String getProductDescription() {
		return productDescription;
	}

	public void setProductDescription(String productDescription) {
		this.productDescription = productDescription;
	}
}
