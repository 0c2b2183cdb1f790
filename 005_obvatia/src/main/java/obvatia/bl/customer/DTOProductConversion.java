package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import java.sql.Date;

public class DTOProductConversion extends PersistentObject {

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
}
