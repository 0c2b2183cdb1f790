/*
 * Persists Address records in the ADDRESS table. The instance initializer fills the inherited
 * CREATE, LOAD, STORE and REMOVE statements, and create, store and loadInfo bind or read those
 * statements' columns by position in the same order. When the VERTEX module is enabled, a linked
 * AddressTaxArea row is kept in step through the create and store hooks and is attached on load.
 * The other public methods run their own queries on the transaction connection: address lists by
 * selection criteria, a match count, zip code lookups by business unit or route, and filling a map
 * of existing Address objects. Result sets and statements are closed in finally blocks.
 */
package obvatia.dal.customer;

import obvatia.bl.ABSModules;
import obvatia.bl.POUpdateInfo;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.AddressTaxArea;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository
public class PDAddress extends PersistenceDelegate<Address>
{
	 {
		 // The count passed to getParams matches the fourteen listed columns, which create binds
		 // in exactly this order, so adding a column means changing the list, the count and create
		 // together.
		 CREATE =	  "insert into ADDRESS (address_id, street, street2, zipcode, city, state" +
					  " \t, county, systemuser_id, timestamp, housenumber, housenumberext, latitude, longitude, street3) values "
					 +"(" + getParams(14) + ")";

		 // address_id comes first, so loadInfo starts reading at column 2. The left outer join
		 // keeps the ADDRESS row even when V_ADDRESS has no match, and supplies a second house
		 // number and extension as a fallback.
		 LOAD = "select a.address_id, street, street2, zipcode, city, state" +
					  " \t, county, systemuser_id, timestamp, a.housenumber, housenumberext, v.housenumber, v.houseextension, a.latitude, a.longitude, street3 from ADDRESS a left outer join V_ADDRESS v on a.address_id = v.address_id where a.address_id = ? ";

		 // Thirteen SET values come first and address_id is the fourteenth parameter, the order
		 // store follows.
		 STORE  = "update ADDRESS set street = ?, street2 = ?, zipcode = ?, city = ?, " +
					  " \tstate = ?, county = ?, systemuser_id = ?, timestamp = ? , housenumber = ?, housenumberext = ?, latitude = ?, longitude = ?, street3 = ? " +
					  " where address_id = ?";

		REMOVE = "delete from ADDRESS where address_id = ?";
	 }
	 
	 /**
	  * Read by hasVERTEX on every call to decide whether tax area handling runs.
	  */
	 private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	 
	 public PDAddress()
	 {
		super();
	 }
	 
	 
	  /**
	   * Takes the next id from getTableNextID and writes it into obj before binding, so the caller
	   * sees the new id. systemuser_id is the acting sysUserID and timestamp is the current server
	   * time, not values taken from the address.
	   */
	  @Override
	  public long create(PreparedStatement stmt, Address obj, long sysUserID) throws Exception
	  {
		 Address address = obj;
		 long id = 0;
		 id = getTableNextID(Transaction.getConnection(), "ADDRESS");
		 obj.setID(id);

		 int index = 1;
		 stmt.setLong(index++, id);
		 stmt.setString(index++, address.getStreet());
		 stmt.setString(index++, address.getStreet2());

		 // A null zip code is bound as a typed VARCHAR null; the other strings go straight to
		 // setString.
		 if(address.getZipCode() != null)
		 {
			 stmt.setString(index++, address.getZipCode());
		 }
		 else
		 {
		     stmt.setNull(index++, java.sql.Types.VARCHAR);
		 }

		 stmt.setString(index++, address.getCity());
		 stmt.setString(index++, address.getState());
		 stmt.setString(index++, address.getCounty());
		 stmt.setLong(index++, sysUserID);
		 stmt.setTimestamp(index++,Timestamp.valueOf(LocalDateTime.now()));
		 stmt.setLong(index++, address.getHouseNr());
		 stmt.setString(index++, address.getHouseNrExt());
		 // coordinates are truncated to the column width of 12 characters
		 String latitude = address.getLatitude();
		 // Values of 12 characters or fewer, and null, pass unchanged; for example "52.1234567890"
		 // (13 characters) is stored as "52.123456789".
		 stmt.setString(index++, latitude != null && !latitude.isEmpty() && latitude.length() > 12 ? latitude.substring(0, 12) : latitude);
		 String longitude = address.getLongitude();
		 stmt.setString(index++, longitude != null && !longitude.isEmpty() && longitude.length() > 12 ? longitude.substring(0, 12) : longitude);
		 // street3 is the fourteenth and last parameter, so index is not advanced.
		 stmt.setString(index, address.getStreet3());
		 stmt.execute();

		 return id;

	  }

