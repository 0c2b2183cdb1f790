package obvatia.dal.customer;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerCustomerExtended;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDProductListPerCustomer extends PersistenceDelegate<ProductListPerCustomer> {

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	public ArrayList getPLPCDeliveryHistory(SelectionCriteria sc)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		CallableStatement stmtDayOfWeek = null;
		ResultSet rs = null;
		ArrayList al = null;
		String sqlStatement = null;

		try {

			long statusPN = appServerCache.getStatusID("PN", "10", getSession().getLocale());
			long statusPNProcessed = appServerCache.getStatusID("PN", "30", getSession().getLocale());
			boolean hasRelatedLoanBilling = systemSettingsAndModulesMgr.hasModule(ABSModules.RELATEDLOANBILLING);
			// Week bounds come from database functions on sysdate, so the current week follows the
			// database's week rules and clock, not the application server's.
			String sqlFirstWeekDay = "{? = call getFirstDayofWeek(sysdate)} ";
			String sqlLastWeekDay = "{? = call getLastDayofWeek(sysdate)} ";

			stmtDayOfWeek = con.prepareCall(sqlFirstWeekDay);
			stmtDayOfWeek.registerOutParameter(1, java.sql.Types.DATE);
			stmtDayOfWeek.execute();
			java.sql.Date firstWeekDay = stmtDayOfWeek.getDate(1);
			DbUtils.close(stmtDayOfWeek);
			stmtDayOfWeek = con.prepareCall(sqlLastWeekDay);
			stmtDayOfWeek.registerOutParameter(1, java.sql.Types.DATE);
			stmtDayOfWeek.execute();
			java.sql.Date lastWeekDay = stmtDayOfWeek.getDate(1);
			DbUtils.close(stmtDayOfWeek);

			// A count select returns a single row holding only the number of matching list
			// entries; the detail subselects and their binds are left out.
			if (PersistenceDelegate.isCountSelect(sc)) {
				sqlStatement = "select count(1)\n";
			} else {
				sqlStatement = "select /*+ index(PRODUCTLISTPERCUSTOMER, XAK2PRODUCTLISTPERCUSTOMER) */\n" + " P.PRODUCT_ID,\n" + " P.CODE PRODUCT_CODE,\n" +

						getCFsDescriptionSubSelect("PRODUCTLISTPERCUSTOMER.PRODUCT_ID", "PRODUCT") + "\n" + " PRODUCT_DESC,\n" +

						" (select SD.CODE\n" + "    from SIZEDEFINITION SD\n" + "   where SD.SIZEDEFINITION_ID = PRODUCTLISTPERCUSTOMER.SIZEDEFINITION_ID) SIZEDEFINITION_CODE,\n"

						+ " (select FM.CODE\n" + "    from FINISHINGMETHOD FM\n" + "   where FM.FINISHINGMETHOD_ID = PRODUCTLISTPERCUSTOMER.FINISHINGMETHOD_ID) FINISHINGMETHOD_CODE,\n" +

						" NVL((select sum(RQA.QUANTITY)\n" + "       from RENTALQTYADJUSTMENT        RQA,\n" + "            PRODUCTLISTPERDISTRIBPOINT PLPD,\n" + "            DISTRIBUTIONPOINT          DP,\n" + "            DEPARTMENT                 D\n" + "      where RQA.ADJUSTMENTDATE <= TRUNC(?)\n" +
						"        and RQA.ORIGIN <> ?\n" + "        and RQA.PRODUCTLISTPERDISTRIBPOINT_ID =\n" + "            PLPD.PRODUCTLISTPERDISTRIBPOINT_ID\n" + "        and DP.DISTRIBUTIONPOINT_ID = PLPD.DISTRIBUTIONPOINT_ID\n" + "        and D.DEPARTMENT_ID = DP.DEPARTMENT_ID\n" + "        and D.CUSTOMER_ID = PRODUCTLISTPERCUSTOMER.CUSTOMER_ID\n" + "        and PLPD.PRODUCT_ID = PRODUCTLISTPERCUSTOMER.PRODUCT_ID\n" + "        and PLPD.SIZEDEFINITION_ID =\n" + "            PRODUCTLISTPERCUSTOMER.SIZEDEFINITION_ID\n" +

								"        and PLPD.FINISHINGMETHOD_ID =\n" + "            PRODUCTLISTPERCUSTOMER.FINISHINGMETHOD_ID),\n" + "     0) PERMANENT_CIRC,\n" +

								" NVL((select sum(RQA.QUANTITY)\n" + "       from RENTALQTYADJUSTMENT        RQA,\n" + "            PRODUCTLISTPERDISTRIBPOINT PLPD,\n" + "            DISTRIBUTIONPOINT          DP,\n" + "            DEPARTMENT                 D\n" + "      where RQA.ADJUSTMENTDATE <= TRUNC(?)\n" +
								"        and RQA.ORIGIN <> ?\n" + "        and RQA.PRODUCTLISTPERDISTRIBPOINT_ID =\n" + "            PLPD.PRODUCTLISTPERDISTRIBPOINT_ID\n" + "        and DP.DISTRIBUTIONPOINT_ID = PLPD.DISTRIBUTIONPOINT_ID\n" + "        and D.DEPARTMENT_ID = DP.DEPARTMENT_ID\n" + "        and D.CUSTOMER_ID = PRODUCTLISTPERCUSTOMER.CUSTOMER_ID\n" + "        and PLPD.PRODUCT_ID = PRODUCTLISTPERCUSTOMER.PRODUCT_ID\n" + "        and PLPD.SIZEDEFINITION_ID =\n" + "            PRODUCTLISTPERCUSTOMER.SIZEDEFINITION_ID\n" +

										"        and PLPD.FINISHINGMETHOD_ID =\n" + "            PRODUCTLISTPERCUSTOMER.FINISHINGMETHOD_ID\n" + "        and RQA.SAMPLEITEM = 'N'),\n" + "     0) CHARGEABLE_CIRC,\n" +

										" NVL((select sum(RQA.QUANTITY)\n" + "       from RENTALQTYADJUSTMENT RQA\n" + "       left outer join DELIVERYVARIATIONS DV\n" + "         on RQA.DELIVERYVARIATIONS_ID = DV.DELIVERYVARIATIONS_ID,\n" + "      PRODUCTLISTPERDISTRIBPOINT PLPD, DISTRIBUTIONPOINT DP,\n" + "      DEPARTMENT D\n" +

										"      where\n" + (hasRelatedLoanBilling?
										 " DECODE(NVL(RQA.DELIVERYVARIATIONS_ID, 0),\n" +
										 "                   0,\n" + "                   RQA.ADJUSTMENTDATE,\n"
										 + "                   DV.DELIVERYDATE) <= TRUNC(?)\n"
										 :
										 " RQA.ADJUSTMENTDATE <= TRUNC(?)\n") +

												"        and RQA.ORIGIN = ?\n" + "        and RQA.PRODUCTLISTPERDISTRIBPOINT_ID =\n" + "            PLPD.PRODUCTLISTPERDISTRIBPOINT_ID\n" + "        and DP.DISTRIBUTIONPOINT_ID = PLPD.DISTRIBUTIONPOINT_ID\n" + "        and D.DEPARTMENT_ID = DP.DEPARTMENT_ID\n" + "        and D.CUSTOMER_ID = PRODUCTLISTPERCUSTOMER.CUSTOMER_ID\n" + "        and PLPD.PRODUCT_ID = PRODUCTLISTPERCUSTOMER.PRODUCT_ID\n" + "        and PLPD.SIZEDEFINITION_ID =\n" + "            PRODUCTLISTPERCUSTOMER.SIZEDEFINITION_ID\n" +

													"        and PLPD.FINISHINGMETHOD_ID =\n" + "            PRODUCTLISTPERCUSTOMER.FINISHINGMETHOD_ID),\n" + "     0) LOAN_QTY,\n" +

													" PRODUCTLISTPERCUSTOMER.MINIMUMTURNAROUND MIN_TURN_AROUND_PERC,\n" + " PRODUCTLISTPERCUSTOMER.MINIMUMQUANTITY MIN_QTY,\n" +

													" PNL.DELIVEREDAMOUNT,\n" + " PN.DELIVERYDATE,\n" +

													" (select /*+ index(DV XAK2DELIVERYVARIATIONS)*/\n" + "   sum(DV.AMOUNT)\n" + "    from DELIVERYVARIATIONS DV, DISTRIBUTIONPOINT DP, DEPARTMENT D\n" + "   where DP.DISTRIBUTIONPOINT_ID = DV.DISTRIBUTIONPOINT_ID\n" + "     and D.DEPARTMENT_ID = DP.DEPARTMENT_ID\n" + "     and D.CUSTOMER_ID = PRODUCTLISTPERCUSTOMER.CUSTOMER_ID\n" + "     and DV.PRODUCT_ID = PRODUCTLISTPERCUSTOMER.PRODUCT_ID\n" + "     and DV.SIZEDEFINITION_ID = PRODUCTLISTPERCUSTOMER.SIZEDEFINITION_ID\n" +
													"     and DV.FINISHINGMETHOD_ID = PRODUCTLISTPERCUSTOMER.FINISHINGMETHOD_ID\n" + "     and (DV.PROCESSED = ? or\n" + "         (DV.PROCESSED = ? and exists\n" + "          (select PN.PACKINGNOTE_ID\n" + "              from PACKINGNOTE PN\n" + "             where PN.PACKINGNOTE_ID = DV.PACKINGNOTE_ID\n" + "               and PN.STATUS_ID = ?)))) OUTSTANDING_ORDERS,\n" +

													" PRODUCTLISTPERCUSTOMER.CUSTOMER_ID,\n" + " PRODUCTLISTPERCUSTOMER.DATEACTIVE,\n" + " PRODUCTLISTPERCUSTOMER.DATEINACTIVE";
			}

			// The left outer join keeps a customer product even without delivered packing-note
			// lines in the window; such rows carry null delivery columns and are skipped by the
			// wasNull check below. A product with several deliveries yields one row per
			// packing-note line, which the loop merges.
			sqlStatement += "  from PRODUCTLISTPERCUSTOMER PRODUCTLISTPERCUSTOMER\n" +

					"  left outer join(PACKINGNOTELINE PNL\n" + "  join(PACKINGNOTE PN\n" + "  join(DISTRIBUTIONPOINT DP\n" + "  join DEPARTMENT D\n" + "    on (DP.DEPARTMENT_ID = D.DEPARTMENT_ID)) on PN.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID)" + " on (PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID and PN.STATUS_ID = ?" + " and PN.DELIVERYDATE between ? -28 and ?)) on (D.CUSTOMER_ID = PRODUCTLISTPERCUSTOMER.CUSTOMER_ID " + "and PNL.PRODUCT_ID = PRODUCTLISTPERCUSTOMER.PRODUCT_ID " + "and PNL.SIZEDEFINITION_ID = PRODUCTLISTPERCUSTOMER.SIZEDEFINITION_ID" + " and PNL.FINISHINGMETHOD_ID = PRODUCTLISTPERCUSTOMER.FINISHINGMETHOD_ID), PRODUCT P\n" + " where PRODUCTLISTPERCUSTOMER.PRODUCT_ID = P.PRODUCT_ID\n" + "   and P.TYPEOFMERCHANDISE <> ? ";

			// The onlyActive flag is taken out of the criteria before getSQLWhere runs, so it is
			// rendered as its own date-range condition rather than as a column filter.
			SelectionCriteria.ConditionObject co = sc.getConditionForField("onlyActive");
			boolean onlyActive = false;

			if (co != null) {
				onlyActive = (Boolean) co.getValue();

				sc.removeCondition(co);
			}

			if (onlyActive) {
				sqlStatement += " and ? between PRODUCTLISTPERCUSTOMER.DATEACTIVE and PRODUCTLISTPERCUSTOMER.DATEINACTIVE ";
			}

			String sqlWhereFromSc = getSQLWhere(sc);

			if (sqlWhereFromSc != null) {
				sqlStatement = sqlStatement + " and " + sqlWhereFromSc;
			}

			if (PersistenceDelegate.isCountSelect(sc)) {
				stmt = con.prepareStatement(sqlStatement);
			} else {
				String sqlToExecute = persistenceDelegateHelper.prepareDynamicSql(sc, "", "", "", this, sqlStatement);

				stmt = con.prepareStatement(sqlToExecute);
			}

			// Placeholder order must match the SQL text: in a full select the subselects bind
			// first (language, then date/origin pairs for permanent, chargeable and loan
			// quantities, then the two PROCESSED flags and the packing-note status); the count
			// select has none of these, so it starts at the FROM clause binds.
			int index = 1;

			if (!PersistenceDelegate.isCountSelect(sc)) {
				stmt.setLong(index++, getSession().getCurrentLanguage().getID());
				stmt.setDate(index++, java.sql.Date.valueOf(LocalDate.now()));
				stmt.setInt(index++, 2);
				stmt.setDate(index++, java.sql.Date.valueOf(LocalDate.now()));
				stmt.setInt(index++, 2);
				stmt.setDate(index++, java.sql.Date.valueOf(LocalDate.now()));
				stmt.setInt(index++, 2);
				stmt.setString(index++, "N");
				stmt.setString(index++, "Y");
				stmt.setLong(index++, statusPN);
			}

			// These four bind the FROM/WHERE part shared by both selects: packing-note status, the
			// delivery window from firstWeekDay minus 28 days to lastWeekDay, and the excluded
			// merchandise type.
			stmt.setLong(index++, statusPNProcessed);
			stmt.setDate(index++, firstWeekDay);
			stmt.setDate(index++, lastWeekDay);
			stmt.setInt(index++, 5);

			if (onlyActive)
				stmt.setDate(index++, java.sql.Date.valueOf(LocalDate.now()));

			if (sqlWhereFromSc != null) {
				doBindVariables(index, stmt, sc);
			}

			doBindRowLoadVariables(stmt, sc);

			rs = stmt.executeQuery();

			al = new ArrayList();

			int[] deliveredAmountPerDayOfWeek = null;

			if (PersistenceDelegate.isCountSelect(sc)) {
				long numberOfRecords = 0;
				if (rs.next()) {
					numberOfRecords = rs.getLong(1);
				}

				al.add(numberOfRecords);
			} else {

				while (rs.next()) {
					boolean isDuplicate = false;
					ProductListPerCustomerExtended plpc = new ProductListPerCustomerExtended();

					index = 1;
					plpc.setProduct(new Product(rs.getLong(index++)));
					plpc.getProduct().setCode(rs.getString(index++));
					plpc.getProduct().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));

					plpc.setSizeDefinition(new SizeDefinition());
					plpc.getSizeDefinition().setCode(rs.getString(index++));

					plpc.setFinishingMethod(new FinishingMethod());
					plpc.getFinishingMethod().setCode(rs.getString(index++));

					// Rows are keyed by product, size and finishing codes; a repeat row reuses the
					// already collected object so its weekly totals keep growing instead of adding
					// a second entry. The list is searched linearly, so merging costs grows with
					// the number of distinct keys.
					ProductListPerCustomerExtended existingPLPC = getPLPC(al, plpc.getProduct().getCode(), plpc.getSizeDefinition().getCode(), plpc.getFinishingMethod().getCode());

					if (existingPLPC != null) {
						isDuplicate = true;
						plpc = existingPLPC;
					}

					plpc.setPermanentCirculatingInventory(rs.getInt(index++));
					plpc.setChargeableCirculatingInventory(rs.getInt(index++));
					plpc.setLoansQty(rs.getInt(index++));

					double minTurnAroundPerc = rs.getDouble(index++);
					int minQty = rs.getInt(index++);

					// A turnaround percentage takes precedence over a fixed minimum quantity: e.g.
					// 10 percent of a chargeable inventory of 45 gives round(4.5) = 5. When both
					// are 0 the value is left unset.
					if (minTurnAroundPerc != 0) {
						plpc.setMinimumTurnAroundValue(Math.round(minTurnAroundPerc * (double) plpc.getChargeableCirculatingInventory() / 100));
					} else if (minQty != 0) {
						plpc.setMinimumTurnAroundValue(minQty);
					}

					Double amount = rs.getDouble(index++);
					Date data = rs.getDate(index++);

					plpc.setOutstandingOrders(rs.getInt(index++));

					// Skips the CUSTOMER_ID column, which is selected but not stored here.
					index++;

					plpc.setDateActive(rs.getDate(index++));
					plpc.setDateInactive(rs.getDate(index++));

					// wasNull refers to DATEINACTIVE, the last column read, so delivery figures
					// are only computed when an end date is present.
					if (!rs.wasNull()) {
						if (!isDuplicate)
							deliveredAmountPerDayOfWeek = plpc.getDeliveredAmountPerDayOfWeek();
						else
							deliveredAmountPerDayOfWeek = existingPLPC.getDeliveredAmountPerDayOfWeek();

						if (deliveredAmountPerDayOfWeek == null) {
							deliveredAmountPerDayOfWeek = new int[7];
						}

						// Only deliveries in the current week fill the per-weekday array;
						// getABSDayOfWeek is taken as 1-based, so day 1 lands in slot 0 of the 7
						// slots.
						if (ABSDateUtils.getWeekNumber(data) == ABSDateUtils.getWeekNumber(firstWeekDay)) {
							int i = ABSDateUtils.getABSDayOfWeek(data) - 1;
							deliveredAmountPerDayOfWeek[i] = (int) (deliveredAmountPerDayOfWeek[i] + amount);
						}

						plpc.setDeliveredAmountPerDayOfWeek(deliveredAmountPerDayOfWeek);

						java.sql.Date sysdate = java.sql.Date.valueOf(LocalDate.now());

						boolean activeWeek4 = false;
						boolean activeWeek3 = false;
						boolean activeWeek2 = false;
						boolean activeWeek1 = false;

						// A list entry still active today averages over the whole weeks it has
						// been active, up to four; one that ends sooner is handled in the else
						// branch by its own active span.
						if (ABSDateUtils.compareSQLDates(sysdate, plpc.getDateInactive()) == -1)
						{
							if (ABSDateUtils.compareSQLDates(plpc.getDateActive(), ABSDateUtils.getDatePlusWeeks(sysdate, -1)) <= 0)
							{
								activeWeek1 = true;
								// A delivery shifted forward by n weeks landing in the current
								// week means it happened n weeks ago. Each check adds to the total
								// taken from the existing entry, which is the same object as plpc
								// on duplicates.
								if (ABSDateUtils.getWeekNumber(ABSDateUtils.getDatePlusWeeks(data, 1)) == ABSDateUtils.getWeekNumber(firstWeekDay)) {
									plpc.setTotalDelAmtLastWeek((existingPLPC != null ? existingPLPC.getTotalDelAmtLastWeek() : 0) + amount.intValue());
									plpc.setTotalLast4Weeks((existingPLPC != null ? existingPLPC.getTotalLast4Weeks() : 0) + amount.intValue());
								}
							}

							if (ABSDateUtils.compareSQLDates(plpc.getDateActive(), ABSDateUtils.getDatePlusWeeks(sysdate, -2)) <= 0)
							{
								activeWeek2 = true;
								if (ABSDateUtils.getWeekNumber(ABSDateUtils.getDatePlusWeeks(data, 2)) == ABSDateUtils.getWeekNumber(firstWeekDay)) {
									plpc.setTotalLast4Weeks((existingPLPC != null ? existingPLPC.getTotalLast4Weeks() : 0) + amount.intValue());
								}
							}

							if (ABSDateUtils.compareSQLDates(plpc.getDateActive(), ABSDateUtils.getDatePlusWeeks(sysdate, -3)) <= 0)
							{
								activeWeek3 = true;
								if (ABSDateUtils.getWeekNumber(ABSDateUtils.getDatePlusWeeks(data, 3)) == ABSDateUtils.getWeekNumber(firstWeekDay)) {
									plpc.setTotalLast4Weeks((existingPLPC != null ? existingPLPC.getTotalLast4Weeks() : 0) + amount.intValue());
								}
							}

							if (ABSDateUtils.compareSQLDates(plpc.getDateActive(), ABSDateUtils.getDatePlusWeeks(sysdate, -4)) <= 0)
							{
								activeWeek4 = true;
								if (ABSDateUtils.getWeekNumber(ABSDateUtils.getDatePlusWeeks(data, 4)) == ABSDateUtils.getWeekNumber(firstWeekDay)) {
									plpc.setTotalLast4Weeks((existingPLPC != null ? existingPLPC.getTotalLast4Weeks() : 0) + amount.intValue());
								}
							}

							// Divisor is the number of past weeks the entry was active: e.g. a
							// total of 10 over 3 active weeks rounds to 3, over 4 weeks 10/4 = 2.5
							// rounds to 3.
							if (activeWeek4) {
								plpc.setDelAmtAvgLast4Weeks(Math.round((plpc.getTotalLast4Weeks() / 4.0F)));
							} else if (activeWeek3) {
								plpc.setDelAmtAvgLast4Weeks(Math.round((plpc.getTotalLast4Weeks() / 3.0F)));

							} else if (activeWeek2) {
								plpc.setDelAmtAvgLast4Weeks(Math.round((plpc.getTotalLast4Weeks() / 2.0F)));

							} else {
								// Active for less than two weeks: the total is used as the average
								// without dividing.
								plpc.setDelAmtAvgLast4Weeks(plpc.getTotalLast4Weeks());

							}

						}

						else
						{
							// Counts a delivery only if it falls inside the entry's active range
							// and not earlier than four weeks before today.
							if (ABSDateUtils.compareSQLDates(data, plpc.getDateActive()) >= 0 && ABSDateUtils.compareSQLDates(data, plpc.getDateInactive()) == -1 && ABSDateUtils.compareSQLDates(ABSDateUtils.getDatePlusWeeks(sysdate, -4), data) <= 0) {
								plpc.setTotalLast4Weeks((existingPLPC != null ? existingPLPC.getTotalLast4Weeks() : 0) + amount.intValue());
								if (ABSDateUtils.getWeekNumber(ABSDateUtils.getDatePlusWeeks(data, 1)) == ABSDateUtils.getWeekNumber(firstWeekDay)) {
									plpc.setTotalDelAmtLastWeek((existingPLPC != null ? existingPLPC.getTotalDelAmtLastWeek() : 0) + amount.intValue());
								}
							}

							// The divisor is the week count from the later of (today minus 4
							// weeks, date active) to date inactive; any failure of this
							// computation sets the average to 0 instead of stopping the query.
							try {
								plpc.setDelAmtAvgLast4Weeks(Math
										.round(((float) plpc.getTotalLast4Weeks() / ABSDateUtils.getNoWeeksInBetween(plpc.getDateInactive(), ABSDateUtils.getMaxDate(ABSDateUtils.getDatePlusWeeks(sysdate, -4), plpc.getDateActive())))));
							} catch (Exception e) {
								plpc.setDelAmtAvgLast4Weeks(0L);
							}

						}
					}

					if(!isDuplicate) 
						al.add(plpc);
				}

				Collections.sort(al,new MyPLPCExtendedComparator());
			}
		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return al;
	}

	/**
	 * Returns the first collected entry with equal product, size and finishing codes, or null; a
	 * null code on a collected entry would fail the equals call.
	 */
	private ProductListPerCustomerExtended getPLPC(List<ProductListPerCustomerExtended> productListPerCustomerRecords, String productCode, String sizeDefinitionCode, String finishingMethodCode) {
		for (ProductListPerCustomerExtended productListPerCustomer : productListPerCustomerRecords) {
			if (productListPerCustomer.getProduct().getCode().equals(productCode) &&
					productListPerCustomer.getSizeDefinition().getCode().equals(sizeDefinitionCode) &&
					productListPerCustomer.getFinishingMethod().getCode().equals(finishingMethodCode)){
				return productListPerCustomer;
			}
		}
		return null;
	}

}
