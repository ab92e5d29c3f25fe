// Stand-in of the phone's own API (com.siemens.mp.game) for a composed melody: it keeps which melody
// plays and makes no sound.
package com.siemens.mp.game;

public class Melody {
   public static Melody playing = null;

   public void play() {
      playing = this;
   }

   public static void stop() {
      playing = null;
   }
}
