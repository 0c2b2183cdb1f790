package obvatia.bl.webservices;

public class WebservicesMgr {
}
