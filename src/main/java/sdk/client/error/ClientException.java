/*
 * Unchecked exception carrying a message and a cause; JsonUtils uses it to wrap checked Jackson
 * and I/O errors.
 */
package sdk.client.error;

public class ClientException extends RuntimeException {

	public ClientException(String message,Throwable cause){
		super(message,cause);
	}
}
