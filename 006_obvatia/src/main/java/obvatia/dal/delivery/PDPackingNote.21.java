package obvatia.dal.delivery;
import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.PackContents;
import obvatia.bl.product.Product;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSStringUtils;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import org.springframework.stereotype.Repository;

@Repository
public class PDPackingNote extends PersistenceDelegate<PackingNote> {

   /**
    * Method to fill a PackContents object for a packingnotelineid based on the
    * product of the box
    * 
    * @param packingNoteLineID
    * @param getBoxProduct true if product of the box is needed, false if other product of packingnoteline is needed
    * 
    * @return Filler PackContents
    */
   private PackContents getPackContentsForWiperStickers(long packingNoteLineID, boolean getBoxProduct) throws ServerArchipelException {

      Connection conn = Transaction.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      PackContents pc = null;

      try {
         String sqlStatement = "select box.product_id, box.finishingmethod_id, box.quantity, " +
            "\n        (select pd.description from product_desc pd where pd.product_id = box.product_id and pd.language_id = ?), " +
            "\n        (select fd.description from finishingmethod_desc fd where fd.finishingmethod_id = box.finishingmethod_id and fd.language_id = ?) " +
            "\n from packingnotelinecontent box " +
            "\n where box.packingnoteline_id = ? and box.quantity " + (getBoxProduct ? " = 1 " : " > 1 ") + " ";

         stmt = conn.prepareStatement(sqlStatement);
         int idx = 1;

         // Both description subqueries use the session language. Bind order follows the
         // placeholders: product description, finishing method description, then line ID.
         stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
         stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
         stmt.setLong(idx++, packingNoteLineID);

         rs = stmt.executeQuery();

         if (rs.next()) {

            idx = 1;

            pc = new PackContents();
            pc.setProduct(new Product(rs.getLong(idx++)));
            pc.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
            pc.setAmount(rs.getInt(idx++));
            pc.getProduct().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
            pc.getFinishingMethod().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));

         }
      }
      catch (Exception e) {
         // On an error pc may remain null or partially filled, whatever the handler does next.
         ExceptionHandlerServer.handle(e);
      }
      finally {
         DbUtils.close(rs, stmt);
      }

      return pc;

   }

   /**
    * Method to retrieve the packing notes with their box and wiper sticker lines
    * for the given packing note ID's
    * 
    * @param packingNoteIDs list of packing note ID's (Long)
    * @return ArrayList<PackingNote> list of packing notes, or null if none found
    */
   public ArrayList getPackingNotesForWiperStickerBDE(ArrayList packingNoteIDs) throws ServerArchipelException {

      // Null or empty input returns null, not an empty list. Callers must check for null.
      if (null == packingNoteIDs || packingNoteIDs.isEmpty()) {
         return null;
      }

      Connection conn = Transaction.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      ArrayList result = null;

      try {
         /* Determine language ID: NL_NL, or the plant language if that one is null */
         String sqlStatement = "select l1.language_id, pl.language_id \n" +
            " from languages l1, businessunit bu, plant pl \n" +
            " where l1.code = 'NL_NL' \n" +
            "       and bu.businessunit_id = ? \n" +
            "       and bu.plant_id = pl.plant_id ";

         stmt = conn.prepareStatement(sqlStatement);
         int idx = 1;
         stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());

         rs = stmt.executeQuery();
         long languageID = -1;
         idx = 1;
         if (rs.next()) {
            // The first column is the NL_NL language. Only when it is null is the plant language
            // in the second column used. If no row is found, languageID stays -1 and the
            // description subqueries return null.
            languageID = rs.getLong(idx++);
            if (rs.wasNull()) {
               languageID = rs.getLong(idx++);
            }
         }
         DbUtils.close(rs, stmt);

         sqlStatement = "select pn.packingnote_id, pn.notenumber, rc.routecontrol_id, rc.drivingdate, \n" +
            "        r.route_id, r.routenumber, r.drivingday_id, \n" +
            "        pn.deliverypoint_id, pn.deliverydate, pn.week, pn.daynumber, \n" +
            "        dp.deliveryaddress_id, c.customer_id, c.customernumber, c.name, \n" +
            "        a.street, a.zipcode, a.city, a.state, a.county, a.street2, a.housenumber, a.housenumberext, \n" +
            "        st.status_id, st.code, \n" +
            "        boxline.packingnoteline_id, boxline.product_id, boxp.code, \n" +
            "        (select pd.description from product_desc pd where pd.product_id = boxline.product_id and pd.language_id = ?), \n" +
            "        boxline.finishingmethod_id, \n" +
            "        (select fd.description from finishingmethod_desc fd where fd.finishingmethod_id = boxline.finishingmethod_id and fd.language_id = ?), \n" +
            "        boxline.tobedeliveredamount, boxline.deliveredamount, \n" +
            "        wiperline.packingnoteline_id, wiperline.product_id, wiperp.code, \n" +
            "        (select pd.description from product_desc pd where pd.product_id = wiperline.product_id and pd.language_id = ?), \n" +
            "        wiperline.finishingmethod_id, \n" +
            "        (select fd.description from finishingmethod_desc fd where fd.finishingmethod_id = wiperline.finishingmethod_id and fd.language_id = ?), \n" +
            "        wiperline.tobedeliveredamount, wiperline.deliveredamount  \n" +
            " from packingnote pn, status st, routecontrol rc, route r, deliverypoint dp, address a, customer c, \n" +
            "      packingnoteline boxline, product boxp, \n" +
            "      packingnoteline wiperline, product wiperp, finishingmethod wiperfm, sizedefinition wipersz \n" +
            " where pn.deliverypoint_id = dp.deliverypoint_id \n" +
            "       and dp.deliveryaddress_id = a.address_id \n" +
            "       and dp.customer_id = c.customer_id \n" +
            "       and pn.status_id = st.status_id \n" +
            "       and pn.routecontrol_id = rc.routecontrol_id \n" +
            "       and rc.route_id = r.route_id \n" +
            "       and pn.packingnote_id = boxline.packingnote_id  \n" +
            "       and boxline.product_id = boxp.product_id \n" +
            "       and boxp.putuptype = 3 \n" +
            "       and pn.packingnote_id = wiperline.packingnote_id \n" +
            "       and wiperline.product_id = wiperp.product_id \n" +
            "       and wiperline.finishingmethod_id = wiperfm.finishingmethod_id \n" +
            "       and wiperline.sizedefinition_id = wipersz.sizedefinition_id \n" +
            "       and wipersz.code = boxp.code \n" +
            "       and ((st.code in ('10', '20') and boxline.tobedeliveredamount > 0) or \n" +
            "            (st.code = '30' and boxline.deliveredamount > 0)) \n" +
            "       and boxline.packingnoteline_id != wiperline.packingnoteline_id \n" +
            "       and pn.packingnote_id in ( ";
         // The IDs are written into the SQL as numbers rather than bound parameters. Each element
         // must be a Long or the cast throws. Example: IDs 5 and 9 give "5, 9  ".
         StringBuilder resultSqlStmt = new StringBuilder(""); // add the packing note ID's to the sqlstatement
         for (int i = 0; i < packingNoteIDs.size(); i++) {
            if (i < packingNoteIDs.size() - 1) {
               ABSStringUtils.concatenateStringsToStringBuilder(resultSqlStmt, new String[]{((Long) packingNoteIDs.get(i)).longValue() + ", "});
            } else {
               ABSStringUtils.concatenateStringsToStringBuilder(resultSqlStmt, new String[]{((Long) packingNoteIDs.get(i)).longValue() + "  "});
            }
         }
         sqlStatement = sqlStatement + resultSqlStmt.toString() + " )  ORDER BY r.routenumber, pn.packingnote_id ";

         stmt = conn.prepareStatement(sqlStatement);
         idx = 1;

         // Four bindings, one per description subquery (box product, box finishing method, wiper
         // product, wiper finishing method), all in the same language.
         stmt.setLong(idx++, languageID);
         stmt.setLong(idx++, languageID);
         stmt.setLong(idx++, languageID);
         stmt.setLong(idx++, languageID);

         rs = stmt.executeQuery();

         long prevPackingNoteID = -1, id = -1;
         PackingNote pn = null;
         PackingNoteLine boxLine = null;
         PackingNoteLine wiperLine = null;
         int toBeDelAmt = 0, delAmt = 0;

         while (rs.next()) {

            idx = 1;

            id = rs.getLong(idx++);

            // Rows arrive ordered by route number and packing note ID, so all rows of one note are
            // adjacent. The header is built only when the ID changes.
            if (id != prevPackingNoteID) {

               pn = new PackingNote(id);
               pn.setAllPackingNoteLines(new ArrayList<PackingNoteLine>());

               idx = 2;

               pn.setNoteNumber(rs.getLong(idx++));

               pn.setRouteControl(new RouteControl(rs.getLong(idx++)));
               pn.getRouteControl().setDrivingDate(rs.getDate(idx++));
               pn.getRouteControl().setRoute(new Route(rs.getLong(idx++)));
               pn.getRouteControl().getRoute().setRouteNumber(rs.getInt(idx++));
               pn.getRouteControl().getRoute().setDrivingDay(new Day(rs.getLong(idx++)));

               pn.setDeliveryPoint(new DeliveryPoint(rs.getLong(idx++)));
               pn.setDeliveryDate(rs.getDate(idx++));
               pn.setWeek(rs.getInt(idx++));
               pn.setDayNumber(rs.getInt(idx++));

               pn.getDeliveryPoint().setDeliveryAddress(new Address(rs.getLong(idx++)));
               pn.getDeliveryPoint().setCustomer(new Customer(rs.getLong(idx++)));

               pn.getDeliveryPoint().getCustomer().setNumber(rs.getLong(idx++));
               pn.getDeliveryPoint().getCustomer().setName(rs.getString(idx++));

               pn.getDeliveryPoint().getDeliveryAddress().setStreet(rs.getString(idx++));
               pn.getDeliveryPoint().getDeliveryAddress().setZipCodeNotNull(rs.getString(idx++));
               pn.getDeliveryPoint().getDeliveryAddress().setCity(rs.getString(idx++));
               pn.getDeliveryPoint().getDeliveryAddress().setState(rs.getString(idx++));
               pn.getDeliveryPoint().getDeliveryAddress().setCounty(rs.getString(idx++));
               pn.getDeliveryPoint().getDeliveryAddress().setStreet2(rs.getString(idx++));
               id = rs.getLong(idx++);
               if (rs.wasNull()) {
                  pn.getDeliveryPoint().getDeliveryAddress().setHouseNr(-1L);
               } else {
                  pn.getDeliveryPoint().getDeliveryAddress().setHouseNr(id);
               }
               pn.getDeliveryPoint().getDeliveryAddress().setHouseNrExt(rs.getString(idx++));

               pn.setStatus(new Status(rs.getLong(idx++)));
               pn.getStatus().setCode(rs.getString(idx++));

            } else {

               // Rows after the first of the same packing note skip the header columns and go
               // straight to column 26, the box line ID. The select list has 25 header columns
               // before it: packing note, route control, route, delivery point, customer, address
               // and status. Adding or removing a header column means changing this number and the
               // sequence of reads above together.
               idx = 26;

            }

            boxLine = new PackingNoteLine(rs.getLong(idx++));
            boxLine.setProduct(new Product(rs.getLong(idx++)));
            boxLine.getProduct().setCode(rs.getString(idx++));
            // Put-up type 3 is fixed here because the query only joins box products with putuptype
            // = 3. Descriptions get a null language because the text was read in languageID, not
            // the session language.
            boxLine.getProduct().setPutUpType(3);
            boxLine.getProduct().addDescription(new obvatia.bl.DescriptionObject('X', null, rs.getString(idx++)));
            boxLine.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
            boxLine.getFinishingMethod().addDescription(new obvatia.bl.DescriptionObject('X', null, rs.getString(idx++)));
            toBeDelAmt = rs.getInt(idx++);
            delAmt = rs.getInt(idx++);
            // Open notes (status 10 or 20) show the amount still to be delivered. Any other status
            // shows the delivered amount. The query only admits status 30 besides 10 and 20, and
            // the box line filter there uses the same split.
            if (!pn.getStatus().getCode().equals("20") && !pn.getStatus().getCode().equals("10")) {
               boxLine.setToBeDeliveredAmount(delAmt);
            } else {
               boxLine.setToBeDeliveredAmount(toBeDelAmt);
            }
            pn.getAllPackingNoteLines().add(boxLine);

            // The wiper line columns follow the box line columns directly in the same row. Each
            // row is one box line paired with one other line of the same note, whose size
            // definition code equals the box product code.
            wiperLine = new PackingNoteLine(rs.getLong(idx++));
            wiperLine.setProduct(new Product(rs.getLong(idx++)));
            wiperLine.getProduct().setCode(rs.getString(idx++));
            wiperLine.getProduct().setPutUpType(0);
            wiperLine.getProduct().addDescription(new obvatia.bl.DescriptionObject('X', null, rs.getString(idx++)));
            wiperLine.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
            wiperLine.getFinishingMethod().addDescription(new obvatia.bl.DescriptionObject('X', null, rs.getString(idx++)));
            toBeDelAmt = rs.getInt(idx++);
            delAmt = rs.getInt(idx++);
            // Same status rule as the box line, so both lines of a pair report the same kind of
            // amount.
            if (!pn.getStatus().getCode().equals("20") && !pn.getStatus().getCode().equals("10")) {
               wiperLine.setToBeDeliveredAmount(delAmt);
            } else {
               wiperLine.setToBeDeliveredAmount(toBeDelAmt);
            }
            pn.getAllPackingNoteLines().add(wiperLine);

            if (result == null) {
               result = new ArrayList<PackingNote>();
            }

            result.add(pn);

            prevPackingNoteID = id;

         }
      } catch (Exception e) {
         ExceptionHandlerServer.handle(e);
      } finally {
         DbUtils.close(rs, stmt);

      }

      return result;
   }

   /**
    * Method to determine if a consignmentnote has still other packingnotes which are 'open'.
    * Only other packingnotes with origin 0, 2 or 22 are taken into account.
    * 
    * @param packingNoteID - the packingnote included on the consignment 
    * @param packingNoteForConsignmentFound - contains the packingnotes for which a consignment should be written
    *        (these are skipped; may be null)
    * @param pnReferenceNumber - if not null, only packingnotes with the same reference number are considered
    * 
    * @return boolean - true if there are still ID's 'open' for the consignmentnote, also true when no level is found,
    *         the level is 0 or an error occurs
    * 
    */
   public boolean existOtherPNNotCompleted(long packingNoteID, List<Long> packingNoteForConsignmentFound, String pnReferenceNumber)
         throws ServerArchipelException {

      Connection conn = Transaction.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      int consignmentNoteLevel;

      try {
         /* Retrieve level for consignmentnote */
         String sqlStatement = "select C.CONSIGNMENTNOTELEVEL\n" +
               "from CUSTOMER C join DEPARTMENT DEPT on DEPT.CUSTOMER_ID = C.CUSTOMER_ID\n" +
               "join DISTRIBUTIONPOINT DIP on DIP.DEPARTMENT_ID = DEPT.DEPARTMENT_ID\n" +
               "join PACKINGNOTE P on DIP.DISTRIBUTIONPOINT_ID = P.DISTRIBUTIONPOINT_ID\n" +
               "where P.PACKINGNOTE_ID = ?\n" + (pnReferenceNumber != null ? "and P.REFERENCENUMBER = ?\n" : "");
         stmt = conn.prepareStatement(sqlStatement);
         stmt.setLong(1, packingNoteID);
         if (pnReferenceNumber != null) {
            stmt.setString(2, pnReferenceNumber);
         }
         rs = stmt.executeQuery();
         if (rs.next()) {
            consignmentNoteLevel = rs.getInt(1);
         } else {
            // No level found (no matching packing note or reference number) counts as "still
            // open".
            return true;
         }

         /* Level 0: report true without checking other packingnotes */
         if (consignmentNoteLevel == 0) {
            return true;
         }

         // The first statement is closed here because stmt and rs are reused for the second query.
         // The early returns above rely on the finally block instead.
         DbUtils.close(rs, stmt);

         /* Determine existance of other packingnotes with status 10, 20 or 25 for the same customer
          * with the same deliverydate */
         sqlStatement = "select 1\n" +
               "  from PACKINGNOTE       ORIG,\n" +
               "       PACKINGNOTE       OTHER,\n" +
               "       DEPARTMENT        DEPT,\n" +
               "       DISTRIBUTIONPOINT DIP,\n" +
               "       DEPARTMENT        DEPTO,\n" +
               "       DISTRIBUTIONPOINT DIPO\n" +
               " where ORIG.PACKINGNOTE_ID = ?\n" +
               "   and ORIG.PACKINGNOTE_ID <> OTHER.PACKINGNOTE_ID\n" +
               "   and (OTHER.ORIGIN = 0 or OTHER.ORIGIN = 2 or OTHER.ORIGIN = 22)\n" +
               "   and DIP.DISTRIBUTIONPOINT_ID = ORIG.DISTRIBUTIONPOINT_ID\n" +
               "   and DIP.DEPARTMENT_ID = DEPT.DEPARTMENT_ID\n" +
               "   and OTHER.DISTRIBUTIONPOINT_ID = DIPO.DISTRIBUTIONPOINT_ID\n" +
               "   and DIPO.DEPARTMENT_ID = DEPTO.DEPARTMENT_ID\n" +
               "   and DEPT.CUSTOMER_ID = DEPTO.CUSTOMER_ID\n" +
               "   and ORIG.DELIVERYDATE = OTHER.DELIVERYDATE\n" +
               (pnReferenceNumber != null ? "and oRIG.REFERENCENUMBER = OTHER.REFERENCENUMBER\n" : "") +
               "   and OTHER.STATUS_ID in ( " + appServerCache.getStatusID("PN", "10", getSession().getLocale())
               + " , " + appServerCache.getStatusID("PN", "20", getSession().getLocale())
               + " , " + appServerCache.getStatusID("PN", "25", getSession().getLocale()) + " )\n";
         // Skip processed list of packingnote for which a consignmentnote will be made.
         sqlStatement += ((packingNoteForConsignmentFound != null && !packingNoteForConsignmentFound.isEmpty())
               ? " and OTHER.PACKINGNOTE_ID not in " + addMarksInSQLStatement(packingNoteForConsignmentFound.size())
               : "") + "\n";
         // adjust sqlstatement depending on level (2 = department, 3 = deliverypoint)
         if (consignmentNoteLevel == 2) {
            sqlStatement += " and DEPT.DEPARTMENT_ID = DEPTO.DEPARTMENT_ID\n";

         } else if (consignmentNoteLevel == 3) {
            sqlStatement += " and OTHER.DELIVERYPOINT_ID = ORIG.DELIVERYPOINT_ID\n";
         }

         stmt = conn.prepareStatement(sqlStatement);
         int idx = 1;
         // Only the packing note ID and the excluded IDs are bound. The reference number is
         // compared column to column in this query, so it takes no parameter.
         stmt.setLong(idx++, packingNoteID);
         if (packingNoteForConsignmentFound != null) {
            for (long pnID : packingNoteForConsignmentFound) {
               stmt.setLong(idx++, pnID);
            }
         }
         rs = stmt.executeQuery();

         return (rs.next()); // Any found = other active packingnotes?

      } catch (Exception e) {
         ExceptionHandlerServer.handle(e);
         // An error is treated as "still open".
         return true;
      } finally {
         DbUtils.close(rs, stmt);
      }

   }

   /**
    * Builds an attribute with backslash-escaped quotes for embedding in a quoted string. Example:
    * name "code", value "A1" gives ` code=\"A1\"`. A null value becomes an empty attribute.
    */
   private String getNameValue(String name, String value) {

      if (null == value) {
         value = "";
      }
      value = ABSStringUtils.formatXMLString(value);

      return " " + name + "=\\\"" + value + "\\\"";
   }

   /**
    * Reads the pick quantity for the given ID with the given prepared statement; -1 if none found.
    */
   private double getPickQtySER(long serID, PreparedStatement stmt) throws ServerArchipelException {

      ResultSet rs = null;

      double result = -1.0;

      try {

         stmt.setLong(1, serID);

         rs = stmt.executeQuery();

         if (rs.next()) {
            // Only the first column of the first row is read.
            result = rs.getDouble(1);
         }

      } catch (Exception e) {
         ExceptionHandlerServer.handle(e);
      } finally {
         try {
            DbUtils.close(rs);
         } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
         }
      }
      return result;
   }
}
