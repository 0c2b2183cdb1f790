/*
 * Each public call first resolves the wearer by e-mail through wearer(), which yields the wearer
 * ID and the plant of the customer's default business unit; that plant selects the mail and
 * complexity settings. forgotPassword stores a fresh code and expiry on the wearer row and then
 * mails it, and saveNewPassword accepts a new password only while that stored code matches and is
 * unexpired, then clears it. getPasswordComplexity and saveNewPassword read the same plant level
 * through the same length, digit and upper-case rules.
 */
package obvatia.bl.garment;

import obvatia.bl.plant.Plant;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDRowSupport;
import obvatia.dal.garment.PDWearer;
import obvatia.dto.mua.request.ForgotPasswordRequestDTO;
import obvatia.dto.mua.request.PasswordComplexityRequestDTO;
import obvatia.dto.mua.request.SaveNewPasswordRequestDTO;
import obvatia.dto.mua.response.MUABasicResponseDTO;
import obvatia.dto.mua.response.PasswordComplexityResponseDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.mail.MailSender;
import obvatia.mail.SendEmailException;
import obvatia.server.SystemSettingsAndModulesMgr;

import java.security.SecureRandom;
import java.sql.Timestamp;
import java.time.LocalDateTime;

import org.springframework.stereotype.Service;

/**
 * Resetting the password of a wearer in the My Uniform Assistant app: a reset code valid for a day is
 * mailed to the wearer's e-mail address (WEARER.RESETCODE, RESETCODEEXPIRY); with it the wearer sets a
 * new password that meets the complexity of the plant setting MUAPASSWORDCOMPLEXITY (0 at least 6
 * characters, 1 at least 8 with a digit, 2 also an upper case letter). Error codes: WEARER_NOT_FOUND,
 * INVALID_CODE, PASSWORD_TOO_SIMPLE.
 */
@Service
public class MUAResetCredentialsService {

