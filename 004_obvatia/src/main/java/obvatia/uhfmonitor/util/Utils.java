package obvatia.uhfmonitor.util;

import obvatia.bl.ABSModules;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.plant.Plant;
import obvatia.bl.scan.ProductionProcessBuffer;
import obvatia.dto.DTOCode;
import obvatia.dto.DTONumber;
import obvatia.dto.uhf.FilterOptionsMonitorSelectionDTO;
import obvatia.dto.uhf.ReaderViewWorkstationGraphValueDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.proxy.AppServerNotFoundException;
import obvatia.proxy.WebClientProxyAppServer;
import obvatia.uhfmonitor.servlet.MainServlet;

import jakarta.el.ExpressionFactory;
import jakarta.el.MethodExpression;
import jakarta.faces.application.FacesMessage;
import jakarta.faces.context.ExternalContext;
import jakarta.faces.context.FacesContext;
import jakarta.faces.event.ActionEvent;
import jakarta.faces.event.MethodExpressionActionListener;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.lang.reflect.Field;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.omnifaces.util.Faces;

public class Utils {

	private static WebClientProxyAppServer webClientProxyNoSession;

	/**
	 * Logs under the MainServlet category, not Utils, so output from these helpers appears with
	 * the servlet's log configuration.
	 */
	private static UhfMonitorLogger logger = new UhfMonitorLogger(MainServlet.class);

	private Utils() {

	}

	/**
	 * returns the current classloader but returns the default object's classloader if the current
	 * one is null
	 *
	 * @param object
	 * @return
	 */
	private static ClassLoader getCurrentClassLoader(final Object object) {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		if (loader == null) {
			loader = object.getClass().getClassLoader();
		}
		return loader;
	}

	/**
	 * Returns the String for a given key for the default application message bundle
	 *
	 * @param key
	 * @return
	 */
	public static String translate(final String key) {
		return translate(key, null);
	}

	/**
	 * Returns the String for the given key and value parameters. The message resource bundle is the
	 * default application one
	 *
	 * @param key
	 * @param params
	 * @return
	 */
	public static String translate(final String key, final Object[] params) {
		return getMessageResourceString(FacesContext.getCurrentInstance().getApplication().getMessageBundle(), key, params,
				FacesContext.getCurrentInstance().getViewRoot().getLocale());

	}

	/**
	 * Helper method for getting the String value of a message resource key.
	 *
	 * @param bundleName
	 * @param key
	 * @param params
	 * @param locale
	 * @return
	 */
	public static String getMessageResourceString(final String bundleName, final String key, final Object[] params,
			final Locale locale) {
		String text = null;

		// Get the text from the resource bundle
		final ResourceBundle bundle = ResourceBundle.getBundle(bundleName, locale, getCurrentClassLoader(params));

		try {
			text = bundle.getString(key);
		} catch (final MissingResourceException e) {
			// Resolve missing text mentioning the key, bundle and locale
			text = "?? key " + key + " not found for bundle/locale " + bundleName + "/" + locale + " ??";
		}

		// If there are parameters, use those to fill in the message
		if (params != null) {
			// Only formatted when params is non-null, so a literal apostrophe or brace in an
			// unparameterised message is returned as written, while the same text with params
			// follows MessageFormat quoting rules.
			final MessageFormat mf = new MessageFormat(text, locale);
			text = mf.format(params, new StringBuffer(), null).toString();
		}

		return text;
	}

	/**
	 * Creates a FacesMessage of error type, containing the value from the resource bundle matched to
	 * the given key and filled in with the given values.
	 *
	 * @param key
	 *            String
	 * @param values
	 *            Object[]
	 * @return FacesMessage
	 */
	public static FacesMessage createErrorFacesMessage(final String key, final Object[] values) {
		// Summary is left empty; the translated text is carried only in the detail.
		return new FacesMessage(FacesMessage.SEVERITY_ERROR, "", getMessageResourceString(
				FacesContext.getCurrentInstance().getApplication().getMessageBundle(), key, values,
				FacesContext.getCurrentInstance().getViewRoot().getLocale()));
	}

	/**
	 * Returns a FacesMessage which corresponds to the given key
	 *
	 * @param messageName
	 * @return
	 */
	public static FacesMessage getMessageFromResourceFile(final String messageName) {
		return getMessageFromResourceFile(messageName, null);
	}

	/**
	 * Returns a FacesMessage which corresponds to the given key containing in its message the given
	 * parameters
	 *
	 * @param messageName
	 * @param objects
	 * @return
	 */
	public static FacesMessage getMessageFromResourceFile(final String messageName, final Object[] objects) {
		return new FacesMessage(getMessageResourceString(FacesContext.getCurrentInstance().getApplication().getMessageBundle(),
				messageName, objects, FacesContext.getCurrentInstance().getViewRoot().getLocale()));
	}

