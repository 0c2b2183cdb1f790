package obvatia.dal;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runs the public methods of a bean (annotated type) or the annotated method in a transaction of
 * the server's TransactionManager, bound to the calling thread (AbsTransactionalAdvisor). A method
 * annotation overrides the one of its class.
 */
@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD })
public @interface AbsTransactional {

	/** Commit the transaction when the method returns normally. */
	boolean doCommit() default false;

	/** The first entry is used. */
	AbsPropagation[] propagation() default { AbsPropagation.REQUIRED };

	/** Exceptions of these kinds go to the caller without being written to the error log. */
	Class<? extends Throwable>[] throwToCaller() default {};
}
