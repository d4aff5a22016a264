/*
 * Keeps an entity's attributes in a map of JSON nodes that Jackson writes as top-level fields
 * through the JsonAnyGetter, which is what toString renders. typeRegistry maps a type string to
 * its class, with "user" registered when the class loads.
 */
package sdk.client.entity;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.Map;

import sdk.client.json.JsonUtils;

public class Entity {

	public static Map<String,Class<? extends Entity>> typeRegistry = new HashMap<String,Class<? extends Entity>>();
	static {
		typeRegistry.put("user", User.class);
	}
	
	
	
	@JsonAnyGetter
	protected Map<String,JsonNode> properties = new HashMap<>();
	
	public void setType(String type){
		// A null type removes the key, so no type field is written.
		JsonUtils.putString(properties,"type",type);
	}
	
	
	@Override
	public String toString() {
		return JsonUtils.toJson(this);
	}
}
