package obvatia.dal.garment;

import obvatia.dal.IPersistenceDelegateBasic;

import org.springframework.stereotype.Repository;

@Repository
public class PDStockTransferUniqueItem implements IPersistenceDelegateBasic {
}
