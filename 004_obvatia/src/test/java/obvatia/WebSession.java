package obvatia;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteControlExtraInfo;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Depot;
import obvatia.bl.plant.DistrictPlant;
import obvatia.bl.plant.Plant;
import obvatia.proxy.WebClientProxyAppServer;
import obvatia.x.util.AppClient;
import obvatia.x.util.Utils;

import jakarta.annotation.PostConstruct;
import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.context.SessionScoped;
import jakarta.faces.application.Application;
import jakarta.faces.application.FacesMessage;
import jakarta.faces.component.UIViewRoot;
import jakarta.faces.context.ExternalContext;
import jakarta.faces.context.FacesContext;
import jakarta.faces.context.Flash;
import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.primefaces.context.PrimeRequestContext;
import org.springframework.boot.context.TypeExcludeFilter;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.type.classreading.MetadataReader;
import org.springframework.core.type.classreading.MetadataReaderFactory;

/**
 * One browser session of a web client against the {@link JobServer}: its user logged in through
 * the web clients' proxy as the login pages do, the requests' faces context (session and request
 * maps, view id, messages) and the pages' beans made as the container makes them (fields of
 * {@code @Inject} filled, {@code @PostConstruct} run; session and application scoped beans kept,
 * the others kept per view).
 */
public final class WebSession {

	/**
	 * Static, so a status made by one test is not created again by the next test in the same JVM.
	 */
	private static final Set<String> STATUSES = new HashSet<>();

	public final JobServer server;
	public final Map<String, Object> session = new HashMap<>();
	public final Map<String, String> parameters = new HashMap<>();
	public final List<FacesMessage> messages = new ArrayList<>();
	public final List<String> redirects = new ArrayList<>();
	private final Map<Class<?>, Object> sessionBeans = new HashMap<>();
	private final Map<Class<?>, Object> viewBeans = new HashMap<>();
	/**
	 * view() changes it; the request URI and the view root read it through answers, so they always
	 * follow the current page.
	 */
	private String viewId = "/login.xhtml";

	private WebSession(String contextPath) throws Exception {
		server = JobServer.get();
		FacesContext faces = mock(FacesContext.class);
		ExternalContext external = mock(ExternalContext.class);
		HttpSession httpSession = mock(HttpSession.class);
		HttpServletRequest request = mock(HttpServletRequest.class);
		// Attributes set or read through the HttpSession use the same map as the external
		// context's session map, so both views agree.
		when(httpSession.getAttribute(anyString())).thenAnswer(i -> session.get(i.getArgument(0, String.class)));
		doAnswer(i -> session.put(i.getArgument(0), i.getArgument(1))).when(httpSession).setAttribute(anyString(), any());
		when(request.getSession()).thenReturn(httpSession);
		when(request.getRequestURI()).thenAnswer(i -> contextPath + viewId);
		when(external.getSessionMap()).thenReturn(session);
		when(external.getSession(false)).thenReturn(httpSession);
		when(external.getRequest()).thenReturn(request);
		when(external.getResponse()).thenReturn(mock(HttpServletResponse.class));
		when(external.getRequestParameterMap()).thenReturn(parameters);
		when(external.getRequestContextPath()).thenReturn(contextPath);
		when(external.getInitParameter("nsServer")).thenReturn("localhost");
		// Points the client at the test server's RMI port on localhost.
		when(external.getInitParameter("nsPort")).thenReturn(String.valueOf(server.rmiPort));
		when(external.getFlash()).thenReturn(mock(Flash.class));
		// Redirects are recorded for the tests to read, not sent.
		doAnswer(i -> redirects.add(i.getArgument(0))).when(external).redirect(anyString());
		UIViewRoot root = mock(UIViewRoot.class);
		when(root.getViewId()).thenAnswer(i -> viewId);
		// A fixed locale, so the message texts that tests compare do not depend on the machine.
		when(root.getLocale()).thenReturn(Locale.ENGLISH);
		when(faces.getExternalContext()).thenReturn(external);
		when(faces.getViewRoot()).thenReturn(root);
		// One map for the whole session; view() does not clear it.
		when(faces.getAttributes()).thenReturn(new HashMap<>());
		Application application = mock(Application.class);
		when(application.getMessageBundle()).thenReturn("UhfMonitor_Res");
		when(faces.getApplication()).thenReturn(application);
		// Argument 1 is the message; the client id is dropped.
		doAnswer(i -> messages.add(i.getArgument(1))).when(faces).addMessage(any(), any());
		// Last, so the context is fully stubbed before anything reads it. FacesContext's current
		// instance is per thread, so the latest session made on a thread wins.
		Current.set(faces);
	}

