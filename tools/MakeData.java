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

public class MakeData {

    static final Path OUT = Paths.get("src/main/resources");

    /** Name of the level tileset, string 0 of o.bin. */
    static final String TILESET = "tiles.png";

    public static void main(String[] args) throws Exception {
        Files.createDirectories(OUT);
        writeImages();
        writeSounds();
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
        TreeSet<String> names = new TreeSet<>();
        Pattern literal = Pattern.compile("\"/([A-Za-z0-9_]+\\.png)\"");
        try (Stream<Path> files = Files.list(Paths.get("src/main/java"))) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Matcher m = literal.matcher(Files.readString(p, java.nio.charset.StandardCharsets.ISO_8859_1));
                while (m.find())
                    names.add(m.group(1));
            }
        }
        for (String name : names) {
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
        BufferedImage tiles = new BufferedImage(8 * cells.length, 8, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < cells.length; i++)
            for (int y = 0; y < 8; y++)
                for (int x = 0; x < 8; x++)
                    tiles.setRGB(i * 8 + x, y, cells[i]);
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
        ByteArrayOutputStream clips = new ByteArrayOutputStream();
        int[] ends = new int[CLIPS.length];
        for (int i = 0; i < CLIPS.length; i++) {
            Sequence seq = new Sequence(Sequence.PPQ, 4);
            Track t = seq.createTrack();
            long tick = 0;
            for (int note : CLIPS[i]) {
                t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, note, 96), tick));
                tick += 1;
                t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, note, 0), tick));
            }
            MidiSystem.write(seq, 0, clips);
            ends[i] = clips.size();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeLE(out, CLIPS.length + 1);
        writeLE(out, 0); // the skipped slot
        for (int end : ends)
            writeLE(out, end);
        clips.writeTo(out);
        Files.write(OUT.resolve("sound.bin"), out.toByteArray());
    }

    static void writeLE(ByteArrayOutputStream out, int v) {
        for (int i = 0; i < 4; i++)
            out.write(v >> (8 * i));
    }
}
