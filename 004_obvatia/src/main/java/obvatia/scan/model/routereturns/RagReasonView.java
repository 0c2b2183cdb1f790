/*
 * Holds the session state of that dialog: the rag reasons offered, loaded per customer, and the
 * one chosen.
 */
package obvatia.scan.model.routereturns;

import obvatia.bl.scan.RagReason;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import obvatia.x.util.Utils;

import jakarta.enterprise.context.SessionScoped;
import jakarta.inject.Named;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The select-rag-reason dialog of route returns.
 */
@Named
@SessionScoped
public class RagReasonView implements Serializable {

    private static final long serialVersionUID = 1L;

    private RagReason ragReason;
    private List<RagReason> ragReasonList = new ArrayList<>();

    /**
     * The rag reasons set up for the customer; a customer without its own gets all active ones.
     */
    public void loadRagReasonList(long customerID) throws ServerArchipelException {
        // The first query fetches the reasons filtered for this customer. Only when it returns
        // none does a second query fetch every reason whose active flag is Y. If the first query
        // throws, the list keeps its old contents; if the fallback throws, the list stays empty.
        // Loading never touches ragReason, even when that reason is not in the new list.
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("filterForCustomerRagReason", 1, Long.valueOf(customerID), 9);
        ragReasonList = Utils.getProxy().getScanMgr().genericGetAll(sc, RagReason.class);
        if (ragReasonList.isEmpty()) {
            SelectionCriteria all = new SelectionCriteria();
            all.addCondition("active", 1, "Y", 9);
            ragReasonList = Utils.getProxy().getScanMgr().genericGetAll(all, RagReason.class);
        }
    }

    public RagReason getRagReason() {
        return ragReason;
    }

    public void setRagReason(RagReason ragReason) {
        this.ragReason = ragReason;
    }

    public List<RagReason> getRagReasonList() {
        return ragReasonList;
    }
}
