package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

public class VertexTransactionLog extends PersistentObject {
    public VertexTransactionLog() {
        this(-1);
    }

    public VertexTransactionLog(long id) {
        super(id);
        fillDefaultValues();
    }

    public void fillDefaultValues() {
    }
}
