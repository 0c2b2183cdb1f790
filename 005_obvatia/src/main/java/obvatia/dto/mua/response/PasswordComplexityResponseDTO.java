package obvatia.dto.mua.response;

import java.io.Serializable;

public class PasswordComplexityResponseDTO implements Serializable {

}
