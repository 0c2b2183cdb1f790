package obvatia.dto.mua.request;

import java.io.Serializable;

public class ForgotPasswordRequestDTO implements Serializable {

}
