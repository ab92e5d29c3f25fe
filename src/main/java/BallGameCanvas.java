/*
 * Runs a brick-breaking game on a Siemens colour GameCanvas. A loader thread shows the splash
 * images and builds the graphics, then a game thread repeatedly calls updateGame and repaints. Key
 * events are folded into the keyState bitmask, and updateGame samples it each frame to steer the
 * paddle and spot fresh fire presses. Game geometry uses field units where 256 is one brick width
 * across or one brick height down, on an 8×11 brick grid, with up to three moving balls, one ball
 * waiting on the paddle and one falling bonus. Bricks and the HUD are drawn incrementally into
 * fieldBuffer, and each paint copies it and overlays the moving sprites.
 */
import com.siemens.mp.color_game.GameCanvas;
import com.siemens.mp.color_game.LayerManager;
import com.siemens.mp.game.Light;
import com.siemens.mp.game.Melody;
import com.siemens.mp.game.MelodyComposer;
import com.siemens.mp.game.Sound;
import com.siemens.mp.media.Manager;
import com.siemens.mp.media.Player;
import com.siemens.mp.media.control.VolumeControl;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Also the Runnable for both worker threads: run chooses the job by comparing the current thread
 * with loaderThread and gameThread.
 */
public class BallGameCanvas extends GameCanvas implements Runnable {
   LayerManager layers;
   Vector objects = new Vector();
   public GameHost host;
   Image frame;
   /**
    * players, playerKinds and soundIds are parallel vectors. Index i holds a MelodyComposer or
    * Player, its kind (1 for a composer, 3 or 5 for a Player) and its sound id, and playSound
    * keeps their sizes equal when it adds or rolls back an entry.
    */
   Vector players = new Vector();
   Vector playerKinds = new Vector();
   Vector soundIds = new Vector();
   /**
    * Passed to each Player's VolumeControl, whose level runs from 0 to 100.
    */
   private int volume = 100;
   /**
    * gameLoop keeps running only while this still refers to the thread executing it, so replacing
    * or clearing it ends the loop.
    */
   public Thread gameThread = null;
   /**
    * Target milliseconds per frame, set from a frame rate by setFrameDelay.
    */
   int frameDelay = 0;
   /**
    * When true, directional game actions set bits 22 to 26 instead of the keypad-equivalent bits.
    * updateGame reads only bits 4, 5 and 6, so those keys then no longer steer or fire.
    */
   public boolean altKeys = false;
   public byte[] dataBytes;
   /**
    * Bits of keyState: bits 0 to 9 are keypad digits, STAR and HASH their keys, 14 and 15 the two
    * soft keys, and 22 to 26 the alternative direction and fire actions.
    */
   public static final int KEY_BIT_0 = 1;
   public static final int KEY_BIT_1 = 2;
   public static final int KEY_BIT_2 = 4;
   public static final int KEY_BIT_3 = 8;
   public static final int KEY_BIT_4 = 16;
   public static final int KEY_BIT_5 = 32;
   public static final int KEY_BIT_6 = 64;
   public static final int KEY_BIT_7 = 128;
   public static final int KEY_BIT_8 = 256;
   public static final int KEY_BIT_9 = 512;
   public static final int KEY_BIT_STAR = 1024;
   public static final int KEY_BIT_HASH = 2048;
   public static final int KEY_BIT_12 = 4096;
   public static final int KEY_BIT_13 = 8192;
   public static final int KEY_BIT_14 = 16384;
   public static final int KEY_BIT_15 = 32768;
   public static final int KEY_BIT_16 = 65536;
   public static final int KEY_BIT_17 = 131072;
   public static final int KEY_BIT_18 = 262144;
   public static final int KEY_BIT_19 = 524288;
   public static final int KEY_BIT_20 = 1048576;
   public static final int KEY_BIT_21 = 2097152;
   public static final int KEY_BIT_22 = 4194304;
   public static final int KEY_BIT_23 = 8388608;
   public static final int KEY_BIT_24 = 16777216;
   public static final int KEY_BIT_25 = 33554432;
   public static final int KEY_BIT_26 = 67108864;
   public static final int ACTION_VALUE_TWO = 2;
   /**
    * Key codes of the two soft keys, read from host values 5000 and 5001 in loadData.
    */
   public int[] softKeyCodes = new int[2];
   protected long keyState;
   Thread loaderThread = null;
   /**
    * Starts at 1, which draws an empty bar. It goes up during loading, reaches 100 when setup ends
    * and is then set to 0, which handleKeys treats as loading finished.
    */
   int loadProgress = 1;
   Image splashImage = null;
   public boolean firstRun = true;
   public int progressColor = 0;
   boolean paused = false;
   boolean introShown = false;
   Image introFrame;
   /**
    * Set in the constructor to the same host object as host.
    */
   GameHost resources;
   /**
    * While true a brick is worth less (2 or 1 points instead of 10 or 5), the score shows 4 digits
    * instead of 5, and background preloading skips progress updates.
    */
   boolean easyMode = true;
   static final int MAX_STAGE = 8;
   static final int BRICK_ROWS = 11;
   static final int SIDE_LIMIT = 3;
   static final int FRAME_MS = 100;
   static final int BRICK_SIZE = 16;
   static final int STATE_1 = 1;
   static final int STATE_2 = 2;
   static final int STATE_3 = 3;
   static final int STATE_4 = 4;
   static final int STATE_5 = 5;
   static final int SPRITE_LIMIT = 5;
   /**
    * Empty space between the bottom brick row and the screen floor, in vertical field units; the
    * floor of play is at 2816 + fieldOffsetY.
    */
   int fieldOffsetY;
   /**
    * Pixel size of one brick. Every conversion between field units and pixels scales by brickW /
    * 256 across and brickH / 256 down.
    */
   int brickW;
   int brickH;
   int screenX;
   int screenY;
   int fieldWidth;
   int fieldHeight;
   /**
    * Top-left pixel of the HUD border inside fieldBuffer; the score, level and lives positions are
    * offsets from it.
    */
   int borderX;
   int borderY;
   int scratchX;
   int scratchY;
   int scoreX;
   int scoreY;
   int levelX;
   int levelY;
   int livesX;
   int livesY;
   int score;
   int levelNumber;
   int backgroundCount;
   int lives;
   /**
    * Set whenever score, lives or level change, so paintGame redraws the HUD numbers into
    * fieldBuffer only then.
    */
   boolean dirty = true;
   /**
    * 0 when no bonus is falling, otherwise 1 to 5 selecting bonusImages[bonusType - 1]; bonusX and
    * bonusY hold its top-left in field units.
    */
   int bonusType;
   int bonusX;
   int bonusY;
   /**
    * 0 is normal, 3 makes the paddle catch balls, and 4 and 5 use paddle frames 0 and 2. modeTimer
    * counts the updateGame calls left before the mode reverts.
    */
   int paddleMode;
   int modeTimer;
   static final int HUD_HEIGHT = 20;
   /**
    * 0 when no ball waits on the paddle, 1 when one waits at the right end, -1 at the left end.
    */
   int attachedSide;
   /**
    * Eight columns by eleven rows, index col + row * 8. Value 0 is empty, 1 to 16 disappear on one
    * hit, and 17 to 28 lose 8 per hit.
    */
   byte[] bricks = new byte[88];
   int bricksLeft;
   /**
    * Paddle centre in horizontal field units, from 0 to 2048. paddleHalfW is half its width in
    * those units, while paddleHalfH holds the whole image height in vertical units.
    */
   int paddleX;
   int paddleHalfW;
   int paddleHalfH;
   /**
    * Largest paddle movement per update, in horizontal field units: 128 is half a brick.
    */
   int maxSpeed = 128;
   int paddleVelocity;
   /**
    * Only the first 16 entries are loaded; loadImages makes entries 16 to 27 point at entries 8 to
    * 15.
    */
   Image[] brickImages = new Image[28];
   Image digitsSheet;
   Image ballImage;
   Image paddleImage;
   Image[] paddleFrames = new Image[3];
   Image spareImage;
   Image hudImage;
   Image borderImage;
   /**
    * Off-screen image holding background, bricks and HUD border; only changed cells are redrawn
    * into it through fieldGraphics.
    */
   Image fieldBuffer;
   Image[] bonusImages = new Image[5];
   Image currentBackground;
   /**
    * Filled only on a 176×208 screen, where every background is preloaded.
    */
   Image[] bgFrames;
   Graphics fieldGraphics;
   // four ints per ball: x, y, dx, dy in 1/256 brick units
   int[] ballData = new int[12];
   /**
    * Number of balls in flight, at most 3, using the first ballCount * 4 entries of ballData.
    */
   int ballCount;
   /**
    * Ball half-size in field units, used for all wall, brick and paddle overlap tests.
    */
   int ballHalfW;
   int ballHalfH;
   /**
    * Target value of |dx| + |dy| * brickH / brickW for each ball per sub-step; startLevel sets it
    * from the level.
    */
   int ballSpeed;
   int baseSpeed = 20;
   int speedStep;
   /**
    * True when the border image is wider than tall; the HUD then sits below the field, otherwise
    * to its right.
    */
   boolean wideScreen;
   /**
    * Latched by a fresh fire press and consumed by the next updateGame.
    */
   boolean firePressed = false;
   int inputDir = 0;
   int levelDone = 0;
   /**
    * keys starts at -1, so on the first update prevKeys has every bit set and no key counts as
    * newly pressed.
    */
   long prevKeys;
   long pressedKeys;
   long keys = -1L;

