/*
 * Header of a product conversion from sourceProduct to destinationProduct for a customer, with a
 * start date, status, product category, customer selection and destination EmblemTemplate. It
 * holds the child lists of sizes, FMs, wearer inventories and CPLs. ProductConversionSize,
 * ProductConversionFM, ProductConversionCPL and ProductConversionLine point back through their own
 * productConversion field, and ProductConvWrInventory points back through productConversionID.
 * Nothing here links the two directions: putting a child in a list does not set its back
 * reference, and setting a back reference does not add the child to a list.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import java.util.ArrayList;
import java.sql.Date;
import obvatia.bl.garment.EmblemTemplate;
import java.util.List;
import obvatia.bl.product.Product;

public class ProductConversion extends PersistentObject {

	public ProductConversion() {
		this(-1);
	}

	public ProductConversion(long id) {
		super(id);
	}

	private Date startDate;
	/**
	 * status, productCategory and customerSelection are bare ints that are stored as given; this
	 * class attaches no meaning or range to them.
	 */
	private int status;
	private Product destinationProduct;
	private EmblemTemplate destinationEmblemTemplate;
	/**
	 * All four child lists are null until their setters run. Each setter stores the caller's list
	 * itself, so later changes to that list show through the getter.
	 */
	private List<ProductConversionSize> allProductConversionSizes;
	private List<ProductConversionFM> allProductConversionFMs;
	private List<ProductConvWrInventory> allProductConversionWearerInventories;
	/**
	 * An untyped List, unlike the three above, so its elements come back as Object and the caller
	 * must cast them.
	 */
	private List allProductConversionCPLs;
	private int productCategory;
	/**
	 * Only the object reference is kept; there is no ID field beside it, unlike the customer and
	 * customerID pair of ProductListPerCustomer.
	 */
	private Customer customer;
	private int customerSelection;
	private Product sourceProduct;

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public Product getDestinationProduct() {
		return destinationProduct;
	}

	public void setDestinationProduct(Product destinationProduct) {
		this.destinationProduct = destinationProduct;
	}

	public EmblemTemplate getDestinationEmblemTemplate() {
		return destinationEmblemTemplate;
	}

	public void setDestinationEmblemTemplate(EmblemTemplate destinationEmblemTemplate) {
		this.destinationEmblemTemplate = destinationEmblemTemplate;
	}

	public List<ProductConversionSize> getAllProductConversionSizes() {
		return allProductConversionSizes;
	}

	public void setAllProductConversionSizes(List<ProductConversionSize> allProductConversionSizes) {
		this.allProductConversionSizes = allProductConversionSizes;
	}

	public List<ProductConversionFM> getAllProductConversionFMs() {
		return allProductConversionFMs;
	}

	public void setAllProductConversionFMs(List<ProductConversionFM> allProductConversionFMs) {
		this.allProductConversionFMs = allProductConversionFMs;
	}

	public List<ProductConvWrInventory> getAllProductConversionWearerInventories() {
		return allProductConversionWearerInventories;
	}

	public void setAllProductConversionWearerInventories(List<ProductConvWrInventory> allProductConversionWearerInventories) {
		this.allProductConversionWearerInventories = allProductConversionWearerInventories;
	}

	public List getAllProductConversionCPLs() {
		return allProductConversionCPLs;
	}

	public void setAllProductConversionCPLs(List allProductConversionCPLs) {
		this.allProductConversionCPLs = allProductConversionCPLs;
	}

	public int getProductCategory() {
		return productCategory;
	}

	public void setProductCategory(int productCategory) {
		this.productCategory = productCategory;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public int getCustomerSelection() {
		return customerSelection;
	}

	public void setCustomerSelection(int customerSelection) {
		this.customerSelection = customerSelection;
	}

	public Product getSourceProduct() {
		return sourceProduct;
	}

	public void setSourceProduct(Product sourceProduct) {
		this.sourceProduct = sourceProduct;
	}
}
