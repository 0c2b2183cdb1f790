package obvatia.dal;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Like AbsTransactional, for the server's own work: a call made outside any session runs in the
 * server session. A method annotation overrides the one of its class.
 */
@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD })
public @interface AbsServerTransactional {

	/** Commit the transaction when the method returns normally. */
	boolean doCommit() default false;

	/** The first entry is used. */
	AbsPropagation[] propagation() default { AbsPropagation.REQUIRED };

	/** Exceptions of these kinds go to the caller without being written to the error log. */
	Class<? extends Throwable>[] throwToCaller() default {};
}
