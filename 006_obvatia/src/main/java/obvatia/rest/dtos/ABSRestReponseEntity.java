package obvatia.rest.dtos;

import java.io.Serializable;

/**
 * Common type of the bodies the REST controllers answer with: normal responses and error
 * responses.
 */
public abstract class ABSRestReponseEntity implements Serializable {

	/**
	 * A fixed UID keeps serialized bodies independent of a computed one.
	 */
	private static final long serialVersionUID = 1L;
}
