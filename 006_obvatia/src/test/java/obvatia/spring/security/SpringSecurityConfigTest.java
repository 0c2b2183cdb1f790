/*
 * Starts a small Spring web context with the security configuration, the JWT filter and token
 * util, the error entry point, the authentication provider and one mobile controller, while the
 * server manager, session manager and ECA service are mocks. setUp puts the
 * springSecurityFilterChain bean in front of MockMvc, so each request passes the security filters
 * before the controller. Tokens are made by JwtTokenUtil for user driver of MOBILE_GATEWAY: one
 * signed with the context's secret is accepted from header or cookie, one signed with another
 * secret is refused.
 */
package obvatia.spring.security;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import obvatia.bl.ServerMgr;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dto.eca.response.ECALoginResponseDTO;
import obvatia.rest.mobile.controllers.ExchangeCartAssistantController;
import obvatia.rest.mobile.service.EcaService;

import jakarta.servlet.Filter;
import jakarta.servlet.http.Cookie;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.http.MediaType;
import org.springframework.test.context.junit.jupiter.web.SpringJUnitWebConfig;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;

/**
 * The server's security configuration in front of a mobile controller: open paths answer without
 * login, every other path needs a token signed with the server's secret.
 */
@SpringJUnitWebConfig(SpringSecurityConfigTest.Config.class)
class SpringSecurityConfigTest {

	/**
	 * Imports the real security classes and the controller; only the beans they need from outside
	 * are given below as mocks.
	 */
	@Configuration
	@EnableWebMvc
	@Import({ SpringSecurityConfig.class, JwtRequestFilter.class, JwtTokenUtil.class, AuthenticationExceptionEntryPoint.class,
			CustomAuthenticationProvider.class, ExchangeCartAssistantController.class })
	static class Config {
		@Bean
		ServerMgr serverMgr() {
			ServerMgr serverMgr = mock(ServerMgr.class);
			// The secret the context's JwtTokenUtil signs and checks tokens with.
			when(serverMgr.getJwtSecret()).thenReturn("secret of this server");
			return serverMgr;
		}

		@Bean
		ServerSessionMgr serverSessionMgr() {
			// A bare mock with no stubs.
			return mock(ServerSessionMgr.class);
		}

		@Bean
		EcaService ecaService() {
			EcaService ecaService = mock(EcaService.class);
			// Any login body gets an empty response object, so a request let through ends in 200.
			when(ecaService.login(any())).thenReturn(new ECALoginResponseDTO());
			return ecaService;
		}
	}

	@Autowired
	private WebApplicationContext context;
	@Autowired
	private JwtTokenUtil jwtTokenUtil;

	private MockMvc mvc;

	@BeforeEach
	void setUp() {
		// MockMvc adds no servlet filters by itself; without this chain requests would reach the
		// controller with no security check.
		mvc = MockMvcBuilders.webAppContextSetup(context).addFilters(context.getBean("springSecurityFilterChain", Filter.class)).build();
	}

	/**
	 * Makes the token through the given util, so it is signed with the secret of that util's
	 * server manager.
	 */
	private static String token(JwtTokenUtil util) {
		AuthenticationRequest request = new AuthenticationRequest();
		request.setUsername("driver");
		request.setApplication("MOBILE_GATEWAY");
		return util.generateToken(request);
	}

	@Test
	void connectionTestIsOpenWithoutLogin() throws Exception {
		// testConnection is an open path and answers OK with no token.
		mvc.perform(get("/mobile/eca/v1/testConnection")).andExpect(status().isOk()).andExpect(content().string("OK"));
	}

	@Test
	void requestWithoutTokenIsRefusedWithTheErrorBody() throws Exception {
		// Login is not open: without a token the entry point answers 401 with a JSON body holding
		// the status and the requested path.
		mvc.perform(post("/mobile/eca/v1/login").contentType(MediaType.APPLICATION_JSON).content("{}"))
				.andExpect(status().isUnauthorized())
				.andExpect(jsonPath("$.errorStatus").value(401))
				.andExpect(jsonPath("$.path").value("/mobile/eca/v1/login"));
	}

	@Test
	void bearerTokenOfTheServerIsAccepted() throws Exception {
		mvc.perform(post("/mobile/eca/v1/login").header("Authorization", "Bearer " + token(jwtTokenUtil))
				.contentType(MediaType.APPLICATION_JSON).content("{}")).andExpect(status().isOk());
	}

	@Test
	void tokenCookieIsAccepted() throws Exception {
		// A token in the authTokenValue cookie is accepted in place of the header.
		mvc.perform(post("/mobile/eca/v1/login").cookie(new Cookie("authTokenValue", token(jwtTokenUtil)))
				.contentType(MediaType.APPLICATION_JSON).content("{}")).andExpect(status().isOk());
	}

	@Test
	void tokenSignedWithAnotherSecretIsRefused() throws Exception {
		ServerMgr otherServer = mock(ServerMgr.class);
		when(otherServer.getJwtSecret()).thenReturn("secret of another server");
		// Same user and application but another secret, so the signature check fails and the
		// request gets 401.
		mvc.perform(post("/mobile/eca/v1/login").header("Authorization", "Bearer " + token(new JwtTokenUtil(otherServer)))
				.contentType(MediaType.APPLICATION_JSON).content("{}")).andExpect(status().isUnauthorized());
	}
}
