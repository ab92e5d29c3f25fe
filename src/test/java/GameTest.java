/*
 * Tests drive the game through the GameHost MIDlet, which the headless emulator starts once and
 * which is then shared by every test, so state carries from test to test and each test sets up
 * what it relies on. Most tests stop the game thread first and then step frames by calling
 * updateGame directly, so results do not depend on timing. Sound, light and tone are checked
 * through the public fields of the phone API classes, which record each call and make no output.
 * Helpers place bricks, balls and bonuses by writing canvas fields directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.siemens.mp.game.Light;
import com.siemens.mp.game.Melody;
import com.siemens.mp.game.MelodyComposer;
import com.siemens.mp.game.Sound;
import com.siemens.mp.media.Player;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Tests of the game, through GameHost as the emulator starts it. Frames run through
 * updateGame with the game loop stopped, so nothing depends on timing.
 */
public class GameTest {
   static GameHost host;
   BallGameCanvas canvas;

   @Before
   public void start() throws Exception {
      if(host == null) {
         System.setProperty("java.awt.headless", "true");
         // The last argument names the MIDlet class, which is why the cast below to GameHost
         // holds.
         Headless.main(new String[] {"--appclassloader", "system", "GameHost"});
         host = (GameHost)MIDletBridge.getCurrentMIDlet();
         // Waits at most 200 × 50 ms, about 10 s, for the canvas to exist, the host to be ready
         // and loading to finish; on timeout the tests run anyway and fail on their asserts.
         for(int wait = 0; wait < 200 && (host.canvas == null || !host.ready || host.canvas.loadProgress != 0); ++wait) {
            Thread.sleep(50);
         }
      }

      this.canvas = host.canvas;
      // Reset because soundsAreFoundCachedAndPlayOneAtATime turns sound off, and test order is not
      // fixed.
      host.soundOn = true;
   }

   /** Stops the game loop and runs one frame with no key held. */
   void stopLoop() throws Exception {
      // Read before pauseApp, since pausing leaves gameThread null, as
      // pauseStopsTheLoopAndStartResumesTheSameGame asserts; the join makes sure the loop no
      // longer runs beside the frames stepped by hand.
      Thread loop = this.canvas.gameThread;
      host.pauseApp();
      if(loop != null) {
         loop.join();
      }

      // Clears keys held from earlier steps so that the settling frame moves nothing.
      this.canvas.keyState = 0L;
      this.frames(1);
   }

   void newGame() throws Exception {
      host.setState(1);
      this.stopLoop();
   }

   void frames(int count) {
      for(int i = 0; i < count; ++i) {
         // Every frame gets the same argument, so a given count always steps the game the same
         // way.
         this.canvas.updateGame(83L);
      }
   }

   /** Empties the field but for bricksLeft, so that no level ends. */
   void clearBricks() {
      // 88 cells are 8 columns × 11 rows, indexed col + row * 8 as in
      // keyOnLoadingScreenStartsLevelOne.
      for(int i = 0; i < 88; ++i) {
         this.canvas.bricks[i] = 0;
      }

      // Nonzero, so emptying the field does not end the level; hardBrickIsWeakenedThenBroken
      // counts down from this 50.
      this.canvas.bricksLeft = 50;
   }

   /** Puts one moving ball at x, y with speed dx, dy, and none waits. */
   void ball(int x, int y, int dx, int dy) {
      // attachedSide 0 means no ball waits on the paddle; ballData holds x, y, dx, dy of ball 0.
      this.canvas.ballCount = 1;
      this.canvas.attachedSide = 0;
      this.canvas.ballData[0] = x;
      this.canvas.ballData[1] = y;
      this.canvas.ballData[2] = dx;
      this.canvas.ballData[3] = dy;
   }

   int paddleLine() {
      // 2816 is 11 × 256, the brick grid's height in field units, where one brick is 256 wide and
      // high; the result is the paddle's top line.
      return 2816 + this.canvas.fieldOffsetY - this.canvas.paddleHalfH;
   }

