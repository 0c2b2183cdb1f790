package obvatia.dal.delivery;

import obvatia.bl.ABSModules;
import obvatia.bl.billing.CityCounty;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.States;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Chain;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.CustomerBudgetProtection;
import obvatia.bl.customer.CustomerExtraInfo;
import obvatia.bl.customer.CustomerGeneral;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.MasterAccount;
import obvatia.bl.customer.PaymentTerms;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.FormLayout;
import obvatia.bl.plant.FormLayoutStatement;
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
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDRouteStop extends PDPOSequence<RouteStop> {
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * Returns one lightweight RouteStop per stop on the route whose customer has the given invoice
     * frequency, ordered by stop number and then customer number. Each holds its IDs, whether an
     * invoice header is already linked to the stop, and whether the customer invoices through this
     * business unit. Errors are passed to ExceptionHandlerServer, and whatever rows were collected
     * up to that point are returned.
     */
    public List<RouteStop> getRouteStopsForChecksInInvoiceDirectUS(RouteControl routeControl, Date invoiceDate, BusinessUnit invoiceBU, InvoiceFrequency invoiceFrequency) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<RouteStop> al = new ArrayList<RouteStop>();
        boolean hasTradeModule = systemSettingsAndModulesMgr.hasModule(ABSModules.TRADE);

        try {

            String sqlStatement = "select STOP.ROUTESTOP_ID,        STOP.STOP_ID,        STOP.CUSTOMER_LINK_ID,        (select count(1)           from CUSTOMERACTIVITIES          where CUSTOMERACTIVITIES.CUSTOMER_ID = CUST.CUSTOMER_ID            and CUSTOMERACTIVITIES.INVOICEBUSINESSUNIT_ID = ?) "
                    + (hasTradeModule ? stmtGetCustomersWithSalesNote() : "")
                    + "   ,(select count(1)          from INVOICEHEADER A         where A.DOCUMENTTYPE = ?           and A.INVOICETYPE in (?, ?, ?)           and A.ROUTECONTROL_ID = STOP.ROUTECONTROL_ID           and A.STOP_ID = STOP.STOP_ID) as HASINVOICELINKEDTOSTOP  from STOP   join CUSTOMER CUST     on STOP.CUSTOMER_LINK_ID = CUST.CUSTOMER_ID  where STOP.ROUTECONTROL_ID = ?    and CUST.INVOICEFREQUENCY_ID = ?  order by STOP.STOPNUMBER, CUST.CUSTOMERNUMBER ";

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            stmt.setLong(idx++, invoiceBU.getID());

            long statusID = 0;
            if (hasTradeModule) {
                // Binding order must follow the placeholders: first the invoice business unit for
                // the activities count, then the four trade-module parameters inside
                // stmtGetCustomersWithSalesNote(), then the invoice-header, route-control and
                // frequency parameters. The trade parameters are bound only when that fragment was
                // added to the SQL.
                statusID = appServerCache.getStatusID("PN", "30", getSession().getLocale());
                stmt.setInt(idx++, 11);
                stmt.setLong(idx++, statusID);
                stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
                stmt.setInt(idx++, 0);
            }

            // These fill the invoice header count: the document type, then the three allowed
            // invoice types.
            stmt.setInt(idx++, 1);
            stmt.setInt(idx++, 1);
            stmt.setInt(idx++, 2);
            stmt.setInt(idx++, 4);
            stmt.setLong(idx++, routeControl.getID());
            stmt.setLong(idx++, invoiceFrequency.getID());
            rs = stmt.executeQuery();

            while (rs.next()) {
                idx = 1;
                RouteStop routeStop = new RouteStop(rs.getLong(idx++));
                routeStop.setStopID(rs.getLong(idx++));
                routeStop.setCustomer(new Customer(rs.getLong(idx++)));
                // The select list is read back in the same order it was built, so the sales-note
                // count sits between the activities count and HASINVOICELINKEDTOSTOP only when the
                // trade module is present.
                boolean hasCustomerActivities = (rs.getInt(idx++) > 0);
                boolean hasSalesNotes = false;
                if (hasTradeModule) {
                    hasSalesNotes = (rs.getInt(idx++) > 0);
                }
                routeStop.setInvoiceLinkedToStop((rs.getInt(idx++) > 0));
                // If the trade module is not installed we are only interested if this customer has activities
                routeStop.setInvoiceBuThisBu(hasTradeModule ? (hasCustomerActivities || hasSalesNotes) : hasCustomerActivities);
                al.add(routeStop);
            }
        } catch (Exception ex) {
            // Errors are handed to the handler instead of being rethrown here, so the method still
            // returns the list, which may be empty or only partly filled.
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Builds the full invoicing query for active customers on a route. Without the trade module a
     * customer needs at least one activity row; with it, the activities-or-sales-note filter is
     * appended instead. The parameters, in order, are the activity invoice business unit, the
     * trade fragment's own parameters when present, then the route control and the invoice
     * frequency. The column order is fixed by extractRouteStopFromResultSet.
     */
    private String getRouteStopsAtCustomersToInvoiceForDirectUSSqlStatement(final boolean sortAsc,
                                                                            final boolean hasTradeModule) {
        String statement;
        statement = "select STOP.STATUS,        STOP.CUSTOMER_LINK_ID,        STOP.STOP_ID,        STOP.ROUTESTOP_ID,        STOP.STOPNUMBER,        CUST.CUSTOMERNUMBER,        CUST.NAME,        CUST.GARMENTRENTSPECIFICATION,        CUST.TAXABLE,        CUST.CURRENCY_ID,        CUST.PAYMENTMETHOD,        CUST.INVOICECOPIES,        CUST.MINIMUMINVOICEAMOUNT,        CUST.VISITADDRESS_ID,        ADDRESS.STREET,        ADDRESS.STREET2,        ADDRESS.STREET3,        ADDRESS.ZIPCODE,        ADDRESS.CITY,        ADDRESS.STATE,        ADDRESS.COUNTY,        CUST.DEBTOR_ID,        DEBTOR.CUSTOMERNUMBER,        DEBTOR.NAME,        CUST.DIRECTINVSALESNOTES,        CUST.DIRECTINVSALESNOTESTYPE,        CUST.STATES_ID,        CUST.CITYTAXAUTHORITY_ID,        CUST.COUNTYTAXAUTHORITY_ID,        CUST.LANGUAGE_ID,        CUST.COUNTRY_ID,        CUST.CASHDELAYCHARGE,        CURRENCY.CODE,        CURRENCY.INVOICEAMOUNTDECIMALS,        ROUTESTOP.STOPTYPE,        CUST.CHARGERESIDUALVALUE,        CUST.GARMENTINSURANCE,        CUST.EMBLEMSPECIFICATION,        CUST.DAYSNOPREPCHARGE,        CUST.DATEACTIVE,        CUST.DATEINACTIVE,        CUST.LEGALNAME,        DEBTOR.LEGALNAME,        CBI.FINANCECHARGEPUTON,        CBI.FINANCECHARGEDAYS,        CBI.STATEMENTFREQUENCY_ID,        CBI.STATEMENTCUTOFFDATE,        CBI.SENDSTATEMENT,        PT.PAYMENTTERMS_ID,        PT.NETPAYMENTDAYS,        PT.DISCOUNTDAYS,        CBI.CREDITSQUEEZEPERC,        CUST.INSURANCEPRICETYPE,        CUST.CHARGEREPAIRS,        CUST.DIRECTINVSALESNOTES,        CUST.CHARGELOSSCHARGE,        CUST.SPLITINVOICES,        DEBTOR.INVOICEADDRESS_ID,        ADDRESS1.STREET,        ADDRESS1.STREET2,        ADDRESS1.STREET3,        ADDRESS1.ZIPCODE,        ADDRESS1.CITY,        ADDRESS1.STATE,        ADDRESS1.COUNTY,        CURRENCY.DECIMALS,        CUST.INVOICEFREQUENCY_ID,        CUST.LANGUAGE_ID,        CUST.CONTRACTUSAGE,        CUST.CHARGEREPAIRCOG,        CUST.VARIABLESERVICES,        CUST.DEFAULTBUSINESSUNIT_ID,        DEBTOR.EMAIL,        CUST.INSURANCESTARTDATE,        CUST.INVWEARERBREAKDOWN,        CUST.DEPRECIATIONLOSSCHARGE,        CUST.CHARGELOSSFORPOOLITEMS,        CUST.CHAIN_ID,        CUST.MASTERACCOUNT_ID,        CBP.CUSTOMER_ID,        CUST.CUSTOMGARMENTCHARGE,        CBI.SPECSTATEMENTHANDLINGPRICE,        CBI.STATEMENTLAYOUT_ID,        FLS.FORMLAYOUT_ID,        FLS.CHARGESTATEMENTHANDLING,        CEI.SPECIALSIZECHARGE, "
                + (hasMerchandiseBuyOutCharge() ? " CEI.MERCHANDISEBUYOUTCHARGE," : "")
                + "       CEI.CHARGEEXCHANGECHARGE,        (select 1 from CUSTOMERACTIVITIES          where CUSTOMERACTIVITIES.CUSTOMER_ID = CUST.CUSTOMER_ID            and CUSTOMERACTIVITIES.INVOICEBUSINESSUNIT_ID = ?\t\t\t\t    and rownum < 2) "
                + (hasTradeModule ? stmtGetCustomersWithSalesNote() + ", " : ", ")
                + "       CG.NONGARMENTCHARGELOSSCHARGE,        CG.NONGARMENTCHARGERESIDUALVALUE   from STOP   left outer join ROUTESTOP     on STOP.ROUTESTOP_ID = ROUTESTOP.ROUTESTOP_ID   join CUSTOMER CUST     on STOP.CUSTOMER_LINK_ID = CUST.CUSTOMER_ID   join ADDRESS     on CUST.VISITADDRESS_ID = ADDRESS.ADDRESS_ID   join CUSTOMER DEBTOR     on CUST.DEBTOR_ID = DEBTOR.CUSTOMER_ID   join ADDRESS ADDRESS1     on DEBTOR.INVOICEADDRESS_ID = ADDRESS1.ADDRESS_ID   join CURRENCY     on CUST.CURRENCY_ID = CURRENCY.CURRENCY_ID   join CUSTOMERBILLINGINFO CBI     on CUST.DEBTOR_ID = CBI.CUSTOMER_ID   join PAYMENTTERMS PT     on CBI.PAYMENTTERMS_ID = PT.PAYMENTTERMS_ID   left outer join FORMLAYOUTSTATEMENT FLS     on CBI.STATEMENTLAYOUT_ID = FLS.FORMLAYOUT_ID   left outer join CUSTOMERBUDGETPROTECTION CBP     on CUST.CUSTOMER_ID = CBP.CUSTOMER_ID   left outer join CUSTOMEREXTRAINFO CEI     on CUST.CUSTOMER_ID = CEI.CUSTOMER_ID   left outer join CUSTOMERGENERAL CG     on CUST.CUSTOMER_ID = CG.CUSTOMER_ID  where STOP.ROUTECONTROL_ID = ?    and CUST.INVOICEFREQUENCY_ID = ?    and CUST.ACTIVE = 'Y' "
                + (!hasTradeModule ? " and exists (select 1 from CUSTOMERACTIVITIES where CUSTOMERACTIVITIES.CUSTOMER_ID = CUST.CUSTOMER_ID ) "
                : (stmtGetCustomersWithActivitiesOrWithSalesNote())) + " order by STOP.STOPNUMBER, CUST.CUSTOMERNUMBER " + (sortAsc ? "ASC" : "DESC");
        return statement;
    }

    /**
     * Maps one row of the invoicing query onto a RouteStop with its customer, debtor, billing
     * info, addresses and extra info. The stop and customer IDs are supplied by the caller from
     * columns 3 and 2.
     */
    private RouteStop extractRouteStopFromResultSet(ResultSet rs,
                                                    long stopID,
                                                    RouteControl routeControl,
                                                    long customerID,
                                                    boolean hasTradeModule
    ) throws SQLException, ServerArchipelException {
        // Columns are read by position, so the order of reads here must match the select list
        // built by getRouteStopsAtCustomersToInvoiceForDirectUSSqlStatement exactly. Column 1
        // (STOP.STATUS) is read out of sequence below, columns 2 and 3 (customer and stop IDs) are
        // passed in by the caller, so reading starts at column 4, ROUTESTOP_ID.
        int idx = 4;
        // System user ID holds the stop ID
        RouteStop routeStop = new RouteStop(rs.getLong(idx++));
        routeStop.setSystemUserID(stopID);
        routeStop.setStopID(stopID);
        routeStop.setStopStatus(rs.getLong(1));
        routeStop.setRoute(routeControl.getRoute());
        routeStop.setStopNumber(rs.getInt(idx++));
        routeStop.setCustomer(new Customer(customerID));
        routeStop.getCustomer().setNumber(rs.getLong(idx++));
        routeStop.getCustomer().setName(rs.getString(idx++));
        routeStop.getCustomer().setGarmentRentSpecification(rs.getInt(idx++));
        routeStop.getCustomer().setTaxable("Y".equals(rs.getString(idx++)));
        routeStop.getCustomer().setCurrency(new Currency(rs.getLong(idx++)));
        routeStop.getCustomer().setPaymentMethod(rs.getInt(idx++));
        routeStop.getCustomer().setInvoiceCopies(rs.getInt(idx++));
        routeStop.getCustomer().setMinimumInvoiceAmount(rs.getDouble(idx++));
        routeStop.getCustomer().setVisitAddress(new Address(rs.getLong(idx++)));
        routeStop.getCustomer().getVisitAddress().setStreet(rs.getString(idx++));
        routeStop.getCustomer().getVisitAddress().setStreet2(rs.getString(idx++));
        routeStop.getCustomer().getVisitAddress().setStreet3(rs.getString(idx++));
        routeStop.getCustomer().getVisitAddress().setZipCodeNotNull(rs.getString(idx++));
        routeStop.getCustomer().getVisitAddress().setCity(rs.getString(idx++));
        routeStop.getCustomer().getVisitAddress().setState(rs.getString(idx++));
        routeStop.getCustomer().getVisitAddress().setCounty(rs.getString(idx++));
        routeStop.getCustomer().setDebtor(new Debtor(rs.getLong(idx++)));
        routeStop.getCustomer().getDebtor().setNumber(rs.getLong(idx++));
        routeStop.getCustomer().getDebtor().setName(rs.getString(idx++));
        routeStop.getCustomer().getDebtor().setCustomerBillingInfo(new CustomerBillingInfo(routeStop.getCustomer().getDebtor().getID()));
        routeStop.getCustomer().setDirectInvSalesNotes("Y".equals(rs.getString(idx++)));
        routeStop.getCustomer().setDirectInvSalesNotesType(rs.getInt(idx++));
        // getLong returns 0 for SQL null, so wasNull is checked to keep a missing state, tax
        // authority, chain or budget protection as null instead of an object with ID 0.
        long statesID = rs.getLong(idx++);
        if (rs.wasNull()) {
            routeStop.getCustomer().setStates(null);
        } else {
            routeStop.getCustomer().setStates(new States(statesID));
        }
        long cityTaxID = rs.getLong(idx++);
        if (rs.wasNull()) {
            routeStop.getCustomer().setCityTaxAuthority(null);
        } else {
            routeStop.getCustomer().setCityTaxAuthority(new CityCounty(cityTaxID));
        }
        long countyTaxID = rs.getLong(idx++);
        if (rs.wasNull()) {
            routeStop.getCustomer().setCountyTaxAuthority(null);
        } else {
            routeStop.getCustomer().setCountyTaxAuthority(new CityCounty(countyTaxID));
        }
        routeStop.getCustomer().setLanguage(new Language(rs.getLong(idx++)));
        routeStop.getCustomer().setCountry(new Country(rs.getLong(idx++)));
        routeStop.getCustomer().setCashDelayCharge("Y".equals(rs.getString(idx++)));
        routeStop.getCustomer().getCurrency().setCode(rs.getString(idx++));
        routeStop.getCustomer().getCurrency().setInvoiceAmountDecimals(rs.getInt(idx++));
        routeStop.setStopType(rs.getInt(idx++));
        routeStop.getCustomer().setChargeResidualValue("Y".equals(rs.getString(idx++)));
        routeStop.getCustomer().setGarmentInsurance(rs.getInt(idx++));
        routeStop.getCustomer().setEmblemSpecification(rs.getInt(idx++));
        routeStop.getCustomer().setDaysNoPrepCharge(rs.getShort(idx++));
        routeStop.getCustomer().setDateActive(rs.getDate(idx++));
        routeStop.getCustomer().setDateInactive(rs.getDate(idx++));
        routeStop.getCustomer().setLegalName(rs.getString(idx++));
        routeStop.getCustomer().getDebtor().setLegalName(rs.getString(idx++));
        routeStop.getCustomer().getDebtor().getCustomerBillingInfo().setFinanceChargePutOn(rs.getInt(idx++));
        routeStop.getCustomer().getDebtor().getCustomerBillingInfo().setFinanceChargeDays(rs.getInt(idx++));
        routeStop.getCustomer().getDebtor().getCustomerBillingInfo().setStatementFrequency(new InvoiceFrequency(rs.getLong(idx++)));
        routeStop.getCustomer().getDebtor().getCustomerBillingInfo().setStatementCutOffDate(rs.getDate(idx++));
        routeStop.getCustomer().getDebtor().getCustomerBillingInfo().setSendStatement(rs.getInt(idx++));
        routeStop.getCustomer().getDebtor().getCustomerBillingInfo().setPaymentTerms(new PaymentTerms(rs.getLong(idx++)));
        routeStop.getCustomer().getDebtor().getCustomerBillingInfo().getPaymentTerms().setNetPaymentDays(rs.getInt(idx++));
        routeStop.getCustomer().getDebtor().getCustomerBillingInfo().getPaymentTerms().setDiscountDays(rs.getInt(idx++));
        routeStop.getCustomer().getDebtor().getCustomerBillingInfo().setCreditSqueezePerc(rs.getDouble(idx++));
        routeStop.getCustomer().setInsurancePriceType(rs.getInt(idx++));
        routeStop.getCustomer().setChargeRepairs(rs.getInt(idx++));
        // DIRECTINVSALESNOTES appears twice in the select list, so it is read a second time here
        // to keep the positional reads in step.
        routeStop.getCustomer().setDirectInvSalesNotes("Y".equals(rs.getString(idx++)));
        routeStop.getCustomer().setChargeLossCharge("Y".equals(rs.getString(idx++)));
        routeStop.getCustomer().setSplitInvoices(rs.getInt(idx++));
        routeStop.getCustomer().getDebtor().setInvoiceAddress(new Address(rs.getLong(idx++)));
        routeStop.getCustomer().getDebtor().getInvoiceAddress().setStreet(rs.getString(idx++));
        routeStop.getCustomer().getDebtor().getInvoiceAddress().setStreet2(rs.getString(idx++));
        routeStop.getCustomer().getDebtor().getInvoiceAddress().setStreet3(rs.getString(idx++));
        routeStop.getCustomer().getDebtor().getInvoiceAddress().setZipCodeNotNull(rs.getString(idx++));
        routeStop.getCustomer().getDebtor().getInvoiceAddress().setCity(rs.getString(idx++));
        routeStop.getCustomer().getDebtor().getInvoiceAddress().setState(rs.getString(idx++));
        routeStop.getCustomer().getDebtor().getInvoiceAddress().setCounty(rs.getString(idx++));
        routeStop.getCustomer().getCurrency().setDecimals(rs.getInt(idx++));
        routeStop.getCustomer().setInvoiceFrequency(new InvoiceFrequency(rs.getLong(idx++)));
        // LANGUAGE_ID is also selected twice; this second read replaces the Language object set
        // earlier with one carrying the same ID.
        routeStop.getCustomer().setLanguage(new Language(rs.getLong(idx++)));
        routeStop.getCustomer().setContractUsage(rs.getInt(idx++));
        routeStop.getCustomer().setChargeRepairCog(rs.getInt(idx++));
        routeStop.getCustomer().setVariableServices(rs.getInt(idx++));
        routeStop.getCustomer().setDefaultBU(new BusinessUnit(rs.getLong(idx++)));
        routeStop.getCustomer().getDebtor().setEMail(rs.getString(idx++));
        routeStop.getCustomer().setInsuranceStartDate(rs.getDate(idx++));
        routeStop.getCustomer().setInvWearerBreakdown(rs.getInt(idx++));
        routeStop.getCustomer().setDepreciationLossCharge("Y".equals(rs.getString(idx++)));
        routeStop.getCustomer().setChargeLossForPoolItems(rs.getInt(idx++));
        long chainID = rs.getLong(idx++);
        if (rs.wasNull()) {
            routeStop.getCustomer().setChain(null);
        } else {
            routeStop.getCustomer().setChain(new Chain(chainID));
        }
        routeStop.getCustomer().setMasterAccount(new MasterAccount(rs.getLong(idx++)));
        // CBP comes from an outer join, so a customer without budget protection returns null here.
        long cbpID = rs.getLong(idx++);
        if (rs.wasNull()) {
            routeStop.getCustomer().setCustomerBudgetProtection(null);
        } else {
            routeStop.getCustomer().setCustomerBudgetProtection(new CustomerBudgetProtection(cbpID));
        }
        routeStop.getCustomer().setCustomGarmentCharge("Y".equals(rs.getString(idx++)));

        CustomerBillingInfo cbi = routeStop.getCustomer().getDebtor().getCustomerBillingInfo();
        cbi.setSpecStatementHandlingPrice("Y".equals(rs.getString(idx++)));

        long formLayoutID = rs.getLong(idx++);
        if (rs.wasNull()) {
            cbi.setStatementLayout(null);
            // Only the form layout ID was consumed, so the index must still step past
            // FLS.FORMLAYOUT_ID and FLS.CHARGESTATEMENTHANDLING to stay aligned with the
            // extra-info columns that follow.
            idx += 2; // Skip the form layout statement columns
        } else {
            cbi.setStatementLayout(new FormLayout(formLayoutID));
            long formLayoutStatementID = rs.getLong(idx++);
            if (!rs.wasNull()) {
                cbi.getStatementLayout().setFormLayoutStatement(new FormLayoutStatement(formLayoutStatementID));
                cbi.getStatementLayout().getFormLayoutStatement().setChargeStatementHandling("Y".equals(rs.getString(idx++)));
            } else {
                // FLS.FORMLAYOUT_ID was null, so CHARGESTATEMENTHANDLING is skipped unread; either
                // branch advances the index by exactly two columns in total.
                idx++;
            }
        }

        // CEI and CG come from outer joins; a missing row yields null strings, and since
        // "Y".equals(null) is false those flags come out false.
        routeStop.getCustomer().setCustomerExtraInfo(new CustomerExtraInfo(routeStop.getCustomer().getID()));
        routeStop.getCustomer().getCustomerExtraInfo().setSpecialSizeCharge("Y".equals(rs.getString(idx++)));
        // This read must use the same hasMerchandiseBuyOutCharge() check that added
        // CEI.MERCHANDISEBUYOUTCHARGE to the select list, otherwise every later column shifts by
        // one.
        if (hasMerchandiseBuyOutCharge()) {
            routeStop.getCustomer().getCustomerExtraInfo().setMerchandiseBuyoutCharge("Y".equals(rs.getString(idx++)));
        }
        routeStop.getCustomer().getCustomerExtraInfo().setChargeExchangeCharge("Y".equals(rs.getString(idx++)));
        boolean hasCustomerActivities = false;
        // The activities subquery selects 1 with rownum < 2, so it yields 1 or null; a null reads
        // as 0 through getInt and means no invoicing activities for the invoice business unit.
        if (rs.getInt(idx++) > 0) { // has invoicing activities
            hasCustomerActivities = true;
        }
        boolean hasSalesNotes = false;
        // The sales-note column exists only when the statement was built with hasTradeModule set,
        // so the caller must pass the same flag to both methods.
        if (hasTradeModule) {
            if (rs.getInt(idx++) > 0) { // has sales note direct invoicing
                hasSalesNotes = true;
            }
        }
        // Without the trade module only invoicing activities count toward this business unit.
        routeStop.setInvoiceBuThisBu(hasTradeModule ? (hasCustomerActivities || hasSalesNotes) : hasCustomerActivities);
        routeStop.getCustomer().setCustomerGeneral(new CustomerGeneral(routeStop.getCustomer().getID()));
        routeStop.getCustomer().getCustomerGeneral().setNonGarmentChargeLossCharge("Y".equals(rs.getString(idx++)));
        routeStop.getCustomer().getCustomerGeneral().setNonGarmentChargeResidualValue("Y".equals(rs.getString(idx++)));
        return routeStop;
    }
}
