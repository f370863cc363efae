/*
 * Receives the host API calls a running script makes (opcode 30). The handler reads the call's
 * arguments with readInt/readString/readBoolean, last pushed first, and may store a result on the
 * call or pause it with setRunning(false) until it calls setRunning(true).
 */
package unnamed;

public interface ApiHandler {
	void callApi(ApiCall call, String name);
}
