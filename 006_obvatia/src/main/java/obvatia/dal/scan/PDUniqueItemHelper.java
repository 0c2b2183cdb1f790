/*
 * Builds SQL text (nvl, dual, SYSDATE) for four jobs: counting distinct items scanned out, summing
 * delivery variations counted in, summing clean-count deliveries counted out, and picking unique
 * items due for replacement. It also binds the matching JDBC placeholders. Each builder depends
 * only on its flags. The binders move a PreparedStatement index forward and return the next free
 * position, so they need the same flags and order used to build the text. Many fragments use
 * aliases such as STOP, CUSTOMER, DIP, DELP and view1 that they never define, so they only run
 * inside an outer query that declares them.
 */
package obvatia.dal.scan;

import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.scan.ScanAndCount;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Has only static methods and no fields, so calls share no state. The SQL builders and the
 * bindVariables methods work in pairs over the same statement.
 */
public class PDUniqueItemHelper {

  // Binds the parameters of the filter built by getSqlForPlantDepartmentFilter and returns the next free index.
  public static final int bindVariablesForPlantDepartmentFilter(
        final PreparedStatement stmt, final int i,
        final int plantDepartmentSelection, final boolean hasInternalCalc,
        final long internalPlantDepartmentID,
        final long processingPlantDepartmentID,
        final long processingPlantID,
        final long internalPlantID,
        final long currentPlantId)
        throws SQLException {
    // index moves forward once per setLong, so the result is i plus the number of values bound.
    // For example, i = 5 with internal calculation, no internal plant department and selection 0
    // binds positions 5 and 6 and returns 7.
    int index = i;
    // These branches match getSqlForPlantDepartmentFilter case for case. Changing one without the
    // other shifts every placeholder the caller binds after this filter.
    if (hasInternalCalc) {
      // A positive internal plant department overrides plantDepartmentSelection and fills the
      // single column = ? test. Zero or a negative value falls through to the plant-level choice.
      if (internalPlantDepartmentID > 0) {
        stmt.setLong(index++, internalPlantDepartmentID);
      } else {
        // Selections 0 to 2 bind two plants for the in / not in list. Selection 4 binds the
        // internal plant and 5 the processing plant. Selections 6 and 7 bind the current plant.
        // Selection 3 binds nothing, because its SQL has no placeholder.
        switch (plantDepartmentSelection) {
          case 0:
          case 1:
          case 2:
            stmt.setLong(index++, processingPlantID);
            stmt.setLong(index++, internalPlantID);
            break;
          case 3:
            break;
          case 4:
            stmt.setLong(index++, internalPlantID);
            break;
          case 5:
            stmt.setLong(index++, processingPlantID);
            break;
          case 6:
            stmt.setLong(index++, currentPlantId);
            break;
          case 7:
            stmt.setLong(index++, currentPlantId);
            break;
          // With assertions disabled, an unknown selection binds nothing. This stays in step with
          // the builder, which leaves the SQL empty for the same value.
          default:
            assert false;
            break;
        }
      }
    } else {
      // Without internal calculation only the processing side counts. A positive processing plant
      // department is bound alone. Otherwise the processing plant fills the single = or !=
      // placeholder, except for selection 3, which adds no condition.
      if (processingPlantDepartmentID > 0) {
        stmt.setLong(index++, processingPlantDepartmentID);
      } else {
        if (plantDepartmentSelection != 3) {
          stmt.setLong(index++, processingPlantID);
        }
      }
    }
    return index;
  }

  /**
   * Returns an extra condition that limits plantDepartmentColumnName either to one plant
   * department or by the plant owning the department. Every non-blank result starts with and, so
   * it must follow an existing where clause. The column name goes into the SQL exactly as passed.
   * bindVariablesForPlantDepartmentFilter with the same arguments supplies the values.
   */
  public static final String getSqlForPlantDepartmentFilter(final String plantDepartmentColumnName,
        final boolean hasInternalCalc,
        final long internalPlantDepartmentID,
        final long processingPlantDepartmentID,
        final int plantDepartmentSelection) {
    // Stays empty only for an unknown selection under internal calculation. Selection 3 gives
    // whitespace, so callers can always append the result.
    String sql = "";
    if (hasInternalCalc) {
      if (internalPlantDepartmentID > 0) {
        // Compares the column directly with one bound department id, with no plant lookup.
        sql = "\n       and ( " + plantDepartmentColumnName + " = ?) \n           ";
      } else {
        switch (plantDepartmentSelection) {
          case 0:
            // A scalar subquery finds the plant that owns the department. It is tested against the
            // list from PDUniqueItem.getParams(2), which the binder fills with the processing
            // plant and the internal plant.
            sql = "\n       and ( \n" +
                  "         (select PD.PLANT_ID from PLANTDEPARTMENT PD where PD.PLANTDEPARTMENT_ID = " + plantDepartmentColumnName + ")" +
                  " in (  " + PDUniqueItem.getParams(2) + "  )           ) ";
            break;
          // Produces the same text as case 0, and the binder treats both selections alike.
          case 1:
            sql = "\n       and ( \n" +
                  "         (select PD.PLANT_ID from PLANTDEPARTMENT PD where PD.PLANTDEPARTMENT_ID = " + plantDepartmentColumnName + ")" +
                  " in (  " + PDUniqueItem.getParams(2) + "  )           ) ";
            break;
          case 2:
            // The complement of selections 0 and 1: departments whose plant is neither of the two
            // bound plants.
            sql = "\n       and ( \n" +
                  "         (select PD.PLANT_ID from PLANTDEPARTMENT PD where PD.PLANTDEPARTMENT_ID = " + plantDepartmentColumnName + ")" +
                  " not in (  " + PDUniqueItem.getParams(2) + "  )           ) ";
            break;
          case 3:
            // No plant restriction. A single space keeps concatenation harmless, and no value is
            // bound.
            sql = " ";
            break;
          case 4:
          case 5:
          case 6:
            // The three selections share this text. They differ only in which plant the binder
            // supplies: internal for 4, processing for 5, current for 6.
            sql = "\n       and (? = (select PD.PLANT_ID from PLANTDEPARTMENT PD where PD.PLANTDEPARTMENT_ID = " + plantDepartmentColumnName + "))";
            break;
          case 7:
            // Keeps departments owned by a plant other than the bound one. A department with no
            // PLANTDEPARTMENT row gives a null subquery result, which makes != unknown, so those
            // rows drop out too.
            sql = "\n       and (? != (select PD.PLANT_ID from PLANTDEPARTMENT PD where PD.PLANTDEPARTMENT_ID = " + plantDepartmentColumnName + "))";
            break;
          default:
            assert false;
            break;
        }
      }
    } else {
      // Without internal calculation, only the processing plant department or the processing plant
      // is used.
      if (processingPlantDepartmentID > 0) {
        sql = "\n       and " + plantDepartmentColumnName + " = ? ";
      } else {
        // Only selections 7 and 3 are treated specially here. Every other value, including 0 to 2,
        // becomes the single-plant = test bound with the processing plant.
        if (plantDepartmentSelection == 7) {
          sql = "\n       and (? != (select PD.PLANT_ID from PLANTDEPARTMENT PD where PD.PLANTDEPARTMENT_ID = " + plantDepartmentColumnName + "))";
        } else if (plantDepartmentSelection == 3) {
          sql = "\n";
        } else {
          sql = "\n       and (? = (select PD.PLANT_ID from PLANTDEPARTMENT PD where PD.PLANTDEPARTMENT_ID = " + plantDepartmentColumnName + "))";
        }
      }
    }
    return sql;
  }

