/*
 * Reads consignment notes with their customer's data into POEmailEntity objects for
 * SendReportsByEmail, either every note of a plant whose EMAILSTATUS is null or 0 or the notes
 * whose ids a client passes. It marks a note sent by setting EMAILSTATUS to 1. Both queries share
 * SELECT and the read mapper, so the column order must match in both.
 */
package obvatia.bl.applicationaccess;

import obvatia.dal.applicationaccess.SqlRunner;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Sends the consignment notes not yet e-mailed (EMAILSTATUS 0) of a plant, or the given ones,
 * to the customer's e-mail address; only customers set up for consignment notes by e-mail may get them.
 */
@Service
@Scope("prototype")
public class SendConsignmentNotesByEmail extends SendReportsByEmail {

    /**
     * Ends in a space and has no where clause, so callers append their own joins and filters. The
     * sixth column is 1 when either the customer or the delivery point allows e-mail. The left
     * join keeps notes without a delivery point, and then only the customer flag counts.
     */
    private static final String SELECT = "select CN.CONSIGNMENTNOTE_ID, CN.CONSIGNMENTNOTENUMBER, C.CUSTOMERNUMBER, C.NAME, C.EMAIL, "
            + "case when C.CONSIGNMENTNOTETOEMAIL = 'Y' or DP.CONSIGNMENTNOTETOEMAIL = 'Y' then 1 else 0 end, C.CUSTOMER_ID, CN.BUSINESSUNIT_ID "
            + "from CONSIGNMENTNOTE CN join CUSTOMER C on C.CUSTOMER_ID = CN.CUSTOMER_ID "
            + "left join DELIVERYPOINT DP on DP.DELIVERYPOINT_ID = CN.DELIVERYPOINT_ID ";

    @Override
    protected ReportType getReportType() {
        return ReportType.CONSIGNMENTNOTE;
    }

    @Override
    protected ArrayList<POEmailEntity> getDataToProcess(long plantID) throws Exception {
        // The BUSINESSUNIT join only serves the plant filter. nvl treats a null status as not yet
        // sent. The sort puts each customer's notes together.
        return new ArrayList<>(SqlRunner.list(SELECT + "join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = CN.BUSINESSUNIT_ID "
                + "where BU.PLANT_ID = ? and nvl(CN.EMAILSTATUS, 0) = 0 order by C.CUSTOMERNUMBER, CN.CONSIGNMENTNOTENUMBER",
                SendConsignmentNotesByEmail::read, plantID));
    }

    @Override
    protected ArrayList<POEmailEntity> getDataToProcessFromClient(ArrayList persistentObjectId) throws Exception {
        ArrayList<POEmailEntity> data = new ArrayList<>();
        for (Object id : persistentObjectId) {
            // Each id must be a Number. The client path does not filter on EMAILSTATUS, so a note
            // already sent is selected again.
            POEmailEntity entity = SqlRunner.first(SELECT + "where CN.CONSIGNMENTNOTE_ID = ?", SendConsignmentNotesByEmail::read, ((Number) id).longValue());
            if (entity != null) {
                data.add(entity);
            }
        }
        return data;
    }

    @Override
    protected void updateEmailStatusToSent(long id) throws ServerArchipelException {
        // Status 1 takes the note out of the plant query.
        SqlRunner.update("update CONSIGNMENTNOTE set EMAILSTATUS = 1 where CONSIGNMENTNOTE_ID = ?", id);
    }

    private static POEmailEntity read(java.sql.ResultSet rs) throws java.sql.SQLException {
        // No contact person is involved: -999 tells the sender so when the address is missing.
        POEmailEntity entity = new POEmailEntity(rs.getLong(1), rs.getLong(2), rs.getLong(3), rs.getString(4), -999, "",
                rs.getString(5), rs.getInt(6) == 1, 0);
        // The constructor has no customer or business unit, so both are set afterwards.
        entity.setCustomerID(rs.getLong(7));
        entity.setBusinessUnitId(rs.getLong(8));
        return entity;
    }
}
