package app.error;

public class ApiException extends Exception {
   public Integer code;
   /**
    * getMessage() still returns null, because no message is passed to the Exception constructor.
    */
   public String message;

   // The code argument is ignored here; the code is always left null.
   public ApiException(String message, Integer code, int defaults) {
      this.message = message;
      this.code = null;
   }

   /**
    * The code is left null.
    */
   public ApiException(String message) {
      this(message, null);
   }

   /**
    * Keeps both values as given; either may be null.
    */
   public ApiException(String message, Integer code) {
      this.message = message;
      this.code = code;
   }
}
