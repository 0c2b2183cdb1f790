package obvatia.bl.garment.dispenser;


public class GarmentDispenserTransaction {
}
