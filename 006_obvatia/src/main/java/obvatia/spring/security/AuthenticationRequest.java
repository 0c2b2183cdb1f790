package obvatia.spring.security;

/**
 * The credentials a REST client logs in with, and the application it logs in to.
 */
public class AuthenticationRequest {

	private String username;
	private String password;
	/**
	 * Becomes the app claim of the token; it may be null.
	 */
	private String application;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getApplication() {
		return application;
	}

	public void setApplication(String application) {
		this.application = application;
	}
}
