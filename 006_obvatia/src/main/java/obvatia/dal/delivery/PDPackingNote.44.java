package obvatia.dal.delivery;
import obvatia.bl.DescriptionObject;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.MasterAccount;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteContainer;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTONumber;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.ProcessPackingNoteResponse;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import org.springframework.stereotype.Repository;

/**
 * Data access helper for loading, updating, and persisting packing notes.
 *
 * <p>This delegate centralizes packing note queries, status handling, delivery lookups, and
 * process locking used during packing workflows.</p>
 */
@Repository
public class PDPackingNote extends PersistenceDelegate<PackingNote> {

    /**
     * @return sql statement for resource packing note
     */
    private String getSqlStatementForPackingNoteResource() {

        // Column order here is the read order in getPackingNoteForResource, which reads by
        // position. Adding, removing or moving a column means changing the reads to match. The two
        // description sub-selects each bring one "?" before the note number "?".
        return "select PN.PACKINGNOTE_ID,\n" +
                "       PN.NOTENUMBER,\n" +
                "       PN.PRODUCTIONDATE,\n" +
                "       PN.DELIVERYDATE,\n" +
                "       PN.PLANTDEPARTMENT_ID,\n" +
                "       PD.DESCRIPTION,\n" +
                "       PN.PROCESSBUSINESSUNIT_ID,\n" +
                "       PN.INVOICEBUSINESSUNIT_ID,\n" +
                "       PN.ORIGIN,\n" +
                "       PN.PNREMARK,\n" +
                "       PN.DISTRIBUTIONPOINT_ID,\n" +
                "       DEP.DEPARTMENT_ID,\n" +
                "       DEP.DEPARTMENTNUMBER,\r\n" +
                "       DEP.DESCRIPTION,\r\n" +
                "       DELP.DELIVERYPOINT_ID,\n" +
                "       DELP.CODE,\r\n" +
                "       DELP.DESCRIPTION,\r\n" +
                "       C.CUSTOMER_ID,\n" +
                "       C.NAME,\n" +
                "       C.OWNEDCONTAINER,\n" +
                "       C.DEBTOR_ID,\n" +
                "       C.MASTERACCOUNT_ID,\n" +
                "       C.CUSTOMERRELATED,\n" +
                "       S.CODE,\n" +
                getCFsDescriptionSubSelect("S.STATUS_ID", "STATUS", "?") + ",\n" +
                "       PN.INPROCESSATWORKSTATION_ID,\n" +
                "       W.CODE,\n" +
                "       W.DESCRIPTION,\n" +
                "       PN.PARKEDBYEMPLOYEE_ID,\n" +
                "       PN.TRANSPORTARTICLE_ID,\r\n" +
                getCFsDescriptionSubSelect("PN.TRANSPORTARTICLE_ID", "TRANSPORTARTICLE", "?") + ",\n" +
                "       PN.BULKPACKINGNOTE_ID,\n" +
                "       PN.CONTAINERSCANTIMESTAMP,\n" +
                "       PN.SYSTEMUSER_ID,\n" +
                "       PN.TIMESTAMP\n" +
                "  from PACKINGNOTE PN\n" +
                "  join STATUS S\n" +
                "    on S.STATUS_ID = PN.STATUS_ID\n" +
                "  join DISTRIBUTIONPOINT DP\n" +
                "    on DP.DISTRIBUTIONPOINT_ID = PN.DISTRIBUTIONPOINT_ID\n" +
                "  join DEPARTMENT DEP\n" +
                "    on DP.DEPARTMENT_ID = DEP.DEPARTMENT_ID\n" +
                "  join CUSTOMER C\n" +
                "    on C.CUSTOMER_ID = DEP.CUSTOMER_ID\n" +
                "  join DELIVERYPOINT DELP\r\n" +
                "    on DELP.DELIVERYPOINT_ID = PN.DELIVERYPOINT_ID\r\n" +
                "  join PLANTDEPARTMENT PD\n" +
                "    on PD.PLANTDEPARTMENT_ID = PN.PLANTDEPARTMENT_ID" +
                "  left outer join WORKSTATION W\n" +
                "    on W.WORKSTATION_ID = PN.INPROCESSATWORKSTATION_ID\n" +
                "   where PN.NOTENUMBER = ?";
    }

