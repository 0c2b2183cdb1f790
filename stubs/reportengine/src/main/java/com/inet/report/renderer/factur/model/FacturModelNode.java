// Stand-in for the report engine API: a node (element or attribute) of a Factur-X model.
package com.inet.report.renderer.factur.model;

import java.util.List;

/**
 * An element or attribute of the Factur-X XML.
 */
public interface FacturModelNode {

    /**
     * @param <T> the node type of the model
     * @return the child nodes
     */
    <T extends FacturModelNode> List<T> getChildren();

    /**
     * @return the parent node, null for the root
     */
    FacturModelNode getParent();

    String getName();

    /**
     * @return the type of the node's value, null if it takes no value
     */
    ContentType getType();

    int getMinOccurrence();

    int getMaxOccurrence();

    /**
     * @return true if the node has to be present
     */
    boolean isRequired();

    boolean isAttribute();

    Namespace getNamespace();

    ModelPath getPath();

    /**
     * @return the name shown to users, or null
     */
    String getDisplayName();

    String getDescription();

    /**
     * @return the business term codes of the node, e.g. BT-1
     */
    List<String> getBusinessTerms();
}
