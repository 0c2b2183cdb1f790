// Stand-in for the report engine API: the extension through which the engine writes Factur-X.
package com.inet.report.renderer.factur;

import com.inet.report.FacturXSettings;
import com.inet.report.ReportException;

/**
 * Extension registered by the Factur-X plug-in; the engine uses it for the Factur-X export.
 */
public interface FacturProvider {

    /**
     * @param settings the Factur-X settings of the report
     * @param renderer gives the field values of the current record
     * @param errorDeactivate true to return the document even if it has errors
     * @return a writer for one report run
     * @throws ReportException if the writer cannot be prepared
     */
    FacturWriter createInstance( FacturXSettings settings, FieldManager renderer, boolean errorDeactivate ) throws ReportException;

    /**
     * @return the provider of the profile models
     */
    FacturModelProvider getModelProvider();
}
