package obvatia.bl.plant;

public class PlantService {
}
