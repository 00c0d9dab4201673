/*
 * Plays a looping MIDI track through the MIDP media API: the constructor loads track 0, play
 * closes the current player and loads and starts the requested one, and stop or release tear the
 * player down.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class MusicPlayer {

   static String[] fileNames = {"game.mid"};
   static String[] mimeTypes = {"audio/midi"};
   Player player;
   int started;
   int loops;

   public MusicPlayer() {
      this.started = 0;
      this.loops = 0;
      this.loadTrack(0);
   }

   public void loadTrack(int index) {

      // Absolute classpath path, so index 0 opens /mid/game.mid; the two static arrays are matched
      // by index.
      InputStream stream = "".getClass().getResourceAsStream("/mid/" + fileNames[index]);
      try {
         this.player = Manager.createPlayer(stream, mimeTypes[index]);
         this.player.realize();
         this.player.prefetch();
         // A loop count of -1 repeats the track indefinitely.
         this.player.setLoopCount(-1);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public void play(int index) {
      // Playback switches only while started is 0.
      if (this.started == 0) {
         // The old player is closed before loadTrack replaces it, so its resources are freed
         // first.
         this.stop();

         this.loadTrack(index);
         try {
            this.player.start();
         } catch (MediaException e) {
         } catch (Exception e) {
         }
      }
   }

   public final void stop() {
      try {
         this.player.stop();
         // Resources are released before close makes the player unusable.
         this.player.deallocate();
         this.player.close();
      } catch (Exception e) {
      }
   }

   public final void release() {
      this.player.close();
   }
}
