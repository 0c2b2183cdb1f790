// Stand-in for the report engine API: gives the model of each Factur-X profile.
package com.inet.report.renderer.factur;

import com.inet.report.renderer.factur.model.FacturProfileModel;
import com.inet.report.renderer.factur.model.ProfileLevel;

/**
 * Gives the model of a Factur-X profile.
 */
public interface FacturModelProvider {

    /**
     * @param profileLevel the profile
     * @return its model, or null if it cannot be built
     */
    FacturProfileModel getProfileMode( ProfileLevel profileLevel );
}
