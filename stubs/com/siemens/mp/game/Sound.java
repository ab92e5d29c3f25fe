// Stand-in of the phone's own API (com.siemens.mp.game) for its tone generator: it keeps the last
// tone asked for and makes no sound.
package com.siemens.mp.game;

public class Sound {
   public static int frequency;
   public static int duration;

   public static void playTone(int newFrequency, int newDuration) {
      frequency = newFrequency;
      duration = newDuration;
   }
}