  /**
   * Selects unique items for one customer, status, product, finishing method and, optionally,
   * size, with their primary id and wearer number. Placeholder order is customer, status, product,
   * size only when checkForSizeDefinition is true, finishing method, weeks, reference date, weeks.
   * That makes 8 or 7 values.
   */
  public static String getSqlForUi(final boolean checkForSizeDefinition) {
    // The joins run from item to UNIQUEITEMNONPOOL to wearer employment, distribution point and
    // department, so an item missing any link is not returned. 7 * ? turns weeks into days (3
    // gives 21). In this dialect a date minus a number subtracts days, so date D with 4 weeks
    // keeps items last issued on or before D minus 28 days.
    final String sql = "select A.UNIQUEITEM_ID, " +
                       "\t\tA.PRIMARYID, " +
                       "\t\tW.WEARERNUMBER " +
                       "\tfrom UNIQUEITEM A, " +
                       "\t\tUNIQUEITEMNONPOOL B, " +
                       "\t\tWEAREREMPLOYMENT C, " +
                       "\t\tDISTRIBUTIONPOINT D, " +
                       "\t\tDEPARTMENT E, " +
                       "\t\tUNIQUEITEMFIXEDINFO F, " +
                       "\t\tWEARER W " +
                       "\twhere A.UNIQUEITEM_ID = B.UNIQUEITEM_ID " +
                       "\t\tAND B.WEAREREMPLOYMENT_ID = C.WEAREREMPLOYMENT_ID " +
                       "\t\tAND C.DISTRIBUTIONPOINT_ID = D.DISTRIBUTIONPOINT_ID " +
                       "\t\tAND D.DEPARTMENT_ID = E.DEPARTMENT_ID " +
                       "\t\tAND A.UNIQUEITEM_ID = F.UNIQUEITEM_ID " +
                       "\t\tAND C.WEARER_ID = W.WEARER_ID " +
                       "\t\tAND E.CUSTOMER_ID = ? " +
                       "\t\tAND A.STATUS_ID = ? " +
                       "\t\tAND A.PRODUCT_ID = ? " +
                       (checkForSizeDefinition ? "\t\tAND A.SIZEDEFINITION_ID = ? " : "") +
                       "\t\tAND A.FINISHINGMETHOD_ID = ? " +
                       "\t\tAND GETDATEDIFF(SYSDATE, F.ENDDATEFULLRENT) > 7 * ? " +
                       "   AND F.LASTISSUEDATE <= ? - ? * 7 ";
    return sql;
  }

  /**
   * Reads candidates from V_AUTOREPLACEUNIQUEITEM for one customer and product, optionally one
   * size, with the same seven-times-weeks GETDATEDIFF test as getSqlForUi. Placeholders are
   * customer, product, size if requested, then weeks. Rows are ordered by most days in
   * circulation, then most washes, then most repairs. PRIMARYID ascending is the final tie-break.
   */
  public static String getSqlForUiAndAutoReplacePerc(final boolean checkForSizeDefinition) {
    final String sql = "select UNIQUEITEM_ID, " +
                       "\t\t\tPRIMARYID, " +
                       "\t\t\tSIZEDEFINITION_ID " +
                       " from V_AUTOREPLACEUNIQUEITEM " +
                       " where CUSTOMER_ID = ? " +
                       "  AND PRODUCT_ID = ?" +
                       (checkForSizeDefinition ? "   AND SIZEDEFINITION_ID = ?" : "") +
                       "   AND GETDATEDIFF(SYSDATE, ENDDATEFULLRENT) > 7 * ? " +
                       "ORDER BY DAYSINCIRC DESC, " +
                       "\t\tNROFWASHES DESC, " +
                       "\t\tNROFREPAIRS DESC, " +
                       "\t\tPRIMARYID ";
    return sql;
  }

