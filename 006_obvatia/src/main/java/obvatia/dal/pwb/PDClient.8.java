package obvatia.dal.pwb;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientPrivatePerson;
import obvatia.bl.pwb.ClientResident;
import obvatia.bl.pwb.DTOSelectClient;
import obvatia.bl.pwb.DepartmentRoom;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTOSortBatchQuantities;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSNumberUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDClient extends PersistenceDelegate<Client> {
    private PDLTXSortingScheme pdLTXSortingScheme;

    /*
    *   TABLES:   CLIENT, CLIENTRESIDENT, DEPARTMENTROOM
    *   CONDITIONS: CUSTOMER
    */
    public ArrayList getAllClientsForShortCode(long customerID, String code, boolean showParticipantsOnly) throws ServerArchipelException {
        // A null or empty code returns null, not an empty list; callers must handle both.
        if (code == null || code.length() == 0)
            return null;

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement =
                "SELECT c.client_id,\n" +
                        "       c.shortcountcode,\n" +
                        "       c.clientnumber,\n" +
                        "       c.name,\n" +
                        "       (select dd.departmentnumber\n" +
                        "          from department dd\n" +
                        "         where dd.department_id = dr.department_id),\n" +
                        "       (select dd.description\n" +
                        "          from department dd\n" +
                        "         where dd.department_id = dr.department_id),\n" +
                        "       dr.roomnumber\t\t\t\t,cr.laundryservicesparticipant   FROM client c, clientresident cr, departmentroom dr\n" +

                        " WHERE c.customer_id = ?\n" +
                        "   and upper(c.shortcountcode) like ? \n" +
                        "   and c.client_id = cr.client_id\n" +
                        "   and c.dateactive <= ? and c.dateinactive > ?\n" +
                        "   and cr.departmentroom_id = dr.departmentroom_id\n";

        // Appended after the base WHERE clause so no placeholder positions shift.
        if (showParticipantsOnly) {
            sqlStatement += " and cr.laundryservicesparticipant = 'Y'";
        }

        ArrayList result = new ArrayList();
        try {
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            // Prefix match on both sides in upper case, e.g. "ab" becomes "AB%" against
            // upper(shortcountcode). Wildcards typed in code pass through into LIKE.
            stmt.setString(2, (code + "%").toUpperCase());
            // Active means dateactive is today or earlier and dateinactive is after today; the
            // same date fills both placeholders.
            stmt.setDate(3, java.sql.Date.valueOf(LocalDate.now()));
            stmt.setDate(4, java.sql.Date.valueOf(LocalDate.now()));
            rs = stmt.executeQuery();

            DTOSelectClient client = null;

            // Column order in the SELECT must match these reads exactly. A null department number
            // becomes 0 from getLong.
            while (rs.next()) {
                int idx = 1;
                client = new DTOSelectClient();
                client.setID(rs.getLong(idx++));
                client.setShortCountCode(rs.getString(idx++));
                client.setClientNumber(rs.getLong(idx++));
                client.setClientName(rs.getString(idx++));
                client.setDepartmentNo(rs.getLong(idx++));
                client.setDepartmentDescription(rs.getString(idx++));
                client.setRoomNo(rs.getString(idx++));
                client.setClientResidentServicesParticipant("Y".equals(rs.getString(idx++)));
                result.add(client);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // On failure, null is returned after the handler runs, so callers cannot tell an error
            // from an empty code.
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * Joins ids into a comma list, e.g. [3, 7] gives "3,7"; an empty list gives "" and so no
     * department filter.
     */
    public ArrayList<Client> getAllClientsForWebReporting(long customerId, List<Long> departmentIds) throws ServerArchipelException {
        String departments = "";
        for (long d : departmentIds) {
            if (!"".equals(departments)) {
                departments += ",";
            }
            departments += String.valueOf(d);
        }
        return getAllClientsForWebReporting(customerId, departments);
    }
    /**
     * Takes a comma-separated list of numeric ids; a non-numeric entry throws inside the try and
     * yields an empty list, the same as no matches.
     */
    public ArrayList<Client> getAllClientsForWebReporting(long customerId, String departments) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<Client> clientList = new ArrayList<>();
        try {
            List<Long> departmentIds = new ArrayList<>();
            if (departments != null && !departments.isEmpty()) {
                for (String d : departments.split(",")) {
                    departmentIds.add(Long.parseLong(d.trim()));
                }
            }
            // One placeholder per id, e.g. three ids give "?,?,?", so ids are bound instead of
            // spliced into the SQL.
            StringBuilder departmentPlaceholders = new StringBuilder();
            for (int i = 0; i < departmentIds.size(); i++) {
                if (i > 0) {
                    departmentPlaceholders.append(",");
                }
                departmentPlaceholders.append("?");
            }
            String sqlStatement = " SELECT cl.client_id, cl.clientnumber, cl.name \n " +
                    "FROM client cl, clientresident cr \n " +
                    "WHERE cl.customer_id = ? \n" +
                    "       AND cl.client_id = cr.client_id \n" +
                    (departmentIds.isEmpty() ?
                            " "
                            :
                            "       AND cr.departmentroom_id IN ( \n" +
                            "           SELECT dr.departmentroom_id \n" +
                            "           FROM departmentroom dr, department d \n" +
                            "           WHERE dr.department_id = d.department_id \n" +
                            "                 AND d.customer_id = cl.customer_id \n" +
                            "                 AND d.department_id IN (" + departmentPlaceholders + ") ) \n" //bound departmentids for selection of the list of clients
                    ) +
                    " ORDER BY cl.clientnumber ";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            // Customer id is always placeholder 1; department ids follow in list order.
            stmt.setLong(idx++, customerId);
            for (Long departmentId : departmentIds) {
                stmt.setLong(idx++, departmentId);
            }

            Client client = null;
            rs = stmt.executeQuery();
            while (rs.next()) {
                idx = 1;
                client = new ClientResident(rs.getLong(idx++));
                client.setClientNumber(rs.getLong(idx++));
                client.setName(rs.getString(idx++));
                clientList.add(client);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // On failure the rows read so far are returned, possibly a partial list.
            return clientList;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return clientList;
    }

    public ArrayList getClientsInBatchForSortDeviceScan(long batchID, long customerID) throws ServerArchipelException {
        // -1 for clientID means no client filter; the batch id then drives the query.
        return getClientsInBatchForSortDeviceScan(batchID, customerID, -1);
    }

    public ArrayList getClientsInBatchForSortDeviceScan(long batchID, long customerID, long clientID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList clientList = new ArrayList();
        Date currentDate = java.sql.Date.valueOf(LocalDate.now());
        try {
            String sqlStatement = "";
            // With no batch and no client, the query lists every active participating resident of
            // the customer; columns 2, 3 and 1 all repeat CLIENT_ID and column 4 is null, so the
            // reader below sees every row as a resident without a delivery note.
            if (batchID == -1 && clientID == -1) {
                sqlStatement =
                        " SELECT CLI.CLIENT_ID," +
                                " CLI.CLIENT_ID," +
                                " CLI.CLIENT_ID," +
                                " null, " +        //dummy
                                " C.CUSTOMER_ID," +
                                " C.CUSTOMERNUMBER," +
                                " C.NAME, " +
                                " DECODE(CR.NUMBEROFLOCATIONS, " +
                                " 0 , 1, CR.NUMBEROFLOCATIONS )," +
                                " CLI.CLIENTNUMBER," +
                                " CLI.SEARCHNAME, " +
                                " -1, /*CPP.DISTRIBUTIONPOINT_ID,*/" +
                                " DEP.DEPARTMENT_ID," +
                                " DEP.DEPARTMENTNUMBER," +
                                " DEP.DESCRIPTION " +
                                " ,NVL (DR.SORTORDER, DR.ROOMNUMBER ), null " +       // sort order / dummy for the delivery point code
                                "\t,(SELECT SM.LTXSORTINGSCHEME_ID " +
                                "FROM LTXSORTINGMETHOD SM, CUSTOMERRESIDENTIALSETTINGS CRS " +
                                "WHERE CRS.LTXSORTINGMETHOD_ID= SM.LTXSORTINGMETHOD_ID AND C.CUSTOMER_ID=CRS.CUSTOMER_ID) " +
                                " , CR.LAUNDRYSERVICESPARTICIPANT " +

                                " FROM CLIENT CLI, CLIENTRESIDENT CR, CUSTOMER C, DEPARTMENT DEP, DEPARTMENTROOM DR, CURRENCY CRR" +
                                " WHERE C.CUSTOMER_ID = ? AND  " +
                                "\t\t CLI.DATEACTIVE <= ? " +
                                "       AND CLI.DATEINACTIVE > ? " +
                                "      AND CLI.CLIENT_ID = CR.CLIENT_ID " +
                                "      AND CLI.CUSTOMER_ID = C.CUSTOMER_ID " +
                                "      AND CR.DEPARTMENTROOM_ID = DR.DEPARTMENTROOM_ID " +
                                "      AND DR.DEPARTMENT_ID = DEP.DEPARTMENT_ID " +
                                "      AND C.CURRENCY_ID = CRR.CURRENCY_ID " +
                                "     AND C.CURRENCY_ID = CRR.CURRENCY_ID" +
                                "\t\t\t AND CR.LAUNDRYSERVICESPARTICIPANT='Y'";
            } else {
                // Outer joins keep a client that is neither resident nor private person; such a
                // row has a null column 1 and is read as a private person with null distribution
                // point fields.
                sqlStatement =
                        " SELECT   " +
                                "CR.CLIENT_ID, " +
                                "CPP.CLIENT_ID, " +
                                " CLI.CLIENT_ID, " +
                                "CDN.CLIENTDELIVERYNOTE_ID, " +
                                " CUST.CUSTOMER_ID, " +
                                "CUST.CUSTOMERNUMBER, " +
                                "CUST.NAME, " +
                                " DECODE(CR.NUMBEROFLOCATIONS, " +
                                " 0 , 1, CR.NUMBEROFLOCATIONS ), " +
                                "       CLI.CLIENTNUMBER, " +
                                "       CLI.SEARCHNAME, " +
                                "       CPP.DISTRIBUTIONPOINT_ID, " +
                                "       NVL(DEP1.DEPARTMENT_ID,DEP.DEPARTMENT_ID), " +
                                "       NVL(DEP1.DEPARTMENTNUMBER, DEP.DEPARTMENTNUMBER)" +
                                "       , NVL(DEP1.DESCRIPTION, DEP.DESCRIPTION)  " +
                                "\t\t, NVL (DR.SORTORDER, DR.ROOMNUMBER ) " +
                                "\t\t\t, DELP.CODE" +
                                "\t\t\t, (SELECT SM.LTXSORTINGSCHEME_ID " +
                                "FROM LTXSORTINGMETHOD SM, CUSTOMERRESIDENTIALSETTINGS CRS " +
                                "WHERE CRS.LTXSORTINGMETHOD_ID= SM.LTXSORTINGMETHOD_ID AND CUST.CUSTOMER_ID=CRS.CUSTOMER_ID)" +
                                "       , CR.LAUNDRYSERVICESPARTICIPANT " +

                                " FROM CLIENTDELIVERYNOTE CDN, " +
                                "CLIENT CLI " +

                                "  LEFT OUTER JOIN" +
                                "(CLIENTRESIDENT CR " +

                                "  LEFT OUTER JOIN" +
                                "(DEPARTMENTROOM DR " +
                                "  LEFT OUTER JOIN DEPARTMENT DEP1 ON DR.DEPARTMENT_ID = DEP1.DEPARTMENT_ID)" +
                                " ON CR.DEPARTMENTROOM_ID = DR.DEPARTMENTROOM_ID)" +
                                " ON CLI.CLIENT_ID = CR.CLIENT_ID " +

                                "  LEFT OUTER JOIN" +
                                "(CLIENTPRIVATEPERSON CPP " +

                                "  LEFT OUTER JOIN" +
                                "(DISTRIBUTIONPOINT DIP " +
                                "  LEFT OUTER JOIN DEPARTMENT DEP ON DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID)" +
                                " ON CPP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID)" +
                                " ON CLI.CLIENT_ID = CPP.CLIENT_ID " +

                                " LEFT OUTER JOIN DELIVERYPOINT DELP ON CPP.DELIVERYPOINT_ID = DELP.DELIVERYPOINT_ID " +

                                " ,CUSTOMER CUST " +
                                " WHERE CLI.CUSTOMER_ID = CUST.CUSTOMER_ID " +

                                " AND CDN.CLIENT_LINK_ID=CLI.CLIENT_ID " +

                                (clientID > -1 ?
                                        " AND CLI.CLIENT_ID = ? " :
                                        " AND CDN.BATCH_ID= ?  ") +

                                " ORDER BY CR.LAUNDRYSERVICESPARTICIPANT DESC, CR.CLIENT_ID ";
            }

            stmt = con.prepareStatement(sqlStatement);
            if (batchID == -1 && clientID == -1) {
                stmt.setLong(1, customerID);
                stmt.setDate(2, currentDate);
                stmt.setDate(3, currentDate);
            } else {
                // The else branch has exactly one placeholder: the client id when clientID is
                // given, else the batch id. A batchID of -1 paired with a real clientID still
                // takes this branch.
                stmt.setLong(1, clientID > -1 ? clientID : batchID);
            }

            rs = stmt.executeQuery();
            while (rs.next()) {
                // Column layout: 1 CLIENTRESIDENT id, 2 CLIENTPRIVATEPERSON id, 3 CLIENT id, 4
                // delivery note id, 5-7 customer, 8 locations, 9-10 client number and search name,
                // 11 distribution point, 12-14 department, 15 sort order, 16 delivery point code,
                // 17 sorting scheme, 18 participant flag. Every branch below must advance idx past
                // each column, or later reads shift onto the wrong column.
                int idx = 1;
                boolean isResident = false;
                long departmentNumber = 0;
                // a resident row has a non-null CLIENTRESIDENT id in the first column
                rs.getLong(idx++);
                if (!rs.wasNull()) {
                    isResident = true;
                }
                // Column 2 is never read; the client kind comes only from column 1, and the client
                // id is read from column 3.
                idx++;
                Client client = null;
                if (!isResident) {
                    client = new ClientPrivatePerson(rs.getLong(idx++));
                } else {
                    client = new ClientResident(rs.getLong(idx++));
                }
                long cdnID = rs.getLong(idx++);
                // A null delivery note id becomes -1, which is always the case for the no-batch
                // query.
                client.setClientDeliveryNoteID(!rs.wasNull() ? cdnID : -1);

                client.setCustomer(new Customer(rs.getLong(idx++)));

                client.getCustomer().setNumber(rs.getLong(idx++));
                client.getCustomer().setName(rs.getString(idx++));

                // The query already maps 0 locations to 1 through DECODE, so a resident never gets
                // 0 here.
                int numberOfLocations = rs.getInt(idx++);
                if (isResident) {
                    ((ClientResident) client).setNumberOfLocations(numberOfLocations);
                }

                client.setClientNumber(rs.getLong(idx++));

                client.setSearchName(rs.getString(idx++));

                long dpID = rs.getLong(idx++);
                // A null distribution point id becomes -1; only private persons use it.
                dpID = rs.wasNull() ? -1 : dpID;

                if (isResident) {
                    ClientResident cr = (ClientResident) client;
                    cr = (ClientResident) client;
                    // A resident whose room has no department leaves number and description
                    // unread, so idx then lags two columns behind; the sort-order read below also
                    // dereferences a department room that was never set.
                    long departID = rs.getLong(idx++);
                    if (!rs.wasNull()) {
                        cr.setDepartmentRoom(new DepartmentRoom(-1));
                        cr.getDepartmentRoom().setDepartment(new Department(departID));
                        cr.getDepartmentRoom().getDepartment().setNumber(rs.getLong(idx++));
                        cr.getDepartmentRoom().getDepartment().setDescription(rs.getString(idx++));
                        departmentNumber = cr.getDepartmentRoom().getDepartment().getNumber();
                    }
                } else {
                    ClientPrivatePerson cpp = (ClientPrivatePerson) client;
                    cpp.setDistributionPoint(new DistributionPoint(dpID));
                    long depID = rs.getLong(idx++);
                    if (!rs.wasNull()) {
                        cpp.getDistributionPoint().setDepartment(new Department(depID));
                        cpp.getDistributionPoint().getDepartment().setNumber(rs.getLong(idx++));
                        cpp.getDistributionPoint().getDepartment().setDescription(rs.getString(idx++));
                        departmentNumber = cpp.getDistributionPoint().getDepartment().getNumber();

                    } else {
                        // skip department number and description
                        idx += 2;
                    }
                }

                // sort order / code order
                if (isResident) {
                    ((ClientResident) client).getDepartmentRoom().setSortOrder(rs.getString(idx++));
                    // Skips the delivery point code column, which residents do not use.
                    idx++;
                } else {
                    // Skips the room sort order column, which private persons do not use.
                    idx++;
                    ((ClientPrivatePerson) client).setDeliveryPoint(new DeliveryPoint(-1));
                    ((ClientPrivatePerson) client).getDeliveryPoint().setCode(rs.getString(idx++));
                }
                // legacy sort code
                long sortingShemeID = rs.getLong(idx++);
                // The legacy code is built only when the customer has a sorting method; otherwise
                // it stays unset.
                if (!rs.wasNull()) {
                    client.setLegacyCode(pdLTXSortingScheme.makeSortSTring(
                                    client.getCustomer().getNumber(),
                                    departmentNumber,
                                    isResident ? ((ClientResident) client).getDepartmentRoom().getSortOrder() : "",
                                    client.getClientNumber(),
                                    client.getSearchName(),
                                    isResident ? "" : ((ClientPrivatePerson) client).getDeliveryPoint().getCode(),
                                    sortingShemeID
                    ));
                }
                if (isResident) {
                    ((ClientResident) client).setLaundryServicesParticipant("Y".equals(rs.getString(idx++)));
                } else {
                    // Private persons carry no participant flag; the column is consumed only to
                    // keep idx consistent.
                    idx++;
                }
                clientList.add(client);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // As in the other list readers, a failure returns the clients already read rather than
            // null.
            return clientList;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return clientList;
    }

    public DTOSortBatchQuantities getQuantitiesForSortDeviceScan(long ltxSortingStationID, long customerID, long workStationID) throws ServerArchipelException {
        DTOSortBatchQuantities dtoSortBatchQuantities = new DTOSortBatchQuantities();

        // Counts active locations of the sorting station; a missing result becomes 0.
        String sqlString = " SELECT COUNT(1) FROM LTXSORTINGSTATIONLOCATION LSTL WHERE LSTL.ACTIVE='Y' ";
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("LSTL.LTXSORTINGSTATION_ID", 1, ltxSortingStationID, 9);
        long qtyLocations = ABSNumberUtils.toLong(selectOneColumnGeneric(sqlString, sc), 0);

        // The workstation id is a long, so concatenation can only insert digits.
        sqlString = " SELECT count(0)" +
                " FROM LTXSORTINGSTATION T, WORKSTATION W, LTXSORTSESSION LSS, LTXSORTSESSIONLOCATION LSSL" +
                " WHERE T.WORKSTATION_ID = W.WORKSTATION_ID" +
                " AND LSS.LTXSORTINGSTATION_ID = T.LTXSORTINGSTATION_ID" +
                " AND LSSL.LTXSORTSESSION_ID =  lss.ltxsortsession_id"
                +
                " AND W.WORKSTATION_ID =  " + workStationID;
        // An empty result becomes -1, which makes qtyAvailable one more than qtyLocations.
        long qtyUsed = ABSNumberUtils.toLong(selectOneColumnGeneric(sqlString), -1);
        long qtyNeeded = 0;

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Date currentDate = java.sql.Date.valueOf(LocalDate.now());
        try {
            // Sort type 0 counts at least one location per participating resident; sort type 1
            // counts one per client, with client id 0 counting as none. Grouping by sort type
            // yields one row per type, and only the first row is used.
            String sqlStatement = "SELECT" +
                    " DECODE( SM.SORTTYPE, 0, " +
                    "SUM ( GREATEST(1, CR.NUMBEROFLOCATIONS) ), 1, " +
                    "SUM( DECODE( CL.CLIENT_ID, 0, 0, CL.CLIENT_ID, 1 )  " +
                    ") ) " +
                    " FROM CUSTOMER C, CLIENT CL, CLIENTRESIDENT CR, LTXSORTINGMETHOD SM, CUSTOMERRESIDENTIALSETTINGS CRS " +
                    " WHERE C.CUSTOMER_ID=CL.CUSTOMER_ID " +
                    " AND CL.CLIENT_ID=CR.CLIENT_ID " +
                    " AND CR.LAUNDRYSERVICESPARTICIPANT='Y' " +

                    " AND CRS.CUSTOMER_ID=C.CUSTOMER_ID " +
                    " AND CRS.LTXSORTINGMETHOD_ID=SM.LTXSORTINGMETHOD_ID " +

                    " AND CL.DATEACTIVE <= ? " +
                    " AND CL.DATEINACTIVE > ? " +
                    " AND C.CUSTOMER_ID = ? " +
                    " GROUP BY SM.SORTTYPE ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setDate(1, currentDate);
            stmt.setDate(2, currentDate);
            stmt.setLong(3, customerID);

            rs = stmt.executeQuery();
            // No matching customer or settings leaves qtyNeeded at 0.
            if (rs.next()) {
                qtyNeeded = rs.getLong(1);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // Unlike the counts above, a failure here returns null instead of a partial result.
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }

        dtoSortBatchQuantities.setQtyLocations(qtyLocations);
        dtoSortBatchQuantities.setQtyUsed(qtyUsed);
        // Free locations, e.g. 40 locations with 25 in use gives 15; the value can be negative.
        dtoSortBatchQuantities.setQtyAvailable(qtyLocations - qtyUsed);
        dtoSortBatchQuantities.setQtyNeeded(qtyNeeded);

        return dtoSortBatchQuantities;
    }

    public ArrayList getCollectionResidents(SelectionCriteria sc, boolean onlyActive) throws ServerArchipelException {
        return getCollectionResidents(sc, onlyActive, null);
    }

    public ArrayList getCollectionPrivatePersons(SelectionCriteria sc, boolean onlyActive) throws ServerArchipelException {
        return getCollectionPrivatePersons(sc, onlyActive, null);
    }

    /**
     * returns
     * 0 = not a resident or private person
     * 1 = resident
     * 2 = private person
     */
    public int isClientResidentOrPrivatePerson(long clientID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Outer joins keep the CLIENT row even when it is in neither subtype table, so the
            // subtype columns are null instead of the row being missing.
            String sqlStatement = "select c.client_id, cr.client_id, cpp.client_id\n" +
                    "  from CLIENT C\n" +
                    "  left outer join CLIENTRESIDENT CR\n" +
                    "    on C.CLIENT_ID = CR.CLIENT_ID\n" +
                    "  left outer join CLIENTPRIVATEPERSON CPP\n" +
                    "    on C.CLIENT_ID = CPP.CLIENT_ID\n" +
                    " where C.CLIENT_ID = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, clientID);

            rs = stmt.executeQuery();
            long foundID = 0;
            // An unknown client id returns 0, the same as a client of neither kind.
            if (!rs.next()) {
                return 0;
            }
            // The resident check comes first, so a client in both tables reports 1.
            foundID = rs.getLong(2);
            if (!rs.wasNull()) {
                return 1;
            }
            foundID = rs.getLong(3);
            if (!rs.wasNull()) {
                return 2;
            }
            return 0;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // A database error also returns 0, indistinguishable from "neither".
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

}
