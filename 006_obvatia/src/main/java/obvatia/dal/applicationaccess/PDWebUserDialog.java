/*
 * Reads and writes WEBUSERDIALOG rows, each linking one web user to one web menu dialog, and
 * builds the menu and licensing views that hang off those links. The constructor gives the base
 * persistence class its insert, update, delete, load and lock statements. create and store both go
 * through createOrStore, whose bind order must match those statements. Query methods take the
 * connection from Transaction, read result columns by position into business objects or DTOs, and
 * close their cursors in finally blocks. Licensing checks compare dialog codes with the per-plant
 * list from serverMgr, and deleting a user dialog can also reset the user's PAYINVOICES flag.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.applicationaccess.WebMenuDialog;
import obvatia.bl.applicationaccess.WebMenuGroup;
import obvatia.bl.applicationaccess.WebUserDialog;
import obvatia.bl.customer.WEBUser;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.customer.DTOWebUserDialog;
import obvatia.dto.customer.DTOWebUserPerDialog;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * None of the methods below opens, commits or closes the connection from
 * Transaction.getConnection(); they only close the statements and result sets they create, so
 * transaction scope stays with the caller.
 */
@Repository
public class PDWebUserDialog extends PersistenceDelegate<WebUserDialog> {
    /**
     * Source of the licensed dialogs per plant, used by getAllLicensedWebDialogs,
     * existsNotLicensedDialogsForPlant and deleteNotLicensedDialogsForPlant to decide whether a
     * dialog code is licensed.
     */
    private ServerMgr serverMgr;

    /**
     * Fills the inherited statement fields with this table's SQL; the insert and update texts fix
     * the parameter order that createOrStore binds, so a column added to one must be added to
     * both.
     */
    public PDWebUserDialog() {
        CREATE = getSQLInsert();
        STORE = getSQLUpdate();
        REMOVE = getSQLDelete();
        LOAD = getSQLSelectOneRecord();
        LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
    }

    /**
     * Returns every user dialog matching the criteria, ordered by menu group and then dialog
     * sequence. Each element is a WebUserDialog with its web user, menu dialog and menu group info
     * loaded, or a DTOWebUserDialog when the criteria carry an onlyDTO flag.
     */
    @Override
    public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;

        try {
            String sqlStatement = getSQLSelectAll();

            // onlyDTO is a control flag, not a column, so it is read and then removed from the
            // criteria before getSQLWhere turns the remaining conditions into SQL; left in place
            // it would be treated as a field.
            boolean onlyDTO = false;
            if (sc != null) {
                SelectionCriteria.ConditionObject co = sc.getConditionForField("onlyDTO");
                if (co != null) {
                    onlyDTO = ((Boolean) co.getValue()).booleanValue();
                    sc.removeCondition(co);
                }
            }

            // getSQLSelectAll already ends with "where 0=0", so the generated conditions can
            // always be joined with " AND ".
            final String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null)
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            // The sequence-number columns are selected only so this ordering works; the row loop
            // never reads them.
            sqlStatement = sqlStatement.concat(" order by wmg.sequencenumber, wmd.sequencenumber");
            stmt = con.prepareStatement(sqlStatement);
            // Variables are bound only when a where clause was produced, keeping the placeholder
            // count in step with the statement text.
            if (sqlWhere != null)
                doBindVariables(stmt, sc);
            rs = stmt.executeQuery();

            // The fetch size is only an initial capacity hint; the list still grows to hold every
            // row.
            al = new ArrayList(rs.getFetchSize());

            WebUserDialog webuserdialog;
            long webUserID;
            long webMenuDialogID;

