package obvatia.rest.client.controllers.aspect;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a controller method that changes the packing note given by its packingNoteID parameter; CheckPackingNotePermissionToUpdateAspect refuses it while another workstation has the note in process.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface CheckPackingNotePermissionToUpdate {
}
