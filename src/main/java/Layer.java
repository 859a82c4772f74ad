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
		int bytesRead = 0;
		imageId = in.readUnsignedShort();
		bytesRead += 2;
		int regionCount = in.readUnsignedShort();
		bytesRead += 2;
		regionData = new byte[regionCount * 4];
		in.readFully(regionData, 0, regionCount * 4);
		bytesRead += regionCount * 4;
		int frameCount = in.readUnsignedShort();
		bytesRead += 2;
		frameBounds = new byte[frameCount * 8];
		frameRegions = new byte[frameCount][];
		for (int f = 0; f < frameCount; f++) {
			// Each frame has a skipped byte, a flag byte and a part count. Flag bit 0x80 adds 4
			// bytes at frameBounds[f*8], and bit 0x40 adds 4 bytes at f*8+4.
			in.readUnsignedByte();
			int frameFlags = in.readUnsignedByte();
			int partCount = in.readUnsignedByte();
			bytesRead += 3;
			frameRegions[f] = new byte[partCount * 4];
			in.readFully(frameRegions[f], 0, partCount * 4);
			bytesRead += partCount * 4;
			if ((frameFlags & 0x80) != 0) {
				in.readFully(frameBounds, f * 8, 4);
				bytesRead += 4;
			}
			if ((frameFlags & 0x40) != 0) {
				in.readFully(frameBounds, f * 8 + 4, 4);
				bytesRead += 4;
			}
		}

		int modeCount = in.readUnsignedShort();
		bytesRead += 2;
		modeLengths = new byte[modeCount];
		modeFrames = new byte[modeCount][];
		speedMasks = new byte[modeCount];
		speeds = new short[modeCount * 4];
		for (int m = 0; m < modeCount; m++) {
			int length = in.readUnsignedByte();
			int modeLength = in.readUnsignedByte();
			bytesRead += 2;
			modeLengths[m] = (byte) modeLength;
			modeFrames[m] = new byte[modeLength * 2];
			in.readFully(modeFrames[m], 0, modeLength * 2);
			bytesRead += modeLength * 2;
			speedMasks[m] = (byte) in.readUnsignedByte();
			bytesRead++;
			// Treating the first byte as the entry length including itself, the remainder after
			// the frame pairs and the speed mask byte gives the speed shorts. For example, length 10
			// with 2 frames gives (10-1-4-1)/2 = 2.
			int speedCount = (length - 1 - modeLength * 2 - 1) / 2;
			for (int s = 0; s < speedCount; s++) {
				speeds[m * 4 + s] = in.readShort();
				bytesRead += 2;
			}

		}

		return bytesRead;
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
	 * x and y anchor the frame on screen, mirrorX and mirrorY mirror it horizontally and
	 * vertically, frame picks the frame, and kind enables per-sheet nudges. Each 4-byte part
	 * holds a region index, transform bits (1 and 2 flip, 4 swaps width and height) and signed x
	 * and y offsets.
	 */
	public void drawFrame(int x, int y, boolean mirrorX, boolean mirrorY, int frame, int kind) {
		byte parts[] = frameRegions[frame];
		int imageWidth = image.getWidth();
		int imageHeight = image.getHeight();
		for (int part = 0; part < parts.length; part += 4) {
			int region = (parts[part] & 0xff) * 4;
			int transform = parts[part + 1] & 0xff;
			int srcX = regionData[region] & 0xff;
			int srcY = regionData[region + 1] & 0xff;
			int srcWidth = regionData[region + 2] & 0xff;
			int srcHeight = regionData[region + 3] & 0xff;
			int drawX = x;
			int drawY = y;
			// Mirroring negates the part offset and toggles the matching flip bit.
			if (mirrorX) {
				drawX -= parts[part + 2];
				transform ^= 1;
			} else {
				drawX += parts[part + 2];
			}
			if (mirrorY) {
				drawY -= parts[part + 3];
				transform ^= 2;
			} else {
				drawY += parts[part + 3];
			}
			int width;
			int height;
			// Flipped parts are moved back by their drawn extent, so they stay in the mirrored
			// slot.
			if ((transform & 4) != 0) {
				if ((transform & 1) == 0)
					drawX -= srcHeight;
				if ((transform & 2) != 0)
					drawY -= srcWidth;
				width = srcHeight;
				height = srcWidth;
			} else {
				if ((transform & 1) != 0)
					drawX -= srcWidth;
				if ((transform & 2) != 0)
					drawY -= srcHeight;
				width = srcWidth;
				height = srcHeight;
			}
			// Maps the bits to a MIDP Sprite transform; for example, bit 1 alone becomes 2,
			// TRANS_MIRROR.
			transform = transform != 1 ? transform != 2 ? transform != 3 ? transform != 4 ? transform != 5 ? transform != 6 ? transform != 7 ? 0 : 6 : 7 : 4 : 5
					: 3 : 1 : 2;
			// Regions are cropped to the image size and empty ones are skipped, since drawRegion
			// rejects a source area outside the image.
			if (srcX + srcWidth > imageWidth)
				srcWidth = imageWidth - srcX;
			if (srcY + srcHeight > imageHeight)
				srcHeight = imageHeight - srcY;
			if (srcWidth <= 0 || srcHeight <= 0)
				continue;
			int nudgeX = 0;
			int nudgeY = 0;
			// When kind is 5, 6 or 8, certain source regions are shifted one pixel.
			if (kind == 5) {
				if (srcX == 148 && srcY == 51 && transform == 1)
					nudgeY--;
				if (srcX == 175 && srcY == 56 && transform == 1)
					nudgeY--;
				if (srcX == 148 && srcY == 51 && transform == 3)
					nudgeY--;
				if (srcX == 175 && srcY == 56 && transform == 3)
					nudgeY--;
			}
			if (kind == 6) {
				if (srcX < 6 && transform == 2)
					nudgeX = -1;
				else if (srcX > 6 && transform == 0)
					nudgeX = -1;
				nudgeX++;
			}
			if (kind == 8)
				if (srcX == 17 && srcY == 60) {
					if (transform == 1 || transform == 3)
						nudgeY = -1;
				} else if (srcX == 52 && srcY == 58 && (transform == 2 || transform == 3))
					nudgeX = -1;
			// Parts wholly above or below the 128-pixel screen are skipped, and the clip is cut to
			// the visible rows.
			if (drawY + height >= 0 && drawY < 128) {
				if (drawY < 0)
					GameCanvas.graphics.setClip(drawX + nudgeX, nudgeY, width, height + drawY);
				else if (drawY + height > 128)
					GameCanvas.graphics.setClip(drawX + nudgeX, drawY + nudgeY, width, 128 - drawY);
				else
					GameCanvas.graphics.setClip(drawX + nudgeX, drawY + nudgeY, width, height);
				// When kind is 5, drawing is suppressed while blinking is set and blinkShown is
				// not.
				if (!Player2.blinking || Player2.blinkShown || kind != 5)
					GameCanvas.graphics.drawRegion(image, srcX, srcY, srcWidth, srcHeight, transform, drawX + nudgeX, drawY + nudgeY, 20);
			}
		}

	}
}
