/*
 * Persists which containers are on a route control, keyed by the pair of route control ID and
 * container ID, and looks them up with direct queries. loadInfo, create and store bind both keys,
 * so the object's container must be set before any of them, and none of them generates an ID.
 * REMOVE uses only the route control ID and so deletes every container row of that route control.
 */
package obvatia.dal.billing;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.billing.RouteControlContainer;
import obvatia.bl.delivery.RouteControlContainerInfoDTO;
import obvatia.bl.delivery.Container;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Containers (mat carry units) loaded on a route control (ROUTECONTROLCONTAINER). The object's ID is the route control's ID; the
 * container completes the key.
 */
@Repository
public class PDRouteControlContainer extends PersistenceDelegate<RouteControlContainer> {

	/**
	 * TABLENAME_ID names only half of the key; LOAD and STORE bind CONTAINER_ID as a second key
	 * parameter.
	 */
	public PDRouteControlContainer() {
		TABLE_FIELDS = "ROUTECONTROL_ID, CONTAINER_ID, STATUS, SYSTEMUSER_ID, TIMESTAMP";
		TABLENAME = "ROUTECONTROLCONTAINER";
		TABLENAME_ID = "ROUTECONTROL_ID";
		LOAD = "select " + TABLE_FIELDS + " from ROUTECONTROLCONTAINER where ROUTECONTROL_ID = ? and CONTAINER_ID = ?";
		CREATE = "insert into ROUTECONTROLCONTAINER (" + TABLE_FIELDS + ") values (" + getParams(5) + ")";
		STORE = "update ROUTECONTROLCONTAINER set STATUS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ROUTECONTROL_ID = ? and CONTAINER_ID = ?";
		REMOVE = "delete from ROUTECONTROLCONTAINER where ROUTECONTROL_ID = ?";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, RouteControlContainer po) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, po.getID());
			// getContainer() must not be null here, or this throws NullPointerException.
			stmt.setLong(2, po.getContainer().getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Columns 1 and 2 are the keys already known, so reading begins at column 3.
			po.setStatus(rs.getInt(3));
			po.setSystemUserID(rs.getLong(4));
			po.setTimestamp(rs.getTimestamp(5));
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public long create(PreparedStatement stmt, RouteControlContainer po, long sysUserID) throws Exception {
		stmt.setLong(1, po.getID());
		stmt.setLong(2, po.getContainer().getID());
		stmt.setInt(3, po.getStatus());
		stmt.setLong(4, sysUserID);
		stmt.setTimestamp(5, Timestamp.valueOf(LocalDateTime.now()));
		stmt.executeUpdate();
		// The returned ID is the route control's ID as set on the object, since no key is
		// generated.
		return po.getID();
	}

	@Override
	public void store(PreparedStatement stmt, RouteControlContainer po, long sysUserID) throws Exception {
		stmt.setInt(1, po.getStatus());
		stmt.setLong(2, sysUserID);
		stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
		stmt.setLong(4, po.getID());
		stmt.setLong(5, po.getContainer().getID());
		// No row for the pair raises the 1403 SQLException that loadInfo also uses for a missing
		// row.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/** @return the container's row on the route control, or null when it is not loaded on it */
	public RouteControlContainer getRouteControlContainer(long routeControlID, long containerID) throws ServerArchipelException {
		// Only the non-key columns are selected; both keys come from the arguments.
		return BillingSql.first("select STATUS, SYSTEMUSER_ID, TIMESTAMP from ROUTECONTROLCONTAINER where ROUTECONTROL_ID = ? and CONTAINER_ID = ?", rs -> {
			RouteControlContainer rcc = new RouteControlContainer(routeControlID);
			rcc.setContainer(new Container(containerID));
			rcc.setStatus(rs.getInt(1));
			rcc.setSystemUserID(rs.getLong(2));
			rcc.setTimestamp(rs.getTimestamp(3));
			return rcc;
		}, routeControlID, containerID);
	}

	/** @return whether the container is loaded on another route control */
	public boolean existsRouteControlContainerForOtherRouteControl(long containerID, long routeControlID) throws ServerArchipelException {
		// True when any row has this container under a route control ID other than the one given.
		return BillingSql.exists("select 1 from ROUTECONTROLCONTAINER where CONTAINER_ID = ? and ROUTECONTROL_ID <> ?", containerID, routeControlID);
	}

	/** @return the containers loaded on the route control (the DTO's ID is the container's) */
	public List<RouteControlContainerInfoDTO> getMatCarryUnitsForRouteControl(long routeControlID) throws ServerArchipelException {
		return BillingSql.list("select CONTAINER_ID from ROUTECONTROLCONTAINER where ROUTECONTROL_ID = ? order by CONTAINER_ID",
				rs -> new RouteControlContainerInfoDTO(rs.getLong(1)), routeControlID);
	}
}
