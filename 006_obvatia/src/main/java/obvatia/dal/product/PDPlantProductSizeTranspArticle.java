package obvatia.dal.product;

import obvatia.dal.IPersistenceDelegateBasic;

import org.springframework.stereotype.Repository;

@Repository
public class PDPlantProductSizeTranspArticle implements IPersistenceDelegateBasic {
}
