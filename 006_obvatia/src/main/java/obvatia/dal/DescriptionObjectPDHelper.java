/*
 * Reads and writes per-language description rows for one description table, chosen by calling
 * initialize before anything else. initialize upper-cases the table name, works out the parent-key
 * column and builds the insert, update, delete, load-all and load-one SQL once; every later method
 * reuses those strings and checks tableName to bind the right parameter positions. The store
 * methods walk collections of DescriptionObject and act on each object's db flag: 'D' deletes, 'I'
 * inserts and falls back to update, 'U' updates and falls back to insert. A parentID of -1 selects
 * the global-column variant, where rows are keyed by language alone. The load methods turn result
 * rows back into DescriptionObjects, resolving each Language through the PD lookups held in the
 * fields.
 */
package obvatia.dal;

import obvatia.bl.DescriptionObject;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.Language;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.customer.PDLanguage;
import obvatia.dal.customer.PDLicenseLanguage;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope makes Spring hand out a new instance on each request, so the per-table SQL and
 * name that initialize stores on one helper do not leak into another helper set up for a different
 * table.
 */
@Service
@Scope("prototype")
public class DescriptionObjectPDHelper implements MethodObject
{
    /**
     * Insert SQL from buildCreateStatement; its placeholder order must match the positions bound
     * by the createDescription overloads.
     */
    private String create;

    /**
     * Update SQL from buildStoreStatement; it sets the key columns again and then filters on them,
     * so the key values are bound twice by storeDescription.
     */
    private String store;

    /**
     * Delete SQL from buildRemoveStatement, keyed by parent and language, or by language alone in
     * the global-column case.
     */
    private String remove;

    /**
     * Select SQL from buildLoadAllStatement; in every branch the last two selected columns are
     * systemuser_id and timestamp, which loadDecs relies on.
     */
    private String loadAll;

    /**
     * Single-column select from buildLoadDescriptionStatement, read by getDescription.
     */
    private String loadDescription;

    /**
     * Upper-cased table name, set at the end of initialize; every table-specific branch and the
     * switch in loadCodesAndDescriptions decide on it.
     */
    private String tableName;

    /**
     * Lookup that fills a Language from its ID for every table except DIALOGS_DESC, and that
     * supplies the license-language map.
     */
    private PDLanguage pdLanguage;

    /**
     * Lookup used by loadLanguage instead of pdLanguage when the table is DIALOGS_DESC.
     */
    private PDLicenseLanguage pdLicenseLanguage;

    // Name of column in table which contains global description
    private String globalDescColName;

    /**
     * Passes a null global column, so the key column is always derived from the table name.
     */
    public void initialize(String tableName)
    {
        initialize(tableName, null);
    }

    /**
     * ID of the system user in the current server session; the storeDescriptions overloads that
     * take no sysUserID use it to stamp rows.
     */
    private long getSysUserID()
    {
        return ServerSessionMgr.getCurrentSession().getSysUserProfile().getID();
    }

    /**
     * Must run before any load or store method, because until then the five SQL fields are null
     * and prepareStatement gets nothing to prepare. A non-empty global column name switches the
     * helper into language-only mode: the SQL builders then omit the parent column, except for the
     * table names they list by name.
     */
    public void initialize(String tableName, String globalDescColumnName)
    {
        // Upper-casing lets the case-sensitive switch in loadCodesAndDescriptions and the equals
        // check in buildRemoveStatement match the literal table names.
        tableName = tableName.toUpperCase();
                
        String columnName = "";
        
        // The builders read the field globalDescColName rather than this parameter, so it has to
        // be assigned here, before the build calls below.
        if (globalDescColumnName != null && !"".equals(globalDescColumnName))
        {            
            globalDescColName = globalDescColumnName;
            columnName = globalDescColName;
        }
        else
        {
            // Drops the four-character suffix and appends ID, for example ACTIVITY_DESC becomes
            // ACTIVITY_ + ID = ACTIVITY_ID; a name shorter than four characters makes substring
            // throw.
            columnName = tableName.substring(0, tableName.length() - 4) + "ID";
                        
            // The derived PLANTINVOICEREMARK_ID does not fit this table, so its key column is set
            // to PLANT_ID.
            if ("PLANTINVOICEREMARK_DESC".equalsIgnoreCase(tableName))
            {
                columnName = "PLANT_ID";
            }
            
            // Likewise DIALOGS_DESC would derive DIALOGS_ID; the key column is DIALOG_ID.
            if ("DIALOGS_DESC".equalsIgnoreCase(tableName))
            {
                columnName = "DIALOG_ID";
            }
        }       
        
        // All five statements are built from the same table and column, so the parameter layouts
        // below agree across insert, update, delete and select.
        create = buildCreateStatement(tableName, columnName);
        store = buildStoreStatement(tableName, columnName);
        remove = buildRemoveStatement(tableName, columnName);
        loadAll = buildLoadAllStatement(tableName, columnName);
        loadDescription = buildLoadDescriptionStatement(tableName, columnName);

        // Assigned last; the builders receive the upper-cased name as a parameter and do not read
        // this field.
        this.tableName = tableName;
    }

    /**
     * Each branch lists the parent column, then language, then the table's text columns, then
     * systemuser_id and timestamp. The named-table checks come before the global-column check, so
     * a listed table keeps its own layout even when a global column was given.
     */
    private String buildCreateStatement(String tableName, String columnName)
    {
        if ("DAY_DESC".equalsIgnoreCase(tableName))
        {
            return "insert into " + tableName +  " (" + columnName +  
                   ", language_id, code, description, systemuser_id, timestamp) values (?, ?, ?, ?, ?, ?)";
        }
        else if ("PRODUCT_DESC".equalsIgnoreCase(tableName))
        {
            return "insert into " + tableName +  " (" + columnName +  
                   ", language_id, description, longdescription, systemuser_id, timestamp) values (?, ?, ?, ?, ?, ?)";
        }
        else if ("PRODUCT_LINK_DESC".equalsIgnoreCase(tableName))
        {
            return "insert into " + tableName +  " (" + columnName +  
                   ", language_id, description, longdescription, registrationunitdescription, systemuser_id, timestamp) values (?, ?, ?, ?, ?, ?, ?)";
        }
        else if ("REPAIRTYPE_DESC".equalsIgnoreCase(tableName))
        {
            return "insert into " + tableName +  " (" + columnName +  
                   ", language_id, description, repairpointerbutton1, repairpointerbutton2, systemuser_id, timestamp) values (?, ?, ?, ?, ?, ?, ?)";
        }
        else if ("GENERALUSERINSTRUCTION_DESC".equalsIgnoreCase(tableName))
        {
            return "insert into " + tableName +  " (" + columnName +  
                   ", language_id, description, instruction, systemuser_id, timestamp) values (?, ?, ?, ?, ?, ?)";
        }
        else if ("CUSTOMERUSERINSTRUCTION_DESC".equalsIgnoreCase(tableName))
        {
            return "insert into " + tableName +  " (" + columnName +  
                   ", language_id, instruction, systemuser_id, timestamp) values (?, ?, ?, ?, ?)";
        }
        else if ("PLANTINVOICEREMARK_DESC".equalsIgnoreCase(tableName))
        {
            return "insert into " + tableName +  " (" + columnName +  
                   ", language_id, invoiceremark, systemuser_id, timestamp)  values (?, ?, ?, ?, ?)";
        }
        else if ("TOUCHSCREENBUTTON_DESC".equalsIgnoreCase(tableName))
        {
            return "insert into " + tableName +  " (" + columnName +  
                   ", language_id, description1, description2, description3, systemuser_id, timestamp) values (?, ?, ?, ?, ?, ?, ?)";
        }  
        else if ("ACTIVITY_DESC".equalsIgnoreCase(tableName))
        {
            return "insert into " + tableName +  " (" + columnName +  
                   ", language_id, description, longdescription, systemuser_id, timestamp) values (?, ?, ?, ?, ?, ?)";
        }
        else if ("DIALOGS_DESC".equalsIgnoreCase(tableName))
        {
            // DIALOGS_DESC keys its rows by LICENSE_LANGUAGE_ID instead of language_id.
            return "insert into " + tableName +  " (" + columnName +  
                   ", LICENSE_LANGUAGE_ID, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP)\n" +
                   "values (?, ?, ?, ?, ?)";
        }
        else if (globalDescColName != null && !"".equals(globalDescColName) )
        {
            // Global-column layout: no parent column, with language first, so createDescription
            // shifts every position down by one when parentID is -1.
            return "insert into " + tableName + " (language_id," + globalDescColName + ", systemuser_id, timestamp) values (?, ?, ?, ?)";
        }
        else
        {
            return "insert into " + tableName +  " (" + columnName +  
                   ", language_id, description, systemuser_id, timestamp) values (?, ?, ?, ?, ?)";
        }
    }