   public void setHost(GameHost newHost) {
      this.host = newHost;
   }

   public void paint(Graphics g) {
      this.paintGame(g);
   }

   public void playTone(int frequency, int duration) {
      Sound.playTone(frequency, duration);
   }

   /**
    * Builds a melody from a byte array: a two-byte tempo, then pairs of note and length bytes.
    */
   private MelodyComposer buildComposer(byte[] data) {
      MelodyComposer composer = new MelodyComposer();
      int pos = 0;
      // The tempo is big-endian, so bytes 0x00 0x78 give 120 BPM.
      composer.setBPM(data[pos++] << 8 | data[pos++] & 255);

      try {
         // Bytes are read as unsigned pairs. An odd trailing byte throws out of bounds, which the
         // catch absorbs, keeping the notes appended so far.
         while(pos < data.length) {
            composer.appendNote(data[pos++] & 255, data[pos++] & 255);
         }
      } catch (Exception e) {
      }

      return composer;
   }

   public void playSoundOnce(int soundId) {
      this.playSound(soundId, false);
   }

   /**
    * Plays one sound at a time. A cached id reuses its stored composer or Player; an unseen id is
    * loaded from a resource file or host data, cached and started.
    */
   public void playSound(int soundId, boolean loop) {
      if(this.host.soundOn) {
         // Stops every cached sound first, so starting a new one always silences the previous one.
         this.stopSounds();
         if(this.soundIds.indexOf(new Integer(soundId)) > -1) {
            int kind = ((Integer)this.playerKinds.elementAt(this.soundIds.indexOf(new Integer(soundId)))).intValue();

            try {
               if(kind == 1) {
                  ((MelodyComposer)this.players.elementAt(this.soundIds.indexOf(new Integer(soundId)))).getMelody().play();
               } else if(kind == 3 || kind == 5) {
                  Player player = (Player)this.players.elementAt(this.soundIds.indexOf(new Integer(soundId)));
                  VolumeControl control = (VolumeControl)player.getControl("VolumeControl");
                  if(control != null) {
                     control.setLevel(this.volume);
                  }

                  // A loop count of -1 repeats until stopped; 1 plays once.
                  player.setLoopCount(loop?-1:1);
                  player.start();
               }
            } catch (Exception e) {
            }
         } else {
            // Looks for a resource file in the order .mid, .mmf, .mel, named from the id in
            // upper-case hex: id 80 gives "/_50.mid".
            try {
               String extension = "";
               if(this.getClass().getResourceAsStream("/_" + Integer.toHexString(soundId).toUpperCase() + ".mid") != null) {
                  extension = "mid";
               }

               if(extension.equals("") && this.getClass().getResourceAsStream("/_" + Integer.toHexString(soundId).toUpperCase() + ".mmf") != null) {
                  extension = "mmf";
               }

               if(extension.equals("") && this.getClass().getResourceAsStream("/_" + Integer.toHexString(soundId).toUpperCase() + ".mel") != null) {
                  extension = "mel";
               }

               if(!extension.equals("")) {
                  // The id and kind are added before the player exists, so every failure path must
                  // remove them again to keep the three vectors the same length.
                  this.soundIds.addElement(new Integer(soundId));
                  if(extension.equals("mel")) {
                     this.playerKinds.addElement(new Integer(1));
                     // A .mel file is read fully into memory and turned into a composer, not
                     // handed to a Player.
                     DataInputStream input = new DataInputStream(this.getClass().getResourceAsStream("/_" + Integer.toHexString(soundId).toUpperCase() + ".mel"));
                     ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                     int read = -1;

                     while((read = input.read()) != -1) {
                        buffer.write(read);
                     }

                     input.close();
                     byte[] data = buffer.toByteArray();
                     buffer.close();
                     MelodyComposer composer = this.buildComposer(data);
                     this.players.addElement(composer);
                     composer.getMelody().play();
                     return;
                  }

                  this.playerKinds.addElement(new Integer(extension.equals("mid")?3:5));
                  Player player;
                  try {
                     // This locator has no leading slash, unlike the getResourceAsStream names
                     // above.
                     player = Manager.createPlayer("_" + Integer.toHexString(soundId).toUpperCase() + "." + extension);
                  } catch (Exception e) {
                     this.playerKinds.removeElementAt(this.playerKinds.size() - 1);
                     this.soundIds.removeElementAt(this.soundIds.size() - 1);
                     return;
                  }

                  // realize and prefetch run before starting, so later replays from the cache can
                  // start at once.
                  player.realize();
                  player.prefetch();
                  VolumeControl control = (VolumeControl)player.getControl("VolumeControl");
                  if(control != null) {
                     control.setLevel(this.volume);
                  }

                  this.players.addElement(player);
                  player.setLoopCount(loop?-1:1);
                  player.start();
               } else {
                  // With no resource file, the raw sound data comes from the host, and
                  // host.soundType decides whether it becomes a composer (kind 1) or a MIDI
                  // Player.
                  byte[] data = GameHost.loadBytes(soundId);
                  if(data != null) {
                     int kind = this.host.soundType();
                     this.soundIds.addElement(new Integer(soundId));
                     this.playerKinds.addElement(new Integer(kind));
                     if(kind == 1) {
                        MelodyComposer composer = this.buildComposer(data);
                        this.players.addElement(composer);
                        composer.getMelody().play();
                     } else {
                        Player player;
                        try {
                           player = Manager.createPlayer(GameHost.soundUrl(soundId), "device://midi");
                        } catch (Exception e) {
                           this.playerKinds.removeElementAt(this.playerKinds.size() - 1);
                           this.soundIds.removeElementAt(this.soundIds.size() - 1);
                           return;
                        }

                        player.realize();
                        player.prefetch();
                        VolumeControl control = (VolumeControl)player.getControl("VolumeControl");
                        if(control != null) {
                           control.setLevel(this.volume);
                        }

                        this.players.addElement(player);
                        player.setLoopCount(loop?-1:1);
                        player.start();
                     }
                  }
               }
            } catch (Exception e) {
               // Any failure after an id was added trims soundIds and playerKinds back to the
               // number of players, which drops the half-made entry and keeps indexes aligned.
               this.soundIds.setSize(this.players.size());
               this.playerKinds.setSize(this.players.size());
            }
         }

      }
   }

