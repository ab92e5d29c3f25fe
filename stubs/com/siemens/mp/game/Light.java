// Stand-in of the phone's own API (com.siemens.mp.game) for its display light: it keeps whether the
// light is on and lights nothing.
package com.siemens.mp.game;

public class Light {
   public static boolean on = false;

   public static void setLightOn() {
      on = true;
   }

   public static void setLightOff() {
      on = false;
   }
}
