package obvatia.dal.delivery;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.Container;
import obvatia.bl.delivery.ContainerType;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteContainer;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.PackContents;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.WeighingCategory;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSStringUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.springframework.stereotype.Repository;

@Repository
public class PDPackingNote extends PersistenceDelegate<PackingNote> {

	/**
	 * Folds a flat joined result set into packing notes. Rows must come ordered by note ID, then
	 * by line ID, because a note or line is closed as soon as a row with a different ID appears.
	 * Each row holds one note, at most one line, at most one pack-content entry and at most one
	 * container.
	 */
	private ArrayList getNotInvoicedNotesAllFromRS(ResultSet rs) throws SQLException {
        ArrayList al = new ArrayList();
        long prevPackNoteID = -1;
        long prevPackNoteLineID = -1;
        long packNoteLineID = -1;
        long packNoteContainerID = -1;
        PackingNote pn = null;
        PackingNoteLine pnl = null;
        PackContents pc = null;
        PackingNoteContainer pnc = null;
        ArrayList contents = null;
        while (rs.next()) {
            long packNoteID = rs.getLong(1);
            // A new note ID closes the previous note: its open line gets its pack contents and is
            // attached before the note is added to the result.
            if (prevPackNoteID == -1 || prevPackNoteID != packNoteID) {
                if (prevPackNoteID > -1) {
                    // A line counts as a pack only when at least one pack-content row was seen for
                    // it; otherwise setPack(false) from its creation stays.
                    if (contents != null && pnl != null && pnl.getProduct() != null){
                        pnl.getProduct().setAllPackContents(contents);
                        pnl.getProduct().setPack(true);
                    }
                    if (pnl != null) {
                        pnl.setPackingNote(pn);
                        pn.addPackingNoteLine(pnl);
                    }
                    al.add(pn);
                }
                pn = new PackingNote(packNoteID);
                pn.setDeliveryDate(rs.getDate(2));
                pn.setDistributionPoint(new DistributionPoint(rs.getLong(3)));
                pn.getDistributionPoint().setCostCenter(new CostCenter(rs.getLong(4)));
                pn.setNoteNumber(rs.getLong(5));
                pn.setNoOfGarmentsInLocker(rs.getInt(6));
                pn.setNoOfLockers(rs.getInt(7));
                long freeOfChargeReasonID = rs.getLong(8);
                if (rs.wasNull()) {
                    pn.setFreeOfChargeReason(null);
                } else {
                    pn.setFreeOfChargeReason(new ReasonCode(freeOfChargeReasonID));
                }
                pn.setOrigin(rs.getInt(9));
                // Column 44 is read out of order; the business unit sits after the line columns in
                // the select list.
                pn.setProcessBU(new BusinessUnit(rs.getLong(44)));
                // The first row of a note may also open its first line. prevPackNoteLineID is set
                // below, so the line branch further down sees the same ID and only adds pack
                // contents.
                packNoteLineID = rs.getLong(10);
                if (!rs.wasNull()) {
                    pnl = new PackingNoteLine(packNoteLineID);
                    pnl.setProduct(new Product(rs.getLong(11)));
                    pnl.setSizeDefinition(new SizeDefinition(rs.getLong(12)));
                    pnl.setFinishingMethod(new FinishingMethod(rs.getLong(13)));
                    pnl.setDeliveredAmount(rs.getInt(14));
                    pnl.setReplacementQty(rs.getInt(15));
                    pnl.setAutoReplacementQty(rs.getInt(16));
                    pnl.setNoChargeFirstIssue(rs.getInt(17));
                    pnl.setNoChargeActiveSeason(rs.getInt(18));
                    pnl.setDeliveredCogQty(rs.getInt(19));
                    pnl.setNoChargeFirstIssueCog(rs.getInt(20));
                    pnl.getProduct().setPack(false);
                    pnl.setNoChargePrevRejected(rs.getInt(40));
                    pnl.setNoChargePrevShortage(rs.getInt(41));
                    long substituteProductID = rs.getLong(42);
                    if (!rs.wasNull()) {
                        pnl.setSubstituteProductID(substituteProductID);
                    } else {
                        pnl.setSubstituteProductID(-1);
                    }
                    long substituteSizeID = rs.getLong(43);
                    // A substitute size equal to the line's own size is stored as -1, the same as
                    // no substitute.
                    if ((!rs.wasNull()) && (substituteSizeID != pnl.getSizeDefinition().getID()))
                        pnl.setSubstituteSizeID(substituteSizeID);
                    else
                        pnl.setSubstituteSizeID(-1);
                    pnl.setDeliveredExclExcessQty(rs.getInt(45));
                    pnl.setHeavySoilQty(rs.getInt(46));
                    // Column 47 holds a numeric flag; only the value 1 counts as true.
                    pnl.setNoDepartmentBudget(rs.getInt(47)==1);
                    pnl.setQtySold(rs.getInt(48));
                    pnl.setQtyFreeCleanChange(rs.getInt(49));
                    long packID = rs.getLong(21);
                    // Contents are reset per line so one line's pack contents never leak into the
                    // next.
                    pc = null;
                    contents = null;
                    if (!rs.wasNull()) {
                        pc = new PackContents();
                        pc.setProduct(new Product(packID));
                        pc.setSizeDefinition(new SizeDefinition(rs.getLong(22)));
                        pc.setFinishingMethod(new FinishingMethod(rs.getLong(23)));
                        pc.setAmount(rs.getInt(24));
                    }
                    if (pc!=null) {
                        if (contents == null) {
                            contents = new ArrayList();
                        }
                        if (!containsElement(contents, pc)) {
                            contents.add(pc);
                        }
                    }
                } else {
                    // A note without lines (left-joined line columns are null) keeps pnl null, so
                    // nothing is attached for it.
                    packNoteLineID = -1;
                    pnl = null;
                }
                prevPackNoteID = packNoteID;
                prevPackNoteLineID = packNoteLineID;
            }
            // Re-read because the block above may not have run for this row; a null line ID
            // becomes -1.
            packNoteLineID = rs.getLong(10);
            if (rs.wasNull()) {
                packNoteLineID = -1;
            }
            // A line ID not seen just before closes the open line and starts a new one. This
            // relies on rows of one line being adjacent; a line ID that reappears later would
            // create a second line object.
            if (packNoteLineID > 0 && prevPackNoteLineID != packNoteLineID) {
                if (pnl != null) {
                    if (contents != null && pnl.getProduct() != null) {
                        pnl.getProduct().setAllPackContents(contents);
                        pnl.getProduct().setPack(true);
                    }
                    pnl.setPackingNote(pn);
                    pn.addPackingNoteLine(pnl);
                }
                pnl = new PackingNoteLine(packNoteLineID);
                pnl.setProduct(new Product(rs.getLong(11)));
                pnl.setSizeDefinition(new SizeDefinition(rs.getLong(12)));
                pnl.setFinishingMethod(new FinishingMethod(rs.getLong(13)));
                pnl.setDeliveredAmount(rs.getInt(14));
                pnl.setReplacementQty(rs.getInt(15));
                pnl.setAutoReplacementQty(rs.getInt(16));
                pnl.setNoChargeFirstIssue(rs.getInt(17));
                pnl.setNoChargeActiveSeason(rs.getInt(18));
                pnl.setDeliveredCogQty(rs.getInt(19));
                pnl.setNoChargeFirstIssueCog(rs.getInt(20));
                pnl.getProduct().setPack(false);
                pnl.setNoChargePrevRejected(rs.getInt(40));
                pnl.setNoChargePrevShortage(rs.getInt(41));
                long substituteProductID = rs.getLong(42);
                if (!rs.wasNull()) {
                    pnl.setSubstituteProductID(substituteProductID);
                } else {
                    pnl.setSubstituteProductID(-1);
                }
                long substituteSizeID = rs.getLong(43);
                if ((!rs.wasNull()) && (substituteSizeID != pnl.getSizeDefinition().getID())) {
                    pnl.setSubstituteSizeID(substituteSizeID);
                } else {
                    pnl.setSubstituteSizeID(-1);
                }
                pnl.setDeliveredExclExcessQty(rs.getInt(45));
                pnl.setHeavySoilQty(rs.getInt(46));
                pnl.setNoDepartmentBudget(rs.getInt(47)==1);
                pnl.setQtySold(rs.getInt(48));
                pnl.setQtyFreeCleanChange(rs.getInt(49));
                long packID = rs.getLong(21);
                pc = null;
                contents = null;
                if (!rs.wasNull()) {
                    pc = new PackContents();
                    pc.setProduct(new Product(packID));
                    pc.setSizeDefinition(new SizeDefinition(rs.getLong(22)));
                    pc.setFinishingMethod(new FinishingMethod(rs.getLong(23)));
                    pc.setAmount(rs.getInt(24));
                }
                if (pc != null) {
                    if (contents == null) {
                        contents = new ArrayList();
                    }
                    if (!containsElement(contents, pc)) {
                        contents.add(pc);
                    }
                }
                prevPackNoteLineID = packNoteLineID;
            } else if (packNoteLineID > 0) {
                long packID = rs.getLong(21);
                pc = null;
                if (!rs.wasNull()) {
                    pc = new PackContents();
                    pc.setProduct(new Product(packID));
                    pc.setSizeDefinition(new SizeDefinition(rs.getLong(22)));
                    pc.setFinishingMethod(new FinishingMethod(rs.getLong(23)));
                    pc.setAmount(rs.getInt(24));
                }
                if (pc != null) {
                    if (contents == null) {
                        contents = new ArrayList();
                    }
                    if (!containsElement(contents, pc)) {
                        contents.add(pc);
                    }
                }
            } else {
                // No line on this row: the open line reference is dropped so the per-row line
                // fields below are not written to it.
                prevPackNoteLineID = packNoteLineID;
                pnl = null;
            }
            packNoteContainerID = rs.getLong(25);
            if (rs.wasNull()) {
                packNoteContainerID = -1;
            }
            // Containers repeat across line and pack-content rows of the join, so each container
            // ID is added to the note only once.
            if (packNoteContainerID > 0 && (!existPackNoteContainerForPN(pn.getAllPNContainers(), packNoteContainerID))) {
                pnc = new PackingNoteContainer();
                pnc.setID(packNoteContainerID);
                // Columns 27 to 29 are nullable foreign keys; a SQL null becomes a null reference
                // rather than an object with ID 0.
                pnc.setSequenceNumber(rs.getShort(26));
                long id = rs.getLong(27);
                if (rs.wasNull()) {
                    pnc.setContainerType(null);
                } else {
                    pnc.setContainerType(new ContainerType(id));
                }
                id = rs.getLong(28);
                if (rs.wasNull()) {
                    pnc.setContainer(null);
                } else {
                    pnc.setContainer(new Container(id));
                }
                id = rs.getLong(29);
                if (rs.wasNull()) {
                    pnc.setWeighingCategory(null);
                } else {
                    pnc.setWeighingCategory(new WeighingCategory(id));
                }
                pnc.setTareWeight(rs.getDouble(30));
                pnc.setGrossWeight(rs.getDouble(31));
                pnc.setSoilPortion(rs.getDouble(32));
                pnc.setWeightDecimals(rs.getInt(33));
                pnc.setWeighingSequencenr(rs.getString(34));
                pnc.setWeighingTimestamp(rs.getTimestamp(35));
                pnc.setAmount(rs.getDouble(36));
                pnc.setPrice(rs.getDouble(37));
                pnc.setTaxGroupCode(rs.getString(38));
                pnc.setPackingNoteID(pn.getID());
                pn.addPackingNoteContainer(pnc);
            } else {
                pnc = null;
            }
        	// These line fields are written on every row, so the last row read for a line decides
        	// their value.
        	int noDeliveryAmount = rs.getInt(39);
        	if(pnl != null)pnl.setNoDeliveryAmount(noDeliveryAmount);
            int noDeliveryAmountCOG = rs.getInt(50);
            if(pnl != null)pnl.setNoChargeGDDeliveryForPool(rs.getInt(51));
            if(pnl != null)pnl.setNoChargeGDDeliveryForPoolCOG(rs.getInt(52));
            if(pnl != null)pnl.setNoDeliveryAmountCOG(noDeliveryAmountCOG);
            if(pnl != null)pnl.setCleanLoadQty(rs.getInt(53));
            // The reference number is overwritten on each row of the note; the last row's value
            // stays.
            pn.setReferenceNumber(rs.getString(54));
            
        }
        // After the loop the last note and its open line are still pending and must be flushed the
        // same way as inside the loop; an empty result set returns an empty list.
        if (pn != null) {
            if (contents != null && pnl != null && pnl.getProduct() != null) {
                pnl.getProduct().setAllPackContents(contents);
                pnl.getProduct().setPack(true);
            }
            if (pnl != null) {
                pnl.setPackingNote(pn);
                pn.addPackingNoteLine(pnl);
            }
            al.add(pn);
        }
        return al;
    }

