/*
 * Small audio files for the web stand-in's media routes (lessons, radio): a PCM WAV (8 kHz, mono,
 * 16 bit) holding a sine tone, built in memory, so the players have something real to open.
 */
package cn.ralvitor.standin;

public final class Wav {

    private Wav() {
    }

    public static byte[] tone(int seconds, int hz) {
        int rate = 8000;
        int samples = Math.max(1, seconds) * rate;
        int dataLen = samples * 2;
        byte[] b = new byte[44 + dataLen];
        ascii(b, 0, "RIFF");
        le32(b, 4, 36 + dataLen);
        ascii(b, 8, "WAVE");
        ascii(b, 12, "fmt ");
        le32(b, 16, 16);
        le16(b, 20, 1);
        le16(b, 22, 1);
        le32(b, 24, rate);
        le32(b, 28, rate * 2);
        le16(b, 32, 2);
        le16(b, 34, 16);
        ascii(b, 36, "data");
        le32(b, 40, dataLen);
        for (int i = 0; i < samples; i++) {
            short v = (short) (Math.sin(2 * Math.PI * hz * i / rate) * 8000);
            le16(b, 44 + i * 2, v);
        }
        return b;
    }

    private static void ascii(byte[] b, int at, String s) {
        for (int i = 0; i < s.length(); i++) {
            b[at + i] = (byte) s.charAt(i);
        }
    }

    private static void le16(byte[] b, int at, int v) {
        b[at] = (byte) v;
        b[at + 1] = (byte) (v >> 8);
    }

    private static void le32(byte[] b, int at, int v) {
        le16(b, at, v);
        le16(b, at + 2, v >> 16);
    }
}
