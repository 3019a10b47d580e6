/*
 * Wraps a single MMAPI Player created from bytes read out of a resource. load builds it and then
 * pushes the stored loop count and volume onto it, so setLoops and setVolume may be called before
 * or after load. play, stop and the setters all check for a missing player or control first and
 * print any exception instead of throwing, so a sound failure never stops the caller.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Sound player: one MMAPI Player loaded from a resource, with a
 * loop count and a volume of 0-100. GameCanvas uses it for the music track, jingles and the
 * preloaded sound effects. The platform may give no Player for a sound type, or no
 * VolumeControl; every operation then does nothing.
 */
public final class Board {
   /**
    * Null until a load succeeds and again after reset or a failed load.
    */
   private Player player;
   /**
    * Null when the platform offers no volume control for this player.
    */
   private VolumeControl volumeControl;
   /**
    * Kept so a later load can apply it to the new player.
    */
   private int loops = 1;
   /**
    * Level 0-100 as MMAPI's VolumeControl expects; kept for the next load like loops.
    */
   private byte volume = 100;

   public Board() {
   }

   /**
    * Releases any earlier sound, then creates, realizes and prefetches a player for path. The
    * content type comes from the file extension.
    */
   public final void load(String path) {
      // Closing the previous player first frees its resources before a second one is created.
      this.reset();
      byte[] data = Utils.loadBytes(path, true);
      if (data == null) {
         // With no data the player stays null, so later play and stop calls do nothing.
         System.out.println("Không tìm thấy âm thanh: " + path);
         return;
      }
      try {
         this.player = Manager.createPlayer(new ByteArrayInputStream(data), contentType(path));
         if (this.player != null) {
            // Realize then prefetch acquires the media resources now, so start later begins with
            // less delay.
            this.player.realize();
            this.player.prefetch();
            this.volumeControl = (VolumeControl) this.player.getControl("VolumeControl");
            // The stored settings are replayed onto the new player, which starts with MMAPI
            // defaults.
            this.applyLoops();
            this.applyVolume();
         }
      } catch (Exception e) {
         e.printStackTrace();
         // Both references are cleared so no half-built player is used afterwards.
         this.player = null;
         this.volumeControl = null;
      }
   }

   /**
    * -1 plays forever, n plays n times. MMAPI refuses 0, so 0 counts as one play.
    */
   public final void setLoops(int count) {
      // For example setLoops(0) stores 1 and setLoops(-1) stores -1.
      this.loops = count == 0 ? 1 : count;
      this.applyLoops();
   }

   public final void setVolume(byte level) {
      this.volume = level;
      this.applyVolume();
   }

   /**
    * Starts the sound, or lets it go on when it is already playing. A sound that stopped at its end
    * starts again from the beginning.
    */
   public final void play() {
      if (this.player == null) {
         return;
      }
      try {
         // A player already STARTED is left alone, so calling play every frame does not restart
         // the sound.
         if (this.player.getState() != Player.STARTED) {
            long duration = this.player.getDuration();
            // When the duration is unknown the rewind is skipped and start resumes from the
            // current media time.
            if (duration != Player.TIME_UNKNOWN && this.player.getMediaTime() >= duration) {
               this.player.setMediaTime(0L);
            }
            this.player.start();
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public final void stop() {
      if (this.player == null) {
         return;
      }
      try {
         // MMAPI stop keeps the media time, so a later play resumes from the same point.
         if (this.player.getState() == Player.STARTED) {
            this.player.stop();
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Closes the player and forgets the sound; load must run again before the next play.
    */
   public final void reset() {
      if (this.player != null) {
         try {
            this.player.close();
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
      // Cleared even when close failed, so this object never reuses a closed player.
      this.player = null;
      this.volumeControl = null;
   }

   private void applyLoops() {
      if (this.player == null) {
         return;
      }
      try {
         // The loop count may only change while the player is not playing.
         if (this.player.getState() != Player.STARTED) {
            this.player.setLoopCount(this.loops);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   private void applyVolume() {
      if (this.volumeControl != null) {
         try {
            this.volumeControl.setLevel(this.volume);
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
   }

   /** MIME type for a sound file name; MIDI when the extension is unknown. */
   private static String contentType(String path) {
      // Lowercasing first lets "TITLE.MP3" match the same way as "title.mp3".
      String name = path.toLowerCase();
      if (name.endsWith(".wav")) {
         return "audio/x-wav";
      } else if (name.endsWith(".mp3")) {
         return "audio/mpeg";
      } else if (name.endsWith(".au")) {
         return "audio/basic";
      }
      return "audio/midi";
   }
}