    /**
     * Every update re-sets the key columns to the bound values and filters on the same key, so for
     * the plain layout the order is key 1, language 2, description 3, user 4, timestamp 5, then
     * key 6 and language 7 in the where clause.
     */
    private String buildStoreStatement(String tableName, String columnName)
    {
        if ("DAY_DESC".equalsIgnoreCase(tableName))
        {
            return "update " + tableName + " set " + columnName + " = ?, language_id = ?, code = ?, description = ?, systemuser_id = ?, timestamp = ? " + 
                   " where " + columnName + " = ? and language_id = ?";
        }
        else if ("PRODUCT_DESC".equalsIgnoreCase(tableName))
        {
            return "update " + tableName + " set " + columnName + " = ?, language_id = ?, description = ?, longdescription = ?, systemuser_id = ?, " + 
                   "timestamp = ? " + " where " + columnName + " = ? and language_id = ?";
        }
        else if ("PRODUCT_LINK_DESC".equalsIgnoreCase(tableName))
        {
            // The registration unit text is computed inside the update by a subquery on product
            // and registrationunit_desc, with '-' when no row matches. This adds two placeholders
            // (product id 5, language 6), for ten in all: key 1, language 2, description 3,
            // longdescription 4, subquery 5-6, user 7, timestamp 8, where 9-10.
            return "update " + tableName + " set " + columnName + " = ?, language_id = ?, description = ?, longdescription = ?, " + 
                   " registrationunitdescription = coalesce((select b.description from product a, registrationunit_desc b  " + 
                   "\t\t\t\t                                where a.registrationunit_id = b.registrationunit_id and  " + 
                   "\t\t\t\t\t                              a.product_id = ? and b.language_id = ?), '-'), "+ 
                   " systemuser_id = ?, " + 
                   "timestamp = ? " + 
                   " where " + columnName + " = ? and language_id = ?";
        }
        else if ("REPAIRTYPE_DESC".equalsIgnoreCase(tableName))
        {
            return "update " + tableName + " set " + columnName + " = ?, language_id = ?, description = ?, repairpointerbutton1 = ?, repairpointerbutton2 = ?, " + 
                   " systemuser_id = ?, timestamp = ? " + " where " + columnName + " = ? and language_id = ?";
        }
        else if ("GENERALUSERINSTRUCTION_DESC".equalsIgnoreCase(tableName))
        {
            return "update " + tableName + " set " + columnName + " = ?, language_id = ?, description = ?, instruction = ?, systemuser_id = ?, " + 
                   "timestamp = ? " + " where " + columnName + " = ? and language_id = ?";
        }
        else if ("CUSTOMERUSERINSTRUCTION_DESC".equalsIgnoreCase(tableName))
        {
            return "update " + tableName + " set " + columnName + " = ?, language_id = ?, instruction = ?, systemuser_id = ?, " + 
                   "timestamp = ? " + " where " + columnName + " = ? and language_id = ?";
        }
        else if ("PLANTINVOICEREMARK_DESC".equalsIgnoreCase(tableName))
        {
            return "update " + tableName + " set " + columnName + " = ?, language_id = ?, invoiceremark = ?, systemuser_id = ?, " + 
                   "timestamp = ?" + " where " + columnName + " = ? and language_id = ?";
        }
        else if ("TOUCHSCREENBUTTON_DESC".equalsIgnoreCase(tableName))
        {
            return "update " + tableName + " set " + columnName + " = ?, language_id = ?, description1 = ?, description2 = ?, description3 = ?, systemuser_id = ?, " + 
                   "timestamp = ?" + " where " + columnName + " = ? and language_id = ?";
        }
        else if ("ACTIVITY_DESC".equalsIgnoreCase(tableName))
        {
            return "update " + tableName + " set " + columnName + " = ?, language_id = ?, description = ?, longdescription = ?, systemuser_id = ?, " + 
                   "timestamp = ?" + " where " + columnName + " = ? and language_id = ?";
        }
        else if ("DIALOGS_DESC".equalsIgnoreCase(tableName))
        {
            return "update " + tableName + " set " + columnName +  
                   " = ?, LICENSE_LANGUAGE_ID = ?, DESCRIPTION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
                   " where " + columnName + " = ? and LICENSE_LANGUAGE_ID = ?";
        }
        else if (globalDescColName != null && !"".equals(globalDescColName) )
        {
            // Global-column update keyed only by language: language 1, text 2, user 3, timestamp
            // 4, where-language 5.
            return "update " + tableName + " set language_id = ?, " + globalDescColName + 
                   "= ?, systemuser_id = ?, timestamp = ? " + "  where  language_id = ?";
        }
        else
        {
            return "update " + tableName + " set " + columnName + " = ?, language_id = ?, description = ?, systemuser_id = ?, " + 
                   "timestamp = ? " + " where " + columnName + " = ? and language_id = ?";
        }
    }

    /**
     * Column 1 is always the parent key and column 2 the language, except in the global branch,
     * where there is no key column and no parameter; loadDecs shifts its column indexes by one to
     * match.
     */
    private String buildLoadAllStatement(String tableName, String columnName)
    {
        if ("DAY_DESC".equalsIgnoreCase(tableName))
        {
            return "select " + columnName + ", language_id, code, description, systemuser_id, timestamp from " + tableName + " where " + columnName + " = ? ";
        }
        else if ("PRODUCT_DESC".equalsIgnoreCase(tableName))
        {
            return "select " + columnName + ", language_id, description, longdescription, systemuser_id, timestamp from " + tableName + " where " + columnName + " = ? ";
        }
        else if ("PRODUCT_LINK_DESC".equalsIgnoreCase(tableName))
        {
            return "select " + columnName + ", language_id, description, longdescription, registrationunitdescription, systemuser_id, timestamp from " + tableName + " where " + columnName + " = ? ";
        }
        else if ("REPAIRTYPE_DESC".equalsIgnoreCase(tableName))
        {
            return "select " + columnName + ", language_id, description, repairpointerbutton1, repairpointerbutton2, systemuser_id, timestamp from " + tableName + " where " + columnName + " = ? ";
        }
        else if ("GENERALUSERINSTRUCTION_DESC".equalsIgnoreCase(tableName))
        {
            return "select " + columnName + ", language_id, description, instruction, systemuser_id, timestamp from " + tableName + " where " + columnName + " = ? ";
        }
        else if ("CUSTOMERUSERINSTRUCTION_DESC".equalsIgnoreCase(tableName))
        {
            return "select " + columnName + ", language_id, instruction, systemuser_id, timestamp from " + tableName + " where " + columnName + " = ? ";
        }
        else if ("PLANTINVOICEREMARK_DESC".equalsIgnoreCase(tableName))
        {
            return "select " + columnName + ", language_id, invoiceremark, systemuser_id, timestamp from " + tableName + " where " + columnName + " = ? ";
        }
        else if ("TOUCHSCREENBUTTON_DESC".equalsIgnoreCase(tableName))
        {
            return "select " + columnName + ", language_id, description1, description2, description3, systemuser_id, timestamp from " + tableName + " where " + columnName + " = ? ";
        } 
        else if ("ACTIVITY_DESC".equalsIgnoreCase(tableName))
        {
            return "select " + columnName + ", language_id, description, longdescription, systemuser_id, timestamp from " + tableName + " where " + columnName + " = ? ";
        }
        else if ("DIALOGS_DESC".equalsIgnoreCase(tableName))
        {
            return "select " + columnName + ", LICENSE_LANGUAGE_ID, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP from " + tableName + " where " + columnName + " = ? ";
        }
        else if (globalDescColName != null && !"".equals(globalDescColName) )
        {
          // No where clause, so every language row of the table is returned; loadDecs skips
          // binding when parentID is -1.
          return "select language_id, " + globalDescColName + ", systemuser_id, timestamp from " + tableName;
        }
        else
        {
            return "select " + columnName + ", language_id,  description,  systemuser_id, timestamp from " + tableName + " where " + columnName + " = ? ";
        }
    }

    /**
     * The global check comes first here, so in global mode even DIALOGS_DESC deletes by
     * language_id. The plain equals below matches because initialize already upper-cased the name.
     */
    private String buildRemoveStatement(String tableName, String columnName)
    {        
        if (globalDescColName != null && !"".equals(globalDescColName) )
        {
          return "delete from " + tableName + " where language_id = ?";
        } 
        else if ( "DIALOGS_DESC".equals( tableName) )
        {
          return "delete from " + tableName + " where " + columnName + " = ? and LICENSE_LANGUAGE_ID = ?";
        }
        else
        {
          return "delete from " + tableName + " where " + columnName + " = ? and language_id = ?"; 
        }
    }

    /**
     * The branch order mirrors buildRemoveStatement; the result always selects exactly one column.
     */
    private String buildLoadDescriptionStatement(String tableName, String columnName)
    {
        if (globalDescColName != null && !"".equals(globalDescColName) )
        {
          return "select " + globalDescColName + " from " + tableName + " where language_id = ?";
        }
        else if ( "DIALOGS_DESC".equalsIgnoreCase( tableName ) )
        {
          return "select DESCRIPTION from " + tableName + " where " + columnName + " = ? and LICENSE_LANGUAGE_ID = ?";          
        }
        else
        {
          return "select description from " + tableName + " where " + columnName + " = ? and language_id = ?"; 
        }
    }

