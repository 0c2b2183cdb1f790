package obvatia.dal.scan.tubsorting;

import obvatia.dal.IPersistenceDelegateBasic;

import org.springframework.stereotype.Repository;

@Repository
public class PDSortTubContents implements IPersistenceDelegateBasic {
}