	/** A session of the UHF monitor before its login page is submitted. */
	public static WebSession uhfMonitor() throws Exception {
		return new WebSession("/uhfmonitor");
	}

	/**
	 * The route check-in or scan client's session of the job tests' user, logged in as their login
	 * pages do, with the business unit chosen.
	 */
	public static WebSession login(String contextPath) throws Exception {
		WebSession web = new WebSession(contextPath);
		WebClientProxyAppServer proxy = new WebClientProxyAppServer(AppClient.getInstance(), true);
		// Each login takes a new client number.
		proxy.loginABSWeb(JobServer.USER, JobServer.PASSWORD, web.server.workstation.getCode(), Utils.getUniqueClientAndIncrementAfter());
		web.session.put(Utils.KEY_PROXYAPPSERVER, proxy);
		web.session.put("currentLanguage", proxy.getUserSession().getCurrentLanguage());
		BusinessUnit bu = proxy.getHelperMgr().genericLoad(web.server.businessUnit.getID(), BusinessUnit.class);
		// The plant is loaded by its ID and set back on the unit, because pages go from
		// bu.getPlant() on to its country and currency.
		bu.setPlant(proxy.getHelperMgr().genericLoad(bu.getPlant().getID(), Plant.class));
		proxy.getUserSession().setBusinessUnit(bu);
		// The user session, the proxy and the HTTP session all hold the same BusinessUnit object.
		proxy.setCurrentBusinessUnit(bu);
		web.session.put("currentBusinessUnit", bu);
		web.session.put("selectedPlantObject", web.server.plant);
		web.session.put("ws_timezone", proxy.getApplicationAccessMgr().getWorkstationByNumber(web.server.workstation.getCode()).getTimezone());
		return web;
	}

	/**
	 * A route control of today (with its extra information) for a new route of the plant, with its
	 * depot, delivery scheme and district, made through the managers.
	 */
	public RouteControl routeControl(String code) throws Exception {
		return server.inServerSession(mgr -> {
			Depot depot = new Depot();
			depot.setCode(code);
			mgr.genericCreate(depot);
			DeliveryScheme scheme = new DeliveryScheme();
			scheme.setCode(code);
			mgr.genericCreate(scheme);
			DistrictPlant district = new DistrictPlant();
			district.setPlant(server.plant);
			district.setCode(code);
			mgr.genericCreate(district);
			Route route = new Route();
			route.setPlant(server.plant);
			Day day = new Day();
			day.setDayNumber((byte) 1);
			mgr.genericCreate(day);
			route.setDrivingDay(day);
			// The remainder comes before abs, so the number always lies in 0..9999, even for a
			// negative hash code. Different codes can get the same number.
			route.setRouteNumber(Math.abs(code.hashCode() % 10000));
			route.setRouteCode(code);
			route.setDescription("Route " + code);
			route.setDepot(depot);
			route.setDeliveryScheme(scheme);
			route.setDistrictPlant(district);
			mgr.genericCreate(route);
			RouteControl rc = new RouteControl();
			rc.setRoute(route);
			rc.setPlant(server.plant);
			rc.setSettlementstatus(1); // settlement not started
			rc.setDrivingDate(java.sql.Date.valueOf(LocalDate.now()));
			mgr.genericCreate(rc);
			// The extra information needs the route control's ID, so it can only be made after the
			// control is created.
			rc.setRouteControlExtraInfo(new RouteControlExtraInfo(rc.getID()));
			mgr.genericCreate(rc.getRouteControlExtraInfo());
			return rc;
		});
	}

	/** Statuses of the type that the jobs read, put in the server's cache (once per server). */
	public void statuses(String type, String... codes) throws Exception {
		server.inServerSession(mgr -> {
			for (String code : codes) {
				// Codes already created in this JVM are skipped; the cache below is still rebuilt.
				if (!STATUSES.add(type + code)) {
					continue;
				}
				Status status = new Status();
				status.setStatusType(type);
				status.setCode(code);
				status.setDescription(type + " " + code);
				mgr.genericCreate(status);
			}
			// Runs on every call, even when nothing new was created.
			mgr.createOrUpdateStatusesList();
			return null;
		});
	}

