package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class ExtendedWearerInventorySearch extends PersistentObject {

    private ExtendedWearerSearch extendedWearerSearch;

    public ExtendedWearerInventorySearch() {
        this(-1);
    }

    public ExtendedWearerInventorySearch(long id) {
        super(id);
    }

    public ExtendedWearerSearch getExtendedWearerSearch() {
        return extendedWearerSearch;
    }

    public void setExtendedWearerSearch(ExtendedWearerSearch extendedWearerSearch) {
        this.extendedWearerSearch = extendedWearerSearch;
    }
}
