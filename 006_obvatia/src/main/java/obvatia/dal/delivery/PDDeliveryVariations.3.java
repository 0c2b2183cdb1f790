package obvatia.dal.delivery;

import obvatia.bl.ABSModules;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.WebOrderLine;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dto.plant.DTOBusinessUnit;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDDeliveryVariations extends PersistenceDelegate<DeliveryVariations>{

	private PDBusinessUnit pdBusinessUnit;
	
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
	/**
	 * Chooses the price from a two-element list of Doubles, where -1 marks a missing entry. If
	 * both entries are -1 the price is cleared to null, whatever chargeWashes is.
	 */
	private void setDeliveryVariationPrice(DeliveryVariations dv, int chargeWashes, ArrayList prices) {
		if (((Double)prices.get(0)).doubleValue()== -1 
				&& ((Double)prices.get(1)).doubleValue() == -1){
			dv.setPrice(null);
			return;
		}
		
		// With chargeWashes 1, the price is the single entry that is present. If both are present
		// it becomes -1.0. For example, prices (5.0, -1) gives 5.0 and (5.0, 7.0) gives -1.0.
		if (chargeWashes == 1){
			if (((Double)prices.get(0)).doubleValue() != -1
					&& ((Double)prices.get(1)).doubleValue() != -1){
				dv.setPrice(-1.0);
			}
			else if (((Double)prices.get(0)).doubleValue() != -1){
				dv.setPrice((Double)prices.get(0));
			}
			else {
				dv.setPrice((Double)prices.get(1));
			}
		}
		else if (chargeWashes == 3){
			dv.setPrice((Double)prices.get(0));
		}
		else {
			dv.setPrice((Double)prices.get(1));
		}
	}
	
	/**
	 * Builds a BusinessUnit from the code, description and status bar colour of the business unit
	 * DTO. Other fields stay at their constructor defaults.
	 */
	private BusinessUnit fillBusinessUnitInfo(long businessUnitID) throws ServerArchipelException {
		DTOBusinessUnit buDTO = pdBusinessUnit.getBuCodeDescAndColor(businessUnitID);
		BusinessUnit bu = new BusinessUnit(businessUnitID);
		bu.setCode(buDTO.getCode());
		bu.setDescription(buDTO.getDescription());
		bu.setStatusBarColor(buDTO.getStatusBarColor());
		return bu;
		
	}
	
	private boolean isShowDelVarBillingMethodSystemSetting(){
		boolean isShowDelVarBillingMethod = false;
		// If the setting cannot be read, the error is only logged and the flag falls back to
		// false.
		try {
			isShowDelVarBillingMethod = (systemSettingsAndModulesMgr.getIntSettingValue("SHOWDELVARBILLINGMETHOD") == 1);
		} catch (Exception e) {
			isShowDelVarBillingMethod = false;
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		return isShowDelVarBillingMethod;
	}
	
	private int getWeekAvgQtyPerDaySystemSetting(){
		int weekAvgQtyPerDay = 0;
		// If the setting cannot be read, the error is only logged and the value stays 0.
		try {
			weekAvgQtyPerDay = systemSettingsAndModulesMgr.getIntSettingValue("WEEKAVGCALCPER");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		return weekAvgQtyPerDay;
	}
	
	private boolean hasScrutiny(){
		return systemSettingsAndModulesMgr.hasModule(ABSModules.SCRUTINY);
	}

	/**
	* Gets all DeliveryVariations whose PackingNote is in the "packingNoteList" condition
	* and that match the remaining Selection Criteria passed (if any), locking the rows for update.
	* 
	* @param sc SelectionCriteria object
	* @return an ArrayList of DeliveryVariations objects
	* 
	*/
    public ArrayList<DeliveryVariations> getAllWithPackingNote(SelectionCriteria sc) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<DeliveryVariations> al = new ArrayList<>();
	    ArrayList<Long> packingNoteIdList = null;
	    
		try{
			String sqlStatement = "select" + 
				" DELIVERYVARIATIONS_ID," + 
				" PACKINGNOTE_ID," + 
				" DISTRIBUTIONPOINT_ID," + 
				" PRODUCT_ID," + 
				" SIZEDEFINITION_ID," + 
				" FINISHINGMETHOD_ID," + 
				" DELIVERYDATE," + 
				" ORIGIN," + 
				" AMOUNT,"+
				" FIXEDAMOUNT,"+
				" REFERENCE,"+
				" PROCESSED,"+
				" CAUSENOTE_ID,"+
				" UPDATERENTQTY,"+
				" ADJUSTMENTREASON_ID,"+
				" SYSTEMUSER_ID,"+
                " TIMESTAMP," +
                " SOILCOUNTSUBTYPE," +
                " DELIVERYSCHEME_ID," +
                " PLANTDEPARTMENT_ID," +
                " OLDPLANTDEPARTMENT_ID," +
                " ENDDATE," +
                " REASONCODE_ID," +
                " CHARGESTARTDATE," +
                " SOILCOUNTDATE, " + 
					" SCRUTINYSTATUS," +
                " ADDTOEXISTINGPN," +
                " WEBORDERLINE_ID," +
                " PROCESSBUSINESSUNIT_ID," +
                " INTERNALPROCESSINGBU_ID " +
				" from DELIVERYVARIATIONS " + 
				" where 1 = 1 ";
	    	
		// The packingNoteList condition is turned into its own IN list of markers, one marker per
		// ID. Its value is cast to a list of Longs.
		if (sc != null) {
		    SelectionCriteria.ConditionObject co = sc.getConditionForField("packingNoteList");
                    
		    if (co != null && co.getValue() != null) {
			packingNoteIdList = (ArrayList) co.getValue();
			sqlStatement += " and PACKINGNOTE_ID in " + addMarksInSQLStatement(packingNoteIdList.size());
		    }
		    
		    // The condition is removed before getSQLWhere runs, so the packing note filter is not
		    // rendered into the generic where clause a second time. This changes the caller's
		    // SelectionCriteria object.
		    sc.removeCondition(co);
		}

		// Apply conditions coming from SelectionCriteria object (when present)
		String sqlWhere = getSQLWhere(sc);
		if (sqlWhere != null){
			sqlStatement = sqlStatement.concat(" and " + sqlWhere);
		}

		// FOR UPDATE locks the matched rows on the transaction's connection until that transaction
		// ends. Only the result set and statement are closed here, not the connection.
		sqlStatement = sqlStatement + " for update " ;
		stmt = con.prepareStatement(sqlStatement);
		// Binding order must follow marker order: first the packing note IDs, then the
		// SelectionCriteria values. doBindVariables continues from the shared idx.
		int idx = 1;
		

		  if (packingNoteIdList != null) {
		    for (int i = 0; i < packingNoteIdList.size(); i++) {
		      stmt.setLong(idx++, packingNoteIdList.get(i));
		    }
		  }
		  
		// Variables are bound only when a where clause was produced, so a criteria object with no
		// conditions adds no markers.
		if ( sqlWhere != null ){
			doBindVariables(idx, stmt, sc);
		}
		rs = stmt.executeQuery();
		long id;
		DeliveryVariations dv;
		long pnid;
		
		// Reads are positional, so their order must match the select list exactly. idx is reset
		// for each row, and adding or moving a column means changing both places.
		while (rs.next()) {
			idx = 1;
			id = rs.getLong(idx++);
			dv = new DeliveryVariations();
			dv.setID(id);
			pnid = rs.getLong(idx++);
			// wasNull is checked right after each getLong, because getLong returns 0 for SQL NULL.
			// A null foreign key leaves the reference unset.
			if (!rs.wasNull()){
				dv.setPackingNote(new PackingNote(pnid));
			}
			dv.setDistributionPoint(
					new DistributionPoint(rs.getLong(idx++)));
			Product product = new Product(rs.getLong(idx++));
			// Product, size and finishing method each get a separate info load for every row, so
			// cost grows with the number of rows.
			genericLoadInfo(product);
			dv.setProduct(product);
			SizeDefinition size = new SizeDefinition(rs.getLong(idx++));
			genericLoadInfo(size);
			dv.setSizeDefinition(size);
			FinishingMethod fin = new FinishingMethod(rs.getLong(idx++));
			genericLoadInfo(fin);
			dv.setFinishingMethod(fin);
			dv.setDeliveryDate(rs.getDate(idx++));
			dv.setOrigin(rs.getInt(idx++));
			dv.setAmount(rs.getInt(idx++));
			dv.setFixedAmount("Y".equals(rs.getString(idx++)));
			dv.setReference(rs.getString(idx++));
			dv.setProcessed("Y".equals(rs.getString(idx++)));
			pnid = rs.getLong(idx++);
			if (!rs.wasNull()){
				dv.setCauseNote(new PackingNote(pnid));
			}
			dv.setUpdateRentQty("Y".equals(rs.getString(idx++)));
			long adjustmentReasonId = rs.getLong(idx++);
			if (!rs.wasNull())
			{
				dv.setAdjustmentReason(new ReasonCode(adjustmentReasonId));
			}
			dv.setSystemUserID(rs.getLong(idx++));
			dv.setTimestamp(rs.getTimestamp(idx++));
                        dv.setSoilCountSubType(rs.getInt(idx++));
                        long idScheme = rs.getLong(idx++);
                        if (!rs.wasNull()){
                            dv.setDeliveryScheme(new DeliveryScheme(idScheme));
                        }
                        long idPlantDepartment = rs.getLong(idx++);
                        if (!rs.wasNull()){
                        	dv.setPlantDepartment(new PlantDepartment(idPlantDepartment));
                        }
                        long idOldPlantDepartment = rs.getLong(idx++);
                        if (!rs.wasNull()){
                        	dv.setOldPlantDepartment(new PlantDepartment(idOldPlantDepartment));
                        }
                        dv.setEndDate(rs.getDate(idx++));
                        long reasonCodeId = rs.getLong(idx++);
                        if (!rs.wasNull())
                        {
                            dv.setReasonCode(new ReasonCode(reasonCodeId));
                        }
                        dv.setChargeStartDate(rs.getDate(idx++));
                        dv.setSoilCountDate(rs.getDate(idx++));
						dv.setScrutinyStatus(rs.getInt(idx++));
                        dv.setAddToExistingPN("Y".equals(rs.getString(idx++)));
                        // id is reused here for the optional web order line and business unit
                        // keys. The variation's own ID was already stored above.
                        id = rs.getLong(idx++);
                        if (!rs.wasNull()) {
                            dv.setWebOrderLine(new WebOrderLine(id));
                        }
                        id = rs.getLong(idx++);
                        if (!rs.wasNull()) {
                            dv.setProcessingBusinessUnit(new BusinessUnit(id));
                        }
                        id = rs.getLong(idx++);
                        if (!rs.wasNull()) {
                            dv.setInternalBusinessUnit(new BusinessUnit(id));
                        }
			
			al.add(dv);
		}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}
	
	/**
	* Gets all DeliveryVariations whose packing note belongs to the given bulk packing note,
	* locking the rows for update.
	* 
	* @param bulkPackingNoteID the bulk PackingNote ID
	* @return a List of DeliveryVariations objects
	* 
	*/
        public List<DeliveryVariations> getAllWithBulkPackingNote(long bulkPackingNoteID) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// The list is only created after the query runs. If an exception is handled without
		// rethrowing before that point, null is returned instead of an empty list.
		List<DeliveryVariations> al = null;
		long pnid=0, cnid = 0;
		try{
			String sqlStatement = "select" + 
				" DV.DELIVERYVARIATIONS_ID," + 
				" DV.PACKINGNOTE_ID," + 
				" DV.DISTRIBUTIONPOINT_ID," + 
				" DV.PRODUCT_ID, " + 
				" DV.SIZEDEFINITION_ID," + 
				" DV.FINISHINGMETHOD_ID," + 
				" DV.DELIVERYDATE," + 
				" DV.ORIGIN," + 
				" DV.AMOUNT,"+
				" DV.FIXEDAMOUNT, "+
				" DV.REFERENCE,"+
				" DV.PROCESSED,"+
				" DV.CAUSENOTE_ID,"+
				" DV.UPDATERENTQTY,"+
				" DV.ADJUSTMENTREASON_ID,"+
				" DV.SYSTEMUSER_ID,"+
                " DV.TIMESTAMP," +
                " DV.SOILCOUNTSUBTYPE," + 
                " DV.DELIVERYSCHEME_ID, " +
                " DV.REASONCODE_ID," +
                " DV.CHARGESTARTDATE," +
                " DV.SOILCOUNTDATE," +
					" DV.SCRUTINYSTATUS," +
                " DV.ADDTOEXISTINGPN," +
                " DV.WEBORDERLINE_ID," +
                " DV.PROCESSBUSINESSUNIT_ID," +
                " DV.INTERNALPROCESSINGBU_ID  " +
				" from DELIVERYVARIATIONS DV , PACKINGNOTE PN " + 
				" where DV.PACKINGNOTE_ID = PN.PACKINGNOTE_ID and " +  
				" \t  \t\tPN.ORIGIN in (?, ?) and " +
				"       PN.STATUS_ID = ? and " +
				"\t\t  \tPN.BULKPACKINGNOTE_ID = ? " +
				" for updatE";
			// The four markers are bound in this order: two packing note origins, the status ID
			// looked up for the session locale, then the bulk packing note ID.
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setInt(idx++, 0); 
			stmt.setInt(idx++, 22);
			stmt.setLong(idx++, appServerCache.getStatusID("PN","40",getSession().getLocale()));
			stmt.setLong(idx++, bulkPackingNoteID); 
	
			rs = stmt.executeQuery();
			long id;
			DeliveryVariations dv;
			
			al = new ArrayList<>();
	
			while (rs.next()) {
			    idx = 1;
				id = rs.getLong(idx++);
				dv = new DeliveryVariations();
				dv.setID(id);
				
				// A stored 0 is treated like NULL, and the packing note is explicitly set to null.
				// This differs from getAllWithPackingNote, which keeps an ID of 0.
				pnid = rs.getLong(idx++); // can be 0
				if (!rs.wasNull() && pnid != 0)
				{
					dv.setPackingNote(new PackingNote(pnid));
				}
				else 
				{
					dv.setPackingNote(null);
				}
				dv.setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
				Product product = new Product(rs.getLong(idx++));
				genericLoadInfo(product);
				dv.setProduct(product);
				SizeDefinition size = new SizeDefinition(rs.getLong(idx++));
				genericLoadInfo(size);
				dv.setSizeDefinition(size);
				FinishingMethod fin = new FinishingMethod(rs.getLong(idx++));
				genericLoadInfo(fin);
				dv.setFinishingMethod(fin);
				dv.setDeliveryDate(rs.getDate(idx++));
				dv.setOrigin(rs.getInt(idx++));
				dv.setAmount(rs.getInt(idx++));
				dv.setFixedAmount("Y".equals(rs.getString(idx++)));
				dv.setReference(rs.getString(idx++));
				dv.setProcessed("Y".equals(rs.getString(idx++)));
				
				// The cause note follows the same rule, so both NULL and 0 leave it null.
				cnid = rs.getLong(idx++); 
				if (!rs.wasNull() && cnid != 0){
					dv.setCauseNote(new PackingNote(cnid));
				}
				else 
				{
					dv.setCauseNote(null);
                }
				
				dv.setUpdateRentQty("Y".equals(rs.getString(idx++)));
				long adjustmentReasonId = rs.getLong(idx++);
				if (rs.wasNull())
				{
					dv.setAdjustmentReason(null);
				}
				else
				{ 
					dv.setAdjustmentReason(
							new ReasonCode(adjustmentReasonId));
				}
				dv.setSystemUserID(rs.getLong(idx++));
				dv.setTimestamp(rs.getTimestamp(idx++));
				dv.setSoilCountSubType(rs.getInt(idx++));
				long idScheme = rs.getLong(idx++);
				if (!rs.wasNull()){
					dv.setDeliveryScheme(new DeliveryScheme(idScheme));
				}
                                // This select has no plant department columns, so these variations
                                // never get plant departments set. The positions below are shifted
                                // compared with getAllWithPackingNote.
                                long reasonCodeId = rs.getLong(idx++);
                                if (!rs.wasNull()) {
                                    dv.setReasonCode(new ReasonCode(reasonCodeId));
                                }
                                dv.setChargeStartDate(rs.getDate(idx++));
                                dv.setSoilCountDate(rs.getDate(idx++));
								dv.setScrutinyStatus(rs.getInt(idx++));
                                dv.setAddToExistingPN("Y".equals(rs.getString(idx++)));
                                id = rs.getLong(idx++);
                                if (!rs.wasNull()) {
                                    dv.setWebOrderLine(new WebOrderLine(id));
                                }
                                id = rs.getLong(idx++);
                                if (!rs.wasNull()) {
                                    dv.setProcessingBusinessUnit(new BusinessUnit(id));
                                }
                                id = rs.getLong(idx++);
                                if (!rs.wasNull()) {
                                    dv.setInternalBusinessUnit(new BusinessUnit(id));
                                }
			
			
				al.add(dv);
			}
		
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Delegates to loadInfo(PreparedStatement stmt, DeliveryVariations dv, boolean calculateAvgQty)
	 * with calculateAvgQty set to true.
	 */
	@Override
	@Deprecated
	public void loadInfo(PreparedStatement stmt, DeliveryVariations dv) throws Exception {
		// This is the same as calling the three-argument overload with calculateAvgQty set to
		// true.
		loadInfo(stmt, dv, true);
	}
    
    
}
