package obvatia.webservice.generated.xmlbindings.productrequest;

public class ProductType {

}
