/*
 * Maps Dialogs objects to the DIALOGS table, and adds queries that filter dialogs by licence,
 * predefined reports and the web menu. As in the other delegates, create and store share bind, and
 * loadInfo and every list query share read. This means the SELECT column order, read, bind, CREATE
 * and STORE must stay aligned. Descriptions are stored apart from the row through a
 * DescriptionObjectPDHelper that is set up for DIALOGS_DESC after injection. loadDetails fills the
 * descriptions, and actionsAfterStorePO writes them back after a store. Licence data comes from
 * serverMgr's per-plant list of dialogs, which is matched to database rows by code and not by ID.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.applicationaccess.PredefinedReport;
import obvatia.bl.applicationaccess.ReportServerCluster;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.bl.ServerMgr;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jakarta.annotation.PostConstruct;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * The dialogs (screens) of the clients, with a description per licence language. Which dialogs a plant may use
 * comes from the licence.
 */
@Repository
public class PDDialogs extends PersistenceDelegate<Dialogs> {

	/**
	 * The 18 columns start with the key in position 1; read begins at position 2 and bind writes
	 * positions 2 to 18 on insert and positions 1 to 17 on update.
	 */
	private static final String SELECT = "select DIALOG_ID, CODE, DIALOGTYPE, ACTIVE, FLEXFIELDS, REPORTSERVERCLUSTER_ID, DEMO, DEMOENDDATE, DIALOGONLY, GRIDONLY, CONFPRINTPREVIEW, CONTAINERSCAN, ORPACKSCAN, GARMENTSCAN, RESIDENTIALITEMSCAN, SINGLETASK, SYSTEMUSER_ID, TIMESTAMP from DIALOGS";

