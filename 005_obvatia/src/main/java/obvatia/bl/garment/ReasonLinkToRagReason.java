/*
 * Persistent link record holding one rag reason id as a plain long, 0 until set; ReasonCode
 * reaches its rag reason through it.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class ReasonLinkToRagReason extends PersistentObject {

    private long ragReasonID;

    public ReasonLinkToRagReason() {
        this(-1);
    }

    public ReasonLinkToRagReason(long id) {
        super(id);
    }

    public long getRagReasonID() {
        return ragReasonID;
    }

    public void setRagReasonID(long ragReasonID) {
        this.ragReasonID = ragReasonID;
    }
}
