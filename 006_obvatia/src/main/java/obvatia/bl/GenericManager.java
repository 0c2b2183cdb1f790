/*
 * Serves as the base class for business managers and gives them generic persistence operations.
 * Each operation looks up the persistence delegate for a persistent-object class through
 * PersistenceDelegate.getPersistenceDelegateByPO. It then passes create, store, load, delete,
 * collection and single-column update calls on to that delegate. Delete, update, create and
 * column-update methods carry @AbsTransactional(doCommit = true), and the session and
 * resource-bundle accessors use SUPPORTS propagation. Loading by id builds an empty instance
 * through the class's no-argument constructor, sets its id and lets the delegate fill it. Message
 * bundles take their locale from the current server session, or from the JVM default when there is
 * no session.
 */
package obvatia.bl;

import obvatia.bl.applicationaccess.ApplicationAccessService;
import obvatia.bl.applicationaccess.ConfigurationService;
import obvatia.bl.applicationaccess.DatabaseHealthCheckService;
import obvatia.bl.applicationaccess.LicenseService;
import obvatia.bl.applicationaccess.PlantProcessService;
import obvatia.bl.billing.BillingService;
import obvatia.bl.billing.bm6.BM6Service;
import obvatia.bl.contract.ContractService;
import obvatia.bl.customer.CustomerService;
import obvatia.bl.delivery.DeliveryService;
import obvatia.bl.delivery.StockCountingService;
import obvatia.bl.garment.GarmentService;
import obvatia.bl.garment.StockRoomService;
import obvatia.bl.ors.OrsService;
import obvatia.bl.plant.PlantService;
import obvatia.bl.product.ProductService;
import obvatia.bl.pwb.PwbService;
import obvatia.bl.scan.ReturnToStockService;
import obvatia.bl.scan.ScanService;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.bl.uhf.UhfService;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.IPDPOChild;
import obvatia.dal.IPersistenceCollectionHelper;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.PDPOChild;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.spring.IABSInjectable;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.sql.Types;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@AbsTransactional
public abstract class GenericManager implements IGenericManager, IABSInjectable {

	/**
	 * These are text fragments shared by subclasses when they build messages; NEWLINE is a
	 * carriage-return plus line-feed pair.
	 */
	protected static final String TAB = "\t";
	protected static final String SPACE = " ";
	protected static final String COMMA = ", ";
	protected static final String NEWLINE = "\r\n";
	protected static final String SLASH = "/";
	/**
	 * This is the bundle name used by the no-argument getResourceBundle().
	 */
	protected static final String BUNDLE_NAME = "ServerMessages_Res";

	/**
	 * These service references are for subclasses and are not assigned anywhere in this class;
	 * genericLoadAll depends on scanService being set.
	 */
	protected ConfigurationService configurationService;
	protected ScanService scanService;
	protected ContractService contractService;
	protected BillingService billingService;
	protected CustomerService customerService;
	protected DeliveryService deliveryService;
	protected OrsService orsService;
	protected StockRoomService stockRoomService;
	protected ApplicationAccessService applicationAccessService;
	protected DatabaseHealthCheckService databaseHealthCheckService;
	protected PwbService pwbService;
	protected StockCountingService stockCountingService;
	protected HelperService helperService;
	protected ProductService productService;
	protected GarmentService garmentService;
	protected PlantService plantService;
	protected UhfService uhfService;
	protected ReturnToStockService returnToStockService;
	protected LicenseService licenseService;
	protected BM6Service bm6Service;
	protected PlantProcessService plantProcessService;

	protected final Logger logger = LogManager.getLogger();

	/**
	 * Returns the bean that Main.getBean holds for the instance's runtime class instead of the
	 * instance itself; the unchecked cast assumes that bean is assignable to T.
	 */
	@SuppressWarnings("unchecked")
	public <T extends GenericManager> T runThroughProxy(T instance) {
		return (T) Main.getBean(instance.getClass());
	}

	public <T> T getBean(Class<T> clazz) {
		return Main.getBean(clazz);
	}

	@AbsTransactional(doCommit = true)
	public <T extends PersistentObject> void genericDelete(long id, Class<T> poClass) throws ServerArchipelException {
		// Removes by primary key only, so nothing is loaded first.
		IPersistenceDelegate<T> pdTable = PersistenceDelegate.getPersistenceDelegateByPO(poClass);
		pdTable.remove(id);
	}

	@AbsTransactional(doCommit = true)
	public <T extends PersistentObject & IPOChild> void genericChildDelete(T obj, Class<? extends T> poClass) throws ServerArchipelException {
		// The unchecked cast requires the delegate for a child class to implement IPDPOChild;
		// removal takes the whole object rather than an id.
		@SuppressWarnings("unchecked")
		IPDPOChild<T> pdTable = (IPDPOChild<T>) PersistenceDelegate.getPersistenceDelegateByPO(poClass);
		pdTable.remove(obj);
	}

