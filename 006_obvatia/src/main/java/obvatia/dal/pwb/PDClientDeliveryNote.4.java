package obvatia.dal.pwb;

import obvatia.bl.ABSModules;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.pwb.Batch;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WarningException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSStringUtils;
import obvatia.util.ProcessCancelledException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDClientDeliveryNote extends PersistenceDelegate<ClientDeliveryNote>
{

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr; 
    
    /*
     * Beginning of Extra SQL Methods
     **/
  
    public DistributionPoint getDistributionPoint(long clientDeliveryNoteID) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            // The second column comes from the resident's department room and the first from the
            // private person; when both are non-null the department room point wins, because it is
            // assigned last.
            String sqlStatement = "select c.distributionpoint_id,d.distributionpoint_id " +
                  "from clientdeliverynote a " +
                  "left outer join (clientresident b left outer join departmentroom d on b.departmentroom_id = d.departmentroom_id) on a.client_link_id = b.client_id " +
                  "left outer join clientprivateperson c on a.client_link_id = c.client_id " +
                  "where a.clientdeliverynote_id = ? ";
            
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, clientDeliveryNoteID);
            rs = stmt.executeQuery();
            // No delivery note with this ID gives null.
            if (!rs.next())
                return null;

            DistributionPoint dp = null; 
            
            long id1 = rs.getLong(1);
            if (!rs.wasNull())
                dp = new DistributionPoint(id1); 
            
            long id2 = rs.getLong(2);
            if (!rs.wasNull())
                dp = new DistributionPoint(id2); 
            
            // dp is still null here when neither join matched.
            genericLoadInfo(dp);
            
            return dp;
            
        }
        catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);    
        }
        finally
        {
            DbUtils.close(rs,stmt);
        }
        // Reached only after ExceptionHandlerServer.handle returns without throwing, so a handled
        // failure yields null.
        return null;
    }
    
    @Override
    public List getCollectionForSearchField(SelectionCriteria sc) throws ServerArchipelException
    {
        return dynamicGetCollection(sc);
    }

    /**
     * Dynamic load the objects from the database depending on the selection criteria
     * parameters.
     */
    @Override
    @SuppressWarnings("unchecked")
    public List dynamicGetCollection(SelectionCriteria sc) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        // Both module flags decide which columns and joins are added below, and the row-reading
        // loop must check the same flags so that column positions stay aligned.
        boolean hasINTERNALCALC = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);
        boolean hasRESIDENTDELNOTE = systemSettingsAndModulesMgr.hasModule(ABSModules.RESIDENTDELNOTE);
        
        try
        {
            SelectionCriteria.ConditionObject co = null;

                // -1 means no filter. The condition is taken out of sc so that getSQLWhere does
                // not turn this pseudo-field into a column condition.
                long filterForProcessingOrInvoiceingBU = -1;
                co =  sc.getConditionForField("FILTERFORPROCESSINGORINVOICEINGBU");
                if (co!=null)
                {
                    // Only a positive value turns on the filter; zero or negative values leave it
                    // at -1, but the condition is still removed.
                    if((Long)(co.getValue())>0)
                            filterForProcessingOrInvoiceingBU= (Long)(co.getValue());
                    sc.removeCondition(co);
                }
                
                long filterForProcessingOrInvoiceingOrInternalBU = -1;
                co =  sc.getConditionForField("FILTERFORPROCESSINGORINVOICEINGORINTERNALBU");
                if (co!=null)
                {
                    // Any non-null value is taken here, but the filter is applied only when it is
                    // greater than 0 (see below).
                    if(co.getValue()!=null)
                        filterForProcessingOrInvoiceingOrInternalBU= (Long) co.getValue();
                    sc.removeCondition(co);
                }
                
                // columns to select
                String sqlcolumns = " CDN.CLIENTDELIVERYNOTE_ID,\r\n"
                    + "                       CDN.CLIENTDELIVERYNOTENUMBER,\r\n"
                    + "                       B.BATCH_ID,\r\n"
                    + "                       B.YEAR,\r\n"
                    + "                       B.WEEK,\r\n"
                    + "                       B.BATCHNUMBER,\r\n"
                    + "                       CU.CUSTOMER_ID,\r\n"
                    + "                       CU.NAME,\r\n"
                    + "                       CL.CLIENT_ID,\r\n"
                    + "                       CL.NAME clName,\r\n"
                    + "                       CDN.NAME cdnName,\r\n"
                    + "                       CDN.CREATIONDATE,\r\n"
                    + "                       CDN.CLOSINGDATE,\r\n"
                    + "                       CDN.DELIVERYDATE,\r\n"
                    + "                       CL.CLIENTNUMBER,\r\n"
                    + "                       CDN.PRESORTNUMBER,\r\n" 
                    + "                       PROC_BU.BUSINESSUNIT_ID,\r\n" 
                    + "                       PROC_BU.CODE,\r\n" 
                    + "                       PROC_BU.DESCRIPTION \r\n" 
                    + (hasINTERNALCALC ? ", INTERNAL_PROC_BU.BUSINESSUNIT_ID ipbu, INTERNAL_PROC_BU.CODE ipbuCode, INTERNAL_PROC_BU.DESCRIPTION ipbudesc " : "")
                    + (hasRESIDENTDELNOTE ? ", RESIDENTIAL_DN.PACKINGNOTE_ID resId, RESIDENTIAL_DN.NOTENUMBER  resNo" : "")
                    + ", CDN.INVOICEBUSINESSUNIT_ID ";
                // from and join conditions
                String sqlFromWhere = 
                    "from CLIENTDELIVERYNOTE CDN, BATCH B, CUSTOMER_LINK CU, CLIENT_LINK CL, BUSINESSUNIT PROC_BU "
                    + (hasINTERNALCALC ? ", BUSINESSUNIT INTERNAL_PROC_BU " : "")
                    + (hasRESIDENTDELNOTE ? ", PACKINGNOTE RESIDENTIAL_DN " : "")
                    + " where CDN.BATCH_ID = B.BATCH_ID "
                    + "and CDN.CLIENT_LINK_ID = CL.CLIENT_LINK_ID "
                    + "and  CDN.CUSTOMER_LINK_ID = CU.CUSTOMER_LINK_ID "
                    + " and CDN.PROCESSBUSINESSUNIT_ID = PROC_BU.BUSINESSUNIT_ID "
                    + (hasINTERNALCALC ? " and CDN.INTERNALPROCESSINGBU_ID = INTERNAL_PROC_BU.BUSINESSUNIT_ID (+) " : "")
                    + (hasRESIDENTDELNOTE ? " and CDN.PACKINGNOTE_ID = RESIDENTIAL_DN.PACKINGNOTE_ID (+) " : "");

                // add the filtering conditions
                boolean addProcBuFilter=true;
                // Each filter that is applied replaces the default restriction to the current
                // business unit. If both filters are set, both ANDed blocks apply.
                if(filterForProcessingOrInvoiceingBU>0)
                {
                    sqlFromWhere+=" AND (CDN.PROCESSBUSINESSUNIT_ID = ? OR \n" +
                                   "      CDN.INVOICEBUSINESSUNIT_ID = ? OR \n" +
                                   "      EXISTS (SELECT 1 FROM clientdeliverynoteline cdnl WHERE cdnl.clientdeliverinote_id = cdn.clientdeliverynote_id AND cdnl.invoicebusinessunit_id = ?)) \n"; 
                    addProcBuFilter=false;
                }
                
                if(filterForProcessingOrInvoiceingOrInternalBU>0)
                {
                    sqlFromWhere+=" AND (CDN.PROCESSBUSINESSUNIT_ID = ? OR \n" +
                                    "      CDN.INVOICEBUSINESSUNIT_ID = ? OR \n" +
                                    "      CDN.INTERNALPROCESSINGBU_ID = ? OR \n" +
                                    "      EXISTS (SELECT 1 FROM clientdeliverynoteline cdnl WHERE cdnl.clientdeliverinote_id = cdn.clientdeliverynote_id AND cdnl.invoicebusinessunit_id = ?) \n" +
                                    "     ) \n";
                    addProcBuFilter=false;                    
                }
                
                // Default: only notes processed by the current business unit, or internally
                // processed by it when INTERNALCALC is active.
                if (addProcBuFilter)
                    sqlFromWhere+=   (hasINTERNALCALC ? " and (CDN.PROCESSBUSINESSUNIT_ID = ? or CDN.INTERNALPROCESSINGBU_ID = ?) " : " and CDN.PROCESSBUSINESSUNIT_ID = ? ");
                
                // adding the dynamic query criteria
                String sqlWhere = getSQLWhere(sc);
                if (sqlWhere != null)
                    sqlFromWhere = sqlFromWhere.concat(" AND "+sqlWhere);

                /****************************  construct query ******************************/
                String sqlStatement = "select " + sqlcolumns + sqlFromWhere;

                /*****************************************************************************/
                // prepare the statement for the dynamic query
                String sqlToEx = persistenceDelegateHelper.prepareDynamicSql(sc, sqlFromWhere, "", "CDN.CLIENTDELIVERYNOTE_ID", this, sqlStatement);
                
                // The bind order below must follow the order in which the placeholders were
                // appended: the first filter (3), then the second filter (4), then the default
                // filter (1 or 2), then the dynamic criteria starting at index, then the row-load
                // variables.
                stmt = con.prepareStatement(sqlToEx, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

                // set business unit ids to filter
                int index = 1;

                if(filterForProcessingOrInvoiceingBU>0 )
                {
                        stmt.setLong(index++, filterForProcessingOrInvoiceingBU);
                        stmt.setLong(index++, filterForProcessingOrInvoiceingBU);
                        stmt.setLong(index++, filterForProcessingOrInvoiceingBU);
                }
                
                if (filterForProcessingOrInvoiceingOrInternalBU>0)
                {
                        stmt.setLong(index++, filterForProcessingOrInvoiceingOrInternalBU);
                        stmt.setLong(index++, filterForProcessingOrInvoiceingOrInternalBU);
                        stmt.setLong(index++, filterForProcessingOrInvoiceingOrInternalBU);
                        stmt.setLong(index++, filterForProcessingOrInvoiceingOrInternalBU);
                }
                
                if (addProcBuFilter)                    
                {
                    stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
                    if (hasINTERNALCALC)
                       stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
                }
                
                // set binding vars for criteria
                if (sqlWhere != null) doBindVariables(index, stmt, sc);
                
                // set binding var for row loading
                doBindRowLoadVariables(stmt, sc);

                rs = stmt.executeQuery();

                al = new ArrayList(rs.getFetchSize());

                // For a count select the single row holds the count and is returned at once. If it
                // has no row, processing falls through to the normal loop.
                if (isCountSelect(sc))
                    if (rs.next())
                    {
                        al.add(Long.valueOf(rs.getLong(1)));
                        return al;
                    }

                // Columns are read strictly by position in the order of sqlcolumns. Every branch
                // for a null ID must advance index past that entity's remaining columns so the
                // later reads stay aligned.
                while (rs.next())
                {
                    index = 1;

                    long id = rs.getLong(index++);
                    ClientDeliveryNote cdn = new ClientDeliveryNote(id);
                    cdn.setNoteNumber(rs.getLong(index++));
                    id = rs.getLong(index++);

                    // A null batch ID skips year, week and batch number.
                    if (!rs.wasNull())
                    {
                            cdn.setBatch(new Batch(id));
                            cdn.getBatch().setYear(rs.getInt(index++));
                            cdn.getBatch().setWeek(rs.getInt(index++));
                            cdn.getBatch().setBatchNumber(rs.getLong(index++));
                    }
                    else
                    {
                            cdn.setBatch(null);
                            index++;
                            index++;
                            index++;
                    }

                    id = rs.getLong(index++);

                    if (!rs.wasNull())
                    {
                            cdn.setCustomer(new Customer(id));
                            cdn.getCustomer().setName(rs.getString(index++));
                    }
                    else
                    {
                            cdn.setCustomer(null);
                            index++;
                    }

                    id = rs.getLong(index++);
                    if (!rs.wasNull())
                    {
                            cdn.setClient(new Client(id));
                            cdn.getClient().setName(rs.getString(index++));
                    }
                    else
                    {
                            cdn.setClient(null);
                            index++;
                    }

                    cdn.setName(rs.getString(index++));
                    cdn.setCreationDate(rs.getTimestamp(index++));
                    cdn.setClosingDate(rs.getTimestamp(index++));
                    cdn.setDeliveryDate(rs.getDate(index++));

                    // The client number is stored only when a client object exists; otherwise its
                    // column is skipped.
                    if (cdn.getClient() != null)
                        cdn.getClient().setClientNumber(rs.getLong(index++));
                    else
                        index++;
                    cdn.setPresortNumber(rs.getInt(index++));

                    id = rs.getLong(index++);
                    if (!rs.wasNull())
                    {
                            cdn.setProcessBU(new BusinessUnit(id));
                            cdn.getProcessBU().setCode(rs.getString(index++));
                            cdn.getProcessBU().setDescription(rs.getString(index++));
                    }
                    else
                    {
                            index++;
                            index++;
                            index++;
                    }
                    
                    // This block is present only when the matching columns were selected, in the
                    // same position as in sqlcolumns.
                    if (hasINTERNALCALC)
                    {
                        id = rs.getLong(index++);
                        if (!rs.wasNull())
                        {
                                cdn.setInternalProcessingBU(new BusinessUnit(id));
                                cdn.getInternalProcessingBU().setCode(rs.getString(index++));
                                cdn.getInternalProcessingBU().setDescription(rs.getString(index++));
                        }
                        else
                        {
                                index++;
                                index++;
                        }
                    }

                    if (hasRESIDENTDELNOTE)
                    {
                    
                        id = rs.getLong(index++);
                        if (!rs.wasNull())
                        {
                            cdn.setPackingNote(new PackingNote(id));
                            cdn.getPackingNote().setNoteNumber(rs.getLong(index++));
                        }
                        else
                        {
                            index++;
                        }
                    }
                    
                    // INVOICEBUSINESSUNIT_ID is always the last selected column.
                    id = rs.getLong(index++);
                    if (!rs.wasNull())
                        cdn.setInvoiceBU(new BusinessUnit(id));
                    
                    al.add(cdn);
                }
                // In case no results were returned from the above, we query again by the note number only. If this returned a result, compare the search criteria
                boolean noRecordsFound=false;
                // With no hits, the note is looked up again by its number alone to tell the user
                // which criterion excluded it. This branch always ends in a WarningException, even
                // when errorMsg stays empty.
                if (al==null || al.isEmpty())
                    noRecordsFound = true;
                if (noRecordsFound)
                {
                    String errorMsg="";
                    String newSqlStatement = "select distinct CDN.CLIENTDELIVERYNOTE_ID";
                    int noOfCond = sc.getNoConditions();
                    // If no condition is on noteNumber, this stays 0 and the value of the first
                    // condition is used as the note number.
                    int saveIndexCdnNumber = 0;
                    StringBuilder builder = new StringBuilder(newSqlStatement);
                    // Each condition other than noteNumber adds one selected column, in condition
                    // order. The result column for condition i is therefore read at
                    // posToTakeObject, which starts at 2 after the ID.
                    for (int i = 0; i<noOfCond; i++)
                    {
                        // take cdn number from conditions and do not take the condition in search string
                        if (sc.getField(i).equals("noteNumber"))
                            saveIndexCdnNumber=i;
                        else
                        ABSStringUtils.concatenateStringsToStringBuilder(builder, new String[] {", ", getDBColumnByProperty(sc.getField(i))});
                    }
                    newSqlStatement=builder.toString();

                    String newSqlTable = " from CLIENTDELIVERYNOTE CDN, BATCH B, CUSTOMER_LINK CU, CLIENT_LINK CL  ";

                    // Restricted to the current business unit only; the BU filters of the main
                    // query are not applied here.
                    newSqlTable+=" where CDN.BATCH_ID = B.BATCH_ID " +
                                "and CDN.CLIENT_LINK_ID = CL.CLIENT_LINK_ID and  CDN.CUSTOMER_LINK_ID = CU.CUSTOMER_LINK_ID " +
                                "and CDN.PROCESSBUSINESSUNIT_ID = ? AND ";
                    newSqlTable+= getDBColumnByProperty("noteNumber") + " = ? ";

                    newSqlStatement = newSqlStatement + newSqlTable;

                    // The first statement is closed before stmt is reassigned. The old ResultSet
                    // is replaced without an explicit close.
                    DbUtils.close(stmt);
                    stmt = con.prepareStatement(newSqlStatement, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                    stmt.setLong(1, getSession().getCurrentBusinessUnit().getID());
                    stmt.setObject(2, sc.getValue(saveIndexCdnNumber));
                    rs = stmt.executeQuery();
                    // Only the first matching row is compared.
                    if (rs.next())
                    {
                        int posToTakeObject = 2;
                        for (int i = 0; i<noOfCond; i++)
                        {
                            // posToTakeObject advances for every non-noteNumber condition,
                            // including fields that are not checked, so the positions keep
                            // matching the select list.
                            if (i!=saveIndexCdnNumber)
                            {
                                if (sc.getField(i).equals("origin"))
                                {
                                    // the origin is numeric
                                    int wanted_origin = (Integer) sc.getValue(i);
                                    long real_origin = rs.getInt(posToTakeObject);
                                    // the origin must match:
                                    if (wanted_origin!=real_origin && sc.getRelOperator(i)==1 ||
                                        wanted_origin==real_origin && sc.getRelOperator(i)==2)
                                        errorMsg += "\n -  "+getResourceBundle().getString("msgCDNOrigin");
                                }
                                else
                                // now check the closing date and delivery date
                                if (sc.getField(i).equals("closingDate"))
                                {
                                    java.sql.Date wantedDate = (java.sql.Date) sc.getValue(i);
                                    java.sql.Date realDate = rs.getDate(posToTakeObject);
                                    // the date must match the condition:
                                    if (!(realValueMatchWantedValue(sc.getRelOperator(i), wantedDate, realDate)))
                                        errorMsg += "\n -  "+getResourceBundle().getString("msgCDNClosingDate");
                                }
                                else
                                if (sc.getField(i).equals("deliveryDate"))
                                {
                                    java.sql.Date wantedDate = (java.sql.Date) sc.getValue(i);
                                    java.sql.Date realDate = rs.getDate(posToTakeObject);
                                    // the date must match the condition:
                                    if (!(realValueMatchWantedValue(sc.getRelOperator(i), wantedDate, realDate)))
                                        errorMsg += "\n -  "+getResourceBundle().getString("msgCDNDeliveryDate");
                                }
                                posToTakeObject++;
                            }
                        }
                    }
                    else
                        // delivery note number doesn't exists; no result
                        errorMsg = "\n - "+getResourceBundle().getString("msgCDNnotxists");
                    
                    throw new WarningException(errorMsg,"");
                }
                
        }
        catch (ProcessCancelledException pce)
        {}
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
            // The WarningException from the fallback lookup also ends up here and passes through
            // ExceptionHandlerServer.handle.
            return null;
        }

        finally
        {
            // Closing is wrapped separately so a failure while closing does not replace the result
            // already produced.
            try
            {
                DbUtils.close(rs, stmt);
            }
            catch(Exception e)
            {
                ExceptionHandlerServer.handle(e);
            }
        }
        return al;
    }
	
	/**
	 * @param batchID
	 * @return The number of ClientDeliveryNotes in the referenced batch
	 * @throws ServerArchipelException
	 */
	public int getNumberOfClientDelNotesInBatch(long batchID, int cdnOrigin) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try
        {
        	String sqlStatement = " SELECT COUNT(CDN.CLIENTDELIVERYNOTE_ID) \n" +
						" FROM CLIENTDELIVERYNOTE CDN \n" +
						" WHERE CDN.BATCH_ID = ? ";
        	
        	// -1 means all origins
        	if (cdnOrigin != -1)
    				sqlStatement += " AND CDN.ORIGIN = ? ";
    			
            stmt = con.prepareStatement(sqlStatement);
            
            int idx = 1;
            stmt.setLong(idx++, batchID);
            // The origin placeholder is bound only when it was added to the SQL, so idx stays in
            // step with the statement.
            if (cdnOrigin != -1)
            	stmt.setInt(idx++, cdnOrigin);
            
            rs = stmt.executeQuery();
            if (!rs.next())
                return -1;

            
            // COUNT always yields one row, so with a valid batch this is 0 or more.
            return rs.getInt(1);
            
        }
        catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);    
        }
        finally
        {
            DbUtils.close(rs,stmt);
        }
        return -1;
    }
	
	public long getClientDelNoteIDInBatch(long clientID, long batchID, int origin) throws ServerArchipelException
	{
		// Considers closed notes as well.
		return getClientDelNoteIDInBatch(clientID, batchID, origin, false);
	}
	
    /**
     * Returns the first matching note ID, or -1 when none is found or a handled error occurs.
     * origin -1 means any origin.
     */
    public long getClientDelNoteIDInBatch(long clientID, long batchID, int origin, boolean onlyOpenCDNs) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // With empty boxes allowed, notes attached to another note are included as well. The
        // result is ordered by box number descending, so the highest box number is returned.
        boolean emptyBoxAllowed = systemSettingsAndModulesMgr.getBooleanSettingValue("EMPTYBOXALLOWED");        
        
        try
        {
            String sqlStatement = " select CDN.CLIENTDELIVERYNOTE_ID "+  
                    		"\t\tfrom CLIENTDELIVERYNOTE CDN"+
                            "   where CDN.CLIENT_LINK_ID = ? "+
                    		" \t and CDN.BATCH_ID = ? " + (!emptyBoxAllowed?
                    		"    and CDN.ADDITIONALTONOTE_ID is null ":"");
                                
            // -1 means all origins
            if (origin != -1)
            	sqlStatement = sqlStatement.concat(" and CDN.ORIGIN = ? ");

            // This adds no placeholder, so origin keeps bind position 3.
            if (onlyOpenCDNs)
            	sqlStatement = sqlStatement.concat(" and CDN.CLOSINGDATE is null ");
            
            if (emptyBoxAllowed)
            	sqlStatement = sqlStatement.concat(" order by CDN.BOXNUMBER desc");
            
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, clientID);
            stmt.setLong(2, batchID);
            if (origin != -1)
            	stmt.setInt(3, origin);
            
            rs = stmt.executeQuery();
            // Without EMPTYBOXALLOWED there is no ORDER BY, so when several notes match, which one
            // is returned is not fixed.
            if (!rs.next())
                return -1;

            
            return rs.getLong(1);
            
        }
        catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);    
        }
        finally
        {
            DbUtils.close(rs,stmt);
        }
        return -1;
    }

}
