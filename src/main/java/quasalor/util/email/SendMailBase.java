/*
 * Sends one email whose only content is a file attachment, using the host and sender from
 * settingsMap, which subclasses fill first. Authentication and SSL are switched on per call from
 * Settings. The outcome is returned as a boolean, and any exception is printed.
 */
package quasalor.util.email;

import com.sun.mail.util.MailSSLSocketFactory;

import java.io.File;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import quasalor.admedfx.tables.Settings;

public class SendMailBase {

	/**
	 * Must hold "smtp" and "emailFrom" before sendMail runs.
	 */
	protected Map<String, String> settingsMap = new HashMap<>();
	private Authenticator smtpAuthenticator;

	protected boolean sendMail(String emailTo, String subj, File logFile) {

		Properties props = new Properties();
		// Properties, being a Hashtable, rejects a null value, and this line is outside the try,
		// so a missing smtp entry throws instead of returning false.
		props.put("mail.smtp.host", settingsMap.get("smtp"));

		try {
			if (!Settings.getValue(Settings.StrValue.SMTP_USER).isBlank()) 
				setSMTPauthorisation(props);

			if (Settings.getValue(Settings.BooleanValue.EMAIL_USES_SSL)) 
				setSSLproperties(props);

			// smtpAuthenticator stays null unless authentication was set up, in this call or an
			// earlier one.
			Session smtpSession = Session.getInstance(props, smtpAuthenticator);

			MimeMessage message = new MimeMessage(smtpSession);
			Address addr = new InternetAddress(settingsMap.get("emailFrom"));
			message.setFrom(addr);

			addr = new InternetAddress(emailTo);
			message.addRecipient(Message.RecipientType.TO, addr);

			message.setSubject(subj);

			MimeBodyPart attachment = new MimeBodyPart();
			attachment.attachFile(logFile);

			Multipart multiPart = new MimeMultipart();
			multiPart.addBodyPart(attachment);

			message.setContent(multiPart);

			Transport.send(message);

			return true;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	private void setSSLproperties(Properties props) throws GeneralSecurityException {
		MailSSLSocketFactory sf = new MailSSLSocketFactory();
		props.put("mail.smtp.ssl.socketFactory", sf);
		props.setProperty("mail.smtp.ssl.enable", "true");
	}

	private void setSMTPauthorisation(Properties props) throws GeneralSecurityException {
		props.setProperty("mail.smtp.auth", "true");

		// Created once per instance; it reads the user and password from Settings each time it is
		// asked, so later changes are used.
		if (smtpAuthenticator == null) {
			smtpAuthenticator = new Authenticator() {
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(Settings.getValue(Settings.StrValue.SMTP_USER),
							Settings.getValue(Settings.StrValue.SMTP_PASS));
				}
			};
		}
	}
}
