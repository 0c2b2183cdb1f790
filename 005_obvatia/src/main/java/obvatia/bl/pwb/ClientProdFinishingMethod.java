/*
 * Links a client and a product to a string code as an IPOChild entity that carries a char flag.
 * All members are plain accessors, and the code is not checked against anything here.
 */
package obvatia.bl.pwb;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.product.Product;

public class ClientProdFinishingMethod extends PersistentObject implements IPOChild {

    /**
     * Starts as 'X' on every new instance, whichever constructor runs, because field initialisers
     * run after super(id).
     */
    private char dbFlag = 'X';
    private Client client;
    private String code;
    private Product product;

    public ClientProdFinishingMethod() {
        this(-1);
    }

    public ClientProdFinishingMethod(long id) {
        super(id);
    }

    public char getDbFlag() {
        return dbFlag;
    }

    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }

    public Client getClient() {
        return client;
    }

    public void setClient(Client client) {
        this.client = client;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }
}
