/*
 * Checks two session rules: the business unit cannot be changed while the session is locked, and
 * checkLogin throws IllegalStateException when the session has no user.
 */
package obvatia.bl.session;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import obvatia.bl.plant.BusinessUnit;

class SessionTest {

	@Test
	void businessUnitCannotChangeWhileLocked() throws Exception {
		Session session = new Session(1, null, false, null, "127.0.0.1", 0);
		BusinessUnit first = new BusinessUnit(1);
		session.setBusinessUnit(first);
		session.lock();
		// The change throws SessionLockedException while locked; after unlock the next set takes
		// effect.
		assertThrows(SessionLockedException.class, () -> session.setBusinessUnit(new BusinessUnit(2)));
		session.unlock();
		BusinessUnit second = new BusinessUnit(2);
		session.setBusinessUnit(second);
		assertSame(second, session.getCurrentBusinessUnit());
	}

	@Test
	void checkLoginFailsWithoutUser() {
		Session session = new Session(1, null, false, null, "127.0.0.1", 0);
		assertThrows(IllegalStateException.class, session::checkLogin);
	}
}