    /**
     * Binds the parent at 1 and the language at 2 and reads only the first row. It returns an
     * empty string when no row matches, and whatever getString yields for a row whose column is
     * null. Only the statement and result set are closed; the connection comes from Transaction
     * and is left open.
     */
    public String getDescription(long parentID, long languageID) throws SQLException
    {
        PreparedStatement stmtGetDescription = null;
        ResultSet rsGetDescription = null;
        String desc = "";
        Connection con = Transaction.getConnection();
        try
        {
            stmtGetDescription = con.prepareStatement(loadDescription);
            stmtGetDescription.setLong(1, parentID);
            stmtGetDescription.setLong(2, languageID);
            rsGetDescription = stmtGetDescription.executeQuery();
            if (rsGetDescription.next())
                desc = rsGetDescription.getString(1);
        } finally
        {
            DbUtils.close(rsGetDescription,stmtGetDescription);
        }
        return desc;
    }

    /**
     * Passes -1 as the size limit, which the check below treats as no truncation.
     */
    public void storeDescriptions(long parentID, long sysUserID, Collection<DescriptionObject> descrObjects) throws SQLException
    {
        storeDescriptions(parentID, sysUserID, descrObjects, -1);
    }

    /**
     * A null collection is a no-op. The three statements are prepared once and reused for every
     * element, then closed in finally whether or not an element fails. Flags other than 'D', 'I'
     * and 'U' fall through the switch untouched; this includes the 'X' that loadDecs sets, so rows
     * loaded and sent back unchanged cause no SQL.
     */
    public void storeDescriptions(long parentID, long sysUserID, Collection<DescriptionObject> descrObjects, int maxDescriptionSize)
            throws SQLException
    {
        if (descrObjects == null)
            return;
        PreparedStatement stmtCreate = null;
        PreparedStatement stmtStore = null;
        PreparedStatement stmtRemove = null;
        Connection con = Transaction.getConnection();
        try
        {
            stmtCreate = con.prepareStatement(create);
            stmtStore = con.prepareStatement(store);
            stmtRemove = con.prepareStatement(remove);
            for (Iterator<DescriptionObject> it = descrObjects.iterator(); it.hasNext();)
            {
                DescriptionObject descrObj = it.next();
                // Truncation changes the caller's object in place, for example a limit of 5 turns
                // "Hello world" into "Hello" before any statement is bound.
                if (maxDescriptionSize>0 && descrObj.getDescription()!=null && descrObj.getDescription().length()>maxDescriptionSize)
                {
                    descrObj.setDescription(descrObj.getDescription().substring(0, maxDescriptionSize));
                }
                switch (descrObj.getDbFlag())
                {
                    case 'D':
                    {
                        // Deleting a row that does not exist raises the 1403 SQLException from
                        // removeDescription, which is not caught here and ends the loop.
                        removeDescription(stmtRemove, parentID, descrObj.getLanguage().getID());
                        break;
                    }
                    case 'I':
                    {
                        try
                        {
                            createDescription(stmtCreate, parentID, descrObj, sysUserID);
                        } catch (SQLException sqle)
                        {
                            // Any other error code is rethrown; if the fallback update also finds
                            // no row, its 1403 exception propagates.
                            if ( (sqle.getErrorCode() == 1)  ||  ( sqle.getErrorCode() == -1) ) //try to store if a unique constraint was violated
                                storeDescription(stmtStore, parentID, descrObj, sysUserID);
                            else throw sqle;
                        }
                        break;
                    }
                    case 'U':
                    { //Empty descriptions are removed; otherwise first try to store, and create if no record was found.
                        // Unlike the other overloads, an empty or null description deletes the row
                        // instead of writing an empty value, and this delete also throws 1403 when
                        // there is nothing to remove.
                        if ( (descrObj.getDescription() == null) || (descrObj.getDescription().isEmpty()))
                        {
                            removeDescription(stmtRemove, parentID, descrObj.getLanguage().getID());
                        } else
                        {
                            try
                            {
                                storeDescription(stmtStore, parentID, descrObj, sysUserID);
                            } catch (SQLException sqle)
                            {
                                // storeDescription raises this same 1403 code itself when the
                                // update touches no row, so the fallback fires whether the driver
                                // reports it or not.
                                if (sqle.getErrorCode() == 1403) //try to create column if no record found exception occurred
                                    createDescription(stmtCreate, parentID, descrObj, sysUserID);
                                else throw sqle;
                            }
                        }
                        break;
                    }
                }
            }
        } finally
        {
            DbUtils.close(stmtCreate);
            DbUtils.close(stmtStore);
            DbUtils.close(stmtRemove);
        }
    }

    /**
     * Pairs the two collections by iteration order: the loop runs until descrObjects is exhausted,
     * codeObjects must be non-null and hold at least as many elements (otherwise next throws), and
     * only descrObj's flag and language decide the action. The code object's text goes to
     * parameter 3 and the description's to parameter 4.
     */
    public void storeDescriptions(long parentID, long sysUserID, Collection<DescriptionObject> codeObjects, Collection<DescriptionObject> descrObjects)
            throws SQLException
    {
        if (descrObjects == null)
            return;
        PreparedStatement stmtCreate = null;
        PreparedStatement stmtStore = null;
        PreparedStatement stmtRemove = null;
        Connection con = Transaction.getConnection();
        try
        {
            stmtCreate = con.prepareStatement(create);
            stmtStore = con.prepareStatement(store);
            stmtRemove = con.prepareStatement(remove);
            for (Iterator<DescriptionObject> it = descrObjects.iterator(), itCode = codeObjects.iterator(); it.hasNext();)
            {
                DescriptionObject descrObj = it.next();
                DescriptionObject codeObj = itCode.next();
                switch (descrObj.getDbFlag())
                {
                    case 'D':
                    {
                        removeDescription(stmtRemove, parentID, descrObj.getLanguage().getID());
                        break;
                    }
                    case 'I':
                    {
                        try
                        {
                            createDescription(stmtCreate, parentID, codeObj, descrObj, sysUserID);
                        } catch (SQLException sqle)
                        {
                            if ( (sqle.getErrorCode() == 1) || (sqle.getErrorCode() == -1) ) //try to store if a unique constraint was violated
                                storeDescription(stmtStore, parentID, codeObj, descrObj, sysUserID);
                            else throw sqle;
                        }
                        break;
                    }
                    // Here an empty description is written as is; only the overload with a size
                    // limit turns it into a delete.
                    case 'U':
                    { //First try to store because most probable, and create if no record was found.
                        try
                        {
                            storeDescription(stmtStore, parentID, codeObj, descrObj, sysUserID);
                        } catch (SQLException sqle)
                        {
                            if (sqle.getErrorCode() == 1403) //try to create column if no record found exception occurred
                                createDescription(stmtCreate, parentID, codeObj, descrObj, sysUserID);
                            else throw sqle;
                        }
                        break;
                    }
                }
            }
        } finally
        {
            DbUtils.close(stmtCreate);
            DbUtils.close(stmtStore);
            DbUtils.close(stmtRemove);
        }
    }

    /**
     * Three parallel collections, one per text column; the second drives the loop and alone is
     * null-checked, so the first and third must be non-null and at least as long. Flag and
     * language come from the second object. Its text lands at parameter 4, between column 1 at 3
     * and column 3 at 5.
     */
    public void storeDescriptions(long parentID, long sysUserID, Collection<DescriptionObject> descriptionsColumn1,
                                  Collection<DescriptionObject> descriptionsColumn2, Collection<DescriptionObject> descriptionsColumn3)
            throws SQLException
    {
        if (descriptionsColumn2 == null)
            return;
        PreparedStatement stmtCreate = null;
        PreparedStatement stmtStore = null;
        PreparedStatement stmtRemove = null;
        Connection con = Transaction.getConnection();
        try
        {
            stmtCreate = con.prepareStatement(create);
            stmtStore = con.prepareStatement(store);
            stmtRemove = con.prepareStatement(remove);
            // All three iterators advance together, so the objects at the same position in each
            // collection form one database row.
            for (Iterator<DescriptionObject> itColumns1 = descriptionsColumn1.iterator(), itColumns2 = descriptionsColumn2.iterator(), itColumns3 = descriptionsColumn3.iterator(); itColumns2.hasNext();)
            {
                DescriptionObject descObj1 = itColumns1.next();
                DescriptionObject descObj2 = itColumns2.next();
                DescriptionObject descObj3 = itColumns3.next();
                switch (descObj2.getDbFlag())
                {
                    case 'D':
                    {
                        removeDescription(stmtRemove, parentID, descObj2.getLanguage().getID());
                        break;
                    }
                    case 'I':
                    {
                        try
                        {
                            createDescription(stmtCreate, parentID, descObj1, descObj2, descObj3, sysUserID);
                        } catch (SQLException sqle)
                        {
                            if ( (sqle.getErrorCode() == 1)  ||  (sqle.getErrorCode() == -1) ) //try to store if a unique constraint was violated
                                storeDescription(stmtStore, parentID, descObj1, descObj2, descObj3, sysUserID);
                            else throw sqle;
                        }
                        break;
                    }
                    case 'U':
                    { //First try to store because most probable, and create if no record was found.
                        try
                        {
                            storeDescription(stmtStore, parentID, descObj1, descObj2, descObj3, sysUserID);
                        } catch (SQLException sqle)
                        {
                            if (sqle.getErrorCode() == 1403) //try to create column if no record found exception occurred
                                createDescription(stmtCreate, parentID, descObj1, descObj2, descObj3, sysUserID);
                            else throw sqle;
                        }
                        break;
                    }
                }
            }
        } finally
        {
            DbUtils.close(stmtCreate);
            DbUtils.close(stmtStore);
            DbUtils.close(stmtRemove);
        }
    }

