/*
 * Stand-in for the platform: the context of the current request; the host's side sets its user.
 */
package kd.bos.context;

public class RequestContext {

	private static final RequestContext CURRENT = new RequestContext();

	private long currUserId;

	public static RequestContext getOrCreate() {
		return CURRENT;
	}

	public long getCurrUserId() {
		return currUserId;
	}

	public void setCurrUserId(long currUserId) {
		this.currUserId = currUserId;
	}
}
