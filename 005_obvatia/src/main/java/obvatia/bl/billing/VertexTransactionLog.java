package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

public class VertexTransactionLog extends PersistentObject {
    private int batchType;
    private String documentNumber;
    private String errorText;
    private String rootException;
    private int status;
    private String taxAreaID;

    public VertexTransactionLog() {
        this(-1);
    }

    public VertexTransactionLog(long id) {
        super(id);
        fillDefaultValues();
    }

    public int getBatchType() {
        return batchType;
    }

    public void setBatchType(int batchType) {
        this.batchType = batchType;
    }

    public String getDocumentNumber() {
        return documentNumber;
    }

    public void setDocumentNumber(String documentNumber) {
        this.documentNumber = documentNumber;
    }

    public String getErrorText() {
        return errorText;
    }

    public void setErrorText(String errorText) {
        this.errorText = errorText;
    }

    public String getRootException() {
        return rootException;
    }

    public void setRootException(String rootException) {
        this.rootException = rootException;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getTaxAreaID() {
        return taxAreaID;
    }

    public void setTaxAreaID(String taxAreaID) {
        this.taxAreaID = taxAreaID;
    }

    public void fillDefaultValues() {
        batchType = 0;
        documentNumber = "";
        errorText = "";
        rootException = "";
        status = 0;
        taxAreaID = "";
    }
}
