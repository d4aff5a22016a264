/*
 * Offers helpers for the entity property map and for writing objects as JSON with one ObjectMapper
 * shared by all calls, rethrowing serialization errors as ClientException.
 */
package sdk.client.json;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import java.io.IOException;
import java.util.Map;

import sdk.client.error.ClientException;

public class JsonUtils {

	static ObjectMapper mapper = new ObjectMapper();

	public static void putString(Map<String,JsonNode> properties, String key, String value) {
		// Removing on null keeps a missing value out of the output instead of writing a JSON null.
		if (value == null){
			properties.remove(key);
		} else {
			JsonNode node = JsonNodeFactory.instance.textNode(value);
			properties.put(key, node);
		}
	}

	public static String toJson(Object object) {
		try {
			return mapper.writeValueAsString(object);
		} catch (JsonGenerationException ex){
			throw new ClientException("Unable to generate json",ex);
		} catch (JsonMappingException ex){
			throw new ClientException("Unable to map json",ex);
		} catch (IOException ex){
			throw new ClientException("IO error",ex);
		}
	}
}
