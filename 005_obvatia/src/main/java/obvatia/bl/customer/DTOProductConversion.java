/*
 * Groups a customer, the product conversion to convert, a reference date and a source
 * ProductListPerCustomer, along with the descriptions inherited from PersistentObjectDesc. All
 * four fields start null and are set one by one; nothing here checks that they are filled before
 * use.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObjectDesc;
import java.sql.Date;

public class DTOProductConversion extends PersistentObjectDesc {

	public DTOProductConversion() {
		this(-1);
	}

	public DTOProductConversion(long id) {
		super(id);
	}

	private Customer customer;
	private ProductConversion pcToConvert;
	private Date referenceDate;
	private ProductListPerCustomer sourcePlpc;

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public ProductConversion getPcToConvert() {
		return pcToConvert;
	}

	public void setPcToConvert(ProductConversion pcToConvert) {
		this.pcToConvert = pcToConvert;
	}

	public Date getReferenceDate() {
		return referenceDate;
	}

	public void setReferenceDate(Date referenceDate) {
		this.referenceDate = referenceDate;
	}

	public ProductListPerCustomer getSourcePlpc() {
		return sourcePlpc;
	}

	public void setSourcePlpc(ProductListPerCustomer sourcePlpc) {
		this.sourcePlpc = sourcePlpc;
	}

	/**
	 * Replaces the descriptions by the one text in the language.
	 */
	public void setAllDescriptions(Language language, String description) {
		// The new list holds a single entry whose first argument is the fixed character 'X', and
		// the whole list goes to the inherited list setter.
		java.util.ArrayList<obvatia.bl.DescriptionObject> descriptions = new java.util.ArrayList<>();
		descriptions.add(new obvatia.bl.DescriptionObject('X', language, description));
		setAllDescriptions(descriptions);
	}
}