	  /**
	   * Binds the same values as create except the id, refreshes systemuser_id and the timestamp,
	   * then binds the id for the WHERE clause.
	   */
	  @Override
	  public void store(PreparedStatement stmt, Address obj, long sysUserID) throws Exception
	  {
		 Address address = obj;

		 int index = 1;
		 stmt.setString(index++, address.getStreet());
		 stmt.setString(index++, address.getStreet2());

		 if(address.getZipCode() != null)
		 {
			 stmt.setString(index++, address.getZipCode());
		 }
		 else
		 {
		     stmt.setNull(index++, java.sql.Types.VARCHAR);
		 }

		 stmt.setString(index++, address.getCity());
		 stmt.setString(index++, address.getState());
		 stmt.setString(index++, address.getCounty());
		 stmt.setLong(index++, sysUserID);
		 stmt.setTimestamp(index++,Timestamp.valueOf(LocalDateTime.now()));
		 stmt.setLong(index++, address.getHouseNr());
		 stmt.setString(index++, address.getHouseNrExt());
		 // coordinates are truncated to the column width of 12 characters
		 String latitude = address.getLatitude();
		 stmt.setString(index++, latitude != null && !latitude.isEmpty() && latitude.length() > 12 ? latitude.substring(0, 12) : latitude);
		 String longitude = address.getLongitude();
		 stmt.setString(index++, longitude != null && !longitude.isEmpty() && longitude.length() > 12 ? longitude.substring(0, 12) : longitude);
		 stmt.setString(index++, address.getStreet3());
		 stmt.setLong(index++, obj.getID());
		 int rows = stmt.executeUpdate();
		 // No updated row means no address with this id. This is reported as an SQLException with
		 // vendor code 1403, the same code loadInfo uses when no row is found.
		 if (rows == 0)
			throw new SQLException("", "", 1403);

	  }
	  
	  /**
	   * Both hooks delegate to updateAddressTaxArea, so tax area rows follow the same rules on
	   * create and on store.
	   */
	  @Override
	  protected void actionsAfterCreatePO(Address obj) throws ServerArchipelException
	  {
		  updateAddressTaxArea(obj);
	  }
	  
	  @Override
	  protected void actionsBeforeStorePO(Address obj) throws ServerArchipelException
	  {
		  updateAddressTaxArea(obj);
	  }
	  
	  /**
	   * Does nothing unless VERTEX is enabled. A non-empty tax area id with no stored row creates
	   * one. A different stored id is overwritten and stored. A matching id changes nothing. A
	   * null or empty id removes any existing row. For example, an address with id "A" whose
	   * stored row holds "B" gets its row updated to "A".
	   */
	  private void updateAddressTaxArea(Address address) throws ServerArchipelException
	  {
		if(!hasVERTEX())
			return;
		  
		AddressTaxArea addressTaxArea = findAddressTaxArea(address);
		
		if(address.getTaxAreaID() != null && !address.getTaxAreaID().isEmpty()) 
		{
			if(addressTaxArea == null)
			{
				addressTaxArea = new AddressTaxArea(address.getID());
				addressTaxArea.setTaxAreaID(address.getTaxAreaID());
				// Assumes getTaxArea() returns an object whenever the address's tax area id is
				// non-empty.
				addressTaxArea.markToSetManually(address.getTaxArea().isMarkedToSetManually());
				addressTaxArea.setConfidenceIndicator(address.getTaxArea().getConfidenceIndicator());
				genericCreate(addressTaxArea, false);
			}
			else if(!addressTaxArea.getTaxAreaID().equals(address.getTaxAreaID()))
			{
				addressTaxArea.setTaxAreaID(address.getTaxAreaID());
				addressTaxArea.markToSetManually(address.getTaxArea().isMarkedToSetManually());
				addressTaxArea.setConfidenceIndicator(address.getTaxArea().getConfidenceIndicator());

				// Before genericStore, the object takes the current timestamp of the
				// ADDRESSTAXAREAID row for this ADDRESS_ID.
				POUpdateInfo poi = getPOUpdateInfo("ADDRESSTAXAREAID", "ADDRESS_ID", address.getID());
				addressTaxArea.setTimestamp(poi.getTimestamp());
				genericStore(addressTaxArea);
			}	
		}
		else  if(addressTaxArea != null)
		{
			 genericRemove(addressTaxArea.getID(), AddressTaxArea.class);
		}
	  }

