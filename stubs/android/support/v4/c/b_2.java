// Stand-in for the support library's ContextCompat (android.support.v4.content.ContextCompat) under the
// obfuscated name the app calls: a(Context, String) = checkSelfPermission.
package android.support.v4.c;

import android.content.Context;
import android.os.Process;

public class b_2 {
	public static int a(Context context, String permission) {
		return context.checkPermission(permission, Process.myPid(), Process.myUid());
	}
}
