/*
 * Reads and writes packing note container lines, the PACKINGNOTECONTAINER rows that tie a packing
 * note to a container, a container type, weighing data and an optional unique curtain. The insert,
 * update and delete statements are built once and handed to the PDPOChild base, and createOrStore
 * binds the same data columns for both insert and update. The store hooks share the line's
 * previous container through the session variable "prevContainer": actionsBeforeStore records it,
 * actionsAfterCreate clears it, and actionsAfterStore compares it with the new container to decide
 * whether to move the container to stay code 70 and write a container scan. Removing a line whose
 * container sits at stay code 20 or 70 steps that container back. The other public methods are
 * single-statement queries and bulk updates on the current Transaction connection, passing errors
 * to ExceptionHandlerServer.
 */
package obvatia.dal.delivery;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.Container;
import obvatia.bl.delivery.ContainerScan;
import obvatia.bl.delivery.ContainerType;
import obvatia.bl.delivery.CurtainOutscanInfo;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteContainer;
import obvatia.bl.delivery.UniqueCurtain;
import obvatia.bl.delivery.WeighingTicketLine;
import obvatia.bl.delivery.WeightBasedDelHistory;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.scan.WeightOverride;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dto.pa.PANumberOfContainersDTO;
import obvatia.dto.ra.TransportItemDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSNumberUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDPackingNoteContainer extends PDPOChild<PackingNoteContainer> {
	/**
	 * Select for all lines of one packing note, bound with the note id. It lists 28 columns and no
	 * WEIGHINGTICKETLINE_ID, in the exact order that getPackingNoteContainersFromRs reads them.
	 */
	private final String loadAll = getSQLSelectAll();
	/**
	 * Select for one line by id, with 29 columns including WEIGHINGTICKETLINE_ID; load reads it
	 * positionally.
	 */
	private static final String LOAD = getSQLSelectOneRecord();

	/**
	 * The three statements go to the base in insert, update, delete order. The lock statement
	 * selects SYSTEMUSER_ID and TIMESTAMP of one row with FOR UPDATE, so the database locks that
	 * row until the transaction ends.
	 */
	public PDPackingNoteContainer() {
		super(getSQLInsert(), getSQLUpdate(), getSQLDelete());
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}

	/**
	 * Resolves a stay code to its stay id through appServerCache, with 2 as the first argument and
	 * the session locale. On ServerArchipelException the error is only logged and 0 is returned,
	 * so callers then compare stay ids against 0.
	 */
	private long getContainerStayID(int stay) {
		long stayID = 0l;
		try {
			stayID = appServerCache.getStayID(2, stay, getSession().getLocale());
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		return stayID;
	}

	/**
	 * Always returns 540, since the try block only assigns a constant and cannot throw. It is the
	 * transaction type given to the scan that actionsAfterStore writes.
	 */
	private long getTransactionTypeID() {
		long transactionTypeID = 0l;
		try {
			transactionTypeID = 540L;
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		return transactionTypeID;
	}

	/**
	 * Always returns 0; it is the transaction type of the cancelling scan written in
	 * actionsBeforeRemovePO.
	 */
	private long getTransactionTypeCancelled() {
		long transactionTypeCancelled = -1l;
		try {
			transactionTypeCancelled = 0L;
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		return transactionTypeCancelled;
	}

	/**
	 * Maps every row of the loadAll query to a PackingNoteContainer, reading columns strictly in
	 * select order. For nullable foreign keys, getLong returns 0 on SQL NULL, so wasNull is
	 * checked right after each read to set null instead of an object with id 0. With
	 * loadExtraInfo, genericLoadInfo fills the container type, the weighing category and its
	 * registration unit, and the container. A NULL unique curtain leaves the curtain unset rather
	 * than set to null, and no weighing ticket line is read because that column is not selected.
	 */
	public ArrayList getPackingNoteContainersFromRs(ResultSet rs, boolean loadExtraInfo)
		throws SQLException, ServerArchipelException {
		ArrayList packingNoteContainers = new ArrayList();
		while (rs.next()) {
			long id = rs.getLong(1);
			// Column 1 is the id already read; index is moved to 2 so the next read takes
			// PACKINGNOTE_ID.
			int index = 1;
			index++;
			PackingNoteContainer packingNoteContainer = new PackingNoteContainer(id);
			packingNoteContainer.setPackingNoteID(rs.getLong(index++));
			packingNoteContainer.setSequenceNumber(rs.getShort(index++));
			long containerTypeID = rs.getLong(index++);
			if (rs.wasNull()) {
				packingNoteContainer.setContainerType(null);
			} else {
				packingNoteContainer.setContainerType(new ContainerType(containerTypeID));
			}
			long containerID = rs.getLong(index++);
			if (rs.wasNull()) {
				packingNoteContainer.setContainer(null);
			} else {
				packingNoteContainer.setContainer(new Container(containerID));
			}
			long weighingCategoryID = rs.getLong(index++);
			if (rs.wasNull()) {
				packingNoteContainer.setWeighingCategory(null);
			} else {
				packingNoteContainer.setWeighingCategory(new WeighingCategory(weighingCategoryID));
			}
			packingNoteContainer.setTareWeight(rs.getDouble(index++));
			packingNoteContainer.setGrossWeight(rs.getDouble(index++));
			packingNoteContainer.setSoilPortion(rs.getDouble(index++));
			packingNoteContainer.setWeightDecimals(rs.getInt(index++));
			packingNoteContainer.setWeighingSequencenr(rs.getString(index++));
			packingNoteContainer.setWeighingTimestamp(rs.getTimestamp(index++));
			packingNoteContainer.setSystemUserID(rs.getLong(index++));
			packingNoteContainer.setTimestamp(rs.getTimestamp(index++));
			packingNoteContainer.setPrice(rs.getDouble(index++));
			packingNoteContainer.setAmount(rs.getDouble(index++));
			packingNoteContainer.setTaxGroupCode(rs.getString(index++));
			long invoiceHeaderID = rs.getLong(index++);
			if (rs.wasNull()) {
				packingNoteContainer.setInvoiceHeader(null);
			} else {
				packingNoteContainer.setInvoiceHeader(new InvoiceHeader(invoiceHeaderID));
			}
			if (loadExtraInfo) {
				if (packingNoteContainer.getContainerType() != null) {
					genericLoadInfo(packingNoteContainer.getContainerType());
				}
				if (packingNoteContainer.getWeighingCategory() != null) {
					genericLoadInfo(packingNoteContainer.getWeighingCategory());
					if (packingNoteContainer.getWeighingCategory().getRegistrationUnit() != null) {
						genericLoadInfo(packingNoteContainer.getWeighingCategory().getRegistrationUnit());
					}
				}
				if (packingNoteContainer.getContainer() != null) {
					genericLoadInfo(packingNoteContainer.getContainer());
				}
			}
			// The reads continue positionally after the invoice header column; the extra info
			// loading above only sits between them and consumes no columns.
			packingNoteContainer.setSpecialQuantity(rs.getInt(index++));
			packingNoteContainer.setSpecialLength(rs.getInt(index++));
			packingNoteContainer.setSpecialWidth(rs.getInt(index++));
			long weightOverride = rs.getLong(index++);
			if (!rs.wasNull()) {
				packingNoteContainer.setWeightOverride(new WeightOverride(weightOverride));
			} else {
				packingNoteContainer.setWeightOverride(null);
			}
			packingNoteContainer.setBagLabelIDCode(rs.getString(index++));
			packingNoteContainer.setDeliveryScanTimestamp(rs.getTimestamp(index++));
			long weightBasedDelHistoryID= rs.getLong(index++);
			if(!rs.wasNull()) {
				packingNoteContainer.setWeightBasedDelHistory(new WeightBasedDelHistory(weightBasedDelHistoryID));
			} else {
				packingNoteContainer.setWeightBasedDelHistory(null);
			}
			// The flag is stored as "Y" or "N"; any other value, NULL included, reads as false.
			packingNoteContainer.setReferenceWeighing("Y".equals(rs.getString(index++)));
			long uniqueCurtainId = rs.getLong(index++);
			if (!rs.wasNull()) {
				packingNoteContainer.setUniqueCurtain(new UniqueCurtain(uniqueCurtainId));
			}
			// Column 28 is the last one selected, so index is not advanced.
			packingNoteContainer.setCutainScanTimestamp(rs.getTimestamp(index));
			packingNoteContainers.add(packingNoteContainer);
		}
		return packingNoteContainers;
	}

	@Override
	public ArrayList loadAll(long parentID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;
		ArrayList packingNoteContainers = null;
		try {
			stmtLoadAll = con.prepareStatement(loadAll);
			stmtLoadAll.setLong(1, parentID);
			rs = stmtLoadAll.executeQuery();
			packingNoteContainers = getPackingNoteContainersFromRs(rs, true);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs);
				if (stmtLoadAll != null) {
					stmtLoadAll.close();
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return packingNoteContainers;
	}

	@Override
	public void load(PackingNoteContainer po) throws ServerArchipelException {
		int index = 1;
		PackingNoteContainer packingNoteContainer = po;
		Connection con = Transaction.getConnection();
		getSysUserID();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement(LOAD);
			stmt.setLong(1, packingNoteContainer.getID());
			index++;
			rs = stmt.executeQuery();
			if (rs.next()) {
				// Reset to 2 because column 1 is the line id, already known from the object.
				index = 2;
				packingNoteContainer.setPackingNoteID(rs.getLong(index++));
				packingNoteContainer.setSequenceNumber(rs.getShort(index++));
				long containerTypeID = rs.getLong(index++);
				if (rs.wasNull()) {
					packingNoteContainer.setContainerType(null);
				} else {
					packingNoteContainer.setContainerType(new ContainerType(containerTypeID));
				}
				long containerID = rs.getLong(index++);
				if (rs.wasNull()) {
					packingNoteContainer.setContainer(null);
				} else {
					packingNoteContainer.setContainer(new Container(containerID));
				}
				long weighingCategoryID = rs.getLong(index++);
				if (rs.wasNull()) {
					packingNoteContainer.setWeighingCategory(null);
				} else {
					packingNoteContainer.setWeighingCategory(new WeighingCategory(weighingCategoryID));
				}
				packingNoteContainer.setTareWeight(rs.getDouble(index++));
				packingNoteContainer.setGrossWeight(rs.getDouble(index++));
				packingNoteContainer.setSoilPortion(rs.getDouble(index++));
				packingNoteContainer.setWeightDecimals(rs.getInt(index++));
				packingNoteContainer.setWeighingSequencenr(rs.getString(index++));
				packingNoteContainer.setWeighingTimestamp(rs.getTimestamp(index++));
				packingNoteContainer.setSystemUserID(rs.getLong(index++));
				packingNoteContainer.setTimestamp(rs.getTimestamp(index++));
				packingNoteContainer.setPrice(rs.getDouble(index++));
				packingNoteContainer.setAmount(rs.getDouble(index++));
				packingNoteContainer.setTaxGroupCode(rs.getString(index++));
				long invoiceHeaderID = rs.getLong(index++);
				if (rs.wasNull()) {
					packingNoteContainer.setInvoiceHeader(null);
				} else {
					packingNoteContainer.setInvoiceHeader(new InvoiceHeader(invoiceHeaderID));
				}
				packingNoteContainer.setSpecialQuantity(rs.getInt(index++));
				packingNoteContainer.setSpecialLength(rs.getInt(index++));
				packingNoteContainer.setSpecialWidth(rs.getInt(index++));
				long weightOverride = rs.getLong(index++);
				if (!rs.wasNull()) {
					packingNoteContainer.setWeightOverride(new WeightOverride(weightOverride));
				} else {
					packingNoteContainer.setWeightOverride(null);
				}
				packingNoteContainer.setBagLabelIDCode(rs.getString(index++));
				packingNoteContainer.setDeliveryScanTimestamp(rs.getTimestamp(index++));
				long weightBasedDelHistoryID= rs.getLong(index++);
				if(!rs.wasNull()) {
					packingNoteContainer.setWeightBasedDelHistory(new WeightBasedDelHistory(weightBasedDelHistoryID));
				} else {
					packingNoteContainer.setWeightBasedDelHistory(null);
				}
				packingNoteContainer.setReferenceWeighing("Y".equals(rs.getString(index++)));
				// WEIGHINGTICKETLINE_ID, column 27, exists only in the single-row select.
				long weighingTicketLineId = rs.getLong(index++);
				packingNoteContainer.setWeighingTicketLine(rs.wasNull() ? null
						: new WeighingTicketLine(weighingTicketLineId));
				// Unlike the list reader, related objects are always loaded here.
				if (packingNoteContainer.getContainerType() != null) {
					genericLoadInfo(packingNoteContainer.getContainerType());
				}
				if (packingNoteContainer.getWeighingCategory() != null) {
					genericLoadInfo(packingNoteContainer.getWeighingCategory());
					if (packingNoteContainer.getWeighingCategory().getRegistrationUnit() != null) {
						genericLoadInfo(packingNoteContainer.getWeighingCategory().getRegistrationUnit());
					}
				}
				if (packingNoteContainer.getContainer() != null) {
					genericLoadInfo(packingNoteContainer.getContainer());
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(stmt);
				if (rs != null) {
					rs.close();
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	/**
	 * One binder serves insert and update, since both statements list the same 28 data columns in
	 * the same order. On create the new id takes parameter 1 and the data starts at 2; on update
	 * the data starts at 1 and the id goes last, into the WHERE clause, as parameter 29. Returns
	 * the new id on create and 0 on store. It also writes back to the object its id, packing note
	 * id, system user and timestamp.
	 */
	public long createOrStore(PreparedStatement stmt, long parentID, PersistentObject po, long sysUserID,
			boolean createOperation) throws SQLException {
		long id = 0;
		PackingNoteContainer packingNoteContainer = (PackingNoteContainer) po;
		int index = 1;
		if (createOperation) {
			try {
				// The next id is fetched before any binding. A failure is wrapped into an
				// SQLException carrying the resource text, so callers see it as an SQL failure.
				id = getTableNextID(Transaction.getConnection(), "PACKINGNOTECONTAINER");
			} catch (Exception ex) {
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
			}
			packingNoteContainer.setID(id);
			stmt.setLong(1, packingNoteContainer.getID());
			index++;
		}
		// parentID replaces whatever packing note id the object carried.
		packingNoteContainer.setPackingNoteID(parentID);
		stmt.setLong(index++, parentID);
		stmt.setShort(index++, packingNoteContainer.getSequenceNumber());
		if (packingNoteContainer.getContainerType() == null) {
			stmt.setNull(index, Types.NUMERIC);
		} else {
			stmt.setLong(index, packingNoteContainer.getContainerType().getID());
		}
		// Here index advances after the if/else, while later branches use index++ inside them;
		// either way each column moves the index by exactly one.
		index++;
		if (packingNoteContainer.getContainer() == null) {
			stmt.setNull(index, Types.NUMERIC);
		} else {
			stmt.setLong(index, packingNoteContainer.getContainer().getID());
		}
		index++;
		if (packingNoteContainer.getWeighingCategory() == null) {
			stmt.setNull(index, Types.NUMERIC);
		} else {
			stmt.setLong(index, packingNoteContainer.getWeighingCategory().getID());
		}
		index++;
		stmt.setDouble(index++, packingNoteContainer.getTareWeight());
		stmt.setDouble(index++, packingNoteContainer.getGrossWeight());
		stmt.setDouble(index++, packingNoteContainer.getSoilPortion());
		stmt.setInt(index++, packingNoteContainer.getWeightDecimals());
		stmt.setString(index++, packingNoteContainer.getWeighingSequencenr());
		if (packingNoteContainer.getWeighingTimestamp() != null) {
			stmt.setTimestamp(index++, packingNoteContainer.getWeighingTimestamp());
		} else {
			stmt.setNull(index++, Types.TIMESTAMP);
		}
		packingNoteContainer.setSystemUserID(sysUserID);
		stmt.setLong(index++, sysUserID);
		// Truncated to whole seconds, so 10:15:42.738 becomes 10:15:42, and that same value is
		// stored on the object and bound.
		packingNoteContainer.setTimestamp(Timestamp.valueOf(LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS)));
		stmt.setTimestamp(index++, packingNoteContainer.getTimestamp());
		stmt.setDouble(index++, packingNoteContainer.getPrice());
		stmt.setDouble(index++, packingNoteContainer.getAmount());
		stmt.setString(index++, packingNoteContainer.getTaxGroupCode());
		if (packingNoteContainer.getInvoiceHeader() == null) {
			stmt.setNull(index, Types.NUMERIC);
		} else {
			stmt.setLong(index, packingNoteContainer.getInvoiceHeader().getID());
		}
		index++;
		// -999 marks an empty value and is written as NULL; every other value, 0 included, is
		// written as is. The same holds for length and width.
		if (packingNoteContainer.getSpecialQuantity() == -999) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, packingNoteContainer.getSpecialQuantity());
		}
		if (packingNoteContainer.getSpecialLength() == -999) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, packingNoteContainer.getSpecialLength());
		}
		if (packingNoteContainer.getSpecialWidth() == -999) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, packingNoteContainer.getSpecialWidth());
		}
		if (packingNoteContainer.getWeightOverride() != null) {
			stmt.setLong(index++, packingNoteContainer.getWeightOverride().getID());
		} else {
			stmt.setNull(index++, Types.NUMERIC);
		}
		stmt.setString(index++, packingNoteContainer.getBagLabelIDCode());
		stmt.setTimestamp(index++, packingNoteContainer.getDeliveryScanTimestamp());
		if (packingNoteContainer.getWeightBasedDelHistory() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, packingNoteContainer.getWeightBasedDelHistory().getID());
		}
		// Written as "Y" or "N", the pair the readers compare against.
		stmt.setString(index++, packingNoteContainer.isReferenceWeighing() ? "Y" : "N");
		if (packingNoteContainer.getWeighingTicketLine() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, packingNoteContainer.getWeighingTicketLine().getID());
		}
		// The curtain id and its scan timestamp travel together: without a curtain both become
		// NULL, even if the object holds a scan timestamp.
		if (packingNoteContainer.getUniqueCurtain() != null) {
			stmt.setLong(index++, packingNoteContainer.getUniqueCurtain().getID());
			stmt.setTimestamp(index++, packingNoteContainer.getCutainScanTimestamp());
		} else {
			stmt.setNull(index++, Types.NUMERIC);
			stmt.setNull(index++, Types.TIMESTAMP);
		}
		// Only the update statement has the WHERE placeholder, so the id is bound last and only
		// when storing.
		if (!createOperation) {
			stmt.setLong(index++, po.getID());
		}
		stmt.execute();
		return id;
	}

	@Override
	public long create(PreparedStatement stmt, long parentID, PackingNoteContainer po, long sysUserID)
		throws SQLException {
		return createOrStore(stmt, parentID, po, sysUserID, true);
	}

	@Override
	public void actionsAfterCreate(PackingNoteContainer po) throws ServerArchipelException {
		setSessionVariable("prevContainer", null);
		actionsAfterStore(po);
	}

	@Override
	protected void actionsBeforeRemovePO(long id) throws ServerArchipelException {
		PackingNoteContainer packingNoteContainer = new PackingNoteContainer(id);
		load(packingNoteContainer);
		if (packingNoteContainer.getContainer() != null
				&& packingNoteContainer.getContainer().getStay() != null
				&& (packingNoteContainer.getContainer().getStay().getID() == getContainerStayID(20)
						|| packingNoteContainer.getContainer().getStay().getID() == getContainerStayID(70))) {
			Container container = packingNoteContainer.getContainer();
			// The scan is made from the container as it is before the stay is stepped back.
			ContainerScan cs = container.makeScan(getSession().toUserSession(), getTransactionTypeCancelled());
			genericCreate(cs);
			// Swap example: stay 70 with previous stay 20 becomes stay 20 with previous stay 70.
			Stay prevStay = container.getPrevStay();
			container.setPrevStay(container.getStay());
			container.setStay(prevStay);
			container.setStayChangeDate(Timestamp.valueOf(LocalDateTime.now()));
			if (container.getLastDistributionPoint() != null) {
				container.setDistributionPoint(new DistributionPoint(container.getLastDistributionPoint().getID()));
			} else {
				container.setDistributionPoint(null);
			}
			container.setLastNoteNumber(-1);
			// After the swap prevStay holds the stay just left. Leaving stay 20 lowers the
			// shipment count, for instance 5 to 4; leaving stay 70 keeps it.
			if (container.getPrevStay().getID() == getContainerStayID(20)) {
				container.setNumberOfShipments(container.getNumberOfShipments() - 1);
			}
			genericStore(container);
		}
	}

	@Override
	protected void actionsBeforeStore(PackingNoteContainer po) throws ServerArchipelException {
		PackingNoteContainer packingNoteContainer = po;
		setSessionVariable("prevContainer", getPrevContainer(packingNoteContainer.getID()));
	}

	@Override
	public void actionsAfterStore(PackingNoteContainer po) throws ServerArchipelException {
		PackingNoteContainer packingNoteContainer = po;
		Container prevContainer = (Container) getSessionVariable("prevContainer", null);
		// Examples: no previous container and container 7 now gives a change; 7 and 7 gives none;
		// 7 and 8 gives a change; 7 and no container now gives none.
		boolean changeContainer = ((prevContainer == null) && packingNoteContainer.getContainer() != null)
				|| ((prevContainer != null) && packingNoteContainer.getContainer() != null
						&& prevContainer.getID() != packingNoteContainer.getContainer().getID());
		if (changeContainer) {
			// When another line of the same note already holds this container, no second scan is
			// written.
			changeContainer = !isContainerAlreadyScanned(packingNoteContainer.getPackingNoteID(),
					packingNoteContainer.getID(), packingNoteContainer.getContainer().getID());
		}
		if (changeContainer && packingNoteContainer.isCreateContainerScanAfterStore()) {
			Container container = packingNoteContainer.getContainer();
			genericLoadInfo(container);
			container.setPrevStay(container.getStay());
			container.setStay(new Stay(getContainerStayID(70)));
			container.setStayChangeDate(Timestamp.valueOf(LocalDateTime.now()));
			// The last business unit keeps the unit the container had before this move.
			container.setLastBusinessUnit(container.getBusinessUnit());
			BusinessUnit bu = null;
			// The session's current business unit wins when its id is positive; otherwise the
			// note's PROCESSBUSINESSUNIT_ID is used when positive; else the container gets no
			// business unit.
			if (getSession().getCurrentBusinessUnit().getID() > 0L) {
				bu = getSession().getCurrentBusinessUnit();
			} else {
				long processingBUID = ABSNumberUtils
						.toLong(selectOneColumnGeneric("select PN.PROCESSBUSINESSUNIT_ID from PACKINGNOTE PN where PN.PACKINGNOTE_ID = "
								+ packingNoteContainer.getPackingNoteID()), 0l);
				if (processingBUID > 0) {
					bu = new BusinessUnit(processingBUID);
				}
			}
			container.setBusinessUnit(bu);
			// The last distribution point must be taken before fillPackingNoteInfoContainer
			// replaces the distribution point with the note's; swapping these steps would store
			// the note's point as the last one too.
			if (container.getDistributionPoint() != null) {
				container.setLastDistributionPoint(new DistributionPointLink(container.getDistributionPoint().getID()));
			} else {
				container.setLastDistributionPoint(null);
			}
			fillPackingNoteInfoContainer(packingNoteContainer.getPackingNoteID(), container);
			// The container is stored first, then the scan is built from it and given the note's
			// distribution point and the chosen business unit.
			genericStore(container);
			ContainerScan cs = container.makeScan(getSession().toUserSession(), getTransactionTypeID());
			cs.setDistributionPoint(container.getDistributionPoint());
			cs.setBusinessUnit(bu);
			genericCreate(cs);
		}
	}

	@Override
	public void store(PreparedStatement stmt, long parentID, PackingNoteContainer po, long sysUserID)
		throws SQLException {
		createOrStore(stmt, parentID, po, sysUserID, false);
	}

	@Override
	public long getParentID(PersistentObject po) {
		PackingNoteContainer packingNoteContainer = (PackingNoteContainer) po;
		return packingNoteContainer.getPackingNoteID();
	}

	@Override
	public String getErrorMessage(PersistentObject po) {
		PackingNoteContainer packingNoteContainer = (PackingNoteContainer) po;
		return packingNoteContainer.toString();
	}

	/**
	 * Public so other code can run the same 28-column list; positions must match
	 * getPackingNoteContainersFromRs.
	 */
	public static String getSQLSelectAllPNC() {
		return "select PACKINGNOTECONTAINER_ID, PACKINGNOTE_ID, SEQUENCENUMBER, CONTAINERTYPE_ID, CONTAINER_ID, WEIGHINGCATEGORY_ID, "
				+ "TAREWEIGHT, GROSSWEIGHT, SOILPORTION, WEIGHTDECIMALS, WEIGHINGSEQUENCENR, WEIGHINGTIMESTAMP, "
				+ "SYSTEMUSER_ID, TIMESTAMP, PRICE, AMOUNT, TAXGROUPCODE, INVOICEHEADER_ID, SPECIALQUANTITY, SPECIALLENGTH, "
				+ "SPECIALWIDTH, WEIGHTOVERRRIDE_ID, BAGLABELIDCODE, DELIVERYSCANTIMESTAMP, WEIGHTBASEDDELHISTORY_ID, REFERENCEWEIGHING, "
				+ "UNIQUECURTAIN_ID, CURTAINSCANTIMESTAMP from PACKINGNOTECONTAINER where PACKINGNOTE_ID = ? ";
	}

	private static String getSQLSelectAll() {
		return getSQLSelectAllPNC();
	}

	/**
	 * The 29 columns here are read by position in load, so adding or moving a column means
	 * changing load.
	 */
	private static String getSQLSelectOneRecord() {
		return "select PACKINGNOTECONTAINER_ID,\r\n" + "       PACKINGNOTE_ID,\r\n"
				+ "       SEQUENCENUMBER,\r\n" + "       CONTAINERTYPE_ID,\r\n"
				+ "       CONTAINER_ID,\r\n" + "       WEIGHINGCATEGORY_ID,\r\n"
				+ "       TAREWEIGHT,\r\n" + "       GROSSWEIGHT,\r\n"
				+ "       SOILPORTION,\r\n" + "       WEIGHTDECIMALS,\r\n"
				+ "       WEIGHINGSEQUENCENR,\r\n" + "       WEIGHINGTIMESTAMP,\r\n"
				+ "       SYSTEMUSER_ID,\r\n" + "       timestamp,\r\n"
				+ "       PRICE,\r\n" + "       AMOUNT,\r\n" + "       TAXGROUPCODE,\r\n"
				+ "       INVOICEHEADER_ID,\r\n" + "       SPECIALQUANTITY,\r\n"
				+ "       SPECIALLENGTH,\r\n" + "       SPECIALWIDTH,\r\n"
				+ "       WEIGHTOVERRRIDE_ID,\r\n" + "       BAGLABELIDCODE,\r\n"
				+ "       DELIVERYSCANTIMESTAMP,\r\n" + "       WEIGHTBASEDDELHISTORY_ID,\r\n"
				+ "       REFERENCEWEIGHING,\r\n" + "       WEIGHINGTICKETLINE_ID,\r\n"
				+ "       UNIQUECURTAIN_ID,\r\n" + "       CURTAINSCANTIMESTAMP\r\n"
				+ "  from PACKINGNOTECONTAINER\r\n" + " where PACKINGNOTECONTAINER_ID = ?";
	}

	/**
	 * getParams(29) must equal the number of listed columns and match the binding order of
	 * createOrStore with createOperation true.
	 */
	private static String getSQLInsert() {
		return "insert into PACKINGNOTECONTAINER\r\n" + "  (PACKINGNOTECONTAINER_ID,\r\n"
				+ "   PACKINGNOTE_ID,\r\n" + "   SEQUENCENUMBER,\r\n"
				+ "   CONTAINERTYPE_ID,\r\n" + "   CONTAINER_ID,\r\n"
				+ "   WEIGHINGCATEGORY_ID,\r\n" + "   TAREWEIGHT,\r\n"
				+ "   GROSSWEIGHT,\r\n" + "   SOILPORTION,\r\n" + "   WEIGHTDECIMALS,\r\n"
				+ "   WEIGHINGSEQUENCENR,\r\n" + "   WEIGHINGTIMESTAMP,\r\n"
				+ "   SYSTEMUSER_ID,\r\n" + "   timestamp,\r\n" + "   PRICE,\r\n"
				+ "   AMOUNT,\r\n" + "   TAXGROUPCODE,\r\n" + "   INVOICEHEADER_ID,\r\n"
				+ "   SPECIALQUANTITY,\r\n" + "   SPECIALLENGTH,\r\n" + "   SPECIALWIDTH,\r\n"
				+ "   WEIGHTOVERRRIDE_ID,\r\n" + "   BAGLABELIDCODE,\r\n"
				+ "   DELIVERYSCANTIMESTAMP,\r\n" + "   WEIGHTBASEDDELHISTORY_ID,\r\n"
				+ "   REFERENCEWEIGHING,\r\n" + "   WEIGHINGTICKETLINE_ID,\r\n"
				+ "   UNIQUECURTAIN_ID,\r\n" + "   CURTAINSCANTIMESTAMP)\r\n" + " values ( "
				+ getParams(29) + " )";
	}

	/**
	 * 28 SET placeholders in the insert's data order, then the id in the WHERE, matching
	 * createOrStore with createOperation false.
	 */
	private static String getSQLUpdate() {
		return "update PACKINGNOTECONTAINER\r\n" + "   set PACKINGNOTE_ID           = ?,\r\n"
				+ "       SEQUENCENUMBER           = ?,\r\n"
				+ "       CONTAINERTYPE_ID         = ?,\r\n"
				+ "       CONTAINER_ID             = ?,\r\n"
				+ "       WEIGHINGCATEGORY_ID      = ?,\r\n"
				+ "       TAREWEIGHT               = ?,\r\n"
				+ "       GROSSWEIGHT              = ?,\r\n"
				+ "       SOILPORTION              = ?,\r\n"
				+ "       WEIGHTDECIMALS           = ?,\r\n"
				+ "       WEIGHINGSEQUENCENR       = ?,\r\n"
				+ "       WEIGHINGTIMESTAMP        = ?,\r\n"
				+ "       SYSTEMUSER_ID            = ?,\r\n"
				+ "       timestamp                = ?,\r\n" + "       PRICE                    = ?,\r\n"
				+ "       AMOUNT                   = ?,\r\n"
				+ "       TAXGROUPCODE             = ?,\r\n"
				+ "       INVOICEHEADER_ID         = ?,\r\n"
				+ "       SPECIALQUANTITY          = ?,\r\n"
				+ "       SPECIALLENGTH            = ?,\r\n"
				+ "       SPECIALWIDTH             = ?,\r\n"
				+ "       WEIGHTOVERRRIDE_ID       = ?,\r\n" + "       BAGLABELIDCODE           = ?,\r\n"
				+ "       DELIVERYSCANTIMESTAMP    = ?,\r\n"
				+ "       WEIGHTBASEDDELHISTORY_ID = ?,\r\n"
				+ "       REFERENCEWEIGHING        = ?,\r\n"
				+ "       WEIGHINGTICKETLINE_ID    = ?,\r\n"
				+ "       UNIQUECURTAIN_ID         = ?,\r\n"
				+ "       CURTAINSCANTIMESTAMP     = ?\r\n" + " where PACKINGNOTECONTAINER_ID = ?";
	}

	private static String getSQLDelete() {
		return "delete from PACKINGNOTECONTAINER where PACKINGNOTECONTAINER_ID = ? ";
	}

	private static String getLockAndGetUpdateInfo() {
		// FOR UPDATE locks the selected row until the transaction ends.
		return "select SYSTEMUSER_ID, TIMESTAMP from PACKINGNOTECONTAINER where PACKINGNOTECONTAINER_ID = ? for update ";
	}

	/**
	 * Copies the note's number and distribution point onto the container. A NULL distribution
	 * point becomes a DistributionPoint with id 0, since getLong returns 0 for NULL; with no
	 * matching note the container is left unchanged.
	 */
	public void fillPackingNoteInfoContainer(long pnID, Container container) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select notenumber,distributionpoint_id from packingnote where packingnote_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, pnID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				container.setLastNoteNumber(rs.getLong(1));
				container.setDistributionPoint(new DistributionPoint(rs.getLong(2)));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Returns the container currently stored on the line, or null when the line does not exist,
	 * has no container, or the query fails after the handler returns.
	 */
	public Container getPrevContainer(long pncID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select container_id from packingnotecontainer where packingnotecontainer_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, pncID);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return null;
			}
			long id = rs.getLong(1);
			if (rs.wasNull()) {
				return null;
			} else {
				return new Container(id);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Counts the other lines of the same note, excluding lineID, that hold the container; any
	 * count above 0 means already scanned. A missing row or a handled error gives false.
	 */
	public boolean isContainerAlreadyScanned(long packingnoteID, long lineID, long containerID)
		throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select count(*) from packingnotecontainer where packingnote_id = ? "
					+ "and packingnotecontainer_id  <> ? and container_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, packingnoteID);
			stmt.setLong(2, lineID);
			stmt.setLong(3, containerID);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return false;
			}
			return (rs.getInt(1) > 0);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Never returns less than 1: a count of 0 becomes 1, and 3 stays 3.
	 */
	public int getNumberOfContainersPerDeliveryNoteWithDefault_1(long packingnoteID) throws ServerArchipelException {
		int noOfContainers = getNumberOfContainersPerDeliveryNote(packingnoteID);
		return noOfContainers > 0 ? noOfContainers : 1;
	}

	/**
	 * Counts all lines of the note, with or without a container; 0 on an empty result or a handled
	 * error.
	 */
	public int getNumberOfContainersPerDeliveryNote(long packingnoteID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select count(*) from packingnotecontainer p where p.packingnote_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, packingnoteID);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return 0;
			}
			return rs.getInt(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return 0;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Clears the container on every line of the note that holds it; SYSTEMUSER_ID and TIMESTAMP
	 * are not changed.
	 */
	public void disconnectContainerFromDN(long packingnoteID, long containerID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		Connection con = Transaction.getConnection();
		try {
			String sqlStatement = "update packingnotecontainer p "
					+ "\t  set p.container_id = null " + " where p.packingnote_id = ? "
					+ "   and p.container_id= ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, packingnoteID);
			stmt.setLong(2, containerID);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Builds a light line list for printing, ordered by sequence number. Codes come from left
	 * outer joins and descriptions from subqueries for the customer's language only, so a missing
	 * text gives a null description. Lines without a weighing category, container type or
	 * container get none of those objects.
	 */
	public ArrayList getDeliveryNoteContainersForAsciiPrinting(long packingnoteID, long custLanguageID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList result = new ArrayList();
		try {
			// custLanguageID is a long concatenated into the SQL text, so only digits and a sign
			// can enter it.
			String sqlStatement = "select pnc.packingnotecontainer_id, pnc.sequencenumber, "
					+ "        pnc.tareweight, pnc.grossweight, pnc.soilportion, pnc.weightdecimals, "
					+ "        pnc.weighingsequencenr, pnc.weighingtimestamp, "
					+ "        pnc.weighingcategory_id, wg.code wg_code, "
					+ "        (select wgd.description from weighingcategory_desc wgd "
						+ "          where wgd.weighingcategory_id = pnc.weighingcategory_id and "
						+ "               wgd.language_id = " + custLanguageID + ") wg_desc, "
					+ "        pnc.containertype_id, ct.code ct_code, "
					+ "        (select ctd.description from containertype_desc ctd "
						+ "         where ctd.containertype_id = pnc.containertype_id and "
						+ "               ctd.language_id = " + custLanguageID + ") ct_desc, "
					+ "        pnc.container_id, c.primaryid from packingnotecontainer pnc "
					+ "left outer join container c on c.container_id = pnc.container_id "
					+ "                              left outer join weighingcategory wg on pnc.weighingcategory_id = wg.weighingcategory_id "
					+ "                              left outer join containertype ct on ct.containertype_id = pnc.containertype_id "
					+ "where pnc.packingnote_id = ? order by pnc.sequencenumber";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, packingnoteID);

			rs = stmt.executeQuery();
			while (rs.next()) {
				PackingNoteContainer pnc = new PackingNoteContainer(rs.getLong(1));
				pnc.setSequenceNumber(rs.getShort(2));
				pnc.setTareWeight(rs.getDouble(3));
				pnc.setGrossWeight(rs.getDouble(4));
				pnc.setSoilPortion(rs.getDouble(5));
				pnc.setWeightDecimals(rs.getInt(6));
				pnc.setWeighingSequencenr(rs.getString(7));
				pnc.setWeighingTimestamp(rs.getTimestamp(8));
				// The same variable is reused for each optional id; wasNull is checked right after
				// each read.
				long id = rs.getLong(9);
				if (!rs.wasNull()) {
					pnc.setWeighingCategory(new WeighingCategory(id));
					pnc.getWeighingCategory().setCode(rs.getString(10));
					pnc.getWeighingCategory().addDescription(new DescriptionObject('X', new Language(custLanguageID),
							rs.getString(11)));
				}
				id = rs.getLong(12);
				if (!rs.wasNull()) {
					pnc.setContainerType(new ContainerType(id));
					pnc.getContainerType().setCode(rs.getString(13));
					pnc.getContainerType().addDescription(
							new DescriptionObject('X', new Language(custLanguageID), rs.getString(14)));
				}
				id = rs.getLong(15);
				if (!rs.wasNull()) {
					pnc.setContainer(new Container(id));
					pnc.getContainer().setPrimaryID(rs.getString(16));
				}
				result.add(pnc);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}
	
	public short getNextAvailableSequenceNrForPackingNote(long pnID) throws ServerArchipelException  {
		short seqNr = -1;
		String sqlString = " SELECT nvl (MAX(PNC.SEQUENCENUMBER) , 0) + 1 FROM PACKINGNOTECONTAINER PNC WHERE 0 = 0 ";
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("PNC.PACKINGNOTE_ID", 1, pnID, 9);
		// A value that cannot be converted becomes -1; the result is then cast to short.
		seqNr = (short) ABSNumberUtils.toInt(selectOneColumnGeneric(Transaction.getConnection(), sqlString, sc), -1);
		return seqNr;
		
	}
	
	/**
	 * Inserts one line through create without running the store hooks of this class, so no
	 * container scan or stay change happens here. Returns the new id, or -1 when a handled error
	 * occurs.
	 */
	public long onlyCreate(PackingNoteContainer po) throws ServerArchipelException  {
		Connection con = Transaction.getConnection();
		long sysUserID = getSysUserID();
		PreparedStatement stmt = null;
		try {
			stmt = con.prepareStatement(CREATE);
			long id = create(stmt, getParentID(po), po, sysUserID);
			po.setID(id);
			return po.getID();
		} catch (Exception ex) {
			// Error codes 1 and -1 are turned into a UniqueConstrainedException carrying the code
			// as text; all other failures go to the handler.
			if (ex instanceof SQLException
					&& (((SQLException) ex).getErrorCode() == 1 || ((SQLException) ex).getErrorCode() == -1)) {
				throw new UniqueConstrainedException("" + ((SQLException) ex).getErrorCode(), ex.getMessage(), ex);
			}
			ExceptionHandlerServer.handle(ex);
			return -1;
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * True when a note with status "30" and a delivery date of today or later holds the container
	 * on any line.
	 */
	public boolean existsProcessedPackingNoteContainer(long containerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		// The status id is resolved from the cache outside the try block.
		long statusProcessed = appServerCache.getStatusID("PN", "30", getSession().getLocale());
		// A date with no time part, so notes dated today match as well as later ones.
		Date currentdate = Date.valueOf(LocalDate.now());

		try {
			sqlStatement = " SELECT 1 FROM PACKINGNOTECONTAINER PNC, PACKINGNOTE PN " + " WHERE PNC.PACKINGNOTE_ID = PN.PACKINGNOTE_ID " +
					"   AND PNC.CONTAINER_ID = ? " +
					"   AND PN.DELIVERYDATE >= ? "   +     
					"   AND PN.STATUS_ID = ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, containerID);
			stmt.setDate(2, currentdate);
			stmt.setLong(3, statusProcessed);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return false;
			}			
			return true;	
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}		
	}
	
	/**
	 * Returns the notes with status "10" or "20" and a delivery date from today on that hold the
	 * container, each with only its id and note number.
	 */
	public ArrayList<PackingNote> getScannedPackingNoteForContainer(long containerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		ArrayList<PackingNote> result = new ArrayList<>();
		long statusNew = appServerCache.getStatusID("PN", "10", getSession().getLocale());
		long statusInProgress = appServerCache.getStatusID("PN", "20", getSession().getLocale());
		Date currentdate = Date.valueOf(LocalDate.now());
		
		try {
			// The two status ids are numbers concatenated into the SQL; only the container id and
			// date are bound.
			sqlStatement = "select PN.PACKINGNOTE_ID, PN.NOTENUMBER" + " from PACKINGNOTECONTAINER PNC, PACKINGNOTE PN " 
					+ " where PNC.PACKINGNOTE_ID = PN.PACKINGNOTE_ID " 
					+ "   and PNC.CONTAINER_ID = ? "
					+ "   and PN.DELIVERYDATE >= ? " 
					+ "   and PN.STATUS_ID in ("
					+ statusNew + "," + statusInProgress + ")";

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, containerID);
			stmt.setDate(idx, currentdate);
			rs = stmt.executeQuery();
			// One row per matching line, so a note appears more than once when it holds the
			// container on several lines.
			while (rs.next()) {
				idx = 1;
				PackingNote pn = new PackingNote(rs.getLong(idx++));
				pn.setNoteNumber(rs.getLong(idx));				
				result.add(pn);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return result;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Lists the lines of every note on the stop as TransportItemDTO objects.
	 */
	public ArrayList<TransportItemDTO> getPackingNoteContainersForStop(long stopID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		ArrayList<TransportItemDTO> result = new ArrayList<>();

		try {
			// NVL takes the container's primary id when a container is linked, else the line's bag
			// label code.
			sqlStatement =  "select packingnotecontainer_ID,\n"
					   + "       PNC.containertype_id,\n"
					   + "       NVL(C.PRIMARYID, PNC.baglabelIDCode)\n"
					   + "  from packingnotecontainer PNC\n"
					   + "  left outer join container C\n"
					   + "    on c.container_id = pnc.container_id, packingnote P, stop S \n"
					   + "    where p.packingnote_id = pnc.packingnote_id \n"
					   + "    and p.stop_id = s.stop_id\n"
					   + "    and p.stop_id = ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, stopID);
			rs = stmt.executeQuery();

			while (rs.next()) {
				int idx = 1;
				TransportItemDTO trItem = new TransportItemDTO();							
				trItem.setID(rs.getLong(idx++));
				// A NULL container type is read as 0.
				trItem.setContainerTypeID(rs.getLong(idx++));
				trItem.setIdCode(rs.getString(idx++));
				result.add(trItem);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return result;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}
	
	/**
	 * True when any line of the note holds the container.
	 */
	public boolean existsPackingNoteContainerForPN(long pnID, long containerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;

		try {
			sqlStatement = " SELECT PNC.PACKINGNOTECONTAINER_ID FROM PACKINGNOTECONTAINER PNC, PACKINGNOTE PN " 
					+ " WHERE PNC.PACKINGNOTE_ID = ? "
					+ "   AND PNC.CONTAINER_ID = ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, pnID);
			stmt.setLong(2, containerID);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return false;
			}			
			return true;	
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}		
	}
	
	/**
	 * Counts the note's lines that carry a bag label code.
	 */
	public int getNrOfBaglabelsColiForPackingNote(long packingNoteID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select count(*) from packingnotecontainer pnc\n"+
								"where pnc.packingnote_id = ? \n"+
								"and pnc.baglabelidcode is not null ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, packingNoteID);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return 0;
			}
			return rs.getInt(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return 0;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * Returns a PackingNoteContainer holding only the id of a line of the note, or null when the
	 * note has none. The query has no ORDER BY, so which line comes back when several exist is not
	 * fixed.
	 */
	public PackingNoteContainer getPackingNoteContainerFromPN(long pnID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;

		try {
			sqlStatement = " SELECT PNC.PACKINGNOTECONTAINER_ID FROM PACKINGNOTECONTAINER PNC " 
					+ " WHERE PNC.PACKINGNOTE_ID = ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, pnID);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return null;
			}			
			return new PackingNoteContainer(rs.getLong(1));	
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}		
	}
	
	/**
	 * Puts the new container on lines of notes with status "20" that are linked to the exchange
	 * cart and hold the replaced container, stamping the current user and time.
	 */
	public void updatePackingNoteContainerForReplacement(long replacedContainerID, long newContainerID, long exchangeCartID) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();	
		PreparedStatement stmt = null;
		
		try {
			String sqlStatement = 
			" update PACKINGNOTECONTAINER PNCO "
			+"set PNCO.CONTAINER_ID = ?, "
			+"PNCO.SYSTEMUSER_ID = ?, "
			+"PNCO.TIMESTAMP = ? " 
			+"where PNCO.PACKINGNOTE_ID in (select PN.PACKINGNOTE_ID "
			+"from PACKINGNOTE             PN, "
			+"     PACKINGNOTECONTAINER    PNC, "
			+"    PACKINGNOTEEXCHANGECART PNEC "
			+"where PN.PACKINGNOTE_ID = PNC.PACKINGNOTE_ID "
			+"and PN.PACKINGNOTE_ID = PNEC.PACKINGNOTE_ID "
			+"and PN.STATUS_ID = ? "  
			+"and PNC.CONTAINER_ID = ? " 
			+"and PNEC.EXCHANGECART_ID = ?" +
			")";
			
			long statusInProgress = appServerCache.getStatusID("PN", "20", getSession().getLocale());
			
			stmt = conn.prepareStatement(sqlStatement);	
			stmt.setLong(1, newContainerID);
			stmt.setLong(2, getSysUserID());
			stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(4, statusInProgress);
			stmt.setLong(5, replacedContainerID);
			stmt.setLong(6, exchangeCartID);
			stmt.executeUpdate();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * The string is parsed as a note number and matched against NOTENUMBER, not the packing note
	 * id. Text that is not a number throws NumberFormatException, which is handled, and the DTO
	 * keeps its default count.
	 */
	public PANumberOfContainersDTO getNumberOfContainersForPackingNote(String pnID) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		PANumberOfContainersDTO numberOfContainersDTO = new PANumberOfContainersDTO();

		try {
			
			sqlStatement = "select count(1) "
					+ "  from packingnotecontainer pnc, packingnote pn "
					+ " where pn.notenumber = ? "
					+ "   and pnc.packingnote_id = pn.packingnote_id ";
			

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, Long.parseLong(pnID));

			rs = stmt.executeQuery();
			if (rs.next()) {
				numberOfContainersDTO.setNumberOfContainers(rs.getInt(1));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return numberOfContainersDTO;
	}

	/**
	 * Removes container content rows of the note's lines whose unique items were scanned under
	 * this note number and business unit with transaction type 2.
	 */
	public void deletePNContainerForCancelPackingNote(long pnNoteNumber, long businessUnitID) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		try {
			con = Transaction.getConnection();

			String sqlStatement = "delete from packingnotecontainercontent pncc\r\n" + 
					" where exists (select 1\r\n" + 
					"          from scan s where s.deliverynotenumber = ?\r\n" + 
					"           and s.businessunit_id = ?\r\n" + 
					"           and s.uniqueitem_link_id = pncc.uniqueitem_link_id\r\n" + 
					"           and s.transactiontype_id = ?) and pncc.packingnotecontainer_id in (select pnc.packingnotecontainer_id\r\n" + 
					"          from packingnotecontainer pnc, packingnote pn where pnc.packingnote_id = pn.packingnote_id\r\n" + 
					"           and pn.notenumber = ?)";

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, pnNoteNumber);
			stmt.setLong(idx++, businessUnitID);
			stmt.setLong(idx++, 2l);
			// The note number also selects the container lines of that note, so only their
			// content is deleted.
			stmt.setLong(idx++, pnNoteNumber);
			stmt.executeUpdate();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Removes container content rows of the note's lines whose unique items have a delivery scan
	 * on this note with no wearer employment link.
	 */
	public void deletePNContainerDSForCancelPackingNote(long packingNoteID) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		try {
			con = Transaction.getConnection();

			String sqlStatement = "delete from packingnotecontainercontent pncc where exists (select 1\r\n" + 
					"          from deliveryscan ds where ds.uniqueitem_link_id = pncc.uniqueitem_link_id\r\n" + 
					"           and ds.packingnote_id = ? and ds.weareremployment_link_id is null)\r\n" + 
					"   and pncc.packingnotecontainer_id in (select pnc.packingnotecontainer_id\r\n" + 
					"          from packingnotecontainer pnc where pnc.packingnote_id = ?)";
			
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, packingNoteID);
			// The packing note id also selects the container lines of that note, so only their
			// content is removed.
			stmt.setLong(idx++, packingNoteID);
			stmt.executeUpdate();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Clears the container on every line of the route control's notes that hold it, stamping the
	 * current user and time; only SQLException is caught here.
	 */
	public void disconnectContainerFromAllDNFromARouteControl(long routeControlID, long containerID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		Connection con = Transaction.getConnection();
		try {
			
			String sqlStatement = "update PACKINGNOTECONTAINER P\r\n" + 
					"   set P.CONTAINER_ID = ?, P.SYSTEMUSER_ID = ?, P.TIMESTAMP = ?\r\n" + 
					" where P.PACKINGNOTE_ID in\r\n" + 
					"       (select PN.PACKINGNOTE_ID\r\n" + 
					"          from PACKINGNOTE PN\r\n" + 
					"         where PN.ROUTECONTROL_ID = ?)\r\n" + 
					"   and P.CONTAINER_ID = ?";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setNull(index++, Types.NUMERIC);
			stmt.setLong(index++, getSysUserID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, routeControlID);
			stmt.setLong(index, containerID);
			stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Lists the scan timestamp and note number of each line holding the curtain, newest first; an
	 * empty list when there are none.
	 */
	public List<CurtainOutscanInfo> getCurtainOutscans(long uniqueCurtainID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		List<CurtainOutscanInfo> list = new ArrayList<>();
		CurtainOutscanInfo c = null;
		int index = 1;
		
		try {
			sqlStatement = "select PNC.CURTAINSCANTIMESTAMP, PN.NOTENUMBER\r\n" + 
					"  from PACKINGNOTECONTAINER PNC, PACKINGNOTE PN\r\n" + 
					" where PN.PACKINGNOTE_ID = PNC.PACKINGNOTE_ID\r\n" + 
					"   and PNC.UNIQUECURTAIN_ID = ?\r\n" + 
					" order by PNC.CURTAINSCANTIMESTAMP desc";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, uniqueCurtainID);
			rs = stmt.executeQuery();
			while(rs.next()) {
				index = 1;
				c = new CurtainOutscanInfo();
				c.setTimestamp(rs.getTimestamp(index++));
				c.setNoteNumber(rs.getLong(index++));
				list.add(c);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/**
	 * True when a line of the note holds the curtain; false when none does or a handled error
	 * occurs.
	 */
	public boolean isCurtainAlreadyScannedOnPackingNote(long packingNoteID, long curtainID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		
		try {
			sqlStatement = "select 1\r\n" + 
					"  from PACKINGNOTECONTAINER PNC\r\n" + 
					" where PNC.PACKINGNOTE_ID = ?\r\n" + 
					"   and PNC.UNIQUECURTAIN_ID = ?";
			
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, packingNoteID);
			stmt.setLong(index, curtainID);
			rs = stmt.executeQuery();
			return rs.next();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	/**
	 * Deletes the lines directly, so the container rollback in actionsBeforeRemovePO does not run
	 * and the other lines keep their sequence numbers; updatePackingNoteContainersSequences shifts
	 * later lines down.
	 */
	public void deletePackingNoteContainerForPackingNoteAndCurtain(long packingNoteID, long curtainID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		
		try {
			sqlStatement = "delete from PACKINGNOTECONTAINER PNC\r\n" + 
					" where PNC.PACKINGNOTE_ID = ?\r\n" + 
					"   and PNC.UNIQUECURTAIN_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, packingNoteID);
			stmt.setLong(index, curtainID);
			stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Any line on the note makes this true, whether or not it holds a unique curtain.
	 */
	public boolean existsCurtainsOnPackingnote(long packingNoteID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;

		try {
			sqlStatement = "select 1 from PACKINGNOTECONTAINER PNC where PNC.PACKINGNOTE_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, packingNoteID);
			rs = stmt.executeQuery();
			return rs.next();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	public void updatePackingNoteContainersSequences(long packingNoteID, long packingNoteContainerSequence) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		
		try {
			sqlStatement = "update PACKINGNOTECONTAINER PNC\n"
					+ "   set PNC.SEQUENCENUMBER = PNC.SEQUENCENUMBER - 1, PNC.SYSTEMUSER_ID = ?, PNC.TIMESTAMP = ?\n"
					+ " where PNC.PACKINGNOTE_ID = ?\n"
					+ "   and PNC.SEQUENCENUMBER > ?";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, getSysUserID());
			stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(idx++, packingNoteID);
			stmt.setLong(idx,  packingNoteContainerSequence);
			stmt.executeUpdate();
		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Returns the line with only its note id and sequence number; when no row is found, only the
	 * id is set.
	 */
	public PackingNoteContainer getPackingNoteContainerMinimalInfo(long packingNoteContainerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = "select PNC.PACKINGNOTE_ID, PNC.SEQUENCENUMBER\n" + 
				"  from PACKINGNOTECONTAINER PNC\n" + 
				" where PNC.PACKINGNOTECONTAINER_ID = ?";
		PackingNoteContainer packingNoteContainer = new PackingNoteContainer(packingNoteContainerID);

		try {
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(1, packingNoteContainerID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				packingNoteContainer.setPackingNoteID(rs.getLong(index++));
				packingNoteContainer.setSequenceNumber(rs.getShort(index));
			}
		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return packingNoteContainer;
	}

	/**
	 * Returns a note with id -1 when nothing matches. The inner joins also give no row when the
	 * note has no distribution point or its point has no department.
	 */
	public PackingNote getPackingNoteForContainer(long packingNoteContainerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		PackingNote packingNote = new PackingNote(-1l);
		String sqlStatement = "select PN.PACKINGNOTE_ID,\r\n"
				+ "       PN.DELIVERYDATE,\r\n"
				+ "       PN.DISTRIBUTIONPOINT_ID,\r\n"
				+ "       D.DEPARTMENT_ID,\r\n"
				+ "       PN.NOTENUMBER,\r\n"
				+ "       PN.DELIVERYPOINT_ID,\r\n"
				+ "       D.CUSTOMER_ID\r\n"
				+ "  from PACKINGNOTECONTAINER PNC\r\n"
				+ "  join PACKINGNOTE PN\r\n"
				+ "    on PNC.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\r\n"
				+ "  join DISTRIBUTIONPOINT DP\r\n"
				+ "    on DP.DISTRIBUTIONPOINT_ID = PN.DISTRIBUTIONPOINT_ID\r\n"
				+ "  join DEPARTMENT D\r\n"
				+ "    on D.DEPARTMENT_ID = DP.DEPARTMENT_ID\r\n"
				+ " where PNC.PACKINGNOTECONTAINER_ID = ?";
		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, packingNoteContainerID);
			rs = stmt.executeQuery();
			if(rs.next()) {
				int index = 1;
				packingNote.setID(rs.getLong(index++));
				packingNote.setDeliveryDate(rs.getDate(index++));
				packingNote.setDistributionPoint(new DistributionPoint(rs.getLong(index++)));
				packingNote.getDistributionPoint().setDepartment(new Department(rs.getLong(index++)));
				packingNote.setNoteNumber(rs.getLong(index++));
				packingNote.setDeliveryPoint(new DeliveryPoint(rs.getLong(index++)));
				packingNote.getDeliveryPoint().setCustomer(new Customer(rs.getLong(index)));
				// The department and the delivery point share the one Customer object, built from
				// the department's customer id.
				packingNote.getDistributionPoint().getDepartment().setCustomer(packingNote.getDeliveryPoint().getCustomer());
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return packingNote;
	}

	/**
	 * True when a note with status "20" and a delivery date from today on holds the container; the
	 * status id is concatenated into the SQL.
	 */
	public boolean existsInProgressPackingNoteContainer(long containerID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select 1 FROM PACKINGNOTECONTAINER PNC join PACKINGNOTE PN\n"
					+ "on PNC.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\n"
					+ "and PNC.CONTAINER_ID = ?\n"
					+ "and PN.DELIVERYDATE >= ?\n"
					+ "and PN.STATUS_ID = "+ appServerCache.getStatusID("PN", "20", getSession().getLocale());
			stmt = Transaction.getConnection().prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, containerID);
			stmt.setDate(index, Date.valueOf(LocalDate.now()));
			rs = stmt.executeQuery();
			return rs.next();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	/**
	 * True when any line of the note has a container.
	 */
	public boolean existsContainerForPackingNote(long pnID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select 1\r\n" + 
					"  from PACKINGNOTECONTAINER PNC\r\n" + 
					" where PNC.PACKINGNOTE_ID = ?\r\n" + 
					"   and PNC.CONTAINER_ID is not null";
			stmt = Transaction.getConnection().prepareStatement(sqlStatement);
			stmt.setLong(1, pnID);
			rs = stmt.executeQuery();
			return rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	/**
	 * Updates only the weights and weighing timestamp, plus the audit user and time; a null
	 * weighing timestamp is written as NULL.
	 */
	public void updatePackingNoteContainerWeighingInfo(PackingNoteContainer packingNoteContainer)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		
		try {
			sqlStatement = "update PACKINGNOTECONTAINER PNC\r\n" + 
					"   set PNC.GROSSWEIGHT       = ?,\r\n" + 
					"       PNC.TAREWEIGHT        = ?,\r\n" + 
					"       PNC.WEIGHINGTIMESTAMP = ?,\r\n" + 
					"       PNC.SYSTEMUSER_ID     = ?,\r\n" + 
					"       PNC.TIMESTAMP         = ?\r\n" + 
					" where PNC.PACKINGNOTECONTAINER_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setDouble(index++, packingNoteContainer.getGrossWeight());
			stmt.setDouble(index++, packingNoteContainer.getTareWeight());
			if (packingNoteContainer.getWeighingTimestamp() != null) {
				stmt.setTimestamp(index++, packingNoteContainer.getWeighingTimestamp());
			} else {
				stmt.setNull(index++, Types.TIMESTAMP);
			}
			stmt.setLong(index++, getSysUserID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index, packingNoteContainer.getID());
			stmt.executeUpdate();
		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}		
	}

	/**
	 * The container id is bound first, then one note id per list entry in list order, so the
	 * generated IN condition must hold exactly packingNoteList.size() placeholders.
	 */
	public void deletePackingNoteContainersForContainerAndPNList(long containerID, List<PackingNote> packingNoteList)
			throws ServerArchipelException {
		// no notes, no links to delete (an empty list would leave the condition without its IN list)
		if (packingNoteList.isEmpty())
			return;
		Connection con = null;
		PreparedStatement stmt = null;

		try {
			con = Transaction.getConnection();
			String sqlStatement = "delete from PACKINGNOTECONTAINER PNC\r\n" + 
					" where PNC.CONTAINER_ID = ?\r\n" + 
					"   and "+ prepareConditionsForSqlInSplitted("PNC.PACKINGNOTE_ID", packingNoteList.size());
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, containerID);
			for(PackingNote pn: packingNoteList) {
				stmt.setLong(index++, pn.getID());
			}
			stmt.executeUpdate();
		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}
}
