package obvatia.dal.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.PurchaseOrderHeader;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Modification;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.product.Supplier;
import obvatia.bl.scan.RagReason;
import obvatia.bl.scan.RaggedItem;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.garment.PDPurchaseOrderLine;
import obvatia.dal.garment.PDWearerEmployment;
import obvatia.dal.garment.PDWearerEmploymentLink;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.product.PDProduct;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSNumberUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * THIS CLASS WRAPS THE PERSISTENCE DELEGATE OPERATIONS (implements
 * operations which are needed for object persistence in the database)
 * for the RaggedItem business objects
 */
@Repository
public class PDRaggedItem extends PersistenceDelegate<RaggedItem> {
    /** Parent related persistence delegates */
    private PDCustomer pdCustomer;
    private PDDistributionPoint pdDistributionPoint;
    private PDWearerEmploymentLink pdWearerEmploymentLink;
    private PDPurchaseOrderLine pdPurchaseOrderLine;
    private PDBusinessUnit pdBusinessUnit;

    /** Child related persistence delegates */
    private PDProduct pdProduct;

    /**
     * Settings and module checks used to decide whether id lookups are limited to a business unit.
     */
    private DatabaseSettingsCache databaseSettingsCache;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    public  PDRaggedItem(){
    	super();
        // The insert lists 49 columns and has 49 placeholders. createOrStore binds them in this
        // order, starting with raggeditem_id.
        CREATE   = 
  "insert into RAGGEDITEM (" + 
    "raggeditem_id, primaryid, secondaryid, ragtimestamp, ragreason_id, garmsequencenumber " + 
    "\t, prevstatus_id, prevstay_id, product_link_id, sizedefinition_link_id, poolitem, purchasedate " + 
    "\t, lastonstockdate, firstissuedate, lastissuedate, numberofissues, enddatefullrent, qualitygrade_id " + 
    "\t, washestotal, repairstotal, rewashtotal, daysincirculation, daysinstock, supplier_id " + 
    "\t, purchaseprice, customerowned, relatedcustomerlink_id, lastweareremployment_link_id, reasoncode_id, residualvalue " + 
    "\t, lastdistributionpoint_link_id, businessunit_id, weareremployment_link_id, distributionpoint_link_id, systemuser_id, timestamp " + 
    "\t, losschargeinvoiceline_id, wearerinventorycredit_id,replacementworkorder_id, modification_1_id, modification_2_id, modification_3_id " + 
    ", purchaseorderline_id, supplierdelnotenumber, issuedbyworkorder_id, RESVALUECHARGED, RESIDUALVALUEPERCENTAGE, HISTREPLACEMENTPRICEFIRSTISSUE, HISTREPLACEMENTPRICELASTISSUE) " + 
    "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? " + 
    "\t, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? " + 
    "\t, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? " + 
    "\t, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

		    // 48 assignments followed by the id in the where clause. The id is bound last, as
		    // position 49.
		    STORE   = 
  "update RAGGEDITEM set " + 
    "primaryid = ?, secondaryid = ?, ragtimestamp = ?, ragreason_id = ?, " + 
    " \tgarmsequencenumber = ?, prevstatus_id = ?, prevstay_id = ?, product_link_id = ?, sizedefinition_link_id = ?, poolitem = ?, " + 
    " \tpurchasedate = ?, lastonstockdate = ?, firstissuedate = ?, lastissuedate = ?, numberofissues = ?, enddatefullrent = ?, " + 
    " \tqualitygrade_id = ?, washestotal = ?, repairstotal = ?, rewashtotal = ?, daysincirculation = ?, daysinstock = ?, " + 
    " \tsupplier_id = ?, purchaseprice = ?, customerowned = ?, relatedcustomerlink_id = ?, lastweareremployment_link_id = ?, reasoncode_id = ?, " + 
    " \tresidualvalue = ?, lastdistributionpoint_link_id = ?, businessunit_id = ?, weareremployment_link_id = ?, distributionpoint_link_id = ?, systemuser_id = ?, " + 
    " \ttimestamp = ?, losschargeinvoiceline_id = ?, wearerinventorycredit_id = ?, replacementworkorder_id = ?, " + 
    " modification_1_id = ?, modification_2_id = ?, modification_3_id = ?, purchaseorderline_id = ?, supplierdelnotenumber = ?, issuedbyworkorder_id = ?, " + 
    " RESVALUECHARGED = ?, RESIDUALVALUEPERCENTAGE = ?, HISTREPLACEMENTPRICEFIRSTISSUE = ?, HISTREPLACEMENTPRICELASTISSUE = ? " + 
    "  where raggeditem_id = ?"; 
	    
        // loadInfo reads these columns by position (1 to 49). Reordering the select list requires
        // renumbering every getter there.
        LOAD     = 
  "select " + 
    "raggeditem_id, primaryid, secondaryid, ragtimestamp, ragreason_id, garmsequencenumber " + 
    "\t, prevstatus_id, prevstay_id, product_link_id, sizedefinition_link_id, poolitem, purchasedate " + 
    "\t, lastonstockdate, firstissuedate, lastissuedate, numberofissues, enddatefullrent, qualitygrade_id " + 
    "\t, washestotal, repairstotal, rewashtotal, daysincirculation, daysinstock, supplier_id " + 
    "\t, purchaseprice, customerowned, relatedcustomerlink_id, lastweareremployment_link_id, reasoncode_id, residualvalue " + 
    "\t, lastdistributionpoint_link_id, businessunit_id, weareremployment_link_id, distributionpoint_link_id, systemuser_id, timestamp " + 
    "\t, losschargeinvoiceline_id, wearerinventorycredit_id,replacementworkorder_id, modification_1_id, modification_2_id, modification_3_id " + 
    ", purchaseorderline_id, supplierdelnotenumber, issuedbyworkorder_id, RESVALUECHARGED, RESIDUALVALUEPERCENTAGE, HISTREPLACEMENTPRICEFIRSTISSUE, HISTREPLACEMENTPRICELASTISSUE from RAGGEDITEM where raggeditem_id = ? "; 

        REMOVE   = "delete from RAGGEDITEM where raggeditem_id = ?";
    }


