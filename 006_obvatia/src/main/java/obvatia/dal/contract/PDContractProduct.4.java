package obvatia.dal.contract;

import obvatia.bl.ABSModules;
import obvatia.bl.Main;
import obvatia.bl.billing.bm6.ContractProductBM6;
import obvatia.bl.contract.Competitor;
import obvatia.bl.contract.ContractProduct;
import obvatia.bl.contract.ContractProductAddBilling;
import obvatia.bl.contract.ContractProductBgProtection;
import obvatia.bl.contract.ContractProductBilling;
import obvatia.bl.contract.ContractProductImageCare;
import obvatia.bl.contract.ContractProductMiscellaneous;
import obvatia.bl.contract.ContractProductOrderDelivery;
import obvatia.bl.contract.ContractProductPricing;
import obvatia.bl.contract.ContractPurchaseOrder;
import obvatia.bl.contract.ContractPurchaseOrderLine;
import obvatia.bl.customer.GainLostReason;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.customer.SeasonType;
import obvatia.bl.plant.Employee;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.bm6.PDContractProductBM6;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository
public class PDContractProduct extends PersistenceDelegate<ContractProduct> {
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Loads the still-running products of one contract, with each product's detail records, for
	 * copying. The value list always holds seven entries in this order: billing, add-billing,
	 * order-delivery, miscellaneous, bg-protection, image-care, pricing. An entry is null when
	 * that detail row is missing. Pricing is also null when neither charge-percentage module is
	 * active. On any failure the error goes to the exception handler and an empty map is returned.
	 */
	public Map<ContractProduct, List<ContractProduct>> getContractProductsForCopyPLPC(long contractID, //
			List<Long> selectedContractProductIDs, boolean brandRestriction, long contractCustomerID) //
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		HashMap<ContractProduct, List<ContractProduct>> contractProducts = new HashMap<>();

		// Module flags are read once per call. They decide both the shape of the SQL and how many
		// columns each row holds, so the reading loop below must use the same flags.
		final boolean hasLossChargePercentage = systemSettingsAndModulesMgr.hasModule(ABSModules.LOSSCHARGEPERCENTAGE);
		final boolean hasSRChargepercentage = systemSettingsAndModulesMgr.hasModule(ABSModules.SRCHARGEPERCENTAGE);
		boolean hasBillingMethod6 = systemSettingsAndModulesMgr.hasModule(ABSModules.BILLINGMETHOD6);
		// The BM6 delegate is fetched only when the module is present. Its use below is guarded by
		// the same flag, so a null here is never dereferenced.
		PDContractProductBM6 pdContractProductBM6 = hasBillingMethod6 //
				? Main.getBean(PDContractProductBM6.class) //
				: null;

