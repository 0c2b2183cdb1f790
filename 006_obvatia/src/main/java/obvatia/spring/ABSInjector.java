package obvatia.spring;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.core.Ordered;
import org.springframework.core.PriorityOrdered;
import org.springframework.stereotype.Component;

/**
 * Fills the fields without value of the server's beans (IABSInjectable ones and the other beans
 * of the obvatia packages) with the beans of the field types. Fields with annotations are left
 * to Spring; static and final fields, fields of types that are no obvatia type or have no
 * single bean, and fields of prototype types in the server's configuration managers
 * (IABSServerConfigurationManager) are not touched. The beans made while the context starts are
 * filled once all of them exist, so beans that use each other need no order; beans made later
 * (prototypes) are filled when made, before their @PostConstruct methods run.
 */
@Component
public class ABSInjector implements BeanPostProcessor, SmartInitializingSingleton, BeanFactoryAware, PriorityOrdered {

	private static final Logger log = LogManager.getLogger();
	/**
	 * The trailing dot makes the check match the obvatia package and its subpackages only, not
	 * other names that merely start with "obvatia".
	 */
	private static final String PACKAGE = "obvatia.";

	private ConfigurableListableBeanFactory beanFactory;
	/**
	 * Holds the beans made while the context starts. It becomes null in
	 * afterSingletonsInstantiated, after which new beans are filled at once.
	 */
	private List<Object> waiting = new ArrayList<>();

	@Override
	public int getOrder() {
		// Runs before the other post-processors, so a bean is queued or filled before its
		// @PostConstruct methods run.
		return Ordered.HIGHEST_PRECEDENCE;
	}

	@Override
	public void setBeanFactory(BeanFactory beanFactory) {
		this.beanFactory = (ConfigurableListableBeanFactory) beanFactory;
	}

	@Override
	public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
		if (isInjectable(bean.getClass())) {
			// The lock guards the hand-over of the queue. The filling itself runs outside the
			// lock.
			synchronized (this) {
				if (waiting != null) {
					waiting.add(bean);
					return bean;
				}
			}
			inject(bean);
		}
		return bean;
	}

	@Override
	public void afterSingletonsInstantiated() {
		List<Object> beans;
		synchronized (this) {
			// The list is swapped under the lock, so a bean made at the same time is either in
			// this list or filled directly, and never skipped.
			beans = waiting;
			waiting = null;
		}
		for (Object bean : beans) {
			inject(bean);
		}
	}

	static boolean isInjectable(Class<?> type) {
		return IABSInjectable.class.isAssignableFrom(type) || type.getName().startsWith(PACKAGE);
	}

	/**
	 * Fills the fields of the bean and of its superclasses.
	 */
	void inject(Object bean) {
		// Stops at the first superclass outside the obvatia packages, so fields of framework base
		// classes are never touched.
		for (Class<?> c = bean.getClass(); c != null && c.getName().startsWith(PACKAGE); c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if (isCandidate(field)) {
					fill(bean, field);
				}
			}
		}
	}

	private static boolean isCandidate(Field field) {
		int modifiers = field.getModifiers();
		return !Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && field.getAnnotations().length == 0
				&& !field.getType().isPrimitive() && field.getType().getName().startsWith(PACKAGE);
	}

	/**
	 * Whether the beans of the type are made anew for each use. The server's configuration managers
	 * make such beans themselves when they need them (the load balancer and its failover monitor at
	 * start), so their fields of these types stay empty until then.
	 */
	private boolean isPrototype(Class<?> type) {
		for (String name : beanFactory.getBeanNamesForType(type)) {
			if (beanFactory.isPrototype(name)) {
				return true;
			}
		}
		return false;
	}

	private void fill(Object bean, Field field) {
		try {
			field.setAccessible(true);
			// A value already set, by a constructor or an earlier fill, is kept, so filling a bean
			// twice changes nothing.
			if (field.get(bean) != null || (bean instanceof IABSServerConfigurationManager && isPrototype(field.getType()))) {
				return;
			}
			// getIfUnique gives null both for no bean and for several beans, so such fields stay
			// null instead of failing.
			Object value = beanFactory.getBeanProvider(field.getType()).getIfUnique();
			if (value != null) {
				field.set(bean, value);
			}
		} catch (IllegalAccessException | RuntimeException e) {
			// A field that cannot be filled is only skipped and logged at debug level; the bean
			// still starts.
			log.debug("Field {}.{} not filled: {}", field.getDeclaringClass().getSimpleName(), field.getName(), e.getMessage());
		}
	}
}
