package obvatia.dal.pwb;
import obvatia.bl.PersistentObject;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientLink;
import obvatia.bl.pwb.ClientPrivatePerson;
import obvatia.bl.pwb.ClientRentAdjustment;
import obvatia.bl.pwb.ClientResident;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.PDDialogFlexFieldHelper;
import obvatia.dal.customer.PDDeliveryPoint;
import obvatia.exceptions.DelPointAlreadyExistsException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;

import org.springframework.stereotype.Repository;

/**
 * The persistence delegate for client. It offers the database functions to load, store and delete clients.
 */
@Repository
public class PDClient extends PersistenceDelegate<Client> {
    private PDDeliveryPoint pdDeliveryPoint;
    private PDDialogFlexFieldHelper<Client> dialogFlexFieldPDHelper;

    private static String getSQLSelectOneRecord() {
        // CR.CLIENT_ID and CPP.CLIENT_ID come back null when the client has no resident or private
        // person row, because both joins are left outer joins. C.TIMESTAMP is selected twice, so
        // column positions past the resident fields depend on this exact order.
        return "select C.CLIENT_ID, CR.CLIENT_ID, CPP.CLIENT_ID, C.CUSTOMER_ID, C.CLIENTNUMBER,\r\n" + //
                "       C.LEGACYCODE, C.NAME, C.SEARCHNAME, C.FIRSTNAME, C.GENDER,\r\n" + //
                "       C.EMAIL, C.PHONENUMBER, C.MOBILEPHONENUMBER, C.FLAG_ID, C.FLAGSTARTDATE,\r\n" + //
                "       C.DATEACTIVE, C.DATEINACTIVE, C.REMARK, C.CLIENTTYPE, C.PRESORTNUMBER,\r\n" + //
                "       C.SHORTCOUNTCODE, C.PUBLICSERVICENUMBER, C.ALLOWONETIMECHARGE, C.ALLOWREPAIR, C.ONETIMECHARGED,\r\n" + //
                "       C.BUDGETCLIENT, C.ADMINNUMBER, C.CREATIONUSER_ID, C.CREATIONTIMESTAMP, CR.LABELNAME, " + //
                "\t\t\t\tCR.BIRTHDATE, CR.DECEASEDDATE, CR.DEPARTMENTROOM_ID, CR.CLIENTCATEGORY_ID, CR.SYSTEMUSER_ID, " + //
                "\t\t\t\tC.TIMESTAMP, CR.LAUNDRYSERVICESPARTICIPANT, CR.NUMBEROFLOCATIONS, CPP.DISTRIBUTIONPOINT_ID, CPP.DELIVERYPOINT_ID, " + //
                "\t\t\t\tCPP.SYSTEMUSER_ID, C.TIMESTAMP \r\n" + //
                "  from CLIENT C\r\n" + //
                "  left outer join CLIENTRESIDENT CR\r\n" + //
                "    on C.CLIENT_ID = CR.CLIENT_ID\r\n" + //
                "  left outer join CLIENTPRIVATEPERSON CPP\r\n" + //
                "    on C.CLIENT_ID = CPP.CLIENT_ID\r\n" + //
                " where C.CLIENT_ID = ?\r\n";
    }

    /**
     * The column list holds 29 names and getParams(29) must produce the same number of
     * placeholders; adding or removing a column means changing both.
     */
    private static String getSQLInsert() {
        return "insert into CLIENT (CLIENT_ID, CUSTOMER_ID, CLIENTNUMBER, LEGACYCODE, NAME,  " + //
                "\t\t\t\t\t\t\t\t\tSEARCHNAME, FIRSTNAME, GENDER, EMAIL, PHONENUMBER, " + //
                "\t\t\t\t\t\t\t\t\tMOBILEPHONENUMBER, FLAG_ID, FLAGSTARTDATE, DATEACTIVE, DATEINACTIVE, " + //
                "\t\t\t\t\t\t\t\t\t\tREMARK, CLIENTTYPE, SYSTEMUSER_ID, TIMESTAMP, PRESORTNUMBER, " + //
                "\t\t\t\t\t\t\t\t\t\tSHORTCOUNTCODE, PUBLICSERVICENUMBER, BUDGETCLIENT, ALLOWONETIMECHARGE, " + //
                "\t\t\t\t\t\t\t\t\t\tALLOWREPAIR, ONETIMECHARGED, ADMINNUMBER, CREATIONUSER_ID, CREATIONTIMESTAMP) " + //
                "\tvalues ( " + getParams(29) + " )";
    }

