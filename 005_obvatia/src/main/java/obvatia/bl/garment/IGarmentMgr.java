package obvatia.bl.garment;

import obvatia.bl.IGenericManager;

public interface IGarmentMgr extends IGenericManager {
}
