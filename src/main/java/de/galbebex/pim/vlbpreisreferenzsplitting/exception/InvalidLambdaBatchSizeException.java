/*
 * Unchecked exception thrown when an SQS event does not yield exactly one file entry.
 */
package de.galbebex.pim.vlbpreisreferenzsplitting.exception;

public class InvalidLambdaBatchSizeException extends RuntimeException{
    public InvalidLambdaBatchSizeException(String errorMessage) {
        super(errorMessage);
    }
}
