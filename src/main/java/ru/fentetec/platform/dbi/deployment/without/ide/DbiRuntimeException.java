/*
 * Unchecked exception for deployer failures; when wrapping a cause it keeps that cause and reuses
 * its message.
 */
package ru.fentetec.platform.dbi.deployment.without.ide;

public class DbiRuntimeException extends RuntimeException {

	public DbiRuntimeException(String message) {
		super(message);
	}

	public DbiRuntimeException(Throwable cause) {
		super(cause.getMessage(), cause);
	}
}
