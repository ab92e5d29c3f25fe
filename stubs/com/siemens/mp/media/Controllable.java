// Stand-in of the phone's own API (com.siemens.mp.media): what hands out a player's controls.
package com.siemens.mp.media;

public interface Controllable {
   Object getControl(String controlType);
}