	/** A stop of the route control, to be visited, for a new customer paying by charge (in a currency of its own). */
	public Stop stop(RouteControl rc, int number) throws Exception {
		return server.inServerSession(mgr -> {
			Customer customer = new Customer();
			// For example, route control 7 and stop 3 give customer 703. The number is unique per
			// route control while stop numbers stay below 100.
			customer.setNumber(rc.getID() * 100 + number);
			customer.setName("Customer " + number);
			customer.setActive(true);
			customer.setPaymentMethod(2);
			Currency currency = new Currency();
			// For example "W703", so each customer gets a currency of its own.
			currency.setCode("W" + customer.getNumber());
			currency.setDecimals(2);
			currency.setInvoiceAmountDecimals(2);
			currency.setExchangeRate(1);
			mgr.genericCreate(currency);
			customer.setCurrency(currency);
			mgr.genericCreate(customer);
			Stop stop = new Stop();
			stop.setCustomer(customer);
			stop.setRouteControl(rc);
			stop.setStopNumber(number);
			stop.setStopType(1);
			mgr.genericCreate(stop);
			return stop;
		});
	}

	/** Opens a page: the beans of the page before are gone. */
	public WebSession view(String viewId) {
		this.viewId = viewId;
		// Session and application scoped beans, the session map and the redirects survive a change
		// of page.
		viewBeans.clear();
		messages.clear();
		scripts().clear();
		return this;
	}

	/** The scripts the actions of the request asked the page to run (dialogs shown). */
	public List<String> scripts() {
		return PrimeRequestContext.getCurrentInstance(FacesContext.getCurrentInstance()).getScriptsToExecute();
	}

	@SuppressWarnings("unchecked")
	public <T> T bean(Class<T> type) throws Exception {
		// Only the class's own annotations decide the scope. Every other bean, request scoped ones
		// included, lasts until the next view().
		boolean kept = type.isAnnotationPresent(SessionScoped.class) || type.isAnnotationPresent(ApplicationScoped.class);
		Map<Class<?>, Object> scope = kept ? sessionBeans : viewBeans;
		Object bean = scope.get(type);
		if (bean == null) {
			// No implementation is looked up for an interface, so a Mockito mock stands in and is
			// kept like a bean.
			if (type.isInterface()) {
				bean = mock(type);
				scope.put(type, bean);
				return (T) bean;
			}
			var constructor = type.getDeclaredConstructor();
			constructor.setAccessible(true);
			bean = constructor.newInstance();
			// The bean is stored before its fields are filled, so a cycle of @Inject fields gets
			// this same instance instead of recursing without end.
			scope.put(type, bean);
			List<Class<?>> hierarchy = new ArrayList<>();
			// Superclasses come first, so inherited fields are filled and their lifecycle methods
			// run before the subclass's.
			for (Class<?> c = type; c != Object.class; c = c.getSuperclass()) {
				hierarchy.add(0, c);
			}
			for (Class<?> c : hierarchy) {
				for (Field field : c.getDeclaredFields()) {
					if (field.isAnnotationPresent(Inject.class)) {
						field.setAccessible(true);
						// Resolved by the field's declared type only; generics and qualifiers do
						// not choose between beans.
						field.set(bean, bean(field.getType()));
					}
				}
			}
			// Every field is injected before any lifecycle method runs.
			for (Class<?> c : hierarchy) {
				for (Method method : c.getDeclaredMethods()) {
					if (method.isAnnotationPresent(PostConstruct.class) && !overridden(type, method)) {
						method.setAccessible(true);
						method.invoke(bean);
					}
				}
			}
		}
		return (T) bean;
	}

	/** A lifecycle method that a subclass overrides is not called (the override is, when annotated). */
	private static boolean overridden(Class<?> type, Method method) {
		try {
			// A private method is never overridden. getMethod finds only public methods, so when
			// none has this name the method counts as not overridden.
			return !Modifier.isPrivate(method.getModifiers()) && type.getMethod(method.getName()).getDeclaringClass() != method.getDeclaringClass();
		} catch (NoSuchMethodException e) {
			return false;
		}
	}

	/** Keeps the web apps' CDI beans (@Named) out of the application server's Spring context. */
	public static class WebBeansExcluded implements ApplicationContextInitializer<ConfigurableApplicationContext> {
		@Override
		public void initialize(ConfigurableApplicationContext context) {
			// Spring Boot's component scan consults TypeExcludeFilter beans, so every class with
			// @Named is skipped.
			context.getBeanFactory().registerSingleton(WebBeansExcluded.class.getName(), new TypeExcludeFilter() {
				@Override
				public boolean match(MetadataReader reader, MetadataReaderFactory factory) {
					return reader.getAnnotationMetadata().hasAnnotation(Named.class.getName());
				}
			});
		}
	}

	/** Makes a faces context the current one, as the faces servlet does for each request. */
	private abstract static class Current extends FacesContext {
		static void set(FacesContext context) {
			// setCurrentInstance is protected, and this subclass only gives access to it; it is
			// never instantiated.
			setCurrentInstance(context);
		}
	}
}
