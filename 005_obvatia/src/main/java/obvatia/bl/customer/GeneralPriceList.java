/*
 * Persistent header of a general price list. It carries code, description, price type, usage,
 * currency, chain, user group, contract price list and price index code. It also holds flags for
 * active, default and automatic price update, a lock date for price updates, and the user and time
 * of authorisation. Price lines are held in a raw List. Only the two-argument constructor can call
 * fillDefaultValues.
 */
package obvatia.bl.customer;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.contract.ContractPriceList;
import java.sql.Date;
import java.util.List;
import obvatia.bl.applicationaccess.SysUserProfile;
import java.sql.Timestamp;
import obvatia.bl.applicationaccess.UserGroup;

public class GeneralPriceList extends PersistentObject implements IPOChild {

	public GeneralPriceList() {
		this(-1);
	}

	public GeneralPriceList(long id) {
		super(id);
	}

	private ContractPriceList contractPriceList;
	/**
	 * Price type is an int here, while DiscountListPerCustomer takes its price type as a short.
	 */
	private int priceType;
	/**
	 * Raw List with no element type; getPriceLines returns this same object, and it is null after
	 * fillDefaultValues.
	 */
	private List priceLines;
	private String code;
	private int usage;
	private boolean active;
	private boolean autoPriceUpdate;
	private String priceIndexCode;
	private UserGroup userGroup;
	private boolean defaultPriceList;
	private String description;
	private Currency currency;
	private Date priceUpdateLockDate;
	private Chain chain;
	/**
	 * authorisedTimestamp and authorisedUser have separate setters, so one can be set without the
	 * other.
	 */
	private Timestamp authorisedTimestamp;
	private char dbFlag;
	private SysUserProfile authorisedUser;

	public ContractPriceList getContractPriceList() {
		return contractPriceList;
	}

	public void setContractPriceList(ContractPriceList contractPriceList) {
		this.contractPriceList = contractPriceList;
	}

	public int getPriceType() {
		return priceType;
	}

	public void setPriceType(int priceType) {
		this.priceType = priceType;
	}

	public List getPriceLines() {
		return priceLines;
	}

	public void setPriceLines(List priceLines) {
		this.priceLines = priceLines;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public int getUsage() {
		return usage;
	}

	public void setUsage(int usage) {
		this.usage = usage;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void setAutoPriceUpdate(boolean autoPriceUpdate) {
		this.autoPriceUpdate = autoPriceUpdate;
	}

	public String getPriceIndexCode() {
		return priceIndexCode;
	}

	public void setPriceIndexCode(String priceIndexCode) {
		this.priceIndexCode = priceIndexCode;
	}

	public void setUserGroup(UserGroup userGroup) {
		this.userGroup = userGroup;
	}

	public void setDefaultPriceList(boolean defaultPriceList) {
		this.defaultPriceList = defaultPriceList;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setCurrency(Currency currency) {
		this.currency = currency;
	}

	public void setPriceUpdateLockDate(Date priceUpdateLockDate) {
		this.priceUpdateLockDate = priceUpdateLockDate;
	}

	public void setChain(Chain chain) {
		this.chain = chain;
	}

	public void setAuthorisedTimestamp(Timestamp authorisedTimestamp) {
		this.authorisedTimestamp = authorisedTimestamp;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public void setAuthorisedUser(SysUserProfile authorisedUser) {
		this.authorisedUser = authorisedUser;
	}

	/**
	 * @param fillDefaults true to reset the fields to their defaults, false to leave them unset
	 */
	public GeneralPriceList(long id, boolean fillDefaults) {
		// super(id) runs first, so whatever the base class sets up is already in place before any
		// defaults are applied.
		super(id);
		// With false, the fields stay exactly as super(id) left them.
		if (fillDefaults) {
			fillDefaultValues();
		}
	}

	/**
	 * Resets only code, description, active and price lines; price type, usage, currency, chain,
	 * the default and auto-update flags and the authorisation fields are not touched. Afterwards
	 * code and description are empty strings rather than null, active is true and priceLines is
	 * null, so callers of getPriceLines still need a null check.
	 */
	@Override
	public void fillDefaultValues() {
		code = "";
		description = "";
		active = true;
		priceLines = null;
	}

	public boolean isAutoPriceUpdate() {
		return autoPriceUpdate;
	}

	public UserGroup getUserGroup() {
		return userGroup;
	}

	public boolean isDefaultPriceList() {
		return defaultPriceList;
	}

	public String getDescription() {
		return description;
	}

	public Currency getCurrency() {
		return currency;
	}

	public Date getPriceUpdateLockDate() {
		return priceUpdateLockDate;
	}

	public Chain getChain() {
		return chain;
	}

	public Timestamp getAuthorisedTimestamp() {
		return authorisedTimestamp;
	}

	public SysUserProfile getAuthorisedUser() {
		return authorisedUser;
	}
}
