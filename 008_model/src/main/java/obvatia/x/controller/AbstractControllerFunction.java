package obvatia.x.controller;

/**
 * A controller action taking the selected row, e.g. AbstractController::modifyAction; the result
 * is the navigation outcome.
 */
@FunctionalInterface
public interface AbstractControllerFunction<T, R> {

    /**
     * A null result means no navigation.
     */
    R apply(T selectedObject);
}
