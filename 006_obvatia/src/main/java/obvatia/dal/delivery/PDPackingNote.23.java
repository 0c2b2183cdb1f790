package obvatia.dal.delivery;
import obvatia.bl.HelperService;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.plant.Region;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSStringUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.springframework.stereotype.Repository;

@Repository
public class PDPackingNote extends PersistenceDelegate<PackingNote> {

	private HelperService helperService;
	
	private PDPackingNoteLine pdPackingNoteLine;

    private PDSizeDefinition pdSizeDefinition;
	
	public ArrayList getPackingNotesForContainerStickerLST(ArrayList packingNoteIDs) throws ServerArchipelException {
		// A null or empty id list returns null, not an empty list, so callers must handle null
		// both here and after a failed query.
		if (packingNoteIDs != null && !packingNoteIDs.isEmpty()) {
			Connection conn = Transaction.getConnection();
			PreparedStatement stmt = null;
			ResultSet rs = null;
			PackingNote pn = null;
			ArrayList result = new ArrayList();
			try {
				// The IN list is built from the ids as literal longs, e.g. ids 5, 9, 12 give " (
				// 5, 9, 12 ) "; the cast to Long means any other element type fails with a
				// ClassCastException.
				String sqlIn = " ( ";
				StringBuilder resultIn = new StringBuilder(""); 
				for (int i = 0; i < packingNoteIDs.size(); i++) {
					ABSStringUtils.concatenateStringsToStringBuilder(resultIn,
							((Long) packingNoteIDs.get(i)).longValue() + (i == packingNoteIDs.size()-1 ? "" : ", "));
				}
				sqlIn = sqlIn + resultIn.toString() + " ) ";
				String sqlStatement = "select pn.packingnote_id, pn.route_id, r.routenumber, pn.stopnumber, " + '\n'
							+ "       dp.distributionpoint_id, dp.distributionpointnumber, " + '\n'
							+ "       d.department_id, d.departmentnumber, " + '\n'
							+ "       c.customer_id, c.customernumber, c.name, " + '\n'
							+ "       c.visitaddress_id, a.street, a.street2, a.city, a.zipcode, " + '\n'
							+ "       pn.processbusinessunit_id, bu.code, re.code " + '\n'
							+ "from packingnote pn left outer join route r on pn.route_id = r.route_id, " + '\n'
							+ "     distributionpoint dp, department d, customer c, address a, " + '\n'
							+ "     businessunit bu, region re " + '\n'
							+ "where pn.packingnote_id in " + sqlIn + " " + '\n'
							+ "      and pn.distributionpoint_id = dp.distributionpoint_id " + '\n'
							+ "      and dp.department_id = d.department_id " + '\n'
							+ "      and d.customer_id = c.customer_id " + '\n'
							+ "      and c.visitaddress_id = a.address_id " + '\n'
							+ "      and pn.processbusinessunit_id = bu.businessunit_id " + '\n'
							+ "      and bu.region_id = re.region_id "
							;
				stmt = conn.prepareStatement(sqlStatement);
				rs = stmt.executeQuery();
				while (rs.next()) {
					int idx = 1;
					// Column order here must match the select list exactly; each getter advances
					// idx, so adding or removing a column shifts every value after it.
					pn = new PackingNote(rs.getLong(idx++));

					// route_id comes from an outer join, so it is null for a note without a route;
					// routenumber is then skipped by index alone so later columns keep their
					// positions.
					long id = rs.getLong(idx++);
					if (!rs.wasNull()) {
						pn.setRoute(new Route(id));
						pn.getRoute().setRouteNumber(rs.getInt(idx++));
					} else {
						idx++;
					}
					pn.setStopNumber(rs.getInt(idx++));
					// A null stop number is stored as -1 rather than the 0 that getInt returns for
					// SQL NULL.
					if (rs.wasNull()) {
						pn.setStopNumber(-1);
					}

					pn.setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
					pn.getDistributionPoint().setDistributionPointNumber(rs.getLong(idx++));
					pn.getDistributionPoint().setDepartment(new Department(rs.getLong(idx++)));
					pn.getDistributionPoint().getDepartment().setNumber(rs.getLong(idx++));
					pn.getDistributionPoint().getDepartment().setCustomer(new Customer(rs.getLong(idx++)));
					pn.getDistributionPoint().getDepartment().getCustomer().setNumber(rs.getLong(idx++));
					pn.getDistributionPoint().getDepartment().getCustomer().setName(rs.getString(idx++));
					pn.getDistributionPoint().getDepartment().getCustomer().setVisitAddress(new Address(rs.getLong(idx++)));
					pn.getDistributionPoint().getDepartment().getCustomer().getVisitAddress().setStreet(rs.getString(idx++));
					pn.getDistributionPoint().getDepartment().getCustomer().getVisitAddress().setStreet2(rs.getString(idx++));
					pn.getDistributionPoint().getDepartment().getCustomer().getVisitAddress().setCity(rs.getString(idx++));
					pn.getDistributionPoint().getDepartment().getCustomer().getVisitAddress().setZipCodeNotNull(rs.getString(idx++));

					pn.setProcessBU(new BusinessUnit(rs.getLong(idx++)));
					pn.getProcessBU().setCode(rs.getString(idx++));
					// The region is created without an id; only its code from the join is filled
					// in.
					pn.getProcessBU().setRegion(new Region());
					pn.getProcessBU().getRegion().setCode(rs.getString(idx++));
					result.add(pn);
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
				result = null;
			} finally {
				DbUtils.close(rs, stmt);
			}
			return result;
		}
		return null;
	}

	/**
	 * For each route control, tops up customers whose rental billing has autoreplacement enabled:
	 * if the amount delivered on the route is below the minimum, the shortfall is added to an
	 * existing packing note line or a new note and line are created.
	 */
	public void automaticReplacementUnitex(List<RouteControl> rcList) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		String sqlStatementSelectPLPC = null;
		String sqlStatementRent = null;
		String sqlStatementPNL = null;
		String sqlStatementPNLInsert = null;
		String sqlStatementDP = null;
		
		PreparedStatement stmtSelectPLPC = null;
		PreparedStatement stmtRent = null;
		PreparedStatement stmtPNL = null;
		PreparedStatement stmtPNLInsert = null;
		PreparedStatement stmtDP = null;
		
		ResultSet rsSelectPLPC = null;
		ResultSet rsRent = null;
		ResultSet rsPNL = null;
		ResultSet rsPNLInsert = null;
		ResultSet rsDP = null;
		
		sqlStatementSelectPLPC = "select distinct plpc.productlistpercustomer_id, plpc.customer_id," + '\n' +
				" plpc.product_id, plpc.sizedefinition_id, plpc.finishingmethod_id, plpc.minimumquantity , plpc.minimumturnaround, s.stop_id, s.stopnumber, ca.invoicebusinessunit_id  " +
					"from routecontrol rc, stop s, productlistpercustomer plpc " + '\n' +
					" left outer join customeractivities ca on ca.customer_id = plpc.customer_id  and  ca.processbusinessunit_id = ? " + 
					" where rc.routecontrol_id = s.routecontrol_id  and" + '\n' +
					"       rc.routecontrol_id = ? and " + '\n' +
					"       plpc.customer_id = s.customer_link_id and" + '\n' +
					"       plpc.billingmethod = 2 and" + '\n' +
					"       plpc.autoreplacementdifference = 'Y' and" + '\n' +
					"       plpc.sizedefinition_id <> ?  and" + '\n' +
					"       plpc.dateactive <= ? and " +
					"       plpc.dateinactive >= ?";
		
		sqlStatementRent ="SELECT SUM(R.QUANTITY) FROM RENTALQTYADJUSTMENT R, PRODUCTLISTPERDISTRIBPOINT PLPD,  " + 
				"  DISTRIBUTIONPOINT DIP, DEPARTMENT D\n" + 
				"    WHERE R.PRODUCTLISTPERDISTRIBPOINT_ID = PLPD.PRODUCTLISTPERDISTRIBPOINT_ID\n" + 
				"       AND PLPD.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID\n" + 
				"       AND DIP.DEPARTMENT_ID = D.DEPARTMENT_ID\n" + 
				"       AND D.CUSTOMER_ID = ?\n" + 
				"       AND PLPD.PRODUCT_ID = ? AND PLPD.SIZEDEFINITION_ID = ? AND PLPD.FINISHINGMETHOD_ID = ?\n" + 
				"       AND R.ADJUSTMENTDATE <= ?" ;
		
		sqlStatementPNL = " SELECT PN.PACKINGNOTE_ID, PN.NOTENUMBER,     sum(PNL.DELIVEREDAMOUNT)" + '\n'
							+"                FROM PACKINGNOTE PN, PACKINGNOTELINE PNL, DISTRIBUTIONPOINT DIP, DEPARTMENT D " + '\n'
							+"                WHERE PN.ROUTECONTROL_ID = ? " + '\n'
							+"                      AND PN.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID " + '\n'
							+"                      AND DIP.DEPARTMENT_ID = D.DEPARTMENT_ID " + '\n'
							+"                      AND D.CUSTOMER_ID = ?" + '\n'
							+"                      AND PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID  " + '\n'
							+"                      AND PNL.PRODUCT_ID = ? " + '\n'
							+"                      AND PNL.SIZEDEFINITION_ID = ?   " + '\n'
							+"                      AND PNL.FINISHINGMETHOD_ID = ? AND PN.STATUS_ID <> ?   group by PN.PACKINGNOTE_ID, PN.NOTENUMBER order by 2";
		
		sqlStatementPNLInsert = "SELECT PN.PACKINGNOTE_ID, PN.NOTENUMBER " + '\n'
								+"        FROM PACKINGNOTE PN,   DISTRIBUTIONPOINT DIP, DEPARTMENT D," + '\n'
								+"        PRODUCTLISTPERDISTRIBPOINT PLPD " + '\n'
								+"        WHERE PN.ROUTECONTROL_ID = ? " + '\n'
								+"        AND PN.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID" + '\n'
								+"        AND DIP.DEPARTMENT_ID = D.DEPARTMENT_ID  " + '\n'
								+"        AND D.CUSTOMER_ID = ?" + '\n'
								+"        AND DIP.DISTRIBUTIONPOINT_ID = PLPD.DISTRIBUTIONPOINT_ID AND " + '\n'
								+"        PLPD.PRODUCT_ID = ? AND " + '\n'
								+"        PLPD.SIZEDEFINITION_ID = ? AND" + '\n'
								+"        PLPD.FINISHINGMETHOD_ID = ? AND PN.STATUS_ID <> ? order by 2";
		
		sqlStatementDP = "select d.departmentnumber, dp.distributionpointnumber, dp.distributionpoint_id, dp.deliverypoint_id," + '\n'+
				 "       sd.standarddelivery_id, sd.plantdepartment_id, sd.transportarticle_id, sd.sequencenumber, dp.remarkonpackingnote,d.occupancy  " + '\n'+
				 "   from productlistperdistribpoint plpd , distributionpoint dp," + '\n'+
				 "      department d, standarddelivery sd , standarddeliveryline sdl " + '\n'+
				 "   where plpd.product_id = ? and plpd.sizedefinition_id = ? and" + '\n'+
				 "         plpd.finishingmethod_id = ? and dp.distributionpoint_id = plpd.distributionpoint_id  and" + '\n'+
				 "         d.department_id = dp.department_id and d.customer_id = ? and " + '\n'+
				 "         sd.standarddelivery_id = sdl.standarddelivery_id and" + '\n'+
				 "         sdl.productlistperdistribpoint_id = plpd.productlistperdistribpoint_id" + '\n'+	
				 "union " + '\n'+
				 "select d.departmentnumber ,dp.distributionpointnumber, dp.distributionpoint_id, dp.deliverypoint_id ," + '\n'+
				 "       sd.standarddelivery_id, sd.plantdepartment_id, sd.transportarticle_id, sd.sequencenumber, dp.remarkonpackingnote, d.occupancy   " + '\n'+
				 "       from standarddelivery sd , department d, distributionpoint dp   " + '\n'+
				 "       where sd.distributionpoint_id = dp.distributionpoint_id and " + '\n'+
				 "             d.department_id = dp.department_id and d.customer_id = ?  " + '\n'+
				 "order by 1, 2";
		
		try {
			stmtSelectPLPC = con.prepareStatement(sqlStatementSelectPLPC);
			stmtRent = con.prepareStatement(sqlStatementRent);
			stmtPNL = con.prepareStatement(sqlStatementPNL);
			stmtPNLInsert = con.prepareStatement(sqlStatementPNLInsert);
			stmtDP = con.prepareStatement(sqlStatementDP);
			// Notes with this status are excluded from both delivered-amount queries, so their
			// quantities never count toward the minimum.
			Status status = new Status(appServerCache.getStatusID("PN", "40", getSession().getLocale()));
            // Size definitions equal to this id are excluded from the customer product list query.
            long sizeStarID = pdSizeDefinition.getSizeStarID();
			Iterator it = rcList.iterator();
			while (it.hasNext()) {
				RouteControl rc = (RouteControl)it.next();
				
				stmtSelectPLPC.setLong(1, getSession().getCurrentBusinessUnit().getID());
				stmtSelectPLPC.setLong(2, rc.getID());
				stmtSelectPLPC.setLong(3, sizeStarID);
				stmtSelectPLPC.setDate(4, rc.getDrivingDate());
				stmtSelectPLPC.setDate(5, rc.getDrivingDate());
				// Each statement is reused across iterations, so the previous result set is closed
				// before re-executing.
				DbUtils.close(rsSelectPLPC);
				rsSelectPLPC = stmtSelectPLPC.executeQuery();
				// These totals are declared per route control but reassigned for each product list
				// row; mAutoReplQty keeps its last value only until the next shortfall overwrites
				// it.
				int mDeliveryQty = 0;
				int mMinumumQty = 0;
				int mAutoReplQty = 0;
				double qtyRent = 0;
				while (rsSelectPLPC.next()){ 
						ProductListPerCustomer plpc = new ProductListPerCustomer(rsSelectPLPC.getLong(1));
						plpc.setCustomer(new Customer(rsSelectPLPC.getLong(2)));
						plpc.setProduct(new Product(rsSelectPLPC.getLong(3)));
						plpc.setSizeDefinition(new SizeDefinition(rsSelectPLPC.getLong(4)));
						plpc.setFinishingMethod(new FinishingMethod(rsSelectPLPC.getLong(5)));
						plpc.setMinimumQuantity(rsSelectPLPC.getInt(6));
						plpc.setMinimumTurnAround(rsSelectPLPC.getInt(7));
						
						// A positive fixed minimum wins; otherwise the minimum is a percentage of
						// rented quantity, e.g. turnaround 30 and 125 rented gives
						// (int)(30*125/100) = 37.
						if (plpc.getMinimumQuantity()>0) {
							mMinumumQty = rsSelectPLPC.getInt(6);
						} else {
							stmtRent.setLong(1, plpc.getCustomer().getID());
							stmtRent.setLong(2, plpc.getProduct().getID());
							stmtRent.setLong(3, plpc.getSizeDefinition().getID());
							stmtRent.setLong(4, plpc.getFinishingMethod().getID());
							stmtRent.setDate(5, rc.getDrivingDate());
							DbUtils.close(rsRent);
							rsRent = stmtRent.executeQuery();
							qtyRent = 0;
							// SUM returns one row even with no matching adjustments; a SQL NULL
							// reads as 0 through getDouble, so the minimum becomes 0.
							if (rsRent.next()){
								qtyRent = rsRent.getDouble(1);
							}
							mMinumumQty = (int)((plpc.getMinimumTurnAround() *qtyRent)/100);
						}
						 
						stmtPNL.setLong(1, rc.getID());
						stmtPNL.setLong(2, plpc.getCustomer().getID());
						stmtPNL.setLong(3, plpc.getProduct().getID());
						stmtPNL.setLong(4, plpc.getSizeDefinition().getID());
						stmtPNL.setLong(5, plpc.getFinishingMethod().getID());
						stmtPNL.setLong(6, status.getID());
						DbUtils.close(rsPNL);
						rsPNL = stmtPNL.executeQuery();
						
						long packingNote= 0;
						mDeliveryQty = 0;
						// Rows are ordered by note number, so packingNote holds the lowest note
						// number, while the quantity sums the delivered amount over all matching
						// notes.
						while (rsPNL.next()){
							mDeliveryQty = mDeliveryQty+rsPNL.getInt(3);
							// The note number, not the note id, is what is passed on as the
							// packing note.
							if(packingNote==0){
								packingNote = rsPNL.getLong(2);
							}
						}
						
						// Nothing is written when the delivered amount already reaches the
						// minimum.
						if (mDeliveryQty < mMinumumQty){
							mAutoReplQty = mMinumumQty-mDeliveryQty;

							// When at least one note already carries this product, the existing
							// lines are updated and no new line is created.
							if (packingNote != 0){
								//don't create packingnoteline
								pdPackingNoteLine.updateLinesForUNIAutoReplacement(rc.getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), plpc.getCustomer().getID(), mAutoReplQty, mMinumumQty, packingNote);
							}
							
							if (packingNote == 0){
								// select distribution point and standard delivery data
								stmtDP.setLong(1, plpc.getProduct().getID());
								stmtDP.setLong(2, plpc.getSizeDefinition().getID());
								stmtDP.setLong(3, plpc.getFinishingMethod().getID());
								stmtDP.setLong(4, plpc.getCustomer().getID());
								stmtDP.setLong(5, plpc.getCustomer().getID());
								DbUtils.close(rsDP);
								rsDP = stmtDP.executeQuery();
								long dpID = 0;
								long delPointID = 0;
								long plantDeptID = 0;
								long transportArtID = 0;
								long seqNr = 0;
								// Only the first row is used; with the union ordered by department
								// and distribution point number, the lowest of those wins.
								if(rsDP.next()){
									dpID = rsDP.getLong(3);
									delPointID = rsDP.getLong(4);
									plantDeptID = rsDP.getLong(6);
									// A null plant department falls back to the workstation's
									// department, then to the first department of the current
									// business unit's plant; a failed lookup leaves it 0.
									if(rsDP.wasNull()){
										if(getSession().getWorkstation().getPlantDepartment()!=null){
											plantDeptID = getSession().getWorkstation().getPlantDepartment().getID();
										}else if(getSession().getWorkstation().getPlantDepartment()==null && getSession().getCurrentBusinessUnit()!=null && getSession().getCurrentBusinessUnit().getPlant()!=null){
											try{
												plantDeptID = helperService.getFirstID("PLANTDEPARTMENT", "PLANTDEPARTMENT_ID", "PLANT_ID", getSession().getCurrentBusinessUnit().getPlant().getID());
											}catch(Exception e){ExceptionHandlerServer.handle(e);}
										}
									}
									transportArtID = rsDP.getLong(7);
									seqNr = rsDP.getLong(8);
								} 
								
								// select existing packing note
								stmtPNLInsert.setLong(1, rc.getID());
								stmtPNLInsert.setLong(2, plpc.getCustomer().getID());
								stmtPNLInsert.setLong(3, plpc.getProduct().getID());
								stmtPNLInsert.setLong(4, plpc.getSizeDefinition().getID());
								stmtPNLInsert.setLong(5, plpc.getFinishingMethod().getID());
								stmtPNLInsert.setLong(6, status.getID());
								DbUtils.close(rsPNLInsert);
								rsPNLInsert = stmtPNLInsert.executeQuery();
								// -1 marks that the customer has no open note on this route whose
								// distribution point lists the product.
								long pnID = -1;
								if (rsPNLInsert.next()){
									pnID = rsPNLInsert.getLong(1);
								}
									
								// create packing note if none exists
								PackingNote pn = new PackingNote();
								// A new note is created only when a distribution point and plant
								// department were found; otherwise pn stays an unsaved empty note
								// and the line below still refers to it.
								if (pnID == -1 && dpID > 0 && plantDeptID > 0){
									pn.setProductionDate(Date.valueOf(LocalDate.now()));
									pn.setDeliveryDate(rc.getDrivingDate());
									pn.setEndDateForUse(rc.getDrivingDate());
									pn.setStatus(new Status(appServerCache.getStatusID("PN", "10", getSession().getLocale())));
									pn.setDistributionPoint(new DistributionPoint(dpID));
									pn.setDeliveryPoint(new DeliveryPoint(delPointID));
									pn.setPlantDepartment(new PlantDepartment(plantDeptID));
									pn.setTransportArticle(new TransportArticle(transportArtID));
									// The sequence number is narrowed to a byte, so values above
									// 127 wrap.
									pn.setSequenceNumber((byte)seqNr);
									pn.setEmployee(null);
									pn.setProcessBU(getSession().getCurrentBusinessUnit());
									// The invoice business unit comes from the customer activities
									// outer join and reads as 0 when that join found no row.
									pn.setInvoiceBU(new BusinessUnit(rsSelectPLPC.getLong(10)));
									pn.setRoute(rc.getRoute());
									// rsDP is still on the first row read above, since dpID > 0
									// guarantees a row was found.
									pn.setOccupancy(rsDP.getShort(10));
									pn.setDeadline(null);
									pn.setRemark(rsDP.getString(9));
									pn.setDeliveryRemark(false);
									pn.setOrigin(0);
									pn.setRouteControl(rc);
									pn.setConsignmentNoteID(-1);
									pn.setStop((new Stop(rsSelectPLPC.getLong(8))));
									pn.setStopNumber(rsSelectPLPC.getInt(9));
									pn.setCleanReturn(false);
									pn.setStraightEvenReturn(false);
									pn.setOriginalDate(rc.getDrivingDate());
									create(pn);
								}else if (pnID >= 0){
									pn.setID(pnID);
								}
								
								// create packingnoteline with delivered qty mMinumumQty
								PackingNoteLine pnl = new PackingNoteLine();
								pnl.setPackingNote(pn);
								pnl.setProduct(new Product(plpc.getProduct().getID()));
								pnl.setSizeDefinition(new SizeDefinition(plpc.getSizeDefinition().getID()));
								pnl.setFinishingMethod(new FinishingMethod(plpc.getFinishingMethod().getID()));
								pnl.setOrigin(0);
								pnl.setStandardAmount(0);
								pnl.setAutoReplacementQty(mAutoReplQty);
								pnl.setVariationAmount(mMinumumQty);
								pnl.setToBeDeliveredAmount(mMinumumQty);
								pnl.setDeliveredAmount(mMinumumQty);
								pnl.setDetPlantProductSettings(false);
								genericCreate(pnl);
							}
						}
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally{
			DbUtils.close(rsSelectPLPC, stmtSelectPLPC);
			DbUtils.close(rsRent, stmtRent);
			DbUtils.close(rsPNL, stmtPNL);
			DbUtils.close(rsPNLInsert, stmtPNLInsert);
			DbUtils.close(rsDP, stmtDP);
		}
	}
	
	/*
	 * Checks whether an in-progress packing note has all its lines fully delivered.
	 */
	public boolean verifyFinishedPacking(long packingNoteId) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		boolean finished = false;
		
		// Only notes with this in-progress status can count as finished.
		long statusIDInProgress=appServerCache.getStatusID("PN", "20", getSession().getLocale());
		
		try{
			// The status id is concatenated into the SQL while the note id is bound; the note also
			// needs finishedpacking below 2 and no line whose delivered amount is below the amount
			// to be delivered.
			sqlStatement=" select count(p.packingnote_id) " + "\n"+
					"from packingnote p" + "\n"+
					"where p.packingnote_id= ? " + "\n"+
					"and p.finishedpacking<2" + "\n"+
					"and p.status_id= "+statusIDInProgress+ "\n"+
					"and not exists(select pnl.packingnoteline_id from packingnoteline pnl " + "\n" +
					"              where pnl.packingnote_id=p.packingnote_id and pnl.deliveredamount<pnl.tobedeliveredamount)";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, packingNoteId);
			rs = stmt.executeQuery();
			if(rs.next()){
				// A note with no lines at all also passes the not-exists test and counts as
				// finished.
				if(rs.getInt(1)!=0){
					finished=true;
				}
			}
			
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}
		finally{
			DbUtils.close(rs, stmt);
		}
		return finished;
	}
	
}
