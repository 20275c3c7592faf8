/*
 * Draws animated sprites from three loaded resources: a palette of RGB triples, a table of image
 * regions, and per-frame lists of drawing commands. loadPalette, loadSpriteFrames and loadCommands
 * must all succeed before drawSprite is called. The images a frame refers to must also be cached
 * by loadImage, because a region whose image slot is empty is skipped without drawing. All state
 * is static and shared. drawSprite walks one part's slice of a frame's flat command array,
 * dispatching on each command id and advancing by commandLength, and mirrors every coordinate when
 * bit 0x4000 of the frame number is set.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteRenderer implements LevelTable {

	/**
	 * Three bytes per colour, red then green then blue, read whole from resource 44.
	 */
	private static byte[] palette;

	/**
	 * 68 rows of five shorts: image cache slot, then the source x, y, width and height passed to
	 * drawRegion.
	 */
	private static short[][] spriteFrames;

	/**
	 * One row of six slots, parallel to imageIds; a null slot means that image is not loaded.
	 */
	private static Image[][] imageCache = new Image[1][6];

	/**
	 * Per frame, the number stored with each part, returned by getFramePart.
	 */
	private static short[][] frameParts;

	/**
	 * Per frame, each part's offset into that frame's command array; a part ends where the next
	 * one starts.
	 */
	private static short[][] frameStarts;

	/**
	 * Per frame, all parts' commands packed end to end, each an id followed by commandLength(id) -
	 * 1 arguments.
	 */
	private static short[][] frameCommands;

	private SpriteRenderer() {
	}

	public static final boolean loadPalette(final NodeFactory loader) {
		// "/color.bin"
		final DataInputStream is = new DataInputStream(loader
				.openStream(44));

		// The buffer is sized from the resource table, so at 225 bytes it holds 75 colours.
		palette = new byte[ResourceIndex.resourceSizes[44]];

		try {
			is.readFully(palette);
			is.close();
		} catch (Throwable t) {

			return false;
		}

		return true;
	}

	public static final void setColorFromPalette(final Graphics g,
			final int index) {
		// Entry n starts at byte 3n, so index 4 reads bytes 12, 13 and 14; masking with 0xff turns
		// the signed bytes into 0..255.
		final int colorIndex = index * 3;
		final byte[] palette = SpriteRenderer.palette;
		g.setColor(palette[colorIndex] & 0xff, palette[colorIndex + 1] & 0xff,
				palette[colorIndex + 2] & 0xff);
	}

	public static final boolean loadSpriteFrames(final NodeFactory loader) {
		try {
			// Each record is nine bytes in the file, an unsigned byte then four shorts, so 68
			// records use 612 bytes.
			final short[][] frames = new short[68][5];

			// "/image.bin"
			final DataInputStream is = new DataInputStream(loader
					.openStream(54));

			for (int i = 0, length = frames.length; i < length; i++) {
				final short[] frame;
				(frame = frames[i])[0] = (short) is.readUnsignedByte();
				frame[1] = is.readShort();
				frame[2] = is.readShort();
				frame[3] = is.readShort();
				frame[4] = is.readShort();
			}

			// Assigned only after every record has been read, so a failed read leaves any earlier
			// table in place.
			spriteFrames = frames;

			is.close();
		} catch (Throwable t) {

			return false;
		}

		return true;
	}

	public static final boolean loadCommands(final NodeFactory loader) {
		try {
			// "/animdata.bin"; read twice: first to size the arrays, then to fill them
			DataInputStream is = new DataInputStream(loader
					.openStream(1));

			final short[][] pieces = new short[43][];
			final short[][] piecesStart = new short[43][];
			final short[][] pieceCommands = new short[43][];

			// Pass one only counts: it reads each part and command, skips the arguments, and sums
			// commandLength so each frame's array can be allocated at its exact size.
			for (int i = 0; i != 43; i++) {
				int numCommands = 0;
				int cnt = is.readUnsignedByte(); // Piece count
				for (int j = 0; j < cnt; j++) {
					is.readShort(); // Number
					for (int k = 0, commandCount = is.readUnsignedByte(); k < commandCount; k++) {
						final int id = is.readUnsignedByte();
						int skipCount = 0;
						switch (id) {
						case 0x00:
						case 0x0B:
							skipCount = 6; // image region: three shorts
							break;
						case 0x01:
						case 0x02:
						case 0x03:
						case 0x04:
						case 0x05:
						case 0x06:
						case 0x08:
						case 0x0C:
							skipCount = 8; // four shorts
							break;
						case 0x0A:
							skipCount = 1; // Set color from palette
							break;
						case 0x07:
							skipCount = 4; // two shorts
							break;
						}

						for (int l = 0; l < skipCount; l++) {
							
							is.readByte(); // Skip the values
						}

						// A stored command is its id plus its arguments, so a rectangle's four
						// shorts take five slots and a colour's single byte takes two.
						numCommands += commandLength(id);
					}
				}

				pieces[i] = new short[cnt];
				piecesStart[i] = new short[cnt];
				pieceCommands[i] = new short[numCommands];
			}

			frameParts = pieces;
			frameStarts = piecesStart;
			frameCommands = pieceCommands;

			// The stream is reopened from the start because the second pass must read the same
			// layout again to fill the arrays sized above.
			is.close();
			is = new DataInputStream(loader
					.openStream(1));

			for (int i = 0; i != 43; i++) {
				int numCommands = 0;

				final short[] commands = pieceCommands[i];
				final short[] parts = pieces[i];
				final short[] partsStart = piecesStart[i];
				int partCount = is.readUnsignedByte(); // Piece count
				for (int j = 0; j < partCount; j++) {
					parts[j] = is.readShort(); // Number
					// A part's commands begin where the previous part's ended, so starts rise
					// through the frame's array.
					partsStart[j] = (short) numCommands;
					for (int k = 0, commandCount = is.readUnsignedByte(); k < commandCount; k++) {
						final int id;
						switch (id = is.readUnsignedByte()) {
						case 0x00: // Image region
						case 0x0B: // Mirrored image region

							// The file gives the sprite-frame index first and then the x and y
							// offsets; they are stored as offset x at +1, offset y at +2 and index
							// at +3, the order drawSprite reads.
							commands[numCommands + 3] = is.readShort();
							commands[numCommands + 1] = is.readShort();
							commands[numCommands + 2] = is.readShort();

							break;

						case 0x01:
						case 0x02:
						case 0x03: // Draw rectangle
						case 0x04: // Filled Rectangle
						case 0x05: // Draw Arc
						case 0x06: // Filled Arc
						case 0x08: // Draw line
						case 0x0C:

							commands[numCommands + 1] = is.readShort();
							commands[numCommands + 2] = is.readShort();
							commands[numCommands + 3] = is.readShort();
							commands[numCommands + 4] = is.readShort();

							break;
						case 0x07:
							commands[numCommands + 1] = is.readShort();
							commands[numCommands + 2] = is.readShort();
							break;
						case 0x0A: // Set color
							commands[numCommands + 1] = (short) is
									.readUnsignedByte();
							break;

						}

						
						// The id is written after its arguments, and commandLength then moves past
						// both.
						commands[numCommands] = (short) id;
						numCommands += commandLength(id);
					}
				}
			}

			is.close();
		} catch (IOException e) {

			return false;
		}

		return true;
	}

	/**
	 * Returns the slot count of a stored command, id included; ids not listed give 0.
	 */
	private static final int commandLength(final int id) {
		switch (id) {
		case 0x00: // Image region
		case 0x0B: // Mirrored image region

			return 4;

		case 0x01:
		case 0x02:
		case 0x03: // Draw rectangle
		case 0x04: // Filled Rectangle
		case 0x05: // Draw Arc
		case 0x06: // Filled Arc
		case 0x08: // Draw line
		case 0x0C:
			return 5;

		case 0x07:
			return 3;
		case 0x0A: // Set color
			return 2;
		}

		return 0;
	}

	private static final int getCommandEnd(final int frameNo, final int part) {
		final short[] partStarts;
		// Example: with starts {0, 9, 20} and 27 commands, part 1 covers 9 up to 20 and part 2,
		// the last, covers 20 up to 27.
		if (part < (partStarts = frameStarts[frameNo]).length - 1) {
			return partStarts[part + 1];
		}

		return frameCommands[frameNo].length;
	}

	public static final boolean loadImage(final NodeFactory loader,
			final int resId) {
		int i;
		// Linear search; i ends at the image's slot, or at 6 when resId is not in imageIds.
		for (i = 0; i < 6 && resId != imageIds[i]; i++)
			;

		if (6 == i) {

			return false;
		}

		final Image[] imageCache;
		// Loads only into an empty slot, so a second call for a cached image does no work and
		// returns true.
		if ((imageCache = SpriteRenderer.imageCache[0])[i] == null) {
			if ((imageCache[i] = NodeFactory.getImage(resId)) == null) {

				return false;
			}
		}

		return true;
	}

	public static final boolean releaseImage(final int resId, final int size) {
		new StringBuffer().append(ResourceIndex.resourcePaths[resId]).append(
				" resId=").append(resId);
		int i;
		for (i = 0; i < 6 && resId != imageIds[i]; i++)
			;

		if (6 == i) {

			return false;
		}

		// Returns false when resId has no slot or nothing is cached there; otherwise clearing the
		// slot makes drawSprite skip regions that use this image.
		if (imageCache[0][i] == null) {

			return false;
		}

		imageCache[0][i] = null;

		return true;
	}

	public static final void drawSprite(final Graphics g, final int frameId,
			final int frameState, final int x, final int y) {
		// Negative frame numbers draw nothing.
		if (frameId < 0) {
			return;
		}

		// Bit 0x4000 draws the frame mirrored horizontally
		if ((frameId & 0x4000) != 0) {
			final int frameNo = frameId & ~0x4000;
			final Graphics gfx = g;
			final Image[] images = imageCache[0];
			final short[][] spriteFrames = SpriteRenderer.spriteFrames;
			final short[] commands = frameCommands[frameNo];
			// frameState selects a part of the frame; only that part's commands are drawn.
			int p = frameStarts[frameNo][frameState];
			final int end = getCommandEnd(frameNo, frameState);
			for (; p < end; p += commandLength(commands[p])) {
				int rx, ry, w, h;
				final short cmd;

				if ((cmd = commands[p]) == 0x0
						|| cmd == 0x0b) {
					final short[] rSpriteFrame;
					final Image image;
					// Row [0] of the sprite frame picks the cache slot; a null slot skips this
					// command.
					if ((image = images[(rSpriteFrame = spriteFrames[commands[p + 3]])[0] & 0xffff]) != null) {
						// The region is placed so its right edge sits at x minus offset x: with x
						// 100, offset 10 and width 30 it covers 60..90, the mirror of 110..140 in
						// the unmirrored path; the transform is swapped too, so id 0x00 is flipped
						// here and 0x0B is not.
						gfx.drawRegion(image, rSpriteFrame[1],
								rSpriteFrame[2], rSpriteFrame[3],
								rSpriteFrame[4], (cmd == 0x0) ? Sprite.TRANS_MIRROR
										: Sprite.TRANS_NONE, x
										- commands[p + 1] - rSpriteFrame[3], y
										+ commands[p + 2],
								Graphics.LEFT | Graphics.TOP);
					}
				} else if (cmd == 0x07 || cmd == 0x02) {
					// Ids 0x07 and 0x02 draw nothing; continue still runs the loop update, so p
					// moves past their arguments.
					continue;
				} else {
					// Each shape's left edge is x minus its offset and width, the same reflection
					// as image regions, and a line reflects both end points; ids 0x01 and 0x0C
					// match no case and draw nothing.
					switch (cmd) {
					case 0x03:
					    rx = x - (commands[p + 1] + (w = commands[p + 3]));
			              ry = y + commands[p + 2];
			              // drawRect and drawArc get the size minus one because MIDP outlines
			              // cover one pixel more than the given width and height, so outlines
			              // match the filled shapes.
			              gfx.drawRect(rx, ry, w - 1, (h = commands[p + 4]) - 1);
			              break;
			            case 0x04:
			              gfx.fillRect(x - commands[(p) + 1] - commands[(p) + 3], y + commands[(p) + 2], commands[(p) + 3], commands[(p) + 4]);
			              break;
			            case 0x05:
			              rx = x - (commands[(p) + 1] + (w = commands[(p) + 3]));
			              ry = y + commands[(p) + 2];
			              gfx.drawArc(rx, ry, w - 1, (h = commands[(p) + 4]) - 1, 0, 360);
			              break;
			            case 0x06:
			              rx = x - (commands[(p) + 1] + (w = commands[(p) + 3]));
			              ry = y + commands[(p) + 2];
			              gfx.fillArc(rx, ry, w, commands[(p) + 4], 0, 360);
			              break;
			            case 0x08:
			              rx = x - commands[(p) + 1];
			              ry = y + commands[(p) + 2];
			              gfx.drawLine(rx, ry, x - commands[(p) + 3], y + commands[(p) + 4]);
			              break;
					case 0x0a: // Set color from palette
						// The colour stays set on g for the commands after it, so order within a
						// part matters.
						setColorFromPalette(g, commands[p + 1]);
						break;
					}
				}

			}
			return;
		}

		// Unmirrored path: offsets are added to x and y directly.
		final int frameNo = frameId;
		final Graphics gfx = g;
		final Image[] images = imageCache[0];
		final short[][] spriteFrames = SpriteRenderer.spriteFrames;
		final short[] commands = frameCommands[frameNo];
		int p = frameStarts[frameNo][frameState];
		final int end = getCommandEnd(frameNo, frameState);
		for (; p < end; p += commandLength(commands[p])) {
			int rx, ry, w, h;
			final short cmd;

			if ((cmd = commands[p]) == 0x0
					|| cmd == 0x0b) {
				final short[] rSpriteFrame;
				final Image image;
				if ((image = images[(rSpriteFrame = spriteFrames[commands[p + 3]])[0] & 0xffff]) != null) {
					// Here 0x00 draws the region as stored and 0x0B draws it flipped.
					gfx.drawRegion(image, rSpriteFrame[1],
							rSpriteFrame[2], rSpriteFrame[3],
							rSpriteFrame[4], (cmd == 0x0) ? Sprite.TRANS_NONE
									: Sprite.TRANS_MIRROR, x
									+ commands[p + 1], y + commands[p + 2],
							Graphics.LEFT | Graphics.TOP);
				}
			} else if (cmd == 0x07 || cmd == 0x02) {
				continue;
			} else {
				switch (cmd) {
				case 0x03:
					  rx = x + commands[(p) + 1];
			            ry = y + commands[(p) + 2];
			            w = commands[(p) + 3];
			            h = commands[(p) + 4];
				          gfx.drawRect(rx, ry, w - 1, h - 1);
				          break;
				        case 0x04:
				          gfx.fillRect(x + commands[(p) + 1], y + commands[(p) + 2], commands[(p) + 3], commands[(p) + 4]);
				          break;
				        case 0x05:
				          rx = x + commands[(p) + 1];
				          ry = y + commands[(p) + 2];
				          w = commands[(p) + 3];
				          h = commands[(p) + 4];
				          gfx.drawArc(rx, ry, w - 1, h - 1, 0, 360);
				          break;
				        case 0x06:
				          rx = x + commands[(p) + 1];
				          ry = y + commands[(p) + 2];
				          w = commands[(p) + 3];
				          h = commands[(p) + 4];
				          gfx.fillArc(rx, ry, w, h, 0, 360);
				          break;
				        case 0x08:
				          rx = x + commands[(p) + 1];
				          ry = y + commands[(p) + 2];
				          gfx.drawLine(rx, ry, x + commands[(p) + 3], y + commands[(p) + 4]);
				          break;
				case 0x0a: // Set color from palette
					setColorFromPalette(g, commands[p + 1]);
					break;
				}
			}

		}
	}

	public static final int getFrameCount(final int frameId) {
		// Strips the mirror bit, so mirrored and plain frame numbers share one part list.
		return frameParts[frameId & ~0x4000].length;
	}

	public static final short getFramePart(final int frameId, final int frame) {
		return frameParts[frameId & ~0x4000][frame];
	}
}
