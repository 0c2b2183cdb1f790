package obvatia.bl.webservice;

import java.io.Serializable;

public class WebServiceProcess implements Serializable {

}
