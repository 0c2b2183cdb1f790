package obvatia.bl.uhf;

import obvatia.bl.GenericService;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.plant.Plant;
import obvatia.dal.billing.BillingSql;
import obvatia.dto.uhfconcentrator.ConcentratorRequestDTO;
import obvatia.dto.uhfconcentrator.UhfConcentratorConfigurationResponseDTO;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Service;

@Service
public class UHFConcetratorService extends GenericService {

	/**
	 * The configuration of the concentrator with the request's code: the concentrator with its
	 * plant and the workstations it serves with their UHF readers (ID -1 and nothing else when no
	 * concentrator has the code).
	 */
	public UhfConcentratorConfigurationResponseDTO getUhfConcentratorConfiguration(ConcentratorRequestDTO request) throws ServerArchipelException {
		// Any ID not above zero counts as no concentrator, and the response then carries -1.
		long id = BillingSql.longValue("select UHFCONCENTRATOR_ID from UHFCONCENTRATOR where CODE = ?", request.getCode());
		UhfConcentratorConfigurationResponseDTO configuration = new UhfConcentratorConfigurationResponseDTO(id > 0 ? id : -1);
		if (id > 0) {
			UHFConcentrator concentrator = genericLoadInfo(id, UHFConcentrator.class);
			if (concentrator.getPlant() != null) {
				// The plant is reloaded by its ID and replaces the one the concentrator load gave.
				concentrator.setPlant(genericLoadInfo(concentrator.getPlant().getID(), Plant.class));
			}
			configuration.setUhfConcentrator(concentrator);
			// Workstations come in ascending ID order, so the list is the same on every request
			// for an unchanged configuration.
			for (long workstationID : BillingSql.list("select WORKSTATION_ID from WORKSTATION where UHFCONCENTRATOR_ID = ? order by WORKSTATION_ID",
					rs -> rs.getLong(1), id)) {
				configuration.getWorkstations().add(genericLoad(workstationID, Workstation.class));
			}
		}
		return configuration;
	}
}
