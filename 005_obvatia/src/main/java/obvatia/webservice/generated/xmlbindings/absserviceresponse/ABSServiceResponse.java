package obvatia.webservice.generated.xmlbindings.absserviceresponse;

public class ABSServiceResponse {

}
