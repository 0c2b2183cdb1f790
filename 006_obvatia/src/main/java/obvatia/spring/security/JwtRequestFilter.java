/*
 * Sets the Spring Security authentication of a request from a JSON web token before the rest of
 * the filter chain runs. token reads the bearer header first and falls back to the cookie only
 * when the header is missing or lacks the prefix. doFilterInternal then has JwtTokenUtil check the
 * signature and expiry, and reads the user name from that same token.
 */
package obvatia.spring.security;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Collections;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.WebAuthenticationDetailsSource;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Authenticates a REST request by its JSON web token, given as "Authorization: Bearer" header or
 * as the cookie authTokenValue. A request without valid token stays unauthenticated.
 */
@Component
public class JwtRequestFilter extends OncePerRequestFilter {

	private static final String BEARER = "Bearer ";
	private static final String COOKIE = "authTokenValue";

	private final JwtTokenUtil jwtTokenUtil;

	public JwtRequestFilter(JwtTokenUtil jwtTokenUtil) {
		this.jwtTokenUtil = jwtTokenUtil;
	}

	@Override
	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws ServletException, IOException {
		String token = token(request);
		// An authentication already in the context is kept. Validation comes last, so the
		// signature is only computed when a token is present and nobody is authenticated yet.
		if (token != null && SecurityContextHolder.getContext().getAuthentication() == null && jwtTokenUtil.validateToken(token)) {
			// Null credentials and an empty authority list mean the user counts as authenticated
			// but gets no roles from the token.
			UsernamePasswordAuthenticationToken authentication = new UsernamePasswordAuthenticationToken(jwtTokenUtil.getUsernameFromToken(token), null,
					Collections.emptyList());
			authentication.setDetails(new WebAuthenticationDetailsSource().buildDetails(request));
			SecurityContextHolder.getContext().setAuthentication(authentication);
		}
		// Runs for every request, authenticated or not, so a missing or invalid token does not
		// stop the request here.
		chain.doFilter(request, response);
	}

	private static String token(HttpServletRequest request) {
		String header = request.getHeader("Authorization");
		// "Bearer abc" gives "abc". The prefix match is case sensitive and needs the space.
		if (header != null && header.startsWith(BEARER)) {
			return header.substring(BEARER.length());
		}
		if (request.getCookies() != null) {
			for (Cookie cookie : request.getCookies()) {
				if (COOKIE.equals(cookie.getName())) {
					return cookie.getValue();
				}
			}
		}
		return null;
	}
}
