package obvatia.bl.webservice.process;

import obvatia.bl.PersistentObject;

import java.util.List;
import java.util.function.BiConsumer;

/**
 * Builds the XML answer of a web service request: a root element holding one element per record,
 * or per record ID when the request did not ask for the records themselves.
 */
final class ResponseXML {

	/**
	 * The XML declaration must come before the root element, so it is written first.
	 */
	private final StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
	private final String root;

	/**
	 * The root element is opened here and closed only in toString.
	 */
	ResponseXML(String root) {
		this.root = root;
		xml.append('<').append(root).append('>');
	}

	ResponseXML element(String name, Object value) {
		xml.append('<').append(name).append('>');
		if (value != null) {
			// & must be replaced first. Otherwise the & of "&lt;" would be escaped again: "a<b"
			// would become "a&amp;lt;b" instead of "a&lt;b". Element names are written as given,
			// so callers must pass valid XML names.
			xml.append(String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
		}
		xml.append("</").append(name).append('>');
		return this;
	}

	/**
	 * open and close do not track nesting, so every open needs a matching close with the same
	 * name.
	 */
	ResponseXML open(String name) {
		xml.append('<').append(name).append('>');
		return this;
	}

	ResponseXML close(String name) {
		xml.append("</").append(name).append('>');
		return this;
	}

	/**
	 * The records of the list (or their IDs): a record element filled by the writer for each
	 * record, an ID element for each number.
	 */
	@SuppressWarnings("unchecked")
	<T extends PersistentObject> ResponseXML records(List<?> data, String recordName, BiConsumer<ResponseXML, T> writer) {
		// A null list writes nothing, and null items are skipped.
		if (data != null) {
			for (Object item : data) {
				if (item instanceof PersistentObject) {
					open(recordName);
					element("ID", ((PersistentObject) item).getID());
					// The cast is unchecked: if the records are not of the writer's type, the
					// ClassCastException surfaces inside the writer.
					writer.accept(this, (T) item);
					close(recordName);
				} else if (item != null) {
					// A plain ID is written as, for example, <WorkOrderID>42</WorkOrderID> for
					// record name "WorkOrder" and item 42.
					element(recordName + "ID", item);
				}
			}
		}
		return this;
	}

	@Override
	public String toString() {
		// The closing tag is concatenated rather than appended, so calling toString again gives
		// the same text and leaves the builder open.
		return xml + "</" + root + ">";
	}
}
