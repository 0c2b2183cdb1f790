package obvatia.spring.interceptor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Puts the session of the X-Abs-Session header around every gateway and client request; the requests
 * open to all (the gateway's users, modules and configuration) need none.
 */
@Configuration
public class SessionHeaderInterceptorConfig implements WebMvcConfigurer {

	@Autowired
	private SessionHeaderInterceptor sessionHeaderInterceptor;

	@Override
	public void addInterceptors(InterceptorRegistry registry) {
		// The exclusions are exact paths, so a subpath such as /gateway/modules/1 still goes
		// through the session interceptor.
		registry.addInterceptor(sessionHeaderInterceptor).addPathPatterns("/gateway/**", "/client/**")
				.excludePathPatterns("/gateway/systemUsers/gatewayUsers", "/gateway/modules", "/gateway/configuration");
	}
}
