/*
 * Unchecked wrapper that keeps a conversion failure as its cause.
 */
package de.galbebex.pim.vlbpreisreferenzsplitting.exception;

public class ConvertException extends RuntimeException {

	public ConvertException(Throwable cause) {
		super(cause);
	}
}
