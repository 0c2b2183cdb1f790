/*
 * Reads customer data over JDBC for REST callers: a keyset-paginated customer export built from
 * optional field categories, paginated activities and billing comments, single-customer lookups,
 * and ranked customer smart searches. Each public method builds SQL text, binds parameters by
 * position in the order their placeholders appear, maps rows into DTOs or Customer objects, and
 * closes only its result set and statement. Paginated reads ask for one row more than the page
 * size to find out whether a next page exists. Default smart-search lists are grouped by origin
 * type into a map. Several queries switch SQL fragments on installed modules, so their binds
 * branch the same way.
 */
package obvatia.dal.rest;

import obvatia.bl.ABSModules;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.dtos.SmartSearchInputParamsDTO;
import obvatia.rest.client.entities.CustomerResource;
import obvatia.rest.gateway.dtos.BillingCommentTypeDTO;
import obvatia.rest.gateway.dtos.CustomerActivityResponseDTO;
import obvatia.rest.gateway.dtos.CustomerBillingCommentTypeDTO;
import obvatia.rest.gateway.dtos.CustomerInfoCategories;
import obvatia.rest.gateway.dtos.PaginableList;
import obvatia.rest.gateway.dtos.PaginationRequestParamDTO;
import obvatia.rest.gateway.dtos.customer.AddressInfo;
import obvatia.rest.gateway.dtos.customer.CustomerAddressesInfo;
import obvatia.rest.gateway.dtos.customer.CustomerBillInfo;
import obvatia.rest.gateway.dtos.customer.CustomerContainerInfo;
import obvatia.rest.gateway.dtos.customer.CustomerDeliveryDaysInfo;
import obvatia.rest.gateway.dtos.customer.CustomerDeliveryInfo;
import obvatia.rest.gateway.dtos.customer.CustomerEDIInfo;
import obvatia.rest.gateway.dtos.customer.CustomerGarmentInfo;
import obvatia.rest.gateway.dtos.customer.CustomerGeneralInfo;
import obvatia.rest.gateway.dtos.customer.CustomerInfoDTO;
import obvatia.rest.gateway.dtos.customer.CustomerLockerManagementInfo;
import obvatia.rest.gateway.dtos.customer.CustomerOrderingInfo;
import obvatia.rest.gateway.dtos.customer.CustomerSpecialInfo;
import obvatia.rest.gateway.dtos.customer.CustomerWEBPortalInfo;
import obvatia.rest.gateway.dtos.customer.MasterAccountInfo;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSStringUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.springframework.stereotype.Repository;

@Repository
public class PDCustomerRest extends PersistenceDelegate<Customer> {

    /**
     * Module lookup used by the soil weighing and soil count searches. Whether INTERNALCALC or
     * BATCHJOB is present changes both the SQL text those methods build and the number of values
     * they bind.
     */
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * Returns one page of customers ordered by (TIMESTAMP, CUSTOMER_ID). It can be limited to one
     * customer number, or to the customers that share the master account of a given customer
     * number; a value of 0 or less turns either filter off. The fields list chooses which optional
     * categories are selected and filled. The cursor and timestamp in the result come from the
     * last row read, and the caller sends them back to get the next page.
     */
    public PaginableList<CustomerInfoDTO> getCustomers(PaginationRequestParamDTO paginationInfo, List<String> fields, long customerNumber,
        long masterAccountNumber) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        List<CustomerInfoDTO> customerList = new ArrayList<>();
        // Overwritten for every row read, so after the loop they hold the CUSTOMER_ID and
        // timestamp string of the last customer on the page. With no rows the timestamp stays
        // null.
        long id = 0;
        String timestamp = null;
        boolean hasNextPage = false;

        // A null fields list turns on every category. An empty list turns them all off and leaves
        // only the ID, the timestamp and the five main fields. Each flag is used twice, once to
        // add columns to the select list and once to read them back, so both uses must stay driven
        // by the same flag.
        boolean loadGeneral = fields == null || fields.contains(CustomerInfoCategories.GENERALINFO.getCategoryName());
        boolean loadMasterACCFields = fields == null || fields.contains(CustomerInfoCategories.MASTERACCINFO.getCategoryName());
        boolean loadWEBPortalInfoFields = fields == null || fields.contains(CustomerInfoCategories.WEBPORTALINFO.getCategoryName());
        boolean loadOrderingInfoFields = fields == null || fields.contains(CustomerInfoCategories.ORDERINGINFO.getCategoryName());
        boolean loadDeliveryInfoFields = fields == null || fields.contains(CustomerInfoCategories.DELIVERYINFO.getCategoryName());
        boolean loadContainerInfoFields = fields == null || fields.contains(CustomerInfoCategories.CONTAINERINFO.getCategoryName());
        boolean loadBillingInfoFields = fields == null || fields.contains(CustomerInfoCategories.BILLINGINFO.getCategoryName());
        boolean loadGarmentInfoFields = fields == null || fields.contains(CustomerInfoCategories.GARMENTINFO.getCategoryName());
        boolean loadSpecialInfoFields = fields == null || fields.contains(CustomerInfoCategories.SPECIALINFO.getCategoryName());
        boolean loadEDIInfoFields = fields == null || fields.contains(CustomerInfoCategories.EDIINFO.getCategoryName());
        boolean loadLockerManagementInfoFields =
            fields == null || fields.contains(CustomerInfoCategories.LOCKERMANAGEMENTINFO.getCategoryName());
        boolean loadDeliveryDaysInfoFields = fields == null || fields.contains(CustomerInfoCategories.DELIVERYDAYSINFO.getCategoryName());
        boolean loadCustomerAddressesFields = fields == null || fields.contains(CustomerInfoCategories.CUSTOMERADDRESSES.getCategoryName());

