/*
 * Stand-in for Nokia's sound API (com.nokia.mid.sound) under MicroEmulator: the tone sequence is
 * not played; each request is reported on standard output, and the sound keeps whether it plays.
 */
package com.nokia.mid.sound;

public class Sound {
    private final int length;
    private boolean playing;

    public Sound( byte[] data, int type ) {
        length = data.length;
    }

    /**
     * Gain is only printed and not kept, whereas Nokia's Sound applies it to playback.
     */
    public void setGain( int gain ) {
        System.out.println( "Sound: gain " + gain );
    }

    public void play( int loops ) {
        playing = true;
        System.out.println( "Sound: play a tone sequence of " + length + " bytes, " + loops + " time(s)" );
    }

    public void stop() {
        if( playing ) {
            System.out.println( "Sound: stop" );
        }
        playing = false;
    }
}
