/*
 * Fills an ApiErrorResponse from the 401 constant, the exception's message and the request URI,
 * then writes it as UTF-8 JSON.
 */
package obvatia.spring.security;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.stereotype.Component;

/**
 * Answers a REST request without valid authentication with 401 and an ApiErrorResponse.
 */
@Component
public class AuthenticationExceptionEntryPoint implements AuthenticationEntryPoint {

	@Override
	public void commence(HttpServletRequest request, HttpServletResponse response, AuthenticationException authException) throws IOException {
		ApiErrorResponse error = new ApiErrorResponse();
		error.setErrorStatus(HttpStatus.UNAUTHORIZED.value());
		// The standard reason phrase, "Unauthorized", becomes errorType.
		error.setErrorType(HttpStatus.UNAUTHORIZED.getReasonPhrase());
		// Taken as is from the exception, e.g. "Invalid user name or password" from
		// CustomAuthenticationProvider.
		error.setErrorMessage(authException.getMessage());
		error.setPath(request.getRequestURI());
		// Status, content type and encoding are set before getWriter, because the writer's charset
		// is fixed once it is obtained.
		response.setStatus(HttpStatus.UNAUTHORIZED.value());
		response.setContentType(MediaType.APPLICATION_JSON_VALUE);
		response.setCharacterEncoding("UTF-8");
		response.getWriter().write(error.toJson());
	}
}
