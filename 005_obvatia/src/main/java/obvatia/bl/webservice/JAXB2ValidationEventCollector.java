package obvatia.bl.webservice;

import java.io.Serializable;

public class JAXB2ValidationEventCollector implements Serializable {

}
