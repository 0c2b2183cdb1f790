package obvatia.dal.garment;

import obvatia.bl.ABSModules;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.SQLease;
import obvatia.bl.garment.SQLeaseDetail;
import obvatia.bl.garment.StatusQuoHeader;
import obvatia.bl.garment.StockRoomService;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.Session;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class StatusQuoScheduledProcess implements MethodObject {
    ABSResourceBundle res;
    private Session session;
    private StockRoomService stockRoomService;
    private PDSizeDefinition pdSizeDefinition;
    private PDProductListPerCustomer pdProductListPerCustomer;
    private PDSQLease pdSQLease;
    private PDUniqueItem pdUniqueItem;
    private int debugLevel;

    private String plantCode = "";

    private boolean checkInvoicedBU = true;

    private AppServerCache appServerCache;

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;


    // Lines of the previous status quo with quantities that have no matching line in the current status quo
    private PreparedStatement prepareVariationSQMatsPrevious(Connection conn) throws Exception {
        // Only old lines with a non-zero quantity are returned, so a line that drops out of the
        // status quo with all quantities already zero yields no variation.
        return conn.prepareStatement("select oldsq.sqmatincirculation_id \tfrom sqmatincirculation oldsq \twhere oldsq.statusquoheader_id = ? and  \t\t\t\t(oldsq.qtyrented != 0 or oldsq.qtyfreeseason != 0 or oldsq.qtyrentstop != 0 or oldsq.qtysample != 0) and \t\t\t\tnot exists (select newsq.sqmatincirculation_id from sqmatincirculation newsq  \t\t\t\t\t\t\t\t\t\twhere newsq.statusquoheader_id = ? and \t\t\t\t                  newsq.CUSTOMER_LINK_ID = oldsq.CUSTOMER_LINK_ID and \t\t\t\t                  newsq.department_link_id = oldsq.department_link_id and \t\t\t\t                  newsq.distributionpoint_link_id = oldsq.distributionpoint_link_id and  \t\t\t\t                  newsq.product_link_id = oldsq.product_link_id and \t\t\t\t                  newsq.sizedefinition_link_id = oldsq.sizedefinition_link_id and \t\t\t\t                  newsq.finishingmethod_id = oldsq.finishingmethod_id)");
    }

    // Lines of the current status quo that have no matching line in the previous status quo
    private PreparedStatement prepareVariationSQMatsCurrent(Connection conn) throws Exception {
        // The match uses the same six link columns as the previous-lines query; both must be kept
        // identical or a line could count as both vanished and new.
        return conn.prepareStatement("select newsq.SQMATINCIRCULATION_ID, \t\t\t\tnewsq.qtyrented, newsq.qtyfreeseason, newsq.qtyrentstop, newsq.qtysample  \tfrom SQMATINCIRCULATION newsq \twhere newsq.statusquoheader_id = ? and  \t\t\t\tnot exists (select oldsq.SQMATINCIRCULATION_ID from SQMATINCIRCULATION oldsq  \t\t\t\t\t\t\t\t\t\twhere\toldsq.statusquoheader_id = ? and \t\t\t\t                  newsq.CUSTOMER_LINK_ID = oldsq.CUSTOMER_LINK_ID and \t\t\t\t                  newsq.department_link_id = oldsq.department_link_id and \t\t\t\t                  newsq.distributionpoint_link_id = oldsq.distributionpoint_link_id and  \t\t\t\t                  newsq.product_link_id = oldsq.product_link_id and \t\t\t\t                  newsq.sizedefinition_link_id = oldsq.sizedefinition_link_id and \t\t\t\t                  newsq.finishingmethod_id = oldsq.finishingmethod_id)");
    }

    private void writeLogSQMatsInCirculation(long plantID, int sqType, Date sqDate, ScheduledProcessLogFile logOk) throws ServerArchipelException {
        final Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean hasSampleModule = systemSettingsAndModulesMgr.hasModuleForPlant(plantCode, ABSModules.SAMPLE);
        try {
            // The sample columns are only selected when the plant has the SAMPLE module, so
            // columns 7 and 8 exist only in that case and must only be read under the same check.
            stmt = conn.prepareStatement("select sum(qtyrented), sum(variationqtyrented), sum(qtyfreeseason) , sum(variationqtyfreeseason), " +
                    "  sum(qtyrentstop), sum(variationqtyrentstop) " + (hasSampleModule ? ", sum(qtysample), sum(variationqtysample) " : " ") + 
                    "from statusquoheader a, SQMATINCIRCULATION b, businessunit c " +
                    " where a.statusquoheader_id = b.statusquoheader_id and  a.processbusinessunit_id = c.businessunit_id and " +
                    " c.plant_id = ? and a.statusquotype = ? and a.statusquodate = ? ");
            stmt.setLong(1, plantID);
            stmt.setInt(2, sqType);
            stmt.setDate(3, sqDate);
            rs = stmt.executeQuery();
            // The aggregate query always yields exactly one row, so next() is not checked; the
            // sums read as 0 when no line matches because getLong returns 0 for SQL NULL.
            rs.next();
            logOk.addLineSQ("", res.getString("msgColCurrent"), res.getString("msgColVariation"));
            logOk.addLineSQ(res.getString("msgSQ_105"), String.valueOf(rs.getLong(1)), String.valueOf(rs.getLong(2)));
            logOk.addLineSQ(res.getString("msgSQ_9"), String.valueOf(rs.getLong(3)), String.valueOf(rs.getLong(4)));
            logOk.addLineSQ(res.getString("msgSQ_101"), String.valueOf(rs.getLong(5)), String.valueOf(rs.getLong(6)));
            if (hasSampleModule) {
                logOk.addLineSQ(res.getString("msgSQ_117"), String.valueOf(rs.getLong(7)), String.valueOf(rs.getLong(8)));
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception e) {
            }
        }
    }


    /**
     * Creation of the SQLease records for a status quo header
     *
     * @param sqHeader             The Status Quo header record
     * @param logOk                  the log
     * @param logFailed            the log
     * @param runFromInvoiceGeneration  only items with zero lease weeks, without stock items, and merged into an existing SQLease
     * @param customerID           the customer to restrict to, or -1 for all customers
     * @return    [0] leased items in circulation
     *            [1] leased items in stock
     *            [2] items that became customer owned
     *            [3] errorPriceNotFound
     * @throws ServerArchipelException
     */
    private long[] createSQLease(StatusQuoHeader sqHeader, ScheduledProcessLogFile logOk,
                                 ScheduledProcessLogFile logFailed, boolean runFromInvoiceGeneration, long customerID) throws ServerArchipelException {
        final long[] result = {0L, 0L, 0L, 0L};
        SQLease sq = new SQLease();
        SQLease sqCopy = null;
        PricesPDHelper pdPrices = Main.getBean(PricesPDHelper.class);
        ArrayList sqDetails = new ArrayList();
        sq.setStatusQuoHeader(sqHeader);
        double price = 0.0;
        Product product;
        SizeDefinition size;
        Customer customer;
        SizeDefinition sizeSQ;
        UniqueItem ui;
        long statusUICirc = appServerCache.getStatusID("UI", "20", session.getLocale());
        long statusUIStock = appServerCache.getStatusID("UI", "10", session.getLocale());
        final Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean noLines = true;
        try {
            // Stock items are included only when not run from invoice generation, which is why the
            // stock binding block below is skipped under the same condition.
            stmt = prepareSQLease(conn, runFromInvoiceGeneration, !runFromInvoiceGeneration, customerID);
            // Parameters are bound positionally across three circulation blocks and, when not run
            // from invoice generation, two stock blocks; the optional invoice business unit and
            // customer parameters shift every later index, so this order must mirror
            // prepareSQLease exactly.
            int i = 1;
            stmt.setLong(i++, pdSizeDefinition.getSizeStarID());
            stmt.setLong(i++, statusUICirc);
            stmt.setLong(i++, sqHeader.getProcessBusinessUnit().getID());
            if (checkInvoicedBU) {
                stmt.setLong(i++, sqHeader.getInvoiceBusinessUnit().getID());
            }
            stmt.setDate(i++, ABSDateUtils.getDateFirstDayOfWeek(sqHeader.getStatusQuoDate()));
            stmt.setDate(i++, ABSDateUtils.getDateLastDayOfWeek(sqHeader.getStatusQuoDate()));
            if (customerID > -1) {
                stmt.setLong(i++, customerID);
            }
            stmt.setLong(i++, statusUICirc);
            stmt.setLong(i++, sqHeader.getProcessBusinessUnit().getID());
            if (checkInvoicedBU) {
                stmt.setLong(i++, sqHeader.getInvoiceBusinessUnit().getID());
            }
            stmt.setDate(i++, ABSDateUtils.getDateFirstDayOfWeek(sqHeader.getStatusQuoDate()));
            stmt.setDate(i++, ABSDateUtils.getDateLastDayOfWeek(sqHeader.getStatusQuoDate()));
            if (customerID > -1) {
                stmt.setLong(i++, customerID);
            }
            stmt.setLong(i++, statusUICirc);
            stmt.setLong(i++, sqHeader.getProcessBusinessUnit().getID());
            if (checkInvoicedBU) {
                stmt.setLong(i++, sqHeader.getInvoiceBusinessUnit().getID());
            }
            stmt.setDate(i++, ABSDateUtils.getDateFirstDayOfWeek(sqHeader.getStatusQuoDate()));
            stmt.setDate(i++, ABSDateUtils.getDateLastDayOfWeek(sqHeader.getStatusQuoDate()));
            if (customerID > -1) {
                stmt.setLong(i++, customerID);
            }
            if (!runFromInvoiceGeneration) {
                stmt.setLong(i++, pdSizeDefinition.getSizeStarID());
                stmt.setLong(i++, statusUIStock);
                stmt.setLong(i++, sqHeader.getProcessBusinessUnit().getID());
                if (checkInvoicedBU) {
                    stmt.setLong(i++, sqHeader.getInvoiceBusinessUnit().getID());
                }
                stmt.setDate(i++, ABSDateUtils.getDateFirstDayOfWeek(sqHeader.getStatusQuoDate()));
                stmt.setDate(i++, ABSDateUtils.getDateLastDayOfWeek(sqHeader.getStatusQuoDate()));
                if (customerID > -1) {
                    stmt.setLong(i++, customerID);
                }
                stmt.setLong(i++, statusUIStock);
                stmt.setLong(i++, sqHeader.getProcessBusinessUnit().getID());
                if (checkInvoicedBU) {
                    stmt.setLong(i++, sqHeader.getInvoiceBusinessUnit().getID());
                }
                stmt.setDate(i++, ABSDateUtils.getDateFirstDayOfWeek(sqHeader.getStatusQuoDate()));
                stmt.setDate(i++, ABSDateUtils.getDateLastDayOfWeek(sqHeader.getStatusQuoDate()));
                if (customerID > -1) {
                    stmt.setLong(i++, customerID);
                }
            }
            try {
                noLines = true;
                rs = stmt.executeQuery();
                while (rs.next()) {
                    noLines = false;
                    customer = new Customer(rs.getLong(1));
                    sq.setCustomer(customer);
                    long id = rs.getLong(2);
                    if (rs.wasNull()) {
                        sq.setDistributionPoint(null);
                    } else {
                        DistributionPoint dip = new DistributionPoint(id);
                        sq.setDistributionPoint(dip);
                    }
                    id = rs.getLong(3);
                    if (rs.wasNull()) {
                        sq.setWearerEmployment(null);
                    } else {
                        WearerEmployment dip = new WearerEmployment(id);
                        sq.setWearerEmployment(dip);
                    }
                    product = new Product(rs.getLong(4));
                    sq.setProduct(product);
                    sizeSQ = new SizeDefinition(rs.getLong(5));
                    sq.setSizeDefinition(sizeSQ);
                    // pool type 2 is a non-pool item
                    if (rs.getInt(6) == 2) {
                        ui = new UniqueItemNonPool(rs.getLong(7));
                    } else {
                        ui = new UniqueItemPool(rs.getLong(7));
                    }
                    double residualValueAmount = rs.getDouble(9);
                    double replacementPrice = rs.getDouble(10);
                    int leaseWeeks = rs.getInt(11);
                    ui.setCustomerOwned("Y".equals(rs.getString(12)));
                    long statusID = rs.getLong(13);
                    ui.setPrimaryID(rs.getString(14));
                    product.setCode(rs.getString(15));
                    size = new SizeDefinition(rs.getLong(16));
                    ui.setProduct(product);
                    ui.setSizeDefinition(size);
                    // Any status other than the circulation status is counted as stock, so
                    // result[1] also covers rows whose status is neither.
                    if (statusID == statusUICirc) {
                        result[0] += 1;
                    } else {
                        result[1] += 1;
                    }

                    // Once customer/distr point/product/size changes, save a SQLease that has been gathered in previous loops
                    if (sqCopy != null) {
                        if (!sqCopy.isEqual(sq)) {
                            // sqCopy holds the key and price of the previous group while sq
                            // already carries the new row's key, so the finished group must be
                            // saved from the copy, not from sq.
                            sqCopy.setQuantity(sqDetails.size());
                            sqCopy.setAllSQLeaseDetails(sqDetails);
                            pdSQLease.create(sqCopy);
                            sqDetails.clear();
                        }
                    }
                    // The price is looked up once per group, on its first detail, and reused for
                    // every following item of the same group.
                    if (sqDetails.isEmpty()) {
                        ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(sqHeader.getStatusQuoDate(), sq.getCustomer().getID(),
                                sq.getProduct().getID(), sq.getSizeDefinition().getID(), -1);
                        if (plpc != null) {
                            plpc.setCurrentPrice(2, pdPrices.findPrice(2, plpc, sqHeader.getStatusQuoDate(), false));
                            price = plpc.getCurrentPriceValue(2);
                            // -999.0 means no price was found
                            if (price == -999.0) {
                                price = 0.0;
                                writeMsgPriceNotFound(logFailed, customer, product.getCode(), size);
                                result[3] += 1;
                            }
                        } else {
                            price = 0.0;
                            writeMsgPriceNotFound(logFailed, customer, product.getCode(), size);
                            result[3] += 1;
                        }
                        sq.setPrice(price);
                    }
                    SQLeaseDetail sqDetail = new SQLeaseDetail();
                    sqDetail.setDbFlag('I');
                    sqDetail.setSQLease(sq);
                    sqDetail.setUniqueItem(ui);
                    // The detail's residual value is capped at the weekly price; with residual
                    // 12.50 and price 20.00 the detail records 12.50.
                    sqDetail.setResidualValue(Math.min(residualValueAmount, price));
                    sqDetails.add(sqDetail);
                    final boolean moved = updateUniqueItem(ui, leaseWeeks, residualValueAmount,
                            price, replacementPrice, sqHeader.getStatusQuoDate());
                    if (moved) {
                        result[2] += 1;
                        if (debugLevel == 6) {
                            logOk.addMessageLinePlusNewLine(res.getString("msgSQ_111") + " " + ui.getPrimaryID());
                        }
                    }
                    // A stock item that became customer owned is moved from the customer related stock
                    // to the customer owned stock when the plant has the MAG module
                    if (statusID == statusUIStock && ui.getLeaseWeeks() == null
                            && systemSettingsAndModulesMgr.hasModuleForPlant(plantCode, ABSModules.MAG)) {
                        stockRoomService.moveUIFromCustomerRelatedStockToCustomerOwnedStock(ui, customer.getID());
                    }


                    // The copy is taken after pricing so the next row's comparison and a later
                    // flush use this group's price.
                    sqCopy = (SQLease) sq.makeCopy();
                }
                // The last group is never flushed inside the loop and is saved here; with no rows
                // nothing is written.
                if (!noLines) {
                    if (runFromInvoiceGeneration) {
                        // From invoice generation the last group is merged into an existing
                        // SQLease when one matches; its details are replaced by the new ones and
                        // the quantity is recounted from them. Only the final group takes this
                        // path; earlier groups are always created new.
                        final long sqLeaseID = pdSQLease.getUnique(sq);
                        if (sqLeaseID <= 0) {
                            sq.setQuantity(sqDetails.size());
                            sq.setAllSQLeaseDetails(sqDetails);
                            pdSQLease.create(sq);
                        } else {
                            sq.setID(sqLeaseID);
                            pdSQLease.load(sq);
                            sq.setAllSQLeaseDetails(new ArrayList());
                            sq.getAllSQLeaseDetails().addAll(sqDetails);
                            sq.setQuantity(sq.getAllSQLeaseDetails().size());
                            pdSQLease.store(sq);
                        }
                    } else {
                        sq.setQuantity(sqDetails.size());
                        sq.setAllSQLeaseDetails(sqDetails);
                        pdSQLease.create(sq);
                    }

                }
            } catch (ExhaustedResultSetException e) {
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception e) {
            }
        }
        return result;
    }

    // decrement residual value
    // if value = 0 or less, customerowned = true
    // increment lease weeks
    private boolean updateUniqueItem(UniqueItem ui, int leaseWeeks, double residualValueAmount, double price,
                                     double replacementPrice, Date sqDate) throws Exception {
        boolean moved = false;

        ui.setResidualValueAmount(residualValueAmount - price);
        ui.setLastSQLeaseDate(sqDate);
        // The check runs on the value just stored, so an item whose residual amount equals the
        // price exactly becomes customer owned this week.
        if (ui.getResidualValueAmount() <= 0) {
            ui.setLeaseWeeks(null);
            ui.setResidualValueAmount(0.0);
            ui.setResidualValue(0.0);
            ui.setCustomerOwned(true);
            moved = true;
        } else {
            ui.setLeaseWeeks(leaseWeeks + 1);
            // A replacement price of 0 makes the division infinite or NaN before rounding, so the
            // stored percentage depends on that price being positive.
            ui.setResidualValue(Math.round(100 * (ui.getResidualValueAmount() / replacementPrice)));
        }
        pdUniqueItem.updateResidualValueForLease(ui);
        return moved;
    }
}
