package obvatia.dal.customer;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.Main;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerRentPrice;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.GenericRentPrice;
import obvatia.bl.customer.GenericWashPrice;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.MissingPricePlpc;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public class PDProductListPerCustomer extends PersistenceDelegate<ProductListPerCustomer> {
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
    private PDCustomerDeliveryScheme pdCustomerDeliveryScheme;

    /**
     * Lists the customer's product lines, active on referenceDate, that lack a rent, wash or sales
     * price, as MissingPricePlpc entries. A priceType of 0 or below checks all three kinds; 2, 1
     * or 4 checks only rent, wash or sales. One line can yield several entries, from several
     * blocks and subtypes.
     */
    public ArrayList getCollectionForMissingPrices(long customerID, int priceType, java.sql.Date referenceDate) throws ServerArchipelException {
        // A non-positive id returns an empty list without opening a statement.
        if (customerID <= 0) {
            return new ArrayList();
        }
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList result = new ArrayList();
        try {
            // Placeholders are bound in order: three language ids for the description subqueries,
            // then the customer, then referenceDate twice. A line is active when dateactive <=
            // referenceDate < dateinactive. Descriptions missing in that language come back as
            // null.
            String sqlStatement = "select plpc.productlistpercustomer_id, \n" +
                    "       p.code, p.typeofmerchandise, \n" +
                    "       (select pd.description from product_desc pd where pd.product_id = p.product_id and pd.language_id = ?), \n" +
                    "       s.code, \n" +
                    "       (select sd.description from sizedefinition_desc sd where sd.sizedefinition_id = s.sizedefinition_id and sd.language_id = ?), \n" +
                    "       f.code, \n" +
                    "       (select fd.description from finishingmethod_desc fd where fd.finishingmethod_id = f.finishingmethod_id and fd.language_id = ?) \n" +
                    "from productlistpercustomer plpc, product p, sizedefinition s, finishingmethod f \n" +
                    "where plpc.customer_id = ? \n" +
                    "      and plpc.dateactive <= ? \n" +
                    "      and plpc.dateinactive > ? \n" +
                    "      and plpc.product_id = p.product_id \n" +
                    "      and plpc.sizedefinition_id = s.sizedefinition_id \n" +
                    "      and plpc.finishingmethod_id = f.finishingmethod_id ";
            stmt = con.prepareStatement(sqlStatement);
            // The session language is used both for the SQL descriptions and for the entries built
            // below.
            Language language = getSession().getCurrentLanguage();
            Plant plant = getSession().getCurrentBusinessUnit().getPlant();
            int idx = 1;
            stmt.setLong(idx++, language.getID());
            stmt.setLong(idx++, language.getID());
            stmt.setLong(idx++, language.getID());
            stmt.setLong(idx++, customerID);
            stmt.setDate(idx++, referenceDate);
            stmt.setDate(idx++, referenceDate);
            ProductListPerCustomer plpc = null;
            // The customer is loaded once, before the loop, so all lines share the same price
            // lists.
            Customer cust = new Customer(customerID);
            genericLoadInfo(cust);
            ArrayList customerDeliverySchemes = pdCustomerDeliveryScheme.getAllDistinctCustomerDeliverySchemes(customerID);
            // A null result is treated as no schemes. Frequency-priced lines then produce no
            // per-scheme entries.
            if (customerDeliverySchemes == null) {
                customerDeliverySchemes = new ArrayList();
            }
            HashMap allPricelists = null;
            allPricelists = getAllPricelists(cust, referenceDate);
            boolean hasUnderUse = systemSettingsAndModulesMgr.hasModule(ABSModules.UNDERUSE);
            boolean ssCOGEnabled = false;
            // If either setting cannot be read, the error is handled and the flag stays false
            // instead of aborting the method.
            try {
                ssCOGEnabled = systemSettingsAndModulesMgr.getBooleanSettingValue(plant, "CHARGEWASHCOGCHG/WEEK") &&
                        systemSettingsAndModulesMgr.getIntSettingValue(plant, "CHANGESWEEKRELATEDTOMAX") == 2;
            } catch (Exception e1) {
                ExceptionHandlerServer.handle(e1);
            }
            MissingPricePlpc mp = null;
            GenericPrice gp = null;
            PricesPDHelper pdPrices = Main.getBean(PricesPDHelper.class);
            // The helper gets the session's plant process before any lookup in the loop.
            pdPrices.setPlantProcess(getSessionVariable("plantProcess", null));
            rs = stmt.executeQuery();
            while (rs.next()) {
                // Column indexes must follow the select list order exactly: id, product code,
                // merchandise type, product description, size code, size description, finishing
                // code and finishing description.
                idx = 1;
                plpc = new ProductListPerCustomer(rs.getLong(idx++));
                // loadInfo fills the line first. The codes and descriptions from this query are
                // then set on its product, size and finishing method.
                loadInfo(plpc);
                plpc.getProduct().setCode(rs.getString(idx++));
                plpc.getProduct().setTypeOfMerchandise(rs.getInt(idx++));
                plpc.getProduct().addDescription(new DescriptionObject('X', language, rs.getString(idx++)));
                plpc.getSizeDefinition().setCode(rs.getString(idx++));
                plpc.getSizeDefinition().addDescription(new DescriptionObject('X', language, rs.getString(idx++)));
                plpc.getFinishingMethod().setCode(rs.getString(idx++));
                plpc.getFinishingMethod().addDescription(new DescriptionObject('X', language, rs.getString(idx++)));
                // Rent check. Each case sets a subtype and decides through addPlpcLine whether the
                // shared mp is added after the switch.
                if (priceType <= 0 || priceType == 2) {
                    gp = pdPrices.findPriceForPriceLists(2, (ArrayList) allPricelists.get(2), plpc, referenceDate, false);
                    // Stays -1 when no rent price is found, so every "typeOfRent != n" test below
                    // counts a missing price as wrong and flags the line.
                    int typeOfRent = -1;
                    boolean isCustomerSpecificPrice = false;
                    if (gp != null) {
                        // This cast relies on a rent lookup (type 2) returning a GenericRentPrice.
                        // Any other price class would throw ClassCastException here.
                        GenericRentPrice gpr = (GenericRentPrice) gp;
                        typeOfRent = gpr.getTypeOfRent();
                        isCustomerSpecificPrice = gp instanceof CustomerRentPrice;
                    }
                    boolean addPlpcLine = false;
                    // mp is created before the switch so each case only needs to set the subtype.
                    mp = MissingPricePlpc.createFromPlpc(plpc, language);
                    mp.setPriceType(2);
                    // Billing methods not listed here add no rent entry.
                    switch (plpc.getBillingMethod()) {
                    case 1:
                        if (!plpc.isChangesPerWeek() && !plpc.isRentPriceFrequency()) {
                            if (typeOfRent != 1) {
                                mp.setPriceSubType(-1);
                                addPlpcLine = true;
                            }
                        }
                        // For rent-price-frequency lines, each delivery scheme without a price
                        // gets its own entry, added directly to result. mp is then rebuilt and
                        // addPlpcLine cleared, so no line-level entry from the check above is also
                        // added.
                        if (!plpc.isChangesPerWeek() && plpc.isRentPriceFrequency()) {
                            Iterator it = customerDeliverySchemes.iterator();
                            processMissingPrices(customerID, referenceDate, result, language, plpc, pdPrices, it);
                            addPlpcLine = false;
                            mp = MissingPricePlpc.createFromPlpc(plpc, language);
                            mp.setPriceType(2);
                        }

                        // Only lines with changes per week reach this, so it never overlaps the
                        // frequency branch above; it replaces the subtype set earlier for
                        // non-frequency lines.
                        if (plpc.isChangesPerWeek() && typeOfRent != 2) {
                            mp.setPriceSubType(2);
                            addPlpcLine = true;
                        }
                        break;
                    case 2:
                        if (!hasUnderUse) {
                            if ((plpc.getMinimumQuantity() == 0) && (typeOfRent != 1)) {
                                mp.setPriceSubType(-1);
                                addPlpcLine = true;
                            }
                            if ((plpc.getMinimumQuantity() > 0) && (typeOfRent != 1)) {
                                mp.setPriceSubType(-1);
                                addPlpcLine = true;
                            }
                        } else {
                            if ((plpc.getMinimumQuantity() == 0) && (typeOfRent != 5)) {
                                mp.setPriceSubType(3);
                                addPlpcLine = true;
                            }
                            if ((plpc.getMinimumQuantity() > 0) && (typeOfRent != 5)) {
                                mp.setPriceSubType(3);
                                addPlpcLine = true;
                            }
                        }
                        break;
                    case 3:
                        if ((plpc.getPriceUsage() == 0) && (typeOfRent != 1)) {
                            mp.setPriceSubType(-1);
                            addPlpcLine = true;
                        }
                        // Usage 3 never flags a rent line. The other usage tests compare different
                        // values, so this only keeps the flag false.
                        if (plpc.getPriceUsage() == 3) {
                            addPlpcLine = false;
                        }
                        if ((plpc.getPriceUsage() == 2) && (typeOfRent != 1)) {
                            mp.setPriceSubType(-1);
                            addPlpcLine = true;
                        }
                        // Customer-specific rent prices are expected to have rent type 1 and other
                        // prices rent type 7. A mismatch counts as missing.
                        if ((plpc.getPriceUsage() == 1) &&
                            ((isCustomerSpecificPrice && typeOfRent != 1) ||
                               (!isCustomerSpecificPrice && typeOfRent != 7))) {
                            mp.setPriceSubType(4);
                            addPlpcLine = true;
                        }
                        break;
                    case 4:
                        addPlpcLine = false;
                        break;
                    case 5:
                        if (typeOfRent != 6) {
                            mp.setPriceSubType(5);
                            addPlpcLine = true;
                        }
                        break;
                    }
                    if (addPlpcLine) {
                        result.add(mp);
                    }
                }
                if (priceType <= 0 || priceType == 1) {
                    GenericWashPrice gwp = null;
                    boolean addPlpcLine = false;
                    // Wash entries use a new object so rent entries already in result are not
                    // changed.
                    mp = MissingPricePlpc.createFromPlpc(plpc, language);
                    mp.setPriceType(1);
                    // Billing method 2 and any unlisted method add no wash entry.
                    switch (plpc.getBillingMethod()) {
                    case 1:
                        if (plpc.getChargeWashesOnlyForCOG() == 3) {
                            gwp = pdPrices.findWashPrice(2, customerID, plpc.getProduct().getID(),
                                                         plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(),
                                                         referenceDate, plpc.getID());
                            if (gwp == null) {
                                mp.setPriceSubType(6);
                                addPlpcLine = true;
                            }
                        }
                        break;
                    case 3:
                        if (plpc.getPriceUsage() == 0 && plpc.getChargeWashesOnlyForCOG() == 0) {
                            gwp = pdPrices.findWashPrice(1, customerID, plpc.getProduct().getID(),
                                                         plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(),
                                                         referenceDate, plpc.getID());
                            if (gwp == null) {
                                mp.setPriceSubType(9);
                                addPlpcLine = true;
                            }
                        }
                        // Here both wash lookups (1 and 2) are checked, and each miss adds its own
                        // fresh entry straight to result. addPlpcLine is cleared so the shared mp
                        // is not added again. A line can yield two wash entries this way.
                        if (plpc.getPriceUsage() == 0 && plpc.getChargeWashesOnlyForCOG() == 1) {
                            gwp = pdPrices.findWashPrice(1, customerID, plpc.getProduct().getID(),
                                                         plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(),
                                                         referenceDate, plpc.getID());
                            if (gwp == null) {
                                mp = MissingPricePlpc.createFromPlpc(plpc, language);
                                mp.setPriceType(1);
                                mp.setPriceSubType(7);
                                result.add(mp);
                            }
                            gwp = pdPrices.findWashPrice(2, customerID, plpc.getProduct().getID(),
                                                         plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(),
                                                         referenceDate, plpc.getID());
                            if (gwp == null) {
                                mp = MissingPricePlpc.createFromPlpc(plpc, language);
                                mp.setPriceType(1);
                                mp.setPriceSubType(6);
                                result.add(mp);
                            }
                            addPlpcLine = false;
                        }
                        if (plpc.getPriceUsage() == 3 && plpc.getChargeWashesOnlyForCOG() == 0) {
                            gwp = pdPrices.findWashPrice(1, customerID, plpc.getProduct().getID(),
                                                         plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(),
                                                         referenceDate, plpc.getID());
                            if (gwp == null) {
                                mp.setPriceSubType(9);
                                addPlpcLine = true;
                            }

                        }
                        if (plpc.getPriceUsage() == 3 && plpc.getChargeWashesOnlyForCOG() == 1) {
                            gwp = pdPrices.findWashPrice(1, customerID, plpc.getProduct().getID(),
                                                         plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(),
                                                         referenceDate, plpc.getID());
                            if (gwp == null) {
                                mp = MissingPricePlpc.createFromPlpc(plpc, language);
                                mp.setPriceType(1);
                                mp.setPriceSubType(7);
                                result.add(mp);
                            }
                            gwp = pdPrices.findWashPrice(2, customerID, plpc.getProduct().getID(),
                                                         plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(),
                                                         referenceDate, plpc.getID());
                            if (gwp == null) {
                                mp = MissingPricePlpc.createFromPlpc(plpc, language);
                                mp.setPriceType(1);
                                mp.setPriceSubType(6);
                                result.add(mp);
                            }
                            addPlpcLine = false;
                        }
                        if (plpc.getPriceUsage() == 2) {
                            addPlpcLine = false;
                        }
                        if (plpc.getPriceUsage() == 1) {
                            gwp = pdPrices.findWashPrice(4, customerID, plpc.getProduct().getID(),
                                                         plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(),
                                                         referenceDate, plpc.getID());
                            if (gwp == null) {
                                mp.setPriceSubType(8);
                                addPlpcLine = true;
                            }
                        }
                        break;
                    case 4:
                        if (plpc.getChargeWashesOnlyForCOG() == 0) {
                            gwp = pdPrices.findWashPrice(1, customerID, plpc.getProduct().getID(),
                                                         plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(),
                                                         referenceDate, plpc.getID());
                            if (gwp == null) {
                                mp.setPriceSubType(9);
                                addPlpcLine = true;
                            }
                        }
                        // Same double check as in billing method 3: up to two entries, each a new
                        // object, and none from the shared mp.
                        if (plpc.getChargeWashesOnlyForCOG() == 1) {
                            gwp = pdPrices.findWashPrice(1, customerID, plpc.getProduct().getID(),
                                                         plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(),
                                                         referenceDate, plpc.getID());
                            if (gwp == null) {
                                mp = MissingPricePlpc.createFromPlpc(plpc, language);
                                mp.setPriceType(1);
                                mp.setPriceSubType(7);
                                result.add(mp);
                            }
                            gwp = pdPrices.findWashPrice(2, customerID, plpc.getProduct().getID(),
                                                         plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(),
                                                         referenceDate, plpc.getID());
                            if (gwp == null) {
                                mp = MissingPricePlpc.createFromPlpc(plpc, language);
                                mp.setPriceType(1);
                                mp.setPriceSubType(6);
                                result.add(mp);
                            }
                            addPlpcLine = false;
                        }
                        if (plpc.getChargeWashesOnlyForCOG() == 2) {
                            gwp = pdPrices.findWashPrice(1, customerID, plpc.getProduct().getID(),
                                                         plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(),
                                                         referenceDate, plpc.getID());
                            if (gwp == null) {
                                mp.setPriceSubType(7);
                                addPlpcLine = true;
                            }
                        }
                        if (plpc.getChargeWashesOnlyForCOG() == 3) {
                            gwp = pdPrices.findWashPrice(2, customerID, plpc.getProduct().getID(),
                                                         plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(),
                                                         referenceDate, plpc.getID());
                            if (gwp == null) {
                                mp.setPriceSubType(6);
                                addPlpcLine = true;
                            }
                        }
                        break;
                    case 5:
                        if (plpc.getChargeWashesOnlyForCOG() == 0) {
                            gwp = pdPrices.findWashPrice(1, customerID, plpc.getProduct().getID(),
                                                         plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(),
                                                         referenceDate, plpc.getID());
                            if (gwp == null) {
                                mp.setPriceSubType(9);
                                addPlpcLine = true;
                            }
                        }
                        if (plpc.getChargeWashesOnlyForCOG() == 3) {
                            gwp = pdPrices.findWashPrice(2, customerID, plpc.getProduct().getID(),
                                                         plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(),
                                                         referenceDate, plpc.getID());
                            if (gwp == null) {
                                mp.setPriceSubType(6);
                                addPlpcLine = true;
                            }
                        }
                        break;
                    }
                    if (addPlpcLine) {
                        result.add(mp);
                    }
                }
                // Sales prices are checked only for merchandise type 3 or lines marked for
                // automatic sales. Other lines are skipped even when priceType asks for sales.
                if ((priceType <= 0 || priceType == 4) &&
                    (plpc.getProduct().getTypeOfMerchandise() == 3 ||
                     plpc.isAutomaticSales())) {
                    // Looks up with the price lists filed under key 4 in the map from
                    // getAllPricelists. Rent uses key 2 in the same way.
                    gp = pdPrices.findPriceForPriceLists(4, (ArrayList) allPricelists.get(4), plpc, referenceDate, false);
                    if (gp == null) {
                        mp = MissingPricePlpc.createFromPlpc(plpc, language);
                        mp.setPriceType(4);
                        mp.setPriceSubType(-1);
                        result.add(mp);
                    }
                }
            }
        } catch (SQLException e) {
            // On SQLException the error is handled and whatever entries were collected so far are
            // still returned.
            ExceptionHandlerServer.handle(e);
        } finally {
            // Only the result set and statement are closed. The connection comes from Transaction
            // and is left open.
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * Adds one rent entry (type 2, subtype 1) for each delivery scheme whose frequency has no
     * changes-per-week price for this product, size and finishing method. Entries go straight into
     * result, and the iterator is fully used up.
     */
    private void processMissingPrices(long customerID, java.sql.Date referenceDate, ArrayList result, Language language, ProductListPerCustomer plpc, PricesPDHelper pdPrices, Iterator it) throws ServerArchipelException {
        MissingPricePlpc mp = null;
        GenericRentPrice grp = null;
        while (it.hasNext()) {
            DeliveryScheme ds = (DeliveryScheme) it.next();
            // Lookup kind 4 is keyed by the scheme's frequency. Because the schemes come from the
            // distinct list, each frequency normally yields at most one entry per line.
            grp = pdPrices.findChangesPerWeekPrice(4, ds.getFrequency(), customerID, plpc.getProduct().getID(),
                                                   plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(),
                                                   referenceDate, false, false, false);
            if (grp == null) {
                // Unlike the line-level entries, this one also carries the delivery scheme, so the
                // missing frequency can be told apart.
                mp = MissingPricePlpc.createFromPlpc(plpc, language, ds);
                mp.setPriceSubType(1);
                mp.setPriceType(2);
                result.add(mp);
            }
        }
    }

}
