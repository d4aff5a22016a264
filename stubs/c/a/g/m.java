// Stand-in for the Live2D framework's platform registry (Live2DFramework.setPlatformManager) under the
// obfuscated name the app calls; the registered platform opens the engine's files (see q.a.c_2).
package c.a.g;

import java.io.IOException;
import java.io.InputStream;

public class m {
	public interface Platform {
		InputStream open(String path, boolean fromAssets) throws IOException;
	}

	public static Platform platform;

	public static void a(Platform p) { platform = p; }
}
