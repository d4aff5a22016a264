/*
 * Checks User's JSON form with and without a type, and that JsonUtils reports an object it cannot
 * map as a ClientException.
 */
package sdk.client;

import static org.junit.Assert.*;

import org.junit.Test;

import sdk.client.entity.User;
import sdk.client.error.ClientException;
import sdk.client.json.JsonUtils;

public class SdkClientTest {

	@Test
	public void userWritesItsTypeAsJson() {
		User user = new User();
		assertEquals("{\"type\":\"user\"}", user.toString());
		user.setType(null);
		assertEquals("{}", user.toString());
		try {
			JsonUtils.toJson(new Object());
			fail();
		} catch (ClientException e) {
			assertEquals("Unable to map json", e.getMessage());
		}
	}
}