    /**
     * Gets a list of RaggedItem objects matching the selection criteria
     *
     * @param sc
     *                  SelectionCriteria
     * @return  The list of all matching raggeditems
     * @throws ServerArchipelException
     *                   if operation fails
     */
		@Override
		public ArrayList<RaggedItem> getCollection(SelectionCriteria sc) throws ServerArchipelException {
	        // Get the DB connection of the current transaction
	        Connection con = Transaction.getConnection();

	        // Set temporary variables
	        PreparedStatement stmt = null;
	        ResultSet rs = null;
	        ArrayList<RaggedItem> al = null;

	        try {
	        	
				// The always-true "0=0" lets the optional criteria be appended with a plain " AND
				// ".
				String sqlStatement="SELECT * FROM RAGGEDITEM WHERE 0=0 ";
				
				// Add to WHERE clause
				String sqlWhere = getSQLWhere(sc);
            	if (sqlWhere != null) {
                    sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
               	}
	            
	            // Create prepared statement
	            stmt = con.prepareStatement(sqlStatement);
	
	            // Initialize statement's binding variables
	            if (sqlWhere != null) {
            		// Variables are bound only when the selection criteria produced a where
            		// clause. Without one, the statement has no placeholders.
            		doBindVariables(stmt, sc);
	            }

	            // Execute query
	            rs = stmt.executeQuery();
	
	            // Initialize collection
	            al = new ArrayList<>(rs.getFetchSize());
		            while (rs.next()) {
		
						long raggedItemId = rs.getLong(1);
		                RaggedItem raggeditem = new RaggedItem(raggedItemId);
		
						raggeditem.setPrimaryID(rs.getString(2));
						raggeditem.setSecondaryID(rs.getString(3));
		                raggeditem.setRagTimestamp(rs.getTimestamp(4));
		                long ragReasonId = rs.getLong(5);
		                if (rs.wasNull()) {
		                    raggeditem.setRagReason(null);
		                } else {
		                    raggeditem.setRagReason(new RagReason(ragReasonId));
		                }
		
						raggeditem.setGarmSequenceNumber(rs.getInt(6));
		                long prevStatusId = rs.getLong(7);
		                if (rs.wasNull()) {
		                    raggeditem.setPrevStatus(null);
		                } else {
		                    raggeditem.setPrevStatus(new Status(prevStatusId));
		                }
		                long prevStayId = rs.getLong(8);
		                if (rs.wasNull()) {
		                    raggeditem.setPrevStay(null);
		                } else {
		                    raggeditem.setPrevStay(new Stay(prevStayId));
		                }
		
		                raggeditem.setProductLink(new ProductLink(rs.getLong(9)));
		
		                raggeditem.setSizeDefinitionLink(new SizeDefinitionLink(rs.getLong(10)));
		
						raggeditem.setPoolItem(rs.getInt(11));
		
						raggeditem.setPurchaseDate(rs.getDate(12));
		
						raggeditem.setLastOnStockDate(rs.getDate(13));
		
						raggeditem.setFirstIssueDate(rs.getDate(14));
		
						raggeditem.setLastIssueDate(rs.getDate(15));
		
						raggeditem.setNumberOfIssues(rs.getInt(16));
		
						raggeditem.setEndDateFullRent(rs.getDate(17));
		                long qualityGradeId = rs.getLong(18);
		                if (rs.wasNull()) {
		                    raggeditem.setQualityGrade(null);
		                } else {
		                    raggeditem.setQualityGrade(new QualityGrade(qualityGradeId));
		                }
		
						raggeditem.setWashesTotal(rs.getInt(19));
		
						raggeditem.setRepairsTotal(rs.getInt(20));
		
						raggeditem.setRewashTotal(rs.getInt(21));
		
						raggeditem.setDaysInCirculation(rs.getInt(22));
		
						raggeditem.setDaysInStock(rs.getInt(23));
		                long supplierId = rs.getLong(24);
		                if (rs.wasNull()) {
		                    raggeditem.setSupplier(null);
		                } else {
		                    raggeditem.setSupplier(new Supplier(supplierId));
		                }
		
						raggeditem.setPurchasePrice(rs.getDouble(25));
		
						// Only the value "Y" maps to true. "N", null or any other value maps to
						// false.
						raggeditem.setCustomerOwned("Y".equals(rs.getString(26)));
		                long relatedCustomerLinkId = rs.getLong(27);
		                if (rs.wasNull()) {
		                    raggeditem.setRelatedCustomerLink(null);
		                } else {
		                    raggeditem.setRelatedCustomerLink(new CustomerLink(relatedCustomerLinkId));
		                }
		                long lastWearerEmploymentLinkId = rs.getLong(28);
		                if (rs.wasNull()) {
		                    raggeditem.setLastWearerEmploymentLink(null);
		                } else {
		                    raggeditem.setLastWearerEmploymentLink(new WearerEmploymentLink(lastWearerEmploymentLinkId));
		                }
		                long reasonCodeId = rs.getLong(29);
		                if (rs.wasNull()) {
		                    raggeditem.setReasonCode(null);
		                } else {
		                    raggeditem.setReasonCode(new ReasonCode(reasonCodeId));
		                }
		
						raggeditem.setResidualValue(rs.getDouble(30));
		                long lastDistributionPointLinkId = rs.getLong(31);
		                if (rs.wasNull()) {
		                    raggeditem.setLastDistributionPointLink(null);
		                } else {
		                    raggeditem.setLastDistributionPointLink(new DistributionPointLink(lastDistributionPointLinkId));
		                }
		                long businessUnitId = rs.getLong(32);
		                if (rs.wasNull()) {
		                    raggeditem.setBusinessUnit(null);
		                } else {
		                    raggeditem.setBusinessUnit(new BusinessUnit(businessUnitId));
		                }
		                long wearerEmploymentLinkId = rs.getLong(33);
		                if (rs.wasNull()) {
		                    raggeditem.setWearerEmploymentLink(null);
		                } else {
		                    raggeditem.setWearerEmploymentLink(new WearerEmploymentLink(wearerEmploymentLinkId));
		                }
		                long distributionPointLinkId = rs.getLong(34);
		                if (rs.wasNull()) {
		                    raggeditem.setDistributionPointLink(null);
		                } else {
		                    raggeditem.setDistributionPointLink(new DistributionPointLink(distributionPointLinkId));
		                }
		
						raggeditem.setSystemUserID(rs.getLong(35));
		
						raggeditem.setTimestamp(rs.getTimestamp(36));
		        
						al.add(raggeditem);
					}
		    } catch (Exception e) {
	            // If the handler returns instead of throwing, the method returns whatever was
	            // built so far. This is null if the failure happened before the list was created.
	            ExceptionHandlerServer.handle(e);
	
	        } finally {
	            // Close statement and result set
	            DbUtils.close(rs, stmt);
	        }

		    return al;		    
	}

    /**
     * Loads raggeditem data (info)
     *
     * @param   stmt
     *                  PreparedStatement
     * @param   po
     *          the object to load
     * @throws Exception
     *                   if loading fails
     */
	@Override
	public void loadInfo(PreparedStatement stmt, RaggedItem po) throws Exception {
		ResultSet rs = null;
	    try {
	    	RaggedItem raggeditem = po;
	        stmt.setLong(1, raggeditem.getID());
	        rs = stmt.executeQuery();
	        // A missing row is reported as an SQLException, so the object is never left
	        // half-filled.
	        if (rs.next() == false) {
	            throw new SQLException("",  "", 1403);
	        }
	
			raggeditem.setPrimaryID(rs.getString(2));

			raggeditem.setSecondaryID(rs.getString(3));

            raggeditem.setRagTimestamp(rs.getTimestamp(4));

            // if ragreason == null then corresponding column for ragReason should also be null
            long ragReasonId = rs.getLong(5);
            if (rs.wasNull()) {
                raggeditem.setRagReason(null);
            } else {
                raggeditem.setRagReason(new RagReason(ragReasonId));
            }

			raggeditem.setGarmSequenceNumber(rs.getInt(6));

            // if prevstatus == null then corresponding column for prevStatus should also be null
            long prevStatusId = rs.getLong(7);
            if (rs.wasNull()) {
                raggeditem.setPrevStatus(null);
            } else {
                raggeditem.setPrevStatus(new Status(prevStatusId));
            }

            // if prevstay == null then corresponding column for prevStay should also be null
            long prevStayId = rs.getLong(8);
            if (rs.wasNull()) {
                raggeditem.setPrevStay(null);
            } else {
                raggeditem.setPrevStay(new Stay(prevStayId));
            }

			raggeditem.setProductLink(new ProductLink(rs.getLong(9)));

			raggeditem.setSizeDefinitionLink(new SizeDefinitionLink(rs.getLong(10)));

			raggeditem.setPoolItem(rs.getInt(11));

			raggeditem.setPurchaseDate(rs.getDate(12));

			raggeditem.setLastOnStockDate(rs.getDate(13));

			raggeditem.setFirstIssueDate(rs.getDate(14));

			raggeditem.setLastIssueDate(rs.getDate(15));

			raggeditem.setNumberOfIssues(rs.getInt(16));

			raggeditem.setEndDateFullRent(rs.getDate(17));

            // if gradeid == null then corresponding column for grade should also be null
            long qualityGradeId = rs.getLong(18);
            if (rs.wasNull()) {
                raggeditem.setQualityGrade(null);
            } else {
                raggeditem.setQualityGrade(new QualityGrade(qualityGradeId));
            }

			raggeditem.setWashesTotal(rs.getInt(19));

			raggeditem.setRepairsTotal(rs.getInt(20));

			raggeditem.setRewashTotal(rs.getInt(21));

			raggeditem.setDaysInCirculation(rs.getInt(22));

			raggeditem.setDaysInStock(rs.getInt(23));

            // if supplierId == null then corresponding column for supplier should also be null
            long supplierId = rs.getLong(24);
            if (rs.wasNull()) {
                raggeditem.setSupplier(null);
            } else {
                raggeditem.setSupplier(new Supplier(supplierId));
            }

			raggeditem.setPurchasePrice(rs.getDouble(25));

			raggeditem.setCustomerOwned("Y".equals(rs.getString(26)));

            // if related customer link == null then corresponding column for related customer link should also be null
            long relatedCustomerLinkId = rs.getLong(27);
            if (rs.wasNull()) {
                raggeditem.setRelatedCustomerLink(null);
            } else {
                raggeditem.setRelatedCustomerLink(new CustomerLink(relatedCustomerLinkId));
            }

            // if lastWearerEmployment == null then corresponding column for lastWearerEmployment should also be null
            long lastWearerEmploymentLinkId = rs.getLong(28);
            if (rs.wasNull()) {
                raggeditem.setLastWearerEmploymentLink(null);
            } else {
                raggeditem.setLastWearerEmploymentLink(new WearerEmploymentLink(lastWearerEmploymentLinkId));
            }

            // if reasoncode == null then corresponding column for reason code should also be null
            long reasonCodeId = rs.getLong(29);
            if (rs.wasNull()) {
                raggeditem.setReasonCode(null);
            } else {
                raggeditem.setReasonCode(new ReasonCode(reasonCodeId));
            }

			raggeditem.setResidualValue(rs.getDouble(30));

            // if lastDistributionPoint == null then corresponding column for lastDistributionPoint should also be null
            long lastDistributionPointLinkId = rs.getLong(31);
            if (rs.wasNull()) {
                raggeditem.setLastDistributionPointLink(null);
            } else {
                raggeditem.setLastDistributionPointLink(new DistributionPointLink(lastDistributionPointLinkId));
            }

            // if businessUnit == null then corresponding column for businessUnit should also be null
            long businessUnitId = rs.getLong(32);
            if (rs.wasNull()) {
                raggeditem.setBusinessUnit(null);
            } else {
                raggeditem.setBusinessUnit(new BusinessUnit(businessUnitId));
            }

            // if wearerEmployment == null then corresponding column for wearerEmployment should also be null
            long wearerEmploymentLinkId = rs.getLong(33);
            if (rs.wasNull()) {
                raggeditem.setWearerEmploymentLink(null);
            } else {
                raggeditem.setWearerEmploymentLink(new WearerEmploymentLink(wearerEmploymentLinkId));
            }

            // if distributionPoint == null then corresponding column for distributionPoint should also be null
            long distributionPointLinkId = rs.getLong(34);
            if (rs.wasNull()) {
                raggeditem.setDistributionPointLink(null);
            } else {
                raggeditem.setDistributionPointLink(new DistributionPointLink(distributionPointLinkId));
            }

			raggeditem.setSystemUserID(rs.getLong(35));

			raggeditem.setTimestamp(rs.getTimestamp(36));

    		raggeditem.setLossChargeInvoiceLineID(rs.getLong(37));

    		raggeditem.setWearerInventoryCreditID(rs.getLong(38));

    		long replacementWoId = rs.getLong(39);
    		// A NULL replacement work order leaves the object's current value untouched. It is not
    		// set to null.
    		if (! rs.wasNull())
    				raggeditem.setReplacementWorkOrderID(replacementWoId);
    		
            long modification1Id = rs.getLong(40);
            if (rs.wasNull()) {
                raggeditem.setModification1(null);
            } else {
                raggeditem.setModification1(new Modification(modification1Id));
            }
            long modification2Id = rs.getLong(41);
            if (rs.wasNull()) {
                raggeditem.setModification2(null);
            } else {
                raggeditem.setModification2(new Modification(modification2Id));
            }
            long modification3Id = rs.getLong(42);
            if (rs.wasNull()) {
                raggeditem.setModification3(null);
            } else {
                raggeditem.setModification3(new Modification(modification3Id));
            }
            long purchaseOrderLineId = rs.getLong(43);
            if (rs.wasNull()) {
                raggeditem.setPurchaseOrderLine(null);
            } else {
                raggeditem.setPurchaseOrderLine(new PurchaseOrderLine(purchaseOrderLineId));
            }
            raggeditem.setSupplierDelNoteNumber(rs.getString(44));
            long issuedByWorkOrderId = rs.getLong(45);
            if (rs.wasNull()) {
                raggeditem.setIssuedByWorkOrder(null);
            } else {
                raggeditem.setIssuedByWorkOrder(new WorkOrder(issuedByWorkOrderId));
            }
            
            // The first of these four columns is read as int here, the other three as double.
            raggeditem.setResValueCharged(rs.getInt(46));
            raggeditem.setResidualValuePercentage(rs.getDouble(47));
            raggeditem.setHistReplacementPriceFirstUse(rs.getDouble(48));
            raggeditem.setHistReplacementPriceLastUse(rs.getDouble(49));

	    } finally {

	    	DbUtils.close(rs);

	    }

	}

