/*
 * Writes the game's resources into src/main/resources: flat-colour placeholder images under every
 * name the sources load, sound.bin (15 short MIDI clips) and o.bin (the level data, see
 * ../shared/LEVELS.md). Run from the repository root: java tools/MakeData.java
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/**
 * main writes three independent outputs under OUT. The image names come from scanning the Java
 * sources, while sound.bin and o.bin come from the tables below, so changing a table and running
 * again rewrites that file.
 */
public class MakeData {

    /**
     * A relative path resolves against the working directory, so running from elsewhere writes the
     * files elsewhere.
     */
    static final Path OUT = Paths.get("src/main/resources");

    /** Name of the level tileset, string 0 of o.bin. */
    static final String TILESET = "tiles.png";

    public static void main(String[] args) throws Exception {
        // The directory has to exist before any of the three writers opens a file in it.
        Files.createDirectories(OUT);
        writeImages();
        writeSounds();
        writeLevels();
    }

    // ---- images ----

    /** width, height and colour of the images whose callers cut known cells from them */
    static final Map<String, int[]> IMAGE_SIZES = Map.of(
        "menu.png", new int[] { 128, 41, 0x30305a },
        "misc.png", new int[] { 64, 96, 0xe0c040 },
        "story.png", new int[] { 128, 128, 0x1c1c38 },
        "storyend.png", new int[] { 128, 128, 0x381c1c },
        "prince.png", new int[] { 32, 32, 0xf0f0f0 },
        "sand.png", new int[] { 32, 32, 0xa08060 },
        "sandman.png", new int[] { 32, 32, 0xd04040 });