  /**
   * Returns a scalar SQL expression that counts distinct unique items scanned out. With
   * perCustomer it is one count for the outer delivery point and distribution point. Otherwise it
   * is the sum of two bracketed counts for a route stop: scans on the stop's packing notes, and
   * scans without a packing note. onlyScansOutAndIn keeps only items whose previous stay number is
   * at least 30 and drops the OUTSCANNODELIVERY test. useInlineViews swaps base tables for views
   * and drops their placeholders.
   */
  public static String getSqlScansOut(final boolean perCustomer, final boolean hasInternalCalc,
        final long processingPlantDepartmentID,
        final long internalPlantDepartmentID,
        final int plantDepartmentSelection,
        final boolean onlyScansOutAndIn,
        final boolean useInlineViews) {

    // sql holds the first query. sql2 holds the second one, used only when perCustomer is false.
    // sqlWhere, built later, is appended to both.
    StringBuilder sql = new StringBuilder("");
    StringBuilder sql2 = new StringBuilder("");

    if (perCustomer) {
      // Combines scans without a packing note and scans whose packing note qualifies. A null
      // PACKINGNOTE_ID never satisfies IN, so a row cannot come from both halves.
      sql.append("select count(distinct DS3.UNIQUEITEM_LINK_ID) \n" +
                 "    from (select * \n" +
                 "            from DELIVERYSCAN DS1 \n" +
                 "           where DS1.PACKINGNOTE_ID is null \n" +
                 "          union \n" +
                 "          select * \n" +
                 "            from DELIVERYSCAN DS2 \n" +
                 "           where DS2.PACKINGNOTE_ID in ");
      if (useInlineViews) {
        sql.append(" "
            + " (select V_PACKINGNOTE.PACKINGNOTE_ID"
            + " from V_PACKINGNOTE) ");
      } else {
        // Table variant: a qualifying packing note has ORIGIN 2, a bound status and a bound
        // delivery date. These are the first two placeholders of the per-customer query.
        sql.append("(select PN2.PACKINGNOTE_ID \n" +
                   "                                                  from PACKINGNOTE PN2 \n" +
                   "                                                 where PN2.ORIGIN = 2 \n" +
                   "                                                   and PN2.STATUS_ID = ? \n" +
                   "                                                   and PN2.DELIVERYDATE = ?)");
      }
      // Closes the derived table. Every later condition refers to its alias DS3.
      sql.append(") DS3 \n ");

    } else {
      // Route variant: each scan joins its route control so RC.DRIVINGDATE can be compared in the
      // tail.
      sql.append("select count(distinct DS3.UNIQUEITEM_LINK_ID) \n" +
                 "   from DELIVERYSCAN DS3 \n" +
                 "   join ROUTECONTROL RC on RC.ROUTECONTROL_ID = DS3.ROUTECONTROL_ID \n");
    }

    if (onlyScansOutAndIn) {
      // Inner joins exclude scans whose item has no previous stay, or whose previous stay is
      // numbered below 30.
      sql.append("    join UNIQUEITEM ui on UI.UNIQUEITEM_ID = " + "DS3.UNIQUEITEM_LINK_ID \n" +
                 "    join STAY STY on STY.STAY_ID = UI.PREVSTAY_ID and STY.STAYNR >= 30 \n");
    }

    // sql2 is copied before the packing-note join is added. The second count shares the FROM
    // clause and optional stay join but not that join.
    if (!perCustomer) {
      sql2.append(sql.toString());
      if (useInlineViews) {
        // The first count keeps scans joined to a packing note of the outer stop. The view variant
        // adds no placeholder here; the table variant binds the packing-note status.
        sql.append("    join view4_packingnote PN2 on PN2.PACKINGNOTE_ID = nvl(DS3.PACKINGNOTE_ID, 0) \n" +
                   "   where PN2.STOP_ID = view1.STOP_ID \n");
      } else {
        sql.append("    join PACKINGNOTE PN2 on PN2.PACKINGNOTE_ID = nvl(DS3.PACKINGNOTE_ID, 0) \n" +
                   "   where PN2.ORIGIN = 2 AND PN2.STATUS_ID = ? and PN2.STOP_ID = " +
                   "STOP.STOP_ID \n");
      }
      // Second count: only scans whose nvl(PACKINGNOTE_ID, 0) is 0. It has no status placeholder.
      sql2.append("   where nvl(DS3.PACKINGNOTE_ID, 0) = 0 \n");
    }

    // Shared tail, built once. Appending it to both counts makes them filter by the same rules and
    // need the same bind values after their own leading placeholders.
    StringBuilder sqlWhere = new StringBuilder("");

    if (perCustomer) {
      // The per-customer tail opens the where clause itself, since DS3 has none.
      // nvl(PLANNEDDELIVERYDATE, ?) <= ? takes two values. The first replaces a missing planned
      // date, so binding the same date twice lets undated scans pass.
      sqlWhere.append("  where DS3.DELIVERYPOINT_LINK_ID = " + (useInlineViews ? " V_DLVDISTRIBDEPART.DELIVERYPOINT_ID " : " DELP" +
                                                                                                                             ".DELIVERYPOINT_ID ") +
                      "    and DS3.DISTRIBUTIONPOINT_LINK_ID = " +
                      (useInlineViews ? " V_DLVDISTRIBDEPART.DISTRIBUTIONPOINT_ID " : " DIP.DISTRIBUTIONPOINT_ID ") + "    and nvl" +
                      "(DS3" +
                      ".PLANNEDDELIVERYDATE, ?) <= ? \n");
    } else {
      // Starts with and, because both counts already have a where. It keeps stops with STATUS 0 or
      // 3. A stop with no delivery point counts only delivery points that no other stop of the
      // same route control and customer claims. Only the lowest stop id per route control,
      // customer and delivery point passes.
      if (useInlineViews) {
        sqlWhere.append("     and RC.DRIVINGDATE <= ? \n" +
                        "     and DS3.CUSTOMER_LINK_ID = " + "view1.CUSTOMER_ID \n" +
                        "     and view1.STATUS in (0, 3) \n" +
                        "     and ((nvl(view1.DELIVERYPOINT_ID, 0) = 0 " +
                        " \n" +
                        "           and not exists \n" +
                        "              (select 1 \n" +
                        "                  from view6_stopAndRouteStop s2 \n" +
                        "                 where S2.ROUTECONTROL_ID = view1.ROUTECONTROL_ID \n" +
                        "                   and S2.CUSTOMER_LINK_ID = view1.CUSTOMER_LINK_ID \n" +
                        "                   and S2.DELIVERYPOINT_ID = DS3.DELIVERYPOINT_LINK_ID))" +
                        "  \n" +
                        "          or DS3.DELIVERYPOINT_LINK_ID = view1.DELIVERYPOINT_ID) \n" +
                        "     and not exists (select 1 \n" +
                        "             FROM view5_stop s3 \n" +
                        "           where S3.ROUTECONTROL_ID = view1.ROUTECONTROL_ID \n" +
                        "             and S3.CUSTOMER_LINK_ID = view1.CUSTOMER_LINK_ID \n" +
                        "             and ((view1.DELIVERYPOINT_ID is null and S3.DELIVERYPOINT_ID is null) or \n" +
                        "                 (view1.DELIVERYPOINT_ID = S3.DELIVERYPOINT_ID)) \n" +
                        "             and S3.STOP_ID < view1.STOP_ID) " +
                        "\n");
      } else {
        // Table variant of the same filter. Here S2 is also joined to ROUTESTOP, so only stops
        // with a route stop count as claiming a delivery point.
        sqlWhere.append("     and RC.DRIVINGDATE <= ? \n" +
                        "     and DS3.CUSTOMER_LINK_ID = " + "CUSTOMER.CUSTOMER_ID \n" +
                        "     and STOP.STATUS in (0, 3) \n" +
                        "     and ((nvl(STOP.DELIVERYPOINT_ID, 0) = 0 " +
                        " \n" +
                        "           and not exists \n" +
                        "              (select 1 \n" +
                        "                  from STOP S2, ROUTESTOP RS2 \n" +
                        "                 where S2.ROUTECONTROL_ID = STOP.ROUTECONTROL_ID \n" +
                        "                   and S2.CUSTOMER_LINK_ID = STOP.CUSTOMER_LINK_ID \n" +
                        "                   and S2.ROUTESTOP_ID = RS2.ROUTESTOP_ID \n" +
                        "                   and S2.DELIVERYPOINT_ID = DS3.DELIVERYPOINT_LINK_ID))" +
                        "  \n" +
                        "          or DS3.DELIVERYPOINT_LINK_ID = STOP.DELIVERYPOINT_ID) \n" +
                        "     and not exists (select 1 \n" +
                        "            from STOP S2 \n" +
                        "           where S2.ROUTECONTROL_ID = STOP.ROUTECONTROL_ID \n" +
                        "             and S2.CUSTOMER_LINK_ID = STOP.CUSTOMER_LINK_ID \n" +
                        "             and ((STOP.DELIVERYPOINT_ID is null and S2.DELIVERYPOINT_ID is null) or \n" +
                        "                 (STOP.DELIVERYPOINT_ID = S2.DELIVERYPOINT_ID)) \n" +
                        "             and S2.STOP_ID < STOP.STOP_ID) \n");
      }
    }

    if (!onlyScansOutAndIn) {
      // OUTSCANNODELIVERY must be 0 or 2 unless onlyScansOutAndIn is set.
      sqlWhere.append("    and (DS3.OUTSCANNODELIVERY = 0 or DS3.OUTSCANNODELIVERY = 2) ");
    }
    // Placed after the date and OUTSCANNODELIVERY tests. The filter values are therefore bound
    // after the date and before the business units.
    sqlWhere.append(getSqlForPlantDepartmentFilter("DS3.PLANTDEPARTMENT_ID", hasInternalCalc, internalPlantDepartmentID,
          processingPlantDepartmentID, plantDepartmentSelection)
                    + "\n");
    // The business unit is always bound; the internal processing unit only with internal
    // calculation. These are the last placeholders of each count.
    sqlWhere.append("    and DS3.BUSINESSUNIT_ID = ? \n");
    if (hasInternalCalc) {
      sqlWhere.append("    and DS3.INTERNALPROCESSINGBU_ID = ? \n");
    }

    sql.append(sqlWhere);

    if (!perCustomer) {
      sql2.append(sqlWhere);
      // The result is (first count) + (second count): two scalar subqueries added together. The
      // second repeats sqlWhere, so those values are bound again after the first set.
      sql.insert(0, "(").append(") + (" + sql2 + ")");
    }

    return sql.toString();
  }

