package com.inet.facturx.profiles;

import com.inet.report.renderer.factur.model.FacturModelNode;

import java.util.List;

/**
 * Informed when marking a node as used or unused changes which nodes of a profile model are
 * required.
 */
public interface RequiredChangesListener
{
    /**
     * @param changedNodes the nodes whose required state flipped; may be empty
     */
    void requiredStateChanged( List<FacturModelNode> changedNodes );
}
