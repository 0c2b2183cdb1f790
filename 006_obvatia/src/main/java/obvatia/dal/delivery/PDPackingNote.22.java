package obvatia.dal.delivery;
import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.delivery.ExportDeliveryNotes;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;

import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import org.springframework.stereotype.Repository;

@Repository
public class PDPackingNote extends PersistenceDelegate<PackingNote> {

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * Builds an XML string of soil count lines for one stop on the route control's driving date.
     * It returns "" when the setting is off, when nothing matches, or on any error.
     */
    public String getSoilCountForPDAEU(Stop stop, Plant plant, RouteControl rc) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        StringBuilder result = new StringBuilder("");

        boolean isSOILCOUNTINSTREVENEXCH = false;
        try {
            // If the setting cannot be read, the error is only logged and the feature counts as
            // off, so the method returns "" and does not fail.
            try {
                isSOILCOUNTINSTREVENEXCH = systemSettingsAndModulesMgr.getBooleanSettingValue(plant, "SOILCOUNTINSTREVENEXCH");
            } catch (Exception e) {
                ExceptionHandlerServer.handleWithLogOnly(e, getResourceBundle().getString("Error_setting") + "SOILCOUNTINSTREVENEXCH");
                isSOILCOUNTINSTREVENEXCH = false;
            }
            // With the setting off, no connection is opened and no query runs.
            if (!isSOILCOUNTINSTREVENEXCH) {
                return "";
            }

            con = Transaction.getConnection();
            stmt = null;
            rs = null;
            String strSelect
                    = " select distinct dp.description, d.departmentnumber , d.description ,   \n"
                    + "                dbp.distributionpointnumber, dbp.description, dbp.proofofvisitbarcode, dbp.driverinstruction,  -1, \n"
                    + "                scl.soilcountline_id,  p.code, \n"
                    + "                pd.description, sdd.description,  \n"
                    + "                fnd.description ,  \n"
                    + "                pg.code, p.product_id,\n"
                    + "                fm.finishingmethod_id, sd.sizedefinition_id, dbp.distributionpoint_id ,  \n"
                    + "                pg.code, dp.signaturebarcode"
                    + "      from   productlistpercustomer plpc,deliverypoint dp, distributionpoint dbp, distributionpoint_link dpl, department d,  customer c, stop s, \n"
                    + "           soilcountline scl, soilcount sc,  product_link pl, sizedefinition_link sdl,  \n"
                    + "           product p \n"
                    + "             left outer join product_desc pd on pd.product_id = p.product_id and pd.language_id = ? , \n"
                    + "           finishingmethod fm \n"
                    + "             left outer join finishingmethod_desc fnd on fnd.finishingmethod_id = fm.finishingmethod_id and \n"
                    + "                               fnd.language_id = ?, \n"
                    + "           sizedefinition sd\n"
                    + "             left outer join sizedefinition_desc sdd on sdd.sizedefinition_id = sd.sizedefinition_id and sdd.language_id = ?,  \n"
                    + "           productsize ps left outer join provisiongroup pg on pg.provisiongroup_id = ps.provisiongroup_id     \n"
                    + "     where \n"
                    + "          plpc.customer_id = c.customer_id and "
                    + "          plpc.product_id = p.product_id and plpc.sizedefinition_id = sd.sizedefinition_id and "
                    + "          plpc.finishingmethod_id = fm.finishingmethod_id and "
                    + "          plpc.soilcountmethod = 1 and plpc.straightevenexchange = 'N' and "
                    + "           dp.deliverypoint_id = dbp.deliverypoint_id and\n"
                    + "           dbp.distributionpoint_id = dpl.distributionpoint_id and\n"
                    + "           dpl.distributionpoint_link_id = sc.distributionpoint_link_id and   \n"
                    + "           sc.soilcount_id = scl.soilcount_id and \n"
                    + "           dbp.department_id = d.department_id and \n"
                    + "           p.product_id = pl.product_id and \n"
                    + "           pl.product_link_id = scl.product_link_id and                 \n"
                    + "           sd.sizedefinition_id = sdl.sizedefinition_id and\n"
                    + "           scl.sizedefinition_link_id = sdl.sizedefinition_link_id and \n"
                    + "           scl.finishingmethod_id = fm.finishingmethod_id  and \n"
                    + "           ps.product_id = p.product_id and \n"
                    + "           ps.sizedefinition_id = sd.sizedefinition_id  and \n"
                    + "           c.customer_id = d.customer_id and s.customer_link_id = d.customer_id and s.stop_id = ? and "
                    + "            sc.countdate =  ? and "
                    + "           not exists( select pnl.packingnoteline_id from packingnoteline pnl, packingnote pn \n"
                    + "                 where pnl.product_id = p.product_id and\n"
                    + "                 pnl.finishingmethod_id = fm.finishingmethod_id and pnl.sizedefinition_id = sdl.sizedefinition_link_id  and\n"
                    + "                 pn.packingnote_id = pnl.packingnote_id and pn.distributionpoint_id  = dbp.distributionpoint_id and\n"
                    + "                 pn.stop_id = ?) "
                    + " and\n"
                    + "           not exists(select * from straightevenreturn str where str.product_id = p.product_id and \n"
                    + "               str.sizedefinition_id = sd.sizedefinition_id and str.finishingmethod_id = fm.finishingmethod_id and\n"
                    + "               str.distributionpoint_id = dp.deliverypoint_id and str.distributionpoint_id = dbp.distributionpoint_id and\n"
                    + "               str.stop_id = ?) \n"
                    + "           order by 1, 2, 4";

            // Parameters 1 to 3 are the plant language, used for the product, finishing method and
            // size descriptions. Parameters 4, 6 and 7 are the stop, and parameter 5 is the count
            // date.
            stmt = con.prepareStatement(strSelect);
            stmt.setLong(1, plant.getLanguage().getID());
            stmt.setLong(2, plant.getLanguage().getID());
            stmt.setLong(3, plant.getLanguage().getID());
            stmt.setLong(4, stop.getID());
            stmt.setDate(5, rc.getDrivingDate());
            stmt.setLong(6, stop.getID());
            stmt.setLong(7, stop.getID());

            rs = stmt.executeQuery();

            result = new StringBuilder("<DelNotesData " + 
            		getNameValue("StopID", String.valueOf(stop.getID())) +
            		"><Delnotes>");
            String departmentCode = "";
            long departmentNumber = -1L;
            long consumptionPoint = -1L;
            // This starts at -2 and not -1 because column 8 is selected as the literal -1; a -1
            // start would match the first row and no Delnte element would ever be opened.
            long deliveryNote = -2L;
            long deliveryNoteLineID = -1L;
            // Rows arrive ordered by delivery point, department and consumption point, so each
            // change of value closes the open element of that level and of every level below it
            // before the new one opens.
            while (rs.next()) {
                // A change of delivery point closes the whole previous delivery point element and
                // resets the department tracker to -1, so the first row of the new point always
                // opens a new department.
                if (!departmentCode.equals(rs.getString(1))) {
                    departmentNumber = -1L;
                    // An empty department code means nothing is open yet, so on the first row
                    // there is nothing to close.
                    if (!departmentCode.isEmpty()) {
                        result.append("</Lines></Delnte></Conspnt></Conspnts></Dpt></Dpts></Delpnt>");
                    }
                    departmentCode = rs.getString(1);
                    result.append("<Delpnt" + 
							getNameValue("DD", rs.getString(1))  +
							getNameValue("SBC", rs.getString(20))+
                    "><Dpts>");
                }
                if (departmentNumber != rs.getLong(2)) {
                    consumptionPoint = -1L;
                    if (departmentNumber != -1L) {
                        result.append("</Lines></Delnte></Conspnt></Conspnts></Dpt>");
                    }
                    departmentNumber = rs.getLong(2);
                    result.append("<Dpt"+
							getNameValue("Code", String.valueOf(departmentNumber))  +
							getNameValue("Desc", rs.getString(3)) +
                    "><Conspnts>");
                }
                if (consumptionPoint != rs.getLong(4)) {
                    deliveryNote = -2L;
                    if (consumptionPoint != -1L) {
                        result.append("</Lines></Delnte></Conspnt>");
                    }
                    consumptionPoint = rs.getLong(4);
                    result.append("<Conspnt"+
			        		getNameValue("Code", String.valueOf(consumptionPoint))  +
							getNameValue("Desc", rs.getString(5))  +
							getNameValue("POV", rs.getString(6))  +
							getNameValue("Instr", rs.getString(7))  +
                    ">");
                }
                // Column 8 is always -1, so this block runs once per consumption point, and every
                // consumption point gets a single Delnte element numbered -1.
                if (deliveryNote != rs.getLong(8)) {
                    deliveryNoteLineID = -1L;
                    if (deliveryNote != -2L) {
                        result.append("</Lines></Delnte>");
                    }
                    deliveryNote = rs.getLong(8);
                    result.append("<Delnte"+ 
							getNameValue("Nr", String.valueOf(-1))  +
                    "><Lines>");
                }
                // Column 9 is the soil count line id. It is also read below as the line code, so
                // Code carries the same id, and Desc comes from column 10, the product code.
                deliveryNoteLineID = rs.getLong(9);
                // The ID value is prefixed with "*", so these lines are never mistaken for a
                // numeric packing note line id.
                result.append("<Line"+  getNameValue("ID", "*"+deliveryNoteLineID)  +
						getNameValue("Code", rs.getString(9)!=null?rs.getString(9):"")  +
						getNameValue("Desc", rs.getString(10)!=null?rs.getString(10):"")  +
						getNameValue("Size", rs.getString(11)) +     
						getNameValue("Fin", rs.getString(12)) +     
						getNameValue("DelQty", "0")+     
						getNameValue("Pickqty", "0")+     
						getNameValue("Tube", "")+     
						getNameValue("Freq", "")+     
						getNameValue("ProvGrp", rs.getString(16))+     
                "/>");
            }
            // After the last row, whatever levels are still open are closed from the innermost
            // outward, each only if its tracker left its starting value.
            if (deliveryNote != -2L) {
                result.append("</Lines></Delnte>");
            }
            if (consumptionPoint != -1L) {
                result.append("</Conspnt>");
            }
            if (departmentNumber != -1L) {
                result.append("</Conspnts></Dpt>");
            }
            if (!departmentCode.isEmpty()) {
                result.append("</Dpts></Delpnt>");
            }
            // When no row was read, the opening DelNotesData and Delnotes text is dropped, so the
            // caller gets "" rather than an empty document.
            if ((deliveryNote != -2L) || (consumptionPoint != -1L) || (departmentNumber != -1L) || (!departmentCode.isEmpty())) {
                result.append("</Delnotes></DelNotesData>");
            } else {
                result = new StringBuilder("");
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // An error never leaks half-built XML, because the result is reset to "".
            result = new StringBuilder("");
        } finally {
            // Only the result set and statement are closed; the connection is left open.
            DbUtils.close(rs, stmt);
        }
        return result.toString();
    }

