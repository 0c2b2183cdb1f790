package obvatia.bl.uhf;

import obvatia.bl.GenericService;
import obvatia.dal.billing.BillingSql;
import obvatia.dto.uhfconcentrator.ConcentratorRequestDTO;
import obvatia.dto.uhfconcentrator.UhfConcentratorConfigurationResponseDTO;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Service;

@Service
public class UHFConcetratorService extends GenericService {

	/**
	 * The configuration of the concentrator with the request's code, identified by the
	 * concentrator's ID (-1 when no concentrator has the code).
	 */
	public UhfConcentratorConfigurationResponseDTO getUhfConcentratorConfiguration(ConcentratorRequestDTO request) throws ServerArchipelException {
		long id = BillingSql.longValue("select UHFCONCENTRATOR_ID from UHFCONCENTRATOR where CODE = ?", request.getCode());
		return new UhfConcentratorConfigurationResponseDTO(id > 0 ? id : -1);
	}
}