   /**
    * Walks every cached entry. Composers are stopped through the static Melody.stop, Players one
    * by one, and errors from either are ignored.
    */
   public void stopSounds() {
      for(int i = 0; i < this.soundIds.size(); ++i) {
         int kind = ((Integer)this.playerKinds.elementAt(i)).intValue();

         try {
            if(kind == 1) {
               ((MelodyComposer)this.players.elementAt(i)).getMelody();
               Melody.stop();
            } else if(kind == 3 || kind == 5) {
               ((Player)this.players.elementAt(i)).stop();
            }
         } catch (Exception e) {
         }
      }

   }

   public void setLight(boolean on) {
      if(on) {
         Light.setLightOn();
      } else {
         Light.setLightOff();
      }

   }

   /**
    * Stores the host, loads data block 5 and reads the two soft key codes.
    */
   public void loadData(GameHost newHost) {
      this.setHost(newHost);
      this.dataBytes = GameHost.loadBytes(5);

      for(int t = 0; t < 2; ++t) {
         this.softKeyCodes[t] = newHost.getValue(5000 + t);
         // The host returns codes as unsigned 16-bit values, so 65530 becomes -6 here.
         if(this.softKeyCodes[t] > 32767) {
            this.softKeyCodes[t] -= 65536;
         }
      }

   }

   /**
    * 12 fps gives 83 ms. An fps of 0 throws ArithmeticException.
    */
   public void setFrameDelay(int fps) {
      this.frameDelay = 1000 / fps;
   }

   /**
    * Runs one update and a synchronous repaint per iteration until stopThread or a new startThread
    * replaces gameThread.
    */
   public void gameLoop() {
      long lastTime = System.currentTimeMillis();

      while(Thread.currentThread() == this.gameThread && this.gameThread != null) {
         long now = System.currentTimeMillis();
         int elapsed = (int)(now - lastTime);
         lastTime = now;
         this.updateGame(elapsed);
         this.repaint();
         this.serviceRepaints();

         try {
            // Sleeps for what is left of the frame but at least 5 ms: with frameDelay 83 and 30 ms
            // of work it sleeps 53 ms.
            Thread.sleep(Math.max(5L, this.frameDelay - (System.currentTimeMillis() - now)));
         } catch (Exception e) {
         }
      }

   }

   /**
    * Called at the end of every keyReleased with the new mask.
    */
   public void onKeyStateChanged(long state) {
   }

   public long getKeyState() {
      return this.keyState;
   }

   /**
    * Keypad codes are checked before game actions, so keypad 2, 4, 5, 6 and 8 set the same bits as
    * the non-alt directions and fire.
    */
   public void keyPressed(int keyCode) {
      int action = 0;
      if(keyCode == Canvas.KEY_NUM0) {
         this.keyState |= KEY_BIT_0;
      } else if(keyCode == Canvas.KEY_NUM1) {
         this.keyState |= KEY_BIT_1;
      } else if(keyCode == Canvas.KEY_NUM2) {
         this.keyState |= KEY_BIT_2;
      } else if(keyCode == Canvas.KEY_NUM3) {
         this.keyState |= KEY_BIT_3;
      } else if(keyCode == Canvas.KEY_NUM4) {
         this.keyState |= KEY_BIT_4;
      } else if(keyCode == Canvas.KEY_NUM5) {
         this.keyState |= KEY_BIT_5;
      } else if(keyCode == Canvas.KEY_NUM6) {
         this.keyState |= KEY_BIT_6;
      } else if(keyCode == Canvas.KEY_NUM7) {
         this.keyState |= KEY_BIT_7;
      } else if(keyCode == Canvas.KEY_NUM8) {
         this.keyState |= KEY_BIT_8;
      } else if(keyCode == Canvas.KEY_NUM9) {
         this.keyState |= KEY_BIT_9;
      } else if(keyCode == Canvas.KEY_POUND) {
         this.keyState |= KEY_BIT_HASH;
      } else if(keyCode == Canvas.KEY_STAR) {
         this.keyState |= KEY_BIT_STAR;
      } else if(keyCode == this.softKeyCodes[0]) {
         this.keyState |= KEY_BIT_14;
      } else if(keyCode == this.softKeyCodes[1]) {
         this.keyState |= KEY_BIT_15;
      } else {
         try {
            action = this.getGameAction(keyCode);
         } catch (Exception e) {
         }

         if(action == Canvas.LEFT) {
            if(this.altKeys) {
               this.keyState |= KEY_BIT_22;
            } else {
               this.keyState |= KEY_BIT_4;
            }
         } else if(action == Canvas.RIGHT) {
            if(this.altKeys) {
               this.keyState |= KEY_BIT_23;
            } else {
               this.keyState |= KEY_BIT_6;
            }
         } else if(action == Canvas.UP) {
            if(this.altKeys) {
               this.keyState |= KEY_BIT_24;
            } else {
               this.keyState |= KEY_BIT_2;
            }
         } else if(action == Canvas.DOWN) {
            if(this.altKeys) {
               this.keyState |= KEY_BIT_25;
            } else {
               this.keyState |= KEY_BIT_8;
            }
         } else if(action == Canvas.FIRE) {
            if(this.altKeys) {
               this.keyState |= KEY_BIT_26;
            } else {
               this.keyState |= KEY_BIT_5;
            }
         }
      }

      // Key handling runs only while at least one known key bit is set.
      if(this.keyState != 0L) {
         this.processKeys(this.keyState);
      }

   }

