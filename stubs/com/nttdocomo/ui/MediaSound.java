package com.nttdocomo.ui;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Stand-in for a sound resource at an address such as scratchpad:///0;pos=N. use() reads its
 * header (a WAV file) to learn how long it plays.
 */
public class MediaSound {

    final String url;
    long lengthMillis = -1;

    MediaSound(String url) {
        this.url = url;
    }

    public void use() throws IOException {
        try (DataInputStream in = Connector.openDataInputStream(url)) {
            AudioFileFormat format = AudioSystem.getAudioFileFormat(new BufferedInputStream(in));
            lengthMillis = (long) (format.getFrameLength() * 1000L / format.getFormat().getFrameRate());
        } catch (UnsupportedAudioFileException e) {
            throw new IOException("no sound at " + url, e);
        }
    }

    public void dispose() {
        lengthMillis = -1;
    }
}
