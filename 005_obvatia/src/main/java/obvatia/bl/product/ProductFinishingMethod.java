package obvatia.bl.product;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.webservice.WebServiceTransaction;

public class ProductFinishingMethod extends PersistentObjectDesc implements IPOChild {

    private char dbFlag = 'X';
    private String code;
    private char dbFlag;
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

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public char getDbFlag() {
        return dbFlag;
    }

    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public WebServiceTransaction getWebServiceTransaction() {
        return webServiceTransaction;
    }
}
