/*
 * Reads the finishing method IDs linked to one plant department in PLANTDEPARTMENTFINMETHOD.
 */
package obvatia.dal.plant;

import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.applicationaccess.SqlRunner;
import obvatia.exceptions.ServerArchipelException;

import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * The finishing methods a plant department carries out.
 */
@Repository
public class PDPlantDepartmentFinMethod implements IPersistenceDelegateBasic {

	/**
	 * The query has no ORDER BY, so callers must not rely on the order of the returned IDs.
	 */
	public List<Long> getAllFinishingMethodIDsForPlantDepartment(long plantDepartmentID) throws ServerArchipelException {
		return SqlRunner.list("select FINISHINGMETHOD_ID from PLANTDEPARTMENTFINMETHOD where PLANTDEPARTMENT_ID = ?", rs -> rs.getLong(1),
				plantDepartmentID);
	}
}