   Player player(int soundId) {
      // players and soundIds are parallel Vectors; a sound never played gives index -1 and
      // elementAt throws.
      return (Player)this.canvas.players.elementAt(this.canvas.soundIds.indexOf(new Integer(soundId)));
   }

   static int pixel(Image image, int x, int y) {
      int[] rgb = new int[1];
      image.getRGB(rgb, 0, 1, x, y, 1, 1);
      return rgb[0] & 0xFFFFFF;
   }

   @Test
   public void startLoadsImagesAndPrimesSoundsBeforeKeysCount() {
      assertTrue(host.ready);
      assertEquals(18, this.canvas.brickImages[0].getWidth());
      for(int id = 80; id <= 82; ++id) {
         assertTrue(this.player(id).prefetched);
      }

      // While loadProgress is nonzero a key must not leave phase 7; it is set back to 0 because
      // the host is shared.
      host.phase = 7;
      this.canvas.loadProgress = 1;
      this.canvas.keyPressed(Canvas.KEY_NUM1);
      assertEquals(7, host.phase);
      this.canvas.loadProgress = 0;
   }

   @Test
   public void keyOnLoadingScreenStartsLevelOne() throws Exception {
      host.phase = 7;
      this.canvas.score = 40;
      this.canvas.keyPressed(Canvas.KEY_NUM1);
      assertNotNull(this.canvas.gameThread);
      this.stopLoop();
      assertEquals(1, host.phase);
      assertEquals(2, host.screen);
      assertEquals(1, this.canvas.levelNumber);
      assertEquals(3, this.canvas.lives);
      assertEquals(0, this.canvas.score);
      assertEquals(1, this.canvas.attachedSide);
      int count = 0;
      for(int row = 0; row < 11; ++row) {
         for(int col = 0; col < 8; ++col) {
            byte brick = this.canvas.bricks[col + row * 8];
            // Each brick must equal its left–right mirror and its top–bottom mirror, and count
            // must match bricksLeft.
            assertEquals(brick, this.canvas.bricks[7 - col + row * 8]);
            assertEquals(brick, this.canvas.bricks[col + (10 - row) * 8]);
            count += brick != 0 ? 1 : 0;
         }
      }

      assertEquals(count, this.canvas.bricksLeft);
      Image screen = Image.createImage(176, 176);
      this.canvas.paint(screen.getGraphics());
      // Sample pixels of the first painted frame at 176 × 176.
      assertEquals(0x101030, pixel(screen, 2, 150));
      assertEquals(0x606060, pixel(screen, 170, 150));
      assertEquals(0xC8C8C8, pixel(screen, 72, 172));
      assertEquals(0xFFFFFF, pixel(screen, 80, 167));
   }

   @Test
   public void paddleSpeedsUpToItsCapAndStopsAtTheWall() throws Exception {
      this.newGame();
      this.canvas.keyPressed(Canvas.KEY_NUM6);
      this.frames(6);
      assertEquals(128, this.canvas.paddleVelocity);
      this.frames(20);
      // The paddle's centre stops at 2048 - paddleHalfW, which puts its right edge on the field's
      // 8 × 256 wall, and its speed drops to 0.
      assertEquals(2048 - this.canvas.paddleHalfW, this.canvas.paddleX);
      assertEquals(0, this.canvas.paddleVelocity);
      this.canvas.keyReleased(Canvas.KEY_NUM6);
      this.canvas.keyPressed(this.canvas.getKeyCode(Canvas.LEFT));
      this.frames(1);
      // -42, then -73 with both directions held, then -96 pin the exact acceleration: holding
      // right as well does not slow the leftward paddle.
      assertEquals(-42, this.canvas.paddleVelocity);
      this.canvas.keyPressed(Canvas.KEY_NUM6);
      this.frames(1);
      assertEquals(-73, this.canvas.paddleVelocity);
      this.canvas.keyReleased(Canvas.KEY_NUM6);
      this.frames(1);
      assertEquals(-96, this.canvas.paddleVelocity);
   }