	public PDDialogs() {
		CREATE = "insert into DIALOGS (DIALOG_ID, CODE, DIALOGTYPE, ACTIVE, FLEXFIELDS, REPORTSERVERCLUSTER_ID, DEMO, DEMOENDDATE, DIALOGONLY, GRIDONLY, CONFPRINTPREVIEW, CONTAINERSCAN, ORPACKSCAN, GARMENTSCAN, RESIDENTIALITEMSCAN, SINGLETASK, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(18) + ")";
		STORE = "update DIALOGS set CODE = ?, DIALOGTYPE = ?, ACTIVE = ?, FLEXFIELDS = ?, REPORTSERVERCLUSTER_ID = ?, DEMO = ?, DEMOENDDATE = ?, DIALOGONLY = ?, GRIDONLY = ?, CONFPRINTPREVIEW = ?, CONTAINERSCAN = ?, ORPACKSCAN = ?, GARMENTSCAN = ?, RESIDENTIALITEMSCAN = ?, SINGLETASK = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where DIALOG_ID = ?";
		LOAD = SELECT + " where DIALOG_ID = ?";
		REMOVE = "delete from DIALOGS where DIALOG_ID = ?";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Dialogs obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// When no row has the ID, an SQLException with vendor code 1403 is thrown; the
				// finally block closes the statement in both cases.
				throw new SQLException("", "", 1403);
			}
			read(rs, obj);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Reads a row of SELECT into the object.
	 */
	static void read(ResultSet rs, Dialogs obj) throws SQLException {
		int index = 2;
		obj.setCode(rs.getString(index++));
		obj.setDialogType(rs.getInt(index++));
		// Only the exact string "Y" reads as true; "N", NULL or any other value gives false.
		obj.setActive("Y".equals(rs.getString(index++)));
		obj.setFlexFields("Y".equals(rs.getString(index++)));
		// index++ has already moved past column 6, so getLong(index - 1) rereads
		// REPORTSERVERCLUSTER_ID; a NULL value gives a null cluster.
		obj.setReportServerCluster(readID(rs, index++) > 0 ? new ReportServerCluster(rs.getLong(index - 1)) : null);
		obj.setDemo("Y".equals(rs.getString(index++)));
		obj.setDemoEndDate(rs.getTimestamp(index++));
		obj.setDialogOnly("Y".equals(rs.getString(index++)));
		obj.setGridOnly("Y".equals(rs.getString(index++)));
		obj.setConfPrintPreview("Y".equals(rs.getString(index++)));
		obj.setContainerScan("Y".equals(rs.getString(index++)));
		obj.setOrPackScan("Y".equals(rs.getString(index++)));
		obj.setGarmentScan("Y".equals(rs.getString(index++)));
		obj.setResidentialItemScan("Y".equals(rs.getString(index++)));
		obj.setSingleTask("Y".equals(rs.getString(index++)));
		obj.setSystemUserID(rs.getLong(index++));
		obj.setTimestamp(rs.getTimestamp(index));
	}

	private static long readID(ResultSet rs, int index) throws SQLException {
		long id = rs.getLong(index);
		return rs.wasNull() ? -1 : id;
	}

	private static void setID(PreparedStatement stmt, int index, long id) throws SQLException {
		// A missing reference reaches here as -1 from bind and is written as NULL, and so is an ID
		// of 0.
		if (id > 0) {
			stmt.setLong(index, id);
		} else {
			stmt.setNull(index, Types.NUMERIC);
		}
	}

	@Override
	public long create(PreparedStatement stmt, Dialogs obj, long sysUserID) throws Exception {
		// The ID is set on the object before the insert, so the caller can see it.
		long id = getTableNextID(Transaction.getConnection(), "DIALOGS");
		obj.setID(id);
		stmt.setLong(1, id);
		bind(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, Dialogs obj, long sysUserID) throws Exception {
		// bind fills positions 1 to 17 and returns 18, which is the placeholder of the where
		// clause; if the update changes no row, code 1403 is thrown.
		stmt.setLong(bind(stmt, obj, sysUserID, 1), obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private static int bind(PreparedStatement stmt, Dialogs obj, long sysUserID, int index) throws SQLException {
		stmt.setString(index++, obj.getCode());
		stmt.setInt(index++, obj.getDialogType());
		// Flags are written as "Y" or "N", which read turns back into booleans.
		stmt.setString(index++, obj.isActive() ? "Y" : "N");
		stmt.setString(index++, obj.isFlexFields() ? "Y" : "N");
		setID(stmt, index++, obj.getReportServerCluster() == null ? -1 : obj.getReportServerCluster().getID());
		stmt.setString(index++, obj.isDemo() ? "Y" : "N");
		stmt.setTimestamp(index++, obj.getDemoEndDate() == null ? null : new Timestamp(obj.getDemoEndDate().getTime()));
		stmt.setString(index++, obj.isDialogOnly() ? "Y" : "N");
		stmt.setString(index++, obj.isGridOnly() ? "Y" : "N");
		stmt.setString(index++, obj.isConfPrintPreview() ? "Y" : "N");
		stmt.setString(index++, obj.isContainerScan() ? "Y" : "N");
		stmt.setString(index++, obj.isOrPackScan() ? "Y" : "N");
		stmt.setString(index++, obj.isGarmentScan() ? "Y" : "N");
		stmt.setString(index++, obj.isResidentialItemScan() ? "Y" : "N");
		stmt.setString(index++, obj.isSingleTask() ? "Y" : "N");
		stmt.setLong(index++, sysUserID);
		// TIMESTAMP always gets the current time, not the object's own timestamp.
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

	@Override
	public ArrayList<Dialogs> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return query(sc, "CODE");
	}

	/**
	 * The rows of the criteria (all rows without criteria) in the given order.
	 */
	private ArrayList<Dialogs> query(SelectionCriteria sc, String orderBy) throws ServerArchipelException {
		ArrayList<Dialogs> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String where = getSQLWhere(sc);
			// With no criteria, getSQLWhere gives null, the where clause is left out and every row
			// is returned; bind values are applied only when there is a where clause.
			stmt = Transaction.getConnection().prepareStatement(SELECT + (where == null ? "" : " where " + where) + " order by " + orderBy);
			if (where != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				Dialogs obj = new Dialogs(rs.getLong(1));
				read(rs, obj);
				list.add(obj);
			}
		} catch (Exception e) {
			// Errors go to ExceptionHandlerServer.handle; if it returns, the list built so far is
			// returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Autowired
	private DescriptionObjectPDHelper pdDescriptionObject;
	private ServerMgr serverMgr;

	@PostConstruct
	public void postConstruct() {
		// The helper must be bound to DIALOGS_DESC before loadDetails or actionsAfterStorePO use
		// it; @PostConstruct runs this once, after injection.
		pdDescriptionObject.initialize("DIALOGS_DESC");
	}

	@Override
	public void loadDetails(Dialogs dialog) throws ServerArchipelException {
		try {
			// Copies the helper's descriptions into a new ArrayList, so the dialog keeps its own
			// mutable list.
			dialog.setAllDescriptions(new ArrayList<>(pdDescriptionObject.loadDescriptions(dialog.getID())));
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
	}

	@Override
	protected void actionsAfterStorePO(Dialogs dialog) throws ServerArchipelException {
		// A dialog whose descriptions were never loaded has a null list, and the description store
		// is skipped for it.
		if (dialog.getAllDescriptions() == null) {
			return;
		}
		try {
			pdDescriptionObject.storeDescriptions(dialog.getID(), getSysUserID(), dialog.getAllDescriptions());
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
	}

	private Dialogs readDialog(ResultSet rs) throws SQLException {
		Dialogs dialog = new Dialogs(rs.getLong(1));
		read(rs, dialog);
		return dialog;
	}

	/**
	 * The dialog with this code, null when there is none.
	 */
	public Dialogs getDialogForCode(String code) throws ServerArchipelException {
		// Matches CODE exactly and maps the first row with readDialog.
		return SqlRunner.first(SELECT + " where CODE = ?", this::readDialog, code);
	}

	/**
	 * The dialogs of the criteria that the licence gives the plant of the session.
	 */
	public List<Dialogs> getCollectionLicensed(SelectionCriteria sc) throws ServerArchipelException {
		return getCollectionLicensedForPlant(sc, getSession().getCurrentBusinessUnit().getPlant().getID());
	}

	/**
	 * The dialogs of the criteria that the licence gives the plant.
	 */
	public List<Dialogs> getCollectionLicensedForPlant(SelectionCriteria sc, long plantID) throws ServerArchipelException {
		// The licence list can be null, and then no dialog passes the filter, so the result is
		// empty.
		List<Dialogs> licensed = serverMgr.getDialogsPerPlant(plantID);
		List<Dialogs> dialogs = new ArrayList<>();
		for (Dialogs dialog : getCollection(sc)) {
			// A dialog is kept when a licensed entry has the same code. This scans the licence
			// list once for each dialog, and the CODE order of getCollection is kept.
			if (licensed != null && licensed.stream().anyMatch(l -> l.getCode().equals(dialog.getCode()))) {
				dialogs.add(dialog);
			}
		}
		return dialogs;
	}

	/**
	 * Takes the settings the licence gives the dialog (for the plant of the session).
	 */
	public void loadInfoFromLicense(Dialogs dialog) throws ServerArchipelException {
		// The licence list is for the session plant, so this needs a session with a current
		// business unit.
		List<Dialogs> licensed = serverMgr.getDialogsPerPlant(getSession().getCurrentBusinessUnit().getPlant().getID());
		if (licensed == null) {
			return;
		}
		for (Dialogs fromLicense : licensed) {
			// Only the first licensed entry with the same code is used. Code, active, flex fields
			// and report server cluster keep their database values, and only the
			// licence-controlled settings are overwritten. If no entry matches, the dialog is
			// unchanged.
			if (fromLicense.getCode().equals(dialog.getCode())) {
				dialog.setDialogType(fromLicense.getDialogType());
				dialog.setDialogOnly(fromLicense.isDialogOnly());
				dialog.setGridOnly(fromLicense.isGridOnly());
				dialog.setConfPrintPreview(fromLicense.isConfPrintPreview());
				dialog.setContainerScan(fromLicense.isContainerScan());
				dialog.setOrPackScan(fromLicense.isOrPackScan());
				dialog.setGarmentScan(fromLicense.isGarmentScan());
				dialog.setResidentialItemScan(fromLicense.isResidentialItemScan());
				dialog.setSingleTask(fromLicense.isSingleTask());
				dialog.setDemo(fromLicense.isDemo());
				dialog.setDemoEndDate(fromLicense.getDemoEndDate());
				return;
			}
		}
	}

	public void setDialogsToInactive(List<?> dialogIDs) throws ServerArchipelException {
		for (Object id : dialogIDs) {
			// Runs one update for each element, binding it as it is, and each update gets its own
			// current timestamp; an empty list updates nothing.
			SqlRunner.update("update DIALOGS set ACTIVE = 'N', SYSTEMUSER_ID = ?, TIMESTAMP = ? where DIALOG_ID = ?", getSysUserID(),
					Timestamp.valueOf(LocalDateTime.now()), id);
		}
	}

	/**
	 * The dialogs that have predefined reports.
	 */
	public ArrayList<Dialogs> getAllDialogsPredefinedReport() throws ServerArchipelException {
		// Only dialogs with at least one PREDEFINEDREPORT row are returned, in CODE order.
		return new ArrayList<>(SqlRunner.list(SELECT + " where DIALOG_ID in (select DIALOG_ID from PREDEFINEDREPORT) order by CODE", this::readDialog));
	}

	public ArrayList<PredefinedReport> getAllPredefinedReportForDialog(long dialogID) throws ServerArchipelException {
		return new ArrayList<>(SqlRunner.list("select PREDEFINEDREPORT_ID, RPTFILENAME, NLDESCRIPTION, ENDESCRIPTION, GEDESCRIPTION "
				+ "from PREDEFINEDREPORT where DIALOG_ID = ? order by RPTFILENAME", rs -> {
					PredefinedReport report = new PredefinedReport(rs.getLong(1));
					report.setRptFileName(rs.getString(2));
					report.setNlDescription(rs.getString(3));
					report.setEnDescription(rs.getString(4));
					report.setGeDescription(rs.getString(5));
					// Each report points to a Dialogs object built from the ID alone, with none of
					// its other fields loaded.
					report.setDialogs(new Dialogs(dialogID));
					return report;
				}, dialogID));
	}

	public List<Dialogs> getDialogsForComboBox(SelectionCriteria sc) throws ServerArchipelException {
		List<Dialogs> dialogs = getCollection(sc);
		for (Dialogs dialog : dialogs) {
			// Loads descriptions dialog by dialog, so a list of n dialogs costs n extra
			// description loads after the main query.
			loadDetails(dialog);
		}
		return dialogs;
	}

	/**
	 * The active dialogs of the web menu of this dialog type.
	 */
	public ArrayList<Dialogs> getWebDialogsForComboBox(int type) throws ServerArchipelException {
		// The extra condition ends in one placeholder, which type fills.
		return webDialogs(" and D.DIALOGTYPE = ?", type);
	}

	/**
	 * The active dialogs of the web menu.
	 */
	public ArrayList<Dialogs> getAllWebDialogsForComboBox() throws ServerArchipelException {
		return webDialogs("");
	}

	private ArrayList<Dialogs> webDialogs(String condition, Object... values) throws ServerArchipelException {
		// The condition is appended after the WEBMENUDIALOG subquery and before the order by, and
		// values fill its placeholders in order; only ACTIVE = 'Y' dialogs that have a web menu
		// entry are returned.
		ArrayList<Dialogs> dialogs = new ArrayList<>(SqlRunner.list(SELECT + " D where D.ACTIVE = 'Y' and D.DIALOG_ID in (select W.DIALOG_ID "
				+ "from WEBMENUDIALOG W)" + condition + " order by D.CODE", this::readDialog, values));
		for (Dialogs dialog : dialogs) {
			loadDetails(dialog);
		}
		return dialogs;
	}

	public Map<String, Long> getDialogCodeToIDMapping() throws ServerArchipelException {
		Map<String, Long> mapping = new HashMap<>();
		// The mapper fills the map as a side effect, and the list it builds is thrown away. If two
		// rows share a code, the one read last wins.
		SqlRunner.list("select CODE, DIALOG_ID from DIALOGS", rs -> mapping.put(rs.getString(1), rs.getLong(2)));
		return mapping;
	}

	/**
	 * Every dialog with its ID, code and type.
	 */
	public List<Dialogs> getAllDialogsMinimalInfo() throws ServerArchipelException {
		// Only ID, code and type are filled, and the other fields keep the defaults of a new
		// Dialogs.
		return SqlRunner.list("select DIALOG_ID, CODE, DIALOGTYPE from DIALOGS order by CODE", rs -> {
			Dialogs dialog = new Dialogs(rs.getLong(1));
			dialog.setCode(rs.getString(2));
			dialog.setDialogType(rs.getInt(3));
			return dialog;
		});
	}

	/**
	 * The description of the dialog in the licence language with this code, in English when it
	 * has none in that language.
	 */
	public String getDialogDescription(Connection connection, String languageCode, long dialogID) throws ServerArchipelException {
		// The requested language sorts as 0 and EN_US as 1, so first gives the requested text when
		// it exists. For example, with "DE_DE" the DE_DE row comes before the EN_US row, and with
		// no DE_DE row the EN_US text is returned.
		return SqlRunner.first("select D.DESCRIPTION from DIALOGS_DESC D join LICENSE_LANGUAGES L on L.LICENSE_LANGUAGE_ID = D.LICENSE_LANGUAGE_ID "
				+ "where D.DIALOG_ID = ? and L.CODE in (?, 'EN_US') order by case when L.CODE = ? then 0 else 1 end", rs -> rs.getString(1), dialogID,
				languageCode, languageCode);
	}

}
