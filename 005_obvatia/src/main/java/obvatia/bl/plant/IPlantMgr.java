package obvatia.bl.plant;

import obvatia.bl.IGenericManager;

public interface IPlantMgr extends IGenericManager {
}