	/**
	 * Helper method that provides a MethodExpression that matches an action element of a command
	 * component.
	 *
	 * @param elExpression
	 *            The method binding el expression
	 * @return a MethodExpression matching the String parameter
	 */
	public static MethodExpression createAction(final String elExpression) {
		return createAction(elExpression, null);
	}

	public static MethodExpression createAction(final String elExpression, final Class<?> returnTypetype) {
		final FacesContext context = FacesContext.getCurrentInstance();
		final ExpressionFactory ef = context.getApplication().getExpressionFactory();
		// The action method takes no parameters
		return ef.createMethodExpression(context.getELContext(), elExpression, returnTypetype, new Class[] {});
	}

	/**
	 * Helper method that provides an MethodExpressionActionListener that matches an actionListener
	 * element of a command component.
	 *
	 * @param elExpression
	 *            String
	 * @return MethodExpressionActionListener
	 */
	public static MethodExpressionActionListener createActionListener(final String elExpression) {
		final FacesContext context = FacesContext.getCurrentInstance();
		final ExpressionFactory ef = context.getApplication().getExpressionFactory();
		return
		// The listener method takes a single ActionEvent parameter
		new MethodExpressionActionListener(
				ef.createMethodExpression(context.getELContext(), elExpression, null, new Class[] { ActionEvent.class }));
	}

	/**
	 * Reads a private field of the given object via reflection.
	 *
	 * @param secretClass
	 * @param fieldname
	 * @return
	 * @throws Exception
	 */
	public static String readPrivateVar(final WEBUser secretClass, final String fieldname) throws Exception {
		// getDeclaredField only sees fields declared on the runtime class itself, not inherited
		// ones; a missing name throws NoSuchFieldException, and a null field value throws on
		// toString().
		final Field field = secretClass.getClass().getDeclaredField(fieldname);
		field.setAccessible(true);
		return field.get(secretClass).toString();
	}

	/**
	 * Reads a private field of the given object via reflection.
	 * 
	 * @param secretClass
	 * @param fieldname
	 * @return
	 * @throws Exception
	 */
	public static String readPrivateVar(final Customer secretClass, final String fieldname) throws Exception {
		final Field field = secretClass.getClass().getDeclaredField(fieldname);
		field.setAccessible(true);
		return field.get(secretClass).toString();
	}

	/**
	 * Generating a starting values for graph to 0.
	 *
	 * @return
	 */
	public static List<Integer> generateZeroGraphValues() {
		// Builds a mutable list of 24 zeros, one per hour of a day; iterate with the identity
		// function keeps repeating the seed 0.
		return Stream.iterate(0, i -> i).limit(24).collect(Collectors.toCollection(ArrayList::new));
	}

	/**
	 * Converts minutes into more readable format like hours, minutes.
	 */
	public static String toFormattedTime(int nOfminutes) {
		// Integer division splits the total, e.g. 135 minutes gives 2 hours and 15 minutes; under
		// 60 minutes only the minutes text is used.
		int noOfHours = nOfminutes / 60;

		nOfminutes = nOfminutes % 60;

		if (noOfHours > 0) {
			return MessageFormat.format(translate("txtHours"), noOfHours, nOfminutes);
		}
		return MessageFormat.format(translate("txtMinutes"), nOfminutes);
	}

	public static String getSelectedPlantCode() {
		final ExternalContext context = FacesContext.getCurrentInstance().getExternalContext();
		final HttpServletRequest request = (HttpServletRequest) context.getRequest();
		final HttpSession session = request.getSession();
		String plantCode = null;
		// A "plant" request parameter takes precedence over the session selection; with neither,
		// an empty string is returned rather than null.
		if (request.getParameter("plant") != null) {
			plantCode = request.getParameter("plant");
		} else {
			final Plant plant = (Plant) session.getAttribute("selectedPlantObject");
			plantCode = plant == null ? "" : plant.getCode();
		}
		return plantCode;
	}

	/**
	 * Get selected plant.
	 * 
	 * @return Selected Plant
	 */
	public static Plant getSelectedPlant() {
		final ExternalContext context = FacesContext.getCurrentInstance().getExternalContext();
		final HttpServletRequest request = (HttpServletRequest) context.getRequest();
		final HttpSession session = request.getSession();
		return (Plant) session.getAttribute("selectedPlantObject");
	}

