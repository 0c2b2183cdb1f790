package obvatia.dal.scan;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Supplier;
import obvatia.bl.scan.NonUniqueItem;
import obvatia.bl.scan.RaggedItem;
import obvatia.bl.scan.UniqueItem;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.garment.PDWearerInventory;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDUniqueItem extends PersistenceDelegate<UniqueItem> {
	private PDWearerInventory pdWearerInventory;
	private PDProductListPerCustomer pdProductListPerCustomer;

	public ArrayList getNonUniqueGarmentsPerWearer(long wearer_id, short emplSeqNr, WearerInventory wi) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		long languageID = getSession().getCurrentLanguage().getID();
		try {
			String sqlStatement = "SELECT A.NONUNIQUEITEM_ID,A.WEARERINVENTORY_ID" +
				",WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID,WEAREREMPLOYMENT.WEARERFUNCTION_ID" +
				", WEARERINVENTORY.PRODUCT_ID, PRODUCT.CODE, " +
				PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", String.valueOf(languageID)) +
				", WEARERINVENTORY.SIZEDEFINITION_ID, SIZEDEFINITION.CODE, " +
				PersistenceDelegate.getCFsDescriptionSubSelect("SIZEDEFINITION.SIZEDEFINITION_ID", "SIZEDEFINITION", String.valueOf(languageID)) +
				", WEARERINVENTORY.FINISHINGMETHOD_ID,FINISHINGMETHOD.CODE, " +
				PersistenceDelegate.getCFsDescriptionSubSelect("FINISHINGMETHOD.FINISHINGMETHOD_ID", "FINISHINGMETHOD", String.valueOf(languageID)) +
				", WEARERINVENTORY.SPECIALGRADE_ID,QUALITYGRADE.CODE," +
				PersistenceDelegate.getCFsDescriptionSubSelect("QUALITYGRADE.QUALITYGRADE_ID", "QUALITYGRADE", String.valueOf(languageID)) +
				", A.FLAG_ID,A.FLAGSTARTDATE,FLAG.CODE, " +
				PersistenceDelegate.getCFsDescriptionSubSelect("FLAG.FLAG_ID", "FLAG", String.valueOf(languageID)) +
				", A.REASONCODE_ID,A.ISSUEDATE,A.SEQUENCENUMBER,A.SYSTEMUSER_ID,A.TIMESTAMP" +
				", PRODUCT.SUPPLIER_ID, WEAREREMPLOYMENT.DISTRIBUTIONPOINT_ID,WEAREREMPLOYMENT.SEQUENCENUMBER, WEARER.CUSTOMER_ID" +
				", A.REPLACEMENTWORKORDERLINE_ID, WORKORDER.WORKORDERNUMBER" +
				", A.SUBSTITUTEFORPRODUCT_ID, P2.CODE, " +
				PersistenceDelegate.getCFsDescriptionSubSelect("P2.PRODUCT_ID", "PRODUCT", String.valueOf(languageID)) +
				", A.SUBSTITUTEFORSIZEDEFINITION_ID, S2.CODE, " +
				PersistenceDelegate.getCFsDescriptionSubSelect("S2.SIZEDEFINITION_ID", "SIZEDEFINITION", String.valueOf(languageID)) +
				" , REASONCODE.CODE, " +
				PersistenceDelegate.getCFsDescriptionSubSelect("REASONCODE.REASONCODE_ID", "REASONCODE", String.valueOf(languageID)) +
				" ,A.STARTRENTDATE, A.CHARGEDFORLOSS" +
				" from NONUNIQUEITEM A";
			// The comma-separated tables after the left joins are inner-joined through the WHERE
			// clause. A non-unique item is returned only when its inventory row has a product,
			// size definition, finishing method, employment and wearer. Flag, work order,
			// substitute, reason code and special grade may be absent.
			sqlStatement = sqlStatement +
				"         left outer join FLAG on A.FLAG_ID = FLAG.FLAG_ID" +
				"         left outer join (WORKORDERLINE left outer join WORKORDER ON WORKORDERLINE.WORKORDER_ID = WORKORDER.WORKORDER_ID) on A.REPLACEMENTWORKORDERLINE_ID = WORKORDERLINE.WORKORDERLINE_ID" +
				"         left outer join PRODUCT P2 on A.SUBSTITUTEFORPRODUCT_ID = P2.PRODUCT_ID" +
				"         left outer join SIZEDEFINITION S2 on A.SUBSTITUTEFORSIZEDEFINITION_ID = S2.SIZEDEFINITION_ID" +
				"         left outer join REASONCODE ON A.REASONCODE_ID = REASONCODE.REASONCODE_ID" +
				" , WEARERINVENTORY" +
				"         left outer join QUALITYGRADE on WEARERINVENTORY.SPECIALGRADE_ID = QUALITYGRADE.QUALITYGRADE_ID" +
				" ,WEAREREMPLOYMENT, PRODUCT, SIZEDEFINITION, FINISHINGMETHOD, WEARER " +
				"where A.WEARERINVENTORY_ID = WEARERINVENTORY.WEARERINVENTORY_ID AND WEARERINVENTORY.WEAREREMPLOYMENT_ID = WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID and WEAREREMPLOYMENT.WEARER_ID = ? " +
				"AND WEARERINVENTORY.PRODUCT_ID = PRODUCT.PRODUCT_ID " +
				"AND WEARERINVENTORY.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID " +
				"AND WEARERINVENTORY.FINISHINGMETHOD_ID = FINISHINGMETHOD.FINISHINGMETHOD_ID " +
				"AND WEAREREMPLOYMENT.WEARER_ID = WEARER.WEARER_ID ";
			// The employment sequence number filter applies only for values above zero. With 0 or
			// a negative value, items from all of the wearer's employments are returned.
			if (emplSeqNr > 0) {
				sqlStatement += "AND WEAREREMPLOYMENT.SEQUENCENUMBER =  ? ";
			}
			if (wi != null) {
				sqlStatement += "AND A.WEARERINVENTORY_ID = " + wi.getID();
			}
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearer_id);
			// Placeholder 2 exists only when the sequence filter was appended. The inventory
			// filter is concatenated into the text rather than bound, so it takes no placeholder
			// index.
			if (emplSeqNr > 0) {
				stmt.setShort(2, emplSeqNr);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				long id = rs.getLong(1);
				NonUniqueItem obj = new NonUniqueItem(id);
				obj.setWearerInventory(new WearerInventory(rs.getLong(2)));
				obj.getWearerInventory().setWearerEmployment(new WearerEmployment(rs.getLong(3)));
				long id4 = rs.getLong(4);
				// wasNull must be checked right after reading the column it refers to. getLong
				// returns 0 for SQL NULL, so without the check a missing function would become a
				// WearerFunction with id 0.
				if (rs.wasNull()) {
					obj.getWearerInventory().getWearerEmployment().setWearerFunction(null);
				} else {
					obj.getWearerInventory().getWearerEmployment().setWearerFunction(new WearerFunction(id4));
				}
				obj.getWearerInventory().setProduct(new Product(rs.getLong(5)));
				obj.getWearerInventory().getProduct().setCode(rs.getString(6));
				DescriptionObject dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(7));
				ArrayList descr = new ArrayList();
				descr.add(dob);
				obj.getWearerInventory().getProduct().setAllDescriptions(descr);
				obj.getWearerInventory().setSizeDefinition(new SizeDefinition(rs.getLong(8)));
				obj.getWearerInventory().getSizeDefinition().setCode(rs.getString(9));
				dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(10));
				descr = new ArrayList();
				descr.add(dob);
				obj.getWearerInventory().getSizeDefinition().setAllDescriptions(descr);
				obj.getWearerInventory().setFinishingMethod(new FinishingMethod(rs.getLong(11)));
				obj.getWearerInventory().getFinishingMethod().setCode(rs.getString(12));
				dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(13));
				descr = new ArrayList();
				descr.add(dob);
				obj.getWearerInventory().getFinishingMethod().setAllDescriptions(descr);
				// special grade
				long id14 = rs.getLong(14);
				if (rs.wasNull()) {
					obj.getWearerInventory().setSpecialGrade(null);
				} else {
					obj.getWearerInventory().setSpecialGrade(new QualityGrade(id14));
					obj.getWearerInventory().getSpecialGrade().setCode(rs.getString(15));
					dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(16));
					descr = new ArrayList();
					descr.add(dob);
					obj.getWearerInventory().getSpecialGrade().setAllDescriptions(descr);
				}
				// flag
				long id17 = rs.getLong(17);
				// Both branches set the flag start date because a date can be stored without a
				// flag.
				if (rs.wasNull()) {
					obj.setFlag(null);
					obj.setFlagStartDate(rs.getDate(18)); // the date can remain even if no flag code is given
				} else {
					obj.setFlag(new Flag(id17));
					obj.setFlagStartDate(rs.getDate(18));
					obj.getFlag().setCode(rs.getString(19));
					dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(20));
					descr = new ArrayList();
					descr.add(dob);
					obj.getFlag().setAllDescriptions(descr);
				}
				// reason code
				long id21 = rs.getLong(21);
				if (rs.wasNull()) {
					obj.setReasonCode(null);
				} else {
					obj.setReasonCode(new ReasonCode(id21));
					// Reason code text is read from columns 38 and 39, not 22 onward, because
					// REASONCODE.CODE and its description come after the substitute columns in the
					// select list. Inserting a column earlier in the select shifts every index
					// after it.
					obj.getReasonCode().setCode(rs.getString(38));
					dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(39));
					descr = new ArrayList();
					descr.add(dob);
					obj.getReasonCode().setAllDescriptions(descr);
				}
				obj.setIssueDate(rs.getDate(22));
				obj.setSequenceNumber(rs.getInt(23));
				obj.setSystemUserID(rs.getLong(24));
				obj.setTimestamp(rs.getTimestamp(25));
				obj.getWearerInventory().getProduct().setSupplier(new Supplier(rs.getLong(26)));
				obj.getWearerInventory().getWearerEmployment().setDistributionPoint(new DistributionPoint(rs.getLong(27)));

				// This issues one extra query per returned row to attach the inventory's
				// modifications.
				obj.getWearerInventory().setAllModifications(pdWearerInventory.loadAllModifications(obj.getWearerInventory().getID()));

				obj.getWearerInventory().getWearerEmployment().setSequenceNumber(rs.getShort(28));
				long customerID = rs.getLong(29);
				// The list is created only once a row is found. With no matching rows the method
				// returns null rather than an empty list, and callers must handle that.
				if (al == null) {
					al = new ArrayList();
				}
				// The product list entry is looked up for today's date for each row. When no entry
				// exists, plpc is null, the item keeps its default unique-coding setting, and the
				// replace permission is left unchanged.
				ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(Date.valueOf(LocalDate.now()),
					customerID, obj.getWearerInventory().getProduct().getID(),
					obj.getWearerInventory().getSizeDefinition().getID(),
					obj.getWearerInventory().getFinishingMethod().getID());

				if (plpc != null && plpc.isCodeUniquely()) {
					obj.setCanBeUniquelyCoded(true);
				}
				long id30 = rs.getLong(30);
				if (rs.wasNull()) {
					obj.setReplacementWorkOrderLine(null);
				} else {
					obj.setReplacementWorkOrderLine(new WorkOrderLine(id30));
					obj.getReplacementWorkOrderLine().setWorkOrder(new WorkOrder());
					obj.getReplacementWorkOrderLine().getWorkOrder().setWorkOrderNumber(rs.getLong(31));
				}
				// substitution
				long id32 = rs.getLong(32);
				// Substitute product and substitute size are handled as a pair and keyed only on
				// the substitute product column. If the product is null, the size is ignored even
				// when it is set.
				if (rs.wasNull()) {
					obj.setSubstituteProduct(null);
					obj.setSubstituteSizeDefinition(null);
				} else {
					obj.setSubstituteProduct(new Product(id32));
					obj.getSubstituteProduct().setCode(rs.getString(33));
					obj.getSubstituteProduct().addDescription(new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(34)));
					obj.setSubstituteSizeDefinition(new SizeDefinition(rs.getLong(35)));
					obj.getSubstituteSizeDefinition().setCode(rs.getString(36));
					obj.getSubstituteSizeDefinition().addDescription(new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(37)));
				}
				obj.setStartRentDate(rs.getDate(40));
				// Only the exact string "Y" counts as charged for loss. NULL or any other value
				// gives false.
				obj.setChargedForLoss("Y".equals(rs.getString(41)));
				if (isBNL() && plpc != null) {
					obj.setAllowToReplaceInActivePLPC(plpc.isAllowToReplace());
				}
				al.add(obj);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	} //getNonUniqueGarmentsPerWearer

	/**
	 * Ragged items are collected from two sources. The first covers rags still linked to one of
	 * the wearer's employments. The second covers rags whose current employment link is null or 0
	 * and whose last employment belonged to the wearer. UNION ALL keeps the rows separate, and the
	 * two branches are mutually exclusive only through the link check.
	 */
	public ArrayList getRagsPerWearer(long wearer_id, short emplSeqNr, WearerInventory wi) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			String sqlStatement = "SELECT A.RAGGEDITEM_ID,WEAREREMPLOYMENT.SEQUENCENUMBER from RAGGEDITEM A, WEAREREMPLOYMENT where A.WEAREREMPLOYMENT_LINK_ID = WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID and WEAREREMPLOYMENT.WEARER_ID = ? ";
			if (emplSeqNr > 0) {
				sqlStatement += "AND WEAREREMPLOYMENT.SEQUENCENUMBER =  ? ";
			}
			// When an inventory is given, both branches are narrowed to the same product and size
			// definition. The inventory must then have a non-null product and size definition.
			if (wi != null) {
				sqlStatement += " AND A.PRODUCT_LINK_ID = " + wi.getProduct().getID();
				sqlStatement += " AND A.SIZEDEFINITION_LINK_ID = " + wi.getSizeDefinition().getID();
			}
			sqlStatement += " union all " +
				"SELECT B.RAGGEDITEM_ID,C.SEQUENCENUMBER from RAGGEDITEM B, WEAREREMPLOYMENT C where B.LASTWEAREREMPLOYMENT_LINK_ID = C.WEAREREMPLOYMENT_ID and nvl(B.WEAREREMPLOYMENT_LINK_ID, 0) = 0 and C.WEARER_ID = ? ";
			if (emplSeqNr > 0) {
				sqlStatement += "AND C.SEQUENCENUMBER =  ? ";
			}
			if (wi != null) {
				sqlStatement += " AND B.PRODUCT_LINK_ID = " + wi.getProduct().getID();
				sqlStatement += " AND B.SIZEDEFINITION_LINK_ID = " + wi.getSizeDefinition().getID();
			}
			stmt = con.prepareStatement(sqlStatement);
			// Placeholders are numbered in text order. With the sequence filter there are four:
			// wearer, sequence, wearer, sequence. Without it there are two: wearer, wearer. The
			// binding order must match the order of the two branches.
			int i = 1;
			stmt.setLong(i++, wearer_id);
			if (emplSeqNr > 0) {
				stmt.setShort(i++, emplSeqNr);
			}
			stmt.setLong(i++, wearer_id);
			if (emplSeqNr > 0) {
				stmt.setShort(i++, emplSeqNr);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				long id = rs.getLong(1);
				RaggedItem obj = new RaggedItem(id);
				// genericLoad fills the item from its own table, and then the employment sequence
				// number from this query is written over it. A fresh list is created only on the
				// first row, so no matches returns null.
				genericLoad(obj);
				obj.getWearerEmployment().setSequenceNumber(rs.getShort(2));
				genericLoadInfo(obj.getBusinessUnit());
				if (al == null) {
					al = new ArrayList();
				}
				al.add(obj);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	} //getRagsPerWearer

	/**
	 * Only modifications whose STOCKWITHSTANDARDSIZE is 'N' are counted. Modifications that still
	 * allow standard-size stock are ignored.
	 */
	public int getNoOfExistingModifications(long uniqueItemID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			con = Transaction.getConnection();
			String sqlStatement = " select count(1) from UNIQUEITEMMODIFICATION UIM , MODIFICATION M" +
				" where UIM.MODIFICATION_ID = M.MODIFICATION_ID " +
				" and M.STOCKWITHSTANDARDSIZE ='N' " +
				" and UIM.UNIQUEITEM_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, uniqueItemID);

			rs = stmt.executeQuery();

			if (rs.next()) {
				return rs.getInt(1);
			}

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}

		// This is reached when no row is read or after the exception handler returns. In both
		// cases a failure looks the same as having no modifications.
		return 0;
	}
}
