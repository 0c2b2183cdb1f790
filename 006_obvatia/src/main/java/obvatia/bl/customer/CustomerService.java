/*
 * Customer business logic that reads module flags and system settings, then chooses which
 * persistence delegate calls to make for distribution points, customer activities, target usages,
 * web users, special charges, reference numbers and MUA settings. Activity creation runs as a
 * chain: the product group is linked to the customer first, then a customer activity is created,
 * with its cut-off date from getDateActivitiesCombined, which in turn uses getCutOffDate. Delivery
 * lookups combine each department's delivery weekdays with stops moved into the date, which come
 * from the delivery service. Many branches depend on installed modules, so the same call can touch
 * different tables on different installations.
 */
package obvatia.bl.customer;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.DialogFlexFields;
import obvatia.bl.applicationaccess.EmailSetting;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.UserGroup;
import obvatia.bl.billing.CustomerBillingComment;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.billing.Stop;
import obvatia.bl.erp.ErpObject;
import obvatia.bl.erp.ErpUtils;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.mua.MUACustomerSettings;
import obvatia.bl.garment.mua.MUASettings;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Activity;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.applicationaccess.PDEmailSetting;
import obvatia.dal.applicationaccess.PDSysUserProfile;
import obvatia.dal.applicationaccess.PDUserGroup;
import obvatia.dal.billing.PDCustomerBillingComment;
import obvatia.dal.billing.PDCustomerSpecialCharge;
import obvatia.dal.billing.PDPlantInvoiceFrequency;
import obvatia.dal.contract.PDContract;
import obvatia.dal.contract.PDContractCustomer;
import obvatia.dal.contract.PDContractsPerCustomer;
import obvatia.dal.customer.PDAddress;
import obvatia.dal.customer.PDCluster;
import obvatia.dal.customer.PDContactPerson;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.customer.PDCustomerGeneral;
import obvatia.dal.customer.PDDepartment;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.customer.PDLanguage;
import obvatia.dal.customer.PDNonBusinessDay;
import obvatia.dal.customer.PDPlantDeptPerCustAct;
import obvatia.dal.customer.PDPlantDeptPerCustActDept;
import obvatia.dal.customer.PDProductGroupPerCustomer;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDStandardDelivery;
import obvatia.dal.customer.PDTargetUsagePerBudgetUnit;
import obvatia.dal.customer.PDWEBUser;
import obvatia.dal.erp.PDErp_I_General;
import obvatia.dal.garment.mua.PDMUACustomerSettings;
import obvatia.dal.garment.mua.PDMUASettings;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.plant.PDBusinessUnitActivities;
import obvatia.dal.plant.PDPlant;
import obvatia.dal.product.PDProductGroup;
import obvatia.dto.DTOCode;
import obvatia.dto.DTONumber;
import obvatia.dto.multiread.VariableServiceShortcutDetails;
import obvatia.dto.plant.CollectionForPlantDeptValidation;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.InvalidSysUserException;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.mail.MailSender;
import obvatia.mail.SendEmailException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

/**
 * The methods never reassign the delegate and settings fields, so apart from the session they
 * depend only on their arguments and what these collaborators return.
 */
@Service
public class CustomerService extends GenericService {

	// nested classes
	protected static class MyDistributionPointComparator implements Comparator {
		/**
		 * Orders distribution points by combined transportation number, ascending; the comparator
		 * is raw, so both arguments must be DistributionPoint or the casts throw
		 * ClassCastException.
		 */
		public int compare(Object o1, Object o2) {
			DistributionPoint dp1 = (DistributionPoint) o1;
			DistributionPoint dp2 = (DistributionPoint) o2;
			return compare(dp1.getCombinedTransportationNr(),
					dp2.getCombinedTransportationNr());
		}

		/**
		 * Three-way integer comparison without subtraction: (3, 7) gives -1, (7, 3) gives 1 and
		 * equal values give 0, and extreme values cannot overflow.
		 */
		public int compare(int v1, int v2) {
			if (v1 == v2) {
				return 0;
			}
			if (v1 < v2) {
				return -1;
			}
			return 1;
		}
	}

