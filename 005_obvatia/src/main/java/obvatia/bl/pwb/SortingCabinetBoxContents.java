/*
 * Persistent link record placing one UniqueResidentialItem, held in the field uri, into one
 * SortingCabinetBox; both references start null.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;

public class SortingCabinetBoxContents extends PersistentObject {

    private SortingCabinetBox sortingCabinetBox;
    /**
     * uri names a UniqueResidentialItem object, not a string identifier.
     */
    private UniqueResidentialItem uri;

    public SortingCabinetBoxContents() {
        this(-1);
    }

    public SortingCabinetBoxContents(long id) {
        super(id);
    }

    public SortingCabinetBox getSortingCabinetBox() {
        return sortingCabinetBox;
    }

    public void setSortingCabinetBox(SortingCabinetBox sortingCabinetBox) {
        this.sortingCabinetBox = sortingCabinetBox;
    }

    public UniqueResidentialItem getUri() {
        return uri;
    }

    public void setUri(UniqueResidentialItem uri) {
        this.uri = uri;
    }
}