            while (rs.next()) {
                long id = rs.getLong(1);
                // Column 1 was already read as the ID, so the increment starts field reading at
                // column 2 (web user ID), followed by menu dialog ID, layout parameter, system
                // user and timestamp.
                int index = 1;
                index++;

                webuserdialog = new WebUserDialog(id);

                webUserID = rs.getLong(index++);
                // wasNull must be checked right after getLong, because a SQL NULL comes back as 0
                // and would otherwise become a user with ID 0.
                if (rs.wasNull())
                    webuserdialog.setWebUser(null);
                else
                    webuserdialog.setWebUser(new WEBUser(webUserID));

                genericLoadInfo(webuserdialog.getWebUser());

                webMenuDialogID = rs.getLong(index++);
                if (rs.wasNull())
                    webuserdialog.setWebMenuDialog(null);
                else
                    webuserdialog.setWebMenuDialog(new WebMenuDialog(webMenuDialogID));

                // The menu group is loaded from the menu dialog that was just loaded, so these two
                // calls must stay in this order.
                genericLoadInfo(webuserdialog.getWebMenuDialog());
                genericLoadInfo(webuserdialog.getWebMenuDialog().getWebMenuGroup());

                webuserdialog.setReportLayoutParameter(rs.getString(index++));

                webuserdialog.setSystemUserID(rs.getLong(index++));

                webuserdialog.setTimestamp(rs.getTimestamp(index++));

                // Either form is added per row; the list mixes nothing, because onlyDTO is fixed
                // for the whole call.
                if (onlyDTO)
                    al.add(DTOWebUserDialog.createDTOWebUserDialog(webuserdialog));
                else
                    al.add(webuserdialog);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Returns DTOs describing every dialog assigned to one web user, with group and dialog texts
     * in the user's language, the group text also in the plant's language, and the English dialog
     * description. The user is loaded first because its language and plant supply the bind values.
     */
    public ArrayList<DTOWebUserDialog> getAllWebDialogs(long webUserID) throws ServerArchipelException {
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<DTOWebUserDialog> al = null;
        DTOWebUserDialog dtoWebUserDialog;
        int index;
        final WEBUser webUser = new WEBUser(webUserID);
        genericLoad(webUser);
        try {
            String sqlStatement = getSqlStatementForAllWebDialogs();
            stmt = con.prepareStatement(sqlStatement);
            index = 1;
            // The four placeholders are, in order, the group text in the user language, the group
            // text in the plant language, the dialog text in the user language, and the web user
            // ID; the order must match the select list of getSqlStatementForAllWebDialogs.
            stmt.setLong(index++, webUser.getLanguage().getID());
            stmt.setLong(index++, webUser.getPlant().getLanguage().getID());
            stmt.setLong(index++, webUser.getLanguage().getID());

            stmt.setLong(index++, webUserID);

            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                index = 1;

                // Columns are read in select-list order: ID, group text (user language), group
                // text (plant language), group factory description, dialog text, dialog code,
                // English dialog description, active flag, menu dialog ID, system user, timestamp.
                dtoWebUserDialog = new DTOWebUserDialog(rs.getLong(index++));
                final String desc1 = rs.getString(index++);
                // The two group texts and the factory description are set only when present, so a
                // missing translation leaves the DTO field at its default instead of null being
                // stored.
                if (!rs.wasNull())
                    dtoWebUserDialog.setMenuGroup(desc1);

                final String desc2 = rs.getString(index++);
                if (!rs.wasNull())
                    dtoWebUserDialog.setMenuGroup2(desc2);

                final String webMenuGroupFactDesc = rs.getString(index++);
                if (!rs.wasNull())
                    dtoWebUserDialog.setFactoryDescription(webMenuGroupFactDesc);

                final String wmdDesc = rs.getString(index++);
                dtoWebUserDialog.setDialog(wmdDesc);

                dtoWebUserDialog.setDialogCode(rs.getString(index++));

                dtoWebUserDialog.setDialogFactoryDescription(rs.getString(index++));

                // The ACTIVE column holds 'Y' for active; any other value, including NULL, maps to
                // false.
                dtoWebUserDialog.setActive("Y".equals(rs.getString(index++)));

                dtoWebUserDialog.setWebMenuDialogID(rs.getLong(index++));

                // The languages come from the loaded user, not from the row, so every DTO in the
                // list carries the same two language objects.
                dtoWebUserDialog.setWebUserLanguage(webUser.getLanguage());

                dtoWebUserDialog.setWebUserPlantLanguage(webUser.getPlant().getLanguage());

                dtoWebUserDialog.setSystemUserID(rs.getLong(index++));

                dtoWebUserDialog.setTimestamp(rs.getTimestamp(index++));

                al.add(dtoWebUserDialog);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return al;
    }

    /**
     * The three language placeholders sit in scalar subqueries, so a missing translation yields
     * NULL in that column rather than dropping the row; the English dialog text is found through
     * LICENSE_LANGUAGES code EN_US.
     */
    private String getSqlStatementForAllWebDialogs() {
        return "select WUD.WEBUSERDIALOG_ID,\n" +
                "       (select WMGD.DESCRIPTION\n" +
                "          from WEBMENUGROUP_DESC WMGD\n" +
                "         where WMGD.WEBMENUGROUP_ID = WMG.WEBMENUGROUP_ID\n" +
                "           and WMGD.LANGUAGE_ID = ?),\n" +
                "       (select WMGD.DESCRIPTION\n" +
                "          from WEBMENUGROUP_DESC WMGD\n" +
                "         where WMGD.WEBMENUGROUP_ID = WMG.WEBMENUGROUP_ID\n" +
                "           and WMGD.LANGUAGE_ID = ?),\n" +
                "       WMG.FACTORYDESCRIPTION,\n" +
                "       (select WMDD.DESCRIPTION\n" +
                "          from WEBMENUDIALOG_DESC WMDD\n" +
                "         where WMDD.WEBMENUDIALOG_ID = WMD.WEBMENUDIALOG_ID\n" +
                "           and WMDD.LANGUAGE_ID = ?),\n" +
                "       D.CODE,\n" +
                "       (select DD.DESCRIPTION\n" +
                "          from DIALOGS_DESC DD\n" +
                "          join LICENSE_LANGUAGES LL\n" +
                "            on DD.LICENSE_LANGUAGE_ID = LL.LICENSE_LANGUAGE_ID\n" +
                "         where DD.DIALOG_ID = D.DIALOG_ID\n" +
                "           and LL.CODE = 'EN_US'),\n" +
                "       WMD.ACTIVE,\n" +
                "       WUD.WEBMENUDIALOG_ID,\n" +
                "       WUD.SYSTEMUSER_ID,\n" +
                "       WUD.TIMESTAMP\n" +
                "  from WEBUSERDIALOG WUD\n" +
                "  join(WEBMENUDIALOG WMD\n" +
                "  join WEBMENUGROUP WMG\n" +
                "    on WMD.WEBMENUGROUP_ID = WMG.WEBMENUGROUP_ID) on WUD.WEBMENUDIALOG_ID = WMD.WEBMENUDIALOG_ID\n" +
                "  join DIALOGS D\n" +
                "    on WMD.DIALOG_ID = D.DIALOG_ID\n" +
                "  join(WEBUSER WU\n" +
                "  join PLANT P\n" +
                "    on WU.PLANT_ID = P.PLANT_ID) on WUD.WEBUSER_ID = WU.WEBUSER_ID\n" +
                " where WU.WEBUSER_ID = ?\n" +
                " order by WMG.SEQUENCENUMBER, WMD.SEQUENCENUMBER";
    }

    /**
     * Fills an existing WebUserDialog from the single-record select, whose only parameter is the
     * ID. Related objects are created with their IDs only; loadDetails loads the menu dialog and
     * its group afterwards.
     */
    @Override
    public void loadInfo(PreparedStatement stmt, WebUserDialog po) throws Exception {
        int index = 1;
        final WebUserDialog webuserdialog = po;
        stmt.setLong(1, webuserdialog.getID());

        ResultSet rs = null;
        try {
            rs = stmt.executeQuery();

            // 1403: no data found
            if (!rs.next())
                throw new SQLException("", "", 1403);

            // Column 1 is the ID that was used as the key, so reading starts at column 2 in the
            // same order as getSQLSelectOneRecord.
            index = 2;

            long webUserID = rs.getLong(index++);
            if (rs.wasNull())
                webuserdialog.setWebUser(null);
            else
                webuserdialog.setWebUser(new WEBUser(webUserID));

            long webMenuDialogID = rs.getLong(index++);
            if (rs.wasNull())
                webuserdialog.setWebMenuDialog(null);
            else
                webuserdialog.setWebMenuDialog(new WebMenuDialog(webMenuDialogID));

            webuserdialog.setReportLayoutParameter(rs.getString(index++));

            webuserdialog.setSystemUserID(rs.getLong(index++));

            webuserdialog.setTimestamp(rs.getTimestamp(index++));
        } finally {
            DbUtils.close(rs);
        }
    }

    /**
     * Depends on loadInfo having set the menu dialog first, since the group is read from the
     * loaded menu dialog.
     */
    @Override
    public void loadDetails(WebUserDialog po) throws ServerArchipelException {
        final WebUserDialog webuserdialog = po;
        genericLoadInfo(webuserdialog.getWebMenuDialog());
        genericLoadInfo(webuserdialog.getWebMenuDialog().getWebMenuGroup());
    }

    /**
     * Updates only the report layout parameter, locating the row by the user and menu dialog pair
     * rather than by its own ID. System user and timestamp are left unchanged, and zero matched
     * rows is not reported.
     */
    public void updateWebUserDialog(WebUserDialog wud) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            String sqlStatement = "update webuserdialog " +
                    " set reportlayoutparameter = ?" +
                    " where webuser_id = ?" +
                    " and webmenudialog_id = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setString(1, wud.getReportLayoutParameter());
            stmt.setLong(2, wud.getWebUser().getID());
            stmt.setLong(3, wud.getWebMenuDialog().getID());

            stmt.executeUpdate();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    /**
     * Assigns one menu dialog to web users who lack it by creating a WebUserDialog per user. With
     * allWebUsers false, only users who already hold some other dialog of the same menu group are
     * included.
     */
    public void addDialogToWebUsers(long webMenuGroupID, long webMenuDialogID, boolean allWebUsers) throws ServerArchipelException {
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement = "select wu.webuser_id\n" +
                    "  from webuser wu\n" +
                    "   where not exists (select 1\n" +
                    "                     from webuserdialog wud\n" +
                    "                    where wud.webuser_id = wu.webuser_id\n" +
                    "                      and wud.webmenudialog_id = ?)";

            // The extra condition adds two placeholders, which are bound only in the same branch
            // so the parameter count always matches the text.
            if (!allWebUsers)
                sqlStatement += " and exists (select 1\n" +
                        "                 from webuserdialog wud, webmenudialog wmd\n" +
                        "                where wmd.webmenudialog_id = wud.webmenudialog_id\n" +
                        "                  and wud.webuser_id = wu.webuser_id\n" +
                        "                  and wmd.webmenudialog_id != ?\n" +
                        "                  and wmd.webmenugroup_id = ?)\n";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, webMenuDialogID);

            if (!allWebUsers) {
                stmt.setLong(2, webMenuDialogID);
                stmt.setLong(3, webMenuGroupID);
            }

            // The loop body is empty: each fetched web user ID is turned into a new WebUserDialog
            // with the given menu dialog and passed to create as the loop's update step.
            for (rs = stmt.executeQuery(); rs.next(); create(new WebUserDialog(rs.getLong(1), webMenuDialogID))) ;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Binds and executes either the insert or the update. On create the new ID comes from
     * getTableNextID, is set on the object and bound at parameter 1, so the other fields start at
     * 2. On store they start at 1 and the ID is bound last for the where clause. Returns the new
     * ID on create and 0 on store.
     */
    public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
        long id = 0;

        int index = 1;

        final WebUserDialog webuserdialog = (WebUserDialog) po;

        if (createOperation) {
            try {
                // A failure to get the next ID is rethrown as a SQLException with a message from
                // the resource bundle, keeping the original as the cause.
                id = getTableNextID(Transaction.getConnection(), "WEBUSERDIALOG");
            } catch (Exception ex) {
                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
            }

            webuserdialog.setID(id);

            stmt.setLong(1, webuserdialog.getID());
            index++;
        }

        // A missing user or menu dialog is written as SQL NULL of NUMERIC type instead of
        // dereferencing the null reference.
        if (webuserdialog.getWebUser() == null)
            stmt.setNull(index, java.sql.Types.NUMERIC);
        else
            stmt.setLong(index, webuserdialog.getWebUser().getID());
        index++;

        if (webuserdialog.getWebMenuDialog() == null)
            stmt.setNull(index, java.sql.Types.NUMERIC);
        else
            stmt.setLong(index, webuserdialog.getWebMenuDialog().getID());
        index++;

        stmt.setString(index++, webuserdialog.getReportLayoutParameter());

        stmt.setLong(index++, sysUserID);

        // The timestamp is always the current server time, not the value held by the object.
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));

