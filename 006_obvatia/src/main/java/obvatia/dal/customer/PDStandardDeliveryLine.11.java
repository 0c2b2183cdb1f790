package obvatia.dal.customer;
import obvatia.bl.customer.CustomerDeliverySchemePerWeek;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.Season;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.customer.TemporaryDeliveryStop;
import obvatia.bl.customer.TemporaryRentStop;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.AmountPerDayPDHelper;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.delivery.PDStockCountScheduleDist;
import obvatia.dto.customer.DeliverySchemeProceduresUtil;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.util.ABSDateUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public class PDStandardDeliveryLine extends PDPOChild<StandardDeliveryLine>
{
    private PDProductListPerDistributionPoint pdProductListPerDistributionPoint;
    private PDCustomerDeliveryScheme pdCustomerDeliveryScheme;
    private PDSeason pdSeason;
    private PDStockCountScheduleDist pdStockCountScheduleDist;
    private DatabaseSettingsCache databaseSettingsCache;

    /**
     * Loads the standard delivery lines of one product and size at one distribution point of an
     * active department. Each line comes with its daily amounts, delivery scheme days, season,
     * related lines and temporary stops. Returns null if a SQLException is handled instead of
     * rethrown.
     */
    public ArrayList getStandardDeliveriesLines(long customerID, long deptID, String prodCode, String sizeCode, long distribPointID) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();


        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList resultArrayList = null;
        String sqlStatement = null;
        // Helper that is bound to the STANDARDDELIVERYAMOUNT statements; here only its load is
        // used, with amounts ordered by day number.
        AmountPerDayPDHelper pdDeliverAmount = new AmountPerDayPDHelper(
                "insert into STANDARDDELIVERYAMOUNT( STANDARDDELIVERYLINE_ID,DAY_ID," +
                        "AMOUNT,PREVIOUSAMOUNT," +
                        "SYSTEMUSER_ID,TIMESTAMP) values (" +
                        getParams( 6 ) + ")",

                "delete from STANDARDDELIVERYAMOUNT " +
                        "where STANDARDDELIVERYLINE_ID = ? ",

                "select STANDARDDELIVERYAMOUNT.DAY_ID, DAY.DAYNUMBER, STANDARDDELIVERYAMOUNT.AMOUNT, " +
                        "STANDARDDELIVERYAMOUNT.PREVIOUSAMOUNT, STANDARDDELIVERYAMOUNT.SYSTEMUSER_ID, STANDARDDELIVERYAMOUNT.TIMESTAMP " +
                        "from STANDARDDELIVERYAMOUNT, DAY " +
                        "where STANDARDDELIVERYAMOUNT.STANDARDDELIVERYLINE_ID = ? and STANDARDDELIVERYAMOUNT.DAY_ID = DAY.DAY_ID " +
                        " order by DAY.DAYNUMBER ",
                getSession());
        try
        {
            sqlStatement =
                    " select SDL.STANDARDDELIVERYLINE_ID, SDL.STANDARDDELIVERY_ID, \n" +
                            "       SDL.DELIVERYSCHEME_ID, SDL.SEASON_ID, SDL.DATEACTIVE, SDL.DATEINACTIVE, SDL.PRODUCTLISTPERDISTRIBPOINT_ID    \n " +
                            "from  STANDARDDELIVERYLINE SDL, STANDARDDELIVERY SD,      \n" +
                            "       DISTRIBUTIONPOINT DIP, DEPARTMENT DEP, PRODUCTLISTPERDISTRIBPOINT PLPD,       \n" +
                            "       PRODUCT P, SIZEDEFINITION SZ    \n " +
                            "where \n" +
                            "       SD.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID AND  \n" +
                            "       DIP.ACTIVE = 'Y' AND  \n" +
                            "       DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID AND  \n" +
                            "       DEP.ACTIVE = 'Y' AND        \n" +
                            "       DEP.CUSTOMER_ID = ? AND SD.STANDARDDELIVERY_ID = SDL.STANDARDDELIVERY_ID AND \n" +
                            "       SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPD.PRODUCTLISTPERDISTRIBPOINT_ID AND \n" +
                            "       PLPD.DISTRIBUTIONPOINT_ID = SD.DISTRIBUTIONPOINT_ID AND  \n" +
                            "       P.CODE = ? AND SZ.CODE = ? AND       \n" +
                            "       DIP.DISTRIBUTIONPOINT_ID = ? AND DIP.DEPARTMENT_ID = ?  AND\n" +
                            "       PLPD.PRODUCT_ID = P.PRODUCT_ID AND\n" +
                            "       PLPD.SIZEDEFINITION_ID = SZ.SIZEDEFINITION_ID ";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, customerID);
            stmt.setString(idx++, prodCode);
            stmt.setString(idx++, sizeCode);
            stmt.setLong(idx++, distribPointID);
            // idx is not increased after the last parameter; a new parameter added below this line
            // needs idx++ here.
            stmt.setLong(idx, deptID);

            rs = stmt.executeQuery();
            // The fetch size is only a capacity hint for the list; it does not say how many rows
            // will come back.
            resultArrayList = new ArrayList(rs.getFetchSize());

            StandardDeliveryLine sdl = null;
            while ( rs.next() ){
                idx = 1;
                sdl = new StandardDeliveryLine( rs.getLong(idx++) );
                sdl.setStandardDelivery( new StandardDelivery(rs.getLong(idx++)) );

                // DELIVERYSCHEME_ID and SEASON_ID may be null. wasNull keeps a null from being
                // turned into an object with id 0.
                long dsID = rs.getLong(idx++);
                if ( !rs.wasNull() ){
                    sdl.setDeliveryScheme( new CustomerDeliverySchemePerWeek(dsID) );
                }

                long seasonID = rs.getLong(idx++);
                if ( !rs.wasNull() ){
                    sdl.setSeason( new Season(seasonID) );
                }
                sdl.setDateActive(rs.getDate(idx++));
                sdl.setDateInactive(rs.getDate(idx++));
                sdl.setProductListPerDistrPoint( new ProductListPerDistributionPoint( rs.getLong(idx++) ));
                sdl.setAllAmounts( pdDeliverAmount.loadAll( con, sdl.getID() ));

                // Schemes and seasons are loaded again for every line even when lines share them,
                // which means one set of queries per row.
                if ( sdl.getDeliveryScheme() != null )
                {
                    genericLoadInfo( sdl.getDeliveryScheme(), DeliveryScheme.class );
                    sdl.getDeliveryScheme().setAllDays( pdCustomerDeliveryScheme.loadAllDeliveryDays(customerID, sdl.getDeliveryScheme().getID()) );
                }
                if ( sdl.getSeason() != null )
                {
                    genericLoadInfo( sdl.getSeason() );
                    genericLoadInfo( sdl.getSeason().getSeasonType() );
                    // Related lines are loaded only for lines that have a season.
                    loadRelatedLines(sdl, customerID);
                }
                sdl.setTemporaryDeliveryStops(genericLoadAll(sdl.getID(), TemporaryDeliveryStop.class));

                sdl.setTemporaryRentStops(genericLoadAll(sdl.getID(), TemporaryRentStop.class));

                resultArrayList.add( sdl );

            }
        }
        catch ( SQLException ex )
        {
            //handle errors
            ExceptionHandlerServer.handle( ex );
        }
        finally
        {
            DbUtils.close( rs, stmt );
        }

        return resultArrayList;

    }

    /**
     * Moves the start date of standard delivery lines that are still open-ended. Only lines whose
     * DATEACTIVE equals the ABS maximum date are changed, so lines that already have a real start
     * date are left alone.
     */
    public void updateStartDateForConfirmMountingOrder(long productListPerDistributionPointID, Date date) throws ServerArchipelException {
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;

        try {

            //update Delivery line
            String sqlStatement = "UPDATE STANDARDDELIVERYLINE \n" +
                                  "SET DATEACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? \n" +
                                  "WHERE PRODUCTLISTPERDISTRIBPOINT_ID = ? AND DATEACTIVE = ? ";

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            stmt.setDate(idx++, date);
            stmt.setLong(idx++, getSysUserID() );
            stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(idx++, productListPerDistributionPointID);
            stmt.setDate(idx++, ABSDateUtils.getABSMaxDate());

            stmt.execute();
        }
        catch (Exception ex)
        {
            ExceptionHandlerServer.handle(ex);
        }
        finally
        {
            DbUtils.close(stmt);
        }
    }

    /**
     * Finds the standard delivery to use for a mounting order in three steps. First it looks
     * through the product-list entries named in the order's rental quantity adjustments, then it
     * takes a row from those that has a plant department, and last it takes any standard delivery
     * of the work order's distribution point. Returns null when every step finds nothing.
     */
    public StandardDelivery getStartDeliveryForConfirmMountingOrder(long workOrderID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        StandardDelivery sd =null;

        try
        {
            //search at product level
            String sqlStatement = "select sd.standarddelivery_id, sd.plantdepartment_id, sd.transportarticle_id, sd.sequencenumber \n" +
                                  "from STANDARDDELIVERYLINE sdl, standardDelivery sd \n" +
                                  "WHERE sdl.PRODUCTLISTPERDISTRIBPOINT_ID in \n        " +
                                  "(select distinct r.productlistperdistribpoint_id from rentalqtyadjustment r where r.mountingorder_id = ?) \n" +
                                  "      and sdl.standarddelivery_id = sd.standarddelivery_id ";

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;

            // Holds the plant department column so that wasNull can tell a missing department from
            // an id of 0.
            long id = -1;
            stmt.setLong(idx++, workOrderID);

            rs = stmt.executeQuery();

            // Only the first row is used; the query has no ORDER BY, so which standard delivery
            // wins among several is up to the database.
            if ( rs.next())
            {
                idx = 1;
                sd = new StandardDelivery(rs.getLong(idx++));
                id = rs.getLong(idx++);
                if ( !rs.wasNull() )
                {
                    sd.setPlantDepartment(new PlantDepartment(id));
                }
                else
                {
                    sd.setPlantDepartment(null);
                }

                sd.setTransportArticle(new TransportArticle(rs.getLong(idx++)));
                sd.setSequenceNumber(rs.getByte(idx++));
            }

            //if not found take from dedicated one
            if ( sd != null && sd.getPlantDepartment() == null)
            {
                // The first query found a standard delivery without a plant department, so it is
                // run again with the extra condition that the plant department is set. The
                // previous statement and result set are closed first because both variables are
                // reused.
                DbUtils.close(rs, stmt);

                // The appended condition only works because the first query ends with a bare join
                // clause and no ORDER BY or GROUP BY; adding either would break this
                // concatenation.
                sqlStatement += " and sd.plantdepartment_id is not null ";

                stmt = con.prepareStatement(sqlStatement);

                idx = 1;

                stmt.setLong(idx++, workOrderID);

                rs = stmt.executeQuery();

                if ( rs.next())
                {
                    idx = 1;
                    sd = new StandardDelivery(rs.getLong(idx++));
                    id = rs.getLong(idx++);
                    if ( !rs.wasNull() )
                    {
                        sd.setPlantDepartment(new PlantDepartment(id));
                    }
                    else
                    {
                        sd.setPlantDepartment(null);
                    }

                    sd.setTransportArticle(new TransportArticle(rs.getLong(idx++)));
                    sd.setSequenceNumber(rs.getByte(idx++));
                }

            }

            //if not found, then use any other
            if ( sd == null || sd.getPlantDepartment() == null )
            {
                // Both variables are reused for the fallback query, so the earlier statement and
                // result set are closed here.
                DbUtils.close(rs, stmt);

                sqlStatement = "select sd.standarddelivery_id, sd.plantdepartment_id, sd.transportarticle_id, sd.sequencenumber \n" +
                               "from standarddelivery sd \n" +
                               "where sd.distributionpoint_id = (select w.distributionpoint_link_id from workorder w where w.workorder_id = ?) ";

                stmt = con.prepareStatement(sqlStatement);

                idx = 1;

                stmt.setLong(idx++, workOrderID);

                rs = stmt.executeQuery();

                if ( rs.next() )
                {
                    idx = 1;

                    sd = new StandardDelivery(rs.getLong(idx++));
                    id = rs.getLong(idx++);
                    if ( !rs.wasNull() )
                    {
                        sd.setPlantDepartment(new PlantDepartment(id));
                    }
                    else
                    {
                        sd.setPlantDepartment(null);
                    }

                    sd.setTransportArticle(new TransportArticle(rs.getLong(idx++)));
                    sd.setSequenceNumber(rs.getByte(idx++));
                }
            }

        }
        catch (Exception ex)
        {
            ExceptionHandlerServer.handle(ex);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return sd;
    }

    /**
     * Returns the lines that are due on the given day number of the delivery date's week. A line
     * must be active on that date, its season must contain the week, it must have no year-week,
     * week or date stop, and its delivery scheme must have that week as a delivery week. Lines
     * with no season or no scheme pass those checks.
     */
    public ArrayList getStandardDeliveriesLines(long customerID, long deptID, long distribPointID, int dayNo, java.sql.Timestamp deliveryDate) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList resultArrayList = null;
        String sqlStatement = null;

        try
        {
            // Week number of the delivery date. It is tested against season weeks and scheme
            // delivery weeks; the year for the scheme weeks is taken from the delivery date in a
            // separate step.
            int week = ABSDateUtils.getWeekNumber( deliveryDate );
            sqlStatement =
                    "select SDL.STANDARDDELIVERYLINE_ID, SDL.STANDARDDELIVERY_ID, SD.DISTRIBUTIONPOINT_ID, \n" +
                            "\t\t\t       SDL.SEASON_ID, P.PRODUCT_ID, P.CODE, " +
                            "            SZ.SIZEDEFINITION_ID, SZ.CODE, " +
                            "            FM.FINISHINGMETHOD_ID, FM.CODE, DS.DELIVERYSCHEME_ID, DS.CODE, DS.FREQUENCY, DS.OFFSETWEEK, \n" +
                            "            sum(SDA.AMOUNT)\n" +
                            "\t\t\t from  STANDARDDELIVERYLINE SDL\t\n" +
                            "             left outer join deliveryscheme ds on ds.deliveryscheme_id = sdl.deliveryscheme_id ,\n" +
                            "             STANDARDDELIVERY SD, \n" +
                            "             standarddeliveryamount sda, \n" +
                            "\t\t\t        DISTRIBUTIONPOINT DIP, DEPARTMENT DEP, PRODUCTLISTPERDISTRIBPOINT PLPD ,\n" +
                            "             PRODUCT P , SIZEDEFINITION SZ, FINISHINGMETHOD FM, DAY D \t\n" +
                            "\t\t\t where \n" +
                            "\t\t\t       SD.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID AND  \n" +
                            "\t\t\t       DIP.ACTIVE = 'Y' AND  \n" +
                            "\t\t\t       DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID AND \n" +
                            "\t\t\t       DEP.ACTIVE = 'Y' AND       \n" +
                            "\t\t\t       DEP.CUSTOMER_ID = ? AND SD.STANDARDDELIVERY_ID = SDL.STANDARDDELIVERY_ID AND  \n" +
                            "\t\t\t       SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPD.PRODUCTLISTPERDISTRIBPOINT_ID AND \n" +
                            "\t\t\t       PLPD.DISTRIBUTIONPOINT_ID = SD.DISTRIBUTIONPOINT_ID AND   \t\t\n" +
                            "\t\t\t       DIP.DISTRIBUTIONPOINT_ID = ? AND DIP.DEPARTMENT_ID = ? and\n" +
                            "            SDL.DATEACTIVE <= ? AND SDL.DATEINACTIVE > ? AND\n" +
                            "            PLPD.PRODUCT_ID = P.PRODUCT_ID AND \n" +
                            "            PLPD.SIZEDEFINITION_ID = SZ.SIZEDEFINITION_ID AND\n" +
                            "            PLPD.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID AND \n" +
                            "            sda.standarddeliveryline_id = sdl.standarddeliveryline_id and \n" +
                            "            sda.day_id = D.DAY_ID AND D.DAYNUMBER = ? \n" +
                            "            group by  SDL.STANDARDDELIVERYLINE_ID, SDL.STANDARDDELIVERY_ID, SD.DISTRIBUTIONPOINT_ID, \n" +
                            "\t\t \t       SDL.SEASON_ID, P.PRODUCT_ID, P.CODE,  \n" +
                            "\t\t\t       SZ.SIZEDEFINITION_ID, SZ.CODE,  \n" +
                            "\t\t\t       FM.FINISHINGMETHOD_ID, FM.CODE, DS.DELIVERYSCHEME_ID, DS.CODE, DS.FREQUENCY, DS.OFFSETWEEK\n";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong( 1, customerID );
            stmt.setLong(2, distribPointID);
            stmt.setLong(3, deptID);
            // The active range is half-open: a line starting on the delivery date is included, and
            // a line whose DATEINACTIVE equals that date is excluded.
            stmt.setDate(4, new java.sql.Date(deliveryDate.getTime()));
            stmt.setDate(5, new java.sql.Date(deliveryDate.getTime()));
            stmt.setInt(6, dayNo);

            rs = stmt.executeQuery();
            resultArrayList = new ArrayList(rs.getFetchSize());

            StandardDeliveryLine sdl;

            // Tells whether dayNo is a stock counting day for this distribution point. This is
            // worked out once before the rows are read and decides the location flag of every
            // returned line.
            ArrayList dayCount =  pdStockCountScheduleDist.getCountingDaysForDistribuionPoint(distribPointID);
            boolean isCountDay = false;
            if(dayCount!= null && !dayCount.isEmpty()){
                Iterator it = dayCount.iterator();
                while(it.hasNext() && !isCountDay){
                    Day day = (Day)it.next();
                    if(day.getDayNumber() == dayNo)
                    {
                        isCountDay =true;
                    }
                }
            }
            while ( rs.next() )
            {
                boolean sdlValid = false;

                sdl = new StandardDeliveryLine( rs.getLong( 1 ) );

                // Column 15 is the sum of the amounts for the day; it is kept in the change-flags
                // field.
                sdl.setChangeFlags(rs.getInt(15));
                //check season validity
                long seasonID = rs.getLong(4);
                // A line with no season is valid in every week.
                if ( rs.wasNull() )
                    sdlValid = true;
                else
                {
                    Season s = new Season(seasonID);
                    s.setAllWeeks( pdSeason.loadAllSeasonWeeks(seasonID) );

                    sdlValid =  s.containsWeek(week);

                    if (!sdlValid)  continue;
                }

                //set product
                ProductListPerCustomer plpc = new ProductListPerCustomer();
                Product p = new Product();
                SizeDefinition sd = new SizeDefinition();
                FinishingMethod fm = new FinishingMethod();

                sdl.setProductListPerCustomer(plpc);
                sdl.getProductListPerCustomer().setProduct(p);
                sdl.getProductListPerCustomer().getProduct().setCode( rs.getString(6) );
                sdl.getProductListPerCustomer().setSizeDefinition( sd );
                sdl.getProductListPerCustomer().getSizeDefinition().setCode( rs.getString(8) );
                sdl.getProductListPerCustomer().setFinishingMethod( fm );
                sdl.getProductListPerCustomer().getFinishingMethod().setCode( rs.getString(10) );

                //check Date Stops
                if ( sdlValid )
                {
                    sdl.setTemporaryDeliveryStops(genericLoadAll(sdl.getID(), TemporaryDeliveryStop.class));

                    sdlValid = !sdl.hasYearWeekStop( new java.sql.Date( deliveryDate.getTime() ) ) && !sdl.hasWeekStop( new java.sql.Date( deliveryDate.getTime() ) ) && !sdl.hasDateStop( new java.sql.Date( deliveryDate.getTime() ) ) ;

                    if (!sdlValid) continue;

                }

                //check delivery scheme validity
                long dsID = rs.getLong(11);
                if ( !rs.wasNull() )
                {
                    sdl.setDeliveryScheme( new CustomerDeliverySchemePerWeek(dsID) );
                    sdl.getDeliveryScheme().setCode(rs.getString(12));
                    sdl.getDeliveryScheme().setFrequency(rs.getInt(13));
                    sdl.getDeliveryScheme().setOffsetWeek(rs.getInt(14));

                    // Reference week and year are the anchor from which delivery weeks are counted
                    // for a scheme with its frequency and week offset; each row reads them again
                    // from the settings cache.
                    int referenceWeek = databaseSettingsCache.getReferenceWeek();
                    int referenceYear = databaseSettingsCache.getReferenceYear();

                    // The scheme's delivery weeks are computed for the year of the delivery date,
                    // and the line is kept only if the delivery date's week is one of them.
                    ArrayList al = DeliverySchemeProceduresUtil.getDeliveryWeeksForYear(referenceWeek, referenceYear, ABSDateUtils.getYearNumber( deliveryDate ), sdl.getDeliveryScheme().getFrequency(),sdl.getDeliveryScheme().getOffsetWeek());

                    Iterator it = al.iterator();

                    boolean weekFound = false;

                    if ( sdlValid )
                    {
                        while ( it.hasNext() && !weekFound )
                        {
                            int deliveryWeek = ((Integer)it.next()).intValue();
                            weekFound = deliveryWeek == week;
                        }
                        sdlValid = weekFound;
                    }
                }
                if (!sdlValid) continue;

                // The norm stock amount for this distribution point, product, size, finishing
                // method and weekday is stored in the date-active-week field.
                sdl.setDateActiveWeek(pdProductListPerDistributionPoint.getNormStockAmount(rs.getLong(3),rs.getLong(5), rs.getLong(7), rs.getLong(9), ABSDateUtils.getABSDayOfWeek(deliveryDate)));

                // "Y" only on a counting day and when the norm stock amount is not zero. For
                // example, a norm of 0 on a counting day gives "N".
                sdl.setLocation(sdl.getDateActiveWeek() != 0 && isCountDay ?  "Y" : "N" );

                if (sdlValid)
                    resultArrayList.add( sdl );
            }
        }
        catch ( Exception e )
        {
            ExceptionHandlerServer.handle( e );
        }
        finally
        {
            DbUtils.close( rs, stmt );
        }

        return resultArrayList;
    }

}
