package obvatia.dal.delivery;
import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.PackingNote;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCollectionsUtils;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import org.springframework.stereotype.Repository;

@Repository
public class PDPackingNote extends PersistenceDelegate<PackingNote> {
//	In this method all deliverynotes with a deliverydate <= gui date
//	for a given status are returned.
//	Bulk (origin 6) and bin (origin 7) deliverynotes are only added when
//	deleteBulk / deleteBin is set, together with the notes connected to them.
//	For bins: the bulknote is added to the result list only if it is not already
//	in the result list and no bulk note for it is itself up for clean-up
	public ArrayList getCollectionForCleanUp(boolean processed, boolean inProgress,
		boolean cancelled, java.sql.Date deliveryDate,
		boolean deleteBulk, boolean deleteBin) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		PreparedStatement stmtBulk = null;
		ResultSet rs = null;
		ResultSet rsBulk = null;
		ArrayList al = null;

		PackingNote lookForPN = new PackingNote();

		try {
			if (deleteBulk || deleteBin) {
//				finds the notes of a given origin which are connected to this bulk,
//				so also their note numbers can be got to delete them
				stmtBulk = con.prepareStatement(
					"SELECT A.PACKINGNOTE_ID, A.NOTENUMBER, A.DELIVERYDATE," +
					" A.ORIGIN  FROM PACKINGNOTE A " +
					" WHERE A.BULKPACKINGNOTE_ID = ? AND A.ORIGIN = ?");
			}

			String sqlStatement = "SELECT A.PACKINGNOTE_ID, A.NOTENUMBER, " +
				"A.DELIVERYDATE, A.ORIGIN, A.BULKPACKINGNOTE_ID " +
				"FROM PACKINGNOTE A , STATUS S " +
				"WHERE A.STATUS_ID = S.STATUS_ID AND DELIVERYDATE <= ? AND " +
				"NOT EXISTS (SELECT B.PACKINGNOTE_ID FROM PACKINGNOTE B, STATUS SB " +
				"               WHERE B.BULKPACKINGNOTE_ID = A.PACKINGNOTE_ID " +
				"               AND DELIVERYDATE <= ? " +
				"               AND SB.CODE IN  (" +
				"'5', '10', '20' ))";

			String additWhere = "";
			sqlStatement = buildAdditionalWhereForCleanUpGetCollection(processed, inProgress, cancelled, sqlStatement, additWhere);

			sqlStatement += " ORDER BY A.ORIGIN, A.NOTENUMBER ";
			// Rows of A stay locked until the surrounding transaction ends, so the selected notes
			// cannot change before they are cleaned up.
			sqlStatement += " FOR UPDATE OF A.NOTENUMBER";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setDate(1, deliveryDate);
			// The outer and the NOT EXISTS date filters both use the same GUI date.
			stmt.setDate(2, deliveryDate);
			rs = stmt.executeQuery();
			// The fetch size is only a driver hint, which can be 0. It is used here as the initial
			// capacity, not as a row count.
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				long id = rs.getLong(1);
				PackingNote packingNote = new PackingNote(id);
				packingNote.setNoteNumber(rs.getLong(2));
				packingNote.setDeliveryDate(rs.getDate(3));
				packingNote.setOrigin(rs.getInt(4));
				long idBulk;
				idBulk = rs.getLong(5);
				setBulkPackingNoteIdAndAddToResult(rs, al, packingNote, idBulk);

				if (packingNote.getOrigin() == 6 && deleteBulk) {
					// stmtBulk is non-null here because deleteBulk was required for it to be
					// prepared.
					stmtBulk.setLong(1, packingNote.getID());
					stmtBulk.setInt(2, 7);
					rsBulk = stmtBulk.executeQuery();
					setPackingNoteInfoForOriginBulkDeliveryNote(rsBulk, al, packingNote);
					stmtBulk.setLong(1, packingNote.getID());
					stmtBulk.setInt(2, 0);
					rsBulk = stmtBulk.executeQuery();
					setPackingNoteInfoForGeneratedOrder(rsBulk, al, packingNote);
					// The bulk note goes after its bin and generated-order notes, so the list
					// holds connected notes before the note they hang on.
					al.add(packingNote);
				}

				if (packingNote.getOrigin() == 7 && deleteBin) {
					// The bin group is only collected when no bulk note under this bin's bulk id
					// is itself up for clean-up. Such a bulk is handled by the origin 6 branch
					// instead.
					if (!isAnyBulkOrBinForCleanUp(6, processed,
						inProgress, cancelled, deliveryDate, packingNote.getBulkPackingNoteID())) {
						lookForPN.setID(packingNote.getBulkPackingNoteID());
						// lookForPN is reused for every row, and only its ID is replaced, so this
						// check matches on the bulk note id. It keeps a bulk group that was
						// already collected for an earlier bin from being added twice.
						if (!al.contains(lookForPN)) {
							stmtBulk.setLong(1, packingNote.getBulkPackingNoteID());
							stmtBulk.setInt(2, 7);
							rsBulk = stmtBulk.executeQuery();
							setPackingNoteInfoForBinDelNoteOrigin(rsBulk, al, packingNote);
							stmtBulk.setLong(1, packingNote.getBulkPackingNoteID());
							stmtBulk.setInt(2, 0);
							rsBulk = stmtBulk.executeQuery();
							setPackingNoteInfoForGeneratedOrderOrigin(rsBulk, al, packingNote);
							stmtBulk.setLong(1, packingNote.getBulkPackingNoteID());
							stmtBulk.setInt(2, 6);
							rsBulk = stmtBulk.executeQuery();
							// The origin 6 rows under the bulk id come last and keep the bulk id
							// of 0 set by the PackingNote constructor or default. No bulk id is
							// copied onto them.
							while (rsBulk.next()) {
								long idB = rsBulk.getLong(1);
								PackingNote pn = new PackingNote(idB);
								pn.setNoteNumber(rsBulk.getLong(2));
								pn.setDeliveryDate(rsBulk.getDate(3));
								pn.setOrigin(rsBulk.getInt(4));
								al.add(pn);
							}
						}
					}
				}
			}
		} catch (java.lang.Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs);
				if (rsBulk != null) {
					rsBulk.close();
				}
				DbUtils.close(stmt);
				if (stmtBulk != null) {
					stmtBulk.close();
				}
			} catch (java.lang.Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return al;
	}

	/**
	 * Connected notes of a bin get the bin's own bulk id, so they point at the same bulk as the
	 * bin.
	 */
	public void setPackingNoteInfoForGeneratedOrderOrigin(ResultSet rsBulk, ArrayList al,
		PackingNote packingNote) throws SQLException {
		while (rsBulk.next()) {
			long idB = rsBulk.getLong(1);
			PackingNote pn = new PackingNote(idB);
			pn.setNoteNumber(rsBulk.getLong(2));
			pn.setDeliveryDate(rsBulk.getDate(3));
			pn.setOrigin(rsBulk.getInt(4));
			pn.setBulkPackingNoteID(packingNote.getBulkPackingNoteID());
			al.add(pn);
		}
	}

	public void setPackingNoteInfoForBinDelNoteOrigin(ResultSet rsBulk, ArrayList al,
		PackingNote packingNote) throws SQLException {
		setPackingNoteInfoForGeneratedOrderOrigin(rsBulk, al, packingNote);
	}

	/**
	 * Connected notes of a bulk note get the bulk note's id as their bulk id.
	 */
	public void setPackingNoteInfoForGeneratedOrder(ResultSet rsBulk, ArrayList al,
		PackingNote packingNote) throws SQLException {
		while (rsBulk.next()) {
			long idB = rsBulk.getLong(1);
			PackingNote pn = new PackingNote(idB);
			pn.setNoteNumber(rsBulk.getLong(2));
			pn.setDeliveryDate(rsBulk.getDate(3));
			pn.setOrigin(rsBulk.getInt(4));
			pn.setBulkPackingNoteID(packingNote.getID());
			al.add(pn);
		}
	}

	public void setPackingNoteInfoForOriginBulkDeliveryNote(ResultSet rsBulk, ArrayList al,
		PackingNote packingNote) throws SQLException {
//      this is the delivery note
		while (rsBulk.next()) {
			long idB = rsBulk.getLong(1);
			PackingNote pn = new PackingNote(idB);
			pn.setNoteNumber(rsBulk.getLong(2));
			pn.setDeliveryDate(rsBulk.getDate(3));
			pn.setOrigin(rsBulk.getInt(4));
			pn.setBulkPackingNoteID(packingNote.getID());
			al.add(pn);
		}
	}

	public void setBulkPackingNoteIdAndAddToResult(ResultSet rs, ArrayList al,
		PackingNote packingNote, long idBulk) throws SQLException {
		// wasNull() reports on the most recent getter, so this call only checks the bulk id if
		// nothing reads a column between rs.getLong(5) and here. A SQL NULL becomes -999L, the
		// same "no bulk" value that isAnyBulkOrBinForCleanUp treats as "no filter".
		if (!rs.wasNull()) {
			packingNote.setBulkPackingNoteID(idBulk);
		} else {
			packingNote.setBulkPackingNoteID(-999L);
		}
		// Bulk (6) and bin (7) notes are not added here. The caller adds them only when deleteBulk
		// or deleteBin is set, after their connected notes.
		if (packingNote.getOrigin() != 6 &&
			packingNote.getOrigin() != 7) {
			al.add(packingNote);
		}
	}

	/**
	 * The chosen status codes are ORed together. With processed and cancelled set, " and ( S.CODE
	 * = '30'  or  S.CODE = '40' )" is appended. With no flag set, the statement is returned
	 * unchanged, so any status qualifies.
	 */
	public String buildAdditionalWhereForCleanUpGetCollection(boolean processed, boolean inProgress, boolean cancelled, String sqlStatement, String additWhere) {
		if (processed) {
			additWhere += " S.CODE = '30' ";
		}
		if (inProgress) {
			if (!"".equals(additWhere)) {
				additWhere += " or ";
			}
			additWhere += " S.CODE = '20' ";
		}
		if (cancelled) {
			if (!"".equals(additWhere)) {
				additWhere += " or ";
			}
			additWhere += " S.CODE = '40' ";
		}
		if (!"".equals(additWhere)) {
			sqlStatement += "and (" + additWhere + ")";
		}
		return sqlStatement;
	}

	public void setToNullBulkPackingNote(PersistentObject obj) throws ServerArchipelException {
		PackingNote pn = (PackingNote) obj;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			stmt = con.prepareStatement(
				"update packingnote " +
				" set bulkpackingnote_id = ?, systemuser_id = ?, timestamp = ? " +
				" where packingnote_id = ?");
			stmt.setLong(1, pn.getBulkPackingNoteID());
			stmt.setLong(2, getSysUserID());
			stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(4, pn.getID());
			stmt.executeUpdate();
		} catch (SQLException se) {
			// An integrity constraint violation, for example a bulk id with no matching note, is
			// dropped silently and the update simply does not happen.
			if (se.getErrorCode() != 2291) {
//					error 2291 (integrity constraint violated) is ignored
				ExceptionHandlerServer.handle(se);
			}
		} catch (java.lang.Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	public void updateNumberOfColli(PackingNote pn) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			stmt = con.prepareStatement(
				"update packingnote " +
				" \tset numberofcolli = ?, systemuser_id = ?, timestamp = ? " +
				" where packingnote_id = ?");
      stmt.setLong(1, pn.getNumberOfColli());
			// The note's own user is kept when it is positive, otherwise the session user is
			// recorded.
			stmt.setLong(2, pn.getSystemUserID() > 0 ? pn.getSystemUserID() : getSysUserID());
			stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(4, pn.getID());
			stmt.executeUpdate();
		} catch (SQLException se) {
			// Unlike other SQL errors, a constraint violation is logged and the method returns
			// without raising.
			if (se.getErrorCode() == 2291) {
//					integrity constraint violated: only logged
				ExceptionHandlerServer.handleWithLogOnly(se, se.getMessage());
				return;
			} else {
				ExceptionHandlerServer.handle(se);
			}
		} catch (java.lang.Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	public void updateNumberOfColli(List<Long> pnIdList, long numberOfColli)
		throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = "update PACKINGNOTE PN"
				+ " set PN.NUMBEROFCOLLI = ?, PN.SYSTEMUSER_ID = ?, PN.TIMESTAMP = ?"
				+ "\n where PN.PACKINGNOTE_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, numberOfColli);
			stmt.setLong(idx++, getSysUserID());
			stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
			// Parameters 1 to 3 stay bound across addBatch calls, so each batched update only
			// changes the id in slot 4. An empty list executes an empty batch.
			for (long pnId : pnIdList) {
				stmt.setLong(idx, pnId);
				stmt.addBatch();
			}
			stmt.executeBatch();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Only the packing note that owns the given line is updated. An unknown line id matches no row
	 * and updates nothing.
	 */
	public void storeNumberOfColliGivenPNL(int noOfColli, long pnlID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			stmt = con.prepareStatement(
				"update packingnote " +
				" set numberofcolli = ?, systemuser_id = ?, timestamp = ? " +
				" where packingnote_id = (select pnl.packingnote_id from packingnoteline pnl " +
				"where pnl.packingnoteline_id = ?)");
			stmt.setLong(1, noOfColli);
			stmt.setLong(2, getSysUserID());
			stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(4, pnlID);
			stmt.executeUpdate();
		} catch (java.lang.Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	public boolean isAnyBulkOrBinForCleanUp(int origin, boolean processed, boolean inProgress,
		boolean cancelled, java.sql.Date deliveryDate) throws ServerArchipelException {
		return isAnyBulkOrBinForCleanUp(origin, processed, inProgress,
			cancelled, deliveryDate, -999L);
	}

	private boolean isAnyBulkOrBinForCleanUp(int origin, boolean processed, boolean inProgress,
		boolean cancelled, java.sql.Date deliveryDate, long bulkPackingNoteID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		try {
			String sqlStatement = "SELECT count(*) FROM PACKINGNOTE A, STATUS S " +
				"WHERE A.STATUS_ID = S.STATUS_ID AND DELIVERYDATE <= ? " +
				"AND A.ORIGIN = ? ";
			// -999L means no bulk restriction. Any other value, including 0, adds a filter and an
			// extra parameter.
			if (bulkPackingNoteID != -999L) {
				sqlStatement += "and A.BULKPACKINGNOTE_ID = ? ";
			}
			String additWhere = "";
			if (processed) {
				additWhere = additWhere + " S.CODE = '30' ";
			}
			if (inProgress) {
				if (!"".equals(additWhere)) {
					additWhere = additWhere + " or ";
				}
				additWhere = additWhere + " S.CODE = '20' ";
			}
			if (cancelled) {
				if (!"".equals(additWhere)) {
					additWhere = additWhere + " or ";
				}
				additWhere = additWhere + " S.CODE = '40' ";
			}
			if (!"".equals(additWhere)) {
				sqlStatement += "and (" + additWhere + ")";
			}
			// Bins are only counted when their bulk note is not itself an origin 6 note dated on
			// or before the GUI date.
			if (origin == 7) {
				sqlStatement += " and not exists (select b.packingnote_id from packingnote b " +
					"                 where a.bulkpackingnote_id = b." +
					"packingnote_id and " +
					"                       DELIVERYDATE <= ? and origin = ?)";
			}
			stmt = con.prepareStatement(sqlStatement);
			// Parameters are bound in the same order the conditions were appended. Any new
			// condition must keep this sequence in step.
			int i = 1;
			stmt.setDate(i++, deliveryDate);
			stmt.setInt(i++, origin);
			if (bulkPackingNoteID != -999L) {
				stmt.setLong(i++, bulkPackingNoteID);
			}
			if (origin == 7) {
				stmt.setDate(i++, deliveryDate);
				stmt.setInt(i++, 6);
			}
			rs = stmt.executeQuery();
			// count(*) always returns one row, so this only guards against an unexpected driver
			// result.
			if (!rs.next()) {
				throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
			}
			result = rs.getLong(1) > 0;
		} catch (java.lang.Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	public boolean hasLines(long idPackingNote) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;

		try {
			con = Transaction.getConnection();

			String sqlStatement = "SELECT PACKINGNOTELINE_ID"
				+ " FROM PACKINGNOTELINE WHERE "
				+ "PACKINGNOTE_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, idPackingNote);

			rs = stmt.executeQuery();
			// Only the existence of a first line matters. The remaining rows are not read.
			if (rs.next()) {
				result = true;
			}
		} catch (java.lang.Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (java.lang.Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return result;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PackingNote po) throws Exception {
		// Column 1 is the id, already set on po, so the fields start at column 2.
		int index = 2;
		ResultSet rs = null;
		try {
			PackingNote packingNote = po;
			stmt.setLong(1, packingNote.getID());
			rs = stmt.executeQuery();
			// If no row is found, the statement is run again through reload. The row loaded after
			// that comes from whatever reload returns.
			if (!rs.next()) {
				rs = reload(stmt, po);
			}
			index = 2;
			loadPackingNoteFromRS(index, rs, packingNote);
			loadPackingNoteBatchNumbers(Transaction.getConnection(), packingNote);
		} finally {
			if (rs != null) {
				rs.close();
			}
		}
	}

	public List<PackingNote> getPackingNotes(Collection<Long> pnIdsSet) throws ServerArchipelException {
		// An empty or null-checked set returns early, because an IN list with no placeholders
		// would not be valid SQL.
		if (ABSCollectionsUtils.isEmpty(pnIdsSet)) {
			return new ArrayList<>();
		}
		List<PackingNote> pnList = new ArrayList<>();
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			con = Transaction.getConnection();
			String sqlStatement = "select " + TABLE_FIELDS
				+ " from PACKINGNOTE" +
				" where " + prepareConditionsForSqlInSplitted("PACKINGNOTE_ID", pnIdsSet.size());
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			for (long pnId : pnIdsSet) {
				stmt.setLong(index++, pnId);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Column 1 is the id used for the constructor, and loadPackingNoteFromRS continues
				// from column 2, matching loadInfo.
				index = 1;
				PackingNote packingNote = new PackingNote(rs.getLong(index++));
				loadPackingNoteFromRS(index, rs, packingNote);
				pnList.add(packingNote);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return pnList;
	}

}
