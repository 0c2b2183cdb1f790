package obvatia.dto.mua.request;

import java.io.Serializable;

public class SaveNewPasswordRequestDTO implements Serializable {

}