	/**
	 * Check if buffer module exists.
	 * 
	 * @return boolean
	 */
	public static boolean hasUhfBuffer(){
		// With no plant selected in the session, the code is null and the module check is skipped.
		final Plant selectedPlant = Utils.getSelectedPlant();
		final String plantCode = selectedPlant == null ? null : selectedPlant.getCode();
		boolean hasModule = false;
		if ((plantCode != null) && (!plantCode.trim().isEmpty())) {
			try {
				hasModule = getWebClientProxyNoSession().hasModule(plantCode, ABSModules.UHFBUFFER);
			} catch (final Exception e) {
				// Lookup failure is reported to the user as fatal and treated as the module being
				// absent, so the caller falls back to the reader view.
				Utils.handleException("DashboardController init failed ", e, Faces.getContext(), FacesMessage.SEVERITY_FATAL);
				hasModule = Boolean.FALSE;
			}
		}
		return hasModule;
	}
	public static WebClientProxyAppServer getProxy() {
		final ExternalContext context = FacesContext.getCurrentInstance().getExternalContext();
		final HttpServletRequest request = (HttpServletRequest) context.getRequest();
		final HttpSession session = request.getSession();
		return getProxy(session);
	}
	
	public static WebClientProxyAppServer getProxy(HttpSession session) {
		return (WebClientProxyAppServer) session.getAttribute("KEY_PROXYAPPSERVER");
	}

	/**
	 * Gets proxy without session
	 */
	public static WebClientProxyAppServer getWebClientProxyNoSession() {
		return webClientProxyNoSession;
	}

	/**
	 * Sets proxy without session
	 */
	public static void setWebClientProxyNoSession(final WebClientProxyAppServer proxy) {
		webClientProxyNoSession = proxy;
	}
	
	/**
	 * If the plant has the buffer module and production process buffers, show the buffer page as start page.
	 * 
	 * @return Dashboard url
	 */
	public static String getMainDashboard() {

		// Short-circuit: the buffer lookup on the server is only made when the plant has the
		// buffer module.
		if (Utils.hasUhfBuffer() && Utils.hasProductionProcessBuffersPerPlant()) {
			return "/pages/bufferview";
		} else {
			return "/pages/readerview";
		}
	}

	/**
	 * Checks if there's a flash attribute with the provided name. If there's one, it will automatically set it to not be cleared 
	 * on the next request.
	 * If there is no present flash attribute with the provided name, it is going to return null
	 * @param <T>
	 * @param name
	 * @return
	 */
	public static final <T> T getToSetFlashAttribute(String name){
		T value = Faces.getFlashAttribute(name);
		if(value!=null) {
			// Re-putting the value keeps it in flash scope for one more request; absent values are
			// not written back.
			Faces.setFlashAttribute(name, value);
		}
		return value;
	}
	
	public static final <T> T getAndSetSessionAttribute(String name){
		// Writing the same value back re-stores the attribute in the session, which some
		// containers need to notice a change for replication.
		T value = Faces.getSessionAttribute(name);
		if(value!=null) {
			Faces.setSessionAttribute(name, value);
		}
		return value;
	}
	
	public static DTOCode getDTOCodeWithFromCollection(final DTOCode dto, Collection<DTOCode> dtoCodeCollection) {
		// Only DTOs lacking a description are looked up; ones that already have one are returned
		// unchanged.
		if(dto!=null && (dto.getDescription()==null || dto.getDescription().isEmpty()) && dtoCodeCollection!=null) {
			// IDs are compared with ==, so this matches by value only if getID() returns a
			// primitive; the original dto is returned when no match is found.
			Optional<DTOCode> dtoFound = dtoCodeCollection.stream().filter(pg->pg.getID()==dto.getID()).findFirst();
			return dtoFound.isPresent() ? dtoFound.get() : dto;
		}
		return dto;
		
	}
	
	public static DTONumber getDTONumberWithFromCollection(final DTONumber dto, Collection<DTONumber> dtoCodeCollection) {
		// Same rule as the code variant, keyed on an empty or null name.
		if(dto!=null && (dto.getName()==null || dto.getName().isEmpty()) && dtoCodeCollection!=null) {
			Optional<DTONumber> dtoFound = dtoCodeCollection.stream().filter(pg->pg.getID()==dto.getID()).findFirst();
			return dtoFound.isPresent() ? dtoFound.get() : dto;
		}
		return dto;
		
	}
	
	public static boolean equalsDto(PersistentObject po1, PersistentObject po2) {
		// Covers both being null as equal before the null check below.
		if(po1 == po2) {
			return true;
		}
		if(po1 == null || po2==null) {
			return false;
		}
		return po1.equals(po2);
	}
	
