/*
 * Base persistence for child records that belong to a parent record. Subclasses supply the CREATE,
 * STORE and REMOVE SQL and bind parameters through abstract create and store methods plus a
 * parent-id lookup. This class prepares statements on the current transaction's connection, runs
 * optional hook methods around each write and passes errors to the shared exception handlers.
 * storeAll applies a list of changes by each child's db flag, sorted so that deletes run first,
 * then updates, then inserts. loadInfo looks in transaction cache 3 before loading from the
 * database and adds the loaded object to it afterwards; most hooks are skipped in conversion
 * sessions.
 */
package obvatia.dal;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public abstract class PDPOChild<T extends PersistentObject & IPOChild> extends PersistenceDelegate<T> implements IPDPOChild<T> {

    // PreparedStatement REMOVE_ALL query
    protected String REMOVE_ALL = null;

    /**
     * REMOVE_ALL and the timestamp query are not set here, so both stay as the subclass or
     * superclass leaves them.
     */
    public PDPOChild(String createSql, String storeSql, String removeSql){
        this.CREATE = createSql;
        this.STORE = storeSql;
        this.REMOVE = removeSql;
    }

    /**
     * {@inheritDoc}
     */
    @Deprecated
    @Override
    public void loadInfo(PreparedStatement stmt, T obj) throws Exception{
        // The statement argument is ignored; loading goes through the cached path below.
        loadInfo(obj);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void loadInfo(T obj ) throws ServerArchipelException {
        try{
            // On a cache hit, the cached values are copied into obj and the database is skipped;
            // any cache error is only logged, and a normal load follows.
            if (Transaction.isCaching() &&
                    ServerSessionMgr.getCurrentTransaction().
                            getCacheManager().
                            getCache(3).isCached(obj)){
                ServerSessionMgr.getCurrentTransaction().
                        getCacheManager().
                        getCache(3).copyValues(obj,obj.getID());
                return;
            }
        }catch (Exception ex){
            ExceptionHandlerServer.writeExceptionToLog(ex,"");
        }

        load(obj);

        // The freshly loaded object is cached only while transaction caching is on; failures here
        // are logged and never stop the load.
        try{
            if (Transaction.isCaching()) {
                ServerSessionMgr.getCurrentTransaction().
                        getCacheManager().
                        getCache(3).addToCache(obj);
            }
        }catch (Exception ex){
            ExceptionHandlerServer.writeExceptionToLog(ex,"");
        }
    }

    /**
     * Goes straight to the superclass loader, with no cache lookup and no cache update.
     */
    public void loadInfoFromPersistenceDelegate(T obj) throws ServerArchipelException{
        super.loadInfo(obj);
    }

    @Override
    public void storeInfo(T obj) throws ServerArchipelException {
        // Writes without hooks or a timestamp check, unlike store(T).
        Connection con = Transaction.getConnection();
        long sysUserID = getSysUserID();
        PreparedStatement stmt = null;
        try {
            stmt = con.prepareStatement(STORE);
            store(stmt, getParentID(obj), obj, sysUserID);
        } catch (Exception sqle) {
            handleUniqueConstrainedExceptionLogging(sqle);
        } finally{
            DbUtils.close(stmt);
        }
    }

    @Override
    public long createInfo(T po) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        long sysUserID = getSysUserID();
        PreparedStatement stmt = null;
        try {
            stmt = con.prepareStatement(CREATE);
            long id = create(stmt, getParentID(po), po, sysUserID);
            po.setID(id);
            return po.getID();
        } catch (Exception sqle) {
            handleUniqueConstrainedExceptionLogging(sqle);
        } finally {
            DbUtils.close(stmt);
        }
        // -1 is reached only when the unique-constraint handler returns instead of throwing.
        return -1;
    }

    @Override
    public void storeAll(long parentID, List<T> objectList) throws ServerArchipelException {
        if (objectList == null || objectList.isEmpty())
            return;
        storeAll(parentID, objectList, false);
    }

    /*--------
     * In case onlyInfo is true, only necessary fields are stored to database,
     * omitting the actionsBefore* and actionsAfter* hooks
     *--------*/
    @Override
    public void storeAll(long parentID, List<T> objectList, boolean onlyInfo) throws ServerArchipelException {
        if (objectList == null || objectList.isEmpty())
            return;
        // Sorts the caller's list in place: ChildComparator puts 'D' first, 'U' next and
        // everything else last, so [I, U, D] becomes [D, U, I]; Collections.sort is stable, so
        // children with the same flag keep their order.
        Collections.sort(objectList, new ChildComparator());
        Connection con = Transaction.getConnection();
        long sysUserID = getSysUserID();
        PreparedStatement stmtCreate = null;
        PreparedStatement stmtStore = null;
        PreparedStatement stmtRemove = null;
        IPOChild poChild = null;
        T po = null;
        try {
            stmtCreate = con.prepareStatement(CREATE);
            stmtStore = con.prepareStatement(STORE);
            stmtRemove = con.prepareStatement(REMOVE);
            Iterator<T> it = objectList.iterator();
            while (it.hasNext()) {
                po = it.next();
                poChild = (IPOChild) po;
                // Any flag other than 'D', 'I' or 'U' matches no case, and that child is left
                // untouched.
                switch (poChild.getDbFlag()) {
                case 'D':
                    // The remove hook runs even in conversion sessions and when onlyInfo is true,
                    // unlike the create and store hooks.
                    actionsBeforeRemove(parentID, po);
                    remove(stmtRemove, parentID, po);
                    break;
                case 'I':
                    if (!getSession().isConversion() && !onlyInfo)
                        actionsBeforeCreate(po);
                    long id = create(stmtCreate, parentID, po, sysUserID);
                    po.setID(id);
                    if (!getSession().isConversion() && !onlyInfo)
                        actionsAfterCreate(po);
                    break;
                case 'U':
                    if (!getSession().isConversion() && !onlyInfo)
                        actionsBeforeStore(po);
                    // The timestamp check runs whenever the lock query is defined, even when
                    // onlyInfo skips the hooks.
                    if (LOCK_AND_GET_UPD_INFO != null)
                        checkTimestamp(po);
                    store(stmtStore, parentID, po, sysUserID);
                    if (!getSession().isConversion() && !onlyInfo)
                        actionsAfterStore(po);
                    break;
                }
            }
        } catch (Exception sqle) {
            handleUniqueConstrainedExceptionLogging(sqle);
        } finally {
            // The three statements are closed here whether the loop finished or failed.
            try {
                if (stmtCreate != null)
                    stmtCreate.close();
                if (stmtStore != null)
                    stmtStore.close();
                if (stmtRemove != null)
                    stmtRemove.close();
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex,"");
            }
        }
    }

    @Override
    public long create(T po) throws ServerArchipelException {
        return create(po, true);
    }

    @Override
    public long create(T po, boolean logUniqueConstrainedException) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        long sysUserID = getSysUserID();
        PreparedStatement stmt = null;
        try {
            stmt = con.prepareStatement(CREATE);
            if (!getSession().isConversion())
                actionsBeforeCreate(po);
            // Unique-constraint logging is turned off only for this insert when asked; it is
            // turned back on right after and again in finally, so an exception cannot leave it
            // off.
            setLogUniqueConstrainedException(logUniqueConstrainedException);
            long id = create(stmt, getParentID(po), po, sysUserID);
            po.setID(id);
            setLogUniqueConstrainedException(true);
            if (!getSession().isConversion())
                actionsAfterCreate(po);
            return po.getID();
        } catch (Exception ex) {
            handleUniqueConstrainedExceptionLogging(ex);
        } finally {
            setLogUniqueConstrainedException(true);
            DbUtils.close(stmt);
        }
        return -1;
    }

    @Override
    public void store(T po) throws ServerArchipelException {
        // The timestamp check runs before the try block, so its exceptions reach the caller
        // directly rather than the unique-constraint handler.
        if (LOCK_AND_GET_UPD_INFO != null)
            checkTimestamp(po);
        Connection con = Transaction.getConnection();
        long sysUserID = getSysUserID();
        PreparedStatement stmt = null;
        try {
            stmt = con.prepareStatement(STORE);
            if (!getSession().isConversion())
                actionsBeforeStore(po);
            store(stmt, getParentID(po), po, sysUserID);
            if (!getSession().isConversion())
                actionsAfterStore(po);
        } catch (Exception sqle) {
            handleUniqueConstrainedExceptionLogging(sqle);
        } finally{
            DbUtils.close(stmt);
        }
    }


    @Override
    public ArrayList<T> getCollection(SelectionCriteria sc)
            throws ServerArchipelException {
        // Always returns null; child rows are not selected through this class.
        return null;
    }

    @Override
    public long create(PreparedStatement stmt, T po, long sysUserID) throws Exception {
        // Derives the parent id from the object and forwards to the subclass's parent-aware
        // create.
        return create(stmt, getParentID(po), po, sysUserID);
    }

    protected abstract long create(PreparedStatement stmt, long parentID, T po, long sysUserID) throws Exception;

    protected abstract void store(PreparedStatement stmt, long parentID, T po, long sysUserID) throws Exception;

    @Override
    public void store(PreparedStatement stmt, T po, long sysUserID) throws Exception {
    }
    
    /**
     * Empty hooks for subclasses to override; the create and store hooks are skipped in conversion
     * sessions.
     */
    protected void actionsAfterCreate(T po) throws ServerArchipelException {
    }

    protected void actionsAfterStore(T po) throws ServerArchipelException {
    }

    protected void actionsBeforeCreate(T po) throws ServerArchipelException {
    }

    protected void actionsBeforeStore(T po) throws ServerArchipelException {
    }

    protected void actionsBeforeRemove(long id, T po) throws ServerArchipelException {
    }

    protected abstract long getParentID(PersistentObject po);

    protected abstract String getErrorMessage(PersistentObject po);

    
    /**
     * Binds only the child's own ID as parameter 1, so parentID is unused here; an update count
     * below 1 means no row was deleted.
     */
    protected void remove(PreparedStatement stmt, long parentID, T po)	throws SQLException {
    	stmt.setLong(1, po.getID());
		int result = stmt.executeUpdate();
		if(result < 1)
			// 1403 = Oracle "no data found"; lets the caller's catch block handle it
			throw new SQLException("", "", 1403);
	}

    @Override
    public void remove(T po) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            stmt = con.prepareStatement(REMOVE);
            // The remove hook gets the parent id from getParentID, while storeAll passes its own
            // parentID argument.
            actionsBeforeRemove(getParentID(po), po);
            remove(stmt, getParentID(po), po);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public void removeAll(long parentID) throws ServerArchipelException {
        removeAll(parentID, true);
    }

    @Override
    public void removeAll(long parentID, boolean throwNoDataFound) throws ServerArchipelException {
        if (REMOVE_ALL == null)
            throw new UnsupportedOperationException("Procedure REMOVE_ALL not defined.");

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            stmt = con.prepareStatement(REMOVE_ALL);
            stmt.setLong(1, parentID);
            int result = stmt.executeUpdate();
            // With throwNoDataFound false, a parent that has no children is not an error.
            if (result < 1 && throwNoDataFound)
                // 1403 = Oracle "no data found"; handled by the catch block below
                throw new SQLException("", "", 1403);
        } catch(Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Equal flags compare as 0; 'D' sorts before everything else and 'U' before anything but 'D',
     * so compare('I','D') is 1 and compare('I','X') is 0.
     */
    public static class ChildComparator<T extends IPOChild> implements Comparator<T> {
        @Override
        public int compare(T po1, T po2) {
            if (po1.getDbFlag() == po2.getDbFlag())
                return 0;
            if (po1.getDbFlag() == 'D')
                return -1;
            if (po2.getDbFlag() == 'D')
                return 1;
            if (po1.getDbFlag() == 'U')
                return -1;
            if (po2.getDbFlag() == 'U')
                return 1;
            return 0;
        }
    }
}
