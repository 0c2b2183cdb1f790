/*
 * Stand-in for the eBizCharge SOAP service binding type SearchFilter (generated client code, not
 * available here); called members only.
 */
package soap.servicemodel.ebizcharge;

public class SearchFilter {
    protected String fieldName;
    protected String comparisonOperator;
    protected String fieldValue;

    public void setFieldName(String value) {
        this.fieldName = value;
    }

    public void setComparisonOperator(String value) {
        this.comparisonOperator = value;
    }

    public void setFieldValue(String value) {
        this.fieldValue = value;
    }
}
