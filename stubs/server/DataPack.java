package server;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Builds the game's data pack, part of the game's server stand-in. It is laid out as the game
 * reads it at scratchpad offset 546: an int table size (4 x 240), the int offsets of records
 * 1..239 from the table's start, then the records. Record 0 starts right after the table.
 * The art is blank placeholders: every picture is a flat fill, sized so that the screens lay
 * out, and every sound a silent WAV. Record 1 is the 3D figure (the marker's short width and
 * height), 2 its texture (a BMP), and 3 the stage table, which is real data.
 */
public final class DataPack {

    private static final int RECORDS = 240;

    private DataPack() {
    }

    public static byte[] build() throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        int[] offsets = new int[RECORDS];
        for (int id = 0; id < RECORDS; id++) {
            offsets[id] = 4 * RECORDS + body.size();
            body.write(record(id));
        }
        ByteArrayOutputStream pack = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(pack);
        out.writeInt(4 * RECORDS);
        for (int id = 1; id < RECORDS; id++) {
            out.writeInt(offsets[id]);
        }
        body.writeTo(out);
        return pack.toByteArray();
    }

    private static byte[] record(int id) throws IOException {
        switch (id) {
            case 1:
                return new byte[] { 0, 24, 0, 16 };
            case 2:
                return picture(8, 8, 0xC62828, "bmp");
            case 3:
                return stages();
            case 236:
            case 237:
                return silence(3000);
            case 238:
                return silence(200);
            case 239:
                return silence(300);
            default:
                int[] size = size(id);
                return picture(size[0], size[1], color(id), "png");
        }
    }

    /** Width and height of picture id. */
    static int[] size(int id) {
        if (id >= 137 && id <= 187 && id != 162) {
            // road rows: row r is 2 x (id - 137) or 2 x (id - 163), as wide as the row
            int row = 2 * (id < 163 ? id - 137 : id - 163);
            return new int[] { 192 * row / 49 + 12, 2 };
        }
        int s;
        if (id >= 22 && id <= 37) {
            s = (id - 22) % 8; // signs, sizes 0..7
            return new int[] { 4 + 3 * s, 6 + 5 * s };
        }
        if (id >= 90 && id <= 113 || id >= 118 && id <= 133) {
            s = (id - (id < 118 ? 90 : 118)) % 8; // fences, stones, trees, road and cliff objects
            return new int[] { 4 + 4 * s, 6 + 6 * s };
        }
        if (id >= 189 && id <= 204 || id >= 215 && id <= 230) {
            s = (id - (id < 215 ? 189 : 215)) % 8; // rider frames, sizes 0..7
            return new int[] { 6 + 4 * s, 8 + 5 * s };
        }
        if (id >= 38 && id <= 53) {
            return new int[] { 240, id % 2 == 0 ? 40 : 60 }; // stage scenery, near and far
        }
        if (id >= 54 && id <= 63) {
            return new int[] { 8, 10 }; // small digits
        }
        if (id >= 64 && id <= 73) {
            return new int[] { 10, 14 }; // large digits
        }
        if (id >= 5 && id <= 9) {
            return new int[] { 16, 12 }; // slider cells
        }
        if (id >= 11 && id <= 19) {
            return new int[] { 100, 60 }; // level list items
        }
        if (id >= 85 && id <= 89) {
            return new int[] { 100, 80 }; // main menu items
        }
        if (id >= 77 && id <= 81) {
            return new int[] { 8, 8 }; // progress icons
        }
        switch (id) {
            case 0:
                return new int[] { 200, 150 }; // loading picture
            case 4:
                return new int[] { 180, 26 }; // race display panel
            case 10:
                return new int[] { 12, 12 }; // locked marker
            case 20:
            case 21:
                return new int[] { 20, 20 }; // start lights
            case 74:
                return new int[] { 120, 40 }; // run over
            case 75:
            case 76:
                return new int[] { 40, 20 }; // crash
            case 82:
            case 83:
                return new int[] { 12, 20 }; // arrows
            case 84:
                return new int[] { 60, 100 }; // setup picture
            case 114:
            case 115:
            case 116:
                return new int[] { 16, 16 }; // refuelling signs
            case 117:
                return new int[] { 100, 20 }; // warning
            case 134:
            case 135:
            case 136:
                return new int[] { 30, 20 }; // result panels
            case 231:
                return new int[] { 40, 20 }; // speed gauge
            case 232:
                return new int[] { 240, 208 }; // menu logo, under the header
            case 233:
                return new int[] { 48, 208 }; // background tile, under the header
            case 234:
                return new int[] { 240, 32 }; // header
            case 235:
                return new int[] { 240, 240 }; // credit background
            default:
                return new int[] { 8, 8 };
        }
    }

    private static int color(int id) {
        if (id >= 137 && id <= 187) {
            return id < 163 ? 0x505050 : 0x6A6A6A;
        }
        if (id >= 38 && id <= 53) {
            return id % 2 == 0 ? 0x2E7D32 : 0x78909C;
        }
        if (id == 233) {
            return 0x37474F;
        }
        return new int[] { 0x1565C0, 0xF9A825, 0x6D4C41, 0x00897B, 0xAD1457, 0x5E35B1 }[id % 6];
    }

    private static byte[] picture(int width, int height, int rgb, String format) throws IOException {
        BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics g = picture.getGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, width, height);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(picture, format, out);
        return out.toByteArray();
    }

    /** A silent 8-bit mono WAV of 8000 samples a second. */
    private static byte[] silence(int millis) throws IOException {
        int samples = 8 * millis;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("RIFF");
        out.writeInt(Integer.reverseBytes(36 + samples));
        out.writeBytes("WAVEfmt ");
        out.writeInt(Integer.reverseBytes(16));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeInt(Integer.reverseBytes(8000));
        out.writeInt(Integer.reverseBytes(8000));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 8));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes(samples));
        for (int i = 0; i < samples; i++) {
            out.write(128);
        }
        return bytes.toByteArray();
    }

    /**
     * The stage table: a count byte, an int offset per stage from the record's start, then each
     * stage as GameScreen.loadStage reads it.
     */
    private static byte[] stages() throws IOException {
        byte[][] stages = {
            // name, scenery, lift, sky, far and near ground, laps, length,
            // segments {type, start}, bends {dir, depth, start, hold, ramp},
            // hills {delta, start, hold, depth}, object runs {side A, side B, start, length}
            stage("Valley", 0, 20, 0x6EAAFF, 0x3C8C3C, 0x286E28, 1, 1800,
                new int[][] { { 0, 0 } },
                new int[][] {},
                new int[][] { { 6, 500, 100, 80 } },
                new int[][] { { 3, 3, 100, 300 }, { 6, 5, 1100, 300 } }),
            stage("Coast", 1, 10, 0x90CAF9, 0xC8B478, 0x8C7850, 2, 1500,
                new int[][] { { 0, 0 }, { 1, 600 }, { 2, 1000 } },
                new int[][] { { -1, 50, 80, 40, 40 }, { 1, 12, 300, 20, 30 } },
                new int[][] {},
                new int[][] { { 2, 2, 450, 120 } }),
            stage("Summit", 2, 30, 0xB3E5FC, 0x9E9E9E, 0x616161, 1, 1800,
                new int[][] { { 0, 0 }, { 1, 400 }, { 0, 800 } },
                new int[][] {},
                new int[][] { { 10, 900, 100, 100 } },
                new int[][] { { 1, 4, 100, 200 }, { 7, 7, 1250, 200 } }),
        };
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(stages.length);
        int offset = 1 + 4 * stages.length;
        for (byte[] stage : stages) {
            out.writeInt(offset);
            offset += stage.length;
        }
        for (byte[] stage : stages) {
            out.write(stage);
        }
        return bytes.toByteArray();
    }

    private static byte[] stage(String name, int scenery, int lift, int sky, int far, int near, int laps, int length,
            int[][] segments, int[][] bends, int[][] hills, int[][] runs) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes(name);
        out.writeByte(0);
        out.writeByte(scenery);
        out.writeByte(lift);
        for (int rgb : new int[] { sky, far, near }) {
            out.writeByte(rgb >> 16);
            out.writeByte(rgb >> 8);
            out.writeByte(rgb);
        }
        out.writeByte(laps);
        out.writeInt(length);
        out.writeByte(segments.length);
        for (int[] s : segments) {
            out.writeByte(s[0]);
            out.writeInt(s[1]);
        }
        out.writeByte(bends.length);
        for (int[] b : bends) {
            out.writeByte(b[0]);
            out.writeByte(b[1]);
            out.writeInt(b[2]);
            out.writeByte(b[3]);
            out.writeByte(b[4]);
        }
        out.writeByte(hills.length);
        for (int[] h : hills) {
            out.writeByte(h[0]);
            out.writeInt(h[1]);
            out.writeInt(h[2]);
            out.writeInt(h[3]);
        }
        out.writeByte(runs.length);
        for (int[] r : runs) {
            out.writeByte(r[0]);
            out.writeByte(r[1]);
            out.writeInt(r[2]);
            out.writeInt(r[3]);
        }
        return bytes.toByteArray();
    }
}
