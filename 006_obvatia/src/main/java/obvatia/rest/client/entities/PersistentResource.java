package obvatia.rest.client.entities;

import obvatia.bl.PersistentObject;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.sql.Timestamp;

/**
 * Client-side data holder of a persistent object P: its ID and the update info used to detect
 * changes made by others in the meantime.
 */
public abstract class PersistentResource<P extends PersistentObject> {

	private long id;
	private long systemUserID;
	/**
	 * systemUserID and timestamp are the update info that lets a save detect changes made by
	 * others meanwhile.
	 */
	private Timestamp timestamp;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getSystemUserID() {
		return systemUserID;
	}

	public void setSystemUserID(long systemUserID) {
		this.systemUserID = systemUserID;
	}

	public Timestamp getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Timestamp timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * The class of P, read from the type argument the resource class gives its superclass.
	 */
	@JsonIgnore
	@SuppressWarnings("unchecked")
	public Class<P> getGenericClass() {
		// JsonIgnore keeps this out of JSON. The loop climbs to the class directly below
		// PersistentResource, because only that class names P; for example, a subclass of
		// BusinessUnitResource stops at BusinessUnitResource.
		Class<?> c = getClass();
		while (c.getSuperclass() != PersistentResource.class) {
			c = c.getSuperclass();
		}
		// This throws ClassCastException if that class extends the raw PersistentResource with no
		// type argument.
		Type type = ((ParameterizedType) c.getGenericSuperclass()).getActualTypeArguments()[0];
		// If P is itself generic, for example Foo<Bar>, the raw Foo is returned.
		return (Class<P>) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type);
	}
}