    /**
     * Loads raggeditem related details, i.e. related parents info
     *
     * @param   po
     *          the object to load details
     * @throws ServerArchipelException
     *                   if loading fails
     */
	@Override
	public void loadDetails(RaggedItem po) throws ServerArchipelException {
	    RaggedItem raggeditem = po;

        // Product link details must be loaded first, because the product id used on the next lines
        // comes from them.
        genericLoadInfo(raggeditem.getProductLink());
		
	  // The OR pack flag and the fabric, in the session's current language, are added to the
	  // product after its generic load.
	  raggeditem.getProductLink().getProduct().setOrPackContentsAllowed(pdProduct.getORPackContentsAllowed(
			  raggeditem.getProductLink().getProduct().getID()));
	  raggeditem.getProductLink().getProduct().setFabric(pdProduct.getFabricInfoForProduct(
			  raggeditem.getProductLink().getProduct().getID(),
			  getSession().getCurrentLanguage().getID()));
	

	    genericLoadInfo(raggeditem.getSizeDefinitionLink());
		
		genericLoadInfo(raggeditem.getRagReason());
		
		genericLoadInfo(raggeditem.getPrevStatus());
		
		genericLoadInfo(raggeditem.getPrevStay());
		// Optional relations are loaded only when set. Product link, size definition, rag reason,
		// previous status and previous stay above are loaded without a null check.
		if (raggeditem.getQualityGrade() != null) {
			genericLoadInfo(raggeditem.getQualityGrade());
		}		
		if (raggeditem.getWearerEmploymentLink() != null) {
			pdWearerEmploymentLink.loadRelatedInfo(Transaction.getConnection(),raggeditem.getWearerEmploymentLink());
		}
		if (raggeditem.getLastWearerEmpLink() != null) {
			pdWearerEmploymentLink.loadRelatedInfo(Transaction.getConnection(),raggeditem.getLastWearerEmpLink());
		}
		if (raggeditem.getDistributionPointLink() != null) {
			pdDistributionPoint.loadRelatedInfoLink(raggeditem.getDistributionPointLink());
		}
		if(raggeditem.getLastDistributionPointLink() != null) {
			pdDistributionPoint.loadRelatedInfoLink(raggeditem.getLastDistributionPointLink());
		}
		if (raggeditem.getSupplier() != null) {
			genericLoad(raggeditem.getSupplier());
		}
		if (raggeditem.getRelatedCustomerLink() != null) {
			pdCustomer.loadInfoLink(raggeditem.getRelatedCustomerLink());
		}
		if (raggeditem.getReasonCode() != null) {
			genericLoadInfo(raggeditem.getReasonCode());
		}
		if (raggeditem.getIssuedByWorkOrder() != null) {
			Long woNumber   =   HelperService.getObjectByCode("WORKORDER" , "WORKORDERNUMBER" , 1, new String[]{"WORKORDER_ID"}, new Object[]{raggeditem.getIssuedByWorkOrder().getID()}, Long.class);
			raggeditem.getIssuedByWorkOrder().setWorkOrderNumber(woNumber);
		
		}	
		// A replacement work order id of 0 or less counts as absent, and no number lookup is done.
		if (raggeditem.getReplacementWorkOrderID() != null && raggeditem.getReplacementWorkOrderID() > 0) {
			Long woNumber   =   HelperService.getObjectByCode("WORKORDER" , "WORKORDERNUMBER" , 1, new String[]{"WORKORDER_ID"}, new Object[]{raggeditem.getReplacementWorkOrderID()}, Long.class);
			raggeditem.setReplacementWorkOrderNumber(woNumber);
		}
					
		//Load status object having code = "40" (Ragged item)			
		Status raggedStatus = new Status(appServerCache.getStatusID("UI", "40", getSession().getLocale()));
		genericLoadInfo(raggedStatus);
		raggeditem.setStatus(raggedStatus);

		if (raggeditem.getPurchaseOrderLine() != null) {	
			long pohNumber   =   pdPurchaseOrderLine.getPurchaseOrderNumber(raggeditem.getPurchaseOrderLine().getID());
			// The purchase order header is attached only when a positive purchase order number was
			// found.
			if (pohNumber > 0 ) {
				raggeditem.getPurchaseOrderLine().setPurchaseOrderHeader(new PurchaseOrderHeader());
				raggeditem.getPurchaseOrderLine().getPurchaseOrderHeader().setPurchaseOrderNumber(pohNumber);
			}
		}
		
		// The business unit is replaced with one carrying code and description. This call needs a
		// non-null business unit.
		raggeditem.setBusinessUnit(pdBusinessUnit.getBusinessUnitCodeAndDesc(raggeditem.getBusinessUnit().getID()));
		

    }

