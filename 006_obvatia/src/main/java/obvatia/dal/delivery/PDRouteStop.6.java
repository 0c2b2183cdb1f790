package obvatia.dal.delivery;

import obvatia.bl.ABSModules;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.PaymentTerms;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOSequence;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDRouteStop extends PDPOSequence<RouteStop> {
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    private boolean hasMerchandiseBuyOutCharge() {
        return (systemSettingsAndModulesMgr.hasModule(ABSModules.MERCHANDISEBUYOUTCHARGE));
    }

    /**
     * SQL fragment that keeps customers with any activity or with a packing note from a sales note
     * that matches the bound origin, status, process business unit and invoice status, delivered
     * on the route's driving date, where that business unit is the customer's default invoice
     * business unit. It uses the STOP and CUST aliases and needs four binds in that order.
     */
    private String stmtGetCustomersWithActivitiesOrWithSalesNote() {
        return " and (exists " +
                "        (select 1 " +
                "           from CUSTOMERACTIVITIES " +
                "          where CUSTOMERACTIVITIES.CUSTOMER_ID = CUST.CUSTOMER_ID) or" +
                "        		CUST.CUSTOMER_ID in " +
                "        (select C.CUSTOMER_ID " +
                "           from PACKINGNOTE PN " +
                "           join WORKORDER WO " +
                "             on PN.SALESNOTE_ID = WO.WORKORDER_ID " +
                "           join CUSTOMER C " +
                "             on WO.CUSTOMER_LINK_ID = C.CUSTOMER_ID " +
                "           join ROUTECONTROL RC " +
                "             on STOP.ROUTECONTROL_ID = RC.ROUTECONTROL_ID " +
                "          where PN.ORIGIN = ? " +
                "            and PN.STATUS_ID = ? " +
                "            and PN.DELIVERYDATE = RC.DRIVINGDATE " +
                "            and PN.PROCESSBUSINESSUNIT_ID = ? " +
                "            and PN.INVOICESTATUS = ? " +
                "            and C.DEFAULTINVOICEBUSINESSUNIT_ID = PN.PROCESSBUSINESSUNIT_ID))";
    }

    /**
     * Select-list fragment that counts the same matching sales-note packing notes for each
     * customer as HASSALESNOTE. It uses the STOP and CUST aliases and needs the same four binds.
     */
    private String stmtGetCustomersWithSalesNote() {
        return " ,(select count(1) " +
                "           from PACKINGNOTE PN " +
                "           join WORKORDER WO " +
                "             on PN.SALESNOTE_ID = WO.WORKORDER_ID " +
                "           join CUSTOMER C " +
                "             on WO.CUSTOMER_LINK_ID = C.CUSTOMER_ID " +
                "           join ROUTECONTROL RC " +
                "             on STOP.ROUTECONTROL_ID = RC.ROUTECONTROL_ID " +
                "          where PN.ORIGIN = ? " +
                "            and PN.STATUS_ID = ? " +
                "            and PN.DELIVERYDATE = RC.DRIVINGDATE " +
                "            and PN.PROCESSBUSINESSUNIT_ID = ? " +
                "            and PN.INVOICESTATUS = ? " +
                "            and CUST.CUSTOMER_ID = C.CUSTOMER_ID " +
                "            and C.DEFAULTINVOICEBUSINESSUNIT_ID = PN.PROCESSBUSINESSUNIT_ID) as HASSALESNOTE ";
    }

    /**
     * Returns true when the customer already has an invoice of type 1 dated on the route date
     * whose status is not the cancelled invoice status; when the lookup fails the error goes to
     * the handler and false is returned.
     */
    public boolean isCustomerAlreadyInvoicedOnDate(long customerID, java.sql.Date routeDate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // look for a regular invoice for the customer on the route date that has not been cancelled
            long statusCancelledInvoiceID = appServerCache.getStatusID("IN", "3", getSession().getLocale());

            String sqlStatement = "select 1\n" +
                    "  from INVOICEHEADER IH\n" +
                    " where IH.DELTOCUSTOMER_LINK_ID = ?\n" +
                    "   and IH.INVOICETYPE = ?\n" +
                    "   and IH.INVOICEDATE = ?\n" +
                    "   and IH.STATUS_ID <> ?\n";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            // Invoice type 1 is the regular invoice named in the comment above.
            stmt.setLong(2, 1L);
            stmt.setDate(3, routeDate);
            stmt.setLong(4, statusCancelledInvoiceID);
            rs = stmt.executeQuery();
            return (rs.next()); // so there is an invoice
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Loads the stops of one route control at active customers that invoice at least one kind of
     * service directly and have an activity linked to the given invoice business unit, with
     * customer, debtor, currency, billing and payment term data filled in.
     */
    public ArrayList getRouteStopsAtCustomersToInvoice(RouteControl routeControl, BusinessUnit invoiceBU, boolean sortAsc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            try {
                String sqlStatement = "" +
                        "select STOP.ROUTESTOP_ID, STOP.STOPNUMBER, ' ' , STOP.CUSTOMER_LINK_ID, " +
                        "CUST.CUSTOMERNUMBER, CUST.NAME, " +
                        "CUST.GARMENTRENTSPECIFICATION, CUST.TAXABLE, CUST.CURRENCY_ID, " +
                        "CUST.PAYMENTMETHOD, CUST.INVOICECOPIES, CUST.MINIMUMINVOICEAMOUNT, " +
                        "CUST.INVOICEADDRESS_ID, CUST.SPLITINVOICESPERACTIVITY, " +
                        "CUST.DEBTOR_ID, DEBTOR.CUSTOMERNUMBER, DEBTOR.NAME, DEBTOR.INVOICEADDRESS_ID, " +
                        "CUST.LANGUAGE_ID, CUST.COUNTRY_ID, CURRENCY.CODE, CURRENCY.INVOICEAMOUNTDECIMALS, " +
                        "ROUTESTOP.STOPTYPE, CUST.CHARGERESIDUALVALUE, " +
                        "CUST.GARMENTINSURANCE, CUST.EMBLEMSPECIFICATION, CUST.DAYSNOPREPCHARGE, CUST.DATEACTIVE, " +
                        "CUST.LEGALNAME, DEBTOR.LEGALNAME, CBI.FINANCECHARGEPUTON, CBI.FINANCECHARGEDAYS, " +
                        "CUST.DIRECTINVDELIVERIES, CUST.DIRECTINVCLEANWEIGHTS, CUST.DIRECTINVSOILWEIGHTS, " +
                        "CUST.DIRECTINVMINIMUMAMOUNT, CUST.SPLITINVOICES, " +
                        "PT.PAYMENTTERMS_ID, PT.NETPAYMENTDAYS, PT.DISCOUNTDAYS, " +
                        "CUST.VISITADDRESS_ID, " +
                        "CBI.CREDITSQUEEZEPERC, STOP.STOP_ID, " +
                        "CUST.EXTRANAME1, CUST.EXTRANAME2, DEBTOR.EXTRANAME1, DEBTOR.EXTRANAME2, " +
                        "CUST.CHARGEREPAIRS, CUST.DIRECTINVSALESNOTES, CUST.chargelosscharge, CURRENCY.DECIMALS, " +
                        "CUST.DEFAULTBUSINESSUNIT_ID, CUST.VARIABLESERVICES, " +
                        "CUST.INVOICEFREQUENCY_ID, CUST.DIRECTINVALLSERVICES , DEBTOR.EMAIL, " +
                        "case when (CUST.DIRECTINVALLSERVICES = 'Y' or CUST.InvoiceFrequency_ID = 5) then (select max( CUSTOMERACTIVITIES.INVOICEBUSINESSUNIT_ID) from CUSTOMERACTIVITIES where CUSTOMERACTIVITIES.CUSTOMER_ID = CUST.CUSTOMER_ID and (CUSTOMERACTIVITIES.INVOICEBUSINESSUNIT_ID = ? or CUSTOMERACTIVITIES.PROCESSBUSINESSUNIT_ID = ? or CUSTOMERACTIVITIES.INTERNALPROCESSINGBU_ID = ? )) else 0 end INVOICEBUSINESSUNIT,\n" +
                        "       case " +
                        "         when  (CUST.DIRECTINVALLSERVICES = 'Y' or CUST.InvoiceFrequency_ID = 5) then " +
                        "          (select count ( distinct CUSTOMERACTIVITIES.INVOICEBUSINESSUNIT_ID) " +
                        "             from CUSTOMERACTIVITIES " +
                        "            where CUSTOMERACTIVITIES.CUSTOMER_ID = CUST.CUSTOMER_ID " +
                        "              and (CUSTOMERACTIVITIES.INVOICEBUSINESSUNIT_ID = ? or " +
                        "                  CUSTOMERACTIVITIES.PROCESSBUSINESSUNIT_ID = ? or " +
                        "                  CUSTOMERACTIVITIES.INTERNALPROCESSINGBU_ID = ? ) ) " +
                        "          else " +
                        "          0 " +
                        "       end COUNT_INVOICEBU " +
                        "from STOP left outer join ROUTESTOP on STOP.ROUTESTOP_ID = ROUTESTOP.ROUTESTOP_ID, CUSTOMER CUST, CUSTOMER DEBTOR, CURRENCY, CUSTOMERBILLINGINFO CBI, PAYMENTTERMS PT " +
                        "where STOP.ROUTECONTROL_ID = ? and STOP.CUSTOMER_LINK_ID = CUST.CUSTOMER_ID " +
                        "and CUST.DEBTOR_ID = DEBTOR.CUSTOMER_ID and CUST.DEBTOR_ID = CBI.CUSTOMER_ID " +
                        "and CUST.CURRENCY_ID = CURRENCY.CURRENCY_ID and CUST.ACTIVE = 'Y' " +
                        "and (CUST.DIRECTINVDELIVERIES = 'Y' or CUST.DIRECTINVCLEANWEIGHTS = 'Y' or " +
                        "CUST.DIRECTINVSOILWEIGHTS = 'Y' or CUST.DIRECTINVSALESNOTES = 'Y' or CUST.DIRECTINVALLSERVICES = 'Y') " +
                        "and CBI.PAYMENTTERMS_ID = PT.PAYMENTTERMS_ID ";

                sqlStatement += "and exists (select * from CUSTOMERACTIVITIES where CUSTOMERACTIVITIES.CUSTOMER_ID = CUST.CUSTOMER_ID " +
                        "and (CUSTOMERACTIVITIES.INVOICEBUSINESSUNIT_ID = ? or CUSTOMERACTIVITIES.PROCESSBUSINESSUNIT_ID = ? or CUSTOMERACTIVITIES.INTERNALPROCESSINGBU_ID = ?)) ";

                sqlStatement += "order by STOP.STOPNUMBER, CUST.CUSTOMERNUMBER ";

                // The direction applies only to the last sort key, CUSTOMERNUMBER; STOPNUMBER is
                // always sorted ascending.
                sqlStatement = sqlStatement + (sortAsc ? "ASC" : "DESC");

                stmt = con.prepareStatement(sqlStatement);
                int idx = 1;
                stmt.setLong(idx++, invoiceBU.getID());
                stmt.setLong(idx++, invoiceBU.getID());
                stmt.setLong(idx++, invoiceBU.getID());
                // These six binds fill the two CASE columns in the select list (three each for
                // INVOICEBUSINESSUNIT and COUNT_INVOICEBU), which come before the WHERE clause;
                // their order must follow the placeholder order in the SQL text.
                stmt.setLong(idx++, invoiceBU.getID());
                stmt.setLong(idx++, invoiceBU.getID());

                stmt.setLong(idx++, invoiceBU.getID());


                // The route control ID binds STOP.ROUTECONTROL_ID in the WHERE clause, so it sits
                // between the select-list binds and the three EXISTS binds that follow it.
                stmt.setLong(idx++, routeControl.getID());

                // These three bind the EXISTS filter on CUSTOMERACTIVITIES, which keeps only
                // customers with an activity invoiced, processed or internally processed in the
                // invoice business unit.
                stmt.setLong(idx++, invoiceBU.getID());
                stmt.setLong(idx++, invoiceBU.getID());
                stmt.setLong(idx++, invoiceBU.getID());

                rs = stmt.executeQuery();
                // The fetch size only sets the starting capacity; the list still grows with every
                // row read.
                ArrayList al = new ArrayList(rs.getFetchSize());
                while (rs.next()) {
                    // The column index restarts for every row; every read below advances it by
                    // one, so adding or removing a column in the select list means changing the
                    // reads in the same order.
                    idx = 1;
                    RouteStop routeStop = new RouteStop(rs.getLong(idx++));
                    routeStop.setRoute(routeControl.getRoute());
                    routeStop.setStopNumber(rs.getInt(idx++));
                    // Skips the constant ' ' column in the select list so the following reads stay
                    // aligned with it.
                    idx++;
                    routeStop.setCustomer(new Customer(rs.getLong(idx++)));
                    routeStop.getCustomer().setNumber(rs.getLong(idx++));
                    routeStop.getCustomer().setName(rs.getString(idx++));
                    routeStop.getCustomer().setGarmentRentSpecification(rs.getInt(idx++));
                    routeStop.getCustomer().setTaxable("Y".equals(rs.getString(idx++)));
                    routeStop.getCustomer().setCurrency(new Currency(rs.getLong(idx++)));
                    routeStop.getCustomer().setPaymentMethod(rs.getInt(idx++));
                    routeStop.getCustomer().setInvoiceCopies(rs.getInt(idx++));
                    routeStop.getCustomer().setMinimumInvoiceAmount(rs.getDouble(idx++));
                    // The invoice address is checked with wasNull so that a NULL ID gives no
                    // Address instead of an Address with ID 0; only a present address has its
                    // details loaded.
                    long id = rs.getLong(idx++);
                    routeStop.getCustomer().setInvoiceAddress((rs.wasNull() ? null : new Address(id)));
                    if (routeStop.getCustomer().getInvoiceAddress() != null)
                        genericLoadInfo(routeStop.getCustomer().getInvoiceAddress());
                    routeStop.getCustomer().setSplitInvoicesPerActivity("Y".equals(rs.getString(idx++)));
                    routeStop.getCustomer().setDebtor(new Debtor(rs.getLong(idx++)));
                    routeStop.getCustomer().getDebtor().setNumber(rs.getLong(idx++));
                    routeStop.getCustomer().getDebtor().setName(rs.getString(idx++));
                    routeStop.getCustomer().getDebtor().setCustomerBillingInfo(new CustomerBillingInfo(routeStop.getCustomer().getDebtor().getID()));
                    id = rs.getLong(idx++);
                    routeStop.getCustomer().getDebtor().setInvoiceAddress((rs.wasNull() ? null : new Address(id)));
                    if (routeStop.getCustomer().getDebtor().getInvoiceAddress() != null)
                        genericLoadInfo(routeStop.getCustomer().getDebtor().getInvoiceAddress());
                    routeStop.getCustomer().setLanguage(new Language(rs.getLong(idx++)));
                    routeStop.getCustomer().setCountry(new Country(rs.getLong(idx++)));
                    routeStop.getCustomer().getCurrency().setCode(rs.getString(idx++));
                    routeStop.getCustomer().getCurrency().setInvoiceAmountDecimals(rs.getInt(idx++));
                    routeStop.setStopType(rs.getInt(idx++));
                    routeStop.getCustomer().setChargeResidualValue("Y".equals(rs.getString(idx++)));
                    routeStop.getCustomer().setGarmentInsurance(rs.getInt(idx++));
                    routeStop.getCustomer().setEmblemSpecification(rs.getInt(idx++));
                    routeStop.getCustomer().setDaysNoPrepCharge(rs.getShort(idx++));
                    routeStop.getCustomer().setDateActive(rs.getDate(idx++));
                    routeStop.getCustomer().setLegalName(rs.getString(idx++));
                    routeStop.getCustomer().getDebtor().setLegalName(rs.getString(idx++));
                    routeStop.getCustomer().getDebtor().getCustomerBillingInfo().setFinanceChargePutOn(rs.getInt(idx++));
                    routeStop.getCustomer().getDebtor().getCustomerBillingInfo().setFinanceChargeDays(rs.getInt(idx++));
                    routeStop.getCustomer().setDirectInvDeliveries("Y".equals(rs.getString(idx++)));
                    routeStop.getCustomer().setDirectInvCleanWeights("Y".equals(rs.getString(idx++)));
                    routeStop.getCustomer().setDirectInvSoilWeights("Y".equals(rs.getString(idx++)));
                    routeStop.getCustomer().setDirectInvMinimumAmount(rs.getDouble(idx++));
                    routeStop.getCustomer().setSplitInvoices(rs.getInt(idx++));
                    routeStop.getCustomer().getDebtor().getCustomerBillingInfo().setPaymentTerms(new PaymentTerms(rs.getLong(idx++)));
                    routeStop.getCustomer().getDebtor().getCustomerBillingInfo().getPaymentTerms().setNetPaymentDays(rs.getInt(idx++));
                    routeStop.getCustomer().getDebtor().getCustomerBillingInfo().getPaymentTerms().setDiscountDays(rs.getInt(idx++));
                    // A NULL visit address leaves the customer without one; otherwise the address
                    // is created and its details are loaded.
                    id = rs.getLong(idx++);
                    if (rs.wasNull()) {
                        routeStop.getCustomer().setVisitAddress(null);
                    } else {
                        routeStop.getCustomer().setVisitAddress(new Address(id));
                        genericLoadInfo(routeStop.getCustomer().getVisitAddress());
                    }
                    routeStop.getCustomer().getDebtor().getCustomerBillingInfo().setCreditSqueezePerc(rs.getDouble(idx++));
                    // STOP.STOP_ID is the column read here, so the value stored as the system user
                    // ID comes from that column.
                    routeStop.setSystemUserID(rs.getLong(idx++));
                    routeStop.getCustomer().setExtraname1(rs.getString(idx++));
                    routeStop.getCustomer().setExtraname2(rs.getString(idx++));
                    routeStop.getCustomer().getDebtor().setExtraname1(rs.getString(idx++));
                    routeStop.getCustomer().getDebtor().setExtraname2(rs.getString(idx++));
                    routeStop.getCustomer().setChargeRepairs(rs.getInt(idx++));
                    routeStop.getCustomer().setDirectInvSalesNotes("Y".equals(rs.getString(idx++)));
                    routeStop.getCustomer().setChargeLossCharge("Y".equals(rs.getString(idx++)));
                    routeStop.getCustomer().getCurrency().setDecimals(rs.getInt(idx++));
                    routeStop.getCustomer().setDefaultBU(new BusinessUnit(rs.getLong(idx++)));			// the default business unit
                    routeStop.getCustomer().setVariableServices(rs.getInt(idx++));
                    routeStop.getCustomer().setInvoiceFrequency(new InvoiceFrequency(rs.getLong(idx++)));
                    routeStop.getCustomer().setDirectInvAllServices("Y".equals(rs.getString(idx++)));
                    routeStop.getCustomer().getDebtor().setEMail(rs.getString(idx++));

                    // The activity list is always reset to empty first, so a customer without
                    // direct invoicing of all services ends up with no activities, not with a null
                    // list.
                    routeStop.getCustomer().setAllCustomerActivities(new ArrayList());
                    // The INVOICEBUSINESSUNIT column is filled when DIRECTINVALLSERVICES is 'Y' or
                    // the invoice frequency is 5, but it is only turned into an activity when
                    // direct invoicing of all services is set; with frequency 5 alone it is
                    // skipped.
                    if (routeStop.getCustomer().isDirectInvAllServices()) {
                        CustomerActivities ca = new CustomerActivities();
                        ca.setInvoiceBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
                        routeStop.getCustomer().getAllCustomerActivities().add(ca);
                    } else {
                        // skip the INVOICEBUSINESSUNIT column
                        idx++;
                    }

                    // COUNT_INVOICEBU is read for every row; it is 0 unless the customer invoices
                    // all services directly or has invoice frequency 5, and more than one distinct
                    // invoice BU stops the whole run with an error naming the customer.
                    if (rs.getInt(idx++) > 1) {
                        // for this customer the product activities are related to multiple invoice bu's
                        DbUtils.close(stmt);
                        throw new ServerArchipelException(" " + getResourceBundle().getString("msgCustInvoiceBU1") + " " + routeStop.getCustomer().getNumber() + " " + routeStop.getCustomer().getName() + " " + getResourceBundle().getString("msgCustInvoiceBU2"));
                    }

                    al.add(routeStop);
                }

                return al;
            } catch (SQLException ex) {
                ExceptionHandlerServer.handle(ex);
                // A SQLException is passed to the handler and null is returned, so callers must
                // check for null as well as an empty list.
                return null;
            }
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    public ArrayList getRouteStopsAtCustomersToConsignment(long routeID) throws ServerArchipelException {
        return getRouteStopsAtCustomersToConsignment(routeID, null);
    }

    /**
     * Loads the stops of a route at customers with a consignment note level above zero that have a
     * process activity in the current business unit or have it as their default business unit,
     * sorted by stop number.
     */
    public ArrayList getRouteStopsAtCustomersToConsignment(long routeID, Date deldate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            try {
                String sqlStatement = "" +
                        "select ROUTESTOP.ROUTESTOP_ID, ROUTESTOP.STOPNUMBER, " +
                        "ROUTESTOP.CUSTOMER_ID, CUSTOMER.CUSTOMERNUMBER, CUSTOMER.NAME, CUSTOMER.CONSIGNMENTNOTELEVEL, ROUTESTOP.DELIVERYPOINT_ID " +
                        "from ROUTESTOP, CUSTOMER " +
                        "where ROUTESTOP.ROUTE_ID = ? " +
                        "and ROUTESTOP.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID " +
                        "and CUSTOMER.CONSIGNMENTNOTELEVEL > 0 " +
                        " and (exists " +
                        "(select * from CUSTOMERACTIVITIES where CUSTOMERACTIVITIES.CUSTOMER_ID = ROUTESTOP.CUSTOMER_ID and CUSTOMERACTIVITIES.PROCESSBUSINESSUNIT_ID = ?) or " +
                        "CUSTOMER.DEFAULTBUSINESSUNIT_ID = ?) ";

                // With a delivery date, only stops active on that date are kept: active from that
                // date or earlier and inactive only after it. Without a date every stop on the
                // route is returned.
                if (deldate != null) {
                    sqlStatement += "and ROUTESTOP.DATEACTIVE<=? and ROUTESTOP.DATEINACTIVE>? ";
                }

                sqlStatement += "order by ROUTESTOP.STOPNUMBER ";
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, routeID);
                stmt.setLong(2, getSession().getCurrentBusinessUnit().getID());
                stmt.setLong(3, getSession().getCurrentBusinessUnit().getID());
                // Parameters 4 and 5 exist only when the date filter was added to the SQL, so both
                // checks on deldate must stay in step.
                if (deldate != null) {
                    stmt.setDate(4, deldate);
                    stmt.setDate(5, deldate);
                }

                rs = stmt.executeQuery();
                ArrayList al = new ArrayList(rs.getFetchSize());
                while (rs.next()) {
                    RouteStop routeStop = new RouteStop(rs.getLong(1));
                    routeStop.setStopNumber(rs.getInt(2));
                    routeStop.setCustomer(new Customer(rs.getLong(3)));
                    routeStop.getCustomer().setNumber(rs.getLong(4));
                    routeStop.getCustomer().setName(rs.getString(5));
                    routeStop.getCustomer().setConsignmentNoteLevel(rs.getInt(6));

                    // A NULL delivery point gives a stop with no delivery point instead of one
                    // with ID 0.
                    long delPointID = rs.getLong(7);
                    if (!rs.wasNull())
                        routeStop.setDeliveryPoint(new DeliveryPoint(delPointID));
                    else
                        routeStop.setDeliveryPoint(null);

                    al.add(routeStop);
                }

                return al;
            } catch (Exception ex) {
                // Every exception is passed to the handler and null is returned.
                ExceptionHandlerServer.handle(ex);
                return null;
            }
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    public ArrayList<RouteStop> getRouteStopForCustomerForGarments(long customerID, long deliveryPointID) throws ServerArchipelException {
        return getRouteStopForCustomerForGarments(customerID, deliveryPointID, false);
    }

    /**
     * Garment lookups use merchandise type 2.
     */
    public ArrayList<RouteStop> getRouteStopForCustomerForGarments(long customerID, long deliveryPointID, boolean justFirstRecord) throws ServerArchipelException {
        return getRouteStopForCustomer(customerID, deliveryPointID, 2, justFirstRecord);
    }

    public ArrayList<RouteStop> getRouteStopForCustomer(long customerID) throws ServerArchipelException {
        // -1 is passed for both the delivery point and the merchandise type.
        return getRouteStopForCustomer(customerID, -1, -1, false);
    }

    public ArrayList<RouteStop> getRouteStopForCustomer(long customerID, long deliveryPointID, int typeOfMerchandise) throws ServerArchipelException {
        return getRouteStopForCustomer(customerID, deliveryPointID, typeOfMerchandise, false);
    }

    /**
     * The justFirstRecord argument is not passed on; false is always used in its place.
     */
    public ArrayList<RouteStop> getRouteStopForCustomer(long customerID, long deliveryPointID, int typeOfMerchandise, boolean justFirstRecord) throws ServerArchipelException {
        return getRouteStopForCustomer(customerID, deliveryPointID, typeOfMerchandise, false, false);
    }

}
