package obvatia.rest.client.entities;

import obvatia.bl.applicationaccess.FormPrintConfiguration;

/**
 * Client-side data holder for a FormPrintConfiguration.
 */
public class FormPrintConfigurationResource extends PersistentResource<FormPrintConfiguration> {
}