  /**
   * Returns a scalar SQL sum of DELIVERYVARIATIONS amounts counted in, either per customer
   * distribution point or per route stop. forInscan adds a bound SOILCOUNTSUBTYPE to the first
   * origin test. ssNODELIVERYOFREJECTS equal to 1 outside inscan excludes one bound subtype.
   * tableForCustomerIdColumn goes in as a table alias only in the table variant under internal
   * calculation.
   */
  public static String getSqlCountsIn(
        final boolean perCustomer, final boolean hasInternalCalc,
        final long processingPlantDepartmentID,
        final long internalPlantDepartmentID,
        final String tableForCustomerIdColumn, final boolean forInscan, final boolean useInlineViews, final int ssNODELIVERYOFREJECTS) {
    String sql = "";
    if (perCustomer) {
      // The case expression gives 1 for an unprocessed variation without a packing note, and for
      // one whose packing note qualifies; otherwise 0. The > 0 test below turns it into a row
      // filter.
      sql = " SELECT SUM(DV.AMOUNT) \n" +
            " FROM DELIVERYVARIATIONS DV " +
            " WHERE ((case\r\n" +
            "               when NVL(DV.PACKINGNOTE_ID, 0) = 0 and DV.PROCESSED = 'N' then 1\n" +
            "               when DV.PACKINGNOTE_ID in ";
      if (useInlineViews) {
        sql += "   (select V_PACKINGNOTE.PACKINGNOTE_ID \n" +
               " from V_PACKINGNOTE \n" +
               "  where V_PACKINGNOTE.DISTRIBUTIONPOINT_ID =   V_DLVDISTRIBDEPART.DISTRIBUTIONPOINT_ID ) \n";
        // Inside the when branch, so with views, packed variations count only on rows where
        // V_DLVDISTRIBDEPART.ln is 1.
        sql += " and V_DLVDISTRIBDEPART.ln = 1 ";
      } else {
        // Table variant adds two placeholders here, status and delivery date, ahead of the
        // DV.DELIVERYDATE limit.
        sql += "          (SELECT PN2.PACKINGNOTE_ID FROM PACKINGNOTE PN2 \n" +
               "          WHERE PN2.STATUS_ID = ? \n" +
               "                AND PN2.ORIGIN = 2 \n" +
               "                AND PN2.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID \n" +
               "                AND PN2.DELIVERYDATE = ?) \n";
      }
      // Origin test: without forInscan it is (ORIGIN = ? or ORIGIN = ?), two values. With
      // forInscan the first origin also needs the bound subtype, giving origin, subtype, origin.
      sql += " then 1\n" +
             " else  0\n" +
             " end) > 0       )\n" +
             "       AND DV.DELIVERYDATE <= ? \n" +
             "       and (" + (forInscan ? "(" : "") + " DV.ORIGIN = ? " + (forInscan ? "and DV.SOILCOUNTSUBTYPE = ? )" : "") +
             " or DV.ORIGIN = ? ) \n";
      // Adds one placeholder after the origins only when ssNODELIVERYOFREJECTS is 1 and forInscan
      // is false. A null SOILCOUNTSUBTYPE makes <> unknown, so such rows are excluded as well.
      if (ssNODELIVERYOFREJECTS == 1 && !forInscan) {
        sql = sql +
              "       and DV.SOILCOUNTSUBTYPE <> ? \n";
      }
      sql += " AND DV.DISTRIBUTIONPOINT_ID =  " + (useInlineViews ? " V_DLVDISTRIBDEPART.DISTRIBUTIONPOINT_ID  " :
                                                                                                            "  DIP.DISTRIBUTIONPOINT_ID \n") +
             "       AND DV.AMOUNT > 0 \n";
    } else {
      if (useInlineViews) {
        // Route variant with views. nvl(PACKINGNOTE_ID, 0) IN (0 union all the stop's packing
        // notes) accepts variations with no packing note and those on the stop's notes. Its first
        // placeholder is the delivery date.
        sql = "select SUM(DV.AMOUNT) /*+index(dv XSP3DELVAR)*/ " +
              " \n          FROM DELIVERYVARIATIONS DV " +
              " \n          JOIN DISTRIBUTIONPOINT DIP " +
              " \n            ON DV.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID" +
              " \n          JOIN DEPARTMENT DEP " +
              " \n            ON DEP.DEPARTMENT_ID = DIP.DEPARTMENT_ID \n" +
              "         WHERE (nvl(DV.PACKINGNOTE_ID, 0) IN \n" +
              "               (select 0 PACKINGNOTE_ID \n" +
              "                   from dual " +
              " \n                 UNION ALL " +
              " \n                 select pn.packingnote_id \n" +
              "                   from view4_packingnote pn " +
              " \n                  where PN.STOP_ID = view1.STOP_ID)) \n" +
              "           AND DV.DELIVERYDATE <=  ? \n" +
              "       and (" + (forInscan ? "(" : "") + " DV.ORIGIN = ? " + (forInscan ? "and DV.SOILCOUNTSUBTYPE = ? )" : "") +
              " or DV.ORIGIN = ? ) \n";
        if (ssNODELIVERYOFREJECTS == 1 && !forInscan) {
          sql = sql +
                "       and DV.SOILCOUNTSUBTYPE <> ? \n";
        }
        // Same stop selection as getSqlScansOut: statuses 0 and 3, unclaimed delivery points for
        // stops without one, and only the lowest stop id per route control, customer and delivery
        // point.
        sql +=

               "           AND DV.AMOUNT > 0 \n" +
               "           AND DEP.CUSTOMER_ID = view1.CUSTOMER_ID \n" +
               "           AND view1.STATUS IN (0, 3) \n" +
               "           AND ((nvl(view1.DELIVERYPOINT_ID, 0) = 0 AND NOT EXISTS \n" +
               "                (SELECT 1 \n" +
               "                    FROM view6_stopAndRouteStop s2 \n" +
               "                   WHERE s2.customer_link_id = view1" +
               ".Customer_Link_Id \n" +
               "                     AND s2.routecontrol_id = view1.ROUTECONTROL_ID \n" +
               "                     AND s2.deliverypoint_id = DIP.DELIVERYPOINT_ID)) OR \n" +
               "               DIP.DELIVERYPOINT_ID = view1.DELIVERYPOINT_ID) \n" +
               "           and not exists \n" +
               "         (select 1 \n" +
               "                  FROM view5_stop s3 \n" +
               "                 where s3.routecontrol_id = view1.ROUTECONTROL_ID \n" +
               "                   and s3.customer_link_id = view1.Customer_Link_Id \n" +
               "                   and ((view1.DELIVERYPOINT_ID is null and \n" +
               "                       s3.DELIVERYPOINT_ID is null) or \n" +
               "                       (view1.DELIVERYPOINT_ID = s3" +
               ".deliverypoint_id)) \n" +
               "                   AND s3.stop_id < view1.stop_id) \n";
      } else {
        // Table variant: placeholders are packing-note status, then delivery date, then the origin
        // values.
        sql = "  select /*+index(dv XSP3DELVAR)*/\n" + "   \n    SUM(DV.AMOUNT) \n FROM DELIVERYVARIATIONS DV" +
              "        JOIN DISTRIBUTIONPOINT DIP\n" +
              "         ON DV.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID\n" +
              "       JOIN DEPARTMENT DEP\n" +
              "         ON DEP.DEPARTMENT_ID = DIP.DEPARTMENT_ID\n" +
              " WHERE ( nvl(DV.PACKINGNOTE_ID, 0) IN \n" +
              "         (select 0 from dual \n" +
              "           UNION ALL \n" +
              "          SELECT PN2.PACKINGNOTE_ID FROM PACKINGNOTE PN2 \n" +
              "          WHERE PN2.STATUS_ID = ? \n" +
              "                AND PN2.ORIGIN = 2 \n" +
              "                AND PN2.STOP_ID = STOP.STOP_ID) \n" +
              "       ) \n" +
              "       AND DV.DELIVERYDATE <= ? \n" +
              "       and (" + (forInscan ? "(" : "") + " DV.ORIGIN = ? " + (forInscan ? "and DV.SOILCOUNTSUBTYPE = ? )" : "") +
              " or DV.ORIGIN = ? ) \n";
        if (ssNODELIVERYOFREJECTS == 1 && !forInscan) {
          sql = sql +
                "       and DV.SOILCOUNTSUBTYPE <> ? \n";
        }
        sql += "       AND DV.AMOUNT > 0 \n" +
               "       AND DEP.CUSTOMER_ID = " + "CUSTOMER.CUSTOMER_ID \n" +
               "       AND STOP.STATUS IN (0, 3) \n" +
               "       AND ( (nvl(STOP.DELIVERYPOINT_ID, 0) = 0 \n" +
               "              AND \n" +
               "              NOT EXISTS (SELECT 1 FROM STOP s2, routestop rs2 \n" +
               "                          WHERE s2.routecontrol_id = STOP.ROUTECONTROL_ID \n" +
               "                                AND s2.customer_link_id = stop.Customer_Link_Id \n" +
               "                                AND s2.routestop_id = rs2.routestop_id \n" +
               "                                AND s2.deliverypoint_id = DIP.DELIVERYPOINT_ID) \n" +
               "             ) \n" +
               "            OR \n" +
               "           DIP.DELIVERYPOINT_ID = STOP.DELIVERYPOINT_ID) \n" +
               "       and not exists (select 1 FROM STOP s2  \n" +
               "                       where s2.routecontrol_id = STOP.ROUTECONTROL_ID \n" +
               "                                AND s2.customer_link_id = stop.Customer_Link_Id \n" +
               "                                and ( (STOP.DELIVERYPOINT_ID is null and s2.DELIVERYPOINT_ID is null) \n" +
               "                                       or \n" +
               "                                       (STOP.DELIVERYPOINT_ID = s2.deliverypoint_id) \n" +
               "                                    ) \n" +
               "                                AND s2.stop_id < stop.stop_id" +
               " \n" +
               "                       )";
      }
    }

    // Under internal calculation, the product must belong to an activity of the customer. The
    // plant department test below has no escape for a missing department, unlike the branch
    // without internal calculation.
    if (hasInternalCalc) {
      sql += " \n";
      if (useInlineViews) {
        if (perCustomer) {
          // The per-customer view check has no placeholder. The route view check binds the
          // internal processing unit. The table check binds the processing unit, then the internal
          // unit.
          sql += " and exists   (select 1     from V_CUSTACTPRODUCT CUSTACTPROD \n   " +
                 " where CUSTACTPROD.PRODUCT_ID= DV.PRODUCT_ID) ";
        } else {
          sql += "  AND EXISTS (SELECT ca.processbusinessunit_id " +
                 "\n                  FROM view3_CustomerActivities ca \n" +
                 "                 WHERE ca.customer_id = view1.customer_id \n" +
                 "                    AND ca.product_id = dv.product_id  \n" +
                 "                   AND ca.internalprocessingbu_id = ?) \n";
        }
      } else {
        sql +=

               "AND EXISTS (SELECT ca.processbusinessunit_id " +
               "\n                   FROM customeractivities ca, productgroup pg, product p \n" +
               "                   WHERE ca.customer_id = " + tableForCustomerIdColumn + ".customer_id \n" +
               "                         AND ca.activity_id = pg.activity_id \n" +
               "                         AND pg.productgroup_id = p.productgroup_id \n" +
               "                         AND p.product_id = dv.product_id \n" +
               "                         AND ca.processbusinessunit_id = ? " +
               "\n" +
               "                         AND ca.internalprocessingbu_id = ?) \n";
      }

      // A positive internal plant department is compared directly. Otherwise the bound plant must
      // own the variation's department.
      if (internalPlantDepartmentID > 0) {
        sql += " \n" +
               "       AND DV.PLANTDEPARTMENT_ID = ? ";
      } else {

        sql += " \n" +

               " AND (? = (SELECT pd.plant_id FROM plantdepartment pd WHERE pd.plantdepartment_id = DV.PLANTDEPARTMENT_ID)) \n";
      }
    }

    // Without internal calculation, a variation with no plant department (null or 0) always
    // passes. Otherwise it must match the bound department or the bound plant.
    if (!hasInternalCalc) {
      if (processingPlantDepartmentID > 0) {
        sql += " \n" +
               "       AND (NVL(DV.PLANTDEPARTMENT_ID, 0) = 0 OR (DV.PLANTDEPARTMENT_ID = ?) ) ";
      } else {

        sql += " \n" +
               " AND ( \n" +
               "  NVL(DV.PLANTDEPARTMENT_ID, 0) = 0 \n" +
               "    OR \n" +
               "  (? = (SELECT pd.plant_id FROM plantdepartment pd WHERE pd.plantdepartment_id = DV.PLANTDEPARTMENT_ID)) \n" +
               "     )";
      }
    }

    // Appended in every variant, so processed variations without a packing note never count.
    sql += "\n and not (DV.PROCESSED = 'Y' and nvl(DV.PACKINGNOTE_ID, 0) = 0) \n";

    return sql;
  }

