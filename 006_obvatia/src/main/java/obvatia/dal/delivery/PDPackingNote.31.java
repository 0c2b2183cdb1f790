package obvatia.dal.delivery;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.DeliveryService;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.ra.DeliveryPickUpDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.springframework.stereotype.Repository;

@Repository
public class PDPackingNote extends PersistenceDelegate<PackingNote> {
    private DeliveryService deliveryService;

    /***
     * Gets list of delivery pickup information used for RA Mobile.
     * It will contain:
     * - packing note lines with sourceid
     * - straight even return with sourceid
     * - products from soil count (if it doesn't exist packing note line, straight even return) with sourceid
     *
     * @return list with delivery pickup data, null if the stop list is empty
     * @throws ServerArchipelException if a problem happened
     */
    public List<DeliveryPickUpDTO> getDelPickUpInfoForRAMobile(List<Long> stopIDListForRoutesDownloaded
                                                               ) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<DeliveryPickUpDTO> delPickList = new ArrayList<>();

        String sqlDelNotesAndSer = null;
        String straigthEvenNoDeliv = null;
        String soilCountNoDeliv = null;

        try {

            // An empty stop list returns null, not an empty list, and no SQL is built. Callers
            // must handle both null and empty results.
            if (stopIDListForRoutesDownloaded.isEmpty()) {
                return null;
            }
            // First branch, type 1: lines of packing notes on the requested stops that are not
            // client delivery notes (origin 13) and whose PN status code is not 40, 50 or 60. The
            // quantity to pick up is the sum of open straight even returns (SR status code 10) for
            // the same product, size and finishing method. They count when the delivery scheme
            // matches, or for any scheme when the line has none.
            sqlDelNotesAndSer = "select distinct pn.stop_id,\r\n" +
                                "                pn.distributionpoint_id,\r\n" +
                                "                1, -- deliverpickuptype\r\n" +
                                "                pnl.packingnoteline_id source_id,\r\n" +
                                "                pnl.packingnote_id,\r\n" +
                                "                pnl.product_id,\r\n" +
                                "                pnl.sizedefinition_id,\r\n" +
                                "                pnl.finishingmethod_id,\r\n" +
                                "                ds.deliveryscheme_id,\r\n" +
                                "                ds.code,\r\n" +
                                "                pnl.location tube,\r\n" +
                                "                nvl(pnds.deliveredqty, pnl.deliveredamount) todeliverqty,\r\n" +
                                "                (select sum(s.qtyexpected)\r\n" +
                                "                   from straightevenreturn s, status t\r\n" +
                                "                  where s.distributionpoint_id = pn.distributionpoint_id\r\n" +
                                "                    and s.stop_id = pn.stop_id\r\n" +
                                "                    and s.product_id = pnl.product_id\r\n" +
                                "                    and s.finishingmethod_id = pnl.finishingmethod_id\r\n" +
                                "                    and s.sizedefinition_id = pnl.sizedefinition_id\r\n" +
                                "                    and (s.deliveryscheme_id = pnds.deliveryscheme_id \r\n" +
                                "                    or  nvl(pnds.deliveryscheme_id, -1) = -1)\r\n" +
                                "                    and s.status_id = t.status_id\r\n" +
                                "                    and t.statustype = 'SR'\r\n" +
                                "                    and t.code = '10') topickupqty\r\n" +
                                "  from packingnote pn, packingnoteline pnl\r\n" +
                                "  left outer join(packingnotelineperdelscheme pnds\r\n" +
                                "  left outer join deliveryscheme ds\r\n" +
                                "    on ds.deliveryscheme_id = pnds.deliveryscheme_id) on pnl.packingnoteline_id = pnds.packingnoteline_id, status st, stop s\r\n" +
                                " where pn.stop_id = s.stop_id\r\n" +
                                "   and pn.origin <> 13 -- no client delivery notes\r\n" +
                                "   and pnl.packingnote_id = pn.packingnote_id\r\n" +
                                "   and st.status_id = pn.status_id\r\n" +
                                "   and st.statustype = 'PN'\r\n" +
                                "   and st.code <> 40\r\n" +
                                "   and st.code <> 50\r\n" +
                                "   and st.code <> 60\r\n" +
                                " and " +
                                prepareConditionsForSqlInSplitted("s.stop_id", stopIDListForRoutesDownloaded, stopIDListForRoutesDownloaded.size());

            // Second branch, type 2: open straight even returns that no active packing note line
            // on the same stop and distribution point already covers. Coverage is matched on
            // product, size, finishing method and delivery scheme, so these rows never duplicate
            // the return quantities counted in the first branch.
            straigthEvenNoDeliv = "select distinct str.stop_id,\r\n" +
                                  "                dp.distributionpoint_id,\r\n" +
                                  "                2, -- deliverpickuptype straight even return\r\n" +
                                  "                str.straightevenreturn_id source_id,\r\n" +
                                  "                null                      packingnote_id,\r\n" +
                                  "                str.product_id,\r\n" +
                                  "                str.sizedefinition_id,\r\n" +
                                  "                str.finishingmethod_id,\r\n" +
                                  "                str.deliveryscheme_id,\r\n" +
                                  "                ds.code                   deliveryschemecode,\r\n" +
                                  "                null                      tube,\r\n" +
                                  "                0                         todeliverqty,\r\n" +
                                  "                str.qtyexpected           topickupqty\r\n" +
                                  "  from distributionpoint  dp,\r\n" +
                                  "       department         d,\r\n" +
                                  "       deliveryscheme     ds,\r\n" +
                                  "       status             st,\r\n" +
                                  "       straightevenreturn str\r\n" +
                                  " where dp.distributionpoint_id = str.distributionpoint_id\r\n" +
                                  "   and dp.department_id = d.department_id\r\n" +
                                  "   and ds.deliveryscheme_id = str.deliveryscheme_id\r\n" +
                                  "   and st.status_id = str.status_id\r\n" +
                                  "   and st.statustype = 'SR'\r\n" +
                                  "   and st.code = '10'\r\n" +
                                  "   and not exists\r\n" +
                                  " (select /*+index(pn XIF14PACKINGNOTE)*/\r\n" +
                                  "         pnl.packingnoteline_id\r\n" +
                                  "          from packingnote                 pn,\r\n" +
                                  "               packingnoteline             pnl,\r\n" +
                                  "               packingnotelineperdelscheme pnlds,\r\n" +
                                  "               status                      s\r\n" +
                                  "         where pn.packingnote_id = pnl.packingnote_id\r\n" +
                                  "           and pn.distributionpoint_id = str.distributionpoint_id\r\n" +
                                  "           and pn.stop_id = str.stop_id\r\n" +
                                  "           and s.status_id = pn.status_id\r\n" +
                                  "           and s.statustype = 'PN'\r\n" +
                                  "           and s.code <> 40\r\n" +
                                  "           and s.code <> 50\r\n" +
                                  "           and s.code <> 60\r\n" +
                                  "           and pnl.product_id = str.product_id\r\n" +
                                  "           and pnl.finishingmethod_id = str.finishingmethod_id\r\n" +
                                  "           and pnl.sizedefinition_id = str.sizedefinition_id\r\n" +
                                  "           and pnl.packingnoteline_id = pnlds.packingnoteline_id\r\n" +
                                  "           and pnlds.deliveryscheme_id = str.deliveryscheme_id)\r\n" +
                                  " and " +
                                  prepareConditionsForSqlInSplitted("str.stop_id", stopIDListForRoutesDownloaded, stopIDListForRoutesDownloaded.size());

            // select products from soil count which doesn't exist set up Mustn't be included if exist the same product set up in packingnoteline or straigtevenreturn
            soilCountNoDeliv = "select distinct st.stop_id,\r\n" +
                               "                dp.distributionpoint_id,\r\n" +
                               "                3, -- deliverpickuptype Soil count\r\n" +
                               "                scl.soilcountline_id       source_id,\r\n" +
                               "                null                       packingnote_id,\r\n" +
                               "                scl.product_link_id,\r\n" +
                               "                scl.sizedefinition_link_id,\r\n" +
                               "                scl.finishingmethod_id,\r\n" +
                               "                null                       deliveryscheme_id,\r\n" +
                               "                null                       deliveryschemecode,\r\n" +
                               "                null                       tube,\r\n" +
                               "                0                          todeliverqty,\r\n" +
                               "                null                       topickupqty\r\n" +
                               "  from productlistpercustomer plpc,\r\n" +
                               "       distributionpoint      dp,\r\n" +
                               "       department             d,\r\n" +
                               "       stop                   st,\r\n" +
                               "       routecontrol           rc,\r\n" +
                               "       routestop              rs,\r\n" +
                               "       soilcountline          scl,\r\n" +
                               "       soilcount              sc\r\n" +
                               " where plpc.customer_id = rs.customer_id\r\n" +
                               "   and plpc.product_id = scl.product_link_id\r\n" +
                               "   and plpc.sizedefinition_id = scl.sizedefinition_link_id\r\n" +
                               "   and plpc.finishingmethod_id = scl.finishingmethod_id\r\n" +
                               "   and plpc.soilcountmethod = 1\r\n" +
                               "   and plpc.straightevenexchange = 'N'\r\n" +
                               "   and dp.department_id = d.department_id\r\n" +
                               "   and d.customer_id = st.customer_link_id\r\n" +
                               "   and sc.soilcount_id = scl.soilcount_id\r\n" +
                               "   and rc.routecontrol_id = st.routecontrol_id\r\n" + // shouldn't take the soil count from the another route
                               "   and trunc(sc.countdate) = trunc(rc.drivingdate)\r\n" +
                               "   and sc.distributionpoint_link_id = dp.distributionpoint_id\r\n" +
                               "   and not exists\r\n" +
                               " (select /*+index(pn XIF14PACKINGNOTE)*/\r\n" +
                               "         pnl.packingnoteline_id\r\n" +
                               "          from packingnote pn, packingnoteline pnl, status s\r\n" +
                               "         where pn.packingnote_id = pnl.packingnote_id\r\n" +
                               "           and pn.distributionpoint_id = dp.distributionpoint_id\r\n" +
                               "           and pn.stop_id = st.stop_id\r\n" +
                               "           and s.status_id = pn.status_id\r\n" +
                               "           and s.statustype = 'PN'\r\n" +
                               "           and s.code <> 40\r\n" +
                               "           and s.code <> 50\r\n" +
                               "           and s.code <> 60\r\n" +
                               "           and pnl.product_id = scl.product_link_id\r\n" +
                               "           and pnl.finishingmethod_id = scl.finishingmethod_id\r\n" +
                               "           and pnl.sizedefinition_id = scl.sizedefinition_link_id)\r\n" +
                               "   and not exists\r\n" +
                               " (select str.straightevenreturn_id\r\n" +
                               "          from straightevenreturn str\r\n" +
                               "         where str.product_id = scl.product_link_id\r\n" +
                               "           and str.sizedefinition_id = scl.sizedefinition_link_id\r\n" +
                               "           and str.finishingmethod_id = scl.finishingmethod_id\r\n" +
                               "           and str.distributionpoint_id = dp.deliverypoint_id\r\n" +
                               "           and str.distributionpoint_id = dp.distributionpoint_id\r\n" +
                               "           and str.stop_id = st.stop_id)\r\n" +
                               "   and rs.routestop_id = st.routestop_id\r\n" +
                               "   and (st.deliverypoint_id = dp.deliverypoint_id or\r\n" +
                               "       st.deliverypoint_id is null)\r\n" +
                               "   and sc.processbusinessunit_id in\r\n" +
                               "       (select businessunit_id\r\n" +
                               "          from businessunit bu\r\n" +
                               "         where bu.plant_id = rc.plant_id)\r\n" +
                               " and " +
                               prepareConditionsForSqlInSplitted("st.stop_id", stopIDListForRoutesDownloaded, stopIDListForRoutesDownloaded.size());

            String unionALL = " UNION ALL \r\n";
            String sqlStatement = sqlDelNotesAndSer +
                                  unionALL +
                                  straigthEvenNoDeliv +
                                  unionALL +
                                  soilCountNoDeliv;

            // The three selects are glued with UNION ALL, so each branch must return the same
            // thirteen columns in the same order and with compatible types. The reads below go by
            // position, not by name, so adding, removing or reordering a column in any branch
            // means changing all three branches and the index reads together.
            stmt = con.prepareStatement(sqlStatement);
            rs = stmt.executeQuery();

            int idx = 1;
            // One DTO per result row. UNION ALL keeps rows that occur in more than one branch; the
            // DISTINCT in each branch only removes duplicates within that branch.
            while (rs.next()) {

                // The column index is reset for every row so each row is read from column 1.
                idx = 1;

                DeliveryPickUpDTO delPickDTO = new DeliveryPickUpDTO();
                delPickDTO.setStopId(rs.getLong(idx++));
                delPickDTO.setConsPointId(rs.getLong(idx++));
                delPickDTO.setDeliverPickUpType(rs.getInt(idx++));
                // The source id is the line id of the branch's own table: packing note line,
                // straight even return or soil count line. The delivery/pickup type in column 3
                // tells which one it is.
                delPickDTO.setSourceID(rs.getInt(idx++));
                // Branches 2 and 3 select null here. JDBC getLong returns 0 for SQL NULL, so a 0
                // id means "no packing note". The same holds for the delivery scheme id in branch
                // 3.
                delPickDTO.setDeliveryNoteId(rs.getLong(idx++));
                delPickDTO.setProductId(rs.getLong(idx++));
                delPickDTO.setSizeId(rs.getLong(idx++));
                delPickDTO.setFinMethodId(rs.getLong(idx++));
                delPickDTO.setDeliverySchemeId(rs.getLong(idx++));
                delPickDTO.setDeliverySchemeCode(rs.getString(idx++));
                delPickDTO.setTube(rs.getString(idx++));
                // The quantities are read as strings. A null to-pickup quantity, as in branch 3 or
                // when branch 1 finds no returns, stays null instead of becoming 0.
                delPickDTO.setToDeliverQty(rs.getString(idx++));
                delPickDTO.setToPickUpQty(rs.getString(idx++));

                delPickList.add(delPickDTO);
            }


        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return delPickList;
    }


