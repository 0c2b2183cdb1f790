// Stand-in for the report engine API: the Factur-X profiles.
package com.inet.report.renderer.factur.model;

/**
 * The Factur-X profiles, each with the name of its property file and its guideline identifier (BT-24).
 */
public enum ProfileLevel {
    MINIMUM( "minimum", "urn:factur-x.eu:1p0:minimum" ),
    BASIC_WL( "basicwl", "urn:factur-x.eu:1p0:basicwl" ),
    BASIC( "basic", "urn:cen.eu:en16931:2017#compliant#urn:factur-x.eu:1p0:basic" ),
    EN16931( "en16931", "urn:cen.eu:en16931:2017" ),
    EXTENDED( "extended", "urn:cen.eu:en16931:2017#conformant#urn:factur-x.eu:1p0:extended" );

    /** The name of the profile's property file, without ".properties". */
    public final String propertyFileName;

    /** The guideline identifier written into the document. */
    public final String specIdentifier;

    ProfileLevel( String propertyFileName, String specIdentifier ) {
        this.propertyFileName = propertyFileName;
        this.specIdentifier = specIdentifier;
    }
}
