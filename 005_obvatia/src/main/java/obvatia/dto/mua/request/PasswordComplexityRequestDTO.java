package obvatia.dto.mua.request;

import java.io.Serializable;

public class PasswordComplexityRequestDTO implements Serializable {

}
