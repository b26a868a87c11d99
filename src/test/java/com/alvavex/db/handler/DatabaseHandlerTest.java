/*
 * Checks that DatabaseHandler keeps the signed-in user. A UserVO with a null name is refused and
 * leaves nothing stored. A named user is stored and can be read back with its id.
 */
package com.alvavex.db.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alvavex.actionbar.model.UserVO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHandlerTest {

	@Test
	public void storesTheSignedInUserAndRefusesOneWithoutAName() {
		DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
		assertNull(db.getUser());
		assertFalse(db.addUser(new UserVO(null, 7L)));
		assertNull(db.getUser());

		assertTrue(db.addUser(new UserVO("stored1", 42L)));
		// The user is read through a second handler on the same application, so it must be kept
		// beyond the handler that stored it.
		UserVO read = new DatabaseHandler(RuntimeEnvironment.getApplication()).getUser();
		assertEquals("stored1", read.getUserName());
		assertEquals(Long.valueOf(42), read.getUserId());
	}
}
