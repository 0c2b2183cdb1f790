package obvatia.dal.contract;

import obvatia.bl.contract.ContractEmbTempLine;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDContractEmbTempLine extends PersistenceDelegate<ContractEmbTempLine> {
}
