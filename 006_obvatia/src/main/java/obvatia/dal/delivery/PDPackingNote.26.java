package obvatia.dal.delivery;
import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.MasterAccount;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.delivery.ExportDeliveryNoteToCSV;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Route;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCalendar;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.springframework.stereotype.Repository;

@Repository
public class PDPackingNote extends PersistenceDelegate<PackingNote> {

    /**
     * Loads each requested packing note with its lines and passes it to the exporter one note at a
     * time. An SQLException is handed to ExceptionHandlerServer, and both statements are closed in
     * every case.
     */
    public void loadAndExportPackingNotesToCSV(List<Long> packingNoteIDs, ExportDeliveryNoteToCSV ExportDeliveryNoteToCSV) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        // A single PackingNote instance is reused for every header row and is overwritten field by
        // field. Anything exportPackingNote keeps a reference to will therefore see the values of
        // later notes. The line list is replaced with a new list for each note, so lines never
        // carry over from one note to the next.
        PackingNote packingNoteToProcess = new PackingNote();

        PreparedStatement stmtHeader = null;
        ResultSet rsHeader = null;
        String sqlStatementHeader =
                "select pn.packingnote_id,\n" +
                        "       pn.notenumber,\n" +
                        "       pn.sequencenumber,\n" +
                        "       pn.referencenumber,\n" +
                        "       pn.correctednotenumber,\n" +
                        "       pn.productiondate,\n" +
                        "       pn.deliverydate,\n" +
                        "       pn.originaldeliverydate,\n" +
                        "       pn.year,\n" +
                        "       pn.week,\n" +
                        "       pn.daynumber,\n" +
                        "       pn.returndateloan,\n" +
                        "       pn.stopnumber,\n" +
                        "       pn.occupancy,\n" +
                        "       pn.straightevenreturn,\n" +
                        "       pn.showoninvoiceappendix,\n" +
                        "       pn.picklistprinted,\n" +
                        "       pn.invoicestatus,\n" +
                        "       pn.numberofcolli,\n" +
                        "       pn.pricescalculated,\n" +
                        "       pn.totalamountexcludingvat,\n" +
                        "       pn.totalamount,\n" +
                        "       ibu.code invoicingbucode,\n" +
                        "       pbu.code processingbucode,\n" +
                        "       (select cn.consignmentnotenumber\n" +
                        "          from consignmentnote cn\n" +
                        "         where cn.consignmentnote_id = pn.consignmentnote_id) consignmentnotenumber,\n" +
                        "       (select bpn.notenumber\n" +
                        "          from packingnote bpn\n" +
                        "         where bpn.packingnote_id = pn.bulkpackingnote_id) bulkpackingnotenumber,\n" +
                        "       cul.customernumber,\n" +
                        "       cu.exportdelnoteinfo,\n" +
                        "       dpl.departmentnumber,\n" +
                        "       cpl.distributionpointnumber,\n" +
                        "       depl.code deliverypointnumber,\n" +
                        "       cc.code costcentercode,\n" +
                        "       (select rc.code\n" +
                        "          from reasoncode rc\n" +
                        "         where rc.reasoncode_id = pn.freeofchargereason_id) freeofchargereasoncode,\n" +
                        "       pd.description plantdepartmentdescription,\n" +
                        "       cu.language_id,\n" +
                        "       (select td.description\n" +
                        "          from transportarticle_desc td\n" +
                        "         where td.transportarticle_id = pn.transportarticle_id\n" +
                        "           and td.language_id = cu.language_id) transportarticledescription,\n" +
                        "       (select r.routenumber from route r where r.route_id = pn.route_id) routenumber,\n" +
                        "       (select r.description from route r where r.route_id = pn.route_id) routedescription,\n" +
                        "       mac.customernumber masteraccountnumber,\n" +
                        "       cu.masteraccount\n" +
                        "  from packingnote            pn,\n" +
                        "       businessunit           ibu,\n" +
                        "       businessunit           pbu,\n" +
                        "       deliverypoint_link     depl,\n" +
                        "       distributionpoint_link cpl,\n" +
                        "       customer_link          cul,\n" +
                        "       department_link        dpl,\n" +
                        "       distributionpoint      cp,\n" +
                        "       costcenter_link        cc,\n" +
                        "       customer               cu,\n" +
                        "       customer               mac,\n" +
                        "       plantdepartment        pd\n" +
                        " where ibu.businessunit_id = pn.invoicebusinessunit_id\n" +
                        "   and pbu.businessunit_id = pn.processbusinessunit_id\n" +
                        "   and depl.deliverypoint_link_id = pn.deliverypoint_id\n" +
                        "   and cpl.distributionpoint_link_id = pn.distributionpoint_id\n" +
                        "   and cul.customer_link_id = depl.customer_link_id\n" +
                        "   and dpl.department_link_id = cpl.department_link_id\n" +
                        "   and cp.distributionpoint_id = cpl.distributionpoint_id\n" +
                        "   and cc.costcenter_link_id = cp.costcenter_id\n" +
                        "   and cu.customer_id = cul.customer_id\n" +
                        "   and mac.customer_id = cu.masteraccount_id\n" +
                        "   and pd.plantdepartment_id = pn.plantdepartment_id\n";

