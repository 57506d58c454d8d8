import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the game's tunes through MMAPI. Sound n is the MIDI file "/n.mid" in the JAR; sound 0 is
 * the title tune. A phone that cannot play it stays silent.
 */
public class SoundPlayer {

	private Player player;

	public void play(int sound) {
		stop();
		try {
			player = Manager.createPlayer(getClass().getResourceAsStream(
					"/" + sound + ".mid"), "audio/midi");
			player.start();
		} catch (Exception e) {
			player = null;
		}
	}

	public void stop() {
		if (player != null) {
			try {
				player.stop();
				player.close();
			} catch (Exception e) {
				// Ignore
			}
			player = null;
		}
	}
}
