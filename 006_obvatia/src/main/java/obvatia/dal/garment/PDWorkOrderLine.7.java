package obvatia.dal.garment;

import obvatia.bl.DescriptionObject;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.PurchaseRequest;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDWorkOrderLine extends PDPOChild<WorkOrderLine> {

	/**
	 * Builds the second half of the UNION used by getPurchaseWorkOrderLinesAll. It keeps only work
	 * order lines that have a row in workorderlinepurchordline. Placeholders, in order: three
	 * language IDs (status, product and size description sub-selects), the purchase order line for
	 * POL_LINK, deliverfrom, the linked purchase order line, two more purchase order line IDs when
	 * emblems are requested, and deliverfrom again when onlyDirectIssue is set.
	 */
	private String getPurchaseWorkOrderLinesAllSelectUnion2(boolean onlyDirectIssue, boolean getWorkOrderEmblem) {
		String sqlStatement = "select distinct a.workorder_id, b.workorderline_id, a.workordernumber,c.name,c.customernumber,d.wearername,d.wearernumber,b.quantityordered, b.quantitycancelled, b.quantityfilled, b.systemuser_id, b.timestamp,a.requestdate, a.referencenumber , a.neededdate, ";
		sqlStatement += getCFsDescriptionSubSelect("A.STATUS_ID", "STATUS")
				+ " , a.origin, b.requestedgrade_id,(select q.code from qualitygrade q where q.qualitygrade_id = b.requestedgrade_id)  ,b.purchaseorderline_id ";
		// This extra column sits between b.purchaseorderline_id and a.deliverFrom, so the reader
		// in getPurchaseWorkOrderLinesAll reads one more column than
		// getPurchaseWorkOrderLinesNotLinked. The first half of the UNION must yield the same
		// column count and order.
		sqlStatement += ", wolpol.purchaseorderline_id ";
		sqlStatement += " , a.deliverFrom, a.approvaluser_id, systemuser.username, systemuser.fullname, a.approvaltimestamp , "
				+ " B.PRODUCT_LINK_ID, PRD.CODE, " + getCFsDescriptionSubSelect("B.PRODUCT_LINK_ID", "PRODUCT") + ", "
				+ " B.SIZEDEFINITION_LINK_ID, SDEF.CODE, " + getCFsDescriptionSubSelect("B.SIZEDEFINITION_LINK_ID", "SIZEDEFINITION")
				+ " from workorder a left outer join systemuser on a.approvaluser_id = systemuser.systemuser_id left outer join customer c on a.customer_link_id = c.customer_id "
				+ "left outer join weareremployment_link d on a.weareremployment_link_id = d.weareremployment_link_id, workorderline b join product prd  on b.product_link_id = prd.product_id "
				+ " join SIZEDEFINITION SDEF on B.SIZEDEFINITION_LINK_ID = SDEF.SIZEDEFINITION_ID "
				+ "inner join workorderlinepurchordline wolpol on b.workorderline_id = wolpol.workorderline_id ";
		if (getWorkOrderEmblem) {
			// The two left joins share one ON clause, so workorderlineemblempoline is joined to
			// the emblem first, and that pair is then joined to the line. Lines without emblems
			// are kept.
			sqlStatement += " left outer join  workorderlineemblem e ";
			sqlStatement += " left outer join  workorderlineemblempoline wolepol on wolepol.workorderlineemblem_id = e.workorderlineemblem_id ";
			sqlStatement += " on e.workorderline_id = b.workorderline_id ";
		}
		// POL_LINK yields at most one row, the requested purchase order line with its header
		// stockroom. The cross join therefore filters rather than multiplies rows.
		sqlStatement += " ,(select pol.purchaseorderheader_id, "
				+ "         pol.purchaseorderline_id, "
				+ "         poh.stockroom_id, "
				+ "         pol.product_link_id, "
				+ "         pol.sizedefinition_link_id"
				+ "    from purchaseorderline pol, purchaseorderheader poh"
				+ "   where poh.purchaseorderheader_id = pol.purchaseorderheader_id"
				+ "     and pol.purchaseorderline_id = ? ) POL_LINK ";

		sqlStatement += " where (a.workorder_id = b.workorder_id) ";
		// A line matches if its product, size and processing stockroom equal those of the purchase
		// order line and it delivers from source 2, or if it is explicitly linked to that purchase
		// order line.
		sqlStatement += " and ( (   b.product_link_id=POL_LINK.product_link_id "
				+ "   and b.sizedefinition_link_id = POL_LINK.sizedefinition_link_id "
				+ "   and a.deliverfrom = ? "
				+ "   and a.processingstockroom_id = POL_LINK.stockroom_id "
				+ " ) "
				+ " or (wolpol.purchaseorderline_id = ?) ";
		if (getWorkOrderEmblem) {
			sqlStatement += " or (e.purchaseorderline_id = ?) or (wolepol.purchaseorderline_id = ?) ";
		}
		sqlStatement += ")";

		// When set, this ANDs a.deliverfrom = 1. Together with the first branch's deliverfrom = 2,
		// only explicitly linked lines can pass.
		if (onlyDirectIssue) {
			sqlStatement += " and (a.deliverfrom = ?) ";
		}
		return sqlStatement;
	}

	/**
	 * Returns both matching and linked work order lines, merged by UNION, which also removes
	 * duplicate rows across the two halves. It returns an empty list if nothing matches. SQL
	 * errors go to ExceptionHandlerServer, and whatever was collected is returned.
	 */
	private ArrayList<WorkOrderLine> getPurchaseWorkOrderLinesAll(long purchaseOrderLineID, boolean onlyDirectIssue, boolean getWorkOrderEmblem,
			SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<WorkOrderLine> al = new ArrayList<WorkOrderLine>();
		try {
			String sqlStatement1 = getPurchaseWorkOrderLinesAllSelectUnion1(onlyDirectIssue, getWorkOrderEmblem);
			// The same selection criteria are applied to both halves, so their variables are bound
			// twice, once after each half's fixed parameters.
			String sqlWhere1 = getSQLWhere(sc);
			if (sqlWhere1 != null) {
				sqlStatement1 = sqlStatement1.concat(" AND " + sqlWhere1);
			}
			String sqlStatement2 = getPurchaseWorkOrderLinesAllSelectUnion2(onlyDirectIssue, getWorkOrderEmblem);
			String sqlWhere2 = getSQLWhere(sc);
			if (sqlWhere2 != null) {
				sqlStatement2 = sqlStatement2.concat(" AND " + sqlWhere2);
			}

			stmt = con.prepareStatement(sqlStatement1 + " UNION " + sqlStatement2);

			// Binding order must follow placeholder order exactly: the first half's parameters,
			// then its criteria, then the second half's. The literal 2 and 1 are the deliverfrom
			// values in the SQL.
			int i = 1;
			stmt.setLong(i++, getSession().getCurrentLanguage().getID());
			stmt.setLong(i++, getSession().getCurrentLanguage().getID());
			stmt.setLong(i++, getSession().getCurrentLanguage().getID());
			stmt.setLong(i++, purchaseOrderLineID);
			stmt.setLong(i++, 2);
			stmt.setLong(i++, purchaseOrderLineID);
			if (getWorkOrderEmblem) {
				stmt.setLong(i++, purchaseOrderLineID);
				stmt.setLong(i++, purchaseOrderLineID);
			}

			if (onlyDirectIssue) {
				stmt.setLong(i++, 1);
			}
			if (sqlWhere1 != null) {
				doBindVariables(i, stmt, sc);
			}

			// Parameters of the second UNION half, in the same order as
			// getPurchaseWorkOrderLinesAllSelectUnion2 emits them.
			stmt.setLong(i++, getSession().getCurrentLanguage().getID());
			stmt.setLong(i++, getSession().getCurrentLanguage().getID());
			stmt.setLong(i++, getSession().getCurrentLanguage().getID());
			stmt.setLong(i++, purchaseOrderLineID);
			stmt.setLong(i++, 2);
			stmt.setLong(i++, purchaseOrderLineID);
			if (getWorkOrderEmblem) {
				stmt.setLong(i++, purchaseOrderLineID);
				stmt.setLong(i++, purchaseOrderLineID);
			}

			if (onlyDirectIssue) {
				stmt.setLong(i++, 1);
			}
			if (sqlWhere2 != null) {
				doBindVariables(i, stmt, sc);
			}

			rs = stmt.executeQuery();

			while (rs.next()) {
				// Columns 1 and 2 are the work order ID and line ID. Reading from column 3 onward
				// must follow the select list order.
				WorkOrderLine workOrderLine = new WorkOrderLine(rs.getLong(2));
				workOrderLine.setWorkOrder(new WorkOrder(rs.getLong(1)));
				int index = 3;
				workOrderLine.getWorkOrder().setWorkOrderNumber(rs.getLong(index++));
				workOrderLine.getWorkOrder().setCustomer(new Customer());
				workOrderLine.getWorkOrder().getCustomer().setName(rs.getString(index++));
				workOrderLine.getWorkOrder().getCustomer().setNumber(rs.getLong(index++));
				workOrderLine.getWorkOrder().setWearerEmployment(new WearerEmployment());
				workOrderLine.getWorkOrder().getWearerEmployment().setWearer(new Wearer());
				workOrderLine.getWorkOrder().getWearerEmployment().getWearer().setFullName(rs.getString(index++));
				workOrderLine.getWorkOrder().getWearerEmployment().getWearer().setWearerNumber(rs.getLong(index++));
				workOrderLine.setQuantityOrdered(rs.getInt(index++));
				workOrderLine.setQuantityCancelled(rs.getInt(index++));
				workOrderLine.setQuantityFilled(rs.getInt(index++));
				workOrderLine.setSystemUserID(rs.getLong(index++));
				workOrderLine.setTimestamp(rs.getTimestamp(index++));
				workOrderLine.getWorkOrder().setRequestDate(rs.getDate(index++));
				workOrderLine.getWorkOrder().setReferenceNumber(rs.getString(index++));
				workOrderLine.getWorkOrder().setNeededDate(rs.getDate(index++));
				workOrderLine.getWorkOrder().setStatus(new Status());
				workOrderLine.getWorkOrder().getStatus().setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(index++));
				workOrderLine.getWorkOrder().setOrigin(rs.getInt(index++));
				workOrderLine.setRequestedGrade(new QualityGrade(rs.getLong(index++)));
				workOrderLine.getRequestedGrade().setCode(rs.getString(index++));
				long polId = rs.getLong(index++);
				workOrderLine.setPurchaseOrderLine(new PurchaseOrderLine(polId));
				long wolpolId = rs.getLong(index++);
				// Prefer the work order line's own purchase order line; the link table value is
				// used only when the direct column reads 0 (NULL or no link) and the link table
				// gives a positive ID.
				if (polId == 0 && wolpolId > 0) {
					workOrderLine.setPurchaseOrderLine(new PurchaseOrderLine(wolpolId));
				}
				workOrderLine.getWorkOrder().setDeliverFrom(rs.getInt(index++));
				// The PurchaseRequest is built from the purchase order line ID that was passed in,
				// not from a column.
				workOrderLine.setPurchaseRequestID(new PurchaseRequest(purchaseOrderLineID));

				// When the approval user ID is NULL, its username and fullname columns are skipped
				// by advancing the index by two. This keeps the columns after them aligned.
				long id = rs.getLong(index++);
				if (!rs.wasNull()) {
					workOrderLine.getWorkOrder().setApprovalUser(new SysUserProfile(id));
					workOrderLine.getWorkOrder().getApprovalUser().setName(rs.getString(index++));
					workOrderLine.getWorkOrder().getApprovalUser().setFullName(rs.getString(index++));
				} else {
					index += 2;
				}
				workOrderLine.getWorkOrder().setApprovalTimestamp(rs.getTimestamp(index++));
				Product product = new Product(rs.getLong(index++));
				workOrderLine.setProduct(product);
				product.setCode(rs.getString(index++));

				String description = rs.getString(index++);
				// The sub-select returns NULL when no description exists in the session language.
				// In that case the description is looked up separately.
				if (description == null) {
					description = DescriptionObjectPDHelper.getDescription("PRODUCT", product.getID(), getSession().getCurrentLanguage().getID());
				}
				product.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), description));
				// The product's ABC code is set to the description text here, not read from a
				// column.
				product.setABCCode(description);
				product.setDescription(description);

				SizeDefinition sizeDefinition = new SizeDefinition(rs.getLong(index++));
				workOrderLine.setSizeDefinition(sizeDefinition);
				sizeDefinition.setCode(rs.getString(index++));
				description = rs.getString(index++);
				if (description == null) {
					description = DescriptionObjectPDHelper.getDescription("SIZEDEFINITION", sizeDefinition.getID(), getSession()
							.getCurrentLanguage().getID());
				}
				sizeDefinition.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), description));
				sizeDefinition.setDescription(description);

				al.add(workOrderLine);
			}

		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Returns work order lines that match the purchase order line by product, size, stockroom and
	 * deliverfrom 2, but are not yet tied to it, either directly or through
	 * workorderlinepurchordline.
	 */
	private ArrayList<WorkOrderLine> getPurchaseWorkOrderLinesNotLinked(long purchaseOrderLineID, boolean onlyDirectIssue, boolean getWorkOrderEmblem,
			SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<WorkOrderLine> al = new ArrayList<WorkOrderLine>();
		try {
			String sqlStatement = "select distinct a.workorder_id, b.workorderline_id, a.workordernumber,c.name,c.customernumber,d.wearername,d.wearernumber,b.quantityordered, b.quantitycancelled, b.quantityfilled, b.systemuser_id, b.timestamp,a.requestdate, a.referencenumber , a.neededdate, ";
			sqlStatement += getCFsDescriptionSubSelect("A.STATUS_ID", "STATUS")
					+ " , a.origin, b.requestedgrade_id,(select q.code from qualitygrade q where q.qualitygrade_id = b.requestedgrade_id)  ,b.purchaseorderline_id ";
			sqlStatement += " , a.deliverFrom, a.approvaluser_id, systemuser.username, systemuser.fullname, a.approvaltimestamp , "
					+ " B.PRODUCT_LINK_ID, PRD.CODE, " + getCFsDescriptionSubSelect("B.PRODUCT_LINK_ID", "PRODUCT") + ", "
					+ " B.SIZEDEFINITION_LINK_ID, SDEF.CODE, " + getCFsDescriptionSubSelect("B.SIZEDEFINITION_LINK_ID", "SIZEDEFINITION")
					+ " from workorder a left outer join systemuser on a.approvaluser_id = systemuser.systemuser_id left outer join customer c on a.customer_link_id = c.customer_id "
					+ "left outer join weareremployment_link d on a.weareremployment_link_id = d.weareremployment_link_id, workorderline b "
					+ " join product prd  on b.product_link_id = prd.product_id "
					+ " join SIZEDEFINITION SDEF on B.SIZEDEFINITION_LINK_ID = SDEF.SIZEDEFINITION_ID ";
			if (getWorkOrderEmblem) {
				sqlStatement += " left outer join  workorderlineemblem e ";
				sqlStatement += " left outer join  workorderlineemblempoline wolepol on wolepol.workorderlineemblem_id = e.workorderlineemblem_id ";
				sqlStatement += " on e.workorderline_id = b.workorderline_id ";
			}
			sqlStatement += " ,(select pol.purchaseorderheader_id, "
					+ "         pol.purchaseorderline_id, "
					+ "         poh.stockroom_id, "
					+ "         pol.product_link_id, "
					+ "         pol.sizedefinition_link_id"
					+ "    from purchaseorderline pol, purchaseorderheader poh"
					+ "   where poh.purchaseorderheader_id = pol.purchaseorderheader_id"
					+ "     and pol.purchaseorderline_id = ? ) POL_LINK ";

			sqlStatement += " where (a.workorder_id = b.workorder_id) ";
			sqlStatement += " and ( (   b.product_link_id=POL_LINK.product_link_id "
					+ "   and b.sizedefinition_link_id = POL_LINK.sizedefinition_link_id "
					+ "   and a.deliverfrom = ? "
					+ "   and a.processingstockroom_id = POL_LINK.stockroom_id "
					+ " ) "
					+ " 	and nvl ( b.purchaseorderline_id , 0 ) != ? "
					+ " 	and not exists (select 1 from workorderlinepurchordline wolpol where wolpol.workorderline_id = b.workorderline_id and wolpol.purchaseorderline_id = ?)";
			// These OR terms are appended inside the outer parentheses, after the not-linked
			// conditions.
			if (getWorkOrderEmblem) {
				sqlStatement += " or (e.purchaseorderline_id = ?) or (wolepol.purchaseorderline_id = ?) ";
			}
			sqlStatement += ")";

			if (onlyDirectIssue) {
				sqlStatement += " and (a.deliverfrom = ?) ";
			}
			// Criteria are appended last, so their variables are bound after all fixed parameters.
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}
			stmt = con.prepareStatement(sqlStatement);

			// Order: three language IDs, POL_LINK, deliverfrom 2, the != check, the not-exists
			// check, two emblem IDs if requested, then deliverfrom 1 if onlyDirectIssue is set.
			int i = 1;
			stmt.setLong(i++, getSession().getCurrentLanguage().getID());
			stmt.setLong(i++, getSession().getCurrentLanguage().getID());
			stmt.setLong(i++, getSession().getCurrentLanguage().getID());
			stmt.setLong(i++, purchaseOrderLineID);
			stmt.setLong(i++, 2);
			stmt.setLong(i++, purchaseOrderLineID);
			stmt.setLong(i++, purchaseOrderLineID);
			if (getWorkOrderEmblem) {
				stmt.setLong(i++, purchaseOrderLineID);
				stmt.setLong(i++, purchaseOrderLineID);
			}

			if (onlyDirectIssue) {
				stmt.setLong(i++, 1);
			}
			if (sqlWhere != null) {
				doBindVariables(i, stmt, sc);
			}

			rs = stmt.executeQuery();

			while (rs.next()) {
				WorkOrderLine workOrderLine = new WorkOrderLine(rs.getLong(2));
				workOrderLine.setWorkOrder(new WorkOrder(rs.getLong(1)));
				int index = 3;
				workOrderLine.getWorkOrder().setWorkOrderNumber(rs.getLong(index++));
				workOrderLine.getWorkOrder().setCustomer(new Customer());
				workOrderLine.getWorkOrder().getCustomer().setName(rs.getString(index++));
				workOrderLine.getWorkOrder().getCustomer().setNumber(rs.getLong(index++));
				workOrderLine.getWorkOrder().setWearerEmployment(new WearerEmployment());
				workOrderLine.getWorkOrder().getWearerEmployment().setWearer(new Wearer());
				// Only a single wearer name column is selected, so it fills both first name and
				// full name.
				String wearerName = rs.getString(index++);
				workOrderLine.getWorkOrder().getWearerEmployment().getWearer().setFirstName(wearerName);
				workOrderLine.getWorkOrder().getWearerEmployment().getWearer().setFullName(wearerName);
				workOrderLine.getWorkOrder().getWearerEmployment().getWearer().setWearerNumber(rs.getLong(index++));
				workOrderLine.setQuantityOrdered(rs.getInt(index++));
				workOrderLine.setQuantityCancelled(rs.getInt(index++));
				workOrderLine.setQuantityFilled(rs.getInt(index++));
				workOrderLine.setSystemUserID(rs.getLong(index++));
				workOrderLine.setTimestamp(rs.getTimestamp(index++));
				workOrderLine.getWorkOrder().setRequestDate(rs.getDate(index++));
				workOrderLine.getWorkOrder().setReferenceNumber(rs.getString(index++));
				workOrderLine.getWorkOrder().setNeededDate(rs.getDate(index++));
				workOrderLine.getWorkOrder().setStatus(new Status());
				workOrderLine.getWorkOrder().getStatus().setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(index++));
				workOrderLine.getWorkOrder().setOrigin(rs.getInt(index++));
				workOrderLine.setRequestedGrade(new QualityGrade(rs.getLong(index++)));
				workOrderLine.getRequestedGrade().setCode(rs.getString(index++));
				long polId = rs.getLong(index++);
				workOrderLine.setPurchaseOrderLine(new PurchaseOrderLine(polId));
				workOrderLine.getWorkOrder().setDeliverFrom(rs.getInt(index++));
				workOrderLine.setPurchaseRequestID(new PurchaseRequest(purchaseOrderLineID));

				long id = rs.getLong(index++);
				if (!rs.wasNull()) {
					workOrderLine.getWorkOrder().setApprovalUser(new SysUserProfile(id));
					workOrderLine.getWorkOrder().getApprovalUser().setName(rs.getString(index++));
					workOrderLine.getWorkOrder().getApprovalUser().setFullName(rs.getString(index++));
				} else {
					index += 2;
				}
				workOrderLine.getWorkOrder().setApprovalTimestamp(rs.getTimestamp(index++));
				Product product = new Product(rs.getLong(index++));
				workOrderLine.setProduct(product);
				product.setCode(rs.getString(index++));

				String description = rs.getString(index++);
				if (description == null) {
					description = DescriptionObjectPDHelper.getDescription("PRODUCT", product.getID(), getSession().getCurrentLanguage().getID());
				}
				product.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), description));
				product.setABCCode(description);
				product.setDescription(description);

				SizeDefinition sizeDefinition = new SizeDefinition(rs.getLong(index++));
				workOrderLine.setSizeDefinition(sizeDefinition);
				sizeDefinition.setCode(rs.getString(index++));
				description = rs.getString(index++);
				if (description == null) {
					description = DescriptionObjectPDHelper.getDescription("SIZEDEFINITION", sizeDefinition.getID(), getSession()
							.getCurrentLanguage().getID());
				}
				sizeDefinition.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), description));
				sizeDefinition.setDescription(description);

				al.add(workOrderLine);
			}

		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * showWorkorders selects the mode: 1 for linked lines, 2 for not-linked lines, 3 for all
	 * lines. Any other value returns null, not an empty list.
	 */
	public ArrayList<WorkOrderLine> getPurchaseWorkOrderLines(long purchaseOrderLineID, boolean onlyDirectIssue, boolean getWorkOrderEmblem,
			int showWorkorders, SelectionCriteria sc) throws ServerArchipelException {
		if (showWorkorders == 1) {
			return getPurchaseWorkOrderLinesLinked(purchaseOrderLineID, onlyDirectIssue, getWorkOrderEmblem, sc);
		} else if (showWorkorders == 2) {
			return getPurchaseWorkOrderLinesNotLinked(purchaseOrderLineID, onlyDirectIssue, getWorkOrderEmblem, sc);
		} else if (showWorkorders == 3) {
			return getPurchaseWorkOrderLinesAll(purchaseOrderLineID, onlyDirectIssue, getWorkOrderEmblem, sc);
		}
		return null;
	}
}
