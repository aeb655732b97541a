/*
 * Stand-in for the shared audio player of an outside library (not served). TODO (reader)
 */
package c.f;

public class b_2 {
	public void c() { }
}