   /**
    * Clears both the game-action bit and the keypad bit, so a key that is both a keypad digit and
    * a direction is fully released.
    */
   public final void keyReleased(int keyCode) {
      int action = 0;

      try {
         action = this.getGameAction(keyCode);
      } catch (Exception e) {
      }

      if(action == Canvas.LEFT) {
         if(this.altKeys) {
            this.keyState &= ~KEY_BIT_22;
         } else {
            this.keyState &= ~KEY_BIT_4;
         }
      } else if(action == Canvas.RIGHT) {
         if(this.altKeys) {
            this.keyState &= ~KEY_BIT_23;
         } else {
            this.keyState &= ~KEY_BIT_6;
         }
      } else if(action == Canvas.UP) {
         if(this.altKeys) {
            this.keyState &= ~KEY_BIT_24;
         } else {
            this.keyState &= ~KEY_BIT_2;
         }
      } else if(action == Canvas.DOWN) {
         if(this.altKeys) {
            this.keyState &= ~KEY_BIT_25;
         } else {
            this.keyState &= ~KEY_BIT_8;
         }
      } else if(action == Canvas.FIRE) {
         if(this.altKeys) {
            this.keyState &= ~KEY_BIT_26;
         } else {
            this.keyState &= ~KEY_BIT_5;
         }
      }

      if(keyCode == Canvas.KEY_NUM0) {
         this.keyState &= ~KEY_BIT_0;
      } else if(keyCode == Canvas.KEY_NUM1) {
         this.keyState &= ~KEY_BIT_1;
      } else if(keyCode == Canvas.KEY_NUM2) {
         this.keyState &= ~KEY_BIT_2;
      } else if(keyCode == Canvas.KEY_NUM3) {
         this.keyState &= ~KEY_BIT_3;
      } else if(keyCode == Canvas.KEY_NUM4) {
         this.keyState &= ~KEY_BIT_4;
      } else if(keyCode == Canvas.KEY_NUM5) {
         this.keyState &= ~KEY_BIT_5;
      } else if(keyCode == Canvas.KEY_NUM6) {
         this.keyState &= ~KEY_BIT_6;
      } else if(keyCode == Canvas.KEY_NUM7) {
         this.keyState &= ~KEY_BIT_7;
      } else if(keyCode == Canvas.KEY_NUM8) {
         this.keyState &= ~KEY_BIT_8;
      } else if(keyCode == Canvas.KEY_NUM9) {
         this.keyState &= ~KEY_BIT_9;
      } else if(keyCode == Canvas.KEY_POUND) {
         this.keyState &= ~KEY_BIT_HASH;
      } else if(keyCode == Canvas.KEY_STAR) {
         this.keyState &= ~KEY_BIT_STAR;
      } else if(keyCode == this.softKeyCodes[0]) {
         this.keyState &= ~KEY_BIT_14;
      } else if(keyCode == this.softKeyCodes[1]) {
         this.keyState &= ~KEY_BIT_15;
      }

      this.onKeyStateChanged(this.keyState);
   }

   public BallGameCanvas(GameHost newHost) {
      // false keeps normal key events, so keyPressed and keyReleased are called.
      super(false);
      // speedStep is 20 / 8 = 2, the per-level increase of ballSpeed.
      this.speedStep = this.baseSpeed / 8;
      this.init(newHost);
      this.resources = newHost;
   }

   public void init(GameHost newHost) {
      this.loadData(newHost);
   }

   public void processKeys(long state) {
      this.handleKeys(state);
   }

   /**
    * Lets the player leave a loading phase. In phase 7 any key does it, in other phases only the
    * first soft key (bit 14), and in both cases only once loadProgress is 0.
    */
   public void handleKeys(long state) {
      if(this.host.phase == 7) {
         if(this.loadProgress == 0) {
            this.host.setState(1);
         }

         // keyState is cleared so the key that ended the phase does not carry into the next
         // screen.
         this.keyState = 0L;
         this.keyReleased((int)state);
      } else if((state & KEY_BIT_14) > 0L) {
         if(this.loadProgress == 0) {
            this.host.setState(1);
         }

         this.keyState = 0L;
         this.keyReleased((int)state);
      }

   }

   /**
    * The first call starts the loader thread for the intro; every later call starts a fresh game
    * thread.
    */
   public void startThread() {
      if(this.firstRun) {
         this.firstRun = false;
         this.loaderThread = new Thread(this);
         this.loaderThread.start();
      } else {
         this.loaderThread = null;
         this.gameThread = new Thread(this);
         this.gameThread.start();
      }

   }

   /**
    * gameLoop notices the cleared reference on its next iteration; showIntro does not check it and
    * runs to its end.
    */
   public void stopThread() {
      this.gameThread = null;
      this.loaderThread = null;
   }

   public void run() {
      Thread current = Thread.currentThread();
      if(current == this.loaderThread) {
         this.showIntro();
      } else if(current == this.gameThread) {
         // The intro images are dropped and memory reclaimed before the game loop starts.
         this.splashImage = null;
         this.introFrame = null;
         System.gc();
         this.gameLoop();
      }

   }

   /**
    * Shows image 0 for two seconds once per canvas, then loads image 2 as the loading screen and
    * runs setupGraphics once per host.
    */
   public void showIntro() {
      try {
         if(!this.introShown) {
            this.splashImage = this.host.loadImage(0);
            if(this.splashImage != null) {
               this.repaint();
               Thread.sleep(2000L);
            }

            this.introShown = true;
         }
      } catch (Exception e) {
      }

      this.splashImage = this.host.loadImage(2);
      this.introFrame = Image.createImage(this.getWidth(), 4);
      // Copies the bottom four pixel rows of a screen-high image into a strip, which paintLoading
      // later draws over the progress bar to clear it.
      this.introFrame.getGraphics().drawImage(this.splashImage, 0, -this.getHeight() + 4, 20);
      this.repaint();
      if(!this.host.ready) {
         this.setupGraphics();
         this.host.ready = true;
      }

      System.out.println("intro komplett");
   }

   /**
    * Repaints synchronously and pauses 10 ms so the bar visibly advances between loading steps.
    */
   public void setLoadProgress(int progress) {
      this.loadProgress = progress;
      this.repaint();
      this.serviceRepaints();

      try {
         Thread.sleep(10L);
      } catch (Exception e) {
      }

   }

   /**
    * Paints only while the host screen is 7.
    */
   public void paintLoading(Graphics g) {
      g.setClip(0, 0, this.getWidth(), this.getHeight());
      if(this.host.screen == 7) {
         if(this.splashImage != null) {
            g.setColor(0);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
            g.drawImage(this.splashImage, (this.getWidth() - this.splashImage.getWidth()) / 2, (this.getHeight() - this.splashImage.getHeight()) / 2, 20);
            // The splash is drawn once and then dropped; later repaints only update the bar.
            this.splashImage = null;
         }

         if(this.loadProgress == 100) {
            if(this.introFrame != null) {
               g.drawImage(this.introFrame, 0, this.getHeight() - 4, 4 | 16);
            }
         } else if(this.loadProgress > 0) {
            g.setColor(this.progressColor);
            // Width is (progress - 1) percent of the screen: 50 on a 176-pixel screen gives 49 *
            // 176 / 100 = 86 pixels.
            g.fillRect(0, this.getHeight() - 4, (this.loadProgress - 1) * this.getWidth() / 100, 4);
         }

      }
   }

   public void playSoundIfOn(int soundId) {
      if(this.host.soundOn) {
         this.playSoundOnce(soundId);
      }

   }

   public int getScore() {
      return this.score;
   }

   /**
    * Loads paddle frames 74 to 76, digits 77, border 78, ball 79, bricks 16 to 31 and bonuses 33
    * to 37 from the host.
    */
   public void loadImages() {
      int i;
      for(i = 0; i < 3; ++i) {
         this.paddleFrames[i] = this.resources.loadImage(74 + i);
      }

      this.digitsSheet = this.resources.loadImage(77);
      this.borderImage = this.resources.loadImage(78);
      this.ballImage = this.resources.loadImage(79);

      for(i = 0; i < 16; ++i) {
         this.brickImages[i] = this.resources.loadImage(16 + i);
      }

      // For example, brick type 20 uses brickImages[19], which is brickImages[8 + 3], the same
      // image as type 12.
      for(i = 16; i < 28; ++i) {
         this.brickImages[i] = this.brickImages[8 + i % 8];
      }

      for(i = 0; i < 5; ++i) {
         this.bonusImages[i] = this.resources.loadImage(33 + i);
      }

   }

