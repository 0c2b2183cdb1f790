/*
 * Serves as the base class for services and offers generic persistence helpers alongside a session
 * and message-bundle lookup. Each persistence helper resolves the delegate for the object's class
 * and calls a create, store, storeInfo, load, loadInfo, collection or child operation on it. Each
 * one wraps its work in a catch of Exception that passes the failure to
 * ExceptionHandlerServer.handle. The child helpers cast the delegate to IPDPOChild and act on all
 * children of a parent id at once. This class has no @AbsTransactional annotations, unlike
 * GenericManager.
 */
package obvatia.bl;

import obvatia.bl.applicationaccess.ApplicationAccessService;
import obvatia.bl.applicationaccess.ConfigurationService;
import obvatia.bl.applicationaccess.PlantProcessService;
import obvatia.bl.billing.BillingService;
import obvatia.bl.contract.ContractService;
import obvatia.bl.customer.CustomerService;
import obvatia.bl.delivery.DeliveryService;
import obvatia.bl.delivery.StockCountingService;
import obvatia.bl.garment.GarmentService;
import obvatia.bl.garment.StockRoomService;
import obvatia.bl.scan.ReturnToStockService;
import obvatia.bl.scan.ScanService;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.IPDPOChild;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.spring.IABSInjectable;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class GenericService implements IABSInjectable {

	protected final static String SPACE = " ";
	protected final static String TAB = "\t";
	protected final static String COMMA = ", ";
	/**
	 * CRLF and NEWLINE hold the same two-character sequence, while LF is a bare line feed.
	 */
	protected final static String CRLF = "\r\n";
	protected final static String LF = "\n";
	protected final static String NEWLINE = "\r\n";
	protected final static String SLASH = "/";

	protected final static String BUNDLE_NAME = "ServerMessages_Res";
	protected final static String ERROR = "Error";

	protected final Logger logger = LogManager.getLogger();

	/**
	 * These service references are not assigned in this class.
	 */
	protected ApplicationAccessService applicationAccessService;
	protected StockRoomService stockRoomService;
	protected GarmentService garmentService;
	protected ConfigurationService configurationService;
	protected BillingService billingService;
	protected ScanService scanService;
	protected ContractService contractService;
	protected DeliveryService deliveryService;
	protected HelperService helperService;
	protected StockCountingService stockCountingService;
	protected PlantProcessService plantProcessService;
	protected CustomerService customerService;
	protected ReturnToStockService returnToStockService;

	public <T> T getBean(Class<T> clazz) {
		return Main.getBean(clazz);
	}

	public Session getSession() {
		return ServerSessionMgr.getCurrentSession();
	}

	public ABSResourceBundle getResourceBundle() {
		return getResourceBundle(BUNDLE_NAME);
	}

	protected ABSResourceBundle getResourceBundle(String bundleName) {
		return ABSResourceBundle.getBundle(bundleName, getSession() == null ? Locale.getDefault() : getSession().getLocale());
	}

	@SuppressWarnings("unchecked")
	public long genericCreate(PersistentObject obj) throws ServerArchipelException {
		try {
			IPersistenceDelegate pdTable = PersistenceDelegate.getPersistenceDelegateByPO(obj.getClass());
			pdTable.create(obj);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
		return obj.getID();
	}

	@SuppressWarnings("unchecked")
	public void genericStore(PersistentObject obj) throws ServerArchipelException {
		try {
			IPersistenceDelegate pdTable = PersistenceDelegate.getPersistenceDelegateByPO(obj.getClass());
			pdTable.store(obj);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
	}

	@SuppressWarnings("unchecked")
	public void genericStoreInfo(PersistentObject obj) throws ServerArchipelException {
		try {
			IPersistenceDelegate pdTable = PersistenceDelegate.getPersistenceDelegateByPO(obj.getClass());
			pdTable.storeInfo(obj);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
	}

	/**
	 * Catches every Exception, so a delegate failure inside load is also routed to the handler,
	 * not only reflection errors as in GenericManager.
	 */
	public <T extends PersistentObject> T genericLoad(long id, Class<T> poClass) throws ServerArchipelException {
		T po = null;
		try {
			IPersistenceDelegate<T> pdTable = PersistenceDelegate.getPersistenceDelegateByPO(poClass);
			po = poClass.getDeclaredConstructor().newInstance();
			po.setID(id);
			pdTable.load(po);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
		return po;
	}

	public <T extends PersistentObject> T genericLoadInfo(long id, Class<T> poClass) throws ServerArchipelException {
		T po = null;
		try {
			IPersistenceDelegate<T> pdTable = PersistenceDelegate.getPersistenceDelegateByPO(poClass);
			po = poClass.getDeclaredConstructor().newInstance();
			po.setID(id);
			pdTable.loadInfo(po);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
		return po;
	}

	/**
	 * Returns an ArrayList. An empty new list comes back when the delegate is null, or when handle
	 * returns after an exception.
	 */
	public <T extends PersistentObject> ArrayList<T> genericGetAll(SelectionCriteria sc, Class<T> poClass) throws ServerArchipelException {
		IPersistenceDelegate<T> pdTable = null;
		try {
			pdTable = PersistenceDelegate.getPersistenceDelegateByPO(poClass);
			if (pdTable != null) {
				return pdTable.getCollection(sc);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
		return new ArrayList<T>();
	}

	public <T extends PersistentObject & IPOChild> List<T> genericLoadAll(long parentId, Class<T> poClass) throws ServerArchipelException {
		IPDPOChild<T> pdTable = null;
		try {
			// An unchecked cast; if the delegate does not implement IPDPOChild, the
			// ClassCastException is caught below and passed to the handler.
			pdTable = (IPDPOChild<T>) PersistenceDelegate.getPersistenceDelegateByPO(poClass);
			if (pdTable != null)
				return pdTable.loadAll(parentId);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
		return new ArrayList<>();
	}

	/*
	 * empty all child po's of specified parentID.
	 */
	protected <T extends PersistentObject & IPOChild> void genericRemoveAll(long parentID, Class<T> poClass) throws ServerArchipelException {
		IPDPOChild<T> pdTable = null;
		try {
			// There is no null check here, so a null delegate causes a NullPointerException that
			// the catch passes to ExceptionHandlerServer.handle.
			pdTable = (IPDPOChild<T>) PersistenceDelegate.getPersistenceDelegateByPO(poClass);
			pdTable.removeAll(parentID, false);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
	}

	public <T extends PersistentObject & IPOChild> void genericStoreAll(long parentId, List<T> objectList, Class<T> poClass) throws ServerArchipelException {
		IPDPOChild<T> pdTable = null;
		try {
			pdTable = (IPDPOChild<T>) PersistenceDelegate.getPersistenceDelegateByPO(poClass);
			// A null delegate makes this a silent no-op, so the list is not stored and no
			// exception is raised.
			if (pdTable != null) {
				pdTable.storeAll(parentId, objectList);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
	}
}