    static void writeImages() throws IOException {
        // A TreeSet keeps one entry for a name found in several sources and writes the images in
        // sorted order.
        TreeSet<String> names = new TreeSet<>();
        // Only literals that start with a slash and name a .png made of letters, digits or
        // underscores match, so a name built at run time gets no image.
        Pattern literal = Pattern.compile("\"/([A-Za-z0-9_]+\\.png)\"");
        // Files.list reads only the files directly in src/main/java, not its subdirectories.
        try (Stream<Path> files = Files.list(Paths.get("src/main/java"))) {
            for (Path p : (Iterable<Path>) files::iterator) {
                // ISO-8859-1 maps every byte to a character, so a source in any encoding is read
                // without a decoding error.
                Matcher m = literal.matcher(Files.readString(p, java.nio.charset.StandardCharsets.ISO_8859_1));
                while (m.find())
                    names.add(m.group(1));
            }
        }
        for (String name : names) {
            // A name missing from IMAGE_SIZES gets 64 by 32 in grey.
            int[] s = IMAGE_SIZES.getOrDefault(name, new int[] { 64, 32, 0x606060 });
            BufferedImage img = new BufferedImage(s[0], s[1], BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(new Color(s[2]));
            g.fillRect(0, 0, s[0], s[1]);
            g.dispose();
            ImageIO.write(img, "png", OUT.resolve(name).toFile());
        }
        // The tileset: one 8x8 flat cell per tile id (0 open, 1 wall, 2 air for the hover power).
        int[] cells = { 0x101828, 0x8a6a3a, 0x203858 };
        // Three cells of 8 make a 24 by 8 strip, with cell i at x = 8 i, matching tile id i.
        BufferedImage tiles = new BufferedImage(8 * cells.length, 8, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < cells.length; i++)
            for (int y = 0; y < 8; y++)
                for (int x = 0; x < 8; x++)
                    tiles.setRGB(i * 8 + x, y, cells[i]);
        // This is written after the scanned images, so if the scan also found tiles.png, this
        // strip replaces that flat image.
        ImageIO.write(tiles, "png", OUT.resolve(TILESET).toFile());
    }

    // ---- sounds ----

    /** Notes of each clip by playMusic index, as MIDI key numbers; each lasts one beat unit. */
    static final int[][] CLIPS = {
        { 60, 55 },                 // 0 a guard launches the prince
        { 43, 40 },                 // 1 a loose tile gives way
        { 64, 60, 55, 48 },         // 2 the prince dies
        { 72, 76, 79 },             // 3 potion
        { 67, 72, 76, 84 },         // 4 a power is taken
        { 60 },                     // 5 (played silent)
        { 50, 45 },                 // 6 the prince is hurt
        { 62, 65, 69, 74, 69, 74 }, // 7 level start
        { 72, 74, 76, 79, 84 },     // 8 level cleared
        { 84 },                     // 9 menu move
        { 48 },                     // 10 (unused)
        { 79, 84 },                 // 11 menu select
        { 57, 60, 64, 69, 67, 64, 62, 60, 57, 64 }, // 12 menu music
        { 70, 66 },                 // 13 a guard throws
        { 60, 64, 67, 72, 67, 72, 76, 84 } };       // 14 ending

    static void writeSounds() throws Exception {
        // clips collects the MIDI files back to back, and ends[i] records where clip i stops
        // within it.
        ByteArrayOutputStream clips = new ByteArrayOutputStream();
        int[] ends = new int[CLIPS.length];
        for (int i = 0; i < CLIPS.length; i++) {
            // 4 ticks per quarter note, and each note below lasts one tick.
            Sequence seq = new Sequence(Sequence.PPQ, 4);
            Track t = seq.createTrack();
            long tick = 0;
            for (int note : CLIPS[i]) {
                // Channel 0 at velocity 96; the note-off one tick later ends the note, so a clip
                // of n notes runs n ticks.
                t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, note, 96), tick));
                tick += 1;
                t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, note, 0), tick));
            }
            // Type 0: the single track is written as one MIDI file.
            MidiSystem.write(seq, 0, clips);
            ends[i] = clips.size();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The table is a count of 16, then a 0 and the 15 clip ends, all little-endian ints, 68
        // bytes in all. Clip i spans entries i and i + 1 of the 16, as offsets from the first byte
        // of clip data.
        writeLE(out, CLIPS.length + 1);
        writeLE(out, 0); // the skipped slot
        for (int end : ends)
            writeLE(out, end);
        // The clip data follows the table directly.
        clips.writeTo(out);
        Files.write(OUT.resolve("sound.bin"), out.toByteArray());
    }

    // ---- o.bin ----

    /**
     * The maps, one character a 8x8 cell: '.' open, '#' wall, '~' open air for the hover power.
     * Actors stand on the cell below them: 'P' the prince, 'E' the exit, '^' spikes, 'C' a
     * checkpoint, 'H' a hint stone, 'S' a power shrine, 'U' a potion, 'K' a pickup, '_' a pressure
     * plate that drops the level's first 'L' (a loose tile that comes back), 'l' a loose tile that
     * falls once, '-' and '|' moving blades, 'T' a guard that throws, 'G' a swordsman, 'Z' a sand
     * creature, 'B' a box with an item inside, '3' to '9' a sign of that mode and 'c' a checkpoint
     * of the second form (mode 12). Levels 6 to 8 play maps 3 to 5 again.
     */
    static final String[][] LEVELS = {
        { "############################################################",
          "#..........................................................#",
          "#..........................................................#",
          "#..........................................................#",
          "#..........................................................#",
          "#..........................................................#",
          "#..............................................#####.......#",
          "#..........................................#...#####.......#",
          "#...........................................L.....l........#",
          "#......................#######.............................#",
          "#......................#######.............................#",
          "#.................##...#######.............................#",
          "#^.P..............##...#######.........C...._...........E..#",
          "############################################################",
          "############################################################",
          "############################################################" },
        { "################################################",
          "#..............................................#",
          "#..............................................#",
          "#..............................................#",
          "#..............................................#",
          "#..............................................#",
          "#..............................................#",
          "#..............................................#",
          "#..............................................#",
          "#..............................................#",
          "#..............................................#",
          "#..............................................#",
          "#.........................######...............#",
          "#.........................######...............#",
          "#.........................######...............#",
          "#...............###.......######...............#",
          "#.....B...P..H6.###.C.....######....T.....-...E#",
          "##..############################################",
          "################################################",
          "################################################" },
        { "########################################################",
          "#......................................................#",
          "#......................................................#",
          "#......................................................#",
          "#......................................................#",
          "#......................................................#",
          "#......................................................#",
          "#.............~~~~~~~~.................................#",
          "#.............~~~~~~~~.................................#",
          "#.............~~~~~~~~.................................#",
          "#.............~~~~~~~~.................................#",
          "#.............~~~~~~~~.................................#",
          "#..P..H7....3.~~~~~~~~..C...Z....K........G.........E..#",
          "##############~~~~~~~~##################################",
          "##############~~~~~~~~##################################",
          "########################################################" },
        { "########################################################",
          "#.................##...................................#",
          "#.................##...................................#",
          "#.................##...................................#",
          "#.................##...................................#",
          "#.................##...................................#",
          "#............S....##...................................#",
          "#..........#####..##...................................#",
          "#.................##...................................#",
          "#.................##...................................#",
          "#......................................................#",
          "#......................................................#",
          "#..P..H8........4......C...|....U...c..^...........E...#",
          "########################################################",
          "########################################################",
          "########################################################" },
        { "########################################################",
          "#......................................................#",
          "#......................................................#",
          "#......................................................#",
          "#......................................................#",
          "#......................................................#",
          "#......................................................#",
          "#......................................................#",
          "#......................................................#",
          "#......................................................#",
          "#......................................................#",
          "#......................................................#",
          "#..B...P...H9..5....C........T.........Z...........E...#",
          "########################################################",
          "########################################################",
          "########################################################" },
    };

    /** o.bin's strings: the tileset, then the messages that hint stones, guards and pickups show. */
    static final String[] STRINGS = { TILESET,
        "Press 5 to swing^the sword.",
        "A guard is down:^press 5 near it.",
        "Hold 2 over blue^air to hover.",
        "One more heart!",
        "Jump by a wall,^then 2 to boost.",
        "Tap 4 or 6 twice^to dash." };

    /** The message each level's hint stone shows, by map. */
    static final int[] HINTS = { -1, 1, 3, 5, 6 };

    /** Writes o.bin: header, strings, playfield, scenes and animation layers (LEVELS.md). */
    static void writeLevels() throws IOException {
        ByteArrayOutputStream str = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(str);
        // Strings section: a u16 count, then count times 4 zero bytes, then each string as
        // writeUTF writes it, a u16 length and its bytes. For the 7 ASCII strings here that is 2 +
        // 28 + 7 * 2 + 171 = 215 bytes, the end the file header gives this section and that the
        // loader checks (see MenuTest's test i).
        d.writeShort(STRINGS.length);
        d.write(new byte[STRINGS.length * 4]);
        for (String t : STRINGS)
            d.writeUTF(t);

        // Eight levels but only five maps: levels 5, 6 and 7 take maps 2, 3 and 4.
        ByteArrayOutputStream[] maps = new ByteArrayOutputStream[8];
        ByteArrayOutputStream[] scenes = new ByteArrayOutputStream[8];
        for (int l = 0; l < 8; l++) {
            int map = l < LEVELS.length ? l : l - 3;
            String[] rows = LEVELS[map];
            maps[l] = new ByteArrayOutputStream();
            DataOutputStream m = new DataOutputStream(maps[l]);
            // Map header: the tileset's string index, the width and height in cells, then the cell
            // width and height, 8 by 8.
            m.writeShort(0); // tilesetIndex: strings[0]
            m.writeShort(rows[0].length());
            m.writeShort(rows.length);
            m.writeShort(8);
            m.writeShort(8);
            // Joined, the rows give each character the offset y times width plus x, the same order
            // in which the loop below visits cells and writes actors.
            String all = String.join("", rows);
            int w = rows[0].length() * 8, h = rows.length * 8;
            // tile is the offset of the first 'L', or -1 if there is none. after counts every
            // character that is not open, wall or air, which is the number of actors the loop
            // writes, and so the index of the first actor appended after it.
            int tile = all.indexOf('L'), after = all.replaceAll("[.#~]", "").length();
            ByteArrayOutputStream actors = new ByteArrayOutputStream();
            int count = 0;
            for (int y = 0; y < rows.length; y++)
                for (int x = 0; x < rows[y].length(); x++) {
                    char c = rows[y].charAt(x);
                    // Only '#' and '~' get their own ids; '.' and every actor character store 0,
                    // so actors stand in open cells.
                    int id = c == '#' ? 1 : c == '~' ? 2 : 0; // the stored type is the tile id
                    // Two bytes a cell, the id shifted left 1 and then the id, the layout
                    // RulesTest's tileType test builds by hand.
                    m.writeByte(id << 1);
                    m.writeByte(id);
                    // px is the cell's centre column and py its bottom pixel row, so an actor's
                    // feet rest on top of the cell below.
                    int px = x * 8 + 4, py = y * 8 + 7;
                    // near is a view area 16 pixels to each side, 24 above and 8 below the actor;
                    // whole is the full map. Negative left and top edges are clamped to 0 when the
                    // record is written.
                    int[] near = { px - 16, py - 24, px + 16, py + 8 }, whole = { 0, 0, w, h };
                    switch (c) {
                    case 'P': count += actor(actors, 5, 0, 4 | 8, px, py, whole); break;
                    case 'E': count += actor(actors, 8, 10, 8, px, py, near); break;
                    case '^': count += actor(actors, 3, 0, 8, px, py, near); break;
                    case 'C': count += actor(actors, 8, 11, 8, px, py, near); break;
                    case 'c': count += actor(actors, 8, 12, 8, px, py, near); break;
                    case '3': case '4': case '5': case '6': case '7': case '8': case '9':
                        // '3' to '9' give mode c - '0', so sign '6' uses mode 6.
                        count += actor(actors, 8, c - '0', 8, px, py, near); break;
                    // The hint stone's last data byte is the map's string index from HINTS: on map
                    // 2 it is string 3.
                    case 'H': count += actor(actors, 8, 2, 8, px, py, near, 0, HINTS[map]); break;
                    case 'S': count += actor(actors, 8, 1, 8, px, py, near, 5, -1); break;
                    case 'U': count += actor(actors, 8, 15, 8, px, py, near); break;
                    case 'K': count += actor(actors, 8, 16, 8, px, py, near, 6, 4); break;
                    // The plate's data is the actor index of the map's first 'L'. On map 0 no
                    // actor character comes before row 8's 'L', so it is 0; with no 'L', the
                    // offset -1 is clamped and the index is also 0.
                    case '_': count += actor(actors, 0, 0, 8, px, py, near, index(all, tile)); break;
                    case 'L': count += actor(actors, 1, 2, 8, px, py, near, 1); break;
                    case 'l': count += actor(actors, 1, 0, 8, px, py, near, 0); break;
                    case '-': count += actor(actors, 2, 1, 8, px, py, whole, 16, 16); break;
                    case '|': count += actor(actors, 2, 3, 8, px, py, whole, 24, 0); break;
                    case 'T': count += actor(actors, 4, 0, 1 | 8, px, py, whole, 2); break;
                    case 'G': count += actor(actors, 4, 6, 1 | 8, px, py, whole, 2); break;
                    case 'Z': count += actor(actors, 7, 3, 8, px, py, whole); break;
                    // The box's third data byte is after, the index of the item appended next.
                    case 'B': count += actor(actors, 6, 0, 8, px, py, whole, 1, 1, after, -1); break;
                    }
                }
            // after the map's actors: the item inside the box, then the guards' projectile
            if (all.indexOf('B') >= 0)
                count += actor(actors, 8, map == 1 ? 15 : 16, 0, 0, 0, new int[] { 0, 0, w, h }, 0, -1);
            if (all.indexOf('T') >= 0)
                count += actor(actors, 4, 15, 4, 0, 0, new int[] { 0, 0, w, h });
            // A scene is the u16 actor count, then the records in the order they were written.
            scenes[l] = new ByteArrayOutputStream();
            DataOutputStream sc = new DataOutputStream(scenes[l]);
            sc.writeShort(count);
            actors.writeTo(sc);
        }

        ByteArrayOutputStream anims = new ByteArrayOutputStream();
        DataOutputStream a = new DataOutputStream(anims);
        // Layer i is written i-th, so it serves actor kind i.
        Layer[] layers = layers();
        a.writeShort(layers.length);
        for (Layer layer : layers) {
            byte[] b = layer.bytes();
            // Each layer is prefixed with its byte length.
            a.writeShort(b.length);
            a.write(b);
        }

        // The four sections go in this fixed order: strings, maps, scenes and animations.
        byte[][] sections = { str.toByteArray(), table(maps), table(scenes), anims.toByteArray() };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(out);
        // File header: a u16 section count, then each section's cumulative end as a u32, counted
        // from the first byte after the 18-byte header, then the sections back to back. The first
        // end is 215, the size of the strings section.
        o.writeShort(sections.length);
        int end = 0;
        for (byte[] section : sections)
            o.writeInt(end += section.length);
        for (byte[] section : sections)
            o.write(section);
        Files.write(OUT.resolve("o.bin"), out.toByteArray());
    }

    /** The actor index of the map cell at offset at: the actors placed before it. */
    static int index(String all, int at) {
        // Records are written in offset order, so the number of actor characters before offset at
        // is that actor's index; an at of -1 is clamped to 0 and gives 0.
        return all.substring(0, Math.max(at, 0)).replaceAll("[.#~]", "").length();
    }

    /** An actor record: [u16 16 + size][kind][mode][flags][size][x][y][min x, y][max x, y][data]. */
    static int actor(ByteArrayOutputStream out, int kind, int mode, int flags, int x, int y, int[] view,
        int... data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        // The size counts the bytes after the size field itself: 4 single bytes, 6 shorts, then
        // the data. A spike, with no data, stores 16 and takes 18 bytes in all.
        d.writeShort(16 + data.length);
        d.writeByte(kind);
        d.writeByte(mode);
        d.writeByte(flags);
        d.writeByte(data.length);
        // Only the view's left and top are clamped to 0; right and bottom are written as given.
        for (int v : new int[] { x, y, Math.max(view[0], 0), Math.max(view[1], 0), view[2], view[3] })
            d.writeShort(v);
        // writeByte keeps the low 8 bits, so -1 is stored as 0xFF.
        for (int v : data)
            d.writeByte(v);
        // Returns 1 so callers can sum the records into count.
        return 1;
    }

    /** u16 count, the cumulative u32 end of each part, then the parts. */
    static byte[] table(ByteArrayOutputStream[] parts) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        // Same layout as the file header: cumulative u32 ends measured from the start of the
        // parts.
        d.writeShort(parts.length);
        int end = 0;
        for (ByteArrayOutputStream p : parts)
            d.writeInt(end += p.size());
        for (ByteArrayOutputStream p : parts)
            p.writeTo(d);
        return out.toByteArray();
    }

    /**
     * One sprite layer as Layer.load reads it. Every part is a flat rectangle cut from the
     * top-left of its one-colour sheet, so a region is just a width and a height.
     */
    static class Layer {
        final int imageId;
        final java.util.List<int[]> regions = new java.util.ArrayList<>();
        /**
         * Frames keep raw sizes; the regions list fills only while bytes() writes the frames.
         */
        final java.util.List<int[][]> frames = new java.util.ArrayList<>(); // {box, alt or null, parts...}
        final java.util.List<int[]> modes = new java.util.ArrayList<>();   // {mask, velX, velY, accX, accY, frame, ticks, ...}

        Layer(int imageId) {
            this.imageId = imageId;
        }

        /** A frame: main box, alternate box (or null), then parts as {x, y, w, h}; returns its id. */
        int frame(int[] box, int[] alt, int[]... parts) {
            int[][] f = new int[parts.length + 2][];
            f[0] = box;
            f[1] = alt;
            System.arraycopy(parts, 0, f, 2, parts.length);
            frames.add(f);
            return frames.size() - 1;
        }

        /** mode number = order of calls; speeds {velX, velY, accX, accY} set where mask bit i is set */
        void mode(int mask, int[] speeds, int... frameTicks) {
            // Layout: the mask, the four speeds, then the frame and tick pairs. The speeds are
            // copied, so the shared STILL array is never stored.
            int[] m = new int[5 + frameTicks.length];
            m[0] = mask;
            System.arraycopy(speeds, 0, m, 1, 4);
            System.arraycopy(frameTicks, 0, m, 5, frameTicks.length);
            modes.add(m);
        }

        int region(int w, int h) {
            // Parts of equal width and height share one region, and ids follow first use.
            for (int i = 0; i < regions.size(); i++)
                if (regions.get(i)[0] == w && regions.get(i)[1] == h)
                    return i;
            regions.add(new int[] { w, h });
            return regions.size() - 1;
        }

        byte[] bytes() throws IOException {
            ByteArrayOutputStream framesOut = new ByteArrayOutputStream();
            DataOutputStream f = new DataOutputStream(framesOut);
            // Frames go to their own buffer first because region() adds regions while they are
            // written, and the region table that precedes them is complete only afterwards.
            for (int[][] fr : frames) {
                // Each frame is a 0 byte, a flag byte with 0x80 always set and 0x40 when an
                // alternate box follows, then the part count.
                f.writeByte(0);
                f.writeByte(0x80 | (fr[1] != null ? 0x40 : 0));
                f.writeByte(fr.length - 2);
                for (int i = 2; i < fr.length; i++) {
                    // Each part gives its region id, a 0, then its x and y offset; its width and
                    // height live in the region.
                    f.writeByte(region(fr[i][2], fr[i][3]));
                    f.writeByte(0);
                    f.writeByte(fr[i][0]);
                    f.writeByte(fr[i][1]);
                }
                // Then come the main box and, if present, the alternate, four bytes each.
                for (int i = 0; i < 2; i++)
                    if (fr[i] != null)
                        for (int v : fr[i])
                            f.writeByte(v);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(out);
            d.writeShort(imageId);
            d.writeShort(regions.size());
            for (int[] r : regions)
                d.write(new byte[] { 0, 0, (byte) r[0], (byte) r[1] });
            d.writeShort(frames.size());
            framesOut.writeTo(d);
            d.writeShort(modes.size());
            for (int[] m : modes) {
                // points is the number of frame and tick pairs.
                int points = (m.length - 5) / 2;
                // The leading byte counts the bytes after it: the points byte, two per pair, the
                // mask and four shorts. For one pair that is 1 + 2 + 1 + 8 = 12.
                d.writeByte(1 + points * 2 + 1 + 8);
                d.writeByte(points);
                for (int i = 5; i < m.length; i++)
                    d.writeByte(m[i]);
                d.writeByte(m[0]);
                for (int i = 1; i <= 4; i++)
                    d.writeShort(m[i]);
            }
            return out.toByteArray();
        }
    }

    /**
     * Shared by many modes, which is harmless because mode() copies it.
     */
    static final int[] STILL = { 0, 0, 0, 0 };

    /** The layers by actor kind 0 to 9. */
    static Layer[] layers() {
        // The array position is the actor kind, and writeLevels writes the layers in this order,
        // so it has to match the kind numbers that actor records carry.
        return new Layer[] { plate(), looseTile(), blade(), spikes(), guard(), prince(), box(), creature(),
            items(), effect() };
    }

    /** A box {left, top, right, bottom} that is also the part drawn. */
    static int[] part(int[] box) {
        // Boxes include both edges, so the width is right - left + 1: {-3, -19, 3, 0} becomes a
        // part at -3, -19, sized 7 by 20.
        return new int[] { box[0], box[1], box[2] - box[0] + 1, box[3] - box[1] + 1 };
    }

    /** kind 0: mode 0 up, 1 pressed */
    static Layer plate() {
        Layer l = new Layer(23);
        int[] up = { -4, -1, 3, 0 }, down = { -4, 0, 3, 0 };
        // Each mode shows one frame for 8 ticks; the pressed frame's top edge sits one pixel
        // lower.
        l.mode(15, STILL, l.frame(up, null, part(up)), 8);
        l.mode(15, STILL, l.frame(down, null, part(down)), 8);
        return l;
    }

    /** kind 1: 0 shakes, 1 shatters, 2 waits, 3 falls and hurts */
    static Layer looseTile() {
        Layer l = new Layer(23);
        int[] box = { -4, -7, 3, 0 };
        int still = l.frame(box, null, part(box));
        // The shake frames draw the tile one pixel left and one pixel right of its place, with the
        // box unchanged.
        int left = l.frame(box, null, new int[] { -5, -7, 8, 8 }), right = l.frame(box, null, new int[] { -3, -7, 8, 8 });
        // Only the falling frame carries an alternate box, the same as its main one.
        int falling = l.frame(box, box, part(box));
        int shards = l.frame(box, null, new int[] { -4, -2, 3, 3 }, new int[] { 1, -2, 3, 3 });
        // Six alternations of 3 ticks each give 18 ticks of shaking.
        l.mode(15, STILL, left, 3, right, 3, left, 3, right, 3, left, 3, right, 3);
        l.mode(15, STILL, shards, 6, shards, 6);
        l.mode(15, STILL, still, 8);
        // Mask 15 sets all four speeds: no velocity, and an accY of GRAVITY.
        l.mode(15, new int[] { 0, 0, 0, GRAVITY }, falling, 8);
        return l;
    }

    /** kind 2: 0 and 1 move left and right, 2 and 3 up and down, 4 breaks */
    static Layer blade() {
        Layer l = new Layer(23);
        int[] box = { -4, -7, 3, 0 };
        int f = l.frame(box, box, part(box)), broken = l.frame(box, null, new int[] { -4, -2, 8, 3 });
        // Modes 0 to 3 each set one velocity, -0x100 or 0x100, with the other speeds at 0.
        l.mode(15, new int[] { -0x100, 0, 0, 0 }, f, 8);
        l.mode(15, new int[] { 0x100, 0, 0, 0 }, f, 8);
        l.mode(15, new int[] { 0, -0x100, 0, 0 }, f, 8);
        l.mode(15, new int[] { 0, 0x100, 0, 0 }, f, 8);
        l.mode(15, STILL, broken, 6, broken, 6);
        return l;
    }

    /** kind 3 */
    static Layer spikes() {
        Layer l = new Layer(23);
        int[] box = { -4, -15, 3, 0 };
        l.mode(15, STILL, l.frame(box, box, part(box)), 8);
        return l;
    }

    /**
     * kind 4: the thrower's modes 0 stand, 1 throw, 2 hurt, 3 fall, 4 down, 5 finished; the
     * swordsman's 6 wait, 7 strike, 8 walk, 9 guard, 10 heavy strike, 11 hurt, 12 fall, 13 down,
     * 14 finished; the projectile's 15 fly, 16 fly back, 17 burst.
     */
    static Layer guard() {
        Layer l = new Layer(26);
        int[] body = { -3, -19, 3, 0 }, low = { -8, -4, 7, 0 }, ball = { -2, -2, 2, 2 };
        int stand = l.frame(body, null, part(body));
        int arm = l.frame(body, null, part(body), new int[] { 3, -17, 5, 2 });
        int hurt = l.frame(body, null, new int[] { -4, -18, 7, 19 });
        int down = l.frame(low, null, part(low));
        int gone = l.frame(low, null, new int[] { -6, -2, 13, 3 });
        int raise = l.frame(body, null, part(body), new int[] { 1, -24, 2, 8 });
        // The strike frame's alternate box reaches from 2 to 20 ahead.
        int strike = l.frame(body, new int[] { 2, -14, 20, -6 }, part(body), new int[] { 3, -11, 17, 2 });
        int stride = l.frame(body, null, new int[] { -4, -19, 9, 20 });
        int fly = l.frame(ball, ball, part(ball)), burst = l.frame(ball, null, new int[] { -3, -3, 7, 7 });
        int[] walk = { 0x100, 0, 0, 0 };
        // The loop body runs twice, so the thrower and the swordsman each get their own hurt,
        // fall, down and finished modes. Modes are numbered by call order, giving 2 to 5 on the
        // first pass and 11 to 14 on the second, with 18 modes in all.
        for (int sword = 0; sword < 2; sword++) {
            if (sword == 0) {
                l.mode(15, STILL, stand, 10);                       // 0
                l.mode(15, STILL, stand, 6, arm, 8);                // 1
            } else {
                l.mode(15, STILL, stand, 10);                       // 6
                l.mode(15, walk, raise, 5, strike, 6, stand, 4);    // 7
                l.mode(15, walk, stride, 4, stand, 4);              // 8
                l.mode(15, STILL, stand, 8);                        // 9
                l.mode(15, walk, raise, 8, strike, 8, stand, 4);    // 10
            }
            l.mode(15, STILL, hurt, 12);                            // 2, 11
            l.mode(15, STILL, hurt, 6, down, 10);                   // 3, 12
            l.mode(15, STILL, down, 10);                            // 4, 13
            l.mode(15, STILL, down, 8, gone, 8);                    // 5, 14
        }
        // Modes 15 and 16 are the same here; only the mode number tells them apart.
        l.mode(15, new int[] { 0x300, 0, 0, 0 }, fly, 4);           // 15
        l.mode(15, new int[] { 0x300, 0, 0, 0 }, fly, 4);           // 16
        l.mode(15, STILL, burst, 3, burst, 3);                      // 17
        return l;
    }

    /** kind 6: 0 rests, 1 falls, 2 breaks */
    static Layer box() {
        Layer l = new Layer(23);
        int[] box = { -6, -11, 5, 0 };
        int f = l.frame(box, null, part(box)), broken = l.frame(box, null, new int[] { -6, -3, 12, 4 });
        l.mode(15, STILL, f, 8);
        // Mask 10 sets only bits 1 and 3, velY and accY, so a falling box keeps its horizontal
        // speeds.
        l.mode(10, new int[] { 0, 0, 0, GRAVITY }, f, 8);
        l.mode(15, STILL, broken, 6, broken, 6);
        return l;
    }

    /** kind 7: 0 chases, 1 chases fast, 2 retreats, 3 sleeps, 4 rises, 5 dies, 6 lunges */
    static Layer creature() {
        Layer l = new Layer(26);
        int[] box = { -4, -4, 3, 3 }, mound = { -4, -2, 3, 0 };
        // The flying frames keep a 6 by 6 alternate box inside their 8 by 8 main box.
        int fly = l.frame(box, new int[] { -3, -3, 2, 2 }, part(box));
        int flap = l.frame(box, new int[] { -3, -3, 2, 2 }, new int[] { -5, -2, 11, 4 });
        int hit = l.frame(box, null, new int[] { -3, -3, 6, 6 }), sleep = l.frame(mound, null, part(mound));
        l.mode(15, STILL, fly, 4, flap, 4);
        l.mode(15, STILL, fly, 3, flap, 3);
        l.mode(15, STILL, hit, 12);
        l.mode(15, STILL, sleep, 10);
        l.mode(15, STILL, sleep, 8, hit, 8);
        l.mode(15, STILL, hit, 6, sleep, 6);
        l.mode(15, STILL, fly, 10);
        return l;
    }

    /**
     * kind 8: 0 spent shrine, 1 shrine, 2 hint stone, 3 to 9 signs, 10 exit, 11 and 12 checkpoint,
     * 13 and 14 lit checkpoint, 15 potion, 16 pickup
     */
    static Layer items() {
        Layer l = new Layer(24);
        int[] small = { -3, -7, 3, 0 }, tall = { -4, -15, 3, 0 };
        int still = l.frame(small, null, part(small));
        int shrine = l.frame(tall, null, part(tall)), glow = l.frame(tall, null, new int[] { -3, -14, 6, 15 });
        int stone = l.frame(small, null, new int[] { -3, -5, 7, 6 });
        int exit = l.frame(tall, null, new int[] { -4, -15, 8, 2 }, new int[] { -4, -13, 2, 14 }, new int[] { 2, -13, 2, 14 });
        int post = l.frame(tall, null, new int[] { -1, -15, 3, 16 }), lit = l.frame(tall, null, new int[] { -3, -15, 7, 16 });
        int bottle = l.frame(small, null, new int[] { -2, -6, 5, 7 });
        int[] pole = { -1, -9, 2, 9 };
        int shut = l.frame(tall, null, new int[] { -4, -15, 8, 6 }, pole);
        int half = l.frame(tall, null, new int[] { -6, -16, 12, 7 }, pole);
        int open = l.frame(tall, null, new int[] { -7, -17, 14, 8 }, pole);
        l.mode(15, STILL, still, 8);
        l.mode(15, STILL, shrine, 8, glow, 8);
        l.mode(15, STILL, stone, 6, still, 6);
        // Seven identical sign modes fill numbers 3 to 9, so the exit lands on 10 and the rest on
        // 11 to 16, the modes writeLevels gives its actors.
        for (int mode = 3; mode < 10; mode++)
            l.mode(15, STILL, shut, 4, half, 4, open, 4, half, 4);
        l.mode(15, STILL, exit, 8);
        // Modes 11 and 12 are the same plain post, and 13 and 14 the same lit one.
        l.mode(15, STILL, post, 8);
        l.mode(15, STILL, post, 8);
        l.mode(15, STILL, lit, 20, post, 4, lit, 20);
        l.mode(15, STILL, lit, 20, post, 4, lit, 20);
        l.mode(15, STILL, bottle, 8);
        l.mode(15, STILL, glow, 4, still, 4);
        return l;
    }

    /** kind 9: the puff where a beaten guard vanishes */
    static Layer effect() {
        Layer l = new Layer(24);
        int[] box = { -6, -12, 5, 0 };
        // One mode of three frames at 4 ticks each, 12 ticks in all.
        l.mode(15, STILL, l.frame(box, null, new int[] { -3, -6, 6, 6 }), 4, l.frame(box, null, part(box)), 4,
            l.frame(box, null, new int[] { -8, -14, 16, 4 }), 4);
        return l;
    }

    /**
     * A compile-time constant, so the methods above that use it read 0x60.
     */
    static final int GRAVITY = 0x60;

    /** The prince: modes 0 to 23 as Player2.update uses them. */
    static Layer prince() {
        Layer l = new Layer(25);
        int[] stand = { -3, -19, 3, 0 };
        int[] hang = { -7, 1, -1, 28 }; // arms stretched: let go, he drops below the ledge
        int[] body = { -3, -19, 7, 20 }, nose = { 4, -16, 2, 2 };
        // Frame ids follow these calls: up 0, stride 1, crouch 2, hanging 3, reach 4, sword 5,
        // dash 6, down 7.
        int up = l.frame(stand, null, body, nose);
        int stride = l.frame(stand, null, body, nose, new int[] { -5, -6, 11, 3 });
        int crouch = l.frame(stand, null, new int[] { -3, -13, 7, 14 }, new int[] { 4, -10, 2, 2 });
        int hanging = l.frame(hang, null, new int[] { -7, 1, 7, 28 }, new int[] { -1, 0, 2, 2 });
        int reach = l.frame(stand, null, body, nose, new int[] { 0, -24, 3, 6 });
        // Only the sword and dash frames carry alternate boxes.
        int sword = l.frame(stand, new int[] { 3, -14, 14, -2 }, body, nose, new int[] { 4, -13, 11, 2 });
        int dash = l.frame(stand, new int[] { 2, -16, 6, -2 }, new int[] { -3, -17, 9, 18 });
        int down = l.frame(stand, null, new int[] { -9, -5, 19, 6 });
        int[] run = { 0x200, 0, 0, 0 };
        l.mode(15, STILL, up, 10);                              // 0 stand
        l.mode(15, run, stride, 2, up, 2);                      // 1 run
        // Modes 2 and 3 share their speeds, but mask 14 leaves out velX, so mode 3 keeps the run's
        // horizontal speed.
        l.mode(15, new int[] { 0, -0x500, 0, GRAVITY }, reach, 4); // 2 jump to a ledge
        l.mode(14, new int[] { 0, -0x500, 0, GRAVITY }, reach, 4); // 3 jump up, keeping a run's speed
        // Mask 12 sets only the accelerations, so a fall keeps both current velocities.
        l.mode(12, new int[] { 0, 0, 0, GRAVITY }, crouch, 2, reach, 8); // 4 fall
        l.mode(15, STILL, crouch, 2);                           // 5 land
        l.mode(15, new int[] { 0x400, 0, 0, 0 }, dash, 2);      // 6 dash and break
        l.mode(15, STILL, crouch, 2);                           // 7 dash start
        l.mode(15, STILL, up, 4);                               // 8 grab
        l.mode(15, new int[] { 0x100, 0, 0, 0 }, stride, 3, up, 3); // 9 push
        l.mode(15, new int[] { -0x100, 0, 0, 0 }, stride, 3, up, 3); // 10 pull
        l.mode(15, STILL, reach, 1, sword, 2, up, 1);           // 11 attack
        l.mode(15, new int[] { 0, -0x300, 0, GRAVITY }, crouch, 6); // 12 launched
        l.mode(15, new int[] { 0, 0, 0, GRAVITY }, crouch, 8);  // 13 hurt
        l.mode(15, new int[] { 0, 0, 0, GRAVITY }, crouch, 4, down, 10); // 14 die
        l.mode(15, new int[] { 0x200, 0, 0, 0 }, reach, 4);     // 15 hover
        l.mode(15, new int[] { 0x200, -0x600, 0, GRAVITY }, crouch, 3); // 16 boost
        l.mode(15, new int[] { 0, -0x400, 0, GRAVITY }, reach, 4); // 17 boosted jump
        // Mode 18 lists the hanging frame three times, with ticks 1, 1 and 4.
        l.mode(15, STILL, hanging, 1, hanging, 1, hanging, 4);  // 18 hang
        l.mode(15, STILL, hanging, 3, crouch, 3, up, 1);        // 19 climb up
        l.mode(15, STILL, crouch, 3, hanging, 3);               // 20 climb down
        l.mode(15, STILL, crouch, 6, up, 2);                    // 21 drink
        l.mode(15, STILL, reach, 8, up, 2);                     // 22 take a power
        l.mode(15, STILL, up, 4, reach, 4, crouch, 4);          // 23 leave by the exit
        return l;
    }

    static void writeLE(ByteArrayOutputStream out, int v) {
        // Little-endian, low byte first; write(int) keeps only the low 8 bits of each shift, so 68
        // is written as 44 00 00 00 in hex.
        for (int i = 0; i < 4; i++)
            out.write(v >> (8 * i));
    }
}