    /**
     * @param noteNumber number of pn
     * @param loadContainers container for pn or not
     * @return pn
     * @throws ServerArchipelException when sql throws exception
     */
    public PackingNote getPackingNoteForResource(long noteNumber, boolean loadContainers) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        PackingNote packingNote = null;

        int index;
        try {
            String sqlStatement = getSqlStatementForPackingNoteResource();

            stmt = con.prepareStatement(sqlStatement);

            index = 1;
            // Bind order follows the placeholders in the text: the status description language,
            // then the transport article description language, then the note number.
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setLong(index, noteNumber);

            rs = stmt.executeQuery();

            if (rs.next()) {
                index = 1;

                packingNote = new PackingNote(rs.getLong(index++));
                packingNote.setNoteNumber(rs.getLong(index++));

                packingNote.setProductionDate(rs.getDate(index++));
                packingNote.setDeliveryDate(rs.getDate(index++));

                PlantDepartment plantDepartment = new PlantDepartment(rs.getLong(index++));
                plantDepartment.setDescription(rs.getString(index++));

                packingNote.setPlantDepartment(plantDepartment);
                packingNote.setProcessBU(new BusinessUnit(rs.getLong(index++)));
                packingNote.setInvoiceBU(new BusinessUnit(rs.getLong(index++)));

                packingNote.setOrigin(rs.getInt(index++));
                packingNote.setPnRemark(rs.getString(index++));

                packingNote.setDistributionPoint(new DistributionPoint(rs.getLong(index++)));

                packingNote.getDistributionPoint().setDepartment(new Department(rs.getLong(index++)));
                packingNote.getDistributionPoint().getDepartment().setNumber(rs.getLong(index++));
                packingNote.getDistributionPoint().getDepartment().setDescription(rs.getString(index++));

                //get delivery point info
                DeliveryPoint deliveryPoint = new DeliveryPoint(rs.getLong(index++));
                deliveryPoint.setCode(rs.getString(index++));
                deliveryPoint.setDescription(rs.getString(index++));

                Customer customer = new Customer(rs.getLong(index++));
                customer.setName(rs.getString(index++));

                customer.setOwnedContainer(rs.getInt(index++));

                // Debtor and master account may be NULL. wasNull keeps them unset instead of
                // creating an object with ID 0.
                long id = rs.getLong(index++);
                if(!rs.wasNull()){
                    customer.setDebtor(new Debtor(id));
                }

                id = rs.getLong(index++);
                if(!rs.wasNull()){
                    customer.setMasterAccount(new MasterAccount(id));
                }

                customer.setCustomerRelated(rs.getInt(index++));
                deliveryPoint.setCustomer(customer);

                //assign customer to dp.department
                packingNote.getDistributionPoint().getDepartment().setCustomer(customer);
                //assign delivery point to packing note
                packingNote.setDeliveryPoint(deliveryPoint);

                //get status info
                Status status = new Status();
                status.setCode(rs.getString(index++));
                status.setDescription(rs.getString(index++));
                //assign status to packing note
                packingNote.setStatus(status);

                // The workstation is a left outer join, so a note not in process has NULL here,
                // which getLong reads as 0. Only a positive ID creates a workstation.
                long inProcessAtWorkstationID = rs.getLong(index++);
                if (inProcessAtWorkstationID > 0) {
                    Workstation workstation = new Workstation(inProcessAtWorkstationID);
                    workstation.setCode(rs.getString(index++));
                    workstation.setDescription(rs.getString(index++));

                    packingNote.setInProcessAtWorkStation(workstation);
                } else {
                    //not in process at a workstation: skip the workstation code and description columns
                    index += 2;

                }

                // No wasNull check here: a NULL parked employee becomes an Employee with ID 0.
                packingNote.setParkedByEmployee(new Employee(rs.getLong(index++)));

                TransportArticle transportArticle = new TransportArticle(rs.getLong(index++));
                DescriptionObject descriptionObject = new DescriptionObject();
                descriptionObject.setDescription(rs.getString(index++));
                // The description came from the sub-select bound to the current session language,
                // so it is tagged with that same language.
                descriptionObject.setLanguage(ServerSessionMgr.getCurrentSession().getCurrentLanguage());
                transportArticle.addDescription(descriptionObject);
                packingNote.setTransportArticle(transportArticle);

                // The bulk packing note ID is set only when the column is not NULL.
                id = rs.getLong(index++);
                if(!rs.wasNull()){
                    packingNote.setBulkPackingNoteID(id);
                }

                packingNote.setContainerScanTimestamp(rs.getTimestamp(index++));
                packingNote.setSystemUserID(rs.getLong(index++));
                // This is the last column, so the index is not advanced.
                packingNote.setTimestamp(rs.getTimestamp(index));

                // Containers are loaded with a separate query, and only when a row was found and
                // the caller asked for them.
                if(loadContainers) {
                    packingNote.setAllPNContainers(this.genericLoadAll(packingNote.getID(), PackingNoteContainer.class));
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        // Returns null when no packing note has this number. It also returns null when the handler
        // in the catch block does not rethrow.
        return packingNote;
    }


    /**
     * @param packingNoteID ID of packing note
     * @throws ServerArchipelException when sql throws exception
     */
    public void parkPackingNote(long packingNoteID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        int index;
        try {
            String sqlStatement = "update PACKINGNOTE PN\n" +
                    "   set PN.STATUS_ID           = ?,\n" +
                    "       PN.PARKEDBYEMPLOYEE_ID = ?,\n" +
                    "       PN.SYSTEMUSER_ID       = ?,\n" +
                    "       PN.TIMESTAMP           = ?\n" +
                    " where PN.PACKINGNOTE_ID = ?";

            stmt = con.prepareStatement(sqlStatement);
            index = 1;
            // Status "20" is the in-process status, as the trailing comment marks. It is looked up
            // by the session locale.
            stmt.setLong(index++, appServerCache.getStatusID("PN", "20", ServerSessionMgr.getCurrentSession().getLocale())); // STATUS PN IN PROCESS
            // A session user without an employee is stored as parked by -1.
            stmt.setLong(index++, (getSession().getSysUserProfile().getEmployee()!=null ? getSession().getSysUserProfile().getEmployee().getID():-1L));
            stmt.setLong(index++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(index, packingNoteID);

            stmt.executeUpdate();
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }

    }

    /**
     * Get delivery day and route for packing note.
     * @param packingNoteID ID of packing note
     * @return delivery data
     * @throws ServerArchipelException when sql throws exception
     */
    public ProcessPackingNoteResponse getPackingNoteDeliveryDetails(long packingNoteID) throws ServerArchipelException {
        int index;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // The response is always returned non-null. Day and route stay unset when the note has no
        // matching route row, because of the inner join on ROUTE.
        ProcessPackingNoteResponse processPackingNoteResponse = new ProcessPackingNoteResponse();
        try {
            // The sub-select brings one "?" for the language. It is bound before the packing note
            // ID.
            String sqlStatement = "select\n" + getCFsDescriptionSubSelect("R.DRIVINGDAY_ID", "DAY", "?") + ",\n" +
                    "       R.ROUTENUMBER || ' - ' || R.DESCRIPTION\n" +
                    "  from PACKINGNOTE PN\n" +
                    "  join ROUTE R\n" +
                    "    on PN.ROUTE_ID = R.ROUTE_ID\n" +
                    " where PN.PACKINGNOTE_ID = ?";

            stmt = con.prepareStatement(sqlStatement);

            index = 1;
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setLong(index, packingNoteID);

            rs = stmt.executeQuery();
            if (rs.next()) {
                index = 1;
                processPackingNoteResponse.setDeliveryDay(rs.getString(index++));
                processPackingNoteResponse.setRoute(rs.getString(index));
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return processPackingNoteResponse;
    }

    /**
     * Update all packing notes which are in process to not in process for given workstation id.
     * @param workstationId id of the workstation
     * @throws ServerArchipelException when sql throws exception
     */
    public void unlockPNsInProcessAtWorkstation(long workstationId) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            // This clears the lock for every note held by the given workstation, whatever the
            // session's own workstation is.
            String sqlStatement = "update PACKINGNOTE PN\n" +
                    "set PN.INPROCESSATWORKSTATION_ID = null, PN.INPROCESSSTARTTIMESTAMP = null\n" +
                    "where PN.INPROCESSATWORKSTATION_ID = ?";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, workstationId); //where

            stmt.executeUpdate();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * @param exchangeCartId current exchange cart id
     * @param deliveryDate pn delivery date
     * @throws ServerArchipelException when sql throws exception
     *
     * @return dto
     */
    public DTONumber getPNInProcessAtWS(long exchangeCartId, Date deliveryDate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        //assuming there is only 1
        try {
            // Status "10" is NEW and "20" is IN PROCESS. The two IDs are longs, so they are put
            // into the SQL text as numbers and not bound as parameters.
            long statusNew = appServerCache.getStatusID("PN", "10", getSession().getLocale());
            long statusInProgress = appServerCache.getStatusID("PN", "20", getSession().getLocale());

            String sqlStatement = "select PN.PACKINGNOTE_ID, PN.INPROCESSATWORKSTATION_ID,\n" +
                    "PN.NOTENUMBER || ',' ||" +
                    "(select WS.CODE || ',' || WS.DESCRIPTION from WORKSTATION WS where WS.WORKSTATION_ID = PN.INPROCESSATWORKSTATION_ID)\n" +
                    "from PACKINGNOTEEXCHANGECART PNE, PACKINGNOTE PN\n" +
                    "where PN.PACKINGNOTE_ID = PNE.PACKINGNOTE_ID\n" +
                    "and PNE.EXCHANGECART_ID = ?\n" +
                    "and PN.STATUS_ID in (" + statusNew + "," + statusInProgress + ")\n" +//must be PN status NEW or IN PROCESS
                    "and PN.DELIVERYDATE = ?"; // and must match selected delivery day


            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            stmt.setLong(index++,exchangeCartId);
            stmt.setDate(index, deliveryDate);

            rs = stmt.executeQuery();
            // Only the first matching row is used.
            if (rs.next()) {
                index = 1;
                long id = rs.getLong(index++);
                DTONumber info = new DTONumber(id);
                long workstationId = rs.getLong(index++);

                // A note locked by this workstation comes back without a name. A name set on the
                // result tells the caller the note is locked at another workstation.
                if (workstationId == getSession().getWorkstationID()) {
                    //in processAtWS - current, lock can be ignored

                    return info;
                }
                // The name is built as "notenumber,workstation code,workstation description".
                info.setName(rs.getString(index));//locked on other workstation - return
                return info;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);

        } finally {
            DbUtils.close(rs, stmt);
        }
        // Returns null when the cart has no new or in-process note for that delivery date.
        return null;
    }

    /**
     * Lock the packing notes of given exchange cart and delivery date on the current workstation, if they are not locked yet.
     * @param exchangeCartId current exchange cart id
     * @param deliveryDate pn delivery date
     * @throws ServerArchipelException when sql throws exception
     */
    public void lockPNInProcessAtOtherWS(long exchangeCartId, Date deliveryDate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {

            long statusNew = appServerCache.getStatusID("PN", "10", getSession().getLocale());
            long statusInProgress = appServerCache.getStatusID("PN", "20", getSession().getLocale());

            // The "is null" condition means a note already locked by any workstation, this one
            // included, is left untouched. So only the first workstation to update a note takes
            // the lock.
            String sqlStatement = "update PACKINGNOTE PN\n" +
                    "set PN.INPROCESSATWORKSTATION_ID = ?,\n" +  //workstationID only for lock
                    "PN.INPROCESSSTARTTIMESTAMP = ?,\n" +
                    "PN.SYSTEMUSER_ID = ?,\n" +
                    "PN.TIMESTAMP = ?\n" +
                    "where PN.STATUS_ID in (" + statusNew + "," + statusInProgress + ")\n" +
                    "and PN.DELIVERYDATE = ?\n" +//delivery date
                    "and PN.INPROCESSATWORKSTATION_ID is null\n" +//ONLY IF NULL
                    "and exists (select 1 from PACKINGNOTEEXCHANGECART PNE\n" +
                    "where PN.PACKINGNOTE_ID = PNE.PACKINGNOTE_ID and PNE.EXCHANGECART_ID = ?)";

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            //UPDATE
            stmt.setLong(index++, getSession().getWorkstationID());
            // The lock start and the row timestamp each call LocalDateTime.now() separately, so
            // they can differ slightly.
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(index++, getSysUserID());
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));

            //WHERE
            stmt.setDate(index++, deliveryDate);
            stmt.setLong(index, exchangeCartId);

            stmt.executeUpdate();

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Update the given packing notes which are in process at the current workstation to not in process.
     * @param packingNoteIds all packing notes
     * @throws ServerArchipelException when sql throws exception
     */
    public void unlockPNsInProcessAtWorkstation(List<Long> packingNoteIds) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            // The generated IN condition has one placeholder per list element. The loop below must
            // bind exactly packingNoteIds.size() values after the three fixed parameters.
            String sqlStatement = "update PACKINGNOTE PN\n" +
                    "set PN.INPROCESSATWORKSTATION_ID = null, PN.INPROCESSSTARTTIMESTAMP = null,\n" +
                    "PN.SYSTEMUSER_ID = ?,\n" +
                    "PN.TIMESTAMP = ?\n" +
                    "where PN.INPROCESSATWORKSTATION_ID = ?\n" +
                    "and " + prepareConditionsForSqlInSplitted("PN.PACKINGNOTE_ID", packingNoteIds.size());

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            stmt.setLong(index++, getSysUserID());
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(index++, getSession().getWorkstationID());

            for (long pnId : packingNoteIds) {
                stmt.setLong(index++, pnId); //where
            }

           stmt.executeUpdate();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Get packing note with distribution point, department, customer and lines for ECA print.
     * @param packingNoteID ID of packing note
     * @return packing note, or null if not found
     * @throws ServerArchipelException when sql throws exception
     */
    public PackingNote getPackingNoteDetailsForECAPrint(long packingNoteID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        PackingNote packingNote = null;

        try {
            // Implicit joins: a note missing its distribution point, department or customer gives
            // no row, and the method then returns null.
            String sqlStatement = "select PN.NOTENUMBER,\r\n" +
                    "       PN.DELIVERYDATE,\r\n" +
                    "       DP.DISTRIBUTIONPOINTNUMBER,\r\n" +
                    "       DP.DESCRIPTION,\r\n" +
                    "       D.DEPARTMENTNUMBER,\r\n" +
                    "       D.DESCRIPTION,\r\n" +
                    "       C.CUSTOMERNUMBER,\r\n" +
                    "       C.NAME\r\n" +
                    "  from PACKINGNOTE PN, DISTRIBUTIONPOINT DP, DEPARTMENT D, CUSTOMER C\r\n" +
                    " where PN.PACKINGNOTE_ID = ?\r\n" +
                    "   and PN.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID\r\n" +
                    "   and DP.DEPARTMENT_ID = D.DEPARTMENT_ID\r\n" +
                    "   and D.CUSTOMER_ID = C.CUSTOMER_ID";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, packingNoteID);

            rs = stmt.executeQuery();

            if (rs.next()) {

                int index = 1;
                //init pn with dp, department and customer data
                packingNote = new PackingNote();
                packingNote.setNoteNumber(rs.getLong(index++));
                packingNote.setDeliveryDate(rs.getDate(index++));

                packingNote.setDistributionPoint(new DistributionPoint());
                packingNote.getDistributionPoint().setDistributionPointNumber(rs.getLong(index++));
                packingNote.getDistributionPoint().setDescription(rs.getString(index++));

                packingNote.getDistributionPoint().setDepartment(new Department());
                packingNote.getDistributionPoint().getDepartment().setNumber(rs.getLong(index++));
                packingNote.getDistributionPoint().getDepartment().setDescription(rs.getString(index++));

                packingNote.getDistributionPoint().getDepartment().setCustomer(new Customer());
                packingNote.getDistributionPoint().getDepartment().getCustomer().setNumber(rs.getLong(index++));
                packingNote.getDistributionPoint().getDepartment().getCustomer().setName(rs.getString(index));

                //init with empty list
                packingNote.setAllPackingNoteLines(new ArrayList<>());
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        // Lines are queried only when the header row was found. The statement and result set
        // variables are reused after being closed above.
        if (packingNote != null) {
            try {
                // Each description is joined twice: once in the session language (PD1/SD1) and
                // once in the plant language (PD2/SD2). Left joins keep lines that have neither.
                String sqlStatement = "select PNL.TOBEDELIVEREDAMOUNT,\r\n" +
                        "       PD1.DESCRIPTION,\r\n" +
                        "       PD2.DESCRIPTION,\r\n" +
                        "       SD1.DESCRIPTION,\r\n" +
                        "       SD2.DESCRIPTION,\r\n" +
                        "       PNL.PACKINGSEQUENCE\r\n" +
                        "  from PACKINGNOTELINE PNL\r\n" +
                        "  join PRODUCT P\r\n" +
                        "    on P.PRODUCT_ID = PNL.PRODUCT_ID\r\n" +
                        "  left outer join PRODUCT_DESC PD1\r\n" +
                        "    on PD1.PRODUCT_ID = P.PRODUCT_ID\r\n" +
                        "   and PD1.LANGUAGE_ID = ?\r\n" +
                        "  left outer join PRODUCT_DESC PD2\r\n" +
                        "    on PD2.PRODUCT_ID = P.PRODUCT_ID\r\n" +
                        "   and PD2.LANGUAGE_ID =\r\n" +
                        "       (select PT.LANGUAGE_ID from PLANT PT where PT.PLANT_ID = ?)\r\n" +
                        "  join SIZEDEFINITION SD\r\n" +
                        "    on SD.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID\r\n" +
                        "  left outer join SIZEDEFINITION_DESC SD1\r\n" +
                        "    on SD1.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID\r\n" +
                        "   and SD1.LANGUAGE_ID = ?\r\n" +
                        "  left outer join SIZEDEFINITION_DESC SD2\r\n" +
                        "    on SD2.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID\r\n" +
                        "   and SD2.LANGUAGE_ID =\r\n" +
                        "       (select PT.LANGUAGE_ID from PLANT PT where PT.PLANT_ID = ?)\r\n" +
                        " where PNL.PACKINGNOTE_ID = ?";

                stmt = con.prepareStatement(sqlStatement);

                int index = 1;
                // The bind order follows the text: session language, plant, session language,
                // plant, then packing note ID.
                stmt.setLong(index++, getSession().getCurrentLanguage().getID());
                stmt.setLong(index++, getSession().getCurrentPlantID());
                stmt.setLong(index++, getSession().getCurrentLanguage().getID());
                stmt.setLong(index++, getSession().getCurrentPlantID());
                stmt.setLong(index, packingNoteID);

                rs = stmt.executeQuery();

                while (rs.next()) {

                    index = 1;
                    PackingNoteLine pnl = new PackingNoteLine();
                    pnl.setToBeDeliveredAmount(rs.getInt(index++));

                    pnl.setProduct(new Product());
                    String desc = rs.getString(index++);

                    // fall back to the plant language description when none exists in the current language
                    if (rs.wasNull()) {
                        // When the session language description is NULL, the plant language column
                        // right after it is used.
                        desc = rs.getString(index++);
                    } else {
                        // The fallback column is skipped so the index stays on the next column.
                        // For example, product reads columns 2 and 3, and the size description
                        // then starts at 4.
                        index++;
                    }

                    pnl.getProduct().setDescription(desc);

                    pnl.setSizeDefinition(new SizeDefinition());
                    desc = rs.getString(index++);

                    if (rs.wasNull()) {
                        desc = rs.getString(index++);
                    } else {
                        index++;
                    }

                    pnl.getSizeDefinition().setDescription(desc);
                    // The packing sequence is the last column, so the index is not advanced.
                    pnl.setPackingSequence(rs.getInt(index));
                    packingNote.getAllPackingNoteLines().add(pnl);
                }
            } catch (SQLException e) {
                ExceptionHandlerServer.handle(e);
            } finally {
                DbUtils.close(rs, stmt);
            }
        }

        return packingNote;
    }
}
