/*
 * Maps tax groups between the TAXGROUP table and TaxGroup objects. The constructor sets the SQL
 * templates for the inherited create, store, load, remove and lock operations, and the other
 * methods query and update the tables that link tax groups to countries, states, products, product
 * groups, weighing categories, invoice line types and subtypes, special charges and customers.
 * Every method uses the connection from Transaction.getConnection(), so all statements run inside
 * the caller's current transaction. Most methods pass checked failures to ExceptionHandlerServer.
 * Several readers depend on readDataIntoObject, so their SELECTs must return taxgroup_id first and
 * then the remaining TABLE_FIELDS columns in order.
 */
package obvatia.dal.billing;

import obvatia.bl.DescriptionObject;
import obvatia.bl.HelperService;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.LedgerAcctsPerTurnovergroup;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.customer.Country;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.billing.DTOSuppressStateTaxForTaxGroup;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for TaxGroup, registered with Spring as a repository; Y/N flag columns
 * become booleans, and null foreign keys become null references.
 */
@Repository
public class PDTaxGroup extends PersistenceDelegate<TaxGroup>
{
    /**
     * Used only by getCollection, both to read the joined turnover group columns and to know how
     * many columns to skip when a left join returns no turnover group.
     */
    private PDTurnoverGroup pdTurnoverGroup;

    public PDTaxGroup()
    {
        super();
        // The column order is a contract: LOAD selects these columns, and readDataIntoObject reads
        // them starting at index 2 in this same order, so adding or moving a column means changing
        // both places.
        TABLE_FIELDS =
            " taxgroup_id, startdatetaxrate, oldtaxrate, taxrate, active, description "
                + " ,code, country_id, turnovergroup_id, systemuser_id, timestamp, exportcode "
                + " ,notallocatableturnover_id ";
        // Thirteen placeholders; createOrStore binds the new ID first and then the same twelve
        // values it binds for STORE.
        CREATE =
            "insert into TAXGROUP (taxgroup_id, startdatetaxrate, oldtaxrate, taxrate, active, description "
                + "\t, code, country_id, turnovergroup_id, systemuser_id, timestamp, exportcode "
                + "\t, notallocatableturnover_id) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        // The twelve SET placeholders come first and taxgroup_id is the thirteenth, which is why
        // createOrStore binds the ID last when it is not creating.
        STORE =
            "update TAXGROUP set startdatetaxrate = ?, oldtaxrate = ?, taxrate = ?, active = ?, "
                + " \tdescription = ?, code = ?, country_id = ?, turnovergroup_id = ?, systemuser_id = ?, timestamp = ?, "
                + " \texportcode = ?, notallocatableturnover_id = ?  "
                + " where taxgroup_id = ?";
        
        // loadInfo binds the ID as parameter 1, then reads the row starting at column 2 because
        // column 1 is taxgroup_id.
        LOAD = " select " + TABLE_FIELDS + "   from TAXGROUP  "
            + " where taxgroup_id  = ? ";
        REMOVE = "delete from TAXGROUP where taxgroup_id = ?";
        // FOR UPDATE locks the row until the surrounding transaction ends, while reading back the
        // last editing user and the change timestamp.
        LOCK_AND_GET_UPD_INFO =
            "select systemuser_id, timestamp from TAXGROUP "
                + "where taxgroup_id = ? for update";
        
    }

