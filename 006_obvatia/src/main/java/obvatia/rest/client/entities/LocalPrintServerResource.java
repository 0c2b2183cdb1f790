package obvatia.rest.client.entities;

import obvatia.bl.applicationaccess.LocalPrintServer;

/**
 * Client-side data holder for a LocalPrintServer.
 */
public class LocalPrintServerResource extends PersistentResource<LocalPrintServer> {
}