    /***
     * Exist delivery notes for the stop
     * @param stopId stop id to verify
     * @return  list with information if exist delivery notes or client delivery notes for the stop id
     * @throws ServerArchipelException if some error happened
     */
    public ArrayList<Boolean> existNotesForCancelStop(long stopId) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // Position 0 says whether packing notes exist for the stop, and position 1 says
            // whether client delivery notes exist. Callers rely on this order.
            ArrayList<Boolean> result = new ArrayList<>(2);

            String sqlStatement = "select 1 from PACKINGNOTE PN where PN.STOP_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, stopId);

            rs = stmt.executeQuery();
            // Only the presence of at least one row matters, so one next() call is enough.
            result.add(rs.next()); // true if delivery notes exist
            // The first result set and statement are closed here because the variables are reused
            // for the second query. The finally block only sees the second pair.
            rs.close();
            stmt.close();


            sqlStatement = "select 1 from CLIENTDELIVERYNOTE CDN where CDN.STOP_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, stopId);

            rs = stmt.executeQuery();
            result.add(rs.next()); // true if client delivery notes exist


            return result;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    /**
     * Fetch the packingnote that link the source packingnote
     *
     * @param packingNoteId - id of the source packingnote
     * @return The ArrayList with packingnotes if no errors occurs.
     * @throws ServerArchipelException if any error occurs.
     */
    public ArrayList<PackingNote> getAllLinkedNotes(long packingNoteId) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        long languageID = getSession().getCurrentLanguage().getID();

