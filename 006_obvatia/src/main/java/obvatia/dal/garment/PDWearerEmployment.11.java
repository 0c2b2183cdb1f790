package obvatia.dal.garment;
import obvatia.bl.garment.WearerEmployment;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.springframework.stereotype.Repository;

@Repository
public class PDWearerEmployment extends PDPOChild<WearerEmployment> {

    public void removeWearerEmploymentFlag(long weID) throws ServerArchipelException {
        // The connection comes from the current Transaction and is never closed here; only the
        // statement is released.
        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            String sql = "update weareremployment we \n" +
                    "set we.flag_id = null\n" +
                    "where we.weareremployment_id = ? ";
            stmt = conn.prepareStatement(sql);
            stmt.setLong(1, weID);
            // Clears flag_id on one row only; an unknown id updates nothing and raises no error.
            stmt.executeUpdate();

        } catch (Exception ex) {
            // Failures are passed to ExceptionHandlerServer rather than rethrown here, so whether
            // the caller sees a ServerArchipelException depends on that handler.
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }
}
