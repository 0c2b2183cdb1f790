package obvatia.bl.contract;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.product.FinishingMethod;
import java.util.List;
import obvatia.bl.product.Product;
import obvatia.bl.customer.Season;

public class ContractStdInventory extends PersistentObject implements IPOChild {

	public ContractStdInventory() {
		this(-1);
	}

	public ContractStdInventory(long id) {
		super(id);
	}

	private ContractWearerFunction contractWearerFunction;
	private Product product;
	private ContractEmbTemp contractEmbTemp;
	private int putInUse;
	private short changesPerWeek;
	private int dispenseCredit;
	private Season season;
	private int seasonChangeMode;
	private FinishingMethod finishingMethod;
	private int fmChangeMode;
	private EmblemTemplate emblemTemplate;
	private char dbFlag;
	private ContractWearerFunction wearerFunction;
	private List defaultPrices;

	public ContractWearerFunction getContractWearerFunction() {
		return contractWearerFunction;
	}

	public void setContractWearerFunction(ContractWearerFunction contractWearerFunction) {
		this.contractWearerFunction = contractWearerFunction;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public ContractEmbTemp getContractEmbTemp() {
		return contractEmbTemp;
	}

	public void setContractEmbTemp(ContractEmbTemp contractEmbTemp) {
		this.contractEmbTemp = contractEmbTemp;
	}

	public int getPutInUse() {
		return putInUse;
	}

	public void setPutInUse(int putInUse) {
		this.putInUse = putInUse;
	}

	public short getChangesPerWeek() {
		return changesPerWeek;
	}

	public void setChangesPerWeek(short changesPerWeek) {
		this.changesPerWeek = changesPerWeek;
	}

	public int getDispenseCredit() {
		return dispenseCredit;
	}

	public void setDispenseCredit(int dispenseCredit) {
		this.dispenseCredit = dispenseCredit;
	}

	public Season getSeason() {
		return season;
	}

	public void setSeason(Season season) {
		this.season = season;
	}

	public int getSeasonChangeMode() {
		return seasonChangeMode;
	}

	public void setSeasonChangeMode(int seasonChangeMode) {
		this.seasonChangeMode = seasonChangeMode;
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public int getFmChangeMode() {
		return fmChangeMode;
	}

	public void setFmChangeMode(int fmChangeMode) {
		this.fmChangeMode = fmChangeMode;
	}

	public void setEmblemTemplate(EmblemTemplate emblemTemplate) {
		this.emblemTemplate = emblemTemplate;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public void setWearerFunction(ContractWearerFunction wearerFunction) {
		this.wearerFunction = wearerFunction;
	}

	public List getDefaultPrices() {
		return defaultPrices;
	}
}
