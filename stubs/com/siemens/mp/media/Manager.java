// Stand-in of the phone's own API (com.siemens.mp.media) for its media player: it creates players
// that keep their state and make no sound.
package com.siemens.mp.media;

public class Manager {
   public static Player createPlayer(String locator) {
      return new Player(locator, null);
   }

   public static Player createPlayer(String locator, String device) {
      return new Player(locator, device);
   }
}
