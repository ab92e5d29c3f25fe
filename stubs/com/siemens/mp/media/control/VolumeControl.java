// Stand-in of the phone's own API (com.siemens.mp.media.control): a player's volume, kept as a level.
package com.siemens.mp.media.control;

public class VolumeControl {
   public int level = 100;

   public void setLevel(int newLevel) {
      this.level = newLevel;
   }
}
