// Stand-in of the phone's own API (com.siemens.mp.color_game), which no registry serves: it hands on
// to the emulator's MIDP 2.0 LayerManager.
package com.siemens.mp.color_game;

public class LayerManager extends javax.microedition.lcdui.game.LayerManager {
}