        if (!createOperation)
            stmt.setLong(index++, po.getID());

        int rows = stmt.executeUpdate();

        // 1403: no data found
        if ((!createOperation) && (rows == 0))
            throw new SQLException("", "", 1403);

        return id;
    }

    /**
     * Returns every menu dialog whose dialog code is licensed for the web user's plant, with group
     * and dialog texts in the user and plant languages. Dialogs not in the plant's licence list
     * are left out.
     */
    public ArrayList<WebMenuDialog> getAllLicensedWebDialogs(WEBUser webUser) throws ServerArchipelException {
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<WebMenuDialog> al = null;

        try {
            String sqlStatement = getSqlStatementForAllLicensedWebDialogs();
            // The licence list is fetched by plant ID, and the plant is then loaded so that its
            // language is available for the second bind value.
            List<Dialogs> licensedDialogs = serverMgr.getDialogsPerPlant(webUser.getPlant().getID());
            genericLoad(webUser.getPlant());
            boolean bIsLicensed = false;
            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            // Bind order matches getSqlStatementForAllLicensedWebDialogs: user language, plant
            // language, user language.
            stmt.setLong(index++, webUser.getLanguage().getID());
            stmt.setLong(index++, webUser.getPlant().getLanguage().getID());
            stmt.setLong(index++, webUser.getLanguage().getID());

            rs = stmt.executeQuery();

            al = new ArrayList(rs.getFetchSize());

            while (rs.next()) {
                index = 1;
                bIsLicensed = false;
                // Columns are read as menu dialog ID, group ID, group remark, group text (user
                // language), group text (plant language), group factory description, dialog text
                // (user language), English dialog description and dialog code.
                final WebMenuDialog webmenudialog = new WebMenuDialog(rs.getLong(index++));

                webmenudialog.setWebMenuGroup(new WebMenuGroup(rs.getLong(index++)));

                webmenudialog.getWebMenuGroup().setRemark(rs.getString(index++));

                final String desc1 = rs.getString(index++);
                if (!rs.wasNull())
                    webmenudialog.getWebMenuGroup().addDescription(new DescriptionObject('X', webUser.getLanguage(), desc1));

                final String desc2 = rs.getString(index++);
                if (!rs.wasNull())
                    webmenudialog.getWebMenuGroup().addDescription(new DescriptionObject('X', webUser.getPlant().getLanguage(), desc2));

                final String webMenuGroupFactDesc = rs.getString(index++);
                if (!rs.wasNull())
                    webmenudialog.getWebMenuGroup().setFactoryDescription(webMenuGroupFactDesc);

                final String desc3 = rs.getString(index++);
                if (!rs.wasNull())
                    webmenudialog.addDescription(new DescriptionObject('X', webUser.getLanguage(), desc3));

                webmenudialog.setDialog(new Dialogs());
                webmenudialog.getDialog().setDescription("EN_US", rs.getString(index++));

                webmenudialog.getDialog().setCode(rs.getString(index++));

                // A dialog counts as licensed when any licensed dialog has an equal code. The scan
                // is linear for each row and stops at the first match; bIsLicensed is reset per
                // row so an earlier match does not carry over.
                for (Iterator<Dialogs> it = licensedDialogs.iterator(); it.hasNext(); ) {
                    final Dialogs dLic = it.next();
                    if (dLic.getCode().equals(webmenudialog.getDialog().getCode())) {
                        bIsLicensed = true;
                        break;
                    }
                }

                if (bIsLicensed)
                    al.add(webmenudialog);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return al;
    }

    /**
     * Unlike the user-specific query, this one covers every menu dialog. The left outer join keeps
     * dialogs that have no English description, so that column can be NULL.
     */
    private String getSqlStatementForAllLicensedWebDialogs() {
        return "select WMD.WEBMENUDIALOG_ID,\n" +
                "       WMG.WEBMENUGROUP_ID,\n" +
                "       WMG.REMARK,\n" +
                "       (select WMGD.DESCRIPTION\n" +
                "          from WEBMENUGROUP_DESC WMGD\n" +
                "         where WMGD.WEBMENUGROUP_ID = WMG.WEBMENUGROUP_ID\n" +
                "           and WMGD.LANGUAGE_ID = ?),\n" +
                "       (select WMGD.DESCRIPTION\n" +
                "          from WEBMENUGROUP_DESC WMGD\n" +
                "         where WMGD.WEBMENUGROUP_ID = WMG.WEBMENUGROUP_ID\n" +
                "           and WMGD.LANGUAGE_ID = ?),\n" +
                "       WMG.FACTORYDESCRIPTION,\n" +
                "       (select WMDD.DESCRIPTION\n" +
                "          from WEBMENUDIALOG_DESC WMDD\n" +
                "         where WMDD.WEBMENUDIALOG_ID = WMD.WEBMENUDIALOG_ID\n" +
                "           and WMDD.LANGUAGE_ID = ?),\n" +
                "       DD.DESCRIPTION,\n" +
                "       D.CODE\n" +
                "  from WEBMENUDIALOG WMD\n" +
                "  join WEBMENUGROUP WMG\n" +
                "    on WMD.WEBMENUGROUP_ID = WMG.WEBMENUGROUP_ID\n" +
                "  join DIALOGS D\n" +
                "    on WMD.DIALOG_ID = D.DIALOG_ID\n" +
                "  left outer join DIALOGS_DESC DD\n" +
                "    on D.DIALOG_ID = DD.DIALOG_ID\n" +
                "   and DD.LICENSE_LANGUAGE_ID =\n" +
                "       (select LL.LICENSE_LANGUAGE_ID\n" +
                "          from LICENSE_LANGUAGES LL\n" +
                "         where LL.CODE = 'EN_US')\n" +
                " order by WMG.SEQUENCENUMBER, WMD.SEQUENCENUMBER";
    }

    /**
     * Lists the web users assigned to a menu dialog, with active flag, customer summary, the name
     * of the system user who last changed the user, and the user's timestamp. With onlyActive
     * true, users whose active flag is not 'Y' are left out.
     */
    public ArrayList<DTOWebUserPerDialog> getWebUsersPerWebDialog(long webMenuDialogID, boolean onlyActive) throws ServerArchipelException {
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<DTOWebUserPerDialog> al = null;
        DTOWebUserPerDialog dtoWebUserDlg = null;

        try {
            // The customer name subquery uses ROWNUM = 1 to return a single name, which is shown
            // only when the count column says the user has exactly one customer.
            String sqlStatement = "SELECT wu.loginname,\n" +
                    "       wu.active,\n" +
                    "       (SELECT COUNT(c.customer_id)\n" +
                    "          FROM WEBUSERCUSTOMER WC, CUSTOMER C\n" +
                    "         WHERE WC.WEBUSER_ID = wud.webuser_id\n" +
                    "           AND WC.CUSTOMER_ID = C.CUSTOMER_ID) AS nrCustomers,\n" +
                    "       (SELECT C.NAME\n" +
                    "          FROM WEBUSERCUSTOMER WC, CUSTOMER C\n" +
                    "         WHERE WC.WEBUSER_ID = wud.webuser_id\n" +
                    "           AND WC.CUSTOMER_ID = C.CUSTOMER_ID\n" +
                    "           AND ROWNUM = 1) AS CustName,\n" +
                    "       su.username,\n" +
                    "       wu.timestamp\n" +
                    "  FROM webuserdialog wud, webuser wu, systemuser su\n" +
                    " WHERE wud.webmenudialog_id = ?\n" +
                    "   AND wud.webuser_id = wu.webuser_id\n" +
                    "   and wu.systemuser_id = su.systemuser_id";
            if (onlyActive)
                sqlStatement += " AND wu.active = 'Y'";
            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, webMenuDialogID);

            rs = stmt.executeQuery();

            al = new ArrayList(rs.getFetchSize());

            while (rs.next()) {
                dtoWebUserDlg = new DTOWebUserPerDialog();
                dtoWebUserDlg.setWebUserLoginName(rs.getString(1));
                dtoWebUserDlg.setActive("Y".equals(rs.getString(2)));

                final int nrOfCustomers = rs.getInt(3);
                // One customer shows its name, more than one shows the literal
                // "ABSMultipleCustomers", and zero leaves the name unset; for example, a count of
                // 3 gives "ABSMultipleCustomers".
                if (nrOfCustomers == 1)
                    dtoWebUserDlg.setCustomerName(rs.getString(4));
                else if (nrOfCustomers > 1)
                    dtoWebUserDlg.setCustomerName("ABSMultipleCustomers");

                dtoWebUserDlg.setSysUserName(rs.getString(5));

                dtoWebUserDlg.setTimestamp(rs.getTimestamp(6));

                al.add(dtoWebUserDlg);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return al;
    }

    /**
     * Builds in-memory menu groups listing every dialog of types 3 and 4, ordered by type and
     * code, without reading any menu tables. Menu dialog IDs are a running counter starting at 1,
     * not database keys.
     */
    public List<WebMenuGroup> getAllWebDialogsForDevelopemnt() throws ServerArchipelException {
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<WebMenuGroup> al = new ArrayList<>();

        try {
            WebMenuGroup wmg = null;
            WebMenuGroup currentWebMenuGroup = null;
            int groupCounter = 1;
            int prevDialogType = -1;
            long webMenuDialogCounter = 1;
            int itemsPerGroup = 0;

            String sqlStatement = "select D.DIALOG_ID, D.CODE, DD.DESCRIPTION, D.DIALOGTYPE\n" +
                    "  from DIALOGS D\n" +
                    "  left outer join DIALOGS_DESC DD\n" +
                    "    on D.DIALOG_ID = DD.DIALOG_ID\n" +
                    "   and DD.LICENSE_LANGUAGE_ID =\n" +
                    "       (select LL.LICENSE_LANGUAGE_ID\n" +
                    "          from LICENSE_LANGUAGES LL\n" +
                    "         where LL.CODE = 'EN_US')\n" +
                    " where D.DIALOGTYPE in (?, ?)\n" +
                    " order by D.DIALOGTYPE, D.CODE";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setInt(1, 3);
            stmt.setInt(2, 4);

            rs = stmt.executeQuery();

            // Replaces the list created above; the earlier empty list is only what is returned if
            // preparing or running the query fails before this point.
            al = new ArrayList(rs.getFetchSize());

            while (rs.next()) {
                int idx = 1;
                final Dialogs dialog = new Dialogs(rs.getLong(idx++));
                dialog.setCode(rs.getString(idx++));
                dialog.setDescription("EN_US", rs.getString(idx++));
                // The English description read into the "EN_US" slot is also used as the dialog's
                // plain description.
                dialog.setDescription(dialog.getDescription("EN_US"));
                dialog.setDialogType(rs.getInt(idx++));

                WebMenuDialog webMenuDialog = new WebMenuDialog(webMenuDialogCounter++);
                // The BI and customer-filter settings are fixed neutral values because these
                // dialogs have no menu dialog row to read them from.
                webMenuDialog.setBiAnalysis(null);
                webMenuDialog.setBiFilter(0);
                webMenuDialog.setBiWebPortalContent(0);
                webMenuDialog.setShowForResidentialCustOnly(false);
                webMenuDialog.setShowForGarmentCustOnly(false);
                webMenuDialog.setDialog(dialog);
                // a new group starts per dialog type and after every 10 dialogs
                if (currentWebMenuGroup == null || (itemsPerGroup >= 10 || prevDialogType != dialog.getDialogType())) {
                    // Same type means the group was full, so the counter increments; a new type
                    // restarts numbering at 1. Example: 23 type-3 dialogs and 5 type-4 dialogs
                    // give AllWebDialogs-1 (10), AllWebDialogs-2 (10), AllWebDialogs-3 (3) and
                    // AllWebReports-1 (5).
                    if (prevDialogType == dialog.getDialogType())
                        groupCounter++;
                    else {
                        groupCounter = 1;
                        prevDialogType = dialog.getDialogType();
                    }
                    // The dialog that opens a group is counted as its first item, so a group is
                    // closed when it reaches ten.
                    itemsPerGroup = 1;
                    wmg = new WebMenuGroup();
                    // Type 3 is labelled AllWebDialogs and any other type, here only 4,
                    // AllWebReports; the same label serves as factory description and as the
                    // description with no language.
                    wmg.setFactoryDescription((dialog.getDialogType() == 3 ? "AllWebDialogs-" : "AllWebReports-") + groupCounter);
                    wmg.addDescription(new DescriptionObject('X', null, (dialog.getDialogType() == 3 ? "AllWebDialogs-" : "AllWebReports-") + groupCounter));
                    wmg.setAllMenuDialogs(new ArrayList<WebMenuDialog>());
                    wmg.getAllMenuDialogs().add(webMenuDialog);
                    currentWebMenuGroup = wmg;
                    al.add(wmg);
                } else {
                    currentWebMenuGroup.getAllMenuDialogs().add(webMenuDialog);
                    itemsPerGroup++;
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return al;
    }

    /**
     * Returns the active menu for a web user as groups of active menu dialogs, using the user's
     * language with fallbacks. Rows arrive ordered by group and dialog sequence, and dialogs are
     * collected into groups keyed by their displayed group text.
     */
    public ArrayList<WebMenuGroup> getWebMenuDialogs(long webUserID) throws ServerArchipelException {
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<WebMenuGroup> al = null;
        String desc2, desc3, wmgFactoryDescription;
        WebMenuGroup wmg = null;
        WebMenuGroup currentWebMenuGroup = null;
        boolean found = false;

        try {
            // NVL falls back from the user-language group text to the factory description, and
            // from the user-language dialog text to the English dialog description; rows where
            // either result is NULL are excluded in the where clause.
            String sqlStatement = "select D.DIALOG_ID,\n" +
                    "       D.CODE DIALOGCODE,\n" +
                    "       WMG.FACTORYDESCRIPTION,\n" +
                    "       NVL((select WMGD.DESCRIPTION\n" +
                    "             from WEBMENUGROUP_DESC WMGD\n" +
                    "            where WMGD.WEBMENUGROUP_ID = WMG.WEBMENUGROUP_ID\n" +
                    "              and WMGD.LANGUAGE_ID = WU.LANGUAGE_ID),\n" +
                    "           WMG.FACTORYDESCRIPTION) MENU_GROUP,\n" +
                    "       NVL((select WMDD.DESCRIPTION\n" +
                    "             from WEBMENUDIALOG_DESC WMDD\n" +
                    "            where WMDD.WEBMENUDIALOG_ID = WMD.WEBMENUDIALOG_ID\n" +
                    "              and WMDD.LANGUAGE_ID = WU.LANGUAGE_ID),\n" +
                    "           (select DD.DESCRIPTION\n" +
                    "              from DIALOGS_DESC DD\n" +
                    "             where DD.DIALOG_ID = D.DIALOG_ID\n" +
                    "               and DD.LICENSE_LANGUAGE_ID =\n" +
                    "                   (select LL.LICENSE_LANGUAGE_ID\n" +
                    "                      from LICENSE_LANGUAGES LL\n" +
                    "                     where LL.CODE = 'EN_US'))) MENU_ITEM,\n" +
                    "       WMD.WEBMENUDIALOG_ID,\n" +
                    "       WMD.BIANALYSIS,\n" +
                    "       WMD.BIFILTER,\n" +
                    "       WMD.BISHOWWEBPORTALCONTENT,\n" +
                    "       WMD.SHOWFORRESIDENTIALCUSTONLY,\n" +
                    "       WMD.SHOWFORGARMENTCUSTONLY,\n" +
                    "       WMD.OPTIONSPRINTEXPORT, \n" +
                    "       WMD.BISHOWPROMPT, \n" +
                    "       WMD.BICONTENTTYPE \n" +
                    "  from WEBUSERDIALOG WUD, WEBMENUDIALOG WMD, WEBMENUGROUP WMG, DIALOGS D\n" +
                    "  left outer join DIALOGS_DESC DD\n" +
                    "    on DD.DIALOG_ID = D.DIALOG_ID\n" +
                    "   and DD.LICENSE_LANGUAGE_ID =\n" +
                    "       (select LL.LICENSE_LANGUAGE_ID\n" +
                    "          from LICENSE_LANGUAGES LL\n" +
                    "         where LL.CODE = 'EN_US'), WEBUSER WU\n" +
                    " where WUD.WEBUSER_ID = WU.WEBUSER_ID\n" +
                    "   and WU.WEBUSER_ID = ?\n" +
                    "   and WMD.WEBMENUDIALOG_ID = WUD.WEBMENUDIALOG_ID\n" +
                    "   and WMG.WEBMENUGROUP_ID = WMD.WEBMENUGROUP_ID\n" +
                    "   and WMD.DIALOG_ID = D.DIALOG_ID\n" +
                    "   and WMD.ACTIVE = 'Y'\n" +
                    "   and WMG.ACTIVE = 'Y'\n" +
                    "   and NVL((select WMGD.DESCRIPTION\n" +
                    "             from WEBMENUGROUP_DESC WMGD\n" +
                    "            where WMGD.WEBMENUGROUP_ID = WMG.WEBMENUGROUP_ID\n" +
                    "              and WMGD.LANGUAGE_ID = WU.LANGUAGE_ID),\n" +
                    "           WMG.FACTORYDESCRIPTION) is not null\n" +
                    "   and NVL((select WMDD.DESCRIPTION\n" +
                    "             from WEBMENUDIALOG_DESC WMDD\n" +
                    "            where WMDD.WEBMENUDIALOG_ID = WMD.WEBMENUDIALOG_ID\n" +
                    "              and WMDD.LANGUAGE_ID = WU.LANGUAGE_ID),\n" +
                    "           DD.DESCRIPTION) is not null\n" +
                    " order by WMG.SEQUENCENUMBER, WMD.SEQUENCENUMBER";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, webUserID);

            rs = stmt.executeQuery();

            al = new ArrayList(rs.getFetchSize());

            while (rs.next()) {
                int idx = 1;

                final Dialogs dialog = new Dialogs(rs.getLong(idx++));
                dialog.setCode(rs.getString(idx++));

                // desc2 is the group's factory description and desc3 the displayed group text
                // (MENU_GROUP); the next column, MENU_ITEM, is stored under the "EN_US"
                // description key.
                desc2 = rs.getString(idx++);
                desc3 = rs.getString(idx++);

                dialog.setDescription("EN_US", rs.getString(idx++));
                dialog.setDescription(dialog.getDescription("EN_US"));


                // The grouping key prefers the displayed text, then the factory description, then
                // "-"; for example, a group with factory text "Reports" and no translation is
                // keyed "Reports".
                wmgFactoryDescription = desc3 != null ? desc3 : (desc2 != null ? desc2 : "-");

                found = false;
                // Groups are matched by a linear scan over those already built, comparing their
                // description text with the key; a match leaves currentWebMenuGroup pointing at
                // that group.
                for (Iterator<WebMenuGroup> it = al.iterator(); it.hasNext(); ) {
                    currentWebMenuGroup = it.next();
                    if (currentWebMenuGroup.getStrDescription().equals(wmgFactoryDescription)) {
                        found = true;
                        break;
                    }

                }

                final WebMenuDialog webMenuDialog = new WebMenuDialog(rs.getLong(idx++));
                webMenuDialog.setBiAnalysis(rs.getString(idx++));
                webMenuDialog.setBiFilter(rs.getInt(idx++));
                webMenuDialog.setBiWebPortalContent(rs.getInt(idx++));
                webMenuDialog.setShowForResidentialCustOnly("Y".equals(rs.getString(idx++)));
                webMenuDialog.setShowForGarmentCustOnly("Y".equals(rs.getString(idx++)));
                webMenuDialog.setOptionsPrintExport(rs.getByte(idx++));
                webMenuDialog.setBiShowPrompt("Y".equals(rs.getString(idx++)));
                // BICONTENTTYPE is the last column, so the index is not advanced after it.
                webMenuDialog.setBiContentType(rs.getInt(idx));

                webMenuDialog.setDialog(dialog);
                if (found)
                    currentWebMenuGroup.getAllMenuDialogs().add(webMenuDialog);
                else {
                    // A new group gets the factory description, or "-" if none, plus a
                    // language-less description equal to the grouping key, so later rows with the
                    // same key can find it.
                    wmg = new WebMenuGroup();
                    if (desc2 != null)
                        wmg.setFactoryDescription(desc2);
                    else
                        wmg.setFactoryDescription("-");
                    wmg.addDescription(new DescriptionObject('X', null, desc3 != null ? desc3 : (desc2 != null ? desc2 : "-")));
                    if (wmg.getAllMenuDialogs() == null)
                        wmg.setAllMenuDialogs(new ArrayList<WebMenuDialog>());
                    wmg.getAllMenuDialogs().add(webMenuDialog);
                    al.add(wmg);
                }
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return al;
    }

    /**
     * Looks up the row for the user and menu dialog set on the given object and, when found, sets
     * its ID and loads the menu dialog, its group and the user. With no match the object is
     * returned unchanged; with several matches the last row's ID remains.
     */
    public WebUserDialog loadWebUserDialog(WebUserDialog wud) throws ServerArchipelException {
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement = "select WEBUSERDIALOG_ID from WEBUSERDIALOG where WEBUSER_ID = ? AND WEBMENUDIALOG_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, wud.getWebUser().getID());
            stmt.setLong(2, wud.getWebMenuDialog().getID());

            for (rs = stmt.executeQuery(); rs.next(); ) {
                wud.setID(rs.getLong(1));

                genericLoad(wud.getWebMenuDialog());
                genericLoad(wud.getWebMenuDialog().getWebMenuGroup());
                genericLoad(wud.getWebUser());
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return wud;
    }

    /**
     * Removes the user's link to a menu dialog by the user and menu dialog pair, then adjusts the
     * user's invoice flag. Failures in the delete or the follow-up go to handleWithLogOnly rather
     * than handle.
     */
    public void deleteWebUserDialog(long webUserID, long webMenuDialogID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            String sqlStatement = "delete from webuserdialog wud where wud.webuser_id = ? and wud.webmenudialog_id = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, webUserID);
            stmt.setLong(2, webMenuDialogID);
            stmt.executeUpdate();
            actionsAfterDeleteWebUserDialog(webUserID);
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, null);
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    /**
     * Always inserts; the returned value is the ID assigned by createOrStore.
     */
    @Override
    public long create(PreparedStatement stmt, WebUserDialog po, long sysUserID) throws Exception {
        return createOrStore(stmt, po, sysUserID, true);
    }

    /**
     * Always updates by ID; createOrStore raises the no-data error when no row matched.
     */
    @Override
    public void store(PreparedStatement stmt, WebUserDialog po, long sysUserID) throws Exception {
        createOrStore(stmt, po, sysUserID, false);
    }

    /**
     * Besides the link columns, the two sequence numbers are selected so getCollection can order
     * by group and dialog position.
     */
    private static String getSQLSelectAll() {
        return "select wud.WEBUSERDIALOG_ID,\n" +
                "       wud.WEBUSER_ID,\n" +
                "       wud.WEBMENUDIALOG_ID,\n" +
                "       wud.REPORTLAYOUTPARAMETER,\n" +
                "       wud.SYSTEMUSER_ID,\n" +
                "       wud.TIMESTAMP,\n" +
                "       wmg.sequencenumber,\n" +
                "       wmd.sequencenumber\n" +
                "  from WEBUSERDIALOG wud\n" +
                "  join(webmenudialog wmd\n" +
                "  join webmenugroup wmg\n" +
                "    on wmd.webmenugroup_id = wmg.webmenugroup_id) on wud.webmenudialog_id = wmd.webmenudialog_id where 0=0 \n";
    }

    private static String getSQLSelectOneRecord() {
        return "select WEBUSERDIALOG_ID, WEBUSER_ID, WEBMENUDIALOG_ID, REPORTLAYOUTPARAMETER, SYSTEMUSER_ID, TIMESTAMP from WEBUSERDIALOG where WEBUSERDIALOG_ID = ?";
    }

    /**
     * The six values are bound by createOrStore in the listed order: ID, user, menu dialog, layout
     * parameter, system user, timestamp.
     */
    private static String getSQLInsert() {
        return "insert into WEBUSERDIALOG (WEBUSERDIALOG_ID, WEBUSER_ID, WEBMENUDIALOG_ID, REPORTLAYOUTPARAMETER, SYSTEMUSER_ID, TIMESTAMP ) values " + "( " + getParams(6) + " )";
    }

    /**
     * The ID is the sixth and last parameter, which is why createOrStore binds it after the
     * timestamp when storing.
     */
    private static String getSQLUpdate() {
        return "update WEBUSERDIALOG set WEBUSER_ID = ?, WEBMENUDIALOG_ID = ?, REPORTLAYOUTPARAMETER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?  where WEBUSERDIALOG_ID = ? ";
    }

    private static String getSQLDelete() {
        return "delete from WEBUSERDIALOG where WEBUSERDIALOG_ID = ? ";
    }

    /**
     * The FOR UPDATE clause locks the row while its last-change system user and timestamp are
     * read.
     */
    private static String getLockAndGetUpdateInfo() {
        return "select SYSTEMUSER_ID, TIMESTAMP from WEBUSERDIALOG where WEBUSERDIALOG_ID = ? for update ";
    }

    /**
     * Only the webUser property maps to a column; any other name, such as "timestamp", throws
     * IllegalArgumentException.
     */
    @Override
    public String getDBColumnByProperty(String property) {
        if (property.equals("webUser")) return "webuser_id";
        else
            throw new IllegalArgumentException("Wrong property : " + property);
    }

    /**
     * Returns true as soon as one of the user's assigned dialogs has a code that is not in the
     * plant's licence list, and false when all are licensed or the user has none. A dialog whose
     * code is NULL never matches and so counts as unlicensed.
     */
    public boolean existsNotLicensedDialogsForPlant(WEBUser webUser) throws ServerArchipelException {
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement = "select wmd.dialog_id,(select d.code from dialogs d where d.dialog_id = wmd.dialog_id)\n" +
                    "from webuserdialog wud, webmenudialog wmd\n" +
                    "where wud.webuser_id = ?\n" +
                    "and wud.webmenudialog_id = wmd.webmenudialog_id";
            List<Dialogs> licensedDialogs = serverMgr.getDialogsPerPlant(webUser.getPlant().getID());
            genericLoad(webUser.getPlant());
            boolean bIsLicensed = false;
            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, webUser.getID());
            rs = stmt.executeQuery();
            String code = null;
            while (rs.next()) {
                int index = 1;
                bIsLicensed = false;
                code = rs.getString(2);
                for (Iterator it = licensedDialogs.iterator(); it.hasNext(); ) {
                    final Dialogs dLic = (Dialogs) it.next();
                    if (dLic.getCode().equals(code)) {
                        bIsLicensed = true;
                        break;
                    }
                }
                // The early return still runs the finally block, so the result set and statement
                // are closed.
                if (!bIsLicensed)
                    return true;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }

    /**
     * Removes the user's links to every dialog whose code is not licensed for the plant. It first
     * collects the unlicensed dialog IDs into a comma list, then deletes the links whose menu
     * dialogs use those dialog IDs, all with the same user.
     */
    public void deleteNotLicensedDialogsForPlant(WEBUser webUser) throws ServerArchipelException {
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        StringBuilder dialogs = new StringBuilder("");
        try {
            String sqlStatement = "select wmd.dialog_id,(select d.code from dialogs d where d.dialog_id = wmd.dialog_id)\n" +
                    "from webuserdialog wud, webmenudialog wmd\n" +
                    "where wud.webuser_id = ?\n" +
                    "and wud.webmenudialog_id = wmd.webmenudialog_id";
            List<Dialogs> licensedDialogs = serverMgr.getDialogsPerPlant(webUser.getPlant().getID());
            genericLoad(webUser.getPlant());
            boolean bIsLicensed = false;
            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, webUser.getID());
            rs = stmt.executeQuery();
            String code = null;
            long id = 0;
            while (rs.next()) {
                int index = 1;
                bIsLicensed = false;
                id = rs.getLong(index++);
                code = rs.getString(index++);
                for (final Iterator<Dialogs> it = licensedDialogs.iterator(); it.hasNext(); ) {
                    final Dialogs dLic = it.next();
                    if (dLic.getCode().equals(code)) {
                        bIsLicensed = true;
                        break;
                    }
                }
                // IDs are numeric longs and go straight into the SQL text; a dialog reached
                // through several menu dialogs may appear more than once, which the IN list
                // tolerates.
                if (!bIsLicensed)
                    dialogs.append(id + ",");
            }
            // The select statement is closed here because the variable is reused for the delete
            // and the finally block closes only the last statement.
            stmt.close();

            // When every dialog is licensed nothing is deleted. Example: IDs 12 and 40 build
            // "12,40,", and removing the trailing comma gives "12,40" in the IN list.
            if (dialogs.length() > 0) {
                // trailing comma is removed from the id list
                sqlStatement = "delete from webuserdialog wud \n" +
                        "where wud.webmenudialog_id in \n" +
                        "(select wmd.webmenudialog_id from webmenudialog wmd where wmd.dialog_id in ( \n" +
                        dialogs.delete(dialogs.length() - 1, dialogs.length()) + "))\n" +
                        "and wud.webuser_id = ?";
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, webUser.getID());
                stmt.executeUpdate();
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Resets PAYINVOICES from 1 to 0 for the user, recording the current system user and time,
     * once the user holds no dialog with code WebInvoices or WebStatements. If the flag is not 1
     * or such a dialog remains, no row is updated.
     */
    protected void actionsAfterDeleteWebUserDialog(long webUserID) throws ServerArchipelException {
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {

            String sqlStatement = "update WEBUSER WU\n" +
                    "   set WU.PAYINVOICES = ?,\n" +
                    "       WU.SYSTEMUSER_ID = ?,\n" +
                    "       WU.TIMESTAMP = ?\n" +
                    "   where WU.WEBUSER_ID = ?\n" +
                    "   and WU.PAYINVOICES = ?\n" +
                    "   and not exists\n" +
                    "   (select 1\n" +
                    "          \tfrom WEBUSERDIALOG WD, WEBMENUDIALOG WM, DIALOGS D\n" +
                    "          where WD.WEBMENUDIALOG_ID = WM.WEBMENUDIALOG_ID\n" +
                    "           and WM.DIALOG_ID = D.DIALOG_ID\n" +
                    "           and WD.WEBUSER_ID = ?\n" +
                    "           and D.CODE in (?, ?))";
            int index = 1;
            stmt = con.prepareStatement(sqlStatement);

            // The user ID is bound twice, once for the row to update and once inside the NOT
            // EXISTS subquery, and both must be the same user.
            stmt.setInt(index++, 0);
            stmt.setLong(index++, getSysUserID());
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(index++, webUserID);
            stmt.setInt(index++, 1);
            stmt.setLong(index++, webUserID);
            stmt.setString(index++, "WebInvoices");
            stmt.setString(index++, "WebStatements");

            stmt.executeUpdate();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }
}
