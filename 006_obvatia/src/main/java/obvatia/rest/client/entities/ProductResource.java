/*
 * Describes a product as a bean parameterized over the domain Product type. Code, description,
 * pack type, pool flag and theoretical weight are plain values, while product group and weighing
 * category are nested resources, each read and written through an unchecked getter and setter
 * pair.
 */
package obvatia.rest.client.entities;

import obvatia.bl.product.Product;

public class ProductResource extends PersistentResource<Product>{

	private String code;
	private String description;
	/**
	 * Stored as a raw int code with no range check; a new instance reports 0 until setPackType is
	 * called.
	 */
	private int packType;
	private boolean uniquePoolItem;
	private double theoreticalWeight;
	private ProductGroupResource productGroup;
	private WeighingCategoryResource weighingCategory;
	
	public String getCode() {
		return code;
	}
	
	public void setCode(String code) {
		this.code = code;
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public int getPackType() {
		return packType;
	}
	
	public void setPackType(int packType) {
		this.packType = packType;
	}
	
	public double getTheoreticalWeight() {
		return theoreticalWeight;
	}
	
	public void setTheoreticalWeight(double theoreticalWeight) {
		this.theoreticalWeight = theoreticalWeight;
	}
	
	public ProductGroupResource getProductGroup() {
		return productGroup;
	}
	
	public void setProductGroup(ProductGroupResource productGroup) {
		this.productGroup = productGroup;
	}
	
	public boolean isUniquePoolItem() {
		return uniquePoolItem;
	}

	public void setUniquePoolItem(boolean uniquePoolItem) {
		this.uniquePoolItem = uniquePoolItem;
	}

	public WeighingCategoryResource getWeighingCategory() {
		return weighingCategory;
	}

	public void setWeighingCategory(WeighingCategoryResource weighingCategory) {
		this.weighingCategory = weighingCategory;
	}
}