	/**
	 * One shared SecureRandom serves every request, so reset codes are not predictable from
	 * earlier ones.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	private PDWearer pdWearer;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	public MUABasicResponseDTO forgotPassword(ForgotPasswordRequestDTO request) throws ServerArchipelException, SendEmailException {
		MUABasicResponseDTO response = new MUABasicResponseDTO();
		Object[] wearer = wearer(request.getEmail());
		if (wearer == null) {
			response.setErrorCode("WEARER_NOT_FOUND");
			return response;
		}
		// nextInt(1_000_000) gives 0 to 999999 and %06d pads with zeros, e.g. 4217 becomes
		// "004217", so every code has six characters.
		String code = String.format("%06d", RANDOM.nextInt(1_000_000));
		// The code is stored before the mail goes out, so if sendEmail throws SendEmailException
		// the stored code still stays valid in the row.
		BillingSql.update("update WEARER set RESETCODE = ?, RESETCODEEXPIRY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEARER_ID = ?", code,
				Timestamp.valueOf(LocalDateTime.now().plusDays(1)), PDRowSupport.sysUserID(), PDRowSupport.now(), wearer[0]);
		Plant plant = new Plant((Long) wearer[1]);
		MailSender mailSender = new MailSender();
		mailSender.setSmtpServer(systemSettingsAndModulesMgr.getStringSettingValue(plant, "SMTPSERVERNAME"));
		mailSender.setMailPort(systemSettingsAndModulesMgr.getIntSettingValue(plant, "MAILPORT"));
		mailSender.setUserName(systemSettingsAndModulesMgr.getStringSettingValue(plant, "MAILUSERNAME"));
		mailSender.setPassword(systemSettingsAndModulesMgr.getStringSettingValue(plant, "MAILUSERPASSWORD"));
		mailSender.setUseSTARTTLS(systemSettingsAndModulesMgr.getBooleanSettingValue(plant, "EMAILVIASECURESMTPS"));
		mailSender.sendEmail(request.getEmail(), systemSettingsAndModulesMgr.getStringSettingValue(plant, "MAILUSERNAME"), "My Uniform Assistant",
				"Your code to set a new password: " + code + "\r\nThe code is valid for 24 hours.");
		// An empty error code marks success, in the same way as in saveNewPassword.
		response.setErrorCode("");
		return response;
	}

	public PasswordComplexityResponseDTO getPasswordComplexity(PasswordComplexityRequestDTO request) throws ServerArchipelException {
		Object[] wearer = wearer(request.getEmail());
		// An unknown e-mail gets the level 0 rules (6 characters, no digit, no upper case) instead
		// of an error code.
		return complexity(wearer == null ? 0 : systemSettingsAndModulesMgr.getIntSettingValue(new Plant((Long) wearer[1]), "MUAPASSWORDCOMPLEXITY"));
	}

	public MUABasicResponseDTO saveNewPassword(SaveNewPasswordRequestDTO request) throws ServerArchipelException {
		MUABasicResponseDTO response = new MUABasicResponseDTO();
		Object[] wearer = wearer(request.getEmail());
		// A missing wearer and a null code both give INVALID_CODE; otherwise the row must hold
		// this code with an expiry not earlier than PDRowSupport.now().
		if (wearer == null || request.getResetCode() == null || !BillingSql.exists("select 1 from WEARER where WEARER_ID = ? and RESETCODE = ? and RESETCODEEXPIRY >= ?",
				wearer[0], request.getResetCode(), PDRowSupport.now())) {
			response.setErrorCode("INVALID_CODE");
			return response;
		}
		int level = systemSettingsAndModulesMgr.getIntSettingValue(new Plant((Long) wearer[1]), "MUAPASSWORDCOMPLEXITY");
		// A null password counts as empty, so it fails the length check.
		String password = request.getNewPassword() == null ? "" : request.getNewPassword();
		// Example at level 2: "abcdefg1" has 8 characters and a digit but no upper case letter, so
		// it fails; "Abcdefg1" passes. \p{Lu} accepts any Unicode upper case letter.
		if (password.length() < (level > 0 ? 8 : 6) || (level > 0 && !password.matches(".*\\d.*")) || (level > 1 && !password.matches(".*\\p{Lu}.*"))) {
			response.setErrorCode("PASSWORD_TOO_SIMPLE");
			return response;
		}
		pdWearer.changeWearerPassword((Long) wearer[0], password);
		// Clearing the code only after the password change makes each code usable once.
		BillingSql.update("update WEARER set RESETCODE = null, RESETCODEEXPIRY = null where WEARER_ID = ?", wearer[0]);
		response.setErrorCode("");
		return response;
	}

	/**
	 * Same level mapping as the check in saveNewPassword: level 0 means 6 characters, 1 adds a
	 * digit and 8 characters, and 2 or more adds an upper case letter.
	 */
	private static PasswordComplexityResponseDTO complexity(int level) {
		PasswordComplexityResponseDTO dto = new PasswordComplexityResponseDTO();
		dto.setMinimumLength(level > 0 ? 8 : 6);
		dto.setDigitRequired(level > 0);
		dto.setUpperCaseRequired(level > 1);
		return dto;
	}

	/** The wearer (ID) with the e-mail address and the plant of its customer, or null. */
	private static Object[] wearer(String email) throws ServerArchipelException {
		// A null e-mail returns null without a query; both columns are read as Long, which the
		// (Long) casts in the callers rely on.
		return email == null ? null : BillingSql.first("select W.WEARER_ID, BU.PLANT_ID from WEARER W join CUSTOMER C on C.CUSTOMER_ID = W.CUSTOMER_ID join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = C.DEFAULTBUSINESSUNIT_ID where W.EMAILADDRESS = ?",
				rs -> new Object[] { rs.getLong(1), rs.getLong(2) }, email);
	}
}
