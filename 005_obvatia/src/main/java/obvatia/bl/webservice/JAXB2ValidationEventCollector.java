package obvatia.bl.webservice;

import javax.xml.bind.ValidationEvent;
import javax.xml.bind.util.ValidationEventCollector;

/**
 * Collects every validation event of an unmarshalling and lets it go on, so all problems of a
 * request are reported together instead of stopping at the first one.
 */
public class JAXB2ValidationEventCollector extends ValidationEventCollector {

	@Override
	public boolean handleEvent(ValidationEvent event) {
		// Records the event so getEvents returns it afterwards.
		super.handleEvent(event);
		// true tells JAXB to keep unmarshalling; false would stop at this event.
		return true;
	}
}
