/*
 * Describes a business unit: its plant, code and description, and its division, region and contact
 * category. It also holds label, e-mail, follow-up user, ILN, VAT, merchant, invoice template and
 * legal-entity settings, plus a stockroom list. Three constructors exist: the no-argument one
 * passes -1 as the id, and the (id, code) one runs the id constructor before setting code. All
 * setters store values as given, without checks.
 */
package obvatia.bl.plant;

import java.util.ArrayList;
import obvatia.bl.billing.LegalEntity;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.ContactCategory;
import obvatia.bl.applicationaccess.SysUserProfile;

public class BusinessUnit extends PersistentObject {

	private Plant plant;
	private String code;
	private String description;
	private ContactCategory contactCategory;

	private Division division;
	private LabelLayout labelLayoutActiveStock;
	/**
	 * A string stored with no format check.
	 */
	private String recipientEmailAddressNoErros;
	private Region region;
	/**
	 * False by default and read through isOrServicingBU.
	 */
	private boolean orServicingBU;
	/**
	 * Stored as a plain int with no range or format check.
	 */
	private int statusBarColor;
	private SysUserProfile followUpUser;
	private boolean hasGenerationConfiguration;
	/**
	 * A primitive long that reads 0 until setILNNumber is called. The accessors use the
	 * capitalised ILN spelling.
	 */
	private long iLNNumber;
	private String vatNumber;
	/**
	 * Has a getter but no setter in this class.
	 */
	private String merchantId;
	private String invoicePdfTemplate;
	private LegalEntity legalEntity;
	/**
	 * A raw ArrayList with no element type, so the compiler checks nothing about what it holds.
	 * Only a setter exists here, and that setter stores the passed list itself rather than a copy.
	 */
	private ArrayList allStockrooms;
	public BusinessUnit() {
		this(-1);
	}

	public BusinessUnit(long id) {
		super(id);
	}

	public Plant getPlant() {
		return plant;
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}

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

	public ContactCategory getContactCategory() {
		return contactCategory;
	}

	public Division getDivision() {
		return division;
	}

	public void setDivision(Division division) {
		this.division = division;
	}

	public LabelLayout getLabelLayoutActiveStock() {
		return labelLayoutActiveStock;
	}

	public String getRecipientEmailAddressNoErros() {
		return recipientEmailAddressNoErros;
	}

	public Region getRegion() {
		return region;
	}

	public void setRegion(Region region) {
		this.region = region;
	}

	public boolean isOrServicingBU() {
		return orServicingBU;
	}

	public void setOrServicingBU(boolean orServicingBU) {
		this.orServicingBU = orServicingBU;
	}

	public void setStatusBarColor(int statusBarColor) {
		this.statusBarColor = statusBarColor;
	}

	/**
	 * Delegates to the id constructor first so the superclass is set up, then assigns code; every
	 * other field keeps its default.
	 */
	public BusinessUnit(long id, String code) {
		this(id);
		this.code = code;
	}

	public SysUserProfile getFollowUpUser() {
		return followUpUser;
	}

	public void setFollowUpUser(SysUserProfile followUpUser) {
		this.followUpUser = followUpUser;
	}

	public void setHasGenerationConfiguration(boolean hasGenerationConfiguration) {
		this.hasGenerationConfiguration = hasGenerationConfiguration;
	}

	public void setILNNumber(long iLNNumber) {
		this.iLNNumber = iLNNumber;
	}

	public void setVatNumber(String vatNumber) {
		this.vatNumber = vatNumber;
	}

	public void setContactCategory(ContactCategory contactCategory) {
		this.contactCategory = contactCategory;
	}

	public void setLabelLayoutActiveStock(LabelLayout labelLayoutActiveStock) {
		this.labelLayoutActiveStock = labelLayoutActiveStock;
	}

	public void setRecipientEmailAddressNoErros(String recipientEmailAddressNoErros) {
		this.recipientEmailAddressNoErros = recipientEmailAddressNoErros;
	}

	public int getStatusBarColor() {
		return statusBarColor;
	}

	public boolean isHasGenerationConfiguration() {
		return hasGenerationConfiguration;
	}

	public long getILNNumber() {
		return iLNNumber;
	}

	public String getVatNumber() {
		return vatNumber;
	}

	public String getMerchantId() {
		return merchantId;
	}

	public String getInvoicePdfTemplate() {
		return invoicePdfTemplate;
	}

	public void setInvoicePdfTemplate(String invoicePdfTemplate) {
		this.invoicePdfTemplate = invoicePdfTemplate;
	}

	public LegalEntity getLegalEntity() {
		return legalEntity;
	}

	public void setLegalEntity(LegalEntity legalEntity) {
		this.legalEntity = legalEntity;
	}

	public void setAllStockrooms(ArrayList allStockrooms) {
		this.allStockrooms = allStockrooms;
	}
}