   @Test
   public void fireLaunchesTheBallWhichBouncesOffWallAndPaddle() throws Exception {
      this.newGame();
      this.canvas.keyPressed(this.canvas.getKeyCode(Canvas.FIRE));
      this.frames(1);
      assertEquals(1, this.canvas.ballCount);
      assertEquals(0, this.canvas.attachedSide);
      assertTrue(this.canvas.ballData[3] < 0);
      this.canvas.keyReleased(this.canvas.getKeyCode(Canvas.FIRE));
      this.clearBricks();
      // Just inside the left wall and moving left, the ball must come back with dx > 0 and play
      // sound 80.
      this.ball(this.canvas.ballHalfW + 10, 1500, -14, -9);
      this.frames(1);
      assertTrue(this.canvas.ballData[2] > 0);
      assertTrue(this.player(80).playing);
      // Falling onto the paddle's right end at x = paddleX + paddleHalfW, the ball leaves upward
      // and to the right with sound 82.
      this.ball(this.canvas.paddleX + this.canvas.paddleHalfW, this.paddleLine() - this.canvas.ballHalfH - 10, 0, 20);
      this.frames(1);
      assertTrue(this.canvas.ballData[3] < 0);
      assertTrue(this.canvas.ballData[2] > 0);
      assertTrue(this.player(82).playing);
   }

   @Test
   public void sidewaysBallGetsVerticalSpeed() throws Exception {
      this.newGame();
      this.clearBricks();
      this.ball(1024, 1500, 20, 1);
      this.frames(1);
      // dy is raised to 13, then both are scaled to speed 20: (14, 9)
      assertEquals(9, this.canvas.ballData[3]);
   }

   @Test
   public void hardBrickIsWeakenedThenBroken() throws Exception {
      this.newGame();
      this.clearBricks();
      this.canvas.bricks[3 + 5 * 8] = 20;
      // Column 3's centre is 3 * 256 + 128; y sits ballHalfH + 20 below row 5's lower edge at 6 *
      // 256, so dy -20 reaches the brick in one frame.
      this.ball(3 * 256 + 128, 6 * 256 + this.canvas.ballHalfH + 20, 0, -20);
      this.frames(1);
      // A first hit turns 20 into 12 and scores 1, but the brick stays counted; the second hit
      // scores 2 more (1 → 3) and removes it (50 → 49).
      assertEquals(12, this.canvas.bricks[3 + 5 * 8]);
      assertEquals(1, this.canvas.score);
      assertEquals(50, this.canvas.bricksLeft);
      assertTrue(this.canvas.ballData[3] > 0);
      assertTrue(this.player(81).playing);
      this.ball(3 * 256 + 128, 6 * 256 + this.canvas.ballHalfH + 20, 0, -20);
      this.frames(1);
      assertEquals(0, this.canvas.bricks[3 + 5 * 8]);
      assertEquals(3, this.canvas.score);
      assertEquals(49, this.canvas.bricksLeft);
      // Bricks are 18 × 12 pixels in fieldBuffer; the broken brick's centre shows the same colour
      // as the left edge of the screen in keyOnLoadingScreenStartsLevelOne.
      assertEquals(0x101030, pixel(this.canvas.fieldBuffer, 3 * 18 + 9, 5 * 12 + 6));
   }

   /** Lets bonus type fall onto the middle of the paddle. */
   void catchBonus(int type) {
      this.canvas.bonusType = type;
      // 100 units above the paddle line, the bonus lands within one frame, and a caught bonus
      // resets bonusType to 0.
      this.canvas.bonusX = this.canvas.paddleX - 64;
      this.canvas.bonusY = this.paddleLine() - 100;
      this.frames(1);
      assertEquals(0, this.canvas.bonusType);
   }