   /**
    * Converts the frame's pixel size to field units. A 32-pixel paddle with 16-pixel bricks gives
    * paddleHalfW 128 * 32 / 16 = 256; a 4-pixel height with 8-pixel bricks gives paddleHalfH (1024
    * + 128) / 8 = 144.
    */
   void setPlayerFrame(int frameIndex) {
      this.paddleImage = this.paddleFrames[frameIndex];
      this.paddleHalfW = 128 * this.paddleImage.getWidth() / this.brickW;
      this.paddleHalfH = (256 * this.paddleImage.getHeight() + 128) / this.brickH;
   }

   /**
    * Advances the level, picks its background, resets balls, bonus and paddle, builds a symmetric
    * brick layout and redraws the whole field.
    */
   void startLevel() {
      ++this.levelNumber;
      if(this.getWidth() == 176 && this.getHeight() == 208) {
         // Backgrounds cycle through backgroundCount images, so level backgroundCount + 1 reuses
         // the first. On 176x208 they come from bgFrames, preloaded in setupGraphics.
         this.currentBackground = this.bgFrames[(this.levelNumber - 1) % this.backgroundCount];
      } else {
         this.currentBackground = this.resources.loadImage(48 + (this.levelNumber - 1) % this.backgroundCount);
      }

      // If the host gives no image, the background is read straight from a resource named by its
      // decimal index.
      if(this.currentBackground == null) {
         try {
            this.currentBackground = Image.createImage("/_" + (48 + (this.levelNumber - 1) % this.backgroundCount) + ".png");
         } catch (Exception e) {
         }
      }

      // Ball speed grows by speedStep (2) per level: 20 at level 1 and 28 at level 5.
      this.ballSpeed = this.baseSpeed + this.speedStep * (this.levelNumber - 1);
      this.ballCount = 0;
      this.attachedSide = 1;
      this.paddleMode = 0;
      this.modeTimer = 0;
      this.bonusType = 0;
      this.setPlayerFrame(1);
      // 1024 is the middle of the 2048-wide field.
      this.paddleX = 1024;

      int row;
      int col;
      int value;
      // fill the top-left quarter randomly, then mirror it horizontally and vertically
      for(row = 0; row < 6; ++row) {
         for(col = 0; col < 4; ++col) {
            // Base brick values come from two random draws. The next test adds 12 when a draw
            // scaled by levelNumber * 200 beats one scaled by 1000, so stronger bricks appear more
            // as levels rise.
            value = GameHost.random(2) * 4 + 1 + GameHost.random(4);
            if(GameHost.random(this.levelNumber * 200) > GameHost.random(1000)) {
               value += 12;
            }

            // The outer row and column of the quarter are cleared more often than rows and columns
            // 1.
            if(row == 0 && GameHost.random(3) == 0) {
               value = 0;
            }

            if(col == 0 && GameHost.random(3) == 0) {
               value = 0;
            }

            if(row == 1 && GameHost.random(8) == 0) {
               value = 0;
            }

            if(col == 1 && GameHost.random(8) == 0) {
               value = 0;
            }

            this.bricks[col + row * 8] = (byte)value;
         }
      }

      // Mirrors across the vertical centre line: column 0 is copied to 7, column 3 to 4.
      for(row = 0; row < 6; ++row) {
         for(col = 0; col < 4; ++col) {
            this.bricks[7 - col + row * 8] = this.bricks[col + row * 8];
         }
      }

      // Mirrors rows 0 to 4 onto rows 10 to 6; row 5 is the middle row and stays as filled.
      for(row = 0; row < 5; ++row) {
         for(col = 0; col < 8; ++col) {
            this.bricks[col + (10 - row) * 8] = this.bricks[col + row * 8];
         }
      }

      this.bricksLeft = 0;

      // The level ends when bricksLeft reaches 0, so it must count every non-zero cell after
      // mirroring.
      for(row = 0; row < 11; ++row) {
         for(col = 0; col < 8; ++col) {
            if(this.bricks[col + row * 8] != 0) {
               ++this.bricksLeft;
            }
         }
      }

      this.dirty = true;
      this.drawField();
   }

   /**
    * Launches the ball waiting at the paddle end, if there is one and fewer than three are in
    * flight, then sets the side where the next ball waits. side 0 means none waits.
    */
   void queueBall(int side) {
      if(this.attachedSide != 0 && this.ballCount < 3) {
         int base = this.ballCount * 4;
         this.ballData[base + 0] = this.paddleX + this.paddleHalfW * this.attachedSide;
         // Starts the ball just above the paddle top at the end it waited on.
         this.ballData[base + 1] = 2816 + this.fieldOffsetY - this.paddleHalfH;
         this.ballData[base + 2] = 32 * this.attachedSide;
         // Scaling dy by brickW / brickH gives equal pixel speed both ways, so the launch is at
         // 45° upward toward the waiting side.
         this.ballData[base + 3] = -32 * this.brickW / this.brickH;
         ++this.ballCount;
      }

      this.attachedSide = side;
   }

   /**
    * Draws value right-aligned in digits places with leading zeros, dropping higher digits; 1234
    * in 5 places shows 01234.
    */
   void drawNumber(Graphics g, int x, int y, int value, int digits) {
      int digitHeight = this.digitsSheet.getHeight() / 10;
      int digitWidth = this.digitsSheet.getWidth();
      g.setClip(x, y, digitWidth * 5, digitHeight);

      for(int i = digits - 1; i >= 0; --i) {
         // The digits sheet is one column of ten glyphs, and digit d is on row (d + 9) % 10, so 7
         // is on row 6 and 0 on row 9.
         g.drawImage(this.digitsSheet, x + i * digitWidth, y - digitHeight * ((value + 9) % 10), 0);
         value /= 10;
      }

      g.setClip(0, 0, this.getWidth(), this.getHeight());
   }

   /**
    * Repaints one cell of fieldBuffer: black fill, then the background section behind it, then the
    * brick image for type, or nothing for 0.
    */
   void drawBrick(int col, int row, int type) {
      this.fieldGraphics.setColor(0, 0, 0);
      this.fieldGraphics.fillRect(col * this.brickW, row * this.brickH, this.brickImages[0].getWidth(), this.brickImages[0].getHeight());
      // On a 101-pixel-wide screen the clip reaches one pixel further right and down.
      if(this.getWidth() == 101) {
         this.fieldGraphics.setClip(col * this.brickW, row * this.brickH, this.brickImages[0].getWidth() + 1, this.brickImages[0].getHeight() + 1);
      } else {
         this.fieldGraphics.setClip(col * this.brickW, row * this.brickH, this.brickImages[0].getWidth(), this.brickImages[0].getHeight());
      }

      // Must match drawField's placement: centred in the buffer and moved left by half the border
      // width when the border is on the right.
      int offsetX = (this.fieldBuffer.getWidth() - this.currentBackground.getWidth()) / 2;
      if(!this.wideScreen) {
         offsetX -= this.borderImage.getWidth() / 2;
      }

      this.fieldGraphics.drawImage(this.currentBackground, offsetX, 0, 0);
      if(type != 0) {
         this.fieldGraphics.drawImage(this.brickImages[type - 1], col * this.brickW, row * this.brickH, 0);
      }

      // The clip is reset to screen size because later drawing into fieldBuffer assumes no clip.
      this.fieldGraphics.setClip(0, 0, this.getWidth(), this.getHeight());
   }

