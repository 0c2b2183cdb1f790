/*
 * A Spring advisor runs annotated bean methods inside a database transaction held per thread by
 * ServerSessionMgr. The pointcut and the interceptor both resolve a method through settingsFor and
 * share one cache of Settings. invoke may first start a nested server session, and inTransaction
 * then picks one of three paths by propagation. The call runs bare, joins the transaction already
 * on the stack (with a savepoint for NESTED), or opens, pushes, commits or rolls back, pops and
 * releases a transaction of its own.
 */
package obvatia.dal;

import obvatia.bl.Main;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDatabaseConnectionException;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.sql.Savepoint;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.aopalliance.aop.Advice;
import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.springframework.aop.Pointcut;
import org.springframework.aop.support.AbstractPointcutAdvisor;
import org.springframework.aop.support.AopUtils;
import org.springframework.aop.support.StaticMethodMatcherPointcut;
import org.springframework.core.MethodClassKey;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.stereotype.Component;

/**
 * Handles @AbsTransactional and @AbsServerTransactional: the call runs in a transaction of the
 * server's TransactionManager bound to the thread (ServerSessionMgr.getCurrentTransaction),
 * committed when doCommit says so and rolled back when the call fails. Beans reach these methods
 * through their container proxy (see GenericManager.runThroughProxy).
 */
@Component
public class AbsTransactionalAdvisor extends AbstractPointcutAdvisor {

	private static final long serialVersionUID = 1L;

	/** What applies to one method; empty when it is not transactional. */
	record Settings(boolean doCommit, AbsPropagation propagation, Class<? extends Throwable>[] throwToCaller, boolean server) {

		/**
		 * The server flag is false here and true in the other factory; only that flag makes invoke
		 * start a server session.
		 */
		static Settings of(AbsTransactional a) {
			return new Settings(a.doCommit(), first(a.propagation()), a.throwToCaller(), false);
		}

		static Settings of(AbsServerTransactional a) {
			return new Settings(a.doCommit(), first(a.propagation()), a.throwToCaller(), true);
		}

		private static AbsPropagation first(AbsPropagation[] propagation) {
			// Only the first propagation given counts; an empty array means REQUIRED.
			return propagation.length == 0 ? AbsPropagation.REQUIRED : propagation[0];
		}

		/**
		 * Subclasses of a listed type match too; with no types listed the result is false, so
		 * report logs every failure.
		 */
		boolean isThrownToCaller(Throwable t) {
			for (Class<? extends Throwable> type : throwToCaller) {
				if (type.isInstance(t)) {
					return true;
				}
			}
			return false;
		}
	}

	/** By method and target class: an inherited method follows the class-level annotation of each subclass. */
	private final transient Map<MethodClassKey, Optional<Settings>> cache = new ConcurrentHashMap<>();

	/**
	 * Static matching means the answer depends only on method and class, so it can be taken once
	 * at proxy creation from the same cache invoke reads.
	 */
	private final transient Pointcut pointcut = new StaticMethodMatcherPointcut() {
		@Override
		public boolean matches(Method method, Class<?> targetClass) {
			return settingsFor(method, targetClass).isPresent();
		}
	};

	private final transient MethodInterceptor interceptor = this::invoke;

	@Override
	public Pointcut getPointcut() {
		return pointcut;
	}

	@Override
	public Advice getAdvice() {
		return interceptor;
	}

	/**
	 * The interface method is mapped to its implementation in the target class, so annotations on
	 * the implementation are found; with no target class the lookup falls back to the declaring
	 * class, while the cache key keeps null.
	 */
	Optional<Settings> settingsFor(Method method, Class<?> targetClass) {
		Method specific = AopUtils.getMostSpecificMethod(method, targetClass == null ? method.getDeclaringClass() : targetClass);
		// Empty results are cached as well, so methods without annotations are not scanned again.
		return cache.computeIfAbsent(new MethodClassKey(specific, targetClass), k -> find(specific, targetClass == null ? specific.getDeclaringClass() : targetClass));
	}

	private static Optional<Settings> find(Method method, Class<?> targetClass) {
		// Methods of Object and static methods are never run in a transaction.
		if (method.getDeclaringClass() == Object.class || Modifier.isStatic(method.getModifiers())) {
			return Optional.empty();
		}
		// A method annotation wins over any class annotation, and @AbsTransactional is tried
		// before @AbsServerTransactional here, the reverse of the class-level order.
		AbsTransactional methodLevel = AnnotatedElementUtils.findMergedAnnotation(method, AbsTransactional.class);
		if (methodLevel != null) {
			return Optional.of(Settings.of(methodLevel));
		}
		AbsServerTransactional serverMethodLevel = AnnotatedElementUtils.findMergedAnnotation(method, AbsServerTransactional.class);
		if (serverMethodLevel != null) {
			return Optional.of(Settings.of(serverMethodLevel));
		}
		// Class-level annotations cover public methods only.
		if (!Modifier.isPublic(method.getModifiers())) {
			return Optional.empty();
		}
		// the nearest class that declares one of the annotations decides
		for (Class<?> c = targetClass; c != null && c != Object.class; c = c.getSuperclass()) {
			// Within one class the server annotation is checked first.
			AbsServerTransactional server = c.getDeclaredAnnotation(AbsServerTransactional.class);
			if (server != null) {
				return Optional.of(Settings.of(server));
			}
			AbsTransactional regular = c.getDeclaredAnnotation(AbsTransactional.class);
			if (regular != null) {
				return Optional.of(Settings.of(regular));
			}
		}
		return Optional.empty();
	}