	/**
	 * One persistence delegate per entity or table this service reads or writes, used wherever a
	 * specialised query or update is needed instead of the generic load and create helpers.
	 */
	private PDCustomer pdCustomer;
	private PDDistributionPoint pdDistributionPoint;
	private PDDepartment pdDepartment;
	private PDCustomerActivities pdCustomerActivities;
	private PDStandardDelivery pdStandardDelivery;
	private PDCluster pdCluster;
	private PDEmailSetting pdEmailSetting;
	private PDPlant pdPlant;
	private PDPlantInvoiceFrequency pdPlantInvoiceFrequency;
	private PDNonBusinessDay pdNonBusinessDay;
	private PDTargetUsagePerBudgetUnit pdTargetUsagePerBudgetUnit;
	private PDWEBUser pdWebUser;
	private PDProductListPerCustomer pdProductListPerCustomer;
	private PDMUASettings pdMUASettings;
	private PDMUACustomerSettings pdMUACustomerSettings;
	private PDUserGroup pdUserGroup;
	private PDSysUserProfile pdSysUserProfile;
	private PDCustomerBillingComment pdCustomerBillingComment;
	private PDBusinessUnitActivities pdBusinessUnitActivities;
	private PDProductGroup pdProductGroup;
	private PDProductGroupPerCustomer pdProductGroupPerCustomer;
	private PDPlantDeptPerCustAct pdPlantDeptPerCustAct;
	private PDPlantDeptPerCustActDept pdPlantDeptPerCustActDept;
	private PDCustomerSpecialCharge pdCustomerSpecialCharge;
	private PDCustomerGeneral pdCustomerGeneral;
	private PDContractsPerCustomer pdContractsPerCustomer;
	private PDContractCustomer pdContractCustomer;
	private PDAddress pdAddress;
	private PDContactPerson pdContactPerson;
	private PDBusinessUnit pdBusinessUnit;
	private PDContract pdContract;
	private PDLanguage pdLanguage;
	/**
	 * Only the company short name is read from this cache, in getWOCustomerRelatedID.
	 */
	private DatabaseSettingsCache databaseSettingsCache;
	/**
	 * Source of module flags and of integer, string and boolean system settings, some looked up
	 * per plant, that steer many branches below.
	 */
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Mails a password to the given address using the email setting of the web user's plant and
	 * the plant's SMTP settings. Returns 0 when the send succeeds and 2 when it throws
	 * SendEmailException and the handler returns; when the plant does not have exactly one
	 * matching email setting, it throws a localized message that contains the plant code.
	 */
	public int sendEmail(String emailAddress, String password, WEBUser wu)
			throws ServerArchipelException {
		MailSender mailSender = new MailSender();
		// Any nonzero DEBUG_LEVEL for the plant turns debugging on, so 1 and 3 behave the same
		// here.
		mailSender.setDebug(systemSettingsAndModulesMgr.getIntSettingValue(
				wu.getPlant(), "DEBUG_LEVEL") != 0);
		int result = 0;
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("PLANT_ID", 1,
				wu.getPlant().getID(), 9);
		sc.addCondition("documentType", 1, 4L,
				9);
		// Settings are filtered by the user's plant and a document type; zero rows or duplicate
		// rows both lead to the exception branch below.
		ArrayList alEmailSettings = pdEmailSetting.getCollection(sc);
		if ((alEmailSettings != null) && (alEmailSettings.size() == 1)) {
			String smtpServerName = "";
			String mailUserName = "";
			String mailUserPass = "";

			// Each SMTP setting is read in its own try block, so a failed lookup is only logged
			// and the sender keeps the empty string, or port 0, instead of the send being aborted.
			try {
				smtpServerName = systemSettingsAndModulesMgr.getStringSettingValue(
						wu.getPlant(), "SMTPSERVERNAME");
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex,
						"Error getting SystemSetting SMTPSERVERNAME");
			}
			try {
				mailUserName = systemSettingsAndModulesMgr.getStringSettingValue(
						wu.getPlant(), "MAILUSERNAME");
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex,
						"Error getting SystemSetting MAILUSERNAME");
			}
			try {
				mailUserPass = systemSettingsAndModulesMgr.getStringSettingValue(
						wu.getPlant(), "MAILUSERPASSWORD");
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex,
						"Error getting SystemSetting MAILUSERPASSWORD");
			}
			int mailPort = 0;
			try {
				mailPort = systemSettingsAndModulesMgr.getIntSettingValue(
						wu.getPlant(), "MAILPORT");
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex,
						"Error getting SystemSetting MAILPORT");
			}
			// This lookup is not wrapped in a try block, so anything it throws reaches the caller.
			boolean emailViaSecureSMTPs = systemSettingsAndModulesMgr
					.getBooleanSettingValue(wu.getPlant(), "EMAILVIASECURESMTPS");
			EmailSetting emailSetting = (EmailSetting) alEmailSettings.get(0);
			mailSender.setSmtpServer(smtpServerName);
			mailSender.setMailPort(mailPort);
			mailSender.setUserName(mailUserName);
			mailSender.setPassword(mailUserPass);
			// The secure SMTP setting is applied as STARTTLS on the configured port.
			mailSender.setUseSTARTTLS(emailViaSecureSMTPs);

			try {
				// The template builds the body around the password argument, so the caller must
				// pass the exact value that is to be mailed.
				String bodyMessage = emailSetting.getBodyForPassword(password);
				mailSender.sendEmail(emailAddress, emailSetting.getFromAccount(),
						emailSetting.getSubject(), bodyMessage);
				return result;
			} catch (SendEmailException see) {
				result = 2;
				ExceptionHandlerServer.handle(see, "Error sending mail to "
						+ emailAddress);
			}
		} else {
			// Loads the plant info so that getCode returns the plant code used in the error
			// message.
			pdPlant.loadInfo(wu.getPlant());
			throw new ServerArchipelException(
					getResourceBundle().getString("msgEmail1") + " "
							+ wu.getPlant().getCode() + " "
							+ getResourceBundle().getString("msgEmail2"));
		}
		return result;
	}

	/**
	 * Writes one invoice frequency ID to all of the customer's activities with a single delegate
	 * update. A customer-specific frequency is used as it is, while IDs 0 and 200 are replaced by
	 * the smallest frequency of the session's current plant; if that plant has none, nothing is
	 * updated.
	 */
	public void updateInvoiceFrequencyInCustomerActivities(Customer customer)
			throws ServerArchipelException {
		long invFreqID = customer.getInvoiceFrequency().getID();
		// if customer has default invoice frequency, update the invoice
		// frequency in
		// customer's activities with the smallest one of plant
		if ((invFreqID == 0) || (invFreqID == 200)) {
			// -1 marks that no frequency was found, and it makes the update below be skipped.
			invFreqID = -1;
			InvoiceFrequency invFreq = pdPlantInvoiceFrequency
					.getSmallestInvoiceFrequencyForPlant(getSession()
							.getCurrentBusinessUnit().getPlant().getID());
			if (invFreq != null) {
				invFreqID = invFreq.getID();
			}
		}
		if (invFreqID != -1) {
			pdCustomerActivities.updateInvoiceFrequencyForCustomer(
					customer.getID(), invFreqID);
		}
	}

	/**
	 * The long value is converted to a java.sql.Date via ABSDateUtils before the delegate checks
	 * for a delivery on that date.
	 */
	public boolean isCustomerDeliveredOnDate(long customerID, long ldate)
			throws ServerArchipelException {
		Date date = ABSDateUtils.fromLongToDate(ldate);
		return pdCustomer.isCustomerDeliveredOnDate(customerID, date);
	}

	/**
	 * Returns, as a long, the cut-off date of the first activity the customer has invoiced by the
	 * given BU with the chosen frequency; the delegate's ordering decides which activity is first.
	 * A null frequency means the customer's default is used, or -1 when that is also missing. With
	 * no matching activity but invoice per activity active, a default cut-off is derived from
	 * today; otherwise the converted null date is returned.
	 */
	public long getCutOffDate(long customerID, long invBusinessUnitID,
			Boolean separateInvoice, InvoiceFrequency frequency, boolean hasInvoicePerActivity,
			boolean orderByCutOffDate)
			throws ServerArchipelException {
		InvoiceFrequency frequencyCust = null;
		long cutOffDate;
		if (frequency == null) {
			frequencyCust = pdCustomer.getCustomerDefaultFrequency(customerID);
		}
		// frequencyCust is only loaded when no frequency was passed, so custFrequencyNumber below
		// is 0 whenever a frequency is given, and in that case the passed frequency's own number
		// is used instead.
		long frequencyCustID = (frequencyCust == null ? -1 : frequencyCust.getID());
		long frequencyID = (frequency == null ? frequencyCustID : frequency.getID());
		ArrayList<CustomerActivities> al = pdCustomerActivities.getAllActivitiesInvoicedByBU(
				customerID, invBusinessUnitID, separateInvoice, -1, frequencyID, orderByCutOffDate);
		if (al == null || al.isEmpty()) {
			try {
				if (hasInvoicePerActivity && (frequencyID != -1) && (customerID != -1)) {
					// clusterFinancial is true for every start value other than 1, and the raw
					// start value is also passed on to the period calculation.
					int clusterFinacialYearStart = pdCluster.getClusterFinancialYearStart(customerID, frequencyID);
					boolean clusterFinancial = (clusterFinacialYearStart != 1);
					int custFrequencyNumber = (frequencyCust != null ? frequencyCust.getInvoiceFrequencyNumber() : 0);
					// The computed default date is shifted back by one day, so the result is the
					// day before the boundary that InvoiceFrequency returns.
					return ABSDateUtils.fromDateToLong(ABSDateUtils.getDatePlusDays(
							InvoiceFrequency.getDefaultCutOffDateForInvoicePerActivity(
									Date.valueOf(LocalDate.now()),
									frequency != null ? frequency.getInvoiceFrequencyNumber()
											: custFrequencyNumber,
									clusterFinancial, clusterFinacialYearStart),
							-1));
				}

				// Without invoice per activity, or with frequency or customer equal to -1, no
				// default is derived and the converted null date is returned.
				return ABSDateUtils.fromDateToLong(null);
			} catch (Exception e) {
				// If the handler returns instead of throwing, control falls through to the check
				// below, which also returns the null date because the list is still empty.
				ExceptionHandlerServer.handle(e);
			}
		}
		if (al != null && !al.isEmpty()) {
			cutOffDate = ABSDateUtils.fromDateToLong(al.get(0).getCutOffDate());
		} else {
			return ABSDateUtils.fromDateToLong(null);
		}
		return cutOffDate;
	}

	/**
	 * Creates the distribution point first, then one standard delivery for it with sequence number
	 * 1, one transport article, no plant department, no zero lines and sterile and clean-return
	 * defaults taken from system settings. The point is created before the standard delivery that
	 * references it. Returns the ID produced by the point's create call.
	 */
	public long addDistributionPoint(PersistentObject obj,
			boolean correctShortages, boolean correctOverDeliveries,
			TransportArticle transportArticle, int linenReduction)
			throws ServerArchipelException {
		DistributionPoint dip = (DistributionPoint) obj;
		// With the budget protection module, a point that has no budget protection of its own
		// takes the customer's protection from the helper bean before it is stored.
		if (systemSettingsAndModulesMgr.hasModule(ABSModules.BUDGETPROTECTION) && dip.getDistribPointBgProtection() == null) {
			dip.setDistributionPointBgProtection(Main.getBean(BudgetProtectionHelper.class).
					getDistribPointBGProtectionFromCustomer(dip));
		}

		long id = pdDistributionPoint.create(dip);
		StandardDelivery sd = new StandardDelivery();
		sd.setDistributionPoint(dip);
		sd.setPlantDepartment(null);
		sd.setTransportArticle(transportArticle);
		sd.setSequenceNumber((byte) 1);
		sd.setDeliverSterile(systemSettingsAndModulesMgr.getBooleanSettingValue("DEFAULTDELIVERSTERILE"));
		sd.setCleanReturn(systemSettingsAndModulesMgr.getBooleanSettingValue("DEFAULTCLEANRETURN"));
		sd.setGeneratingZeroLines(false);
		sd.setNumberOfTransportArticles((byte) 1);
		sd.setLastPackingDate(null);
		sd.setCorrectShortages(correctShortages);
		sd.setCorrectOverDeliveries(correctOverDeliveries);
		sd.setTruckLoadPosition("");
		sd.setLinenReduction(linenReduction);
		pdStandardDelivery.create(sd);
		// A point that came from an ERP transfer, meaning a positive transfer ID, is marked as
		// successfully transferred only after both rows have been written.
		if (dip.getTransferId() > 0) {
			ErpUtils erpUtils = Main.getBean(ErpUtils.class);
			erpUtils.updateSuccessfullyTransferredObject(dip.getTransferId(),
					1);
		}
		return id;
	}

	/**
	 * Collects the distribution points of the customer's departments, sets each point's
	 * department, and sorts the result by combined transportation number. A long date that
	 * converts to null means no date filter, so every department is read. With a date, only active
	 * departments delivered on that weekday, or on the original weekday of a stop moved into that
	 * date, contribute.
	 */
	public ArrayList<DistributionPoint> getAllDistributionPointsPerCustomer(
			long customerID, boolean onlyActive, long deliveryDateLong)
			throws ServerArchipelException {
		Date deliveryDate = ABSDateUtils.fromLongToDate(deliveryDateLong);
		ArrayList<DistributionPoint> dPoints = new ArrayList<DistributionPoint>();

		// Having a delivery date also decides whether only active departments are loaded.
		boolean onlyActiveDep = deliveryDate != null;
		ArrayList<Department> departments = pdDepartment
				.getInfoCollection(customerID, onlyActiveDep);
		Iterator<Department> it = departments.iterator();
		ArrayList<DistributionPoint> dPointsPerDep;
		DistributionPoint dp;
		ArrayList<Stop> movedInStops = new ArrayList<>();

		if (onlyActiveDep) {
			// Moved-in stops are fetched once for the whole customer and date, not once per
			// department.
			movedInStops = deliveryService.getMovedInStopsForCustomerAndDate(customerID, deliveryDate);
		}
		while (it.hasNext()) {
			Department dep = it.next();
			// Example: for a Tuesday delivery date, a department delivered only on Mondays still
			// qualifies when a stop originally planned for a Monday was moved to this Tuesday.
			if (!onlyActiveDep
					|| (dep
							.isDeliveredOn(ABSDateUtils.getABSDayOfWeek(deliveryDate))
							|| (!movedInStops.isEmpty() && isDepartmentDeliveredOnAnyStop(dep, movedInStops)))) {
				/** Loads DistributionPoints. */
				dPointsPerDep = pdDistributionPoint.loadAll(dep.getID(),
						onlyActive);
				if (dPointsPerDep != null) {
					Iterator<DistributionPoint> dpIterator = dPointsPerDep.iterator();
					while (dpIterator.hasNext()) {
						dp = dpIterator.next();
						// Sets the already loaded department on each point, so callers get it
						// without loading it again.
						dp.setDepartment(dep);
					}
					dPoints.addAll(dPointsPerDep);
				}
			}
		}
		// Sorting runs after all departments have been merged, so points of different departments
		// are interleaved by transport number.
		Collections.sort(dPoints, new MyDistributionPointComparator());
		return dPoints;
	}

	/**
	 * Searches forward from the day after startingDate, which is itself never returned. It first
	 * checks up to 7 days for a garment delivery, then up to 7 days for a linen delivery, then up
	 * to 30 days for a close status of 0 or 3. An earlier phase always wins, so a garment day on
	 * day 5 beats a linen day on day 2. If nothing matches, the last date tried, startingDate plus
	 * 30 days, is returned.
	 */
	public Date getNextDeliveryDateForCustomer(long customerID,
			Date startingDate) throws ServerArchipelException {
		Date deliveryDate = null;
		Customer customer = genericLoad(customerID, Customer.class);
		for (int i = 0; i < 7; i++) {
			deliveryDate = ABSDateUtils.getDatePlusDays(startingDate, i + 1);
			if (customer.isDeliveredGarmOnDate(deliveryDate)) {
				return deliveryDate;
			}
		}
		for (int i = 0; i < 7; i++) {
			deliveryDate = ABSDateUtils.getDatePlusDays(startingDate, i + 1);
			if (customer.isDeliveredLinenOnDate(deliveryDate)) {
				return deliveryDate;
			}
		}
		for (int i = 0; i < 30; i++) {
			deliveryDate = ABSDateUtils.getDatePlusDays(startingDate, i + 1);
			int status = pdNonBusinessDay.getCloseStatusForCustomer(
					customerID, deliveryDate);
			if (status == 0
					|| status == 3) {
				return deliveryDate;
			}
		}
		return deliveryDate;
	}

	/**
	 * Returns target usage rows that match the built criteria and, when validAtDate is set, also
	 * the active standard delivery lines for insert. When both webUser and customer are positive,
	 * rows are limited to that web user's departments of the customer, and the extra lines are
	 * filtered to the same departments in memory.
	 */
	public List<TargetUsagePerBudgetUnit> getTargetUsagePerBudgetUnit(
			Date startDate, Date validAtDate, long departmentID,
			long budgetUnitID, long webUserLanguageId, long plantLanguageId,
			long productID, long sizeDefID, long finishingMethodID,
			long webUser, long customer, boolean fromWeb, boolean showLongDesc)
			throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		List<TargetUsagePerBudgetUnit> list = null;
		List<Department> depList = null;
		List<Long> depIDs = new ArrayList<>();

		if (webUser > 0 && customer > 0) {
			depList = pdWebUser.getAllDepartmentsForWEBUserAndCustomer(webUser,
					customer);
			// When the web user has no departments for the customer, depIDs stays empty, so
			// neither the department list condition nor the in-memory filter below is applied.
			depIDs = depList.stream()
					.map(dep -> dep.getID())
					.collect(Collectors.toList());
			if (!depIDs.isEmpty()) {
				sc.addCondition("tubu.department_link_id",
						17, depIDs,
						9);
			}
		}

		// With a positive departmentID, the product, size definition and finishing method
		// conditions are not added at all.
		if (departmentID > 0) {
			sc.addCondition("tubu.department_link_id",
					1, departmentID,
					9);
		} else {
			sc.addCondition("tubu.product_id", 1,
					productID, 9);
			sc.addCondition("tubu.sizedefinition_id",
					1, sizeDefID,
					9);
			sc.addCondition("tubu.finishingmethod_id",
					1, finishingMethodID,
					9);
		}
		// validAtDate is compared against both the start date and end date columns; without a
		// date, no period condition is added.
		if (validAtDate != null) {
			sc.addCondition("tubu.startdate", 5,
					validAtDate, 9);
			sc.addCondition("tubu.enddate", 4,
					validAtDate, 9);
		}
		sc.addCondition("tubu.budgetunit_id", 1,
				budgetUnitID, 9);
		list = pdTargetUsagePerBudgetUnit.getCollectionInfo(sc,
				webUserLanguageId, plantLanguageId);

		// The extra lines are appended to the list the delegate returned, so that list must be
		// mutable.
		if (validAtDate != null) {
			ArrayList<TargetUsagePerBudgetUnit> activeStandardDeliveryLines = pdTargetUsagePerBudgetUnit
					.getActiveStandardDeliveryLinesForInsert(startDate,
							validAtDate, departmentID, budgetUnitID,
							webUserLanguageId, plantLanguageId, productID,
							sizeDefID, finishingMethodID,
							customer, fromWeb, showLongDesc);
			if (activeStandardDeliveryLines != null) {
				if (!depIDs.isEmpty()) {
					for (TargetUsagePerBudgetUnit iter : activeStandardDeliveryLines) {
						// Keeps only lines whose department belongs to the web user: with depIDs
						// [10, 12], a line of department 12 is kept and a line of department 11 is
						// dropped.
						if (depIDs.contains(iter.getDepartment().getID())) {
							list.add(iter);
						}
					}
				} else {
					list.addAll(activeStandardDeliveryLines);
				}
			}
		}
		return list;
	}

	/**
	 * Syncs each entry by ID and value. An existing row, meaning ID above 0, that has a value is
	 * stored; an existing row whose value is null is removed; a new row is created only when it
	 * has a value, so new rows without a value are ignored.
	 */
	public void updateTargetUsagesPerBudgetUnit(
			List<TargetUsagePerBudgetUnit> list) throws ServerArchipelException {
		for (TargetUsagePerBudgetUnit tubu : list) {
			if (tubu.getID() > 0) {
				if (tubu.getTargetUsage() != null) {
					pdTargetUsagePerBudgetUnit.store(tubu);
				} else {
					pdTargetUsagePerBudgetUnit.remove(tubu.getID());
				}
			} else {
				if (tubu.getTargetUsage() != null) {
					pdTargetUsagePerBudgetUnit.create(tubu);
				}
			}
		}
	}

	/**
	 * Loads web users that match the criteria and, for users of the session's current plant that
	 * carry a converted password, writes that password through the delegate; users of other plants
	 * are returned untouched.
	 */
	public ArrayList<WEBUser> getWebUsersAndUpdateConvertedPassword(
			SelectionCriteria sc) throws ServerArchipelException {
		ArrayList<WEBUser> webUsersList = pdWebUser.getCollection(sc);
		for (WEBUser w : webUsersList) {
			if (w.getConvertedPassword() != null
					&& getSession().getCurrentBusinessUnit().getPlant().getID() == w
							.getPlant().getID()) {
				pdWebUser.updatePasswordForConvertedWebUser(
						w.getID(), w.getConvertedPassword());
			}
		}
		return webUsersList;
	}

	/**
	 * True only when budget control is installed and its module value is not REALLOCATE, compared
	 * ignoring case; a null module value also counts as not REALLOCATE.
	 */
	public boolean hasBudgetControlModuleNoReallocate() {
		boolean useBudgetControl = systemSettingsAndModulesMgr.hasModule(ABSModules.BUDGETCONTROL);
		if (!useBudgetControl)
			return false;

		String moduleValue = systemSettingsAndModulesMgr
				.getModuleValue(ABSModules.BUDGETCONTROL);
		return !"REALLOCATE".equalsIgnoreCase(moduleValue);
	}

	public boolean hasInvoicePerActivity() {
		return systemSettingsAndModulesMgr.hasModule(ABSModules.INVOICEPERACTIVITY);
	}

	/**
	 * Returns -1 unless the customer's first active product list entry for the product, size and
	 * finishing method is customer related and related info loads. In that case the customer's own
	 * ID is the default, and the related mode read from the database can redirect it: 2 to the
	 * loaded customer when its ID differs, 3 to the loaded customer unconditionally, 4 to the
	 * common customer when allowed and set, and 5 to the other customer when set.
	 */
	public long getWOCustomerRelatedID(Customer cust, long productID,
			long sizeDefinitionID, long finishingMethodID)
			throws ServerArchipelException {
		boolean custRelated = false;
		long relatedCustomerID = -1;
		ProductListPerCustomer plpc = pdProductListPerCustomer.getFirstActiveProductListPerCustomer(
				cust.getID(), productID, -1, sizeDefinitionID, finishingMethodID);

		if (plpc != null) {
			custRelated = plpc.isCustomerRelated();
		}
		if (custRelated) {
			Customer cc = pdCustomer.getCustomerRelatedInfo(cust.getID(),
					false);
			if (cc != null) {
				// Copies the mode from the database onto the passed customer, so both the checks
				// below and the caller see that value.
				cust.setCustomerRelated(cc.getCustomerRelated());
				relatedCustomerID = cust.getID();
				if (cust.getCustomerRelated() == 2) {
					if (cc.getID() != cust.getID()) {
						relatedCustomerID = cc.getID();
					}
				}
				if (cust.getCustomerRelated() == 3) {
					relatedCustomerID = cc.getID();
				}
				if (cust.getCustomerRelated() == 4) {
					// Allow the common customer if BDE or business intelligence
					// is purchased or if the company is AMM
					boolean allowCommonCustomer =
							systemSettingsAndModulesMgr.hasModule(ABSModules.BDE) ||
									systemSettingsAndModulesMgr.hasModule(ABSModules.BUSINESSINTELLIGENCE) ||
									CustomerCode.AMM.getCode().equalsIgnoreCase(databaseSettingsCache.getCompanyShortName());
					if (allowCommonCustomer) {
						// Without a common customer, the customer's own ID stays the result.
						if ((cust.getCommonCustomer() != null)) {
							relatedCustomerID = cust.getCommonCustomer()
									.getID();
						}
					}
				}
				if (cust.getCustomerRelated() == 5) {
					if (cust.getOtherCustomer() != null) {
						relatedCustomerID = cust.getOtherCustomer().getID();
					}
				}
			}
		}

		return relatedCustomerID;
	}

	/**
	 * True as soon as one moved-in stop's original date, taken from its route control date, falls
	 * on a weekday the department is delivered on; a null or empty list gives false.
	 */
	public boolean isDepartmentDeliveredOnAnyStop(Department dep, ArrayList<Stop> movedInStops)
			throws ServerArchipelException {
		if (movedInStops == null)
			return false;
		for (Stop s : movedInStops) {
			Date originalStopDeliveryDate = deliveryService.getRouteControlDateFromMovedStop(s);

			if (dep.isDeliveredOn(ABSDateUtils.getABSDayOfWeek(originalStopDeliveryDate))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Links a system user to the customer through the MUA setting that holds the user's ID, and
	 * does so once per customer, because nothing happens when that setting already exists. The MUA
	 * user group is created when its lookup returns 0. The user named MUA plus the customer number
	 * is reused when found, otherwise created, and then the setting row stores its ID.
	 */
	public void createMUASystemUser(long customerID)
			throws ServerArchipelException {
		long muaSysUserSettingID = pdMUASettings.getSysUserNameMUASettingID();
		SysUserProfile user = null;
		// The system user is only set up when the customer has no MUA
		// system user setting yet
		if (!pdMUACustomerSettings.existsMUACustomerSettingsForCustomer(
				muaSysUserSettingID, customerID)) {
			long userGroupID = pdUserGroup.getUserGroupIDForMUA();
			UserGroup userGroup = new UserGroup(userGroupID);
			// A returned ID of 0 is taken as no MUA group yet; the stored group's new ID replaces
			// it, so the user created below refers to a saved group.
			if (userGroupID == 0) {
				userGroup.setActive(true);
				userGroup.setGroupName("MYUNIFORMASSISTANT");
				userGroup.setDescription("MYUNIFORMASSISTANT");
				userGroup.setID(pdUserGroup.create(userGroup));
			}

			Customer cust = new Customer(customerID);
			pdCustomer.loadCustomerMUAInfo(cust);
			String userName = "MUA" + cust.getNumber();
			try {
				user = pdSysUserProfile.findSysUser(userName, "");
				// If user exists, just assign it to the customer.
			} catch (InvalidSysUserException ex) {
				// The not-found exception triggers creation: the user goes into the MUA group with
				// the customer's language, no employee and a full name of MUA plus the customer
				// name.
				user = new SysUserProfile();
				user.setUserGroup(userGroup);
				user.setName(userName);
				user.setFullName("MUA" + cust.getName());
				user.setLanguage(cust.getLanguage());
				user.setActive(true);
				user.setEmployee(null);
				user.setID(pdSysUserProfile.create(user));
			}

			MUACustomerSettings muaCustomerSettings = new MUACustomerSettings();
			muaCustomerSettings.setCustomerId(customerID);
			muaCustomerSettings.setMuaSettingsId(muaSysUserSettingID);
			// The user ID is stored as text, so ID 42 becomes the value "42", which
			// getMUASettingsForCustomer later parses back with Long.parseLong.
			muaCustomerSettings.setSettingValue(String.valueOf(user.getID()));
			pdMUACustomerSettings.create(muaCustomerSettings);
		}
	}

	/**
	 * Calls autocreateChild once for each ERP object type in enum order, passing that type's class
	 * and value.
	 */
	public void autoCreateCustChildObjects(Customer customer)
			throws ServerArchipelException {
		for (ErpObject.ERPOBJECTTOUPD o : ErpObject.ERPOBJECTTOUPD.values()) {
			autocreateChild(ErpObject.ERPOBJECTTOUPD.getClassForObject(o), o.getValue(),
					customer);
		}
	}

	/**
	 * Creates the objects that the ERP delegate for erpClass returns for the customer and marks
	 * each transfer as done; a null class or an empty result does nothing. Dialog flex field
	 * objects are not created but are still marked, and each new distribution point also gets a
	 * standard delivery. Errors for one object are only logged, so the remaining objects are still
	 * processed.
	 */
	private <T extends PersistentObject,U extends PersistentObject> void autocreateChild(
			Class<? extends ErpObject> erpClass, final int val, Customer customer)
			throws ServerArchipelException {
		if (erpClass == null) {
			return;
		} else {
			ErpUtils erpUtils=Main.getBean(ErpUtils.class);
			// The delegate is resolved at runtime from the ERP class, which is why it is cast to
			// the generic ERP delegate type.
			PDErp_I_General<? extends ErpObject> pdErpTable = (PDErp_I_General<? extends ErpObject>) PersistenceDelegate
					.getPersistenceDelegateByPO(erpClass);
			ArrayList<U> objects = pdErpTable.getAbsObjectsForErpObjects(customer);
			if (objects == null || objects.isEmpty()) {
				return;
			}
			objects.forEach(d -> {
				if (d != null) {
					try {
						if (!(d instanceof DialogFlexFields)) {
							genericCreate(d);
							if (d instanceof DistributionPoint) {
								pdStandardDelivery
										.createStandarDeliveryForDP((DistributionPoint) d);
							}
						}
						if (d.getTransferId() > 0) {
							// The transfer is marked with the enum value and with the info the ERP
							// delegate returns for this object.
							erpUtils.updateSuccessfullyTransferredObject(d.getTransferId(), val,
									pdErpTable.getInfo(d));
						}
					} catch (ServerArchipelException e) {
						ExceptionHandlerServer.handleWithLogOnly(e, "");
					}
				}
			});
		}
	}

	/**
	 * Upserts the comment: whether a row with the same ID and type exists decides between store
	 * and create.
	 */
	public void enforceCustomerBillingComment(CustomerBillingComment cbc)
			throws ServerArchipelException {
		boolean existsCustomerBillingComment = pdCustomerBillingComment
				.checkIfCustomerBillingCommentExists(cbc.getID(), cbc.getType());
		if (existsCustomerBillingComment) {
			pdCustomerBillingComment.store(cbc);
		} else {
			pdCustomerBillingComment.create(cbc);
		}
	}

	/**
	 * Links the product's group to the customer, then makes sure the customer has an activity for
	 * that group's activity. The activity is created only when no invoice BU exists for it, that
	 * is -1, and the customer's default BU offers the activity; otherwise a localized error is
	 * raised. Any exception in this part, including the ones raised here, is passed to
	 * ExceptionHandlerServer.handle.
	 */
	public void createPgpcAndCustomerActivities(Product product,
			Customer customer) throws ServerArchipelException {
		createProductGroupPerCustomer(product, customer);
		long newActivityID = -1;
		boolean hasInvoicePerActivity = false;
		boolean hasBM2Excess = false;
		hasInvoicePerActivity = systemSettingsAndModulesMgr.hasModule(ABSModules.INVOICEPERACTIVITY);
		hasBM2Excess = systemSettingsAndModulesMgr.hasModule(ABSModules.BM2EXCESS);
		try {
			// When the group has no activity object loaded, the activity ID is looked up from the
			// PRODUCTGROUP table by group ID.
			if (product.getProductGroup().getActivity() == null) {
				newActivityID = HelperService.getIDByCode("PRODUCTGROUP",
						"PRODUCTGROUP_ID", "ACTIVITY_ID", product
								.getProductGroup().getID());
			} else {
				newActivityID = product.getProductGroup().getActivity().getID();
			}

			if (pdCustomerActivities.getInvoiceBUForActivity(customer.getID(),
					newActivityID) == -1) {
				if (!pdBusinessUnitActivities
						.existsBUActivityForBUandActivity(
								customer.getDefaultBU().getID(), newActivityID)) {
					throw new ServerArchipelException(
							getResourceBundle().getString(
									"msgNoBusinessunitActivity"));
				}
				CustomerActivities cua = new CustomerActivities();
				cua.setActivity(new Activity(newActivityID));
				cua.setCustomer(customer);
				cua.setProcessBusinessUnit(new BusinessUnit(customer
						.getDefaultBU().getID()));
				// Element 0 is the cut-off date and element 1 the invoicing BU ID, as read here
				// and in getDateActivitiesCombined; the list stays null unless the customer is
				// invoiced directly for all services.
				ArrayList cutOffDateAndInvoicingBU = null;
				if (customer.isDirectInvAllServices()) {
					cutOffDateAndInvoicingBU = pdCustomerActivities
							.getCutOffDateAndInvoicingBU(customer.getID());
				}
				if (cutOffDateAndInvoicingBU != null) {
					cua.setInvoiceBusinessUnit(new BusinessUnit(
							(Long) cutOffDateAndInvoicingBU.get(1)));
				} else {
					cua.setInvoiceBusinessUnit(new BusinessUnit(customer
							.getDefaultInvoiceBU().getID()));
				}
				cua.setFinalInvoiceCreated(false);
				InvoiceFrequency invoiceFreq = pdCustomer
						.getCustomerDefaultFrequency(customer.getID());
				// A customer activity needs an invoice frequency, so a missing customer default
				// stops the creation.
				if (invoiceFreq == null) {
					throw new ServerArchipelException(
							"Invoice Frequency of Customer Activity related must be not null!",
							"");
				}
				cua.setInvoiceFrequency(invoiceFreq);
				Date dateActivitiesCombined = getDateActivitiesCombined(customer, hasInvoicePerActivity, hasBM2Excess, cutOffDateAndInvoicingBU,
						invoiceFreq);

				cua.setCutOffDate(dateActivitiesCombined);
				genericCreate(cua);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
	}

	/**
	 * Chooses the cut-off date for a new customer activity. For direct-invoice-all-services
	 * customers it reuses the existing combined cut-off, or else the day before the active date.
	 * For other customers it starts from getCutOffDate for the default invoice BU. It replaces
	 * that date with the invoice-per-activity default when no activity exists yet on that BU, and
	 * derives a date from the active date when it is still null.
	 */
	protected Date getDateActivitiesCombined(Customer customer, boolean hasInvoicePerActivity, boolean hasBM2Excess,
			ArrayList cutOffDateAndInvoicingBU, InvoiceFrequency invoiceFreq) throws ServerArchipelException {
		Date dateActivitiesCombined = null;
		if (customer.isDirectInvAllServices()) {
			if (cutOffDateAndInvoicingBU != null) {
				dateActivitiesCombined = (Date) cutOffDateAndInvoicingBU
						.get(0);
			} else {
				// Example: a customer active from the 15th gets the 14th as cut-off.
				dateActivitiesCombined = ABSDateUtils
						.getDatePlusDays(customer
								.getDateActive(), -1);
			}
		} else {
			dateActivitiesCombined = ABSDateUtils
					.fromLongToDate(getCutOffDate(customer
							.getID(), customer
							.getDefaultInvoiceBU()
							.getID(), false, invoiceFreq,
							hasInvoicePerActivity, false));

			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("customer_id",
					1,
					customer.getID(),
					9);
			sc.addCondition("invoicebusinessunit",
					1,
					customer.getDefaultInvoiceBU().getID(),
					9);
			ArrayList<CustomerActivities> data = genericGetAll(sc, CustomerActivities.class);

			// Only when the customer has no activity yet on its default invoice BU is the date
			// from getCutOffDate turned into the per-activity default period date.
			if (hasInvoicePerActivity && invoiceFreq.getID() != -1 && data.isEmpty()) {
				int clusterFinacialYearStart = pdCluster.getClusterFinancialYearStart(
						customer.getID(),
						invoiceFreq.getID());
				boolean clusterFinancial = (clusterFinacialYearStart != 1);
				dateActivitiesCombined = InvoiceFrequency.getDefaultCutOffDateForInvoicePerActivity(
						dateActivitiesCombined,
						invoiceFreq.getInvoiceFrequencyNumber(),
						clusterFinancial,
						clusterFinacialYearStart);
			} else if (dateActivitiesCombined == null) {
				// With BM2 excess and a nonzero rent period, the fallback comes from
				// getLastMonthDate applied to the date one month before the active date; otherwise
				// it is the day before the active date.
				if (hasBM2Excess && customer.getRentPeriod() != 0) {
					dateActivitiesCombined = ABSDateUtils.getLastMonthDate(
							ABSDateUtils.getDatePlusMonths(customer.getDateActive(), -1));
				} else {
					dateActivitiesCombined = ABSDateUtils.getDatePlusDays(customer.getDateActive(), -1);
				}
			}
		}
		return dateActivitiesCombined;
	}

	/**
	 * Links the product's group to the customer as active unless it is already linked; a product
	 * without a loaded group first gets its group from the delegate, which is also set on the
	 * product itself.
	 */
	protected void createProductGroupPerCustomer(Product product,
			Customer customer) throws ServerArchipelException {
		ProductGroup newPG = (product.getProductGroup() != null) ? product
				.getProductGroup() : null;
		if (newPG == null) {
			product
					.setProductGroup(pdProductGroup
							.getProductGroupInfoForProduct(product.getID()));
			newPG = product.getProductGroup();
		}
		try {
			if (!pdProductGroupPerCustomer.existsProductGroupPerCustomer(newPG
					.getID(), customer.getID())) {
				ProductGroupPerCustomer productGroupPerCustomer = new ProductGroupPerCustomer();
				productGroupPerCustomer.setProductGroup(newPG);
				productGroupPerCustomer.setCustomer(customer);
				productGroupPerCustomer.setActive(true);
				genericCreate(productGroupPerCustomer);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
	}

	/**
	 * Upserts one MUA setting for the customer: an existing row is found by customer and setting
	 * ID and updated, otherwise a new row is created, and in both cases the setting's raw value is
	 * stored.
	 */
	protected void createOrStoreMUACustomerSetting(long customerID,
			MUASettings muaSetting) throws ServerArchipelException {
		boolean existsMUACustomerSetting = pdMUACustomerSettings
				.existsMUACustomerSettingsForCustomer(muaSetting.getID(),
						customerID);
		MUACustomerSettings mcs = new MUACustomerSettings();
		mcs.setMuaSettingsId(muaSetting.getID());
		mcs.setCustomerId(customerID);
		mcs.setMuaSettingsId(muaSetting.getID());
		mcs.setSettingValue(muaSetting.getValue());
		if (existsMUACustomerSetting) {
			long mcsID = pdMUACustomerSettings.getMUACustomerSettingID(
					customerID, muaSetting.getID());
			mcs.setID(mcsID);
			pdMUACustomerSettings.storeInfo(mcs);
		} else {
			pdMUACustomerSettings.createInfo(mcs);
		}
	}

	private boolean isSystemUserNameMUASetting(MUASettings ms) {
		return "SYSTEMUSERNAME".equals(ms.getName());
	}

	/**
	 * Reads the USERNAME column of the SYSTEMUSER row with the given ID through HelperService.
	 */
	private String getSystemUserNameByID(long sysUserID)
			throws ServerArchipelException {
		return HelperService.getObjectByCode(
				"SYSTEMUSER",
				"USERNAME",
				1,
				new String[] { "SYSTEMUSER_ID" },
				new Object[] { sysUserID },
				String.class);

	}

	/**
	 * Loads the customer's MUA settings and, in the first SYSTEMUSERNAME setting, replaces the
	 * stored user ID with that user's name; with no stored value, the default MUA name built from
	 * the customer number is shown instead.
	 */
	protected List<MUASettings> getMUASettingsForCustomer(long customerID)
			throws ServerArchipelException {
		List<MUASettings> muaSettings = pdMUACustomerSettings
				.getMUASettingsForCustomer(customerID);
		for (MUASettings ms : muaSettings) {
			if (isSystemUserNameMUASetting(ms)) {
				// Example: the value "42" becomes the user name of system user 42, and a null
				// value becomes MUA followed by the customer number.
				String muaSystemUsername = (ms.getValue() != null) ? getSystemUserNameByID(Long
						.parseLong(ms.getValue())) : getMUACustomerNumberByID(customerID);
				ms.setValue(muaSystemUsername);
				// The loop stops at the first match, so only one SYSTEMUSERNAME setting is
				// translated.
				break;
			}
		}
		return muaSettings;
	}

	/**
	 * Single-setting form of the same translation; the delegate result is used directly, so it
	 * must not be null.
	 */
	protected MUASettings getMUACustomerSetting(long customerID,
			long muaSettingID) throws ServerArchipelException {
		MUASettings ms = pdMUACustomerSettings.getMUACustomerSetting(
				customerID, muaSettingID);
		if (isSystemUserNameMUASetting(ms)) {
			if (ms.getValue() != null) {
				ms.setValue(getSystemUserNameByID(Long.parseLong(ms.getValue())));
			} else {
				ms.setValue(getMUACustomerNumberByID(customerID));
			}
		}
		return ms;
	}

	/**
	 * Builds the default name from the customer number with the same MUA prefix that
	 * createMUASystemUser gives new users.
	 */
	private String getMUACustomerNumberByID(long customerID)
			throws ServerArchipelException {
		return "MUA"
				+ HelperService.getObjectByCode(
						"CUSTOMER",
						"CUSTOMERNUMBER",
						1,
						new String[] { "CUSTOMER_ID" },
						new Object[] { customerID },
						String.class);
	}

	/**
	 * Returns the wearer that owns the email address when it is a different wearer than wearerID,
	 * or null when the address is unused or belongs to wearerID itself. A query with no row throws
	 * ExhaustedResultSetException, which is treated as unused, so a non-null result means another
	 * wearer already has the address.
	 */
	public static Wearer getWearerByEmail(String email, long wearerID)
			throws ServerArchipelException {
		long wearerIDFromDB = -1;
		try {
			wearerIDFromDB = HelperService.getObjectByCode("WEARER",
					"WEARER_ID", 1, new String[] { "EMAILADDRESS" },
					new Object[] { email }, Long.class);
			return wearerID == wearerIDFromDB ? null : new Wearer(wearerIDFromDB);
		} catch (ExhaustedResultSetException e) {
			return null;
		}
	}

	/**
	 * Packs the three keys into the DTO that the removal delegates take.
	 */
	private CollectionForPlantDeptValidation getPlantDepartmentValidationIDs(
			long customerID, long activityID, long processingBuID) {
		CollectionForPlantDeptValidation validationIDs = new CollectionForPlantDeptValidation();
		validationIDs.setCustomerID(customerID);
		validationIDs.setActivityID(activityID);
		validationIDs.setProcessingBuID(processingBuID);
		return validationIDs;
	}

	public void removePlantDeptsPerCustAct(long customerID, long activityID,
			long processingBuID) throws ServerArchipelException {
		removePlantDeptPerCustActConfig(getPlantDepartmentValidationIDs(
				customerID, activityID, processingBuID));
	}

	/**
	 * Removes the rows per department first, then the rows per customer activity, both selected by
	 * the same key set.
	 */
	public void removePlantDeptPerCustActConfig(
			CollectionForPlantDeptValidation validationIDs)
			throws ServerArchipelException {
		pdPlantDeptPerCustActDept.removePlantDeptsPerCustActDeptConfig(validationIDs);
		pdPlantDeptPerCustAct.removePlantDeptsPerCustActConfig(validationIDs);
	}

	/**
	 * Fills the shortcut list in two passes: button info first, then label options, applied to the
	 * list returned by the first pass.
	 */
	public List<VariableServiceShortcutDetails> fillVSButtonInfo(
			List<VariableServiceShortcutDetails> list)
			throws ServerArchipelException {
		list = pdDistributionPoint.getVSButtonsInfo(list);
		list = pdDistributionPoint.determineLabelInfoOptions(list);
		return list;
	}

	public List storeAllCustomerSpecialCharges(long customerID, List<SpecialCharge> specialCharges) 
			throws ServerArchipelException {
		List customerSpecialChargeList = pdCustomerSpecialCharge.storeCustomerSpecialCharge(customerID, specialCharges);
		if (systemSettingsAndModulesMgr.hasModule(ABSModules.BILLASSURE)) {
			Optional<SpecialCharge> optionalSpecialCharge = specialCharges.stream()
					.filter(sc -> sc.isEnableBillAssure())
					.findFirst();
			if(optionalSpecialCharge.isPresent()) {
				if (optionalSpecialCharge.get().getDbFlag() == 'I') {
					updateChargeLossChargeAndResidualValueForBillAssure(true, customerID);
				} else if (optionalSpecialCharge.get().getDbFlag() == 'D') {
					updateChargeLossChargeAndResidualValueForBillAssure(false, customerID);
				}
			}
		}
		return customerSpecialChargeList;
	}

	/**
	 * Applies the BillAssure flag to the general customer data first, then to the customer record.
	 */
	public void updateChargeLossChargeAndResidualValueForBillAssure(boolean isEnableBillAssure, long customerID)
			throws ServerArchipelException {
		pdCustomerGeneral
				.updateChargeNonGarmentLossAndResidualValueForBillAssure(	isEnableBillAssure, customerID);
		pdCustomer.updateChargeLossChargeAndResidualValueForBillAssure(isEnableBillAssure, customerID);
	}

	/**
	 * SIMPLEINVOICEPO decides the source. With 0, the contract purchase order is used, from the
	 * predefined contract when contract usage is 1 or else from the active single contract. With
	 * 1, the customer-level purchase order is used. Any other value, or a null customer, gives
	 * null.
	 */
	public String getReferenceNumber(Customer customer) throws ServerArchipelException {
		if (customer == null) {
			return null;
		}
		if (systemSettingsAndModulesMgr.getIntSettingValue("SIMPLEINVOICEPO") == 0) {
			if (customer.getContractUsage() == 1) {
				return getPurchaseOrderNumberForPredefinedContract(customer.getID());
			}
			return getPurchaseOrderNumberForSingleContractUsage(customer.getID());
		} else if (systemSettingsAndModulesMgr.getIntSettingValue("SIMPLEINVOICEPO") == 1) {
			return getPurchaseOrderNumberFromCustomerLevelPO(customer.getID());
		}
		return null;
	}

	private String getPurchaseOrderNumberFromCustomerLevelPO(long customerID) throws ServerArchipelException {
		// The purchase order record is loaded by the customer ID.
		CustomerPurchaseOrder customerPurchaseOrder = genericLoad(customerID, CustomerPurchaseOrder.class);
		if (customerPurchaseOrder == null) {
			return null;
		}
		return customerPurchaseOrder.getPurchaseOrderNumber();
	}

	private String getPurchaseOrderNumberForSingleContractUsage(long customerID) throws ServerArchipelException {
		// Code of the contract active today, or null when none is active.
		DTOCode contractInfoDto = pdContractsPerCustomer
				.getActiveContractInfoForCustomerId(customerID, Date.valueOf(LocalDate.now()));
		if (contractInfoDto == null) {
			return null;
		}
		return contractInfoDto.getCode();
	}

	private String getPurchaseOrderNumberForPredefinedContract(long customerID) throws ServerArchipelException {
		DTOCode contractInfoDto = pdContractCustomer
				.getPrimaryContractInfoForCustomerID(customerID, Date.valueOf(LocalDate.now()));
		if (contractInfoDto == null) {
			return null;
		}
		// With the contract PO module, the description is returned only when the primary
		// contract's code parses to 5; a blank code gives null, and a non-numeric code throws
		// NumberFormatException.
		if (systemSettingsAndModulesMgr.hasModule(ABSModules.CONTRACTPO) ) {
			if(contractInfoDto.getCode().isBlank() || Integer.parseInt(contractInfoDto.getCode()) != 5) {
				return null;
			}
		}
		return contractInfoDto.getDescription();
	}

	/**
	 * When the load throws NoDataFoundException, a new object keyed by the customer ID is returned
	 * instead of the exception.
	 */
	public CustomerExtraInfo getCustomerExtraInfo(long customerID) 
			throws ServerArchipelException {
		CustomerExtraInfo cex;
		try{
			cex = genericLoadInfo(customerID, CustomerExtraInfo.class);
		}catch (NoDataFoundException e) {
			cex= new CustomerExtraInfo(customerID);
		}
		return cex;
	}

	/**
	 * Loads the minimal work order customer and, when asked, fills its PN number from
	 * getReferenceNumber.
	 */
	public Customer getCustomerMinimalInfoForWO(long id, boolean fillReferenceNumber) throws ServerArchipelException {
		Customer cust = pdCustomer.getCustomerMinimalInfoForWO(id);
		if (fillReferenceNumber) {
			cust.setPnNumber(this.getReferenceNumber(cust));
		}
		return cust;
	}

	/**
	 * Loads the customer with its invoice address, the debtor's invoice contact person, grades and
	 * code and description of the default and invoice BUs. Depending on modules and settings it
	 * also loads residential settings, max order quantity options and the contract PO type.
	 * Customers billed through another master account also get that account's contract usage and
	 * product restriction.
	 */
	public Customer getCustomerInfo(long id,
			boolean logNoDataFoundException)
			throws ServerArchipelException {

		Customer customer = new Customer(id);
		pdCustomer.loadInfo(customer, logNoDataFoundException);
		if (customer.getInvoiceAddress() != null) {
			pdAddress.loadInfo(customer.getInvoiceAddress());
		}
		// Billing info is created new for the debtor ID rather than loaded, and only its contact
		// person is filled.
		customer.getDebtor().setCustomerBillingInfo(new CustomerBillingInfo(customer.getDebtor().getID()));
		customer.getDebtor()
				.getCustomerBillingInfo()
				.setContactPerson(pdContactPerson.getInvoiceContactPerson(
						customer.getDebtor().getID()));
		boolean hasPwbBasis = systemSettingsAndModulesMgr.hasModule(ABSModules.PWBBASIS);
		if (hasPwbBasis) {
			pdCustomer.loadCustomerResidentialSettings(customer);
		}
		if (!customer.isOwnMasterAccount()) {
			DTONumber contractUsageAndRestrictMA = pdCustomer
					.getCustomerMasterAccountSettings(customer.getMasterAccount().getID());
			// The DTO holds contract usage in its number and the restriction flag in its name,
			// where Y means restricted.
			customer.getMasterAccount().setContractUsage((int)contractUsageAndRestrictMA.getNumber());
			customer.getMasterAccount()
					.setRestrictOnMAProducts("Y".equals(contractUsageAndRestrictMA.getName()));
		}
		pdCustomer.loadCustomerGrades(customer);
		// The BU objects are replaced by ones that carry code and description for the IDs already
		// loaded.
		customer.setDefaultBU(pdBusinessUnit.getBusinessUnitCodeAndDesc(customer.getDefaultBU().getID()));
		customer.setDefaultInvoiceBU(pdBusinessUnit.getBusinessUnitCodeAndDesc(customer.getDefaultInvoiceBU().getID()));
		// Options are loaded when either setting is 1 or 2; any other value, such as 0, leaves the
		// customer's internet options untouched.
		if (systemSettingsAndModulesMgr.getIntSettingValue("MINMAXQTYTODELIVER") == 1 ||
				systemSettingsAndModulesMgr.getIntSettingValue("MINMAXQTYTODELIVER") == 2 ||
				systemSettingsAndModulesMgr.getIntSettingValue("MAXORDERQTYWEBPDA") == 1 ||
				systemSettingsAndModulesMgr.getIntSettingValue("MAXORDERQTYWEBPDA") == 2) {
			customer.setCustomerInternetOptions(getCIOWithMaxOrderQtyFilled(id));
		}
		if(systemSettingsAndModulesMgr.hasModule(ABSModules.CONTRACTPO)) {
			customer.setContractPurchaseOrderType(pdContract.getPurchaseOrderTypeForCustomer(customer.getID()));			
		}
		return customer;
	}

	/**
	 * Like getCustomerInfo, but adds the general customer data and leaves out the address, contact
	 * person, grades and BU descriptions.
	 */
	public PersistentObject getCustomerInfoWithRestrict(long id)
			throws ServerArchipelException {
		Customer customer = new Customer();
		customer.setID(id);
		pdCustomer.loadInfo(customer);
		CustomerGeneral custGeneral = new CustomerGeneral(customer.getID());
		pdCustomerGeneral.loadInfo(custGeneral);
		customer.setCustomerGeneral(custGeneral);
		if (systemSettingsAndModulesMgr.hasModule(ABSModules.PWBBASIS)) {
			pdCustomer.loadCustomerResidentialSettings(customer);
		}
		if (systemSettingsAndModulesMgr.getIntSettingValue("MINMAXQTYTODELIVER") == 1 ||
				systemSettingsAndModulesMgr.getIntSettingValue("MINMAXQTYTODELIVER") == 2 ||
				systemSettingsAndModulesMgr.getIntSettingValue("MAXORDERQTYWEBPDA") == 1 ||
				systemSettingsAndModulesMgr.getIntSettingValue("MAXORDERQTYWEBPDA") == 2) {
			customer.setCustomerInternetOptions(getCIOWithMaxOrderQtyFilled(id));
		}
		if (!customer.isOwnMasterAccount()) {
			DTONumber contractUsageAndRestrictMA = pdCustomer
					.getCustomerMasterAccountSettings(customer.getMasterAccount().getID());
			customer.getMasterAccount().setContractUsage((int)contractUsageAndRestrictMA.getNumber());
			customer.getMasterAccount()
					.setRestrictOnMAProducts("Y".equals(contractUsageAndRestrictMA.getName()));
		}
		return customer;
	}

	/**
	 * Returns options that carry only MAXORDERQTYWEB; any failure, including a missing row, yields
	 * null, which the callers then set on the customer.
	 */
	private CustomerInternetOptions getCIOWithMaxOrderQtyFilled(long customerID) throws ServerArchipelException {
		int maxOrderQtyWeb = -1;
		CustomerInternetOptions cio = null;
		try {
			maxOrderQtyWeb = HelperService.getObjectByCode(
					"CUSTOMERINTERNETOPTIONS",
					"MAXORDERQTYWEB",
					1,
					new String[] { "CUSTOMER_ID" },
					new Object[] { customerID },
					Integer.class).intValue();
			cio = new CustomerInternetOptions(customerID);
			cio.setMaxOrderQtyWeb(maxOrderQtyWeb);
			return cio;
		} catch (Exception e) {
			return cio;
		}
	}

	/**
	 * Uses the customer's language when it is set to translate descriptions; otherwise it falls
	 * back to the language of the session's current plant, and returns null when that lookup finds
	 * nothing either.
	 */
	public String getLanguageCode(long customerId) throws ServerArchipelException {
		Language language = pdLanguage.getLanguageForCustomer(customerId);

		if (language != null && language.isTranslateDescription()) {
			return language.getCode();
		}

		language = pdLanguage.getLanguageCode(getSession()
				.getCurrentBusinessUnit().getPlant().getLanguage().getID()
		);
		if (language != null) {
			return language.getCode();
		}
		return null;
	}

}