    /**
     * Creates raggeditem or stores its data (data/info)
     *
     * @param   stmt
     *                  PreparedStatement
     * @param   po
     *          the object to create or store
     * @param sysUserID
     *          the sysUserId
     * @param createOperation
     *          if this is a create operation
     * @throws Exception
     *                   if operation fails
     */
	public long createOrStore (PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
		RaggedItem raggeditem = (RaggedItem) po;
		// The bind order must follow the column order of CREATE and STORE exactly. On create, the
		// ragged item id is bound first, as column raggeditem_id. On store, it is bound last, for
		// the where clause, so both paths share the same middle sequence of 48 values.
		int index = 1;
		if(createOperation) {
			stmt.setLong(index++,raggeditem.getID());
		}
	    stmt.setString(index++,raggeditem.getPrimaryID());
	    stmt.setString(index++,raggeditem.getSecondaryID());
	    stmt.setTimestamp(index++,raggeditem.getRagTimestamp());
        if (raggeditem.getRagReason() == null) {
	 		stmt.setNull(index++, Types.NUMERIC);	
		} else {
	 	    stmt.setLong(index++,raggeditem.getRagReason().getID());
		}
	    stmt.setInt(index++,raggeditem.getGarmSequenceNumber());
        if (raggeditem.getPrevStatus() == null) {
	 		stmt.setNull(index++, Types.NUMERIC);	
		} else {
	 	    stmt.setLong(index++,raggeditem.getPrevStatus().getID());
		}
	    if (raggeditem.getPrevStay() == null) {
	 		stmt.setNull(index++, Types.NUMERIC);	
		} else {
	 	    stmt.setLong(index++,raggeditem.getPrevStay().getID());
		}
	    stmt.setLong(index++,raggeditem.getProductLink().getID());
	    stmt.setLong(index++,raggeditem.getSizeDefinitionLink().getID());
	    stmt.setInt(index++,raggeditem.getPoolItem());
	    stmt.setDate(index++,raggeditem.getPurchaseDate());
	    stmt.setDate(index++,raggeditem.getLastOnStockDate());
	    stmt.setDate(index++,raggeditem.getFirstIssueDate());
	    stmt.setDate(index++,raggeditem.getLastIssueDate());
	    stmt.setInt(index++,raggeditem.getNumberOfIssues());
	    stmt.setDate(index++,raggeditem.getEndDateFullRent());
        if (raggeditem.getQualityGrade() == null) {
	 		stmt.setNull(index++, Types.NUMERIC);	
		} else {
	 	    stmt.setLong(index++,raggeditem.getQualityGrade().getID());
		}
	    stmt.setInt(index++,raggeditem.getWashesTotal());
	    stmt.setInt(index++,raggeditem.getRepairsTotal());
	    stmt.setInt(index++,raggeditem.getRewashTotal());
	    stmt.setInt(index++,raggeditem.getDaysInCirculation());
	    stmt.setInt(index++,raggeditem.getDaysInStock());
        if (raggeditem.getSupplier() == null) {
	 		stmt.setNull(index++, Types.NUMERIC);	
		} else {
	 	    stmt.setLong(index++,raggeditem.getSupplier().getID());
		}
	    stmt.setDouble(index++,raggeditem.getPurchasePrice());
	    // Written back as "Y" or "N", matching the read in loadInfo and getCollection.
	    stmt.setString(index++, raggeditem.isCustomerOwned() ? "Y" : "N");
        if (raggeditem.getRelatedCustomerLink() == null) {
	 		stmt.setNull(index++, Types.NUMERIC);	
		} else {
	 	    stmt.setLong(index++,raggeditem.getRelatedCustomerLink().getID());
		}
        if (raggeditem.getLastWearerEmpLink() == null) {
	 		stmt.setNull(index++, Types.NUMERIC);	
		} else {
	 	    stmt.setLong(index++,raggeditem.getLastWearerEmpLink().getID());
		}
        	if (raggeditem.getReasonCode() == null) {
	 		stmt.setNull(index++, Types.NUMERIC);	
		} else {
  	        stmt.setLong(index++,raggeditem.getReasonCode().getID());
		}
	    stmt.setDouble(index++,raggeditem.getResidualValue());
        if (raggeditem.getLastDistributionPointLink() == null) {
	 		stmt.setNull(index++, Types.NUMERIC);	
		} else {
	 	    stmt.setLong(index++,raggeditem.getLastDistributionPointLink().getID());
		}
        if (raggeditem.getBusinessUnit() == null) {
	 		stmt.setNull(index++, Types.NUMERIC);	
		} else {
	 	    stmt.setLong(index++,raggeditem.getBusinessUnit().getID());
		}
        if (raggeditem.getWearerEmploymentLink() == null) {
	 		stmt.setNull(index++, Types.NUMERIC);	
		} else {
	 	    stmt.setLong(index++,raggeditem.getWearerEmploymentLink().getID());
		}
        if (raggeditem.getDistributionPointLink() == null) {
	 		stmt.setNull(index++, Types.NUMERIC);	
		} else {
	 	    stmt.setLong(index++,raggeditem.getDistributionPointLink().getID());
		}
	    // The user passed in is written as the last modifier, not the one stored on the object.
	    stmt.setLong(index++,sysUserID);
	    // The change timestamp is taken from the application server clock, not from the database.
	    stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
	    stmt.setLong(index++, raggeditem.getLossChargeInvoiceLineID());
	    stmt.setLong(index++, raggeditem.getWearerInventoryCreditID());
	    if (raggeditem.getReplacementWorkOrderID() == null) {
	        stmt.setNull(index++, Types.NUMERIC);
      	} else {
      		stmt.setLong(index++, raggeditem.getReplacementWorkOrderID());
      	}
		if (raggeditem.getModification1() == null) {	
			stmt.setNull(index++, Types.NUMERIC);
		} else {
	
			stmt.setLong(index++,raggeditem.getModification1().getID());
		}
		if (raggeditem.getModification2() == null) {	
			stmt.setNull(index++, Types.NUMERIC);
		} else {
	
			stmt.setLong(index++,raggeditem.getModification2().getID());
		}
		if (raggeditem.getModification3() == null) {	
			stmt.setNull(index++, Types.NUMERIC);
		} else {
	
			stmt.setLong(index++,raggeditem.getModification3().getID());
		}
		if (raggeditem.getPurchaseOrderLine() == null) {
			stmt.setNull(index++, Types.NUMERIC);	
		} else {
		    stmt.setLong(index++,raggeditem.getPurchaseOrderLine().getID());
		}
		stmt.setString(index++,raggeditem.getSupplierDelNoteNumber());
        if (raggeditem.getIssuedByWorkOrder() == null) {
	 		stmt.setNull(index++, Types.NUMERIC);	
		} else {
	 	    stmt.setLong(index++,raggeditem.getIssuedByWorkOrder().getID());
		}
        // The residual value percentage and both historical replacement prices are bound as double
        // here.
        stmt.setInt(index++,raggeditem.getResValueCharged());
        stmt.setDouble(index++,raggeditem.getResidualValuePercentage());
        stmt.setDouble(index++,raggeditem.getHistReplacementPriceFirstUse());
        stmt.setDouble(index++,raggeditem.getHistReplacementPriceLastUse());

		if (!createOperation) {
			// The id is bound after all data values because it fills the where clause placeholder
			// of STORE.
			stmt.setLong(index++, po.getID());
		}
		int rows = stmt.executeUpdate();
		if (!createOperation) {
			// An update that touches no row is reported as an SQLException. Storing an item whose
			// row no longer exists therefore fails instead of passing silently.
			if (rows == 0) {
				throw new SQLException("", "", 1403);
			}
		}
		if (createOperation) {	
			// After an insert, the unique item link whose id equals the new ragged item id is
			// pointed at this ragged item. It runs on the transaction connection, so it commits or
			// rolls back together with the insert.
			createLink(Transaction.getConnection(), raggeditem.getID(), sysUserID);
			
			}
		return raggeditem.getID();
	}

    /**
     * Creates raggeditem and sets its data (data/info)
     *
     * @param   stmt
     *                  PreparedStatement
     * @param   po
     *          the object to create
     * @param sysUserID
     *          the sysUserId
     * @throws Exception if creation fails
     */
	@Override
	public long create (PreparedStatement stmt, RaggedItem po, long sysUserID) throws Exception {

		return createOrStore (stmt, po, sysUserID, true);

	}

	/**
     * Saves raggeditem and its data (data/info)
     *
     * @param   stmt
     *                  PreparedStatement
     * @param   po
     *          the object to save
     * @param sysUserID
     *          the sysUserId
     */
	@Override
	public void store (PreparedStatement stmt, RaggedItem po, long sysUserID) throws Exception {

		createOrStore (stmt, po, sysUserID, false);

	}

	
	
	
	 /**
     * Returns the id of the most recent ragged item having the given primary or secondary ID.
     * The search is restricted to the current BU when garment IDs are unique over all
     * business units and the internal calculation module exists.
     * If not found in database then return -1
     *
     * @param   idCodeStr
     *          the secondaryId or primaryId
     * @return   the unique raggeditem id
     * @throws ServerArchipelException
     *          if exception occurs
     */
    public long getUniqueItemID(String idCodeStr) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs   = null;
        String sqlStatement = "";
        try {
        	// The search is limited to the current business unit only when garment ids are unique
        	// over all business units and the internal calculation module exists. In that case a
        	// third parameter is bound below.
        	boolean checkForInternalProcessingBU = databaseSettingsCache.isDatabaseSettingsOverAllUniqueGarmentID()&&
    				systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);
            sqlStatement = "select RAGGEDITEM_ID\r\n" + 
            		"  from RAGGEDITEM\r\n" + 
            		" where (SECONDARYID = ? or PRIMARYID = ?)" + 
            				(checkForInternalProcessingBU?" and BUSINESSUNIT_ID = ? ":"") + 
            		"order by RAGTIMESTAMP desc\r\n" + 
            		"";

