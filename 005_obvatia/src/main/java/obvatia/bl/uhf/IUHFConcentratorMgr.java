/*
 * Contract for updating reader statuses and fetching the tag filter list. The bulk update takes a
 * list of IDs and returns nothing. The single update takes a boxed Long ID and returns an int.
 */
package obvatia.bl.uhf;

import obvatia.bl.IGenericManager;
import obvatia.dto.uhfconcentrator.TagFilterListDTO;
import obvatia.exceptions.ServerArchipelException;

import java.util.List;

/**
 * UHF concentrator manager; implemented by the application server's UHFConcentratorMgr.
 */
public interface IUHFConcentratorMgr extends IGenericManager {

	void updateStatusForUnattendedUhfReaderConfigurationList(List<Long> uhfReaderConfigurationList, int status) throws ServerArchipelException;

	int updateUhfReaderStatus(Long uhfReaderConfigurationId, int status) throws ServerArchipelException;

	TagFilterListDTO getUhfTagFilterList() throws ServerArchipelException;
}
