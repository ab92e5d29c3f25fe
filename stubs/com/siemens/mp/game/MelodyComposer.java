// Stand-in of the phone's own API (com.siemens.mp.game) for its melody composer: it keeps the tempo
// and the notes appended and makes no sound.
package com.siemens.mp.game;

import java.util.Vector;

public class MelodyComposer {
   public int bpm;
   public Vector notes = new Vector();

   public void setBPM(int newBpm) {
      this.bpm = newBpm;
   }

   public void appendNote(int note, int length) {
      this.notes.addElement(new int[] {note, length});
   }

   public Melody getMelody() {
      return new Melody();
   }
}
