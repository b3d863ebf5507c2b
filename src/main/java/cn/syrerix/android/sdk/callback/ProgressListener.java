/*
 * Callback that reports transfer progress as a count of bytes.
 */
package cn.syrerix.android.sdk.callback;

public interface ProgressListener {
	void transferred(long bytes);
}