	private Object invoke(MethodInvocation invocation) throws Throwable {
		// With no target object the class is null and settingsFor falls back to the declaring
		// class.
		Class<?> targetClass = invocation.getThis() == null ? null : AopUtils.getTargetClass(invocation.getThis());
		Optional<Settings> found = settingsFor(invocation.getMethod(), targetClass);
		// An empty result proceeds unchanged, so a method outside the advice runs as if unadvised.
		if (found.isEmpty()) {
			return invocation.proceed();
		}
		Settings settings = found.get();
		boolean serverSessionStarted = false;
		// An existing session is kept; the flag makes sure only the call that started the nested
		// session ends it.
		if (settings.server() && ServerSessionMgr.getCurrentSession() == null) {
			ServerSessionMgr.startNestedSession(Main.getBean(ServerSessionMgr.class).getServerSession());
			serverSessionStarted = true;
		}
		try {
			return inTransaction(invocation, settings, targetClass);
		} finally {
			if (serverSessionStarted) {
				ServerSessionMgr.endNestedSession();
			}
		}
	}

	private Object inTransaction(MethodInvocation invocation, Settings settings, Class<?> targetClass) throws Throwable {
		// A count above zero means an enclosing call already owns a transaction.
		boolean hasTransaction = ServerSessionMgr.getTransactionsNumber() > 0;
		AbsPropagation propagation = settings.propagation();
		if (propagation == AbsPropagation.SUPPORTS && !hasTransaction) {
			return invocation.proceed();
		}
		// Example: REQUIRED with count 0 opens its own transaction, REQUIRED with count 2 joins,
		// and REQUIRES_NEW opens its own in both cases.
		if (hasTransaction && propagation != AbsPropagation.REQUIRES_NEW) {
			return joined(invocation, settings);
		}
		return ownTransaction(invocation, settings, targetClass);
	}

	private Object joined(MethodInvocation invocation, Settings settings) throws Throwable {
		Transaction transaction = ServerSessionMgr.getCurrentTransaction();
		Savepoint savepoint = null;
		// NESTED gets a savepoint only when it joins; with no enclosing transaction it owns one
		// instead.
		if (settings.propagation() == AbsPropagation.NESTED) {
			savepoint = transaction.getInternalConnection().setSavepoint();
		}
		try {
			Object result = invocation.proceed();
			// Commit runs only after proceed returns normally.
			if (settings.doCommit()) {
				Transaction.commit();
			}
			return result;
		} catch (Throwable t) {
			// Without a savepoint this call leaves the shared transaction as it is and lets the
			// exception travel up to the owning call.
			if (savepoint != null) {
				rollbackTo(transaction.getInternalConnection(), savepoint);
			}
			// reported by the call that owns the transaction
			throw t;
		}
	}

	private Object ownTransaction(MethodInvocation invocation, Settings settings, Class<?> targetClass) throws Throwable {
		TransactionManager manager = TransactionManager.getInstance();
		// The exception is thrown before anything is pushed, so the finally below never sees a
		// missing transaction.
		if (manager == null) {
			throw new NoDatabaseConnectionException("The server is not connected to the database", invocation.getMethod().getName());
		}
		Session session = ServerSessionMgr.getCurrentSession();
		// With no session or no user profile the transaction is requested for user 0.
		long sysUserID = session != null && session.getSysUserProfile() != null ? session.getSysUserProfile().getID() : 0L;
		String className = targetClass != null ? targetClass.getSimpleName() : invocation.getMethod().getDeclaringClass().getSimpleName();
		Transaction transaction = manager.getTransaction(sysUserID, className, invocation.getMethod().getName());
		// Pushing before proceed makes nested advised calls see a count above zero and join; the
		// finally pops it on every outcome.
		ServerSessionMgr.pushTransaction(transaction);
		try {
			Object result = invocation.proceed();
			if (settings.doCommit()) {
				Transaction.commit();
			}
			return result;
		} catch (Throwable t) {
			// A failing rollback is only logged, so the caller still receives the original
			// exception.
			try {
				transaction.internalRollback();
			} catch (Exception rollbackFailure) {
				ExceptionHandlerServer.handleWithLogOnly(rollbackFailure, "Rollback failed");
			}
			report(settings, invocation, t);
			throw t;
		} finally {
			// The transaction is popped from the thread stack before it goes back to the manager.
			ServerSessionMgr.popTransaction();
			manager.releaseTransaction(transaction);
		}
	}

	private static void rollbackTo(Connection connection, Savepoint savepoint) {
		try {
			connection.rollback(savepoint);
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Rollback to savepoint failed");
		}
	}

	private static void report(Settings settings, MethodInvocation invocation, Throwable t) {
		// Listed types go to the caller without a log entry; every other failure is logged under
		// DeclaringClass.method and then rethrown.
		if (!settings.isThrownToCaller(t)) {
			ExceptionHandlerServer.handleWithLogOnly(t, invocation.getMethod().getDeclaringClass().getSimpleName() + "." + invocation.getMethod().getName());
		}
	}
}
