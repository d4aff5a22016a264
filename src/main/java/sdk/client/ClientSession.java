package sdk.client;

// Own placeholder for the session type of SdkConfig.defaultUser; SdkConfig only declares a field of it (always null).
public class ClientSession {
}
