/*
 * Copies the connection settings of a local print server (host name, web server port and protocol)
 * between the stored object and the resource the client sees, along with the system user ID and
 * timestamp.
 */
package obvatia.rest.client.mappers;

import obvatia.bl.applicationaccess.LocalPrintServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.LocalPrintServerResource;

import org.springframework.stereotype.Service;

/**
 * Maps LocalPrintServer objects to and from their client resources.
 */
@Service
public class LocalPrintServerMapper implements GenericMapper<LocalPrintServerResource, LocalPrintServer> {

	@Override
	public void updateResourceFromPO(LocalPrintServerResource resource, LocalPrintServer persistentObj) throws ServerArchipelException {
		// Each field is copied as is, with no check or conversion. updatePOFromResource writes
		// back the same five fields, so a field added here needs its pair there.
		resource.setHostname(persistentObj.getHostname());
		resource.setWebsrvPort(persistentObj.getWebsrvPort());
		resource.setProtocol(persistentObj.getProtocol());
		resource.setSystemUserID(persistentObj.getSystemUserID());
		resource.setTimestamp(persistentObj.getTimestamp());
	}

	@Override
	public void updatePOFromResource(LocalPrintServer persistentObj, LocalPrintServerResource resource) throws ServerArchipelException {
		persistentObj.setHostname(resource.getHostname());
		persistentObj.setWebsrvPort(resource.getWebsrvPort());
		persistentObj.setProtocol(resource.getProtocol());
		persistentObj.setSystemUserID(resource.getSystemUserID());
		persistentObj.setTimestamp(resource.getTimestamp());
	}
}