   @Test
   public void bonusesGiveLifeBallCatchAndPaddleSizeWithinTheirLimits() throws Exception {
      this.newGame();
      this.clearBricks();
      this.catchBonus(1);
      assertEquals(4, this.canvas.lives);
      // Type 1 adds a life, but not beyond 9.
      this.canvas.lives = 9;
      this.catchBonus(1);
      assertEquals(9, this.canvas.lives);
      this.ball(1024, 1500, 14, -9);
      this.catchBonus(2);
      this.catchBonus(2);
      // Two type 2 bonuses with one ball moving give two balls, one waiting on the paddle; a third
      // adds none.
      assertEquals(2, this.canvas.ballCount);
      assertEquals(1, this.canvas.attachedSide);
      this.catchBonus(2);
      assertEquals(2, this.canvas.ballCount);
      int normal = this.canvas.paddleHalfW;
      this.catchBonus(4);
      assertTrue(this.canvas.paddleHalfW > normal);
      // Type 5 after type 4 first restores normal width and paddleMode 0; a second type 5 narrows
      // the paddle, and modeTimer running out restores the width.
      this.catchBonus(5);
      assertEquals(0, this.canvas.paddleMode);
      assertEquals(normal, this.canvas.paddleHalfW);
      this.catchBonus(5);
      assertTrue(this.canvas.paddleHalfW < normal);
      this.canvas.modeTimer = 1;
      this.frames(1);
      assertEquals(normal, this.canvas.paddleHalfW);
   }

   @Test
   public void catchModeHoldsTheBallUntilFive() throws Exception {
      this.newGame();
      this.clearBricks();
      this.catchBonus(3);
      // Type 3 sets a mode lasting 300 frames.
      assertEquals(300, this.canvas.modeTimer);
      this.ball(this.canvas.paddleX - 100, this.paddleLine() - this.canvas.ballHalfH - 10, 0, 20);
      this.frames(1);
      assertEquals(0, this.canvas.ballCount);
      // A caught ball leaves ballCount at 0 with attachedSide -1 until key 5 sends it off.
      assertEquals(-1, this.canvas.attachedSide);
      this.canvas.keyPressed(Canvas.KEY_NUM5);
      this.frames(1);
      assertEquals(1, this.canvas.ballCount);
      assertEquals(0, this.canvas.attachedSide);
   }

   @Test
   public void lostBallsSpendLivesThenTheGameEndsAndAKeyStartsAgain() throws Exception {
      this.newGame();
      // A ball below the paddle line costs a life, 3 → 2, and a new ball waits on the paddle.
      this.ball(200, this.paddleLine() + 100, 0, 20);
      this.frames(1);
      assertEquals(2, this.canvas.lives);
      assertEquals(1, this.canvas.attachedSide);
      this.canvas.score = 42;
      this.canvas.lives = 0;
      this.ball(200, this.paddleLine() + 100, 0, 20);
      // As phase is not 7, startApp restarts the real loop, which loses the ball with no life left
      // and calls gameOver; the wait allows up to 40 × 50 ms.
      host.startApp();
      for(int wait = 0; wait < 40 && host.phase != 7; ++wait) {
         Thread.sleep(50);
      }

      assertEquals(7, host.phase);
      assertNull(this.canvas.gameThread);
      assertTrue(Display.getDisplay(host).getCurrent() instanceof Alert);
      assertTrue(((Alert)Display.getDisplay(host).getCurrent()).getString().indexOf("42") >= 0);
      // The canvas is made current again so that the next key reaches it and starts a game with 3
      // lives.
      Display.getDisplay(host).setCurrent(this.canvas);
      this.canvas.keyPressed(Canvas.KEY_NUM6);
      this.stopLoop();
      assertEquals(1, host.phase);
      assertEquals(3, this.canvas.lives);
   }

