/*
 * An ApiException with a null code; bit 0 of defaults set drops the message too.
 */
package app.error;

public final class DefaultApiException extends ApiException {
   public DefaultApiException(String message, Integer code, int defaults) {
      super((defaults & 1) != 0 ? null : message, null);
   }
}