	/**
	 * Pack contents are the same when product, size definition and finishing method IDs all match;
	 * the amount is not compared, so the first row's amount wins.
	 */
	private boolean containsElement(ArrayList a, PackContents pc){
    	if (a == null || a.isEmpty()) {
			return false;
		}
		Iterator it = a.iterator();
		PackContents p = null;
		while (it.hasNext()) {
			p = (PackContents)it.next();
			if (p.getProduct().getID() == pc.getProduct().getID() && p.getSizeDefinition().getID() == pc.getSizeDefinition().getID() && p.getFinishingMethod().getID() == pc.getFinishingMethod().getID()) {
				return true;
			}
		}
		return false;
    }

	/**
	 * Linear search by container ID; an empty or null list means not present.
	 */
	private boolean existPackNoteContainerForPN(List pnContainers, long pncID){
    	if (pnContainers == null || pnContainers.isEmpty()) {
			return false;
		}
		Iterator it = pnContainers.iterator();
		PackingNoteContainer pc = null;
		while (it.hasNext()) {
			pc = (PackingNoteContainer)it.next();
			if (pc.getID() == pncID) {
				return true;
			}
		}
		return false;
    }

    private ArrayList getNotInvoicedNotesFromRS(ResultSet rs) throws SQLException, ServerArchipelException {
        return getNotInvoicedNotesFromRS(rs, false);
    }
    /**
     * Builds one note per row with no line data. Containers are loaded by a separate query per
     * note, so this issues one extra query for each row.
     */
    private ArrayList getNotInvoicedNotesFromRS(ResultSet rs, boolean forDeliveredNotInvoicedQty) throws SQLException, ServerArchipelException {
        ArrayList al = new ArrayList();
        while (rs.next()) {
            PackingNote pn = new PackingNote(rs.getLong(1));
            pn.setDeliveryDate(rs.getDate(2));
            pn.setDistributionPoint(new DistributionPoint(rs.getLong(3)));
            pn.getDistributionPoint().setCostCenter(new CostCenter(rs.getLong(4)));
            pn.setNoteNumber(rs.getLong(5));
            pn.setNoOfGarmentsInLocker(rs.getInt(6));
            pn.setNoOfLockers(rs.getInt(7));
            long freeOfChargeReasonID = rs.getLong(8);
            if (rs.wasNull()) {
                pn.setFreeOfChargeReason(null);
            } else {
                pn.setFreeOfChargeReason(new ReasonCode(freeOfChargeReasonID));
            }
            pn.setOrigin(rs.getInt(9));
            pn.setProcessBU(new BusinessUnit(rs.getLong(10)));
            pn.setInvoiceBU(new BusinessUnit(rs.getLong(11)));
            pn.setAllPNContainers(getAllPNContainers(pn.getID(), true));
            pn.setForDeliveredNotInvoicedQty(forDeliveredNotInvoicedQty);
            al.add(pn);
        }
        return al;
    }

