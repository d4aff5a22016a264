// Stand-in for the Live2D utilities' FileManager under the obfuscated name the app calls: opens a file
// from the assets or the file system through the platform registered with c.a.g.m.
package c.a.q.a;

import c.a.g.m;

import java.io.IOException;
import java.io.InputStream;

public class c_2 {
	public static InputStream a(String path, boolean fromAssets) throws IOException {
		if (m.platform == null) throw new IOException("No platform registered");
		return m.platform.open(path, fromAssets);
	}
}
