package obvatia.bl.garment;

public interface IPOPrice {

    private double price;

    public double getPrice() {
        return price;
    }
}
