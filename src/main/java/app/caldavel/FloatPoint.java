/*
 * Mutable float x and y pair; toString gives "x, y".
 */
package app.caldavel;

public class FloatPoint {
   public float x;
   public float y;

   @Override
   public String toString() {
      return x + ", " + y;
   }
}
