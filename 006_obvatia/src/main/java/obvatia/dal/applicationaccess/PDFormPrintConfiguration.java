package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.FormPrintConfiguration;
import obvatia.dal.PDPOChild;
import org.springframework.stereotype.Repository;

@Repository
public class PDFormPrintConfiguration extends PDPOChild<FormPrintConfiguration> {
}
