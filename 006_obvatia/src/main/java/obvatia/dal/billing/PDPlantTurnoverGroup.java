package obvatia.dal.billing;

import org.springframework.stereotype.Repository;

import obvatia.exceptions.ServerArchipelException;

/**
 * Commission percentages of turnover groups per plant (PLANTTURNOVERGROUP).
 */
@Repository
public class PDPlantTurnoverGroup {

	/** @return the commission percentage of the turnover group in the plant, 0 when none is set */
	public double getPergentageForTurnoverPlant(long turnoverGroupID, long plantID) throws ServerArchipelException {
		// A stored percentage of 0 and a missing row both give 0, so the result cannot tell them
		// apart.
		return BillingSql.doubleValue("select COMMISSIONPERCENTAGE from PLANTTURNOVERGROUP where TURNOVERGROUP_ID = ? and PLANT_ID = ?", turnoverGroupID,
				plantID);
	}
}
