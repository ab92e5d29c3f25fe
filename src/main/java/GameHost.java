import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: it creates and starts the canvas and answers what the canvas asks of it. Phase and
 * screen 7 are the intro and loading screen, on which any key goes on; screen 2 is the game.
 */
public class GameHost extends MIDlet {
   static Random generator = new Random();
   public boolean soundOn = true;
   public int phase = 7;
   public int screen = 7;
   public boolean ready = false;
   byte[] settings = loadBytes(5);
   BallGameCanvas canvas;

   protected void startApp() {
      if(this.canvas == null) {
         this.canvas = new BallGameCanvas(this);
         Display.getDisplay(this).setCurrent(this.canvas);
         this.canvas.startThread();
      } else if(this.phase != 7) {
         this.canvas.resume();
      }

   }

   protected void pauseApp() {
      this.canvas.pause();
   }

   protected void destroyApp(boolean unconditional) {
      this.canvas.pause();
   }

   /**
    * State 1 starts a new game on the game screen.
    */
   public void setState(int state) {
      this.phase = state;
      if(state == 1) {
         this.screen = 2;
         this.canvas.startGame();
         this.canvas.resume();
      }

   }

   /**
    * Called by the game loop when no life is left: the loop stops, the next key starts a new game
    * and the final score shows over the canvas.
    */
   public void gameOver() {
      this.canvas.pause();
      this.phase = 7;
      Display.getDisplay(this).setCurrent(new Alert("Game over", "Score: " + this.canvas.getScore(), null, AlertType.INFO), this.canvas);
   }

   public static int random(int n) {
      return generator.nextInt(n);
   }

   public Image loadImage(int id) {
      try {
         return Image.createImage("/_" + id + ".png");
      } catch (Exception e) {
         return null;
      }
   }

   public static byte[] loadBytes(int id) {
      try {
         InputStream input = GameHost.class.getResourceAsStream("/_" + id + ".bin");
         if(input == null) {
            return null;
         }

         ByteArrayOutputStream buffer = new ByteArrayOutputStream();
         int read = -1;

         while((read = input.read()) != -1) {
            buffer.write(read);
         }

         input.close();
         return buffer.toByteArray();
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * The settings, resource 5, are big-endian unsigned 16-bit pairs of id and value.
    */
   public int getValue(int id) {
      for(int i = 0; this.settings != null && i + 3 < this.settings.length; i += 4) {
         if(((this.settings[i] & 255) << 8 | this.settings[i + 1] & 255) == id) {
            return (this.settings[i + 2] & 255) << 8 | this.settings[i + 3] & 255;
         }
      }

      return 0;
   }

   /**
    * 3: the MIDI player of this colour phone.
    */
   public int soundType() {
      return 3;
   }

   public static String soundUrl(int id) {
      return "_" + id + ".bin";
   }
}
