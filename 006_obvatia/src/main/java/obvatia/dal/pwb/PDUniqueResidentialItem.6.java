package obvatia.dal.pwb;
import obvatia.bl.pwb.UniqueResidentialItem;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.dto.pwb.DTOUniqueResidentialItemWeb;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;

import org.springframework.stereotype.Repository;

@Repository
public class PDUniqueResidentialItem extends PersistenceDelegate<UniqueResidentialItem> {


    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    public DTOUniqueResidentialItemWeb existsUniqueResidentialItemForIDcode(String IDCODE, long customerID, boolean seqOne, long webUserPlantID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        DTOUniqueResidentialItemWeb item = null;
        try {

            String sqlStatement =
                    "select URI.UNIQUERESIDENTIALITEM_ID, " +
                            "URI.CLIENT_ID, " +
                            "\t\t(select URIP.UNIQUERESIDENTIALITEM_ID " +
                            "from UNIQUERESIDENTIALITEMPRODUCT URIP " +
                            "where URIP.UNIQUERESIDENTIALITEM_ID = URI.UNIQUERESIDENTIALITEM_ID), " +
                            "\t\tCL.CUSTOMER_LINK_ID, " +
                            "URI.STAY_ID " +
                            "from UNIQUERESIDENTIALITEM URI, " +
                            "CLIENT_LINK CL, " +
                            "CUSTOMER_LINK C, " +
                            "BUSINESSUNIT BU " +
                            "where URI.PRIMARYID = ? " + (seqOne ? "and URI.SEQUENCENUMBER = 1 " : "") +
                            "\tand URI.CLIENT_ID = CL.CLIENT_ID " +
                            "\tand CL.CUSTOMER_LINK_ID = C.CUSTOMER_LINK_ID " +
                            " and URI.BUSINESSUNIT_ID = BU.BUSINESSUNIT_ID " +
                            "\tand C.CUSTOMER_ID = ? " +
                            " and BU.PLANT_ID = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setString(1, IDCODE);
            stmt.setLong(2, customerID);
            stmt.setLong(3, webUserPlantID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                if (item != null) {
                    // more than one item found
                    item.setID(Long.MIN_VALUE);
                    return item;
                }
                // item found
                item = new DTOUniqueResidentialItemWeb(rs.getLong(1)); // uniqueresidentialitem_id
                long clientID = rs.getLong(2);
                long uniqueProdID = rs.getLong(3);
                if (rs.wasNull()) {
                    uniqueProdID = -1;
                }
                item.setClientID(clientID);
                item.setUriProductID(uniqueProdID);
                item.setCustomerID(rs.getLong(4));
                item.setStayID(rs.getLong(5));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return item;
    }


    public DTOUniqueResidentialItemWeb existsUniqueResidentialItemForIDcodeAndPlant(String IDCODE, long webUserPlantID, boolean seqOne) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        DTOUniqueResidentialItemWeb item = null;

        try
        {
            String sqlStatement =	"select uri.uniqueresidentialitem_id," +
                    "uri.client_id," +
                    "\n(select urip.uniqueresidentialitem_id from uniqueresidentialitemproduct urip\n" +
                    " where urip.uniqueresidentialitem_id = uri.uniqueresidentialitem_id),\n" +
                    "(select cl.customer_link_id from client_link cl where cl.client_link_id= uri.client_id),\n" +
                    "uri.stay_id\n" +
                    "from uniqueresidentialitem uri,businessunit bu\n" +
                    "where uri.primaryid = ?\n" + (seqOne ? "and uri.sequencenumber = 1\n" : "") +
                    "and uri.businessunit_id = bu.businessunit_id\n" +
                    "and bu.plant_id = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setString(1, IDCODE);
            stmt.setLong(2, webUserPlantID);
            rs = stmt.executeQuery();

            while (rs.next())
            {
                if (item != null)
                {
                    // more than one item found
                    item.setID( Long.MIN_VALUE );
                    return item;
                }
                // item found
                item = new DTOUniqueResidentialItemWeb( rs.getLong(1) ); // uniqueresidentialitem_id
                long item_clientID = rs.getLong(2);
                long uniqueProdID = rs.getLong(3);
                if(rs.wasNull()){
                    uniqueProdID = -1;
                }
                item.setClientID(item_clientID);
                item.setUriProductID(uniqueProdID);
                item.setCustomerID(rs.getLong(4));
                item.setStayID(rs.getLong(5));
            }
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            try
            {
                if( rs != null )
                    rs.close();
                if( stmt != null )
                    stmt.close();
            }
            catch(Exception e)
            {
                ExceptionHandlerServer.handle(e);
            }
        }
        return item;
    }

    public DTOUniqueResidentialItemWeb existsSecondaryUniqueResidentialItemForIDcode(String IDCODE, long customerID, long webUserPlantID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        DTOUniqueResidentialItemWeb item = null;
        try {

            String sqlStatement =
                    "select SRI.UNIQUERESIDENTIALITEM_ID, " +
                            "URI.CLIENT_ID, " +
                            "(select URIP.UNIQUERESIDENTIALITEM_ID " +
                            "FROM UNIQUERESIDENTIALITEMPRODUCT URIP " +
                            "where URIP.UNIQUERESIDENTIALITEM_ID = SRI.UNIQUERESIDENTIALITEM_ID), " +
                            "CL.CUSTOMER_LINK_ID, SRI.STAY_ID " +
                            "from SECONDARYIDRESIDENTIALITEM SRI, " +
                            "UNIQUERESIDENTIALITEM URI, " +
                            "CLIENT_LINK CL, " +
                            "CUSTOMER_LINK C, " +
                            "BUSINESSUNIT BU " +
                            "where SRI.SECONDARYID = ? " +
                            "and URI.CLIENT_ID = CL.CLIENT_ID " +
                            "and CL.CUSTOMER_LINK_ID = C.CUSTOMER_LINK_ID " +
                            "and URI.BUSINESSUNIT_ID = BU.BUSINESSUNIT_ID " +
                            "and C.CUSTOMER_ID = ? " +
                            "and BU.PLANT_ID = ? " +
                            "and SRI.UNIQUERESIDENTIALITEM_ID = URI.UNIQUERESIDENTIALITEM_ID";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setString(1, IDCODE);
            stmt.setLong(2, customerID);
            stmt.setLong(3, webUserPlantID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                if (item != null) {
                    // more than one item found
                    item.setID(Long.MIN_VALUE);
                    return item;
                }
                // item found
                item = new DTOUniqueResidentialItemWeb(rs.getLong(1)); // uniqueresidentialitem_id
                long clientID = rs.getLong(2);
                long uniqueProdID = rs.getLong(3);
                if (rs.wasNull()) {
                    uniqueProdID = -1;
                }
                item.setClientID(clientID);
                item.setUriProductID(uniqueProdID);
                item.setCustomerID(rs.getLong(4));
                item.setStayID(rs.getLong(5));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return item;
    }



    public DTOUniqueResidentialItemWeb existsSecondaryUniqueResidentialItemForIDcodeAndPlant(String idCode, long webUserPlantID) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        DTOUniqueResidentialItemWeb item = null;
        try
        {

            String sqlStatement =	"select sri.uniqueresidentialitem_id,uri.client_id,\n" +
                    "(select urip.uniqueresidentialitem_id from uniqueresidentialitemproduct urip\n" +
                    "where urip.uniqueresidentialitem_id = sri.uniqueresidentialitem_id),\n" +
                    "(select cl.customer_link_id from client_link cl where cl.client_link_id= sri.client_id),\n" +
                    "sri.stay_id\n" +
                    "from secondaryidresidentialitem sri ,businessunit bu,uniqueresidentialitem uri \n" +
                    "where sri.secondaryid = ?\n" +
                    "and bu.businessunit_id = sri.businessunit_id\n" +
                    "and bu.plant_id = ?\n" +
                    "and sri.uniqueresidentialitem_id = uri.uniqueresidentialitem_id";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setString(1, idCode);
            stmt.setLong(2, webUserPlantID);
            rs = stmt.executeQuery();

            while (rs.next())
            {
                if (item != null)
                {
                    // more than one item found
                    item.setID(Long.MIN_VALUE);
                    return item;
                }
                // item found
                item = new DTOUniqueResidentialItemWeb( rs.getLong(1) ); // uniqueresidentialitem_id
                long item_clientID = rs.getLong(2);
                long uniqueProdID = rs.getLong(3);
                if(rs.wasNull()){
                    uniqueProdID = -1;
                }

                item.setClientID(item_clientID);
                item.setUriProductID(uniqueProdID);
                item.setCustomerID(rs.getLong(4));
                item.setStayID(rs.getLong(5));
            }
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
            return null;
        }
        finally
        {
            try
            {
                if( rs != null )
                    rs.close();
                if( stmt != null )
                    stmt.close();
            }
            catch(Exception e)
            {
                ExceptionHandlerServer.handle(e);
            }
        }

        return item;
    }


    public DTOUniqueResidentialItemWeb loadUniqueResidentialItemForWeb(long itemID, WebLanguagesDTO webLanguages) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        DTOUniqueResidentialItemWeb item = null;

        boolean showLongProductDescription = systemSettingsAndModulesMgr.getBooleanSettingValue("SHOWLONGPRODUCTDESC");

        try {
            String sqlStatement =
                    "select (select CL.NAME\n" +
                            "          from CLIENT_LINK CL\n" +
                            "         where URI.CLIENT_ID = CL.CLIENT_LINK_ID) CLIENTNAME,\n" +
                            "       (select CL.CLIENTNUMBER\n" +
                            "          from CLIENT_LINK CL\n" +
                            "         where URI.CLIENT_ID = CL.CLIENT_LINK_ID) CLIENTNUMBER,\n" +
                            "       COALESCE(PLPC.CUSTOMDESCRIPTION,\n" +
                            getProductDescription( showLongProductDescription ) + "), \n" +
                            "       P.CODE,\n" +
                            getCFsDescriptionSubSelectForWeb("URIP.FINISHINGMETHOD_ID","FINISHINGMETHOD") + ", \n" +
                            "       (select count(FG.CODE)\n" +
                            "          from FLAG FG  \n" +
                            "         where FG.FLAG_ID in (select FG1.FLAG_ID\n" +
                            "                                from UNIQUERESIDENTIALITEMFLAG FG1\n" +
                            "                               where URI.UNIQUERESIDENTIALITEM_ID =\n" +
                            "                                     FG1.UNIQUERESIDENTIALITEM_ID\n" +
                            "                                 and FG1.STARTDATE <= sysdate)\n" +
                            "           and FG.USEINWEBAPPLICATION = 'Y'),\n" +
                            "       (select max(FG.CODE)\n" +
                            "          from FLAG FG  \n" +
                            "         where FG.FLAG_ID in (select FG1.FLAG_ID\n" +
                            "                                from UNIQUERESIDENTIALITEMFLAG FG1\n" +
                            "                               where URI.UNIQUERESIDENTIALITEM_ID =\n" +
                            "                                     FG1.UNIQUERESIDENTIALITEM_ID\n" +
                            "                                 and FG1.STARTDATE <= sysdate)\n" +
                            "           and FG.USEINWEBAPPLICATION = 'Y'),\n" +
                            getCFsDescriptionSubSelectForWeb("URI.STAY_ID", "STAY") + ", \n" +
                            "       URI.LASTINSCANDATE,\n" +
                            "       URI.LASTOUTSCANDATE,\n" +
                            "       URI.NUMBEROFWASHES,\n" +
                            "       URI.PRICE,\n" +
                            getCFsDescriptionSubSelectForWeb("(select max(FG.FLAG_ID)" +
                                    " from FLAG FG  " +
                                    "\twhere FG.FLAG_ID in" +
                                    "\t\t (select FG1.FLAG_ID" +
                                    "\t\t\t\t from UNIQUERESIDENTIALITEMFLAG FG1" +
                                    "\t\t\t where URI.UNIQUERESIDENTIALITEM_ID =" +
                                    "\t\t\t   FG1.UNIQUERESIDENTIALITEM_ID" +
                                    "\t\t\t\t\t  and FG1.STARTDATE <= sysdate)" +
                                    "\t\tand FG.USEINWEBAPPLICATION = 'Y')", "FLAG") + ", \n" +
                            getCFsDescriptionSubSelectForWeb("COALESCE(URIP.SPECIFICCOLOR_ID, P.COLOR_ID)", "COLOR") + ", \n" +
                            getCFsDescriptionSubSelectForWeb("COALESCE(URIP.SPECIFICWASHINGPROCESS_ID, P.WASHINGPROCESS_ID)", "WASHINGPROCESS") + ", \n" +
                            "       URI.NUMBEROFREWASHES,\n" +
                            "       URIP.ASSIGNDATE,\n" +
                            "       (select RIS.CLIENTDELIVERYNOTENUMBER\n" +
                            "          from RESIDENTIALITEMSCAN RIS\n" +
                            "         where RIS.UNIQUERESIDENTIALITEM_LINK_ID =\n" +
                            "               URI.UNIQUERESIDENTIALITEM_ID\n" +
                            "           and RIS.RESIDENTIALITEMSCAN_ID =\n" +
                            "               (select max(RIS2.RESIDENTIALITEMSCAN_ID)\n" +
                            "                  from RESIDENTIALITEMSCAN RIS2\n" +
                            "                 where RIS2.UNIQUERESIDENTIALITEM_LINK_ID =\n" +
                            "                       URI.UNIQUERESIDENTIALITEM_ID)),\n" +
                            "       (select RIS3.SCANTIMESTAMP\n" +
                            "          from RESIDENTIALITEMSCAN RIS3\n" +
                            "         where RIS3.UNIQUERESIDENTIALITEM_LINK_ID =\n" +
                            "               URI.UNIQUERESIDENTIALITEM_ID\n" +
                            "           and RIS3.RESIDENTIALITEMSCAN_ID =\n" +
                            "               (select max(RIS4.RESIDENTIALITEMSCAN_ID)\n" +
                            "                  from RESIDENTIALITEMSCAN RIS4\n" +
                            "                 where RIS4.UNIQUERESIDENTIALITEM_LINK_ID =\n" +
                            "                       URI.UNIQUERESIDENTIALITEM_ID)),\n" +
                            "       URI.STAY_ID,\n" +
                            "       URI.REMARK,\n" +
                            "       URI.CLIENT_ID,\n" +
                            "       URI.PRIMARYID\n" +
                            "  from UNIQUERESIDENTIALITEM URI\n" +
                            "  left outer join UNIQUERESIDENTIALITEMPRODUCT URIP\n" +
                            "    on URI.UNIQUERESIDENTIALITEM_ID = URIP.UNIQUERESIDENTIALITEM_ID\n" +
                            "  left outer join PRODUCT P\n" +
                            "    on URIP.PRODUCT_ID = P.PRODUCT_ID\n" +
                            "  left outer join CLIENT CLT\n" +
                            "    on URI.CLIENT_ID = CLT.CLIENT_ID\n" +
                            "  left outer join PRODUCTLISTPERCUSTOMER PLPC\n" +
                            "    on PLPC.PRODUCT_ID = URIP.PRODUCT_ID\n" +
                            "   and PLPC.SIZEDEFINITION_ID = URIP.SIZEDEFINITION_ID\n" +
                            "   and PLPC.FINISHINGMETHOD_ID = URIP.FINISHINGMETHOD_ID\n" +
                            "   and PLPC.CUSTOMER_ID = CLT.CUSTOMER_ID\n" +
                            " where URI.UNIQUERESIDENTIALITEM_ID = ?\n" +
                            "   and NVL(PLPC.DATEACTIVE, sysdate) <= sysdate\n" +
                            "   and NVL(PLPC.DATEINACTIVE, sysdate) >= sysdate";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, webLanguages.getWebUserLanguageID() );
            stmt.setLong(index++, webLanguages.getWebUserPlantLanguageID() );
            stmt.setLong(index++, webLanguages.getWebUserLanguageID() );
            stmt.setLong(index++, webLanguages.getWebUserPlantLanguageID() );
            stmt.setLong(index++, webLanguages.getWebUserLanguageID() );
            stmt.setLong(index++, webLanguages.getWebUserPlantLanguageID() );
            stmt.setLong(index++, webLanguages.getWebUserLanguageID() );
            stmt.setLong(index++, webLanguages.getWebUserPlantLanguageID() );
            stmt.setLong(index++, webLanguages.getWebUserLanguageID() );
            stmt.setLong(index++, webLanguages.getWebUserPlantLanguageID() );
            stmt.setLong(index++, webLanguages.getWebUserLanguageID() );
            stmt.setLong(index++, webLanguages.getWebUserPlantLanguageID() );
            stmt.setLong(index, itemID );


            rs = stmt.executeQuery();

            if (rs.next()) {
                // item found
                item = new DTOUniqueResidentialItemWeb(itemID);

                index = 1;
                item.setClientName(rs.getString(index++));
                item.setClientNumber( rs.getLong(index++));

                item.setProductDesc(rs.getString(index++));
                item.setProductCode(rs.getString(index++));
                item.setFinishingMethodDesc(rs.getString(index++));

                int flagCount = rs.getInt(index++);
                String flagCode = rs.getString(index++);
                if (flagCount == 1) {
                    item.setFlagCode( flagCode );
                } else if (flagCount > 1) {
                    item.setFlagCode(getResourceBundle().getString("Multiple") );
                } else {
                    item.setFlagCode( null );
                }
                item.setStayDesc(rs.getString(index++));


                item.setLastInScanDate(rs.getTimestamp(index++));
                item.setLastOutScanDate(rs.getTimestamp(index++));

                item.setNumberOfWashes(rs.getInt(index++));
                item.setPrice(rs.getInt(index++));

                String flagDesc = rs.getString(index++);
                if(flagCount == 1) {
                    item.setFlagDesc(flagDesc);
                }

                item.setColorDesc(rs.getString(index++));
                item.setWashingProcessDesc(rs.getString(index++));

                item.setNumberOfRewashes(rs.getInt(index++));
                item.setAssignDate(rs.getDate(index++));

                item.setLastClientDelNoteNumber( rs.getLong(index++));
                item.setScanDate(rs.getTimestamp(index++));
                item.setStayID(rs.getLong(index++));
                item.setRemark(rs.getString(index++));

                item.setWeeksInUse( ABSDateUtils.getDaysBetween( Date.valueOf( LocalDate.now()), item.getAssignDate()) / 7);

                item.setClientID(rs.getLong(index++));
                item.setPrimaryID(rs.getString(index++));

            } else {
                // no item with this id
                return null;
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }

        return item;
    }

}