        try {

            // The select list order must match the positional reads in the loop below. The status
            // description subselect comes before the factory description, which is the last
            // column. That is why reading it conditionally does not shift any other column.
            String sqlStatement = "select PN.PACKINGNOTE_ID, PN.NOTENUMBER, PN.DELIVERYDATE, PN.ORIGIN, PN.REFERENCENUMBER, PN.SYSTEMUSER_ID, PN.TIMESTAMP, PN.PROCESSBUSINESSUNIT_ID, PN.STOP_ID, " +
                                  "DIP.DISTRIBUTIONPOINT_ID, DIP.DISTRIBUTIONPOINTNUMBER, DIP.DESCRIPTION, DIP.DEPARTMENT_ID, DEP.DEPARTMENTNUMBER, DEP.DESCRIPTION, DEP.CUSTOMER_ID, " +
                                  "DP.DELIVERYPOINT_ID, DP.CODE, DP.DESCRIPTION, PD.CODE, PD.DESCRIPTION, " +
                                  "S.STATUS_ID, S.CODE, " +
                                  getCFsDescriptionSubSelect("PN.STATUS_ID", "STATUS", String.valueOf(languageID)) + ", s.factorydescription " +
                                  "from PACKINGNOTE PN , DISTRIBUTIONPOINT DIP, DEPARTMENT DEP, DELIVERYPOINT DP, PLANTDEPARTMENT PD, STATUS S " +
                                  "where PN.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID " +
                                  "and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID " +
                                  "and PN.DELIVERYPOINT_ID = DP.DELIVERYPOINT_ID " +
                                  "and PD.PLANTDEPARTMENT_ID=PN.PLANTDEPARTMENT_ID " +
                                  "and S.STATUS_ID = PN.STATUS_ID " +
                                  "and PN.BULKPACKINGNOTE_ID = ? and PN.ORIGIN <> ? " +
                                  " order by DP.CODE,  DEP.DEPARTMENTNUMBER, DIP.DISTRIBUTIONPOINTNUMBER, PN.NOTENUMBER " +
                                  " for update of PN.PACKINGNOTE_ID";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, packingNoteId);
            // Linked notes with origin 16 are excluded.
            stmt.setLong(idx++, 16L);

