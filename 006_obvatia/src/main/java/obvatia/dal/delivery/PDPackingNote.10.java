package obvatia.dal.delivery;

import obvatia.bl.ABSModules;
import obvatia.bl.Main;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.bl.delivery.BagTag;
import obvatia.bl.delivery.Container;
import obvatia.bl.delivery.ContainerScan;
import obvatia.bl.delivery.DTOPackingNoteFound;
import obvatia.bl.delivery.DeliveryService;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteContainer;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.PackingNoteOperations;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Stay;
import obvatia.bl.scan.UniqueItemService;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.customer.PDWeighingCategoryPerCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.IntegrityConstraintException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSStringUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import org.springframework.stereotype.Repository;

@Repository
public class PDPackingNote extends PersistenceDelegate<PackingNote> {
	private DeliveryService deliveryService;
	private UniqueItemService uniqueItemService;
	private PDDistributionPoint pdDistributionPoint;
	private PDCustomer pdCustomer;
	private PDPackingNoteLine pdPackingNoteLine;
	private PDPackingNoteContainer pdPackingNoteContainer;
	protected PDWeighingCategoryPerCustomer pdWeighingCategoryPerCustomer;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * The value is placed straight into the text, so it is only fit for numeric values; a note
	 * matches when one of its lines or containers belongs to an invoice header whose column equals
	 * the value.
	 */
	private String filterStatement(final String column, final long value) {
		return "                  and exists\r\n" + //
				"                 (select 1\r\n" + //
				"                          from INVOICEHEADER M, PACKINGNOTELINE PNL\r\n" + //
				"                         where M.INVOICEHEADER_ID = PNL.Invoiceheader_Id\r\n" + //
				"                           and PNL.Packingnote_Id = A.PACKINGNOTE_ID\r\n" + //
				"                           and " + column + " = " + value + "\r\n" + //
				"                        union\r\n" + //
				"                        select 1\r\n" + //
				"                          from INVOICEHEADER M, PACKINGNOTECONTAINER PNL\r\n" + //
				"                         where M.INVOICEHEADER_ID = PNL.Invoiceheader_Id\r\n" + //
				"                           and PNL.Packingnote_Id = A.PACKINGNOTE_ID\r\n" + //
				"                           and " + column + " = " + value + ")\r\n";
	}

