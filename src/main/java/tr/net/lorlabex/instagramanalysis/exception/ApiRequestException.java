/*
 * Checked exception with only the default constructor, carrying no message.
 */
package tr.net.lorlabex.instagramanalysis.exception;

public class ApiRequestException extends Exception {
}
