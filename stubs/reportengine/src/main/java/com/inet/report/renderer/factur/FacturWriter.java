// Stand-in for the report engine API: writes the Factur-X document of one report run.
package com.inet.report.renderer.factur;

import com.inet.report.ReportException;

/**
 * Writes the Factur-X document of a report run. The engine calls nextRow for each record and
 * build at the end.
 */
public interface FacturWriter {

    /**
     * @return 0 if no data group is set, else the field index of the data group plus one
     */
    int dataGroup();

    /**
     * Reads the field values of the current record.
     *
     * @throws ReportException if the values cannot be taken
     */
    void nextRow() throws ReportException;

    /**
     * @return the XML document
     * @throws ReportException if the document cannot be written or is invalid
     */
    byte[] build() throws ReportException;
}
