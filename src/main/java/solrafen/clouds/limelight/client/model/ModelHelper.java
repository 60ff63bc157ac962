package solrafen.clouds.limelight.client.model;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Limelight client model helper.
 *
 */
public class ModelHelper {
   /**
    * SimpleDateFormat is not thread-safe, so every use of this shared instance locks on it. Uses
    * the JVM default time zone.
    */
   private static final SimpleDateFormat FORMATTER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

   /**
    * Format server timestamp to human readable string
    *
    * @param pTimestamp  Server timestamp.
    * @return Formatted string.
    */
   public static String formatTs(long pTimestamp) {
      // Long.MIN_VALUE marks an absent timestamp.
      if (pTimestamp == Long.MIN_VALUE) {
         return "n/a";
      }
      synchronized(FORMATTER) {
         return FORMATTER.format(new Date(pTimestamp));
      }
      
   }

}
