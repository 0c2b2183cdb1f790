package obvatia.webservice.generated.xmlbindings.abswebgenerictypes;

public class AddressType {

}