   /**
    * Full redraw of background and all 88 cells; drawBrick handles the per-hit updates afterwards.
    */
   void drawField() {
      this.fieldGraphics.setColor(0, 0, 0);
      this.fieldGraphics.fillRect(0, 0, this.fieldBuffer.getWidth(), this.fieldBuffer.getHeight());
      this.fieldGraphics.setColor(0);
      this.fieldGraphics.drawImage(this.currentBackground, (this.fieldBuffer.getWidth() - this.currentBackground.getWidth()) / 2 - (this.wideScreen?0:this.borderImage.getWidth() / 2), 0, 0);

      for(int row = 0; row < 11; ++row) {
         for(int col = 0; col < 8; ++col) {
            this.drawBrick(col, row, this.bricks[row * 8 + col]);
         }
      }

   }

   /**
    * One-time setup after loading: derives brick and ball sizes, field layout, HUD positions and
    * the off-screen buffer.
    */
   public void setupGraphics() {
      System.gc();
      this.loadImages();
      this.brickW = this.brickImages[0].getWidth();
      this.brickH = this.brickImages[0].getHeight();
      // Plays each game sound once and stops it, so their players are created and cached before
      // play; this happens only when sound is on.
      this.playSoundIfOn(80);
      this.playSoundIfOn(81);
      this.playSoundIfOn(82);
      this.stopSounds();
      this.screenX = 0;
      this.screenY = 0;
      this.fieldWidth = 8 * this.brickW;
      this.wideScreen = this.borderImage.getWidth() > this.borderImage.getHeight();
      this.fieldHeight = this.getHeight();
      if(this.wideScreen) {
         this.fieldHeight -= this.borderImage.getHeight();
      }

      // Free space below the bricks in vertical field units: with fieldHeight 200 and brickH 16,
      // (200 - 176) << 8 / 16 = 384, one and a half bricks.
      this.fieldOffsetY = (this.fieldHeight - 11 * this.brickH << 8) / this.brickH;
      // borderX and borderY hold the border's top-left corner, and the HUD positions are
      // offsets from it.
      if(this.wideScreen) {
         this.borderX = this.screenX;
         this.borderY = this.fieldHeight;
      } else {
         this.borderX = this.fieldWidth;
         this.borderY = this.screenY;
      }

      // With a 7-pixel ball and 16-pixel bricks this is 128 * 6 / 16 = 48. The next line converts
      // the same pixel size to vertical units.
      this.ballHalfW = 128 * (this.ballImage.getWidth() - 1) / this.brickW;
      this.ballHalfH = this.ballHalfW * this.brickW / this.brickH;
      this.setPlayerFrame(1);
      this.scoreX = this.borderX + this.resources.getValue(1);
      this.scoreY = this.borderY + this.resources.getValue(2);
      this.levelX = this.borderX + this.resources.getValue(3);
      this.levelY = this.borderY + this.resources.getValue(4);
      this.livesX = this.borderX + this.resources.getValue(5);
      this.livesY = this.borderY + this.resources.getValue(6);
      this.backgroundCount = this.resources.getValue(7);
      if(this.getWidth() == 176 && this.getHeight() == 208) {
         this.bgFrames = new Image[this.backgroundCount];

         for(int i = 0; i < this.backgroundCount; ++i) {
            if(!this.easyMode) {
               // With 4 backgrounds the bar goes 19, 39, 59, 79 percent.
               this.setLoadProgress((i + 1) * 99 / (this.backgroundCount + 1));
            }

            this.bgFrames[i] = this.resources.loadImage(48 + i);
         }
      }

      // The buffer also holds the border strip, below the field when wide and to its right
      // otherwise.
      if(this.wideScreen) {
         this.fieldBuffer = Image.createImage(this.fieldWidth, this.fieldHeight + this.borderImage.getHeight());
      } else {
         this.fieldBuffer = Image.createImage(this.fieldWidth + this.borderImage.getWidth(), this.fieldHeight);
      }

      this.fieldGraphics = this.fieldBuffer.getGraphics();
      this.setFrameDelay(12);
      // 100 swaps the bar for the saved strip; the following 0 marks loading finished, which
      // handleKeys waits for.
      this.setLoadProgress(100);
      this.setLoadProgress(0);
   }

   /**
    * levelNumber starts at 0 because startLevel increments it before use.
    */
   public void startGame() {
      this.score = 0;
      this.levelNumber = 0;
      this.lives = 3;
      this.startLevel();
   }

   public void resume() {
      this.startThread();
   }

   public void pause() {
      this.stopThread();
   }

