// Stand-in of the phone's own API (com.siemens.mp.media) for a sound player: it keeps its locator,
// whether it is realized, prefetched or playing, its loop count and volume, and makes no sound.
package com.siemens.mp.media;

import com.siemens.mp.media.control.VolumeControl;

public class Player {
   public String locator;
   public String device;
   public boolean realized = false;
   public boolean prefetched = false;
   public boolean playing = false;
   public int loopCount = 1;
   public VolumeControl volume = new VolumeControl();

   Player(String newLocator, String newDevice) {
      this.locator = newLocator;
      this.device = newDevice;
   }

   public void realize() {
      this.realized = true;
   }

   public void prefetch() {
      this.prefetched = true;
   }

   public void setLoopCount(int count) {
      this.loopCount = count;
   }

   public void start() {
      this.playing = true;
   }

   public void stop() {
      this.playing = false;
   }

   public Object getControl(String controlType) {
      if(controlType.equals("VolumeControl")) {
         return this.volume;
      }

      return null;
   }
}
