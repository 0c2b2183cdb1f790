/*
 * Carries the status, type, message and path of a refused request. Jackson serializes it through
 * its getters, so the JSON keys are errorStatus, errorType, errorMessage and path.
 */
package obvatia.spring.security;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The JSON body of a REST request refused by the server.
 */
public class ApiErrorResponse {

	/**
	 * One ObjectMapper is built once and shared by all instances, used here only for writing.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper();

	private int errorStatus;
	private String errorType;
	private String errorMessage;
	private String path;

	public int getErrorStatus() {
		return errorStatus;
	}

	public void setErrorStatus(int errorStatus) {
		this.errorStatus = errorStatus;
	}

	public String getErrorType() {
		return errorType;
	}

	public void setErrorType(String errorType) {
		this.errorType = errorType;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String toJson() {
		try {
			return MAPPER.writeValueAsString(this);
		} catch (JsonProcessingException e) {
			// Wraps the checked Jackson failure in an unchecked one, so callers such as the entry
			// point need not catch it.
			throw new IllegalStateException(e);
		}
	}
}
