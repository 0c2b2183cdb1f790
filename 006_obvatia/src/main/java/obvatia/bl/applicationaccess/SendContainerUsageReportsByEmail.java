/*
 * Gathers the stops whose container usage reports are to be e-mailed and marks them sent. The
 * plant path takes PDStop's list and fills in each entry's route control and customer ids from
 * STOP. The client path reads stop and customer together for each given id. After a send, the
 * stop's status becomes 2 and PDRouteControl is called for the stop's route control.
 */
package obvatia.bl.applicationaccess;

import obvatia.dal.applicationaccess.SqlRunner;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.billing.PDStop;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Sends the container usage reports of today's stops by e-mail. A stop's report status is
 * 0 (to do), 1 (report made) or 2 (sent); the route control keeps the lowest status of its stops.
 */
@Service
@Scope("prototype")
public class SendContainerUsageReportsByEmail extends SendReportsByEmail {

    private static final int STATUS_SENT = 2;

    private PDStop pdStop;
    private PDRouteControl pdRouteControl;

    @Override
    protected ReportType getReportType() {
        return ReportType.CONTAINERUSAGE;
    }

    @Override
    protected ArrayList<POEmailEntity> getDataToProcess(long plantID) throws Exception {
        ArrayList<POEmailEntity> data = new ArrayList<>(pdStop.getStopsForContainerUsageReport(plantID));
        for (POEmailEntity entity : data) {
            // The mapper writes into the entity itself and its return value is unused. A stop that
            // no longer exists leaves both ids unset.
            SqlRunner.first("select ROUTECONTROL_ID, CUSTOMER_LINK_ID from STOP where STOP_ID = ?", rs -> {
                entity.setRouteControlID(rs.getLong(1));
                entity.setCustomerID(rs.getLong(2));
                return entity;
            }, entity.getID());
        }
        return data;
    }

    @Override
    protected ArrayList<POEmailEntity> getDataToProcessFromClient(ArrayList persistentObjectId) throws Exception {
        ArrayList<POEmailEntity> data = new ArrayList<>();
        for (Object id : persistentObjectId) {
            POEmailEntity entity = SqlRunner.first("select S.STOP_ID, S.STOPNUMBER, C.CUSTOMERNUMBER, C.NAME, C.EMAIL, S.ROUTECONTROL_ID, C.CUSTOMER_ID "
                    + "from STOP S join CUSTOMER C on C.CUSTOMER_ID = S.CUSTOMER_LINK_ID where S.STOP_ID = ?", rs -> {
                        // The eighth argument is true whenever an e-mail column is present, even a
                        // blank one. This path has no contact person, so the fifth argument is 0.
                        POEmailEntity e = new POEmailEntity(rs.getLong(1), rs.getLong(2), rs.getLong(3), rs.getString(4), 0, "",
                                rs.getString(5), rs.getString(5) != null, 0);
                        e.setRouteControlID(rs.getLong(6));
                        e.setCustomerID(rs.getLong(7));
                        return e;
                    }, ((Number) id).longValue());
            if (entity != null) {
                data.add(entity);
            }
        }
        return data;
    }

    @Override
    protected void updateEmailStatusToSent(long id) throws ServerArchipelException {
        // The stop row is updated before its route control is looked at.
        SqlRunner.update("update STOP set EMAILSTATUSCNTUSAGERPT = ? where STOP_ID = ?", STATUS_SENT, id);
        // -1 is returned when the stop has no row. The check then also skips a route control id of
        // 0.
        long routeControlID = SqlRunner.firstLong("select ROUTECONTROL_ID from STOP where STOP_ID = ?", -1, id);
        if (routeControlID > 0) {
            pdRouteControl.updateEmailCNTUsageRpt(routeControlID, false);
        }
    }
}
