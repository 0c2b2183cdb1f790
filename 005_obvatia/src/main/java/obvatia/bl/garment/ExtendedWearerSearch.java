/*
 * Result row of an extended wearer search. It is built around one WearerEmployment, with that
 * wearer's id, a display Language, a change-allowed switch and a work order count.
 * fillFromWearerEmployment copies the employment's id, keeps the employment and language, and
 * derives wearerID from the employment's wearer. changeAllowed and noOfWorkOrdersPerWearer are not
 * touched by the fill and must be set separately.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Language;

public class ExtendedWearerSearch extends PersistentObject {

    private boolean changeAllowed;
    private long noOfWorkOrdersPerWearer;
    private long wearerID;
    private WearerEmployment wearerEmployment;
    private Language language;

    public ExtendedWearerSearch() {
        this(-1);
    }

    public ExtendedWearerSearch(long id) {
        super(id);
    }

    public boolean isChangeAllowed() {
        return changeAllowed;
    }

    public void setChangeAllowed(boolean changeAllowed) {
        this.changeAllowed = changeAllowed;
    }

    public long getNoOfWorkOrdersPerWearer() {
        return noOfWorkOrdersPerWearer;
    }

    public void setNoOfWorkOrdersPerWearer(long noOfWorkOrdersPerWearer) {
        this.noOfWorkOrdersPerWearer = noOfWorkOrdersPerWearer;
    }

    public long getWearerID() {
        return wearerID;
    }

    public void setWearerID(long wearerID) {
        this.wearerID = wearerID;
    }

    public WearerEmployment getWearerEmployment() {
        return wearerEmployment;
    }

    public void setWearerEmployment(WearerEmployment wearerEmployment) {
        this.wearerEmployment = wearerEmployment;
    }

    public Language getLanguage() {
        return language;
    }

    public void setLanguage(Language language) {
        this.language = language;
    }

    /**
     * Takes the row from the wearer employment: same ID, the employment itself, its wearer's ID
     * and the language the descriptions are shown in.
     */
    public void fillFromWearerEmployment(WearerEmployment wearerEmployment, Language language) {
        // Reading the id first means a null employment throws NullPointerException before any
        // field is changed.
        setID(wearerEmployment.getID());
        this.wearerEmployment = wearerEmployment;
        // An employment without a wearer yields -1 instead of a NullPointerException. Otherwise it
        // is the wearer's id, so a wearer with id 42 gives 42.
        this.wearerID = wearerEmployment.getWearer() == null ? -1 : wearerEmployment.getWearer().getID();
        this.language = language;
    }
}
