package obvatia.dal.pwb;

import obvatia.bl.ABSModules;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.Route;
import obvatia.bl.pwb.Batch;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDClientDeliveryNote extends PersistenceDelegate<ClientDeliveryNote> {
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * Create and store share a single binding routine, and the boolean tells it which statement
     * shape it is filling.
     */
    @Override
    public long create(PreparedStatement stmt, ClientDeliveryNote po, long sysUserID) throws Exception {
        return createOrStore(stmt, po, sysUserID, true);
    }

    @Override
    public void store(PreparedStatement stmt, ClientDeliveryNote po, long sysUserID) throws Exception {
        createOrStore(stmt, po, sysUserID, false);
    }

    public ArrayList getCollectionForClient(long r_clientID, Date fromDate, boolean isInvoicingSituation)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        // The module flag is read once per call, and both the select list and the row reader rely
        // on that single value.
        boolean hasRESIDENTDELNOTE = systemSettingsAndModulesMgr
                .hasModule(ABSModules.RESIDENTDELNOTE);

        // The statement is assembled inside an inner block so that sql can be final while its text
        // depends on the module flag and the invoicing flag.
        try {
            final String sql;
            {
                String sqlStatement =
                        "select cdn.clientdeliverynote_id, " +
                        "cdn.clientdeliverynotenumber, cdn.batch_id, b.year, b.week, b.batchnumber, cdn.creationdate, cdn.closingdate, " +
                        "cdn.deliverydate, cdn.roomnumber, cdn.route_id, r.routenumber, cdn.stopnumber, " +
                        "cdn.origin, cdn.grossweight, cdn.tareweight, cdn.startinscan, cdn.startoutscan, cdn.sequencenumber, " +
                        "cdn.systemuser_id, cdn.timestamp "
                        + (hasRESIDENTDELNOTE ?
                        " ,cdn.packingnote_id " +
                        " ,(select pn.notenumber from packingnote pn where pn.packingnote_id = cdn.packingnote_id) packingnotenumber "
                        :
                        ""
                ) +
                        ", cdn.correctionclientdelnote_id, cdn1.clientdeliverynotenumber " +
                        "from clientdeliverynote cdn " +
                        "left outer join route r on cdn.route_id = r.route_id " +
                        "left outer join clientdeliverynote cdn1 on cdn1.clientdeliverynote_id = cdn.correctionclientdelnote_id, " +
                        "batch b, customer c " +
                        "where cdn.batch_id = b.batch_id and " +
                        "cdn.customer_link_id = c.customer_id and " +
                        "cdn.client_link_id = ? and cdn.deliverydate >= ? ";
                // The invoicing filter keeps a note in two cases. The first is a note with no
                // invoice line, a weighing category, a positive net weight (gross minus tare,
                // nulls as 0) and a per-customer category setting whose invoice method is above 1.
                // The second is any note that has at least one line with no invoice line. For
                // example, gross 12.5 and tare 2.5 give 10, which passes the weight test, while an
                // empty or unweighed note gives 0 and fails it.
                if (isInvoicingSituation) {
                    sqlStatement += " and (" +
                            "(nvl(cdn.invoiceline_id, 0) = 0 and cdn.weighingcategory_link_id is not NULL and nvl(cdn.grossweight, 0) - nvl(cdn.tareweight, 0) > 0 and " +
                            " exists (select wcpc.weighingcategpercustomer_id from Weighingcategpercustomer wcpc where wcpc.weighingcategory_id = cdn.weighingcategory_link_id and wcpc.customer_id = c.customer_id\n"
                            +
                            "and nvl(wcpc.invoicemethod, 0) > 1)\n" +
                            " ) or " +
                            "exists (select cdnl.clientdeliverynoteline_id from clientdeliverynoteline cdnl " +
                            "where cdnl.clientdeliverinote_id = cdn.clientdeliverynote_id and nvl(cdnl.invoiceline_id, 0) = 0)" +
                            ") ";
                }
                sql = sqlStatement;
            }
            stmt = con.prepareStatement(sql);

            // The client id is bound to the first placeholder and the lower bound on delivery date
            // to the second. The delivery date bound is inclusive, because the query uses >=.
            stmt.setLong(1, r_clientID);
            stmt.setDate(2, fromDate);

            rs = stmt.executeQuery();

            // The fetch size only sets the starting capacity, and the list grows as rows are
            // added.
            al = new ArrayList(rs.getFetchSize());

            while (rs.next()) {
                int i = 1;
                // The column counter restarts at 1 for each row, since every getter below reads by
                // position in the select order.
                ClientDeliveryNote clientdeliverynote = new ClientDeliveryNote(rs.getLong(i++));
                clientdeliverynote.setNoteNumber(rs.getLong(i++));
                clientdeliverynote.setBatch(new Batch(rs.getLong(i++)));
                clientdeliverynote.getBatch().setYear(rs.getInt(i++));
                clientdeliverynote.getBatch().setWeek(rs.getInt(i++));
                clientdeliverynote.getBatch().setBatchNumber(rs.getLong(i++));
                clientdeliverynote.setCreationDate(rs.getTimestamp(i++));
                clientdeliverynote.setClosingDate(rs.getTimestamp(i++));
                clientdeliverynote.setDeliveryDate(rs.getDate(i++));
                clientdeliverynote.setRoomNumber(rs.getString(i++));
                long route_id = rs.getLong(i++);
                // A missing route leaves the route number column unread, so i is stepped past it
                // to keep every later column index aligned with the select list.
                if (rs.wasNull()) {
                    clientdeliverynote.setRoute(null);
                    i++;
                } else {
                    clientdeliverynote.setRoute(new Route(route_id));
                    clientdeliverynote.getRoute().setRouteNumber(rs.getInt(i++));
                }
                // getInt returns 0 for SQL NULL, so wasNull is what keeps a missing stop number as
                // null instead of stop 0.
                int stopNumber = rs.getInt(i++);
                if (rs.wasNull()) {
                    clientdeliverynote.setStopNumber(null);
                } else {
                    clientdeliverynote.setStopNumber(stopNumber);
                }
                clientdeliverynote.setOrigin(rs.getInt(i++));
                clientdeliverynote.setGrossWeight(rs.getDouble(i++));
                clientdeliverynote.setTareWeight(rs.getDouble(i++));
                clientdeliverynote.setStartInscan(rs.getTimestamp(i++));
                clientdeliverynote.setStartOutscan(rs.getTimestamp(i++));
                clientdeliverynote.setSequenceNumber(rs.getInt(i++));
                clientdeliverynote.setSystemUserID(rs.getLong(i++));
                clientdeliverynote.setTimestamp(rs.getTimestamp(i++));
                // The packing note id and number are in the select only when RESIDENTDELNOTE is
                // active, so this read must use the same flag that built the query. Otherwise
                // every following index shifts by two.
                if (hasRESIDENTDELNOTE) {
                    long packingnote_id = rs.getLong(i++);
                    if (!rs.wasNull()) {
                        clientdeliverynote.setPackingNote(new PackingNote(packingnote_id));
                        clientdeliverynote.getPackingNote().setNoteNumber(rs.getLong(i++));
                    } else {
                        clientdeliverynote.setPackingNote(null);
                        // skip the packing note number column
                        i++;
                    }
                }

                // The correction number is read at i without advancing. The i++ after the if/else
                // then moves past it on both branches, so the null branch needs no skip of its
                // own.
                long correctionClientDelNoteID = rs.getLong(i++);
                if (rs.wasNull()) {
                    clientdeliverynote.setCorrectionClientDelNote(null);
                } else {
                    ClientDeliveryNote correctionClientDelNote = new ClientDeliveryNote(correctionClientDelNoteID);
                    correctionClientDelNote.setNoteNumber(rs.getLong(i));
                    clientdeliverynote.setCorrectionClientDelNote(correctionClientDelNote);
                }
                i++;
                 // Invoice numbers are loaded with a separate lookup for each note, so the cost
                 // grows with the number of rows returned.
                 clientdeliverynote.setInvoiceNumbers(getInvoiceNumber(clientdeliverynote.getID()));

                al.add(clientdeliverynote);
            }

        } catch (Exception e) {
            // Any failure is passed to the server exception handler and the method returns null,
            // so callers must tell null apart from an empty list, which means no matching notes.
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {

            // Only the result set and statement are closed here. The connection comes from
            // Transaction and is left for it to manage.
            DbUtils.close(rs, stmt);
        }

        return al;

    }

    /**
     * This column list is combined with getSQLSelectAllTables and getSQLSelectAllWhere. Its
     * aliases (cdn, b, cu, cl, cy, pbu, ibu, invoicebu, pn, c, cust, BC, cdn1) must exist in that
     * from clause. Several trailing columns are unaliased scalar subqueries, so they can only be
     * read by position.
     */
    public static String getSQLSelectAllColumns() {
        return
                " cdn.CLIENTDELIVERYNOTE_ID, cdn.PROCESSBUSINESSUNIT_ID, cdn.INVOICEBUSINESSUNIT_ID, \n" +
                        " cdn.CLIENTDELIVERYNOTENUMBER, cdn.BATCH_ID, cdn.SEQUENCENUMBER, cdn.CUSTOMER_LINK_ID, \n" +
                        " cdn.CLIENT_LINK_ID, cdn.NAME, cdn.STREET, cdn.ZIPCODE, cdn.CITY, cdn.STATE, cdn.ROOMNUMBER, \n" +
                        " cdn.ROUTE_ID, cdn.STOPNUMBER, cdn.ORIGIN, cdn.WEIGHINGCATEGORY_LINK_ID, cdn.TAREWEIGHT, \n" +
                        " cdn.GROSSWEIGHT, cdn.WEIGHTDECIMALS, cdn.WEIGHINGSEQUENCENUMBER, cdn.WEIGHINGTIMESTAMP, \n" +
                        " cdn.STARTINSCAN, cdn.STARTOUTSCAN, cdn.DELIVERYDATE, cdn.CREATIONDATE, cdn.CREATIONUSER_ID, \n" +
                        " cdn.CLOSINGDATE, cdn.CLOSINGUSER_ID, cdn.BOXNUMBER, cdn.SYSTEMUSER_ID, cdn.TIMESTAMP " +
                        ", cdn.remark \n" +
                        ", cdn.INVOICELINE_ID, cdn.INVOICEWEIGHT, cdn.WEIGHTPRICE, cdn.additionaltonote_id, cdn.CORRECTIONCLIENTDELNOTE_ID \n" +
                        " , cdn.STATUS, cdn.emptied, cdn.presortnumber, cdn.internalprocessingbu_id, cdn.packingnote_id \n" +
                        " , cdn.MOVEDFROMCLIENT_LINK_ID, cdn.MOVEDDATE, cdn.STOP_ID, cdn.ROUTECONTROL_ID, cdn.ORIGINALDELIVERYDATE" +
                        ", c.clientnumber movedfromclient_number, c.name movedfromclient_name  " +
                        ", b.businessunit_id, b.year, b.week, b.batchnumber, b.batchcode, b.origin \n" +
                        " , cu.customernumber, cu.name cust_name \n" +
                        " , cl.clientnumber, cl.name client_name, cl.clienttype \n" +
                        " , cust.customer_id, cust.customernumber, cust.name \n" +
                        " , b.batchcolor_id, BC.BATCHCOLORNUMBER, BC.DESCRIPTION, BC.SCREENCOLOR \n" +
                        " , cy.currency_id, cy.code, cy.description, cy.decimals, cy.invoiceamountdecimals, cu.taxable, cl.searchname \n" +
                        " , pbu.code, pbu.description, ibu.code, ibu.description, invoicebu.code, invoicebu.description, pn.notenumber, pn.status_id, cdn.correctionclientdelnote_id, cdn1.clientdeliverynotenumber \n"
                        +
                        " , (select CRS.PRINTSTICKERATPACKINGSTATION from CUSTOMERRESIDENTIALSETTINGS CRS where CRS.CUSTOMER_ID = CDN.CUSTOMER_LINK_ID) " +
                        " , (select sum(CDNT.OVERAMOUNT + CDNT.TAXAMOUNT) from CLIENTDELIVERYNOTETAX CDNT where CDNT.CLIENTDELIVERINOTE_ID = cdn.CLIENTDELIVERYNOTE_ID) " +
                        " , (select R.ROUTENUMBER from ROUTE R where R.ROUTE_ID = CDN.ROUTE_ID) " +
                        " , (select W.CODE from WEIGHINGCATEGORY W where W.WEIGHINGCATEGORY_ID = CDN.WEIGHINGCATEGORY_LINK_ID)"
                ;
    }

    /**
     * cdn is joined with outer joins to optional references, so a note with no packing note,
     * correction note or moved-from client still appears. The comma-joined tables after it are
     * inner-joined through getSQLSelectAllWhere.
     */
    public static String getSQLSelectAllTables() {
        return
                " CLIENTDELIVERYNOTE cdn \n" +
                        "     LEFT OUTER JOIN businessunit ibu ON ibu.businessunit_id = cdn.internalprocessingbu_id \n" +
                        "     LEFT OUTER JOIN businessunit invoicebu ON invoicebu.businessunit_id = cdn.invoicebusinessunit_id \n" +
                        "     LEFT OUTER JOIN packingnote pn ON pn.packingnote_id = cdn.packingnote_id \n" +
                        "     LEFT OUTER JOIN client_link c ON c.client_link_id = cdn.movedfromclient_link_id \n" +
                        "     LEFT OUTER JOIN clientdeliverynote cdn1 ON cdn1.clientdeliverynote_id = cdn.correctionclientdelnote_id \n"
                        +
                        " , batch b left outer join customer cust on b.customer_link_id = cust.customer_id left outer join BATCHCOLOR BC on B.BATCHCOLOR_ID = BC.BATCHCOLOR_ID, \n" +
                        " customer cu, currency cy, client cl, businessunit pbu \n";
    }

    /**
     * These conditions turn the comma-joined batch, customer, currency, client and process
     * business unit tables into inner joins. A note lacking any of them is dropped from the
     * result.
     */
    public static String getSQLSelectAllWhere() {
        return
                " cdn.batch_id = b.batch_id \n" +
                        "      and cdn.customer_link_id = cu.customer_id \n" +
                        "      and cu.currency_id = cy.currency_id \n" +
                        "      and cdn.client_link_id = cl.client_id \n" +
                        "      and pbu.businessunit_id = cdn.processbusinessunit_id \n";
    }

    private static String getSQLSelectOneRecord() {
        return "select CLIENTDELIVERYNOTE_ID, PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID, CLIENTDELIVERYNOTENUMBER, BATCH_ID, SEQUENCENUMBER, CUSTOMER_LINK_ID, CLIENT_LINK_ID, NAME, STREET, ZIPCODE, CITY, STATE, ROOMNUMBER, ROUTE_ID, STOPNUMBER, ORIGIN, WEIGHINGCATEGORY_LINK_ID, TAREWEIGHT, GROSSWEIGHT, WEIGHTDECIMALS, WEIGHINGSEQUENCENUMBER, WEIGHINGTIMESTAMP, STARTINSCAN, STARTOUTSCAN, DELIVERYDATE, CREATIONDATE, CREATIONUSER_ID, CLOSINGDATE, CLOSINGUSER_ID, BOXNUMBER, SYSTEMUSER_ID, TIMESTAMP, remark,  INVOICELINE_ID, INVOICEWEIGHT, WEIGHTPRICE, ADDITIONALTONOTE_ID, CORRECTIONCLIENTDELNOTE_ID, STATUS, EMPTIED,  PRESORTNUMBER, INTERNALPROCESSINGBU_ID, PACKINGNOTE_ID, MOVEDFROMCLIENT_LINK_ID, MOVEDDATE, STOP_ID, ROUTECONTROL_ID, ORIGINALDELIVERYDATE from CLIENTDELIVERYNOTE where CLIENTDELIVERYNOTE_ID = ?";
    }

    /**
     * The placeholder count passed to getParams must equal the number of listed columns, 49, and
     * the binding order must follow this column order.
     */
    private static String getSQLInsert() {
        return "insert into CLIENTDELIVERYNOTE (CLIENTDELIVERYNOTE_ID, PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID, CLIENTDELIVERYNOTENUMBER, BATCH_ID, SEQUENCENUMBER, CUSTOMER_LINK_ID, CLIENT_LINK_ID, NAME, STREET, ZIPCODE, CITY, STATE, ROOMNUMBER, ROUTE_ID, STOPNUMBER, ORIGIN, WEIGHINGCATEGORY_LINK_ID, TAREWEIGHT, GROSSWEIGHT, WEIGHTDECIMALS, WEIGHINGSEQUENCENUMBER, WEIGHINGTIMESTAMP, STARTINSCAN, STARTOUTSCAN, DELIVERYDATE, CREATIONDATE, CREATIONUSER_ID, CLOSINGDATE, CLOSINGUSER_ID, BOXNUMBER, SYSTEMUSER_ID, TIMESTAMP, REMARK , INVOICELINE_ID, INVOICEWEIGHT, WEIGHTPRICE, ADDITIONALTONOTE_ID, CORRECTIONCLIENTDELNOTE_ID, STATUS, EMPTIED, PRESORTNUMBER, INTERNALPROCESSINGBU_ID, PACKINGNOTE_ID, MOVEDFROMCLIENT_LINK_ID, MOVEDDATE, STOP_ID, ROUTECONTROL_ID, ORIGINALDELIVERYDATE) values ( " + getParams(49) + " )";
    }

    /**
     * The id is the last placeholder, after the 48 assigned columns, so binding for an update
     * places it at the end rather than first as in the insert.
     */
    private static String getSQLUpdate() {
        return "update CLIENTDELIVERYNOTE set PROCESSBUSINESSUNIT_ID = ?, INVOICEBUSINESSUNIT_ID = ?, CLIENTDELIVERYNOTENUMBER = ?, BATCH_ID = ?, SEQUENCENUMBER = ?, CUSTOMER_LINK_ID = ?, CLIENT_LINK_ID = ?, NAME = ?, STREET = ?, ZIPCODE = ?, CITY = ?, STATE = ?, ROOMNUMBER = ?, ROUTE_ID = ?, STOPNUMBER = ?, ORIGIN = ?, WEIGHINGCATEGORY_LINK_ID = ?, TAREWEIGHT = ?, GROSSWEIGHT = ?, WEIGHTDECIMALS = ?, WEIGHINGSEQUENCENUMBER = ?, WEIGHINGTIMESTAMP = ?, STARTINSCAN = ?, STARTOUTSCAN = ?, DELIVERYDATE = ?, CREATIONDATE = ?, CREATIONUSER_ID = ?, CLOSINGDATE = ?, CLOSINGUSER_ID = ?, BOXNUMBER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, REMARK = ?,   INVOICELINE_ID = ?, INVOICEWEIGHT = ?, WEIGHTPRICE = ?, ADDITIONALTONOTE_ID = ?, CORRECTIONCLIENTDELNOTE_ID = ?, STATUS = ?, EMPTIED = ?,  PRESORTNUMBER = ?, INTERNALPROCESSINGBU_ID = ?, PACKINGNOTE_ID = ?, MOVEDFROMCLIENT_LINK_ID = ?, MOVEDDATE = ?, STOP_ID = ?, ROUTECONTROL_ID = ?, ORIGINALDELIVERYDATE = ? where CLIENTDELIVERYNOTE_ID = ? ";
    }

    private static String getSQLDelete() {
        return "delete from CLIENTDELIVERYNOTE where CLIENTDELIVERYNOTE_ID = ? ";
    }

    /**
     * The for update clause locks the row until the transaction ends and returns the stored user
     * and timestamp, so a caller can compare them with the in-memory copy before writing.
     */
    private static String getLockAndGetUpdateInfo() {
        return "select SYSTEMUSER_ID, TIMESTAMP from CLIENTDELIVERYNOTE where CLIENTDELIVERYNOTE_ID = ? for update ";
    }

    @Override
    public String getDBColumnByProperty(String property) {
        if (property.equals("batch")) {
            return "cdn.BATCH_ID";
        }
        if (property.equals("boxNumber")) {
            return "cdn.BOXNUMBER";
        }
        if (property.equals("city")) {
            return "cdn.CITY";
        }
        if (property.equals("client")) {
            return "cdn.CLIENT_LINK_ID";
        }
        if (property.equals("closingDate")) {
            return "cdn.CLOSINGDATE";
        }
        // The trunc form drops the time of day, so a date compare matches the whole closing day.
        if (property.equals("closingDateTrunc")) {
            return "trunc(cdn.CLOSINGDATE)";
        }
        if (property.equals("closingUserID")) {
            return "cdn.CLOSINGUSER_ID";
        }
        if (property.equals("creationDate")) {
            return "cdn.CREATIONDATE";
        }
        if (property.equals("creationDateTrunc")) {
            return "trunc(cdn.CREATIONDATE)";
        }
        if (property.equals("creationUserID")) {
            return "cdn.CREATIONUSER_ID";
        }
        if (property.equals("customerID")) {
            return "cdn.CUSTOMER_LINK_ID";
        }
        if (property.equals("deliveryDate")) {
            return "cdn.DELIVERYDATE";
        }
        if (property.equals("grossWeight")) {
            return "cdn.GROSSWEIGHT";
        }
        if (property.equals("invoiceBU")) {
            return "cdn.INVOICEBUSINESSUNIT_ID";
        }
        if (property.equals("name")) {
            return "cdn.NAME";
        }
        if (property.equals("noteNumber")) {
            return "cdn.CLIENTDELIVERYNOTENUMBER";
        }
        if (property.equals("origin")) {
            return "cdn.ORIGIN";
        }
        if (property.equals("processBU")) {
            return "cdn.PROCESSBUSINESSUNIT_ID";
        }
        if (property.equals("roomNumber")) {
            return "cdn.ROOMNUMBER";
        }
        if (property.equals("route")) {
            return "cdn.ROUTE_ID";
        }
        // route and route_id resolve to the same column, so either name can be used.
        if (property.equals("route_id")) {
            return "cdn.ROUTE_ID";
        }
        if (property.equals("sequenceNumber")) {
            return "cdn.SEQUENCENUMBER";
        }
        if (property.equals("startInscan")) {
            return "cdn.STARTINSCAN";
        }
        if (property.equals("startOutscan")) {
            return "cdn.STARTOUTSCAN";
        }
        if (property.equals("state")) {
            return "cdn.STATE";
        }
        if (property.equals("stopNumber")) {
            return "cdn.STOPNUMBER";
        }
        if (property.equals("street")) {
            return "cdn.STREET";
        }
        if (property.equals("tareWeight")) {
            return "cdn.TAREWEIGHT";
        }
        if (property.equals("weighingCategory")) {
            return "cdn.WEIGHINGCATEGORY_LINK_ID";
        }
        if (property.equals("weightDecimals")) {
            return "cdn.WEIGHTDECIMALS";
        }
        if (property.equals("weightSequenceNumber")) {
            return "cdn.WEIGHINGSEQUENCENUMBER";
        }
        if (property.equals("zipCode")) {
            return "cdn.ZIPCODE";
        }
        if (property.equals("customerNr")) {
            return "CU.CUSTOMERNUMBER";
        }
        if (property.equals("customerName")) {
            return "CU.NAME";
        }
        if (property.equals("customer_id")) {
            return "CU.CUSTOMER_ID";
        }
        if (property.equals("client_id")) {
            return "CL.CLIENT_ID";
        }
        if (property.equals("clientNr")) {
            return "CL.CLIENTNUMBER";
        }
        if (property.equals("clientName")) {
            return "CL.NAME";
        }
        if (property.equals("batchNr")) {
            return "B.BATCHNUMBER";
        }
        if (property.equals("batchYear")) {
            return "B.YEAR";
        }
        if (property.equals("batchWeek")) {
            return "B.WEEK";
        }
        if (property.equals("presortNumber")) {
            return "cdn.PRESORTNUMBER";
        }
        if (property.equals("packingNote")) {
            return "cdn.PACKINGNOTE_ID";
        } else {
            throw new IllegalArgumentException("Wrong property : " + property);
        }
    }
}