  /**
   * Returns a scalar SQL sum of CLEANCOUNTDELIVERY QUANTITY plus QUANTITYCOG, per customer
   * distribution point or per route stop. Unlike getSqlCountsIn, the product-activity check is
   * added in every variant; internal calculation only adds the internal unit to it. SUM(a) +
   * SUM(b) is null when no rows match, or when either column is null on every row.
   */
  public static String getSqlCountsOut(
        final boolean perCustomer, final boolean hasInternalCalc,
        final String tableForCustomerIdColumn, final boolean useInlineViews) {
    String sql = "";
    if (perCustomer) {
      // nvl(PACKINGNOTE_ID, 0) IN (select 0 from dual union all ...) matches deliveries without a
      // packing note through the literal 0, and packed ones through the subquery.
      sql = "\n SELECT SUM(CCD.QUANTITY) + SUM(CCD.QUANTITYCOG) FROM CLEANCOUNTDELIVERY CCD \n" +
            " WHERE  nvl(CCD.PACKINGNOTE_ID, 0) IN \n" +
            "         (select 0 from dual \n" +
            "          UNION ALL \n";
      if (useInlineViews) {
        sql += "   select V_PACKINGNOTE.PACKINGNOTE_ID \n" +
               "  from V_PACKINGNOTE \n" +
               "  where V_PACKINGNOTE.DISTRIBUTIONPOINT_ID =   V_DLVDISTRIBDEPART.DISTRIBUTIONPOINT_ID ) \n";

        // Sits outside the IN list, so with views the whole row needs V_DLVDISTRIBDEPART.ln = 1,
        // not just the packed ones as in getSqlCountsIn.
        sql += " and V_DLVDISTRIBDEPART.ln = 1 ";
      } else {
        // Table variant: status and delivery date placeholders come before the CCD.DELIVERYDATE
        // limit.
        sql += "          SELECT PN2.PACKINGNOTE_ID FROM PACKINGNOTE PN2 \n" +
               "          WHERE PN2.STATUS_ID = ? \n" +
               "               AND PN2.ORIGIN = 2 \n" +
               "               AND PN2.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID \n" +
               "               AND PN2.DELIVERYDATE = ?) \n";
      }
      // Per-customer text ends with the delivery date limit and the distribution point. The
      // activity check is appended below.
      sql +=
              "  \n       AND CCD.DELIVERYDATE <= ? \n" +
              " AND CCD.DISTRIBUTIONPOINT_ID =" + (useInlineViews ? "V_DLVDISTRIBDEPART.DISTRIBUTIONPOINT_ID " :
                                                                                              " DIP.DISTRIBUTIONPOINT_ID ");
    } else {
      if (useInlineViews) {
        // Route variant with views. Packing notes of the distribution point count when the stop
        // has no delivery point or the note's delivery point matches, and when their delivery date
        // equals the first placeholder. CCD.DELIVERYDATE takes the second.
        sql =

              "\n SELECT /*+index(ccd XSPCLEANCOUNTDELIVERY)*/  \n" +
              "         SUM(CCD.QUANTITY) + SUM(CCD.QUANTITYCOG) \n" +
              "          FROM CLEANCOUNTDELIVERY CCD \n" +
              "          join distributionpoint dip \n" +
              "            on dip.distributionpoint_id = ccd.distributionpoint_id \n" +
              "          join department dep \n" +
              "            on dep.department_id = dip.department_id \n" +
              "         WHERE (nvl(CCD.PACKINGNOTE_ID, 0) IN \n" +
              "               (select 0 \n" +
              "                   from dual \n" +
              "                 UNION ALL \n" +
              "                 SELECT PN2.PACKINGNOTE_ID \n" +
              "                   FROM view4_packingnote PN2 \n" +
              "                  WHERE PN2.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID" +
              " \n" +

              "                    AND (nvl(view1.DELIVERYPOINT_ID, 0) = 0 OR" +
              " \n" +
              "                        PN2.DELIVERYPOINT_ID = view1.DELIVERYPOINT_ID) \n" +
              "                    AND PN2.DELIVERYDATE = ? )) \n" +
              "           AND CCD.DELIVERYDATE <= ? \n" +
              "           AND DEP.CUSTOMER_ID = view1.CUSTOMER_ID \n" +
              "           AND view1.STATUS IN (0, 3) \n" +
              "           AND ((nvl(view1.DELIVERYPOINT_ID, 0) = 0 AND NOT EXISTS \n" +
              "                (SELECT 1 \n" +
              "                    FROM view6_stopAndRouteStop s2 \n" +
              "                   WHERE s2.routecontrol_id = view1" +
              ".ROUTECONTROL_ID \n" +
              "                   and s2.customer_link_id = view1.Customer_Link_Id \n" +
              "                     AND s2.deliverypoint_id = DIP.DELIVERYPOINT_ID)) OR \n" +
              "               DIP.DELIVERYPOINT_ID = view1.DELIVERYPOINT_ID) \n" +
              "          and not exists \n" +
              "         (select 1 \n" +
              "                  FROM view5_stop s3 \n" +
              "                 where s3.routecontrol_id = view1.ROUTECONTROL_ID \n" +
              "                 and s3.customer_link_id = view1.Customer_Link_Id" +
              " \n" +

              "                   and ((view1.DELIVERYPOINT_ID is null and \n" +
              "                       s3.DELIVERYPOINT_ID is null) or \n" +
              "                       (view1.DELIVERYPOINT_ID = s3" +
              ".deliverypoint_id)) \n" +
              "                   AND s3.stop_id < view1.stop_id) ";
      } else {
        // Table variant. Placeholders are packing-note status, packing-note delivery date, then
        // the delivery date limit. tableForCustomerIdColumn names the table whose CUSTOMER_ID must
        // equal the department's customer.
        sql =

               " SELECT /*+index(ccd XSPCLEANCOUNTDELIVERY)*/ \n" +
               "        SUM(CCD.QUANTITY) + SUM(CCD.QUANTITYCOG) \n FROM CLEANCOUNTDELIVERY CCD" +
               " " +
               "\n" +

               "        join distributionpoint dip\n" +
               "         on dip.distributionpoint_id = ccd.distributionpoint_id\n" +
               "       join department dep\n" +
               "         on dep.department_id = dip.department_id\n" +
               " WHERE ( nvl(CCD.PACKINGNOTE_ID, 0) IN \n" +
               "         (select 0 from dual \n" +
               "           UNION ALL \n" +
               "          SELECT PN2.PACKINGNOTE_ID FROM PACKINGNOTE PN2 \n" +
               "          WHERE PN2.STATUS_ID = ? \n" +
               "               AND PN2.ORIGIN = 2 \n" +
               "               AND PN2.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID \n" +
               "               AND (nvl(STOP.DELIVERYPOINT_ID, 0) = 0 OR PN2.DELIVERYPOINT_ID = STOP.DELIVERYPOINT_ID) \n" +
               "               AND PN2.DELIVERYDATE = ?) \n" +
               "       )\n" +
               "       AND CCD.DELIVERYDATE <= ? \n" +
               "       AND DEP.CUSTOMER_ID = " + tableForCustomerIdColumn + ".CUSTOMER_ID \n" +
               "       AND STOP.STATUS IN (0, 3) \n" +
               "       AND ( (nvl(STOP.DELIVERYPOINT_ID, 0) = 0 \n" +
               "              AND \n" +
               "              NOT EXISTS(SELECT 1 FROM STOP s2, routestop rs2" +

               "\n                          WHERE s2.routecontrol_id = STOP.ROUTECONTROL_ID \n" +
               "                                AND s2.customer_link_id = stop.Customer_Link_Id" +
               "\n                                AND s2.routestop_id = rs2.routestop_id\n" +
               "                                AND s2.deliverypoint_id = DIP.DELIVERYPOINT_ID)" +
               "             ) \n" +
               "            OR \n" +
               "            DIP.DELIVERYPOINT_ID = STOP.DELIVERYPOINT_ID) \n" +
               "       and not exists (select 1 FROM STOP s2  \n" +
               "                       where s2.routecontrol_id = STOP.ROUTECONTROL_ID \n" +
               "                                AND s2.customer_link_id = stop.Customer_Link_Id \n" +
               "                                and ( (STOP.DELIVERYPOINT_ID is null and s2.DELIVERYPOINT_ID is null) \n" +
               "                                       or \n" +
               "                                       (STOP.DELIVERYPOINT_ID = s2.deliverypoint_id) \n" +
               "                                    ) \n" +
               "                                AND s2.stop_id < stop.stop_id" +
               " \n" +
               "                       )";
      }
    }
    // The activity check follows in every variant. This separator keeps it apart from the text
    // before it.
    sql += " \n";
    if (useInlineViews) {
      if (perCustomer) {
        sql += " and exists  (select 1 \n" +
               "    from V_CUSTACTPRODUCT CUSTACTPROD  \n" +
               "    where CUSTACTPROD.PRODUCT_ID= CCD.PRODUCT_ID) ";
      } else {
        sql += "  AND EXISTS (SELECT ca.processbusinessunit_id " +
               "\n                  FROM view3_CustomerActivities ca \n" +
               "                 WHERE ca.customer_id = view1.customer_id \n" +
               "                   AND ca.product_id = ccd.product_id  ";
        if (hasInternalCalc) {
          sql += "\n  AND ca.internalprocessingbu_id = ? ";
        }
        sql += ") ";
      }
    } else {
      // Links the product through its product group to a customer activity with the bound
      // processing unit, then optionally the internal unit. These are the last one or two
      // placeholders.
      sql += "AND EXISTS (SELECT ca.processbusinessunit_id " +
             "\n                   FROM customeractivities ca, productgroup pg, product p \n" +
             "                   WHERE ca.customer_id = " + tableForCustomerIdColumn + ".customer_id \n" +
             "                         AND ca.activity_id = pg.activity_id \n" +
             "                         AND pg.productgroup_id = p.productgroup_id \n" +
             "                         AND p.product_id = ccd.product_id \n" +
             "                         AND ca.processbusinessunit_id = ? ";
      if (hasInternalCalc) {
        sql += "\n                         AND ca.internalprocessingbu_id = ? ";
      }
      sql += ") \n";
    }
    return sql;
  }

