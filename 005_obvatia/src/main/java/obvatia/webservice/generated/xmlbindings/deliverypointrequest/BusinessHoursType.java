package obvatia.webservice.generated.xmlbindings.deliverypointrequest;

public class BusinessHoursType {

}
