/*
 * Per-delivery-days factor row that belongs to a contract product and carries the database flag.
 * Its defaults add a null contract product and flag 'I' to the base defaults.
 */
package obvatia.bl.billing.bm6;

import obvatia.bl.IPOChild;
import obvatia.bl.contract.ContractProduct;

public class ContractProductBM6DelDays extends BasicPersistentObjectBM6DelDays implements IPOChild {
    private ContractProduct contractProduct;
    private char dbFlag;

    public ContractProductBM6DelDays() {
        this(-1);
    }

    public ContractProductBM6DelDays(long id) {
        super(id);
        // Repeats the reset already done through the superclass constructor's dynamic call,
        // leaving the result unchanged.
        fillDefaultValues();
    }

    public ContractProduct getContractProduct() {
        return contractProduct;
    }

    public void setContractProduct(ContractProduct contractProduct) {
        this.contractProduct = contractProduct;
    }

    public char getDbFlag() {
        return dbFlag;
    }

    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }

    public void fillDefaultValues() {
        super.fillDefaultValues();
        contractProduct = null;
        dbFlag = 'I';
    }
}