  /**
   * Counts distinct pool items scanned out for the outer delivery point and distribution point,
   * using only scans with no wearer employment link. Table variant placeholders are packing-note
   * status and delivery date, the nvl default and limit date, the plant department filter, the
   * business unit and, with internal calculation, the internal unit. The view variant drops the
   * first two.
   */
  public static String getSqlScansOutPool(final boolean hasInternalCalc,
        final long processingPlantDepartmentID,
        final long internalPlantDepartmentID,
        final int plantDepartmentSelection, final boolean useInlineViews) {
    StringBuilder sql = new StringBuilder("");

    sql.append("  select count(distinct DS3.UNIQUEITEM_LINK_ID)\n" +
               "   from (select *\n" +
               "           from DELIVERYSCAN DS1\n" +
               "          where DS1.PACKINGNOTE_ID is null " +
               " AND DS1.WEAREREMPLOYMENT_LINK_ID is null " +
               "\n" +
               "         union all\n" +
               "         select *\n" +
               "           from DELIVERYSCAN DS2\n" +
               "          where DS2.WEAREREMPLOYMENT_LINK_ID is null " +
               " AND nvl(DS2.PACKINGNOTE_ID, 0) in \n");

    // union all can keep duplicate rows, but count(distinct) on the item link removes their
    // effect. A missing packing note in the second half matches only if 0 is among the listed ids.
    if (useInlineViews) {
      sql.append(" ( select V_PACKINGNOTE.PACKINGNOTE_ID \n" +
                 " from V_PACKINGNOTE " +
                 " ) \n");
    } else {
      sql.append("(select PN2.PACKINGNOTE_ID\n" +
                 "                   from PACKINGNOTE PN2\n" +
                 "                  where PN2.ORIGIN = 2\n" +
                 "                    and PN2.STATUS_ID = ?\n" +
                 "                    and PN2.DELIVERYDATE = ?\n" +
                 " )");
    }

    sql.append("  ) DS3\n");

    StringBuilder sqlWhere = new StringBuilder("");
    sqlWhere.append("  where DS3.DELIVERYPOINT_LINK_ID =  " +
                    (useInlineViews ? " V_DLVDISTRIBDEPART.DELIVERYPOINT_ID " : " DELP.DELIVERYPOINT_ID ") +
                    "    and DS3.DISTRIBUTIONPOINT_LINK_ID = " +
                    (useInlineViews ? " V_DLVDISTRIBDEPART.DISTRIBUTIONPOINT_ID " : "  DIP.DISTRIBUTIONPOINT_ID ") + "\n");

    // The first value replaces a missing planned delivery date; the second is the upper limit.
    // Binding the same date to both lets undated scans pass.
    sqlWhere.append("   and nvl(DS3.PLANNEDDELIVERYDATE, ?) <= ? \n");

    // Unlike getSqlScansOut, there is no onlyScansOutAndIn switch: OUTSCANNODELIVERY 0 or 2 is
    // always required.
    sqlWhere.append("    and (DS3.OUTSCANNODELIVERY = 0 or DS3.OUTSCANNODELIVERY = 2) ");

    sqlWhere.append(getSqlForPlantDepartmentFilter("DS3.PLANTDEPARTMENT_ID", hasInternalCalc, internalPlantDepartmentID,
          processingPlantDepartmentID, plantDepartmentSelection)
                    + "\n");

    sqlWhere.append("    and DS3.BUSINESSUNIT_ID = ? \n");
    if (hasInternalCalc) {
      sqlWhere.append("    and DS3.INTERNALPROCESSINGBU_ID = ? \n");
    }
    sql.append(sqlWhere);

    return sql.toString();
  }

