/**
 * Translates device key codes into the small action codes the screens switch on, letting a digit
 * key, a negative code and a small positive code share one result; for example 50, -1 and 1 all
 * give 2.
 */
public final class KeyUtil {
   public static final int screenWidth = 176;
   public static final int screenHeight = 208;
   public static int lastKey;
   public static final int flagOff = 0;
   public static final int flagOn = 1;

   public static int mapKey(int key) {
      switch(key) {
      case 49:
         return 1;
      case 50:
      case -1:
      case 1:
         return 2;
      case 51:
         return 7;
      case 52:
      case -3:
      case 2:
         return 4;
      case 53:
         return 5;
      case -20:
      case -5:
      case 20:
         // In state -5 the select codes give 5 instead of 10.
         if (GameCanvas.currentState == -5) {
            return 5;
         }

         return 10;
      case 54:
      case -4:
      case 5:
         return 6;
      case 55:
         return 11;
      case 56:
      case -2:
      case 6:
         return 8;
      case -22:
      case -6:
      case 22:
         return 10;
      case -21:
      case -7:
      case 21:
         return 3;
      default:
         // Unlisted codes pass through unchanged, so they can equal a mapped result; key 7 and key
         // 51 both give 7.
         return key;
      }
   }

   public static int invertFlag(int flag) {
      // Any value other than 1 gives 1, so 0 becomes 1, 1 becomes 0 and 5 becomes 1.
      return flag == flagOn ? flagOff : flagOn;
   }
}
