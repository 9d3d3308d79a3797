/*
 * Plays one MIDI resource through a MIDP media Player. load creates and realizes the player from a
 * resource stream. playerUpdate rewinds the player when playback ends and starts it again when
 * looping was requested, and it also rewinds after an error. Every media call swallows its
 * exceptions, so calls made after a failed load do nothing visible.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer implements PlayerListener {
   private Player player;
   private InputStream stream;
   private boolean looping;
   private VolumeControl volumeControl;
   private int stateCode;

   public void closeStream() {
      this.stream = null;
   }

   public void playerUpdate(Player player, String event, Object eventData) {
      if (event == PlayerListener.END_OF_MEDIA) {
         this.rewind();
         if (this.looping) {
            this.play(this.looping);
         }
      }

      if (event == PlayerListener.ERROR) {
         this.rewind();
      }

   }

   public void load(int index) {
      // Only index 0 passes this check.
      if (index < 0 || index >= 1) {
         return;
      }

      this.stream = this.getClass().getResourceAsStream("/sound/" + index + ".mid");

      try {
         this.player = Manager.createPlayer(this.stream, "audio/midi");
         this.player.addPlayerListener(this);
         // The player is realized before its VolumeControl is requested.
         this.player.realize();
         // Stays null when the player offers no volume control, and setVolume checks for that.
         this.volumeControl = (VolumeControl)this.player.getControl("VolumeControl");
      } catch (Exception e) {
      }

   }

   public void play(boolean loop) {
      try {
         this.player.start();
         // looping is recorded only after start succeeds, and the end-of-media handler reads it.
         this.looping = loop;
      } catch (Exception e) {
      }

   }

   public void stop() {
      try {
         this.player.stop();
      } catch (Exception e) {
      }

   }

   public void release() {
      if (this.stateCode == -1) {
         return;
      }

      try {
         this.closeStream();
         this.player.close();
         this.player = null;
      } catch (Exception e) {
      }

   }

   public void rewind() {
      try {
         this.player.setMediaTime(0L);
      } catch (Exception e) {
      }

   }

   public void setVolume(int level) {
      try {
         if (this.volumeControl != null) {
            // Levels 0 to 10 scale to the control's 0 to 100 range; level 7 gives 70.
            this.volumeControl.setLevel(level * 10);
         }
      } catch (Exception e) {
      }

   }
}
