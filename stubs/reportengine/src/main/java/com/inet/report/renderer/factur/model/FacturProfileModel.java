// Stand-in for the report engine API: the model of one Factur-X profile.
package com.inet.report.renderer.factur.model;

/**
 * The model of a Factur-X profile: its node tree and the validator of its documents.
 */
public interface FacturProfileModel {

    FacturModelNode getRoot();

    /**
     * @param path the path of a node
     * @return the node, or null if the model has none of this path
     */
    FacturModelNode getNode( ModelPath path );

    /**
     * @return the validator for documents of this profile
     */
    Validator getValidator();
}
