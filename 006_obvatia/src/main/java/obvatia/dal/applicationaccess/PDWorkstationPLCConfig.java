package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.WorkstationPLCConfig;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.exceptions.ServerArchipelException;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

/**
 * The program a workstation's PLC runs for a work order. A configuration may be for the
 * workstation and a customer and distribution point (priority 1), for the workstation and a
 * customer (priority 2) or for the workstation only (priority 3).
 */
@Repository
public class PDWorkstationPLCConfig implements IPersistenceDelegateBasic {

	private static final String SELECT = "select P.WORKSTATIONPLCCONFIG_ID, P.WORKSTATION_ID, P.CUSTOMER_LINK_ID, P.DISTRIBUTIONPOINT_LINK_ID, "
			+ "P.PLCPROGRAM from WORKSTATIONPLCCONFIG P ";

	private static WorkstationPLCConfig read(ResultSet rs) throws SQLException {
		WorkstationPLCConfig config = new WorkstationPLCConfig();
		config.setID(rs.getLong(1));
		config.setWorkstationID(rs.getLong(2));
		config.setCustomerLinkID(rs.getLong(3));
		config.setDistributionPointLinkID(rs.getLong(4));
		// getLong returns 0 for a NULL link, so a configuration without a customer or distribution
		// point reads 0 for that ID.
		config.setPlcProgram(rs.getString(5));
		return config;
	}

	public WorkstationPLCConfig getPLCConfigForWorkorderPrio1(long workstationID, long workorderID) throws ServerArchipelException {
		// SQL NULL never equals a value, so only configurations with both links set can join here.
		// There is no order by, so with several matches the database picks the first.
		return SqlRunner.first(SELECT + "join WORKORDER W on W.CUSTOMER_LINK_ID = P.CUSTOMER_LINK_ID "
				+ "and W.DISTRIBUTIONPOINT_LINK_ID = P.DISTRIBUTIONPOINT_LINK_ID where P.WORKSTATION_ID = ? and W.WORKORDER_ID = ?",
				PDWorkstationPLCConfig::read, workstationID, workorderID);
	}

	public WorkstationPLCConfig getPLCConfigForWorkorderPrio2(long workstationID, long workorderID) throws ServerArchipelException {
		// Requiring a NULL distribution point keeps priority 1 configurations out of this result.
		return SqlRunner.first(SELECT + "join WORKORDER W on W.CUSTOMER_LINK_ID = P.CUSTOMER_LINK_ID "
				+ "where P.DISTRIBUTIONPOINT_LINK_ID is null and P.WORKSTATION_ID = ? and W.WORKORDER_ID = ?", PDWorkstationPLCConfig::read,
				workstationID, workorderID);
	}

	/**
	 * The workstation's own configuration; the work order does not narrow it.
	 */
	public WorkstationPLCConfig getPLCConfigForWorkorderPrio3(long workstationID, long workorderID) throws ServerArchipelException {
		// Both links must be NULL. workorderID is not bound.
		return SqlRunner.first(SELECT + "where P.CUSTOMER_LINK_ID is null and P.DISTRIBUTIONPOINT_LINK_ID is null and P.WORKSTATION_ID = ?",
				PDWorkstationPLCConfig::read, workstationID);
	}

	public boolean existsPLCConfigForWorkstation(long workstationID) throws ServerArchipelException {
		return SqlRunner.exists("select 1 from WORKSTATIONPLCCONFIG where WORKSTATION_ID = ?", workstationID);
	}
}
