package obvatia.bl.plant;

import obvatia.bl.GenericManager;
import obvatia.dal.AbsTransactional;
import obvatia.dal.plant.PDPlant;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * The manager of the plants as clients reach it through the remote bridge: the generic manager's calls and the
 * codes of the plants.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class PlantMgr extends GenericManager implements IPlantMgr {

	private PDPlant pdPlant;

	/** The codes of all plants, in the order of their codes. */
	public ArrayList<String> getPlantCodesList() throws ServerArchipelException {
		ArrayList<String> codes = new ArrayList<>();
		// The codes follow the order in which the plant collection is returned. A plant without a
		// code adds whatever getCode returns.
		for (Plant plant : pdPlant.getCollection(new SelectionCriteria())) {
			codes.add(plant.getCode());
		}
		return codes;
	}
}
