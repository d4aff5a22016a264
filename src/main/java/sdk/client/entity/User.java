/*
 * Entity whose constructor sets the type property to "user", the key it is registered under in
 * Entity.typeRegistry.
 */
package sdk.client.entity;

public class User extends Entity {

	public User(){
		super();
		setType("user");
	}
}
