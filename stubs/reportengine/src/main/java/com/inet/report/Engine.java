// Stand-in for the report engine API: a report with its fields and records, run to an export.
package com.inet.report;

import com.inet.plugin.ServerPluginManager;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.output.DocumentOutputStream;
import com.inet.report.renderer.base.RenderSession;
import com.inet.report.renderer.factur.FacturProvider;
import com.inet.report.renderer.factur.FacturWriter;
import com.inet.report.renderer.factur.FieldManager;

import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * A report: its fields, its records and its Factur-X settings. This stand-in has no layout; it
 * runs a report to the Factur-X export only, through the registered {@link FacturProvider}.
 */
public class Engine implements Serializable {

    /** The export format of the Factur-X XML. */
    public static final String EXPORT_FACTURX = "factur";

    transient URL reportFile;

    String exportFormat;

    Properties userProperties = new Properties();

    private final Properties metaProperties = new Properties();

    Locale locale = Locale.getDefault();

    private final List<Field> fields = new ArrayList<>();

    private final List<Object[]> records = new ArrayList<>();

    private FacturXSettings facturXSettings;

    private transient DocumentOutputStream output;

    private transient String errorMsg;

    private transient boolean executed;

    /**
     * @param reportFile the location of the report
     * @param exportFormat the format to export to, {@link #EXPORT_FACTURX}
     */
    public Engine( URL reportFile, String exportFormat ) {
        this.reportFile = reportFile;
        this.exportFormat = exportFormat;
    }

    /**
     * @param field a field to place in the report; it is used from now on
     */
    public void addField( Field field ) {
        field.used = true;
        fields.add( field );
    }

    /**
     * @return the fields of the report
     */
    public List<Field> getFields() {
        return Collections.unmodifiableList( fields );
    }

    /**
     * @param values one value per field, in the order the fields were added
     */
    public void addRecord( Object... values ) {
        if( values.length != fields.size() ) {
            throw new IllegalArgumentException( "A record needs " + fields.size() + " values, not " + values.length );
        }
        records.add( values.clone() );
    }

    public void setFacturXSettings( FacturXSettings facturXSettings ) {
        this.facturXSettings = facturXSettings;
    }

    /**
     * @return the Factur-X settings of the report
     * @throws ReportException if the report has none
     */
    public FacturXSettings getFacturXSettings() throws ReportException {
        if( facturXSettings == null ) {
            throw ReportExceptionFactory.createReportException( ReportErrorCode.NoFacturXSettings, reportFile );
        }
        return facturXSettings;
    }

    public URL getReportFile() {
        return reportFile;
    }

    public Properties getUserProperties() {
        return userProperties;
    }

    /**
     * @return properties that steer the run, e.g. "facturerror" = "true" to get the Factur-X
     *         document even if it has errors
     */
    public Properties getMetaProperties() {
        return metaProperties;
    }

    public Locale getLocale() {
        return locale;
    }

    /**
     * @param output where the run writes the exported document
     */
    public void setDocumentOutput( DocumentOutputStream output ) {
        this.output = output;
    }

    /**
     * Runs the report: hands every record to a Factur-X writer of the registered provider and
     * writes the document to the document output. An error of the export is kept as error message.
     *
     * @throws ReportException if the report has no Factur-X settings
     */
    public void execute() throws ReportException {
        if( !EXPORT_FACTURX.equals( exportFormat ) ) {
            throw new UnsupportedOperationException( "This stand-in exports Factur-X only, not " + exportFormat );
        }
        FacturXSettings settings = getFacturXSettings();
        errorMsg = null;
        try( RenderSession session = RenderSession.start( this ) ) {
            FacturProvider provider = ServerPluginManager.getInstance().getOptionalInstance( FacturProvider.class );
            if( provider == null ) {
                errorMsg = "No Factur-X plug-in is loaded";
            } else {
                RecordFields current = new RecordFields();
                FacturWriter writer = provider.createInstance( settings, current, "true".equals( metaProperties.getProperty( "facturerror" ) ) );
                for( Object[] record : records ) {
                    current.record = record;
                    writer.nextRow();
                }
                byte[] document = writer.build();
                if( output != null ) {
                    output.write( document );
                }
            }
        } catch( ReportException | IOException e ) {
            errorMsg = e.getMessage();
        }
        executed = true;
    }

    /**
     * @return the number of pages of the run: the Factur-X export is one document on one page
     * @throws IllegalStateException if the report was not run
     */
    public int getPageCount() {
        if( !executed ) {
            throw new IllegalStateException( "The report was not run" );
        }
        return 1;
    }

    /**
     * @return the error of the last run, null if it had none
     */
    public String getErrorMsg() {
        return errorMsg;
    }

    /**
     * The values of the record the run is at.
     */
    private class RecordFields implements FieldManager {

        private Object[] record;

        @Override
        public Object getFieldValueByField( boolean rawValue, Field field ) {
            int index = fields.indexOf( field );
            return index < 0 || record == null ? null : record[index];
        }

        @Override
        public int getFieldIndex( Field field ) {
            return fields.indexOf( field instanceof GroupField ? ((GroupField)field).getField() : field );
        }
    }
}
