/*
 * Groups a list of ModificationDTO entries with one product code and one size code.
 */
package obvatia.rest.gateway.dtos;

import java.util.List;

public class ModificationChangeDTO {

    private List<ModificationDTO> modifications;
    private String productCode;
    private String sizeCode;

    public List<ModificationDTO> getModifications() {

        return modifications;
    } //method closure

    /**
     * The list is stored by reference, not copied, and may be null; getModifications returns that
     * same list, so changes made through either side are shared.
     */
    public void setModifications(final List<ModificationDTO> modifications) {

        this.modifications = modifications;
    } //method closure

    public String getProductCode() {

        return productCode;
    } //method closure

    public void setProductCode(final String productCode) {

        this.productCode = productCode;
    } //method closure

    public String getSizeCode() {

        return sizeCode;
    } //method closure

    public void setSizeCode(final String sizeCode) {

        this.sizeCode = sizeCode;
    } //method closure
}//class closure
