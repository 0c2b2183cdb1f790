/*
 * Carries settings layered on the BM6 base persistent object: a weekly usage, several boolean
 * options, three change flags, a message string and two child lists of delivery-day and history
 * records. Construction runs fillDefaultValues, which resets the base fields first. It then sets
 * every flag to false, the usage to 0, the message to an empty string and both lists to null.
 */
package obvatia.bl.billing;

import obvatia.bl.billing.bm6.BasicPersistentObjectBM6;

import java.util.List;

public class PLPCBM6 extends BasicPersistentObjectBM6 {
    /**
     * The three changed flags are plain booleans that this class never sets on its own. For
     * example, calling setWeeklyUsage leaves changedWeeklyUsage as it was, so callers must raise
     * the flags themselves.
     */
    private boolean changedNoOfDelDays;
    private boolean changedPLPCFactor;
    private boolean changedWeeklyUsage;
    private String messageQMG;
    /**
     * Both child lists start as null, not empty, so callers must check for null before iterating.
     * The getters return the stored list itself, so changes made through it affect this object.
     */
    private List<PLPCBM6DelDays> plpcBM6DelDays;
    private List<PLPCBM6History> plpcBM6History;
    private boolean specificMaintInv;
    private boolean variableDeliveryQuantity;
    private int weeklyUsage;

    public PLPCBM6() {
        this(-1);
    }

    public PLPCBM6(long id) {
        super(id);
        fillDefaultValues();
    }

    public boolean isChangedNoOfDelDays() {
        return changedNoOfDelDays;
    }

    public void setChangedNoOfDelDays(boolean changedNoOfDelDays) {
        this.changedNoOfDelDays = changedNoOfDelDays;
    }

    public boolean isChangedPLPCFactor() {
        return changedPLPCFactor;
    }

    public void setChangedPLPCFactor(boolean changedPLPCFactor) {
        this.changedPLPCFactor = changedPLPCFactor;
    }

    public boolean isChangedWeeklyUsage() {
        return changedWeeklyUsage;
    }

    public void setChangedWeeklyUsage(boolean changedWeeklyUsage) {
        this.changedWeeklyUsage = changedWeeklyUsage;
    }

    public String getMessageQMG() {
        return messageQMG;
    }

    public void setMessageQMG(String messageQMG) {
        this.messageQMG = messageQMG;
    }

    public List<PLPCBM6DelDays> getPlpcBM6DelDays() {
        return plpcBM6DelDays;
    }

    public void setPlpcBM6DelDays(List<PLPCBM6DelDays> plpcBM6DelDays) {
        this.plpcBM6DelDays = plpcBM6DelDays;
    }

    public List<PLPCBM6History> getPlpcBM6History() {
        return plpcBM6History;
    }

    public void setPlpcBM6History(List<PLPCBM6History> plpcBM6History) {
        this.plpcBM6History = plpcBM6History;
    }

    public boolean isSpecificMaintInv() {
        return specificMaintInv;
    }

    public void setSpecificMaintInv(boolean specificMaintInv) {
        this.specificMaintInv = specificMaintInv;
    }

    public boolean isVariableDeliveryQuantity() {
        return variableDeliveryQuantity;
    }

    public void setVariableDeliveryQuantity(boolean variableDeliveryQuantity) {
        this.variableDeliveryQuantity = variableDeliveryQuantity;
    }

    public int getWeeklyUsage() {
        return weeklyUsage;
    }

    public void setWeeklyUsage(int weeklyUsage) {
        this.weeklyUsage = weeklyUsage;
    }

    public void fillDefaultValues() {
        super.fillDefaultValues();
        changedNoOfDelDays = false;
        changedPLPCFactor = false;
        changedWeeklyUsage = false;
        // The message defaults to an empty string while the lists default to null. After
        // construction getMessageQMG is therefore non-null, but the two list getters are not.
        messageQMG = "";
        plpcBM6DelDays = null;
        plpcBM6History = null;
        specificMaintInv = false;
        variableDeliveryQuantity = false;
        weeklyUsage = 0;
    }
}
