package obvatia.bl.pwb;

/** A rent adjustment of a client as shown in the lists, with the price it is charged at. */
public class ClientRentAdjustmentView extends ClientRentAdjustment {
    /**
     * Defaults to 0.0 when never set, so an unset price cannot be told apart from a zero price.
     */
    private double price;

    public ClientRentAdjustmentView() {
        this(-1);
    }

    public ClientRentAdjustmentView(long id) {
        super(id);
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }
}
