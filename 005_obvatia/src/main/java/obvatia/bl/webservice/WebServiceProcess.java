package obvatia.bl.webservice;

import obvatia.bl.PersistentObject;

public class WebServiceProcess extends PersistentObject {

    public WebServiceProcess() {
        this(-1);
    }

    public WebServiceProcess(long id) {
        super(id);
    }
}
