/*
 * Callbacks for a component that starts, resumes, stops and is destroyed.
 */
package unnamed;

public interface LifecycleListener {
	void onStart();
	void onResume();
	void onStop();
	void onDestroy();
}
