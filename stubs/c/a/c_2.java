// Stand-in for the Live2D engine's entry class (Live2D.init) under the obfuscated name the app calls;
// the stand-in draws nothing, so init only starts its clock.
package c.a;

public class c_2 {
	public static void a() { c.a.p.e_2.d(); }
}
