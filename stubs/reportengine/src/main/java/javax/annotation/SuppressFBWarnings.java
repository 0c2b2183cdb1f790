// Stand-in for the report engine API: the SpotBugs suppression annotation in the package the plug-ins import it from.
package javax.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a warning of the static analysis as checked; it has no effect at run time.
 */
@Retention( RetentionPolicy.CLASS )
public @interface SuppressFBWarnings {
    /** @return the names of the suppressed warnings */
    String[] value() default {};

    /** @return why the warnings do not apply */
    String justification() default "";
}
