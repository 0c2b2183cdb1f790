/*
 * Configures Spring Security for stateless JWT authentication. CustomAuthenticationProvider is
 * registered with the shared AuthenticationManagerBuilder, and JwtRequestFilter runs ahead of the
 * username-password filter. Whitelisted paths are open, every other request must be authenticated,
 * and authentication failures go to AuthenticationExceptionEntryPoint. CORS admits credentialed
 * requests from any origin pattern with the listed methods.
 */
package obvatia.spring.security;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.authentication.configuration.AuthenticationConfiguration;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;
import org.springframework.web.servlet.config.annotation.CorsRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
@EnableWebSecurity
public class SpringSecurityConfig {
	/**
	 * Paths open without a token: everything under /authentication, monitoring, API docs, Swagger
	 * UI, a few gateway endpoints and each mobile testConnection probe.
	 */
	private static final String[] AUTH_WHITELIST = {
			"/authentication/**",
			"/monitoring/**",
			"/gateway/systemUsers/gatewayUsers",
			"/gateway/modules",
			"/gateway/configuration",
			"/v3/api-docs/**",
			"/v3/api-docs.yaml",
			"/mobile/ra/v1/testConnection",
			"/mobile/bpa/v1/testConnection",
			"/mobile/la/v1/testConnection", 
			"/mobile/ga/v1/testConnection",
			"/mobile/ida/v1/testConnection",
			"/mobile/ci/v1/testConnection",
			"/mobile/tla/v1/testConnection",
			"/mobile/eca/v1/testConnection",
			"/swagger-ui/**",
			"/swagger-ui.html"
	};

	/**
	 * Exposes the framework-built manager as a bean so AuthenticationService can inject it.
	 */
	@Bean
	public AuthenticationManager authenticationManager(AuthenticationConfiguration authenticationConfiguration) throws Exception {
		return authenticationConfiguration.getAuthenticationManager();
	}

	@Bean
	public WebMvcConfigurer corsConfigurer() {
		return new WebMvcConfigurer() {
			@Override
			public void addCorsMappings(CorsRegistry registry) {
				// allowedOriginPatterns is needed here because Spring rejects a literal * in
				// allowedOrigins when allowCredentials is true.
				registry.addMapping("/**")
				.allowedOriginPatterns("*")
				.allowedMethods("HEAD", "GET", "POST", "PUT", "DELETE", "PATCH", "OPTIONS")
				.allowCredentials(true);
			}
		};
	}

	@Bean
	public SecurityFilterChain configure(HttpSecurity httpSecurity, AuthenticationExceptionEntryPoint authenticationExceptionEntryPoint, JwtRequestFilter jwtRequestFilter, CustomAuthenticationProvider authProvider) throws Exception {
		AuthenticationManagerBuilder authenticationManagerBuilder = httpSecurity.getSharedObject(AuthenticationManagerBuilder.class);
		// Has to run before httpSecurity.build() for the provider to take part in the built
		// manager.
		authenticationManagerBuilder.authenticationProvider(authProvider);

		// Putting the JWT filter before UsernamePasswordAuthenticationFilter lets a token set the
		// security context before authorization is checked, and STATELESS keeps the server from
		// storing that context in an HTTP session.
		httpSecurity
				.csrf(csrf -> csrf.disable())
				.authorizeHttpRequests(auth -> 
					auth.requestMatchers(AUTH_WHITELIST).permitAll()
					.anyRequest().authenticated())
				.cors(Customizer.withDefaults())
				.addFilterBefore(jwtRequestFilter, UsernamePasswordAuthenticationFilter.class)
				.sessionManagement(session -> session.sessionCreationPolicy(SessionCreationPolicy.STATELESS))
				.exceptionHandling(exceptions -> exceptions.authenticationEntryPoint(authenticationExceptionEntryPoint));
				
		
		return httpSecurity.build();
	}
}