    		stmt = con.prepareStatement(sqlStatement);

    		// Bind input parameters
    		stmt.setString(1, idCodeStr);
    		stmt.setString(2, idCodeStr);
    		if(checkForInternalProcessingBU) {
    			// The third placeholder exists only when the business unit condition was added to
    			// the query.
    			stmt.setLong(3, getSession().getCurrentBusinessUnit().getID());
    		}

    		rs = stmt.executeQuery();

            if (! rs.next()) {
                return -1;
            }
            return rs.getLong(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            // Close result set and statement
            DbUtils.close(rs, stmt);
        }

        // Reached only when the exception handler returns without throwing. The caller then sees
        // -1, the same as "not found".
        return -1;
    }
    
  /**
   * Returns the most recent ragged item having uniqueID from the given BU,
   * or from the BU assigned for internal processing if such exists.
   *
   * @param   idCodeStr
   *          the uniqueID (primary or secondary ID)
   * @param   buID
   *          the business unit ID
   * @return  The uniqueItem which matches the idCodeStr and within the BU
   *          In case of failure it returns null
   */
    public RaggedItem getRaggedItem(String idCodeStr,long buID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs   = null;
        String sqlStatement = "";
        try {
        	// A business unit found through internal processing replaces the given buID. The
        	// caller's value is used only when that lookup returns -1 or 0.
        	long internalProcessingBuID = getBUForInternalProcessingBU(idCodeStr);
        	if(internalProcessingBuID > 0) {
        		buID = internalProcessingBuID;
        	}
            sqlStatement = "select R.RAGGEDITEM_ID " +
            		"  from RAGGEDITEM R " +
                    " where (R.SECONDARYID = ? or R.PRIMARYID = ?) " + 
            		" and R.BUSINESSUNIT_ID = ? " +
            		"order by R.RAGTIMESTAMP desc";

    		stmt = con.prepareStatement(sqlStatement);

    		// Bind input parameters
    		int index = 1;
    		stmt.setString(index++, idCodeStr);
    		stmt.setString(index++, idCodeStr);
    		stmt.setLong(index++, buID);


    		rs = stmt.executeQuery();

            // No match returns null, as does a handled failure.
            if (! rs.next()) {
                return null;
            }
            RaggedItem rag = new RaggedItem(rs.getLong(1));
            loadRaggedItemInfo(rag);

            return rag;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            // Close result set and statement
            DbUtils.close(rs, stmt);
        }

        return null;
    }
    
  /**
   * Assume that generic RagId is always unique on BU level.
   * Returns the ragged item having uniqueID from one of the BUs related to that Customer.
   *
   * @param   idCodeStr
   *          the uniqueID (primary or secondary ID)
   * @param   customerID
     *          the customerID
   * @return  The uniqueItem which matches the idCodeStr and within those BUs related to given customer
   *          In case of failure it returns null
   */
    public RaggedItem getRaggedItemForCustomer(String idCodeStr,long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs   = null;
        String sqlStatement = "";
        try {
            sqlStatement = "select R.RAGGEDITEM_ID " + 
            		"  from RAGGEDITEM R " + 
            		"  join WEAREREMPLOYMENT WE " + 
            		"    on WE.WEAREREMPLOYMENT_ID = R.WEAREREMPLOYMENT_LINK_ID " + 
            		"  join WEARER W " + 
            		"    on W.WEARER_ID = WE.WEARER_ID " + 
            		"  join CUSTOMER C " + 
            		"    on C.CUSTOMER_ID = W.CUSTOMER_ID " + 
            		" where (R.SECONDARYID = ? or R.PRIMARYID = ?) " + 
            		"\t\tand R.BUSINESSUNIT_ID in (C.DEFAULTBUSINESSUNIT_ID, C.DEFAULTINVOICEBUSINESSUNIT_ID) " + 
            		"  and C.CUSTOMER_ID = ? " + 
            		" order by R.RAGTIMESTAMP desc";

    		stmt = con.prepareStatement(sqlStatement);

    		// Bind input parameters
    		int index = 1;
    		stmt.setString(index++, idCodeStr);
    		stmt.setString(index++, idCodeStr);
    		stmt.setLong(index++, customerID);


    		rs = stmt.executeQuery();

            if (! rs.next()) {
                return null;
            }
            RaggedItem rag = new RaggedItem(rs.getLong(1));
            loadRaggedItemInfo(rag);

            return rag;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            // Close result set and statement
            DbUtils.close(rs, stmt);
        }

        return null;
    }
    
	/**
	 * Loads the item row, its rag reason and, when present, its wearer employment.
	 */
	private void loadRaggedItemInfo(RaggedItem rag)
			throws ServerArchipelException, SQLException {
			loadInfo(rag);
			//Load related items
			//load Reason
			genericLoadInfo(rag.getRagReason());
			//Load wearer employment
			if (rag.getWearerEmploymentLink() != null){
				PDWearerEmployment pdWearerEmployment = Main.getBean(PDWearerEmployment.class);  
				try {
					pdWearerEmployment.loadInfoLink(rag);
				}catch (Exception e ) {
					// A failure while loading the wearer employment is only logged. The ragged
					// item is still returned with its own data.
					ExceptionHandlerServer.handleWithLogOnly(e,"");
				}
			}
	}
	
	
	  /**
   * Gets the ragged item for business unit assigned for internal processing if such exists.
   * This functionality will happen when maintain unique garment is activated,
   * module "Internal Processing" exists and module "Batch job" does not
   * @param   idCodeStr
   *          the uniqueID (primary or secondary ID)
   * @return  The business unit ID assigned for internal processing, or -1 if such one does not exist
   */
		private long getBUForInternalProcessingBU(String idCodeStr)
				throws ServerArchipelException {
			Connection con = Transaction.getConnection();
				PreparedStatement stmt = null;
				ResultSet rs = null;
				String sqlStatement = "";
				long buID = -1;	
				try {
					// The internal processing business unit is looked up only when garment ids are
					// unique over all business units, the batch job module is absent, and the
					// internal calculation module is present. Otherwise -1 is returned without a
					// query.
					boolean checkForInternalProcessingBU = databaseSettingsCache.isDatabaseSettingsOverAllUniqueGarmentID() && !systemSettingsAndModulesMgr.hasModule(ABSModules.BATCHJOB) &&
							systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);
					if(checkForInternalProcessingBU) {
					sqlStatement = "select r.businessunit_id\n" + 
							"  from raggeditem r\n" + 
							" where (r.secondaryid = ? or r.primaryid = ?)\n" + 
							"   and (exists\n" + 
							"        (select 1\n" + 
							"           from product p, productgroup pg, customeractivities ca\n" + 
							"          where r.product_link_id = p.product_id\n" + 
							"            and p.orpackcontentsallowed = ?\n" + 
							"            and p.productgroup_id = pg.productgroup_id\n" + 
							"            and pg.activity_id = ca.activity_id\n" + 
							"            and ca.processbusinessunit_id = r.businessunit_id\n" + 
							"            and ca.internalprocessingbu_id = ?\n" + 
							"            and ca.customer_id in\n" + 
							"                (select w.customer_id\n" + 
							"                   from wearer w, weareremployment we\n" + 
							"                  where w.wearer_id = we.wearer_id\n" + 
							"                    and we.weareremployment_id = r.weareremployment_link_id\n" + 
							"                 union\n" + 
							"                 select d.customer_id\n" + 
							"                   from department d, distributionpoint dp\n" + 
							"                  where dp.distributionpoint_id = r.distributionpoint_link_id\n" + 
							"                    and dp.department_id = d.department_id)))";
					stmt = con.prepareStatement(sqlStatement);

					// Bind input parameters
					stmt.setString(1, idCodeStr);
					stmt.setString(2, idCodeStr);
					// Only products whose orpackcontentsallowed equals 0 qualify.
					stmt.setInt(3, 0);
					// The internal processing business unit of the customer activity must be the
					// session's current business unit.
					stmt.setLong(4, getSession().getCurrentBusinessUnit().getID());

					rs = stmt.executeQuery();
					// Only the first returned row is used. The query has no order by, so when
					// several rows match, the choice among them is not fixed.
					if (rs.next()) {

						buID = rs.getLong(1);

					}
					}
				} catch (Exception e) {
					ExceptionHandlerServer.handle(e);
				} finally {
					// Close result set and statement
					DbUtils.close(rs, stmt);
				}

				return buID;
			}
	
	/**
   * Links the unique item link to the given ragged item
   * @param   ragID The raggedItemID
   */
		public void createLink(long ragID) throws ServerArchipelException {

			// Uses the transaction connection and the session's system user.
			createLink(Transaction.getConnection(), ragID, getSysUserID());

		}


    /**
     * Prepares the link update and delegates the binding to the statement overload. Errors go to
     * the exception handler.
     */
    public void createLink(Connection con, long ragID, long sysUserID) throws ServerArchipelException {
        PreparedStatement stmt = null;
        try {
            String sqlStatement = "update UNIQUEITEM_LINK set RAGGEDITEM_ID = ? ,  " +
			   "SYSTEMUSER_ID = ?,  TIMESTAMP = ? where UNIQUEITEM_LINK_ID = ?";

            stmt = con.prepareStatement(sqlStatement);
				
            createLink(stmt, ragID, sysUserID);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);

        } finally {
            try{
            	// The statement may already have been closed by the overload below. It is closed
            	// here again for the case where preparing or binding failed first.
            	DbUtils.close(stmt);
            }catch (Exception e) {
                // handle the exception
                ExceptionHandlerServer.handle(e);
            
			 }
        }

    }

    public void createLink(PreparedStatement stmt, long ragID, long sysUserID) throws SQLException {
        stmt.setLong(1, ragID);
        stmt.setLong(2, sysUserID);
        stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
        // ragID is bound both as the value of RAGGEDITEM_ID and as the UNIQUEITEM_LINK_ID key. The
        // link row updated is the one sharing the ragged item's id.
        stmt.setLong(4, ragID);

        stmt.executeUpdate();
		// This overload closes the statement it is given. Callers must not reuse the statement
		// afterwards.
		stmt.close();
    }
	
	/**
	* Clears the ragged item reference on the unique item link before the ragged item is removed
	*
	* @param   id
	*				the id of the ragged item to delete
	*/
    @Override
    protected void actionsBeforeRemovePO(long id) throws ServerArchipelException {
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        try {
            String sqlStatement = "update UNIQUEITEM_LINK set RAGGEDITEM_ID = null ,  " +
			   "SYSTEMUSER_ID = ?,  TIMESTAMP = ? where UNIQUEITEM_LINK_ID = ?";

            stmt = con.prepareStatement(sqlStatement);
				
            stmt.setLong(1, getSysUserID());
            stmt.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
            // The ragged item id is used as the UNIQUEITEM_LINK_ID key. This mirrors createLink,
            // clearing the reference that createLink set.
            stmt.setLong(3, id);

            stmt.executeUpdate();
			stmt.close();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);

        } finally {
            try{
            	DbUtils.close(stmt);
            }catch (Exception e) {
                // handle the exception
                ExceptionHandlerServer.handle(e);
            
			 }
        }
	}
	
	   /**
     * Gets the PurchaseOrder Number for a raggedItem
     * @param lineID the purchase order line id
     * @return  the purchase order number
     */
	public long getPurchaseOrderNumber(long lineID) throws ServerArchipelException {
	  long pohNumber = -1;
  	String sqlString = " SELECT POH.PURCHASEORDERNUMBER FROM PURCHASEORDERHEADER POH, "
  		 			   + "PURCHASEORDERLINE POL  WHERE POH.PURCHASEORDERHEADER_ID = POL.PURCHASEORDERHEADER_ID ";		
  	SelectionCriteria sc = new SelectionCriteria();
    sc.addCondition("pol.purchaseorderline_id",
		                1,
	    				lineID, 9);
          
    // The purchase order number is converted with 0 as the fallback value. The initial -1 is
    // always overwritten.
    pohNumber = ABSNumberUtils.toInt(selectOneColumnGeneric(
								        Transaction.getConnection(), sqlString, sc), 0);

	          
		return pohNumber;
	    }
	    
	    
	/**
    * Assume that primaryID (ragID) is always unique on BU level.
    * Returns boolean on Checking Primary( or Secondary ) and the id of
    * the current BU of the ragged item from current BU.
    *
    * @param   IDCode
    *          the uniqueID (primary or secondary ID)
    * @return  The boolean which matches the idCodeStr and Business Unit Id
    *          In case of failure it returns false
    */
    public boolean isCurrentBusinessUnitForRaggedItem( String IDCode ) throws ServerArchipelException {

       /* Get the database connection
        */
        Connection con = Transaction.getConnection();

       /* initialize the local objects
        */
        PreparedStatement stmt = null;
        ResultSet rs   = null;
        boolean result = false;

       /* check for the current business unit
        * of a given ragged item
        */
        String sqlStatement = "select 1 "+
        					  "  from RAGGEDITEM RG "+
        					  " where (RG.PRIMARYID = ? or RG.SECONDARYID = ?) "+
        					  "   and RG.BUSINESSUNIT_ID = ?";

        try
        {

          /* prepare the sql statement object
           */
          stmt = con.prepareStatement(sqlStatement);

         /* set the input parameters from the sql statement
          */
          int idx=1;
          // A match on either the primary or the secondary id counts, but only within the
          // session's current business unit.
          stmt.setString(idx++, IDCode);
          stmt.setString(idx++, IDCode);
          // The current business unit comes from the session, so the answer depends on the
          // caller's session.
          stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());

         /* execute the processing statement
          */
          rs = stmt.executeQuery();

         /* get the result
          */
          if(rs.next()) {result=true;}

        }
        catch(Exception e)
        {
          /*  handle and throw the exception
           */
            ExceptionHandlerServer.handle(e);
        }
        finally
        {

          /* close the result set and the statement objects
           */
          DbUtils.close(rs, stmt);
        }

       /* return the result
        */
        return result;
    }
	    
	/**
    * Get product based on the RaggedItem ID
    * Returns the product
    *
    * @param   id
    *          the RaggedItem ID
    * @return  The id of the product, or -1 if not found
    */
    public long getProduct( long id ) throws ServerArchipelException {

       /* Get the database connection
        */
        Connection con = Transaction.getConnection();

       /* initialize the local objects
        */
        PreparedStatement stmt = null;
        ResultSet rs   = null;
        long result = -1;

       /* get the product of a given ragged item
        */
        String sqlStatement = 
"select p.PRODUCT_ID from RAGGEDITEM ri " +
"join PRODUCT_LINK pl on pl.PRODUCT_LINK_ID = ri.PRODUCT_LINK_ID " +
"left join PRODUCT p on p.PRODUCT_ID = pl.PRODUCT_ID " +
"where ri.RAGGEDITEM_ID = ? ";
        try
        {

          /* prepare the sql statement object
           */
          stmt = con.prepareStatement(sqlStatement);

         /* set the input parameters from the sql statement
          */
          int idx=1;
          // The product is left-joined. A product link without a product yields SQL NULL, which
          // getLong turns into 0. -1 means the ragged item or its product link row was not found.
          stmt.setLong(idx++, id);

         /* execute the processing statement
          */
          rs = stmt.executeQuery();

         /* get the result
          */
          if(rs.next()) {result=rs.getLong(1);}

        }
        catch(Exception e)
        {
          /*  handle and throw the exception
           */
            ExceptionHandlerServer.handle(e);
        }
        finally
        {

          /* close the result set and the statement objects
           */
          DbUtils.close(rs, stmt);
        }

       /* return the result
        */
        return result;
    }
    
	/**
    * Get sizeDefinition based on the RaggedItem ID
    * Returns the sizeDefinition
    *
    * @param   id
    *          the RaggedItem ID
    * @return  The id of the sizeDefinition, or -1 if not found
    */
    public long getSizeDefinition( long id ) throws ServerArchipelException {

       /* Get the database connection
        */
        Connection con = Transaction.getConnection();

       /* initialize the local objects
        */
        PreparedStatement stmt = null;
        ResultSet rs   = null;
        long result = -1;

       /* get the size definition of a given ragged item
        */
        String sqlStatement =
"\tselect sd.SIZEDEFINITION_ID " +
"\tfrom RAGGEDITEM ri " +
"\tjoin SIZEDEFINITION_LINK sdl on sdl.SIZEDEFINITION_LINK_ID = ri.SIZEDEFINITION_LINK_ID " +
"\tleft join SIZEDEFINITION sd on sd.SIZEDEFINITION_ID = sdl.SIZEDEFINITION_ID " +
"\twhere ri.RAGGEDITEM_ID = ? ";
		
        try
        {

          /* prepare the sql statement object
           */
          stmt = con.prepareStatement(sqlStatement);

         /* set the input parameters from the sql statement
          */
          int idx=1;
          // The size definition is left-joined. A missing size definition yields 0, while a
          // missing ragged item or size definition link yields -1.
          stmt.setLong(idx++, id);

         /* execute the processing statement
          */
          rs = stmt.executeQuery();

         /* get the result
          */
          if(rs.next()) {result=rs.getLong(1);}

        }
        catch(Exception e)
        {
          /*  handle and throw the exception
           */
            ExceptionHandlerServer.handle(e);
        }
        finally
        {

          /* close the result set and the statement objects
           */
          DbUtils.close(rs, stmt);
        }

       /* return the result
        */
        return result;
    }
    
    /**
     * Returns the finishing method id for a ragged item, or -1 when the item is not found or a
     * handled failure occurs.
     */
    public long getFinishingMethodForRagged( long id ) throws ServerArchipelException {
    	 /* Get the database connection
         */
         Connection con = Transaction.getConnection();

        /* initialize the local objects
         */
         PreparedStatement stmt = null;
         ResultSet rs   = null;

        /* finishing method of the distribution point product list,
         * falling back to the product's finishing method
         */
         String sqlStatement=
"select coalesce(" +
"(select min(plpd.finishingmethod_id) " +
"from productlistperdistribpoint plpd " +
"where plpd.distributionpoint_id = nvl(r.distributionpoint_link_id, r.lastdistributionpoint_link_id) " +
"and plpd.product_id = r.product_link_id " +
"and plpd.sizedefinition_id = r.sizedefinition_link_id), " +
"(select min(pf.finishingmethod_id) " +
"from productfinishingmethod pf " +
"where pf.product_id = r.product_link_id)) " +
"from raggeditem r " +
" where r.raggeditem_id = ? ";
         try
         {

           /* prepare the sql statement object
            */
           stmt = con.prepareStatement(sqlStatement);
         /* set the input parameters from the sql statement
          */
           stmt.setLong(1, id);

         /* execute the processing statement
          */
          rs = stmt.executeQuery();

         /* get the result
          */
         if(rs.next()) {return rs.getLong(1);}

         
         }
         catch(Exception e)
         {
           /*  handle and throw the exception
            */
             ExceptionHandlerServer.handle(e);
         }
         finally
         {

           /* close the result set and the statement objects
            */
           DbUtils.close(rs, stmt);
         }

        /* return the result
         */
         return -1;
    
    }
	    
	/**
    * Get all RaggedItems which are connected with a fabric charge
    *
    * @param   fabricChargeID
    *          the fabricCharge ID
    * @return  The array list of ragged items, or null on failure
    */
	public ArrayList<RaggedItem> getRaggedItemsPerFabricCharge(long fabricChargeID) throws ServerArchipelException {
	  Connection con = null;
      PreparedStatement stmt = null;
      ResultSet rs = null;

      // Starts as an empty list, so no match returns an empty list rather than null.
      ArrayList<RaggedItem> al   = new ArrayList<RaggedItem>();

       try {
        con = Transaction.getConnection();

        // set the current language 
        Language language = getSession().getCurrentLanguage() ;

       /* select the ragged items linked to the passed fabric charge
        */
        String sqlStatement=
        "select RI.RAGGEDITEM_ID, "
        + "       RI.PRIMARYID, "
        + "       P.PRODUCT_ID, "
        + "       P.CODE, "
        + PersistenceDelegate.getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT")
        + ", "       
        + "       SD.SIZEDEFINITION_ID, "
        + "       SD.CODE, "
        + PersistenceDelegate.getCFsDescriptionSubSelect("SD.SIZEDEFINITION_ID", "SIZEDEFINITION")
        + ", "       
        + "       FM.FINISHINGMETHOD_ID, "
        + "       FM.CODE, "
        + PersistenceDelegate.getCFsDescriptionSubSelect("FM.FINISHINGMETHOD_ID", "FINISHINGMETHOD")
        + ", "
        +"\t\t\t\tPST.STAY_ID, "
        +"\t\t\t\tPST.STAYNR, "
        + PersistenceDelegate.getCFsDescriptionSubSelect("PST.STAY_ID", "STAY")
        + ", "       
        + "       DIP.DISTRIBUTIONPOINT_ID, "
        + "       DIP.DISTRIBUTIONPOINTNUMBER, "
        + "       DIP.DESCRIPTION, "
        + "       D.DEPARTMENT_ID, "
        + "       C.CUSTOMER_ID, "
        + "       C.CUSTOMERNUMBER, "
        + "       C.NAME, "
        + "       PS.STATUS_ID, "
        + "       PS.CODE, "
        + PersistenceDelegate.getCFsDescriptionSubSelect("PS.STATUS_ID", "STATUS")
        + ", "       
        +"\t\t\t\tRI.RAGTIMESTAMP, "
        +"\t\t\t\tRR.RAGREASON_ID, "
        +"\t\t\t\tRR.CODE, "
        + PersistenceDelegate.getCFsDescriptionSubSelect("RR.RAGREASON_ID", "RAGREASON")
        + ", "
        + "       UIFC.SYSTEMUSER_ID, "
        + "       UIFC.TIMESTAMP "
        + "  from UNIQUEITEMFABRICCHARGE UIFC, UNIQUEITEM_LINK UIL, RAGGEDITEM RI "
        + "  left outer join FINISHINGMETHOD FM on RI.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID "
        + "  left outer join (DISTRIBUTIONPOINT DIP join DEPARTMENT D on DIP.DEPARTMENT_ID = D.DEPARTMENT_ID "
        + "\t\t\t\t\t\t\tjoin CUSTOMER C on D.CUSTOMER_ID = C.CUSTOMER_ID) "
        + "\t on RI.DISTRIBUTIONPOINT_LINK_ID = DIP.DISTRIBUTIONPOINT_ID, "
        + " PRODUCT P, SIZEDEFINITION SD, STATUS PS, STAY PST, RAGREASON RR "
        + " where UIFC.UNIQUEITEM_LINK_ID = UIL.UNIQUEITEM_LINK_ID "
        + "   and UIL.RAGGEDITEM_ID = RI.RAGGEDITEM_ID "
        + "   and RI.PRODUCT_LINK_ID = P.PRODUCT_ID "
        + "   and RI.SIZEDEFINITION_LINK_ID = SD.SIZEDEFINITION_ID "
        + "   and RI.PREVSTATUS_ID = PS.STATUS_ID "
        + "   and RI.PREVSTAY_ID = PST.STAY_ID "
        + "   and RI.RAGREASON_ID = RR.RAGREASON_ID "
        + "   and UIFC.FABRICCHARGE_ID = ? "
        + " order by RI.PRIMARYID";
        
    	
       stmt = con.prepareStatement(sqlStatement);

       // set parameters
       for (int idx = 1; idx <= 6; idx++){
           // All six description sub-selects use the same language id.
           stmt.setLong(idx, language.getID());
       }
       int index=7;

       stmt.setLong(index++, fabricChargeID);

       rs = stmt.executeQuery();

       while (rs.next()){
		  
    	   index=1;


		   RaggedItem ri = new RaggedItem(rs.getLong(index++));		   

		   ri.setPrimaryID(rs.getString(index++));
		   
		   ri.setProductLink(new ProductLink(rs.getLong(index++))); 
		   ri.getProductLink().setCode(rs.getString(index++));
		   // The product description uses the language read at the start. The other descriptions
		   // read the session language again for each row.
		   DescriptionObject dob = new DescriptionObject('X', language, rs.getString(index++));
	       ArrayList descr = new ArrayList();
		   descr.add(dob);
		   ri.getProductLink().setAllDescriptions(descr);

		   ri.setSizeDefinitionLink(new SizeDefinitionLink(rs.getLong(index++)));
		   ri.getSizeDefinitionLink().setCode(rs.getString(index++));
		   dob = new DescriptionObject('X', getSession()
					.getCurrentLanguage(), rs.getString(index++));
		   descr = new ArrayList();
		   descr.add(dob);
		   ri.getSizeDefinitionLink().setAllDescriptions(descr);

		   long finishingMethodId = rs.getLong(index++);
		   if (!rs.wasNull()){
			   ri.setFinishingMethod(new FinishingMethod(finishingMethodId));
			   ri.getFinishingMethod().setCode(rs.getString(index++));
			   dob = new DescriptionObject('X', getSession()
						.getCurrentLanguage(), rs.getString(index++));
			   descr = new ArrayList();
			   descr.add(dob);
			   ri.getFinishingMethod().setAllDescriptions(descr);
		   }else {
			   // When there is no finishing method, its code and description columns are skipped
			   // without reading them. This keeps the running index aligned with the select list.
			   // Without both increments, every later column would be read one or two places off.
			   index++;
			   index++;
		   }

		   ri.setPrevStay(new Stay(rs.getLong(index++)));
		   ri.getPrevStay().setStayNr(rs.getInt(index++));
		   dob = new DescriptionObject('X', getSession()
					.getCurrentLanguage(), rs.getString(index++));
		   descr = new ArrayList();
		   descr.add(dob);
		   ri.getPrevStay().setAllDescriptions(descr);

		   long distributionPointId = rs.getLong(index++);
		   if (!rs.wasNull()){
			   ri.setDistributionPointLink(new DistributionPointLink(distributionPointId));
			   ri.getDistributionPointLink().setDistributionPointNumber(rs.getLong(index++));
			   ri.getDistributionPointLink().setDescription(rs.getString(index++));
			   ri.getDistributionPointLink().setDepartmentLink(new DepartmentLink(rs.getLong(index++)));
			   ri.getDistributionPointLink().getDepartmentLink().setCustomerLink(new CustomerLink(rs.getLong(index++)));
			   ri.getDistributionPointLink().getDepartmentLink().getCustomerLink().setCustomerNumber(rs.getLong(index++));
			   ri.getDistributionPointLink().getDepartmentLink().getCustomerLink().setName(rs.getString(index++));
		   }else {
			   // When there is no distribution point, six columns are skipped: its number, its
			   // description, the department id, the customer id, the customer number and the
			   // customer name. The skip count must match the number of reads in the branch above.
			   index++;
			   index++;
			   index++;
			   index++;
			   index++;
			   index++;
		   }	   

		   ri.setPrevStatus(new Status(rs.getLong(index++)));
		   ri.getPrevStatus().setCode(rs.getString(index++));
		   dob = new DescriptionObject('X', getSession()
					.getCurrentLanguage(), rs.getString(index++));
		   descr = new ArrayList();
		   descr.add(dob);
		   ri.getPrevStatus().setAllDescriptions(descr);

		   ri.setRagTimestamp(rs.getTimestamp(index++));
		   
		   ri.setRagReason(new RagReason(rs.getLong(index++)));
		   ri.getRagReason().setCode(rs.getString(index++));
		   dob = new DescriptionObject('X', getSession()
					.getCurrentLanguage(), rs.getString(index++));
		   descr = new ArrayList();
		   descr.add(dob);
		   ri.getRagReason().setAllDescriptions(descr);

		   ri.setSystemUserID(rs.getLong(index++));

		   ri.setTimestamp(rs.getTimestamp(index++));
		   
		   al.add(ri);
	   }

   } catch (Exception ex) {
     ExceptionHandlerServer.handle(ex);
     // On failure this returns null, while no match returns an empty list. Callers can tell the
     // two apart.
     return null;

   } finally {
     DbUtils.close(rs, stmt);
   }

   return al;
	    
	}
	
	/**
	* checks if id is of raggedItem type
	*
	* @param 	id the id of object in question
	* @return 		True if object is raggedItem, false if not
	*/
    
    public boolean isRaggedItem( long id ) throws ServerArchipelException {

       /* Get the database connection
        */
        Connection con = Transaction.getConnection();

       /* initialize the local objects
        */
        PreparedStatement stmt = null;
        ResultSet rs   = null;
        boolean result = false;

       /* check whether a ragged item with the given id exists
        */
        String sqlStatement = "select 1 "+
        					  "  from RAGGEDITEM RG "+
        					  " WHERE RG.RAGGEDITEM_ID =  ?";
        try
        {

          /* prepare the sql statement object
           */
          stmt = con.prepareStatement(sqlStatement);

         /* set the input parameters from the sql statement
          */
          int idx=1;
          // true only when a row with exactly this id exists in RAGGEDITEM.
          stmt.setLong(idx++, id);

         /* execute the processing statement
          */
          rs = stmt.executeQuery();

         /* get the result
          */
          if(rs.next()) {result=true;}

        }
        catch(Exception e)
        {
          /*  handle and throw the exception
           */
            ExceptionHandlerServer.handle(e);
        }
        finally
        {

          /* close the result set and the statement objects
           */
          DbUtils.close(rs, stmt);
        }

       /* return the result
        */
        return result;
    }


	    
	/**
    * @param 	secondaryID
    *          the id to be checked for raggedItem existance
    * @return 	raggedId,
    *          or -1 if not found
    */
	public long getRaggedItemIDbySecondaryIDIfExists ( String secondaryID ) throws ServerArchipelException {
	
	   Connection con = Transaction.getConnection();

	   PreparedStatement stmt = null;
	   ResultSet rs = null;

	   // When garment ids are not unique over all business units, the match is limited to the
	   // current business unit, and a second parameter is bound.
	   boolean overAllUnique = databaseSettingsCache.isDatabaseSettingsOverAllUniqueGarmentID();

	   String sqlStatement = "select r.raggeditem_id "+
	   						  "from raggeditem r "+
	   						  "where r.secondaryid = ? " + (!overAllUnique ? "and r.businessunit_id = ? " : "") ;

       try {
	
	       stmt = con.prepareStatement(sqlStatement);

	       int idx = 1;
	
	      /* binds the secondary id and, if needed, the current business unit
	       */
	       stmt.setString(idx++, secondaryID);
	       // Bound only when the business unit condition was added to the query.
	       if( !overAllUnique )stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
			
		   rs = stmt.executeQuery();
					
		  /* return the raggedId
		   */
		   if (rs.next()) return rs.getLong(1);
		   
       } catch (Exception e) {

         /* handles the error messages
          */
           ExceptionHandlerServer.handle(e);

       } finally {

         /* closes the used result set and, statement objects
          */
      	   
           DbUtils.close(rs, stmt);
       }

      /* returns the the code to the caller function
       */
      return -1;

	} 
	
	/**
    * @param 	idCodeStr
    *          the primary or secondary id to be checked for raggedItem existance
    * @return 	raggedId,
    *          or -1 if not found
    */
	public long getRaggedItemIDByCode ( String idCodeStr ) throws ServerArchipelException {
		
		   Connection con = Transaction.getConnection();

		   PreparedStatement stmt = null;
		   ResultSet rs = null;

		   // A match on either primary or secondary id is accepted. There is no order by and no
		   // business unit filter, so with several matches the row returned is not fixed.
		   String sqlStatement = "select R.RAGGEDITEM_ID from RAGGEDITEM R where R.PRIMARYID = ? OR R.SECONDARYID = ?";

	       try {
		
		       stmt = con.prepareStatement(sqlStatement);

		       stmt.setString(1, idCodeStr);
		       stmt.setString(2, idCodeStr);
		      
		
		       rs = stmt.executeQuery();
			
			   /* return the raggedId
			   */
			   if (rs.next()) return rs.getLong(1);
		   
	       } catch (Exception e) {

           /* handles the error messages
            */
                ExceptionHandlerServer.handle(e);

       } finally {

           /* closes the used result set and, statement objects
            */
           DbUtils.close(rs, stmt);
       }

       /* returns the the code to the caller function
        */
       return -1;

	}     	
	    
	    
    /**
     * Get the business information from the primary ID of a ragged item if exists
     * @param idCodeStr the ragged items primary ID
     * @return  The ragged items business unit information in the form "code | description"
     *          If the ragged item does not exists this information will be null
     */
    public String getBusinessUnitInformationForRaggedItem(String idCodeStr) throws ServerArchipelException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String result = null;
        

        // Matches on the primary id only. The secondary id is not searched.
        String sqlStatement = " select BU.CODE, BU.DESCRIPTION \n" + 
        "   from RAGGEDITEM R, BUSINESSUNIT BU \n" + 
        "  where R.PRIMARYID = ? \n" + 
        "    and BU.BUSINESSUNIT_ID = R.BUSINESSUNIT_ID ";
        try {
            // Get connection to db
            conn = Transaction.getConnection();

            // Initialize statement
            stmt = conn.prepareStatement(sqlStatement);
            stmt.setString(1, idCodeStr);
                        // Execute query and initialize collection/array list
            rs = stmt.executeQuery();
                // Only the first matching row is used. The result has the form "code |
                // description".
                if (rs.next()) {
                    result = rs.getString(1) + " | " + rs.getString(2);
                
                }
            
        } catch(SQLException sqlException){
                // Only SQLException is caught here. Other exceptions propagate to the caller.
                ExceptionHandlerServer.handleWithLogOnly(sqlException, sqlException.getMessage());
        } finally {

            // Close statement
            DbUtils.close(rs, stmt);
        }
        
        return result;
    }

}
