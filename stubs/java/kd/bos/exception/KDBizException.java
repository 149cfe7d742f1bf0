/*
 * Stand-in for the platform: a business error shown to the user.
 */
package kd.bos.exception;

public class KDBizException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public KDBizException(String message) {
		super(message);
	}

	public KDBizException(Throwable cause, ErrorCode errorCode) {
		super(errorCode.getMessage(), cause);
	}
}