   @Test
   public void fiveAfterTheLastBrickStartsAFasterNextLevel() throws Exception {
      this.newGame();
      this.clearBricks();
      this.canvas.bricksLeft = 1;
      this.canvas.bricks[3 + 5 * 8] = 1;
      this.ball(3 * 256 + 128, 6 * 256 + this.canvas.ballHalfH + 20, 0, -20);
      // Two frames break the last brick; afterwards no ball is in play.
      this.frames(2);
      assertEquals(0, this.canvas.ballCount);
      this.canvas.keyPressed(Canvas.KEY_NUM5);
      this.frames(1);
      assertEquals(2, this.canvas.levelNumber);
      // Level 2 raises ballSpeed to 22, refills the field and changes the background.
      assertEquals(22, this.canvas.ballSpeed);
      assertTrue(this.canvas.bricksLeft > 0);
      assertEquals(0x301010, pixel(this.canvas.currentBackground, 0, 0));
      this.canvas.keyReleased(Canvas.KEY_NUM5);
      this.frames(1);
      // Releasing 5 does not launch: the ball keeps waiting on the paddle.
      assertEquals(0, this.canvas.ballCount);
      assertEquals(1, this.canvas.attachedSide);
   }

   @Test
   public void leftSoftKeyStartsANewGameDuringPlay() throws Exception {
      this.newGame();
      this.canvas.score = 30;
      // Key -7 leaves the game alone; key -6 restarts it and resets the score.
      this.canvas.keyPressed(-7);
      this.canvas.keyReleased(-7);
      assertEquals(30, this.canvas.score);
      this.canvas.keyPressed(-6);
      this.stopLoop();
      assertEquals(0, this.canvas.score);
      assertEquals(1, host.phase);
   }

   @Test
   public void soundsAreFoundCachedAndPlayOneAtATime() {
      this.canvas.playSound(80, false);
      Player wall = this.player(80);
      // Sound 80 comes from its own file, found by locator; starting 81 with looping stops 80 and
      // sets loopCount -1.
      assertEquals("_50.mid", wall.locator);
      int cached = this.canvas.players.size();
      this.canvas.playSound(81, true);
      assertFalse(wall.playing);
      assertEquals(-1, this.player(81).loopCount);
      this.canvas.playSound(80, false);
      // Replaying 80 reuses the cached player, adds no entry and stops 81.
      assertSame(wall, this.player(80));
      assertEquals(cached, this.canvas.players.size());
      assertTrue(wall.playing);
      assertFalse(this.player(81).playing);
      this.canvas.playSound(85, false);
      // Sound 85 goes through soundUrl and a MIDI device; sound 84 is composed at 120 bpm from two
      // notes.
      assertEquals("_85.bin", this.player(85).locator);
      assertEquals("device://midi", this.player(85).device);
      this.canvas.playSound(84, false);
      MelodyComposer melody = (MelodyComposer)this.canvas.players.elementAt(this.canvas.soundIds.indexOf(new Integer(84)));
      assertEquals(120, melody.bpm);
      assertEquals(2, melody.notes.size());
      assertNotNull(Melody.playing);
      this.canvas.stopSounds();
      assertNull(Melody.playing);
      // With soundOn false, playSound starts nothing.
      host.soundOn = false;
      this.canvas.playSound(80, false);
      assertFalse(wall.playing);
   }

   @Test
   public void pauseStopsTheLoopAndStartResumesTheSameGame() throws Exception {
      host.setState(1);
      this.canvas.score = 7;
      Thread loop = this.canvas.gameThread;
      host.pauseApp();
      loop.join();
      assertNull(this.canvas.gameThread);
      // The paused game resumes unchanged, keeping score 7, on a new live thread.
      host.startApp();
      assertTrue(this.canvas.gameThread.isAlive());
      this.stopLoop();
      assertEquals(7, this.canvas.score);
   }

   @Test
   public void lightAndToneReachThePhone() {
      // setLight toggles the display light, and playTone hands on frequency and duration
      // unchanged.
      this.canvas.setLight(true);
      assertTrue(Light.on);
      this.canvas.setLight(false);
      assertFalse(Light.on);
      this.canvas.playTone(440, 200);
      assertEquals(440, Sound.frequency);
      assertEquals(200, Sound.duration);
   }
}