    /**
     * Loads tax groups that match the selection criteria, together with their country and both
     * turnover groups (each with its localized description and ledger accounts), using one joined
     * query.
     */
    @Override
    public ArrayList getCollection( SelectionCriteria sc )
        throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try
        {
            // Column layout: 1 to 14 are the tax group and country fields, then the TG1 turnover
            // group columns with their description subselect, then the same for TG2. The inner
            // join with COUNTRY drops any tax group that has no matching country row. The left
            // joins keep groups that lack either turnover group.
            String sqlStatement =
                "SELECT TAXGROUP.TAXGROUP_ID, TAXRATE, OLDTAXRATE, STARTDATETAXRATE, TAXGROUP.ACTIVE, TAXGROUP.DESCRIPTION, TAXGROUP.CODE, TAXGROUP.COUNTRY_ID, TAXGROUP.SYSTEMUSER_ID, TAXGROUP.TIMESTAMP, EXPORTCODE, COUNTRY.CODE, COUNTRY.DESCRIPTION, COUNTRY.DEFINETAX, "
                    + getGenericTableFields( "TG1", TurnoverGroup.class) + ", "
                    + PersistenceDelegate.getCFsDescriptionSubSelect(
						"TG1.TURNOVERGROUP_ID", "TURNOVERGROUP", "?")
                    + ", " + getGenericTableFields( "TG2", TurnoverGroup.class)
                    + ", "
                    + PersistenceDelegate.getCFsDescriptionSubSelect(
                    "TG2.TURNOVERGROUP_ID", "TURNOVERGROUP", "?") 
                    + "FROM COUNTRY, TAXGROUP"
                    + "\tLEFT OUTER JOIN TURNOVERGROUP TG1 ON TG1.TURNOVERGROUP_ID = TAXGROUP.TURNOVERGROUP_ID "
                    + " LEFT OUTER JOIN TURNOVERGROUP TG2 ON TG2.TURNOVERGROUP_ID = NOTALLOCATABLETURNOVER_ID"
                    + " WHERE COUNTRY.COUNTRY_ID = TAXGROUP.COUNTRY_ID ";
            // The base query already has a WHERE, so any criteria are appended with AND;
            // getDBColumnByPropertyName supplies the column names they use.
            String sqlWhere = getSQLWhere( sc );
            if (sqlWhere != null)
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            stmt = con.prepareStatement( sqlStatement );
			// Both description subselects contain a ? in the select list, and those come before
			// every where-clause placeholder. So the two language IDs take parameters 1 and 2, and
			// doBindVariables starts at 3.
			int idx = 1;
			stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
			stmt.setLong(idx++, getSession().getCurrentLanguage().getID());			
			if (sqlWhere != null)
            	doBindVariables(idx, stmt, sc);			
			rs = stmt.executeQuery();   				
			// The fetch size is only used as a starting capacity; the list still grows to hold
			// every row.
			al = new ArrayList(rs.getFetchSize());
			
            while (rs.next())
            {
				// idx is reset for each row, because the readers below advance it column by
				// column.
				idx = 1;
                // This query lists TAXRATE before OLDTAXRATE and STARTDATETAXRATE, unlike
                // TABLE_FIELDS, so the row is mapped here directly and not through
                // readDataIntoObject.
                long id = rs.getLong(idx++);
                TaxGroup taxgroup = new TaxGroup(id);
                
                taxgroup.setTaxRate(rs.getDouble(idx++));
                taxgroup.setOldTaxRate(rs.getDouble(idx++));
                taxgroup.setStartDateTaxRate(rs.getDate(idx++));
                taxgroup.setActive("Y".equals(rs.getString(idx++)));
                taxgroup.setDescription(rs.getString(idx++));
                taxgroup.setCode(rs.getString(idx++));
                // At this point the Country holds only its ID; the code, description and DEFINETAX
                // are filled from the joined COUNTRY columns just below.
                long countryID = rs.getLong(idx++);
                taxgroup.setCountry(new Country(countryID));
                taxgroup.setSystemUserID(rs.getLong(idx++));
                taxgroup.setTimestamp(rs.getTimestamp(idx++));
                taxgroup.setExportCode(rs.getString(idx++));
                
			    //and now country
                taxgroup.getCountry().setCode(rs.getString(idx++));
                taxgroup.getCountry().setDescription(rs.getString(idx++));
                // DEFINETAX is a Y/N flag, and any other value, including null, reads as false.
                taxgroup.getCountry().setDefineTax("Y".equals(rs.getString(idx++)));
            
				// The first TG1 column is the turnover group ID. wasNull must be checked right
				// after this getLong, before any other column is read.
				long idTurnoverGroup = rs.getLong(idx++);
	            if (rs.wasNull())
	            {
	                taxgroup.setTurnoverGroup( null );
	                // With no turnover group, the TG1 columns are skipped by count. Both branches
	                // must leave idx on the first TG2 column, so getTableFieldsCount() has to
	                // equal the columns read by readDataIntoObject plus the description column.
	                idx += pdTurnoverGroup.getTableFieldsCount();
	            }
	            else
	            {
	                taxgroup.setTurnoverGroup( new TurnoverGroup( idTurnoverGroup ) );
	                idx = pdTurnoverGroup.readDataIntoObject( rs, taxgroup.getTurnoverGroup(), idx);
	                taxgroup.getTurnoverGroup().addDescription(new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(idx++)));
	                // genericLoadAll runs one more load for each row that has a turnover group, so
	                // a large result set issues many extra queries.
	                taxgroup.getTurnoverGroup().setLedgerAccounts( genericLoadAll( idTurnoverGroup, LedgerAcctsPerTurnovergroup.class ) );	                
	            }
	            
				// Same handling as TG1, but for the group stored in NOTALLOCATABLETURNOVER_ID.
				long idNotAllocatableTurnoverGroup = rs.getLong(idx++);
	            if ( rs.wasNull() )
	            {
	                taxgroup.setNotAllocatableTurnoverGroup(null);
	                idx += pdTurnoverGroup.getTableFieldsCount();
	            }
	            else
	            {
	                taxgroup.setNotAllocatableTurnoverGroup( new TurnoverGroup( idNotAllocatableTurnoverGroup ));
	                idx = pdTurnoverGroup.readDataIntoObject( rs, taxgroup.getNotAllocatableTurnoverGroup(), idx);
	                taxgroup.getNotAllocatableTurnoverGroup().addDescription(new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(idx++)));
	                taxgroup.getNotAllocatableTurnoverGroup().setLedgerAccounts( genericLoadAll( idNotAllocatableTurnoverGroup, LedgerAcctsPerTurnovergroup.class ) );
	            }
	            al.add( taxgroup );
            }
        }
		catch (RuntimeException e)
		{
			// Runtime exceptions are rethrown unchanged; only checked exceptions go through
			// ExceptionHandlerServer.
			throw e;
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			// Only the result set and the statement are closed; the connection belongs to the
			// transaction and stays open for later calls.
			DbUtils.close(rs, stmt);
		}        
        return al;
    }

    /**
     * Fills an existing TaxGroup from the prepared LOAD statement, using the ID the object already
     * carries.
     */
    @Override
    public void loadInfo( PreparedStatement stmt, TaxGroup po )
        throws Exception
    {
		ResultSet rs = null;
		try
		{
	        TaxGroup taxgroup = po;
	    
	        stmt.setLong( 1, taxgroup.getID() );
	        rs = stmt.executeQuery();
	        // A missing row raises an SQLException with vendor code 1403, the same code
	        // createOrStore uses when an update changes nothing.
	        if ( !rs.next() )
			{
	            throw new SQLException("", "", 1403);
			}
	    
	        //  Set the info 
	        this.readDataIntoObject( rs, taxgroup, 2 );
    	}
    	finally
    	{
    		DbUtils.close(rs);
    	}
    }

    /**
     * Reads twelve consecutive columns starting at idx, in TABLE_FIELDS order without taxgroup_id,
     * and returns the index after the last one read. For example, idx 2 reads columns 2 to 13 and
     * returns 14. The country and turnover groups it sets carry only their IDs; loadDetails fills
     * them in.
     */
    @Override
    public int readDataIntoObject( ResultSet rs, TaxGroup po, int idx)
        throws SQLException
    {
        TaxGroup taxgroup = po;        
               		
        taxgroup.setStartDateTaxRate(rs.getDate(idx++));
		taxgroup.setOldTaxRate(rs.getDouble(idx++));
    	taxgroup.setTaxRate(rs.getDouble(idx++));
		taxgroup.setActive("Y".equals(rs.getString(idx++)));
		taxgroup.setDescription(rs.getString(idx++));
		taxgroup.setCode(rs.getString(idx++));
		long countryID = rs.getLong(idx++);
		taxgroup.setCountry(new Country(countryID));
		// A null TURNOVERGROUP_ID is read by getLong as 0, so wasNull, called immediately
		// afterwards, is what tells "no group" apart from an ID.
		long idTurnoverGroup = rs.getLong(idx++);
		if (rs.wasNull())
		{
			taxgroup.setTurnoverGroup(null);
		}
		else
		{
			taxgroup.setTurnoverGroup(new TurnoverGroup(idTurnoverGroup));
		}

    	// Here the column order follows TABLE_FIELDS: systemuser_id and timestamp come after
    	// turnovergroup_id, not before it.
    	taxgroup.setSystemUserID(rs.getLong(idx++));
    	taxgroup.setTimestamp(rs.getTimestamp(idx++));
    	taxgroup.setExportCode(rs.getString(idx++));
		
		long idNotAllocatableTurnoverGroup = rs.getLong(idx++);
		if (rs.wasNull())
		{
			taxgroup.setNotAllocatableTurnoverGroup(null);
		}
		else
		{
			taxgroup.setNotAllocatableTurnoverGroup(
				new TurnoverGroup(idNotAllocatableTurnoverGroup));
		}            
        return idx;
    }

    /**
     * Replaces the ID-only country and turnover group references set by readDataIntoObject with
     * fully loaded data; null references are left alone.
     */
    @Override
    public void loadDetails( TaxGroup po )
	throws ServerArchipelException
    {
        TaxGroup taxgroup = po;
        if ( taxgroup.getCountry() != null )
        {
            this.genericLoadInfo( taxgroup.getCountry() );
        }
        if ( taxgroup.getTurnoverGroup() != null )
        {
            this.genericLoadInfo( taxgroup.getTurnoverGroup() );
        }
		if (taxgroup.getNotAllocatableTurnoverGroup() != null )
		{
			this.genericLoadInfo(taxgroup.getNotAllocatableTurnoverGroup());
		}
    }

    /**
     * CREATE and STORE list the same twelve data columns in the same order, so one routine binds
     * both. Only where taxgroup_id goes differs: first for an insert, last for an update. It
     * returns the new ID for a create and 0 for a store.
     */
    public long createOrStore( PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation )
        throws Exception
    {
    	long id = 0;
        TaxGroup taxgroup = (TaxGroup) po;
        int index = 1;
        
        if(createOperation)
        {
        	// The next ID is fetched from the database before the insert and copied into the
        	// object, so the object already has its ID when executeUpdate runs.
        	id = this.getTableNextID(Transaction.getConnection(), "TAXGROUP");
            stmt.setLong(index++, id);
            po.setID(id);
        }
        
        stmt.setDate(index++, taxgroup.getStartDateTaxRate());
        stmt.setDouble(index++, taxgroup.getOldTaxRate());
        stmt.setDouble(index++, taxgroup.getTaxRate());
        // Stored as Y/N, matching the "Y".equals(...) test every reader in this class uses.
        stmt.setString(index++, taxgroup.isActive()? "Y" : "N");
        stmt.setString(index++, taxgroup.getDescription());
        stmt.setString(index++, taxgroup.getCode());
        
        // Missing references are bound as SQL NULL of type NUMERIC, not as 0, so readers find them
        // null through wasNull.
        if ( taxgroup.getCountry() == null )
        {
            stmt.setNull(index++, Types.NUMERIC);
        }
        else
        {
            stmt.setLong( index++, taxgroup.getCountry().getID() );
        }
        
        if ( taxgroup.getTurnoverGroup() == null )
        {
            stmt.setNull(index++, Types.NUMERIC);
        }
        else
        {
            stmt.setLong( index++, taxgroup.getTurnoverGroup().getID() );
        }
        
        // The stored user and timestamp always come from the sysUserID argument and the JVM clock,
        // not from the object's own fields.
        stmt.setLong( index++, sysUserID);
        stmt.setTimestamp( index++, Timestamp.valueOf( LocalDateTime.now() ) );
        stmt.setString(index++, taxgroup.getExportCode());
        
		if (taxgroup.getNotAllocatableTurnoverGroup() == null )
		{
			stmt.setNull(index++, Types.NUMERIC);
		}
		else
		{
			stmt.setLong( index++, taxgroup.getNotAllocatableTurnoverGroup().getID() );
		}
		
        // For an update, the ID fills the thirteenth placeholder, the WHERE clause of STORE.
        if (!createOperation)
        {
            stmt.setLong(index++, po.getID());
        }
        int rows = stmt.executeUpdate();
        // An update that matches no row, for example because the group was deleted in the
        // meantime, fails with vendor code 1403. An insert has no such check.
        if (!createOperation && rows == 0)
		{
			throw new SQLException("", "", 1403);
		}
        
        return id;
    }

    /**
     * Inserts a new row and returns the ID that createOrStore generated.
     */
    @Override
    public long create( PreparedStatement stmt, TaxGroup po, long sysUserID )
        throws Exception
    {
        return createOrStore(stmt, po, sysUserID, true);
    }

    /**
     * Updates the existing row; the ID createOrStore returns for updates (always 0) is discarded.
     */
    @Override
    public void store( PreparedStatement stmt, TaxGroup po, long sysUserID )
        throws Exception
    {
    	createOrStore(stmt, po, sysUserID, false);
    }

    /**
     * Builds one unsaved template TaxGroup for each country whose DEFINETAX is Y, ordered by
     * country code. Each has ID -1, an empty code and description, the current user, and a
     * timestamp shared by all entries.
     */
    public ArrayList loadDefaultTaxGroups()
        throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        Timestamp sysDate = Timestamp.valueOf( LocalDateTime.now() );
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try
        {
            stmt = con.prepareStatement( "SELECT COUNTRY_ID, CODE FROM COUNTRY where DEFINETAX = 'Y' ORDER BY CODE " );     
    	    
            rs = stmt.executeQuery();

            al = new ArrayList(rs.getFetchSize());
            
            while ( rs.next() )
            {
                // ID -1 marks a group that does not exist yet; updateRelatedTaxGroups and
                // updateORCreateRelatedTaxGroups bind -1 as NULL.
                TaxGroup taxgroup = new TaxGroup( -1L );
                taxgroup.setDescription( "" );
                taxgroup.setCode( "" );
                Country country = new Country( rs.getLong( 1 ) );
                country.setCode( rs.getString( 2 ) );
                taxgroup.setCountry( country );
                taxgroup.setSystemUserID( this.getSession().getSysUserProfile().getID() );
                taxgroup.setTimestamp( sysDate );
                al.add( taxgroup );
            }          
            
            
            // On success the list is returned here; the return after the finally block is reached
            // only if the exception handler returns instead of throwing.
            return (al);
            
        }
        catch ( Exception e )
        {
            ExceptionHandlerServer.handle( e );            
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        
        return al;
        
    }

    /**
     * Runs caller-supplied SQL that has a single parameter, the parent ID, and expects: column 1
     * (ignored), country ID, country code, tax group ID, code, description, DEFINETAX, system
     * user, timestamp. Returns an empty list when nothing matches.
     */
    public ArrayList loadRelatedTaxGroups( String sqlStatement, long parentID ) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmtLoadAll = null;
        ResultSet rs = null;
        try
        {

            stmtLoadAll = con.prepareStatement( sqlStatement );
            stmtLoadAll.setLong( 1, parentID );          
            
            rs = stmtLoadAll.executeQuery();
            
            ArrayList taxGroups = new ArrayList();
            
            // the first column is skipped, the values start at index 2
            
            int idx = 2;
            
            while ( rs.next() )
            {
                // idx restarts at column 2 for each row, because column 1 is never read.
                idx = 2;
                
                Country country = new Country( rs.getLong(idx++));
                country.setCode( rs.getString(idx++));
                
                long taxGroupID = rs.getLong(idx++);
                // A null tax group ID becomes -1, so a country without an assigned group still
                // appears in the list, as an unsaved placeholder.
                if ( rs.wasNull() )
                {
                    taxGroupID = -1L;
                }
                
                TaxGroup taxGroup = new TaxGroup( taxGroupID );
                
                taxGroup.setCode( rs.getString(idx++) );
                taxGroup.setDescription( rs.getString(idx++) );
                taxGroup.setCountry( country );
                taxGroup.getCountry().setDefineTax("Y".equals(rs.getString(idx++)));
                taxGroup.setSystemUserID( rs.getLong(idx++));
                taxGroup.setTimestamp( rs.getTimestamp(idx++) );
                
                
                taxGroups.add( taxGroup );
            }
            
            return taxGroups;
        }
        catch (Exception ex)
        {
            ExceptionHandlerServer.handle( ex );
            return null;
        }
        finally
        {
            try
            {
                if (stmtLoadAll != null)
                    stmtLoadAll.close();
                DbUtils.close(rs);
            }
            catch (Exception ex)
            {
                ExceptionHandlerServer.handle( ex );
            }
        }        
    }

    /**
     * Returns true when at least one TAXDEFINITION row links the given state, invoice line type
     * and tax group. It returns false when none does, and also when a handled error occurs.
     */
    public boolean existsTaxGroupForStateAndInvLineType( long statesID, 
            long invoiceLineTypeID,
            long taxGroupID )
    throws ServerArchipelException
    {
        String sqlStatement =
            "select count(1) " +
            "from TAXDEFINITION " +            
            " where TAXDEFINITION.STATES_ID = ? " +
			" and TAXDEFINITION.INVOICELINETYPE_ID = ? " +           
            " and TAXDEFINITION.TAXGROUP_ID = ? " ;
        
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            stmt = con.prepareStatement( sqlStatement );
            int idx = 1;
            stmt.setLong( idx++, statesID );            
            stmt.setLong( idx++, invoiceLineTypeID );
            stmt.setLong( idx, taxGroupID ); 
            rs = stmt.executeQuery();
            // A COUNT without GROUP BY always returns one row, so this branch applies only if the
            // driver returns nothing.
            if (!rs.next())
                return false;
            return rs.getLong(1) > 0;
        }
        catch ( Exception ex )
        {
            ExceptionHandlerServer.handle( ex );
            return false;
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }        
    }
    
    
    /**
     * Returns the tax groups defined for a state and an invoice line type. Column 1 must be
     * taxgroup_id, and the rest are read by readDataIntoObject from column 2.
     */
    public ArrayList loadStatesTaxGroups( long statesID, long invoiceLineType ) throws ServerArchipelException
    {
        // The invoice line type is concatenated into the SQL text as a number instead of being
        // bound; only the state ID is a parameter.
        String sqlStatement =
            "select " + getTableFields("TG") + 
            "  from TAXDEFINITION, TAXGROUP TG " +            
            " where TAXDEFINITION.STATES_ID = ? " +
			"\t\tAND TG.TAXGROUP_ID = TAXDEFINITION.TAXGROUP_ID " +
            "   AND TAXDEFINITION.INVOICELINETYPE_ID = "+ invoiceLineType;
        
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            stmt = con.prepareStatement( sqlStatement );
            stmt.setLong( 1, statesID );
            
            rs = stmt.executeQuery();
            
            ArrayList taxGroups = new ArrayList();            

            while ( rs.next() )
            {                
                TaxGroup taxGroup = new TaxGroup( rs.getLong( 1 ) );
                readDataIntoObject( rs, taxGroup, 2 );
                taxGroups.add( taxGroup );                
            }
            return taxGroups;
        }
        catch ( Exception ex )
        {
            ExceptionHandlerServer.handle( ex );
            return null;
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
    }


    /**
     * Runs caller-supplied SQL once for each tax group. Parameters: 1 parent ID, 2 country ID, 3
     * tax group ID (NULL for -1), 4 current user, 5 now. In update mode, 6 and 7 repeat the parent
     * and country IDs for the WHERE clause. All rows share one timestamp.
     */
    public void updateRelatedTaxGroups(  String sqlStatement, long parentID, ArrayList taxGroups, boolean update ) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        
        Timestamp sysDate = Timestamp.valueOf( LocalDateTime.now() );
        
        try
        {
            // A null list changes nothing.
            if ( taxGroups == null )
            {
                return;
            }            
            
            stmt = con.prepareStatement( sqlStatement );
            TaxGroup taxGroup;
            Iterator it = taxGroups.iterator();
            while ( it.hasNext() )
            {
                taxGroup = (TaxGroup) it.next();
                // A null element ends the whole method at that point, so the elements after it are
                // not written; updateORCreateRelatedTaxGroups skips such elements instead.
                if ( taxGroup == null )
                {
                    return;
                }
                
                // Each non-null element must have a country, because its ID is read here and again
                // in update mode.
                stmt.setLong( 1, parentID );
                stmt.setLong( 2, taxGroup.getCountry().getID() );
                
                if ( taxGroup.getID() != -1L )
                {
                    stmt.setLong( 3, taxGroup.getID() ); 
                }
                else
                {
                    stmt.setNull( 3, Types.NUMERIC );
                }

                stmt.setLong( 4, getSysUserID() );
				stmt.setTimestamp( 5, sysDate);
                if ( update )
                {
                    stmt.setLong( 6, parentID );
                    stmt.setLong( 7, taxGroup.getCountry().getID() );
                    
                }
                try
                {
                    stmt.executeUpdate();
                }
                catch ( SQLException sqle )
                {
                    // Vendor code 1403 becomes a NoDataFoundException that leaves the loop. Any
                    // other failure goes to the handler, and the loop moves on to the next element
                    // if the handler returns.
                    if ( sqle.getErrorCode() == 1403 )
                    {
                        throw new NoDataFoundException( "AA", "BB", sqle );
                    }
                    ExceptionHandlerServer.handle( sqle );
                }
            }
        }
        catch ( SQLException sqle )
        {
            ExceptionHandlerServer.handle( sqle );
        }
        finally
        {
            DbUtils.close(stmt);
        }
        
    }

    /**
     * Upserts one link row per tax group: it tries the update first and inserts only when no row
     * changed. Update parameters: 1 tax group ID or NULL, 2 user, 3 now, 4 parent ID, 5 country
     * ID. Insert parameters: 1 parent ID, 2 country ID, 3 tax group ID or NULL, 4 user, 5 now.
     */
    public void updateORCreateRelatedTaxGroups(  String updateStatement, String createStatement, long parentID, ArrayList taxGroups ) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmtUpdate = null;
        PreparedStatement stmtCreate = null;
        
        Timestamp sysDate = Timestamp.valueOf( LocalDateTime.now() );
        
        try
        {
            if ( taxGroups == null )
            {
                return;
            }            
            
            stmtUpdate = con.prepareStatement( updateStatement );
            stmtCreate = con.prepareStatement( createStatement );
            TaxGroup taxGroup;
            Iterator it = taxGroups.iterator();
            while ( it.hasNext() )
            {
                taxGroup = (TaxGroup) it.next();
                // Elements that are null or have no country are skipped, and the loop continues.
                if ( taxGroup == null || taxGroup.getCountry() == null  )
                {
                    continue;
                }
                
                if ( taxGroup.getID() != -1L )
                {
                    stmtUpdate.setLong( 1, taxGroup.getID() ); 
                }
                else
                {
                    stmtUpdate.setNull( 1, Types.NUMERIC );
                }
                stmtUpdate.setLong( 2, this.getSysUserID() );
                stmtUpdate.setTimestamp( 3, sysDate);
                
                stmtUpdate.setLong( 4, parentID );
                stmtUpdate.setLong( 5, taxGroup.getCountry().getID() );
                // Both statements are prepared once and their parameters are rebound for each
                // element. For example, with groups for countries A and B where only A already has
                // a row, A is updated and B is inserted.
                int noOfUpdatedRows = stmtUpdate.executeUpdate();
                if ( noOfUpdatedRows == 0 )
                {
                    stmtCreate.setLong( 1, parentID );
                    stmtCreate.setLong( 2, taxGroup.getCountry().getID() );
                    if ( taxGroup.getID() != -1L )
                    {
                        stmtCreate.setLong( 3, taxGroup.getID() ); 
                    }
                    else
                    {
                        stmtCreate.setNull( 3, Types.NUMERIC );
                    }
                    
                    stmtCreate.setLong( 4, getSysUserID() );
                    stmtCreate.setTimestamp( 5, sysDate);
                    stmtCreate.executeUpdate();
                }
            }
        }
        catch ( SQLException sqle )
        {
            ExceptionHandlerServer.handle( sqle );
        }
        finally
        {
            try
            {
                if (stmtCreate != null)
                    stmtCreate.close();
                if (stmtUpdate != null)
                    stmtUpdate.close();
            }
            catch (Exception ex)
            {
                ExceptionHandlerServer.handle( ex );
            }
        }
        
    }

    /**
     * Maps the property names used in SelectionCriteria to qualified columns in getCollection's
     * query, so every column named here must stay in that query's FROM list, whether from TAXGROUP
     * or COUNTRY.
     */
    public static String getDBColumnByPropertyName(String property)
    {
            if (property.equals("code"))    
            {
                return "TAXGROUP.CODE";
            }
            else if (property.equals("country_id"))
            {
                return "TAXGROUP.COUNTRY_ID";                
            }
            else if (property.equals("active"))
            {
                return "TAXGROUP.ACTIVE";
            }
            else if (property.equals("description"))
            {
                return "TAXGROUP.DESCRIPTION";
            }
            else if (property.equals("country_code"))
            {
                return "COUNTRY.CODE";                
            }
            else if (property.equals("country_description"))
            {
                return "COUNTRY.DESCRIPTION";
            }
            else
            {
                // Any other name, for example a misspelled property, fails with an
                // IllegalArgumentException; a null name fails with a NullPointerException at the
                // first equals call.
                throw new IllegalArgumentException("Wrong property : " + property);
            }
    }
            
	@Override
	public String getDBColumnByProperty(String property)
	{
			return getDBColumnByPropertyName(property);
	}

	/**
	 * Returns the tax group linked to a parent object for a country. type selects the link table:
	 * 1 product group, 2 product, 3 weighing category, 4 invoice line type, 5 special charge.
	 * Results are cached per transaction under a key such as "#2#15#3" (type 2, parent 15, country
	 * 3).
	 */
	public TaxGroup getRelatedTaxGroup( int type, long parentID, long countryID)
	throws ServerArchipelException
	{
		Object cacheKey = null;
		try
		{		
			//Integrate Cache
			cacheKey = "#" + type + "#" + parentID + "#" + countryID;
			// Cache failures are only logged, and the method falls back to the database query.
			if (Transaction.isCaching() && 
					ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(4).isCached(cacheKey) )
				return (TaxGroup) ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(4).get(cacheKey);
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.writeExceptionToLog(ex, "");
		}
			
		Connection con = Transaction.getConnection();
		
		String table = null;
		String column = null;
		// For any other type value, table and column stay null, and the word null ends up in the
		// SQL text where they belong.
		switch ( type )
		{
			case 1 :
				table = "PRODUCTGROUPTAX";
				column = "PRODUCTGROUP_ID";
				break;
			case 2 :
				table = "PRODUCTTAX";
				column = "PRODUCT_ID";
				break;
			case 3 :
				table = "WEIGHINGCATEGORYTAX";
				column = "WEIGHINGCATEGORY_ID";
				break;
			case 4 :
				table = "INVOICELINETYPETAX";
				column = "INVOICELINETYPE_ID";
				break;
			case 5 :
				table = "SPECIALCHARGETAX";
				column = "SPECIALCHARGE_ID";
				break;
			default :
				break;
		}
		
		// The subselect is compared with =, so it must return at most one link row for each parent
		// and country.
		String sqlStatement = " select " + getTableFields() + "   from TAXGROUP  " +
								" where taxgroup_id  = (select TAXGROUP_ID  " +
													  " from " + table + " where " + column + " = ? " +
													  "   and COUNTRY_ID = ?)";
											  
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = con.prepareStatement( sqlStatement );
			stmt.setLong( 1, parentID );
			stmt.setLong( 2, countryID );
			
			rs = stmt.executeQuery();
			TaxGroup taxGroup;
	
			// A parent without a link row returns null. Misses are not cached, so the same lookup
			// queries the database again next time.
			if ( !rs.next() )
			{
				return null;
			}
				
			long id = rs.getLong( 1 );
			
			if ( rs.wasNull() )
			{
				return null;
			}
			
			taxGroup = new TaxGroup( id );				
			readDataIntoObject( rs, taxGroup, 2 );
			
			//Integrate Cache
			try
			{
				// Only found groups are stored in the cache, and caching is attempted only when
				// Transaction.isCaching() is on.
				if (Transaction.isCaching())
					ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(4).addToCache(cacheKey, taxGroup);
			}
			catch (Exception ex)
			{
				ExceptionHandlerServer.writeExceptionToLog(ex, "");
			}

			return taxGroup;
		}
		catch ( Exception ex )
		{
			ExceptionHandlerServer.handle( ex );
			return null;
		}
		finally
		{
			try
			{
				DbUtils.close(rs, stmt);
			}
			catch (Exception ex)
			{
				ExceptionHandlerServer.handle( ex );
			}
		}
	}
	
    /**
     * Looks up a country ID whose DEFINETAX is Y through HelperService, then returns that
     * country's tax groups.
     */
    public List<TaxGroup> loadTaxGroupsForDefaultCountry()
    throws ServerArchipelException
    {        
        List<TaxGroup> taxes = null;
        long defaultCountryID = 0;
        try {
			defaultCountryID = HelperService.getIDByCode("COUNTRY", "DEFINETAX", "COUNTRY_ID", "Y");
			taxes = loadTaxGroupsForCountry(defaultCountryID);
		} 
        catch (Exception ex) {
        	ExceptionHandlerServer.handle(ex);   
		}
        return taxes;                    
    }
    
    /**
     * Returns the tax groups of a country, ordered by code; an empty list if there are none.
     */
    public List<TaxGroup> loadTaxGroupsForCountry(long countryID)
    throws ServerArchipelException
    {        
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<TaxGroup> al = null;
        
        try {
			// Here timestamp and systemuser_id come right after the ID, so readDataIntoObject
			// cannot read this column order and the row is mapped by hand.
			stmt = con.prepareStatement( "select t.taxgroup_id, t.timestamp, t.systemuser_id, t.startdatetaxrate, t.oldtaxrate, t.taxrate, t.active, t.description, t.code, t.country_id, t.turnovergroup_id, t.notallocatableturnover_id, t.exportcode " +
												"from taxgroup t " +
               						   "where t.country_id = ? order by t.code" );
			stmt.setLong(1, countryID);

			rs = stmt.executeQuery();
			
			al = new ArrayList<TaxGroup>(rs.getFetchSize());

			TaxGroup tg;
            long id = -1;
			while (rs.next()) {
				tg = new TaxGroup(rs.getLong(1));
				tg.setTimestamp(rs.getTimestamp(2));
				tg.setSystemUserID(rs.getLong(3));
				tg.setStartDateTaxRate(rs.getDate(4));
				tg.setOldTaxRate(rs.getDouble(5));
				tg.setTaxRate(rs.getDouble(6));
				tg.setActive("Y".equals(rs.getString(7)));
				tg.setDescription(rs.getString(8));
				tg.setCode(rs.getString(9));
				tg.setCountry(new Country(rs.getLong(10)));
				
				id = rs.getLong(11);
                if ( rs.wasNull() ){
                	tg.setTurnoverGroup(null);
                }
                else {
                	tg.setTurnoverGroup(new TurnoverGroup(id));
                }

				id = rs.getLong(12);
                if ( rs.wasNull() ){
                	tg.setNotAllocatableTurnoverGroup(null);
                }
                else {
                	tg.setNotAllocatableTurnoverGroup(new TurnoverGroup(id));
                }
                
                tg.setExportCode(rs.getString(13));

				al.add(tg);
			}			
		} 
        catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} 
        finally {
			DbUtils.close(rs, stmt);
		}

		return al;                    
    }
    
    /**
     * Returns, for every country, the tax groups whose code also exists as a tax group of a
     * country with DEFINETAX = Y. For example, a foreign group shares a code with a domestic group
     * is included, while a code that no tax-defining country has is left out. Each country also
     * gets its code from column 14.
     */
    public List<TaxGroup> loadTaxGroupsForAllCountries()
    throws ServerArchipelException
    {        
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<TaxGroup> al = null;
        
        try {
			stmt = con.prepareStatement( "select t.taxgroup_id, t.timestamp, t.systemuser_id, t.startdatetaxrate, t.oldtaxrate, t.taxrate, t.active, t.description, t.code, t.country_id, t.turnovergroup_id, t.notallocatableturnover_id, t.exportcode, cc.code " +
            								"from taxgroup t, country cc " +
                                           "where t.country_id = cc.country_id and " +
                                           "     exists (select tax.taxgroup_id " +
               						               "               from taxgroup tax, country c " + 
               						               "               where tax.country_id = c.country_id and " +
               						               "                     c.definetax = 'Y' and " +
               						               "                     tax.code = t.code)");			

			rs = stmt.executeQuery();
			
			al = new ArrayList<TaxGroup>(rs.getFetchSize());

			TaxGroup tg;
            long id = -1;
			while (rs.next()) {
				tg = new TaxGroup(rs.getLong(1));
				tg.setTimestamp(rs.getTimestamp(2));
				tg.setSystemUserID(rs.getLong(3));
				tg.setStartDateTaxRate(rs.getDate(4));
				tg.setOldTaxRate(rs.getDouble(5));
				tg.setTaxRate(rs.getDouble(6));
				tg.setActive("Y".equals(rs.getString(7)));
				tg.setDescription(rs.getString(8));
				tg.setCode(rs.getString(9));
				tg.setCountry(new Country(rs.getLong(10)));
				
				id = rs.getLong(11);
                if ( rs.wasNull() ){
                	tg.setTurnoverGroup(null);
                }
                else {
                	tg.setTurnoverGroup(new TurnoverGroup(id));
                }

				id = rs.getLong(12);
                if ( rs.wasNull() ){
                	tg.setNotAllocatableTurnoverGroup(null);
                }
                else {
                	tg.setNotAllocatableTurnoverGroup(new TurnoverGroup(id));
                }
                
                tg.setExportCode(rs.getString(13));
                // Column 14 is the country code from the join with COUNTRY.
                tg.getCountry().setCode(rs.getString(14));

				al.add(tg);
			}			
		} 
        catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} 
        finally {
			DbUtils.close(rs, stmt);
		}

		return al;                    
    }
    
    /**
     * Finds the tax group assigned, for a tax-defining country, to the special charge with the
     * given code. Returns null if there is no match.
     */
    public TaxGroup loadTaxGroupForSpecialCharge(String code)
    throws ServerArchipelException
    {        
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        TaxGroup tg = null;
        
        try {
			// Column 11 is the special charge's own TURNOVERGROUP_ID, not the tax group's, so the
			// returned group carries the turnover group of the special charge.
			stmt = con.prepareStatement( "select t.taxgroup_id, t.timestamp, t.systemuser_id, t.startdatetaxrate, t.oldtaxrate, t.taxrate, t.active, t.description, t.code, t.country_id, sc.turnovergroup_id, t.notallocatableturnover_id, t.exportcode " +
            								"from specialchargetax s, taxgroup t, country c, specialcharge sc " + 
                                           "where s.taxgroup_id = t.taxgroup_id and " +
                                           "s.country_id = c.country_id and " +
               						       "c.definetax = 'Y' and " +
               						       "s.specialcharge_id = sc.specialcharge_id and " +
                                           "sc.code = ? ");			
            stmt.setString(1, code);

			rs = stmt.executeQuery();
			
            long id = -1;
			// Each row replaces tg, so when several rows match, the last one read is returned.
			while (rs.next()) {
				tg = new TaxGroup(rs.getLong(1));
				tg.setTimestamp(rs.getTimestamp(2));
				tg.setSystemUserID(rs.getLong(3));
				tg.setStartDateTaxRate(rs.getDate(4));
				tg.setOldTaxRate(rs.getDouble(5));
				tg.setTaxRate(rs.getDouble(6));
				tg.setActive("Y".equals(rs.getString(7)));
				tg.setDescription(rs.getString(8));
				tg.setCode(rs.getString(9));
				tg.setCountry(new Country(rs.getLong(10)));
				
				id = rs.getLong(11);
                if ( rs.wasNull() ){
                	tg.setTurnoverGroup(null);
                }
                else {
                	tg.setTurnoverGroup(new TurnoverGroup(id));
                }

				id = rs.getLong(12);
                if ( rs.wasNull() ){
                	tg.setNotAllocatableTurnoverGroup(null);
                }
                else {
                	tg.setNotAllocatableTurnoverGroup(new TurnoverGroup(id));
                }
                
                tg.setExportCode(rs.getString(13));
			}			
		} 
        catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} 
        finally {
			DbUtils.close(rs, stmt);
		}

		return tg;                    
    }
    
    /**
     * Deletes the tax groups with this code that belong to countries whose DEFINETAX is N; groups
     * of tax-defining countries are kept.
     */
    public void deleteTaxGroupsOfForeignCountries(String taxGroupCode)
	throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {

                stmt = con.prepareStatement("DELETE TAXGROUP " + 
                                            "WHERE TAXGROUP.CODE = ? " +
                                            "AND TAXGROUP.COUNTRY_ID IN (SELECT COUNTRY_ID FROM COUNTRY WHERE DEFINETAX = 'N') ");
                
                stmt.setString( 1, taxGroupCode );
                
                stmt.executeUpdate();
        }
        catch ( Exception e )
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            try
            {
				DbUtils.close(stmt);
            }
            catch(Exception e)
            {
                ExceptionHandlerServer.handle(e);
            }
        }
		
    }
	
	// returns the turnovergroup associated with the given taxcode (from the given collection)
	public TurnoverGroup getTurnoverForTax(List<TaxGroup> taxes, String taxCode, boolean notallocatabale){
		
		// A null or empty list, or a null code, returns null without searching.
		if(taxes==null || taxes.isEmpty() || taxCode==null) return null;
		
		// The first group whose code matches wins. Every element and its code must be non-null,
		// because getCode().equals is called on each one until a match is found.
		for (TaxGroup tg : taxes){
			if(tg.getCode().equals(taxCode)){
				if (notallocatabale)
					return tg.getNotAllocatableTurnoverGroup();
				else
					return tg.getTurnoverGroup();
			}
		}

		return null;
	}

    public TaxGroup getTaxGroupForCode( String taxGroupCode, long countryID ) throws ServerArchipelException
    {
		SelectionCriteria sc = new SelectionCriteria();
		// Both conditions name properties that getDBColumnByPropertyName maps, to TAXGROUP.CODE
		// and TAXGROUP.COUNTRY_ID.
		sc.addCondition( "code", 1, taxGroupCode, 9 );
		sc.addCondition( "country_id", 1, Long.valueOf( countryID ), 9 );
		try
		{
			// Going through getCollection means the result comes with its country, turnover
			// groups, descriptions and ledger accounts already loaded.
			ArrayList oneTaxGroup  = getCollection( sc );

			if ( oneTaxGroup == null || oneTaxGroup.isEmpty() )
			{
				return null;
			}
			// only the first matching tax group is returned

			return (TaxGroup) oneTaxGroup.get( 0 );
		}
		catch ( Exception e )
		{
			ExceptionHandlerServer.handle( e );
			return null;
		}
	}
  
	/**
	 * Returns a customer-specific tax group. type selects the source: 2 product definitions of the
	 * given taxType, 3 weighing categories active on endDate (DATEACTIVE <= endDate <=
	 * DATEINACTIVE), 4 invoice line types, 5 special charges. Other type values leave the subquery
	 * null.
	 */
	public TaxGroup getRelatedTaxGroupPerCustomer( int type, long parentID, long customerID, int taxType, Date endDate)
	throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		
		String sqlStatement = null;
		switch ( type )
		{
			case 2 :
                {
                    sqlStatement = "select TAXGROUP_ID from CUSTOMERPRODUCTTAXDEF where CUSTOMER_ID = ? AND PRODUCT_ID = ? and TYPE = ? ";
                }
                break;
			case 3 :
				sqlStatement = "select TAXGROUP_ID from WEIGHINGCATEGPERCUSTOMER where CUSTOMER_ID = ? AND WEIGHINGCATEGORY_ID = ? and DATEACTIVE <= ? and DATEINACTIVE >= ?";
				break;
			case 4 :
                sqlStatement = "select TAXGROUP_ID from CUSTOMERINVLINETYPETAXDEF where CUSTOMER_ID = ? AND INVOICELINETYPE_ID = ? ";
                break;
	       case 5 :
                sqlStatement = "select TAXGROUP_ID from CUSTOMERSPECIALCHARGE where CUSTOMER_ID = ? AND SPECIALCHARGE_ID = ? ";
	            break;
            default :
                break;
		}
		
		// The customer subquery is used with IN, so several matches give several rows; only the
		// first is used, and with no ORDER BY the database decides which row that is.
		sqlStatement = " select " + TABLE_FIELDS + "   from TAXGROUP  " +
								" where taxgroup_id  IN (" + sqlStatement + ")";
											  
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = con.prepareStatement( sqlStatement );
			stmt.setLong( 1, customerID );
			stmt.setLong( 2, parentID );
            // Customer and parent IDs are always parameters 1 and 2. Type 2 adds the tax type, and
            // type 3 binds endDate to both date bounds.
            if (type == 2 )
            {
                stmt.setInt( 3, taxType );
            }
			else if (type == 3)
			{
				stmt.setDate( 3, endDate );
				stmt.setDate( 4, endDate );
			}
		    
			rs = stmt.executeQuery();
			TaxGroup taxGroup;
            
			if ( !rs.next() )
			{
				return null;
			}
                
			long id = rs.getLong( 1 );
			
			if ( rs.wasNull() )
			{
				return null;
			}
			
			taxGroup = new TaxGroup( id );				
			readDataIntoObject( rs, taxGroup, 2 );
			
			return taxGroup;
		}
		catch ( Exception ex )
		{
			ExceptionHandlerServer.handle( ex );
			return null;
		}
		finally
		{
			try
			{
				DbUtils.close(rs, stmt);
			}
			catch (Exception ex)
			{
				ExceptionHandlerServer.handle( ex );
			}
		}
	}
	
	/**
	 * Builds a map from "invoiceLineTypeID*subtype" to the tax group for one country. For example,
	 * type 7 with subtype 2 gives the key "7*2".
	 */
	public HashMap<String, TaxGroup> getTaxGroupPerInvoiceLineSubType( long countryID )
	throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		
		String sqlStatement = "select ils.invoicelinetype_id, ils.subtype, " + getTableFields("tg") +
								" from invoicelinesubtype ils, invoicelinesubtypetax ilst, taxgroup tg " +
								"where ilst.country_id = ? and " + 
								"ils.invoicelinesubtype_id = ilst.invoicelinesubtype_id and " +
								"ilst.taxgroup_id = tg.taxgroup_id";
											  
		PreparedStatement stmt = null;
		ResultSet rs = null;
        HashMap<String, TaxGroup> taxGroupPerInvoiceLineSubtype = new HashMap<String, TaxGroup>();
		try
		{
			stmt = con.prepareStatement( sqlStatement );
			stmt.setLong( 1, countryID );
			
			rs = stmt.executeQuery();
            while ( rs.next() )
            {
            	int idx = 1;
            	// The two getLong calls run left to right, so the key takes column 1 and then
            	// column 2, and idx ends at 3, which is taxgroup_id.
            	String key = rs.getLong( idx++ ) + "*" + rs.getLong( idx++ );
				TaxGroup taxGroup = new TaxGroup( rs.getLong( idx++ ) );				
				readDataIntoObject( rs, taxGroup, idx );
				// If two rows give the same key, the later row replaces the earlier one.
				taxGroupPerInvoiceLineSubtype.put(key, taxGroup);
			}
            
			return taxGroupPerInvoiceLineSubtype;
		}
		catch ( Exception ex )
		{
			ExceptionHandlerServer.handle( ex );
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * Returns the tax group for one invoice line type and subtype in a country, taken from the
	 * first matching row, or null when there is none.
	 */
	public TaxGroup getTaxGroupPerInvoiceLineSubType( long invoiceLineType, long invoiceLineSubType, long countryID )
	throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		
		String sqlStatement = "select ils.invoicelinetype_id, ils.subtype, " + getTableFields("tg") +
								" from invoicelinesubtype ils, invoicelinesubtypetax ilst, taxgroup tg " +
								"where ilst.country_id = ? and " +
								"ils.invoicelinetype_id = ? and " +
								"ils.subtype = ? and " +
								"ils.invoicelinesubtype_id = ilst.invoicelinesubtype_id and " +
								"ilst.taxgroup_id = tg.taxgroup_id";
											  
		PreparedStatement stmt = null;
		ResultSet rs = null;
		TaxGroup taxGroup = null;
     
		try
		{
			stmt = con.prepareStatement( sqlStatement );
			stmt.setLong( 1, countryID );
			stmt.setLong( 2, invoiceLineType );
			stmt.setLong( 3, invoiceLineSubType );
			
			rs = stmt.executeQuery();
            if ( rs.next() )
            {
            	// skip invoicelinetype_id and subtype
            	int idx = 3;
				taxGroup = new TaxGroup( rs.getLong( idx++ ) );				
				readDataIntoObject( rs, taxGroup, idx );
			}
            
			return taxGroup;
		}
		catch ( Exception ex )
		{
			ExceptionHandlerServer.handle( ex );
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Chooses a tax group by priority: the customer's product definition (a = 0), then the
	 * product's tax for the country (a = 1), then the invoice line type's tax for the country (a =
	 * 2). Sorting by a makes the first row the most specific one. For example, a customer with no
	 * definition gets the product's group.
	 */
	public TaxGroup getRelatedTaxGroupForAutoReplacementInvoiceLineType( long customerID, long productID, long countryID, long invoiceLineTypeID)
	throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
				
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = con.prepareStatement( "select * " + 
				"  from (select tax.taxgroup_id, 0 as a " + 
				"          from customerproducttaxdef tax " + 
				"         where tax.customer_id = ? " + 
				"           and tax.product_id = ? " + 
				"        " + 
				"        union " + 
				"         " + 
				"        select pt.taxgroup_id, 1 as a " + 
				"          from producttax pt " + 
				"         where pt.product_id = ? " + 
				"           and pt.country_id = ? " +
				"         " + 
				"        union " + 
				"         " + 
				"        select ilt.taxgroup_id, 2 as a " + 
				"          from invoicelinetypetax ilt " + 
				"         where ilt.invoicelinetype_id = ? " +
				"           and ilt.country_id = ? ) " + 
				" order by a");
			stmt.setLong( 1, customerID );
			stmt.setLong( 2, productID );
			stmt.setLong( 3, productID );
			stmt.setLong( 4, countryID );
			stmt.setLong( 5, invoiceLineTypeID );
			stmt.setLong( 6, countryID );
			
			rs = stmt.executeQuery();
			TaxGroup taxGroup;
	
			// No source has a row, so the result is null.
			if ( !rs.next() )
			{
				return null;
			}
			
			long id = rs.getLong( 1 );
			
			// A null TAXGROUP_ID on the top-priority row returns null; the method does not fall
			// back to the lower-priority rows.
			if ( rs.wasNull() )
			{
				return null;
			}
			
			taxGroup = new TaxGroup( id );				
			// Only the ID comes from the query; the inherited load then fills in the rest of the
			// group.
			load(taxGroup);
			
			return taxGroup;
		}
		catch ( Exception ex )
		{
			ExceptionHandlerServer.handle( ex );
			return null;
		}
		finally
		{
			try
			{
				DbUtils.close(rs, stmt);
			}
			catch (Exception ex)
			{
				ExceptionHandlerServer.handle( ex );
			}
		}
	}
	
	/**
	 * Lists, for each tax group of the country that has a STATETAXGROUP row for the state, its
	 * code and whether state tax is suppressed.
	 */
	public List<DTOSuppressStateTaxForTaxGroup> getSuppressStateTaxPerTaxGroupForCountryAndState( long countryID, long stateID )
	throws ServerArchipelException
	{
		// The list is created before the query runs, so if the handler returns after an error the
		// caller still gets a list, possibly empty.
		List<DTOSuppressStateTaxForTaxGroup> dtoSuppressStateTaxForInvoiceLines = new ArrayList<DTOSuppressStateTaxForTaxGroup>();
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;		

		try
		{
			stmt = con.prepareStatement("select TG.CODE, STG.SUPPRESSSTATETAX\r\n" +
										"  from STATETAXGROUP STG, TAXGROUP TG\r\n" +
										" where TG.COUNTRY_ID = ?\r\n" +
										"\t\tand STG.TAXGROUP_ID = TG.TAXGROUP_ID \r\n" +
										"   and STG.STATES_ID = ?\r\n" +
										"");
			int idx = 1;
			stmt.setLong(idx++, countryID);
			stmt.setLong(idx++, stateID);			
    	    
            rs = stmt.executeQuery();	

            while(rs.next())
            {    
            	dtoSuppressStateTaxForInvoiceLines.add(new DTOSuppressStateTaxForTaxGroup(rs.getString(1), "Y".equals(rs.getString(2))));
            }
		}
        catch(Exception ex)
        {
            ExceptionHandlerServer.handle(ex);            
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
		
		return dtoSuppressStateTaxForInvoiceLines;
	}
	
	/**
	 * Returns the raw SUPPRESSSTATETAX value for the product's tax group in the country and state,
	 * or "N" when there is no row or when a handled error occurs.
	 */
	public String getSuppressStateTaxForProductTaxGroup( long countryID, long productID, long stateID )
	throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try
		{
            // The PRODUCTTAX subselect is compared with =, so it must return at most one row for
            // each country and product.
            stmt = con.prepareStatement("select STG.SUPPRESSSTATETAX " +
                  "  from STATETAXGROUP STG " +
                  " where STG.TAXGROUP_ID = (select PT.TAXGROUP_ID " +
                  "                            from PRODUCTTAX PT " +
                  "                           where PT.COUNTRY_ID = ? " +
                  "                             and PT.PRODUCT_ID = ?) " +
                  "    and STG.STATES_ID = ? " +
				  "");			
			int idx = 1;
			stmt.setLong(idx++, countryID);			
			stmt.setLong(idx++, productID);
			stmt.setLong(idx++, stateID);
    	    
            rs = stmt.executeQuery();
            if (!rs.next())
            	return "N";
            return rs.getString(1);
		}
        catch(Exception ex)
        {
            ExceptionHandlerServer.handle(ex);            
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
		return "N";		
	}
	
	/** Retrieves the TaxGroup code based on the countryID, the invoiceLineTypeID
	 * and the InvoiceLineSubType */
	public String getTaxGroupCodeByInvoiceLineSubtype( long countryID, long invoiceLineTypeID, long invoiceLineSubtype )
	throws ServerArchipelException
	{
		// A country ID of zero or less returns null without querying; if several rows match, the
		// first one's code is returned.
		if (countryID <= 0)
			return null;
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try
		{
			String sqlStatement = "select TG.CODE " +
			         "  from INVOICELINESUBTYPETAX ILST " +
			         "  join INVOICELINESUBTYPE ILS on ILS.INVOICELINESUBTYPE_ID = ILST.INVOICELINESUBTYPE_ID " +
			         "  join TAXGROUP TG on ILST.TAXGROUP_ID = TG.TAXGROUP_ID " + 
                     " where ILST.COUNTRY_ID = ? " +
			         "   and ILS.INVOICELINETYPE_ID = ? " +
			         "   and ILS.SUBTYPE = ? " + "";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, countryID);
			stmt.setLong(idx++, invoiceLineTypeID);
			stmt.setLong(idx++, invoiceLineSubtype);
    	    
            rs = stmt.executeQuery();
            if (!rs.next())
            	return null;
            return rs.getString(1);
		}
		catch(Exception e)
		{
            ExceptionHandlerServer.handle(e);            
		}
        finally
        {
            DbUtils.close(rs, stmt);
        }
		return null;		
	}

	/** Retrieves the TaxGroup code based on the countryID and the invoiceLineTypeID */
	public String getTaxGroupCodeByInvoiceLineType(long invoiceLineTypeID, long countryID) 
	throws ServerArchipelException
	{
		// Same guard as the subtype variant; note that the parameter order here is the invoice
		// line type first, then the country.
		if (countryID <= 0)
			return null;
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try
		{
			String sqlStatement = 
			         "select TG.CODE " +
			         "  from INVOICELINETYPETAX ILTT " +
			         "  join TAXGROUP TG on ILTT.TAXGROUP_ID = TG.TAXGROUP_ID " + 
                     " where ILTT.INVOICELINETYPE_ID = ? " + 
			         "   and ILTT.COUNTRY_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, invoiceLineTypeID);
			stmt.setLong(idx++, countryID);
    	    
            rs = stmt.executeQuery();
            if (!rs.next())
            	return null;
            return rs.getString(1);
		}
		catch(Exception e)
		{
            ExceptionHandlerServer.handle(e);            
		}
        finally
        {
            DbUtils.close(rs, stmt);
        }
		return null;		
	}
}