	@AbsTransactional(doCommit = true)
	public <T extends PersistentObject> POUpdateInfo genericUpdateAndReturnUpdateInfo(T obj) throws ServerArchipelException {
		@SuppressWarnings("unchecked")
		IPersistenceDelegate<T> pdTable = (IPersistenceDelegate<T>) PersistenceDelegate.getPersistenceDelegateByPO(obj.getClass());
		pdTable.store(obj);
		// Reads the update info back by the object's id after the store, inside the same
		// committing call.
		return pdTable.getPOUpdateInfo(obj.getID());
	}

	@AbsTransactional(doCommit = true)
	public <T extends PersistentObject> void genericUpdate(T obj) throws ServerArchipelException {
		@SuppressWarnings("unchecked")
		IPersistenceDelegate<T> pdTable = (IPersistenceDelegate<T>) PersistenceDelegate.getPersistenceDelegateByPO(obj.getClass());
		pdTable.store(obj);
	}

	@AbsTransactional(doCommit = true)
	public <T extends PersistentObject> long genericCreateOrUpdate(T obj) throws ServerArchipelException {
		@SuppressWarnings("unchecked")
		IPersistenceDelegate<T> pdTable = (IPersistenceDelegate<T>) PersistenceDelegate.getPersistenceDelegateByPO(obj.getClass());
		// An id above zero is treated as an existing row and stored; zero or a negative id means a
		// new row and is created. For example, an object with id 0 goes to create, and the id
		// returned is whatever the object holds after create.
		if (obj.getID() > 0) {
			pdTable.store(obj);
		} else {
			pdTable.create(obj);
		}
		return obj.getID();
	}

	@AbsTransactional(doCommit = true)
	public <T extends PersistentObject> long genericCreate(T obj) throws ServerArchipelException {
		@SuppressWarnings("unchecked")
		IPersistenceDelegate<T> pdTable = (IPersistenceDelegate<T>) PersistenceDelegate.getPersistenceDelegateByPO(obj.getClass());
		pdTable.create(obj);
		// The returned id is read from the object after the delegate's create, not from any value
		// passed in.
		return obj.getID();
	}

