/*
 * Holds a backend reply, as Gson fills it through GlobalGson: a status, the payload, and error
 * details. MixBitApiServiceCallback also builds one by hand to report an expired session.
 */
package com.avos.mixbit.api.datalayer;

/**
 * The backend's reply envelope. pkg holds the payload as raw JSON text or a JsonElement until the
 * caller turns it into its type.
 */
public class ApiResponse {
	/**
	 * Gson matches the status text to these constant names exactly, so the lowercase spelling must
	 * match the server's values.
	 */
	public enum ResultCode {
		success,
		error,
		connection_failure,
		duplicate_entry,
		expired_session,
		invalid_credentials,
		invalid_password,
		invalid_permissions,
		not_found,
		validation_failed
	}

	private ResultCode status;
	/**
	 * Callers convert this to their own type, since it can hold raw JSON text or a JsonElement.
	 */
	private Object pkg;
	private String error;
	private String message;
	private String stacktrace;
	/**
	 * Named as the JSON key, since GlobalGson maps keys to field names unchanged.
	 */
	private Long delta_ms;

	public ResultCode getStatus() {
		return status;
	}

	public void setStatus(ResultCode status) {
		this.status = status;
	}

	public Object getPkg() {
		return pkg;
	}

	public void setPkg(Object pkg) {
		this.pkg = pkg;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public String getMessage() {
		return message;
	}

	public void setStacktrace(String stacktrace) {
		this.stacktrace = stacktrace;
	}

	public Long getDelta_ms() {
		return delta_ms;
	}
}
