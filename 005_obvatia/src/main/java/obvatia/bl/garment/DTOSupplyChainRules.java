package obvatia.bl.garment;

import java.io.Serializable;

public class DTOSupplyChainRules implements Serializable {

    private long preferredExternalSupplierID;
    private long preferredInternalSupplierID;

    public long getPreferredExternalSupplierID() {
        return preferredExternalSupplierID;
    }

    public long getPreferredInternalSupplierID() {
        return preferredInternalSupplierID;
    }
}
