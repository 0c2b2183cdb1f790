/*
 * Maps ContactPerson objects to and from the CONTACTPERSON table. Each contact person belongs
 * either to a customer (type 1) or to a supplier (type 2). The constructor gives the base class
 * the insert, update and delete statements and sets LOAD. The create, store and load methods bind
 * or read columns in the same fixed order as those statements. The remaining methods run their own
 * queries on the transaction's connection, close the result set and statement in finally, and pass
 * failures to ExceptionHandlerServer.handle. The hooks run before create and store, and clear the
 * invoice and statement flags on the customer's other contact persons, so the saved person keeps
 * its flag alone.
 */
package obvatia.dal.customer;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.ContactPersonFunction;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Supplier;
import obvatia.cache.CacheManager;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dto.ra.ContactPersonDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * This class is the data access logic for ContactPerson objects.
 */
@Repository
public class PDContactPerson extends PDPOChild<ContactPerson> {
    
    /**
     * Read by loadDetails to decide whether the web-user login names are loaded. They are loaded
     * only when one of the three web portal modules is present.
     */
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
        
    /**
     * The column order in each statement is a contract. create and store bind parameters in
     * exactly this order, and load reads the result columns in the LOAD order. Adding or moving a
     * column means changing all of them together.
     */
    public PDContactPerson()
    {
        // The insert lists 23 columns, with contactperson_id first, and getParams(23) supplies the
        // value list for them. The update carries the same columns without the ID, which moves to
        // the where clause as parameter 23.
        super("insert into CONTACTPERSON " +
                "(contactperson_id, customer_id, contactpersonnumber, contactpersonfunction_id, name, phone " +
                " , salutation, firstname, middlename, lastname, suffix, title " +
                "\t, mobilephone, email, invoicecontactperson, fax, systemuser_id, timestamp, supplier_id, active, podcontact, statementcontactperson, externalwebportalaccess) " +
                "values (" + getParams(23) + ")",                
                
                "update CONTACTPERSON set " +
                "customer_id = ?, contactpersonnumber = ?, contactpersonfunction_id = ?, name = ?, phone = ?, " +
                 " salutation = ?, firstname = ?, middlename = ?, lastname = ?, suffix = ?, title = ?, " +
                "\t mobilephone = ?, email = ?, invoicecontactperson = ?, fax = ?, systemuser_id = ?, " +
                "\ttimestamp=?, supplier_id=?, active = ?, podcontact = ?, statementcontactperson = ?, externalwebportalaccess = ? " +
                "  where contactperson_id = ? ",
                "delete from CONTACTPERSON where contactperson_id = ?"
                );
        // Column 1 repeats the ID the caller already knows, so load starts reading at column 2.
        this.LOAD = "select contactperson_id, customer_id, contactpersonnumber, contactpersonfunction_id, name, phone " +
				" , salutation, firstname, middlename, lastname, suffix, title " +
                "\t, mobilephone, email, invoicecontactperson, fax, systemuser_id, timestamp, supplier_id, active, podcontact, statementcontactperson, externalwebportalaccess from CONTACTPERSON " +
                "where contactperson_id = ? ";
    }
    
    /**
     * Binds the 22 update columns and then the ID as parameter 23, taking the customer and
     * supplier from the object's own references. The contact person function is read without a
     * null check, so it must be set. The timestamp column always gets the current server time, not
     * the object's timestamp, and the user column gets sysUserID.
     */
    @Override
    public void store(PreparedStatement stmt, ContactPerson obj, long sysUserID) throws Exception
    {
        ContactPerson cp = obj;
        int idx = 1;
        // The NULL branch also advances idx, which keeps every later parameter at its position.
        if (cp.getCustomer() == null)
            stmt.setNull(idx++, Types.NUMERIC);
        else
            stmt.setLong(idx++, cp.getCustomer().getID());
        stmt.setInt(idx++, cp.getContactPersonNumber());
        stmt.setLong(idx++, cp.getContactPersonFunction().getID());
        stmt.setString(idx++, cp.getName());
        stmt.setString(idx++, cp.getPhone());
        stmt.setString(idx++, cp.getSalutation());
        stmt.setString(idx++, cp.getFirstName());
        stmt.setString(idx++, cp.getMiddleName());
        stmt.setString(idx++, cp.getLastName());
        stmt.setString(idx++, cp.getSuffix());
        stmt.setString(idx++, cp.getTitle());
        stmt.setString(idx++, cp.getMobilePhone());
        stmt.setString(idx++, cp.getEMail());
        // Booleans are stored as 'Y' or 'N'. Every read path compares with "Y", so any other
        // stored value reads back as false.
        stmt.setString(idx++, cp.isInvoiceContactPerson() ? "Y" : "N");
        stmt.setString(idx++, cp.getFax());
        stmt.setLong(idx++, sysUserID);
        // The stored timestamp is taken at bind time. Two updates to the same row therefore record
        // when each was written, not when the object was loaded.
        stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
        if (cp.getSupplier() == null)
            stmt.setNull(idx++, Types.NUMERIC);
        else
            stmt.setLong(idx++, cp.getSupplier().getID());
        stmt.setString(idx++, cp.isActive() ? "Y" : "N");
        stmt.setInt(idx++, cp.getProofOfDeliveryContact());
        stmt.setString(idx++, cp.isStatementContactPerson() ? "Y" : "N");
        stmt.setString(idx++, cp.isExternalWebPortalAccess() ? "Y" : "N");
        // idx is 23 here, the placeholder in the update's where clause.
        stmt.setLong(idx, obj.getID());
        int rows = stmt.executeUpdate();
        // A count of zero means no row has this ID. It is reported as an SQLException with vendor
        // code 1403 and an empty message and state.
        if (rows == 0)
            throw new SQLException("", "", 1403);
    }
    
    /**
     * Same update, but the parent comes from parentID and the object's type instead of its
     * references. Type 1 makes parentID the customer, and any other type makes it the supplier.
     * Example: type 1 with parentID 500 writes customer_id 500 and supplier_id NULL. Type 2 with
     * parentID 77 writes customer_id NULL and supplier_id 77.
     */
    @Override
    public void store(PreparedStatement stmt, long parentID,
            ContactPerson obj, long sysUserID) throws Exception
    {
        ContactPerson cp = obj;
        // -1 marks the parent that does not apply.
        long customerID = -1;
        long supplierID = -1;
        if (cp.getType() == 1)
            customerID = parentID;
        else
            supplierID = parentID;
		// Only a positive ID is written. Both the -1 marker and a non-positive parentID end up as
		// NULL.
		int idx = 1;
		if (customerID > 0)
			stmt.setLong(idx++, customerID);
		else
			stmt.setNull(idx++, Types.NUMERIC);
        stmt.setInt(idx++, cp.getContactPersonNumber());
        stmt.setLong(idx++, cp.getContactPersonFunction().getID());
        stmt.setString(idx++, cp.getName());
        stmt.setString(idx++, cp.getPhone());
        stmt.setString(idx++, cp.getSalutation());
        stmt.setString(idx++, cp.getFirstName());
        stmt.setString(idx++, cp.getMiddleName());
        stmt.setString(idx++, cp.getLastName());
        stmt.setString(idx++, cp.getSuffix());
        stmt.setString(idx++, cp.getTitle());
        stmt.setString(idx++, cp.getMobilePhone());
        stmt.setString(idx++, cp.getEMail());
        stmt.setString(idx++, cp.isInvoiceContactPerson() ? "Y" : "N");
        stmt.setString(idx++, cp.getFax());
        stmt.setLong(idx++, sysUserID);
        stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
        // With type 1 the supplier stays -1 and is written as NULL, so the two parent columns
        // never both hold an ID here.
        if (supplierID > 0)
            stmt.setLong(idx++, supplierID);
        else
            stmt.setNull(idx++, Types.NUMERIC);
        stmt.setString(idx++, cp.isActive() ? "Y" : "N");
        stmt.setInt(idx++, cp.getProofOfDeliveryContact());
        stmt.setString(idx++, cp.isStatementContactPerson() ? "Y" : "N");
        stmt.setString(idx++, cp.isExternalWebPortalAccess() ? "Y" : "N");
        stmt.setLong(idx, obj.getID());
        int rows = stmt.executeUpdate();
        if (rows == 0)
            throw new SQLException("", "", 1403);        
    }
	
