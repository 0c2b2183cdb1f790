package obvatia.rest.client.controllers.aspect;

import obvatia.bl.PersistentObject;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.PersistentResource;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.springframework.stereotype.Component;

/**
 * Before a method marked with CheckPOTimestamp runs, every resource argument that stands for a
 * stored object is compared with the database: when the row changed since the client read it,
 * RecordChangedException stops the call.
 */
@Aspect
@Component
public class CheckPOTimestampAspect {

	/**
	 * Runs before the marked method; an exception thrown here means the method never runs.
	 */
	@Before("@annotation(obvatia.rest.client.controllers.aspect.CheckPOTimestamp)")
	public void checkTimestamps(JoinPoint joinPoint) throws ServerArchipelException {
		for (Object arg : joinPoint.getArgs()) {
			// Only ids above 0 are checked: a resource without a stored row has nothing to compare
			// with.
			if (arg instanceof PersistentResource && ((PersistentResource<?>) arg).getId() > 0) {
				checkTimestamp((PersistentResource<?>) arg);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static <P extends PersistentObject> void checkTimestamp(PersistentResource<P> resource) throws ServerArchipelException {
		P po;
		try {
			// A throwaway object of the resource's class carries id and timestamp to the check;
			// its class needs a no-argument constructor.
			po = resource.getGenericClass().getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new ServerArchipelException(e.getMessage(), e);
		}
		po.setID(resource.getId());
		po.setTimestamp(resource.getTimestamp());
		PersistenceDelegate<P> pd = (PersistenceDelegate<P>) PersistenceDelegate.getPersistenceDelegateByPO(resource.getGenericClass());
		// Throws when the stored row's timestamp differs from the one the client sent.
		pd.checkTimestamp(po);
	}
}
