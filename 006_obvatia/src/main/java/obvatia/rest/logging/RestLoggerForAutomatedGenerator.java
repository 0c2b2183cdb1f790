package obvatia.rest.logging;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a route document generator method whose request RestLoggerForAutomatedGeneratorAspect
 * validates and writes to the database log.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface RestLoggerForAutomatedGenerator {
}
