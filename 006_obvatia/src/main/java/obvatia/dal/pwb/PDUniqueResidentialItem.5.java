package obvatia.dal.pwb;

import obvatia.bl.applicationaccess.UniqueIdConfiguration;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.URIScanInfo;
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
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDUniqueResidentialItem extends PersistenceDelegate<UniqueResidentialItem> {

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * Fill the object with Batch info
     *
     * @param uisi URIScanInfo
     * @throws ServerArchipelException -
     */
    public void loadBatchInfo(URIScanInfo uisi) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // The sub-query takes the most recent in-scan of this item that has no out-scan yet: rows
        // are sorted by in-scan time descending and rownum = 1 is applied outside the sort.
        // Applying rownum in the same query level as ORDER BY would pick an arbitrary row.
        String sql = "SELECT cdn.clientDeliveryNoteNumber,\n"
                + "       cdn.sequenceNumber,\n"
                + "       c.screenColor,\n"
                + "       b.batch_id,\n"
                + "       b.batchcode,\n"
                + "       b.batchNumber,\n"
                + "       b.batchDate,\n"
                + "       mb.batch_id,\n"
                + "       mb.batchNumber\n"
                + "  FROM ClientDeliveryNoteLine cdnl, ClientDeliveryNote cdn, Batch b\n"
                + "  left outer join Batch mb\n"
                + "    on b.bulkMasterbatch_id = mb.batch_id, BatchColor c\n"
                + " WHERE cdn.batch_id = b.batch_id\n"
                + "   AND b.batchcolor_id = c.batchColor_id\n"
                + "   AND cdn.clientdeliverynote_id = cdnl.clientDeliveriNote_id\n"
                + "   AND cdnl.clientDeliveryNoteLine_id =\n"
                + "       (SELECT lines.id FROM \n"
                + "       (SELECT cdnls.inscanclientdelnoteline_id id\n"
                + "          FROM ClientDelNoteLineScan cdnls\n"
                + "         WHERE cdnls.inscanTimestamp is not null\n"
                + "           AND cdnls.outscanTimestamp is null\n"
                + "           AND cdnls.uniqueresidentialitem_link_id = ?\n"
                + "         ORDER BY cdnls.inscanTimestamp DESC) lines\n"
                + "         where rownum = 1)";

        try {
            con = Transaction.getConnection();
            stmt = con.prepareStatement(sql);
            stmt.setLong(1, uisi.getId());

            rs = stmt.executeQuery();

            // If the item has no open scan, uisi is left unchanged.
            if (rs.next()) {
                int idx = 1;
                uisi.setClientDelNoteNumber(rs.getLong(idx++));
                uisi.setClientDelNoteSeqNumber(rs.getInt(idx++));
                uisi.setBatchColorHexa(rs.getString(idx++));
                uisi.setBatchID(rs.getLong(idx++));
                uisi.setBatchCode(rs.getString(idx++));
                uisi.setBatchNumber(rs.getLong(idx++));
                uisi.setBatchDate(rs.getDate(idx++));

                // A NULL master batch is stored as -1 rather than the 0 that getLong returns.
                long id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    uisi.setMasterBatchID(id);

                } else {
                    uisi.setMasterBatchID(-1);
                }

                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    uisi.setMasterBatchNumber(id);
                } else {
                    uisi.setMasterBatchNumber(-1);
                }
            }

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }

        }
    }

    /**
     * Get the client of the unique residential item
     *
     * @param uniqueResidentialItemId id of the unique residential item
     * @return the client
     * @throws ServerArchipelException -
     */
    public Client getClientInfoForUniqueResidentialItem(long uniqueResidentialItemId) throws ServerArchipelException {
        // The connection is taken from Transaction and only rs and stmt are closed here.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Client client = null;

        try {
              String sqlStatement = "SELECT c.client_id, c.clientnumber, c.name \n" +
                                    "FROM uniqueresidentialitem uri, client c \n"+
                                    "WHERE uri.uniqueresidentialitem_id = ? \n" +
                                    "      AND uri.client_id = c.client_id";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, uniqueResidentialItemId);
            rs = stmt.executeQuery();
            // Returns null when the item or its client is not found.
            if (rs.next()) {
                client = new Client(rs.getLong(1));
                client.setClientNumber(rs.getLong(2));
                client.setName(rs.getString(3));

            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return client;

    }
    
    /**
     * get the uniqueResidentialItem ID for the IDCODE
     *
     * @param IDCODE primary ID of the product
     * @param webUserPlantID active plantID of the web user
     * @param clientID client to which you want to attach
     * @return the uniqueResidentialItem ID for the IDCODE if found, otherwise a negative code
     * @throws ServerArchipelException -
     */

    public long existsUniqueResidentialItemForIDcode(String IDCODE, long webUserPlantID, long clientID, boolean seqOne,
                                                    long customerID, UniqueIdConfiguration foundConfiguration) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long result = -1;
        int noOfItems = 0;
        // A business unit in the configuration takes priority: its plant is used instead of the
        // web user's plant. Either way exactly one value is bound at parameter 2.
        boolean foundBUFromConfig = foundConfiguration.getBusinessUnit() != null && foundConfiguration.getBusinessUnit().getID() > 0;

        try {
            String sqlStatement = "select uri.uniqueresidentialitem_id,uri.client_id,\n" 
            					+ "(select urip.uniqueresidentialitem_id from uniqueresidentialitemproduct urip\n" 
            					+ " where urip.uniqueresidentialitem_id = uri.uniqueresidentialitem_id)\n"
            					+ ",(select c.customer_id from client c where c.client_id = uri.client_id)\n"
            					+ "from uniqueresidentialitem uri,businessunit bu\n" 
            					+ "where uri.primaryid = ?\n"
            					+ ((seqOne) ? ("and uri.sequencenumber = 1\n") : (""))
            					+ "and uri.businessunit_id = bu.businessunit_id\n";
            

            if (foundBUFromConfig) {
            	sqlStatement += "and bu.plant_id = (select plant_id from businessunit where businessunit_id = ?)";
            } else {
            	sqlStatement += "and bu.plant_id = ?";
            }
            
            stmt = con.prepareStatement(sqlStatement);
            stmt.setString(1, IDCODE);
            
            if (foundBUFromConfig) {
            	stmt.setLong(2, foundConfiguration.getBusinessUnit().getID());
            } else {
            	stmt.setLong(2, webUserPlantID);
            }

            rs = stmt.executeQuery();
            long item_clientID = -1;
            long uniqueProdID = -1;
            long item_customerID = -1;

            // More than one matching row is ambiguous, so the search stops at the second row and
            // returns -2. With a single row, its checks set the result. No rows leaves -1.
            while (rs.next()) {
                if (++noOfItems == 2) // it still makes no sense to give information to the client if we found 2 or more unique items for this IDCODE
                {
                    return -2;
                }

                item_clientID = rs.getLong(2);
                uniqueProdID = rs.getLong(3);
                item_customerID = rs.getLong(4);
                
                // Checks run in priority order. A different customer gives -5. A different client
                // gives -3, unless clientID is -1, which accepts any client. An existing product
                // link gives -4. Only when none of these applies is the item id returned.
                if (item_customerID != customerID) {
                	result = -5;
                } else if (item_clientID != clientID && clientID != -1) {
                    result = -3;
                } else if (uniqueProdID != 0) {
                    result = -4;
                } else {
                    result = rs.getLong(1); // found unique item for this ID code, with the same client as the clientID
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return result;
    }

    /**
     * Same lookup and result codes as existsUniqueResidentialItemForIDcode, but by secondary id,
     * always scoped by the web user's plant, with no sequence filter.
     */
    public long existsSecondaryUniqueResidentialItemForIDcode(String IDCODE, long webUserPlantID, long clientID, long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long result = -1;
        int noOfItems = 0;

        try {
            String sqlStatement = "select sri.uniqueresidentialitem_id,uri.client_id,\n" 
            					+ "(select urip.uniqueresidentialitem_id from uniqueresidentialitemproduct urip\n"
            					+ "where urip.uniqueresidentialitem_id = sri.uniqueresidentialitem_id)\n," 
            					+ "(select c.customer_id from client c where c.client_id = uri.client_id)\n"
            					+ "from secondaryidresidentialitem sri ,businessunit bu,uniqueresidentialitem uri \n"
            					+ "where sri.secondaryid = ?\n" 
            					+ "and bu.businessunit_id = sri.businessunit_id\n" 
            					+ "and bu.plant_id = ?\n"
            					+ "and sri.uniqueresidentialitem_id = uri.uniqueresidentialitem_id";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setString(1, IDCODE);
            stmt.setLong(2, webUserPlantID);

            rs = stmt.executeQuery();

            long item_clientID = -1;
            long item_customerID = -1;

            while (rs.next()) {
                if (++noOfItems == 2) // it still makes no sense to give information to the client if we found 2 or more unique items for this IDCODE
                {
                    return -2;
                }

                item_clientID = rs.getLong(2);
                item_customerID = rs.getLong(4);
                
                if (item_customerID != customerID) {
                	result = -5;
                } else if (item_clientID != clientID && clientID != -1) {
                    result = -3;
                } else {
                	// The value is read only so that wasNull() can tell whether a product row
                	// exists. NULL means the item is free.
                	rs.getLong(3);

                    if (!rs.wasNull()) {
                        result = -4;
                    } else {
                        result = rs.getLong(1); // found unique item for this ID code, with the same client as the clientID
                    }
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return result;
    }
    
    /**
     * Gets the unique garments for the web based on filter criteria
     * @param sc
     * @param filters 
     * 				[0] = filter type <br/>
     * 				[1] = comma separated values <br> <br> filter type:<br>
     * 				1 = stay ids
     * @param countOnly
     * @param webLanguagesDTO object which contains the initial configured language and the chosen language
     * @return List
     * @throws ServerArchipelException -
     */
    public List getUniqueGarmentsForWeb(SelectionCriteria sc,List filters, boolean countOnly, WebLanguagesDTO webLanguagesDTO) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List al = null;       	      
        boolean showLongProductDescription = systemSettingsAndModulesMgr.getBooleanSettingValue("SHOWLONGPRODUCTDESC");
               
        try {
        	
        	// Filtering on ID switches the product join to a left outer join, so items with no
        	// uniqueresidentialitemproduct row can still be found by id. Otherwise only items with
        	// a product row are listed.
        	boolean leftOuterJoin = false;
        	if (sc.getConditionForField("ID") != null) {
        		leftOuterJoin = true;
        	}
        		
            // countOnly builds the same FROM/WHERE with only count(1). It therefore needs none of
            // the language binds used by the select list.
            String sqlStatement = ((countOnly) ? ("select count(1)\n ")
                    : "select a.uniqueresidentialitem_id,\n"
                    + "       a.primaryid,\n"
                    + "       COALESCE(plpc.customdescription,\n"
                    + getProductDescription(showLongProductDescription) + ") product, \n"
                    + getCFsDescriptionSubSelectForWeb("g.finishingmethod_id", "finishingmethod") + ", \n"
                    + "       (select count(fg.code)\n"
			        + "          from flag fg \n"
			        + "         where fg.flag_id in(select fg1.flag_id from uniqueresidentialitemflag fg1 where a.uniqueresidentialitem_id =fg1.uniqueresidentialitem_id\n"                   
			        + "                             and fg1.startdate <= sysdate)\n"
			        + "           and fg.useinwebapplication = 'Y'),\n"			       
			        + "       (select max(fg.code)\n"
			        + "          from flag fg \n"
			        + "         where fg.flag_id in(select fg1.flag_id from uniqueresidentialitemflag fg1 where a.uniqueresidentialitem_id =fg1.uniqueresidentialitem_id\n"
			        + "                             and fg1.startdate <= sysdate)\n"
			        + "           and fg.useinwebapplication = 'Y'),\n"			  
                    + getCFsDescriptionSubSelectForWeb("a.stay_id", "stay") + ", \n"
                    + "       a.lastinscandate,\n"
                    + "       a.lastoutscandate,\n"
                    + "       p.code,\n"
                    + getCFsDescriptionSubSelectForWeb("s.sizedefinition_id", "sizedefinition") + ", \n"
                    + "       a.numberofwashes,\n"
                    + "       a.price,\n"
                    + getCFsDescriptionSubSelectForWeb("(select max(fg.flag_id) from flag fg where fg.flag_id in(select fg1.flag_id from uniqueresidentialitemflag fg1 where a.uniqueresidentialitem_id =fg1.uniqueresidentialitem_id\n   \t\tand fg1.startdate <= sysdate)\n\t\t\t\tand fg.useinwebapplication = 'Y')", "flag") + ", \n"
                    + getCFsDescriptionSubSelectForWeb("coalesce(e.specificcolor_id, p.color_id)", "color") + ", \n"
                    + getCFsDescriptionSubSelectForWeb("coalesce(e.specificwashingprocess_id, p.washingprocess_id)", "washingprocess") + ", \n"
                    + "       c.name,\n"
                    + "       (select dp.roomnumber\n"
                    + "          from departmentroom dp\n"
                    + "         where dp.departmentroom_id = (select cr.departmentroom_id from clientresident cr where cr.client_id = a.client_id)),\n"
                    + "       a.numberofrewashes,\n"
                    + "       e.assigndate,\n"
                    + "       (select ris.clientdeliverynotenumber\n"
                    + "          from residentialitemscan ris\n"
                    + "         where ris.uniqueresidentialitem_link_id =\n"
                    + "               a.uniqueresidentialitem_id\n"
                    + "           and ris.residentialitemscan_id =\n"
                    + "               (select max(ris2.residentialitemscan_id)\n"
                    + "                  from residentialitemscan ris2\n"
                    + "                 where ris2.uniqueresidentialitem_link_id =\n"
                    + "                       a.uniqueresidentialitem_id)),\n"
                    + "       (select ris3.scantimestamp\n"
                    + "          from residentialitemscan ris3\n"
                    + "         where ris3.uniqueresidentialitem_link_id =\n"
                    + "               a.uniqueresidentialitem_id\n"
                    + "           and ris3.residentialitemscan_id =\n"
                    + "               (select max(ris4.residentialitemscan_id)\n"
                    + "                  from residentialitemscan ris4\n"
                    + "                 where ris4.uniqueresidentialitem_link_id =\n"
                    + "                       a.uniqueresidentialitem_id)),\n"                    
                    + "         a.stay_id,\n"
                    + "         C.CLIENTNUMBER,\n"
                    + "\t\t\t\t\tC.client_id,\n"
                    + "         a.remark\n");
                     
    
            sqlStatement = sqlStatement +
            		"  from uniqueresidentialitem a\n" +
    	              ((leftOuterJoin) ? ("left outer join") : ("inner join"))+ "(uniqueresidentialitemproduct e\n" +
    	            "  left outer join product p on e.product_id = p.product_id\n"+
    	            "  left outer join sizedefinition s on e.sizedefinition_id =\n" + 
    	            "                                      s.sizedefinition_id\n" + 
    	            "  left outer join finishingmethod g on e.finishingmethod_id =\n" + 
    	            "                                       g.finishingmethod_id) on a.uniqueresidentialitem_id = e.uniqueresidentialitem_id\n" +
    	            "  left outer join ( client c  \n"+
    	            "                     inner join  (clientresident clr inner join departmentroom dpr on dpr.departmentroom_id = clr.departmentroom_id )\n" +
    	            "                             on clr.client_id= c.client_id\n" +         
    	            "                     )on a.client_id = c.client_id\n" +
    	            "  left outer join productlistpercustomer plpc\n" +
    	            "    on plpc.product_id = e.product_id\n" +
    	            "   and plpc.sizedefinition_id = e.sizedefinition_id\n" +
    	            "   and plpc.finishingmethod_id = e.finishingmethod_id\n" +
    	            "   and plpc.customer_id = c.customer_id\n" +
    	            "  where 1=1 \n";

            //filter for stay ids
	       
            if(filters != null && filters.size() == 2){
	        	// filters must hold an Integer type at index 0 and a String at index 1. Any other
	        	// shape throws ClassCastException, which the catch below handles.
	        	int type = (Integer)filters.get(0);
	        	String values = (String)filters.get(1);
	        	if(type == 1){
	        		// only numeric ids go into the in-list
	        		StringBuilder stayIds = new StringBuilder();
	        		// A null value is appended as the text "null", which produces "in (null)" and
	        		// matches no rows.
	        		if (values == null) {
	        			stayIds.append(values);
	        		} else {
	        			for (String stayId : values.split(",")) {
	        				if (stayIds.length() > 0) {
	        					stayIds.append(',');
	        				}
	        				// Each value is parsed to a long before it is put into the SQL text,
	        				// so only numbers reach the in-list. A non-numeric entry, or an empty
	        				// one such as "1,,2", throws NumberFormatException. Example: " 12, 7"
	        				// becomes "12,7".
	        				stayIds.append(Long.parseLong(stayId.trim()));
	        			}
	        		}
	        		sqlStatement = sqlStatement.concat(" AND a.stay_id in (" + stayIds + ")\n");
	        	}
	        }
            
           SelectionCriteria.ConditionObject co = sc.getConditionForField("customdescription");
           
           if (co != null) {
        	   // Both COALESCE arguments are the same sub-select, so this filter adds a single
        	   // language pair, bound below.
        	   String propertyName = " COALESCE( " + getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT") + ", " + getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT") + ")"; 
        	   String sqlDescriptionPLPC = getOneWhereClause("", "plpc.customdescription", co.getRelOperator(), (String)co.getValue(), true);
        	   String sqlDescription = getOneWhereClause("", propertyName, co.getRelOperator(), (String)co.getValue(), true);
        	   sqlStatement = sqlStatement.concat(" AND ( " + sqlDescription + " OR   " + sqlDescriptionPLPC + " ) ");
        	   // The condition is removed so that getSQLWhere does not render it again as a plain
        	   // column filter. This mutates the caller's SelectionCriteria.
        	   sc.removeCondition(co);
           }
           
           SelectionCriteria.ConditionObject coCode = sc.getConditionForField("customcode");
           
           if (coCode != null) {
        	   String sqlCode = getOneWhereClause("", "UPPER(plpc.customcode)", coCode.getRelOperator(), (String)coCode.getValue(), true);
        	   String sqlCodePLPC = getOneWhereClause("", "UPPER(UPPER(P.CODE) )", coCode.getRelOperator(), (String)coCode.getValue(), true);
        	   sqlStatement = sqlStatement.concat(" AND ( " + sqlCode + " OR   " + sqlCodePLPC + " ) ");
        	   // Same as above for customcode. This filter matches plpc.customcode or the product
        	   // code, upper-cased, and adds no bind parameters.
        	   sc.removeCondition(coCode);
           }
            
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }

            // The ORDER BY uses the "product" alias, which only exists in the full select. It is
            // left off for the count.
            sqlStatement = sqlStatement + ((countOnly) ? ("") : (" order by product, a.primaryid") );

            stmt = con.prepareStatement(sqlStatement);
            int startIndex = 1;
            
            if (!countOnly) {
                // Binds in SELECT-list order: each of the seven description sub-selects (product,
                // finishing method, stay, size, flag, color, washing process) takes the user
                // language then the plant language. Reordering the select list or adding a
                // sub-select shifts every later placeholder.
                stmt.setLong(startIndex++, webLanguagesDTO.getWebUserLanguageID());
                stmt.setLong(startIndex++, webLanguagesDTO.getWebUserPlantLanguageID());
                stmt.setLong(startIndex++, webLanguagesDTO.getWebUserLanguageID());
                stmt.setLong(startIndex++, webLanguagesDTO.getWebUserPlantLanguageID());
                stmt.setLong(startIndex++, webLanguagesDTO.getWebUserLanguageID());
                stmt.setLong(startIndex++, webLanguagesDTO.getWebUserPlantLanguageID());
                stmt.setLong(startIndex++, webLanguagesDTO.getWebUserLanguageID());
                stmt.setLong(startIndex++, webLanguagesDTO.getWebUserPlantLanguageID());
                stmt.setLong(startIndex++, webLanguagesDTO.getWebUserLanguageID());
                stmt.setLong(startIndex++, webLanguagesDTO.getWebUserPlantLanguageID());
                stmt.setLong(startIndex++, webLanguagesDTO.getWebUserLanguageID());
                stmt.setLong(startIndex++, webLanguagesDTO.getWebUserPlantLanguageID());
                stmt.setLong(startIndex++, webLanguagesDTO.getWebUserLanguageID());
                stmt.setLong(startIndex++, webLanguagesDTO.getWebUserPlantLanguageID());
            }      
            
            // The customdescription filter adds its own description sub-selects, bound right after
            // the select-list parameters. They must come before doBindVariables, whose
            // placeholders follow them in the WHERE clause.
            if (co != null) {
                stmt.setLong(startIndex++, webLanguagesDTO.getWebUserLanguageID());
                stmt.setLong(startIndex++, webLanguagesDTO.getWebUserPlantLanguageID());
            }
            
            if (sqlWhere != null) {
                doBindVariables(startIndex, stmt, sc);
            }

            rs = stmt.executeQuery();

            // The fetch size is only a capacity hint for the list; it does not limit the number of
            // rows.
            al = new ArrayList(rs.getFetchSize());
            int index = 1;

            while (rs.next()) {
                // A count query returns one row, so the result is a one-element list holding the
                // count.
                if (countOnly) {
                    int count = rs.getInt(1);
                    al.add(count);
                    return al;
                }
                
                index = 1;
                

                DTOUniqueResidentialItemWeb dto = new DTOUniqueResidentialItemWeb(rs.getLong(index++));

                dto.setPrimaryID(rs.getString(index++));
                dto.setProductDesc(rs.getString(index++));
                dto.setFinishingMethodDesc(rs.getString(index++));
                int flagCount = rs.getInt(index++);
                String flagCode = rs.getString(index++);
                // Flag code and description are shown only when exactly one active web flag
                // exists. With several, a localized "Multiple" is shown; with none, null.
                if (flagCount == 1) {
                	dto.setFlagCode(flagCode);
                } else if (flagCount > 1) {
                	dto.setFlagCode(getResourceBundle().getString("Multiple"));
                } else {
                	dto.setFlagCode(null);
                }
                dto.setStayDesc(rs.getString(index++));
                dto.setLastInScanDate(rs.getTimestamp(index++));
                dto.setLastOutScanDate(rs.getTimestamp(index++));
                dto.setProductCode(rs.getString(index++));
                dto.setSizeDefinitionDesc(rs.getString(index++));
                dto.setNumberOfWashes(rs.getInt(index++));
                dto.setPrice(rs.getInt(index++));
                String flagDesc = rs.getString(index++);
                if (flagCount == 1) {
                	dto.setFlagDesc(flagDesc);
                }
                dto.setColorDesc(rs.getString(index++));
                dto.setWashingProcessDesc(rs.getString(index++));
                dto.setClientName(rs.getString(index++));
                dto.setRoomNumber(rs.getString(index++));
                dto.setNumberOfRewashes(rs.getInt(index++));
                dto.setAssignDate(rs.getDate(index++));
                dto.setLastClientDelNoteNumber(rs.getLong(index++));
                dto.setScanDate(rs.getTimestamp(index++));
                dto.setStayID(rs.getLong(index++));
                dto.setClientNumber(rs.getLong(index++));
                dto.setClientID(rs.getLong(index++));
                dto.setRemark(rs.getString(index++));
                // Whole weeks since assignment, using integer division. Example: 20 days gives 2.
                dto.setWeeksInUse(ABSDateUtils.getDaysBetween(Date.valueOf(LocalDate.now()), dto.getAssignDate())/7);

                al.add(dto);
            }

            return al;

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Reached only when an exception was handled. It returns null, or a partly filled list if
        // the failure came while reading rows.
        return al;
    }
    private String getProductDescription(boolean showLongProductDescription) {
		return showLongProductDescription ? getCFsLongDescriptionSubSelectForWeb("P.PRODUCT_ID", "PRODUCT") 
										  : getCFsDescriptionSubSelectForWeb("P.PRODUCT_ID", "PRODUCT");
	}
}
