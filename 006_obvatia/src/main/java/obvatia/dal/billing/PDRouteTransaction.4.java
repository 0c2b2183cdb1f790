package obvatia.dal.billing;

import obvatia.bl.DescriptionObject;
import obvatia.bl.Main;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.billing.RouteTransactionType;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dal.garment.PDEmblemTemplate;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDRouteTransaction extends PersistenceDelegate<RouteTransaction> {

	public ArrayList<RouteTransaction> getOrderTransactionsForCheckInScreen(SelectionCriteria conditions) throws ServerArchipelException {
		ArrayList<RouteTransaction> ret = new ArrayList<RouteTransaction>();
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		final PricesPDHelper pricesPDHelper = Main.getBean(PricesPDHelper.class);
		try {
			// An empty selection is rejected, with an unchecked exception that is rethrown below
			// rather than passed to the handler.
			if (conditions == null || conditions.getConditions() == null || conditions.getConditions().isEmpty()) {
				throw new IllegalArgumentException("Method should be called with at least on selection!!!");
			}
			con = Transaction.getConnection();
			// With no ROUTECONTROL_ID condition, -1 is bound as the route control ID.
			long routeControlID = -1;
			SelectionCriteria.ConditionObject co = conditions.getConditionForField("ROUTECONTROL_ID");
			if (co != null) {
				routeControlID = (Long) co.getValue();
				// The route control condition is removed once it has been read. This changes the
				// caller's SelectionCriteria object, so a second call with the same object no
				// longer sees it.
				conditions.removeCondition(co);
			}

			co = conditions.getConditionForField("calculatePLPCPrices");
			boolean calculatePLPCPrices = false;
			if (co != null) {
				calculatePLPCPrices = (Boolean) co.getValue();
			}

			String sqlStatement = sqlForOrderTransactionForCheckInScreen(calculatePLPCPrices);
			int index = 1;
			stmt = con.prepareStatement(sqlStatement);

			// Bind order must match the placeholders in the generated SQL: twenty route
			// transaction type IDs first, then 360, then the route control ID, then the language
			// IDs.
			stmt.setInt(index++, 300);
			stmt.setInt(index++, 301);
			stmt.setInt(index++, 302);
			stmt.setInt(index++, 303);
			stmt.setInt(index++, 304);
			stmt.setInt(index++, 305);
			stmt.setInt(index++, 306);
			stmt.setInt(index++, 307);
			stmt.setInt(index++, 308);
			stmt.setInt(index++, 309);
			stmt.setInt(index++, 310);
			stmt.setInt(index++, 311);
			stmt.setInt(index++, 312);
			stmt.setInt(index++, 313);
			stmt.setInt(index++, 314);
			stmt.setInt(index++, 350);
			stmt.setInt(index++, 801);
			stmt.setInt(index++, 805);
			stmt.setInt(index++, 806);
			stmt.setInt(index++, 807);

			stmt.setInt(index++, 360);

			stmt.setLong(index++, routeControlID);
			// The SQL text contains the current language ID as a bind parameter eleven times.
			// Adding or removing a translated column in the query means changing this count, or
			// every later parameter shifts.
			for (int i = 0; i < 11; i++) { // 11 occurrences of current language
				stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			}
			rs = stmt.executeQuery();
			RouteTransaction rt = null;
			while (rs.next()) {
				int idx = 1;
				rt = new RouteTransaction(rs.getLong(idx++));
				if (!rs.wasNull()) { // There is an oldPlpc
					rt.setOldPlpc(new ProductListPerCustomer(rs.getLong(idx++)));
					rt.getOldPlpc().setProduct(new Product(rs.getLong(idx++)));
					rt.getOldPlpc().getProduct().setTypeOfMerchandise(rs.getInt(idx++));
					rt.getOldPlpc().setBillingMethod(rs.getInt(idx++));
					rt.getOldPlpc().setMinimumTurnAround(rs.getDouble(idx++));
					if (calculatePLPCPrices) {
						rt.setOldProductPrice(rs.getDouble(idx++));
					}
				} else { // No oldPlpc
					rt.setOldPlpc(null);
					rt.setOldProductPrice(0);
					// Skips the oldPlpc columns that follow the ID: plpc ID, product ID, type of
					// merchandise, billing method and minimum turnaround, plus the old price when
					// prices are selected. This must stay in step with the select list built by
					// sqlForOrderTransactionForCheckInScreen.
					idx += calculatePLPCPrices ? 6 : 5;
				}
				rt.setRouteTransactionType(new RouteTransactionType(rs.getLong(idx++)));
				rt.getRouteTransactionType().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
				rt.setApprovalStatus(rs.getInt(idx++));
				rt.getRouteTransactionType().setApproveManually_YN("Y".equalsIgnoreCase(rs.getString(idx++)));
				long stopID = rs.getLong(idx++);
				if (!rs.wasNull()) {
					rt.setStop(new Stop(stopID));
					rt.getStop().setStopNumber(rs.getInt(idx++));
				} else {
					rt.setStop(null);
					idx++; // Stop Number
				}
				long customerID = rs.getLong(idx++);
				if (!rs.wasNull()) {
					rt.setCustomerLink(new CustomerLink(customerID));
					rt.getCustomerLink().setCustomerNumber(rs.getLong(idx++));
					rt.getCustomerLink().setName(rs.getString(idx++));
				} else {
					rt.setCustomerLink(null);
					idx += 2; // Skip CustomerNumber and Name
				}
				// The customer is attached to the stop only when both IDs are positive. A null
				// column reads as 0 through getLong, so this also covers a missing stop or
				// customer.
				if (!(stopID <= 0 || customerID <= 0)) {
					rt.getStop().setCustomer(new Customer(customerID));
				}
				rt.setReasonCode(new ReasonCode(rs.getLong(idx++)));
				rt.getReasonCode().setCode(rs.getString(idx++));
				rt.getReasonCode().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
				long deliveryPointID = rs.getLong(idx++);
				// The delivery point is kept only when there is a stop to hold it. Otherwise its
				// code and description columns are skipped, even if the ID is present.
				if (!rs.wasNull() && rt.getStop() != null) {
					rt.getStop().setDeliveryPoint(new DeliveryPoint(deliveryPointID));
					rt.getStop().getDeliveryPoint().setCode(rs.getString(idx++));
					rt.getStop().getDeliveryPoint().setDescription(rs.getString(idx++));
				} else {
					idx++;
					idx++;
				}
				long wearerID = rs.getLong(idx++);
				if (!rs.wasNull()) {
					rt.setWearer(new Wearer(wearerID));
				} else {
					rt.setWearer(new Wearer());
				}
				rt.getWearer().setWearerNumber(rs.getLong(idx++));
				rt.setNumberValue1(rs.getLong(idx++));
				rt.setNumberValue2(rs.getLong(idx++));
				// For type 314 the two number values hold emblem template IDs, for example 12
				// (new) and 7 (old). They are reset to 0 once the templates are loaded, so later
				// code does not read them as ordinary numbers.
				if (rt.getRouteTransactionType().getID() == 314L && rt.getNumberValue1() > 0) {
					// Emblem route transaction: load the new and, if given, the old emblem template
					rt.setNewEmblemTemplate(new EmblemTemplate(rt.getNumberValue1()));
					final PDEmblemTemplate pdEmblemTemplate = Main.getBean(PDEmblemTemplate.class);
					if (rt.getNumberValue2() > 0) {
						rt.setOldEmblemTemplate(new EmblemTemplate(rt.getNumberValue2()));
						pdEmblemTemplate.loadInfo(rt.getOldEmblemTemplate());
					}
					pdEmblemTemplate.loadInfo(rt.getNewEmblemTemplate());
					rt.setNumberValue1(0);
					rt.setNumberValue2(0);
				}
				if (calculatePLPCPrices) {
					rt.setNewProductPrice(rs.getDouble(idx++));
				}
				long wearerInventoryId = rs.getLong(idx++);
				if (!rs.wasNull()) {
					rt.setWearerInventory(new WearerInventory(wearerInventoryId));
					rt.getWearerInventory().setChangesPerWeek(rs.getInt(idx++));
					rt.getWearerInventory().setCircInventory(rs.getInt(idx++));
					long productId = rs.getLong(idx++);
					// A product or size ID of 0 (or a null ID) means no object is set, and its
					// code and description columns are skipped.
					if (productId > 0L) {
						rt.getWearerInventory().setProduct(new Product(productId));
						rt.getWearerInventory().getProduct().setCode(rs.getString(idx++));
						DescriptionObject descriptionObject = new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++));
						rt.getWearerInventory().getProduct().addDescription(descriptionObject);
					} else {
						idx++;
						idx++;
					}
					long sizeDefinitionId = rs.getLong(idx++);
					if (sizeDefinitionId > 0L) {
						rt.getWearerInventory().setSizeDefinition(new SizeDefinition(sizeDefinitionId));
						rt.getWearerInventory().getSizeDefinition().setCode(rs.getString(idx++));
						DescriptionObject descriptionObject = new DescriptionObject('X', getSession().getCurrentLanguage(),
								rs.getString(idx++));
						rt.getWearerInventory().getSizeDefinition().addDescription(descriptionObject);
					} else {
						idx++;
						idx++;
					}
				} else {
					rt.setWearerInventory(new WearerInventory());
					// Skips the eight wearer inventory columns after the ID: changes per week,
					// circulating inventory, then product ID, code and description, then size ID,
					// code and description.
					idx += 8;
				}
				long id = rs.getLong(idx++);
				// Types 306 and 307 never get the inventory emblem template, even when the column
				// has a value. Because it stays null, its code and description are skipped further
				// down.
				if (!rs.wasNull() && rt.getRouteTransactionType().getID() != 307L
						&& rt.getRouteTransactionType().getID() != 306L) {
					rt.getWearerInventory().setEmblemTemplate(new EmblemTemplate(id));
				} else {
					rt.getWearerInventory().setEmblemTemplate(null);
				}
				rt.setDoubleValue1(rs.getDouble(idx++));
				rt.setDoubleValue2(rs.getDouble(idx++));

				rt.getWearer().setFullName(rs.getString(idx++));
				rt.getWearer().setEmblemName(rs.getString(idx++));
				rt.getWearer().setSearchName(rs.getString(idx++));
				rt.getWearer().setFirstName(rs.getString(idx++));
				rt.getWearer().setRemark(rs.getString(idx++));
				rt.getWearer().setCustomerEmployeeNumber(rs.getString(idx++));
				rt.setNumberValue9(rs.getLong(idx++));
				String wearerSex = rs.getString(idx++);
				if (!rs.wasNull()) {
					rt.getWearer().setSex(wearerSex.charAt(0));
				}
				rt.getWearer().setMyGender(rs.getString(idx++));
				rt.setStringValue6(rs.getString(idx++));
				rt.setStringValue7(rs.getString(idx++));
				id = rs.getLong(idx++); // wearer employment
				WearerEmployment we = null;
				if (!rs.wasNull()) {
					we = new WearerEmployment(id);
				} else {
					we = new WearerEmployment();
				}
				we.setLocker(new Locker());
				we.getLocker().setBank(rs.getString(idx++));
				we.getLocker().setLocker(rs.getString(idx++));
				we.setWearerFunction(new WearerFunction());
				we.getWearerFunction().setDescription(rs.getString(idx++));
				rt.getWearer().setWearerEmployments(new ArrayList<WearerEmployment>());
				rt.getWearer().getWearerEmployments().add(we);
				// This must run after the emblem template decision above, which fixes whether
				// these two columns are read or skipped.
				if (rt.getWearerInventory().getEmblemTemplate() != null) {
					rt.getWearerInventory().getEmblemTemplate().setCode(rs.getString(idx++));
					rt.getWearerInventory().getEmblemTemplate().setDescription(rs.getString(idx++));
				} else {
					idx++; // emblemTemplate Code
					idx++; // emblemTemplate Description
				}
				id = rs.getLong(idx++);
				if (!rs.wasNull() && id > 0) {
					rt.setPlpc(new ProductListPerCustomer(id));
					rt.getPlpc().setMinimumTurnAround(rs.getDouble(idx++));
					rt.getPlpc().setStraightEvenExchange("Y".equalsIgnoreCase(rs.getString(idx++)));
					rt.getPlpc().setDelayedEvenExchange(rs.getInt(idx++));
					rt.getPlpc().setDeeDeliveryScheme(new DeliveryScheme(rs.getLong(idx++)));
				} else {
					rt.setPlpc(new ProductListPerCustomer());
					idx += 4;
				}
				id = rs.getLong(idx++); // PLPC Product
				if (!rs.wasNull() && id > 0) {
					rt.getPlpc().setProduct(new Product(id));
					String productCode = rs.getString(idx++);
					// For type 350 the PLPC product's code and description are read but not
					// stored. The columns are still consumed, so the index stays aligned.
					if (rt.getRouteTransactionType().getID() != 350L) {
						rt.getPlpc().getProduct().setCode(productCode);
					}
					rt.getPlpc().getProduct().setTypeOfMerchandise(rs.getInt(idx++));
					DescriptionObject descriptionObject = new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++));
					if (rt.getRouteTransactionType().getID() != 350L) {
						rt.getPlpc().getProduct().addDescription(descriptionObject);
					}
				} else {
					rt.getPlpc().setProduct(new Product());
					idx += 3;
				}
				id = rs.getLong(idx++); // PLPC Size Definition
				if (!rs.wasNull() && id > 0) {
					rt.getPlpc().setSizeDefinition(new SizeDefinition(id));
					rt.getPlpc().getSizeDefinition().setCode(rs.getString(idx++));
					rt.getPlpc().getSizeDefinition().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
					// Once a PLPC size exists, the wearer inventory takes the PLPC product and
					// size. This replaces anything read into the inventory earlier in the row.
					rt.getWearerInventory().setProduct(rt.getPlpc().getProduct());
					rt.getWearerInventory().setSizeDefinition(rt.getPlpc().getSizeDefinition());
				} else {
					rt.getPlpc().setSizeDefinition(new SizeDefinition());
					idx += 2;
				}
				id = rs.getLong(idx++); // PLPC Finishing Method
				if (!rs.wasNull()) {
					rt.getPlpc().setFinishingMethod(new FinishingMethod(id));
					rt.getPlpc().getFinishingMethod().setCode(rs.getString(idx++));
					rt.getPlpc().getFinishingMethod()
							.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
					// This uses numberValue2 after the type 314 block, which may have set it to 0.
					rt.getPlpc().setChangesPerWeek(rt.getNumberValue2() != 0);
					// This assumes a customer link exists whenever there is a finishing method.
					// Without a customer link this call fails.
					rt.getPlpc().setCustomer(rt.getCustomerLink().getCustomer());
					rt.getWearerInventory().setFinishingMethod(rt.getPlpc().getFinishingMethod());
				} else {
					rt.getPlpc().setFinishingMethod(new FinishingMethod());
					idx += 2;
				}
				rt.setCreationSystemUserID(rs.getLong(idx++));
				rt.setPdaCreationTimestamp(rs.getObject(idx++, LocalDateTime.class));
				rt.setImportedTimestamp(rs.getObject(idx++, LocalDateTime.class));
				rt.setApprovedBySystemUserID(rs.getLong(idx++));
				rt.setApprovalTimestamp(rs.getObject(idx++, LocalDateTime.class));
				rt.setSystemUserID(rs.getLong(idx++));
				rt.setTimestamp(rs.getTimestamp(idx++));
				rt.setProcessedBySystemUserID(rs.getLong(idx++));
				rt.setProcessedTimestamp(rs.getObject(idx++, LocalDateTime.class));
				rt.setProcessStatus(rs.getInt(idx++));
				rt.setProcessErrorMessage(rs.getString(idx++));
				rt.setWorkOrderNumber(rs.getLong(idx++));
				rt.setDoubleValue3(rs.getDouble(idx++));
				// The quality grade description is read only for a positive grade. It is the last
				// column and idx is not advanced past it.
				if (rt.getDoubleValue3() > 0) {
					rt.setQualityGradeDesc(rs.getString(idx));
				}
				// The frequency is computed after the PLPC, wearer and inventory fields are
				// filled, since it is derived from the transaction.
				int freq = determineFrequency(rt);
				rt.setFrequency(freq);
				if (calculatePLPCPrices) {
					// Get default rental price
					GenericPrice rentPrice = pricesPDHelper.findPrice(2, rt.getPlpc(), Date.valueOf(LocalDate.now()), false);
					if (rentPrice != null) {
						rt.getPlpc().setCurrentPrice(2, rentPrice);
					} else {
						rt.getPlpc().setCurrentPrice(2,
								pricesPDHelper.findChangesPerWeekPrice(4, (int) rt.getNumberValue2(),
										rt.getPlpc().getCustomer().getID(), rt.getPlpc().getProduct().getID(), rt.getPlpc().getSizeDefinition().getID(),
										rt.getPlpc().getFinishingMethod().getID(), Date.valueOf(LocalDate.now()), false, false, false));
					}
				}
				ret.add(rt);
			}
		} catch (RuntimeException re) {
			throw re;
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			// Only the result set and statement are closed here. The connection is obtained from
			// Transaction and left open.
			DbUtils.close(rs, stmt);
		}
		return ret;
	}

	/**
	 * Builds a scalar subquery for the billing method of the PLPC row that is active at sysdate.
	 * The size definition is spliced in as raw SQL text, so the caller passes a column expression,
	 * not a value. The text relies on aliases WI, C and FM existing in the outer query.
	 */
	private static String getSQLForBillingMethod(String sizeDefinition) {
		return "(select PLPC.BILLINGMETHOD\n" + "        from PRODUCTLISTPERCUSTOMER PLPC\n" + "       where PLPC.PRODUCT_ID = WI.PRODUCT_ID\n"
				+ "         and PLPC.CUSTOMER_ID = C.CUSTOMER_ID\n" + "         and PLPC.SIZEDEFINITION_ID = " + sizeDefinition
				+ "         and PLPC.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID\n" + "         and PLPC.DATEINACTIVE > sysdate\n"
				+ "         and PLPC.DATEACTIVE <= sysdate)\n";
	}

}