        PreparedStatement stmtLine = null;
        ResultSet rsLine = null;
        String sqlStatementLine =
                "select \n" +
                        "cu.language_id, pnl.customcode, pnl.customdescription, pnl.packingsequence, pnl.location, pnl.standardamount, pnl.variationamount," +
                        "pnl.tobedeliveredamount, pnl.deliveredamount, pnl.deliveredcogqty, pnl.replacementqty, pnl.autoreplacementqty," +
                        "pnl.updaterentqty, pnl.nochargefirstissue, pnl.nochargefirstissuecog, pnl.nochargeactiveseason, pnl.bundleqty," +
                        "pnl.scannedbundles, pnl.nodeliveryamount, pnl.nochargeprevrejected, pnl.nochargeprevshortage, pnl.taxgroupcode," +
                        "pnl.price, pnl.discount, pnl.pricecog, pnl.amount," +

                "       prl.code productcode,\n" +
                        "       (select pd.description\n" +
                        "          from product_link_desc pd\n" +
                        "         where pd.product_link_id = pnl.product_id\n" +
                        "           and pd.language_id = cu.language_id) productdescription,\n" +
                        "       (select sd.description\n" +
                        "          from sizedefinition_link_desc sd\n" +
                        "         where sd.sizedefinition_link_id = pnl.sizedefinition_id\n" +
                        "           and sd.language_id = cu.language_id) sizedescription,\n" +
                        "       (select fd.description\n" +
                        "          from finishingmethod_desc fd\n" +
                        "         where fd.finishingmethod_id = pnl.finishingmethod_id\n" +
                        "           and fd.language_id = cu.language_id) finishingmethoddescription,\n" +
                        "       pnl.origin,\n" +
                        "       pnl.putuptype,\n" +
                        "       (select arc.code\n" +
                        "          from reasoncode arc\n" +
                        "         where arc.reasoncode_id = pnl.adjustmentreason_id) adjustmentreasoncode,\n" +
                        "       (select ard.description\n" +
                        "          from reasoncode_desc ard\n" +
                        "         where ard.reasoncode_id = pnl.adjustmentreason_id\n" +
                        "           and ard.language_id = cu.language_id) adjustmentreasondescription,\n" +
                        "       (select arc.code\n" +
                        "          from reasoncode arc\n" +
                        "         where arc.reasoncode_id = pnl.freeofchargereason_id) freeofchargereasoncode,\n" +
                        "       (select frd.description\n" +
                        "          from reasoncode_desc frd\n" +
                        "         where frd.reasoncode_id = pnl.freeofchargereason_id\n" +
                        "           and frd.language_id = cu.language_id) freeofchargereasondescription,\n" +
                        "       (select tg.taxrate\n" +
                        "          from taxgroup tg, country c\n" +
                        "         where c.country_id = tg.country_id\n" +
                        "           and c.definetax = 'Y'\n" +
                        "           and tg.code = pnl.taxgroupcode) taxpercentage,\n" +
                        "       (select ih.invoicenumber\n" +
                        "          from invoiceheader ih\n" +
                        "         where ih.invoiceheader_id = pnl.invoiceheader_id) invoicenumber\n" +
                        "  from packingnote        pn,\n" +
                        "       packingnoteline    pnl,\n" +
                        "       product_link       prl,\n" +
                        "       deliverypoint_link dpl,\n" +
                        "       customer_link      cul,\n" +
                        "       customer           cu\n" +
                        " where pnl.packingnote_id = pn.packingnote_id\n" +
                        "   and prl.product_link_id = pnl.product_id\n" +
                        "   and dpl.deliverypoint_link_id = pn.deliverypoint_id\n" +
                        "   and cul.customer_link_id = dpl.customer_link_id\n" +
                        "   and cu.customer_id = cul.customer_id\n" +
                        "   and pn.packingnote_id = ?";

