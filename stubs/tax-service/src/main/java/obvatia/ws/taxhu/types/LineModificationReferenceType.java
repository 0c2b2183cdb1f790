/*
 * Stand-in for the tax web service's generated binding type LineModificationReferenceType (invoice
 * data schema, not available here); called members only.
 */
package obvatia.ws.taxhu.types;

import java.math.BigInteger;

public class LineModificationReferenceType {
    protected BigInteger lineNumberReference;
    protected LineOperationType lineOperation;

    public void setLineNumberReference(BigInteger value) {
        this.lineNumberReference = value;
    }

    public void setLineOperation(LineOperationType value) {
        this.lineOperation = value;
    }
}
