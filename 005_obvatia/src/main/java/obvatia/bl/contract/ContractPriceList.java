/*
 * Persistent assignment of a GeneralPriceList to a contract, optionally narrowed to a
 * ContractCustomer. It is valid over a start and end date and carries an agreed flag, a price type
 * and a priority. All accessors are direct field reads and writes, so callers must order lists by
 * priority, check that dates form a range and resolve overlaps.
 */
package obvatia.bl.contract;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import java.sql.Date;
import obvatia.bl.customer.GeneralPriceList;

public class ContractPriceList extends PersistentObject implements IPOChild {

	public ContractPriceList() {
		this(-1);
	}

	public ContractPriceList(long id) {
		super(id);
	}

	/**
	 * Char flag stored as given; before any set it holds the char zero.
	 */
	private char dbFlag;
	private GeneralPriceList generalPriceList;
	private Contract contract;
	private Date startDate;
	private boolean agreed;
	/**
	 * priceType and priority are shorts, while ContractPrice uses an int price type, so passing an
	 * int here needs a narrowing cast.
	 */
	private short priceType;
	private short priority;
	private Date endDate;
	private ContractCustomer contractCustomer;

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public GeneralPriceList getGeneralPriceList() {
		return generalPriceList;
	}

	public void setGeneralPriceList(GeneralPriceList generalPriceList) {
		this.generalPriceList = generalPriceList;
	}

	public Contract getContract() {
		return contract;
	}

	public void setContract(Contract contract) {
		this.contract = contract;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public boolean isAgreed() {
		return agreed;
	}

	public void setAgreed(boolean agreed) {
		this.agreed = agreed;
	}

	public short getPriceType() {
		return priceType;
	}

	public void setPriceType(short priceType) {
		this.priceType = priceType;
	}

	public short getPriority() {
		return priority;
	}

	public void setPriority(short priority) {
		this.priority = priority;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public void setContractCustomer(ContractCustomer contractCustomer) {
		this.contractCustomer = contractCustomer;
	}
}
