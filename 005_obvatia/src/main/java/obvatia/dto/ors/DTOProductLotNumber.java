/*
 * Describes one lot number for a product in a size within a business unit, with two quantities.
 * Business unit, product and size definition each come as a code, a description and a numeric id.
 * In the shown code it is a setter-only PersistentObject, and the no-arg constructor passes -1 as
 * the id.
 */
package obvatia.dto.ors;

import obvatia.bl.PersistentObject;

public class DTOProductLotNumber extends PersistentObject {

	private String businessUnitCode;
	private String businessUnitDescription;
	private long businessUnitID;
	private String lotNumber;
	private String productCode;
	private String productDescription;
	private long productID;
	/**
	 * Kept as an int next to quantityVLU further down. A field that is never set stays 0 and
	 * cannot be told apart from a real zero.
	 */
	private int quantityVLR;
	private String sizeDefinitionCode;
	private String sizeDefinitionDescription;
	private long sizeDefinitionID;
	private int quantityVLU;

	public DTOProductLotNumber() {
		this(-1);
	}

	public DTOProductLotNumber(long id) {
		super(id);
	}

	public void setBusinessUnitCode(String businessUnitCode) {
		this.businessUnitCode = businessUnitCode;
	}

	public void setBusinessUnitDescription(String businessUnitDescription) {
		this.businessUnitDescription = businessUnitDescription;
	}

	public void setBusinessUnitID(long businessUnitID) {
		this.businessUnitID = businessUnitID;
	}

	public void setLotNumber(String lotNumber) {
		this.lotNumber = lotNumber;
	}

	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}

	public void setProductDescription(String productDescription) {
		this.productDescription = productDescription;
	}

	public void setProductID(long productID) {
		this.productID = productID;
	}

	public void setQuantityVLR(int quantityVLR) {
		this.quantityVLR = quantityVLR;
	}

	public void setSizeDefinitionCode(String sizeDefinitionCode) {
		this.sizeDefinitionCode = sizeDefinitionCode;
	}

	public void setSizeDefinitionDescription(String sizeDefinitionDescription) {
		this.sizeDefinitionDescription = sizeDefinitionDescription;
	}

	public void setSizeDefinitionID(long sizeDefinitionID) {
		this.sizeDefinitionID = sizeDefinitionID;
	}

	public void setQuantityVLU(int quantityVLU) {
		this.quantityVLU = quantityVLU;
	}
}
