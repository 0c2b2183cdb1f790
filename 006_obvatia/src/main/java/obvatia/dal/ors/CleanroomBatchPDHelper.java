/*
 * Runs multi-table queries over cleanroom batches, mostly through the BillingSql helpers. One
 * query is hand-built, with its where clause and bind variables from the PDCleanroomBatch
 * delegate. The in-scan query keeps only batches whose status is below
 * PDCleanroomBatch.STATUS_COMPLETED.
 */
package obvatia.dal.ors;

import obvatia.bl.ors.CRBCustomerStatus;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.dto.DTOCode;
import obvatia.dto.DTONumber;
import obvatia.dto.scan.DTOUniqueItemForUndoOutScan;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Queries over cleanroom batches, their customers and contents that cross several tables.
 */
@Repository
public class CleanroomBatchPDHelper implements IPersistenceDelegateBasic {

	/**
	 * Provides getSQLWhere and doBindVariables for the criteria query, which uses it without a
	 * null check, so it must be set first.
	 */
	private PDCleanroomBatch pdCleanroomBatch;

	/** Whether every customer of the batch is closed. */
	public boolean hasAllCRBCClosed(long cleanroomBatchID) throws ServerArchipelException {
		// Negated existence test: a customer with a null status counts as open, so the batch is
		// all closed only when no open customer row exists. A batch with no customers returns
		// true.
		return !BillingSql.exists("select 1 from CLEANROOMBATCHCUSTOMER where CLEANROOMBATCH_ID = ?"
				+ " and (CRBCUSTOMERSTATUS is null or CRBCUSTOMERSTATUS <> ?)", cleanroomBatchID, CRBCustomerStatus.CLOSED.get());
	}

	/**
	 * The batches not completed yet in which the unique item was in-scanned for the distribution
	 * point and delivery date (milliseconds).
	 */
	public List<CleanroomBatch> getInscanCleanroomBatchForUniqueItem(long uniqueItemID, long deliveryDate, long distributionPointID) throws ServerArchipelException {
		// distinct gives one row per batch when the item has several in-scanned contents in it.
		// The milliseconds are wrapped in java.sql.Date and compared for equality with
		// DELIVERYDATE.
		return BillingSql.list("select distinct CRB.CLEANROOMBATCH_ID, CRB.CLEANROOMBATCHNUMBER, CRB.BATCHSTATUS from CLEANROOMBATCH CRB"
				+ " join CLEANROOMBATCHCUSTOMER C on C.CLEANROOMBATCH_ID = CRB.CLEANROOMBATCH_ID"
				+ " join CLEANROOMBATCHCONTENT CRBC on CRBC.CLEANROOMBATCHCUSTOMER_ID = C.CLEANROOMBATCHCUSTOMER_ID"
				+ " where CRBC.UNIQUEITEM_ID = ? and CRBC.INSCANRECORD_ID is not null and C.DISTRIBUTIONPOINT_ID = ? and C.DELIVERYDATE = ?"
				+ " and CRB.BATCHSTATUS < ?", rs -> {
					CleanroomBatch batch = new CleanroomBatch(rs.getLong(1));
					batch.setCleanRoomBatchNumber(rs.getLong(2));
					batch.setBatchStatus(rs.getInt(3));
					return batch;
				}, uniqueItemID, distributionPointID, new Date(deliveryDate), PDCleanroomBatch.STATUS_COMPLETED);
	}

	/**
	 * The out-scanned items (pool or not) of the criteria, with the packing note line that
	 * out-scanned them, that can still be undone.
	 */
	public Collection<DTOUniqueItemForUndoOutScan> getCollectionUniqueItemPoolOrNonPoolPerCustomer(SelectionCriteria sc) throws ServerArchipelException {
		// The where clause is placed into this query, so criteria columns must use its aliases
		// (CRBC, CRB, C, S, UI, P, SD, FM).
		String where = pdCleanroomBatch.getSQLWhere(sc);
		// The inner join on SCAN through OUTSCANRECORD_ID keeps only contents that were
		// out-scanned.
		String sql = "select UI.UNIQUEITEM_ID, UI.PRIMARYID, UI.BATCHNUMBER, UI.EXPIRATIONDATE, S.PACKINGNOTELINE_ID, P.PRODUCT_ID, P.CODE,"
				+ " SD.SIZEDEFINITION_ID, SD.CODE, FM.FINISHINGMETHOD_ID, FM.CODE, CRB.CLEANROOMBATCHNUMBER"
				+ " from CLEANROOMBATCHCONTENT CRBC"
				+ " join CLEANROOMBATCH CRB on CRB.CLEANROOMBATCH_ID = CRBC.CLEANROOMBATCH_ID"
				+ " join CLEANROOMBATCHCUSTOMER C on C.CLEANROOMBATCHCUSTOMER_ID = CRBC.CLEANROOMBATCHCUSTOMER_ID"
				+ " join SCAN S on S.SCAN_ID = CRBC.OUTSCANRECORD_ID"
				+ " join UNIQUEITEM UI on UI.UNIQUEITEM_ID = CRBC.UNIQUEITEM_ID"
				+ " join PRODUCT P on P.PRODUCT_ID = UI.PRODUCT_ID"
				+ " join SIZEDEFINITION SD on SD.SIZEDEFINITION_ID = UI.SIZEDEFINITION_ID"
				+ " join FINISHINGMETHOD FM on FM.FINISHINGMETHOD_ID = UI.FINISHINGMETHOD_ID"
				+ (where == null ? "" : " where " + where) + " order by UI.PRIMARYID";
		ArrayList<DTOUniqueItemForUndoOutScan> result = new ArrayList<>();
		Connection con = Transaction.getConnection();
		try (PreparedStatement stmt = con.prepareStatement(sql)) {
			if (where != null) {
				// Bound only when a where clause exists, since the query has no placeholders
				// otherwise.
				pdCleanroomBatch.doBindVariables(stmt, sc);
			}
			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					DTOUniqueItemForUndoOutScan dto = new DTOUniqueItemForUndoOutScan(rs.getLong(1));
					dto.setUiPrimaryID(rs.getString(2));
					dto.setBatchNumber(rs.getString(3));
					dto.setExpirationDate(rs.getDate(4));
					// The scan's PACKINGNOTELINE_ID is the packing note line; a NULL reads as 0
					// through getLong.
					dto.setPackingNoteLine(new DTONumber(rs.getLong(5)));
					dto.setProduct(new DTOCode(rs.getLong(6), rs.getString(7)));
					dto.setSize(new DTOCode(rs.getLong(8), rs.getString(9)));
					dto.setFinishingMethod(new DTOCode(rs.getLong(10), rs.getString(11)));
					result.add(dto);
				}
			}
		} catch (Exception e) {
			// If the handler returns, the items read so far are returned.
			ExceptionHandlerServer.handle(e);
		}
		return result;
	}
}
