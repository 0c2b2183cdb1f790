/*
 * Copies a delivery scheme's code, description, frequency, week offset, active flag and day
 * between CustomerDeliveryScheme and its resource. The day travels as its ID and day number and is
 * rebuilt on the way back. A null description falls back to the text in the session language, as
 * in the container type mapper.
 */
package obvatia.rest.client.mappers;

import obvatia.bl.customer.CustomerDeliveryScheme;
import obvatia.bl.customer.Day;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.CustomerDeliverySchemeResource;

import org.springframework.stereotype.Service;

/**
 * Maps CustomerDeliveryScheme objects to and from their client resources; the description falls back to the text in the session language.
 */
@Service
public class CustomerDeliverySchemeMapper implements GenericMapper<CustomerDeliverySchemeResource, CustomerDeliveryScheme> {

	@Override
	public void updateResourceFromPO(CustomerDeliverySchemeResource resource, CustomerDeliveryScheme persistentObj) throws ServerArchipelException {
		resource.setCode(persistentObj.getCode());
		resource.setDescription(getDescription(persistentObj));
		resource.setFrequency(persistentObj.getFrequency());
		resource.setOffsetWeek(persistentObj.getOffsetWeek());
		resource.setActive(persistentObj.isActive());
		// Without a day, dayID and dayNumber keep whatever values the resource already held.
		if (persistentObj.getDay() != null) {
			resource.setDayID(persistentObj.getDay().getID());
			resource.setDayNumber(persistentObj.getDay().getDayNumber());
		}
		resource.setSystemUserID(persistentObj.getSystemUserID());
		resource.setTimestamp(persistentObj.getTimestamp());
	}

	/**
	 * Needs a current session only when the stored description is null.
	 */
	private static String getDescription(CustomerDeliveryScheme persistentObj) {
		return persistentObj.getDescription() != null ? persistentObj.getDescription() : persistentObj.getStringDescription(ServerSessionMgr.getCurrentSession().getCurrentLanguage());
	}

	@Override
	public void updatePOFromResource(CustomerDeliveryScheme persistentObj, CustomerDeliverySchemeResource resource) throws ServerArchipelException {
		persistentObj.setCode(resource.getCode());
		persistentObj.setDescription(resource.getDescription());
		persistentObj.setFrequency(resource.getFrequency());
		persistentObj.setOffsetWeek(resource.getOffsetWeek());
		persistentObj.setActive(resource.isActive());
		// A Day is always built from the resource, even when no day was sent, so the scheme never
		// receives a null day here.
		Day day = new Day(resource.getDayID());
		day.setDayNumber(resource.getDayNumber());
		persistentObj.setDay(day);
		persistentObj.setSystemUserID(resource.getSystemUserID());
		persistentObj.setTimestamp(resource.getTimestamp());
	}
}