	 /**
	  * Binds the address id, reads one row from LOAD, and fills obj in place. No row throws
	  * SQLException 1403. The tax area is attached only if VERTEX is enabled and a row exists;
	  * otherwise the existing tax area on obj is left as it was.
	  */
	 @Override
	 public void loadInfo(PreparedStatement stmt, Address obj) throws Exception
	 {
		 ResultSet rs = null;
		 try
		 {
			 Address address = obj;
			 stmt.setLong(1, address.getID());
			 rs = stmt.executeQuery();
			 if (rs.next())
			{
				 int index = 2;

				 address.setStreet(rs.getString(index++));
				 address.setStreet2(rs.getString(index++));
				 address.setZipCodeNotNull(rs.getString(index++));
				 address.setCity(rs.getString(index++));
				 address.setState(rs.getString(index++));
				 address.setCounty(rs.getString(index++));
				 address.setSystemUserID(rs.getLong(index++));
				 address.setTimestamp(rs.getTimestamp(index++));
				 // getLong returns 0 for SQL NULL, so both a NULL and a zero ADDRESS.housenumber
				 // trigger the V_ADDRESS fallback.
				 long hNr = rs.getLong(index++);
				 String hNrExt = rs.getString(index++);
				 String vhNr = rs.getString(index++);
				 String vhNrExt = rs.getString(index++);
				 // fall back to the house number from V_ADDRESS when ADDRESS has none
				 if(hNr != 0)
				 {
					 address.setHouseNr(hNr);
					 address.setHouseNrExt(hNrExt);
				 }
				 else
				 {
					 // V_ADDRESS gives the house number as text, and any decimal part is cut:
					 // "12.0" becomes "12" and then 12. Text that still fails to parse, such as
					 // "12a", is logged and stored as 0. If vhNr is null, the house number and
					 // extension are left unchanged.
					 if(vhNr != null && vhNr.indexOf('.') >= 0)
					 {
						 vhNr = vhNr.substring(0, vhNr.indexOf('.'));
					 }
					 
					 if(vhNr != null)
					 {
						 try
						 {
							 address.setHouseNr(Long.parseLong(vhNr.trim()));
						 }
						 catch(java.lang.NumberFormatException nfe)
						 {
							 ExceptionHandlerServer.handleWithLogOnly(nfe, "Error parsing houseNumber: " + vhNr);
							 address.setHouseNr(0l);
						 }
						 
						 address.setHouseNrExt(vhNrExt);
					 }
				 }
				 // All four house number columns were read above, so index is 14 here whichever
				 // branch ran.
				 address.setLatitude(rs.getString(index++));
				 address.setLongitude(rs.getString(index++));
				 address.setStreet3(rs.getString(index++));
				 if(hasVERTEX())
				 {
					AddressTaxArea addressTaxArea = findAddressTaxArea(address);
					if(addressTaxArea != null)
					{
						address.setTaxArea(addressTaxArea);
					}
				 }
			 }
			 else
			 {
				 throw new SQLException("", "", 1403);
			 }
		 }
		 finally
		 {
			 DbUtils.close(rs);
		 }
	}

	/**
	 * Asks the module manager on each call; the result is not cached.
	 */
	private boolean hasVERTEX()
	{
		return systemSettingsAndModulesMgr.hasModule(ABSModules.VERTEX) ;
	}
	
	/**
	 * Loads the tax area row keyed by the address id. NoDataFoundException becomes null, and any
	 * other exception propagates to the caller.
	 */
	public AddressTaxArea findAddressTaxArea(Address address) throws ServerArchipelException
	{
		AddressTaxArea  addressTaxArea = new AddressTaxArea(address.getID());
		try 
		{
			genericLoad(addressTaxArea, false);
		}
		catch(NoDataFoundException ndfEx)
		{
			return null;
		}
		return addressTaxArea;
	}

    /**
     * "where 0=0" lets criteria always be appended with AND. With VERTEX enabled, a scalar
     * subquery adds TAXAREAID as a fifteenth column. Any exception goes to
     * ExceptionHandlerServer.handle; if that returns, al is null when the failure came before the
     * list was created.
     */
    @Override
    public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try
        {
            String sqlStatement = "select ADDRESS_ID, STREET, ZIPCODE, CITY, STATE, COUNTY, STREET2, SYSTEMUSER_ID, TIMESTAMP, HOUSENUMBER, HOUSENUMBEREXT, latitude, longitude, street3 "
            		+((hasVERTEX())?" ,(select ATA.TAXAREAID from ADDRESSTAXAREAID ATA where ATA.ADDRESS_ID = ADDRESS.ADDRESS_ID) as TAXAREAID ":"") + "from ADDRESS where 0=0 ";
            String sqlWhere = getSQLWhere(sc);
            // A null WHERE part means no criteria, and binding is skipped as well, so placeholders
            // and bound values stay aligned.
            if (sqlWhere != null)
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);

