/*
 * Unchecked wrapper whose message becomes the wrapped exception's toString().
 */
package de.galbebex.pim.vlbpreisreferenzsplitting.exception;

public class SplittingException extends RuntimeException {
	public SplittingException(Exception e) {
		super(e);
	}
}