    /**
     * A parentID of -1 means the global-column select, which has no placeholder, so nothing is
     * bound. Each row becomes a DescriptionObject with a looked-up Language, the text column, the
     * user ID and the timestamp.
     */
    public Collection<DescriptionObject> loadDecs(long parentID) throws SQLException
    {
        PreparedStatement stmtLoadAll = null;
        ResultSet rs = null;
        Connection con = Transaction.getConnection();
        try
        {
            stmtLoadAll = con.prepareStatement(loadAll);

            if (parentID != -1)
                stmtLoadAll.setLong(1, parentID);
            
            rs = stmtLoadAll.executeQuery();
            Collection<DescriptionObject> descrObjects = new ArrayList<DescriptionObject>();
            while (rs.next())
            {
                DescriptionObject descrObj = new DescriptionObject();
                Language language = new Language();
                // Language sits in column 2 after the parent key, or column 1 in the global
                // layout; for example, for parent 42 on ACTIVITY_DESC the row is ACTIVITY_ID,
                // language_id, description, … so column 2.
                language.setID(rs.getLong((parentID != -1) ? 2 : 1));
                loadLanguage(language);
                descrObj.setLanguage(language);
                // The text comes from the third selected column, which is not always description:
                // for DAY_DESC that column is code.
                descrObj.setDescription(rs.getString((parentID != -1) ? 3 : 2));
                try
                {
                  // Counts the selected columns from the end; for ACTIVITY_DESC there are 6
                  // columns, so the user ID is read from 5 and the timestamp from 6, and in the
                  // global layout from 3 and 4.
                  int lastColumnIdx = stmtLoadAll.getMetaData().getColumnCount();
                  descrObj.setSystemUserID(rs.getLong(lastColumnIdx - 1));
                  descrObj.setTimestamp(rs.getTimestamp(lastColumnIdx));
                } catch (SQLException sqlEx)
                {
                  //Error code 17004 is ignored, any other error is rethrown
                  if (sqlEx.getErrorCode() != 17004)
                  {
                    descrObj.setSystemUserID(rs.getLong(1));
                    descrObj.setTimestamp(rs.getTimestamp(null));
                    throw sqlEx;
                  }
                }
                // 'X' matches no case in the storeDescriptions switches, so these objects are
                // skipped on store until a caller changes their flag.
                descrObj.setDbFlag('X');
                descrObjects.add(descrObj);
            }
            return descrObjects;
        } finally
        {
            // Statement and result set are closed even when a row fails; the connection stays with
            // the transaction.
            DbUtils.close(stmtLoadAll);
            DbUtils.close(rs);
        }
    }

   /**
    * Fills the given Language in place from its ID, using the license-language lookup for
    * DIALOGS_DESC and the ordinary language lookup otherwise.
    */
   private void loadLanguage(final Language language)
   {
      try
      {
         if ("DIALOGS_DESC".equalsIgnoreCase(tableName))
         {
            pdLicenseLanguage.load(language);
         } 
         else
         {
            pdLanguage.load(language);
         }
      } catch (ServerArchipelException e)
      {
         // ignore, return incomplete Language object
      }
   }

    /**
     * Binds one object into the create statement; every position must line up with the matching
     * branch of buildCreateStatement. When parentID is -1 (global layout) no key is bound and
     * language, text, user and timestamp take positions 1 to 4. The timestamp comes from the
     * server's local clock at call time, not from the database.
     */
    private void createDescription(PreparedStatement stmt, long parentID,
                                   DescriptionObject descrObj, long sysUserID) throws SQLException
    {
        Timestamp sysDate = Timestamp.valueOf(java.time.LocalDateTime.now());
            if (parentID != -1)
                stmt.setLong(1, parentID);
            // For example, with parent 42 the language goes to 2 and the text to 3; with parentID
            // -1 they move to 1 and 2.
            stmt.setLong((parentID != -1) ? 2 : 1, descrObj.getLanguage().getID());
            //Set description to prepared Statement
            if ("CUSTOMERUSERINSTRUCTION_DESC".equalsIgnoreCase(tableName))
            {
                // This table's text column is written through a character stream sized to the
                // string length, and a null text is sent as a CLOB null.
                if (descrObj.getDescription() != null)
                    stmt.setCharacterStream(((parentID != -1) ? 3 : 2), new StringReader(descrObj.getDescription()),
                            descrObj.getDescription().length());
                else
                    stmt.setNull(((parentID != -1) ? 3 : 2), java.sql.Types.CLOB);
            } else
            {
                stmt.setString((parentID != -1) ? 3 : 2, descrObj.getDescription());
            }
            //Set description to column
            if ("TOUCHSCREENBUTTON_DESC".equalsIgnoreCase(tableName))
            {               
                //Initialize description columns with null (descriptions list may contain less than 3 elements)
                stmt.setString(3, null);
                stmt.setString(4, null);
                stmt.setString(5, null);
                //Check size of decriptions list and set descriptions to prepared statement (max. is 3)
                if (descrObj.getDescriptionList() != null)
                {
                    // A non-null but empty list makes get(0) throw. For a list ["A", "B"],
                    // positions 3, 4 and 5 become A, B and null.
                    stmt.setString(3, descrObj.getDescriptionList().get(0));
                    if (descrObj.getDescriptionList().size() >= 2)
                        stmt.setString(4, descrObj.getDescriptionList().get(1));
                    if (descrObj.getDescriptionList().size() >= 3)
                        stmt.setString(5, descrObj.getDescriptionList().get(2));
                }
                //Set systemuserID timestamp
                stmt.setLong(6, sysUserID);
                stmt.setTimestamp(7, sysDate);
            } else if ("PRODUCT_LINK_DESC".equalsIgnoreCase(tableName))
            {
                //Set longdescription, getting it from the product_desc table
                stmt.setString(4, getLongDescription("PRODUCT_LINK_DESC", parentID, descrObj.getLanguage().getID()));
                //Set registrationUnitDescription
                stmt.setString(5, getExtraDescription("PRODUCT_LINK_DESC", parentID, descrObj.getLanguage().getID()));
                //Set systemuserID timestamp
                stmt.setLong(6, sysUserID);
                stmt.setTimestamp(7, sysDate);
            } else if ("REPAIRTYPE_DESC".equalsIgnoreCase(tableName))
            {
                //Check size of decriptions list and set descriptions to prepared statement (max. is 2)
                if (descrObj.getDescriptionList() != null)
                {
                    // A one-element list ["L"] gives L at 4 and null at 5; a null list nulls both.
                    stmt.setString(4, descrObj.getDescriptionList().get(0));
                    if (descrObj.getDescriptionList().size() >= 2)
                        stmt.setString(5, descrObj.getDescriptionList().get(1));
                    else
                        stmt.setString(5, null);
                } //Initialize description colums with null (descriptions list may be set to null or may contain less than 2 elements)
                else
                {
                    stmt.setString(4, null);
                    stmt.setString(5, null);
                }
                //Set systemuserID timestamp
                stmt.setLong(6, sysUserID);
                stmt.setTimestamp(7, sysDate);
            } else if ("ACTIVITY_DESC".equalsIgnoreCase(tableName))
            {
                //Check size of decriptions list and set descriptions to prepared statement (max. is 1)
                if (descrObj.getDescriptionList() != null)
                    stmt.setString(4, descrObj.getDescriptionList().get(0));
                else
                    stmt.setString(4, null);

                //Set systemuserID timestamp
                stmt.setLong(5, sysUserID);
                stmt.setTimestamp(6, sysDate);
            } else
            {
                //Set systemuserID timestamp
                stmt.setLong((parentID != -1) ? 4 : 3, sysUserID);
                stmt.setTimestamp((parentID != -1) ? 5 : 4, sysDate);
            }
            stmt.executeUpdate();
    }