  /**
   * Binds the placeholders of one count from getSqlScansOut with perCustomer false: packing-note
   * status, route date, plant department filter, business unit and optional internal unit. The
   * status is bound only when usePackingNoteStatus is true and views are off, which fits the first
   * count of the table variant. false fits the second count, which has no status placeholder. The
   * returned index is where a following call can start.
   */
  public static final int bindVariablesForRouteScanOutColumn(final boolean usePackingNoteStatus,
        final PreparedStatement stmt, final int i,
        final long statusPackingNoteInProgress,
        final Date routeDate,
        final long processingBusinessUnitID,
        final long internalBusinessUnitID,
        final int plantDepartmentSelection, final boolean hasInternalCalc,
        final long internalPlantDepartmentID,
        final long processingPlantDepartmentID,
        final long processingPlantID,
        final long internalPlantID,
        final long currentPlantId, final boolean useInlineViews)
        throws SQLException {
    int index = i;
    if (usePackingNoteStatus && !useInlineViews) {
      stmt.setLong(index++, statusPackingNoteInProgress);
    }
    // Fills RC.DRIVINGDATE <= ?, which comes before the plant department filter in the shared
    // tail.
    stmt.setDate(index++, routeDate);
    // Passes the same arguments used to build the filter and continues from the index it returns.
    index = bindVariablesForPlantDepartmentFilter(stmt, index, plantDepartmentSelection, hasInternalCalc, internalPlantDepartmentID,
          processingPlantDepartmentID, processingPlantID, internalPlantID, currentPlantId);
    stmt.setLong(index++, processingBusinessUnitID);
    if (hasInternalCalc) {
      stmt.setLong(index++, internalBusinessUnitID);
    }
    return index;
  }

