/*
 * Abstract base for one product, size and finishing-method line of a soil document, implementing
 * IPOChild. It holds whole-number counters in pairs, such as abused and countAbused, cleanReturn
 * and countCleanReturn, and heavySoil and countHeavySoil. It also holds typed rejected and
 * shortage figures, an unrelated-loan flag and a one-character dbFlag. Any link to a header is
 * left to subclasses.
 */
package obvatia.bl.billing;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

public abstract class SoilLine extends PersistentObject implements IPOChild {
    /**
     * Each counter is stored as given, with no check against its count-prefixed partner or against
     * zero, so a count may be above or below the matching figure.
     */
    private int abused;
    private int cleanReturn;
    private int countAbused;
    private int countCleanReturn;
    private int countConverted;
    private int countHeavySoil;
    private int countKeyPad;
    private int countLightFrame;
    private int counted;
    private int delayedEvenExchange;
    private FinishingMethod finishingMethod;
    private int heavySoil;
    private Product product;
    private int rejectedTyped;
    /**
     * These typed figures are separate from SoilCountLine's countRejected and countShortage, and
     * nothing links the two pairs.
     */
    private int shortageTyped;
    private SizeDefinition sizeDefinition;
    private boolean unrelatedLoan;
    /**
     * The only field with a non-zero default: fillDefaultValues sets it to 'I'. If it was never
     * called, the field would keep the char zero value instead.
     */
    private char dbFlag;

    public int getAbused() {
        return abused;
    }

    public void setAbused(int abused) {
        this.abused = abused;
    }

    public int getCleanReturn() {
        return cleanReturn;
    }

    public void setCleanReturn(int cleanReturn) {
        this.cleanReturn = cleanReturn;
    }

    public int getCountAbused() {
        return countAbused;
    }

    public void setCountAbused(int countAbused) {
        this.countAbused = countAbused;
    }

    public int getCountCleanReturn() {
        return countCleanReturn;
    }

    public void setCountCleanReturn(int countCleanReturn) {
        this.countCleanReturn = countCleanReturn;
    }

    public int getCountConverted() {
        return countConverted;
    }

    public void setCountConverted(int countConverted) {
        this.countConverted = countConverted;
    }

    public int getCountHeavySoil() {
        return countHeavySoil;
    }

    public void setCountHeavySoil(int countHeavySoil) {
        this.countHeavySoil = countHeavySoil;
    }

    public int getCountKeyPad() {
        return countKeyPad;
    }

    public void setCountKeyPad(int countKeyPad) {
        this.countKeyPad = countKeyPad;
    }

    public int getCountLightFrame() {
        return countLightFrame;
    }

    public void setCountLightFrame(int countLightFrame) {
        this.countLightFrame = countLightFrame;
    }

    public int getCounted() {
        return counted;
    }

    public void setCounted(int counted) {
        this.counted = counted;
    }

    public int getDelayedEvenExchange() {
        return delayedEvenExchange;
    }

    public void setDelayedEvenExchange(int delayedEvenExchange) {
        this.delayedEvenExchange = delayedEvenExchange;
    }

    public FinishingMethod getFinishingMethod() {
        return finishingMethod;
    }

    public void setFinishingMethod(FinishingMethod finishingMethod) {
        this.finishingMethod = finishingMethod;
    }

    public int getHeavySoil() {
        return heavySoil;
    }

    public void setHeavySoil(int heavySoil) {
        this.heavySoil = heavySoil;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public int getRejectedTyped() {
        return rejectedTyped;
    }

    public void setRejectedTyped(int rejectedTyped) {
        this.rejectedTyped = rejectedTyped;
    }

    public int getShortageTyped() {
        return shortageTyped;
    }

    public void setShortageTyped(int shortageTyped) {
        this.shortageTyped = shortageTyped;
    }

    public SizeDefinition getSizeDefinition() {
        return sizeDefinition;
    }

    public void setSizeDefinition(SizeDefinition sizeDefinition) {
        this.sizeDefinition = sizeDefinition;
    }

    public boolean isUnrelatedLoan() {
        return unrelatedLoan;
    }

    public void setUnrelatedLoan(boolean unrelatedLoan) {
        this.unrelatedLoan = unrelatedLoan;
    }

    public char getDbFlag() {
        return dbFlag;
    }

    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }

    /**
     * Sets every counter to 0, the three references to null, the loan flag to false and dbFlag to
     * 'I'. It calls no base version, and SoilCountLine calls it first from its own reset.
     */
    public void fillDefaultValues() {
        abused = 0;
        cleanReturn = 0;
        countAbused = 0;
        countCleanReturn = 0;
        countConverted = 0;
        countHeavySoil = 0;
        countKeyPad = 0;
        countLightFrame = 0;
        counted = 0;
        delayedEvenExchange = 0;
        finishingMethod = null;
        heavySoil = 0;
        product = null;
        rejectedTyped = 0;
        shortageTyped = 0;
        sizeDefinition = null;
        unrelatedLoan = false;
        dbFlag = 'I';
    }

    public SoilLine() {
        this(-1);
    }

    /**
     * Applies no defaults. SoilCountLine's constructor does so afterwards through its overridden
     * fillDefaultValues.
     */
    public SoilLine(long id) {
        super(id);
    }
}