    /**
     * CLIENT_ID is the 29th and last parameter, after the 28 set columns, so binding code must set
     * it last.
     */
    private static String getSQLUpdate() {
        return "update CLIENT " + //
                "\t\tset CUSTOMER_ID = ?, CLIENTNUMBER = ?, LEGACYCODE = ?, NAME = ?, SEARCHNAME = ?, " + //
                "\t\t\t\tFIRSTNAME = ?, GENDER = ?, EMAIL = ?, PHONENUMBER = ?, MOBILEPHONENUMBER = ?, " + //
                "\t\t\t\tFLAG_ID = ?, FLAGSTARTDATE = ?, DATEACTIVE = ?, DATEINACTIVE = ?, REMARK = ?, " + //
                "\t\t\t\tCLIENTTYPE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, PRESORTNUMBER = ?, SHORTCOUNTCODE = ?, " + //
                "\t\t\t\tPUBLICSERVICENUMBER = ?, BUDGETCLIENT = ?, ALLOWONETIMECHARGE = ?, ALLOWREPAIR = ?, ONETIMECHARGED = ?, " + //
                "\t\t\t\tADMINNUMBER = ?, CREATIONUSER_ID = ?, CREATIONTIMESTAMP = ?  where CLIENT_ID = ? ";
    }

    /**
     * Ten columns match getParams(10); the row shares CLIENT_ID with its CLIENT row, so the CLIENT
     * insert has to run first.
     */
    private static String getSQLInsertResident() {
        return "insert into CLIENTRESIDENT (CLIENT_ID, LABELNAME, BIRTHDATE, DECEASEDDATE, DEPARTMENTROOM_ID, " + //
                "\t\t\t\t\t\t \t\t\t\t\t\t\t\tCLIENTCATEGORY_ID, SYSTEMUSER_ID, TIMESTAMP, LAUNDRYSERVICESPARTICIPANT, NUMBEROFLOCATIONS ) values ( " + getParams(10) + " )";
    }

    /**
     * Nine set columns, then CLIENT_ID as the tenth parameter.
     */
    private static String getSQLUpdateResident() {
        return "update CLIENTRESIDENT " + //
                "\t\tset LABELNAME = ?, BIRTHDATE = ?, DECEASEDDATE = ?, DEPARTMENTROOM_ID = ?, CLIENTCATEGORY_ID = ?, " + //
                "\t\t\t\tSYSTEMUSER_ID = ?, TIMESTAMP = ?, LAUNDRYSERVICESPARTICIPANT = ?, NUMBEROFLOCATIONS = ? " + //
                "\twhere CLIENT_ID = ? ";
    }

    /**
     * Five columns match getParams(5); like the resident table, the row is keyed by the CLIENT_ID
     * of an existing CLIENT row.
     */
    private static String getSQLInsertPrivatePerson() {
        return "insert into CLIENTPRIVATEPERSON (CLIENT_ID, DISTRIBUTIONPOINT_ID, DELIVERYPOINT_ID, SYSTEMUSER_ID, TIMESTAMP ) values ( " + getParams(5) + " )";
    }

    /**
     * There is no space between "TIMESTAMP = ?" and the following "\twhere"; the tab character is
     * the only separator. CLIENT_ID is the fifth parameter.
     */
    private static String getSQLUpdatePrivatePerson() {
        return "update CLIENTPRIVATEPERSON " + //
                "\t\tset DISTRIBUTIONPOINT_ID = ?, DELIVERYPOINT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?" + //
                "\twhere CLIENT_ID = ? ";
    }

    private static String getSQLDelete() {
        return "delete from CLIENT where CLIENT_ID = ? ";
    }

    /**
     * Takes a row lock on the CLIENT row until the surrounding transaction ends, so the returned
     * SYSTEMUSER_ID and TIMESTAMP can be compared and the row updated without another session
     * changing it in between.
     */
    private static String getLockAndGetUpdateInfo() {
        return "select SYSTEMUSER_ID, TIMESTAMP from CLIENT where CLIENT_ID = ? for update ";
    }

