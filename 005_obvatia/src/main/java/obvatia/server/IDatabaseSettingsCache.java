package obvatia.server;

import obvatia.exceptions.ServerArchipelException;

import java.util.Locale;

/**
 * Settings of the database the application server works on, kept by the server.
 */
public interface IDatabaseSettingsCache {

    String getEnvironmentName();

    String getCompanyShortName();

    Locale getCustomerLocale();

    /**
     * Unlike the other getters here, the reference week and year can fail with
     * ServerArchipelException.
     */
    int getReferenceWeek() throws ServerArchipelException;

    int getReferenceYear() throws ServerArchipelException;

    boolean isScansExtraloggingEnabled();
}
