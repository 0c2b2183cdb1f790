/*
 * Checks a captcha answer by POSTing the site's secret key and the user's response, form-encoded,
 * to the captcha service's verify endpoint. It then searches the JSON reply for a true success
 * field. Empty input, a timeout, an HTTP error or any other I/O failure gives false, and failures
 * are logged.
 */
package obvatia.x.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

/**
 * Security checks of the login pages.
 */
public final class UtilsSecurity {

    private static final String CAPTCHA_VERIFY_URL = "https://www.google.com/recaptcha/api/siteverify";

    /**
     * Searched for, not parsed. It allows whitespace around the colon, so both "success":true and
     * "success" : true match.
     */
    private static final Pattern SUCCESS = Pattern.compile("\"success\"\\s*:\\s*true");

    private static final WebClientLogger logger = new WebClientLogger(UtilsSecurity.class);

    private UtilsSecurity() {
    }

    /**
     * Asks the captcha service whether the user's answer is valid for the site's private key. No
     * key, no answer or an unreachable service count as invalid.
     */
    public static boolean isValidCaptchaResponse(String captchaResponse, String privateKey) {
        // Rejects the request before any network call is made.
        if (captchaResponse == null || captchaResponse.isEmpty() || privateKey == null || privateKey.isEmpty()) {
            return false;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(CAPTCHA_VERIFY_URL).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Each limit is ten seconds. A timeout throws an IOException, which is caught below
            // and turned into false.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Both values are URL-encoded because the body is sent as form data.
            String body = "secret=" + URLEncoder.encode(privateKey, StandardCharsets.UTF_8)
                    + "&response=" + URLEncoder.encode(captchaResponse, StandardCharsets.UTF_8);
            connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
            try (InputStream in = connection.getInputStream()) {
                // getInputStream throws for an HTTP error status, which also ends in false.
                return SUCCESS.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8)).find();
            }
        } catch (IOException e) {
            logger.error("Captcha verification failed", e);
            return false;
        }
    }
}
