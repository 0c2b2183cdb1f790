/*
 * Stand-in for the CardConnect client's customer data (the account details a web payment is
 * authorized for); members are added as callers use them.
 */
package obvatia.ws.cardconnect.clientrestws.dto;

public class CustomerCardConnectInfo {
}
