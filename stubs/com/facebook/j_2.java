// Stand-in for the Facebook SDK's FacebookException (com.facebook.FacebookException) under the
// obfuscated name the app calls.
package com.facebook;

public class j_2 extends RuntimeException {
}
