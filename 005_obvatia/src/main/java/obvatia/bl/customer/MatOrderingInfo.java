/*
 * Order details for a mat, tied to one customer product line and held as int codes, double
 * measurements, text paths and palettes, plus links to a quality grade and a supplier. No method
 * derives or checks a value: each setter stores its argument and each getter returns it, so any
 * agreement between fields is left to the code that fills them.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.product.Supplier;

public class MatOrderingInfo extends PersistentObject {

	public MatOrderingInfo() {
		this(-1);
	}

	public MatOrderingInfo(long id) {
		super(id);
	}

	/**
	 * Written by setProductListPerCustomer and read by the getter at the end of the class; both
	 * use this one shared reference.
	 */
	private ProductListPerCustomer productListPerCustomer;
	/**
	 * The int codes here and below are stored as raw numbers with no range check, and each reads 0
	 * until its setter runs.
	 */
	private int matOrderingInfoType;
	private int customizationReason;
	private int backing;
	private int borderWidth;
	private QualityGrade qualityGrade;
	private Supplier supplier;
	/**
	 * Border material is free text, unlike the int codes around it, and it is null until set.
	 */
	private String borderMaterial;
	private int thickness;
	/**
	 * Width and length are doubles with no stated unit; setting one never changes the other.
	 */
	private double actualWidth;
	private double actualLength;
	private int shape;
	/**
	 * Two separate path strings: setting the original path leaves the production path as it was,
	 * so the two can differ.
	 */
	private String logoFilePathOriginal;
	private String logoFilePathProduction;
	private int direction;
	/**
	 * The logo and background palettes are plain strings, and no format is enforced on them.
	 */
	private String colorPaletteLogo;
	private String colorPaletteBackground;

	public void setProductListPerCustomer(ProductListPerCustomer productListPerCustomer) {
		this.productListPerCustomer = productListPerCustomer;
	}

	public int getMatOrderingInfoType() {
		return matOrderingInfoType;
	}

	public void setMatOrderingInfoType(int matOrderingInfoType) {
		this.matOrderingInfoType = matOrderingInfoType;
	}

	public int getCustomizationReason() {
		return customizationReason;
	}

	public void setCustomizationReason(int customizationReason) {
		this.customizationReason = customizationReason;
	}

	public int getBacking() {
		return backing;
	}

	public void setBacking(int backing) {
		this.backing = backing;
	}

	public int getBorderWidth() {
		return borderWidth;
	}

	public void setBorderWidth(int borderWidth) {
		this.borderWidth = borderWidth;
	}

	public QualityGrade getQualityGrade() {
		return qualityGrade;
	}

	public void setQualityGrade(QualityGrade qualityGrade) {
		this.qualityGrade = qualityGrade;
	}

	public Supplier getSupplier() {
		return supplier;
	}

	public void setSupplier(Supplier supplier) {
		this.supplier = supplier;
	}

	public String getBorderMaterial() {
		return borderMaterial;
	}

	public void setBorderMaterial(String borderMaterial) {
		this.borderMaterial = borderMaterial;
	}

	public int getThickness() {
		return thickness;
	}

	public void setThickness(int thickness) {
		this.thickness = thickness;
	}

	public double getActualWidth() {
		return actualWidth;
	}

	public void setActualWidth(double actualWidth) {
		this.actualWidth = actualWidth;
	}

	public double getActualLength() {
		return actualLength;
	}

	public void setActualLength(double actualLength) {
		this.actualLength = actualLength;
	}

	public int getShape() {
		return shape;
	}

	public void setShape(int shape) {
		this.shape = shape;
	}

	public String getLogoFilePathOriginal() {
		return logoFilePathOriginal;
	}

	public void setLogoFilePathOriginal(String logoFilePathOriginal) {
		this.logoFilePathOriginal = logoFilePathOriginal;
	}

	public String getLogoFilePathProduction() {
		return logoFilePathProduction;
	}

	public void setLogoFilePathProduction(String logoFilePathProduction) {
		this.logoFilePathProduction = logoFilePathProduction;
	}

	public int getDirection() {
		return direction;
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}

	public String getColorPaletteLogo() {
		return colorPaletteLogo;
	}

	public void setColorPaletteLogo(String colorPaletteLogo) {
		this.colorPaletteLogo = colorPaletteLogo;
	}

	public String getColorPaletteBackground() {
		return colorPaletteBackground;
	}

	public void setColorPaletteBackground(String colorPaletteBackground) {
		this.colorPaletteBackground = colorPaletteBackground;
	}

	public ProductListPerCustomer getProductListPerCustomer() {
		return productListPerCustomer;
	}
}
