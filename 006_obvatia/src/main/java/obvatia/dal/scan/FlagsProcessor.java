/*
 * Puts or removes one flag on a filtered batch of unique items, and reworks the return and
 * decrease flags of a wearer inventory when its maximum changes. putUniqueItemsFlag opens one
 * scrollable query, counts its rows, then calls processFlags again and again on the same open
 * ResultSet and progress listener, each call handling up to 1000 items and returning the running
 * count. processAttachOrRemoveFlags compares the old circulation or maximum with the new maximum
 * and the free-of-charge quantities, counts items already flagged, and attaches or removes flags.
 * It then stores the wearer inventory. The attach and remove helpers go to merchandise buyout
 * processing when that module is on and the product list allows return to stock mode 4, and
 * otherwise to PDWearerInventory.
 */
package obvatia.dal.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.billing.MBYOProcessing;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerExtraInfo;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFlag;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.bl.scan.UniqueItemsSelectFilter;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.garment.PDWearerInventory;
import obvatia.dto.billing.FlagsProcessingDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Locale;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Performs batch flag processing.
 */
@Service
@Scope("prototype")
public class FlagsProcessor implements MethodObject {

	/**
	 * pdUniqueItemFlag builds the batch query and writes or deletes item flags, pdScan supplies
	 * the flagged-item counts, pdWearerInventory handles the non-buyout flagging and the final
	 * store, and pdProductListPerCustomer supplies the product list row that picks the buyout
	 * path.
	 */
	private PDUniqueItemFlag pdUniqueItemFlag;
	private PDScan pdScan;
	private PDWearerInventory pdWearerInventory;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	private PDProductListPerCustomer pdProductListPerCustomer;