	/**
	 * Fills obj from its CONTACTPERSON row, then calls loadDetails. A missing row raises an
	 * SQLException with vendor code 1403. That exception goes to ExceptionHandlerServer.handle,
	 * like every other failure in this method. Only the result set and statement are closed in
	 * finally; the connection comes from Transaction.
	 */
	@Override
	public void load(ContactPerson obj) throws ServerArchipelException
	{
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			conn = Transaction.getConnection();
			stmt = conn.prepareStatement(this.LOAD);
            ContactPerson cp = obj;
            int idx = 1;
            // After this bind idx is 2, which is the first column to read, because column 1 is the
            // ID.
            stmt.setLong(idx++, cp.getID());
			rs = stmt.executeQuery();
			if (!rs.next())
                    throw new SQLException("", "", 1403);

            // The type is derived from the customer column: a customer ID gives type 1, and NULL
            // gives type 2. Example: customer_id 500 gives type 1 with Customer(500), and NULL
            // gives type 2 with no customer. wasNull must follow getLong directly, because getLong
            // returns 0 for NULL.
            long customerID = rs.getLong(idx++);
            cp.setType(1);
            if (rs.wasNull()) {
                cp.setCustomer(null);
                cp.setType(2);
            }
            else
                cp.setCustomer(new Customer(customerID));
            cp.setContactPersonNumber(rs.getInt(idx++));
            // Only the function's ID is set here. loadDetails completes it through
            // genericLoadInfo.
            cp.setContactPersonFunction(new ContactPersonFunction(rs.getLong(idx++)));
            cp.setName(rs.getString(idx++));
            cp.setPhone(rs.getString(idx++));
            cp.setSalutation(rs.getString(idx++));
            cp.setFirstName(rs.getString(idx++));
            cp.setMiddleName(rs.getString(idx++));
            cp.setLastName(rs.getString(idx++));
            cp.setSuffix(rs.getString(idx++));
            cp.setTitle(rs.getString(idx++));
            cp.setMobilePhone(rs.getString(idx++));
            cp.setEMail(rs.getString(idx++));
            cp.setInvoiceContactPerson("Y".equals(rs.getString(idx++)));
            cp.setFax(rs.getString(idx++));
            cp.setSystemUserID(rs.getLong(idx++));
            cp.setTimestamp(rs.getTimestamp(idx++));
            // The supplier gets the same NULL test. It does not affect the type, which was already
            // decided from the customer column.
            long supplierID = rs.getLong(idx++);
            if (rs.wasNull())
                    cp.setSupplier(null);
            else
                    cp.setSupplier(new Supplier(supplierID));
            cp.setActive("Y".equals(rs.getString(idx++)));
			cp.setProofOfDeliveryContact(rs.getInt(idx++));
			cp.setStatementContactPerson("Y".equals(rs.getString(idx++)));
            cp.setExternalWebPortalAccess("Y".equals(rs.getString(idx++)));
            
            // Runs last, because loadDetails needs the function ID set above.
            this.loadDetails(cp);
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * Loads the function's info and, if a web portal module is present, the login names of web
	 * users linked to this contact person. load, getStatementContactPerson and
	 * getInvoiceCPWhenStatementCPNotFound call it after filling their own columns. The function
	 * must therefore already carry its ID.
	 */
	@Override
	public void loadDetails(ContactPerson cp) throws ServerArchipelException {
		genericLoadInfo(cp.getContactPersonFunction());
			//check if BKL/LVM or PWB web portal module is present
			if (systemSettingsAndModulesMgr.hasModule(ABSModules.LVMINTERNET) 
				|| systemSettingsAndModulesMgr.hasModule(ABSModules.BKLINTERNET)
				|| systemSettingsAndModulesMgr.hasModule(ABSModules.PWBINTERNET)){
				// getWebUserLoginNameList returns an empty list when no web user is linked, so the
				// list replaces any earlier content.
				cp.setWebUserLoginNameList(getWebUserLoginNameList(cp.getID()));
			}
	}
	
    /**
     * Inserts a new row. It takes the next ID for CONTACTPERSON from getTableNextID and writes it
     * into obj before binding, so the caller sees it even if execution then fails. The ID is bound
     * as parameter 1, ahead of the 22 data columns in the insert's order. Customer and supplier
     * come from the object's references, as in the matching store, and the new ID is returned.
     */
    @Override
    public long create(PreparedStatement stmt, ContactPerson obj, long sysUserID) throws Exception
    {
        ContactPerson cp = obj;
        long id = 0;
        // The ID is fetched on the transaction's connection, which is the same one the insert runs
        // on.
        id = getTableNextID(Transaction.getConnection(), "CONTACTPERSON");
        int idx = 1;
        stmt.setLong(idx++, id);
        obj.setID(id);
        if (cp.getCustomer() == null)
            stmt.setNull(idx++, Types.NUMERIC);
        else
            stmt.setLong(idx++, cp.getCustomer().getID());
        stmt.setInt(idx++, cp.getContactPersonNumber());
        stmt.setLong(idx++, cp.getContactPersonFunction().getID());
        stmt.setString(idx++, cp.getName());
        stmt.setString(idx++, cp.getPhone());
        stmt.setString(idx++, cp.getSalutation());
        stmt.setString(idx++, cp.getFirstName());
        stmt.setString(idx++, cp.getMiddleName());
        stmt.setString(idx++, cp.getLastName());
        stmt.setString(idx++, cp.getSuffix());
        stmt.setString(idx++, cp.getTitle());
        stmt.setString(idx++, cp.getMobilePhone());
        stmt.setString(idx++, cp.getEMail());
        stmt.setString(idx++, cp.isInvoiceContactPerson() ? "Y" : "N");
        stmt.setString(idx++, cp.getFax());
        stmt.setLong(idx++, sysUserID);
        stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
        if (cp.getSupplier() == null)
            stmt.setNull(idx++, Types.NUMERIC);
        else
            stmt.setLong(idx++, cp.getSupplier().getID());
        stmt.setString(idx++, cp.isActive() ? "Y" : "N");
        stmt.setInt(idx++, cp.getProofOfDeliveryContact());
        stmt.setString(idx++, cp.isStatementContactPerson() ? "Y" : "N");
        // Parameter 23, the last one, so idx is not advanced.
        stmt.setString(idx, cp.isExternalWebPortalAccess() ? "Y" : "N");
        // execute is used without checking a row count.
        stmt.execute();
        return id;
    }
    
    /**
     * Insert variant with the parent passed separately, using the same type rule as the parent-ID
     * store: type 1 means customer, any other type means supplier, and a non-positive ID is
     * written as NULL. A failure to get the next ID becomes an SQLException. Its message comes
     * from the resource key msgFail_to_get_nextID and the original exception is kept as the cause.
     */
    @Override
    public long create(PreparedStatement stmt,
            long parentID, ContactPerson obj, long sysUserID) throws SQLException
    {
        ContactPerson cp = obj;
        long id = 0;
        try
        {
			id = getTableNextID(Transaction.getConnection(), "CONTACTPERSON");
        }
        catch (Exception ex)
        {
            throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
        }
        int idx = 1;
        stmt.setLong(idx++, id);
        // Set before any further binding, so obj holds the new ID from this point on.
        obj.setID(id);
		long customerID = -1;
		long supplierID = -1;
        // Example: type 2 with parentID 77 leaves customerID at -1 and supplierID at 77.
        if (cp.getType() == 1) 
			customerID = parentID;
		else
			supplierID = parentID;
		if (customerID > 0)
			stmt.setLong(idx++, customerID);
		else
			stmt.setNull(idx++, Types.NUMERIC);
        stmt.setInt(idx++, cp.getContactPersonNumber());
        stmt.setLong(idx++, cp.getContactPersonFunction().getID());
        stmt.setString(idx++, cp.getName());
        stmt.setString(idx++, cp.getPhone());
        stmt.setString(idx++, cp.getSalutation());
        stmt.setString(idx++, cp.getFirstName());
        stmt.setString(idx++, cp.getMiddleName());
        stmt.setString(idx++, cp.getLastName());
        stmt.setString(idx++, cp.getSuffix());
        stmt.setString(idx++, cp.getTitle());
        stmt.setString(idx++, cp.getMobilePhone());
        stmt.setString(idx++, cp.getEMail());
        stmt.setString(idx++, cp.isInvoiceContactPerson() ? "Y" : "N");
        stmt.setString(idx++, cp.getFax());
        stmt.setLong(idx++, sysUserID);
        stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
        if (supplierID > 0)
            stmt.setLong(idx++, supplierID);
        else
            stmt.setNull(idx++, Types.NUMERIC);
        stmt.setString(idx++, cp.isActive() ? "Y" : "N");
        stmt.setInt(idx++, cp.getProofOfDeliveryContact());
        stmt.setString(idx++, cp.isStatementContactPerson() ? "Y" : "N");
        stmt.setString(idx, cp.isExternalWebPortalAccess() ? "Y" : "N");
        stmt.execute();
        return id;
    }
        
    /**
     * Hook run before an update. It clears the invoice and statement flags that obj carries on the
     * customer's other contact persons.
     */
    @Override
    protected void actionsBeforeStore(ContactPerson obj) throws ServerArchipelException
    {
        this.uncheckAllOtherInvoiceOrStatementContactPersons(obj);
    }

    /**
     * Same clearing before an insert.
     */
    @Override
    protected void actionsBeforeCreate(ContactPerson obj) throws ServerArchipelException
    {
        this.uncheckAllOtherInvoiceOrStatementContactPersons(obj);
    }
    
    /**
     * For each flag set on obj, clears that flag on every other contact person of obj's customer.
     * Example: customer 500 has person 1 flagged as invoice contact and person 2 unflagged. Saving
     * person 2 with the invoice flag set changes person 1 to 'N'. The customer is read whenever
     * either flag is on, so it must be set then.
     */
    private void uncheckAllOtherInvoiceOrStatementContactPersons(ContactPerson obj) throws ServerArchipelException
    {
        ContactPerson cp = obj;
        // if this is the new or updated ContactPerson we uncheck all others
        if (cp.isInvoiceContactPerson())
            uncheckAllOtherInvoiceContactPersons(cp.getCustomer().getID(), cp.getID());
        
        if (cp.isStatementContactPerson())
            uncheckAllOtherStatementContactPersons(cp.getCustomer().getID(), cp.getID());
    }   
	
	@Override
    public ArrayList getCollection(SelectionCriteria obj) throws ServerArchipelException
    {
        throw new UnsupportedOperationException("Method getCollection() not yet implemented.");
    }
    
    /** 
     * Load all ContactPerson yielding an ArrayList of ContactPerson objects. The given cache is used.
     */
    public ArrayList getInfoCollectionCache(long customerID, long supplierID) throws ServerArchipelException
    {
        // Same as the three-argument form, with inactive contact persons included.
        return this.getInfoCollectionCache(customerID, supplierID, false);
    }
		
    /** 
     * Load all ContactPerson yielding an ArrayList of ContactPerson objects. The given cache is used.
     */
    public ArrayList getInfoCollectionCache(long customerID, long supplierID, boolean showActiveOnly) throws ServerArchipelException
    {
        // Caching for CONTACTPERSON stays on only for this query. Turning it off in finally ends
        // caching even when the query throws.
        try
        {
            Transaction.startCaching(CacheManager.CONTACTPERSON);
            return this.getInfoCollection(customerID, supplierID, showActiveOnly);
        }
        finally
        {
            Transaction.stopCaching();
        }
    }
    
    /** 
     * Load all ContactPerson yielding an ArrayList of ContactPerson objects.
     */
    public ArrayList getInfoCollection(long customerID, long supplierID) throws ServerArchipelException
    {
        // Includes inactive contact persons and no web users.
        return this.getInfoCollection(customerID, supplierID, false);
    }
    
    /** 
     * Load all ContactPerson objects for the customer or supplier yielding an ArrayList of contact persons.
     */
    public ArrayList getInfoCollection(long customerID, long supplierID, boolean showActiveOnly) throws ServerArchipelException
	{
		// Without web users, so each contact person produces exactly one row.
		return getInfoCollection(customerID, supplierID, showActiveOnly, false);
	}
	
    /** 
     * Load all ContactPerson objects for the customer or supplier yielding an ArrayList of contact persons,
     * optionally together with the login names of the connected web users.
     */
    public ArrayList getInfoCollection(long customerID, long supplierID, 
			boolean showActiveOnly, boolean loadWebUsers) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try 
        {
            // The loop below reads by position: 1 ID, 2 number, 3 name, 4 function ID, 5 to 15
            // phone through fax, 16 active, 17 proof-of-delivery contact, 18 system user, 19
            // timestamp, 20 function description, 21 statement flag. Then comes the login name at
            // 22 only when loadWebUsers is true, and the web portal flag last, at 22 or 23. The
            // description subquery takes the first bind parameter.
            String sqlStatement = 
				"select CONTACTPERSON.CONTACTPERSON_ID,\r\n" +
                "       CONTACTPERSON.CONTACTPERSONNUMBER,\r\n" +
                "       CONTACTPERSON.NAME,\r\n" +
                "       CONTACTPERSON.CONTACTPERSONFUNCTION_ID,\r\n" +
                "       CONTACTPERSON.PHONE,\r\n" +
                "       CONTACTPERSON.SALUTATION,\r\n" +
                "       CONTACTPERSON.FIRSTNAME,\r\n" +
                "       CONTACTPERSON.MIDDLENAME,\r\n" +
                "       CONTACTPERSON.LASTNAME,\r\n" +
                "       CONTACTPERSON.SUFFIX,\r\n" +
                "       CONTACTPERSON.TITLE,\r\n" +
                "       CONTACTPERSON.MOBILEPHONE,\r\n" +
                "       CONTACTPERSON.EMAIL,\r\n" +
                "       CONTACTPERSON.INVOICECONTACTPERSON,\r\n" +
                "       CONTACTPERSON.FAX,\r\n" +
                "       CONTACTPERSON.ACTIVE,\r\n" +
                "       CONTACTPERSON.PODCONTACT,\r\n" +
                "       CONTACTPERSON.SYSTEMUSER_ID,\r\n" +
				"       CONTACTPERSON.TIMESTAMP,\r\n" +
				"       (select CPD.DESCRIPTION\r\n" +
                "          from CONTACTPERSONFUNCTION_DESC CPD\r\n" +
                "         where CPD.CONTACTPERSONFUNCTION_ID =\r\n" +
                "               CONTACTPERSON.CONTACTPERSONFUNCTION_ID\r\n" +
                "           and CPD.LANGUAGE_ID = ?),\r\n" +
                "       STATEMENTCONTACTPERSON, \r\n" +
				(loadWebUsers ? 
                "       WU.LOGINNAME,\r\n" : "") +
                "       CONTACTPERSON.EXTERNALWEBPORTALACCESS\r\n" +
                "  from CONTACTPERSON ";
			//add join to the web users
			if (loadWebUsers)
				sqlStatement += 
                "  left join WEBUSERCUSTOMER WUC\r\n" +
                "    on WUC.CUSTOMER_ID = CONTACTPERSON.CUSTOMER_ID\r\n" +
                "   and WUC.CONTACTPERSON_ID = CONTACTPERSON.CONTACTPERSON_ID\r\n" +
                "  left join WEBUSER WU\r\n" +
                "    on WUC.WEBUSER_ID = WU.WEBUSER_ID ";
            // WHERE 1 = 1 lets each following condition start with AND. A positive customerID
            // filters by customer; otherwise the filter is supplierID, whatever its value.
            sqlStatement += " WHERE 1 = 1 ";
			if (customerID > 0)
				sqlStatement += " AND CONTACTPERSON.CUSTOMER_ID = ? ";
			else
                sqlStatement += " AND CONTACTPERSON.SUPPLIER_ID = ? ";
			if (showActiveOnly)
				sqlStatement += " AND CONTACTPERSON.ACTIVE = ?";
			// With the web-user join, a contact person yields one row per linked web user.
			// Ordering by ID keeps those rows next to each other, which the merge in the loop
			// relies on.
			if (loadWebUsers)
				sqlStatement += " order by CONTACTPERSON.CONTACTPERSON_ID asc";
            stmt = con.prepareStatement (sqlStatement);
            // Parameter positions follow the order in which placeholders were appended: 1 is the
            // language, 2 the customer or supplier ID, and 3 is 'Y', bound only when
            // showActiveOnly is true.
            stmt.setLong(1, getSession().getCurrentLanguage().getID());
			if (customerID > 0)
				stmt.setLong(2, customerID);
            else
                stmt.setLong(2, supplierID);
			if (showActiveOnly)
				stmt.setString(3, "Y");
            rs = stmt.executeQuery ();            
            al = new ArrayList();
            int idx = 1;
            ContactPerson previousContactPerson = null;
            // idx is reset for every row, because the merge branch jumps it to 22.
            while (rs.next())
            {
                idx = 1;
                long contactPersonID = rs.getLong(idx++);
				// further row of the same contact person: only add the next web user login name
				if (previousContactPerson != null && contactPersonID == previousContactPerson.getID()) {						
					// Column 22 holds the login name when loadWebUsers is true.
					idx = 22;//get to LOGINNAME index
					previousContactPerson.getWebUserLoginNameList().add(rs.getString(idx));
					continue;
				}
                ContactPerson cp = new ContactPerson(contactPersonID);
				// Parent and type come from the arguments, not from the row. A positive customerID
				// makes every result a type 1 customer contact person; otherwise each result is a
				// type 2 supplier contact person.
				if (customerID > 0) {
					cp.setType(1);
					cp.setCustomer(new Customer(customerID));
				} else {
                    cp.setSupplier(new Supplier(supplierID));
					cp.setType(2);
				}
                cp.setContactPersonNumber(rs.getInt(idx++));
                cp.setName(rs.getString(idx++));
                cp.setContactPersonFunction(new ContactPersonFunction(rs.getLong(idx++)));
                cp.setPhone(rs.getString(idx++));
                cp.setSalutation(rs.getString(idx++));
                cp.setFirstName(rs.getString(idx++));
                cp.setMiddleName(rs.getString(idx++));
                cp.setLastName(rs.getString(idx++));
                cp.setSuffix(rs.getString(idx++));
                cp.setTitle(rs.getString(idx++));
                cp.setMobilePhone(rs.getString(idx++));
                cp.setEMail(rs.getString(idx++));
                cp.setInvoiceContactPerson("Y".equals(rs.getString(idx++)));
                cp.setFax(rs.getString(idx++));
                cp.setActive("Y".equals(rs.getString(idx++)));
                cp.setProofOfDeliveryContact(rs.getInt(idx++));
                cp.setSystemUserID(rs.getLong(idx++));
                cp.setTimestamp(rs.getTimestamp(idx++));
				// Column 20 is added as a description in the session's current language.
				cp.getContactPersonFunction().addDescription(
						new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
				cp.setStatementContactPerson("Y".equals(rs.getString(idx++)));
                
				// Only the first web-user row of each contact person reaches this point. Later
				// rows for the same person are handled by the merge branch above.
				if (loadWebUsers) {
					cp.getWebUserLoginNameList().add(rs.getString(idx++));
				}
                // Read without advancing idx: column 22 without web users, 23 with them.
                cp.setExternalWebPortalAccess("Y".equals(rs.getString(idx)));
                // Remembered so that following rows with the same ID only add login names.
                previousContactPerson = cp;
                al.add(cp);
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
     *
     * Method Description: Gets the contact person for whom the invoice contact person check box is checked
     * else return <code>null</code>.
     * Accepts also those contact persons, which are assigned to the debtor customer.
     *
     * @param   customerID of customer whose contact person has to be fetched
     * @returns the invoice contact person, or <code>null</code>
     * @throws ServerArchipelException  if SQL error occurs
    */
    
    public ContactPerson getInvoiceContactPerson(long customerID) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
		ContactPerson cp = null;
		int index = 1;
        try
        {
			// CUSTINFO chooses whose contact persons are searched. It uses the customer itself
			// when the customer is its own debtor or has SENDINVOICETO 0, and otherwise its
			// debtor. Example: customer 10 with debtor 20 and SENDINVOICETO 1 returns the invoice
			// contact of 20; with SENDINVOICETO 0 it returns the invoice contact of 10. The
			// function join adds the function code as column 11.
			String sqlStatement = "with CUSTINFO as\n(select case when C.CUSTOMER_ID = C.DEBTOR_ID or C.SENDINVOICETO = 0 then C.CUSTOMER_ID\n" +
            		"else C.DEBTOR_ID\nend CUSTID\nfrom CUSTOMER C\nwhere C.CUSTOMER_ID = ?)\n" +
            		"select CP.CONTACTPERSON_ID, CP.CONTACTPERSONNUMBER, CP.NAME, CP.CONTACTPERSONFUNCTION_ID, CP.PHONE, CP.MOBILEPHONE,\n" +
            		"CP.EMAIL, CP.INVOICECONTACTPERSON, CP.FAX, CP.ACTIVE, CPF.CODE\n" +
            		"from CONTACTPERSON CP join CUSTINFO on CP.CUSTOMER_ID = CUSTINFO.CUSTID\n" +
            		"join CONTACTPERSONFUNCTION CPF on CP.CONTACTPERSONFUNCTION_ID = CPF.CONTACTPERSONFUNCTION_ID\n" +
            		"where CP.INVOICECONTACTPERSON = 'Y'";
            stmt = con.prepareStatement(sqlStatement);
            // This bind does not advance index, so index is still 1 and reading below starts at
            // column 1.
            stmt.setLong(index, customerID);
            rs = stmt.executeQuery();            
            // Only the first matching row is used; no ordering is applied.
            if (rs.next())
            {                
					cp = new ContactPerson(rs.getLong(index++));
					cp.setContactPersonNumber(rs.getInt(index++));
					cp.setName(rs.getString(index++));
					cp.setContactPersonFunction(new ContactPersonFunction(rs.getLong(index++)));
					cp.setPhone(rs.getString(index++));
					cp.setMobilePhone(rs.getString(index++));
					cp.setEMail(rs.getString(index++));
					cp.setInvoiceContactPerson("Y".equals(rs.getString(index++)));
					cp.setFax(rs.getString(index++));
	                cp.setActive("Y".equals(rs.getString(index++)));
                    // Column 11, the function code from the join, read without advancing.
                    cp.getContactPersonFunction().setCode(rs.getString(index));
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
        return cp;
    }

    /**
     * Returns the customer's own contact person flagged as statement contact person, with its
     * details loaded, or null when there is none. Only the first matching row is read.
     */
    public ContactPerson getStatementContactPerson(long customerID) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
		ContactPerson cp = null;
        try
        {
            String sqlStatement = "select C.CONTACTPERSON_ID, C.CONTACTPERSONNUMBER, C.NAME, C.CONTACTPERSONFUNCTION_ID,\n" +
                    "C.PHONE, C.MOBILEPHONE, C.EMAIL, C.INVOICECONTACTPERSON, C.FAX, C.ACTIVE, C.STATEMENTCONTACTPERSON\n" +
                    " from CONTACTPERSON C\n where C.CUSTOMER_ID = ? and C.STATEMENTCONTACTPERSON = ?";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, customerID);
            stmt.setString(idx, "Y");
            rs = stmt.executeQuery();
            if (rs.next())
            {
					// The binding above left idx at 2, so it has to be reset before reading.
					idx = 1;
					cp = new ContactPerson(rs.getLong(idx++));
					cp.setContactPersonNumber(rs.getInt(idx++));
					cp.setName(rs.getString(idx++));
					cp.setContactPersonFunction(new ContactPersonFunction(rs.getLong(idx++)));
					cp.setPhone(rs.getString(idx++));
					cp.setMobilePhone(rs.getString(idx++));
					cp.setEMail(rs.getString(idx++));
					cp.setInvoiceContactPerson("Y".equals(rs.getString(idx++)));
					cp.setFax(rs.getString(idx++));
                    cp.setActive("Y".equals(rs.getString(idx++)));
                    cp.setStatementContactPerson("Y".equals(rs.getString(idx)));
                    this.loadDetails(cp);
            }
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return cp;
    }
    
    /**
     * Get the customer's invoice contact person if the statement contact person is not set on customer level.
     * @param customerID the customer id
     * @return the invoice contact person
     * @throws ServerArchipelException
     */
    public ContactPerson getInvoiceCPWhenStatementCPNotFound(long customerID) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ContactPerson cp = null;
        try
        {
            // Searches only the customer's own contact persons. getInvoiceContactPerson, by
            // contrast, may move to the debtor. Columns are read by fixed positions 1 to 10.
            String sqlStatement = 
            "SELECT " +
            " CONTACTPERSON_ID, CONTACTPERSONNUMBER, NAME, CONTACTPERSONFUNCTION_ID, PHONE, MOBILEPHONE, EMAIL, INVOICECONTACTPERSON, FAX, ACTIVE, STATEMENTCONTACTPERSON " +
            "FROM CONTACTPERSON WHERE CUSTOMER_ID = ? AND INVOICECONTACTPERSON = 'Y'";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();
            if (rs.next())
            {
                cp = new ContactPerson(rs.getLong(1));
                cp.setContactPersonNumber(rs.getInt(2));
                cp.setName(rs.getString(3));
                cp.setContactPersonFunction(new ContactPersonFunction(rs.getLong(4)));
                cp.setPhone(rs.getString(5));
                cp.setMobilePhone(rs.getString(6));
                cp.setEMail(rs.getString(7));
                cp.setInvoiceContactPerson("Y".equals(rs.getString(8)));
                cp.setFax(rs.getString(9));
                cp.setActive("Y".equals(rs.getString(10)));
                // Fills in the function info and, when a web portal module is present, the login
                // names.
                this.loadDetails(cp);
            }
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return cp;
    }
    
    /**
     *
     * Method Description: Gets the first contact person for the given customer and function code which is set in the CONTACTPERSONFUNCTION table. 
     *
     * @param   customerID of customer whose contact person has to be fetched
     * @param   functionCode code of the contact person function
     * @returns the first matching contact person, or <code>null</code>
     * @throws ServerArchipelException  if SQL error occurs
    */
    public ContactPerson getFirstContactPersonForFunctionCode(long customerID, String functionCode) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
		ContactPerson cp = null;
        try
        {
            // Matches the function by its CODE through the CONTACTPERSONFUNCTION join. With no
            // order by clause, the row taken is the first one the database returns. Only the ten
            // selected fields are filled.
            String sqlStatement = "SELECT  " +
                    " C.CONTACTPERSON_ID, C.CONTACTPERSONNUMBER, C.NAME, C.CONTACTPERSONFUNCTION_ID, C.PHONE, C.MOBILEPHONE, C.EMAIL, C.INVOICECONTACTPERSON, C.FAX, C.ACTIVE " +
                    " FROM CONTACTPERSON C, CONTACTPERSONFUNCTION CF " +
                    " WHERE C.CONTACTPERSONFUNCTION_ID = CF.CONTACTPERSONFUNCTION_ID AND C.CUSTOMER_ID = ? AND CF.CODE = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setString(2, functionCode);
            rs = stmt.executeQuery();
            if (rs.next())
            {
					cp = new ContactPerson(rs.getLong(1));
					cp.setContactPersonNumber(rs.getInt(2));
					cp.setName(rs.getString(3));
					cp.setContactPersonFunction(new ContactPersonFunction(rs.getLong(4)));
					cp.setPhone(rs.getString(5));
					cp.setMobilePhone(rs.getString(6));
					cp.setEMail(rs.getString(7));
					cp.setInvoiceContactPerson("Y".equals(rs.getString(8)));
					cp.setFax(rs.getString(9));
					cp.setActive("Y".equals(rs.getString(10)));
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
        return cp;
    }
    
    /**
     * parentID is treated as a customer ID, with all contact persons included. A non-positive
     * parentID falls through to the supplier filter with -1.
     */
    @Override
    public ArrayList loadAll(long parentID) throws ServerArchipelException
    {
        return this.getInfoCollection(parentID, -1);
    }

    /**
     * The text is the resource string "ContactPerson" followed by the number. For contact person
     * number 3 it ends in " 3".
     */
    @Override
    protected String getErrorMessage(PersistentObject po)
    {
        ContactPerson cp = (ContactPerson) po;
        return this.getResourceBundle().getString(
                "ContactPerson") + " " + cp.getContactPersonNumber();
    }
    
    /**
     * The supplier takes precedence when set. Otherwise the customer is used and must be present.
     */
    @Override
    protected long getParentID(PersistentObject po)
    {
        ContactPerson cp = (ContactPerson) po;
        if (cp.getSupplier() == null)
            return cp.getCustomer().getID();
        else
            return cp.getSupplier().getID();
    }

    /**
     * A customerID of -1 forces the supplier filter in getInfoCollection.
     */
    public ArrayList loadAllForSupplier(long supplierID) throws ServerArchipelException
    {
        return this.getInfoCollection(-1, supplierID);
    }
    
    /** 
     * Load the ContactPerson with the lowest contact person number for the given customer.
     */
     public ContactPerson getFirstContactPersonForCustomer(long customerID) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ContactPerson cp = null;
        try 
        {
            // The subquery finds the lowest number for the customer, and the outer query returns
            // the row with it. Example: numbers 2, 5 and 9 give number 2. Only ID, number and name
            // are filled, and an unknown customer gives null.
            String sqlStatement = 
				"select cps.contactperson_id, cps.contactpersonnumber, cps.name from contactperson cps " +
				"where cps.customer_id = ? " +
				"      and cps.contactpersonnumber = (select MIN(cp.contactpersonnumber) " +
				"                                     from contactperson cp " +
				"                                     where cp.customer_id = cps.customer_id) ";
            stmt = con.prepareStatement (sqlStatement);
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery ();
            
            if (rs.next())
            {
				cp = new ContactPerson(rs.getLong(1));
                cp.setContactPersonNumber(rs.getInt(2));
                cp.setName(rs.getString(3));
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
        return cp;
    }

    /** 
     * Load the ContactPerson with the highest contact person number for the given customer.
     */
     public ContactPerson getLastContactPersonForCustomer(long customerID) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ContactPerson cp = null;
        try 
        {
            // Same as above with MAX. Numbers 2, 5 and 9 give number 9.
            String sqlStatement = 
				"select cps.contactperson_id, cps.contactpersonnumber, cps.name from contactperson cps " +
				"where cps.customer_id = ? " +
				"      and cps.contactpersonnumber = (select MAX(cp.contactpersonnumber) " +
				"                                     from contactperson cp " +
				"                                     where cp.customer_id = cps.customer_id) ";
            stmt = con.prepareStatement (sqlStatement);
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery ();
            
            if (rs.next())
            {
				cp = new ContactPerson(rs.getLong(1));
                cp.setContactPersonNumber(rs.getInt(2));
                cp.setName(rs.getString(3));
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
        return cp;
    }
	
	/**
	 * Prepares contact person overview statement.
	 * <p>
	 * Note: if selectOnly is set to 'true', then <b>not null</b> PreparedStatement will be returned, otherwise <b>any</b>.
	 * 
	 * @param customerNumber number of customer we are looking connected customers for
	 * @param custType type of customer to query on
	 * @param selectOnly if only select is needed
	 * @return pre-compiled sql statement for further usage
	 * @throws ServerArchipelException 
	 */
	private PreparedStatement prepContactPersonOverviewStmt(long customerNumber, 
											int custType, boolean selectOnly) throws ServerArchipelException 
	{
			Connection con = Transaction.getConnection();
			PreparedStatement stmt = null;
			try 
			{
				// Starts as a single space. For an existence check the query is wrapped in "select
				// 1 from dual where exists (", which is closed at the end. The statement then
				// returns one row exactly when the inner query finds any.
				String sqlStatement = " ";				
				if (!selectOnly)
					sqlStatement = "select 1 from dual where exists ( ";
				// Type 2: c is the customer with the given number, debt is its debtor, and c1 is
				// every customer that shares that debtor, c included. Contact persons of all c1
				// are selected. The business unit join is added only for the full select.
				if (custType == 2) //Debtor
					sqlStatement += 
							"select " + (selectOnly ? 
								"cp.contactpersonnumber, cp.name, b.code, cp.contactperson_id, c1.customer_id, b.businessunit_id, c1.customernumber, b.description " : " 1 ") + 
							"  from contactperson cp, customer c, customer debt, customer c1 " +
							(selectOnly ? ", businessunit b " : "") +
							" where c.debtor_id = debt.customer_id" +
							"    and c1.debtor_id = debt.customer_id" +
							"    and c1.customer_id = cp.customer_id" +
							"    and c.customernumber = ? " +
              (selectOnly ? "   and c1.defaultbusinessunit_id = b.businessunit_id " : "");
				// Type 3 has the same shape as type 2, linked through masteraccount_id instead of
				// debtor_id.
				if (custType == 3) //Management account
					sqlStatement += 
							"select " + (selectOnly ? 
								"cp.contactpersonnumber, cp.name, b.code, cp.contactperson_id, c1.customer_id, b.businessunit_id, c1.customernumber, b.description " : " 1 ") + 
							"  from contactperson cp, customer c, customer ma, customer c1 " +
							(selectOnly ? ", businessunit b " : "") +
							" where c.masteraccount_id = ma.customer_id" +
							"    and c1.masteraccount_id = ma.customer_id" +
							"    and c1.customer_id = cp.customer_id" +
							"    and c.customernumber = ? " +
              (selectOnly ? "   and c1.defaultbusinessunit_id = b.businessunit_id " : "");
				// Type 1 has two branches joined by union all. The first takes the contact persons
				// of c's common customer cc itself, but only when cc does not name itself as
				// common customer. The second takes those of every customer c1 that has cc as
				// common customer. A cc that names itself is reached only through the second
				// branch, so it is not listed twice. Example: c and 101 point to 100, and 100's
				// own value is NULL. Contacts of 100 come from the first branch, and those of c
				// and 101 from the second.
				if (custType == 1) //combin. customer
				{
					sqlStatement += " select " + (selectOnly ? 
								"cp.contactpersonnumber, cp.name, b.code, cp.contactperson_id, cc.customer_id, b.businessunit_id, cc.customernumber, b.description " : " 1 ") + 
							"  from contactperson cp, customer c, customer cc " +
							(selectOnly ? ", businessunit b " : "") +
							" where c.customernumber = ? " +
							" and c.commoncustomer_id = cc.customer_id " +
							" and cc.customer_id = cp.customer_id " +
							" and (nvl(cc.commoncustomer_id, 0) = 0 or cc.commoncustomer_id <> cc.customer_id) " +
              (selectOnly ? "   and cc.defaultbusinessunit_id = b.businessunit_id " : "") +
							"union all select " + (selectOnly ? 
								"cp.contactpersonnumber, cp.name, b.code, cp.contactperson_id, c1.customer_id, b.businessunit_id, c1.customernumber, b.description " : " 1 ") + 
							"  from contactperson cp, customer c, customer cc, customer c1 " +
							(selectOnly ? ", businessunit b " : "") +
							" where c.commoncustomer_id = cc.customer_id" +
							"    and c1.commoncustomer_id = cc.customer_id" +
							"    and c1.customer_id = cp.customer_id" +
							"    and c.customernumber = ? " +
              (selectOnly ? "   and c1.defaultbusinessunit_id = b.businessunit_id " : "");
				}
				// The full select is sorted by column 2, the name, then column 7, the customer
				// number. The existence check only closes the exists parenthesis.
				sqlStatement += (selectOnly ? " order by 2, 7  " : " ) ");
				stmt = con.prepareStatement (sqlStatement);
				int index = 1;
				// One value per placeholder: one for types 2 and 3, two for type 1, one for each
				// union branch. Only types 1, 2 and 3 add a query body or bind parameters.
				if (custType == 2) //debtor
					stmt.setLong(index++, customerNumber);
				if (custType == 3) //management account
					stmt.setLong(index++, customerNumber);
				if (custType == 1) { //combin. customer
					// one for each part of the union
					stmt.setLong(index++, customerNumber);
					stmt.setLong(index++, customerNumber);
				}
				return stmt;
			}
			catch(Exception ex) 
			{
				ExceptionHandlerServer.handle(ex);
				// The null return is what getContactPersonOverview and existsContactPersonOverview
				// check for before executing.
				return null;
			}
	}
	
	/** 
	 * Loads the possible contact persons for the given customer number, if exists.
	 * <p>
	 * Returns the ArrayList of {@link ContactPerson} if at least one exists.
	 * Note: to all connected customer is return, those from relations COMMONCUSTOMER and DEBTOR too.
	 * @return The ArrayList of {@link ContactPerson} if found, otherwise <b>null</b>.
	 * 
	 * @param customerNumber number of root customer to query from
	 * @param custType type of customer to query on
	 * @throws ServerArchipelException if problem occurs
	 * @see ContactPerson
	 * 
	 */
	public ArrayList getContactPersonOverview(long customerNumber, int custType) throws ServerArchipelException 
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList cc = null;
		
		try 
		{
			// The full select, with the columns read below.
			stmt = prepContactPersonOverviewStmt(customerNumber, custType, true);
			if (stmt == null)
				return null;
			rs = stmt.executeQuery();
			while (rs.next())
			{
				// Positions from the full select: 1 number, 2 name, 3 business unit code, 4 ID, 5
				// customer ID, 6 business unit ID, 7 customer number, 8 business unit description.
				ContactPerson cp = new ContactPerson(rs.getLong(4));
				cp.setContactPersonNumber(rs.getInt(1));
				cp.setName(rs.getString(2));
				cp.setCustomer(new Customer(rs.getLong(5)));
                cp.getCustomer().setDefaultBU(new BusinessUnit(rs.getLong(6)));
                cp.getCustomer().getDefaultBU().setCode(rs.getString(3));
                cp.getCustomer().getDefaultBU().setDescription(rs.getString(8));
                cp.getCustomer().setNumber(rs.getLong(7));
				// The list is created on the first row, so a query with no rows returns null
				// rather than an empty list.
				if (cc == null) 
					cc = new ArrayList();
				cc.add(cp);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return cc;
	}

	/** Checks if there are contact persons in affiliated customers or not.
	 * <p>
	 * Note: to all connected customer is return, those
	 * from relation COMMONCUSTOMER and DEBTOR too.
	 * 
	 * @param customerNumber number of root customer to query from
	 * @param custType type of customer to query on
	 * @throws ServerArchipelException if problem occurs
	 * @return A boolean true if it exists, otherwise false
	 */
	public boolean existsContactPersonOverview(long customerNumber, int custType) throws ServerArchipelException 
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try 
		{
			// The exists wrapper returns at most one row, so a single next() answers the question.
			stmt = prepContactPersonOverviewStmt(customerNumber, custType, false);
			if (stmt == null)
				return false;
			rs = stmt.executeQuery();
			if (!rs.next())
				return false;
			return true;
		} 
		catch (Exception e){
				ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return false;
	}	
	
	/** 
	 * Loads the contact person info for FIBU export in PHSBenelux.
	 * 
	 * @param customerID ID of the customer for which we need the contact person
	 * @return The {@link ContactPerson} if found, otherwise <b>null</b>.
	 * @throws ServerArchipelException
	 */
	public ContactPerson getContactPersonForPHSFibuExport(long customerID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		ContactPerson cp = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Only the customer's contact person numbered 99 is considered. The ID and the four
			// contact channels are the only fields filled.
			String sqlStmt = "select cp.contactperson_id, cp.phone, cp.mobilephone, cp.fax, cp.email \n"+
			"from contactperson cp \n"+
			"where cp.customer_id = ? \n"+
			"      and cp.contactpersonnumber = 99 ";
			stmt = con.prepareStatement(sqlStmt);
			stmt.setLong(1,customerID);
			rs = stmt.executeQuery();
			if (rs.next())
			{
				int idx = 1;
				cp = new ContactPerson(rs.getLong(idx++));
				cp.setPhone(rs.getString(idx++));
				cp.setMobilePhone(rs.getString(idx++));
				cp.setFax(rs.getString(idx++));
				cp.setEMail(rs.getString(idx++));
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return cp;
	}

	/**
	* Method Description: Results true when this contact person can be inactivated, i.e. when it is not used
	* as consignment note contact person on the customer, department or delivery point level.
	*
	* @param contactPersonID the id of the contact person to check
	* @returns true if the contact person can be set to inactive, otherwise false.
	* @throws ServerArchipelException  if SQL error occurs
	*/
	public boolean canInactivateContactPerson(long contactPersonID) throws ServerArchipelException
	{
	    Connection con = Transaction.getConnection();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
	    boolean result = false;
	    try
	    {
	        // The case follows the customer's consignment note level and yields a value only when
	        // this contact person is in use there. Level 1 covers the customer's consignment
	        // contact person. Level 2 covers a department of the customer that sends consignment
	        // notes by email to it, and level 3 the same for a delivery point. Any other level, or
	        // no match, yields NULL.
	        String sqlStatement =
	            "SELECT (CASE C.CONSIGNMENTNOTELEVEL " +
					"WHEN 1 THEN (SELECT 1 FROM CONTACTPERSON CP1 WHERE C.CONSIGNMENTCONTACTPERSON_ID = CP1.CONTACTPERSON_ID AND CP1.CONTACTPERSON_ID = CP.CONTACTPERSON_ID) " +
					"WHEN 2 THEN (SELECT 2 FROM DEPARTMENT DT WHERE DT.CUSTOMER_ID = C.CUSTOMER_ID AND DT.CONSIGNMENTNOTETOEMAIL='Y' AND CP.CONTACTPERSON_ID = DT.CONTACTPERSON_ID) " +
					"WHEN 3 THEN (SELECT 3 FROM DELIVERYPOINT DP WHERE DP.CUSTOMER_ID = C.CUSTOMER_ID AND DP.CONSIGNMENTNOTETOEMAIL='Y' AND CP.CONTACTPERSON_ID = DP.CONTACTPERSON_ID) END )" +
				" A"+
				" FROM CONTACTPERSON CP" +
				" JOIN CUSTOMER C ON CP.CUSTOMER_ID = C.CUSTOMER_ID" +
				" WHERE CP.CONTACTPERSON_ID  = ? ";
	        stmt = con.prepareStatement(sqlStatement);
	        stmt.setLong(1, contactPersonID);
	        rs = stmt.executeQuery();
	        rs.next();
	        // The value itself is ignored; only whether it was NULL matters. Example: level 3 with
	        // a delivery point that has the email flag 'Y' and points to this person gives 3, so
	        // the result is false. Level 1 with a different consignment contact person gives NULL,
	        // so the result is true.
	        rs.getInt(1);
	        result = rs.wasNull();
	    }
	    catch (Exception e)
	    {
	        ExceptionHandlerServer.handle(e);
	    }
	    finally
	    {
	        DbUtils.close(rs, stmt);
	    }
	    return result;
	}
	
	public void updateContactPerson( long contactpersonID, String invoiceCP, String cpPhone, String cpName) throws ServerArchipelException
	{
	    Connection con = Transaction.getConnection();
	    PreparedStatement stmt = null;
	    try
	    {
	        // The name is written only when cpName is not null. Other contact persons' flags are
	        // not touched here, even if invoiceCP is 'Y'.
	        String sqlStatement =
		            "update contactperson set "+
		            (cpName != null ?
		            " name = ?, " : "") +
					"invoicecontactperson = ?, phone = ?, systemuser_id = ?, timestamp = ? where contactperson_id = ?";
	        stmt = con.prepareStatement(sqlStatement);
	        // With cpName null the parameters are invoice flag 1, phone 2, user 3, time 4 and ID
	        // 5. With a name, each of these moves up by one.
	        int idx = 1;
	        if (cpName!= null)
	        	stmt.setString(idx++, cpName);
	        stmt.setString(idx++, invoiceCP);
	        stmt.setString(idx++, cpPhone);
	        // The user is taken from the session profile, not from a parameter.
	        stmt.setLong(idx++, getSession().getSysUserProfile().getID());
	        stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
	        stmt.setLong(idx++, contactpersonID);
	        stmt.executeUpdate();
	    }
	    catch (Exception e)
	    {
	        ExceptionHandlerServer.handle(e);
	    }
	    finally
	    {
	    	DbUtils.close(stmt);
	    }
	}

	/**
	 * Returns a list containing the contact person from with the given number and customer id.
	 *
	 * @param sc the selection criteria.
	 * @throws ServerArchipelException  if SQL error occurs
	 */
	@Override
	public List<ContactPerson> getCollectionForSearchField(SelectionCriteria sc)
			throws ServerArchipelException
	{
		// Both conditions are removed from sc, so the caller's criteria no longer contain them
		// afterwards. Their values are cast to Integer and Long. A missing condition leaves -1,
		// and the lookup then runs with -1.
		int contactNumber = -1;
		SelectionCriteria.ConditionObject co = sc.getConditionForField("contactPerson");
		if (co != null)
		{
			contactNumber = (Integer) co.getValue();
			sc.removeCondition(co);
		}
		long customerID = -1;
		co = sc.getConditionForField("customer_ID");
		if (co != null)
		{
			customerID = (Long) co.getValue();
			sc.removeCondition(co);
		}
		ContactPerson contactPerson = this.loadContactPersonByNumber(contactNumber, customerID);
		// Returns null rather than an empty list when no contact person matches.
		return contactPerson != null ? Arrays.asList(contactPerson) : null;
	} // method getCollectionForSearchField 

	/** 
	 * Load a  ContactPerson by contact person number and customerID
	 */
	 public ContactPerson loadContactPersonByNumber(int contactNumber, long customerID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try 
		{
			// Only the ID is looked up here. load then supplies the full data, type and details.
			String sqlStatement = 
				"select contactperson_id from " +
				" CONTACTPERSON where contactpersonnumber = ? " +
				" and customer_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setInt(1, contactNumber);
			stmt.setLong(2, customerID);
			rs = stmt.executeQuery();
			if (!rs.next())
				return null;
			ContactPerson obj = new ContactPerson(rs.getLong(1));
			this.load(obj);
			return obj;
		}
		catch(Exception e) 
		{
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}// method loadContactPersonByNumber
	
	public ContactPerson getContactPersonForContactPersonNumberAndCustomerNumber
			(long contactPersonNumber, long customerNumber) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try 
		{
			
			// Only customer contact persons, those with supplier_id NULL, are matched. The
			// customer is found by its number, not its ID.
			String sqlStatement = 
				" select cp.contactperson_id " +
				"  from contactperson cp, customer c " +
				" where cp.supplier_id is null" +
				"    and cp.customer_id = c.customer_id" +
				"    and cp.supplier_id is null" +
				"    and c.customernumber = ? " +
				" and cp.contactpersonnumber = ? ";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, customerNumber);
			stmt.setLong(index++, contactPersonNumber);
			rs = stmt.executeQuery();
			if (!rs.next())
				return null;
			ContactPerson cp = new ContactPerson(rs.getLong(1));
			this.load(cp);
			// load sets only the customer's ID, so the known customer number is copied in here.
			if (cp.getCustomer() != null)
				cp.getCustomer().setNumber(customerNumber);
            // The function is loaded in full through genericLoad, on top of the genericLoadInfo
            // already done by load.
            genericLoad(cp.getContactPersonFunction());
			return cp;
		}
		catch(Exception e) 
		{
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}// method getContactPersonForContactPersonNumberAndCustomerNumber
	
	/**
	 * Sets the invoice flag to 'N' on each other contact person of the customer that had 'Y',
	 * stamping the session user and the current time. The given contact person is excluded so it
	 * keeps its flag. Rows that are already 'N' are not touched and keep their stamps.
	 */
	public void uncheckAllOtherInvoiceContactPersons(long customerID, long contactPersonID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try 
		{
			String sqlStatement = " update CONTACTPERSON CP " +
				"  set CP.INVOICECONTACTPERSON = 'N' , CP.SYSTEMUSER_ID = ?, CP.TIMESTAMP = ? " +
				" where CP.CUSTOMER_ID = ? " +
				"  and CP.CONTACTPERSON_ID <> ? " +
				"  and CP.INVOICECONTACTPERSON = 'Y'";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, customerID);
			stmt.setLong(index, contactPersonID);
			stmt.executeUpdate();
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}// method uncheckAllOtherInvoiceContactPersons
	
	/**
	 * Same as uncheckAllOtherInvoiceContactPersons, for the statement flag.
	 */
	public void uncheckAllOtherStatementContactPersons(long customerID, long contactPersonID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int idx = 1;
		try 
		{
			String sqlStatement = " update CONTACTPERSON CP " +
				"  set CP.STATEMENTCONTACTPERSON = 'N', CP.SYSTEMUSER_ID = ?, CP.TIMESTAMP = ? " +
				" where CP.CUSTOMER_ID = ? " +
				"  and CP.CONTACTPERSON_ID <> ? " +
				"  and CP.STATEMENTCONTACTPERSON = 'Y'";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(idx++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(idx++, customerID);
			stmt.setLong(idx, contactPersonID);
			stmt.executeUpdate();
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}// method uncheckAllOtherStatementContactPersons
	
	public ContactPerson getContactPersonForCPNumberOrCPNameAndCustomerNumber
		(long contactPersonNumber, String contactPersonName, boolean isContactPersonNumberSet, long customerNumber) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try 
		{
			// isContactPersonNumberSet chooses the filter: the number when true, the exact name
			// when false. The other argument is ignored. Only the first matching row is loaded in
			// full.
			String sqlStatement = 
				" select cp.contactperson_id " +
				" from contactperson cp, customer c " +
				" where cp.customer_id = c.customer_id " +
				" and c.customernumber = ? ";
			if (isContactPersonNumberSet)
				sqlStatement += " and cp.contactpersonnumber = ? ";
			else
				sqlStatement += " and cp.name = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerNumber);
			if (isContactPersonNumberSet)
				stmt.setLong(2, contactPersonNumber);
			else
				stmt.setString(2, contactPersonName);
			rs = stmt.executeQuery();
			if (!rs.next())
				return null;
			ContactPerson cp = new ContactPerson(rs.getLong(1));
			this.load(cp);
			return cp;
		}
		catch(Exception e) 
		{
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}// method getContactPersonForCPNumberOrCPNameAndCustomerNumber

	/**
	 * Returns the Collection of the Contact Person details for the given customers
	 *
	 * @throws ServerArchipelException  if SQL error occurs
	 */
	public List<ContactPersonDTO> getContactPersonsForRA(List<Long> customerIDList) throws ServerArchipelException
	{
		// Null or empty input returns null before any database access.
		if (customerIDList == null || customerIDList.isEmpty()) return null;
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ContactPersonDTO> al = null;
		
		try 
		{
			// The customer condition is generated from the list and its size by
			// prepareConditionsForSqlInSplitted and embedded in the SQL text. The statement
			// therefore has no bind parameters.
			String sqlStatement = 
				"select CP.CONTACTPERSON_ID,\r\n" +
				"       CP.CUSTOMER_ID,\r\n" +
				"       CP.CONTACTPERSONNUMBER,\r\n" +
				"       CP.NAME,\r\n" +
				"       CP.PHONE,\r\n" +
				"       CP.MOBILEPHONE,\r\n" +
				"       CP.EMAIL,\r\n" +
				"       CP.ACTIVE,\r\n" +
				"       CP.CONTACTPERSONFUNCTION_ID,\r\n" +
				"\t\t\t\tCP.INVOICECONTACTPERSON\r\n" +
				"  from CONTACTPERSON CP\r\n" +
				" where " + prepareConditionsForSqlInSplitted("CP.CUSTOMER_ID", customerIDList, customerIDList.size()) + 
				" order by CP.CONTACTPERSONNUMBER\r\n";
			
			stmt = con.prepareStatement(sqlStatement);
			rs = stmt.executeQuery();
			
			// The fetch size serves only as the initial capacity, and the list grows as rows
			// arrive.
			al = new ArrayList(rs.getFetchSize());
			
			while (rs.next())
			{
				int idx = 1;
				ContactPersonDTO cpDTO = new ContactPersonDTO();
				cpDTO.setOriginalID(rs.getLong(idx++));
				cpDTO.setCustomerID(rs.getLong(idx++));
				cpDTO.setNumber(rs.getInt(idx++));
				cpDTO.setName(rs.getString(idx++));
				cpDTO.setPhoneNumber(rs.getString(idx++));
				cpDTO.setMobileNumber(rs.getString(idx++));
				cpDTO.setEmail(rs.getString(idx++));
                // The flags are compared ignoring case, unlike the other read paths in this class.
                cpDTO.setActive("Y".equalsIgnoreCase(rs.getString(idx++)));
				cpDTO.setContactPersonFunctionID(rs.getLong(idx++));
				cpDTO.setInvoiceContactPerson("Y".equalsIgnoreCase(rs.getString(idx++)));
				
				al.add(cpDTO);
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
	}// method getContactPersonsForRA
	
    /**
     * Gets the Email for InvoiceContact Person of the customer
     * @param customerID
     * @return contact person's email
     * @throws ServerArchipelException
     */
    public String getEmailForInvoiceContactPerson (long customerID) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try 
        {
            // Returns the email of the first match. It returns an empty string both when the
            // customer has no invoice contact person and when the catch block is reached.
            String sqlStatement = "select CP.EMAIL from CONTACTPERSON CP "
            		+ "where CP.CUSTOMER_ID = ? and CP.INVOICECONTACTPERSON = ?";
            stmt = con.prepareStatement (sqlStatement);
            int idx = 1;
            stmt.setLong (idx++, customerID);
            stmt.setString (idx, "Y");
            rs = stmt.executeQuery ();            
            if (rs.next())
                return rs.getString(1);
            else
            	return "";
                
        }
		catch(Exception e) 
		{
			ExceptionHandlerServer.handle(e);
			return "";
		}
        finally 
        {
			DbUtils.close(rs, stmt);
        }
    } // method getEmailForInvoiceContactPerson

	/**
	 * Returns the Contact Person flagged as 'InvoiceContactPerson' else any other active Contact person
	 *
	 * @param customerID
	 * @return ContactPerson
	 * @throws ServerArchipelException
	 */
	public ContactPerson getContactPersonForOneOffOrdering(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Only active contact persons are considered. Descending order on the flag puts 'Y'
			// before 'N', and ties go to the lowest ID. Example: active person 4 with 'N' and 6
			// with 'Y' gives 6; without any 'Y' it gives 4. The returned object carries only the
			// ID.
			String sqlStatement =
					"select CP.CONTACTPERSON_ID\r\n" +
							"  from CONTACTPERSON CP\r\n" +
							" where CP.CUSTOMER_ID = ?\r\n" +
							"   and CP.ACTIVE = ?\r\n" +
							" order by CP.INVOICECONTACTPERSON desc, CP.CONTACTPERSON_ID ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setString(2, "Y");
			rs = stmt.executeQuery();

			if (rs.next())
				return new ContactPerson(rs.getLong(1));
			else
				return null;

		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}
	
	public ContactPerson getContactPersonForWebContact(long webUserID, long customerID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ContactPerson contactPerson = null;
		try
		{
			// Resolves the contact person linked to this web user for this customer in
			// WEBUSERCUSTOMER. Only the ID and name are filled, and without a link the result is
			// null.
			String sqlStatement = "select WUC.CONTACTPERSON_ID, CP.NAME\r\n" +
				"  from WEBUSERCUSTOMER WUC, CONTACTPERSON CP\r\n" +
				" where WUC.CONTACTPERSON_ID = CP.CONTACTPERSON_ID\r\n" +
				"   and WUC.WEBUSER_ID = ?\r\n" +
				"   and WUC.CUSTOMER_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, webUserID);
			stmt.setLong(index++, customerID);
			rs = stmt.executeQuery();
			if (rs.next())
			{
				index = 1;
				contactPerson = new ContactPerson(rs.getLong(index++));
				contactPerson.setName(rs.getString(index));
			}
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return contactPerson;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return contactPerson;
	}

	/**
	 * Loads the collection of webuser's loginnames on contact person
	 *
	 * @param contactPersonID
	 * @return collection of loginnames
	 * @throws ServerArchipelException
	 */
	public List<String> getWebUserLoginNameList(long contactPersonID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<String> webUserLoginNameList = new ArrayList<String>();
		try
		{
			// The where condition on WUC.CONTACTPERSON_ID keeps only web users that have a link
			// row for this contact person. No match gives an empty list, and the catch block
			// returns whatever was collected.
			String sqlStatement = "select WU.LOGINNAME\r\n" +
					"  from WEBUSER WU\r\n" +
		            "  left outer join WEBUSERCUSTOMER WUC\r\n" +
		            "    on WUC.WEBUSER_ID = WU.WEBUSER_ID\r\n" +
					" where WUC.CONTACTPERSON_ID = ?\r\n";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, contactPersonID);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				webUserLoginNameList.add(rs.getString(1));
			}
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return webUserLoginNameList;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return webUserLoginNameList;
	}
	
    /**
     * Sets the given contact person as the customer's invoice or statement contact person
     * and resets the flag on all other contact persons of the customer.
     * @param customer
     * @param cbiStatementContactPerson
     * @param isInvoiceOrStatement true for invoice contact person, false for statement contact person
     * @throws ServerArchipelException
     */
    public void updateContactPersonDefaults (final Customer customer,
    							    final ContactPerson cbiStatementContactPerson,
    							    final boolean isInvoiceOrStatement)
    								throws ServerArchipelException
    {
        // A null contact person changes nothing. Otherwise the selected person is set to 'Y'
        // first. The customer's contact persons are then read, and every other person with the
        // same flag gets 'N'. Example: statement mode, selected 12, with 12 and 15 both flagged,
        // leaves 12 at 'Y' and sets 15 to 'N'.
        if (cbiStatementContactPerson != null) {
        	String contactPersonDefaultColumn = isInvoiceOrStatement
        			? "INVOICECONTACTPERSON"
        			: "STATEMENTCONTACTPERSON";
        	// update the id wherefrom the statament contact person is coming, with "Y"
            updateColumn("CONTACTPERSON", contactPersonDefaultColumn, 
            		cbiStatementContactPerson.getID(), "Y");
            // for every contact person of the company
            List<ContactPerson> contactPersonIterator = getInfoCollection(customer.getID(), -1);
            // getInfoCollection can return null, so the loop is guarded.
            if (contactPersonIterator != null) {
            	for (ContactPerson iterContactPerson : contactPersonIterator) {
	            	// Picks the flag that matches the column being updated, invoice or statement.
	            	boolean isContactPersonDefault = isInvoiceOrStatement ?
	        			iterContactPerson.isInvoiceContactPerson() :
	                	iterContactPerson.isStatementContactPerson();
	            	// if the contact person is statament/invoice and different then the selected id
	            	if (isContactPersonDefault && 
	            			iterContactPerson.getID() != cbiStatementContactPerson.getID()) {
	            		// update the id by "N"
	                	updateColumn("CONTACTPERSON", contactPersonDefaultColumn, 
	                			iterContactPerson.getID(), "N");
	                }
                }
            }
        }
    }		       
} // class PDContactPerson
