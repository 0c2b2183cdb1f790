/*
 * Holds one standard inventory entry: a product with a finishing method, a season and an emblem
 * template for a wearer function, plus change, credit and put-in-use settings and its prices.
 * Prices sit in two places, a list of default prices and a single actual price. The two are kept
 * apart, and no code here picks one from the other. The dbFlag field, also found on the
 * StandardLocation types, starts at 'X' and is only stored and returned.
 */
package obvatia.bl.garment;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Season;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;

import java.util.ArrayList;
import java.util.List;

public class StandardInventory extends PersistentObject implements IPOChild {

    /**
     * Every new object starts with 'X'. setDbFlag may replace it with any char, because nothing
     * checks the value.
     */
    private char dbFlag = 'X';
    /**
     * Not taken from defaultPrices. A caller sets it separately, so it may or may not be one of
     * the listed prices.
     */
    private DefaultWearerInvPrice actualPrice;
    private short changesPerWeek;
    private List<DefaultWearerInvPrice> defaultPrices;
    private int dispenseCredit;
    private EmblemTemplate emblemTemplate;
    private FinishingMethod finishingMethod;
    /**
     * Both change modes are plain ints with no constants or checks here. Any meaning of a value
     * lies with the code that reads it.
     */
    private int fmChangeMode;
    /**
     * Kept beside dispenseCredit. setDispenseCredit does not move the old value here, so a caller
     * that needs the earlier credit must store it itself.
     */
    private int prevDispenseCredit;
    private Product product;
    private int putInUse;
    private Season season;
    private int seasonChangeMode;
    private WearerFunction wearerFunction;

    public StandardInventory() {
        this(-1);
    }

    public StandardInventory(long id) {
        super(id);
    }

    public char getDbFlag() {
        return dbFlag;
    }

    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }

    public DefaultWearerInvPrice getActualPrice() {
        return actualPrice;
    }

    public void setActualPrice(DefaultWearerInvPrice actualPrice) {
        this.actualPrice = actualPrice;
    }

    public short getChangesPerWeek() {
        return changesPerWeek;
    }

    public void setChangesPerWeek(short changesPerWeek) {
        this.changesPerWeek = changesPerWeek;
    }

    public List<DefaultWearerInvPrice> getDefaultPrices() {
        return defaultPrices;
    }

    /** Takes the prices of a subtype (contract prices) too, as a list of their own. */
    public void setDefaultPrices(List<? extends DefaultWearerInvPrice> defaultPrices) {
        // A null argument leaves the field null rather than empty. The copy is shallow: price
        // objects are shared, but later adds or removes on the caller's list do not reach this
        // one. getDefaultPrices returns the stored list itself, so edits made through it change
        // this object.
        this.defaultPrices = defaultPrices == null ? null : new ArrayList<>(defaultPrices);
    }

    public int getDispenseCredit() {
        return dispenseCredit;
    }

    public void setDispenseCredit(int dispenseCredit) {
        this.dispenseCredit = dispenseCredit;
    }

    public EmblemTemplate getEmblemTemplate() {
        return emblemTemplate;
    }

    public void setEmblemTemplate(EmblemTemplate emblemTemplate) {
        this.emblemTemplate = emblemTemplate;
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

    public int getPrevDispenseCredit() {
        return prevDispenseCredit;
    }

    public void setPrevDispenseCredit(int prevDispenseCredit) {
        this.prevDispenseCredit = prevDispenseCredit;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public int getPutInUse() {
        return putInUse;
    }

    public void setPutInUse(int putInUse) {
        this.putInUse = putInUse;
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

    public WearerFunction getWearerFunction() {
        return wearerFunction;
    }

    public void setWearerFunction(WearerFunction wearerFunction) {
        this.wearerFunction = wearerFunction;
    }
}
