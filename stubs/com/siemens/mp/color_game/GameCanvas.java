// Stand-in of the phone's own API (com.siemens.mp.color_game), which no registry serves: it hands on
// to the emulator's MIDP 2.0 GameCanvas.
package com.siemens.mp.color_game;

public abstract class GameCanvas extends javax.microedition.lcdui.game.GameCanvas {
   protected GameCanvas(boolean suppressKeyEvents) {
      super(suppressKeyEvents);
   }
}