    /**
     * Two-object create for tables with two text columns: the code object's text at 3 and the
     * description object's at 4, with user and timestamp after. The parent is always bound at 1;
     * this overload has no global-layout shift. The language comes from descrObj only.
     */
    private void createDescription(PreparedStatement stmt, long parentID,
                                   DescriptionObject codeObj, DescriptionObject descrObj, long sysUserID) throws SQLException
    {
        Timestamp sysDate = Timestamp.valueOf(java.time.LocalDateTime.now());
            stmt.setLong(1, parentID);
            stmt.setLong(2, descrObj.getLanguage().getID());
            stmt.setString(3, codeObj.getDescription());
            //Set description to prepared Statement
            if ("GENERALUSERINSTRUCTION_DESC".equalsIgnoreCase(tableName))
            {
                if (descrObj.getDescription() != null)
                    stmt.setCharacterStream(4, new StringReader(descrObj.getDescription()),
                            descrObj.getDescription().length());
                else
                    stmt.setNull(4, java.sql.Types.CLOB);
            } else
                stmt.setString(4, descrObj.getDescription());

            // PRODUCT_LINK_DESC has a third text column, so the registration unit text takes 5 and
            // pushes user and timestamp to 6 and 7.
            if ("PRODUCT_LINK_DESC".equalsIgnoreCase(tableName))
            {
                //Set registrationUnitDescription
                stmt.setString(5, getExtraDescription("PRODUCT_LINK_DESC", parentID, descrObj.getLanguage().getID()));
                //Set systemuserID timestamp
                stmt.setLong(6, sysUserID);
                stmt.setTimestamp(7, sysDate);
            } else
            {
                //Set systemuserID timestamp
                stmt.setLong(5, sysUserID);
                stmt.setTimestamp(6, sysDate);
            }

            stmt.executeUpdate();
    }

    /**
     * Reads the registration unit description for product id1 in language id2 through the
     * product's registrationunit_id. It returns "-" when no row matches, returns null for any
     * table other than PRODUCT_LINK_DESC, and reads only the first row.
     */
    private String getExtraDescription(String tableName, long id1, long id2) throws SQLException
    {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String value = null;
        java.sql.Connection conn = Transaction.getConnection();
        try
        {
            if ("PRODUCT_LINK_DESC".equalsIgnoreCase(tableName))
            {
                stmt = conn.prepareStatement("select b.description from product a, registrationunit_desc b " +
                                             "where a.registrationunit_id = b.registrationunit_id and " +
                                             "       a.product_id = ? and b.language_id = ?");
                stmt.setLong(1, id1);
                stmt.setLong(2, id2);
                rs = stmt.executeQuery();
                if (rs.next())
                    value = rs.getString(1);
                else
                    value = "-";
            }
        } finally
        {
            DbUtils.close(rs, stmt);
        }
        return value;
    }

    /**
     * Three-object create: texts from the three objects at 3, 4 and 5, then user 6 and timestamp
     * 7. This fits seven-placeholder inserts such as REPAIRTYPE_DESC (description,
     * repairpointerbutton1, repairpointerbutton2).
     */
    private void createDescription(PreparedStatement stmt, long parentID,
                                   DescriptionObject descObj1, DescriptionObject descObj2, DescriptionObject descObj3, long sysUserID) throws SQLException
    {
        Timestamp sysDate = Timestamp.valueOf(java.time.LocalDateTime.now());
            stmt.setLong(1, parentID);
            stmt.setLong(2, descObj2.getLanguage().getID());
            stmt.setString(3, descObj1.getDescription());
            //Set description to prepared Statement
            if ("GENERALUSERINSTRUCTION_DESC".equalsIgnoreCase(tableName))
            {
                if (descObj2.getDescription() != null)
                    stmt.setCharacterStream(4, new StringReader(descObj2.getDescription()),
                            descObj2.getDescription().length());
                else
                    stmt.setNull(4, java.sql.Types.CLOB);
            } else
            {
                stmt.setString(4, descObj2.getDescription());
                stmt.setString(5, descObj3.getDescription());
            }
            // For PRODUCT_LINK_DESC, position 5 is overwritten with the looked-up registration
            // unit text, so descObj3's text is not written.
            if ("PRODUCT_LINK_DESC".equalsIgnoreCase(tableName))
            {
                //Set registrationUnitDescription
                stmt.setString(5, getExtraDescription("PRODUCT_LINK_DESC", parentID, descObj2.getLanguage().getID()));
                //Set systemuserID timestamp
                stmt.setLong(6, sysUserID);
                stmt.setTimestamp(7, sysDate);
            } else
            {
                //Set systemuserID timestamp
                stmt.setLong(6, sysUserID);
                stmt.setTimestamp(7, sysDate);
            }
            stmt.executeUpdate();
    }

    /**
     * Reads the long description of product id1 in language id2 from PRODUCT_DESC. It returns "-"
     * when no row exists and null for any other table name; only the first row is used.
     */
    private String getLongDescription(String tableName, long id1, long id2) throws SQLException
    {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String value = null;
        java.sql.Connection conn = Transaction.getConnection();
        try
        {
            if ("PRODUCT_LINK_DESC".equalsIgnoreCase(tableName))
            {
                stmt = conn.prepareStatement("select a.longdescription from product_desc a  where a.product_id = ? and a.language_id = ?");
                stmt.setLong(1, id1);
                stmt.setLong(2, id2);
                rs = stmt.executeQuery();
                if (rs.next())
                    value = rs.getString(1);
                else
                    value = "-";
            }
        } finally
        {
            DbUtils.close(rs, stmt);
        }
        return value;
    }

    /**
     * In the global layout (parentID -1) only the language is bound, at position 1. Deleting
     * nothing raises an SQLException with vendor code 1403 and empty reason and state, the same
     * code the store loops test for.
     */
    private void removeDescription(PreparedStatement stmt, long parentID, long languageID) throws SQLException
    {
        if (parentID != -1)
            stmt.setLong(1, parentID);
        stmt.setLong((parentID != -1) ? 2 : 1, languageID);
        int result = stmt.executeUpdate();
        if (result < 1)
            throw new SQLException("", "", 1403);
    }

    /**
     * Binds one object into the update statement, the key values appearing twice: once in the set
     * list and again in the where clause. A zero row count is reported as the 1403 exception,
     * which the 'U' branches in storeDescriptions turn into an insert.
     */
    private void storeDescription(PreparedStatement stmt, long parentID,
                                  DescriptionObject descrObj, long sysUserID) throws SQLException
    {
        Timestamp sysDate = Timestamp.valueOf(java.time.LocalDateTime.now());
            if (parentID != -1)
                stmt.setLong(1, parentID);
            stmt.setLong((parentID != -1) ? 2 : 1, descrObj.getLanguage().getID());
            //Set description to prepared Statement
            if ("CUSTOMERUSERINSTRUCTION_DESC".equalsIgnoreCase(tableName))
            {
                if (descrObj.getDescription() != null)
                    stmt.setCharacterStream(3, new StringReader(descrObj.getDescription()),
                            descrObj.getDescription().length());
                else
                    stmt.setNull(3, java.sql.Types.CLOB);
            } else
            {
                if (parentID != -1)
                    stmt.setString(3, descrObj.getDescription());
                else
                    stmt.setString(2, descrObj.getDescription());
            }
            //Set description to column
            if ("TOUCHSCREENBUTTON_DESC".equalsIgnoreCase(tableName))
            {
                //Check size of decriptions list and set descriptions to prepared statement (max. is 3)
                //descriptionList, though, should contains at least first description
                stmt.setString(3, descrObj.getDescriptionList().get(0));
                //Initialize description colums with null (descriptions list may contain less than 3 elements)
                stmt.setString(4, null);
                stmt.setString(5, null);
                if (descrObj.getDescriptionList().size() >= 2)
                    stmt.setString(4, descrObj.getDescriptionList().get(1));
                if (descrObj.getDescriptionList().size() >= 3)
                    stmt.setString(5, descrObj.getDescriptionList().get(2));
                //Set systemuserID timestamp
                stmt.setLong(6, sysUserID);
                stmt.setTimestamp(7, sysDate);
                //Set where criteria
                stmt.setLong(8, parentID);
                stmt.setLong(9, descrObj.getLanguage().getID());
            } else if ("PRODUCT_LINK_DESC".equalsIgnoreCase(tableName))
            {
                //Set longdescription, getting it from the product_desc table
                stmt.setString(4, getLongDescription("PRODUCT_LINK_DESC", parentID, descrObj.getLanguage().getID()));
                //Set where criteria
                stmt.setLong(5, parentID);
                stmt.setLong(6, descrObj.getLanguage().getID());
                //Set systemuserID timestamp
                stmt.setLong(7, sysUserID);
                stmt.setTimestamp(8, sysDate);
                //Set where criteria
                stmt.setLong(9, parentID);
                stmt.setLong(10, descrObj.getLanguage().getID());
            } else if ("REPAIRTYPE_DESC".equalsIgnoreCase(tableName))
            {
                //Check size of decriptions list and set descriptions to prepared statement (max. is 2)
                if (descrObj.getDescriptionList() != null)
                {
                    stmt.setString(4, descrObj.getDescriptionList().get(0));
                    if (descrObj.getDescriptionList().size() >= 2)
                        stmt.setString(5, descrObj.getDescriptionList().get(1));
                    else
                        stmt.setString(5, null);
                } //Initialize description colums with null (descriptions list may be set to null or may contain less than 2 elements)
                else
                {
                    stmt.setString(4, null);
                    stmt.setString(5, null);
                }
                //Set systemuserID timestamp
                stmt.setLong(6, sysUserID);
                stmt.setTimestamp(7, sysDate);
                //Set where criteria
                stmt.setLong(8, parentID);
                stmt.setLong(9, descrObj.getLanguage().getID());
            } else if ("ACTIVITY_DESC".equalsIgnoreCase(tableName))
            {
                //Check size of decriptions list and set descriptions to prepared statement (max. is 1)
                if (descrObj.getDescriptionList() != null)
                    stmt.setString(4, descrObj.getDescriptionList().get(0));
                else
                    stmt.setString(4, null);

                //Set systemuserID timestamp
                stmt.setLong(5, sysUserID);
                stmt.setTimestamp(6, sysDate);
                //Set where criteria
                stmt.setLong(7, parentID);
                stmt.setLong(8, descrObj.getLanguage().getID());
            } else
            {
                //Set systemuserID timestamp
                if (parentID != -1)
                {
                    stmt.setLong(4, sysUserID);
                    stmt.setTimestamp(5, sysDate);
                    //Set where criteria
                    stmt.setLong(6, parentID);
                    stmt.setLong(7, descrObj.getLanguage().getID());
                } else
                {
                    stmt.setLong(3, sysUserID);
                    stmt.setTimestamp(4, sysDate);
                    //Set where criteria
                    stmt.setLong(5, descrObj.getLanguage().getID());
                }
            }

            // Zero means no row matched the key, which is turned into the 1403 code so callers can
            // fall back to insert.
            int result = stmt.executeUpdate();
            if (result < 1)
                throw new SQLException("", "", 1403);
    }