   /**
    * Advances one frame: paddle from keys, then four movement sub-steps per ball with wall, brick
    * and paddle collisions, then timers, the falling bonus, ball cleanup, life loss and level end.
    */
   public void updateGame(long elapsed) {
      this.prevKeys = this.keys;
      this.keys = this.getKeyState();
      // Bits set now but not in the previous frame, so holding fire does not relaunch each frame.
      this.pressedKeys = this.keys & ~this.prevKeys;
      this.inputDir = 0;
      if((this.keys & KEY_BIT_6) != 0L) {
         this.inputDir = 1;
      }

      // Left is tested last, so it wins when both directions are held.
      if((this.keys & KEY_BIT_4) != 0L) {
         this.inputDir = -1;
      }

      // Only a fresh press of key 5 or fire sets firePressed. That launches the waiting ball or,
      // after a cleared level, starts the next one.
      if((this.pressedKeys & KEY_BIT_5) != 0L) {
         this.firePressed = true;
      }

      // Velocity decays by a quarter and gains 42 per held frame. From rest, holding right gives
      // 42, 73, 96, 114, 127, then stays at the 128 cap; on release it falls 96, 72, 54.
      this.paddleVelocity = this.paddleVelocity * 3 / 4;
      this.paddleVelocity += this.inputDir * this.maxSpeed / 3;
      if(this.paddleVelocity > this.maxSpeed) {
         this.paddleVelocity = this.maxSpeed;
      } else if(this.paddleVelocity < -this.maxSpeed) {
         this.paddleVelocity = -this.maxSpeed;
      }

      this.paddleX += this.paddleVelocity;
      // Hitting a side stops the paddle dead, so it does not keep pressing against the wall.
      if(this.paddleX > 2048 - this.paddleHalfW) {
         this.paddleVelocity = 0;
         this.paddleX = 2048 - this.paddleHalfW;
      }

      if(this.paddleX < this.paddleHalfW) {
         this.paddleVelocity = 0;
         this.paddleX = this.paddleHalfW;
      }

      // After a cleared level, play freezes with no balls or bonus until fire starts the next
      // level.
      if(this.levelDone == 1) {
         this.ballCount = 0;
         this.bonusType = 0;
         if(this.firePressed) {
            this.firePressed = false;
            this.levelDone = 0;
            this.startLevel();
         }

      } else {
         if(this.firePressed) {
            this.firePressed = false;
            this.queueBall(0);
         }

         int pass;
         int ball;
         // Each frame moves every ball in four small steps, so a step stays small against a brick
         // and a collision is not skipped.
         for(pass = 0; pass < 4; ++pass) {
            for(ball = 0; ball < this.ballCount * 4; ball += 4) {
               this.ballData[ball + 0] += this.ballData[ball + 2];
               this.ballData[ball + 1] += this.ballData[ball + 3];
               if(this.ballData[ball + 0] - this.ballHalfW < 0) {
                  this.ballData[ball + 0] = this.ballHalfW;
                  this.ballData[ball + 2] = -this.ballData[ball + 2];
                  this.playSoundIfOn(80);
               } else if(this.ballData[ball + 0] + this.ballHalfW > 2048) {
                  this.ballData[ball + 0] = 2048 - this.ballHalfW;
                  this.ballData[ball + 2] = -this.ballData[ball + 2];
                  this.playSoundIfOn(80);
               }

               if(this.ballData[ball + 1] - this.ballHalfH < 0) {
                  this.ballData[ball + 1] = this.ballHalfH;
                  this.ballData[ball + 3] = -this.ballData[ball + 3];
                  this.playSoundIfOn(80);
               } else if(this.ballData[ball + 1] + this.ballHalfH > 2816 + this.fieldOffsetY) {
                  this.ballData[ball + 3] = 0;
                  this.ballData[ball + 2] = 0;
               }

               int ballX = this.ballData[ball + 0];
               int ballY = this.ballData[ball + 1];
               // Field units are 256 per brick, so shifting by 8 gives the ball's cell, and only
               // the 3×3 cells around it are tested.
               int col = ballX >> 8;
               int row = ballY >> 8;
               int minCol = Math.max(col - 1, 0);
               int minRow = Math.max(row - 1, 0);
               int maxCol = Math.min(col + 1, 7);
               int maxRow = Math.min(row + 1, 10);
               boolean hit = false;

               for(int brickRow = minRow; brickRow <= maxRow; ++brickRow) {
                  for(int brickCol = minCol; brickCol <= maxCol; ++brickCol) {
                     byte brick = this.bricks[brickCol + brickRow * 8];
                     // Overlap test between the ball's box and the brick cell; the first
                     // overlapping brick ends the search, so a sub-step hits at most one brick per
                     // ball.
                     if(brick != 0 && ballX + this.ballHalfW > brickCol << 8 && ballX - this.ballHalfW < brickCol + 1 << 8 && ballY + this.ballHalfH > brickRow << 8 && ballY - this.ballHalfH < brickRow + 1 << 8) {
                        this.dirty = true;
                        this.playSoundIfOn(81);
                        if(brick <= 16) {
                           if(this.easyMode) {
                              this.score += 2;
                           } else {
                              this.score += 10;
                           }

                           this.bricks[brickCol + brickRow * 8] = 0;
                           --this.bricksLeft;
                           // A new bonus is dropped only when none is falling.
                           if(this.bonusType == 0 && GameHost.random(100) <= 20) {
                              this.bonusType = GameHost.random(5) + 1;
                              // An extra life (type 1) is kept only when a draw over levelNumber +
                              // 1 gives 0; otherwise it becomes an extra ball.
                              if(this.bonusType == 1 && GameHost.random(this.levelNumber + 1) != 0) {
                                 this.bonusType = 2;
                              }

                              // Centres the bonus image on the brick: cell start plus half a brick
                              // minus half the image width in field units.
                              this.bonusX = (brickCol << 8) + 128 - (this.bonusImages[this.bonusType - 1].getWidth() << 7) / this.brickW;
                              this.bonusY = (brickRow << 8) + 128 - (this.bonusImages[this.bonusType - 1].getHeight() << 7) / this.brickH;
                           }
                        } else if(brick <= 28) {
                           if(this.easyMode) {
                              ++this.score;
                           } else {
                              this.score += 5;
                           }

                           // A strong brick drops by 8, so type 20 becomes 12, which the next hit
                           // removes.
                           this.bricks[brickCol + brickRow * 8] = (byte)(this.bricks[brickCol + brickRow * 8] - 8);
                        }

                        this.drawBrick(brickCol, brickRow, this.bricks[brickCol + brickRow * 8]);
                        // Offsets from the brick centre are flipped in each direction of motion,
                        // so larger means the ball came in from that side. Moving right and down
                        // at 118 left of and 40 above centre gives 118 against 40, so dx reverses.
                        int dx = ballX - (brickCol << 8) - 128;
                        int dy = ballY - (brickRow << 8) - 128;
                        if(this.ballData[ball + 2] > 0) {
                           dx *= -1;
                        }

                        if(this.ballData[ball + 3] > 0) {
                           dy *= -1;
                        }

                        if(dx > dy) {
                           this.ballData[ball + 2] = -this.ballData[ball + 2];
                        } else {
                           this.ballData[ball + 3] = -this.ballData[ball + 3];
                        }

                        hit = true;
                        break;
                     }
                  }

                  if(hit) {
                     break;
                  }
               }

               // Only a falling ball whose bottom has reached the paddle top and that overlaps it
               // horizontally bounces; it is moved back onto the paddle top before dy reverses.
               if(this.ballData[ball + 3] > 0 && this.ballData[ball + 1] + this.ballHalfH > 2816 + this.fieldOffsetY - this.paddleHalfH && this.ballData[ball + 0] + this.ballHalfW > this.paddleX - this.paddleHalfW && this.ballData[ball + 0] - this.ballHalfW < this.paddleX + this.paddleHalfW) {
                  this.ballData[ball + 1] = 2816 + this.fieldOffsetY - this.paddleHalfH - this.ballHalfH;
                  this.ballData[ball + 3] = -this.ballData[ball + 3];
                  // A quarter of the paddle's motion is added to the ball's sideways speed.
                  this.ballData[ball + 2] += this.paddleVelocity / 4;
                  // overlap is how far the ball sits inside the paddle across. With edge 40,
                  // overlap 10 and ballSpeed 20, dx gains (40 - 10) * 20 / 40 = 15 away from the
                  // centre.
                  int overlap = this.paddleHalfW + this.ballHalfW - Math.abs(this.ballData[ball + 0] - this.paddleX);
                  int edge = this.paddleHalfH / 2 + this.ballHalfW;
                  // hits near the paddle's ends deflect the ball sideways
                  if(overlap <= edge) {
                     if(this.ballData[ball + 0] > this.paddleX) {
                        this.ballData[ball + 2] += (edge - overlap) * this.ballSpeed / edge;
                     } else {
                        this.ballData[ball + 2] -= (edge - overlap) * this.ballSpeed / edge;
                     }
                  }

                  // In catch mode the ball stops, which the cleanup removes, and a waiting ball
                  // takes its place on the side it hit. Any ball already waiting is launched
                  // first.
                  if(this.paddleMode == 3) {
                     this.ballData[ball + 3] = 0;
                     this.ballData[ball + 2] = 0;
                     this.queueBall(this.ballData[ball + 0] > this.paddleX?1:-1);
                  } else {
                     this.playSoundIfOn(82);
                  }
               }
            }
         }

         // modeTimer counts updateGame calls, so 300 lasts about 25 seconds at the 83 ms frame
         // delay.
         if(this.modeTimer != 0 && --this.modeTimer == 0) {
            this.paddleMode = 0;
            this.setPlayerFrame(1);
         }

         // A bonus that has passed the floor is discarded.
         if(this.bonusType != 0 && this.bonusY > 2816 + this.fieldOffsetY) {
            this.bonusType = 0;
         }

         if(this.bonusType != 0) {
            // Bonuses fall at twice ballSpeed per frame.
            this.bonusY += this.ballSpeed * 2;
            if(this.bonusY + (this.bonusImages[this.bonusType - 1].getHeight() << 8) / this.brickH > 2816 + this.fieldOffsetY - this.paddleHalfH && this.bonusX + (this.bonusImages[this.bonusType - 1].getWidth() << 8) / this.brickW > this.paddleX - this.paddleHalfW && this.bonusX < this.paddleX + this.paddleHalfW) {
               this.dirty = true;
               if(this.bonusType == 1) {
                  // Lives stop at 9, which fits the two-digit display.
                  if(this.lives < 9) {
                     ++this.lives;
                  }
               } else if(this.bonusType == 2) {
                  // The waiting ball counts toward the three-ball limit.
                  if(this.ballCount + (this.attachedSide == 0?0:1) < 3) {
                     this.queueBall(1);
                  }
               } else if(this.bonusType == 3) {
                  this.paddleMode = 3;
                  this.modeTimer = 300;
                  this.setPlayerFrame(1);
               } else if(this.bonusType == 4) {
                  // Types 4 and 5 cancel each other: collecting one while the other is active
                  // returns to the normal paddle.
                  if(this.paddleMode == 5) {
                     this.paddleMode = 0;
                     this.setPlayerFrame(1);
                  } else {
                     this.paddleMode = 4;
                     this.setPlayerFrame(0);
                  }

                  this.modeTimer = 300;
               } else if(this.bonusType == 5) {
                  if(this.paddleMode == 4) {
                     this.paddleMode = 0;
                     this.setPlayerFrame(1);
                  } else {
                     this.paddleMode = 5;
                     this.setPlayerFrame(2);
                  }

                  this.modeTimer = 300;
               }

               this.bonusType = 0;
            }
         }

         // drop stopped balls and normalise the speed of the rest
         int kept = 0;

         for(ball = 0; ball < this.ballCount * 4; ball += 4) {
            if(this.ballData[ball + 2] != 0 || this.ballData[ball + 3] != 0) {
               this.ballData[kept + 0] = this.ballData[ball + 0];
               this.ballData[kept + 1] = this.ballData[ball + 1];
               // Keeps vertical speed at least two thirds of ballSpeed so a ball never travels
               // almost flat. With ballSpeed 20, any |dy| of 13 or less is set to 13 in its
               // direction, and a dy of 0 becomes -13.
               if(Math.abs(this.ballData[ball + 3]) * 3 < this.ballSpeed * 2) {
                  if(this.ballData[ball + 3] > 0) {
                     this.ballData[ball + 3] = this.ballSpeed * 2 / 3;
                  } else {
                     this.ballData[ball + 3] = -this.ballSpeed * 2 / 3;
                  }
               }

               // Rescales so |dx| plus |dy| in horizontal units equals ballSpeed. With square
               // bricks, dx 10 and dy -13 give speed 23, then 10 * 20 / 23 = 8 and -13 * 20 / 23 =
               // -11.
               int speed = Math.abs(this.ballData[ball + 2]) + Math.abs(this.ballData[ball + 3]) * this.brickH / this.brickW;
               this.ballData[kept + 2] = this.ballData[ball + 2] * this.ballSpeed / speed;
               this.ballData[kept + 3] = this.ballData[ball + 3] * this.ballSpeed / speed;
               kept += 4;
            }
         }

         // Surviving balls are packed to the front of ballData in their original order.
         this.ballCount = kept / 4;
         // A life is lost only when nothing is in flight and no ball waits. With lives at 0 the
         // host ends the game; otherwise a new ball waits at the right end.
         if(this.ballCount == 0 && this.attachedSide == 0) {
            if(this.lives == 0) {
               this.resources.gameOver();
               return;
            }

            --this.lives;
            this.queueBall(1);
            this.dirty = true;
         }

         if(this.bricksLeft <= 0) {
            this.levelDone = 1;
         }

      }
   }

