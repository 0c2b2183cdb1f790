// Stand-in for the report engine API: saves, loads and sets up reports.
package com.inet.report;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;
import java.util.Properties;

/**
 * Saves and loads reports (in Java serialization, the stand-in's report format) and sets the
 * parameters of a run.
 */
public class RDC {

    private RDC() {
    }

    /**
     * @param out where to write the report
     * @param engine the report
     * @throws IOException if writing fails
     */
    public static void saveEngine( OutputStream out, Engine engine ) throws IOException {
        ObjectOutputStream objects = new ObjectOutputStream( out );
        objects.writeObject( engine );
        objects.flush();
    }

    /**
     * @param reportFile the location of the report
     * @param in the saved report
     * @param exportFormat the format to export to
     * @param userProperties the user's properties, may be null
     * @return the report
     * @throws IOException if reading fails or the data is no report
     */
    public static Engine loadEngine( URL reportFile, InputStream in, String exportFormat, Properties userProperties ) throws IOException {
        Engine engine;
        try {
            engine = (Engine)new ObjectInputStream( in ).readObject();
        } catch( ClassNotFoundException | ClassCastException e ) {
            throw new IOException( "No report: " + reportFile, e );
        }
        engine.reportFile = reportFile;
        engine.exportFormat = exportFormat;
        engine.userProperties = new Properties();
        if( userProperties != null ) {
            engine.userProperties.putAll( userProperties );
        }
        return engine;
    }

    /**
     * Sets the parameters of the next run.
     *
     * @param engine the report
     * @param properties the parameter values, added to the user properties of the report
     * @param locale the locale of the run, null to keep the report's
     * @param defaults values for parameters the properties do not give, may be null
     */
    public static void setEngineParams( Engine engine, Properties properties, Locale locale, Properties defaults ) {
        if( defaults != null ) {
            defaults.forEach( engine.userProperties::putIfAbsent );
        }
        engine.userProperties.putAll( properties );
        if( locale != null ) {
            engine.locale = locale;
        }
    }
}
