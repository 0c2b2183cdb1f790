/*
 * Wraps a single int, ownedContainer, behind a getter and setter. It reads 0 until set and accepts
 * any int.
 */
package obvatia.rest.gateway.dtos.customer;

public class CustomerContainerInfo {

    private int ownedContainer;

    public int getOwnedContainer() {

        return ownedContainer;
    } //method closure

    public void setOwnedContainer(final int ownedContainer) {

        this.ownedContainer = ownedContainer;
    } //method closure
}//class closure