	/**
	 * This method puts one flag "bPutFlag == true" or removes a flag "bPutFlag == false" to/from multiple unique item.
	 */
	public void putUniqueItemsFlag(CallbackObject pl, boolean bPutFlag, Flag flag, String flagRemark, Date flagDate, final UniqueItemsSelectFilter filter)
	throws ServerArchipelException {
		// Separates the item text from the note added when the flag was already present or absent.
		final String TAB = "\t";
		int uniqueItemsNr = 0;
		int counter = 0;
		ResultSet rs = null;
		Connection con = Transaction.getConnection();
		String sqlStatement;
		PreparedStatement stmt = null;
		// One listener wraps the caller's callback and is passed into every processFlags call, so
		// the bar and the messages build up across all chunks.
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		ArrayList<Object> bindVariables = new ArrayList<Object>();
		pdUniqueItemFlag.setMessagesPutUniqueItemsFlag(proxyPL, filter, bPutFlag, flag, flagRemark, flagDate);

		try {
			// The builder fills bindVariables in placeholder order; they are bound below from
			// index 1 because JDBC parameters are 1-based.
			sqlStatement = pdUniqueItemFlag.getUniqueItemsCollectionExtended(filter, bPutFlag, flag.getID(), bindVariables);

			// Scroll-insensitive so that last(), getRow() and beforeFirst() can count the rows up
			// front; a forward-only cursor would not allow last().
			stmt = con.prepareStatement(sqlStatement, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			for (int i = 0; i < bindVariables.size(); i++) {
				stmt.setObject(i + 1, bindVariables.get(i));
			}
			rs = stmt.executeQuery();

			// With an empty result getRow() gives 0, the loop never runs and the total reported is
			// 0.
			rs.last();
			uniqueItemsNr = rs.getRow(); // Get no rows
			rs.beforeFirst();

			// The bar is sized to every row, including rows that processFlags later skips, which
			// still advance it.
			proxyPL.setNoOfUnitsBar(uniqueItemsNr);

			while (counter < uniqueItemsNr && !rs.isAfterLast()) {
				// Each call runs in its own committed transaction and returns the updated counter
				// after at most 1000 processed items, so the loop resumes on the same open
				// ResultSet. Skipped items are not counted, so if any are skipped the counter can
				// stay below the row count after the ResultSet is exhausted; the loop therefore
				// also stops once the cursor is past the last row.
				counter = runThroughProxy(this).processFlags(bPutFlag, flag, flagRemark, flagDate, filter, TAB, counter, rs, proxyPL);
			}
		} catch (ProcessCancelledException pce) {
			// Cancellation is rethrown as is, while other failures go to ExceptionHandlerServer.
			// In both cases the finally block still reports the count so far and ends the process.
			throw pce;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// We print out a message to state what has been done in total
			proxyPL.setMessage((bPutFlag ? getPutRemoveFlagsInBatchResourceBundle().getString("lblTitle_Total_flags_put") //$NON-NLS-1$
					: getPutRemoveFlagsInBatchResourceBundle().getString("lblTitle_Total_flags_removed")) //$NON-NLS-1$
					+ ": " + counter);
			// Always closes the progress session, even after a failure.
			proxyPL.endProcess(ServerSessionMgr.getCurrentSession());
		}
	}

	/**
	 * Reads rows with rs.next() from wherever the previous call left the cursor, and returns the
	 * updated running count. The 1000 check uses the running total, not a per-call count: with
	 * 2500 rows and nothing skipped, the calls return 1000, 2000 and then 2500 once the rows run
	 * out.
	 */
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public int processFlags(boolean bPutFlag, Flag flag, String flagRemark, final Date flagDate, final UniqueItemsSelectFilter filter, final String TAB,
			int counter, ResultSet rs, ProxyCallbackProgressListener proxyPL) throws SQLException, ServerArchipelException {
		UniqueItem uniqueitem = null;

		// The item type decides which columns are read: on-site items use columns 15 to 18 and,
		// when a wearer employment exists, 10 to 14. Pool items read 10 to 14 only for pool item
		// types 2 and 3.
		if (filter.isPersonalizedGarments()) {
			uniqueitem = new UniqueItemNonPool(-1);
		} else {
			uniqueitem = new UniqueItemPool(-1);
		}
		// These holder objects are built once per call and reused for every row; each row
		// overwrites the fields it uses before the item text is built.
		Product p = new Product();
		SizeDefinition sd = new SizeDefinition();
		FinishingMethod fm = new FinishingMethod();
		Customer c = new Customer();
		Department d = new Department();
		DistributionPoint dp = new DistributionPoint();
		WearerEmployment we = new WearerEmployment();
		Wearer w = new Wearer();
		// Counts consecutive rows sharing one WI_ID. The count restarts whenever WI_ID differs
		// from the previous row's, so the per-wearer limits work on runs of equal WI_ID.
		long prevWearerInventoryID = -1;
		long noOfItemsPerWI = 0;

		while (rs.next()) {
			// Column positions are fixed by the query from getUniqueItemsCollectionExtended; the
			// trailing comments name each column.
			long id = rs.getLong(1); // R_ID
			uniqueitem.setID(id);
			p.setID(rs.getLong(2)); // P_ID
			p.setCode(rs.getString(3)); // P_CODE
			uniqueitem.setProduct(p);
			sd.setID(rs.getLong(4)); // SD_ID
			sd.setCode(rs.getString(5)); // SD_CODE
			uniqueitem.setSizeDefinition(sd);
			id = rs.getLong(6); // FM_ID
			// wasNull refers to the getLong just above. A null FM_ID means no finishing method,
			// and the item text then shows an empty finishing field.
			if (rs.wasNull()) {
				uniqueitem.setFinishingMethod(null);
				fm.setCode(null);
			} else {
				fm.setID(id);
				fm.setCode(rs.getString(7)); // FM_CODE
				uniqueitem.setFinishingMethod(fm);
			}
			uniqueitem.setPrimaryID(rs.getString(8)); // RASSETID
			uniqueitem.setSecondaryID(rs.getString(9)); // METABOXCODE
			// Only for on-site inventory
			if (uniqueitem instanceof UniqueItemNonPool) {
				// A null WE_ID leaves the item without a wearer employment, and its text starts
				// with ",,," in place of customer, department and wearer.
				id = rs.getLong(15); // WE_ID
				if (rs.wasNull()) {
					((UniqueItemNonPool) uniqueitem).setWearerEmployment(null);
				} else {
					we.setID(id);
					((UniqueItemNonPool) uniqueitem).setWearerEmployment(we);
					w.setID(rs.getLong(16)); // W_ID
					w.setWearerNumber(rs.getLong(17)); // W_NUMBER
					// WI_ID is read only for filter type 3, and only then do the
					// per-wearer-inventory limits further down apply.
					if (filter.getFilterType() == 3) {
						id = rs.getLong(18); // WI_ID
						if (!rs.wasNull()) {
							((UniqueItemNonPool) uniqueitem).setWearerInventory(new WearerInventory(id));
						} else {
							((UniqueItemNonPool) uniqueitem).setWearerInventory(null);
						}
					}
					we.setWearer(w);

					c.setID(rs.getLong(10)); // C_ID
					c.setNumber(rs.getLong(11)); // C_NUMBER
					w.setCustomer(c);
					d.setID(rs.getLong(12)); // D_ID
					d.setNumber(rs.getLong(13)); // D_NUMBER
					dp.setDepartment(d);
					dp.setID(rs.getLong(14)); // DP_ID
					we.setDistributionPoint(dp);
					((UniqueItemNonPool) uniqueitem).setWearerEmployment(we);
				}
			}
			// Only for pool inventory (global pool items have no related objects)
			else {
				// Type 2 links only a related customer and type 3 a distribution point with
				// department and customer. For any other type no relation is set and the text has
				// no leading customer or department fields.
				if (filter.getPoolItemsType() == 2) {
					c.setID(rs.getLong(10)); // C_ID
					c.setNumber(rs.getLong(11)); // C_NUMBER
					((UniqueItemPool) uniqueitem).setRelatedCustomer(c);
				}
				if (filter.getPoolItemsType() == 3) {
					c.setID(rs.getLong(10)); // C_ID
					c.setNumber(rs.getLong(11)); // C_NUMBER

					d.setID(rs.getLong(12)); // D_ID
					d.setNumber(rs.getLong(13)); // D_NUMBER

					dp.setID(rs.getLong(14)); // DP_ID
					dp.setDepartment(d);

					d.setCustomer(c);
					((UniqueItemPool) uniqueitem).setDistributionPoint(dp);
				}
			}

			// For an on-site item with an employment and no finishing method, the text takes the
			// form "12,3,456,P1,M,,A100": customer, department, wearer, product, size, empty
			// finishing method, primary id.
			String itemText = "";

			// Add Wearer to message (if it is an on-site item)
			if (uniqueitem instanceof UniqueItemNonPool) {
				UniqueItemNonPool ui = (UniqueItemNonPool) uniqueitem;
				if (ui.getWearerEmployment() != null) {
					itemText += ui.getWearerEmployment().getWearer().getCustomer().getNumber() + ","
							+ ui.getWearerEmployment().getDistributionPoint().getDepartment().getNumber()
							+ "," + ui.getWearerEmployment().getWearer().getWearerNumber() + ",";
				} else {
					itemText += ",,,";
				}
			} else {
				UniqueItemPool ui = (UniqueItemPool) uniqueitem;
				if (filter.getPoolItemsType() == 2) {
					itemText += ui.getRelatedCustomer().getNumber() + ",";
				} else if (filter.getPoolItemsType() == 3) {
					itemText += ui.getDistributionPoint().getDepartment().getCustomer().getNumber() + ","
							+ ui.getDistributionPoint().getDepartment().getNumber() + ",";
				}
			}

			itemText += uniqueitem.getProduct().getCode() + "," + uniqueitem.getSizeDefinition().getCode() + ",";
			itemText += (uniqueitem.getFinishingMethod() == null ? "," : uniqueitem.getFinishingMethod().getCode() + ",");
			itemText += uniqueitem.getPrimaryID();

			// Only for on site items
			if (uniqueitem instanceof UniqueItemNonPool && filter.getFilterType() == 3) {
				// -1 marks an item with no wearer inventory; such items bypass both limits below.
				long idWI = -1;
				if ((((UniqueItemNonPool) uniqueitem).getWearerInventory()) != null) {
					idWI = (((UniqueItemNonPool) uniqueitem).getWearerInventory()).getID();
				}

				// If the previous WI_ID <> current WI_ID then the noOfItemsPerWI counter can be reset since the
				// next WearerInventory record has been reached.
				if (idWI != -1L) {
					// Example with at most 2 per wearer and 1 left unflagged: for three rows with
					// the same WI_ID the count runs 1, 2, 3. Row 1 is left unflagged, row 2 is
					// processed and row 3 is skipped.
					if (idWI != prevWearerInventoryID) {
						prevWearerInventoryID = idWI;
						noOfItemsPerWI = 1;
					} else {
						noOfItemsPerWI++;
					}

					// Skip items beyond the maximum number per wearer inventory
					if (filter.getFlagFilterItemsPerWearer() > 0) {
						if (noOfItemsPerWI > filter.getFlagFilterItemsPerWearer()) {
							// Skipped items move the bar but are not added to counter and produce
							// no message.
							proxyPL.incrementBar();
							continue;
						}
					}

					// Leave the first <n> items per wearer inventory without the flag
					if (filter.getFlagFilterItemsUnFlagged() > 0) {
						// If a held-back item already carries the flag, the count is lowered by
						// one, so it does not use up the unflagged quota. With a quota of 1 and
						// row 1 already flagged, row 2 is also held back and row 3 becomes the
						// first processed.
						if (noOfItemsPerWI <= filter.getFlagFilterItemsUnFlagged()) {
							try // Unique item that's already flagged with given flag, then count one time more.
							{
								UniqueItemFlag uifex = pdUniqueItemFlag.getUniqueItemFlag(uniqueitem.getID(), flag.getID(), false);
								if (uifex != null) {
									noOfItemsPerWI -= 1;
								}
							} catch (Exception ex) {
								// A failed lookup is only logged; the item is still held back.
								ExceptionHandlerServer.handleWithLogOnly(ex, "");
							}

							proxyPL.incrementBar();
							continue;
						}

					}
				}
			}

			// A new flag instance for every unique item
			UniqueItemFlag uif = new UniqueItemFlag(flag, flagDate, flagRemark);

			// Any SQLException other than the codes handled below leaves processFlags and reaches
			// the generic handler in putUniqueItemsFlag.
			try {
				if (bPutFlag) {
					pdUniqueItemFlag.createUniqueItemFlag(uniqueitem.getID(), uif);
				} else {
					pdUniqueItemFlag.removeUniqueItemFlag(uniqueitem.getID(), uif.getID());
				}
				proxyPL.setMessage(itemText);
			} catch (SQLException sqle) {
				// Error codes 1 and -1 are reported with the "already has" text, and 1403 with the
				// "does not have" text. In both cases the item still falls through to counter++,
				// so it counts toward the total.
				if (sqle.getErrorCode() == 1 || sqle.getErrorCode() == -1) // When it already exists or it isn't unique

				{
					itemText += TAB + getPutRemoveFlagsInBatchResourceBundle().getString("msbItem_already_has_the");
					proxyPL.setMessage(itemText);
				} else if (sqle.getErrorCode() == 1403) {
					itemText += TAB + getPutRemoveFlagsInBatchResourceBundle().getString("msbItem_does_not_have");
					proxyPL.setMessage(itemText);
				} else {
					// Rethrow.
					throw sqle;
				}
			}
			// counter includes items whose put or remove was reported as already done or not
			// present.
			counter++;
			proxyPL.incrementBar();

			if (counter % 1000 == 0) // Return every 1000 items so that this transaction gets committed
			{
				return counter;
			}
		} // while (rs.next())

		// Reached when the ResultSet is exhausted; the cursor is then past the last row, so the
		// caller's loop ends even if counter is below the row count.
		return counter;
	}

	/**
	 * Looked up on every call using the server's default locale.
	 */
	private ABSResourceBundle getPutRemoveFlagsInBatchResourceBundle() {
		return ABSResourceBundle.getBundle("PutRemoveFlagsInBatch_Res", Locale.getDefault());
	}

	// Check number of items flagged for decrease qty
	public int getNoOfItemsForDecreaseFlag(long wiID, Boolean free) throws ServerArchipelException {

		// Sums unique and non-unique items of one wearer inventory that carry the decrease flag.
		// free is a Boolean and is passed through unchanged to both counts.
		int items = pdScan.getNoOfUniqueItemNonPoolWithDecreaseFlag(wiID, free);
		items += pdScan.getNoOfNonUniqueItemWithDecreaseFlag(wiID, free);

		return items;
	}

	// Flag replacement - Check number of items flagged for replacement
	public int getNoOfItemsForBothReplacementFlag(long wiID, boolean selectionOnDate, Boolean free) throws ServerArchipelException {

		// Sums unique and non-unique items with a replacement flag; selectionOnDate and free are
		// passed through unchanged.
		int items = pdScan.getNoOfUniqueItemsWithReplacementFlag(wiID, selectionOnDate, free);
		items += pdScan.getNoOfNonUniqueItemsWithReplacementFlag(wiID, selectionOnDate, free);

		return items;
	}

	// Check number of items with customer owned flag
	public int getNoOfItemsCustomerOwned(long wiID, boolean free) throws ServerArchipelException {
		// Counts only unique items with the customer-owned flag.
		return pdScan.getNoOfUniqueItemsCustomerOwned(wiID, free);
	}

	// Used by processAttachOrRemoveFlags
	public int attachOrRemoveFlagUniqueItem(WearerInventory wi, boolean remove, Boolean forFree, Wearer wearer, ProductListPerCustomer plpc)
			throws ServerArchipelException {
		// The buyout path needs the module, a product list row and allowReturnToStock equal to 4.
		// On attach, the remaining decrease quantity is lowered by the number flagged and floored
		// at 0: maximum 5 with 3 flagged leaves 2, and with 7 flagged leaves 0. On remove, all
		// buyout rows of the inventory are deleted and the quantity becomes 0. The wearer argument
		// is used only on the other path.
		boolean hasMBYO = hasModule(ABSModules.MERCHANDISEBUYOUTCHARGE);
		if (hasMBYO && plpc != null && plpc.getAllowReturnToStock() == 4) {
			MBYOProcessing mbyoProcessing = getBean(MBYOProcessing.class);
			int qtyFlaggedMBYO = 0;
			if (!remove) {
				qtyFlaggedMBYO = mbyoProcessing.createMBYOPerWinvBasedOnDecreaseSelection(wi, forFree, plpc);
				int diff = wi.getQtyToBeReturnedDecreaseMax() - qtyFlaggedMBYO;
				wi.setQtyToBeReturnedDecreaseMax(diff < 0 ? 0 : diff);
			} else {
				mbyoProcessing.deleteAllMBYOforWinv(wi.getID(), null);
				wi.setQtyToBeReturnedDecreaseMax(0);
			}
		} else {
			pdWearerInventory.attachOrRemoveFlagUniqueItem(wi, remove, forFree, wearer);
		}
		// Returns whatever decrease quantity the wearer inventory holds after the chosen path ran;
		// callers pass it on to the non-unique step.
		return wi.getQtyToBeReturnedDecreaseMax();
	}

	// Used by processAttachOrRemoveFlags
	public void attachDecreaseFlagNonUniqueItem(long wInvID, int qty, ProductListPerCustomer plpc) throws ServerArchipelException {
		// Same path choice as attachOrRemoveFlagUniqueItem; the buyout path also passes the
		// customer id from the product list row.
		boolean hasMBYO = hasModule(ABSModules.MERCHANDISEBUYOUTCHARGE);
		if (hasMBYO && plpc != null && plpc.getAllowReturnToStock() == 4) {
			MBYOProcessing mbyoProcessing = getBean(MBYOProcessing.class);
			mbyoProcessing.createMBYOPerWinvNonUniqueBasedOnDecreaseSelection(wInvID, qty, plpc.getCustomerID(), plpc);
		} else {
			pdWearerInventory.attachDecreaseFlagNonUniqueItem(wInvID, qty);
		}
	}

	// Used by processAttachOrRemoveFlags
	public void attachReturnFlagOldestNewestItems(WearerInventory wi, boolean forFree, ProductListPerCustomer plpc) throws ServerArchipelException {
		// On the buyout path, unique items are flagged first through attachOrRemoveFlagUniqueItem,
		// and only a positive leftover quantity goes on to non-unique items.
		boolean hasMBYO = systemSettingsAndModulesMgr.hasModule(ABSModules.MERCHANDISEBUYOUTCHARGE);
		if (hasMBYO && plpc != null && plpc.getAllowReturnToStock() == 4) {
			int toBeDecreasedQty = attachOrRemoveFlagUniqueItem(wi, false, forFree, null, plpc);
			wi.setQtyToBeReturnedDecreaseMax(toBeDecreasedQty);
			if (wi.getQtyToBeReturnedDecreaseMax() > 0) {
				attachDecreaseFlagNonUniqueItem(wi.getID(), wi.getQtyToBeReturnedDecreaseMax(), plpc);
			}
		} else {
			pdWearerInventory.attachReturnFlagOldestNewestItems(wi, forFree);
		}
	}

	/**
	 * Takes every input from the DTO. The route transaction's number values carry the new maximum,
	 * the changes per week, and the product and size ids used in the error texts.
	 */
	public void processAttachOrRemoveFlags(FlagsProcessingDTO flagsProcessingDTO) throws ServerArchipelException {

		Date routeDate = flagsProcessingDTO.getRouteDate();
		RouteTransaction routeTransaction = flagsProcessingDTO.getRouteTransaction();
		int settingFlagReturnItems = flagsProcessingDTO.getSettingFlagReturnItems();
		int makeCircEqualToMaxOnChangeMax = flagsProcessingDTO.getMakeCircEqualToMaxOnChangeMax();
		Date currentDate = flagsProcessingDTO.getCurrentDate();
		Wearer wearer = flagsProcessingDTO.getWearer();
		CustomerExtraInfo customerExtraInfo = flagsProcessingDTO.getCustomerExtraInfo();
		WearerInventory wearerInventory = flagsProcessingDTO.getWearerInventory();
		// The DTO's error message is overwritten before each later step, so it describes the step
		// that was running if an exception escapes.
		flagsProcessingDTO.setErrorMessage("Error on processing attach or remove flags when decreasing quantity product");

		boolean hasMBYO = hasModule(ABSModules.MERCHANDISEBUYOUTCHARGE);

		// Passes -1 as the finishing method id when the inventory has none.
		ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomerBasicInfo(routeDate,
				routeTransaction.getWearer().getCustomer().getID(),
				wearerInventory.getProduct().getID(),
				wearerInventory.getSizeDefinition().getID(),
				wearerInventory.getFinishingMethod() != null ? wearerInventory.getFinishingMethod().getID() : -1,
				true);

		wearerInventory.setSelectFlagReturn(settingFlagReturnItems);
		// The old maximum is kept as the temporary maximum before numberValue1 replaces it; the
		// casts to int drop any fraction.
		wearerInventory.setTemporaryMaxInventory(wearerInventory.getMaxInventory());
		wearerInventory.setMaxInventory((int) routeTransaction.getNumberValue1());
		wearerInventory.setChangesPerWeek((int) routeTransaction.getNumberValue2());

		// Flags are reworked only for products coded uniquely whose inventory is not inactive on
		// currentDate, meaning it has no inactive date or one after currentDate.
		if (plpc != null && plpc.isCodeUniquely() && (wearerInventory.getDateInActive() == null || ABSDateUtils.compareSQLDates(wearerInventory.getDateInActive(), currentDate) > 0)) {
			FlagsProcessor flagsProcessor = getBean(FlagsProcessor.class);

			// The surplus above the new maximum is measured against circulation when
			// makeCircEqualToMaxOnChangeMax is 0, otherwise against the old maximum. For example,
			// circulation 8 and new maximum 5 give 3 surplus items; differenceFree is the
			// free-of-charge surplus.
			int difference = (makeCircEqualToMaxOnChangeMax == 0 ? wearerInventory.getCircInventory() : wearerInventory.getTemporaryMaxInventory()) - wearerInventory.getMaxInventory();
			int differenceFree = wearerInventory.getFreeOfChargeQty() - wearerInventory.getMaxFreeOfCharge();

			// With no surplus on either side, the return selection is cleared and existing
			// decrease flags are removed for paid and for free items.
			if (difference <= 0 && differenceFree <= 0) {
				wearerInventory.setSelectFlagReturn(0);
				if (difference <= 0) {
					int toBeDecreasedQty = flagsProcessor.attachOrRemoveFlagUniqueItem(wearerInventory, true, false, null, plpc);
					wearerInventory.setQtyToBeReturnedDecreaseMax(toBeDecreasedQty);
					if (wearerInventory.getQtyToBeReturnedDecreaseMax() > 0) {
						flagsProcessor.attachDecreaseFlagNonUniqueItem(wearerInventory.getID(), wearerInventory.getQtyToBeReturnedDecreaseMax(), plpc);
					}
					// The quantity is reset after each step so the next step starts from zero.
					wearerInventory.setQtyToBeReturnedDecreaseMax(0);
				}
				if (differenceFree <= 0) {
					int toBeDecreasedQty = flagsProcessor.attachOrRemoveFlagUniqueItem(wearerInventory, true, true, null, plpc);
					wearerInventory.setQtyToBeReturnedDecreaseMax(toBeDecreasedQty);
					if (wearerInventory.getQtyToBeReturnedDecreaseMax() > 0) {
						flagsProcessor.attachDecreaseFlagNonUniqueItem(wearerInventory.getID(), wearerInventory.getQtyToBeReturnedDecreaseMax(), plpc);
					}
					wearerInventory.setQtyToBeReturnedDecreaseFree(0);
				}
			} else {
				// Already flagged items split into decrease, replacement and customer-owned, paid
				// first and then free. A failed count is logged and taken as 0.
				int items = getNoOfUniqueItemNonPoolForFlag(flagsProcessor, wearerInventory.getID(), false);
				long itemsWithFlagReplacement = getNoOfItemsForBothReplacementFlag(flagsProcessor, wearerInventory.getID(), false, false);
				int itemsCustomerOwned = getNoOfItemsCustomerOwned(flagsProcessor, wearerInventory.getID(), false);
				int itemsFree = getNoOfUniqueItemNonPoolForFlag(flagsProcessor, wearerInventory.getID(), true);
				long itemsWithFlagReplacementFree = getNoOfItemsForBothReplacementFlag(flagsProcessor, wearerInventory.getID(), false, true);
				int itemsCustomerOwnedFree = getNoOfItemsCustomerOwned(flagsProcessor, wearerInventory.getID(), true);

				// More items need flagging when the surplus exceeds all flagged items. For
				// example, surplus 3 with 1 decrease-flagged item and no others sets a decrease
				// quantity of 3 - 1 = 2.
				if ((difference > 0 && difference > (items + itemsWithFlagReplacement + itemsCustomerOwned)) || (differenceFree > 0 && differenceFree > (itemsFree + itemsWithFlagReplacementFree + itemsCustomerOwnedFree))) {

					if (difference > 0 && difference > (items + itemsWithFlagReplacement + itemsCustomerOwned)) {
						wearerInventory.setQtyToBeReturnedDecreaseMax(difference - items);
					}
					if (differenceFree > 0 && differenceFree > (itemsFree + itemsWithFlagReplacementFree + itemsCustomerOwnedFree)) {
						wearerInventory.setQtyToBeReturnedDecreaseFree(differenceFree - itemsFree);
					}

					// With selectFlagReturn equal to 1 only the quantities are set and no flags
					// are attached.
					if (!(wearerInventory.getSelectFlagReturn() == 1)) {
						if (difference > 0 && difference > (items + itemsWithFlagReplacement + itemsCustomerOwned)) {
							// The UNFCUSTOM module together with the inventory's oldest-or-newest
							// setting picks items by age instead of the plain selection.
							if (hasModule(ABSModules.UNFCUSTOM) && wearerInventory.hasFlagReturnOldestOrNewestItems()) {
								flagsProcessor.attachReturnFlagOldestNewestItems(wearerInventory, false, plpc);
							} else {
								int toBeDecreasedQty = flagsProcessor.attachOrRemoveFlagUniqueItem(wearerInventory, false, false, null, plpc);
								wearerInventory.setQtyToBeReturnedDecreaseMax(toBeDecreasedQty);
								if (wearerInventory.getQtyToBeReturnedDecreaseMax() > 0) {
									flagsProcessor.attachDecreaseFlagNonUniqueItem(wearerInventory.getID(), wearerInventory.getQtyToBeReturnedDecreaseMax(), plpc);
								}
							}
							wearerInventory.setQtyToBeReturnedDecreaseMax(0);
						}
						if (differenceFree > 0 && differenceFree > (itemsFree + itemsWithFlagReplacementFree + itemsCustomerOwnedFree)) {
							if (hasModule(ABSModules.UNFCUSTOM) && wearerInventory.hasFlagReturnOldestOrNewestItems()) {
								flagsProcessor.attachReturnFlagOldestNewestItems(wearerInventory, true, plpc);
							} else {
								int toBeDecreasedQty = flagsProcessor.attachOrRemoveFlagUniqueItem(wearerInventory, false, true, null, plpc);
								wearerInventory.setQtyToBeReturnedDecreaseMax(toBeDecreasedQty);
								if (wearerInventory.getQtyToBeReturnedDecreaseMax() > 0) {
									flagsProcessor.attachDecreaseFlagNonUniqueItem(wearerInventory.getID(), wearerInventory.getQtyToBeReturnedDecreaseMax(), plpc);
								}
							}
							wearerInventory.setQtyToBeReturnedDecreaseFree(0);
						}
					}

				}

				// A surplus exactly equal to the decrease-flagged items needs no further returns.
				if (difference == items) {
					wearerInventory.setQtyToBeReturnedDecreaseMax(0);
				}

				if (differenceFree == itemsFree) {
					wearerInventory.setQtyToBeReturnedDecreaseFree(0);
				}

				// Fewer surplus items than decrease-flagged items means the excess flags are
				// removed. For example, surplus 2 with 5 flagged sets 5 - 2 = 3 and then takes the
				// remove path.
				if ((difference > 0 && difference < items) || (differenceFree > 0 && differenceFree < itemsFree)) {

					if (difference > 0 && difference < items) {
						wearerInventory.setQtyToBeReturnedDecreaseMax(items - difference);
					}
					if (differenceFree > 0 && differenceFree < itemsFree) {
						wearerInventory.setQtyToBeReturnedDecreaseFree(itemsFree - differenceFree);
					}

					if (!(wearerInventory.getSelectFlagReturn() == 1)) {
						if (difference > 0 && difference < items) {
							int toBeDecreasedQty = flagsProcessor.attachOrRemoveFlagUniqueItem(wearerInventory, true, false, null, plpc);
							wearerInventory.setQtyToBeReturnedDecreaseMax(toBeDecreasedQty);
							if (wearerInventory.getQtyToBeReturnedDecreaseMax() > 0) {
								flagsProcessor.attachDecreaseFlagNonUniqueItem(wearerInventory.getID(), wearerInventory.getQtyToBeReturnedDecreaseMax(), plpc);
							}
							wearerInventory.setQtyToBeReturnedDecreaseMax(0);
						}
						if (differenceFree > 0 && differenceFree < itemsFree) {
							int toBeDecreasedQty = flagsProcessor.attachOrRemoveFlagUniqueItem(wearerInventory, true, true, null, plpc);
							wearerInventory.setQtyToBeReturnedDecreaseMax(toBeDecreasedQty);
							if (wearerInventory.getQtyToBeReturnedDecreaseMax() > 0) {
								flagsProcessor.attachDecreaseFlagNonUniqueItem(wearerInventory.getID(), wearerInventory.getQtyToBeReturnedDecreaseMax(), plpc);
							}
							wearerInventory.setQtyToBeReturnedDecreaseFree(0);
						}
					}
				}

				// No paid surplus but decrease-flagged paid items remain, so those flags are
				// removed.
				if (difference <= 0 && items > 0) {
					int toBeDecreasedQty = flagsProcessor.attachOrRemoveFlagUniqueItem(wearerInventory, true, false, null, plpc);
					wearerInventory.setQtyToBeReturnedDecreaseMax(toBeDecreasedQty);
					if (wearerInventory.getQtyToBeReturnedDecreaseMax() > 0) {
						flagsProcessor.attachDecreaseFlagNonUniqueItem(wearerInventory.getID(), wearerInventory.getQtyToBeReturnedDecreaseMax(), plpc);
					}
					wearerInventory.setQtyToBeReturnedDecreaseMax(0);
				}

				// Same as above for free-of-charge items.
				if (differenceFree <= 0 && itemsFree > 0) {
					int toBeDecreasedQty = flagsProcessor.attachOrRemoveFlagUniqueItem(wearerInventory, true, true, null, plpc);
					wearerInventory.setQtyToBeReturnedDecreaseMax(toBeDecreasedQty);
					if (wearerInventory.getQtyToBeReturnedDecreaseMax() > 0) {
						flagsProcessor.attachDecreaseFlagNonUniqueItem(wearerInventory.getID(), wearerInventory.getQtyToBeReturnedDecreaseMax(), plpc);
					}
					wearerInventory.setQtyToBeReturnedDecreaseFree(0);
				}

			}
		}

		flagsProcessingDTO.setErrorMessage("Product does not exists when try to decrease qty on a wearer inventory record");
		// The lookups only build the error text; a missing product or size raises an exception
		// while the matching message is set.
		String prodCode = getCodeValue("PRODUCT", "PRODUCT_ID", routeTransaction.getNumberValue3());
		flagsProcessingDTO.setErrorMessage("Size definition does not exists when try to decrease qty on a wearer inventory record");
		String sizeCode = getCodeValue("SIZEDEFINITION", "SIZEDEFINITION_ID", routeTransaction.getNumberValue4());
		flagsProcessingDTO.setErrorMessage("Error when update wearer inventory record for wearer : " + wearer.getWearerNumber() + " product " + prodCode + " size " + sizeCode);

		// Stores the inventory whether or not the flag rework above ran.
		pdWearerInventory.store(wearerInventory);

		// The buyout charge uses whatever decrease quantity the inventory holds after the steps
		// above, and only for customers whose extra info enables buyout charges.
		if (hasMBYO) {
			MBYOProcessing mbyoProcessing = getBean(MBYOProcessing.class);
			if (customerExtraInfo != null && customerExtraInfo.isMerchandiseBuyoutCharge()) {
				mbyoProcessing.createMBYOForWearerInventoryDecrease(routeTransaction.getWearer().getCustomer().getID(), wearerInventory.getID(), routeDate, wearerInventory.getQtyToBeReturnedDecreaseMax());
			}
		}
	}

	/**
	 * Each of these three wrappers logs any exception and returns 0, so a failing count never
	 * stops the flag rework.
	 */
	private int getNoOfUniqueItemNonPoolForFlag(FlagsProcessor flagsProcessor, long wiID, boolean free) {
		try {
			return flagsProcessor.getNoOfItemsForDecreaseFlag(wiID, free);
		} catch (Exception ex) {
			ExceptionHandler.handleWithLogOnly(ex, ex.getMessage());
		}
		return 0;
	}

	private long getNoOfItemsForBothReplacementFlag(FlagsProcessor flagsProcessor, long wiID, boolean selectionOnDate, Boolean free) {
		try {
			return flagsProcessor.getNoOfItemsForBothReplacementFlag(wiID, selectionOnDate, free);
		} catch (Exception ex) {
			ExceptionHandler.handleWithLogOnly(ex, ex.getMessage());
		}
		return 0;
	}

	private int getNoOfItemsCustomerOwned(FlagsProcessor flagsProcessor, long wiID, boolean free) {
		try {
			return flagsProcessor.getNoOfItemsCustomerOwned(wiID, free);
		} catch (Exception ex) {
			ExceptionHandler.handleWithLogOnly(ex, ex.getMessage());
		}
		return 0;
	}

	/**
	 * Reads the CODE column of tableName for the row whose idStr column equals idValue. A null or
	 * empty column name is returned as is, and any lookup exception becomes an
	 * ExhaustedResultSetException.
	 */
	public String getCodeValue(String tableName, String idStr, long idValue) throws ServerArchipelException {
		if (idStr == null || "".equals(idStr))
			return idStr;

		String rtn = "";
		String[] codeFld = new String[1];
		codeFld[0] = idStr;
		Long[] codeVal = new Long[1];
		codeVal[0] = idValue;
		String fldName = "CODE";

		try {
			rtn = (String) HelperService.getObjectByCode(tableName, fldName, 1, codeFld, codeVal);
		} catch (Exception ex) {
			throw new ExhaustedResultSetException("No data found !", ex);
		}

		// Falls back to the column name itself: getCodeValue("PRODUCT", "PRODUCT_ID", 42) with no
		// code found returns "PRODUCT_ID".
		if (rtn == null || "".equals(rtn))
			rtn = idStr;
		return rtn;
	}
}
