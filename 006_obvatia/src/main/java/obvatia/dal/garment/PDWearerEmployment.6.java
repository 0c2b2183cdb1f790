package obvatia.dal.garment;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.MarketSegment;
import obvatia.bl.customer.MasterAccount;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.GarmentDispenser;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.plant.ServiceTeam;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Repository;

@Repository
public class PDWearerEmployment extends PDPOChild<WearerEmployment> {
	private PDLabelLayout pdLabelLayout;
	/**
	 * feed the wearer employment with related datas
	 * 
	 * @param wemp
	 * @throws ServerArchipelException
	 */
	public void loadRelatedInfo(WearerEmployment wemp) throws ServerArchipelException {
		// The connection belongs to the current Transaction, so only the result set and statement
		// are closed in the finally block.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Every read below is by column position, so adding, removing or reordering a select
			// item means renumbering the reads (WEMP.SEQUENCENUMBER appears twice, as columns 22
			// and 30). The cost centers, distribution point, department, customer and delivery
			// point are inner joins, so if any of them is missing no row comes back and the method
			// throws.
			String sqlStatement = "select"
					+ " WEMP.WEARER_ID,"
					+ " WEARER.WEARERNUMBER,"
					+ " WEARER.FULLNAME,"
					+ " WEMP.DISTRIBUTIONPOINT_ID,"
					+ " DIP.DISTRIBUTIONPOINTNUMBER,"
					+ " DIP.DESCRIPTION,"
					+ " DIP.DEPARTMENT_ID,"
					+ " DEP.DEPARTMENTNUMBER,"
					+ " DEP.DESCRIPTION,"
					+ " DEP.CUSTOMER_ID,"
					+ " CUST.CUSTOMERNUMBER,"
					+ " CUST.NAME,"
					+ " CUST.RETURNGARMENTS,"
					+ " WEMP.FLAG_ID,"
					+ " WEMP.FLAGSTARTDATE,"
					+ " WEARER.FLAG_ID,"
					+ " WEARER.FLAGSTARTDATE,"
					+ " WEARER.REMARK,"
					+ " WEMP.LOCKER_ID,"
					+ " WEMP.GARMENTDISPENSER_ID,"
					+ " WEMP.DELIVERYPOINT_ID,"
					+ " WEMP.SEQUENCENUMBER,"
					+ " CUST.OUTSCANSORT,"
					+ " CUST.CODELABELLAYOUT_ID,"
					+ " LLCUSTCODE.CODE,"
					+ " LLCUSTCODE.DESCRIPTION,"
					+ " LLWFCODE.LABELLAYOUT_ID,"
					+ " LLWFCODE.CODE,"
					+ " LLWFCODE.DESCRIPTION,"
					+ " WEMP.SEQUENCENUMBER,"
					+ " CUST.chargewashfirstissue,"
					+ " CUST.CUSTOMERRELATED,"
					+ " CUST.DEBTOR_ID,"
					+ " CUST.MASTERACCOUNT_ID,"
					+ " CUST.swingsuitdelivery,"
					+ " WEMP.DISPENSECREDIT,"
					+ " WEMP.SYSTEMUSER_ID,"
					+ " WEMP.TIMESTAMP,"
					+ " WEMP.WEARERFUNCTION_ID,"
					+ " CUST.GARMENTINSURANCE,"
					+ " WEARER.DUMMYFORPOOL,"
					+ " DIP.DELIVERYPOINT_ID,"
					+ " DELP.SORTADDRESS,"
					+ " CUST.SERVICETEAM_ID,"
					+ " CUST.DEPOSITSTOCKALLOWED,"
					+ " CUST.OUTSCANCONFIRMWEARERCHNG,"
					+ " CUST.flatratedtypecharge,"
					+ " CUST.CHARGEPRECHARGES,"
					+ " DEP.PLANTDEPARTMENT_ID,"
					+ "CUST.PLANTDEPARTMENT_ID,"
					+ " CC.COSTCENTER_ID,"
					+ " CC.CODE,"
					+ " CC.DESCRIPTION,"
					+ " CC2.COSTCENTER_ID,"
					+ " CC2.CODE,"
					+ " CC2.DESCRIPTION,"
					+ " CUST.VARIABLESERVICES,"
					+ " CUST.defaultbusinessunit_id,"
					+ " WEARER.customeremployeenumber,"
					+ " DELP.CODE,"
					+ " CUST.COMMONCUSTOMER_ID,"
					+ " CUST.OTHERCUSTOMER_ID,"
					+ " CUST.SHOWREASONCODEOUTSCAN,"
					+ " WEARER.DATEINACTIVE,"
					+ " CUST.MARKETSEGMENT_ID"
					+ " from WEARER,"
					+ " DISTRIBUTIONPOINT DIP,"
					+ " DEPARTMENT DEP,"
					+ " COSTCENTER CC,"
					+ " COSTCENTER CC2"
					+ "       , CUSTOMER CUST"
					+ "         left outer join LABELLAYOUT LLCUSTCODE on LLCUSTCODE.LABELLAYOUT_ID = CUST.CODELABELLAYOUT_ID"
					+ "     , WEAREREMPLOYMENT WEMP"
					+ "         left outer join "
					+ "               (WEARERFUNCTION WEARERFUNC left outer join LABELLAYOUT LLWFCODE "
					+ "                      on LLWFCODE.LABELLAYOUT_ID = WEARERFUNC.CODELABELLAYOUT_ID )"
					+ "             on WEARERFUNC.WEARERFUNCTION_ID = WEMP.WEARERFUNCTION_ID "
					+ " , DELIVERYPOINT DELP"
					+ " where WEMP.WEAREREMPLOYMENT_ID = ?"
					+ " and WEMP.WEARER_ID = WEARER.WEARER_ID"
					+ " and WEMP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID"
					+ " and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID"
					+ " and DEP.CUSTOMER_ID = CUST.CUSTOMER_ID"
					+ " and DELP.DELIVERYPOINT_ID = DIP.DELIVERYPOINT_ID"
					+ " and CC.COSTCENTER_ID = DEP.COSTCENTER_ID "
					+ " AND CC2.COSTCENTER_ID = DIP.COSTCENTER_ID ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wemp.getID());
			rs = stmt.executeQuery();
			// Only the first row is read, since the employment ID is bound as the single
			// parameter.
			if (rs.next()) {
				wemp.setWearer(new Wearer(rs.getLong( 1)));
				wemp.getWearer().setWearerNumber(rs.getLong( 2));
				wemp.getWearer().setFullName(rs.getString( 3));
				// Column 64 sits near the end of the list; the indexed reads do not follow select
				// order.
				wemp.getWearer().setDateInactive(rs.getDate(64));
				// This value is overwritten by column 22 further down; both columns hold
				// WEMP.SEQUENCENUMBER.
				wemp.setSequenceNumber(rs.getShort( 30));
				wemp.setDistributionPoint(new DistributionPoint(rs.getLong( 4)));
				wemp.getDistributionPoint().setDistributionPointNumber(rs.getLong( 5));
				wemp.getDistributionPoint().setDescription(rs.getString( 6));
				wemp.getDistributionPoint().setDepartment(new Department(rs.getLong( 7)));
				wemp.getDistributionPoint().getDepartment().setNumber(rs.getLong( 8));
				wemp.getDistributionPoint().getDepartment().setDescription(rs.getString( 9));
				wemp.getDistributionPoint().getDepartment().setCustomer(new Customer(rs.getLong(10)));
				wemp.getDistributionPoint().getDepartment().getCustomer().setNumber(rs.getLong(11));
				wemp.getDistributionPoint().getDepartment().getCustomer().setName(rs.getString(12));
				wemp.getDistributionPoint().getDepartment().getCustomer().setReturnGarments(rs.getInt(13));
				wemp.getDistributionPoint().getDepartment().getCustomer().setOutScanSort(rs.getInt(23));
				// The wearer shares the department's Customer object, so later setters called
				// through getWearer().getCustomer() change this same customer.
				wemp.getWearer().setCustomer(wemp.getDistributionPoint().getDepartment().getCustomer());
				// rs.wasNull() refers to the most recent getLong. It must run right after that
				// read, before any other column is read.
				long id = rs.getLong(14);
				wemp.setFlag(rs.wasNull() ? null : new Flag(id));
				wemp.setFlagStartDate(rs.getDate(15));
				if (wemp.getFlag() != null) {
					// Only the employment flag is fully loaded; the wearer flag at column 16 keeps
					// just its ID.
					genericLoadInfo(wemp.getFlag());
				}
				wemp.setDispenseCredit(rs.getInt(36));
				wemp.setSystemUserID(rs.getLong(37));
				wemp.setTimestamp(rs.getTimestamp(38));
				id = rs.getLong(39);
				if (rs.wasNull()) {
					wemp.setWearerFunction(null);
				}
				else {
					wemp.setWearerFunction(new WearerFunction(id));
					genericLoadInfo(wemp.getWearerFunction());
				}
				id = rs.getLong(16);
				wemp.getWearer().setFlag(rs.wasNull() ? null : new Flag(id));
				wemp.getWearer().setFlagStartDate(rs.getDate(17));
				wemp.getWearer().setRemark(rs.getString(18));
				id = rs.getLong (19);
				if (!rs.wasNull()) {
					wemp.setLocker(new Locker(id));
				} else {
					wemp.setLocker(null);
				}
				id = rs.getLong(20);
				if (!rs.wasNull()) {
					wemp.setGarmentDispenser(new GarmentDispenser(id));
					// The previous dispenser starts out equal to the current one, so a later
					// change can be compared against the value loaded here.
					wemp.setPrevGarmentDispenser(new GarmentDispenser(id));
				}
				else {
					wemp.setGarmentDispenser(null);
				}
				id = rs.getLong(21);
				if (!rs.wasNull()) {
					wemp.setDeliveryPoint(new DeliveryPoint(id));
				} else {
					wemp.setDeliveryPoint(null);
				}
				wemp.setSequenceNumber(rs.getShort(22));

				// The code label layout is chosen in order: the wearer function's layout (27),
				// then the customer's layout (24), then the default layout 1.
				LabelLayout codeLabelLayout = null;
				id = rs.getLong(27);
				if (!rs.wasNull()) {
					codeLabelLayout = new LabelLayout(id, rs.getString(28), rs.getString(29));
				} else {
					id = rs.getLong(24);
					if (!rs.wasNull()) {
						codeLabelLayout = new LabelLayout(id, rs.getString(25) , rs.getString(26));
					}
				}
				// Recuperation de la zone code par defaut
				if (codeLabelLayout == null) {
					codeLabelLayout = pdLabelLayout.getDefaultLabelLayout(1);
				}
				wemp.getDistributionPoint().getDepartment().getCustomer().setCodeLabelLayout(codeLabelLayout);
				wemp.getDistributionPoint().getDepartment().getCustomer().setChargeWashFirstIssue("Y".equals(rs.getString(31)));
				wemp.getDistributionPoint().getDepartment().getCustomer().setCustomerRelated(rs.getInt(32));
				wemp.getDistributionPoint().getDepartment().getCustomer().setDebtor(new Debtor(rs.getLong(33)));
				wemp.getDistributionPoint().getDepartment().getCustomer().setMarketSegment(new MarketSegment(rs.getLong(65)));
				wemp.getDistributionPoint().getDepartment().getCustomer().setMasterAccount(new MasterAccount(rs.getLong(34)));
				wemp.getDistributionPoint().getDepartment().getCustomer().setSwingSuitDelivery("Y".equals(rs.getString(35)));
				wemp.getDistributionPoint().getDepartment().getCustomer().setGarmentInsurance(rs.getInt(40));
				wemp.getWearer().setDummyForPool("Y".equals(rs.getString(41)));
				wemp.getDistributionPoint().setDeliveryPoint(new DeliveryPoint(rs.getLong(42)));
				wemp.getDistributionPoint().getDeliveryPoint().setSortAddress(rs.getString(43));
				long id44 = rs.getLong(44);
				if (rs.wasNull()) {
					wemp.getDistributionPoint().getDepartment().getCustomer().setServiceTeam(null);
				} else {
					wemp.getDistributionPoint().getDepartment().getCustomer().setServiceTeam(new ServiceTeam(id44));
				}
				// The delivery point read from column 21 is replaced by the dispenser's, or
				// failing that the locker's. The dispenser is checked first, and genericLoadInfo
				// must run before getDeliveryPoint() is read.
				if (wemp.getGarmentDispenser() != null) {
					genericLoadInfo(wemp.getGarmentDispenser());
					wemp.setDeliveryPoint(wemp.getGarmentDispenser().getDeliveryPoint());
				}
				else if (wemp.getLocker() != null) {
					genericLoadInfo(wemp.getLocker());
					wemp.setDeliveryPoint(wemp.getLocker().getDeliveryPoint());
				}
				wemp.getDistributionPoint().getDepartment().getCustomer().setDepositStockAllowed("Y".equals(rs.getString(45)));
				wemp.getDistributionPoint().getDepartment().getCustomer().setOutscanconfirmwearerchng("Y".equals(rs.getString(46)));
				wemp.getDistributionPoint().getDepartment().getCustomer().setFlatRatedTypeCharge("Y".equals(rs.getString(47)));
				wemp.getDistributionPoint().getDepartment().getCustomer().setChargePreCharge("Y".equals(rs.getString(48)));
				long id49 = rs.getLong(49);
				if (rs.wasNull()) {
					wemp.getDistributionPoint().getDepartment().setPlantDepartment(null);
				} else {
					wemp.getDistributionPoint().getDepartment().setPlantDepartment(new PlantDepartment(id49));
				}
				long id50 = rs.getLong(50);
				if (rs.wasNull()) {
					wemp.getDistributionPoint().getDepartment().getCustomer().setPlantDepartment(null);
				} else {
					wemp.getDistributionPoint().getDepartment().getCustomer().setPlantDepartment(new PlantDepartment(id50));
				}
				// Columns 51 to 63 are read in select order through idx: department cost center,
				// distribution point cost center, then the customer and delivery point fields.
				int idx = 51;
				CostCenter cc = new CostCenter(rs.getLong(idx++));
				cc.setCode(rs.getString(idx++));
				cc.setDescription(rs.getString(idx++));
				wemp.getDistributionPoint().getDepartment().setCostCenter(cc);
				CostCenter cc2 = new CostCenter(rs.getLong(idx++));
				cc2.setCode(rs.getString(idx++));
				cc2.setDescription(rs.getString(idx++));
				wemp.getDistributionPoint().setCostCenter(cc2);
				wemp.getWearer().getCustomer().setVariableServices(rs.getInt(idx++));
				wemp.getWearer().getCustomer().setDefaultBU(new BusinessUnit(rs.getLong(idx++)));
				wemp.getWearer().setCustomerEmployeeNumber(rs.getString(idx++));
				wemp.getDistributionPoint().getDeliveryPoint().setCode(rs.getString(idx++));
				wemp.getDistributionPoint().getDepartment().getCustomer().setCommonCustomer(new Customer(rs.getLong(idx++)));
				wemp.getDistributionPoint().getDepartment().getCustomer().setOtherCustomer(new Customer(rs.getLong(idx++)));
				// "Y" is compared ignoring case here, while the other Y/N flags above are case
				// sensitive.
				wemp.getDistributionPoint().getDepartment().getCustomer().setShowReasonCodeOutscan("Y".equalsIgnoreCase(rs.getString(idx++)));
			}
			else {
				// A missing employment, or one lacking any inner-joined row, ends up here.
				throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
			}
		} catch (SQLException e) {	
			// SQL errors are passed to the server handler and not rethrown directly.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	/**
	 * Load the wearer employments in arguments with data needed for printqueue
	 * 
	 * @param wearerEmploymentList
	 * @throws ServerArchipelException
	 */
	public void loadInfoForPrintQueue(List<WearerEmployment> wearerEmploymentList) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			StringBuffer sqlStatement = new StringBuffer();
			// The delivery address comes from the employment's own delivery point, else from the
			// locker's delivery point, else from the dispenser's. That one address is attached to
			// whichever of these objects is loaded.
			sqlStatement.append("select WEMP.WEAREREMPLOYMENT_ID, WEMP.DISTRIBUTIONPOINT_ID, DIP.DEPARTMENT_ID, DEP.DEPARTMENTNUMBER, DEP.DESCRIPTION,"
			    +"\nDIP.DISTRIBUTIONPOINTNUMBER, DIP.DESCRIPTION,"
			    +"\ncoalesce (DP.DELIVERYADDRESS_ID,"
			    +"\n         (select P.DELIVERYADDRESS_ID from DELIVERYPOINT P where P.DELIVERYPOINT_ID = LOCKER.DELIVERYPOINT_ID),"
			    +"\n         (select P.DELIVERYADDRESS_ID from DELIVERYPOINT P where P.DELIVERYPOINT_ID = GDISP.DELIVERYPOINT_ID)),"
			    +"\nWEMP.DELIVERYPOINT_ID, DP.CODE, DP.DESCRIPTION,"
			    +"\nWEMP.WEARER_ID, WEARER.WEARERNUMBER, WEARER.CUSTOMEREMPLOYEENUMBER,"
			    +"\nWEARER.SEARCHNAME, WEARER.FULLNAME, WEARER.EMBLEMNAME,"
			    +"\nWEMP.SEQUENCENUMBER, WEARER.SEX, WEMP.GARMENTDISPENSER_ID, GDISP.CODE, GDISP.DELIVERYPOINT_ID,"
			    +"\nWEMP.LOCKER_ID, LOCKER.BANK, LOCKER.LOCKER, LOCKER.DELIVERYPOINT_ID,"
			    +"\nWEMP.WEARERFUNCTION_ID, WF.CODE, WF.DESCRIPTION,WF.SPECIALMINIMUMGRADE_ID, QG.CODE,"
			    +"\nWEARER.FIRSTNAME, WEARER.REMARK, DEP.LEGACYDEPARTMENTCODE, WEARER.MYGENDER"
			    +"\nfrom WEAREREMPLOYMENT WEMP join WEARER on WEMP.WEARER_ID = WEARER.WEARER_ID"
			    +"\njoin DISTRIBUTIONPOINT DIP on WEMP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID"
			    +"\njoin DEPARTMENT DEP on DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID "
			    +"\nleft outer join GARMENTDISPENSER GDISP on WEMP.GARMENTDISPENSER_ID = GDISP.GARMENTDISPENSER_ID"
			    +"\nleft outer join LOCKER on WEMP.LOCKER_ID = LOCKER.LOCKER_ID"
			    +"\nleft outer join DELIVERYPOINT DP on WEMP.DELIVERYPOINT_ID = DP.DELIVERYPOINT_ID"
			    +"\nleft outer join (WEARERFUNCTION WF left outer join QUALITYGRADE QG on WF.SPECIALMINIMUMGRADE_ID = QG.QUALITYGRADE_ID)"
			    +"\n     on WEMP.WEARERFUNCTION_ID = WF.WEARERFUNCTION_ID"
			    +"\nwhere ");
			// One placeholder is created per list element, so an empty list leaves no condition to
			// bind.
			sqlStatement.append(prepareConditionsForSqlInSplitted("WEMP.WEAREREMPLOYMENT_ID", wearerEmploymentList.size()));
			stmt = con.prepareStatement(sqlStatement.toString());
			int idx=1;
			// Parameters are bound in list order, matching the placeholders built above.
			for (WearerEmployment wearerEmployment:wearerEmploymentList) {
				stmt.setLong(idx++, wearerEmployment.getID() );
			}
			rs = stmt.executeQuery();
			while(rs.next()) {
				// Reads are positional. Every null branch below advances idx past the columns it
				// skips, so the columns that follow stay aligned.
				idx=1;
				long wempID = rs.getLong (idx++);
				// Rows are matched back to the caller's objects by ID. If the list holds the same
				// ID twice, only the first match is filled; if no match is found, get(0) throws.
				WearerEmployment wearerEmployment = wearerEmploymentList.stream().filter(wemp->wemp.getID()==wempID).collect(Collectors.toList()).get(0);
				wearerEmployment.setDistributionPoint(new DistributionPoint (rs.getLong (idx++)));
				wearerEmployment.getDistributionPoint().setDepartment(new Department (rs.getLong (idx++)));
				wearerEmployment.getDistributionPoint().getDepartment().setNumber(rs.getLong (idx++));
				wearerEmployment.getDistributionPoint().getDepartment().setDescription(rs.getString (idx++));
				wearerEmployment.getDistributionPoint().setDistributionPointNumber(rs.getLong (idx++));
				wearerEmployment.getDistributionPoint().setDescription(rs.getString (idx++));
				Address address = new Address(rs.getLong (idx++));
				// wasNull applies to the address column just read; a null address stays unset on
				// every delivery point below.
				if (rs.wasNull()) address = null;
				long deliveryPointID = rs.getLong (idx++);
				if (rs.wasNull()) {
					wearerEmployment.setDeliveryPoint(null);
					// The two skipped columns are DP.CODE and DP.DESCRIPTION.
					idx+=2;
				}
				else {
					wearerEmployment.setDeliveryPoint(new DeliveryPoint(deliveryPointID));
					wearerEmployment.getDeliveryPoint().setCode(rs.getString (idx++));
					wearerEmployment.getDeliveryPoint().setDescription(rs.getString (idx++));
					wearerEmployment.getDeliveryPoint().setDeliveryAddress(address);
				}
				wearerEmployment.setWearer(new Wearer (rs.getLong (idx++)));
				wearerEmployment.getWearer().setWearerNumber(rs.getLong (idx++));
				wearerEmployment.getWearer().setCustomerEmployeeNumber(rs.getString (idx++));
				wearerEmployment.getWearer().setSearchName(rs.getString (idx++));
				wearerEmployment.getWearer().setFullName (rs.getString (idx++));
				wearerEmployment.getWearer().setEmblemName (rs.getString (idx++));
				wearerEmployment.setSequenceNumber (rs.getShort (idx++));
				// charAt(0) needs a non-empty sex value. A null or empty value throws and reaches
				// the catch block below.
				wearerEmployment.getWearer().setSex (rs.getString (idx++).charAt(0));
				long garmentDispenserID = rs.getLong (idx++);
				if (rs.wasNull()) {
					wearerEmployment.setGarmentDispenser(null);
					// The two skipped columns are GDISP.CODE and GDISP.DELIVERYPOINT_ID.
					idx+=2;
				}
				else {
					wearerEmployment.setGarmentDispenser(new GarmentDispenser (garmentDispenserID));
					wearerEmployment.getGarmentDispenser().setCode(rs.getString (idx++));
					wearerEmployment.getGarmentDispenser().setDeliveryPoint(new DeliveryPoint (rs.getLong (idx++)));
					// The previous dispenser starts out equal to the current one, as in
					// loadRelatedInfo.
					wearerEmployment.setPrevGarmentDispenser(new GarmentDispenser (garmentDispenserID));
					wearerEmployment.getGarmentDispenser().getDeliveryPoint().setDeliveryAddress(address);
				}
				long lockerID= rs.getLong (idx++);
				if (rs.wasNull()) {
					wearerEmployment.setLocker(null);
					// The three skipped columns are the bank, the locker and the locker's delivery
					// point.
					idx+=3;
				} else {
					wearerEmployment.setLocker(new  Locker (lockerID));
					wearerEmployment.getLocker().setBank(rs.getString (idx++));
					wearerEmployment.getLocker().setLocker (rs.getString (idx++));
					wearerEmployment.getLocker().setDeliveryPoint(new DeliveryPoint (rs.getLong (idx++)));
					wearerEmployment.getLocker().getDeliveryPoint().setDeliveryAddress(address);
				}
				long wearerFunctionID = rs.getLong (idx++);
				if (rs.wasNull()) {
					wearerEmployment.setWearerFunction(null);
					// The four skipped columns are the function code, the description, the grade
					// ID and the grade code.
					idx+=4;
				} else {
					wearerEmployment.setWearerFunction(new  WearerFunction (wearerFunctionID));
					wearerEmployment.getWearerFunction().setCode(rs.getString (idx++));
					wearerEmployment.getWearerFunction().setDescription(rs.getString ( idx++));
					long qualityGradeID = rs.getLong (idx++);
					if (rs.wasNull()) {
						wearerEmployment.getWearerFunction().setSpecialMinimumGrade(null);
						// This skips QG.CODE only.
						idx+=1;
					}
					else {
						wearerEmployment.getWearerFunction().setSpecialMinimumGrade(new QualityGrade (qualityGradeID));
						wearerEmployment.getWearerFunction().getSpecialMinimumGrade().setCode(rs.getString (idx++));
					}
				}
				wearerEmployment.getWearer().setFirstName (rs.getString (idx++));
				wearerEmployment.getWearer().setRemark(rs.getString (idx++));
				wearerEmployment.getDistributionPoint().getDepartment().setLegacyDepartmentCode(rs.getString (idx++));
				wearerEmployment.getWearer().setMyGender(rs.getString (idx++));
				// With no direct delivery point, the locker's is used before the dispenser's. That
				// is the reverse of the order in loadRelatedInfo. Only such a fallback point is
				// loaded through genericLoadInfo.
				if (wearerEmployment.getDeliveryPoint() == null) {
					if (wearerEmployment.getLocker() != null) {
						wearerEmployment.setDeliveryPoint(wearerEmployment.getLocker().getDeliveryPoint());
					} else if (wearerEmployment.getGarmentDispenser() != null) {
						wearerEmployment.setDeliveryPoint(wearerEmployment.getGarmentDispenser().getDeliveryPoint());
					}
					if (wearerEmployment.getDeliveryPoint() != null) {
						genericLoadInfo(wearerEmployment.getDeliveryPoint());
					}
				}
				if (address != null) {
					genericLoadInfo(address);
				}
				
			}
		} catch (Exception e) {	
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
}
