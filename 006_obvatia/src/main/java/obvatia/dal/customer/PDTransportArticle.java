/*
 * Persists transport articles in the TRANSPORTARTICLE table, with their per-language descriptions
 * kept through a helper, and runs two route-level counting queries over packing notes. The
 * inherited persistence flow runs create, store and loadInfo with statements built from the SQL
 * strings set in the constructor, so each binding method must follow the column order of its own
 * string. After a create or store, an article marked as default makes every other default article
 * get its flag cleared and be stored again. Every query that reads a description binds the
 * session's current language as its first parameter, and the query methods pass failures to
 * ExceptionHandlerServer and close their statements through DbUtils.
 */
package obvatia.dal.customer;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.TransportArticle;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.tla.TLARouteStopOrderLineDTO;
import obvatia.dto.tla.TLAScannedContainersDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import jakarta.annotation.PostConstruct;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class PDTransportArticle extends PersistenceDelegate<TransportArticle>{

    /**
     * Helper bound to the TRANSPORTARTICLE_DESC table in postConstruct; create, store and loadInfo
     * depend on it for descriptions, so it must be initialized before those run.
     */
    private final DescriptionObjectPDHelper pdDescriptionObject;

    @Autowired
    public PDTransportArticle(DescriptionObjectPDHelper pdDescriptionObject) {
        this.pdDescriptionObject = pdDescriptionObject;

        // The placeholder list is sized for the seven listed columns, and create binds them in
        // this exact order, with the ID first and the timestamp last.
        CREATE = "insert into TRANSPORTARTICLE (transportarticle_id, code, defaulttransportarticle, volumefactor, maxFillPercentage, systemuser_id,"
                + " timestamp) values ("+ getParams(7)+ ")";

        // The column order here (default flag at 3, volume factor at 6) differs from the update
        // statement, and loadInfo reads by these positions.
        LOAD = "select transportarticle_id, code, defaulttransportarticle, systemuser_id, timestamp, volumefactor, maxFillPercentage from TRANSPORTARTICLE where transportarticle_id = ? ";
        // The ID comes last as the seventh parameter, after the six SET values, which is why store
        // binds it last.
        STORE = "update TRANSPORTARTICLE set code = ?, defaulttransportarticle = ?, volumefactor = ?, maxFillPercentage = ?,systemuser_id = ?, timestamp = ? "
                + "where transportarticle_id = ? ";
        REMOVE = "delete from TRANSPORTARTICLE where transportarticle_id = ? ";
    }

    @PostConstruct
    public void postConstruct() {
        pdDescriptionObject.initialize("TRANSPORTARTICLE_DESC");
    }

    @Override
    protected void actionsAfterCreatePO(TransportArticle obj) throws ServerArchipelException {
        // A newly created default article must also clear the flag on the others, so creation
        // reuses the store hook unchanged.
        actionsAfterStorePO(obj);
    }

    @Override
    protected void actionsAfterStorePO(TransportArticle obj) throws ServerArchipelException {
        TransportArticle tart = obj;
        // Non-default articles never affect other rows, so nothing is read or written for them.
        if (!tart.isDefault()) {
            return;
        }
        // Clear the default flag on all other transport articles
        SelectionCriteria sc = new SelectionCriteria();
        // The criterion is on the "id" property, the only one getDBColumnByProperty accepts, and
        // compares against this article's ID.
        sc.addCondition("id", 2,
                Long.valueOf(tart.getID()),
                9);
        ArrayList restTA = this.getCollection(sc);
        if (restTA == null || restTA.isEmpty()) {
            return;
        }
        Iterator it = restTA.iterator();
        while (it.hasNext()) {
            TransportArticle ta = (TransportArticle) it.next();
            // Only articles that are still default are written back, so with one earlier default a
            // single extra update runs.
            if (ta.isDefault()) {
                // The flag is cleared before storing, so if this hook runs again for ta it stops
                // at the isDefault check and does not loop.
                ta.setDefault(false);
                store(ta);
            }
        }
    }

    @Override
    public void store(PreparedStatement stmt, TransportArticle obj, long sysUserID) throws Exception {
        TransportArticle ta = obj;
        int index = 1;
        // The booleans are stored as "Y"/"N", which getCollection, loadInfo and
        // getDefaultTransportArticle read back by comparing with "Y".
        stmt.setString(index++, ta.getCode());
        stmt.setString(index++, ta.isDefault() ? "Y" : "N");
        stmt.setDouble(index++, ta.getVolumeFactor());
        stmt.setInt(index++, ta.getMaxFillPercentage());
        stmt.setLong(index++, sysUserID);
        // Each store stamps the current server time, not the timestamp the object already holds.
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        stmt.setLong(index++, obj.getID());
        int rows = stmt.executeUpdate();
        // A zero row count means no row has this ID; the exception is raised before descriptions
        // are written, so none are stored for a missing article.
        if (rows == 0) {
            throw new SQLException("", "", 1403);
        }
        pdDescriptionObject.storeDescriptions(ta.getID(), sysUserID, ta.getAllDescriptions());
    }

    @Override
    public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {
            // The description subselect holds the language placeholder, so it is parameter 1 and
            // the WHERE bindings start at 2.
            String sqlStatement = "SELECT TRANSPORTARTICLE_ID, CODE, "
                    + getCFsDescriptionSubSelect("TRANSPORTARTICLE.TRANSPORTARTICLE_ID", "TRANSPORTARTICLE")
                    + " DESCRIPTION,"
                    + " DEFAULTTRANSPORTARTICLE, SYSTEMUSER_ID, TIMESTAMP, volumeFactor, maxfillpercentage FROM TRANSPORTARTICLE ";

            String sqlWhere = getSQLWhere(sc);
            // With no criteria the statement has no WHERE clause and returns every transport
            // article.
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat("WHERE " + sqlWhere);
            }
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, getSession().getCurrentLanguage().getID());
            if (sqlWhere != null) {
                doBindVariables(2, stmt, sc);
            }
            rs = stmt.executeQuery();
            // The fetch size only sets the list's starting capacity; the loop adds every row
            // whatever that size is.
            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                long id = rs.getLong(1);
                String code = rs.getString(2);
                TransportArticle ta = new TransportArticle(id);
                ta.setCode(code);
                ta.setDefault("Y".equals(rs.getString(4)));
                ta.setSystemUserID(rs.getLong(5));
                ta.setTimestamp(rs.getTimestamp(6));
                ta.setVolumeFactor(rs.getDouble(7));
                ta.setMaxFillPercentage(rs.getInt(8));

                // Only the description in the session's current language is loaded here, wrapped
                // as a one-element list, unlike loadInfo, which loads all descriptions.
                ArrayList allDescriptions =new ArrayList();
                allDescriptions.add(new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(3)));
                ta.setAllDescriptions(allDescriptions);
                al.add(ta);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;

    }

    @Override
    public void loadInfo(PreparedStatement stmt, TransportArticle obj) throws Exception {
        ResultSet rs = null;
        try {
            TransportArticle ta = obj;
            // Column 1 of the result is the ID already bound here, so reading starts at column 2.
            stmt.setLong(1, ta.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", 1403);
            }
            ta.setCode(rs.getString(2));
            ta.setDefault("Y".equals(rs.getString(3)));
            ta.setSystemUserID(rs.getLong(4));
            ta.setTimestamp(rs.getTimestamp(5));
            ta.setVolumeFactor(rs.getDouble(6));
            ta.setMaxFillPercentage(rs.getInt(7));
            // Descriptions come from the helper's own query, not from this result set.
            ta.setAllDescriptions(pdDescriptionObject.loadDescriptions(ta.getID()));

        } finally {
            DbUtils.close(rs);
        }
    }

    @Override
    public long create(PreparedStatement stmt, TransportArticle obj, long sysUserID) throws Exception {
        TransportArticle ta = obj;
        long id = 0L;
        // The new ID is fetched and set on obj before the insert, so the after-create hook can
        // exclude this article by its ID.
        id = getTableNextID(Transaction.getConnection(), "TRANSPORTARTICLE");
        stmt.setLong(1, id);
        obj.setID(id);
        stmt.setString(2, ta.getCode());
        stmt.setString(3, ta.isDefault() ? "Y" : "N");
        stmt.setDouble(4, ta.getVolumeFactor());
        stmt.setInt(5, ta.getMaxFillPercentage());
        stmt.setLong(6, sysUserID);
        stmt.setTimestamp(7, Timestamp.valueOf(LocalDateTime.now()));
        stmt.execute();
        // Descriptions are written under the same ID as the row just inserted.
        pdDescriptionObject.storeDescriptions(id, sysUserID, ta.getAllDescriptions());
        return id;
    }

    @Override
    public String getDBColumnByProperty(String property) {
        // Only "id" maps to a column; any other property in a SelectionCriteria for this class
        // ends with an IllegalArgumentException.
        if ("id".equals(property)) {
            return "TRANSPORTARTICLE_ID";
        }
        throw new IllegalArgumentException("Wrong property : " + property);

    }

    public TransportArticle getDefaultTransportArticle() throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The description is column 5 here, between timestamp and volume factor, so the reads
            // below follow this order rather than getCollection's.
            String sqlStatement = "select T.TRANSPORTARTICLE_ID, T.CODE, T.SYSTEMUSER_ID, T.TIMESTAMP, "
                    + getCFsDescriptionSubSelect("T.TRANSPORTARTICLE_ID", "TRANSPORTARTICLE") + ", "
                    + "T.VOLUMEFACTOR, T.MAXFILLPERCENTAGE"
                    + " from TRANSPORTARTICLE T where T.DEFAULTTRANSPORTARTICLE = 'Y' ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, getSession().getCurrentLanguage().getID());
            rs = stmt.executeQuery();
            // No default row gives null; with several default rows only the first returned is
            // used, and the query sets no order.
            if (!rs.next()) {
                return null;
            }
            int index = 1;
            TransportArticle ta = new TransportArticle(rs.getLong(index++));
            ta.setCode(rs.getString(index++));
            ta.setSystemUserID(rs.getLong(index++));
            ta.setTimestamp(rs.getTimestamp(index++));
            // The WHERE clause admits only rows flagged 'Y', so the flag is set directly instead
            // of read.
            ta.setDefault(true);
            ta.setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(index++));
            ta.setVolumeFactor(rs.getDouble(index++));
            ta.setMaxFillPercentage(rs.getInt(index));
            return ta;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    public TLAScannedContainersDTO getTransportArticlesByStatusesForRouteControlID(long routeControlID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        TLAScannedContainersDTO scannedContainersDTO = new TLAScannedContainersDTO();
        // Both status IDs are looked up by code pair and the session locale before the query, and
        // the query accepts either.
        long statusPacked = appServerCache.getStatusID("PN", "25", getSession().getLocale());
        long statusProcessed = appServerCache.getStatusID("PN", "30", getSession().getLocale());
        int index = 1;

        try {
            // The inner query sets type 1 for packing notes with a truck-load timestamp and 0
            // otherwise, keeping only notes with no container-linked PACKINGNOTECONTAINER row, and
            // the outer query sums colli per type. For example, notes with 3 colli loaded and 2
            // plus 4 not loaded give the rows (0, 6) and (1, 3).
            String sqlStatement = "select TRANSPORTARTICLES.TYPE, sum(TRANSPORTARTICLES.NUMBEROFCOLLI)\r\n" +
                    "  from (select PN.NOTENUMBER,\r\n" +
                    "               PN.NUMBEROFCOLLI,\r\n" +
                    "               (case\r\n" +
                    "                 when PN.TRUCKLOADTIMESTAMP is not null then\r\n" +
                    "                  1\r\n" +
                    "                 else\r\n" +
                    "                  0\r\n" +
                    "               end) type\r\n" +
                    "          from PACKINGNOTE PN\r\n" +
                    "         where PN.ROUTECONTROL_ID = ?\r\n" +
                    "\t\t\t\t\t\tand (PN.STATUS_ID = ? or PN.STATUS_ID = ?)\r\n" +
                    "   \t\t\t\tand PN.ORIGIN not in (?, ?, ?)\r\n" +
                    "           and not exists\r\n" +
                    "         (select 1\r\n" +
                    "                  from PACKINGNOTECONTAINER PNC\r\n" +
                    "                 where PNC.PACKINGNOTE_ID = PN.PACKINGNOTE_ID" +
                    "                   and PNC.CONTAINER_ID is not null)) TRANSPORTARTICLES\r\n" +
                    " group by TRANSPORTARTICLES.TYPE";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(index++, routeControlID);
            stmt.setLong(index++, statusPacked);
            stmt.setLong(index++, statusProcessed);
            // The three values fill the ORIGIN not in list and must stay in the same positions as
            // in getTransportArticleListForStopOrder to exclude the same origins.
            stmt.setInt(index++, 3);
            stmt.setInt(index++, 6);
            stmt.setInt(index, 12);
            rs = stmt.executeQuery();
            while (rs.next()) {
                // The query yields at most two rows, one per type, and the index restarts at 1 for
                // each.
                index = 1;
                // Type 0 totals go to left to scan and type 1 totals to scanned, so in the example
                // above left to scan is 6 and scanned is 3. A type with no notes leaves its DTO
                // field untouched.
                if (rs.getLong(index++) == 0){
                    scannedContainersDTO.setLeftToScanContainers(rs.getInt(index++));
                }else{
                    scannedContainersDTO.setScannedContainers(rs.getInt(index++));
                }

            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        
        return scannedContainersDTO;
    }
    
    
    public List<TLARouteStopOrderLineDTO> getTransportArticleListForStopOrder(long routeControlID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<TLARouteStopOrderLineDTO> loadOrderLineDTOs = new ArrayList<TLARouteStopOrderLineDTO>();
        // Notes with this single status are excluded; every other status is kept, unlike the count
        // query, which admits only two statuses.
        long statusCancelledID = appServerCache.getStatusID("PN", "40", getSession().getLocale());
        int index = 1;
        try {
            // One line per packing note, with no grouping: TOTAL is its colli and DONE equals
            // TOTAL once it has a truck-load timestamp, else 0, so a 5-colli note reads 5/5 when
            // loaded and 5/0 when not. The customer name is the customer number and name joined by
            // a space.
            String sqlStatement = "select S.CUSTOMER_LINK_ID,\r\n" +
                    "       (select CUST.CUSTOMERNUMBER || ' ' || CUST.NAME CUSTOMERNAME \r\n" +
                    "          from CUSTOMER CUST\r\n" +
                    "         where CUST.CUSTOMER_ID = S.CUSTOMER_LINK_ID) CUSTOMERNAME, \r\n" +
                    "       PN.NUMBEROFCOLLI TOTAL,\r\n" +
                    "       (case\r\n" +
                    "         when PN.TRUCKLOADTIMESTAMP is not null then\r\n" +
                    "          PN.NUMBEROFCOLLI\r\n" +
                    "         else\r\n" +
                    "          0\r\n" +
                    "       end) DONE,\r\n" +
                    "       (select TA.DESCRIPTION\r\n" +
                    "          from TRANSPORTARTICLE_DESC TA\r\n" +
                    "         where TA.TRANSPORTARTICLE_ID = PN.TRANSPORTARTICLE_ID\r\n" +
                    "           and TA.LANGUAGE_ID = ?) DESCRIPTION,\r\n" +
                    "       S.STOPNUMBER,\r\n" +
                    "       PN.TRANSPORTARTICLE_ID\r\n" +
                    "  from PACKINGNOTE PN, STOP S\r\n" +
                    " where PN.ROUTECONTROL_ID = ?\r\n" +
                    "   and PN.STOP_ID = S.STOP_ID\r\n" +
                    "   and S.ROUTECONTROL_ID = ?\r\n" +
                    "   and PN.STATUS_ID <> ?\r\n" +
                    "   and PN.ORIGIN not in (?, ?, ?)\r\n" +
                    "   and not exists\r\n" +
                    " (select 1\r\n" +
                    "          from PACKINGNOTECONTAINER PNC\r\n" +
                    "         where PNC.PACKINGNOTE_ID = PN.PACKINGNOTE_ID" +
                    "           and PNC.CONTAINER_ID is not null)\r\n";

            stmt = con.prepareStatement(sqlStatement);
            // The bind order follows the placeholders: language for the description subselect, the
            // route ID twice (for the packing note and the stop), the excluded status, then the
            // three origin values.
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setLong(index++, routeControlID);
            stmt.setLong(index++, routeControlID);
            stmt.setLong(index++, statusCancelledID);
            stmt.setInt(index++, 3);
            stmt.setInt(index++, 6);
            stmt.setInt(index, 12);
            rs = stmt.executeQuery();
            while (rs.next()) {
                // The index restarts for each row because the seven columns are read in select
                // order into the DTO.
                index = 1;
                TLARouteStopOrderLineDTO tlaRouteStopOrderLineDTO = new TLARouteStopOrderLineDTO();
                tlaRouteStopOrderLineDTO.setCustomerID(rs.getLong(index++));
                tlaRouteStopOrderLineDTO.setName(rs.getString(index++));
                tlaRouteStopOrderLineDTO.setTotal(rs.getInt(index++));
                tlaRouteStopOrderLineDTO.setDone(rs.getInt(index++));
                tlaRouteStopOrderLineDTO.setContainerDescription(rs.getString(index++));
                tlaRouteStopOrderLineDTO.setStopNumber(rs.getLong(index++));
                tlaRouteStopOrderLineDTO.setTransportArticleID(rs.getLong(index++));
                loadOrderLineDTOs.add(tlaRouteStopOrderLineDTO);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return loadOrderLineDTOs;
    }

}
