/*
 * Bundles one item of a batch rag with the reasons, customer, product, size, wearer employment and
 * flags it needs, plus the message to show afterwards. Every value goes in through the single
 * constructor and comes out through a getter; there are no setters, so no field is reassigned
 * after construction.
 */
package obvatia.dto;

import obvatia.bl.customer.Customer;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.NonUniqueItem;
import obvatia.bl.scan.RagReason;
import obvatia.bl.scan.UniqueItem;

import java.io.Serializable;

/**
 * One item to rag in a batch, with everything ragNonPoolItems needs for it and the message shown
 * when it is done.
 */
public class DTORagInBatchMultiple implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The adjustment reason and the rag reason are different types, and both are passed in.
	 */
	private ReasonCode adjustmentReason;
	private RagReason ragReason;
	/**
	 * Both item kinds have a slot; which one is filled, and whether the other is null, is up to
	 * the caller that builds the object.
	 */
	private UniqueItem uniqueItem;
	private NonUniqueItem nonUniqueItem;
	private Customer customer;
	private boolean createWearerGarmBudgetTrans;
	private Product crtProduct;
	private SizeDefinition crtSizeDefinition;
	private WearerEmployment crtWEmp;
	private boolean assigned;
	private boolean returned;
	private boolean notDelivered;
	private boolean invalidStay;
	/**
	 * Carried unchanged from the constructor to getMessageToDisplay; nothing here builds or checks
	 * it.
	 */
	private String messageToDisplay;

	/**
	 * Fourteen positional parameters, with createWearerGarmBudgetTrans alone and then assigned,
	 * returned, notDelivered and invalidStay in a row; swapping two adjacent booleans compiles and
	 * quietly changes the meaning, so match the order against the field list when calling or
	 * editing this.
	 */
	public DTORagInBatchMultiple(ReasonCode adjustmentReason, RagReason ragReason, UniqueItem uniqueItem, NonUniqueItem nonUniqueItem, Customer customer, boolean createWearerGarmBudgetTrans, Product crtProduct, SizeDefinition crtSizeDefinition, WearerEmployment crtWEmp, boolean assigned, boolean returned, boolean notDelivered, boolean invalidStay, String messageToDisplay) {
		this.adjustmentReason = adjustmentReason;
		this.ragReason = ragReason;
		this.uniqueItem = uniqueItem;
		this.nonUniqueItem = nonUniqueItem;
		this.customer = customer;
		this.createWearerGarmBudgetTrans = createWearerGarmBudgetTrans;
		this.crtProduct = crtProduct;
		this.crtSizeDefinition = crtSizeDefinition;
		this.crtWEmp = crtWEmp;
		this.assigned = assigned;
		this.returned = returned;
		this.notDelivered = notDelivered;
		this.invalidStay = invalidStay;
		this.messageToDisplay = messageToDisplay;
	}

	public ReasonCode getAdjustmentReason() {
		return adjustmentReason;
	}

	public RagReason getRagReason() {
		return ragReason;
	}

	public UniqueItem getUniqueItem() {
		return uniqueItem;
	}

	public NonUniqueItem getNonUniqueItem() {
		return nonUniqueItem;
	}

	public Customer getCustomer() {
		return customer;
	}

	public boolean isCreateWearerGarmBudgetTrans() {
		return createWearerGarmBudgetTrans;
	}

	public Product getCrtProduct() {
		return crtProduct;
	}

	public SizeDefinition getCrtSizeDefinition() {
		return crtSizeDefinition;
	}

	public WearerEmployment getCrtWEmp() {
		return crtWEmp;
	}

	public boolean isAssigned() {
		return assigned;
	}

	public boolean isReturned() {
		return returned;
	}

	public boolean isNotDelivered() {
		return notDelivered;
	}

	public boolean isInvalidStay() {
		return invalidStay;
	}

	public String getMessageToDisplay() {
		return messageToDisplay;
	}
}
