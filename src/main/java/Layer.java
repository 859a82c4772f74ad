/*
 * Holds one sprite sheet's layout read from a binary stream: source regions in the sheet, frames
 * built from placed regions, and per-mode animations. load fills these tables, resolveImage then
 * attaches a shared image by id, and drawFrame blits a frame's parts with optional mirroring, so
 * the image must be resolved first. frameAt and frameTicks read a mode's frames back.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/*
 * Layer adalah lapisan visual atau bagian dari tampilan map di game
 */
public class Layer {

	public boolean enabled = false;
	Image image;

	int imageId;
	byte regionData[];
	byte frameBounds[];
	byte frameRegions[][];
	byte modeFrames[][];
	byte modeLengths[];
	byte speedMasks[];
	short speeds[];

	public Layer() {
		imageId = -1;
	}

	//  baca data layer dari stream
	public int load(DataInputStream in) throws Exception {
		// Returns the bytes consumed; byte blocks are read whole, however the stream hands them over.
		// Regions are 4 bytes each: x, y, width and height in the sheet.
		int i = 0;
		imageId = in.readUnsignedShort();
		i += 2;
		int j = in.readUnsignedShort();
		i += 2;
		regionData = new byte[j * 4];
		in.readFully(regionData, 0, j * 4);
		i += j * 4;
		int k = in.readUnsignedShort();
		i += 2;
		frameBounds = new byte[k * 8];
		frameRegions = new byte[k][];
		for (int j1 = 0; j1 < k; j1++) {
			// Each frame has a skipped byte, a flag byte and a part count. Flag bit 0x80 adds 4
			// bytes at frameBounds[f*8], and bit 0x40 adds 4 bytes at f*8+4.
			in.readUnsignedByte();
			int k1 = in.readUnsignedByte();
			int l1 = in.readUnsignedByte();
			i += 3;
			frameRegions[j1] = new byte[l1 * 4];
			in.readFully(frameRegions[j1], 0, l1 * 4);
			i += l1 * 4;
			if ((k1 & 0x80) != 0) {
				in.readFully(frameBounds, j1 * 8, 4);
				i += 4;
			}
			if ((k1 & 0x40) != 0) {
				in.readFully(frameBounds, j1 * 8 + 4, 4);
				i += 4;
			}
		}

		int l = in.readUnsignedShort();
		i += 2;
		modeLengths = new byte[l];
		modeFrames = new byte[l][];
		speedMasks = new byte[l];
		speeds = new short[l * 4];
		for (int k2 = 0; k2 < l; k2++) {
			int k3 = in.readUnsignedByte();
			int l3 = in.readUnsignedByte();
			i += 2;
			modeLengths[k2] = (byte) l3;
			modeFrames[k2] = new byte[l3 * 2];
			in.readFully(modeFrames[k2], 0, l3 * 2);
			i += l3 * 2;
			speedMasks[k2] = (byte) in.readUnsignedByte();
			i++;
			// Treating the first byte as the entry length including itself, the remainder after
			// the points and the anchor byte gives the extra shorts. For example, length 10 with 2
			// points gives (10-1-4-1)/2 = 2.
			int l1 = (k3 - 1 - l3 * 2 - 1) / 2;
			for (int j2 = 0; j2 < l1; j2++) {
				speeds[k2 * 4 + j2] = in.readShort();
				i += 2;
			}

		}

		return i;
	}

	//  pilih gambar sesuai imageId
	boolean resolveImage() {
		try {
			// Other ids leave image unchanged; the method returns false only if an exception is
			// thrown.
			switch (imageId) {
			case 23:
				image = GameCanvas.sandImage;
				break;

			case 24:
				image = GameCanvas.miscImage;
				break;

			case 25:
				image = GameCanvas.princeImage;
				break;

			case 26:
				image = GameCanvas.sandmanImage;
				break;
			}
			return true;
		} catch (Exception _ex) {
			return false;
		}
	}

	/**
	 * Returns -1 for a bad list or index; since points are signed bytes, -1 can also be a real
	 * coordinate.
	 */
	public int frameTicks(int i, int j) {
		if (i < 0 || i >= modeLengths.length)
			return -1;
		if (j < 0 || j >= modeLengths[i])
			return -1;
		else
			return modeFrames[i][j * 2 + 1];
	}

	public int frameAt(int i, int j) {
		if (i < 0 || i >= modeLengths.length)
			return -1;
		if (j < 0 || j >= modeLengths[i])
			return -1;
		else
			return modeFrames[i][j * 2];
	}