    /**
     * Maps a property name used in filters and sorting to a column expression. Aliases such as DR,
     * DIP, F, cl, ccp, a, cat, ih and dep1 are not defined in this class, so they only work inside
     * queries that declare them. Any unknown name throws IllegalArgumentException. A null property
     * throws NullPointerException from the first equals call.
     */
    @Override
    public String getDBColumnByProperty(String property) {
        if (property.equals("customer")) {
            return "C.CUSTOMER_ID";
        } else if (property.equals("client_ID")) {
            return "C.CLIENT_ID";
        } else if (property.equals("clientNumber")) {
            return "C.CLIENTNUMBER";
        } else if (property.equals("searchName")) {
            return "C.SEARCHNAME";
        } else if (property.equals("name")) {
            return "C.NAME";
        } else if (property.equals("adminNumber")) {
            return "C.ADMINNUMBER";
        } else if (property.equals("departmentRoomNo")) {
            return "DR.ROOMNUMBER";
        } else if (property.equals("crdepartment")) {
            return "DR.DEPARTMENT_ID";
        } else if (property.equals("cppdepartment")) {
            return "DIP.DEPARTMENT_ID";
        } else if (property.equals("departmentRoom")) {
            return "DR.DEPARTMENTROOM_ID";
        } else if (property.equals("dateActive")) {
            return "C.DATEACTIVE";
        } else if (property.equals("dateInactive")) {
            return "C.DATEINACTIVE";
        } else if (property.equals("legacyCode")) {
            return "C.LEGACYCODE";
        } else if (property.equals("firstName")) {
            return "C.FIRSTNAME";
        } else if (property.equals("gender")) {
            return "C.GENDER";
        } else if (property.equals("email")) {
            return "C.EMAIL";
        } else if (property.equals("phoneNumber")) {
            return "C.PHONENUMBER";
        } else if (property.equals("mobilePhoneNumber")) {
            return "C.MOBILEPHONENUMBER";
        } else if (property.equals("flagStartDate")) {
            return "C.FLAGSTARTDATE";
        } else if (property.equals("remark")) {
            return "C.REMARK";
        } else if (property.equals("flag.code")) {
            return "F.CODE";
        } else if (property.equals("presortNumber")) {
            return "C.PRESORTNUMBER";
        } else if ("residentsWithNoStops".equals(property)) {
            return "residentsWithNoStops";
        } else if (property.equals("SRCH_SEARCHNAME")) {
            return "cl.searchname";
        } else if (property.equals("SRCH_CLIENTNUMBER")) {
            return "cl.clientnumber";
        } else if (property.equals("SRCH_CLIENTNAME")) {
            return "cl.name";
        } else if (property.equals("SRCH_ADMINNUMBER")) {
            return "cl.adminnumber";
        } else if (property.equals("SRCH_ROOMNUMBER")) {
            return "dr.roomnumber";
        } else if (property.equals("SRCH_CONTACTPERSON_NAME")) {
            return "ccp.name";
        } else if (property.equals("SRCH_CONTACTPERSON_ZIPCODE")) {
            return "a.zipcode";
        } else if (property.equals("SRCH_CONTACTPERSON_PHONE")) {
            return "ccp.phone";
        } else if (property.equals("SRCH_INVOICECATEGORY")) {
            return "cat.categorycode";
        } else if (property.equals("SRCH_INVOICE_NUMBER")) {
            return "ih.invoicenumber";
        } else if ("calledForMoveClientItem".equals(property)) {
            return "";
        } else if (property.equals("clientType")) {
            return "c.clienttype";
        } else if (property.equals("departmentroom_id")) {
            return "DR.DEPARTMENTROOM_ID";
        } else if (property.equals("SRCH_DEPARTMENT2")) {
            return "dep1.description";
        } else {
            throw new IllegalArgumentException("Wrong property : " + property);
        }
    }

    /**
     * deals with creation of: contactPerson, finishingMethods, BillingInfo, RentAdjustments, noBudgetClients
     *
     * @param obj The new business object
     * @throws obvatia.exceptions.ServerArchipelException
     */
    @Override
    protected void actionsAfterCreatePO(Client obj) throws ServerArchipelException {
        // Runs after the CLIENT row exists, so every child here can use the client ID as its
        // foreign key.
        Client c = obj;
        if (obj instanceof ClientResident) {
            ClientResident cr = (ClientResident) obj;
            this.genericStoreAll(cr.getID(), cr.getAllContactPersons());
        }
        this.genericStoreAll(c.getID(), c.getAllFinishingMethods());
        // Billing info shares the client's ID, so that ID has to be set before the create call.
        c.getBillingInfo().setID(obj.getID());
        this.genericCreate(c.getBillingInfo());
        // Unlike actionsAfterStorePO, this call also passes the ClientRentAdjustment class.
        this.genericStoreAll(c.getID(), c.getAllClientRentAdjustments(), ClientRentAdjustment.class);
        this.genericStoreAll(c.getID(), c.getAllNoBudgetClients());
        // stores the flex field values of the client
        this.dialogFlexFieldPDHelper.storeFlexFields(obj, "Client");
        this.genericStoreAll(c.getID(), c.getAllClientProdFinishingMethods());
    }