            ArrayList al = new ArrayList();
            rs = stmt.executeQuery();

            while (rs.next()) {

                idx = 1;

                // Create the packingnote header and its associations.
                PackingNote pn = new PackingNote(rs.getLong(idx++));
                pn.setNoteNumber(rs.getLong(idx++));
                pn.setDeliveryDate(rs.getDate(idx++));
                pn.setOrigin(rs.getInt(idx++));
                pn.setReferenceNumber(rs.getString(idx++));
                pn.setSystemUserID(rs.getLong(idx++));
                pn.setTimestamp(rs.getTimestamp(idx++));
                pn.setProcessBU(new BusinessUnit(rs.getLong(idx++)));

                // A SQL NULL stop id makes getLong return 0. wasNull() is checked so the note then
                // has no stop at all, rather than a stop with id 0.
                long id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    pn.setStop(new Stop(id));
                }

                pn.setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
                pn.getDistributionPoint().setDistributionPointNumber(rs.getLong(idx++));
                pn.getDistributionPoint().setDescription(rs.getString(idx++));
                pn.getDistributionPoint().setDepartment(new Department(rs.getLong(idx++)));
                pn.getDistributionPoint().getDepartment().setNumber(rs.getLong(idx++));
                pn.getDistributionPoint().getDepartment().setDescription(rs.getString(idx++));
                pn.getDistributionPoint().getDepartment().setCustomer(new Customer(rs.getLong(idx++)));
                pn.setDeliveryPoint(new DeliveryPoint(rs.getLong(idx++)));
                pn.getDeliveryPoint().setCode(rs.getString(idx++));
                pn.getDeliveryPoint().setDescription(rs.getString(idx++));
                pn.setPlantDepartment(new PlantDepartment());
                pn.getPlantDepartment().setCode(rs.getString(idx++));
                pn.getPlantDepartment().setDescription(rs.getString(idx++));