    /**
     * Writes one export line per packing note, customer, product and size group for packing notes
     * of status PN/30 that are not yet exported for the plant. It returns the number of lines
     * written, or 0 after an error even if some lines were already written.
     */
    public long getPackingNotesForExportToDelNote(Plant plant, OutputStreamWriter osw, FileWriter log) throws ServerArchipelException {
        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        long countRec = 0;
        try {
            String sqlStatement
                    = "select  pn.deliverydate, c.customernumber,c.legacycustomernumber,\n"
                    + "     ps.legacycode , p.code , \n"
                    + "     pn.notenumber, sum(pnl.deliveredamount)\n"
                    + " from packingnote pn , status st , businessunit b , packingnoteline pnl, productsize ps, \n"
                    + "      deliverypoint dp ,  customer c, product p \n"
                    + " where pn.status_id = st.status_id and st.statustype = ? and st.code = ? and\n"
                    + "      pn.exported = ? and\n"
                    + "      pn.processbusinessunit_id = b.businessunit_id and \n"
                    + "      b.plant_id = ? and pnl.packingnote_id = pn.packingnote_id and\n"
                    + "      ps.product_id = pnl.product_id and\n"
                    + "      ps.sizedefinition_id = pnl.sizedefinition_id and\n"
                    + "      dp.deliverypoint_id = pn.deliverypoint_id and\n"
                    + "      dp.customer_id = c.customer_id and p.product_id = ps.product_id \n"
                    + "  group by pn.deliverydate,  c.customer_id,c.customernumber,c.legacycustomernumber,\n"
                    + "      pnl.product_id, pnl.sizedefinition_id , ps.legacycode, ps.product_id, p.code, pn.notenumber ";
            stmt = conn.prepareStatement(sqlStatement);
            stmt.setString(1, "PN");
            stmt.setString(2, "30");
            stmt.setString(3, "N");
            stmt.setLong(4, plant.getID());
            rs = stmt.executeQuery();
            PackingNote pn = null;
            while (rs.next()) {

                pn = new PackingNote();
                pn.setDeliveryDate(rs.getDate(1));
                pn.setDeliveryPoint(new DeliveryPoint());
                pn.getDeliveryPoint().setCustomer(new Customer());
                pn.getDeliveryPoint().getCustomer().setNumber(rs.getLong(2));
                pn.getDeliveryPoint().getCustomer().setLegacyCustomerNumber(rs.getString(3));
                // The legacy product size code goes into the reference number and the product code
                // into the remark, so the export writer reads them from those fields.
                pn.setReferenceNumber(rs.getString(4));
                pn.setNoteNumber(rs.getLong(6));
                pn.setRemark(rs.getString(5));
                pn.setTotalAmount(rs.getDouble(7));
                ExportDeliveryNotes.writeLineinLogs(DateTimeFormatter.ofPattern("yyyyMMdd"), pn, osw, log);
                countRec++;
            }
            return countRec;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return 0;
    }

    /**
     * Marks as exported the packing notes with status PN/30 whose processing business unit belongs
     * to the plant. This should run after the export, so that the flag only covers notes that were
     * just written.
     */
    public void updateExportedPackingNotes(Plant plant) throws ServerArchipelException {

        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {

            long printedPNStatusID = appServerCache.getStatusID("PN", "30",getSession().getLocale());
            // The exported = ? test sits inside the subquery on businessunit, so whether it
            // filters on the business unit or on the packing note depends on how the database
            // resolves the unqualified column.
            String sqlStatement = " update packingnote set exported = ?, systemuser_id = ?, timestamp = ?  "
                    + "where status_id = ? and  "
                    + "processbusinessunit_id in (select businessUnit_id from  businessunit b "
                    + "where b.plant_id = ? and exported = ?)";
            stmt = conn.prepareStatement(sqlStatement);
            stmt.setString(1, "Y");
            stmt.setLong(2, getSysUserID());
            stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(4, printedPNStatusID);
            stmt.setLong(5, plant.getID());
            stmt.setString(6, "N");

            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Returns the transport article rows and the non-garment product rows of a stop, leaving out
     * cancelled and prepacking notes. It returns null when nothing matches or on error, never an
     * empty list.
     */
    public ArrayList getTransportArticlesForExternalRouteOptimization(long stopID, long languageID) throws ServerArchipelException {
        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList result = null;
        // One date, today, is bound for all four standard delivery line bounds, so only lines
        // active today count.
        java.sql.Date currentdate = java.sql.Date.valueOf(LocalDate.now());

        try {
            String sqlStatement
                    = "select min(pn.packingnote_id), --pn.packingnote_id,\n"
                    + "       count(pn.packingnote_id) deliveredQty , \n"
                    + "       null deliveredQty,\n"
                    + "       null deliveredQty,\n"
                    + "       ta.transportarticle_id,\n"
                    + "       ta.code,\n"
                    + "       (select tad.description\n"
                    + "          from transportarticle_desc tad\n"
                    + "         where tad.transportarticle_id = ta.transportarticle_id\n"
                    + "           and tad.language_id = ?),\n"
                    + "        min(sdl.dateactive), max(sdl.dateactive),\n"
                    + "     --  pn.distributionpoint_id,\n"
                    + "       min(dp.distributionpointnumber),"
                    + "        min(dp.description),"
                    + "        'Y' isTransportArticle, \n"
                    + "        0, \n"
                    + "        null frequency \n"
                    + "  from packingnote       pn,\n"
                    + "       transportarticle  ta,\n"
                    + "       distributionpoint dp,\n"
                    + "       packingnoteline   pnl,\n"
                    + "       product           p,      \n"
                    + "       productlistperdistribpoint plpd, standarddeliveryline sdl\n"
                    + " where pn.status_id not in (?, ?) \n"
                    + "   and pn.transportarticle_id = ta.transportarticle_id\n"
                    + "   and pn.distributionpoint_id = dp.distributionpoint_id\n"
                    + "   and pn.stop_id = ? \n"
                    + "   and pn.packingnote_id = pnl.packingnote_id\n"
                    + "   and pnl.product_id = p.product_id\n"
                    + "   and p.typeofmerchandise <> ? \n"
                    + "   and pn.distributionpoint_id = plpd.distributionpoint_id\n"
                    + "   and plpd.productlistperdistribpoint_id = sdl.productlistperdistribpoint_id\n"
                    + " group by \n"
                    + "         -- pn.deliverypoint_id,\n"
                    + "          ta.transportarticle_id\n"
                    + "          , ta.code\n"
                    + "UNION ALL\n"
                    + "select min(pn.packingnote_id),\n"
                    + "       sum(pnlds.deliveredqty) ,\n"
                    + "       sum(pnlns.deliveredqty) ,\n"
                    + "       sum(pnl.deliveredamount) delAmount, \n"
                    + "       p.product_id,\n"
                    + "       p.code,\n"
                    + "       (select pd.description\n"
                    + "          from product_desc pd\n"
                    + "         where pd.product_id = p.product_id\n"
                    + "           and pd.language_id = ? ),\n"
                    + "       (select min(sdl.dateactive) from  standarddeliveryline sdl, productlistperdistribpoint plpd where   sdl.dateactive <= ? \n"
                    + "                                                                                                           and sdl.dateinactive > ? \n"
                    + "                                                                                                           and plpd.productlistperdistribpoint_id = sdl.productlistperdistribpoint_id\n"
                    + "                                                                                                            and plpd.product_id = p.product_id\n"
                    + "        ),\n"
                    + "        (select max(sdl.dateactive) from  standarddeliveryline sdl, productlistperdistribpoint plpd where   sdl.dateactive <= ? \n"
                    + "                                                                                                           and sdl.dateinactive > ? \n"
                    + "                                                                                                           and plpd.productlistperdistribpoint_id = sdl.productlistperdistribpoint_id\n"
                    + "                                                                                                            and plpd.product_id = p.product_id\n"
                    + "        ),\n"
                    + "     --  pn.distributionpoint_id,\n"
                    + "        min(dp.distributionpointnumber),\n"
                    + "        min(dp.description),\n"
                    + "      'N' isTransportArticle, \n"
                    + "         ds.frequency,\n"
                    + "       ds2.frequency \n"
                    + "  from packingnote pn"
                    + ", packingnoteline pnl"
                    + "            left outer join (packingnotelineperdelscheme pnlds left outer join deliveryscheme ds\n"
                    + "                                         on pnlds.deliveryscheme_id=ds.deliveryscheme_id) \n"
                    + "                                         on pnl.packingnoteline_id=pnlds.packingnoteline_id \n"
                    + "           left outer join (pnlineperdelschemenonsee pnlns left outer join deliveryscheme ds2 \n"
                    + "                                         on pnlns.deliveryscheme_id=ds2.deliveryscheme_id) \n"
                    + "                                         on pnlns.packingnoteline_id=pnl.packingnoteline_id \n"
                    + "        , product p, distributionpoint dp\n"
                    + " where pn.status_id not in (?, ?) \n"
                    + "   and pn.stop_id = ? \n"
                    + "   and pn.packingnote_id = pnl.packingnote_id\n"
                    + "   and pnl.product_id = p.product_id\n"
                    + "   and pn.distributionpoint_id = dp.distributionpoint_id\n"
                    + "   and p.typeofmerchandise = ? -- non garm \n"
                    + " group by p.product_id,\n"
                    + "          p.code,\n"
                    + "          --pn.packingnote_id,\n"
                    + "          ds.frequency, ds2.frequency \n"
                    + " order by 6 \n";

            // The order of the bindings must follow the placeholders: language, two statuses, stop
            // and merchandise type for the first branch, then language, four dates, two statuses,
            // stop and merchandise type for the second.
            stmt = conn.prepareStatement(sqlStatement);

            long statusPNCancelled = appServerCache.getStatusID("PN", "40",getSession().getLocale());
            long statusPNPrepackingNote = appServerCache.getStatusID("PN", "60",getSession().getLocale());
            int i = 1;

            stmt.setLong(i++, languageID);
            stmt.setLong(i++, statusPNCancelled);
            stmt.setLong(i++, statusPNPrepackingNote);
            stmt.setLong(i++, stopID);
            stmt.setLong(i++, 1L);
            stmt.setLong(i++, languageID);
            stmt.setDate(i++, currentdate);
            stmt.setDate(i++, currentdate);
            stmt.setDate(i++, currentdate);
            stmt.setDate(i++, currentdate);
            stmt.setLong(i++, statusPNCancelled);
            stmt.setLong(i++, statusPNPrepackingNote);
            stmt.setLong(i++, stopID);
            stmt.setLong(i++, 1L);

            rs = stmt.executeQuery();

            int idx = 1;
            int qty = 0;
            PackingNote pn = null;
            while (rs.next()) {

                idx = 1;
                pn = new PackingNote(rs.getLong(idx++));
                // The quantity is the first of columns 2 to 4 that is non-null and positive. The
                // index always moves past all three so that column 5 follows; if both counts are
                // empty, column 4 is used even when it is null or 0.
                qty = rs.getInt(idx++);
                if (!rs.wasNull() && qty > 0) {
                    pn.setNoOfLockers(qty);
                    idx++;// delQty
                    idx++;// delAmount
                } else {
                    qty = rs.getInt(idx++);
                    if (!rs.wasNull() && qty > 0) {
                        pn.setNoOfLockers(qty);
                        idx++; // delAmount
                    } else {
                        pn.setNoOfLockers(rs.getInt(idx++));
                    }
                }
                pn.setTransportArticle(new TransportArticle(rs.getLong(idx++)));
                pn.getTransportArticle().setCode(rs.getString(idx++));
                pn.getTransportArticle().addDescription(new DescriptionObject('X', new Language(languageID), rs.getString(idx++)));
                pn.setProductionDate(rs.getDate(idx++));
                pn.setReturnDateLoan(rs.getDate(idx++));
                pn.setDistributionPoint(new DistributionPoint());
                pn.getDistributionPoint().setDistributionPointNumber(rs.getLong(idx++));
                pn.getDistributionPoint().setDescription(rs.getString(idx++));
                pn.setDeliveryRemark("Y".equals(rs.getString(idx++)));
                // Column 15 is the literal 0 on transport rows; there it is used, and the
                // frequency columns are skipped.
                pn.setNoOfGarmentsInLocker(rs.getInt(idx));
                if (!rs.wasNull()) {
                    idx++;
                    idx++;
                } else {
                    // Product rows give null here, so column 16 is skipped and the second
                    // frequency, column 17, is used, defaulting to 1 when it is null.
                    idx++;
                    pn.setNoOfGarmentsInLocker(rs.getInt(idx++));
                    if (rs.wasNull()) {
                        pn.setNoOfGarmentsInLocker(1);
                    }
                }
                if (result == null) {
                    result = new ArrayList();
                }
                result.add(pn);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            result = null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * Moves every packing note of the old stop to the new stop number. The route control, route
     * and stop ids are changed only when they are positive, and the bound parameters must follow
     * the same conditions as the SQL text.
     */
    public void updateForExternalOptimizing(long oldStopID, long newStopID, long newRouteControlID, int newStopNumber, long newRouteID) throws ServerArchipelException {
        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            String sqlStatement = "update packingnote pn \n"
                    + " set pn.stopnumber = ? \n "
                    + ((newRouteControlID > 0) ? "      , pn.routecontrol_id = ? \n " : " ")
                    + ((newRouteID > 0) ? "      , pn.route_id = ? " : " ")
                    + ((newStopID > 0) ? "      , pn.stop_id = ? " : " ")
                    + "      , pn.systemuser_id = ?, pn.timestamp = ? \n"
                    + " where pn.stop_id = ? \n ";

            stmt = conn.prepareStatement(sqlStatement);

            int idx = 1;
            stmt.setInt(idx++, newStopNumber);
            if (newRouteControlID > 0) {
                stmt.setLong(idx++, newRouteControlID);
            }
            if (newRouteID > 0) {
                stmt.setLong(idx++, newRouteID);
            }
            if (newStopID > 0) {
                stmt.setLong(idx++, newStopID);
            }
            stmt.setLong(idx++, getSysUserID());
            stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));

            stmt.setLong(idx++, oldStopID);

            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Wraps the list lookup for a single id. It returns null when nothing is found.
     */
    public PackingNote getPackingNoteForContainerStickerLST(
            long packingNoteID)
            throws ServerArchipelException {
		ArrayList pnIDs = new ArrayList(1);
        pnIDs.add(Long.valueOf(packingNoteID));
        ArrayList result = getPackingNotesForContainerStickerLST(pnIDs);
        PackingNote pn = null;
        if (result != null && !result.isEmpty()) {
            pn = (PackingNote) result.get(0);
        }
        return pn;
    }


}
