package obvatia.dal.delivery;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteContainer;
import obvatia.bl.delivery.PackingNotePod;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.delivery.WeighingTicket;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.PlantDepartment;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.plant.PDEmployee;
import obvatia.dto.delivery.DTOPackingNoteAssembler;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSStringUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.springframework.stereotype.Repository;

@Repository
public class PDPackingNote extends PersistenceDelegate<PackingNote> {
	private PDEmployee pdEmployee;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    @SuppressWarnings({"null"})
	public ArrayList dynamicGetCollection(SelectionCriteria sc, boolean bulk) throws ServerArchipelException
	{
		// The two invoice status ids are looked up before the query is built because the test and
		// final invoice filters compare against them.
		long testInvoiceStatus = appServerCache.getStatusID("IN", "1", getSession().getLocale());
		long finalInvoiceStatus = appServerCache.getStatusID("IN", "2", getSession().getLocale());
		boolean hasPackingAssistantAndroid = systemSettingsAndModulesMgr.hasModule(ABSModules.PACKINGASSISTANTANDROID);
		boolean hasLinen = systemSettingsAndModulesMgr.hasModule(ABSModules.LINEN);

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ArrayList al = null;
		ResultSet rs = null;

		try {
			
			// Column 44 is removed from the visible columns before the column flags are computed,
			// so it is never read below.
			sc.getVisibleColumns().remove(Integer.valueOf(44));
			
			StringBuilder sqlStatement = new StringBuilder();
			
			sqlStatement.append("\tfrom PACKINGNOTE A\r\n") 
			.append("  left outer join ROUTE E\r\n")							 
			.append("    on A.ROUTE_ID = E.ROUTE_ID\t\r\n") 
			.append("  left outer join EMPLOYEE F\r\n")
			.append("    on A.EMPLOYEE_ID = F.EMPLOYEE_ID\r\n");

			// The parked-by employee join is added only with the linen or packing assistant
			// module, matching the extra select columns added in prepareDynamicSql. The join and
			// the select list must stay under the same condition.
			if(hasLinen || hasPackingAssistantAndroid) {
			sqlStatement.append("  left outer join EMPLOYEE PF\r\n")
			.append("    on A.PARKEDBYEMPLOYEE_ID = PF.EMPLOYEE_ID\r\n");
			}

			sqlStatement.append("  left outer join ROUTECONTROL L\r\n")
					.append("    on A.ROUTECONTROL_ID = L.ROUTECONTROL_ID\r\n")
					.append("  left outer join CONSIGNMENTNOTE CN\r\n")
					.append("    on A.CONSIGNMENTNOTE_ID = CN.CONSIGNMENTNOTE_ID\r\n")	 
			        .append("  left outer join REASONCODE R\r\n" )  
			        .append("    on A.FREEOFCHARGEREASON_ID = R.REASONCODE_ID\r\n")
			        .append("\t left outer join REASONCODE CRC\r\n")
			        .append("    on A.CORRECTIONREASONCODE_ID = CRC.REASONCODE_ID\r\n")
			        .append("  left outer join REASONCODE_DESC CRCD\r\n")
			        .append("    on CRCD.REASONCODE_ID = CRC.REASONCODE_ID\r\n")
			        .append("    and CRCD.LANGUAGE_ID = ?\r\n")
			        .append("  left outer join WEIGHINGTICKET WT\r\n")
			        .append("    on A.WEIGHINGTICKET_ID = WT.WEIGHINGTICKET_ID, CUSTOMER B, DEPARTMENT C,\r\n")
			        .append(" DISTRIBUTIONPOINT D, BUSINESSUNIT B2, STATUS S, DELIVERYPOINT H,\r\n")
			        .append(" PLANTDEPARTMENT I, TRANSPORTARTICLE J\r\n")
			        .append(" where A.DISTRIBUTIONPOINT_ID = D.DISTRIBUTIONPOINT_ID\r\n")
			        .append("   and D.DEPARTMENT_ID = C.DEPARTMENT_ID\r\n")
			        .append("   and C.CUSTOMER_ID = B.CUSTOMER_ID\r\n")
			        .append("   and A.INVOICEBUSINESSUNIT_ID = B2.BUSINESSUNIT_ID\r\n")
			        .append("   and A.STATUS_ID = S.STATUS_ID\r\n")
					.append("   and S.STATUSTYPE = 'PN' \r\n")
					.append("   and A.DELIVERYPOINT_ID = H.DELIVERYPOINT_ID\r\n")
					.append("   and A.PLANTDEPARTMENT_ID = I.PLANTDEPARTMENT_ID\r\n")
					.append("   and A.TRANSPORTARTICLE_ID = J.TRANSPORTARTICLE_ID ");
			
			SelectionCriteria.ConditionObject co = null;
			co = sc.getConditionForField("testinvoice");
			if(co != null)
			{
				sqlStatement.append(filterStatement("M.STATUS_ID", testInvoiceStatus));
				sc.removeCondition(co);
			}
			
			co = sc.getConditionForField("finalinvoice");
			if(co != null)
			{
				sqlStatement.append(filterStatement("M.STATUS_ID", finalInvoiceStatus));
				sc.removeCondition(co);
			}

			co = sc.getConditionForField("invoiceNumberForPackingNote");
			// -1 means no invoice number filter; a null value or a negative number adds no clause.
			long invoiceNumberForPackingNote = -1;
			if(co != null)
			{
				invoiceNumberForPackingNote = (co.getValue() != null ? (Long) co.getValue() : -1);

				if (invoiceNumberForPackingNote >= 0)
				{
					sqlStatement.append(filterStatement("M.INVOICENUMBER", invoiceNumberForPackingNote));
				}
				sc.removeCondition(co);
			}

			co = sc.getConditionForField("processBU");
			if(co != null)	{		
				sqlStatement.append(" AND ( A.PROCESSBUSINESSUNIT_ID = "+ getSession().getCurrentBusinessUnit().getID()+" ) ");
				sc.removeCondition(co);
			}
			
			co = sc.getConditionForField("processORInternalBU");
			if(co != null)	{
				sqlStatement.append(" AND ( A.PROCESSBUSINESSUNIT_ID = "+ getSession().getCurrentBusinessUnit().getID()+" OR A.INTERNALPROCESSINGBU_ID = "+ getSession().getCurrentBusinessUnit().getID()+" ) ");
				sc.removeCondition(co);
			}

			co = sc.getConditionForField("FILTERFORSERVICEDPLANT");
			if(co != null)	{		
				sqlStatement.append(" and A.PROCESSBUSINESSUNIT_ID in \n" +
											"       (select BU.BUSINESSUNIT_ID \n" + 
											"          from BUSINESSUNIT BU \n" + 
											"         where BU.PLANT_ID = " + ((Long)co.getValue()).longValue() + ") \n" +
											"       and A.INTERNALPROCESSINGBU_ID = " + getSession().getCurrentBusinessUnit().getID());
				sc.removeCondition(co);
			}
			
			co = sc.getConditionForField("forSalesOrder");
			if(co != null)
			{
				sqlStatement.append(" AND (A.ORIGIN = 12 OR A.ORIGIN = 11)");
				sc.removeCondition(co);
			}
						
			String statusStatement = "";
			List<Object> statusCodes = new ArrayList<>();
			
			// Duplicate multiplestatus markers are all removed. Each statuscode condition then
			// becomes one placeholder, ORed together, for example codes 30 and 40 give " S.CODE =
			// ? OR S.CODE = ? ".
			co = sc.getConditionForField("multiplestatus");
			if(co != null)
			{
				sc.removeCondition(co);
				while((co = sc.getConditionForField("multiplestatus")) != null)
				{
					sc.removeCondition(co);
				}
				co = sc.getConditionForField("statuscode");
				StringBuilder statusWhere = new StringBuilder("");
				while(co != null)
				{
					if(!"".equals(statusWhere.toString()))
					{
						ABSStringUtils.concatenateStringsToStringBuilder(statusWhere, " OR ");
					}
					ABSStringUtils.concatenateStringsToStringBuilder(statusWhere, " S.CODE = ? ");
					statusCodes.add(String.valueOf(co.getValue()));
					sc.removeCondition(co);
					co = sc.getConditionForField("statuscode");
				}
				statusStatement = statusWhere.toString();
			}
			else
			{
				co = sc.getConditionForField("statuscode");
				if(co != null)
				{
					statusStatement = " S.CODE = ? ";
					statusCodes.add(co.getValue());
					sc.removeCondition(co);
				}
			}
			
			String parkedByEmployeeStatement = "";
			co = sc.getConditionForField("parkedByEmployee");
			if(co != null)
			{
				// Relational operator 14 selects notes that are parked; any other operator selects
				// notes that are not.
				parkedByEmployeeStatement =  " A.PARKEDBYEMPLOYEE_ID " + (co.getRelOperator()== 14 ? " IS NOT NULL " : " IS NULL");
				sc.removeCondition(co);
			}
			
			// The status and parked-by clauses are combined into one AND group when both are
			// present.
			if(!"".equals(statusStatement) && !"".equals(parkedByEmployeeStatement))
			{
				sqlStatement.append(" AND (" + statusStatement +" AND " + parkedByEmployeeStatement +")");
			}
			else if(!"".equals(statusStatement))
			{
				sqlStatement.append("AND (" + statusStatement +")");
			}
			else if(!"".equals(parkedByEmployeeStatement))
			{
				sqlStatement.append("AND (" + parkedByEmployeeStatement +")");
			}
			
			// Notes with status 10 or 20 are only kept from the reference delivery date on
			co = sc.getConditionForField("filterForHistoryConsult");
			Date refDate = null;
			if (co != null)
			{
				refDate = (java.sql.Date)co.getValue();
				sc.removeCondition(co);

				// This adds one placeholder, bound right after the status codes.
				sqlStatement.append(" AND (S.CODE not in (10, 20) OR A.DELIVERYDATE >= ? )");
			}
			
			// Reference numbers are bound as parameters right after the reference date
			List<String> referenceNumbers = new ArrayList<>();
			List<SelectionCriteria.ConditionObject> coList = sc.getConditionsForField("referencenumber");
			for (SelectionCriteria.ConditionObject conditionObject : coList) {
				if (conditionObject!=null) {
					String referenceNumber = conditionObject.getValue().toString();				
					if (!"".equals(referenceNumber))
					{
						// Each non-empty reference number adds two placeholders: one for the
						// note's own reference and one for a delivery variation reference used
						// when the note has none. An empty value instead matches notes without a
						// reference.
						sqlStatement.append("and (A.REFERENCENUMBER = ? or ((A.REFERENCENUMBER is null or A.REFERENCENUMBER = '') and exists (select 1" +
																											"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t    from DELIVERYVARIATIONS DV" +
																											"\t\t\t\t\t\t\t\t\t   where DV.REFERENCE = ?" +
																											"     and DV.PACKINGNOTE_ID = A.PACKINGNOTE_ID)))");
						referenceNumbers.add(referenceNumber);
					} else
					{
						sqlStatement.append(" and (A.REFERENCENUMBER is null or A.REFERENCENUMBER = '')");
					}
					sc.removeCondition(conditionObject);
				}
			}			
			
			String sqlWhere = getSQLWhere(sc);
			if(sqlWhere != null)
			{
				sqlStatement.append(" AND " + sqlWhere);
			}
			if (!bulk)
			{
				// Outside bulk mode, origin 7 notes are returned only with status code 25 or 30.
				sqlStatement.append("   and ((A.ORIGIN <> 7) or\t(A.ORIGIN = 7 and (S.CODE = 25 or S.CODE = 30)))");
			}
			
			// Columns 36, 40 and 39 are always forced visible, and column 51 is never read. Extra
			// 0 entries are removed until at most one remains, so duplicates do not distort the
			// column flags.
			if (!sc.getVisibleColumns().contains(36))
			{
				sc.getVisibleColumns().add(Integer.valueOf(36));
			}
			
			sc.getVisibleColumns().remove(Integer.valueOf(51));
			while (Collections.frequency(sc.getVisibleColumns(), 0) > 1)
			{
				sc.getVisibleColumns().remove(Integer.valueOf(0));
			}
			
			if (!sc.getVisibleColumns().contains(40))
			{
				sc.getVisibleColumns().add(Integer.valueOf(40));
			}
			
			if (!sc.getVisibleColumns().contains(39))
			{
				sc.getVisibleColumns().add(Integer.valueOf(39));
			}
			
			// The flags are computed after the list adjustments above, and they fix the order of
			// the extra and visible columns that the reader below expects.
			boolean columns[] = getVisibleColumns(sc, 80);
			boolean extraColumns[] = getVisibleAdditionalColumns(sc);
			
			String finalSQL = persistenceDelegateHelper.prepareDynamicSql(sc, sqlStatement.toString(), "packingnote_id, A.INVOICESTATUS, A.STATUS_ID, S.CODE SSCODE, A.ROUTECONTROL_ID, L.DRIVINGDATE, A.SEQUENCENUMBER, a.pricescalculated, a.totalamount, a.totalamountexcludingvat, B.SUPPRESSPRINTDELNOTE, "
					+ " A.DELIVERYREMARK, A.EMAILMAYBESENT, C.DELNOTETOEMAIL, A.salesnote_id, A.CLEANROOMBATCH" + (hasLinen || hasPackingAssistantAndroid? ", A.EMPLOYEE_ID, F.NAME, A.PARKEDBYEMPLOYEE_ID, PF.NAME AS PARKEDBYNAME " : ""), "packingnote_id", this);			
			// Parameters are bound in the order their placeholders appear in the SQL: the language
			// for the CRCD join first, then each status code, the history reference date, two
			// values per reference number, the generic where-clause variables and finally the
			// row-load variables. A new placeholder added to the statement must be bound here at
			// the same position, or every later value shifts by one.
			stmt = con.prepareStatement(finalSQL);
			int startBindingPosition = 1;
			stmt.setLong(startBindingPosition++, getSession().getCurrentLanguage().getID());
			for (Object statusCode : statusCodes)
			{
				stmt.setObject(startBindingPosition++, statusCode);
			}
			if (refDate != null)
				stmt.setDate(startBindingPosition++, refDate);
			
			for (String referenceNumber : referenceNumbers)
			{
				stmt.setString(startBindingPosition++, referenceNumber);
				stmt.setString(startBindingPosition++, referenceNumber);
			}
			
			if (sqlWhere != null)
			{
				// Bind the where-clause variables
				doBindVariables(startBindingPosition, stmt, sc);
			}
			
			// Bind the row-load variables
			doBindRowLoadVariables(stmt, sc);
			
			rs = stmt.executeQuery();
			
			al = new ArrayList();

			// For a count query only the single count value is returned, and no packing notes are
			// built.
			if (isCountSelect(sc) && rs.next())
			{
				// If we are in a count situation, everything else is irrelevant here
				al.add(Long.valueOf(rs.getLong(1)));
			}
			else
			{
				while (rs.next())
				{
					// Columns are read strictly by position, so every branch below must advance
					// idx exactly once per selected column, even when the value is discarded. A
					// branch that skips idx++ misaligns every later field of the row.
					int idx = 1;
					long id = rs.getLong(idx++);
					PackingNote packingNote = new PackingNote(id);
					packingNote.setInvoiceStatus(rs.getInt(idx++));
					packingNote.setStatus(new Status(rs.getLong(idx++)));
					packingNote.getStatus().setCode(rs.getString(idx++));
					long idRouteControl = rs.getLong(idx++);
					if (rs.wasNull())
					{
						packingNote.setRouteControl(null);
						// When the route control is null its driving date column still occupies a
						// position, so idx is advanced past it without reading.
						idx++;
					}
					else
					{
						RouteControl rc = new RouteControl(idRouteControl);
						rc.setDrivingDate(rs.getDate(idx++));
						packingNote.setRouteControl(rc);
					}
					packingNote.setSequenceNumber(rs.getByte(idx++));
					packingNote.setPricesCalculated("Y".equals(rs.getString(idx++)));
					packingNote.setTotalAmount(rs.getDouble(idx++));
					packingNote.setTotalAmountExcludingVat(rs.getDouble(idx++));

					// The packing note was just created from its id only, so the customer is
					// normally absent here and the suppress-print flag is skipped; idx still moves
					// past it.
					if (packingNote.getCustomer() != null)
					{
						packingNote.getCustomer().setSuppressPrintDelNoteBatch("Y".equals(rs.getString(idx++)));
					}
					else
					{
						idx++;
					}

					packingNote.setDeliveryRemark("Y".equals(rs.getString(idx++)));
					packingNote.setEmailMayBeSent("Y".equals(rs.getString(idx++)));

					// Department flag for sending the delivery note by email
					packingNote.setDistributionPoint(new DistributionPoint());
					packingNote.getDistributionPoint().setDepartment(new Department());
					packingNote.getDistributionPoint().getDepartment().setDelNoteToEmail("Y".equals(rs.getString(idx++)));

					boolean depToEmail = packingNote.getDistributionPoint().getDepartment().isDelNoteToEmail();

					Long salesNoteID = Long.valueOf(rs.getLong(idx++));
					if(!rs.wasNull())
					{
						packingNote.setSalesNote(new WorkOrder(salesNoteID.longValue()));
					}	

					packingNote.setCleanroomBatch("Y".equals(rs.getString(idx++)));
					loadPackingNoteBatchNumbers(con, packingNote);

					if (hasLinen || hasPackingAssistantAndroid) {
						long employeeID = rs.getLong(idx++);
						
						if (!rs.wasNull())
						{
							packingNote.setEmployee(new Employee(employeeID));
						}
						
						String employeeName = rs.getString(idx++);
						if (!rs.wasNull() && packingNote.getEmployee() != null)
						{
							packingNote.getEmployee().setName(employeeName);
						}
						// The parked-by employee id is read into the same employee slot, so when
						// it is present it replaces the employee loaded just above.
						employeeID = rs.getLong(idx++);
						if (!rs.wasNull())
						{
							packingNote.setEmployee(new Employee(employeeID));
							Employee parkedEmp = pdEmployee.getEmployeeNameNumberDate(employeeID);
							packingNote.setParkedByEmployee(parkedEmp);
						}
						String parkedByEmployeeName = rs.getString(idx++);
						if (!rs.wasNull())
						{
							if(packingNote.getEmployee() != null)
								packingNote.getEmployee().setName(parkedByEmployeeName);
							if(packingNote.getParkedByEmployee() != null)
								packingNote.getParkedByEmployee().setName(parkedByEmployeeName);
						}
						
						// With the linen or packing assistant module, the employee id is already
						// part of the base column list, so the first extra column is read only to
						// keep idx aligned.
						if(extraColumns[0]){ rs.getLong(idx++); }

					} else if (extraColumns[0]) {
						long idEmployee = rs.getLong(idx++);
						if (rs.wasNull()) 
						{
							packingNote.setEmployee(null);
						} else 
						{
							packingNote.setEmployee(new Employee(idEmployee));
						}
					}
					
					if (extraColumns[1])
					{
						packingNote.setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
						packingNote.getDistributionPoint().setDepartment(new Department());
						packingNote.getDistributionPoint().getDepartment().setDelNoteToEmail(depToEmail);
					}
					
					if (extraColumns[2])
					{
						packingNote.getDistributionPoint().setDepartment(new Department(rs.getLong(idx++)));
						packingNote.getDistributionPoint().getDepartment().setDelNoteToEmail(depToEmail);
					}
					
					if (extraColumns[3])
					{
						packingNote.getDistributionPoint().getDepartment().setCustomer(new Customer(rs.getLong(idx++)));
					}
					
					if (extraColumns[4])
					{
						packingNote.setDeliveryPoint(new DeliveryPoint(rs.getLong(idx++)));
					}
					
					if (extraColumns[5])
					{
						packingNote.setPlantDepartment(new PlantDepartment(rs.getLong(idx++)));
					}
					
					if (extraColumns[6])
					{
						packingNote.setTransportArticle(new TransportArticle(rs.getLong(idx++)));
					}
					
					if (extraColumns[7])
					{
						packingNote.setProcessBU(new BusinessUnit(rs.getLong(idx++)));
					}

					if (extraColumns[8])
					{
						packingNote.setInvoiceBU(new BusinessUnit(rs.getLong(idx++)));
					}
					
					if (extraColumns[9])
					{
						long idRoute = rs.getLong(idx++);
						if(rs.wasNull())
						{
							packingNote.setRoute(null);
						}
						else
						{
							packingNote.setRoute(new Route(idRoute));
						}
					}
					
					if (extraColumns[10])
					{
						long idCN = rs.getLong(idx++);
						if(!rs.wasNull())
							packingNote.setConsignmentNoteID(idCN);
					}

					if (extraColumns[11])
					{
						long idRC = rs.getLong(idx++);
						if(!rs.wasNull())
							packingNote.setFreeOfChargeReason(new ReasonCode(idRC));
					}
					
					if (extraColumns[12])
					{
						long weighingTicketID = rs.getLong(idx++);
						
						if (!rs.wasNull())
						{
							packingNote.setWeighingTicket(new WeighingTicket(weighingTicketID));
						}
					}
					
					if (extraColumns[13])
					{
						int no = rs.getInt(idx++);
						
						if (rs.wasNull())
						{
							// A NULL count is stored as -999 so callers can tell it apart from a
							// real count of zero.
							packingNote.setNoOfInvoiceHeaderIds(-999);
						}
						else
						{
							packingNote.setNoOfInvoiceHeaderIds(no);
						}
					}

					if (extraColumns[14])
					{
						packingNote.setInternalProcessingBU(new BusinessUnit(rs.getLong(idx++)));
					}

					if (columns[0])
					{
						packingNote.setOrigin(rs.getInt(idx++));
					}
					
					if (columns[1])
					{
						packingNote.setNoteNumber(rs.getLong(idx++));
					}
					
					if (columns[2])
					{
						packingNote.setProductionDate(rs.getDate(idx++));
					}
					
					if (columns[3])
					{
						packingNote.setDeliveryDate(rs.getDate(idx++));
					}
					
					if (columns[4])
					{
						DescriptionObject dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(idx++));
						packingNote.getStatus().addDescription(dob);
					}
					
					if (columns[5])
					{
						// Customer, delivery point, plant department, transport article, process
						// BU, invoice BU and internal BU are dereferenced without a null check, so
						// these columns rely on the matching extra column having created the
						// object earlier in the row.
						packingNote.getDistributionPoint().getDepartment().getCustomer().setNumber(rs.getLong(idx++));
					}
					
					if (columns[6])
					{
						packingNote.getDistributionPoint().getDepartment().setNumber(rs.getLong(idx++));
					}
					
					if (columns[7])
					{
						packingNote.getDistributionPoint().setDistributionPointNumber(rs.getLong(idx++));
					}
					
					if (columns[8])
					{
						// The name is stored only when an employee object exists; otherwise the
						// column is skipped to keep positions aligned.
						if (packingNote.getEmployee() != null) {
							String emplName = rs.getString(idx++);
							packingNote.getEmployee().setName(emplName);							
						} else {
							idx++;
						}
					}
					
					// Several different visible columns all need the full container list, so it is
					// loaded at most once per note, with a separate query for each row.
					if (columns[9] || columns[19] || columns[22] || columns[30] || columns[38])
					{
						List allPNContainers = genericLoadAll(packingNote.getID(), PackingNoteContainer.class);
						packingNote.setAllPNContainers(allPNContainers);
					}
					
					if (columns[10])
					{
						packingNote.setRemark(rs.getString(idx++));
					}
					
					if (columns[11])
					{
						packingNote.getDeliveryPoint().setCode(rs.getString(idx++));
					}
					
					if (columns[12])
					{
						packingNote.getPlantDepartment().setCode(rs.getString(idx++));
					}
					
					if (columns[13])
					{
						packingNote.getTransportArticle().setCode(rs.getString(idx++));
					}
					
					if (columns[14])
					{
						packingNote.getProcessBU().setDescription(rs.getString(idx++));
					}

					if (columns[15])
					{
						if (packingNote.getRoute() != null) {
							packingNote.getRoute().setRouteNumber(rs.getInt(idx++));
						} else {
							idx++;
						}
					}
					
					if (columns[16])
					{
						packingNote.setCleanReturn("Y".equals(rs.getString(idx++)));
					}

					if (columns[17])
					{
						packingNote.setDeadline(rs.getTime(idx++));
					}
					
					if (columns[18])
					{
						packingNote.setOccupancy(rs.getShort(idx++));
					}

					if (columns[20])
					{
						packingNote.getInvoiceBU().setDescription(rs.getString(idx++));
					}

					if (columns[21])
					{
						packingNote.getProcessBU().setCode(rs.getString(idx++));
					}
					
					if (columns[23])
					{
						packingNote.setOriginalDate(rs.getDate(idx++));
					}

					if (columns[24])
					{
						long max = rs.getLong(idx++);
						
						if (rs.wasNull())
						{
							// A NULL maximum invoice number is stored as -999, as for the invoice
							// header count.
							packingNote.setMaxInvoiceNumber(-999);
						}
						else
						{
							packingNote.setMaxInvoiceNumber(max);
						}
					}
					
					if (columns[25])
					{
						packingNote.setEndDateForUse(rs.getDate(idx++));
					}
					
					if (columns[26])
					{
						packingNote.setOrigin(rs.getInt(idx++));
					}

					if (columns[27])
					{
						packingNote.setStopNumber(rs.getInt(idx++));
					}
					
					if (columns[28])
					{
						packingNote.setDayNumber(rs.getInt(idx++));
					}
					
					if (columns[29])
					{
						packingNote.setCorrectedNoteNumber(rs.getLong(idx++));
					}
					
					if (columns[31])
					{
						packingNote.setCreationTimestamp(rs.getTimestamp(idx++));
					}
					
					if (columns[32])
					{
						packingNote.setReferenceNumber(rs.getString(idx++));
					}
					
					if (columns[33])
					{
						packingNote.setReturnDateLoan(rs.getDate(idx++));
					}
					
					if (columns[34])
					{
						packingNote.setStraightEvenReturn("Y".equals(rs.getString(idx++)));
					}
					
					if (columns[35])
					{
						packingNote.setSystemUserID(rs.getLong(idx++));
					}
					
					if (columns[36])
					{
						packingNote.setTimestamp(rs.getTimestamp(idx++));
					}
					
					if (columns[37])
					{
						packingNote.setConsignmentNoteNr(rs.getLong(idx++));
					}

					if (columns[39])
					{
						if (packingNote.getFreeOfChargeReason() != null)
						{
							packingNote.getFreeOfChargeReason().setCode(rs.getString(idx++));
						}
						else
						{
							idx++;
						}
					}		
				
					if (columns[40])
					{
						packingNote.getDistributionPoint().getDepartment().getCustomer().setName(rs.getString(idx++));
					}

					if (columns[41])
					{
						packingNote.getDistributionPoint().getDepartment().setDescription(rs.getString(idx++));
					}
					
					if (columns[42])
					{
						packingNote.setShowOnInvoiceAppendix("Y".equals(rs.getString(idx++)));
					}

					if (columns[43])
					{
						packingNote.getDistributionPoint().getDepartment().getCustomer().setNumber(rs.getLong(idx++));
					}
					
					if (columns[45])
					{
						packingNote.getTransportArticle().addDescription(new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(idx++)));
					}

					if (columns[46])
					{
						packingNote.setFinishedPacking(rs.getInt(idx++));
					}
					
					if (columns[47])
					{
						if (packingNote.getWeighingTicket() != null)
						{
							packingNote.getWeighingTicket().setTicketNumber(rs.getLong(idx++));
						}
						else
						{
							idx++;
						}
					}
					
					if (columns[48])
					{
						if (packingNote.getWeighingTicket() != null)
						{
							packingNote.getWeighingTicket().setWeighingDate(rs.getDate(idx++));
						}
						else
						{
							idx++;
						}
					}
				
					if (columns[49])
					{
						packingNote.setNumberOfColli(rs.getLong(idx++));
					}
					
					if (columns[50])
					{
						packingNote.setEmailStatus(rs.getInt(idx++));
					}

					if (columns[52])
					{
						packingNote.setSignatureRequired("Y".equals(rs.getString(idx++)));
					}
					
					if (columns[53])
					{
						packingNote.setSigned("Y".equals(rs.getString(idx++)));
					}

					if (columns[54])
					{
						packingNote.getInternalProcessingBU().setCode(rs.getString(idx++));
					}
					
					if (columns[55])
					{
						packingNote.getInternalProcessingBU().setDescription(rs.getString(idx++));
					}
					if (columns[56])
					{
						packingNote.setProcessedTimestamp(rs.getTimestamp(idx++));
					}
					if(columns[57])
					{
						packingNote.setProcessedBySystemUserID(rs.getLong(idx++));
					}
					
					if (columns[58])
					{
						packingNote.setCreationSystemUserID(rs.getLong(idx++));
					}
					
					// The proof-of-delivery object is created lazily, only when at least one of
					// its columns is selected, and stays null otherwise.
					PackingNotePod pod = null;
					
					if (columns[59])
					{
						if (pod == null)
						{
							pod = new PackingNotePod(packingNote.getID());
						}
						
						pod.setProofOfDelivery("Y".equalsIgnoreCase(rs.getString(idx++)));
					}

					if (columns[60])
					{
						if (pod == null)
						{
							pod = new PackingNotePod(packingNote.getID());
						}
						
						pod.setExternalId(rs.getString(idx++));
					}

					if (columns[61])
					{
						if (pod == null)
						{
							pod = new PackingNotePod(packingNote.getID());
						}
						
						pod.setEmailStatus(rs.getInt(idx++));
					}
				
					if (columns[62])
					{
						String deliveryPointDescription = rs.getString(idx++);
						
						if (packingNote.getDeliveryPoint() == null)
						{
							packingNote.setDeliveryPoint(new DeliveryPoint());
						}
						
						packingNote.getDeliveryPoint().setDescription(deliveryPointDescription);
					}
					
					if(columns[63])
					{
						String delpointdescription = rs.getString(idx++);
						packingNote.getDistributionPoint().setDescription(delpointdescription);						
					}
					
					if (columns[64])
					{
						if (packingNote.getSalesNote() != null)
						{
							packingNote.getSalesNote().setWorkOrderNumber(rs.getLong(idx++));
						}
						else
						{
							idx++;
						}
					}
					
					if (columns[65])
					{
						packingNote.setConsNoteEmailStatus(rs.getInt(idx++));
					}

					if (columns[66])
					{
						packingNote.setOmdExportStatus("Y".equals(rs.getString(idx++)));
					}

					if (columns[67])
					{
						packingNote.setPnRemark(rs.getString(idx++));
					}

					if (columns[68])
					{
						packingNote.setResidentialCorrection(rs.getLong(idx++) > 0);
					}
					
					if(columns[69])
					{
						packingNote.setParcelTraceCode(rs.getString(idx++));
					}

					if (columns[73])
					{
						if (pod == null)
						{
							pod = new PackingNotePod(packingNote.getID());
						}
						
						pod.setInternalProofOfDelivery("Y".equalsIgnoreCase(rs.getString(idx++)));
					}
					if (columns[74])
					{
						if (pod == null)
						{
							pod = new PackingNotePod(packingNote.getID());
						}
						pod.setInternalId(rs.getString(idx++));
					}
					if(columns[75])
					{
						Employee employee = new Employee();
						employee.setName(rs.getString(idx++));
						packingNote.setParkedByEmployee(employee);
					}

					if (columns[76])
					{
						packingNote.setTruckLoadTimestamp(rs.getTimestamp(idx++));
					}

					if (columns[77])
					{
						long truckLoadedBy = rs.getLong(idx++);

						if (!rs.wasNull()) {
							packingNote.setTruckLoadedBy(truckLoadedBy);
						}
					}

					if (columns[78])
					{
						packingNote.setCorrectionReasonCode(new ReasonCode());
						packingNote.getCorrectionReasonCode().setCode(rs.getString(idx++));
					}

					if (columns[79])
					{
						if (packingNote.getCorrectionReasonCode() == null) {
							packingNote.setCorrectionReasonCode(new ReasonCode());
						}

						packingNote.getCorrectionReasonCode().setDescription(rs.getString(idx++));
					}

					// Only notes with status code 10 or 20 trigger the extra put-up lookup, which
					// issues one more query per such row.
					if (packingNote.getStatus() != null && packingNote.getStatus().getCode() != null
							&& (packingNote.getStatus().getCode().equals("10") || packingNote.getStatus().getCode().equals("20"))) {
						packingNote.setHasLinesWithPutUp(hasLinesWithPutup(packingNote.getID()));
					}

					if (hasCustomerPackingNote()) {
						//check if packing note is linked to a customer packing note
						boolean isLinkedNote = isLinkedToCustomerPackingNote(packingNote.getID());

						if (isLinkedNote)
							packingNote.setLinkedNote(true);

						//check if packing note is a customer packing note with processed linked notes
						if (packingNote.getOrigin() == 16
								&& packingNote.getStatus().getCode().equals("40")) {
							boolean isCustomerPNWithProcessedLinkedNotes = isCustomerPNWithProcessedLinkedNotes(packingNote.getID());

							if (isCustomerPNWithProcessedLinkedNotes)
								packingNote.setCustomerPNWithProcessedLinkedNotes(true);
						}
					}

					// The loop stops early when the list refuses an element.
					if (!al.add(DTOPackingNoteAssembler.createDTOPackingNote(packingNote, getSession().getCurrentLanguage().getID(), pod, hasLinen || hasPackingAssistantAndroid)))
					{
						break;
					}
				}
			}
		}
		catch (SQLException sqlException)
		{
			ExceptionHandlerServer.handle(sqlException);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		
		return al;
	}
}