	/**
	 * Handles exceptions: <code>ServerArchipelException</code>,
	 * <code>AppServerNotFoundException</code> and any other <code>Throwable</code>
	 * are turned into user level messages, and a warning is logged.
	 *
	 * @param message
	 * @param ex
	 */
	public static void handleException(final String message, final Throwable ex, final FacesContext facesContext,
			FacesMessage.Severity severity) {

		FacesMessage messages;
		
		if (ex instanceof ServerArchipelException) {
			messages = getMessageFromResourceFile("error.unexpected.problem.on.server");
		} else if (ex instanceof AppServerNotFoundException) {
			messages = getMessageFromResourceFile("error.appserver.could.not.connect");
		} else {
			messages = getMessageFromResourceFile("error.appserver.cannotprocessrequest");
		}
		// A null severity keeps the FacesMessage default severity.
		if(severity!=null) {
			messages.setSeverity(severity);
		}
		facesContext.addMessage(null, messages);
		
		// Only the exception message is logged, without the stack trace.
		logger.warn("Cannot process your request : " + message + " Exception message: " + ex.getMessage());
	}
	
	public static String getHoursOrMinutesBasedOnIndex(int i) {
		// Index 3 and above are labelled hours, lower indexes minutes.
		return i >= 3 ? translate("lblHours") : translate("lblMinutes");
	}
	
	public static boolean shouldNotDisplayCurrentBufferDescription() {
		final ExternalContext context = FacesContext.getCurrentInstance().getExternalContext();
		final HttpServletRequest request = (HttpServletRequest) context.getRequest();
		// contains() also matches longer paths that include these segments.
		return request.getRequestURI().contains("/pages/readerview")
				|| request.getRequestURI().contains("/pages/bufferview");
	}
	
	public static boolean hasProductionProcessBuffersPerPlant() {
		return !getProductionProcessBuffersPerPlant().isEmpty();
	}

	/**
	 * The production process buffers of the selected plant, by ID; empty when the server fails.
	 */
	public static Map<Long, ProductionProcessBuffer> getProductionProcessBuffersPerPlant() {
		HttpSession session = getHttpSession();

		final Plant selectedPlant = (Plant) session.getAttribute("selectedPlantObject");

		final FilterOptionsMonitorSelectionDTO noFilters = new FilterOptionsMonitorSelectionDTO(-1l, -1l, -1l, -1l);
		// Starts empty so a server error yields false instead of a null map.
		Map<Long, ProductionProcessBuffer> allItems = Collections.emptyMap();
		try {
			// The -1 values passed to the DTO are used as "no filter"; a null selected plant
			// throws here, not in the catch.
			allItems = getWebClientProxyNoSession().getUhfMgrWihtoutSession().findProductionProcessBuffersPerPlant(selectedPlant.getID(), noFilters);
		} catch (ServerArchipelException e) {
			Utils.handleException(e.getMessage(), e, Faces.getContext(), FacesMessage.SEVERITY_FATAL);
		}
		return allItems;
	}
	
	public static boolean hasReaderViewWorkstations() {
		return !getReaderViewWorkstations().isEmpty();
	}

	/**
	 * The unattended reader workstations of the selected plant with their graph values; empty
	 * when the server fails.
	 */
	public static Map<Workstation, List<ReaderViewWorkstationGraphValueDTO>> getReaderViewWorkstations() {
		HttpSession session = getHttpSession();
		
		final Plant selectedPlant = (Plant) session.getAttribute("selectedPlantObject");
		Map<Workstation, List<ReaderViewWorkstationGraphValueDTO>> allItems = Collections.emptyMap();
		try {
			// Only ServerArchipelException is caught; other failures propagate to the caller.
			allItems = getWebClientProxyNoSession().getUhfMgrWihtoutSession().getWorkstationsForTransactionTypes(selectedPlant.getID(), -1l);
		} catch (ServerArchipelException e) {
			Utils.handleException(e.getMessage(), e, Faces.getContext(), FacesMessage.SEVERITY_FATAL);
		}
		return allItems;
	}
	
	public static HttpSession getHttpSession() {
		final ExternalContext context = FacesContext.getCurrentInstance().getExternalContext();
		final HttpServletRequest request = (HttpServletRequest) context.getRequest();
		return request.getSession();
	}
	
	public static void navigateFromPage(String webPage) {
		try {
			HttpServletRequest request = (HttpServletRequest) FacesContext.getCurrentInstance().getExternalContext()
					.getRequest();
			FacesContext.getCurrentInstance().getExternalContext()
					.redirect(request.getContextPath() + webPage + ".xhtml");
		} catch (Exception e) {
			logger.error("", e);
		}

	}
}
