package obvatia.bl.webservice;

import java.io.Serializable;

public class WebServiceTransaction implements Serializable {

}