        try {
            int indexHeader = 1;
            int intVal = 0;
            long longVal = -1;
            String strVal = null;
            // Appends one placeholder per ID to the header query through
            // prepareConditionsForSqlInSplitted. The number of placeholders must equal
            // packingNoteIDs.size() so that the binding loop below fills each of them exactly
            // once.
            stmtHeader = con.prepareStatement(sqlStatementHeader.concat(" and (".concat(prepareConditionsForSqlInSplitted("pn.packingnote_id", packingNoteIDs.size())).concat(")")));
            stmtLine = con.prepareStatement(sqlStatementLine);

            // Binds the IDs in list order, starting at parameter 1. Every element must be a
            // non-null Long, because a null element fails when it is unboxed.
            for (Iterator iterator = packingNoteIDs.iterator(); iterator.hasNext();) {
                stmtHeader.setLong(indexHeader++, (Long) iterator.next());
            }
            // Because the header query joins customer, master account, cost center and plant
            // department with inner joins, a packing note that is missing any of these links
            // returns no row and is never exported.
            rsHeader = stmtHeader.executeQuery();

            while (rsHeader.next()) {
                // Every header column is read by position, so the order of the reads below must
                // match the select list column for column. Adding, removing or reordering a column
                // in sqlStatementHeader requires the same change here.
                int idxHeader = 1;
                packingNoteToProcess.setID(rsHeader.getLong(idxHeader++));
                packingNoteToProcess.setNoteNumber(rsHeader.getLong(idxHeader++));
                packingNoteToProcess.setSequenceNumber(rsHeader.getByte(idxHeader++));
                packingNoteToProcess.setReferenceNumber(rsHeader.getString(idxHeader++));
                packingNoteToProcess.setCorrectedNoteNumber(rsHeader.getLong(idxHeader++));
                packingNoteToProcess.setProductionDate(rsHeader.getDate(idxHeader++));
                packingNoteToProcess.setDeliveryDate(rsHeader.getDate(idxHeader++));
                packingNoteToProcess.setOriginalDate(rsHeader.getDate(idxHeader++));
                packingNoteToProcess.setYear(rsHeader.getInt(idxHeader++));
                packingNoteToProcess.setWeek(rsHeader.getInt(idxHeader++));
                packingNoteToProcess.setDayNumber(rsHeader.getInt(idxHeader++));
                packingNoteToProcess.setReturnDateLoan(rsHeader.getDate(idxHeader++));
                // A NULL stopnumber becomes -1 rather than the 0 that getInt returns, so the
                // export can tell an absent stop apart from stop 0.
                intVal = rsHeader.getInt(idxHeader++);
                if (rsHeader.wasNull()) {
                    packingNoteToProcess.setStopNumber(-1);
                } else {
                    packingNoteToProcess.setStopNumber(intVal);
                }
                packingNoteToProcess.setOccupancy(rsHeader.getShort(idxHeader++));
                // Flag columns are treated as true only for "Y", compared without regard to case.
                // NULL or any other value gives false.
                packingNoteToProcess.setStraightEvenReturn("Y".equalsIgnoreCase(rsHeader.getString(idxHeader++)));
                packingNoteToProcess.setShowOnInvoiceAppendix("Y".equalsIgnoreCase(rsHeader.getString(idxHeader++)));
                packingNoteToProcess.setPickListPrinted("Y".equalsIgnoreCase(rsHeader.getString(idxHeader++)));
                packingNoteToProcess.setInvoiceStatus(rsHeader.getInt(idxHeader++));
                packingNoteToProcess.setNumberOfColli(rsHeader.getLong(idxHeader++));
                packingNoteToProcess.setPricesCalculated("Y".equalsIgnoreCase(rsHeader.getString(idxHeader++)));
                packingNoteToProcess.setTotalAmountExcludingVat(rsHeader.getDouble(idxHeader++));
                packingNoteToProcess.setTotalAmount(rsHeader.getDouble(idxHeader++));

                BusinessUnit invoiceBU = new BusinessUnit();
                invoiceBU.setCode(rsHeader.getString(idxHeader++));
                packingNoteToProcess.setInvoiceBU(invoiceBU);

                BusinessUnit processBU = new BusinessUnit();
                processBU.setCode(rsHeader.getString(idxHeader++));
                packingNoteToProcess.setProcessBU(processBU);

                // A NULL consignment note number is stored as -1. The bulk packing note number on
                // the next line has no such check, so a NULL there is stored as 0.
                longVal = rsHeader.getLong(idxHeader++);
                if (rsHeader.wasNull()) {
                    packingNoteToProcess.setConsignmentNoteNr(-1);
                } else {
                    packingNoteToProcess.setConsignmentNoteNr(longVal);
                }
                packingNoteToProcess.setBulkPackingNoteNumber(rsHeader.getLong(idxHeader++));

                DeliveryPoint delPoint = new DeliveryPoint();
                Customer cust = new Customer();
                cust.setNumber(rsHeader.getLong(idxHeader++));
                cust.setExportDelNoteInfo("Y".equalsIgnoreCase(rsHeader.getString(idxHeader++)));
                delPoint.setCustomer(cust);
                packingNoteToProcess.setDeliveryPoint(delPoint);

                DistributionPoint distribPoint = new DistributionPoint();
                Department dept = new Department();
                dept.setNumber(rsHeader.getLong(idxHeader++));
                distribPoint.setDepartment(dept);
                distribPoint.setDistributionPointNumber(rsHeader.getLong(idxHeader++));
                packingNoteToProcess.setDistributionPoint(distribPoint);

                delPoint.setCode(rsHeader.getString(idxHeader++));

                CostCenter cc = new CostCenter();
                cc.setCode(rsHeader.getString(idxHeader++));
                distribPoint.setCostCenter(cc);

                // The free-of-charge reason is set to null explicitly, because the reused
                // PackingNote could otherwise keep the reason from the previous note.
                strVal = rsHeader.getString(idxHeader++);
                if (strVal != null) {
                    ReasonCode freeRC = new ReasonCode();
                    freeRC.setCode(strVal);
                    packingNoteToProcess.setFreeOfChargeReason(freeRC);
                } else {
                    packingNoteToProcess.setFreeOfChargeReason(null);
                }

                PlantDepartment plantDept = new PlantDepartment();
                plantDept.setDescription(rsHeader.getString(idxHeader++));
                packingNoteToProcess.setPlantDepartment(plantDept);

                TransportArticle transArt = new TransportArticle();
                DescriptionObject desc = new DescriptionObject();
                // The transport article description is tagged with the customer's language, which
                // is the same language the subquery filtered on.
                desc.setLanguage(new Language(rsHeader.getLong(idxHeader++))); // customer language id
                desc.setDescription(rsHeader.getString(idxHeader++));
                transArt.addDescription(desc);
                packingNoteToProcess.setTransportArticle(transArt);

                intVal = rsHeader.getInt(idxHeader++);
                if (!rsHeader.wasNull()) {
                    Route route = new Route();
                    route.setRouteNumber(intVal);
                    // The route description is read only when the route number is not NULL; the
                    // else branch must still advance idxHeader so that the master-account columns
                    // that follow stay aligned with the select list.
                    route.setDescription(rsHeader.getString(idxHeader++));
                    packingNoteToProcess.setRoute(route);
                } else {
                    // Clears any route left over from the previous note on the reused object.
                    packingNoteToProcess.setRoute(null);
                    // Skips the unread routedescription column; removing this shifts every later
                    // header read by one column.
                    idxHeader++;
                }

                MasterAccount masterAcc = new MasterAccount();
                masterAcc.setNumber(rsHeader.getLong(idxHeader++));
                cust.setMasterAccount(masterAcc);

                // cu.masteraccount is stored as the master-account relation via getInt, so a NULL
                // value becomes 0 here, unlike the stop number and consignment note number, which
                // map NULL to -1.
                cust.setMasterAccountRelation(rsHeader.getInt(idxHeader++));

                packingNoteToProcess.setAllPackingNoteLines(new ArrayList<PackingNoteLine>());

                int indexLine = 1;
                // The line statement is prepared once and executed again for each header. The
                // previous line result set is closed before it is replaced.
                stmtLine.setLong(1, packingNoteToProcess.getID());
                DbUtils.close(rsLine);
                rsLine = stmtLine.executeQuery();
                long customerLanguageID = 0;

                while (rsLine.next()) {
                    // Line columns are also read by position, starting with cu.language_id. The
                    // order must match sqlStatementLine exactly.
                    indexLine = 1;
                    // Every line of a note belongs to the same customer, so this language ID is
                    // the one used for the subquery descriptions in that row. It is attached to
                    // each description object built below.
                    customerLanguageID = rsLine.getLong(indexLine++);

                    PackingNoteLine pnl = new PackingNoteLine();
                    pnl.setCustomCode(rsLine.getString(indexLine++));
                    pnl.setCustomDesc(rsLine.getString(indexLine++));
                    pnl.setPackingSequence(rsLine.getInt(indexLine++));
                    pnl.setLocation(rsLine.getString(indexLine++));
                    pnl.setStandardAmount(rsLine.getInt(indexLine++));
                    pnl.setVariationAmount(rsLine.getInt(indexLine++));
                    pnl.setToBeDeliveredAmount(rsLine.getInt(indexLine++));
                    pnl.setDeliveredAmount(rsLine.getInt(indexLine++));
                    pnl.setDeliveredCogQty(rsLine.getInt(indexLine++));
                    pnl.setReplacementQty(rsLine.getInt(indexLine++));
                    pnl.setAutoReplacementQty(rsLine.getInt(indexLine++));
                    pnl.setUpdateRentQty(rsLine.getInt(indexLine++));
                    pnl.setNoChargeFirstIssue(rsLine.getInt(indexLine++));
                    pnl.setNoChargeFirstIssueCog(rsLine.getInt(indexLine++));
                    pnl.setNoChargeActiveSeason(rsLine.getInt(indexLine++));
                    pnl.setBundleQty(rsLine.getInt(indexLine++));
                    pnl.setScannedBundles(rsLine.getLong(indexLine++));
                    pnl.setNoDeliveryAmount(rsLine.getInt(indexLine++));
                    pnl.setNoChargePrevRejected(rsLine.getInt(indexLine++));
                    pnl.setNoChargePrevShortage(rsLine.getInt(indexLine++));

                    pnl.setTaxGroupCode(rsLine.getString(indexLine++));

                    // A NULL price is kept as null, not 0.0, so that a missing price can be told
                    // apart from a zero price.
                    double doubleVal = rsLine.getDouble(indexLine++);
                    if (rsLine.wasNull()) {
                        pnl.setPrice(null);
                    } else {
                        pnl.setPrice(doubleVal);
                    }

                    pnl.setDiscount(rsLine.getByte(indexLine++));

                    // The cost-of-goods price uses the same NULL-to-null rule as the price.
                    doubleVal = rsLine.getDouble(indexLine++);
                    if (rsLine.wasNull()) {
                        pnl.setPriceCOG(null);
                    } else {
                        pnl.setPriceCOG(doubleVal);
                    }

                    pnl.setAmount(rsLine.getDouble(indexLine++));

                    Product prod = new Product();
                    prod.setCode(rsLine.getString(indexLine++));
                    DescriptionObject prodDesc = new DescriptionObject();
                    prodDesc.setDescription(rsLine.getString(indexLine++));
                    prodDesc.setLanguage(new Language(customerLanguageID));
                    prod.addDescription(prodDesc);
                    pnl.setProduct(prod);

                    SizeDefinition size = new SizeDefinition();
                    DescriptionObject sizeDesc = new DescriptionObject();
                    sizeDesc.setDescription(rsLine.getString(indexLine++));
                    sizeDesc.setLanguage(new Language(customerLanguageID));
                    size.addDescription(sizeDesc);
                    pnl.setSizeDefinition(size);

                    FinishingMethod fm = new FinishingMethod();
                    DescriptionObject fmDesc = new DescriptionObject();
                    fmDesc.setDescription(rsLine.getString(indexLine++));
                    fmDesc.setLanguage(new Language(customerLanguageID));
                    fm.addDescription(fmDesc);
                    pnl.setFinishingMethod(fm);

                    pnl.setOrigin(rsLine.getInt(indexLine++));
                    pnl.setPutUpType(rsLine.getInt(indexLine++));

                    strVal = rsLine.getString(indexLine++);
                    if (strVal != null) {
                        ReasonCode arc = new ReasonCode();
                        arc.setCode(strVal);
                        DescriptionObject arcDesc = new DescriptionObject();
                        arcDesc.setDescription(rsLine.getString(indexLine++));
                        arcDesc.setLanguage(new Language(customerLanguageID));
                        arc.addDescription(arcDesc);
                        pnl.setAdjustmentReason(arc);
                    } else {
                        // Skips the adjustment reason description column when there is no
                        // adjustment reason code, so that the free-of-charge reason columns are
                        // read from the right positions.
                        indexLine++;
                    }

                    strVal = rsLine.getString(indexLine++);
                    if (strVal != null) {
                        ReasonCode frc = new ReasonCode();
                        frc.setCode(strVal);
                        DescriptionObject frcDesc = new DescriptionObject();
                        frcDesc.setDescription(rsLine.getString(indexLine++));
                        frcDesc.setLanguage(new Language(customerLanguageID));
                        frc.addDescription(frcDesc);
                        pnl.setFreeOfChargeReason(frc);
                    } else {
                        // Skips the free-of-charge reason description column when there is no
                        // free-of-charge reason code, so that taxpercentage and invoicenumber stay
                        // aligned.
                        indexLine++;
                    }

                    // taxpercentage comes from a subquery and is NULL when no tax group matches in
                    // a country with definetax 'Y'. getDouble turns that into 0.0.
                    pnl.setTaxPercentage(rsLine.getDouble(indexLine++));

                    // A NULL invoicenumber means the line has no invoice header, so null is stored
                    // instead of an empty InvoiceHeader.
                    longVal = rsLine.getLong(indexLine++);
                    if (rsLine.wasNull()) {
                        pnl.setInvoiceHeader(null);
                    } else {
                        InvoiceHeader ih = new InvoiceHeader();
                        ih.setInvoiceNumber(longVal);
                        pnl.setInvoiceHeader(ih);
                    }

                    packingNoteToProcess.getAllPackingNoteLines().add(pnl);
                }

                // Exports the note only after all of its lines have been collected. The exporter
                // runs inside the open header cursor, so it is called once for each row that the
                // header query returns.
                ExportDeliveryNoteToCSV.exportPackingNote(packingNoteToProcess);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            // The header and line resources are closed separately, so both pairs get closed no
            // matter which statement was last in use.
            DbUtils.close(rsHeader, stmtHeader);
            DbUtils.close(rsLine, stmtLine);
        }
    }

