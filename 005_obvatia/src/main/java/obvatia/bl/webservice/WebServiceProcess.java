package obvatia.bl.webservice;

import obvatia.bl.PersistentObject;

public class WebServiceProcess extends PersistentObject {
    private String code;
    private String description;

    public WebServiceProcess() {
        this(-1);
    }

    public WebServiceProcess(long id) {
        super(id);
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
