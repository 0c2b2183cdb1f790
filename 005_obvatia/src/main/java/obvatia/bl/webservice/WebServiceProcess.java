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

    /**
     * The automated route document generator calls of the REST gateway: the part of the request
     * URI that names the call and the web service process (WEBSERVICEPROCESS row) logged for it.
     */
    public enum AutomatedGeneratorsEnum {
        /**
         * Each ID must equal the process's row ID in WEBSERVICEPROCESS, or the call is logged
         * under the wrong process.
         */
        PUT_UP_DOCS("/putUpDocs", 1L),
        INVOICES("/invoices", 2L),
        ROUTE_CONTROL_STATUS("/routeControlStatus", 3L);

        /**
         * Starts with a slash, as the part of the request URI that names the call.
         */
        private final String url;
        private final long webServiceProcessId;

        AutomatedGeneratorsEnum(String url, long webServiceProcessId) {
            this.url = url;
            this.webServiceProcessId = webServiceProcessId;
        }

        public String getUrl() {
            return url;
        }

        public long getWebServiceProcessId() {
            return webServiceProcessId;
        }
    }
}