    /**
     * Sets every sort batch that contains an item delivery-scanned on the given packing note to
     * status 5. Each of those batches is stamped with the current time and the session user.
     */
    public void updateSortBatchesForPN(long pnID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        String sqlStatement = null;
        try {
            // The timestamp is taken from ABSCalendar instead of the database clock.
            Timestamp time = new Timestamp((ABSCalendar.getInstance().getTime()).getTime());
            sqlStatement =
                "  update sortbatch sb1 " +
                "     set sb1.status = ?, sb1.timestamp = ?, sb1.systemuser_id = ? " +
                "   where sb1.sortbatch_id in ( " +
                "            select sbc.sortbatch_id " +
                "              from sortbatchcontents sbc, deliveryscan ds " +
                "             where sbc.uniqueitem_id = ds.uniqueitem_link_id " +
                "               and ds.packingnote_id = ?)";
            stmt = con.prepareStatement(sqlStatement);
            // The status value 5 is written as is. Parameters 1 to 4 follow the order of the
            // placeholders in the update statement.
            stmt.setInt(1, 5);
            stmt.setTimestamp(2,time);
            stmt.setLong(3, getSession().getSysUserProfile().getID());
            stmt.setLong(4, pnID);
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            // Closing the statement is wrapped in its own handler so that a failure during close
            // is also routed through ExceptionHandlerServer.
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

}
