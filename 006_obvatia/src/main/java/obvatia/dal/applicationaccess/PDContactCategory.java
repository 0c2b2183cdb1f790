/*
 * Reads and writes contact categories in the CONTACTCATEGORY table and keeps their translated
 * descriptions in CONTACTCATEGORY_DESC through the injected description helper. The constructor
 * supplies the insert, update, load and delete SQL that the inherited PersistenceDelegate runs,
 * and the create, store and loadInfo overrides bind and read those statements' parameters in
 * column order. Hooks after create and store keep at most one category flagged as the default, and
 * the hook before remove deletes the description rows. Extra query methods serve lookups by
 * language, by description and for the web portal; booleans are kept as "Y"/"N" strings
 * throughout.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.ContactCategory;
import obvatia.bl.customer.WEBUser;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import jakarta.annotation.PostConstruct;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class PDContactCategory extends PersistenceDelegate<ContactCategory> {

    /**
     * Shared by every load and store path here for reading and writing the per-language
     * description rows of a category.
     */
    private final DescriptionObjectPDHelper pdDescriptionObject;

    @Autowired
    public PDContactCategory(DescriptionObjectPDHelper pdDescriptionObject) {
        this.pdDescriptionObject = pdDescriptionObject;
        // CREATE puts the ID first and STORE puts it last; createOrStore depends on exactly this
        // parameter order when it binds values.
        CREATE = "insert into CONTACTCATEGORY (CONTACTCATEGORY_ID, CODE, DEFAULTCONTACTCATEGORY,"
                + " SHOWONWEBPORTAL, HANDLEDBYBUSINESSUNITTYPE, ALLOWCOMPLETEONRA, SELECTABLEONRA,"
                + " SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?) ";
        STORE = "update CONTACTCATEGORY set CODE = ?, DEFAULTCONTACTCATEGORY = ?, SHOWONWEBPORTAL = ?,"
                + " HANDLEDBYBUSINESSUNITTYPE = ?, ALLOWCOMPLETEONRA = ?, SELECTABLEONRA = ?, "
                + "SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTACTCATEGORY_ID = ? ";
        LOAD = "select CONTACTCATEGORY_ID, CODE, DEFAULTCONTACTCATEGORY, SHOWONWEBPORTAL, HANDLEDBYBUSINESSUNITTYPE,"
                + " ALLOWCOMPLETEONRA, SELECTABLEONRA, SYSTEMUSER_ID, TIMESTAMP "
                + "from CONTACTCATEGORY where CONTACTCATEGORY_ID = ? ";
        REMOVE = "delete from CONTACTCATEGORY where CONTACTCATEGORY_ID = ? ";
    }

    @PostConstruct
    public void postConstruct() {
        // Points the helper at the description table once injection is finished, so later
        // loadDescriptions and storeDescriptions calls here work on CONTACTCATEGORY_DESC.
        pdDescriptionObject.initialize("CONTACTCATEGORY_DESC");
    }

    @Override
    protected void actionsAfterCreatePO(ContactCategory obj) throws ServerArchipelException {
        // A newly created category goes through the same default-flag check as an updated one.
        actionsAfterStorePO(obj);
    }
    
    @Override
    protected void actionsAfterStorePO(ContactCategory contactCategory) throws ServerArchipelException {
        // Only a category saved as the default can clash with another default, so any other save
        // has nothing to clear.
        if (!contactCategory.isDefaultContactCategory()) {
            return;
        }
        // only one category may be the default: clear the flag on all the other ones
        SelectionCriteria sc = new SelectionCriteria();
        // The condition is on the id property, which getDBColumnByProperty turns into
        // CONTACTCATEGORY_ID; it fixes which rows come back for the check below.
        sc.addCondition("id", 2, contactCategory.getID(), 9);
        ArrayList<ContactCategory> contactCategories = getCollection(sc);
        // getCollection can return null when its query fails and the error handler returns, so
        // both null and empty mean there is nothing to clear.
        if (contactCategories == null || contactCategories.isEmpty()) {
            return;
        }
        for (ContactCategory cm : contactCategories) {
            if (cm.isDefaultContactCategory()) {
                cm.setDefaultContactCategory(false);
                // If saving cm comes back into this method, it returns at the first check, because
                // the flag on cm has just been cleared.
                store(cm);
            }
        }
    }

    @Override
    public ArrayList<ContactCategory> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<ContactCategory> al = null;
        try {
            // The "where 0=0" tail lets an optional condition always be added with a plain " AND "
            // prefix.
            String sqlStatement = "select CONTACTCATEGORY_ID,\n" +
                    "       CODE,\n" +
                    "       DEFAULTCONTACTCATEGORY,\n" +
                    "       SHOWONWEBPORTAL,\n" +
                    "       HANDLEDBYBUSINESSUNITTYPE,\n" +
                    "\t\t\t\tALLOWCOMPLETEONRA, SELECTABLEONRA, \n" +
                    "       SYSTEMUSER_ID,\n" +
                    "       TIMESTAMP\n" +
                    "  from CONTACTCATEGORY\t where 0=0 ";

            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }
            // In the usual collation "Y" sorts after "N", so the descending order puts the default
            // category first, followed by the rest by code.
            sqlStatement = sqlStatement + " order by DEFAULTCONTACTCATEGORY desc, CODE asc";

            stmt = con.prepareStatement(sqlStatement);
            if (sqlWhere != null) {
                // Parameters are bound only when a where clause was added, since the bare query
                // has no placeholders.
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            al = new ArrayList<ContactCategory>();
            while (rs.next()) {
                int index = 1;
                ContactCategory contactcategory = new ContactCategory(rs.getLong(index++));
                contactcategory.setCode(rs.getString(index++));
                // Any value other than "Y", null included, reads as false.
                contactcategory.setDefaultContactCategory("Y".equals(rs.getString(index++)));
                contactcategory.setShowOnWebPortal("Y".equals(rs.getString(index++)));
                contactcategory.setHandledByBusinessUnitType(rs.getInt(index++));
                contactcategory.setAllowCompleteOnRA("Y".equals(rs.getString(index++)));
                contactcategory.setSelectableOnRA("Y".equals(rs.getString(index++)));
                contactcategory.setSystemUserID(rs.getLong(index++));
                contactcategory.setTimestamp(rs.getTimestamp(index++));
                // Descriptions are fetched separately, with one helper call for each row returned.
                contactcategory.setAllDescriptions(pdDescriptionObject.loadDescriptions(contactcategory.getID()));
                al.add(contactcategory);
            }
        } catch (Exception e) {
            // If the handler returns instead of throwing, the result is null when the failure came
            // before the list was created, or a partial list otherwise.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    @Override
    public void loadInfo(PreparedStatement stmt, ContactCategory po) throws Exception {
        ContactCategory contactcategory = po;
        int index = 1;
        // After the ID is bound, index is 2, which is exactly the CODE column, so the reads below
        // skip the ID column that the object already holds.
        stmt.setLong(index++, contactcategory.getID());
        ResultSet rs = null;
        try {
            rs = stmt.executeQuery();
            if (!rs.next()) {
                // A missing row is reported as an SQLException carrying vendor code 1403, the same
                // code createOrStore uses when an update changes no rows.
                throw new SQLException("", "", 1403);
            }
            contactcategory.setCode(rs.getString(index++));
            contactcategory.setDefaultContactCategory("Y".equals(rs.getString(index++)));
            contactcategory.setShowOnWebPortal("Y".equals(rs.getString(index++)));
            contactcategory.setHandledByBusinessUnitType(rs.getInt(index++));
            contactcategory.setAllowCompleteOnRA("Y".equals(rs.getString(index++)));
            contactcategory.setSelectableOnRA("Y".equals(rs.getString(index++)));
            contactcategory.setSystemUserID(rs.getLong(index++));
            // TIMESTAMP is the ninth and last column, so index is not advanced here.
            contactcategory.setTimestamp(rs.getTimestamp(index));
            contactcategory.setAllDescriptions(pdDescriptionObject.loadDescriptions(contactcategory.getID()));
        } finally {
            // The statement passed in is closed here along with the result set.
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Returns the new ID on create and 0 on store. Example: create binds ID=1, CODE=2 through
     * TIMESTAMP=9, while store binds CODE=1 through TIMESTAMP=8 and the ID at 9.
     */
    public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation)
            throws Exception {
        long id = 0;
        ContactCategory contactCategory = (ContactCategory) po;
        int index = 1;
        if (createOperation) {
            // The ID is taken from the table sequence helper and written back to the object before
            // the insert, so later code sees the new key.
            id = this.getTableNextID(Transaction.getConnection(), "CONTACTCATEGORY");
            stmt.setLong(index++, id);
            po.setID(id);
        }
        stmt.setString(index++, contactCategory.getCode());
        stmt.setString(index++, contactCategory.isDefaultContactCategory() ? "Y" : "N");
        stmt.setString(index++, contactCategory.isShowOnWebPortal() ? "Y" : "N");
        stmt.setInt(index++, contactCategory.getHandledByBusinessUnitType());
        stmt.setString(index++, contactCategory.isAllowCompleteOnRA() ? "Y" : "N");
        stmt.setString(index++, contactCategory.isSelectableOnRA() ? "Y" : "N");
        stmt.setLong(index++, sysUserID);
        // The stored timestamp is always the current time, whatever the object holds.
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        if (!createOperation) {
            stmt.setLong(index, po.getID());
        }
        int rows = stmt.executeUpdate();
        // An update that touches no row, for example an ID that has been deleted, raises the same
        // 1403 error that loadInfo uses.
        if (!createOperation && rows == 0) {
            throw new SQLException("", "", 1403);
        }

        if (createOperation) {
            // On create, id holds the freshly assigned key; on store, id is still 0, so the
            // object's own ID must be used.
            pdDescriptionObject.storeDescriptions(id, sysUserID, contactCategory.getAllDescriptions());
        } else {
            pdDescriptionObject.storeDescriptions(contactCategory.getID(), sysUserID,
                    contactCategory.getAllDescriptions());
        }
        return id;
    }

    @Override
    public long create(PreparedStatement stmt, ContactCategory po, long sysUserID) throws Exception {
        return createOrStore(stmt, po, sysUserID, true);
    }

    @Override
    public void store(PreparedStatement stmt, ContactCategory po, long sysUserID) throws Exception {
        createOrStore(stmt, po, sysUserID, false);
    }

    @Override
    public String getDBColumnByProperty(String property) {
        // Only the id property maps to a column; any other property name throws
        // IllegalArgumentException.
        if ("id".equals(property)) {
            return "CONTACTCATEGORY_ID";
        }
        throw new IllegalArgumentException("Wrong property : " + property);
    }

    @Override
    protected void actionsBeforeRemovePO(long id) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            // Description rows for the ID are removed before the category row, so none are left
            // pointing to a missing category.
            String sqlStatement = "delete from CONTACTCATEGORY_DESC where CONTACTCATEGORY_ID = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, id);
            stmt.executeUpdate();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    public ArrayList<ContactCategory> getAllContactCategoriesForLanguageCode(String languageCode)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<ContactCategory> al = null;
        try {
            String sqlStatement = "";
            // With a language code, a single description in that language is read from the join;
            // without one, all descriptions are loaded for each row.
            if (languageCode != null) {
                sqlStatement = "select CC.CONTACTCATEGORY_ID,"
                        + "        CC.CODE,"
                        + "        CC.DEFAULTCONTACTCATEGORY,"
                        + "        CC.SHOWONWEBPORTAL,"
                        + "        CC.HANDLEDBYBUSINESSUNITTYPE,"
                        + "        CCD.DESCRIPTION "
                        + " from CONTACTCATEGORY CC "
                        + "  left outer join CONTACTCATEGORY_DESC CCD "
                        + "    on CC.CONTACTCATEGORY_ID = CCD.CONTACTCATEGORY_ID "
                        + "  join LANGUAGES LANG "
                        + "    on (CCD.LANGUAGE_ID = LANG.LANGUAGE_ID "
                        + "   and LANG.CODE = ?) ";
            } else {
                // This query has no ORDER BY, so row order is whatever the database returns; the
                // RA flags, system user and timestamp are not set in either branch.
                sqlStatement = " select CC.CONTACTCATEGORY_ID,"
                        + "        CC.CODE,"
                        + "        CC.DEFAULTCONTACTCATEGORY,"
                        + "        CC.SHOWONWEBPORTAL,"
                        + "        CC.HANDLEDBYBUSINESSUNITTYPE "
                        + "  from CONTACTCATEGORY CC ";

            }
            stmt = con.prepareStatement(sqlStatement);
            if (languageCode != null) {
                stmt.setString(1, languageCode);
            }
            rs = stmt.executeQuery();
            al = new ArrayList<ContactCategory>();
            while (rs.next()) {
                int index = 1;
                ContactCategory contactcategory = new ContactCategory(rs.getLong(index++));
                contactcategory.setCode(rs.getString(index++));
                contactcategory.setDefaultContactCategory("Y".equals(rs.getString(index++)));
                contactcategory.setShowOnWebPortal("Y".equals(rs.getString(index++)));
                contactcategory.setHandledByBusinessUnitType(rs.getInt(index++));
                if (languageCode != null) {
                    contactcategory.setDescription(rs.getString(index++));
                } else {
                    contactcategory.setAllDescriptions(pdDescriptionObject
                            .loadDescriptions(contactcategory.getID()));
                }
                al.add(contactcategory);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;

    }

    /**
     * Returns the lowest-ID category whose description equals the argument, or else the lowest-ID
     * category that has any description. Example: if "X" matches categories 7 and 12, the result
     * is 7; with no match, it is the smallest ID among categories that have descriptions. The
     * result is null when no description rows exist.
     */
    public ContactCategory getContactCategoryByDescriptionOrMinCategory(String description) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ContactCategory contactCategory = null;
        int index = 1;
        try {
            String sqlStatement = "select *\r\n"
                    + "  from (select C.CONTACTCATEGORY_ID,\r\n"
                    + "               C.CODE,\r\n"
                    + "               C.DEFAULTCONTACTCATEGORY,\r\n"
                    + "               case\r\n"
                    + "                 when CD.DESCRIPTION = ? then\r\n"
                    + "                  0\r\n"
                    + "                 else\r\n"
                    + "                  1\r\n"
                    + "               end CATEGORYDESC\r\n"
                    + "          from CONTACTCATEGORY C, CONTACTCATEGORY_DESC CD\r\n"
                    + "         where C.CONTACTCATEGORY_ID = CD.CONTACTCATEGORY_ID\r\n"
                    + "         order by CATEGORYDESC, C.CONTACTCATEGORY_ID)\r\n"
                    + " where ROWNUM < 2\r\n"
                    + "";
            stmt = con.prepareStatement(sqlStatement);
            // index stays 1 after this bind and is then reused for the result columns ID, CODE and
            // DEFAULTCONTACTCATEGORY.
            stmt.setString(index, description);
            rs = stmt.executeQuery();
            if (rs.next()) {
                contactCategory = new ContactCategory(rs.getLong(index++));
                contactCategory.setCode(rs.getString(index++));
                // Only the ID, code and default flag are filled in; the other fields keep their
                // constructor values.
                contactCategory.setDefaultContactCategory("Y".equals(rs.getString(index)));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return contactCategory;
    }

    /**
     * Returns one entry for each portal-visible category that has at least one description, sorted
     * by description. The list is empty rather than null when nothing matches or when the handler
     * absorbs an error.
     */
    public List<ContactCategory> getContactCategoriesForWeb(WEBUser webUser) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<ContactCategory> contactCategoryList = new ArrayList<ContactCategory>();
        try {
            // ROW_NUMBER per category puts the user's language first (1), the plant's language
            // second (2) and everything else third. Only row 1 survives. When neither language has
            // a description, a single one of the other descriptions of that category is taken, so
            // each category comes back once.
            String sqlStatement = "select CONTACTCATEGORY_ID, CODE, DESCRIPTION, HANDLEDBYBUSINESSUNITTYPE \r\n"
                    + "  from (select CC.CONTACTCATEGORY_ID, \r\n"
                    + "               CC.CODE, \r\n"
                    + "               CCD.DESCRIPTION, \r\n"
                    + "               CC.HANDLEDBYBUSINESSUNITTYPE,\r\n"
                    + "               ROW_NUMBER() OVER(partition by CCD.CONTACTCATEGORY_ID \r\n"
                    + "                               order by case CCD.LANGUAGE_ID when ? then 1\r\n"
                    + "                                                             when ? then 2\r\n"
                    + "                                                             else 3 end) ROWNUMBER\r\n"
                    + "          from CONTACTCATEGORY CC\r\n"
                    + "          join CONTACTCATEGORY_DESC CCD\r\n"
                    + "            on CC.CONTACTCATEGORY_ID = CCD.CONTACTCATEGORY_ID "
                    + "        where CC.SHOWONWEBPORTAL = ?) \r\n"
                    + "  where ROWNUMBER = 1 "
                    + " order by DESCRIPTION";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // The first placeholder ranks the user's language and the second ranks the plant's
            // language. A null user, language or plant fails inside the try and goes to the error
            // handler.
            stmt.setLong(index++, webUser.getLanguage().getID());
            stmt.setLong(index++, webUser.getPlant().getLanguage().getID());
            // Binds the SHOWONWEBPORTAL filter, so only categories flagged for the portal are
            // returned.
            stmt.setString(index, "Y");
            rs = stmt.executeQuery();
            while (rs.next()) {
                index = 1;
                ContactCategory cc = new ContactCategory(rs.getLong(index++));
                cc.setCode(rs.getString(index++));
                cc.setDescription(rs.getString(index++));
                // The last column is read without advancing index.
                cc.setHandledByBusinessUnitType(rs.getInt(index));
                contactCategoryList.add(cc);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return contactCategoryList;
    }
}