            stmt = con.prepareStatement(sqlStatement);
            if (sqlWhere != null)
                doBindVariables(stmt, sc);

            rs = stmt.executeQuery();
            // The fetch size only sets the list's starting capacity.
            al = new ArrayList(rs.getFetchSize());
            while (rs.next())
            {
                long id = rs.getLong(1);
                // Column 1 (the id) was already read, so index moves to 2. This column order
                // differs from LOAD: zipcode is column 3 and street2 is column 7.
                int index = 1;
                index++;
                Address address = new Address(id);
                address.setStreet(rs.getString(index++));
                address.setZipCodeNotNull(rs.getString(index++));
                address.setCity(rs.getString(index++));
                address.setState(rs.getString(index++));
                address.setCounty(rs.getString(index++));
                address.setStreet2(rs.getString(index++));
                address.setSystemUserID(rs.getLong(index++));
                address.setTimestamp(rs.getTimestamp(index++));
                // Unlike loadInfo there is no V_ADDRESS fallback, and a NULL house number arrives
                // as 0.
                address.setHouseNr(rs.getLong(index++));
                address.setHouseNrExt(rs.getString(index++));
                address.setLatitude(rs.getString(index++));
                address.setLongitude(rs.getString(index++));
                address.setStreet3(rs.getString(index++));
                if(hasVERTEX())
                {
                	// After fourteen reads, index is 15, the TAXAREAID column. Only the id is set
                	// on the new AddressTaxArea; its manual flag and confidence are not loaded.
                	address.setTaxArea(new AddressTaxArea(address.getID()));
                	address.setTaxAreaID(rs.getString(index));
                	
                }
 
                al.add(address);
            }
        }
        catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }

        return al;
    }

    /**
     * Maps property names to qualified ADDRESS columns, accepting both "zipCode" and "zipcode". An
     * unknown or null name falls through to the IllegalArgumentException.
     */
    public static String getDBColumnByPropertyName(String propertyName)
    {
        if ("street".equals(propertyName))
            return "ADDRESS.STREET";
        if ("street2".equals(propertyName))
            return "ADDRESS.STREET2";
        if ("zipCode".equals(propertyName) || "zipcode".equals(propertyName))
            return "ADDRESS.ZIPCODE";
        if ("city".equals(propertyName))
            return "ADDRESS.CITY";
        if ("state".equals(propertyName))
            return "ADDRESS.STATE";
        if ("county".equals(propertyName))
            return "ADDRESS.COUNTY";
        if ("housenumber".equals(propertyName))
            return "ADDRESS.HOUSENUMBER";
        if ("housenumberext".equals(propertyName))
            return "ADDRESS.HOUSENUMBEREXT";
        else
            throw new IllegalArgumentException("Wrong instance variable name : " + propertyName);
    }


    /**
     * Knows only "zipCode" and "ADDRESS_ID" and returns null for anything else. property must not
     * be null, because equals is called on it.
     */
    @Override
    public String getDBColumnByProperty(String property)
	{
		if(property.equals("zipCode"))
			return "Address.ZIPCODE";
		
		if(property.equals("ADDRESS_ID"))
			return "Address.ADDRESS_ID";
		
		return null;
	}
    
    /**
     * Checks whether any address matches the given selection criteria.
     * @param sc
     * @throws ServerArchipelException
     * @return boolean type
     */
    public boolean zipCodeExists(SelectionCriteria sc) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        boolean result = false;
        try
        {
            // Counts ADDRESS rows matching any criteria, not only zip codes.
            String sqlStatement = "select count(ADDRESS_ID) from ADDRESS where 0=0 ";
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null)
            {
            	sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }

            stmt = con.prepareStatement(sqlStatement);
            // binding variables
            if (sqlWhere != null)
            {
            	doBindVariables(stmt, sc);
            }

            rs = stmt.executeQuery();

            // A count query always returns exactly one row, so the result of next is not checked.
            rs.next();
            
            long no = rs.getLong(1);
			// if number greater than 0
            if(no > 0)
            {
            	result = true;
            }
            else
            {
            	result = false;
            }
        }
        catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }

        return result;
    }
    
    /**
     * Follows business unit to plant to plant address. It returns the first row's zip code, or ""
     * when there is no row or the zip code is NULL.
     */
    public String getZipCodeBasedOnBusinessUnit(long bussinessUnitID) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String result = "";
        try
        {
        	String sqlStatement = 
        		"select A.ZIPCODE " +
        		"\t from ADDRESS A, " +
        		"\t\t\t\tPLANT P, " +
        		"\t\t\t\tBUSINESSUNIT BU " +
        		"\twhere BU.PLANT_ID = P.PLANT_ID " +
        		"\t\tand P.ADDRESS_ID = A.ADDRESS_ID " +
        		"\t\tand BU.BUSINESSUNIT_ID = ?";
        	
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, bussinessUnitID);

            rs = stmt.executeQuery();
            
            if((rs.next()) && (rs.getString(1) != null))
            	return rs.getString(1);
            else 
            	return result;
        }
        catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return result;
    }
    
    /**
     * Fills Address objects already in the map in place, matching rows by the map keys. An empty
     * map returns before any query. Ids with no ADDRESS row leave their objects untouched.
     */
    public void loadDeliveryAddressesById(Map<Long, Address> deliveryAddressById) throws ServerArchipelException
    { 
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        List<Long> addressIDs = new ArrayList<>(deliveryAddressById.keySet());
        
        if(addressIDs.isEmpty())
        { 
            return;
        }
        
        try
        {
            // The ids are written into the SQL text by prepareConditionsForSqlInSplitted, so no
            // parameters are bound.
            String sqlStatement = 
                "select ADDRESS_ID,\r\n" + 
                "       STREET,\r\n" +
                "       STREET2,\r\n" +
                "       ZIPCODE,\r\n" +
                "       CITY,\r\n" +
                "       STATE,\r\n" +
                "       COUNTY,\r\n" +
                "       SYSTEMUSER_ID,\r\n" +
                "       timestamp,\r\n" +
                "       HOUSENUMBER,\r\n" +
                "       HOUSENUMBEREXT,\r\n" +
                "       LATITUDE,\r\n" +
                "       LONGITUDE,       STREET3 \r\n" +
                "  from ADDRESS\r\n" + 
                "  where \r\n" + prepareConditionsForSqlInSplitted("ADDRESS_ID", addressIDs, addressIDs.size());
            
            stmt = con.prepareStatement(sqlStatement);
            rs = stmt.executeQuery();
            while(rs.next())
            { 
                int index = 1;
                long addressID = rs.getLong(index++);
                // Every returned id came from the map keys, so the lookup finds an object.
                Address address = deliveryAddressById.get(addressID);
                address.setStreet(rs.getString(index++));
                address.setStreet2(rs.getString(index++));
                address.setZipCodeNotNull(rs.getString(index++));
                address.setCity(rs.getString(index++));
                address.setState(rs.getString(index++));
                address.setCounty(rs.getString(index++));
                address.setSystemUserID(rs.getLong(index++));
                address.setTimestamp(rs.getTimestamp(index++));
                long houseNr = rs.getLong(index++);
                // wasNull separates a NULL house number from 0. On NULL the extension column is
                // skipped and both existing values are kept. A stored 0 is still copied.
                if (!rs.wasNull())
                { 
                    address.setHouseNr(houseNr);
                    address.setHouseNrExt(rs.getString(index++));
                }
                else
                { 
                    index++;
                }
                address.setLatitude(rs.getString(index++));
                address.setLongitude(rs.getString(index++));
                // street3 is the last column, so index is not advanced.
                address.setStreet3(rs.getString(index));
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
    }

	/**
	 * Follows route control to route, depot and plant. It returns the depot address's zip code, or
	 * the plant's when the depot zip is NULL or there is no depot (left join). It returns null if
	 * both are NULL and "" if no route control matches. Only SQLException is handled here; other
	 * exceptions propagate.
	 */
	public String getZipCodeBasedOnRoute(long routeControlID) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String result = "";
        try
        {
            // depot zip code, falling back to the plant zip code
            String sqlStatement = 
             "select        (select ZIPCODE from ADDRESS where ADDRESS_ID = D.ADDRESS_ID) as depot_Address,       (select ZIPCODE from ADDRESS where ADDRESS_ID = P.ADDRESS_ID) as plant_Address " + 
             "         from ROUTECONTROL RC " + 
             "         join ROUTE R on R.ROUTE_ID = RC.ROUTE_ID " + 
             "    left join DEPOT D on D.DEPOT_ID = R.DEPOT_ID " + 
             "         join PLANT P on P.PLANT_ID = R.PLANT_ID " + 
             "        where RC.ROUTECONTROL_ID = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeControlID);

            rs = stmt.executeQuery();
           
            if(rs.next())
            { 
               result = rs.getString(1);
               // wasNull refers to column 1, the depot zip just read.
               if(rs.wasNull())
                  result =  rs.getString(2);
            }  
        }
        catch(SQLException e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
		return result;
	}
}