	@Override
	protected void actionsAfterCreatePO(final PackingNote obj) throws ServerArchipelException {
		// Lines and containers are stored first so that later steps here work on persisted lines
		// and containers with their ids.
		actionsAfterStorePO(obj);
		final PackingNote packNote = ( PackingNote ) obj;
		final boolean hasUniqueItemServiceModule = systemSettingsAndModulesMgr.hasModule( ABSModules.UNIQUEITEMSERVICE );
		if( hasUniqueItemServiceModule && packNote != null && packNote.getAllPackingNoteLines() != null ){
			packNote.getAllPackingNoteLines().stream().filter( packingNoteLine -> packingNoteLine.getProduct() != null && packingNoteLine.getProduct().getUniqueItemService() != null && packingNoteLine.getProduct().getUniqueItemService().getType() == 1 )
					.forEach( packingNoteLine -> uniqueItemService.createUniqueItemForUniqItemService( packNote, packingNoteLine ) );
		}

		final long statusCancelled = appServerCache.getStatusID( "PN", "40", getSession().getLocale() );
		final boolean hasBagTag = systemSettingsAndModulesMgr.hasModule( ABSModules.BAGTAGS );
		// No bag tag is made for a note that is created already cancelled (status code 40).
		if( hasBagTag && packNote.getStatus().getID() != statusCancelled ){
			final BagTag bagTag = new BagTag();

			// The bag tag id is the note number with "00" appended, so note 12345 gives the
			// primary id "1234500".
			bagTag.setPrimaryID( packNote.getNoteNumber() + "00" );
			bagTag.setDistributionPoint( packNote.getDistributionPoint() );
			bagTag.setPackingNote( packNote );
			bagTag.setStay( new Stay( appServerCache.getStayID( 6, 10, Locale.getDefault() ) ) );
			bagTag.setStatus( 0 );
			bagTag.setUnexpected( false );
			bagTag.setExtraBag( false );
			bagTag.setDeliveryDate( packNote.getDeliveryDate() );
			final long customerID = pdDistributionPoint.getCustomerOfDistributionPoint( packNote.getDistributionPoint().getID() );
			bagTag.setPriority( pdCustomer.getCustomerSortingPriority( customerID ) );

			bagTag.setID( genericCreate( bagTag ) );

			// Created bag tags are collected per customer id in a shared table, appending to the
			// existing list when the customer already has one.
			final Hashtable<Long, List<BagTag>> btCreatedPerCust = getBtCreatedPerCust();
			if( btCreatedPerCust.get( customerID ) != null ){
				final ArrayList<BagTag> lst = ( ArrayList<BagTag> ) btCreatedPerCust.get( customerID );
				lst.add( bagTag );
				btCreatedPerCust.put( customerID, lst );
			}else{
				final List lst = new ArrayList<>();
				lst.add( bagTag );
				btCreatedPerCust.put( customerID, lst );
			}
		}

		// prefix the remark of the linked rental quantity adjustments with the note number
		Connection conn = null;
		PreparedStatement stmt = null;
		try{
			conn = Transaction.getConnection();
			if( packNote.getAllPackingNoteLines() != null ){
				final Iterator it = packNote.getAllPackingNoteLines().iterator();
				String rqaIds = "(";
				final StringBuilder result = new StringBuilder( "" );
				while( it.hasNext() ){
					final PackingNoteLine pnl = ( PackingNoteLine ) it.next();
					if( pnl.getRqaIDS() != null && !pnl.getRqaIDS().isEmpty() ){
						final Iterator itr = pnl.getRqaIDS().iterator();
						while( itr.hasNext() ){
							ABSStringUtils.concatenateStringsToStringBuilder( result, new String[] { ( ( Long ) itr.next() ).toString() + "," } );
						}
					}
				}

				rqaIds += result.toString();
				// Drops the trailing comma after the last id; with no ids this removes the opening
				// parenthesis instead, leaving an empty string.
				rqaIds = rqaIds.substring( 0, rqaIds.length() - 1 );
				rqaIds += ")";

				// Only runs the update when at least one id was collected, since "(1)" is the
				// shortest possible list at three characters.
				if( rqaIds.length() > 2 ){
					// The note number is concatenated in front of the existing remark, so each
					// call prefixes it once more; rerunning this for the same note stacks the
					// prefix.
					final String sqlStatement = "UPDATE RENTALQTYADJUSTMENT RQA SET RQA.REMARK = " + packNote.getNoteNumber() + " || ' ' || RQA.REMARK " + "WHERE RQA.RENTALQTYADJUSTMENT_ID IN " + rqaIds;
					stmt = conn.prepareStatement( sqlStatement );
					stmt.executeUpdate();
				}
			}
		}catch(final Exception e){
			ExceptionHandlerServer.handle( e );
		}finally{
			DbUtils.close( stmt );
		}

		// Runs last, after lines, containers, bag tag and remarks have been written for the note.
		Main.getBean( PackingNoteOperations.class ).updateColliAndLinkContainerToPN( ( PackingNote ) obj );

	}

