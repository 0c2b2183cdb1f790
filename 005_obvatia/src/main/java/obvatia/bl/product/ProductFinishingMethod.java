package obvatia.bl.product;

import obvatia.bl.IPOChild;
import obvatia.bl.webservice.WebServiceTransaction;

public class ProductFinishingMethod extends FinishingMethod implements IPOChild {

    /**
     * Starts as 'X'; only setDbFlag changes it.
     */
    private char dbFlag = 'X';
    private Product product;
    private WebServiceTransaction webServiceTransaction;

    public ProductFinishingMethod() {
        this(-1);
    }

    public ProductFinishingMethod(long id) {
        super(id);
    }

    public char getDbFlag() {
        return dbFlag;
    }

    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public WebServiceTransaction getWebServiceTransaction() {
        return webServiceTransaction;
    }

    public void setWebServiceTransaction(WebServiceTransaction webServiceTransaction) {
        this.webServiceTransaction = webServiceTransaction;
    }
}
