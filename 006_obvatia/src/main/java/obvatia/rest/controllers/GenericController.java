package obvatia.rest.controllers;

import obvatia.spring.IABSInjectable;

/**
 * Marks a REST controller; its fields without annotation are filled with the server's beans.
 */
public interface GenericController extends IABSInjectable {
}
