package obvatia.rest.client.mappers;

/**
 * What a mapper loads from the database before it maps an object.
 */
public enum LoadActions {
	NO_ACTION,
	LOAD,
	LOAD_INFO
}