	@Override
	protected void actionsAfterStorePO(final PackingNote obj) throws ServerArchipelException {

		final PackingNote packingNote = ( PackingNote ) obj;

		if( packingNote.getAllPackingNoteLines() != null && !packingNote.getAllPackingNoteLines().isEmpty() ){
			genericStoreAll( packingNote.getID(), packingNote.getAllPackingNoteLines() );
			// Origin 7 notes also push each line to their bulk packing note; a failure there is
			// only logged, so the store continues.
			if( packingNote.getOrigin() == 7 ){
				packingNote.getAllPackingNoteLines().stream().forEach( packingNoteLine -> synchronizeBulkPackingNoteLine( packingNote, packingNoteLine ) );
			}
		}

		final Status statusPrinted = deliveryService.getStatus( "PN", "30" );

		// *******************************************************
		// Update the current status for the container
		if( packingNote.getAllPNContainers() != null ){
			final Stay stay = new Stay( appServerCache.getStayID( 2, 10, getSession().getLocale() ) );
			final Timestamp currentDate = Timestamp.valueOf( LocalDateTime.now() );
			final Iterator it = packingNote.getAllPNContainers().iterator();
			final List<Container> updatedContainers = new ArrayList<>();
			while( it.hasNext() ){
				final PackingNoteContainer pnc = ( PackingNoteContainer ) it.next();
				if( pnc.getWeighingCategory() != null ){
					final WeighingCategoryPerCustomer wcpc = pdWeighingCategoryPerCustomer.getWeighingCategoryPerCustomer( packingNote.getDistributionPoint().getDepartment().getCustomer().getID(), pnc.getWeighingCategory().getID(), packingNote.getProductionDate() );
					if( wcpc != null ){
						pnc.setReferenceWeighing( wcpc.isReferenceWeighing() );
					}
				}

				// only do this when the packing note that is passed as
				// correctionPacking note
				if( packingNote.getCorrectionForNoteID() > 0 && packingNote.getStatus() != null && statusPrinted.getID() == packingNote.getStatus().getID() ){
					final Container container = pnc.getContainer();
					if( container == null || updatedContainers.contains( container ) ){
						continue;
					}
					container.setLastBusinessUnit( container.getBusinessUnit() );
					container.setBusinessUnit( getSession().getCurrentBusinessUnit() );
					if( container.getDistributionPoint() != null ){
						container.setLastDistributionPoint( new DistributionPointLink( container.getDistributionPoint().getID() ) );
						if( container.getLastOutScanDate() != null ){
							// Adds the days between now and the last out scan to the running total
							// of days at the customer, before the distribution point is cleared.
							container.setNumberOfDaysAtCustPrev( container.getNumberOfDaysAtCustPrev() + ABSDateUtils.getDaysBetween( new Date( currentDate.getTime() ), new Date( container.getLastOutScanDate().getTime() ) ) );
						}
					}
					container.setDistributionPoint( null );
					container.setPrevStay( container.getStay() );
					container.setStay( stay );
					container.setStayChangeDate( currentDate );
					container.setLastInScanDate( currentDate );
					genericStore( container );

					// Scan transaction type 511 is recorded for every container moved back in this
					// way.
					final long transactionTypeID = 511;
					final ContainerScan scan = container.makeScan( getSession().toUserSession(), transactionTypeID );
					genericCreate( scan );

					final long correctedPackingNoteContainerId = getCorrectedPackingNoteLineId( packingNote.getCorrectionForNoteID(), container.getID() );

					// without weighing, both container links are removed;
					// otherwise the container is disconnected from both notes
					if( pnc.getWeighingCategory() == null && pnc.getGrossWeight() == 0 && correctedPackingNoteContainerId > 0 ){
						genericRemove( correctedPackingNoteContainerId, PackingNoteContainer.class );
						genericRemove( pnc.getID(), PackingNoteContainer.class );
					}else{
						pdPackingNoteContainer.disconnectContainerFromDN( packingNote.getCorrectionForNoteID(), container.getID() );
						pdPackingNoteContainer.disconnectContainerFromDN( packingNote.getID(), container.getID() );
					}

					updatedContainers.add( container );
				}
			}
		}

		// *******************************************************
		if( !( packingNote.getOrigin() == 3 && packingNote.getStatus() != null && statusPrinted.getID() == packingNote.getStatus().getID() ) ){
			// skipped for printed notes of origin 3
			genericStoreAll( packingNote.getID(), packingNote.getAllPNContainers() );
		}

		// if status = cancelled check if weight of all containers is zero
		if( "40".equals( packingNote.getStatus().getCode() ) ){
			if( packingNote.getAllPNContainers() == null ){
				load( packingNote );
			}

			if( packingNote.getAllPNContainers() != null ){
				Iterator<PackingNoteContainer> it = packingNote.getAllPNContainers().iterator();
				while( it.hasNext() ){
					PackingNoteContainer pnc = it.next();
					if( ( pnc.getGrossWeight() - pnc.getTareWeight() ) > 0.0d ){
						throw new IntegrityConstraintException( "pn with weight can not be cancelled", "" );
					}
				}
			}
		}

	}