        // These are columns 3 to 7 of every row. The leading comma continues the select list after
        // C.TIMESTAMP, and every optional fragment likewise starts with a comma or is empty.
        String mainFields = ", C.CUSTOMERNUMBER, C.NAME CUSTOMERNAME, C.LEGACYCUSTOMERNUMBER, C.LEGALNAME, C.SEARCHNAME\n";
        try {
            // The optional fragments are joined in the same order in which the read* calls below
            // consume columns, because reading is purely positional. Adding, removing or
            // reordering a fragment without doing the same to its reader shifts every later
            // column. The joins for CIO, EDI, CLOCKERM and the three ADDRESS aliases are added
            // only under the flag whose fragment uses them, while PROCESSBU, INVOICEBU and CBI are
            // always joined. The inner join on PROCESSBU drops customers whose default business
            // unit has no BUSINESSUNIT row.
            String sqlStatement = "select C.CUSTOMER_ID, C.TIMESTAMP"
                // --------- Start main fields select
                + mainFields
                // --------- End main fields select
                // --------- Start field selections from optional categories
                + getGeneralFields(loadGeneral)
                + getMasterACCFields(loadMasterACCFields)
                + getWEBPortalFields(loadWEBPortalInfoFields)
                + getOrderingFields(loadOrderingInfoFields)
                + getDeliveryInfoFields(loadDeliveryInfoFields)
                + getContainerInfoFields(loadContainerInfoFields)
                + getBillingInfoFields(loadBillingInfoFields)
                + getGarmentInfoFields(loadGarmentInfoFields)
                + getSpecialInfoFields(loadSpecialInfoFields)
                + getEdiInfoFields(loadEDIInfoFields)
                + getLockerManagementInfoFields(loadLockerManagementInfoFields)
                + getCustomerAddressesFields(loadCustomerAddressesFields)
                + getDeliveryDaysFieldsInfo(loadDeliveryDaysInfoFields)
                // --------- End field selections from optional categories
                + "from CUSTOMER C join BUSINESSUNIT PROCESSBU on C.DEFAULTBUSINESSUNIT_ID = PROCESSBU.BUSINESSUNIT_ID\n"
                + "left outer join BUSINESSUNIT INVOICEBU on C.DEFAULTINVOICEBUSINESSUNIT_ID = INVOICEBU.BUSINESSUNIT_ID\n"
                + "left outer join CUSTOMERBILLINGINFO CBI on CBI.CUSTOMER_ID = C.CUSTOMER_ID\n"
                + (loadWEBPortalInfoFields ? "left outer join CUSTOMERINTERNETOPTIONS CIO on C.CUSTOMER_ID = CIO.CUSTOMER_ID\n" : "")
                + (loadEDIInfoFields ? "left outer join CUSTOMEREDIINFO EDI on C.CUSTOMER_ID = EDI.CUSTOMER_ID\n" : "")
                + (loadLockerManagementInfoFields ? "left outer join CUSTOMERLOCKERMANAGEMENT CLOCKERM on CLOCKERM.CUSTOMER_ID = C.CUSTOMER_ID\n" : "")
                + (loadCustomerAddressesFields
                ? "left outer join ADDRESS MA on C.MAILADDRESS_ID = MA.ADDRESS_ID\n"
                + "left outer join ADDRESS VA on C.VISITADDRESS_ID = VA.ADDRESS_ID\n"
                + "left outer join ADDRESS IA on IA.ADDRESS_ID = C.INVOICEADDRESS_ID\n" : "")
                + "where (C.TIMESTAMP > ? or (C.TIMESTAMP = ? and C.CUSTOMER_ID > ?))\n"
                + (customerNumber > 0 ? "and C.CUSTOMERNUMBER = ?\n" : "")
                + (masterAccountNumber > 0
                ? "and C.MASTERACCOUNT_ID = (select MASTERACCOUNT_ID from CUSTOMER where CUSTOMERNUMBER = ?)\n" : "")
                + "order by C.TIMESTAMP, C.CUSTOMER_ID\n"
                + "fetch next ? rows only";

            // Placeholders are bound in text order: first the keyset pair and cursor, then the
            // optional customer and master-account numbers, then the row limit.
            int index = 1;
            stmt = con.prepareStatement(sqlStatement);
            // The last timestamp is bound twice, once for the strictly-later branch and once for
            // the equal-timestamp branch, where the cursor breaks the tie. Example: if the last
            // page ended at timestamp T with CUSTOMER_ID 500, the next page starts with rows later
            // than T, or at T with IDs above 500. This way customers that share a timestamp are
            // neither skipped nor repeated.
            stmt.setTimestamp(index++, paginationInfo.getLastTimestamp());
            stmt.setTimestamp(index++, paginationInfo.getLastTimestamp());
            stmt.setLong(index++, paginationInfo.getCursor());
            // Bound only under the same condition that added its placeholder to the SQL text.
            // Binding it unconditionally would shift every parameter after it.
            if (customerNumber > 0) {
                stmt.setLong(index++, customerNumber);
            }
            // Same rule as above. The subquery matches customers whose MASTERACCOUNT_ID equals
            // that of the customer holding this number.
            if (masterAccountNumber > 0) {
                stmt.setLong(index++, masterAccountNumber);
            }
            // One row more than the page size is fetched. Example: with 20 records requested, the
            // query returns up to 21 rows, the loop keeps 20, and the 21st only signals that
            // another page exists.
            stmt.setInt(index, paginationInfo.getNrRecords() + 1);
            rs = stmt.executeQuery();

            // The size check comes before rs.next(), so once the page is full the extra row is not
            // consumed here. It is consumed by the rs.next() after the loop.
            while (customerList.size() < paginationInfo.getNrRecords() && rs.next()) {
                index = 1;
                // Columns 1 and 2 are always CUSTOMER_ID and TIMESTAMP. Each reader then starts at
                // the index returned by the one before it, beginning at 3.
                id = rs.getLong(index++);
                timestamp = rs.getTimestamp(index++).toLocalDateTime().toString();
                CustomerInfoDTO customer = new CustomerInfoDTO();
                // load main fields
                index = readMainInfoFields(rs, index, customer);
                // load general fields
                index = readGeneralInfoFields(rs, index, customer, loadGeneral);
                // Readers run in the same order as the select fragments. Each returns the first
                // column after its own, or the unchanged index when its category is off, so
                // skipped categories consume no columns.
                index = readMasterACCInfoFields(rs, index, customer, loadMasterACCFields);
                index = readWEBPortalInfoFields(rs, index, customer, loadWEBPortalInfoFields);
                index = readOrderingInfoFields(rs, index, customer, loadOrderingInfoFields);
                index = readDeliveryInfoFields(rs, index, customer, loadDeliveryInfoFields);
                index = readContainerInfoFields(rs, index, customer, loadContainerInfoFields);
                index = readBillingInfoFields(rs, index, customer, loadBillingInfoFields);
                index = readGarmentInfoFields(rs, index, customer, loadGarmentInfoFields);
                index = readSpecialInfoFields(rs, index, customer, loadSpecialInfoFields);
                index = readEdiInfoFields(rs, index, customer, loadEDIInfoFields);
                index = readLockerManagementInfoFields(rs, index, customer, loadLockerManagementInfoFields);
                index = readCustomerAddressesFields(rs, index, customer, loadCustomerAddressesFields);
                // Delivery days are read last, from one aggregated column, so no index is needed
                // afterwards.
                readDeliveryDaysInfoFields(rs, index, customer, loadDeliveryDaysInfoFields);
                customerList.add(customer);
            }
            // True only when the row beyond the page size exists, so an exactly full final page
            // reports no next page.
            hasNextPage = rs.next();
        } catch (Exception e) {
            // Any failure, including SQL or row-mapping errors, goes to the server exception
            // handler. If the handler returns, the method returns whatever customers were mapped
            // before the failure.
            ExceptionHandlerServer.handle(e);
        } finally {
            // Closes only the result set and statement. The connection from
            // Transaction.getConnection is left open.
            DbUtils.close(rs, stmt);
        }
        // The cursor is 0 when there is no next page. The last row's timestamp is returned either
        // way.
        return new PaginableList<>(customerList, hasNextPage ? id : 0, timestamp);
    }

    /**
     * Reads two columns, PRICECONCERNCODE and INVOICECOUPLINGCODE, matching getSpecialInfoFields.
     * Every read* method returns the index of the first column after the ones it consumed, or the
     * given index unchanged when its category is not loaded.
     */
    private int readSpecialInfoFields(ResultSet rs, int index, CustomerInfoDTO c, boolean load) throws SQLException {
        if (!load) {
            return index;
        }
        c.setSpecialInfo(new CustomerSpecialInfo());
        c.getSpecialInfo().setPriceConcernCode(rs.getString(index++));
        c.getSpecialInfo().setInvoiceCouplingCode(rs.getString(index++));
        return index;
    }

    /**
     * Reads four columns matching getEdiInfoFields: the contact person number and name from scalar
     * subqueries, then REQUISITIONNUMBER and ACCOUNTINGSTRING. When the customer has no EDI row or
     * contact person, getLong yields 0 and the strings are null.
     */
    private int readEdiInfoFields(ResultSet rs, int index, CustomerInfoDTO c, boolean load) throws SQLException {
        if (!load) {
            return index;
        }
        c.setEdiInfo(new CustomerEDIInfo());
        c.getEdiInfo().setEdiContactPersonNumber(rs.getLong(index++));
        c.getEdiInfo().setEdiContactPersonName(rs.getString(index++));
        c.getEdiInfo().setRequisitionNumber(rs.getString(index++));
        c.getEdiInfo().setAccountingString(rs.getString(index++));
        return index;
    }

    /**
     * Reads four columns from CLOCKERM, matching getLockerManagementInfoFields. A customer without
     * a locker management row gets false and zeros, because the outer join produces NULLs.
     */
    private int readLockerManagementInfoFields(ResultSet rs, int index, CustomerInfoDTO c, boolean load) throws SQLException {
        if (!load) {
            return index;
        }
        c.setLockerManagementInfo(new CustomerLockerManagementInfo());
        // Flags are stored as text. Only an exact "Y" maps to true, so null, "N" or any other
        // value becomes false. The same rule applies to every "Y".equals read in this class.
        c.getLockerManagementInfo().setUseLockerObligated("Y".equals(rs.getString(index++)));
        c.getLockerManagementInfo().setChargeRent(rs.getInt(index++));
        c.getLockerManagementInfo().setChargeService(rs.getInt(index++));
        c.getLockerManagementInfo().setFixedNumberBank(rs.getInt(index++));
        return index;
    }

    /**
     * Reads 34 columns in the order of getGarmentInfoFields, starting with the service team code
     * subquery and ending with EMBLEMSPECIFICATION. Numeric columns read as 0 when NULL.
     */
    private int readGarmentInfoFields(ResultSet rs, int index, CustomerInfoDTO c, boolean load) throws SQLException {
        if (!load) {
            return index;
        }
        c.setGarmentInfo(new CustomerGarmentInfo());
        c.getGarmentInfo().setServiceTeamCode(rs.getString(index++));
        c.getGarmentInfo().setReturnGarmentsOn(rs.getInt(index++));
        c.getGarmentInfo().setOutscanSort(rs.getInt(index++));
        c.getGarmentInfo().setScansOnDeliveryNote(rs.getInt(index++));
        c.getGarmentInfo().setSuppressPrintDelNoteBatch("Y".equals(rs.getString(index++)));
        c.getGarmentInfo().setLockerManagement("Y".equals(rs.getString(index++)));
        c.getGarmentInfo().setUsesGarmentDispenser("Y".equals(rs.getString(index++)));
        c.getGarmentInfo().setCodeGarmentsUniquely("Y".equals(rs.getString(index++)));
        c.getGarmentInfo().setCogAllowedOnlyPLPC("Y".equals(rs.getString(index++)));
        c.getGarmentInfo().setSwingSuitDelivery("Y".equals(rs.getString(index++)));
        c.getGarmentInfo().setAllowAutomaticSales("Y".equals(rs.getString(index++)));
        c.getGarmentInfo().setSeasonAutoFlagAllowed("Y".equals(rs.getString(index++)));
        c.getGarmentInfo().setDepositStockAllowed("Y".equals(rs.getString(index++)));
        c.getGarmentInfo().setCustomerMarkingGarment(rs.getString(index++));
        c.getGarmentInfo().setCodeLabelLayoutCode(rs.getString(index++));
        c.getGarmentInfo().setNameLabelLayoutCode(rs.getString(index++));
        c.getGarmentInfo().setDaysSpecialGrade(rs.getInt(index++));
        c.getGarmentInfo().setFirstDayGradeCode(rs.getString(index++));
        c.getGarmentInfo().setFirstIssueGradeCode(rs.getString(index++));
        c.getGarmentInfo().setQualityGradeCode(rs.getString(index++));
        c.getGarmentInfo().setGarmentRentSpecification(rs.getInt(index++));
        c.getGarmentInfo().setInsurance(rs.getInt(index++));
        c.getGarmentInfo().setInsurancePriceType(rs.getInt(index++));
        c.getGarmentInfo().setChargeRestockingFee("Y".equals(rs.getString(index++)));
        c.getGarmentInfo().setChargeStockCharge("Y".equals(rs.getString(index++)));
        c.getGarmentInfo().setChargeRepairs(rs.getInt(index++));
        c.getGarmentInfo().setChargeRepairsCOG(rs.getInt(index++));
        c.getGarmentInfo().setChargeResidualValue("Y".equals(rs.getString(index++)));
        c.getGarmentInfo().setChargeLossCharge("Y".equals(rs.getString(index++)));
        c.getGarmentInfo().setChargeWashFirstIssue("Y".equals(rs.getString(index++)));
        c.getGarmentInfo().setChargePrepCharge("Y".equals(rs.getString(index++)));
        c.getGarmentInfo().setFlatRatedTypeCharge("Y".equals(rs.getString(index++)));
        c.getGarmentInfo().setDaysNoPrepCharge(rs.getInt(index++));
        c.getGarmentInfo().setEmblemSpecification(rs.getInt(index++));
        return index;
    }

    /**
     * Reads 48 columns in the order of getBillingInfoFields: 27 from CUSTOMER and its lookup
     * subqueries, then 21 from the CBI join and its subqueries. Amount columns are read as float.
     * A customer without a CUSTOMERBILLINGINFO row gets nulls, zeros and false for the CBI part.
     */
    private int readBillingInfoFields(ResultSet rs, int index, CustomerInfoDTO c, boolean load) throws SQLException {
        if (!load) {
            return index;
        }
        c.setBillingInfo(new CustomerBillInfo());
        c.getBillingInfo().setInvoiceFrequencyNumber(rs.getInt(index++));
        c.getBillingInfo().setRentPeriod(rs.getInt(index++));
        c.getBillingInfo().setTaxExemptCode(rs.getString(index++));
        c.getBillingInfo().setMinimumInvoiceAmount(rs.getFloat(index++));
        c.getBillingInfo().setWeeklyMinInvAmount("Y".equals(rs.getString(index++)));
        c.getBillingInfo().setInvoiceCopies(rs.getInt(index++));
        c.getBillingInfo().setMinInvAmountToBeReached(rs.getFloat(index++));
        c.getBillingInfo().setSplitInvoicesPerActivity("Y".equals(rs.getString(index++)));
        c.getBillingInfo().setSplitInvoices(rs.getInt(index++));
        c.getBillingInfo().setInvoiceLayoutCode(rs.getString(index++));
        c.getBillingInfo().setDirectInvDeliveries("Y".equals(rs.getString(index++)));
        c.getBillingInfo().setDirectInvCleanWeights("Y".equals(rs.getString(index++)));
        c.getBillingInfo().setDirectInvSoilWeights("Y".equals(rs.getString(index++)));
        c.getBillingInfo().setDirectInvSalesNotes("Y".equals(rs.getString(index++)));
        c.getBillingInfo().setDirectInvMinimumAmount(rs.getFloat(index++));
        c.getBillingInfo().setTaxable("Y".equals(rs.getString(index++)));
        c.getBillingInfo().setVatNumber(rs.getString(index++));
        c.getBillingInfo().setSendInvoiceTo(rs.getInt(index++));
        c.getBillingInfo().setExtraName1(rs.getString(index++));
        c.getBillingInfo().setExtraName2(rs.getString(index++));
        c.getBillingInfo().setUseCoverPage("Y".equals(rs.getString(index++)));
        c.getBillingInfo().setIlnNumber(rs.getString(index++));
        c.getBillingInfo().setEdiMethod(rs.getInt(index++));
        c.getBillingInfo().setPaymentType(rs.getInt(index++));
        c.getBillingInfo().setStateCode(rs.getString(index++));
        c.getBillingInfo().setCountyTaxAuthorityName(rs.getString(index++));
        c.getBillingInfo().setCityTaxAuthorityName(rs.getString(index++));
        c.getBillingInfo().setConsolidatedInvoice("Y".equals(rs.getString(index++)));
        c.getBillingInfo().setPrintInvoice(rs.getInt(index++));
        c.getBillingInfo().setCreditSqueeze(rs.getFloat(index++));
        c.getBillingInfo().setPayByCustomer(rs.getInt(index++));
        c.getBillingInfo().setBankAccount(rs.getString(index++));
        c.getBillingInfo().setIbanNr(rs.getString(index++));
        c.getBillingInfo().setCreditLimit(rs.getInt(index++));
        c.getBillingInfo().setDelinquentMarkAfter(rs.getInt(index++));
        c.getBillingInfo().setFinanceChargePutOn(rs.getInt(index++));
        c.getBillingInfo().setFinanceChargeDays(rs.getInt(index++));
        c.getBillingInfo().setStatementCopies(rs.getInt(index++));
        c.getBillingInfo().setAttachInvoiceCopies("Y".equals(rs.getString(index++)));
        c.getBillingInfo().setSendStatement(rs.getInt(index++));
        c.getBillingInfo().setConsolidatedInvoiceLayoutCode(rs.getString(index++));
        c.getBillingInfo().setPaymentTermsCode(rs.getString(index++));
        c.getBillingInfo().setPayByCustomerNumber(rs.getLong(index++));
        c.getBillingInfo().setBankInstitutionIDCode(rs.getString(index++));
        c.getBillingInfo().setLaundryBankIDCode(rs.getString(index++));
        c.getBillingInfo().setCollectionResponsibleEmployeeNumber(rs.getLong(index++));
        c.getBillingInfo().setStatementFrequencyNumber(rs.getInt(index++));
        c.getBillingInfo().setStatementLayoutCode(rs.getString(index++));
        return index;
    }

    /**
     * Reads 14 columns matching getDeliveryInfoFields, including the delivery-note and
     * consignment-note layout codes from FORMLAYOUT subqueries.
     */
    private int readDeliveryInfoFields(ResultSet rs, int index, CustomerInfoDTO c, boolean load) throws SQLException {
        if (!load) {
            return index;
        }
        c.setDeliveryInfo(new CustomerDeliveryInfo());
        c.getDeliveryInfo().setCompletenessCheckContainer("Y".equals(rs.getString(index++)));
        c.getDeliveryInfo().setBulkPacking("Y".equals(rs.getString(index++)));
        c.getDeliveryInfo().setAllocationMethod(rs.getInt(index++));
        c.getDeliveryInfo().setUseBundles("Y".equals(rs.getString(index++)));
        c.getDeliveryInfo().setCorrectionShortages("Y".equals(rs.getString(index++)));
        c.getDeliveryInfo().setCorrectOverDeliveries("Y".equals(rs.getString(index++)));
        c.getDeliveryInfo().setPasserByCustomer("Y".equals(rs.getString(index++)));
        c.getDeliveryInfo().setSignatureRequired("Y".equals(rs.getString(index++)));
        c.getDeliveryInfo().setSuppressPrintDelNote("Y".equals(rs.getString(index++)));
        c.getDeliveryInfo().setDeliveryNoteLayoutCode(rs.getString(index++));
        c.getDeliveryInfo().setDelNoteForBulkPutUpItems(rs.getInt(index++));
        c.getDeliveryInfo().setDeliveryNoteWithPrices("Y".equals(rs.getString(index++)));
        c.getDeliveryInfo().setConsignmentNoteLevel(rs.getInt(index++));
        c.getDeliveryInfo().setConsigmentNoteLayoutCode(rs.getString(index++));
        return index;
    }

    /**
     * Reads one column, C.OWNEDCONTAINER.
     */
    private int readContainerInfoFields(ResultSet rs, int index, CustomerInfoDTO c, boolean load) throws SQLException {
        if (!load) {
            return index;
        }
        c.setContainerInfo(new CustomerContainerInfo());
        c.getContainerInfo().setOwnedContainer(rs.getInt(index++));
        return index;
    }

    /**
     * Reads eight columns matching getOrderingFields. The communication method and ordering
     * stockroom codes come from subqueries.
     */
    private int readOrderingInfoFields(ResultSet rs, int index, CustomerInfoDTO c, boolean load) throws SQLException {
        if (!load) {
            return index;
        }
        c.setOrderingInfo(new CustomerOrderingInfo());
        c.getOrderingInfo().setSoilCount("Y".equals(rs.getString(index++)));
        c.getOrderingInfo().setReturnLinen(rs.getInt(index++));
        c.getOrderingInfo().setStandardQuantityDefinition(rs.getInt(index++));
        c.getOrderingInfo().setCommunicationMethodCode(rs.getString(index++));
        c.getOrderingInfo().setImportOccupancyHHT("Y".equals(rs.getString(index++)));
        c.getOrderingInfo().setCustomerRelated(rs.getInt(index++));
        c.getOrderingInfo().setInscanBasedForecast("Y".equals(rs.getString(index++)));
        c.getOrderingInfo().setOrderingStockroomCode(rs.getString(index++));
        return index;
    }

    /**
     * Reads seven columns matching getWEBPortalFields. The first comes from CUSTOMER itself and
     * the other six from the outer-joined CIO row.
     */
    private int readWEBPortalInfoFields(ResultSet rs, int index, CustomerInfoDTO c, boolean load) throws SQLException {
        if (!load) {
            return index;
        }
        c.setWebPortalInfo(new CustomerWEBPortalInfo());
        c.getWebPortalInfo().setInternetOrdering("Y".equals(rs.getString(index++)));
        c.getWebPortalInfo().setOrderSalesItems("Y".equals(rs.getString(index++)));
        c.getWebPortalInfo().setOrderGarments("Y".equals(rs.getString(index++)));
        c.getWebPortalInfo().setOrderLinen("Y".equals(rs.getString(index++)));
        c.getWebPortalInfo().setGarmentsUseFunctions("Y".equals(rs.getString(index++)));
        c.getWebPortalInfo().setMaintainStockLevels("Y".equals(rs.getString(index++)));
        c.getWebPortalInfo().setMaintainStdDelLevels("Y".equals(rs.getString(index++)));
        return index;
    }

    /**
     * Reads six columns matching getMasterACCFields. The master account number comes from a
     * subquery on CUSTOMER by MASTERACCOUNT_ID.
     */
    private int readMasterACCInfoFields(ResultSet rs, int index, CustomerInfoDTO c, boolean load) throws SQLException {
        if (!load) {
            return index;
        }
        c.setMasterAccInfo(new MasterAccountInfo());
        c.getMasterAccInfo().setMasterAccount(rs.getInt(index++));
        c.getMasterAccInfo().setMasterAccountID(rs.getLong(index++));
        c.getMasterAccInfo().setMasterAccountNumber(rs.getLong(index++));
        c.getMasterAccInfo().setAssociationType(rs.getInt(index++));
        c.getMasterAccInfo().setInheritMAPriceList("Y".equals(rs.getString(index++)));
        c.getMasterAccInfo().setRestrictOnMAProduct("Y".equals(rs.getString(index++)));
        return index;
    }

    /**
     * Reads 29 columns matching getGeneralFields, including the process and invoice business unit
     * codes and descriptions from the PROCESSBU and INVOICEBU joins.
     */
    private int readGeneralInfoFields(ResultSet rs, int index, CustomerInfoDTO c, boolean load) throws SQLException {
        if (!load) {
            return index;
        }
        c.setGeneralInfo(new CustomerGeneralInfo());
        c.getGeneralInfo().setDebtorID(rs.getLong(index++));
        // The date is stored as LocalDate.toString text, in yyyy-MM-dd form.
        c.getGeneralInfo().setDateActive(rs.getDate(index++).toLocalDate().toString());
        c.getGeneralInfo().setDebtorNumber(rs.getLong(index++));
        c.getGeneralInfo().setDefaultBusinessUnitCode(rs.getString(index++));
        c.getGeneralInfo().setDefaultBusinessUnitDesc(rs.getString(index++));
        c.getGeneralInfo().setInvoiceBusinessUnitCode(rs.getString(index++));
        c.getGeneralInfo().setInvoiceBusinessUnitDesc(rs.getString(index++));
        c.getGeneralInfo().setCustomerType(rs.getInt(index++));
        c.getGeneralInfo().setEmailAddress(rs.getString(index++));
        c.getGeneralInfo().setPhoneNumber(rs.getString(index++));
        c.getGeneralInfo().setFaxNumber(rs.getString(index++));
        c.getGeneralInfo().setCountryCode(rs.getString(index++));
        c.getGeneralInfo().setLanguageCode(rs.getString(index++));
        c.getGeneralInfo().setServiceEmployeeNumber(rs.getLong(index++));
        c.getGeneralInfo().setMarketSegmentCode(rs.getString(index++));
        c.getGeneralInfo().setSicCode(rs.getString(index++));
        c.getGeneralInfo().setNationalAccountCode(rs.getString(index++));
        c.getGeneralInfo().setSalesAreaCode(rs.getString(index++));
        c.getGeneralInfo().setChainCode(rs.getString(index++));
        c.getGeneralInfo().setCurrencyCode(rs.getString(index++));
        c.getGeneralInfo().setRemark(rs.getString(index++));
        c.getGeneralInfo().setCocNumber(rs.getString(index++));
        c.getGeneralInfo().setPnNumber(rs.getString(index++));
        c.getGeneralInfo().setCustomerRanking(rs.getString(index++));
        // The common customer number is set only when the column is not SQL NULL, because getLong
        // turns NULL into 0. wasNull must be called right after this getLong so that it refers to
        // this column.
        long commoncustnr = rs.getLong(index++);
        if (!rs.wasNull()) {
            c.getGeneralInfo().setCommonCustomerNumber(commoncustnr);
        }
        c.getGeneralInfo().setAquisitionCode(rs.getString(index++));
        c.getGeneralInfo().setInactiveDate(rs.getDate(index++).toLocalDate().toString());
        c.getGeneralInfo().setActive("Y".equals(rs.getString(index++)));
        c.getGeneralInfo().setSalesEmployee1Name(rs.getString(index++));
        return index;
    }

    /**
     * Reads the five main fields that every customer row carries, columns 3 to 7. Unlike the other
     * readers it has no load flag.
     */
    private int readMainInfoFields(ResultSet rs, int index, CustomerInfoDTO c) throws SQLException {
        c.getMainInfo().setCustomerNumber(rs.getLong(index++));
        c.getMainInfo().setName(rs.getString(index++));
        c.getMainInfo().setLegacyCustomerNumber(rs.getString(index++));
        c.getMainInfo().setLegalName(rs.getString(index++));
        c.getMainInfo().setSearchName(rs.getString(index++));
        return index;
    }

    /**
     * Reads the single listagg column from getDeliveryDaysFieldsInfo. When the customer has no
     * delivery scheme rows the subquery yields NULL, and the delivery days list is left unset
     * rather than set to an empty list.
     */
    private void readDeliveryDaysInfoFields(ResultSet rs, int index, CustomerInfoDTO c, boolean load) throws SQLException {
        if (!load) {
            return;
        }

        String deliveryDaysStr = rs.getString(index);
        if (!rs.wasNull()) {
            // Entries are separated by commas, and the fields inside an entry by semicolons.
            // Example: "1;A;0;2,3;B;1;1" gives two entries, (1, A, 0, 2) and (3, B, 1, 1). The -1
            // limit keeps empty trailing pieces instead of dropping them.
            List<CustomerDeliveryDaysInfo> deliveryDays = Stream.of(deliveryDaysStr.split(",", -1))
                .map(dd -> buildCustomerDeliveryDaysInfo(dd))
                .collect(Collectors.toList());

            c.setDeliveryDaysInfo(deliveryDays);
        }
    }

    /**
     * Reads 27 columns: nine each for the mail, visit and invoice addresses, in that order,
     * matching the MA, VA and IA aliases in getCustomerAddressesFields. All three objects are
     * created even when the customer has no such address; their fields are then null or 0.
     */
    private int readCustomerAddressesFields(ResultSet rs, int index, CustomerInfoDTO c, boolean load) throws SQLException {
        if (!load) {
            return index;
        }

        CustomerAddressesInfo customerAddresses = new CustomerAddressesInfo();

        customerAddresses.setMailAddress(new AddressInfo());
        index = fillAddress(rs, index, customerAddresses.getMailAddress());

        customerAddresses.setVisitAddress(new AddressInfo());
        index = fillAddress(rs, index, customerAddresses.getVisitAddress());

        customerAddresses.setInvoiceAddress(new AddressInfo());
        index = fillAddress(rs, index, customerAddresses.getInvoiceAddress());
        c.setCustomerAddresses(customerAddresses);
        return index;
    }

    /**
     * Reads nine columns per address in a fixed order: street, house number, street2, zipcode,
     * city, state, county, latitude, longitude. The house number reads as 0 when NULL, and
     * latitude and longitude are kept as text.
     */
    private int fillAddress(ResultSet rs, int index, AddressInfo address) throws SQLException {
        address.setStreet(rs.getString(index++));
        address.setHouseNr(rs.getLong(index++));
        address.setStreet2(rs.getString(index++));
        address.setZipcode(rs.getString(index++));
        address.setCity(rs.getString(index++));
        address.setState(rs.getString(index++));
        address.setCounty(rs.getString(index++));
        address.setLatitude(rs.getString(index++));
        address.setLongitude(rs.getString(index++));
        return index;
    }

    /**
     * Splits one delivery-day entry into four fields: positions 0, 2 and 3 are parsed as integers
     * and position 1 is kept as text. Example: "2;AB;1;4" becomes (2, "AB", 1, 4). An entry with
     * fewer than four parts, or a non-numeric part in a number position, throws. getCustomers
     * passes that exception to its handler.
     */
    private CustomerDeliveryDaysInfo buildCustomerDeliveryDaysInfo(String dd) {
        String[] values = dd.split(";");
        return new CustomerDeliveryDaysInfo(Integer.valueOf(values[0]), values[1], Integer.valueOf(values[2]), Integer.valueOf(values[3]));
    }

    /**
     * Select fragment for readSpecialInfoFields. Each get*Fields method returns either an empty
     * string or text that starts with a comma, so the fragments can be appended in any combination
     * after the main fields.
     */
    private String getSpecialInfoFields(boolean load) {
        return load
            ? ", C.PRICECONCERNCODE, C.INVOICECOUPLINGCODE\n"
            : "";
    }

    /**
     * Four columns for readEdiInfoFields. The subqueries use the EDI alias, which getCustomers
     * joins only when this same flag is on.
     */
    private String getEdiInfoFields(boolean load) {
        return load
            ? ",(select CPE.CONTACTPERSONNUMBER from CONTACTPERSON CPE where CPE.CONTACTPERSON_ID = EDI.EDICONTACTPERSON_ID) CPNUMBER,\n"
            + "(select CPE.NAME from CONTACTPERSON CPE where CPE.CONTACTPERSON_ID = EDI.EDICONTACTPERSON_ID) CPNAME,\n"
            + "EDI.REQUISITIONNUMBER, EDI.ACCOUNTINGSTRING\n"
            : "";
    }

    /**
     * 27 columns for readCustomerAddressesFields. They use MA, VA and IA, which getCustomers joins
     * under the same flag.
     */
    private String getCustomerAddressesFields(boolean load) {
        return load
            ? ", MA.STREET, MA.HOUSENUMBER, MA.STREET2, MA.ZIPCODE, MA.CITY, MA.STATE, MA.COUNTY, MA.LATITUDE, MA.LONGITUDE,\n"
            + "       VA.STREET, VA.HOUSENUMBER, VA.STREET2, VA.ZIPCODE, VA.CITY, VA.STATE, VA.COUNTY, VA.LATITUDE, VA.LONGITUDE,\n"
            + "       IA.STREET, IA.HOUSENUMBER, IA.STREET2, IA.ZIPCODE, IA.CITY, IA.STATE, IA.COUNTY, IA.LATITUDE, IA.LONGITUDE \n"
            : "";
    }

    /**
     * Four columns for readLockerManagementInfoFields from the CLOCKERM alias, which getCustomers
     * joins under the same flag.
     */
    private String getLockerManagementInfoFields(boolean load) {
        return load ? ", CLOCKERM.USELOCKEROBLIGATED, CLOCKERM.CHARGERENT, CLOCKERM.CHARGESERVICE, CLOCKERM.FIXEDNUMBERBANK\n" : "";
    }

    /**
     * 34 columns for readGarmentInfoFields. The code and grade lookups are scalar subqueries, so a
     * missing reference yields NULL and the customer row is still returned.
     */
    private String getGarmentInfoFields(boolean load) {
        return load
            ? ", (select SRT.CODE from SERVICETEAM SRT where SRT.SERVICETEAM_ID = C.SERVICETEAM_ID) SERVICETEAMCODE,\n"
            + "C.RETURNGARMENTS, C.OUTSCANSORT, C.SCANSONDELIVERYNOTE, C.SUPPRESSPRINTDELNOTEBATCH, C.LOCKERMANAGEMENT,\n"
            + "C.USESGARMENTDISPENSER, C.CODEGARMENTSUNIQUELY, C.COGALLOWEDONLYPLPC, C.SWINGSUITDELIVERY, C.ALLOWAUTOMATICSALES,\n"
            + "C.SEASONAUTOFLAGALLOWED, C.DEPOSITSTOCKALLOWED, C.CUSTOMERMARKINGGARMENT,\n"
            + "(select LL.CODE from LABELLAYOUT LL where LL.LABELLAYOUT_ID = C.CODELABELLAYOUT_ID) CODELABELLAYOUTCODE,\n"
            + "(select LL.CODE from LABELLAYOUT LL where LL.LABELLAYOUT_ID = C.NAMELABELLAYOUT_ID) NAMELABELLAYOUTCODE,\n"
            + "C.DAYSSPECIALGRADE,\n"
            + "(select QQ.CODE from QUALITYGRADE QQ where QQ.QUALITYGRADE_ID = C.FIRSTDAYSGRADE_ID) FIRSTDAYGRADECODE,\n"
            + "(select QQ.CODE from QUALITYGRADE QQ where QQ.QUALITYGRADE_ID = C.FIRSTISSUEGRADE_ID) FIRSTISSUEGRADECODE,\n"
            + "(select QQ.CODE from QUALITYGRADE QQ where QQ.QUALITYGRADE_ID = C.QUALITYGRADE_ID) QUALITYGRADECODE,\n"
            + "C.GARMENTRENTSPECIFICATION, C.GARMENTINSURANCE, C.INSURANCEPRICETYPE,\n"
            + "C.CHARGERESTOCKINGFEE,\n"
            + "C.CHARGESTOCKCHARGE,\n"
            + "C.CHARGEREPAIRS, C.CHARGEREPAIRCOG, C.CHARGERESIDUALVALUE, C.CHARGELOSSCHARGE, C.CHARGEWASHFIRSTISSUE, C.CHARGEPRECHARGES,\n"
            + "C.FLATRATEDTYPECHARGE, C.DAYSNOPREPCHARGE, C.EMBLEMSPECIFICATION\n"
            : "";
    }

    /**
     * 48 columns for readBillingInfoFields, mixing CUSTOMER columns with columns of the CBI alias,
     * which getCustomers always joins.
     */
    private String getBillingInfoFields(boolean load) {
        return load
            ? ", (select IF.INVOICEFREQUENCYNUMBER from INVOICEFREQUENCY IF where IF.INVOICEFREQUENCY_ID = C.INVOICEFREQUENCY_ID) INVOICEFREQUENCYNUMBER,\n"
            + "C.RENTPERIOD, C.TAXEXEMPTCODE,\n"
            + "C.MINIMUMINVOICEAMOUNT, C.WEEKLYMININVAMOUNT, C.INVOICECOPIES, C.MININVAMOUNTTOBEREACHED, C.SPLITINVOICESPERACTIVITY, C.SPLITINVOICES,\n"
            + "(select F.CODE from FORMLAYOUT F where F.FORMLAYOUT_ID = C.INVOICELAYOUT_ID) INVOICELAYOUTCODE,\n"
            + "C.DIRECTINVDELIVERIES, C.DIRECTINVCLEANWEIGHTS, C.DIRECTINVSOILWEIGHTS, C.DIRECTINVSALESNOTES, C.DIRECTINVMINIMUMAMOUNT,\n"
            + "C.TAXABLE, C.VATNUMBER, C.SENDINVOICETO, C.EXTRANAME1, C.EXTRANAME2, C.USECOVERPAGE, C.ILNNUMBER, C.EDIMETHOD, C.PAYMENTTYPE,\n"
            + "(select STA.CODE from STATES STA where STA.STATES_ID = C.STATES_ID) STATECODE,\n"
            + "(select CC.NAME from CITYCOUNTY CC where CC.CITYCOUNTY_ID = C.COUNTYTAXAUTHORITY_ID) COUNTYTAXAUTHORITYNAME,\n"
            + "(select CC.NAME from CITYCOUNTY CC where CC.CITYCOUNTY_ID = C.CITYTAXAUTHORITY_ID) CITYTAXAUTHORITYNAME,\n"
            + "CBI.CONSOLIDATEDINVOICE, CBI.PRINTINVOICE, CBI.CREDITSQUEEZEPERC, CBI.PAYBYCUSTOMER, CBI.BANKACCOUNT, CBI.IBANNO, CBI.CREDITLIMIT,\n"
            + "CBI.DELINQUENTMARKAFTER, CBI.FINANCECHARGEPUTON, CBI.FINANCECHARGEDAYS, CBI.STATEMENTCOPIES, CBI.ATTACHINVOICECOPIES, CBI.SENDSTATEMENT,\n"
            + "(select F.CODE from FORMLAYOUT F where F.FORMLAYOUT_ID = CBI.CONSOLIDATEDINVOICELAYOUT_ID) CONSOLIDATEDINVOICELAYOUTCODE,\n"
            + "(select P.CODE from PAYMENTTERMS P where P.PAYMENTTERMS_ID = CBI.PAYMENTTERMS_ID) PAYMENTTERMSCODE,\n"
            + "(select CL.CUSTOMERNUMBER from CUSTOMER_LINK CL where CL.CUSTOMER_LINK_ID = CBI.PAYBYCUSTOMER_LINK_ID) PAYBYCUSTNR,\n"
            + "(select B.IDCODE from BANKINSTITUTION B where B.BANKINSTITUTION_ID = CBI.BANKINSTITUTION_ID) BANKINSTITUTIONCODE,\n"
            + "(select B.IDCODE from BANKINSTITUTION B where B.BANKINSTITUTION_ID = CBI.LAUNDRYBANKINSTITUTION_ID) LAUNDRYBANKCODE,\n"
            + "(select EMP.EMPLOYEENUMBER from EMPLOYEE EMP where EMP.EMPLOYEE_ID = CBI.COLLECTIONRESPONSIBLE_ID) COLLECTIONRESPONSIBLEEMPLOYEENUMBER,\n"
            + "(select IFRQ.INVOICEFREQUENCYNUMBER from INVOICEFREQUENCY IFRQ where IFRQ.INVOICEFREQUENCY_ID = CBI.STATEMENTFREQUENCY_ID) STATEMENTFREQUENCYNUMBER,\n"
            + "(select F.CODE from FORMLAYOUT F where F.FORMLAYOUT_ID = CBI.STATEMENTLAYOUT_ID) STATEMENTLAYOUTCODE\n"
            : "";
    }

    /**
     * 14 columns for readDeliveryInfoFields. The two layout codes are scalar subqueries on
     * FORMLAYOUT.
     */
    private String getDeliveryInfoFields(boolean load) {
        return load
            ? ", C.COMPLETNESSCHECKCONTAINER, C.BULKPACKING, C.ALLOCATIONMETHOD, C.USESBUNDLES, C.CORRECTSHORTAGES,\n"
            + "C.CORRECTOVERDELIVERIES, C.PASSERBYCUSTOMER, C.SIGNATUREREQUIRED, C.SUPPRESSPRINTDELNOTE,\n"
            + "(select F.CODE from FORMLAYOUT F where F.FORMLAYOUT_ID = C.DELIVERYNOTELAYOUT_ID) DELIVERYNOTELAYOUTCODE,\n"
            + "C.DELNOTEFORBULKPUTUPITEMS, C.DELIVERYNOTEWITHPRICES, C.CONSIGNMENTNOTELEVEL,\n"
            + "(select F.CODE from FORMLAYOUT F where F.FORMLAYOUT_ID = C.CONSIGNMENTNOTELAYOUT_ID) CONSIGMENTNOTELAYOUTCODE\n"
            : "";
    }

    /**
     * One column for readContainerInfoFields.
     */
    private String getContainerInfoFields(boolean load) {
        return load
            ? ", C.OWNEDCONTAINER\n"
            : "";
    }

    /**
     * Eight columns for readOrderingInfoFields.
     */
    private String getOrderingFields(boolean load) {
        return load
            ? ", C.SOILCOUNT, C.RETURNLINEN, C.STANDARDQTYDEFINITION,\n"
            + "(select CM.CODE from COMMUNICATIONMETHOD CM where CM.COMMUNICATIONMETHOD_ID = "
            + "C.COMMUNICATIONMETHOD_ID) COMMUNICATIONMETHODCODE,\n"
            + "C.IMPORTOCCUPANCYHHT, C.CUSTOMERRELATED, C.INSCANBASEDFORECAST,\n"
            + "(select ST.CODE from STOCKROOM ST where ST.STOCKROOM_ID = C.ORDERINGSTOCKROOM_ID) ORDERINGSTOCKROOMCODE\n"
            : "";
    }

    /**
     * Seven columns for readWEBPortalInfoFields. All except C.INTERNETORDERING come from the CIO
     * alias, which is joined under the same flag.
     */
    private String getWEBPortalFields(boolean load) {
        return load
            ? ", C.INTERNETORDERING, CIO.ORDERSALESITEMS, CIO.ORDERGARMENTS, CIO.ORDERLINEN, CIO.GARMENTSUSEFUNCTIONS, "
            + "CIO.MAINTAINSTOCKLEVELS, CIO.MAINTAINSTDDEL\n"
            : "";
    }

    /**
     * Six columns for readMasterACCInfoFields.
     */
    private String getMasterACCFields(boolean load) {
        return load
            ? ", C.MASTERACCOUNT, C.MASTERACCOUNT_ID,\n"
            + "(select MASTERACC.CUSTOMERNUMBER from CUSTOMER MASTERACC where MASTERACC.CUSTOMER_ID = C.MASTERACCOUNT_ID) MASTERACCNR,\n"
            + "C.ASSOCIATIONTYPE, C.INHERITMAPRICELIST, C.RESTRICTONMAPRODUCTS\n"
            : "";
    }

    /**
     * 29 columns for readGeneralInfoFields. The business unit columns come from the PROCESSBU and
     * INVOICEBU joins, and the rest from CUSTOMER and scalar lookup subqueries.
     */
    private String getGeneralFields(boolean load) {
        return load
            ? ", C.DEBTOR_ID,"
            + "C.DATEACTIVE,\n"
            + "(select CUST.CUSTOMERNUMBER from CUSTOMER CUST where CUST.CUSTOMER_ID = C.DEBTOR_ID) DEBTORNR,\n"
            + "PROCESSBU.CODE PROCESSBUCODE, PROCESSBU.DESCRIPTION PROCESSBUDESC, "
            + "INVOICEBU.CODE INVOICEBUCODE, INVOICEBU.DESCRIPTION INVOICEBUDESC,\n"
            + "C.CUSTOMERTYPE, C.EMAIL, C.PHONENO, C.FAXNO,\n"
            + "(select CT.CODE from COUNTRY CT where CT.COUNTRY_ID = C.COUNTRY_ID) COUNTRYCODE,\n"
            + "(select LANG.CODE from LANGUAGES LANG where LANG.LANGUAGE_ID = C.LANGUAGE_ID) LANGUAGECODE,\n"
            + "(select EMP.EMPLOYEENUMBER from EMPLOYEE EMP where EMP.EMPLOYEE_ID = C.SERVICEEMPLOYEE_ID) SERVICEEMPLOYEE,\n"
            + "(select M.CODE from MARKETSEGMENT M where M.MARKETSEGMENT_ID = C.MARKETSEGMENT_ID) MARKETSEGMCODE,\n"
            + "C.SICCODE,\n"
            + "(select NA.CODE from NATIONALACCOUNT NA where NA.NATIONALACCOUNT_ID = C.NATIONALACCOUNT_ID) NATIOANLACCOUNTCODE,\n"
            + "(select S.CODE from SALESAREA S where S.SALESAREA_ID = C.SALESAREA_ID) SALESAREACODE,\n"
            + "(select CH.CODE from CHAIN CH where CH.CHAIN_ID = C.CHAIN_ID) CHAINCODE,\n"
            + "(select CR.CODE from CURRENCY CR where CR.CURRENCY_ID = C.CURRENCY_ID) CURRENCYCODE,\n"
            + "C.REMARK, C.COCNUMBER, C.PNNUMBER,\n"
            + "(select CUSTR.RANKING from CUSTOMERRANKING CUSTR where CUSTR.CUSTOMERRANKING_ID = C.CUSTOMERRANKING_ID) CUSTRANKING,\n"
            + "(select COMMONCUST.CUSTOMERNUMBER from CUSTOMER COMMONCUST where COMMONCUST.CUSTOMER_ID = C.COMMONCUSTOMER_ID) "
            + "COMMONCUSTOMERNUMBER,\n"
            + "(select AQ.CODE from ACQUISITIONCODE AQ where AQ.ACQUISITIONCODE_ID = C.ACQUISIONCODE_ID) AQUISITIONCODE,\n"
            + "C.DATEINACTIVE, C.ACTIVE,\n"
            + "(select EMP.NAME from EMPLOYEE EMP where EMP.EMPLOYEE_ID = C.SALESEMPLOYEE1_ID) SALESEMPLOYEE\n"
            : "";
    }

    /**
     * One column: a listagg of DAY_ID;CODE;TYPEOFMERCHADISE;FREQUENCY entries joined by commas,
     * built from the customer's delivery schemes and their matching delivery days. Because of the
     * group by CUSTOMER_ID, the subquery returns no row, and so NULL, when the customer has none.
     */
    private String getDeliveryDaysFieldsInfo(boolean load) {
        return load
            ? ", (select listagg(CDS.DAY_ID || ';' || DS.CODE || ';' || CDD.TYPEOFMERCHADISE || ';' || DS.FREQUENCY, ',') within group(order by CDS.CUSTOMER_ID)\n"
            + " from CUSTOMERDELIVERYSCHEME CDS join DELIVERYSCHEME DS on CDS.DELIVERYSCHEME_ID = DS.DELIVERYSCHEME_ID\n"
            + "     join CUSTOMERDELIVERYDAY CDD on CDS.DAY_ID = CDD.DAY_ID and CDS.CUSTOMER_ID = CDD.CUSTOMER_ID\n"
            + " where CDS.CUSTOMER_ID = C.CUSTOMER_ID\n"
            + " group by CDS.CUSTOMER_ID)\n"
            : "";
    }

    @Override
    public ArrayList<Customer> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        return new ArrayList<>();
    }

    @Override
    public long create(PreparedStatement stmt, Customer obj, long sysUserID) throws Exception {
        return 0;
    }

    @Override
    public void loadInfo(PreparedStatement stmt, Customer obj) throws Exception {

    }

    @Override
    public void store(PreparedStatement stmt, Customer obj, long sysUserID) throws Exception {

    }

    /**
     * Loads a Customer that carries only its ID, number, active and inactive dates, three flags
     * and the default business unit ID. Returns null when no customer has this number.
     */
    public Customer getCustomerMinInforForREST(long customerNumber) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Customer customer = null;
        try {
            String sqlStatement = "select C.CUSTOMER_ID,\n"
                + "       C.DATEINACTIVE,\n"
                + "\t\t\t\tC.DATEACTIVE,\n"
                + "       C.LOCKERMANAGEMENT,\n"
                + "       C.USESGARMENTDISPENSER,\n"
                + "       C.USEWEARERGARMENTSBUDGET,\n"
                + "       C.DEFAULTBUSINESSUNIT_ID\n"
                + "  from CUSTOMER C\n"
                + " where C.CUSTOMERNUMBER = ?";

            stmt = con.prepareStatement(sqlStatement);

            // The same index variable is used first as the position of the single parameter and
            // then, still 1, as the first column to read.
            int index = 1;
            stmt.setLong(index, customerNumber);
            rs = stmt.executeQuery();

            if (rs.next()) {
                // Columns are read in select order: ID, DATEINACTIVE, DATEACTIVE, then the three
                // Y/N flags and DEFAULTBUSINESSUNIT_ID. The number is not read back; it is taken
                // from the argument.
                customer = new Customer(rs.getLong(index++));
                customer.setDateInactive(rs.getDate(index++));
                customer.setDateActive(rs.getDate(index++));
                customer.setNumber(customerNumber);
                customer.setLockerManagement("Y".equals(rs.getString(index++)));
                customer.setUsesGarmentDispenser("Y".equals(rs.getString(index++)));
                customer.setWearerGarmentsBudget("Y".equals(rs.getString(index++)));
                // The default business unit is an object built from its ID alone.
                customer.setDefaultBU(new BusinessUnit(rs.getLong(index)));
            }

        } catch (SQLException e) {
            // Only SQLException goes to the handler here. Other runtime exceptions propagate to
            // the caller.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return customer;
    }

    /**
     * Returns up to 50 customers grouped by PRIO, the origin type of the query branch that
     * produced them. The branches are recent customers, customers with a stop on the given route,
     * and the remaining filtered customers. Each customer lands in at most one group.
     */
    public Map<Integer, List<Customer>> getDefaultCollectionForSmartSearch(SmartSearchInputParamsDTO params)
        throws ServerArchipelException {
        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Map<Integer, List<Customer>> result = new HashMap<>();

        String sqlStatement = getSqlQueryForGetDefaultCollectionForSmartSearch();

        try {
            stmt = conn.prepareStatement(sqlStatement);
            int index = 1;
            // Sixteen values are bound in placeholder order: the three optional filters of the
            // base customer branch with the default business unit ID, the process and invoice
            // business unit switches with their IDs, the five recent customer IDs, the recent and
            // route switches, and the route ID. "N" on a base-branch filter removes that
            // condition, while "N" on the process or invoice switch removes that whole branch.
            stmt.setString(index++, params.isFilterOnDefaultBusinessUnit() ? "Y" : "N");
            stmt.setLong(index++, params.getDefaultBusinessUnitID());
            stmt.setString(index++, params.isFilterOnActiveFlag() ? "Y" : "N");
            stmt.setString(index++, params.isFilterOnCustomerRelated() ? "Y" : "N");
            stmt.setString(index++, params.isFilterOnProcessBusinessUnit() ? "Y" : "N");
            stmt.setLong(index++, params.getProcessBusinessUnitID());
            stmt.setString(index++, params.isFilterOnInvoiceBusinessUnit() ? "Y" : "N");
            stmt.setLong(index++, params.getInvoiceBusinessUnitID());
            // Five fixed slots. Their ORDERCOL values 1 to 5 keep the recent customers in slot
            // order. A slot whose ID matches no filtered customer adds nothing.
            stmt.setLong(index++, params.getRecentCustomerID1());
            stmt.setLong(index++, params.getRecentCustomerID2());
            stmt.setLong(index++, params.getRecentCustomerID3());
            stmt.setLong(index++, params.getRecentCustomerID4());
            stmt.setLong(index++, params.getRecentCustomerID5());
            stmt.setString(index++, params.isIncludeRecentCustomers() ? "Y" : "N");
            stmt.setString(index++, params.isIncludeRecentRoute() ? "Y" : "N");
            stmt.setLong(index, params.getRecentRouteID());
            rs = stmt.executeQuery();
            while (rs.next()) {
                // The group key is PRIO in column 1. Reading then starts at column 3, and the
                // following reads are positional against the final select list of
                // getSqlQueryForGetDefaultCollectionForSmartSearch.
                index = 3;
                // ORDERCOL in column 2 and ICON in column 8 are not read; ORDERCOL only drives the
                // SQL ordering.
                int type = rs.getInt(1);

                Customer customer = new Customer(rs.getLong(index++));
                customer.setNumber(rs.getLong(index++));
                customer.setSearchName(rs.getString(index++));
                customer.setName(rs.getString(index++));

                Address visitAddress = new Address();
                visitAddress.setCity(rs.getString(index++));
                customer.setVisitAddress(visitAddress);

                // Groups by PRIO and creates each list on first use. Rows arrive ordered by PRIO
                // and ORDERCOL, so each list keeps that order.
                result.compute(type, (key, value) -> {
                    if (value == null) {
                        value = new ArrayList<>();
                    }
                    value.add(customer);
                    return value;
                });
            }

        } catch (Exception e) {
            // Failures go to handleWithLogOnly. If it returns, the caller gets the groups built
            // before the failure, possibly an empty map.
            ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * Returns fixed SQL text for getDefaultCollectionForSmartSearch. Only the origin type numbers
     * are spliced into the text; every other input is a placeholder.
     */
    private String getSqlQueryForGetDefaultCollectionForSmartSearch() {
        // FILTEREDCUSTOMERS unions three sources: customers passing the optional default business
        // unit, active and CUSTOMERRELATED filters; customers with activities in the process
        // business unit; and customers with activities in the invoice business unit. The last two
        // count only when switched to "Y", and union removes duplicate IDs. Example: with every
        // switch "N", the first branch returns all customers and the other two return none.
        // RECENTCUSTOMERS joins that set to the five bound IDs, and ROUTECUSTOMERS joins it to
        // stops of one route that are active today.
        String sqlStatement = "with FILTEREDCUSTOMERS as\n"
            + " (select CU.CUSTOMER_ID\n"
            + "    from CUSTOMER CU\n"
            + "   where (? = 'N' or\n"
            + "         CU.DEFAULTBUSINESSUNIT_ID = ?)\n"
            + "     and (? = 'N' or CU.ACTIVE = 'Y')\n"
            + "     and (? = 'N' or CU.CUSTOMERRELATED > 0) "
            + " union\n"
            + "  select distinct CAP.CUSTOMER_ID\n"
            + "    from CUSTOMERACTIVITIES CAP\n"
            + "   where (? = 'Y' and\n"
            + "         CAP.PROCESSBUSINESSUNIT_ID = ?)\n"
            + "  union\n"
            + "  select distinct CAI.CUSTOMER_ID\n"
            + "    from CUSTOMERACTIVITIES CAI\n"
            + "   where (? = 'Y' and\n"
            + "         CAI.INVOICEBUSINESSUNIT_ID = ?)),\n"
            + "RECENTCUSTOMERS as\n"
            + " (select " + CustomerResource.SmartSearchOrigin.RECENT_CUSTOMERS.getType() + "                         PRIO,\n"
            + "         RECENTLYUSEDLIST.ORDERCOL,\n"
            + "         C.CUSTOMERNUMBER,\n"
            + "         C.SEARCHNAME,\n"
            + "         C.NAME,\n"
            + "         A.CITY,\n"
            + "         FC.CUSTOMER_ID,\n"
            + "         " + CustomerResource.SmartSearchOrigin.RECENT_CUSTOMERS.getType() + "                         ICON\n"
            + "    from FILTEREDCUSTOMERS FC\n"
            + "    join (select 1 ORDERCOL, ? as CUSTOMER_ID\n"
            + "           from DUAL\n"
            + "         union all\n"
            + "         select 2 ORDERCOL, ? as CUSTOMER_ID\n"
            + "           from DUAL\n"
            + "         union all\n"
            + "         select 3 ORDERCOL, ? as CUSTOMER_ID\n"
            + "           from DUAL\n"
            + "         union all\n"
            + "         select 4 ORDERCOL, ? as CUSTOMER_ID\n"
            + "           from DUAL\n"
            + "         union all\n"
            + "         select 5 ORDERCOL, ? as CUSTOMER_ID\n"
            + "           from DUAL) RECENTLYUSEDLIST\n"
            + "      on ? = 'Y'\n"
            + "     and RECENTLYUSEDLIST.CUSTOMER_ID = FC.CUSTOMER_ID\n"
            + "    join CUSTOMER C\n"
            + "      on C.CUSTOMER_ID = FC.CUSTOMER_ID\n"
            + "    join ADDRESS A\n"
            + "      on A.ADDRESS_ID = C.VISITADDRESS_ID),\n"
            + "ROUTECUSTOMERS as\n"
            + " (select " + CustomerResource.SmartSearchOrigin.ROUTE_CUSTOMERS.getType() + "                PRIO,\n"
            + "         STOPNUMBER       ORDERCOL,\n"
            + "         C.CUSTOMERNUMBER,\n"
            + "         C.SEARCHNAME,\n"
            + "         C.NAME,\n"
            + "         A.CITY,\n"
            + "         FC.CUSTOMER_ID,\n"
            + "         " + CustomerResource.SmartSearchOrigin.ROUTE_CUSTOMERS.getType() + "                ICON\n"
            + "    from FILTEREDCUSTOMERS FC\n"
            + "    join ROUTESTOP\n"
            + "      on ? = 'Y'\n"
            + "     and ROUTESTOP.CUSTOMER_ID = FC.CUSTOMER_ID\n"
            + "     and ROUTESTOP.DATEACTIVE <= TRUNC(sysdate)\n"
            + "     and ROUTESTOP.DATEINACTIVE >= TRUNC(sysdate)\n"
            + "     and ROUTE_ID = ?\n"
            + "    join CUSTOMER C\n"
            + "      on C.CUSTOMER_ID = FC.CUSTOMER_ID\n"
            + "    join ADDRESS A\n"
            + "      on A.ADDRESS_ID = C.VISITADDRESS_ID)\n"
            + "select REC.PRIO,\n"
            + "       REC.ORDERCOL,\n"
            + "       REC.CUSTOMER_ID,\n"
            + "       REC.CUSTOMERNUMBER,\n"
            + "       REC.SEARCHNAME,\n"
            + "       REC.NAME,\n"
            + "       REC.CITY,\n"
            + "       REC.ICON\n"
            + "  from RECENTCUSTOMERS REC\n"
            + "union all\n"
            + "select ROC.PRIO,\n"
            + "       ROC.ORDERCOL,\n"
            + "       ROC.CUSTOMER_ID,\n"
            + "       ROC.CUSTOMERNUMBER,\n"
            + "       ROC.SEARCHNAME,\n"
            + "       ROC.NAME,\n"
            + "       ROC.CITY,\n"
            + "       ROC.ICON\n"
            + "  from ROUTECUSTOMERS ROC\n"
            + " where ROC.CUSTOMER_ID not in (select CUSTOMER_ID from RECENTCUSTOMERS)\n"
            + "union all\n"
            + "select " + CustomerResource.SmartSearchOrigin.FILTERED_CUSTOMERS.getType() + "                PRIO,\n"
            + "       C.CUSTOMERNUMBER ORDERCOL,\n"
            + "       FC.CUSTOMER_ID,\n"
            + "       C.CUSTOMERNUMBER,\n"
            + "       C.SEARCHNAME,\n"
            + "       C.NAME,\n"
            + "       A.CITY,\n"
            + "       null             ICON\n"
            + "  from FILTEREDCUSTOMERS FC\n"
            + "  join CUSTOMER C\n"
            + "    on C.CUSTOMER_ID = FC.CUSTOMER_ID\n"
            + "  join ADDRESS A\n"
            + "    on A.ADDRESS_ID = C.VISITADDRESS_ID\n"
            + " where FC.CUSTOMER_ID not in (select CUSTOMER_ID from RECENTCUSTOMERS) and\n"
            + " FC.CUSTOMER_ID not in (select CUSTOMER_ID from ROUTECUSTOMERS)\n"
            + " order by PRIO, ORDERCOL\n"
            + " fetch first 50 ROWS only";

        // The final union lists recent customers, then route customers not already recent, then
        // filtered customers in neither group. Rows are ordered by PRIO and then ORDERCOL, and
        // capped at 50. ORDERCOL is the slot number, the stop number or the customer number,
        // depending on the branch, and ICON is null for the filtered branch.
        return sqlStatement;
    }

    /**
     * Free-text customer search within the session's current business unit. It returns one page of
     * customers ranked first by how well the search value matches (LIKELINESS), then by customer
     * number. When attributes or the search value is empty it returns an empty list without
     * querying; beyond that check, the attributes list does not affect the query.
     */
    public List<Customer> getCollectionForSmartSearch(List<String> attributes, String searchValue, int fetchSize,
        int pageNumber, Map<String, String> filters) throws ServerArchipelException {

        if (ABSCollectionsUtils.isEmpty(attributes) || ABSStringUtils.isEmpty(searchValue)) {
            return new ArrayList<>();
        }

        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<Customer> result = new ArrayList<>();
        // Only the filterOnCustomerRelated entry is used. A missing entry defaults to "N", which
        // leaves CUSTOMERRELATED unfiltered.
        String filterOnCustomerRelated = filters.getOrDefault("filterOnCustomerRelated", "N");

        String sqlStatement = getSqlQueryForGetCollectionForSmartSearch();

        try {
            stmt = conn.prepareStatement(sqlStatement);
            int index = 1;
            // Lower-cased because every text comparison in the query is against LOWER(...) of the
            // column, which makes matching case-insensitive.
            String searchValueLowerCase = searchValue.toLowerCase();

            // Nine copies for the placeholders of the LIKELINESS case expression, in its order:
            // exact number, exact search name, number suffix, then prefix, suffix and contains,
            // each for search name and name.
            stmt.setString(index++, searchValueLowerCase);
            stmt.setString(index++, searchValueLowerCase);
            stmt.setString(index++, searchValueLowerCase);
            stmt.setString(index++, searchValueLowerCase);
            stmt.setString(index++, searchValueLowerCase);
            stmt.setString(index++, searchValueLowerCase);
            stmt.setString(index++, searchValueLowerCase);
            stmt.setString(index++, searchValueLowerCase);
            stmt.setString(index++, searchValueLowerCase);
            // Keeps only customers whose default business unit is the session's current one.
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
            stmt.setString(index++, filterOnCustomerRelated);
            // One search value is bound for each of the four filter placeholders at this point.
            for (int k = 0; k < 4; k++) {
                stmt.setString(index++, searchValueLowerCase);
            }
            // Offset of the first row of the requested page, computed as a long, with pageNumber
            // counting from 1. Example: page 3 with fetch size 20 skips 40 rows and returns rows
            // 41 to 60 of the ranked list.
            stmt.setLong(index++, ((long) (pageNumber - 1) * fetchSize));
            stmt.setLong(index, fetchSize);

            rs = stmt.executeQuery();

            // Only the first five columns are read. LIKELINESS, the sixth, only orders the rows.
            while (rs.next()) {
                index = 1;

                Customer customer = new Customer(rs.getLong(index++));
                customer.setNumber(rs.getLong(index++));
                customer.setSearchName(rs.getString(index++));
                customer.setName(rs.getString(index++));

                Address visitAddress = new Address();
                visitAddress.setCity(rs.getString(index));
                customer.setVisitAddress(visitAddress);

                result.add(customer);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * LIKELINESS ranks each match, and the first matching case wins: 1 exact customer number, 2
     * exact search name, 3 customer number ending with the value, 4 search name or name starting
     * with it, 5 ending with it, 6 containing it, 9 otherwise. Example: the value "123" ranks
     * customer number 123 as 1 and 45123 as 3. The where clause admits a customer when the value
     * occurs anywhere in its number, search name, name or visit city, so a match found only in the
     * city ranks 9.
     */
    private static String getSqlQueryForGetCollectionForSmartSearch() {
        return "select *\n"
            + "  from (select C.CUSTOMER_ID,\n"
            + "               C.CUSTOMERNUMBER,\n"
            + "               C.SEARCHNAME,\n"
            + "               C.NAME,\n"
            + "               A.CITY,\n"
            + "               case\n"
            + "                 when TO_CHAR(C.CUSTOMERNUMBER) = ? then 1\n"
            + "                 when LOWER(C.SEARCHNAME) = ? then 2\n"
            + "                 when TO_CHAR(C.CUSTOMERNUMBER) like '%' || ? then 3\n"
            + "                 when LOWER(C.SEARCHNAME) like ? || '%' or LOWER(C.NAME) like ? || '%' then 4\n"
            + "                 when LOWER(C.SEARCHNAME) like '%' || ? or LOWER(C.NAME) like '%' || ? then 5\n"
            + "                 when LOWER(C.SEARCHNAME) like '%' || ? || '%' or LOWER(C.NAME) like '%' || ? || '%' then 6\n"
            + "                 else 9\n"
            + "               end LIKELINESS\n"
            + "          from CUSTOMER C\n"
            + "          join ADDRESS A\n"
            + "            on C.VISITADDRESS_ID = A.ADDRESS_ID\n"
            + "         where C.DEFAULTBUSINESSUNIT_ID = ?\n"
            + "           and (? = 'N' or C.CUSTOMERRELATED > 0)"
            + "           and (C.CUSTOMERNUMBER like '%' || ? || '%' or\n"
            + "               LOWER(C.SEARCHNAME) like '%' || ? || '%' or\n"
            + "               LOWER(C.NAME) like '%' || ? || '%' or\n"
            + "               LOWER(A.CITY) like '%' || ? || '%')) FILTERED_CUSTOMERS\n"
            + " order by FILTERED_CUSTOMERS.LIKELINESS, FILTERED_CUSTOMERS.CUSTOMERNUMBER\n"
            + " offset ? ROWS fetch next ? ROWS only";
    }

    /**
     * The same ranked search as getCollectionForSmartSearch, limited to customers that meet three
     * conditions. They are active today. They have a WEIGHTSOILED weighing category link for one
     * of their activities in the current business unit. They have an active department allowed for
     * soil weighing. Returns an empty list without querying when the search value is empty.
     */
    public List<Customer> getCollectionForSoilWeighingCustomerSmartSearch(String searchValue, int fetchSize, int pageNumber)
        throws ServerArchipelException {
        if (ABSStringUtils.isEmpty(searchValue)) {
            return new ArrayList<>();
        }

        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<Customer> result = new ArrayList<>();
        // Checked once. The same value picks the SQL variant and the number of business unit IDs
        // bound below, so the two always agree.
        boolean hasInternalCalc = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);

        String sqlStatement = getSqlQueryForGetCollectionForSoilWeighingCustomerSmartSearch(hasInternalCalc);

        try {
            stmt = conn.prepareStatement(sqlStatement);
            int index = 1;
            String searchValueLowerCase = searchValue.toLowerCase();

            // Nine copies for the LIKELINESS case expression.
            for (int i = 0; i < 9; i++) {
                stmt.setString(index++, searchValueLowerCase);
            }

            // Today's date is bound four times: twice for the customer's DATEACTIVE/DATEINACTIVE
            // window and twice for the weighing category link's window. Both windows include the
            // start day and exclude the end day.
            Date currentDate = Date.valueOf(LocalDate.now());
            for (int i = 0; i < 4; i++) {
                stmt.setDate(index++, currentDate);
            }

            // Business unit for CA.PROCESSBUSINESSUNIT_ID. With INTERNALCALC, two more copies
            // follow: one for the internal processing unit and one for the INTERNALBUACTIVITIES
            // check.
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());

            if (hasInternalCalc) {
                stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
                stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
            }
            // Four copies for the filter on number, search name, name and city.
            for (int i = 0; i < 4; i++) {
                stmt.setString(index++, searchValueLowerCase);
            }

            // Offset and page size, worked out as in getCollectionForSmartSearch.
            stmt.setLong(index++, ((long) (pageNumber - 1) * fetchSize));
            stmt.setLong(index, fetchSize);

            rs = stmt.executeQuery();

            while (rs.next()) {
                index = 1;

                Customer customer = new Customer(rs.getLong(index++));
                customer.setNumber(rs.getLong(index++));
                customer.setSearchName(rs.getString(index++));
                customer.setName(rs.getString(index++));

                Address visitAddress = new Address();
                visitAddress.setCity(rs.getString(index));
                customer.setVisitAddress(visitAddress);

                result.add(customer);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * Builds the ranked search text with the soil-weighing condition placed between the customer
     * validity check and the text filter. Its placeholders fall at that same point in the bind
     * order.
     */
    private static String getSqlQueryForGetCollectionForSoilWeighingCustomerSmartSearch(boolean hasInternalCalcModule) {
        return "select *\n"
            + "  from (select CU.CUSTOMER_ID,\n"
            + "               CU.CUSTOMERNUMBER,\n"
            + "               CU.SEARCHNAME,\n"
            + "               CU.NAME,\n"
            + "               A.CITY,\n"
            + "               case\n"
            + "                 when TO_CHAR(CU.CUSTOMERNUMBER) = ? then\n"
            + "                  1\n"
            + "                 when LOWER(CU.SEARCHNAME) = ? then\n"
            + "                  2\n"
            + "                 when TO_CHAR(CU.CUSTOMERNUMBER) like '%' || ? then\n"
            + "                  3\n"
            + "                 when LOWER(CU.SEARCHNAME) like ? || '%' or\n"
            + "                      LOWER(CU.NAME) like ? || '%' then\n"
            + "                  4\n"
            + "                 when LOWER(CU.SEARCHNAME) like '%' || ? or\n"
            + "                      LOWER(CU.NAME) like '%' || ? then\n"
            + "                  5\n"
            + "                 when LOWER(CU.SEARCHNAME) like '%' || ? || '%' or\n"
            + "                      LOWER(CU.NAME) like '%' || ? || '%' then\n"
            + "                  6\n"
            + "                 else\n"
            + "                  9\n"
            + "               end LIKELINESS\n"
            + "          from CUSTOMER CU\n"
            + "          join ADDRESS A\n"
            + "            on CU.VISITADDRESS_ID = A.ADDRESS_ID\n"
            + "         where CU.DATEACTIVE <= TRUNC(?)\n"
            + "           and CU.DATEINACTIVE > TRUNC(?)\n"
            + getWhereConditionForSoilWeighingCustomers(hasInternalCalcModule)
            + "           and (CU.CUSTOMERNUMBER like '%' || ? || '%' or\n"
            + "               LOWER(CU.SEARCHNAME) like '%' || ? || '%' or\n"
            + "               LOWER(CU.NAME) like '%' || ? || '%' or\n"
            + "               LOWER(A.CITY) like '%' || ? || '%')) FILTERED_CUSTOMERS\n"
            + " order by FILTERED_CUSTOMERS.LIKELINESS,\n"
            + "          FILTERED_CUSTOMERS.CUSTOMERNUMBER OFFSET ? ROWS\n"
            + " fetch next ? ROWS only";
    }

    /**
     * The customer needs a WEIGHTSOILED weighing category link valid today, whose category is
     * active with WEIGHINGUSE 0 and USEDFORCURTAINS 0. The link must be tied to one of the
     * customer's activities processed in the bound business unit, and the customer needs an active
     * department allowed for soil weighing. With the INTERNALCALC flag, the activity may also
     * match by internal processing business unit, or by an INTERNALBUACTIVITIES row when
     * ALLOWALLINTERNALBU is "Y". The condition adds two date placeholders and one or three ID
     * placeholders.
     */
    private static String getWhereConditionForSoilWeighingCustomers(boolean hasInternalCalcModule) {
        return "           and exists\n"
            + "         (select 1\n"
            + "                  from WEIGHINGCATEGPERCUSTOMER WCC\n"
            + "                  join WEIGHINGCATEGORY WC\n"
            + "                    on WC.WEIGHINGCATEGORY_ID = WCC.WEIGHINGCATEGORY_ID\n"
            + "                  join CUSTOMERACTIVITIES CA\n"
            + "                    on CA.ACTIVITY_ID = WC.ACTIVITY_ID\n"
            + "                   and CA.CUSTOMER_ID = WCC.CUSTOMER_ID\n"
            + "                 where WCC.CUSTOMER_ID = CU.CUSTOMER_ID\n"
            + "                   and WCC.WEIGHTSOILED = 'Y'\n"
            + "                   and WCC.DATEACTIVE <= TRUNC(?)\n"
            + "                   and WCC.DATEINACTIVE > TRUNC(?)\n"
            + "                   and WC.ACTIVE = 'Y'\n"
            + "                   and WC.WEIGHINGUSE = 0\n"
            + "                   and WCC.USEDFORCURTAINS = 0\n"
            + "                   and (CA.PROCESSBUSINESSUNIT_ID = ?\n"
            + (hasInternalCalcModule
            ? "                        or CA.INTERNALPROCESSINGBU_ID = ?\n"
            + "                        or (CA.ALLOWALLINTERNALBU = 'Y' and exists\n"
            + "                         (select 1\n"
            + "                            from INTERNALBUACTIVITIES IBUA\n"
            + "                           where IBUA.BUSINESSUNIT_ID = CA.PROCESSBUSINESSUNIT_ID\n"
            + "                             and IBUA.ACTIVITY_ID = CA.ACTIVITY_ID\n"
            + "                             and IBUA.INTERNALPROCESSINGBU_ID = ?))"
            : "")
            + "                    ))\n"
            + "           and exists (select 1\n"
            + "                  from DEPARTMENT DEP\n"
            + "                 where DEP.CUSTOMER_ID = CU.CUSTOMER_ID\n"
            + "                   and DEP.ACTIVE = 'Y'\n"
            + "                   and DEP.ALLOWEDFORSOILWEIGHING = 'Y')\n";
    }

    /**
     * Default list for the soil-weighing customer search: up to 50 rows keyed by the TYPE column.
     * It combines the current customer, the recent customers, and the customers with a stop on the
     * route control of the container's packing note numbered as its LASTNOTENUMBER. Returns an
     * empty map without querying when no current customer, no recent IDs and no container are
     * given.
     */
    public Map<Integer, List<Customer>> getDefaultCollectionForSoilWeighingCustomerSmartSearch(long currentCustomerID,
        List<Long> recentCustomersIDs, long containerID) throws ServerArchipelException {
        if (currentCustomerID <= 0 && ABSCollectionsUtils.isEmpty(recentCustomersIDs) && containerID <= 0) {
            return new HashMap<>();
        }

        PreparedStatement stmt = null;
        ResultSet rs = null;
        Map<Integer, List<Customer>> result = new HashMap<>();
        boolean hasInternalCalc = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);

        // The shape of the SQL depends on which of the three inputs are present, and the binds
        // below follow exactly the same conditions. recentCustomersIDs must not be null here,
        // because its size is read.
        String sqlStatement = getSqlQueryForDefaultCollectionForSoilWeighingCustomerSmartSearch(currentCustomerID, recentCustomersIDs.size(),
            containerID, hasInternalCalc);

        try {
            stmt = Transaction.getConnection().prepareStatement(sqlStatement);
            int index = 1;

            // Four dates: the customer validity window of FILTEREDCUSTOMERS, then the weighing
            // link window inside the shared soil-weighing condition.
            Date currentDate = Date.valueOf(LocalDate.now());
            stmt.setDate(index++, currentDate);
            stmt.setDate(index++, currentDate);
            stmt.setDate(index++, currentDate);
            stmt.setDate(index++, currentDate);

            // Business unit IDs for the shared condition: one, or three with INTERNALCALC.
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());

            if (hasInternalCalc) {
                stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
                stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
            }
            // One ID per RECENTLYUSEDLIST row, in list order, then the current customer ID for the
            // exclusion in RECENTCUSTOMERS, so the current customer is not listed twice. That
            // exclusion value is bound even when currentCustomerID is 0 or less.
            if (!recentCustomersIDs.isEmpty()) {
                for (long id : recentCustomersIDs) {
                    stmt.setLong(index++, id);
                }
                stmt.setLong(index++, currentCustomerID);
            }

            // Container ID for ROUTECUSTOMERS.
            if (containerID > 0) {
                stmt.setLong(index++, containerID);
            }

            // The current customer's own row comes next. Its ID is bound a second time only when
            // the route branch exists, for that branch's exclusion of the current customer.
            if (currentCustomerID > 0) {
                stmt.setLong(index++, currentCustomerID);
                if (containerID > 0) {
                    stmt.setLong(index, currentCustomerID);
                }
            }
            rs = stmt.executeQuery();

            while (rs.next()) {
                // Column 1 is PRIO and column 2 is ORDERCOL. Reading starts at CUSTOMER_ID in
                // column 3 and ends with TYPE in column 8.
                index = 3;

                Customer customer = new Customer(rs.getLong(index++));
                customer.setNumber(rs.getLong(index++));
                customer.setSearchName(rs.getString(index++));
                customer.setName(rs.getString(index++));

                Address visitAddress = new Address();
                visitAddress.setCity(rs.getString(index++));
                customer.setVisitAddress(visitAddress);

                // Groups by TYPE, not by PRIO. compute creates each list on first use and returns
                // it, so the customer can be added.
                result.compute(rs.getInt(index), (k, v) -> (v == null ? new ArrayList<>() : v))
                    .add(customer);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * Assembles optional CTEs and select branches from three switches, and adds "union all" only
     * between branches that are present. Example: current customer 7, two recent IDs and a
     * container give FILTEREDCUSTOMERS, RECENTLYUSEDLIST, RECENTCUSTOMERS and ROUTECUSTOMERS. They
     * are followed by the current-customer select (PRIO 1), the recent select (PRIO 2) and the
     * route select (PRIO 3), which excludes the current and recent customers. The current
     * customer's row does not have to be in FILTEREDCUSTOMERS.
     */
    private static String getSqlQueryForDefaultCollectionForSoilWeighingCustomerSmartSearch(long currentCustomerID,
        int recentCustomerListSize, long containerID, boolean hasInternalCalcModule) {
        return "with FILTEREDCUSTOMERS as\n"
            + " (select CU.CUSTOMER_ID\n"
            + "    from CUSTOMER CU\n"
            + "   where CU.DATEACTIVE <= TRUNC(?)\n"
            + "     and CU.DATEINACTIVE > TRUNC(?)\n"
            + getWhereConditionForSoilWeighingCustomers(hasInternalCalcModule)
            + ")"
            + (recentCustomerListSize > 0 ? getRecentCustomerSQL(recentCustomerListSize) : "")
            + (containerID > 0 ? ",ROUTECUSTOMERS as\n"
            + " (select FC.CUSTOMER_ID\n"
            + "    from PACKINGNOTECONTAINER PNC\n"
            + "    join PACKINGNOTE PN\n"
            + "      on PN.PACKINGNOTE_ID = PNC.PACKINGNOTE_ID\n"
            + "    join CONTAINER CN\n"
            + "      on CN.CONTAINER_ID = PNC.CONTAINER_ID\n"
            + "    join STOP S\n"
            + "      on S.ROUTECONTROL_ID = PN.ROUTECONTROL_ID\n"
            + "    join FILTEREDCUSTOMERS FC\n"
            + "      on S.CUSTOMER_LINK_ID = FC.CUSTOMER_ID\n"
            + "   where PNC.CONTAINER_ID = ?\n"
            + "     and PN.NOTENUMBER = CN.LASTNOTENUMBER)\n" : "")
            + (currentCustomerID > 0 ? "select 1 PRIO,\n"
            + "       1 ORDERCOL,\n"
            + "       C.CUSTOMER_ID,\n"
            + "       C.CUSTOMERNUMBER,\n"
            + "       C.SEARCHNAME,\n"
            + "       C.NAME,\n"
            + "       A.CITY,\n"
            + CustomerResource.SmartSearchOrigin.CURRENT_CUSTOMER.getType() + " TYPE\n"
            + "  from CUSTOMER C\n"
            + "  join ADDRESS A\n"
            + "    on A.ADDRESS_ID = C.VISITADDRESS_ID\n"
            + " where C.CUSTOMER_ID = ?\n" : "")
            + (currentCustomerID > 0 && recentCustomerListSize > 0 ? "union all\n" : "")
            + (recentCustomerListSize > 0 ? "select REC.PRIO,\n"
            + "       REC.ORDERCOL,\n"
            + "       REC.CUSTOMER_ID,\n"
            + "       REC.CUSTOMERNUMBER,\n"
            + "       REC.SEARCHNAME,\n"
            + "       REC.NAME,\n"
            + "       REC.CITY,\n"
            + "       REC.TYPE\n"
            + "  from RECENTCUSTOMERS REC\n" : "")
            + (containerID > 0 && (currentCustomerID > 0 || recentCustomerListSize > 0) ? "union all\n" : "")
            + (containerID > 0 ? "select distinct 3 PRIO,\n"
            + "                1 ORDERCOL,\n"
            + "                C.CUSTOMER_ID,\n"
            + "                C.CUSTOMERNUMBER,\n"
            + "                C.SEARCHNAME,\n"
            + "                C.NAME,\n"
            + "                A.CITY,\n"
            + CustomerResource.SmartSearchOrigin.ROUTE_CUSTOMERS.getType() + " TYPE\n"
            + "  from CUSTOMER C\n"
            + "  join ADDRESS A\n"
            + "    on A.ADDRESS_ID = C.VISITADDRESS_ID\n"
            + "  join ROUTECUSTOMERS RC\n"
            + "    on RC.CUSTOMER_ID = C.CUSTOMER_ID\n"
            + excludeCurrentAndRecentCustomerCondition(currentCustomerID, recentCustomerListSize) : "")
            + " order by PRIO, ORDERCOL\n"
            + " fetch first 50 ROWS only\n";
    }

    /**
     * Where clause for the route branch. Example: with a current customer and a non-empty recent
     * list it gives "where RC.CUSTOMER_ID <> ? and RC.CUSTOMER_ID not in (...)". With neither it
     * gives an empty string, which leaves the branch unfiltered.
     */
    private static String excludeCurrentAndRecentCustomerCondition(long currentCustomerID, int recentCustomerListSize) {
        if (currentCustomerID <= 0 && recentCustomerListSize == 0) {
            return "";
        }
        return " where \n"
            + (currentCustomerID > 0 ? "RC.CUSTOMER_ID <> ?\n" : "")
            + (currentCustomerID > 0 && recentCustomerListSize > 0 ? "and " : "")
            + (recentCustomerListSize > 0 ? "RC.CUSTOMER_ID not in (select CUSTOMER_ID from RECENTCUSTOMERS)\n" : "");
    }

    /**
     * RECENTLYUSEDLIST followed by RECENTCUSTOMERS, which keeps the recent IDs that pass
     * FILTEREDCUSTOMERS. It gives them PRIO 2, orders them by list position, and excludes the
     * current customer through one placeholder.
     */
    private static String getRecentCustomerSQL(int recentCustomerListSize) {
        return generateRecentlyUsedListSQL(recentCustomerListSize)
            + ",RECENTCUSTOMERS as\n"
            + " (select 2                         PRIO,\n"
            + "         RECENTLYUSEDLIST.ORDERCOL,\n"
            + "         C.CUSTOMERNUMBER,\n"
            + "         C.SEARCHNAME,\n"
            + "         C.NAME,\n"
            + "         A.CITY,\n"
            + "         FC.CUSTOMER_ID,\n"
            + CustomerResource.SmartSearchOrigin.RECENT_CUSTOMERS.getType() + " TYPE\n"
            + "    from FILTEREDCUSTOMERS FC\n"
            + "    join RECENTLYUSEDLIST\n"
            + "      on RECENTLYUSEDLIST.CUSTOMER_ID = FC.CUSTOMER_ID\n"
            + "    join CUSTOMER C\n"
            + "      on C.CUSTOMER_ID = FC.CUSTOMER_ID\n"
            + "    join ADDRESS A\n"
            + "      on A.ADDRESS_ID = C.VISITADDRESS_ID\n"
            + "   where C.CUSTOMER_ID <> ?)\n";
    }

    /**
     * Builds one DUAL row per recent customer, each with its list position (from 1) as ORDERCOL
     * and a placeholder for the ID. Example: size 2 yields ,RECENTLYUSEDLIST as( (select 1
     * ORDERCOL, ? as CUSTOMER_ID from DUAL) union all (select 2 ORDERCOL, ? as CUSTOMER_ID from
     * DUAL)). The caller only calls it with a size above 0.
     */
    private static String generateRecentlyUsedListSQL(int listSize) {
        return IntStream.rangeClosed(1, listSize)
            .mapToObj(i -> "        (select " + i + " ORDERCOL, ? as CUSTOMER_ID from DUAL)\n")
            .collect(Collectors.joining("union all\n", ",RECENTLYUSEDLIST as(\n", ")"));
    }

    /**
     * Keyset-paginated activities of one customer, ordered by (TIMESTAMP, ACTIVITY_ID). It fetches
     * one extra row to detect a next page, the same way getCustomers does.
     */
    public PaginableList<CustomerActivityResponseDTO> getCustomerActivities(long customerNumber,
        PaginationRequestParamDTO paginationInfo)
        throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        List<CustomerActivityResponseDTO> customerActivityList = new ArrayList<>();
        long customerActivityID = 0L;
        String timestamp = null;
        boolean hasNextPage = false;

        try {
            String sqlStatement =
                "select CA.ACTIVITY_ID,\r\n"
                    + "       CA.TIMESTAMP,\r\n"
                    + "       (select A.CODE from ACTIVITY A where A.ACTIVITY_ID = CA.ACTIVITY_ID),\r\n"
                    + "       (select BU.CODE\r\n"
                    + "          from BUSINESSUNIT BU\r\n"
                    + "         where BU.BUSINESSUNIT_ID = CA.PROCESSBUSINESSUNIT_ID),\r\n"
                    + "       (select BU.CODE\r\n"
                    + "          from BUSINESSUNIT BU\r\n"
                    + "         where BU.BUSINESSUNIT_ID = CA.INVOICEBUSINESSUNIT_ID),\r\n"
                    + "       CA.FINALINVOICECREATED,\r\n"
                    + "       (select IF.INVOICEFREQUENCYNUMBER\r\n"
                    + "          from INVOICEFREQUENCY if\r\n"
                    + "         where IF.INVOICEFREQUENCY_ID = CA.INVOICEFREQUENCY_ID),\r\n"
                    + "       CA.SEPARATEINVOICE,\r\n"
                    + "       CA.INCLUDENOTACTIVITYRELCHARGES,\r\n"
                    + "       CA.CUTOFFDATE\r\n"
                    + "  from CUSTOMERACTIVITIES CA\r\n"
                    + " where CA.CUSTOMER_ID =\r\n"
                    + "       (select C.CUSTOMER_ID from CUSTOMER C where C.CUSTOMERNUMBER = ?)\r\n"
                    + "   and (CA.TIMESTAMP > ? or (CA.TIMESTAMP = ? and CA.ACTIVITY_ID > ?))\r\n"
                    + " order by CA.TIMESTAMP, CA.ACTIVITY_ID asc\r\n"
                    + " fetch next ? ROWS only";

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            // Binds in text order: the customer number for the CUSTOMER_ID subquery, the last
            // timestamp twice and the activity cursor for the keyset condition, then the page size
            // plus one.
            stmt.setLong(index++, customerNumber);
            stmt.setTimestamp(index++, paginationInfo.getLastTimestamp());
            stmt.setTimestamp(index++, paginationInfo.getLastTimestamp());
            stmt.setLong(index++, paginationInfo.getCursor());
            stmt.setInt(index, paginationInfo.getNrRecords() + 1);
            rs = stmt.executeQuery();

            // The same pattern as getCustomers: the size check runs first, so the extra row is
            // left for the rs.next() after the loop.
            while (customerActivityList.size() < paginationInfo.getNrRecords() && rs.next()) {
                index = 1;

                CustomerActivityResponseDTO customerActivityDTO = new CustomerActivityResponseDTO();

                // The first column is CA.ACTIVITY_ID, and its value from the last row becomes the
                // cursor returned for the next page.
                customerActivityID = rs.getLong(index++);
                // Kept from the last row as the timestamp returned for the next page.
                timestamp = rs.getTimestamp(index++).toLocalDateTime().toString();

                customerActivityDTO.setActivityCode(rs.getString(index++));
                customerActivityDTO.setProcessBusinessUnitCode(rs.getString(index++));
                customerActivityDTO.setInvoiceBusinessUnitCode(rs.getString(index++));
                customerActivityDTO.setFinalInvoiceCreated("Y".equals(rs.getString(index++)));
                customerActivityDTO.setInvoiceFrequencyNumber(rs.getInt(index++));
                customerActivityDTO.setSeparateInvoice("Y".equals(rs.getString(index++)));
                customerActivityDTO.setIncludeNotActivityRelCharges("Y".equals(rs.getString(index++)));

                // CUTOFFDATE may be NULL, and then the cut-off stays unset. Otherwise it is
                // converted through ABSDateUtils.fromLocalDateToLong.
                Date cutOffDate = rs.getDate(index);
                if (cutOffDate != null) {
                    customerActivityDTO.setCutOffDate(ABSDateUtils.fromLocalDateToLong(cutOffDate.toLocalDate()));
                }

                customerActivityList.add(customerActivityDTO);
            }
            hasNextPage = rs.next();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // The activity ID cursor is returned only when another page exists. The last timestamp is
        // returned either way.
        return new PaginableList<>(customerActivityList, hasNextPage ? customerActivityID : 0, timestamp);
    }

    /**
     * Returns one page of billing comments for the customer with the given number. Comments are
     * ordered by TIMESTAMP and paged on TIMESTAMP alone, with the usual extra row to detect a next
     * page.
     */
    public PaginableList<BillingCommentTypeDTO> getCustomerBillingComment(CustomerBillingCommentTypeDTO request,
        PaginationRequestParamDTO paginationInfo)
        throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        List<BillingCommentTypeDTO> customerBillingCommentList = new ArrayList<>();
        long customerBillingCommentID = 0L;
        String timestamp = null;
        boolean hasNextPage = false;

        try {
            // The where condition on C.CUSTOMERNUMBER keeps only comments whose customer row
            // matches, so the left join filters like an inner join. Only comments strictly later
            // than the last timestamp are returned.
            String sqlStatement =
                "select CBC.TIMESTAMP,\r\n"
                    + "       CBC.CUSTOMER_ID,\r\n"
                    + "       CBC.TYPE,\r\n"
                    + "       CBC.STARTDATE,\r\n"
                    + "       CBC.ENDDATE,\r\n"
                    + "       CBC.DESCRIPTION\r\n"
                    + "  from CUSTOMERBILLINGCOMMENT CBC\r\n"
                    + "  left join CUSTOMER C\r\n"
                    + "    on C.CUSTOMER_ID = CBC.CUSTOMER_ID\r\n"
                    + " where C.CUSTOMERNUMBER = ?\r\n"
                    + "   and CBC.TIMESTAMP > ?\r\n"
                    + " order by CBC.TIMESTAMP\r\n"
                    + " fetch next ? ROWS only";

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            // Binds the customer number, then the last timestamp, then the page size plus one.
            stmt.setLong(index++, request.getCustomerNumber());
            stmt.setTimestamp(index++, paginationInfo.getLastTimestamp());
            stmt.setInt(index, paginationInfo.getNrRecords() + 1);
            rs = stmt.executeQuery();

            while (customerBillingCommentList.size() < paginationInfo.getNrRecords() && rs.next()) {
                index = 1;

                // Columns come in select order: TIMESTAMP first, then CUSTOMER_ID, which this
                // method returns as its cursor.
                timestamp = rs.getTimestamp(index++).toLocalDateTime().toString();
                customerBillingCommentID = rs.getLong(index++);

                BillingCommentTypeDTO customerBillingComment = new BillingCommentTypeDTO();
                customerBillingComment.setType(rs.getInt(index++));
                // Start and end dates are converted with ABSDateUtils.fromLocalDateToLong.
                customerBillingComment.setStartDate(ABSDateUtils.fromLocalDateToLong(rs.getDate(index++).toLocalDate()));
                customerBillingComment.setEndDate(ABSDateUtils.fromLocalDateToLong(rs.getDate(index++).toLocalDate()));
                customerBillingComment.setDescription(rs.getString(index));

                customerBillingCommentList.add(customerBillingComment);
            }
            hasNextPage = rs.next();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // The cursor is the last row's CUSTOMER_ID when another page exists, and 0 otherwise.
        return new PaginableList<>(customerBillingCommentList, hasNextPage ? customerBillingCommentID : 0, timestamp);
    }

    /**
     * True when the customer with this number is linked to a survey type with this code. One
     * matching row is enough.
     */
    public boolean existsSurveyTypeForCustomer(long customerNumber, String surveyTypeCode) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement =
                "select (1)\r\n"
                    + "  from CUSTOMER C, CUSTOMERSURVEYTYPE CST, SURVEYTYPE ST\r\n"
                    + " where C.CUSTOMER_ID = CST.CUSTOMER_ID\r\n"
                    + "   and CST.SURVEYTYPE_ID = ST.SURVEYTYPE_ID\r\n"
                    + "   and C.CUSTOMERNUMBER = ?\r\n"
                    + "   and ST.CODE = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerNumber);
            stmt.setString(2, surveyTypeCode);
            rs = stmt.executeQuery();

            // The result is read before the finally block closes the result set and statement.
            return rs.next();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // If the handler returns, a failure is reported as false, which looks the same as no
            // match.
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Default list for the soil-count customer search. It holds the recent customers that are
     * active today, belong to the current business unit by default business unit or by a
     * processing activity, and have a soil count line at a distribution point of one of their
     * departments. All rows go under the RECENT_CUSTOMERS type. An empty ID list returns an empty
     * map without querying.
     */
    public Map<Integer, List<Customer>> getDefaultCollectionForSoilCountCustomerSmartSearch(List<Long> recentCustomersIDs) {
        if (ABSCollectionsUtils.isEmpty(recentCustomersIDs)) {
            return new HashMap<>();
        }

        PreparedStatement stmt = null;
        ResultSet rs = null;
        Map<Integer, List<Customer>> result = new HashMap<>();

        // The condition text for the recent IDs is sized from the list. The loop below binds one
        // value per ID after the four fixed values, so the condition must hold one placeholder per
        // ID.
        String sqlStatement = getSqlQueryForDefaultCollectionForSoilCountCustomerSmartSearch(recentCustomersIDs.size());

        try {
            stmt = Transaction.getConnection().prepareStatement(sqlStatement);
            int index = 1;

            Date currentDate = Date.valueOf(LocalDate.now());
            stmt.setDate(index++, currentDate);
            stmt.setDate(index++, currentDate);

            // The current business unit is bound twice: as the default business unit and as a
            // CUSTOMERACTIVITIES process business unit.
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());

            for (long id : recentCustomersIDs) {
                stmt.setLong(index++, id);
            }

            rs = stmt.executeQuery();

            while (rs.next()) {
                index = 1;

                Customer customer = new Customer(rs.getLong(index++));

                customer.setNumber(rs.getLong(index++));
                customer.setSearchName(rs.getString(index++));
                customer.setName(rs.getString(index++));

                Address visitAddress = new Address();
                visitAddress.setCity(rs.getString(index));
                customer.setVisitAddress(visitAddress);

                // Every row goes under RECENT_CUSTOMERS. The query has no order by, so the order
                // within the list is whatever the database returns.
                result.compute(CustomerResource.SmartSearchOrigin.RECENT_CUSTOMERS.getType(), (k, v) -> {
                    if (v == null) {
                        v = new ArrayList<>();
                    }
                    v.add(customer);
                    return v;
                });
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * distinct removes the repeats produced when a customer has several soil count lines. The
     * validity, business unit and ID conditions sit in the ON clause of the inner ADDRESS join,
     * which for an inner join filters the same way as a where clause. Example: with three recent
     * IDs, the final condition is built for three placeholders.
     */
    private static String getSqlQueryForDefaultCollectionForSoilCountCustomerSmartSearch(int recentCustomersIDSize) {
        return "select distinct (C.CUSTOMER_ID),\n"
            + "                C.CUSTOMERNUMBER,\n"
            + "                C.SEARCHNAME,\n"
            + "                C.NAME,\n"
            + "                A.CITY\n"
            + "  from SOILCOUNT S\n"
            + "  join SOILCOUNTLINE SCL\n"
            + "    on S.SOILCOUNT_ID = SCL.SOILCOUNT_ID\n"
            + "  left outer join SOILCOUNTLINEWS SCLWS\n"
            + "    on SCL.SOILCOUNTLINE_ID = SCLWS.SOILCOUNTLINE_ID\n"
            + "  left outer join SOILCOUNTLINENONCONF SCLNC\n"
            + "    on SCLNC.SOILCOUNTLINEWS_ID = SCLWS.SOILCOUNTLINEWS_ID\n"
            + "  join DISTRIBUTIONPOINT DP\n"
            + "    on S.DISTRIBUTIONPOINT_LINK_ID = DP.DISTRIBUTIONPOINT_ID\n"
            + "  join DEPARTMENT D\n"
            + "    on DP.DEPARTMENT_ID = D.DEPARTMENT_ID\n"
            + "  join CUSTOMER C\n"
            + "    on D.CUSTOMER_ID = C.CUSTOMER_ID\n"
            + "  join ADDRESS A\n"
            + "    on A.ADDRESS_ID = C.VISITADDRESS_ID\n"
            + "   and C.DATEACTIVE <= ?\n"
            + "   and C.DATEINACTIVE > ?\n"
            + "   and (C.DEFAULTBUSINESSUNIT_ID = ? or exists\n"
            + "        (select 1\n"
            + "           from CUSTOMERACTIVITIES CA\n"
            + "          where CA.CUSTOMER_ID = C.CUSTOMER_ID\n"
            + "            and CA.PROCESSBUSINESSUNIT_ID = ?))\n"
            + "   and " + prepareConditionsForSqlInSplitted("C.CUSTOMER_ID", recentCustomersIDSize);
    }

    /**
     * Ranked search over customers active today in the current business unit, matched by default
     * business unit or by an activity processed there. INTERNALCALC and BATCHJOB add further
     * conditions.
     */
    public List<Customer> getCollectionForSoilCountCustomerSmartSearch(String searchValue, int fetchSize, int pageNumber)
        throws ServerArchipelException {
        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<Customer> result = new ArrayList<>();
        boolean hasInternalCalc = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);
        boolean hasBatchJob = systemSettingsAndModulesMgr.hasModule(ABSModules.BATCHJOB);
        // Both module flags are read once. Together they pick the SQL variant and the extra binds
        // below, across four combinations.
        String sqlStatement = getSqlQueryForGetCollectionForSoilCountCustomerSmartSearch(hasInternalCalc, hasBatchJob);
        try {
            stmt = conn.prepareStatement(sqlStatement);
            int index = 1;
            String searchValueLowerCase = searchValue.toLowerCase();

            // Nine copies for the LIKELINESS case expression.
            for (int i = 0; i < 9; i++) {
                stmt.setString(index++, searchValueLowerCase);
            }
            Date currentDate = Date.valueOf(LocalDate.now());
            // Customer validity window: active from this day, inactive after it.
            stmt.setDate(index++, currentDate);
            stmt.setDate(index++, currentDate);

            // Text filter over number, search name, name and city. In this query it comes before
            // the business unit condition, unlike the other searches.
            for (int i = 0; i < 4; i++) {
                stmt.setString(index++, searchValueLowerCase);
            }

            // Binds the default business unit and the activity process business unit.
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
            // INTERNALCALC without BATCHJOB: binds the internal processing business unit and the
            // INTERNALBUACTIVITIES business unit.
            if (hasInternalCalc && !hasBatchJob) {
                stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
                stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
            }
            // BATCHJOB without INTERNALCALC: binds the session's plant ID for
            // PACKINGDEPARTMENTDEFINITION.
            if (hasBatchJob && !hasInternalCalc) {
                stmt.setLong(index++, getSession().getCurrentPlantID());
            }
            // Both modules: one business unit ID for the internal processing condition. With
            // neither module, nothing extra is bound.
            if (hasBatchJob && hasInternalCalc) {
                stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
            }
            // Offset and page size, as in the other searches.
            stmt.setLong(index++, ((long) (pageNumber - 1) * fetchSize));
            stmt.setLong(index, fetchSize);

            rs = stmt.executeQuery();
            while (rs.next()) {
                index = 1;

                Customer customer = new Customer(rs.getLong(index++));
                customer.setNumber(rs.getLong(index++));
                customer.setSearchName(rs.getString(index++));
                customer.setName(rs.getString(index++));

                Address visitAddress = new Address();
                visitAddress.setCity(rs.getString(index));
                customer.setVisitAddress(visitAddress);

                result.add(customer);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * The INTERNALCALC-only condition extends the activity subquery inside the business unit
     * check. The BATCHJOB conditions are appended after it as separate exists clauses. This order
     * matches the binds in getCollectionForSoilCountCustomerSmartSearch.
     */
    private static String getSqlQueryForGetCollectionForSoilCountCustomerSmartSearch(boolean hasInternalCalc, boolean hasBatchJob) {
        return "select *\n"
            + "  from (select CU.CUSTOMER_ID,\n"
            + "               CU.CUSTOMERNUMBER,\n"
            + "               CU.SEARCHNAME,\n"
            + "               CU.NAME,\n"
            + "               A.CITY,\n"
            + "               case\n"
            + "                 when TO_CHAR(CU.CUSTOMERNUMBER) = ? then\n"
            + "                  1\n"
            + "                 when LOWER(CU.SEARCHNAME) = ? then\n"
            + "                  2\n"
            + "                 when TO_CHAR(CU.CUSTOMERNUMBER) like '%' || ? then\n"
            + "                  3\n"
            + "                 when LOWER(CU.SEARCHNAME) like ? || '%' or\n"
            + "                      LOWER(CU.NAME) like ? || '%' then\n"
            + "                  4\n"
            + "                 when LOWER(CU.SEARCHNAME) like '%' || ? or\n"
            + "                      LOWER(CU.NAME) like '%' || ? then\n"
            + "                  5\n"
            + "                 when LOWER(CU.SEARCHNAME) like '%' || ? || '%' or\n"
            + "                      LOWER(CU.NAME) like '%' || ? || '%' then\n"
            + "                  6\n"
            + "                 else\n"
            + "                  9\n"
            + "               end LIKELINESS\n"
            + "          from CUSTOMER CU\n"
            + "          join ADDRESS A\n"
            + "            on CU.VISITADDRESS_ID = A.ADDRESS_ID\n"
            + "         where CU.DATEACTIVE <= TRUNC(?)\n"
            + "           and CU.DATEINACTIVE > TRUNC(?)\n"
            + "           and (CU.CUSTOMERNUMBER like '%' || ? || '%' or\n"
            + "               LOWER(CU.SEARCHNAME) like '%' || ? || '%' or\n"
            + "               LOWER(CU.NAME) like '%' || ? || '%' or\n"
            + "               LOWER(A.CITY) like '%' || ? || '%')\n"
            + "           and (CU.DEFAULTBUSINESSUNIT_ID = ? or exists\n"
            + "                (select 1\n"
            + "                   from CUSTOMERACTIVITIES CA\n"
            + "                  where CA.CUSTOMER_ID = CU.CUSTOMER_ID\n"
            + "                    and CA.PROCESSBUSINESSUNIT_ID = ?\n"
            + (hasInternalCalc && !hasBatchJob ? getWhereConditionForInternalCalcOnly() : "")
            + "                 ))\n" + getSQLWhereClauseForInternalCalcAndBatchJob(hasBatchJob, hasInternalCalc)
            + "        ) FILTERED_CUSTOMERS\n"
            + " order by FILTERED_CUSTOMERS.LIKELINESS,\n"
            + "          FILTERED_CUSTOMERS.CUSTOMERNUMBER OFFSET ? ROWS\n"
            + " fetch next ? ROWS only\n";
    }

    /**
     * Returns the combined condition when both modules are present, the BATCHJOB-only condition
     * when only BATCHJOB is, and nothing otherwise. INTERNALCALC alone is handled inside the
     * activity subquery instead.
     */
    private static String getSQLWhereClauseForInternalCalcAndBatchJob(boolean hasBatchJob, boolean hasInternalCalc) {
        if (hasBatchJob && hasInternalCalc) {
            return getWhereConditionForInternalCalcAndBatchJob();
        } else if (hasBatchJob) {
            return getWhereConditionForBatchJobOnly();
        }
        return "";
    }

    /**
     * Appended inside the CUSTOMERACTIVITIES subquery, so it narrows which activity matches. AND
     * binds tighter than OR, so the activity qualifies either by its INTERNALPROCESSINGBU_ID, or
     * by ALLOWALLINTERNALBU "Y" together with an INTERNALBUACTIVITIES row for the bound business
     * unit.
     */
    private static String getWhereConditionForInternalCalcOnly() {
        return "and (CA.INTERNALPROCESSINGBU_ID = ? or\n"
            + "     CA.ALLOWALLINTERNALBU = 'Y' and exists\n"
            + "     (select 1\n"
            + "      from INTERNALBUACTIVITIES I\n"
            + "      where I.ACTIVITY_ID = CA.ACTIVITY_ID\n"
            + "      and I.BUSINESSUNIT_ID = ?))\n";
    }

    /**
     * Requires the customer's PLANTDEPARTMENT to appear in PACKINGDEPARTMENTDEFINITION for the
     * bound plant.
     */
    private static String getWhereConditionForBatchJobOnly() {
        return "and exists\n"
            + "     (select 1\n"
            + "      from PLANTDEPARTMENT P, PACKINGDEPARTMENTDEFINITION PDD\n"
            + "     where P.PLANTDEPARTMENT_ID = CU.PLANTDEPARTMENT_ID\n"
            + "       and P.PLANTDEPARTMENT_ID = PDD.PLANTDEPARTMENT_ID\n"
            + "       and PDD.PLANT_ID = ?)\n";
    }

    /**
     * Requires an activity of the customer whose INTERNALPROCESSINGBU_ID is the bound business
     * unit, and a PLANTDEPARTMENT row for the customer's plant department.
     */
    private static String getWhereConditionForInternalCalcAndBatchJob() {
        return "and exists\n"
            + "     (select 1\n"
            + "      from CUSTOMERACTIVITIES CA, PLANTDEPARTMENT PD\n"
            + "     where CA.CUSTOMER_ID = CU.CUSTOMER_ID\n"
            + "       and CA.INTERNALPROCESSINGBU_ID = ?\n"
            + "       and PD.PLANTDEPARTMENT_ID = CU.PLANTDEPARTMENT_ID)\n";
    }
}
