/*
 * Stand-in for the AppBrain SDK's one-method callback interface (com.appbrain.d.i implements it to
 * receive a loaded Bitmap).
 */
package cmn;

public interface p {
	void a(Object result);
}