	/**
	 * When reflection fails, the exception goes to ExceptionHandlerServer.handle. If handle
	 * returns normally, po is null when construction failed, or holds only the id when a later
	 * step failed.
	 */
	public <T extends PersistentObject> T genericLoad(long id, Class<T> poClass) throws ServerArchipelException {
		T po = null;
		try {
			IPersistenceDelegate<T> pdTable = PersistenceDelegate.getPersistenceDelegateByPO(poClass);
			// The persistent class needs an accessible no-argument constructor; otherwise
			// NoSuchMethodException is raised and caught below.
			po = poClass.getDeclaredConstructor().newInstance();
			po.setID(id);
			pdTable.load(po);
		} catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException
				| SecurityException ex) {
			ExceptionHandlerServer.handle(ex);
		}
		return po;
	}

	/**
	 * Fills a caller-supplied object, so that object must already carry its key. Only
	 * IllegalArgumentException and SecurityException are caught here.
	 */
	public <T extends PersistentObject> T genericLoad(T po) throws ServerArchipelException {
		try {
			@SuppressWarnings("unchecked")
			IPersistenceDelegate<T> pdTable = (IPersistenceDelegate<T>) PersistenceDelegate.getPersistenceDelegateByPO(po.getClass());
			pdTable.load(po);
		} catch (IllegalArgumentException | SecurityException ex) {
			ExceptionHandlerServer.handle(ex);
		}
		return po;
	}

	/**
	 * Works like the two-argument load, but passes logNoDataFound through to the delegate's
	 * two-argument load.
	 */
	public <T extends PersistentObject> T genericLoad(long id, Class<T> poClass, boolean logNoDataFound) throws ServerArchipelException {
		T po = null;
		try {
			IPersistenceDelegate<T> pdTable = PersistenceDelegate.getPersistenceDelegateByPO(poClass);
			po = poClass.getDeclaredConstructor().newInstance();
			po.setID(id);
			pdTable.load(po, logNoDataFound);
		} catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException
				| SecurityException ex) {
			ExceptionHandlerServer.handle(ex);
		}
		return po;
	}

	public <T extends PersistentObject & IPOChild> T genericChildLoad(T obj, Class<T> poClass) throws ServerArchipelException {
		@SuppressWarnings("unchecked")
		PDPOChild<T> pdTable = (PDPOChild<T>) PersistenceDelegate.getPersistenceDelegateByPO(poClass);
		pdTable.load(obj);
		return obj;
	}

	public <T extends PersistentObject> List<T> genericGetAll(SelectionCriteria sc, Class<T> poClass) throws ServerArchipelException {
		IPersistenceDelegate<T> pdTable = null;
		pdTable = PersistenceDelegate.getPersistenceDelegateByPO(poClass);
		// A null delegate gives back an empty mutable ArrayList rather than null.
		if (pdTable != null) {
			return pdTable.getCollection(sc);
		}
		return new ArrayList<>();
	}

	public <T extends PersistentObject> List genericGetAllForSearchField(SelectionCriteria sc, Class<T> poClass) throws ServerArchipelException {
		IPersistenceCollectionHelper pdTable = null;
		// Casting a null delegate does not fail, so the null check below still applies.
		pdTable = (IPersistenceCollectionHelper) PersistenceDelegate.getPersistenceDelegateByPO(poClass);
		if (pdTable != null) {
			return pdTable.getCollectionForSearchField(sc);
		}
		// Unlike genericGetAll, the fallback here is the immutable Collections.emptyList(), so
		// callers must not add to it.
		return Collections.emptyList();
	}

	public <T extends PersistentObject> List genericDynamicGetAll(SelectionCriteria sc, Class<T> poClass) throws ServerArchipelException {
		IPersistenceCollectionHelper pdTable = null;
		pdTable = (IPersistenceCollectionHelper) PersistenceDelegate.getPersistenceDelegateByPO(poClass);
		if (pdTable != null) {
			return pdTable.dynamicGetCollection(sc);
		}
		return Collections.emptyList();
	}

	/**
	 * Forwards to scanService, so this fails with a NullPointerException when that field has not
	 * been set on this instance.
	 */
	public <T extends PersistentObject & IPOChild> List<T> genericLoadAll(long parentID, Class<T> poClass) throws ServerArchipelException {
		return scanService.genericLoadAll(parentID, poClass);
	}

	@AbsTransactional(doCommit = true)
	public <T extends PersistentObject> void genericUpdateColumn(Class<T> c, String tableName, String columnName, String primaryKeyColumnName, long id, Object value) throws ServerArchipelException {
		@SuppressWarnings("unchecked")
		IPersistenceDelegate<T> pdTable = PersistenceDelegate.getPersistenceDelegateByPO(c);
		// The value is always written with SQL type Types.CHAR, whatever its Java type. Table and
		// key column come from the arguments, and the class c only chooses the delegate. The
		// argument order differs from this method's own signature.
		pdTable.updateColumn(tableName, primaryKeyColumnName, id, columnName, value, Types.CHAR);
	}

	@AbsTransactional(propagation = AbsPropagation.SUPPORTS)
	protected ABSResourceBundle getResourceBundle() {
		return getResourceBundle(BUNDLE_NAME);
	}

	@AbsTransactional(propagation = AbsPropagation.SUPPORTS)
	protected ABSResourceBundle getResourceBundle(String bundleName) {
		// getSession() is called twice, so the null check and the locale read could see different
		// sessions if the current session changes between them.
		return ABSResourceBundle.getBundle(bundleName, getSession() == null ? Locale.getDefault() : getSession().getLocale());
	}

	@AbsTransactional(propagation = AbsPropagation.SUPPORTS)
	public Session getSession() {
		// This may return null, which is why getResourceBundle falls back to the default locale.
		return ServerSessionMgr.getCurrentSession();
	}

	/**
	 * A static lookup by table name and id that does not go through a class-specific delegate.
	 */
	public POUpdateInfo getPOUpdateInfo(String tableName, long id) throws ServerArchipelException {
		return PersistenceDelegate.getPOUpdateInfo(tableName, id);
	}

	public POUpdateInfo getPOUpdateInfo(String tableName, String primaryKey, long id) throws ServerArchipelException {
		return PersistenceDelegate.getPOUpdateInfo(tableName, primaryKey, id);
	}

	@SuppressWarnings("rawtypes")
	public <T extends PersistentObject> List genericGetCollectionForGrid(SelectionCriteria sc, Class<T> poClass) throws ServerArchipelException {
		IPersistenceCollectionHelper pdTable = null;
		pdTable = (IPersistenceCollectionHelper) PersistenceDelegate.getPersistenceDelegateByPO(poClass);
		if (pdTable != null) {
			return pdTable.getCollectionForGrid(sc);
		}
		return Collections.emptyList();
	}

	/**
	 * Mirrors genericLoad(long, Class), including the null-on-failure behaviour, but calls the
	 * delegate's loadInfo instead of load.
	 */
	public <T extends PersistentObject> T genericLoadInfo(long id, Class<T> poClass) throws ServerArchipelException {
		T po = null;
		try {
			IPersistenceDelegate<T> pdTable = PersistenceDelegate.getPersistenceDelegateByPO(poClass);
			po = poClass.getDeclaredConstructor().newInstance();
			po.setID(id);
			pdTable.loadInfo(po);
		} catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException
				| SecurityException ex) {
			ExceptionHandlerServer.handle(ex);
		}
		return po;
	}

	/**
	 * Calls the static HelperService.getObjectByCode directly, so it does not use the
	 * helperService field.
	 */
	public Object getColumnByProperty(String tableName, String idFieldName, int pairs, String[] fieldNames, Object[] values) throws ServerArchipelException {
		return HelperService.getObjectByCode(tableName, idFieldName, pairs, fieldNames, values);
	}
}
