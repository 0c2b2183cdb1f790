package obvatia.dal.plant;

import obvatia.bl.plant.PlantDepartment;
import obvatia.dal.PDPOChild;
import org.springframework.stereotype.Repository;

@Repository
public class PDPlantDepartment extends PDPOChild<PlantDepartment> {
}