    /**
     * Two-object update, for example DAY_DESC: key 1, language 2, code 3, description 4, user 5,
     * timestamp 6, where key 7 and language 8.
     */
    private void storeDescription(PreparedStatement stmt, long parentID,
                                  DescriptionObject codeObj, DescriptionObject descrObj, long sysUserID) throws SQLException
    {
        Timestamp sysDate = Timestamp.valueOf(java.time.LocalDateTime.now());
            stmt.setLong(1, parentID);
            stmt.setLong(2, descrObj.getLanguage().getID());
            stmt.setString(3, codeObj.getDescription());
            //Set description to prepared Statement
            if ("GENERALUSERINSTRUCTION_DESC".equalsIgnoreCase(tableName))
            {
                if (descrObj.getDescription() != null)
                    stmt.setCharacterStream(4, new StringReader(descrObj.getDescription()),
                            descrObj.getDescription().length());
                else
                    stmt.setNull(4, java.sql.Types.CLOB);
            } else
                stmt.setString(4, descrObj.getDescription());

            // For PRODUCT_LINK_DESC the code object fills description and the description object
            // fills longdescription; 5 and 6 feed the registration unit subquery, and the where
            // key moves to 9 and 10.
            if ("PRODUCT_LINK_DESC".equalsIgnoreCase(tableName))
            {
                //Set where criteria
                stmt.setLong(5, parentID);
                stmt.setLong(6, descrObj.getLanguage().getID());
                //Set systemuserID timestamp
                stmt.setLong(7, sysUserID);
                stmt.setTimestamp(8, sysDate);
                //Set where criteria
                stmt.setLong(9, parentID);
                stmt.setLong(10, descrObj.getLanguage().getID());
            } else
            {
                //Set systemuserID timestamp
                stmt.setLong(5, sysUserID);
                stmt.setTimestamp(6, sysDate);
                //Set where criteria
                stmt.setLong(7, parentID);
                stmt.setLong(8, descrObj.getLanguage().getID());
            }

            int result = stmt.executeUpdate();
            if (result < 1)
                throw new SQLException("", "", 1403);
    }

    /**
     * Three-object update paired with the three-object create; the first object's text goes to 3
     * and the language always comes from descObj2.
     */
    private void storeDescription(PreparedStatement stmt, long parentID,
                                  DescriptionObject descObj1, DescriptionObject descObj2, DescriptionObject descObj3, long sysUserID) throws SQLException
    {
        Timestamp sysDate = Timestamp.valueOf(java.time.LocalDateTime.now());
            stmt.setLong(1, parentID);
            stmt.setLong(2, descObj2.getLanguage().getID());
            stmt.setString(3, descObj1.getDescription());
            //Set description to prepared Statement
            if ("GENERALUSERINSTRUCTION_DESC".equalsIgnoreCase(tableName))
            {
                if (descObj2.getDescription() != null)
                    stmt.setCharacterStream(4, new StringReader(descObj2.getDescription()),
                            descObj2.getDescription().length());
                else
                    stmt.setNull(4, java.sql.Types.CLOB);
            } else
            {
                stmt.setString(4, descObj2.getDescription());
                stmt.setString(5, descObj3.getDescription());
            }
            if ("PRODUCT_LINK_DESC".equalsIgnoreCase(tableName))
            {
                //Set where criteria
                stmt.setLong(6, parentID);
                stmt.setLong(7, descObj2.getLanguage().getID());
                //Set systemuserID timestamp
                stmt.setLong(8, sysUserID);
                stmt.setTimestamp(9, sysDate);
                //Set where criteria
                stmt.setLong(10, parentID);
                stmt.setLong(11, descObj2.getLanguage().getID());
            } else
            {
                //Set systemuserID timestamp
                stmt.setLong(6, sysUserID);
                stmt.setTimestamp(7, sysDate);
                //Set where criteria
                stmt.setLong(8, parentID);
                stmt.setLong(9, descObj2.getLanguage().getID());
            }

            int result = stmt.executeUpdate();
            if (result < 1)
                throw new SQLException("", "", 1403);
    }

    /**
     * Same flag handling as the single-collection overload, but the user ID comes from the current
     * session; there is no size limit, and an empty description is updated rather than deleted.
     */
    public void storeDescriptions(long parentID, Collection<DescriptionObject> descrObjects) throws SQLException
    {
        if (descrObjects == null)
            return;
        Connection con = Transaction.getConnection();
        long sysUserID = getSysUserID();
        PreparedStatement stmtCreate = null;
        PreparedStatement stmtStore = null;
        PreparedStatement stmtRemove = null;
        try
        {
            stmtCreate = con.prepareStatement(create);
            stmtStore = con.prepareStatement(store);
            stmtRemove = con.prepareStatement(remove);
            for (Iterator<DescriptionObject> it = descrObjects.iterator(); it.hasNext();)
            {
                DescriptionObject descrObj = it.next();
                switch (descrObj.getDbFlag())
                {
                    case 'D':
                    {
                        removeDescription(stmtRemove, parentID, descrObj.getLanguage().getID());
                        break;
                    }
                    case 'I':
                    {
                        try
                        {
                            createDescription(stmtCreate, parentID,
                                    descrObj, sysUserID);
                        } catch (SQLException sqle)
                        {
                            if ( (sqle.getErrorCode() == 1)  ||  (sqle.getErrorCode() == -1) ) //try to store if a unique constraint was violated
                                storeDescription(stmtStore, parentID, descrObj, sysUserID);
                            else throw sqle;
                        }
                        break;
                    }
                    case 'U':
                    { //First try to store because most probable, and create if no record was found.
                        try
                        {
                            storeDescription(stmtStore, parentID,
                                    descrObj, sysUserID);
                        } catch (SQLException sqle)
                        {
                            if (sqle.getErrorCode() == 1403) //try to create column if no record found exception occurred
                                createDescription(stmtCreate, parentID,
                                        descrObj, sysUserID);
                            else throw sqle;
                        }
                        break;
                    }
                }
            }
        } finally
        {
            DbUtils.close(stmtCreate);
            DbUtils.close(stmtStore);
            DbUtils.close(stmtRemove);
        }
    }

    /**
     * Session-user version of the code/description pairing: descrObjects drives the loop and
     * supplies the flag, and codeObjects must be at least as long.
     */
    public void storeDescriptions(long parentID, Collection<DescriptionObject> codeObjects, Collection<DescriptionObject> descrObjects) throws SQLException
    {
        if (descrObjects == null)
            return;
        Connection con = Transaction.getConnection();
        long sysUserID = getSysUserID();
        PreparedStatement stmtCreate = null;
        PreparedStatement stmtStore = null;
        PreparedStatement stmtRemove = null;
        try
        {
            stmtCreate = con.prepareStatement(create);
            stmtStore = con.prepareStatement(store);
            stmtRemove = con.prepareStatement(remove);
            for (Iterator<DescriptionObject> it = descrObjects.iterator(), itCode = codeObjects.iterator(); it.hasNext();)
            {
                DescriptionObject descrObj = it.next();
                DescriptionObject codeObj = itCode.next();
                switch (descrObj.getDbFlag())
                {
                    case 'D':
                    {
                        removeDescription(stmtRemove, parentID, descrObj.getLanguage().getID());
                        break;
                    }
                    case 'I':
                    {
                        try
                        {
                            createDescription(stmtCreate, parentID,
                                    codeObj, descrObj, sysUserID);
                        } catch (SQLException sqle)
                        {
                            if ( (sqle.getErrorCode() == 1)  || ( sqle.getErrorCode() == -1) ) //try to store if a unique constraint was violated
                                storeDescription(stmtStore, parentID, codeObj, descrObj, sysUserID);
                            else throw sqle;
                        }
                        break;
                    }
                    case 'U':
                    { //First try to store because most probable, and create if no record was found.
                        try
                        {
                            storeDescription(stmtStore, parentID,
                                    codeObj, descrObj, sysUserID);
                        } catch (SQLException sqle)
                        {
                            if (sqle.getErrorCode() == 1403) //try to create column if no record found exception occurred
                                createDescription(stmtCreate, parentID,
                                        codeObj, descrObj, sysUserID);
                            else throw sqle;
                        }
                        break;
                    }
                }
            }
        } finally
        {
            DbUtils.close(stmtCreate);
            DbUtils.close(stmtStore);
            DbUtils.close(stmtRemove);
        }
    }

