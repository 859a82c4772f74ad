/*
 * Draws a staged intro: phase 0 clears the screen and scatters star rows, phases 1 to 8 draw
 * coloured lines in a 20-row band, and phase 9 shows a centred image. drawScene reads phase, and
 * the caller advances it. The constructor must run first, because initStars uses random.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Starfield {
    static int phase = 0; // fase animasi
    static int[] palette = {
        0x333300, 0x663300, 0xCC6600, 0xFF6633, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF
    };

    /**
     * Holds 320 values: 8 colour groups of 20 rows, each row a left and a right inset.
     */
    static int[] starPositions = new int[320];
    static Random random;
    static Image background; // Background gambar

    Starfield() {
        random = new Random();
        try {
            background = Image.createImage("/gameloft1.png");
        } catch (Exception e) {
        	System.out.println("CANT LOAD STUDIOHALO");
        }
    }
    
    /*
     Fungsi yang digunakan untuk membuat bintang-bintang random di layar
     */
    static void initStars() {
        int index = 0;
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 20; j++) {
                // Insets grow with the square of the distance from row 10, so edge rows are
                // shorter; row 0 adds 100.
                int offset = j - 10;
                if (offset < 0) offset = -offset;
                int square = offset * offset;

                // Math.abs of the remainder gives 0 to 49.
                starPositions[index++] = Math.abs(random.nextInt() % 50) + i * 20 + square;
                starPositions[index++] = Math.abs(random.nextInt() % 50) + i * 20 + square;
            }
        }
    }
    
    /*
     Fungsi yang digunakan untuk menggambar bintang-bintang di layar
     */
    static void drawStars(
            Graphics graphics,
            int colorIndex,
            int offset) {
        int index = 0;
        for (int i = 0; i < colorIndex; i++) {
            graphics.setColor(palette[i]);
            for (int j = 0; j < 20; j++) {
                // A larger offset widens each line by 10 pixels per unit; rows whose ends cross
                // are skipped.
                int x1 = starPositions[index++] - offset * 10;
                int x2 = 128 - starPositions[index++] + offset * 10;
                if (x1 < x2) {
                    graphics.drawLine(x1, 54 + j, x2, 54 + j);
                }
            }
        }
    }

    /*
     Digunakan pada fase tertentu dari animasi
     phase 0: setting awal
     phase 1-9: bersihkan pita tengah layar; phase 1-8: animasi bintang
     phase 9: Gambar background
     */
    static void drawScene(Graphics graphics) {
        if (phase == 0) {
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, 128, 128);
        }
        if (phase == 0) initStars();
        if (phase >= 1 && phase <= 9) {
            graphics.setColor(0x000000);
            graphics.fillRect(0, 44, 128, 40);
        }
        if (phase >= 1 && phase <= 4) {
            // Colours grow by two per phase while the offset shrinks; for example, phase 3 draws 6
            // colours with offset 6.
            int colorIndex = phase * 2;
            drawStars(graphics, colorIndex, 2 * (9 - colorIndex));
        }

        if (phase >= 5 && phase <= 8) {
            // Restarts at 2 colours with offset 2 and reaches 8 colours with offset 8.
            int colorIndex = (phase - 4) * 2;
            drawStars(graphics, colorIndex, colorIndex);
        }

        // Centred on the screen's midpoint, 64 by 64.
        if (phase == 9) graphics.drawImage(background, 64, 64, Graphics.VCENTER | Graphics.HCENTER);
    }
}