                Status status = new Status(rs.getLong(idx++));
                status.setCode(rs.getString(idx++));
                String statusDescr = rs.getString(idx++);
                // A null or blank language-specific description falls back to the factory
                // description. The extra column is only read in that case, and it is the last one.
                if (statusDescr == null || "".equals(statusDescr.trim())) {
                    statusDescr = rs.getString(idx++); // The factory description.
                }
                status.setDescription(statusDescr);
                pn.setStatus(status);

                al.add(pn);
            }
            return al;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    /**
     * Recalculate the actual deliveryamount of the linked packingnoteline
     *
     * @param pn - The packingnote with packingnoteline modified.
     */
    public void updateLinkedNotes(PackingNote pn) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmtSelect = null;
        PreparedStatement stmtUpdate = null;
        ResultSet rs = null;

        try {
            String sqlSelect = "select PNL.PACKINGNOTELINE_ID, PNL.ACTUALDELIVERY, PNL.BUNDLEQTY, DEP.STANDARDPACKAMOUNT   " +
                               "from PACKINGNOTELINE PNL, PACKINGNOTE PN, DISTRIBUTIONPOINT DIP, DEPARTMENT DEP " +
                               " where PN.DISTRIBUTIONPOINT_ID=DIP.DISTRIBUTIONPOINT_ID AND DIP.DEPARTMENT_ID=DEP.DEPARTMENT_ID and PNL.PRODUCT_ID = ? and PNL.SIZEDEFINITION_ID = ? and PNL.FINISHINGMETHOD_ID = ? and PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID " +
                               "and PN.BULKPACKINGNOTE_ID = ? and PN.ORIGIN <> ? and PN.STATUS_ID <> ?";

            stmtSelect = con.prepareStatement(sqlSelect);

            // Updates go by line id only; the select above decides which lines belong to the bulk
            // note.
            String sqlUpdate = "update PACKINGNOTELINE\t\t" +
                               "set ACTUALDELIVERY = ?,\t\t\t\t" +
                               " SYSTEMUSER_ID = ?, \t\t\t\t" +
                               " TIMESTAMP = ? \t\t" +
                               "where PACKINGNOTELINE_ID = ? ";

            stmtUpdate = con.prepareStatement(sqlUpdate);


            List pnLines = pn.getAllPackingNoteLines();

            // We will calculate the percent of change in the packingnoteline.
            // This value will be apply to all packingnotelines choosen for
            // update.
            long productID = -1;
            long sizedefinitionID = -1;
            long finishingmethodID = -1;

            if (pnLines != null) {
                Iterator itForPNlines = pnLines.iterator();
                while (itForPNlines.hasNext()) {
                    PackingNoteLine pnl = (PackingNoteLine) itForPNlines.next();
                    /*
                     If the packingnoteline is not new, had a previous actualdelivery greater than
                     zero, and the current actualdelivery is diferent from the previous value, then
                     this packingnoteline will be used to calculate the percent and it must be updated.

                     Any other packingnoteline is skipped.
                    */
                    if (pnl.getDbFlag() == 'U' &&
                        pnl.getPrevActualDelivery() > 0 &&
                        pnl.getActualDelivery() != pnl.getPrevActualDelivery()) {
                        productID = pnl.getProduct().getID();
                        sizedefinitionID = pnl.getSizeDefinition().getID();
                        finishingmethodID = pnl.getFinishingMethod().getID();
                        // Percentage of the new value against the old one. For example, previous
                        // 200 and actual 150 give 75.0.
                        double perc = (double) (pnl.getActualDelivery() * 100) / pnl.getPrevActualDelivery();

                        int idx = 1;
                        stmtSelect.setLong(idx++, productID);
                        stmtSelect.setLong(idx++, sizedefinitionID);
                        stmtSelect.setLong(idx++, finishingmethodID);
                        // Linked lines are those of notes whose bulk note id is this note, with
                        // origin other than 16 and status other than PN 40, for the same product,
                        // size and finishing method.
                        stmtSelect.setLong(idx++, pn.getID());
                        stmtSelect.setInt(idx++, 16);
                        stmtSelect.setLong(idx++, deliveryService.getStatus("PN", "40").getID());

                        // This holds the linked line with the largest new amount, which later
                        // absorbs the rounding difference. If the query returns no rows it stays a
                        // fresh object that is not in the list, so the correction below changes
                        // nothing that gets written.
                        PackingNoteLine pnlMaxDeliveredAmount=new PackingNoteLine();

                        int sumDeliveredAmount = 0;

                        ArrayList pnlLinkedList = new ArrayList();

                        rs = stmtSelect.executeQuery();
                        boolean depIsUsingBundles = false;
                        while (rs.next()) { // For each linked packingnoteline calculate the actualdelivery value.
                            PackingNoteLine pnlLinked = new PackingNoteLine(rs.getLong(1));
                            pnlLinked.setBundleQty(rs.getInt(3));
                            // The old linked amount is scaled by the percentage and rounded. For
                            // example, 75% of 40 gives 30.
                            pnlLinked.setActualDelivery((int) Math.round(perc * rs.getInt(2) / 100));
                            depIsUsingBundles="Y".equals(rs.getString(4));
                            // A department whose STANDARDPACKAMOUNT is 'Y' delivers in whole
                            // bundles, so the amount is rounded up to a multiple of the bundle
                            // size. For example, 30 with bundle 12 gives ceil(2.5) = 3, times 12 =
                            // 36. A bundle size of 0 or 1 leaves the amount as it is.
                            if(pnlLinked.getBundleQty()>1 && depIsUsingBundles) {
                                pnlLinked.setActualDelivery((int)Math.ceil((double)pnlLinked.getActualDelivery()/pnlLinked.getBundleQty())*pnlLinked.getBundleQty());
                            }
                            pnlLinkedList.add(pnlLinked);

                            // A strict comparison keeps the first line found among equal maxima.
                            if(pnlLinked.getActualDelivery()>pnlMaxDeliveredAmount.getActualDelivery()){
                                pnlMaxDeliveredAmount=pnlLinked;
                                }

                            sumDeliveredAmount += pnlLinked.getActualDelivery();
                        }

                        // Rounding and bundle rounding can make the linked total differ from the
                        // changed line's actual delivery. The whole difference goes to the largest
                        // line. For example, a target of 100 and a linked sum of 103 lowers the
                        // largest line by 3. A shortfall raises it instead.
                        if (sumDeliveredAmount != pnl.getActualDelivery()) {
                            pnlMaxDeliveredAmount.setActualDelivery(pnlMaxDeliveredAmount.getActualDelivery()-(sumDeliveredAmount - pnl.getActualDelivery()));
                            // The largest line is never set below zero, so the linked total can
                            // still exceed the target after this clamp.
                            if(pnlMaxDeliveredAmount.getActualDelivery()<0){
                              pnlMaxDeliveredAmount.setActualDelivery(0);
                            }
                        }

                        // updating the amount after all amounts are calculated
                        Iterator itPNlines = pnlLinkedList.iterator();
                        while(itPNlines.hasNext()) {
                            PackingNoteLine pnlForUpdate=(PackingNoteLine)itPNlines.next();
                            stmtUpdate.setInt(1, pnlForUpdate.getActualDelivery());
                            stmtUpdate.setLong(2, getSysUserID());
                            // Each update gets the current time as its timestamp and the session
                            // user as the changer.
                            stmtUpdate.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
                            stmtUpdate.setLong(4, pnlForUpdate.getID());
                            stmtUpdate.executeUpdate();
                        }
                    }
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                // The statements are closed by hand here, and failures while closing go to the
                // same exception handler.
                DbUtils.close(rs);
                if(stmtSelect!=null){
                  stmtSelect.close();
                }
                if(stmtUpdate!=null){
                  stmtUpdate.close();
                }
            } catch (Exception e1) {
                ExceptionHandlerServer.handle(e1);
            }
        }
    }
}
