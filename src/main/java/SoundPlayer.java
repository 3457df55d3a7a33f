/*
 * Wraps one MIDP Player for a MIDI or WAV file bundled in the jar. load opens the stream, realizes
 * and prefetches the player, sets endless looping and sets volume 30. play starts the player
 * unless it is already running, and stop closes it, so a new load is needed after stop.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
    public Player player;
    public InputStream stream;

    // 通过类型和文件名加载资源（0=mid 1=wav）
    public final void load(int resourceType, String fileName) {
        try {
            switch (resourceType) {
                case 0:
                    // Type 0 loads /<name>.mid and type 1 loads /<name>.wav; any other type leaves
                    // player as it was, so the calls below act on the old player, or throw on null
                    // and are caught.
                    this.stream = this.getClass().getResourceAsStream("/" + fileName + ".mid");
                    this.player = Manager.createPlayer(this.stream, "audio/midi");
                    break;
                case 1:
                    this.stream = this.getClass().getResourceAsStream("/" + fileName + ".wav");
                    this.player = Manager.createPlayer(this.stream, "audio/x-wav");
                    break;
            }
            this.player.realize();
            this.player.prefetch();
            // A loop count of -1 repeats without end; loadLooped replaces it afterwards.
            this.player.setLoopCount(-1);
            setVolume(30);
        } catch (Exception exception) {
            exception.printStackTrace();
        }

    }

    public final void setVolume(int level) {
        if (player != null) {
            VolumeControl control = (VolumeControl) this.player.getControl("VolumeControl");
            control.setMute(false);
            // level uses the VolumeControl scale of 0 to 100; unmuting first makes the level
            // audible.
            control.setLevel(level);
        }
    }

    // 指定循环次数
    public final void loadLooped(int resourceType, String fileName, int repeatCount) {
        try {
            this.load(resourceType, fileName);
            // Set after load has already set -1, so repeatCount takes effect.
            this.player.setLoopCount(repeatCount);
        } catch (Exception exception) {
            exception.printStackTrace();
        }

    }

    // 开始播放
    public final void play() {
        try {
            // Returns early when the player is already playing, so repeated calls do not restart
            // the sound.
            if (this.player.getState() == Player.STARTED) {
                return;
            }
            this.player.start();
        } catch (Exception exception) {
            exception.printStackTrace();
        }

    }

    // 停止并释放播放器
    public final void stop() {
        try {
            if (this.player != null && this.player.getState() != Player.CLOSED) {
                this.player.stop();
                // close releases the player; later play calls throw, and the exception is caught.
                this.player.close();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

    }

    public final boolean isActive() {
        // Stays true until stop closes the player; load must have created a player first.
        return this.player.getState() != Player.CLOSED;
    }
}