  /**
   * Finds the first entry whose ProductListPerCustomer has an equal product, size definition and
   * finishing method. It removes that entry from the list before returning it, so repeated calls
   * return successive matches. Returns null for a null or empty list, or when nothing matches. The
   * raw list must hold only ScanAndCount objects, or the cast throws ClassCastException.
   */
  public static ScanAndCount getScanAndCountWithSamePLPC(final ArrayList scansAndCounts, final ProductListPerCustomer plpcToFind) {
    if (scansAndCounts == null || scansAndCounts.isEmpty()) {
      return null;
    }
    for (final Iterator it = scansAndCounts.iterator(); it.hasNext(); ) {
      final ScanAndCount scanAndCount = (ScanAndCount) it.next();
      // equals is called on the entry's values, so an entry with a null product, size definition
      // or finishing method throws NullPointerException. Nulls on plpcToFind's side simply fail to
      // match.
      if (scanAndCount.getProductListPerCustomer().getProduct().equals(plpcToFind.getProduct()) &&
          scanAndCount.getProductListPerCustomer().getSizeDefinition().equals(plpcToFind.getSizeDefinition()) &&
          scanAndCount.getProductListPerCustomer().getFinishingMethod().equals(plpcToFind.getFinishingMethod())) {
        // Removing through the iterator deletes the entry from the caller's list in place, so the
        // same ScanAndCount cannot be matched twice.
        it.remove();
        return scanAndCount;
      }
    }
    return null;
  }

}