    /**
     * Returns the rows from loadDecs through the transaction's cache number 4 when caching is on.
     * Any exception while reading the cache is logged and the method falls back to the database,
     * and a failure while adding to the cache is likewise logged with the loaded result still
     * returned. In global mode the key uses the column name instead of parentID, so every parent
     * shares one entry.
     */
    public Collection<DescriptionObject> loadDescriptions(long parentID) throws SQLException
    {
        Collection<DescriptionObject> result;
        String cacheSufix = tableName + 
        ((globalDescColName!=null && !"".equals(globalDescColName))?globalDescColName:String.valueOf(parentID));
        // Example key: "#class obvatia.dal.DescriptionObjectPDHelper#ACTIVITY_DESC42#" for table
        // ACTIVITY_DESC and parent 42.
        Object cacheKey = "#" + DescriptionObjectPDHelper.class + "#" + cacheSufix + "#";
         try
        {
            // The cache manager is touched only when Transaction reports caching on; otherwise the
            // database is queried every time.
            if (Transaction.isCaching() && 
               ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache
                                              (4).isCached(cacheKey ))
            {
            result = (Collection<DescriptionObject>)
              ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(4).get(cacheKey );
            return result;
            }
        } catch (Exception ex) 
        {
          ExceptionHandlerServer.writeExceptionToLog(ex,"");
        }
        result = loadDecs(parentID);
        try
        {
        // With caching off the fresh result is returned without being cached.
        if (!Transaction.isCaching()) return result;
        ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(4).addToCache(cacheKey,result);
        } catch (Exception ex)
        {
          ExceptionHandlerServer.writeExceptionToLog(ex,"");
        }
        return result;
    }

    /**
     * This function returns description objects containing "raw" values of the table in the database. In case of TouchscreenButton,
     * for example, Description objects contains descr1, descr2 and descr3, instead of "used" tsbutton description.
     * @param parentID id of the "parent" table - Product, TouchscreenButton,..
     * @throws java.sql.SQLException
     * @return Collection[DescriptionObject]
     */
    public Collection<DescriptionObject> loadDescList(long parentID) throws SQLException
    {
        PreparedStatement stmtLoadAll = null;
        ResultSet rs = null;
        try
        {
            // Always binds position 1, so this method expects a load-all statement that filters on
            // a parent key, not the global-column form.
            stmtLoadAll = (Transaction.getConnection()).prepareStatement(loadAll);
            stmtLoadAll.setLong(1, parentID);
            rs = stmtLoadAll.executeQuery();
            Collection<DescriptionObject> descrObjectsList = new ArrayList<DescriptionObject>();
            
            Map<Long, Language> licenseLanguageIDToLanguage = getLicenseLanguageIDToLanguage();
            
            while (rs.next())
            {
                // Column 1 is the parent key, so reading starts at the language in column 2, and
                // index advances once per column consumed.
                int index = 2;
                DescriptionObject descrObj = new DescriptionObject();
                Language language = new Language();
                long languageID = rs.getLong(index++);
        
                if ("DIALOGS_DESC".equalsIgnoreCase(tableName))
                {
                    // DIALOGS_DESC rows are mapped through the license-language map; rows whose
                    // language ID has no mapping, or every row when the map is null, are skipped.
                    if (licenseLanguageIDToLanguage == null || licenseLanguageIDToLanguage.containsKey(languageID) == false ||
                        licenseLanguageIDToLanguage.get(languageID) == null)
                    {
                        continue;
                    }
                    
                    language = licenseLanguageIDToLanguage.get(languageID);
                }
                else
                {
                    language.setID(languageID);
                    loadLanguage(language);
                }
                
                // The object keeps the Language built for the row: the mapped instance for
                // DIALOGS_DESC, otherwise one loaded by ID through loadLanguage.
                descrObj.setLanguage(language);
                //Check if we deal with "plain" description objects or objects with additional properties (strings) in description list
                if ("CUSTOMERUSERINSTRUCTION_DESC".equalsIgnoreCase(tableName))
                    descrObj.setDescriptionListAtPos(PersistenceDelegate.getStrFromReader(rs.getCharacterStream(index++)), 0);
                else
                {
                    String description = rs.getString(index++);
                    descrObj.setDescriptionListAtPos(description, 0);
                    descrObj.setDescription(description);
                }
                // Slots 1 and 2 take the next two selected columns, whatever they are; for
                // TOUCHSCREENBUTTON_DESC that is description2 and description3, giving the list
                // [description1, description2, description3].
                descrObj.setDescriptionListAtPos(rs.getString(index++), 1); //descr2
                descrObj.setDescriptionListAtPos(rs.getString(index), 2); //descr3                
                descrObjectsList.add(descrObj);
            }
            return descrObjectsList;
        } finally
        {
            DbUtils.close(stmtLoadAll);
            DbUtils.close(rs);
        }
    }
    
    
    /**
     * Only DIALOGS_DESC needs the license-language map; a lookup failure is logged and turned into
     * null, which makes loadDescList skip every row.
     */
    private Map<Long, Language> getLicenseLanguageIDToLanguage() 
    {
        if ( "DIALOGS_DESC".equalsIgnoreCase( tableName ) == false )
        {
            return null;
        }
        
        try 
        {
            return pdLanguage.getLicenseLanguageIDToLanguage();
        }
        catch ( ServerArchipelException sae) 
        {
            ExceptionHandlerServer.addToLogOnly("Could not retrieve licenseLanguageIDToLanguage: " + sae);
            return null;
        }
    }

    /**
    * This function uses internal tablename to decide how codes and descriptions are loaded.
    * @param parentID id of the "parent" table - Product, TouchscreenButton,..
    * @throws java.sql.SQLException
    * @return Collection of codes and descriptions
    */
   public Collection loadCodesAndDescriptions(long parentID) throws SQLException
   {
      // A switch on a String is case-sensitive, and matches here because initialize upper-cased
      // tableName. The result shape differs by table: ACTIVITY_DESC and REPAIRTYPE_DESC give a
      // flat collection of DescriptionObject, the others give a two-element list of codes then
      // descriptions.
      switch (tableName)
      {
         case "GENERALUSERINSTRUCTION_DESC":
            return loadCodesAndDescriptionsForGeneralInstr(parentID);
         case "PRODUCT_DESC":
            return loadCodesAndDescriptionsForProduct(parentID);
         case "REPAIRTYPE_DESC":
            return loadCodesAndDescriptionsForRepairType(parentID);
         case "ACTIVITY_DESC":
            return loadCodesAndDescriptionsForActivity(parentID);
         default:
            return loadCodesAndDescriptionsDefault(parentID);
      }
   }

   /**
    * @param someID ACTIVITY_ID to search on.
    * @return A collection with language code and 2 description texts.
    * @throws SQLException
    */
   private Collection<DescriptionObject> loadCodesAndDescriptionsForActivity(long someID) throws SQLException
   {
      // Joins LANGUAGES so each Language gets its code directly from the row, without calling
      // loadLanguage.
      Connection con = Transaction.getConnection();

      PreparedStatement stmtLoadAll = null;
      ResultSet rs = null;

      try
      {
         String sql = "select L.LANGUAGE_ID, L.CODE, AD.DESCRIPTION, AD.LONGDESCRIPTION\n" +
                      "  from ACTIVITY_DESC AD, LANGUAGES L\n" +
                      " where AD.LANGUAGE_ID = L.LANGUAGE_ID\n" +
                      "   and AD.ACTIVITY_ID = ?";
         stmtLoadAll = con.prepareStatement(sql);
         stmtLoadAll.setLong(1, someID);
         rs = stmtLoadAll.executeQuery();
         Collection<DescriptionObject> codeObjects = new ArrayList<>();
         while (rs.next())
         {
            DescriptionObject codeObj = new DescriptionObject();
            int index = 1;

            Language language = new Language(rs.getLong(index++));
            language.setCode(rs.getString(index++));
            codeObj.setLanguage(language);
            // Column 3 is the short description; column 4, the long description, becomes the only
            // list entry.
            codeObj.setDescription(rs.getString(index++));

            ArrayList<String> allDescriptions = new ArrayList<>(2);
            allDescriptions.add(rs.getString(index));
            codeObj.setDescriptionList(allDescriptions);
            codeObjects.add(codeObj);
         }
         return codeObjects;
      }
      finally
      {
         DbUtils.close(rs, stmtLoadAll);
      }
   }
    