   /**
    * Outside screen 2 the loading view is painted. In play, the buffered field is copied and the
    * bonus, balls, paddle and waiting ball are drawn over it, converting field units to pixels.
    */
   public void paintGame(Graphics g) {
      if(this.resources.screen != 2) {
         this.paintLoading(g);
      } else {
         // HUD numbers are redrawn into the buffer only after a change, over a fresh copy of the
         // border image.
         if(this.dirty) {
            this.dirty = false;
            this.fieldGraphics.drawImage(this.borderImage, this.borderX, this.borderY, 0);
            this.drawNumber(this.fieldGraphics, this.levelX, this.levelY, this.levelNumber, 2);
            this.drawNumber(this.fieldGraphics, this.scoreX, this.scoreY, this.score, this.easyMode?4:5);
            this.drawNumber(this.fieldGraphics, this.livesX, this.livesY, this.lives, 2);
         }

         g.drawImage(this.fieldBuffer, this.screenX, this.screenY, 0);
         if(this.bonusType != 0) {
            int bonusDrawX = this.screenX + this.bonusX * this.brickW >> 8;
            int bonusDrawY = this.screenY + this.bonusY * this.brickH >> 8;
            // The bonus is clipped to the field so it cannot draw over the HUD.
            g.setClip(this.screenX, this.screenY, this.fieldWidth, this.fieldHeight);
            g.drawImage(this.bonusImages[this.bonusType - 1], bonusDrawX, bonusDrawY, 0);
            g.setClip(0, 0, this.getWidth(), this.getHeight());
         }

         for(int ball = 0; ball < this.ballCount * 4; ball += 4) {
            int ballDrawX = this.screenX + ((this.ballData[ball + 0] - this.ballHalfW) * this.brickW >> 8);
            int ballDrawY = this.screenY + ((this.ballData[ball + 1] - this.ballHalfH) * this.brickH >> 8);
            g.drawImage(this.ballImage, ballDrawX, ballDrawY, 0);
         }

         int leftX = this.screenX + ((this.paddleX - this.paddleHalfW) * this.brickW >> 8);
         int rightX = this.screenX + ((this.paddleX + this.paddleHalfW) * this.brickW >> 8);
         // The paddle sits on the bottom edge of the field, its top paddleHalfH vertical units
         // above it.
         int paddleY = this.screenY + this.fieldHeight - (this.paddleHalfH * this.brickH >> 8);
         g.drawImage(this.paddleImage, leftX, paddleY, 0);
         if(this.attachedSide != 0) {
            // Puts the waiting ball inside the paddle end: at the right end it ends at the paddle
            // edge, at the left end it starts there.
            int attachedX = this.screenX + ((this.paddleX + this.paddleHalfW * this.attachedSide) * this.brickW >> 8) - this.ballImage.getWidth() / 2 - this.ballImage.getWidth() / 2 * this.attachedSide;
            int attachedY = this.screenY + this.fieldHeight - (this.paddleHalfH * this.brickH >> 8) - this.ballImage.getHeight();
            g.drawImage(this.ballImage, attachedX, attachedY, 0);
         }

      }
   }
}
