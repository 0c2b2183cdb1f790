package obvatia.dal.scan;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.Status;
import obvatia.bl.delivery.UnrelatedLoan;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.ActiveStockLocation;
import obvatia.bl.scan.UniqueBundle;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemLostInPlant;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.garment.PDWearerEmploymentLink;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDUniqueItem extends PersistenceDelegate<UniqueItem> {

    private PDCustomer pdCustomer;
    private PDBusinessUnit pdBusinessUnit;
    private PDUniqueItemFlag pdUniqueItemFlag;
    private PDProductListPerCustomer pdProductListPerCustomer;
    private PDWearerEmploymentLink pdWearerEmploymentLink;

    /**
     * Load details
     *
     * @param stmt      Prepared Statement to use
     * @param po Empty Object to load data into  
     * @throws Exception if something goes wrong
     */
    @Override
    public void loadInfo(PreparedStatement stmt, UniqueItem po) throws Exception {
	ResultSet rs = null;
	try {
	    UniqueItem uniqueitem = (UniqueItem) po;
	    stmt.setLong(1, uniqueitem.getID());
	    rs = stmt.executeQuery();
	    if (!rs.next()) {
		// No row for this ID is reported as an SQLException with vendor code 1403 and empty
		// message and state.
		throw new SQLException("", "", 1403);
	    }
	    uniqueitem.setPrimaryID(rs.getString(2));
	    uniqueitem.setIdCodeSequenceNumber(rs.getInt(3));
	    Timestamp statusChangeTime = rs.getTimestamp(4);
	    // wasNull must be checked right after each getter, because it refers only to the last
	    // column read.
	    if (rs.wasNull()) {
		uniqueitem.setStatusChangeDate(null);
	    } else {
		uniqueitem.setStatusChangeDate(statusChangeTime);
	    }
	    Timestamp stayChangeTime = rs.getTimestamp(5);
	    if (rs.wasNull()) {
		uniqueitem.setStayChangeDate(null);
	    } else {
		uniqueitem.setStayChangeDate(stayChangeTime);
	    }
	    Timestamp lastInScanTime = rs.getTimestamp(6);
	    if (rs.wasNull()) {
		uniqueitem.setLastInScanDate(null);
	    } else {
		uniqueitem.setLastInScanDate(lastInScanTime);
	    }
	    Timestamp lastOutScanTime = rs.getTimestamp(7);
	    if (rs.wasNull()) {
		uniqueitem.setLastOutScanDate(null);
	    } else {
		uniqueitem.setLastOutScanDate(lastOutScanTime);
	    }
	    Timestamp lastScanTime = rs.getTimestamp(8);
	    if (rs.wasNull()) {
		uniqueitem.setLastScanDate(null);
	    } else {
		uniqueitem.setLastScanDate(lastScanTime);
	    }
	    // Unlike the scan dates above, this column is read as a date and passed through without a
	    // null check; getDate already returns null for SQL NULL.
	    uniqueitem.setItemInfoUpdateDate(rs.getDate(9));
	    uniqueitem.setPoolItem(rs.getInt(10));
	    uniqueitem.setWashesTotal(rs.getInt(11));
	    uniqueitem.setRepairsTotal(rs.getInt(12));
	    uniqueitem.setRewashTotal(rs.getInt(13));
	    uniqueitem.setCustomerOwned("Y".equals(rs.getString(14)));
	    long businessUnitID = rs.getLong(15);
	    if (rs.wasNull()) {
		uniqueitem.setBusinessUnit(null);
	    } else {
		uniqueitem.setBusinessUnit(new BusinessUnit(businessUnitID));
	    }
	    long statusID = rs.getLong(16);
	    if (rs.wasNull()) {
		uniqueitem.setStatus(null);
	    } else {
		uniqueitem.setStatus(new Status(statusID));
	    }
	    long prevStatusID = rs.getLong(17);
	    if (rs.wasNull()) {
		uniqueitem.setPrevStatus(null);
	    } else {
		uniqueitem.setPrevStatus(new Status(prevStatusID));
	    }
	    long prevStayID = rs.getLong(18);
	    if (rs.wasNull()) {
		uniqueitem.setPrevStay(null);
	    } else {
		uniqueitem.setPrevStay(new Stay(prevStayID));
	    }
	    long stayID = rs.getLong(19);
	    if (rs.wasNull()) {
		uniqueitem.setStay(null);
	    } else {
		uniqueitem.setStay(new Stay(stayID));
	    }
	    long productID = rs.getLong(20);
	    if (rs.wasNull()) {
		uniqueitem.setProduct(null);
	    } else {
		uniqueitem.setProduct(new Product(productID));
	    }
	    long sizeDefinitionID = rs.getLong(21);
	    if (rs.wasNull()) {
		uniqueitem.setSizeDefinition(null);
	    } else {
		uniqueitem.setSizeDefinition(new SizeDefinition(sizeDefinitionID));
	    }
	    long finishingMethodID = rs.getLong(22);
	    if (rs.wasNull()) {
		uniqueitem.setFinishingMethod(null);
	    } else {
		uniqueitem.setFinishingMethod(new FinishingMethod(finishingMethodID));
	    }
	    long relatedCustomerID = rs.getLong(23);
	    if (rs.wasNull()) {
		uniqueitem.setRelatedCustomer(null);
	    } else {
		uniqueitem.setRelatedCustomer(new Customer(relatedCustomerID));
	    }
	    // Columns 24 and 25 are read only for pool items; for other items they are skipped, and
	    // createStatement always binds them as NULL.
	    if (uniqueitem instanceof UniqueItemPool) {
		long distributionPointID = rs.getLong(24);
		if (rs.wasNull()) {
		    ((UniqueItemPool) uniqueitem).setDistributionPoint(null);
		} else {
		    ((UniqueItemPool) uniqueitem).setDistributionPoint(new DistributionPoint(distributionPointID));
		}
		long distributionPointLinkID = rs.getLong(25);
		if (rs.wasNull()) {
		    ((UniqueItemPool) uniqueitem).setLastDistributionPointLink(null);
		} else {
		    ((UniqueItemPool) uniqueitem).setLastDistributionPointLink(
			    new DistributionPointLink(distributionPointLinkID));
		}
	    }
	    uniqueitem.setPlannedDeliveryDate(rs.getDate(26));
	    uniqueitem.setDeliveryFromStock("Y".equals(rs.getString(27)));
	    uniqueitem.setStartRentFrom(rs.getInt(28));
	    long unrelatedLoanID = rs.getLong(29);
	    if (rs.wasNull()) {
		uniqueitem.setUnrelatedLoan(null);
	    } else {
		uniqueitem.setUnrelatedLoan(new UnrelatedLoan(unrelatedLoanID));
	    }
	    uniqueitem.setSystemUserID(rs.getLong(30));
	    uniqueitem.setTimestamp(rs.getTimestamp(31));
	    uniqueitem.setResidualValue(rs.getDouble(32));
	    double replacementPrice = rs.getDouble(33);
	    if (rs.wasNull()) {
		// A NULL replacement price is kept as -999 in memory; createStatement turns -999 back into
		// NULL, so this value must not be used as a real price.
		uniqueitem.setReplacementPrice(-999);
	    } else {
		uniqueitem.setReplacementPrice(replacementPrice);
	    }
	    double residualValueAmount = rs.getDouble(34);
	    if (rs.wasNull()) {
		uniqueitem.setResidualValueAmount(-999);
	    } else {
		uniqueitem.setResidualValueAmount(residualValueAmount);
	    }

	    long activeStockLocationID = rs.getLong(35);
	    if (rs.wasNull()) {
		uniqueitem.setActiveStockLocation(null);
	    } else {
		uniqueitem.setActiveStockLocation(new ActiveStockLocation(activeStockLocationID));
	    }
	    // Lease weeks stays null when the column is NULL rather than 0, so a missing value can be
	    // told apart from zero.
	    int leaseWeeks = rs.getInt(36);
	    if (!rs.wasNull()) {
		uniqueitem.setLeaseWeeks(leaseWeeks);
	    } else {
		uniqueitem.setLeaseWeeks(null);
	    }
	    long wearerEmpLinkID = rs.getLong(37);
	    if (rs.wasNull()) {
		uniqueitem.setLastWearerEmpLink(null);
	    } else {
		uniqueitem.setLastWearerEmpLink(new WearerEmploymentLink(wearerEmpLinkID));
	    }
	    long uniqueBundleID = rs.getLong(38);
	    if (rs.wasNull()) {
		uniqueitem.setUniqueBundle(null);
	    } else {
		uniqueitem.setUniqueBundle(new UniqueBundle(uniqueBundleID));
	    }

	    long substituteProductID = rs.getLong(39);
	    if (rs.wasNull()) {
		uniqueitem.setSubstituteProduct(null);
	    } else {
		uniqueitem.setSubstituteProduct(new Product(substituteProductID));
	    }
	    long substituteSizeDefinitionID = rs.getLong(40);
	    if (rs.wasNull()) {
		uniqueitem.setSubstituteSizeDefinition(null);
	    } else {
		uniqueitem.setSubstituteSizeDefinition(new SizeDefinition(substituteSizeDefinitionID));
	    }
	    long substituteWorkOrderLineID = rs.getLong(41);
	    if (rs.wasNull()) {
		uniqueitem.setSubstituteWorkOrderLine(null);
	    } else {
		uniqueitem.setSubstituteWorkOrderLine(new WorkOrderLine(substituteWorkOrderLineID));
	    }
	    uniqueitem.setBatchNumber(rs.getString(42));
	    uniqueitem.setExpirationDate(rs.getDate(43));
	    uniqueitem.setLastDeliveryNoteNumber(rs.getLong(44));
	    long lastID = rs.getLong(45);
	    if (!rs.wasNull()) {
		uniqueitem.setReplacementWorkOrder(new WorkOrder(lastID));
	    } else {
		uniqueitem.setReplacementWorkOrder(null);
	    }
	} finally {
	    DbUtils.close(rs);
	}
    }

    /**
     * Load related details
     *
     * @param po Loaded UniqueItem Object
     * @throws  ServerArchipelException if something goes wrong
     */
    @Override
    public void loadDetails(UniqueItem po) throws ServerArchipelException {

	UniqueItem uniqueitem = (UniqueItem) po;

	// Product, size definition, status and stay are loaded without a null check, unlike the
	// optional references below, so loadInfo must have set them.
	genericLoad(uniqueitem.getProduct());

	genericLoadInfo(uniqueitem.getSizeDefinition());

	if (uniqueitem.getFinishingMethod() != null) {
	    genericLoadInfo(uniqueitem.getFinishingMethod());
	}

	genericLoadInfo(uniqueitem.getStatus());

	genericLoadInfo(uniqueitem.getStay());

	if (uniqueitem.getPrevStatus() != null) {
	    genericLoadInfo(uniqueitem.getPrevStatus());
	}

	if (uniqueitem.getPrevStay() != null) {
	    genericLoadInfo(uniqueitem.getPrevStay());
	}

	if (uniqueitem.getUnrelatedLoan() != null) {
	    genericLoadInfo(uniqueitem.getUnrelatedLoan());
	}

	uniqueitem.setAllUniqueItemModifications(loadAllModifications(uniqueitem.getID()));
	uniqueitem.setAllUniqueItemActiveFlags(pdUniqueItemFlag.loadAll(uniqueitem.getID(), true));
	uniqueitem.setAllUniqueItemFlags(pdUniqueItemFlag.loadAll(uniqueitem.getID(), false));

	// Create and load the fixed info
	UniqueItemFixedInfo uniqueItemFixedInfo = new UniqueItemFixedInfo(uniqueitem.getID());
	uniqueitem.setUniqueItemFixedInfo(uniqueItemFixedInfo);
	genericLoad(uniqueitem.getUniqueItemFixedInfo());

	loadSecondaryIDInfo(uniqueitem);

	if (uniqueitem.getRelatedCustomer() != null) {
            uniqueitem.setRelatedCustomer(pdCustomer.getCustomerMinimalInfo(uniqueitem.getRelatedCustomer().getID()));
	}

	if (uniqueitem.getLastWearerEmpLink() != null) {
	    pdWearerEmploymentLink.loadRelatedInfo(Transaction.getConnection(), uniqueitem.getLastWearerEmpLink());
	}

	// Runs after the fixed info and related customer are loaded; it needs product and size
	// definition set.
	loadDetailsForBNL(uniqueitem);

	// Replaces the bare business unit with one carrying code and description; a NULL business unit
	// column would fail here.
	uniqueitem.setBusinessUnit(pdBusinessUnit.getBusinessUnitCodeAndDesc(uniqueitem.getBusinessUnit().getID()));
	uniqueitem.setAllLostInPlantInfo(genericLoadAll(uniqueitem.getID(), UniqueItemLostInPlant.class));
	// Depends on the lost-in-plant list set on the line before.
	uniqueitem.setLost(islost(uniqueitem.getAllLostInPlantInfo()));
    }

    /**
     * An item counts as lost when any non-null lost-in-plant entry has loss status 0; a null or
     * empty list means not lost.
     */
    private boolean islost(List<UniqueItemLostInPlant> allLostInPlantInfo) {
	return allLostInPlantInfo != null && !allLostInPlantInfo.isEmpty()
		? allLostInPlantInfo.stream().anyMatch(p -> p != null && p.getLossStatus() == 0)
		: false;
    }

    /**
     * Load related details needed for BNL
     *
     * @param po the loaded UniqueItem object
     * @throws  ServerArchipelException if something goes wrong
     */
    public void loadDetailsForBNL(PersistentObject po) throws ServerArchipelException {
	// Shortcut that passes true as the load-info flag to the product list lookup.
	loadDetailsForBNL(po, true);
    }

	/**
	 * Only acts when isBNL() holds: finds the customer through the distribution point for pool
	 * items, or through the wearer for non-pool items, then copies the allow-to-replace flag from
	 * that customer's current product list entry.
	 */
	public void loadDetailsForBNL(PersistentObject po, boolean bLoadInfo) throws ServerArchipelException {

		UniqueItem uniqueitem = (UniqueItem) po;

		if (isBNL()) {
			// Stays -1 when the item has no distribution point or no non-pool row; that -1 is
			// passed on as the customer to the product list lookup.
			long customerID = -1;
			if (uniqueitem instanceof UniqueItemPool) {
				DistributionPoint dip = ((UniqueItemPool) uniqueitem).getDistributionPoint();
				if (dip != null) {
					genericLoadInfo(dip);
					genericLoadInfo(dip.getDepartment());
					customerID = dip.getDepartment().getCustomer().getID();
				}
			} else {
				// The cast below happens only after the non-pool row is confirmed to exist for
				// this ID.
				if (uniqueItemNonPoolExists(uniqueitem.getID())) {
					UniqueItemNonPool uinp = ((UniqueItemNonPool) uniqueitem);
					// Each level of the wearer chain is loaded only if the one beneath it is
					// missing, so data already present is not read again.
					if (uinp.getWearerEmployment() == null) {
						genericLoadInfo(uinp);
					}
					if (uinp.getWearerEmployment().getWearer() == null) {
						genericLoadInfo(uinp.getWearerEmployment());
					}
					if (uinp.getWearerEmployment().getWearer().getCustomer() == null) {
						genericLoadInfo(uinp.getWearerEmployment().getWearer());
					}
					customerID = uinp.getWearerEmployment().getWearer().getCustomer().getID();
				}
			}
			// Looks up the product list as of today; a missing finishing method is passed as -1,
			// and the next -1 argument is passed as is.
			ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(Date.valueOf(LocalDate.now()),
					customerID, uniqueitem.getProduct().getID(), uniqueitem.getSizeDefinition().getID(),
					uniqueitem.getFinishingMethod() != null ? uniqueitem.getFinishingMethod().getID() : -1, -1, bLoadInfo, true);
			// When no product list entry is found, the allow-to-replace flag keeps its existing
			// value.
			if (plpc != null) {
				uniqueitem.setAllowToReplaceInActivePLPC(plpc.isAllowToReplace());
			}
		}
	}
    
    
    /**
     * Create a new or update a record in the database.
     *
     *
     * @param stmt Prepared Statement to use
     * @param po the object to be created
     * @param sysUserID System User ID that initiates this creation operation
     * @param createOperation if true, it is create operation, otherwise it is store
     * @return ID of created object
     * @throws Exception if something goes wrong
     */
    public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation)
	    throws Exception {
	long id = 0;
	int rows = 0;

	int index = 1; //Parameterindex of prepared statement

	UniqueItem uniqueitem = (UniqueItem) po;

	// A reissue keeps its existing ID even on create, so a new ID is drawn only for a plain
	// create; the ID is set on the object before binding so later link creation can use it.
	if (createOperation && (!uniqueitem.isReissue())) {
	    // It is a create operation, produce a new ID
	    // It it's reisue keep the id
	    id = getTableNextID(Transaction.getConnection(), "UNIQUEITEM");
	    stmt.setLong(index++, id);
	    po.setID(id);
	}

	// Reissue binds the old ID as the first parameter, the same slot a new ID takes on a plain
	// create; index therefore ends at 2 on any create and at 1 on a store that is not a reissue.
	if (uniqueitem.isReissue()) {
	    // It it's reisue the process uses the old ID
	    stmt.setLong(index++, uniqueitem.getID());
	    id = uniqueitem.getID();

	}

	// Parameters continue from the index left by the ID handling above; the order must match the
	// statement's column list.
	createStatement(stmt, sysUserID, createOperation, index, uniqueitem);

	rows = stmt.executeUpdate();
	// An update that matched no row is reported with vendor code 1403, the same code loadInfo uses
	// for a missing row.
	if (!createOperation && rows == 0) {
	    throw new SQLException("", "", 1403);
	}

	// A plain create makes new link rows; a reissue or store updates existing ones, since the rows
	// for that ID already exist.
	if (createOperation) {
	    if (!uniqueitem.isReissue()) {
		createLink(Transaction.getConnection(), uniqueitem, sysUserID);
	    } else {
		storeLink(Transaction.getConnection(), uniqueitem, sysUserID);
	    }
	} else {
	    storeLink(Transaction.getConnection(), uniqueitem, sysUserID);
	}

	return id;

    }

    /**
     *
     * Fills the parameters of the prepared statement.
     *
     * @param stmt Prepared Statement to use
     * @param sysUserID System User ID that initiates this creation operation
     * @param createOperation if true, it is create/reissue operation, otherwise it is store
     * @param index Parameterindex of prepared statement
     * @param uniqueitem The unique item object to be stored / created
     * @throws SQLException if something go wrong
     */
    public static void createStatement(PreparedStatement stmt, long sysUserID, boolean createOperation, int index,
	    UniqueItem uniqueitem) throws SQLException {

	stmt.setString(index++, uniqueitem.getPrimaryID());

	stmt.setInt(index++, uniqueitem.getIdCodeSequenceNumber());

	if (uniqueitem.getStatusChangeDate() == null) {
	    // Null scan dates are bound as NULL with type DATE, while set values are bound as
	    // timestamps.
	    stmt.setNull(index++, java.sql.Types.DATE);
	} else {
	    stmt.setTimestamp(index++, uniqueitem.getStatusChangeDate());
	}

	if (uniqueitem.getStayChangeDate() == null) {
	    stmt.setNull(index++, java.sql.Types.DATE);
	} else {
	    stmt.setTimestamp(index++, uniqueitem.getStayChangeDate());
	}

	if (uniqueitem.getLastInScanDate() == null) {
	    stmt.setNull(index++, java.sql.Types.DATE);
	} else {
	    stmt.setTimestamp(index++, uniqueitem.getLastInScanDate());
	}

	if (uniqueitem.getLastOutScanDate() == null) {
	    stmt.setNull(index++, java.sql.Types.DATE);
	} else {
	    stmt.setTimestamp(index++, uniqueitem.getLastOutScanDate());
	}

	if (uniqueitem.getLastScanDate() == null) {
	    stmt.setNull(index++, java.sql.Types.DATE);
	} else {
	    stmt.setTimestamp(index++, uniqueitem.getLastScanDate());
	}

	stmt.setDate(index++, uniqueitem.getItemInfoUpdateDate());

	stmt.setInt(index++, uniqueitem.getPoolItem());

	stmt.setInt(index++, uniqueitem.getWashesTotal());

	stmt.setInt(index++, uniqueitem.getRepairsTotal());

	stmt.setInt(index++, uniqueitem.getRewashTotal());

	stmt.setString(index++, uniqueitem.isCustomerOwned() ? "Y" : "N");

	if (uniqueitem.getBusinessUnit() == null) {
	    stmt.setNull(index++, java.sql.Types.NUMERIC);
	} else {
	    stmt.setLong(index++, uniqueitem.getBusinessUnit().getID());
	}

	if (uniqueitem.getStatus() == null) {
	    stmt.setNull(index++, java.sql.Types.NUMERIC);
	} else {
	    stmt.setLong(index++, uniqueitem.getStatus().getID());
	}

	if (uniqueitem.getPrevStatus() == null) {
	    stmt.setNull(index++, java.sql.Types.NUMERIC);
	} else {
	    stmt.setLong(index++, uniqueitem.getPrevStatus().getID());
	}

	if (uniqueitem.getPrevStay() == null) {
	    stmt.setNull(index++, java.sql.Types.NUMERIC);
	} else {
	    stmt.setLong(index++, uniqueitem.getPrevStay().getID());
	}

	if (uniqueitem.getStay() == null) {
	    stmt.setNull(index++, java.sql.Types.NUMERIC);
	} else {
	    stmt.setLong(index++, uniqueitem.getStay().getID());
	}

	if (uniqueitem.getProduct() == null) {
	    stmt.setNull(index++, java.sql.Types.NUMERIC);
	} else {
	    stmt.setLong(index++, uniqueitem.getProduct().getID());
	}

	if (uniqueitem.getSizeDefinition() == null) {
	    stmt.setNull(index++, java.sql.Types.NUMERIC);
	} else {
	    stmt.setLong(index++, uniqueitem.getSizeDefinition().getID());
	}

	if (uniqueitem.getFinishingMethod() == null) {
	    stmt.setNull(index++, java.sql.Types.NUMERIC);
	} else {
	    stmt.setLong(index++, uniqueitem.getFinishingMethod().getID());
	}

	if (uniqueitem.getRelatedCustomer() == null) {
	    stmt.setNull(index++, java.sql.Types.NUMERIC);
	} else {
	    stmt.setLong(index++, uniqueitem.getRelatedCustomer().getID());
	}

	// Non-pool items always write NULL for distribution point and last link, keeping the parameter
	// count the same for both kinds of item.
	if (uniqueitem instanceof UniqueItemPool uip) {

	    // Distribution point
	    if (uip.getDistributionPoint() == null) {
		stmt.setNull(index++, java.sql.Types.NUMERIC);
	    } else {
		stmt.setLong(index++, uip.getDistributionPoint().getID());
	    }

	    // Last DistributionPointLink
	    if (uip.getLastDistributionPointLink() == null) {
		stmt.setNull(index++, java.sql.Types.NUMERIC);
	    } else {
		stmt.setLong(index++, uip.getLastDistributionPointLink().getID());
	    }

	} else {
	    // distributionPoint
	    stmt.setNull(index++, java.sql.Types.NUMERIC);
	    // lastDistributionPointLink
	    stmt.setNull(index++, java.sql.Types.NUMERIC);
	}

	stmt.setDate(index++, uniqueitem.getPlannedDeliveryDate());

	stmt.setString(index++, uniqueitem.isDeliveryFromStock() ? "Y" : "N");

	stmt.setInt(index++, uniqueitem.getStartRentFrom());

	if (uniqueitem.getUnrelatedLoan() == null) {
	    stmt.setNull(index++, java.sql.Types.NUMERIC);
	} else {
	    stmt.setLong(index++, uniqueitem.getUnrelatedLoan().getID());
	}

	stmt.setLong(index++, sysUserID);

	// The row timestamp is always the current time at binding, not the value read into the object.
	stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));

	stmt.setDouble(index++, uniqueitem.getResidualValue());

	// Mirrors loadInfo: -999 stands for a NULL replacement price, so an item loaded with NULL is
	// written back as NULL.
	if (uniqueitem.getReplacementPrice() == -999) {
	    stmt.setNull(index++, java.sql.Types.NUMERIC);
	} else {
	    stmt.setDouble(index++, uniqueitem.getReplacementPrice());
	}

	if (uniqueitem.getResidualValueAmount() == -999) {
	    stmt.setNull(index++, java.sql.Types.NUMERIC);
	} else {
	    stmt.setDouble(index++, uniqueitem.getResidualValueAmount());
	}

	if (uniqueitem.getActiveStockLocation() == null) {
	    stmt.setNull(index++, java.sql.Types.NUMERIC);
	} else {
	    stmt.setLong(index++, uniqueitem.getActiveStockLocation().getID());
	}

	if (uniqueitem.getLeaseWeeks() == null) {
	    stmt.setNull(index++, java.sql.Types.NUMERIC);
	} else {
	    stmt.setInt(index++, uniqueitem.getLeaseWeeks());
	}

	if (uniqueitem.getLastWearerEmpLink() == null) {
	    stmt.setNull(index++, java.sql.Types.NUMERIC);
	} else {
	    stmt.setLong(index++, uniqueitem.getLastWearerEmpLink().getID());
	}

	if (uniqueitem.getUniqueBundle() == null) {
	    stmt.setNull(index++, java.sql.Types.NUMERIC);
	} else {
	    stmt.setLong(index++, uniqueitem.getUniqueBundle().getID());
	}

	if (uniqueitem.getSubstituteProduct() == null) {
	    stmt.setNull(index++, java.sql.Types.NUMERIC);
	} else {
	    stmt.setLong(index++, uniqueitem.getSubstituteProduct().getID());
	}

	if (uniqueitem.getSubstituteSizeDefinition() == null) {
	    stmt.setNull(index++, java.sql.Types.NUMERIC);
	} else {
	    stmt.setLong(index++, uniqueitem.getSubstituteSizeDefinition().getID());
	}

	if (uniqueitem.getSubstituteWorkOrderLine() == null) {
	    stmt.setNull(index++, java.sql.Types.NUMERIC);
	} else {
	    stmt.setLong(index++, uniqueitem.getSubstituteWorkOrderLine().getID());
	}

	stmt.setString(index++, uniqueitem.getBatchNumber());
	stmt.setDate(index++, uniqueitem.getExpirationDate());

	// Zero or negative delivery note numbers are written as NULL, so an item loaded from a NULL
	// column (read as 0) keeps NULL on store.
	if (uniqueitem.getLastDeliveryNoteNumber() <= 0) {
	    stmt.setNull(index++, java.sql.Types.NUMERIC);
	} else {
	    stmt.setLong(index++, uniqueitem.getLastDeliveryNoteNumber());
	}

	if (uniqueitem.getReplacementWorkOrder() == null) {
	    stmt.setNull(index++, java.sql.Types.NUMERIC);
	} else {
	    stmt.setLong(index++, uniqueitem.getReplacementWorkOrder().getID());
	}

	// On store the ID is bound as the last parameter, after all column values, so it matches a
	// WHERE clause placed after the SET list.
	if (!createOperation) {
	    stmt.setLong(index++, uniqueitem.getID());
	}

    }

    /**
     * Create a new record in the database.
     *
     *
     * @param stmt Prepared Statement to use
     * @param po the object to be created
     * @param sysUserID System User ID that initiates this creation operation
     * @return ID of created object
     * @throws Exception if something goes wrong
     */
    @Override
    public long create(PreparedStatement stmt, UniqueItem po, long sysUserID)
	    throws Exception {

	return createOrStore(stmt, po, sysUserID, true);

    }


    /**
     * Store an updated record in the database.
     *
     *
     * @param stmt Prepared Statement to use
     * @param po the object to be stored
     * @param sysUserID System User ID that initiates this store operation
     * @throws Exception if something goes wrong
     */
    @Override
    public void store(PreparedStatement stmt, UniqueItem po, long sysUserID)
	    throws Exception {
	// Runs before any parameters are bound, so changes it makes to the item are written in this
	// update.
	actionsBeforeStore(po);

	createOrStore(stmt, po, sysUserID, false);
    }

}