	/**
	 * Returns the id of the note container that links the given container to the corrected note,
	 * or 0 when none is found or the query fails.
	 */
	private long getCorrectedPackingNoteLineId(final long correctionPackingNoteId, final long containerId) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try{
			con = Transaction.getConnection();
			final String sqlStatement = "select PNC.PACKINGNOTECONTAINER_ID \n" + //
					"\t  from PACKINGNOTE PN \n" + //
					"\t  left outer join PACKINGNOTECONTAINER PNC \n" + //
					"\t    on PN.PACKINGNOTE_ID = PNC.PACKINGNOTE_ID \n" + //
					"\t  left outer join CONTAINER C \n" + //
					"\t    on PNC.CONTAINER_ID = C.CONTAINER_ID \n" + //
					" where PN.PACKINGNOTE_ID = ? " + //
					" and C.CONTAINER_ID = ? ";
			stmt = con.prepareStatement( sqlStatement );
			stmt.setLong( 1, correctionPackingNoteId );
			stmt.setLong( 2, containerId );
			rs = stmt.executeQuery();

			// Only the first row is used when the container is linked more than once.
			if( rs.next() ){
				return rs.getLong( 1 );
			}

		}catch(final Exception e){
			ExceptionHandlerServer.handle( e );
		}finally{
			try{
				DbUtils.close( rs, stmt );
			}catch(final Exception e1){
				ExceptionHandlerServer.handle( e1 );
			}
		}
		return 0;
	}

	private void synchronizeBulkPackingNoteLine(final PackingNote packingNote, final PackingNoteLine packingNoteLine) {
		try{
			pdPackingNoteLine.synchronizeBulkPackingNoteLineAdd( packingNote.getBulkPackingNoteID(), packingNoteLine );
		}catch(final ServerArchipelException ex){
			ExceptionHandlerServer.handleWithLogOnly( ex, "An exception has occurred while trying to synchronize bulk packing note " + packingNote.getBulkPackingNoteID() + " for line: " + packingNoteLine.getID() );
		}
	}

	/**
	 * Checks if a packing note is found, previous standard delivery included.
	 */
	public boolean isPackingNoteFound(final DTOPackingNoteFound dtoPackingNoteFound) throws ServerArchipelException {
		return isPackingNoteFound( dtoPackingNoteFound, false );
	}

	/**
	 * Checks if a packing note is found
	 *
	 * @param dtoPackingNoteFound
	 *            info
	 * @param notIncludedPrevSDL
	 *            is whether previous standard delivery is not included.
	 * @return whether p note is found
	 * @throws ServerArchipelException
	 */
	public boolean isPackingNoteFound(final DTOPackingNoteFound dtoPackingNoteFound, final boolean notIncludedPrevSDL) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		try{
			final long cancellStatusID = appServerCache.getStatusID( "PN", "40", getSession().getLocale() );
			sqlStatement = "select PN.PACKINGNOTE_ID" + //
					" from PACKINGNOTE PN" + //
					" where PN.DISTRIBUTIONPOINT_ID = ? " + //
					" and PN.ORIGINALDELIVERYDATE = ?" + //
					" and PN.ORIGIN = ? " + //
					" and PN.CLEANROOMBATCH = 'N' " + //
					" and PN.PLANTDEPARTMENT_ID = ? " + //
					" and ((PN.STATUS_ID != ?" + //
					( notIncludedPrevSDL ? " and pn.standarddeliveryincluded = ? " : " " ) + //
					") or " + //
					" exists (select 1 from PACKINGNOTE A " + //
					" where A.PACKINGNOTE_ID = PN.BULKPACKINGNOTE_ID " + //
					" and (A.STATUS_ID !=?)) or (PN.STATUS_ID = ? and PN.SEQUENCENUMBER = ? and PN.STANDARDDELIVERYINCLUDED > 0) " + //
					" )" + //
					( dtoPackingNoteFound.isFilterForInternalBU() ? " and PN.PROCESSBUSINESSUNIT_ID = ? and PN.INTERNALPROCESSINGBU_ID = ? " : "" );
			stmt = con.prepareStatement( sqlStatement );
			int idx = 1;

			// The order of these parameters must follow the placeholders in the statement,
			// including the optional ones, or values bind to the wrong columns.
			stmt.setLong( idx++, dtoPackingNoteFound.getDistributionPointID() );
			stmt.setDate( idx++, dtoPackingNoteFound.getDeliveryDate() );
			stmt.setInt( idx++, dtoPackingNoteFound.getOrigin() );
			stmt.setLong( idx++, dtoPackingNoteFound.getPlantDepartmentID() );
			stmt.setLong( idx++, cancellStatusID );
			if( notIncludedPrevSDL ){
				stmt.setLong( idx++, 1 );
			}
			stmt.setLong( idx++, cancellStatusID );
			stmt.setLong( idx++, cancellStatusID );
			stmt.setByte( idx++, ( byte ) 2 );
			if( dtoPackingNoteFound.isFilterForInternalBU() ){
				stmt.setLong( idx++, dtoPackingNoteFound.getProcessingBusinessUnitID() );
				// The last placeholder is bound without incrementing because nothing follows it.
				stmt.setLong( idx, getSession().getCurrentBusinessUnit().getID() );
			}
			rs = stmt.executeQuery();

			// True as soon as any row matches; errors are handled and give false.
			return rs.next();

		}catch(final SQLException e){
			ExceptionHandlerServer.handle( e );
		}finally{
			DbUtils.close( rs, stmt );
		}

		return false;
	}

	/**
	 * Gets the first matching packing note with its number and dates, or null
	 * when none is found.
	 */
	public PackingNote getPackingNote(final long distributionPointID, final Date deliveryDate, final int origin, final long plantDepartmentID, final long bulkPackingNoteID) throws ServerArchipelException {
		final Connection connection = Transaction.getConnection();
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		String sqlStatement = null;
		PackingNote packingNote = null;

		try{
			final long cancellStatusID = appServerCache.getStatusID( "PN", "40", getSession().getLocale() );
			sqlStatement = "select pn.packingnote_id,\n" + //
					"       pn.notenumber,\n" + //
					"       pn.deliverydate,\n" + //
					"       pn.originaldeliverydate\n" + //
					"  from packingnote pn\n" + //
					" where pn.distributionpoint_id = ?\n" + //
					"   and pn.originaldeliverydate = ?\n" + //
					"   and pn.origin = ?\n" + //
					"   and pn.plantdepartment_id = ?\n" + //
					"   and ((pn.status_id != ?) or exists\n" + //
					"        (select 1\n" + //
					"           from packingnote pn1\n" + //
					"          where pn1.packingnote_id = pn.bulkpackingnote_id\n" + //
					"            and (pn1.status_id != ?)) or\n" + //
					"        (pn.status_id = ? AND pn.sequencenumber = ? and pn.standardDeliveryIncluded > 0))\n";

			statement = connection.prepareStatement( sqlStatement );

			int index = 1;
			statement.setLong( index++, distributionPointID );
			statement.setDate( index++, deliveryDate );
			statement.setInt( index++, origin );
			statement.setLong( index++, plantDepartmentID );
			statement.setLong( index++, cancellStatusID );
			statement.setLong( index++, cancellStatusID );
			statement.setLong( index++, cancellStatusID );
			statement.setByte( index++, ( byte ) 2 );

			resultSet = statement.executeQuery();

			index = 1;
			// Only the first row is read; the order of the rows is not fixed by the statement.
			if( resultSet.next() ){
				packingNote = new PackingNote( resultSet.getLong( index++ ) );
				packingNote.setNoteNumber( resultSet.getLong( index++ ) );
				packingNote.setDeliveryDate( resultSet.getDate( index++ ) );
				packingNote.setOriginalDate( resultSet.getDate( index++ ) );
			}

			return packingNote;

		}catch(final SQLException e){
			ExceptionHandlerServer.handle( e );
		}finally{
			try{
				DbUtils.close( resultSet, statement );
			}catch(final Exception e1){
				ExceptionHandlerServer.handle( e1 );
			}
		}

		return packingNote;
	}

	/**
	 * Gets the not invoiced notes, adding those linked to older routes and
	 * those billed on billing days only when the settings ask for it
	 *
	 * @param customerID
	 *            customer id
	 * @param statuses
	 *            filter statuses
	 * @param invoiceBU
	 *            invoice business unit id
	 * @param routeControlID
	 *            route control id
	 * @param date
	 *            date
	 * @param checkStraightEvenReturn
	 * @param straightEvenReturn
	 * @param matchRouteControl
	 *            -- whether to match the route control
	 * @param onlyDelNotes
	 *            include only delivery notes
	 * @return not invoiced notes
	 * @throws ServerArchipelException
	 */
	public ArrayList getNotInvoicedNotesAlsoFromOtherRC(final long customerID, final List<Status> statuses, final long invoiceBU, final long routeControlID, final Date date, final boolean checkStraightEvenReturn, final boolean straightEvenReturn, final boolean matchRouteControl, final boolean onlyDelNotes) throws ServerArchipelException {
		// Notes linked to older routes are added only when LINKTOINVOICEDRC is 1, and notes billed
		// on billing days only when that setting is 1 or the one-off order module is present; the
		// lists are appended, so a note returned by more than one query can appear twice.
		final int linkToInvoicedRC = systemSettingsAndModulesMgr.getIntSettingValue( "LINKTOINVOICEDRC" );
		final ArrayList<PackingNote> notInvoiceNotes = getNotInvoicedNotes( customerID, ( ArrayList<Status> ) statuses, invoiceBU, routeControlID, date, checkStraightEvenReturn, straightEvenReturn, matchRouteControl, onlyDelNotes );
		if( linkToInvoicedRC == 1 ){
			notInvoiceNotes.addAll( getNotInvoiceNotesLinkedToOlderRoutes( customerID, invoiceBU, routeControlID, date ) );
		}

		if( systemSettingsAndModulesMgr.getIntSettingValue( "BM4BILLONBDAYONLY" ) == 1 || systemSettingsAndModulesMgr.hasModule( ABSModules.ROUTEASSISTANTONEOFFORDER ) ){
			notInvoiceNotes.addAll( getNotBilledPNForBillingDaysOnly( customerID, statuses, routeControlID, date ) );
		}

		return notInvoiceNotes;
	}

}