    /**
     * Each object carries only the language ID (no lookup), DESCRIPTION as its text and the two
     * repair pointer button texts as its list, in select order.
     */
    private Collection<DescriptionObject> loadCodesAndDescriptionsForRepairType(long parentID) throws SQLException
    {
        PreparedStatement stmtLoadAll = null;
        ResultSet rs = null;
        try
        {
            stmtLoadAll = (Transaction.getConnection()).
              prepareStatement( "select REPAIRTYPE_ID, LANGUAGE_ID,  DESCRIPTION, REPAIRPOINTERBUTTON1, REPAIRPOINTERBUTTON2, SYSTEMUSER_ID, TIMESTAMP from REPAIRTYPE_DESC where REPAIRTYPE_ID = ?");
            
            stmtLoadAll.setLong(1, parentID);            
            rs = stmtLoadAll.executeQuery();
            Collection<DescriptionObject> codeObjects = new ArrayList<DescriptionObject>();
                        
            while (rs.next())
            {            
                DescriptionObject codeObj = new DescriptionObject();
                Language language = new Language();  

                language.setID(rs.getLong(2));
                codeObj.setLanguage(language);
                codeObj.setDescription(rs.getString(3));
                // Added before its list is set; the collection holds the same object, so the list
                // is still present when the result is read.
                codeObjects.add(codeObj);
                //descriptions
                ArrayList<String> allDescriptions = new ArrayList<String>(2);
                allDescriptions.add(rs.getString(4)); //repairpointerbotton1
                allDescriptions.add(rs.getString(5)); //repairpointerbotton2
                codeObj.setDescriptionList(allDescriptions); 
            }            
            return codeObjects;
        }        
        finally
        {
            if (stmtLoadAll != null)
              stmtLoadAll.close();            
            DbUtils.close(rs);
        }
        
    }

    /**
     * Index 0 holds DESCRIPTION texts as code objects and index 1 holds LONGDESCRIPTION texts, the
     * same order the two-collection storeDescriptions binds to positions 3 and 4, so the pair can
     * be stored back as it is. Both objects of a row share one Language instance.
     */
    private Collection<Collection<DescriptionObject>> loadCodesAndDescriptionsForProduct(long parentID) throws SQLException
    {
        PreparedStatement stmtLoadAll = null;
        ResultSet rs = null;
        try
        {
            stmtLoadAll = (Transaction.getConnection()).
              prepareStatement( "select PRODUCT_ID, LANGUAGE_ID,  DESCRIPTION, LONGDESCRIPTION, SYSTEMUSER_ID, TIMESTAMP from PRODUCT_DESC where PRODUCT_ID = ?");
            stmtLoadAll.setLong(1, parentID);            
            rs = stmtLoadAll.executeQuery();
            Collection<DescriptionObject> descrObjects = new ArrayList<DescriptionObject>();            
            Collection<DescriptionObject> codeObjects = new ArrayList<DescriptionObject>();
            while (rs.next())
            {
                DescriptionObject descrObj = new DescriptionObject();
                DescriptionObject codeObj = new DescriptionObject();
                Language language = new Language();  
                
                language.setID(rs.getLong(2));
                loadLanguage(language);
                descrObj.setLanguage(language);
                descrObj.setDescription(rs.getString(4));
                descrObjects.add(descrObj);
                codeObj.setLanguage(language);
                codeObj.setDescription(rs.getString(3));
                codeObjects.add(codeObj);
            }
            ArrayList<Collection<DescriptionObject>> codeAndDescription = new ArrayList<Collection<DescriptionObject>>(2);
            codeAndDescription.add(codeObjects);
            codeAndDescription.add(descrObjects);
            return codeAndDescription;
        }        
        finally
        {
            if (stmtLoadAll != null)
              stmtLoadAll.close();            
            DbUtils.close(rs);
        }
        
    }

    /**
     * Same two-list shape as the product variant, with DESCRIPTION as the codes and INSTRUCTION,
     * read as a character stream, as the descriptions; Languages carry only their ID.
     */
    private Collection<Collection<DescriptionObject>> loadCodesAndDescriptionsForGeneralInstr(long parentID) throws SQLException
    {
        PreparedStatement stmtLoadAll = null;
        ResultSet rs = null;
        try
        {
            stmtLoadAll = (Transaction.getConnection()).
              prepareStatement( "select GENERALUSERINSTRUCTION_ID, LANGUAGE_ID,  DESCRIPTION, INSTRUCTION, SYSTEMUSER_ID, TIMESTAMP from GENERALUSERINSTRUCTION_DESC where GENERALUSERINSTRUCTION_ID = ?");
            
            stmtLoadAll.setLong(1, parentID);            
            rs = stmtLoadAll.executeQuery();
            Collection<DescriptionObject> descrObjects = new ArrayList<DescriptionObject>();            
            Collection<DescriptionObject> codeObjects = new ArrayList<DescriptionObject>();
            
            while (rs.next())
            {            
                DescriptionObject descrObj = new DescriptionObject();                
                DescriptionObject codeObj = new DescriptionObject();
                Language language = new Language();  
                
                language.setID(rs.getLong(2));
                descrObj.setLanguage(language);
                descrObj.setDescription(PersistenceDelegate.getStrFromReader(rs.getCharacterStream(4)));
                descrObjects.add(descrObj);
                codeObj.setLanguage(language);
                codeObj.setDescription(rs.getString(3));                
                codeObjects.add(codeObj);
            }
            
            ArrayList<Collection<DescriptionObject>> codeAndDescription = new ArrayList<Collection<DescriptionObject>>(2);
            codeAndDescription.add(codeObjects);
            codeAndDescription.add(descrObjects);
            return codeAndDescription;
        }        
        finally
        {
            if (stmtLoadAll != null)
              stmtLoadAll.close();            
            DbUtils.close(rs);
        }
        
    }

    /**
     * Uses the table's own load-all select: column 3 fills the code objects and column 4 the
     * description objects, for example code and description for DAY_DESC.
     */
    private Collection<Collection<DescriptionObject>> loadCodesAndDescriptionsDefault(long parentID) throws SQLException
    {
        PreparedStatement stmtLoadAll = null;
        ResultSet rs = null;
        try
        {
            stmtLoadAll = (Transaction.getConnection()).prepareStatement(loadAll);
            stmtLoadAll.setLong(1, parentID);
            rs = stmtLoadAll.executeQuery();
            Collection<DescriptionObject> descrObjects = new ArrayList<DescriptionObject>();
            Collection<DescriptionObject> codeObjects = new ArrayList<DescriptionObject>();
            while (rs.next())
            {
                DescriptionObject descrObj = new DescriptionObject();
                DescriptionObject codeObj = new DescriptionObject();
                Language language = new Language();
                language.setID(rs.getLong(2));
                loadLanguage(language);
                descrObj.setLanguage(language);                
                //Detect if we deal with simple columns (description in write column) or text columns(clob) (instructions, ...)
                if ("GENERALUSERINSTRUCTION_DESC".equalsIgnoreCase(tableName))
                    descrObj.setDescription(PersistenceDelegate.getStrFromReader(rs.getCharacterStream(4)));
                else
                    descrObj.setDescription(rs.getString(4));
                descrObjects.add(descrObj);
                codeObj.setLanguage(language);
                codeObj.setDescription(rs.getString(3));
                codeObjects.add(codeObj);
            }
            ArrayList<Collection<DescriptionObject>> codeAndDescription = new ArrayList<Collection<DescriptionObject>>(2);
            codeAndDescription.add(codeObjects);
            codeAndDescription.add(descrObjects);
            return codeAndDescription;
        } finally
        {
            DbUtils.close(stmtLoadAll);
            DbUtils.close(rs);
        }
    }

    /**
     * Needs no initialized instance: the table and key column come from the name, so "ACTIVITY"
     * reads DESCRIPTION from ACTIVITY_DESC where ACTIVITY_ID and LANGUAGE_ID match. It returns
     * null when no row exists, and returns null after passing any exception to
     * ExceptionHandlerServer.handle.
     */
    public static String getDescription(String name, long id, long languageID) throws ServerArchipelException
    {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        java.sql.Connection con = Transaction.getConnection();
        try
        {
            stmt = con.prepareStatement("select DESCRIPTION from " + name + "_DESC where "+name+"_ID = ? and LANGUAGE_ID = ?");
            stmt.setLong(1, id);
            stmt.setLong(2, languageID);
            rs = stmt.executeQuery();
            if (!rs.next()) return null;
            else
                return rs.getString(1);
        } catch (Exception ex)
        {
            ExceptionHandlerServer.handle(ex, " ");
            return null;
        } finally
        {
            // Closes the result set and statement but not the connection obtained from
            // Transaction.
            DbUtils.close(rs, stmt);
        }
    }

}
