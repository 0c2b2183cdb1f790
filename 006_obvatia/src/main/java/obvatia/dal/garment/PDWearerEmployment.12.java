package obvatia.dal.garment;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.GarmentDispenser;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmpPrice;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.garment.WearerFunctionSubtype;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.PDDialogFlexFields;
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

/**
 * Data-access class that builds a Wearer with its customer data and its employments from one
 * employment ID. It reads result columns by a running position, so each getter and skip must
 * follow the SELECT column order.
 */
@Repository
public class PDWearerEmployment extends PDPOChild<WearerEmployment> {

    // Loaders and settings this class depends on
    private PDWearerInventory pdWearerInventory;
    private PDWearerEmpPrice pdWearerEmpPrice;
    private PDDialogFlexFields pdDialogFlexFields;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    //-------------------------------------------------------------------------
    /**
     * Loads the wearer of the given wearer employment together with its customer data
     * and all of its employments.
     * 
     * @throws ServerArchipelException
     */
    public Wearer loadWearerAndEmployments(long wearerEmpID) throws ServerArchipelException{
        Connection connection = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList employments = null;    //End result
        Wearer wearer = new Wearer();
        try{
            //Wearer data
            String sqlStatement = "SELECT W.WEARER_ID,\n"
                    + "       W.CUSTOMER_ID,\n"
                    + "       W.WEARERNUMBER,\n"
                    + "       W.FULLNAME,\n"
                    + "       W.SEARCHNAME,\n"
                    + "       W.EMBLEMNAME,\n"
                    + "       W.CUSTOMEREMPLOYEENUMBER,\n"
                    + "       W.SEX,\n"
                    + "       W.MYGENDER,\n"
                    + "       W.DUMMYFORPOOL,\n"
                    + "       W.DATEACTIVE,\n"
                    + "       W.INSTALLDATE,\n"
                    + "       W.CREATIONDATE,\n"
                    + "       W.DATEINACTIVE,\n"
                    + "       W.REMARK,\n"
                    + "       W.FLAG_ID,\n"
                    + "       (select code from flag where flag.flag_id = W.FLAG_ID), "
                    + PDPOChild.getCFsDescriptionSubSelect("W.FLAG_ID", "FLAG", "?")
                    + "  ,   (select min(selectable) from automaticflag where automaticflag.flag_id = W.FLAG_ID),"
                    + "        W.FLAGSTARTDATE,\n"
                    + "       W.SYSTEMUSER_ID,\n"
                    + "       W.TIMESTAMP,\n"
                    + "       W.FIRSTNAME,\n"
                    + "       W.WEBWEARER,\n"
                    + "       W.EMAILADDRESS,\n"
                    + "       W.PASSWORD,\n"
                    + "       W.CONVERTEDPASSWORD,\n"
                    + "       W.LANGUAGE_ID,\n"
                    + "       W.EMAILSTATUS,\n"
                    + "       W.EMBLEMNAMEOPTION,\n"
                    + "       W.EMBLEMNAMELINE2,\n"
                    + "       W.MYGENDER,\n"
                    + "       C.CUSTOMERNUMBER,\n"
                    + "       C.NAME,\n"
                    + "       C.SEARCHNAME,\n"
                    + "       C.USESGARMENTDISPENSER,\n"
                    + "       C.LOCKERMANAGEMENT,\n"
                    + "       C.GARMENTRENTSPECIFICATION,\n"
                    + "       C.ACTIVE,\n"
                    + "       C.DATEACTIVE,\n"
                    + "       C.DATEINACTIVE,\n"
                    + "       CGD.USEDISPENSEROBLIGATED, CGD.INTERFACE, CGD.USEWEARERIDFIELD,\n"
                    + "       CLM.USELOCKEROBLIGATED\n"
                    + ",       C.CURRENCY_ID\n"
                    + ", CC.DECIMALS, CC.INVOICEAMOUNTDECIMALS, CC.CODE,"
                    + "       C.ORDERINGSTOCKROOM_ID, C.DEFAULTBUSINESSUNIT_ID, C.CHARGELOSSCHARGE, C.PHASEDDELIVERYWO,  \t\t\t"
                    + "C.QUALITYGRADE_ID, QG.PRIORITY, QG.CODE,"
                    + "       C.FIRSTISSUEGRADE_ID, QGFIRST.PRIORITY, QGFIRST.CODE, C.SORTCUSTOMER_ID, "
                    + "       C.FIRSTDAYSGRADE_ID, QGFIRSTDAYS.PRIORITY, QGFIRSTDAYS.CODE, C.DAYSSPECIALGRADE"
                    + "   from WEARER W, CUSTOMER C \n"
                    + "  left outer join CUSTOMERGARMENTDISPENSER CGD ON CGD.CUSTOMER_ID = C.CUSTOMER_ID\n"
                    + "  left outer join  CUSTOMERLOCKERMANAGEMENT CLM ON CLM.CUSTOMER_ID = C.CUSTOMER_ID\n"
                    + "  left outer join  QUALITYGRADE QG ON C.QUALITYGRADE_ID = QG.QUALITYGRADE_ID"
                    + "   left outer join  QUALITYGRADE QGFIRST ON C.FIRSTISSUEGRADE_ID = QGFIRST.QUALITYGRADE_ID"
                    + "   left outer join  QUALITYGRADE QGFIRSTDAYS ON C.FIRSTDAYSGRADE_ID = QGFIRSTDAYS.QUALITYGRADE_ID,"
                    + "  CURRENCY CC"
                    + "  where W.CUSTOMER_ID = C.CUSTOMER_ID\n"
                    + " and C.CURRENCY_ID = CC.CURRENCY_ID\n"
                    + " and WEARER_ID = (select WE.WEARER_ID FROM WEAREREMPLOYMENT WE where WE.WEAREREMPLOYMENT_ID = ?)";

            stmt = connection.prepareStatement(sqlStatement);
            // The first placeholder is the "?" passed into the flag description sub-select, so the
            // language ID must be bound before the employment ID. Swapping these two binds shifts
            // every parameter.
            stmt.setLong(1, getSession().getCurrentLanguage().getID());
            stmt.setLong(2, wearerEmpID);
            rs = stmt.executeQuery();

            // One counter walks the whole row. Every optional group below either reads its columns
            // or skips them by the same count, so later columns stay aligned. For example, a null
            // flag skips 3 columns (code, description, automatic flag).
            int columnIndex = 1;
            if (rs.next()) {
                wearer.setID(rs.getLong(columnIndex++));
                wearer.setCustomer(new Customer(rs.getLong(columnIndex++)));
                wearer.setWearerNumber(rs.getLong(columnIndex++));
                wearer.setFullName(rs.getString(columnIndex++));
                wearer.setSearchName(rs.getString(columnIndex++));
                wearer.setEmblemName(rs.getString(columnIndex++));
                wearer.setCustomerEmployeeNumber(rs.getString(columnIndex++));
                // charAt(0) takes only the first character of SEX. The column must not be null or
                // empty here.
                wearer.setSex(rs.getString(columnIndex++).charAt(0));
                wearer.setMyGender(rs.getString(columnIndex++));
                wearer.setDummyForPool("Y".equals(rs.getString(columnIndex++)));  
                // The loaded value is kept as the previous value, so a later change to the pool
                // setting can be detected against it.
                wearer.setPrevDummyForPool(wearer.isDummyForPool());
                wearer.setDateActive(rs.getDate(columnIndex++));
                wearer.setInstallDate(rs.getDate(columnIndex++));
                wearer.setCreationDate(rs.getDate(columnIndex++));
                wearer.setDateInactive(rs.getDate(columnIndex++));
                wearer.setRemark(rs.getString(columnIndex++));
                //Information flag data
                long idflag = rs.getLong(columnIndex++);
                // wasNull refers to the getLong just before it. A null FLAG_ID reads as 0, so the
                // null test is needed to tell "no flag" from ID 0.
                if (rs.wasNull()) {
                    // skip code, description and automatic flag columns
                    columnIndex += 3;
                } else {
                    wearer.setFlag(new Flag(idflag));
                    wearer.getFlag().setCode(rs.getString(columnIndex++));
                    wearer.getFlag().addDescription(new DescriptionObject('U',
                                                                          getSession().getCurrentLanguage(),
                                                                          rs.getString(columnIndex++)));                    
                    // The min(selectable) sub-select returns null when no automatic flag row
                    // exists for this flag. Any non-null value, even 'N', marks the flag as
                    // automatic.
                    wearer.getFlag().setAutoFlag(rs.getString(columnIndex++)!=null);
                }
                wearer.setFlagStartDate(rs.getDate(columnIndex++));
                wearer.setSystemUserID(rs.getLong(columnIndex++));
                wearer.setTimestamp(rs.getTimestamp(columnIndex++));
                wearer.setFirstName(rs.getString(columnIndex++));
                wearer.setWebWearer("Y".equals(rs.getString(columnIndex++)));
                wearer.setEmailAddress(rs.getString(columnIndex++));
                wearer.setPassword(rs.getString(columnIndex++));
                wearer.setConvertedPassword(rs.getString(columnIndex++));
                wearer.setLanguageID(rs.getLong(columnIndex++));
                wearer.setEmailStatus(rs.getInt(columnIndex++));
                wearer.setEmblemNameOption(rs.getInt(columnIndex++));
                wearer.setEmblemNameLine2(rs.getString(columnIndex++));
                // MYGENDER appears twice in the SELECT, so it is read a second time here to keep
                // the position aligned. The value from this second read is the one kept.
                wearer.setMyGender(rs.getString(columnIndex++));
                //Customer
                wearer.getCustomer().setNumber(rs.getLong(columnIndex++));
                wearer.getCustomer().setName(rs.getString(columnIndex++));
                wearer.getCustomer().setSearchName(rs.getString(columnIndex++));
                wearer.getCustomer().setUsesGarmentDispenser("Y".equals(rs.getString(columnIndex++)));
                wearer.getCustomer().setLockerManagement("Y".equals(rs.getString(columnIndex++)));
                wearer.getCustomer().setGarmentRentSpecification(rs.getInt(columnIndex++));
                wearer.getCustomer().setActive("Y".equals(rs.getString(columnIndex++)));
                wearer.getCustomer().setDateActive(rs.getDate(columnIndex++));
                wearer.getCustomer().setDateInactive(rs.getDate(columnIndex++));
                wearer.getCustomer().setUseDispenserObligated("Y".equals(rs.getString(columnIndex++)));
                wearer.getCustomer().setChargeRepairs(rs.getInt(columnIndex++));
                // A null value is stored as -1 so it stays distinguishable from a real 0, which
                // getInt would also return for null.
                if (rs.wasNull()){
                  wearer.getCustomer().setChargeRepairs(-1);
                }
                wearer.getCustomer().setDaysNoPrepCharge(rs.getShort(columnIndex++));
                wearer.getCustomer().setAllowOtherContracts("Y".equals(rs.getString(columnIndex++)));
                wearer.getCustomer().setCurrency(new Currency(rs.getLong(columnIndex++)));
                wearer.getCustomer().getCurrency().setDecimals(rs.getInt(columnIndex++));
                wearer.getCustomer().getCurrency().setInvoiceAmountDecimals(rs.getInt(columnIndex++));
                wearer.getCustomer().getCurrency().setCode(rs.getString(columnIndex++));
                long idOrderingStock = rs.getLong(columnIndex++);
                // The customer's ordering stock room and default business unit are optional. They
                // are left unset, not created with ID 0, when the column is null.
                if (!rs.wasNull()){
                  wearer.getCustomer().setOrderingStockRoom(new StockRoom(idOrderingStock));
                }
                long idDefaultBU = rs.getLong(columnIndex++);
                if (!rs.wasNull()){
                  wearer.getCustomer().setDefaultBU(new BusinessUnit(idDefaultBU));
                }
                wearer.getCustomer().setChargeLossCharge("Y".equals(rs.getString(columnIndex++)));
                wearer.getCustomer().setPhasedDeliveryWO(rs.getInt(columnIndex++));
                long idQG = rs.getLong(columnIndex++);
                // Each quality grade is an ID followed by priority and code. A null ID skips 2
                // columns. The same pattern repeats for the first-issue and first-days grades.
                if (!rs.wasNull()) {  
                  wearer.getCustomer().setQualityGrade(new QualityGrade(idQG));
                  wearer.getCustomer().getQualityGrade().setPriority(rs.getInt(columnIndex++));
                  wearer.getCustomer().getQualityGrade().setCode(rs.getString(columnIndex++));
                }
                else{
                  columnIndex+=2;
                }
                idQG = rs.getLong(columnIndex++);
                if (!rs.wasNull()) {  
                  wearer.getCustomer().setFirstIssueGrade(new QualityGrade(idQG));
                  wearer.getCustomer().getFirstIssueGrade().setPriority(rs.getInt(columnIndex++));
                  wearer.getCustomer().getFirstIssueGrade().setCode(rs.getString(columnIndex++));
                }
                else
                  columnIndex+=2;
                // SORTCUSTOMER_ID has no companion columns, so nothing is skipped when it is null.
                long id = rs.getLong(columnIndex++);
                if (!rs.wasNull()) {  
                  wearer.getCustomer().setSortCustomer(new Customer(id));
                }
                idQG = rs.getLong(columnIndex++);
                if (!rs.wasNull()) {  
                  wearer.getCustomer().setFirstDaysGrade(new QualityGrade(idQG));
                  wearer.getCustomer().getFirstDaysGrade().setPriority(rs.getInt(columnIndex++));
                  wearer.getCustomer().getFirstDaysGrade().setCode(rs.getString(columnIndex++));
                }
                else
                  columnIndex+=2;
                wearer.getCustomer().setDaysSpecialGrade(rs.getShort(columnIndex++));
                
            }
            // Flex fields are loaded only when the FLEXFIELDS module is installed. They are keyed
            // by the wearer ID and the type name "Wearer".
            if (systemSettingsAndModulesMgr.hasModule(ABSModules.FLEXFIELDS))
            {
              wearer.setAllDialogFlexFields(pdDialogFlexFields.loadAll(wearer.getID(), "Wearer"));
            }

            // The first result set and statement are closed here because both variables are reused
            // for the employment query. The finally block closes only the objects that are current
            // at that point.
            rs.close();
            stmt.close();

            // load employments
            sqlStatement = "select WEMP.WEAREREMPLOYMENT_ID,\n"
                    + "       WEMP.SEQUENCENUMBER,\n"
                    + "       WEMP.DISTRIBUTIONPOINT_ID,\n"
                    + "       WEMP.WEARERFUNCTION_ID,\n"
                    + "       WEMP.FLAG_ID,\n"
                    + "       WEMP.DELIVERYPOINT_ID,\n"
                    + "       WEMP.LOCKER_ID,\n"
                    + "       WEMP.GARMENTDISPENSER_ID,\n"
                    + "       WEMP.DISPENSECREDIT,\n"
                    + "       WEMP.FLAGSTARTDATE,\n"
                    + "       WEMP.SYSTEMUSER_ID,\n"
                    + "       WEMP.TIMESTAMP,\n"
                    + "       WEMP.CARDNUMBER,\n"
                    + "       WEMP.GARMENTSBUDGETCHANGEDATE,\n"
                    + "       WEMP.EMBROIDERYLETTERINGLINE1,\n"
                    + "       WEMP.EMBROIDERYLETTERINGLINE2,\n"
                    + "       WEMP.EMBROIDERYLETTERINGLINE3,\n"
                    + "       DP.DISTRIBUTIONPOINTNUMBER,\n"
                    + "       DP.DESCRIPTION,\n"
                    + "\t\t\t  DP.ACTIVE,"
                    + "        DT.DEPARTMENT_ID,\n"
                    + "       DT.DEPARTMENTNUMBER, DT.ONLYRENTORSALESITEMS,\n"
                    + "       DT.DESCRIPTION,\n"
                    + "\t\t\t  DT.ACTIVE,"
                    + "        CC.COSTCENTER_ID,\n"
                    + "       CC.CODE,\n"
                    + "       CC.DESCRIPTION,\n"
                    + "       CC2.COSTCENTER_ID, \n"
                    + "       CC2.CODE, \n"
                    + "       CC2.DESCRIPTION,"
                    + "         F.FLAGTYPE, F.CODE,\n"
                    + "       DEP.CODE, DEP.ACTIVE,\n"
                    + "       WF.CODE, WF.DESCRIPTION,\n"
                    + "       GD.CODE, GD.DESCRIPTION, GD.DELIVERYPOINT_ID,"
                    + "\t\t\t  DEP1.CODE, DEP1.DESCRIPTION, DEP1.ACTIVE,\n"
                    + "       LL.LOCKER, LL.BANK, LL.DELIVERYPOINT_ID,\n"
                    + "       DEP2.CODE, DEP2.DESCRIPTION, DEP2.ACTIVE,"
                    + "  \t\t\tQG.QUALITYGRADE_ID, QG.PRIORITY,"
                    + " WEMP.EXTERNALLOCKER_ID,"
                    + " (select L.BANK from LOCKER L where L.LOCKER_ID = WEMP.EXTERNALLOCKER_ID)  ,"
                    + " (select L.LOCKER from LOCKER L where L.LOCKER_ID =  WEMP.EXTERNALLOCKER_ID),\n"
                    + "       WF.CODE, WF.DESCRIPTION, WEMP.WEARERFUNCTIONSUBTYPE_ID\n"
                    + " ,  (select WFS.CODE from WEARERFUNCTIONSUBTYPE WFS where WFS.WEARERFUNCTIONSUBTYPE_ID = WEMP.WEARERFUNCTIONSUBTYPE_ID)\n"
                    + " ,  (select WFS.DESCRIPTION from WEARERFUNCTIONSUBTYPE WFS where WFS.WEARERFUNCTIONSUBTYPE_ID = WEMP.WEARERFUNCTIONSUBTYPE_ID)\n"
                    + "  from WEAREREMPLOYMENT  WEMP left outer join FLAG F on F.FLAG_ID = WEMP.FLAG_ID\n"
                    + "       left outer join DELIVERYPOINT DEP on DEP.DELIVERYPOINT_ID = WEMP.DELIVERYPOINT_ID\n"
                    + "       left outer join "
                    + "              (WEARERFUNCTION WF left outer join QUALITYGRADE QG on WF.SPECIALMINIMUMGRADE_ID = QG.QUALITYGRADE_ID )"
                    + " on WEMP.WEARERFUNCTION_ID = WF.WEARERFUNCTION_ID"
                    + "        left outer join  \t\t\t\t\t\t"
                    + " (GARMENTDISPENSER GD join DELIVERYPOINT DEP1 on DEP1.DELIVERYPOINT_ID = GD.DELIVERYPOINT_ID)"
                    + " on GD.GARMENTDISPENSER_ID = WEMP.GARMENTDISPENSER_ID\n"
                    + "       left outer join\n"
                    + "            (LOCKER LL join DELIVERYPOINT DEP2 on DEP2.DELIVERYPOINT_ID = LL.DELIVERYPOINT_ID) on LL.LOCKER_ID = WEMP.LOCKER_ID,\n"
                    + "       DISTRIBUTIONPOINT DP,\n"
                    + "       DEPARTMENT        DT,\n"
                    + "       COSTCENTER        CC, COSTCENTER CC2\n"
                    + " where WEMP.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID\n"
                    + "   and DP.DEPARTMENT_ID = DT.DEPARTMENT_ID\n"
                    + "   and DT.COSTCENTER_ID = CC.COSTCENTER_ID\n"
                    + "   and CC2.COSTCENTER_ID = DP.COSTCENTER_ID \n"
                    + "   and WEMP.WEARER_ID = ?\n"
                    + " order by SEQUENCENUMBER\n"
                    + " ";
            
            // Rows come back ordered by sequence number, so the list keeps that order.
            stmt = connection.prepareStatement(sqlStatement);
            stmt.setLong(1, wearer.getID());

            rs = stmt.executeQuery();
            // The fetch size is only a capacity hint for the list. A value of 0 is allowed.
            employments = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                // The column position restarts at 1 for each employment row.
                columnIndex = 1;
                long id = rs.getLong(columnIndex++);
                WearerEmployment weareremployment = new WearerEmployment(id);
                
                // Each employment is marked with database flag 'X' right after loading.
                weareremployment.setDbFlag('X');
                // Only the wearer ID is set on each employment, not the wearer object being
                // filled.
                weareremployment.setWearer(new Wearer(wearer.getID()));
                weareremployment.setSequenceNumber(rs.getShort(columnIndex++));
                weareremployment.setDistributionPoint(new DistributionPoint(rs.getLong(columnIndex++)));
                id = rs.getLong(columnIndex++);
                if (!rs.wasNull()) {
                  weareremployment.setWearerFunction(new WearerFunction(id));
                }
                id = rs.getLong(columnIndex++);
                if (!rs.wasNull()) {
                    weareremployment.setFlag(new Flag(id));
                }
                id = rs.getLong(columnIndex++);
                if (!rs.wasNull()) {
                  weareremployment.setDeliveryPoint(new DeliveryPoint(id));
                }   
                id = rs.getLong(columnIndex++);
                if (!rs.wasNull()) {
                  weareremployment.setLocker(new Locker(id));
                }                                
                id = rs.getLong(columnIndex++);
                if (!rs.wasNull()) {
                  weareremployment.setGarmentDispenser(new GarmentDispenser(id));
                  // A separate instance is kept as the previous dispenser, so changes made to the
                  // current one do not alter it.
                  weareremployment.setPrevGarmentDispenser(new GarmentDispenser(id));
                }    
                weareremployment.setDispenseCredit(rs.getInt(columnIndex++));
                // A null flag start date leaves the employment's default value in place instead of
                // setting null.
                Date date = rs.getDate(columnIndex++);
                if (!rs.wasNull()) {
                  weareremployment.setFlagStartDate(date);
                }
                weareremployment.setSystemUserID(rs.getLong(columnIndex++));
                weareremployment.setTimestamp(rs.getTimestamp(columnIndex++));
                // The same column is read twice, without advancing, to store both the current and
                // previous card number.
                weareremployment.setCardNumber(rs.getString(columnIndex));
                weareremployment.setPrevCardNumber(rs.getString(columnIndex++));
                weareremployment.setGarmentsBudgetChangeDate(rs.getDate(columnIndex++));
                // embroidery lettering
                weareremployment.setEmbroideryLetteringLine1(rs.getString(columnIndex++));
                weareremployment.setEmbroideryLetteringLine2(rs.getString(columnIndex++));
                weareremployment.setEmbroideryLetteringLine3(rs.getString(columnIndex++));
                //-------------------------
                weareremployment.getDistributionPoint().setDistributionPointNumber(rs.getLong(columnIndex++));
                weareremployment.getDistributionPoint().setDescription(rs.getString(columnIndex++));   
                weareremployment.getDistributionPoint().setActive("Y".equals(rs.getString(columnIndex++)));
 
                weareremployment.getDistributionPoint().setDepartment(new Department(rs.getLong(columnIndex++)));
                weareremployment.getDistributionPoint().getDepartment().setNumber(rs.getLong(columnIndex++));
                weareremployment.getDistributionPoint().getDepartment().setOnlyRentOrSalesItems(rs.getInt(columnIndex++));
                weareremployment.getDistributionPoint().getDepartment().setDescription(rs.getString(columnIndex++));
                weareremployment.getDistributionPoint().getDepartment().setActive("Y".equals(rs.getString(columnIndex++)));
                weareremployment.getDistributionPoint().getDepartment().setCostCenter(new CostCenter(rs.getLong(columnIndex++)));
                weareremployment.getDistributionPoint().getDepartment().getCostCenter().setCode(rs.getString(columnIndex++));
                weareremployment.getDistributionPoint().getDepartment().getCostCenter().setDescription(rs.getString(columnIndex++));
                weareremployment.getDistributionPoint().setCostCenter(new CostCenter(rs.getLong(columnIndex++)));
                weareremployment.getDistributionPoint().getCostCenter().setCode(rs.getString(columnIndex++));
                weareremployment.getDistributionPoint().getCostCenter().setDescription(rs.getString(columnIndex++));
                // Flag, delivery point and wearer function details are read only when their ID
                // column was non-null earlier in the row. Otherwise their 2 columns each are
                // skipped.
                if (weareremployment.getFlag()!=null){
                  weareremployment.getFlag().setFlagType(rs.getShort(columnIndex++));
                  weareremployment.getFlag().setCode(rs.getString(columnIndex++));
                } else {
                  columnIndex += 2;
                }
                if (weareremployment.getDeliveryPoint()!=null){
                  weareremployment.getDeliveryPoint().setCode(rs.getString(columnIndex++));
                  weareremployment.getDeliveryPoint().setActive("Y".equals(rs.getString(columnIndex++)));
                } else {
                  columnIndex += 2;
                } 
                if (weareremployment.getWearerFunction()!=null){
                  weareremployment.getWearerFunction().setCode(rs.getString(columnIndex++));
                  weareremployment.getWearerFunction().setDescription(rs.getString(columnIndex++));
                } else {
                  columnIndex += 2;
                }
                // Dispenser and locker each take 6 columns: code or locker, description or bank,
                // delivery point ID, and that delivery point's code, description and active flag.
                if (weareremployment.getGarmentDispenser()!=null){
                  weareremployment.getGarmentDispenser().setCode(rs.getString(columnIndex++));
                  weareremployment.getGarmentDispenser().setDescription(rs.getString(columnIndex++));
                  weareremployment.getGarmentDispenser().setDeliveryPoint(new DeliveryPoint(rs.getLong(columnIndex++)));
                  weareremployment.getGarmentDispenser().getDeliveryPoint().setCode(rs.getString(columnIndex++));
                  weareremployment.getGarmentDispenser().getDeliveryPoint().setDescription(rs.getString(columnIndex++));
                  weareremployment.getGarmentDispenser().getDeliveryPoint().setActive("Y".equals(rs.getString(columnIndex++)));
                  // For pool wearers, records whether a COG quantity exists for this employment.
                  // This applies only when the employment has a dispenser.
                  if (wearer.isDummyForPool()){
                    weareremployment.setExistUniqueItemNonPool(pdWearerInventory.existsCOGQuantity(weareremployment.getID()));
                  }
                } else {
                  columnIndex += 6;
                }
                if (weareremployment.getLocker()!=null){
                  weareremployment.getLocker().setLocker(rs.getString(columnIndex++));
                  weareremployment.getLocker().setBank(rs.getString(columnIndex++));
                  weareremployment.getLocker().setDeliveryPoint(new DeliveryPoint(rs.getLong(columnIndex++)));
                  weareremployment.getLocker().getDeliveryPoint().setCode(rs.getString(columnIndex++));
                  weareremployment.getLocker().getDeliveryPoint().setDescription(rs.getString(columnIndex++));
                  weareremployment.getLocker().getDeliveryPoint().setActive("Y".equals(rs.getString(columnIndex++)));
                } else {
                  columnIndex += 6;
                }
                
                // --- WEARER INVENTORIES: -----------------------------------
                weareremployment.setWearerInventories(pdWearerInventory.getInfoCollectionExtended(weareremployment.getID(),
                                                                                                wearer.getCustomer().getID(),
                                                                                                false));
                
                //------ PRICE: -----------------------------------------------
                weareremployment.setActualPrice(pdWearerEmpPrice.getActualPrice(weareremployment.getID()));

                // Default prices are all WearerEmpPrice rows for this employment, loaded through
                // the generic loader.
                weareremployment.setDefaultPrices(genericLoadAll(weareremployment.getID(),WearerEmpPrice.class));

                // An employment counts as having all standard products when none of its function's
                // products are left unadded for this wearer and sequence number.
                if (weareremployment.getWearerFunction()!=null){
                  // all products added flag:
                  weareremployment.setAllStdProductsAdded(pdWearerInventory.getNoOfNotAddedProducts(weareremployment.getWearerFunction().getID(),
                                                                                                wearer.getID(), weareremployment.getSequenceNumber()) == 0); 
                  // These are the special minimum grade ID and priority from the outer join on the
                  // wearer function. Without a function both columns are skipped. Without a grade
                  // only the priority column is skipped.
                  long idq = rs.getLong(columnIndex++);
                  if (!rs.wasNull()) {
                    weareremployment.getWearerFunction().setSpecialMinimumGrade(new QualityGrade(idq));
                    weareremployment.getWearerFunction().getSpecialMinimumGrade().setPriority(rs.getInt(columnIndex++));
                  } else
                    columnIndex++;
                }else
                columnIndex+=2;
                  
                // The external locker's bank and locker are read in that order, matching the two
                // sub-selects.
                id = rs.getLong(columnIndex++); // external locker
                if (!rs.wasNull()) {
                    weareremployment.setExternalLocker(new Locker(id));
                    weareremployment.getExternalLocker().setBank(rs.getString(columnIndex++));
                    weareremployment.getExternalLocker().setLocker(rs.getString(columnIndex++));
                }else{
                    columnIndex +=2;
                } 
                // WF.CODE and WF.DESCRIPTION are selected a second time at this position and are
                // read again here to keep the position aligned.
                if (weareremployment.getWearerFunction()!=null){
                  weareremployment.getWearerFunction().setCode(rs.getString(columnIndex++));
                  weareremployment.getWearerFunction().setDescription(rs.getString(columnIndex++));
                } else {
                  columnIndex += 2;
                }
                
                // The subtype is the last group in the row, so its description is read without
                // advancing the counter.
                id = rs.getLong(columnIndex++);  
                if (!rs.wasNull()) {
                   weareremployment.setWearerFunctionSubtype(new WearerFunctionSubtype(id));
                   weareremployment.getWearerFunctionSubtype().setCode(rs.getString(columnIndex++));
                   weareremployment.getWearerFunctionSubtype().setDescription(rs.getString(columnIndex));
                }
                
                //--- Main Customer DeliveryPoint data:
                if (wearer.getCustomer().getSortCustomer()!=null){
                  long mainCustDelPoint = getMainCustomerDeliveryPointID(weareremployment.getID());
                  if (mainCustDelPoint > 0) {
                      weareremployment.setMainCustDeliveryPoint(new DeliveryPoint(mainCustDelPoint));
                  }
                }
                employments.add(weareremployment);
            }
            wearer.setWearerEmployments(employments);
        } catch (SQLException e) {
            // Any SQL error goes to the server exception handler, and result set and statement are
            // still closed by the finally block.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return wearer;
    }

}
