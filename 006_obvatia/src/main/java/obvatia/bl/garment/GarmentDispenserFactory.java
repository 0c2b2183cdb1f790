package obvatia.bl.garment;


public class GarmentDispenserFactory {
}
