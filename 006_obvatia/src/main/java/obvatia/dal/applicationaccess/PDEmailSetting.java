/*
 * Persists email settings in the EMAILSETTING table through the generic persistence delegate: the
 * constructor prepares the insert, update, single-row select and delete statements, and the
 * overridden hooks bind or read their parameters and columns by position. create and store both go
 * through createOrStore, which binds the same thirteen attribute values and differs only in
 * whether the key is bound first or last. getCollection builds its own filtered query joined to
 * BUSINESSUNIT, while loadInfo reads a single row whose business unit carries only its ID until
 * loadDetails loads it. Three extra queries answer lookups by document type, plant, sending
 * application and business unit.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.EmailSetting;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDEmailSetting extends PersistenceDelegate<EmailSetting> {

    /**
     * Each statement's placeholder order must match the order createOrStore and loadInfo bind and
     * read values; changing a column list here means changing those index sequences too.
     */
    public PDEmailSetting() {
        super();

        // *** BUILD SQL INSERT INTO STATEMENT ***
        CREATE = "insert into EMAILSETTING (EMAILSETTING_ID, DOCUMENTTYPE, FROMACCOUNT, TOCC, TOBCC, SUBJECT, BODY, PLANT_ID, SYSTEMUSER_ID, TIMESTAMP, TOACCOUNT, DELAY, BUSINESSUNIT_ID, SENDINGAPPLICATION)"
                + " values ("
                + getParams(14) + ")";
        // *** BUILD SQL UPDATE TABLE STATEMENT ***
        STORE = "update EMAILSETTING set DOCUMENTTYPE = ?, FROMACCOUNT = ?, TOCC = ?, TOBCC = ?,  SUBJECT = ?, BODY = ?, PLANT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, TOACCOUNT = ?, DELAY = ?, BUSINESSUNIT_ID = ?, SENDINGAPPLICATION = ? " +
                " where emailsetting_id = ? ";

        // The column order here is the one loadInfo reads: column 1 is the ID, PLANT_ID is column
        // 8, BUSINESSUNIT_ID is 13 and SENDINGAPPLICATION is 14.
        LOAD = "select ES.EMAILSETTING_ID,\r\n" +
                "       ES.DOCUMENTTYPE,\r\n" +
                "       ES.FROMACCOUNT,\r\n" +
                "       ES.TOCC,\r\n" +
                "       ES.TOBCC,\r\n" +
                "       ES.SUBJECT,\r\n" +
                "       ES.BODY,\r\n" +
                "       ES.PLANT_ID,\r\n" +
                "       ES.SYSTEMUSER_ID,\r\n" +
                "       ES.TIMESTAMP,\r\n" +
                "       ES.TOACCOUNT,\r\n" +
                "       ES.DELAY,\r\n" +
                "       ES.BUSINESSUNIT_ID,\r\n" +
                "       ES.SENDINGAPPLICATION\r\n" +
                "  from EMAILSETTING ES\r\n" +
                " where EMAILSETTING_ID = ?";

        REMOVE = "delete from EMAILSETTING where emailsetting_id = ? ";
    }

    @Override
    public ArrayList<EmailSetting> getCollection(SelectionCriteria sc)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<EmailSetting> al = null;
        try {
            // Unlike LOAD, this select has no PLANT_ID and adds BU.DESCRIPTION and BU.CODE after
            // BUSINESSUNIT_ID, so it has fifteen columns. The left outer join keeps settings that
            // have no business unit. The always-true "0=0" lets an optional filter be appended
            // with a plain " AND " without checking for an existing where clause.
            String sqlStatement = "select ES.EMAILSETTING_ID,\r\n" +
                    "       ES.DOCUMENTTYPE,\r\n" +
                    "       ES.FROMACCOUNT,\r\n" +
                    "       ES.TOCC,\r\n" +
                    "       ES.TOBCC,\r\n" +
                    "       ES.SUBJECT,\r\n" +
                    "       ES.BODY,\r\n" +
                    "       ES.SYSTEMUSER_ID,\r\n" +
                    "       ES.TIMESTAMP,\r\n" +
                    "       ES.TOACCOUNT,\r\n" +
                    "       ES.DELAY,\r\n" +
                    "       ES.BUSINESSUNIT_ID,\r\n" +
                    "       BU.DESCRIPTION,\r\n" +
                    "       BU.CODE,\r\n" +
                    "       ES.SENDINGAPPLICATION\r\n" +
                    "  from EMAILSETTING ES\r\n" +
                    "  left outer join BUSINESSUNIT BU\r\n" +
                    "    on ES.BUSINESSUNIT_ID = BU.BUSINESSUNIT_ID  " +
                    " where 0=0 ";
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }
            stmt = con.prepareStatement(sqlStatement);
            // Variables are bound only when a filter was produced, so a null where clause yields
            // an unfiltered statement with no placeholders.
            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            al = new ArrayList<EmailSetting>(rs.getFetchSize());

            while (rs.next()) {

                // Column 1 is read as the ID and passed to the constructor; index is then moved to
                // 2 so the attribute reads start with DOCUMENTTYPE.
                long id = rs.getLong(1);

                int index = 1;
                index++;

                EmailSetting emailsetting = new EmailSetting(id);
                emailsetting.setDocumentType(rs.getInt(index++));
                emailsetting.setFromAccount(rs.getString(index++));
                emailsetting.setToCC(rs.getString(index++));
                emailsetting.setToBCC(rs.getString(index++));
                emailsetting.setSubject(rs.getString(index++));
                emailsetting.setBody(rs.getString(index++));
                emailsetting.setSystemUserID(rs.getLong(index++));
                emailsetting.setTimestamp(rs.getTimestamp(index++));
                emailsetting.setToAccount(rs.getString(index++));
                emailsetting.setDelay(rs.getInt(index++));
                // JDBC getLong returns 0 for SQL NULL, so wasNull is what tells a missing business
                // unit apart from an ID of 0.
                long businessUnitID = rs.getLong(index++);
                // In both branches index ends at the same place: BUSINESSUNIT_ID is column 12, so
                // reading description and code consumes 13 and 14, and skipping adds 2; either way
                // SENDINGAPPLICATION is read from column 15.
                if (!rs.wasNull()) {
                    BusinessUnit bu = new BusinessUnit(businessUnitID);
                    bu.setDescription(rs.getString(index++));
                    bu.setCode(rs.getString(index++));
                    emailsetting.setBusinessUnit(bu);
                } else {
                    // skip the business unit description and code columns
                    index += 2;
                }
                emailsetting.setSendingApplication(rs.getInt(index));
                al.add(emailsetting);
            }
        } catch (Exception e) {
            // Any failure, including SQL errors, goes to ExceptionHandlerServer.handle; if that
            // returns normally, the method returns whatever al held, which is null when the
            // failure came before the list was created.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Expects stmt to be prepared from LOAD. Reads one row into po in place, filling every field
     * but leaving the business unit as an ID-only object for loadDetails to fill.
     */
    @Override
    public void loadInfo(PreparedStatement stmt, EmailSetting po)
            throws Exception {
        int index = 1;
        EmailSetting emailsetting = po;

        // *** LOAD KEY ARGUMENTS***
        stmt.setLong(1, emailsetting.getID());
        index++;

        ResultSet rs = null;
        try {
            rs = stmt.executeQuery();
            if (!rs.next()) {
                // An absent row is reported as an SQLException with vendor code 1403 rather than
                // leaving po half-filled.
                throw new SQLException("", "", 1403);
            }
            // Column 1 is the ID already held by po, so reading starts at column 2.
            index = 2;

            emailsetting.setDocumentType(rs.getInt(index++));
            emailsetting.setFromAccount(rs.getString(index++));
            emailsetting.setToCC(rs.getString(index++));
            emailsetting.setToBCC(rs.getString(index++));
            emailsetting.setSubject(rs.getString(index++));
            emailsetting.setBody(rs.getString(index++));
            // A Plant is always set, even for a NULL PLANT_ID, which getLong reads as 0.
            emailsetting.setPlant(new Plant(rs.getLong(index++)));
            emailsetting.setSystemUserID(rs.getLong(index++));
            emailsetting.setTimestamp(rs.getTimestamp(index++));
            emailsetting.setToAccount(rs.getString(index++));
            emailsetting.setDelay(rs.getInt(index++));
            long businessUnitID = rs.getLong(index++);
            if (!rs.wasNull()) {
                emailsetting.setBusinessUnit(new BusinessUnit(businessUnitID));
            }
            emailsetting.setSendingApplication(rs.getInt(index));
        } finally {
            DbUtils.close(rs);
        }
    }

    @Override
    public void loadDetails(EmailSetting po) throws ServerArchipelException {
        EmailSetting emailsetting = po;

        // Only the business unit is loaded further, and only when loadInfo found a non-null
        // BUSINESSUNIT_ID.
        if (emailsetting.getBusinessUnit() != null) {
            genericLoadInfo(emailsetting.getBusinessUnit());
        }
    }

    /**
     * Binds parameters for either CREATE or STORE. For create, the new ID goes to position 1 and
     * the attributes to 2 through 14; for store, the attributes take 1 through 13 and the key goes
     * to 14, matching each statement's placeholder order. Returns the new ID on create and 0 on
     * store.
     */
    public long createOrStore(PreparedStatement stmt, PersistentObject po,
                              long sysUserID, boolean createOperation) throws Exception {
        long id = 0;
        int index = 1;

        EmailSetting emailsetting = (EmailSetting) po;
        if (createOperation) {
            // The ID is taken from the table's next-ID source and written into po before the
            // insert runs, so po carries the ID even if the insert then fails.
            id = getTableNextID(Transaction.getConnection(), "EMAILSETTING");
            stmt.setLong(index++, id);
            po.setID(id);
        }

        // *** LOAD ATTRIBUTE "DocumentType" ***
        stmt.setInt(index++, emailsetting.getDocumentType());
        // *** LOAD ATTRIBUTE "FromAccount" ***
        stmt.setString(index++, emailsetting.getFromAccount());
        // *** LOAD ATTRIBUTE "ToCC" ***
        stmt.setString(index++, emailsetting.getToCC());
        // *** LOAD ATTRIBUTE "ToBCC" ***
        stmt.setString(index++, emailsetting.getToBCC());
        // *** LOAD ATTRIBUTE "Subject" ***
        stmt.setString(index++, emailsetting.getSubject());
        // *** LOAD ATTRIBUTE "Body" ***
        stmt.setString(index++, emailsetting.getBody());
        // *** LOAD ATTRIBUTE "Plant" ***
        stmt.setLong(index++, emailsetting.getPlant().getID());
        // *** LOAD USER ID ***
        stmt.setLong(index++, sysUserID);
        // *** LOAD TIMESTAMP ***
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        // *** LOAD ATTRIBUTE "ToAccount" ***
        stmt.setString(index++, emailsetting.getToAccount());
        // *** LOAD ATTRIBUTE "DELAY" ***
        stmt.setInt(index++, emailsetting.getDelay());
        // ** LOAD BUSINESS UNIT ID
        if (emailsetting.getBusinessUnit() != null)
            stmt.setLong(index++, emailsetting.getBusinessUnit().getID());
        else
            stmt.setNull(index++, Types.NUMERIC);
        // ** LOAD SENDING APPLICATION
        stmt.setInt(index++, emailsetting.getSendingApplication());

        if (!createOperation) {
            // *** LOAD KEY ARGUMENTS***
            stmt.setLong(index, po.getID());
        }

        int rows = stmt.executeUpdate();
        // An update matching no row throws the same 1403 SQLException as loadInfo; an insert is
        // not checked this way.
        if (!createOperation && rows == 0) {
            throw new SQLException("", "", 1403);
        }
        return id;
    }

    @Override
    public long create(PreparedStatement stmt, EmailSetting po, long sysUserID)
            throws Exception {
        return createOrStore(stmt, po, sysUserID, true);
    }

    @Override
    public void store(PreparedStatement stmt, EmailSetting po, long sysUserID)
            throws Exception {
        createOrStore(stmt, po, sysUserID, false);
    }

    @Override
    public String getDBColumnByProperty(String property) {
        // Maps a filter property to the column name used in generated where clauses. PLANT_ID is
        // matched in that exact form, the others by their camel-case property names; any other
        // string throws IllegalArgumentException, and a null property fails with a
        // NullPointerException from equals.
        if (property.equals("PLANT_ID")) {
            return "ES.PLANT_ID";
        } else if (property.equals("documentType")) {
            return "ES.DOCUMENTTYPE";
        } else if (property.equals("fromAccount")) {
            return "FROMACCOUNT";
        } else if (property.equals("toCC")) {
            return "TOCC";
        } else if (property.equals("toBCC")) {
            return "TOBCC";
        } else if (property.equals("subject")) {
            return "SUBJECT";
        } else if (property.equals("body")) {
            return "BODY";
        } else {
            throw new IllegalArgumentException("Wrong property : " + property);
        }
    }

    /**
     * Returns true when at least one setting exists for the given plant and document type;
     * duplicates still give true.
     */
    public boolean existEmailSettingForDocType(long plantID, int docType) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select 1\n" +
                    "  from EMAILSETTING ES\n" +
                    " where ES.PLANT_ID = ?\n" +
                    "   and ES.DOCUMENTTYPE = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, plantID);
            stmt.setInt(2, docType);

            rs = stmt.executeQuery();
            return rs.next();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return false;
    }

    /**
     * Returns the sending applications listed in EMAILSETTINGAPP for a document type, in query
     * order and without removing duplicates; an empty list means none are configured.
     */
    public List<Integer> getSendingApplicationForComboBox(int docType) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<Integer> al = new ArrayList<>();
        try {
            String sqlStatement = "select ESA.SENDINGAPPLICATION\n" +
                    "  from EMAILSETTINGAPP ESA\n" +
                    " where ESA.DOCUMENTTYPE = ?";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // index serves both as the only parameter position and, below, as the only result
            // column, both being 1.
            stmt.setLong(index, docType);

            rs = stmt.executeQuery();
            while (rs.next()) {
                al.add(rs.getInt(index));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return al;
    }

    /**
     * Checks whether a setting exists for the document type on the session's current plant with
     * sending application 1. A businessUnitId of 0 or less drops the business unit condition, so
     * the query has three placeholders; a positive value, for example 7, adds a fourth bound to 7.
     */
    public boolean useMessageAgent(int docType, long businessUnitId) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean checkBU = businessUnitId > 0;
        try {
            String sqlStatement = "select 1\n" +
                    "  from EMAILSETTING ES\n" +
                    " where ES.DOCUMENTTYPE = ?\n" +
                    "   and ES.PLANT_ID = ?\n" +
                    "   and ES.SENDINGAPPLICATION = ?\n" + (checkBU ? " and ES.BUSINESSUNIT_ID = ? " : "");

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            stmt.setLong(idx++, docType);
            stmt.setLong(idx++, getSession().getCurrentPlantID());
            // sending application 1: message agent
            stmt.setInt(idx++, 1);
            if (checkBU) {
                stmt.setLong(idx, businessUnitId);
            }

            rs = stmt.executeQuery();
            // Any matching row is enough to return true; no columns are read.
            return rs.next();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return false;
    }
}