    @Override
    protected void actionsBeforeCreatePO(Client obj) throws ServerArchipelException {
        if (obj instanceof ClientPrivatePerson) {
            ClientPrivatePerson cpp = (ClientPrivatePerson) obj;
            try {
                if (cpp.getDeliveryPoint() != null) {
                    long dpID = pdDeliveryPoint.existsDeliveryPoint(cpp.getCustomer().getID(), cpp.getDeliveryPoint().getCode());
                    // A positive ID means a delivery point with this code already exists for the
                    // customer. That existing ID is reused, but a new delivery address row is
                    // still created.
                    if (dpID > 0) {
                        cpp.getDeliveryPoint().setCustomer(cpp.getCustomer());
                        cpp.getDeliveryPoint().getDeliveryAddress().setID(this.genericCreate(cpp.getDeliveryPoint().getDeliveryAddress()));
                        cpp.getDeliveryPoint().setID(dpID);
                    } else {
                        cpp.getDeliveryPoint().setCustomer(cpp.getCustomer());
                        cpp.getDeliveryPoint().getDeliveryAddress().setID(this.genericCreate(cpp.getDeliveryPoint().getDeliveryAddress()));
                        cpp.getDeliveryPoint().setID(this.genericCreate(cpp.getDeliveryPoint()));
                    }
                }
            } catch (DelPointAlreadyExistsException dpe) {
                throw new DelPointAlreadyExistsException(
                        getResourceBundle().getString("msgPrivatePerson1")
                                + " " + cpp.getClientNumber() + " "
                                + getResourceBundle().getString("msgPrivatePerson2") + " "
                                + getResourceBundle().getString("msgPrivatePerson3"), dpe.getOriginalMessage(), dpe);
            }
        }
    }

    @Override
    protected void actionsAfterStorePO(Client obj) throws ServerArchipelException {
        // Contact persons are stored only for residents, matching the create path.
        Client c = obj;
        if (obj instanceof ClientResident) {
            ClientResident cr = (ClientResident) obj;
            this.genericStoreAll(cr.getID(), cr.getAllContactPersons());
        }
        // An ID of -1 marks billing info that has not been saved yet. It is created under the
        // client's ID; otherwise the existing row is updated.
        if (obj.getBillingInfo().getID() == -1) {
            obj.getBillingInfo().setID(obj.getID());
            this.genericCreate(obj.getBillingInfo());
        } else {
            this.genericStore(obj.getBillingInfo());
        }
        this.genericStoreAll(c.getID(), c.getAllClientRentAdjustments());
        this.genericStoreAll(c.getID(), c.getAllNoBudgetClients());
        // stores the flex field values of the client
        this.dialogFlexFieldPDHelper.storeFlexFields(c, "Client");
        this.genericStoreAll(c.getID(), c.getAllClientProdFinishingMethods());
    }

    @Override
    protected void actionsBeforeStorePO(Client obj) throws ServerArchipelException {
        if (obj instanceof ClientPrivatePerson) {
            ClientPrivatePerson cpp = (ClientPrivatePerson) obj;
            try {
                if (cpp.getDeliveryPoint() != null) {
                    if (cpp.getDeliveryPoint().getID() == -1) {
                        cpp.getDeliveryPoint().setCustomer(cpp.getCustomer());
                        cpp.getDeliveryPoint().getDeliveryAddress().setID(this.genericCreate(cpp.getDeliveryPoint().getDeliveryAddress()));
                        cpp.getDeliveryPoint().setID(this.genericCreate(cpp.getDeliveryPoint()));
                    } else {
                        this.genericStore(cpp.getDeliveryPoint().getDeliveryAddress());
                    }
                }
            } catch (DelPointAlreadyExistsException dpe) {
                throw new DelPointAlreadyExistsException(
                        getResourceBundle().getString("msgPrivatePerson1")
                                + " " + cpp.getClientNumber() + " "
                                + getResourceBundle().getString("msgPrivatePerson2") + " "
                                + getResourceBundle().getString("msgPrivatePerson3"), dpe.getOriginalMessage(), dpe);
            }
        }
    }