    /**
     * Lists a customer's notes that have at least one line or container not yet invoiced, with
     * status code and description in the session language. Returns null when an error is handled.
     */
    public ArrayList getNotesInfo(long customerID, ArrayList statuses, long invoiceBU, Date startDate, Date toDate, boolean directEU) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The status IDs are joined into the SQL text, not bound. With ["A","B"] IDs 3 and 7
            // this gives "3,7". An empty status list yields "in ()", which is not valid SQL.
            String inClause = "";
            Iterator it = statuses.iterator();
            StringBuilder resultInClause = new StringBuilder("");
            while (it.hasNext()) {
                Status status = (Status) it.next();
                if ("".equals(resultInClause.toString())) {
                    ABSStringUtils.concatenateStringsToStringBuilder(resultInClause, new String[]{"" + status.getID()});
                } else {
                    ABSStringUtils.concatenateStringsToStringBuilder(resultInClause, new String[]{"," + status.getID()});
                }
            }
            inClause = resultInClause.toString();
            
            // Parameter order must match the binding below: the language ID from the description
            // sub-select comes first, then customer, then the optional business units, then the
            // two dates.
            String sqlStatement = "select PN.PACKINGNOTE_ID, PN.NOTENUMBER, PN.DELIVERYDATE, PN.STATUS_ID, STATUS.CODE, " +
                    getCFsDescriptionSubSelect( "PN.STATUS_ID", "STATUS") +
                    ", PN.ORIGIN "+
                    "from PACKINGNOTE PN     " +
                    ", DISTRIBUTIONPOINT DIP, DEPARTMENT DEP, STATUS " +
                    "where PN.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID " +
                    "and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID " +
                    "and PN.STATUS_ID = STATUS.STATUS_ID " +
                    "and DEP.CUSTOMER_ID = ? " +
                    "and PN.STATUS_ID in (" +inClause+") and " +
                    (invoiceBU > 0 ? (directEU?"(PN.INVOICEBUSINESSUNIT_ID = ? or PN.PROCESSBUSINESSUNIT_ID = ?) and " : "PN.INVOICEBUSINESSUNIT_ID = ? and ") : "") +
                    "PN.DELIVERYDATE >= ? and PN.DELIVERYDATE <= ? and " +
                    " ( exists ( SELECT 1 FROM  PACKINGNOTELINE PNL \n" +
                    "         WHERE PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID and nvl(PNL.INVOICEHEADER_ID, 0) = 0) " +
                    "or exists (select 1 from packingnotecontainer pnc where pnc.packingnote_id = pn.packingnote_id and nvl(pnc.invoiceheader_id, 0) = 0) ) ";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setLong(index++, customerID);
            // Binding must follow the same invoiceBU and directEU conditions as the SQL text, or
            // the placeholder count will not match.
            if(invoiceBU>0){
            	stmt.setLong(index++, invoiceBU);
            	if(directEU)
            		stmt.setLong(index++, invoiceBU);
            }
            stmt.setDate(index++, startDate);
            stmt.setDate(index++, toDate);
            ArrayList al = new ArrayList();
            rs = stmt.executeQuery();
            while (rs.next()) {
                PackingNote pn = new PackingNote(rs.getLong(1));
                pn.setNoteNumber(rs.getLong(2));
                pn.setDeliveryDate(rs.getDate(3));
                pn.setStatus(new Status(rs.getLong(4)));
                pn.getStatus().setCode(rs.getString(5));
                // The description sub-select result in column 6 is stored for the current session
                // language only.
                pn.getStatus().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(6)));
                pn.setOrigin(rs.getInt(7));
                al.add(pn);
            }
            return al;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
        	DbUtils.close(rs, stmt);
        }
    }
    /**
     * A note counts as invoiced when any line or container carries an invoice header ID greater
     * than 0. Errors are handled and reported as not invoiced.
     */
    public boolean isNoteInvoiced(long packingNoteId) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean isInvoiced = false;
        try {
            String sqlStatement = "SELECT MAX(pnl.invoiceheader_id) \n"
                    + "FROM packingnoteline pnl \n"
                    + "WHERE pnl.packingnote_id = ? \n"
                    + "      AND pnl.invoiceheader_id IS NOT NULL";
            // Each half of the UNION yields one row, null when nothing matches. UNION removes
            // duplicates, and only the first returned row is read, so a null first row can hide an
            // invoice ID found by the other half.
            sqlStatement = sqlStatement +" UNION ";
             sqlStatement = sqlStatement + "SELECT MAX(pnc.invoiceheader_id) \n"
                    + "FROM packingnotecontainer pnc \n"
                    + "WHERE pnc.packingnote_id = ? \n"
                    + "      AND pnc.invoiceheader_id IS NOT NULL";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, packingNoteId);
            stmt.setLong(2, packingNoteId);
            rs = stmt.executeQuery();
            long invoiceId = -1;
            // A null MAX becomes -1, read as not invoiced.
            if (rs.next()) {
                invoiceId = rs.getLong(1);
                if (rs.wasNull()) {
                    invoiceId = -1;
                }
            }
            isInvoiced = invoiceId > 0;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
        	DbUtils.close(rs, stmt);
        }
        return isInvoiced;
    }
    
    /**
     * Checks whether a note other than correctionNoteId already carries the corrected note's
     * number as its corrected note number. Errors are handled and reported as false.
     */
    public boolean isNoteAlreadyCorrected(long correctedNoteId, long correctionNoteId) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean isAlreadyCorrectedByAnotherNote = false;
        try {
        	// If correctedNoteId does not exist, the sub-select is null, the comparison never
        	// matches and the result is false.
        	String sqlStatement = "SELECT MAX(n.packingnote_id) \n" +
        			"FROM packingnote n \n" +
        			"WHERE n.packingnote_id <> ? \n" +
        			"      AND n.correctednotenumber = (SELECT c.notenumber FROM packingnote c WHERE c.packingnote_id = ?) \n";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            // The first placeholder excludes the correction note itself; the second looks up the
            // corrected note's number.
            stmt.setLong(idx++, correctionNoteId);
            stmt.setLong(idx++, correctedNoteId);
            rs = stmt.executeQuery();
            long anotherCorrectionNoteId = -1;
            if (rs.next()) {
            	anotherCorrectionNoteId = rs.getLong(1);
                if (rs.wasNull()) {
                	anotherCorrectionNoteId = -1;
                }
            }
            isAlreadyCorrectedByAnotherNote = anotherCorrectionNoteId > 0;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
        	DbUtils.close(rs, stmt);
        }
        return isAlreadyCorrectedByAnotherNote;
    }
    

}
