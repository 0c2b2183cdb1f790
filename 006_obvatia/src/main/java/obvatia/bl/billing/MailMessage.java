package obvatia.bl.billing;

public class MailMessage {
}