		try {
			// A null or empty selection means "all released products". A non-empty one replaces
			// the RELEASED filter with an IN-style condition on the given ids.
			boolean usingSelectProducts = ((selectedContractProductIDs != null) && !selectedContractProductIDs.isEmpty());
			boolean usingChargePercentage = (hasLossChargePercentage || hasSRChargepercentage);
			// The column order of this select is a contract with the positional reads in the loop.
			// Each detail block starts with its own CONTRACTPRODUCT_ID, which acts as a presence
			// marker for the left outer join. Adding, removing or reordering a column means
			// changing both the read sequence and the matching skip count.
			String sqlStatement = //
					"select CP.CONTRACTPRODUCT_ID, "
							// Product
							+ "       P.PRODUCT_ID, "
							+ "\t\t\t\tP.CODE, "
							+ "       SD.SIZEDEFINITION_ID, "
							+ "       FM.FINISHINGMETHOD_ID, "
							+ "       CP.STARTDATE, "
							+ "       CP.ENDDATE, "
							// Billing
							+ "\t\t\t\tCPB.CONTRACTPRODUCT_ID, "
							+ "       CPB.BILLINGMETHOD, "
							+ "       CPB.CHANGESPERWEEK, "
							+ "       CPB.CHARGEOVERUSE, "
							+ "       CPB.RENTPRICEPERFREQUENCY, "
							+ "       CPB.CHARGEWASHESONLYFORCOG, "
							+ "       CPB.INVENTORYBILLINGTYPE, "
							+ "       CPB.MINIMUMTURNAROUND, "
							+ "       CPB.MINIMUMQUANTITY, "
							+ "       CPB.MINIMUMFREQUENCY, "
							+ "       CPB.CHARGELOSSFORPOOL_YN, "
							+ "       CPB.CHARGELOSSUNIQUEPOOLDAYS, "
							+ "       CPB.PRICEUSAGE, "
							+ "       CPB.CHARGERENTNORETURNPOOLAFTERWKS, "
							+ "       CPB.CHARGERENTNOTRETURNED, "
							+ "       CPB.PERCENTAGEAFTERDEPRECIATION, "
							+ "       CPB.INVOICEFREQRELATEDRENTPRICE, "
							+ "       CPB.INVWASHBASEDONSOILCOUNT, "
							+ "       CPB.CHARGEWASHESPACK, "
							+ "       CPB.RETURNSTOCKALLOWED, "
							// ContractProductAddBilling
							+ "\t\t\t\tCPAB.CONTRACTPRODUCT_ID, "
							+ "       CPAB.SEASONTYPE_ID, "
							+ "       CPAB.SEASONALRENT, "
							+ "       CPAB.CHARGEWASHINACTIVESEASON, "
							+ "       CPAB.RESIDUALVALUESCHEME_ID, "
							+ "       CPAB.SRCMETHOD, "
							+ "       CPAB.SRCPERCENTAGESOILCOUNT, "
							+ "       CPAB.SRCPERCENTAGEINVENTORY, "
							+ "       CPAB.SRCPERCENTAGEBILLEDQTY, "
							+ "\t\t\t\tCPAB.DELIVERREPLACEMENTQTY, "
							+ "       CPAB.SRCFREQUENCY, "
							+ "       CPAB.SRCCHARGERENT, "
							+ "       CPAB.SHOWFOCRENTONINVOICE, "
							+ "       CPAB.RESETRVUPONREISSUE, "
							// ContractProductOrderDelivery
							+ "\t\t\t\tCPOD.CONTRACTPRODUCT_ID, "
							+ "       CPOD.DELAYEDEVENEXCHANGE, "
							+ "       CPOD.DEEDELIVERYSCHEME, "
							+ "       CPOD.STRAIGHTEVENEXCHANGE, "
							+ "       CPOD.ORDERVIAWEB, "
							+ "       CPOD.SOILCOUNTMETHOD, "
							+ "       CPOD.CLEANCOUNT, "
							+ "       CPOD.CODEUNIQUELY, "
							+ "       CPOD.ONSITEINVENTORYCOUNT, "
							+ "       CPOD.AUTOMATICSALES, "
							+ "       CPOD.CUSTOMERRELATED, "
							+ "       CPOD.AUTOREPLAFTERLIFETIME, "
							+ "       CPOD.ALLOWRETURNTOSTOCK, "
							+ "       CPOD.RAGGEDITEMACTION, "
							+ "       CPOD.AUTOSOILPERCENTAGE, "

							// ContractProductMiscellaneous
							+ "\t\t\t\tCPM.CONTRACTPRODUCT_ID, "
							+ "       CPM.CUSTOMCODE, "
							+ "       CPM.CUSTOMDESCRIPTION, "
							+ "       CPM.EANNUMBER, "
							+ "       CPM.NANNUMBER, "
							+ "       CPM.SALESEMPLOYEE_ID, "
							+ "       CPM.COMMISSIONPAYABLE, "
							+ "       CPM.SALESEMPLOYEE2_ID, "
							+ "       CPM.CONTRACTPURCHASEORDER_ID, "
							+ "       CPM.CONTRACTPURCHASEORDERLINE_ID, "
							+ "       CPM.GAINREASON_ID, "
							+ "       CPM.GAINCOMPETITOR_ID, "
							+ "       CPM.LOSTREASON_ID, "
							+ "       CPM.LOSTCOMPETITOR_ID, "
							+ "       CPM.REMARK, "

							// ContractProductBgProtection
							+ "       CPBGP.CONTRACTPRODUCT_ID, "
							+ "       CPBGP.GARMENTSETUP, "
							+ "       CPBGP.GARMENTMAINTENANCE, "
							+ "       CPBGP.GARMENTLOSS, "
							+ "       CPBGP.GARMENTREPAIR, "
							+ "       CPBGP.MMPSPECIFICPERCENTAGE, "
							+ "       CPBGP.MBYOPPERCENTAGE, "
							+ "       CPBGP.GARMENTLOSSPERCENTAGE, "
							+ "       CPBGP.GARMENTEMBLEM, "
							+ "       CPBGP.MLPSPECIFICPERCENTAGE, "
							// ContractProductImageCare
							+ "\t\t\t\tCPIM.CONTRACTPRODUCT_ID, "
							+ "\t\t\t\tCPIM.IMAGECARE "
							// ContractProductPricing
							+ ((usingChargePercentage) ? "\t\t\t\t, CPP.CONTRACTPRODUCT_ID, " : "")
							+ ((usingChargePercentage) ? "\t\t\t\tCPP.LOSSCHARGEPERCENTAGE, " : "")
							+ ((usingChargePercentage) ? "\t\t\t\tCPP.SRCHARGEPERCENTAGE " : "")
							// from
							+ "  from CONTRACTPRODUCT CP "
							+ "  left outer join CONTRACTPRODUCTBILLING CPB on CPB.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID "
							+ "  left outer join CONTRACTPRODUCTADDBILLING CPAB on CPAB.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID "
							+ "  left outer join CONTRACTPRODUCTORDERDELIVERY CPOD on CPOD.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID "
							+ "  left outer join CONTRACTPRODUCTMISCELLANEOUS CPM on CPM.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID "
							+ "  left outer join CONTRACTPRODUCTBGPROTECTION CPBGP ON CPBGP.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID "
							+ "  left outer join CONTRACTPRODUCTIMAGECARE CPIM ON CPIM.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID "
							+ ((usingChargePercentage) ? "  left outer join CONTRACTPRODUCTPRICING CPP " + "ON CPP.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID " : "")
							// end from
							+ "  , PRODUCT P, SIZEDEFINITION SD, FINISHINGMETHOD FM "
							+ " where CP.PRODUCT_ID = P.PRODUCT_ID "
							+ "   and CP.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID "
							+ "   and CP.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID "
							+ "   and CP.CONTRACT_ID = ? "
							+ "   and CP.ENDDATE >= ? "
							+ ((usingSelectProducts) //
									? " and " + prepareConditionsForSqlInSplitted("CP.CONTRACTPRODUCT_ID", selectedContractProductIDs.size())
									: " and CP.RELEASED = ? ")
							+ ((!brandRestriction) ? "" : //
									" and (CPM.BRANDLESS = 'Y' or exists\n" + //
											"        (select 1\n" + //
											"           from CONTRACTPRODUCTBRAND CPBRAND\n" + //
											"           join CONTRACTCUSTOMERBRAND CCBRAND\n" + //
											"             on CPBRAND.CONTRACTBRAND_ID = CCBRAND.CONTRACTBRAND_ID\n" + //
											"          where CPBRAND.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID\n" + //
											"            and CCBRAND.CONTRACTCUSTOMER_ID = ?))");

			// Parameters are bound in the order their placeholders appear: contract id, today's
			// date, then either the released flag or every selected id, then the contract customer
			// id when the brand filter is on.
			stmt = con.prepareStatement(sqlStatement);
			int i = 1, index = i;
			stmt.setLong(index++, contractID);
			// ENDDATE >= today keeps products that end today and drops those already ended.
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));

			if (!usingSelectProducts) {
				stmt.setString(index++, "Y");
			} else {
				// One bind per selected id. This matches the placeholder count generated from the
				// list size in the SQL.
				for (i = 0; i < selectedContractProductIDs.size(); i++) {
					stmt.setLong(index++, selectedContractProductIDs.get(i));
				}
			}

			if (brandRestriction) {
				stmt.setLong(index++, contractCustomerID);
			}

			rs = stmt.executeQuery();
			while (rs.next()) {
				// Column positions restart at 1 for every row. Each block below must advance the
				// index by exactly its own column count, whether or not its row exists.
				index = 1;
				// Product
				ContractProduct cp = new ContractProduct(rs.getLong(index++));
				cp.setProduct(new Product(rs.getLong(index++), rs.getString(index++)));
				cp.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
				cp.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
				cp.setStartDate(rs.getDate(index++));
				cp.setEndDate(rs.getDate(index++));

				// ContractProductBilling
				ContractProductBilling cpb = null;
				// A null key column means the left join found no billing row. The 19 value columns
				// after it are then skipped unread.
				long billingId = rs.getLong(index++);
				if (!rs.wasNull()) {
					cpb = new ContractProductBilling(billingId);
					cpb.setBillingMethod(rs.getInt(index++));
					cpb.setChangesPerWeek("Y".equals(rs.getString(index++)));
					cpb.setChargeOverUse("Y".equals(rs.getString(index++)));
					cpb.setRentPricePerFrequency("Y".equals(rs.getString(index++)));
					cpb.setChargeWashesOnlyForCOG(rs.getInt(index++));
					cpb.setInventoryBillingType(rs.getInt(index++));
					cpb.setMinimumTurnAround(rs.getInt(index++));
					cpb.setMinimumQuantity(rs.getInt(index++));
					cpb.setMinimumFrequency(rs.getInt(index++));
					cpb.setChargeLossForPool("Y".equals(rs.getString(index++)));
					cpb.setChargeLossUniquePoolDays(rs.getInt(index++));
					cpb.setPriceUsage(rs.getInt(index++));
					cpb.setChargeRentNoReturnPoolAfterWks(rs.getInt(index++));
					cpb.setChargeRentNotReturned(rs.getInt(index++));
					cpb.setPercentageAfterDepreciation(rs.getFloat(index++));
					cpb.setInvoiceFreqRelatedRentPrice("Y".equals(rs.getString(index++)));
					cpb.setInvWashBasedOnSoilCount("Y".equals(rs.getString(index++)));
					cpb.setChargeWashesPack(rs.getInt(index++));
					cpb.setReturnStockAllowed("Y".equals(rs.getString(index++)));
					// Billing method 6 has its own extra data. It is loaded through the BM6
					// delegate keyed on the same contract product id, which costs one extra load
					// per such row.
					if (hasBillingMethod6 && (cpb.getBillingMethod() == 6)) {
						cpb.setContractProductBM6(new ContractProductBM6(billingId));
						pdContractProductBM6.load(cpb.getContractProductBM6());
					}
				} else {
					// 19 = BILLINGMETHOD through RETURNSTOCKALLOWED. This must equal the number of
					// reads in the branch above.
					index += 19; // skip class values
				}
				// ContractProductAddBilling
				ContractProductAddBilling cpab = null;
				long addBillingId = rs.getLong(index++);
				if (!rs.wasNull()) {
					cpab = new ContractProductAddBilling(addBillingId);
					// Optional references are checked with wasNull after getLong. A NULL would
					// otherwise read as 0 and produce a reference to id 0.
					long seasonTypeId = rs.getLong(index++);
					if (rs.wasNull()) {
						cpab.setSeasonType(null);
					} else {
						cpab.setSeasonType(new SeasonType(seasonTypeId));
					}
					cpab.setSeasonalRent(rs.getInt(index++));
					cpab.setChargeWashInactiveSeason("Y".equals(rs.getString(index++)));
					long residualValueSchemeId = rs.getLong(index++);
					if (rs.wasNull()) {
						cpab.setResidualValueScheme(null);
					} else {
						cpab.setResidualValueScheme(new ResidualValueScheme(residualValueSchemeId));
					}
					cpab.setSrcMethod(rs.getInt(index++));
					cpab.setSrcPercentageSoilCount(rs.getFloat(index++));
					cpab.setSrcPercentageInventory(rs.getFloat(index++));
					cpab.setSrcPercentageBilledQty(rs.getFloat(index++));
					cpab.setDeliverReplacementQty("Y".equals(rs.getString(index++)));
					cpab.setSrcFrequency(rs.getInt(index++));
					cpab.setSrcChargeRent(rs.getInt(index++));
					cpab.setShowFOCRentOnInvoice("Y".equals(rs.getString(index++)));
					cpab.setResetRVUponReissue(rs.getInt(index++));
				} else {
					// 13 = SEASONTYPE_ID through RESETRVUPONREISSUE.
					index += 13; // skip class values
				}
				// ContractProductOrderDelivery
				ContractProductOrderDelivery cpod = null;
				long orderDeliveryId = rs.getLong(index++);
				if (!rs.wasNull()) {
					cpod = new ContractProductOrderDelivery(orderDeliveryId);
					cpod.setDelayedEvenExchange(rs.getInt(index++));
					cpod.setDeeDeliveryFrequency(rs.getInt(index++));
					cpod.setStraightEvenExchange("Y".equals(rs.getString(index++)));
					// ORDERVIAWEB is stored as a number; only the value 1 counts as true. The
					// other flags in this block are 'Y'/other strings.
					cpod.setOrderViaWeb(rs.getInt(index++) == 1);
					cpod.setSoilCountMethod(rs.getInt(index++));
					cpod.setCleanCount("Y".equals(rs.getString(index++)));
					cpod.setCodeUniquely("Y".equals(rs.getString(index++)));
					cpod.setOnsiteInventoryCount("Y".equals(rs.getString(index++)));
					cpod.setAutomaticSales("Y".equals(rs.getString(index++)));
					cpod.setCustomerRelated("Y".equals(rs.getString(index++)));
					cpod.setAutoReplAfterLifeTime("Y".equals(rs.getString(index++)));
					cpod.setAllowReturnToStock(rs.getInt(index++));
					cpod.setRaggedItemAction(rs.getInt(index++));
					cpod.setAutoSoilPercentage(rs.getDouble(index++));
				} else {
					// 14 = DELAYEDEVENEXCHANGE through AUTOSOILPERCENTAGE.
					index += 14; // skip class values
				}
				// ContractProductMiscellaneous
				ContractProductMiscellaneous cpm = null;
				long miscId = rs.getLong(index++);
				if (!rs.wasNull()) {
					cpm = new ContractProductMiscellaneous(miscId);
					cpm.setCustomCode(rs.getString(index++));
					cpm.setCustomDescription(rs.getString(index++));
					long eanNumber = rs.getLong(index++);
					if (rs.wasNull()) {
						// A NULL EAN is stored as -999 rather than 0. This keeps "no EAN"
						// distinguishable from a stored zero. NANNUMBER below has no such check,
						// so its NULL reads as 0.
						cpm.setEanNumber(-999L);
					} else {
						cpm.setEanNumber(eanNumber);
					}
					cpm.setNanNumber(rs.getLong(index++));
					long salesEmployeeId = rs.getLong(index++);
					if (rs.wasNull()) {
						cpm.setSalesEmployee(null);
					} else {
						cpm.setSalesEmployee(new Employee(salesEmployeeId));
					}
					cpm.setCommissionPayable("Y".equals(rs.getString(index++)));
					long salesEmployee2Id = rs.getLong(index++);
					if (rs.wasNull()) {
						cpm.setSalesEmployee2(null);
					} else {
						cpm.setSalesEmployee2(new Employee(salesEmployee2Id));
					}
					long purchaseOrderId = rs.getLong(index++);
					if (rs.wasNull()) {
						cpm.setContractPurchaseOrder(null);
					} else {
						cpm.setContractPurchaseOrder(new ContractPurchaseOrder(purchaseOrderId));
					}
					long purchaseOrderLineId = rs.getLong(index++);
					if (rs.wasNull()) {
						cpm.setContractPurchaseOrderLine(null);
					} else {
						cpm.setContractPurchaseOrderLine(new ContractPurchaseOrderLine(purchaseOrderLineId));
					}
					long gainReasonId = rs.getLong(index++);
					if (rs.wasNull()) {
						cpm.setGainReason(null);
					} else {
						cpm.setGainReason(new GainLostReason(gainReasonId));
					}
					long gainCompetitorId = rs.getLong(index++);
					if (rs.wasNull()) {
						cpm.setGainCompetitor(null);
					} else {
						cpm.setGainCompetitor(new Competitor(gainCompetitorId));
					}
					long lostReasonId = rs.getLong(index++);
					if (rs.wasNull()) {
						cpm.setLostReason(null);
					} else {
						cpm.setLostReason(new GainLostReason(lostReasonId));
					}
					long lostCompetitorId = rs.getLong(index++);
					if (rs.wasNull()) {
						cpm.setLostCompetitor(null);
					} else {
						cpm.setLostCompetitor(new Competitor(lostCompetitorId));
					}
					cpm.setRemark(rs.getString(index++));
				} else {
					// 14 = CUSTOMCODE through REMARK.
					index += 14; // skip class values
				}
				// ContractProductBgProtection
				ContractProductBgProtection cpbgp = null;
				long bgProtectionId = rs.getLong(index++);
				if (!rs.wasNull()) {
					cpbgp = new ContractProductBgProtection(bgProtectionId);
					cpbgp.setGarmentSetup("Y".equals(rs.getString(index++)));
					cpbgp.setGarmentMaintenance("Y".equals(rs.getString(index++)));
					cpbgp.setGarmentLoss("Y".equals(rs.getString(index++)));
					cpbgp.setGarmentRepair("Y".equals(rs.getString(index++)));
					cpbgp.setMmpSpecificPercentage(rs.getDouble(index++));
					cpbgp.setMBYOPercentage(rs.getDouble(index++));
					cpbgp.setGarmentLossPercentage(rs.getDouble(index++));
					cpbgp.setGarmentEmblem("Y".equals(rs.getString(index++)));
					cpbgp.setMLPSpecificPercentage(rs.getDouble(index++));
				} else {
					// 9 = GARMENTSETUP through MLPSPECIFICPERCENTAGE.
					index += 9; // skip class values
				}
				// ContractProductImageCare
				ContractProductImageCare cpim = null;
				long imageCareId = rs.getLong(index++);
				if (!rs.wasNull()) {
					cpim = new ContractProductImageCare(imageCareId);
					cpim.setImageCare(rs.getInt(index++));
				} else {
					// 1 = IMAGECARE.
					index += 1; // skip class values
				}
				// ContractProductPricing
				ContractProductPricing cpp = null;
				// These columns exist only when a charge-percentage module is active. Reading them
				// otherwise would run past the end of the row. No skip is needed when the pricing
				// row is missing, because this is the last block read.
				if (usingChargePercentage) {
					long pricingId = rs.getLong(index++);
					if (!rs.wasNull()) {
						cpp = new ContractProductPricing(pricingId);
						cpp.setLossChargePercentage(rs.getDouble(index++));
						cpp.setSrChargePercentage(rs.getDouble(index++));
					}
				}
				// the parts are kept in a fixed order in a raw list
				List<ContractProduct> productParts = new ArrayList<>();
				((List) productParts).add(cpb);
				((List) productParts).add(cpab);
				((List) productParts).add(cpod);
				((List) productParts).add(cpm);
				((List) productParts).add(cpbgp);
				((List) productParts).add(cpim);
				((List) productParts).add(cpp);
				// Each result row is one contract product. The joins are on the contract product
				// id, so one row per product is expected, and a product appears once as a key.
				contractProducts.put(cp, productParts);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// The caller cannot tell an error from a contract with no matching products; both give
			// an empty map.
			return Collections.emptyMap();
		} finally {
			// Runs on every path, including the early return. The connection comes from the
			// transaction and is not closed here.
			DbUtils.close(rs, stmt);
		}

		return contractProducts;
	}
}
