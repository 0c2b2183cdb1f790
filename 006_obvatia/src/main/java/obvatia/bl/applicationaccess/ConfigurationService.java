/*
 * Hands the selection criteria straight to the unique-ID configuration persistence object and
 * returns the list it loads, with nothing filtered or cached here.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.GenericService;
import obvatia.dal.applicationaccess.PDUniqueIdConfiguration;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;

import org.springframework.stereotype.Service;

/**
 * Configuration the other services read: the ID code ranges.
 */
@Service
public class ConfigurationService extends GenericService {

	private PDUniqueIdConfiguration pdUniqueIdConfiguration;

	public ArrayList<UniqueIdConfiguration> getAllUniqueIdConfigurations(SelectionCriteria sc) throws ServerArchipelException {
		// Any ServerArchipelException from the load reaches the caller unchanged.
		return pdUniqueIdConfiguration.getCollection(sc);
	}
}
