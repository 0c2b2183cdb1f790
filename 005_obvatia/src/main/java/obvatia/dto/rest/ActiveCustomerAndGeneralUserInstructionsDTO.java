package obvatia.dto.rest;

import java.io.Serializable;

public class ActiveCustomerAndGeneralUserInstructionsDTO implements Serializable {

}
