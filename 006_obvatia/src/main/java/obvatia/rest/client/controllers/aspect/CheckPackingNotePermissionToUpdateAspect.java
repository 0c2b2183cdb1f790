/*
 * Spring AOP advice that runs before any method annotated with CheckPackingNotePermissionToUpdate.
 * It pairs the method's declared parameters with the call's arguments by position. For a Long
 * argument whose request name is packingNoteID, it asks PDPackingNote, passing the current
 * session's workstation ID, for a workstation that has the note in process. If one comes back, it
 * throws ServerArchipelException, which stops the call before the controller method runs.
 */
package obvatia.rest.client.controllers.aspect;

import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.exceptions.ServerArchipelException;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Before a method marked with CheckPackingNotePermissionToUpdate runs, the packing note named by
 * its packingNoteID parameter must not be in process at another workstation.
 */
@Aspect
@Component
public class CheckPackingNotePermissionToUpdateAspect {

	private static final String PACKING_NOTE_ID = "packingNoteID";

	@Autowired
	private PDPackingNote pdPackingNote;

	@Before("@annotation(obvatia.rest.client.controllers.aspect.CheckPackingNotePermissionToUpdate)")
	public void checkPermissionToUpdate(JoinPoint joinPoint) throws ServerArchipelException {
		Method method = ((MethodSignature) joinPoint.getSignature()).getMethod();
		Parameter[] parameters = method.getParameters();
		Object[] args = joinPoint.getArgs();
		for (int i = 0; i < parameters.length; i++) {
			// A primitive long parameter arrives boxed as Long in getArgs, so it matches too; a
			// null argument fails instanceof and is skipped. If several parameters match, each one
			// is checked.
			if (args[i] instanceof Long && PACKING_NOTE_ID.equals(getRequestName(parameters[i]))) {
				long workstationID = ServerSessionMgr.getCurrentSession().getWorkstationID();
				Workstation workstation = pdPackingNote.getInProcessAtWorkstation((Long) args[i], workstationID);
				// A non-null workstation blocks the update, and the message names that
				// workstation's code and description.
				if (workstation != null) {
					throw new ServerArchipelException("The packing note is in process at workstation " + workstation.getCode()
							+ " " + workstation.getDescription() + ". Update not allowed.");
				}
			}
		}
	}

	/**
	 * The name the request gives the parameter: the path variable or request parameter name, else
	 * the parameter's own name.
	 */
	private static String getRequestName(Parameter parameter) {
		for (Annotation annotation : parameter.getAnnotations()) {
			if (annotation instanceof PathVariable) {
				PathVariable pv = (PathVariable) annotation;
				// name is preferred over value, which Spring treats as aliases. If both are empty,
				// the reflective parameter name is used, which is the source name only when
				// compiled with -parameters and otherwise arg0, arg1 and so on.
				return !pv.name().isEmpty() ? pv.name() : !pv.value().isEmpty() ? pv.value() : parameter.getName();
			}
			if (annotation instanceof RequestParam) {
				RequestParam rp = (RequestParam) annotation;
				return !rp.name().isEmpty() ? rp.name() : !rp.value().isEmpty() ? rp.value() : parameter.getName();
			}
		}
		// A parameter without a binding annotation is matched by its reflective name alone.
		return parameter.getName();
	}
}
