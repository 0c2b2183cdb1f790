package obvatia.spring.security;

import obvatia.rest.client.entities.SystemUserResource;

/**
 * The answer to a REST login: the authentication token and the system user logged in, or the
 * reason the login was refused.
 */
public class LoginResponseDTO {

	private String authToken;
	private SystemUserResource systemUser;
	private String errorMessage;

	/**
	 * A no-argument constructor for JSON mapping.
	 */
	public LoginResponseDTO() {
	}

	/**
	 * authToken has no setter and is set only here.
	 */
	public LoginResponseDTO(String authToken) {
		this.authToken = authToken;
	}

	public String getAuthToken() {
		return authToken;
	}

	public SystemUserResource getSystemUser() {
		return systemUser;
	}

	public void setSystemUser(SystemUserResource systemUser) {
		this.systemUser = systemUser;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