    /**
     * Uses the client ID as both CLIENT_LINK_ID and CLIENT_ID, so exactly one link row exists per
     * client. Column 4 is null unless the client is a private person with a delivery point. Column
     * 7 is null unless the client is a resident. Exceptions are passed to ExceptionHandlerServer,
     * and the statement is always closed.
     */
    private void createLink(Client client) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            String sqlStatement = "insert into client_link (client_link_id, client_id, customer_link_id, deliverypoint_link_id, clientnumber, name, departmentroom_id, systemuser_id, timestamp) values (?, ?, ?, ?, ?, ?, ?, ?, ?) ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, client.getID());
            stmt.setLong(2, client.getID());
            stmt.setLong(3, client.getCustomer().getID());
            if (client instanceof ClientPrivatePerson) {
                if (((ClientPrivatePerson) client).getDeliveryPoint() != null) {
                    stmt.setLong(4, ((ClientPrivatePerson) client).getDeliveryPoint().getID());
                } else {
                    stmt.setNull(4, Types.NUMERIC);
                }
            } else {
                stmt.setNull(4, Types.NUMERIC);
            }
            stmt.setLong(5, client.getClientNumber());
            stmt.setString(6, client.getName());
            if (client instanceof ClientResident) {
                // A resident is expected to have a department room; if getDepartmentRoom() returns
                // null, this throws a NullPointerException, which goes to the handler.
                stmt.setLong(7, ((ClientResident) client).getDepartmentRoom().getID());
            } else {
                stmt.setNull(7, Types.NUMERIC);
            }
            stmt.setLong(8, this.getSysUserID());
            // Stores the application server's local time, not the database time.
            stmt.setTimestamp(9, Timestamp.valueOf(LocalDateTime.now()));
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    /**
     * Looks up the link row by CLIENT_LINK_ID, which createLink set equal to the client ID, so
     * setting client_id again leaves it unchanged. If no link row exists, the update changes 0
     * rows without raising an error.
     */
    private void storeLink(Client client) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            String sqlStatement = "update client_link set client_id = ?, customer_link_id = ?, deliverypoint_link_id = ?, clientnumber = ?, name = ?, departmentroom_id = ?, systemuser_id = ?, timestamp = ? where client_link_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, client.getID());
            stmt.setLong(2, client.getCustomer().getID());
            if (client instanceof ClientPrivatePerson) {
                if (((ClientPrivatePerson) client).getDeliveryPoint() != null) {
                    stmt.setLong(3, ((ClientPrivatePerson) client).getDeliveryPoint().getID());
                } else {
                    stmt.setNull(3, Types.NUMERIC);
                }
            } else {
                stmt.setNull(3, Types.NUMERIC);
            }
            stmt.setLong(4, client.getClientNumber());
            stmt.setString(5, client.getName());
            if (client instanceof ClientResident) {
                stmt.setLong(6, ((ClientResident) client).getDepartmentRoom().getID());
            } else {
                stmt.setNull(6, Types.NUMERIC);
            }
            stmt.setLong(7, this.getSysUserID());
            stmt.setTimestamp(8, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(9, client.getID());
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    /**
     * The PersistentObject passed in must be a ClientLink, otherwise a ClassCastException is
     * thrown before any database work. Only the client number and name are loaded.
     */
    public void loadInfoLink(PersistentObject po) throws ServerArchipelException {
        ClientLink clientLink = (ClientLink) po;

        Connection con = Transaction.getConnection();
        PreparedStatement stmtLoadLink = null;
        ResultSet rs = null;
        try {

            stmtLoadLink = con.prepareStatement("select CLIENTNUMBER, NAME " + //
                    "\tfrom CLIENT_LINK " + //
                    " where CLIENT_LINK_ID = ?");
            stmtLoadLink.setLong(1, clientLink.getID());
            rs = stmtLoadLink.executeQuery();
            // A missing row is reported as an SQLException with vendor code 1403, so
            // ExceptionHandlerServer handles it like any other not-found database error.
            if (!rs.next()) {
                throw new SQLException("", "", 1403);
            }
            // The read order must match the select list: CLIENTNUMBER, then NAME.
            int idx = 1;
            clientLink.setClientNumber(rs.getLong(idx++));
            clientLink.setClientName(rs.getString(idx++));
        } catch (SQLException sqlE) {
            ExceptionHandlerServer.handle(sqlE);
        } finally {
            try {
                DbUtils.close(rs);
                if (stmtLoadLink != null) {
                    stmtLoadLink.close();
                }
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
    }

}
