package sdk.client;

import static org.junit.Assert.*;

import org.junit.Test;

import java.lang.reflect.Field;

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

	@Test
	public void configTakesBaseUrlAndToken() throws Exception {
		Field url = SdkConfig.class.getDeclaredField("baseUrl");
		url.setAccessible(true);
		assertEquals(SdkConfig.PRODUCTION_URL, url.get(new SdkConfig()));
		assertEquals(SdkConfig.PRODUCTION_URL, url.get(new SdkConfig("org", "app", null)));
		SdkConfig config = new SdkConfig("org", "app", SdkConfig.LOCAL_URL);
		assertEquals(SdkConfig.LOCAL_URL, url.get(config));
		config.setAccessToken("t0k");
		assertEquals("t0k", config.getAccessToken());
	}
}