	/**
	 * i and j anchor the frame on screen, flag and flag1 mirror it horizontally and vertically, k
	 * picks the frame, and l enables per-sheet nudges. Each 4-byte part holds a region index,
	 * transform bits (1 and 2 flip, 4 swaps width and height) and signed x and y offsets.
	 */
	public void drawFrame(int i, int j, boolean flag, boolean flag1, int k, int l) {
		byte abyte0[] = frameRegions[k];
		int i1 = image.getWidth();
		int j1 = image.getHeight();
		for (int k1 = 0; k1 < abyte0.length; k1 += 4) {
			int l1 = (abyte0[k1] & 0xff) * 4;
			int i2 = abyte0[k1 + 1] & 0xff;
			int j2 = regionData[l1] & 0xff;
			int k2 = regionData[l1 + 1] & 0xff;
			int l2 = regionData[l1 + 2] & 0xff;
			int i3 = regionData[l1 + 3] & 0xff;
			int j3 = i;
			int k3 = j;
			// Mirroring negates the part offset and toggles the matching flip bit.
			if (flag) {
				j3 -= abyte0[k1 + 2];
				i2 ^= 1;
			} else {
				j3 += abyte0[k1 + 2];
			}
			if (flag1) {
				k3 -= abyte0[k1 + 3];
				i2 ^= 2;
			} else {
				k3 += abyte0[k1 + 3];
			}
			int l3;
			int i4;
			// Flipped parts are moved back by their drawn extent, so they stay in the mirrored
			// slot.
			if ((i2 & 4) != 0) {
				if ((i2 & 1) == 0)
					j3 -= i3;
				if ((i2 & 2) != 0)
					k3 -= l2;
				l3 = i3;
				i4 = l2;
			} else {
				if ((i2 & 1) != 0)
					j3 -= l2;
				if ((i2 & 2) != 0)
					k3 -= i3;
				l3 = l2;
				i4 = i3;
			}
			// Maps the bits to a MIDP Sprite transform; for example, bit 1 alone becomes 2,
			// TRANS_MIRROR.
			i2 = i2 != 1 ? i2 != 2 ? i2 != 3 ? i2 != 4 ? i2 != 5 ? i2 != 6 ? i2 != 7 ? 0 : 6 : 7 : 4 : 5
					: 3 : 1 : 2;
			// Regions are cropped to the image size and empty ones are skipped, since drawRegion
			// rejects a source area outside the image.
			if (j2 + l2 > i1)
				l2 = i1 - j2;
			if (k2 + i3 > j1)
				i3 = j1 - k2;
			if (l2 <= 0 || i3 <= 0)
				continue;
			int j4 = 0;
			int k4 = 0;
			// When l is 5, 6 or 8, certain source regions are shifted one pixel.
			if (l == 5) {
				if (j2 == 148 && k2 == 51 && i2 == 1)
					k4--;
				if (j2 == 175 && k2 == 56 && i2 == 1)
					k4--;
				if (j2 == 148 && k2 == 51 && i2 == 3)
					k4--;
				if (j2 == 175 && k2 == 56 && i2 == 3)
					k4--;
			}
			if (l == 6) {
				if (j2 < 6 && i2 == 2)
					j4 = -1;
				else if (j2 > 6 && i2 == 0)
					j4 = -1;
				j4++;
			}
			if (l == 8)
				if (j2 == 17 && k2 == 60) {
					if (i2 == 1 || i2 == 3)
						k4 = -1;
				} else if (j2 == 52 && k2 == 58 && (i2 == 2 || i2 == 3))
					j4 = -1;
			// Parts wholly above or below the 128-pixel screen are skipped, and the clip is cut to
			// the visible rows.
			if (k3 + i4 >= 0 && k3 < 128) {
				if (k3 < 0)
					GameCanvas.graphics.setClip(j3 + j4, k4, l3, i4 + k3);
				else if (k3 + i4 > 128)
					GameCanvas.graphics.setClip(j3 + j4, k3 + k4, l3, 128 - k3);
				else
					GameCanvas.graphics.setClip(j3 + j4, k3 + k4, l3, i4);
				// When l is 5, drawing is suppressed while blinking is set and blinkShown is
				// not.
				if (!Player2.blinking || Player2.blinkShown || l != 5)
					GameCanvas.graphics.drawRegion(image, j2, k2, l2, i3, i2, j3 + j4, k3 + k4, 20);
			}
		}

	}
}
