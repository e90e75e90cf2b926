package com.nttdocomo.ui;

import com.nttdocomo.util.Timer;
import com.nttdocomo.util.TimerListener;

/**
 * Stand-in for the phone's sound player. Sound is a device, so nothing is heard: play() prints
 * the sound's address and marks it as playing for as long as it lasts, and then tells the
 * listener event 3 (the sound has ended) on the event thread.
 */
public class AudioPresenter implements MediaPresenter, TimerListener {

    private MediaSound sound;
    private MediaListener listener;
    private final Timer end = new Timer();
    /** The sound that is playing now, or null. */
    public MediaSound playing;

    private AudioPresenter() {
        end.setListener(this);
    }

    public static AudioPresenter getAudioPresenter() {
        return new AudioPresenter();
    }

    public void setSound(MediaSound sound) {
        this.sound = sound;
    }

    public void setMediaListener(MediaListener listener) {
        this.listener = listener;
    }

    public void play() {
        stop();
        if (sound == null || sound.lengthMillis < 0) {
            throw new IllegalStateException("no sound to play");
        }
        playing = sound;
        System.out.println("[sound] " + sound.url);
        end.setTime((int) Math.max(1, sound.lengthMillis));
        end.start();
    }

    public void stop() {
        end.stop();
        playing = null;
    }

    public void timerExpired(Timer timer) {
        playing = null;
        if (listener != null) {
            listener.mediaAction(this, 3, 0);
        }
    }
}
