// Stand-in for the report engine API: the Factur-X settings of a report.
package com.inet.report;

import com.inet.report.renderer.factur.model.ProfileLevel;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The Factur-X export settings of a report: the profile, the report field for each model path and
 * the group that forms one invoice.
 */
public class FacturXSettings implements Serializable {

    private final ProfileLevel profile;

    private final HashMap<String, Field> fields;

    private final GroupField dataGroup;

    /**
     * @param profile the Factur-X profile to write
     * @param fields the report field for each model node, keyed by the string form of the node's model path
     * @param dataGroup the group that forms one invoice, or null
     */
    public FacturXSettings( ProfileLevel profile, Map<String, Field> fields, GroupField dataGroup ) {
        this.profile = profile;
        this.fields = new HashMap<>( fields );
        this.dataGroup = dataGroup;
    }

    public ProfileLevel getProfile() {
        return profile;
    }

    /**
     * @return a copy of the mapping from model path to report field
     */
    public HashMap<String, Field> getFields() {
        return new HashMap<>( fields );
    }

    /**
     * @return the group that forms one invoice, or null
     */
    public GroupField getDataGroup() {
        return dataGroup;
    }
}
