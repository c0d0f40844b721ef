/**
 * Holds an animated figure whose frames are lists of sprite parts, read by readFrom, and draws it
 * and tests it for collisions. Sequences move the current frame and offset on by one tick for each
 * advanceCommand call. render draws the current frame's parts: a 64-bit mask picks which parts are
 * drawn, and level or values picks each part's sprite variant. Static tables shared by all
 * instances map part indices to source rectangles and sprite slots and count how much each slot is
 * used, so loadPendingTiles can drop unused slots and load used ones. allocateSlots must run
 * before loadTable, and loadTable before readFrom, which reads widths from table.
 */
public final class Tile {

    public Tile() {
    }

    /**
     * Starts as a copy of a registered instance; the arrays are shared with it, not duplicated.
     */
    public Tile(int index) {
        copyFrom(instances[index]);
    }

    public Tile(Tile source) {
        copyFrom(source);
    }

    /**
     * Assigns array references, so changes to the contents of frames, masks or boxes show in both
     * tiles; mask and values are not copied, so a new copy keeps -1 and null, which means it draws
     * every part at its level variant.
     */
    private void copyFrom(Tile source) {
        baseIndex = source.baseIndex;
        masks = source.masks;
        sequences = source.sequences;
        frames = source.frames;
        bounds = source.bounds;
        offsetX = source.offsetX;
        offsetY = source.offsetY;
        visible = source.visible;
        maskIndex = source.maskIndex;
        level = source.level;
        flip = source.flip;
        cur_frame = source.cur_frame;
        cur_sequence = source.cur_sequence;
        cur_cmd_i = source.cur_cmd_i;
        repeat_count = source.repeat_count;
        playCount = source.playCount;
        hitBoxes = source.hitBoxes;
        edgeBoxes = source.edgeBoxes;
    }

    /**
     * Builds a per-part variant table: each non-negative entry of indices names a mask in the
     * current frame, and every part bit in that mask takes the matching byte of values. For
     * example, with indices {0,1}, frame masks {0b011, 0b110} and values {5,7}, parts 0 and 1 get
     * 5, part 2 gets 7, and mask becomes 0b111. values must be at least as long as indices.
     */
    public final void applyValues(byte[] indices, byte[] values) {
        if (this.values == null) {
            // Sized 64 so there is one slot for each bit of a long mask.
            this.values = new byte[64];
        }
        int maskLength = this.values.length;
        for (int i = 0; i < maskLength; i++) {
            this.values[i] = 0;
        }
        // Collects the bits already claimed by earlier indices.
        long processed = 0;
        for (int idx = 0; idx < indices.length; ++idx) {
            // Negative indices, and frames that have no mask list, leave their parts at variant 0.
            if (indices[idx] >= 0 && masks != null && masks[cur_frame] != null) {
                long mask = masks[cur_frame][indices[idx]];
                maskLength = this.values.length;
                for (int bit = 0; bit < maskLength; bit++) {
                    // the first index that sets a bit wins
                    if (((mask >> bit & 1L) == 1L) && ((processed >> bit & 1L) == 0L)) {
                        this.values[bit] = values[idx];
                    }
                }
                processed |= masks[cur_frame][indices[idx]];
            }
        }
        // Replaces the -1 "draw everything" value, so render now draws only the parts that were
        // claimed; if no index applied, mask becomes 0.
        mask = processed;
    }

    /**
     * A frame is stored as 5 header bytes (flags, then minX, minY, maxX, maxY) followed by 4 bytes
     * per part: x, y and a big-endian 16-bit sprite index whose top bit mirrors that part.
     */
    public final void render(int dx, int dy) {
        byte[] tile_table2;
        if (!visible || cur_frame == -1) {
            return;
        }
        dx += offsetX;
        dy += offsetY;
        byte flipMode = flip;
        // The low two bits of the flag byte are the transform; only transform 2 lets the flip
        // field mirror the frame.
        int transform = (tile_table2 = frames[cur_frame])[0] & 0x03;
        long currentMask = mask;
        // A mask of -1 always draws every part; otherwise a valid maskIndex swaps in one of the
        // frame's stored masks in place of the applyValues result.
        if (currentMask != -1L && maskIndex >= 0 && masks != null && masks[cur_frame] != null) {
            if (maskIndex < masks[cur_frame].length) {
                currentMask = masks[cur_frame][maskIndex];
            }
        }
        ScreenPainter painter = Resources.getPainter();
        int offset = 5;
        // Each part uses one mask bit, starting at bit 0; a clear bit skips that part's 4 bytes.
        while (offset < tile_table2.length) {
            if ((currentMask & 1L) == 0) {
                offset += 4;
            } else {
                int px = tile_table2[offset++];
                int py = tile_table2[offset++];
                int spriteIdx = (tile_table2[offset++] & 0xFF) << 8 | tile_table2[offset++] & 0xFF;
                int renderFlip = 0;
                if (transform == 2 && flipMode != 0) {
                    renderFlip = 2;
                }
                boolean spriteFlip = (spriteIdx & '\u8000') != 0;
                if (spriteFlip) {
                    spriteIdx &= '\u7fff';
                    // A mirrored part toggles the frame flip, so a mirrored part inside a mirrored
                    // frame is drawn unmirrored.
                    renderFlip = renderFlip == 2 ? 0 : 2;
                }
                // table keeps 5 bytes per sprite index: source x, y, width, height, then the first
                // sprite slot.
                int lookupBase = spriteIdx * 5;
                int srcX = table[lookupBase++] & 0xFF;
                int srcY = table[lookupBase++] & 0xFF;
                int srcW = table[lookupBase++] & 0xFF;
                int srcH = table[lookupBase++] & 0xFF;
                int spriteBase = table[lookupBase] & 0xFF;
                int levelVar = sizes[spriteBase];
                // The low 7 bits of sizes give the variant count; a level below it picks that
                // variant, otherwise variant 0. With 3 variants, level 2 picks variant 2 and level
                // 3 falls back to 0.
                levelVar = this.level < (levelVar & 0x7F) ? (byte) this.level : (byte) 0;
                Sprite sprite = null;
                if (mask == -1L || values == null) {
                    sprite = sprites[spriteBase + levelVar];
                } else {
                    // After the 4 part bytes are read, offset is 9 + 4k for part k, so this
                    // indexes that part's value; part 2 ends at 17, and (17 - 9) / 4 = 2.
                    sprite = sprites[spriteBase + values[(offset - 4 - 5) / 4]];
                }
                // This holds exactly when the frame itself is mirrored; the x position is then
                // reflected about 0 so the left edge still anchors the sprite, e.g. px 3 and width
                // 10 become -13.
                if ((renderFlip == 2 && !spriteFlip) || (renderFlip == 0 && spriteFlip)) {
                    px = -px - srcW;
                }
                painter.drawRegion(sprite, srcX, srcY, srcW, srcH, renderFlip, dx + px, dy + py, 20);
            }
            // The arithmetic shift keeps -1 at all ones, so the full mask covers parts beyond 64
            // too.
            currentMask >>= 1;
        }
    }

    /**
     * Sequence layout: [0] is the type (4 means entries of duration and frame; any other type
     * means duration, dx, dy, frame), [1] is the play limit (0 loops forever), and entries start
     * at 3.
     */
    public final void advanceCommand() {
        short[] cur_seq;
        if (cur_sequence == -1 || cur_cmd_i == -1 || (cur_seq = sequences[cur_sequence]) == null) {
            return;
        }
        // The loop condition decrements again right after an entry is loaded, so an entry with
        // duration d stays for d calls, and an entry with duration 0 is passed through within the
        // same call.
        while (--repeat_count == -1) {
            // At the end a finished pass is counted; once a positive limit is reached the sequence
            // stops on its last frame, otherwise it rewinds to index 3 with the count at 0 so that
            // the first entry loads at once.
            if (cur_cmd_i == cur_seq.length) {
                // Sequence ended
                if (++playCount >= cur_seq[1] && cur_seq[1] > 0) {
                    cur_cmd_i = -1;
                    return;
                }
                cur_cmd_i = 3;
                repeat_count = 0;
                continue;
            }
            repeat_count = cur_seq[cur_cmd_i++];
            // Other types skip the dx and dy shorts that come before the frame.
            if (cur_seq[0] != 4) {
                cur_cmd_i++;
                ++cur_cmd_i;
            }
            cur_frame = cur_seq[cur_cmd_i++];
        }
        // cur_cmd_i now points just past the current entry's frame, so -3 and -2 are its dx and
        // dy; they are added on every call, moving the tile for as long as the entry lasts.
        if (cur_seq[0] != 4) {
            short deltaX = cur_seq[cur_cmd_i - 3];
            short deltaY = cur_seq[cur_cmd_i - 2];
            offsetX += deltaX;
            offsetY += deltaY;
        }
    }

    public final void resetSequence() {
        cur_sequence = -1;
        cur_cmd_i = -1;
    }

    /**
     * cur_cmd_i is -1 after resetSequence or once a limited sequence ends.
     */
    public final boolean isPlaying() {
        return cur_sequence >= 0 && cur_cmd_i > 0;
    }

    public final int getSequenceIndex() {
        return cur_sequence;
    }

    /**
     * Calling this again with the sequence that is already running keeps it going instead of
     * restarting it.
     */
    public final void playSequence(int idx) {
        if (cur_sequence != idx || cur_cmd_i == -1) {
            startSequence(idx);
        }
    }

    public final void startSequence(int idx) {
        cur_sequence = (short) idx;
        // A count of 0 makes the next advanceCommand load the first entry.
        cur_cmd_i = 3;
        repeat_count = 0;
        playCount = 0;
    }

    public final void selectFrame(int seqIdx, int frameIdx) {
        short[] playscript;
        // The offsets are chosen so that off + 3 lands on entry frameIdx's frame short in either
        // layout: 3 + 4k + 3, or 1 + 2k + 3 = 3 + 2k + 1.
        int off = (playscript = sequences[seqIdx])[0] != 4 ? 3 + 4 * frameIdx : 1 + 2 * frameIdx;
        cur_frame = playscript[off + 3];
    }

    public final int getCommandIndex() {
        if (!isPlaying()) {
            return -1;
        }
        if (sequences[cur_sequence][0] != 4) {
            // cur_cmd_i points past the current entry; after loading entry 0 of a four-short
            // sequence it is 7, giving (7 - 3) / 4 - 1 = 0. Right after startSequence it gives -1.
            return (cur_cmd_i - 3) / 4 - 1;
        }
        return (cur_cmd_i - 3) / 2 - 1;
    }

    public final int getMaskCount() {
        return masks == null ? 0 : masks.length;
    }

    public final int getSequenceCount() {
        return sequences.length;
    }

    /**
     * Counts the entries in the sequence, not distinct frames.
     */
    public final int getFrameCount(int seq) {
        int len = sequences[seq].length;
        return sequences[seq][0] != 4 ? (len - 3) / 4 : (len - 3) / 2;
    }

    public final int getWidth() {
        return getMaxX() - getMinX();
    }

    public final int getMinX() {
        // Reads the frame's header bounds; when flipped, the x range is mirrored, so minX is minus
        // the stored maxX.
        return cur_frame >= frames.length ? 0 : flip != 0 ? -frames[cur_frame][3] : frames[cur_frame][1];
    }

    public final int getMinY() {
        return cur_frame >= frames.length ? 0 : frames[cur_frame][2];
    }

    public final int getMaxX() {
        return cur_frame >= frames.length ? 0 : flip != 0 ? -frames[cur_frame][1] : frames[cur_frame][3];
    }

    public final int getMaxY() {
        return cur_frame >= frames.length ? 0 : frames[cur_frame][4];
    }

    /**
     * Per-slot arrays indexed by the sprite slot byte kept in table; loadTable and
     * loadPendingTiles index into them.
     */
    public static void allocateSlots(int size) {
        sprites = new Sprite[size];
        used = new boolean[size];
        useCounts = new int[size];
        sizes = new byte[size];
        tileStates = new byte[size];
        for (int i = 0; i < size; ++i) {
            tileStates[i] = 0;
        }
    }

    public static void allocateInstances(int size) {
        instances = new Tile[size];
        refCounts = new int[size];
    }

    /**
     * Header flags: bit 0 means frames carry masks, bit 1 means masks are read as longs rather
     * than ints, and bit 3 means hit boxes and edge boxes follow the sequences.
     */
    public final void readFrom(DataReader reader) {
        reader.readShort();
        reader.readShort();
        long flags = reader.readLong();
        boolean hasMask = (flags & 1L) != 0L;
        boolean hasDelta = (flags & 2L) != 0L;

        short frameCount = reader.readShort();
        frames = new byte[frameCount][];

        boolean hasOffsets = (flags & 8L) != 0L;
        if (hasOffsets) {
            hitBoxes = new byte[frameCount][];
        }

        for (int i = 0; i < frameCount; i++) {
            short spriteCount = reader.readShort();
            // 5 header bytes plus 4 bytes for each part.
            byte[] frameData = new byte[5 + (spriteCount << 2)];
            if (hasMask) {
                // With masks, the mask list comes between a frame's header and its parts.
                reader.readBytes(frameData, 0, 5);
                short maskCount = reader.readShort();
                if (maskCount > 0) {
                    if (masks == null) {
                        // Created on the first frame that has masks; frames without masks keep a
                        // null entry.
                        masks = new long[frameCount][];
                    }
                    masks[i] = new long[maskCount];
                    for (int j = 0; j < maskCount; j++) {
                        if (hasDelta) {
                            masks[i][j] = reader.readLong();
                        } else {
                            masks[i][j] = reader.readInt();
                        }
                    }
                }
                if (spriteCount > 0) {
                    reader.readBytes(frameData, 5, frameData.length - 5);
                }
            } else {
                reader.readBytes(frameData);
            }
            frames[i] = frameData;
        }

        sequences = new short[reader.readShort()][];
        for (int i = 0; i < sequences.length; i++) {
            short entryCount = reader.readShort();
            byte type = reader.readByte();
            // Three header shorts, then two or four shorts per entry depending on the type.
            short[] sequence = new short[3 + entryCount * (type == 4 ? 2 : 4)];
            sequence[0] = (short) type;
            sequence[1] = (short) reader.readByte();
            sequence[2] = (short) reader.readByte();
            for (int j = 3; j < sequence.length; j++) {
                sequence[j] = reader.readShort();
            }
            sequences[i] = sequence;
        }

        if (hasOffsets) {
            int extraCount = reader.readShort();
            int[] indices = new int[extraCount];
            for (int i = 0; i < indices.length; i++) {
                indices[i] = reader.readShort();
            }
            for (int i = 0; i < indices.length; i++) {
                // Each short packs a frame index in the low 12 bits and the box count minus one in
                // bits 12 to 15; 0x2005 means frame 5 with 3 boxes, so 12 bytes.
                int frameIdx = indices[i] & 0xFFF;
                int count = (indices[i] >> 12 & 0xF) + 1;
                hitBoxes[frameIdx] = new byte[count << 2];
                reader.readBytes(hitBoxes[frameIdx]);
            }

            edgeBoxes = new byte[frames.length][];
            int fi = 0;
            // Bits from 2 upward of each frame's flag byte mark which edge boxes exist; the set
            // bits are counted until the mask runs out, then 4 bytes are read per box. Flags
            // 0b10100 give mask 0b101, so two boxes and 8 bytes.
            int mask = frames[0][0] >> 2;
            int idx = 0;
            while (fi < frames.length) {
                if ((mask & 0x01) != 0) {
                    idx++;
                }
                if (mask > 0) {
                    mask >>= 1;
                } else {
                    edgeBoxes[fi] = new byte[idx << 2];
                    reader.readBytes(edgeBoxes[fi]);
                    if (fi + 1 < frames.length) {
                        mask = frames[++fi][0] >> 2;
                        idx = 0;
                    } else {
                        fi++;
                    }
                }
            }
        }

        // Stores x1, y1, x2, y2 for each frame, computed from the part positions and the widths
        // and heights in table, ignoring the mirror bit.
        bounds = new short[frames.length * 4];
        int idx = 0;
        for (int i = 0; i < frames.length; i++) {
            int x1 = Integer.MAX_VALUE;
            int y1 = Integer.MAX_VALUE;
            int x2 = Integer.MIN_VALUE + 1;
            int y2 = Integer.MIN_VALUE + 1;
            byte[] tileTable = frames[i];
            for (int j = 5; j < tileTable.length; j += 4) {
                byte dx = tileTable[j], dy = tileTable[j + 1];
                int idx2 = tileTable[j + 2] & 0x7F;
                int ti = (idx2 << 8 | tileTable[j + 3] & 0xFF) * 5;
                int tw = table[ti + 2] & 0xFF;
                int th = table[ti + 3] & 0xFF;
                x1 = Math.min(x1, dx);
                y1 = Math.min(y1, dy);
                x2 = Math.max(x2, dx + tw);
                y2 = Math.max(y2, dy + th);
            }
            bounds[idx++] = (short) x1;
            bounds[idx++] = (short) y1;
            bounds[idx++] = (short) x2;
            bounds[idx++] = (short) y2;
        }
    }

    /**
     * Items come in groups that share a slot byte; each item's 4 rectangle bytes are followed by
     * that slot as the fifth byte, and the slot is marked used so loadPendingTiles will consider
     * it.
     */
    public static void loadTable(DataReader reader) {
        table = new byte[reader.readShort() * 5];
        int index = 0;
        for (int groupSize = reader.readShort(); groupSize > 0; groupSize--) {
            short itemCount = reader.readShort();
            int state = reader.readUnsignedByte();
            for (int i = itemCount; i > 0; i--) {
                reader.readBytes(table, index, 4);
                index += 4;
                table[index++] = (byte) state;
                used[state] = true;
            }
        }
    }

    /**
     * Counts only the change from 0 to 1, so repeated retains add the instance's parts to
     * useCounts once.
     */
    public static void retain(int idx) {
        if (refCounts[idx] == 0) {
            refCounts[idx]++;
            if (instances[idx] != null) {
                instances[idx].adjustUseCounts(1);
            }
        }
    }

    /**
     * Selects frame 0 and its part values; on the first reference only, each part chosen by the
     * mask adds one use to its slot and sets that slot's tileStates to the part's value, and slots
     * of unchosen parts are reset to 0.
     */
    public static void setValuesAt(int idx, byte[] indices, byte[] values) {
        instances[idx].cur_frame = 0;
        instances[idx].applyValues(indices, values);
        if (refCounts[idx] == 0) {
            refCounts[idx]++;
            long mask = instances[idx].mask;
            byte[] frameData = instances[idx].frames[0];
            int offset = 5;
            while (offset < frameData.length) {
                offset += 2;
                int spriteIdx = (short) ((short) (frameData[offset++] & 0x7F) << 8) | (short) (frameData[offset++] & 0xFF);
                int base = spriteIdx * 5;
                int spriteId = table[base + 4] & 0xFF;
                tileStates[spriteId] = 0;
                if ((mask & 1L) != 0L) {
                    useCounts[spriteId]++;
                    // (offset - 9) / 4 is the part number, as in render; when parts share a slot,
                    // the last one wins.
                    tileStates[spriteId] = instances[idx].values[(offset - 4 - 5) / 4];
                }
                mask >>= 1;
            }
        }
    }

    /**
     * Indices past the instance table are ignored.
     */
    public static void release(int idx) {
        if (idx >= instances.length) {
            return;
        }
        if (refCounts[idx] > 0) {
            refCounts[idx]--;
            if (instances[idx] != null) {
                instances[idx].adjustUseCounts(-1);
            }
        }
    }

    /**
     * Adds delta to the slot of every part in every frame; the floor at 0 keeps counts from going
     * negative when a release removes more than setValuesAt added.
     */
    private void adjustUseCounts(int delta) {
        for (int i = 0; i < frames.length; i++) {
            byte[] tileTable = frames[i];
            int offset = 5;
            while (offset < tileTable.length) {
                offset += 2;
                int spriteIdx = (short) ((short) (tileTable[offset++] & 0x7F) << 8) | (short) (tileTable[offset++] & 0xFF);
                int base = spriteIdx * 5;
                int tileId = table[base + 4] & 0xFF;
                useCounts[tileId] = useCounts[tileId] + delta;
                if (useCounts[tileId] < 0) {
                    useCounts[tileId] = 0;
                }
            }
        }
    }

    /**
     * Returns the sprite slot of frame 0's first part; index is not used.
     */
    public final int getTileType(int index) {
        byte[] frameData = frames[0];
        int spriteIdx = (short) ((short) (frameData[7] & 0x7F) << 8) | (short) (frameData[8] & 0xFF);
        int spriteId = table[spriteIdx * 5 + 4] & 0xFF;
        return spriteId;
    }

    /**
     * First frees every used slot with no users, clearing its sizes entry and the variant slots
     * after it; then loads each used slot with users from resource "/s" plus the slot number,
     * passing its tileStates value.
     */
    public static void loadPendingTiles() {
        int i;
        int count = 0;
        int length = useCounts.length;
        for (i = 0; i < length; i++) {
            if (used[i] && useCounts[i] == 0) {
                sprites[i] = null;
                int slotCount = sizes[i] & 0x7F;
                sizes[i] = 0;
                tileStates[i] = 0;
                for (int j = 0; j < slotCount; j++) {
                    sprites[i + j] = null;
                }
            }
        }
        for (i = 0; i < length; i++) {
            if (used[i] && useCounts[i] > 0) {
                DataReader reader;
                if ((reader = Resources.openData("/s" + i)) != null) {
                    Geometry.loadImages(reader, sprites, sizes, i, tileStates[i]);
                    if (reader != null) {
                        reader.close();
                    }
                }
                ++count;
                // The loading screen is repainted after every fourth slot, counting slots whose
                // resource was missing too.
                if ((count & 3) == 0) {
                    Device.repaintLoading();
                }
            }
        }
    }

    /**
     * Reads y1 from the bounds computed in readFrom, not from the frame header.
     */
    public final int getBoundsY(int idx) {
        int off = 4 * cur_frame;
        return bounds[off + 1];
    }

    /**
     * Uses the computed part bounds, mirrored about x = 0 when transform 2 and flip are set,
     * shifted by the position and offset.
     */
    public final boolean overlapsRect(int dx, int dy, int unused, int minX, int minY, int maxX) {
        if (!visible || cur_frame == -1) {
            return false;
        }
        dx += offsetX;
        dy += offsetY;
        int off = 4 * cur_frame;
        int curX1 = bounds[off];
        short curY1 = bounds[off + 1];
        int curX2 = bounds[off + 2];
        short curY2 = bounds[off + 3];
        byte[] tile_table2;
        int transform = (tile_table2 = frames[cur_frame])[0] & 0x03;
        if (transform == 2 && flip != 0) {
            int swap = curX1;
            curX1 = -curX2;
            curX2 = -swap;
        }
        return Geometry.intersects(
            dx + curX1,
            dy + curY1,
            dx + curX2,
            dy + curY2,
            0,
            minX,
            minY,
            maxX
        );
    }

    /**
     * axis 0 to 3 picks x1, y1, x2, y2; outer 0 reads the frame header bounds, and outer n reads
     * hit box n - 1. When flip is exactly 1, the x axes swap through axis ^ 2 and are negated, so
     * x1 becomes minus the stored x2.
     */
    private int getOffset(byte axis, int outer) {
        if (outer == 0) {
            if ((axis & 1) == 0 && flip == 1) {
                return -frames[cur_frame][1 + (axis ^ 2)];
            }
            return frames[cur_frame][axis + 1];
        }
        if ((axis & 1) == 0 && flip == 1) {
            return -hitBoxes[cur_frame][(outer - 1 << 2) + (axis ^ 2)];
        }
        return hitBoxes[cur_frame][(outer - 1 << 2) + axis];
    }

    /**
     * Box 0 is the frame's header bounds, then any hit boxes; the comparisons include equal edges,
     * so boxes that only touch count as overlapping.
     */
    public static boolean overlaps(Tile a, int ax, int ay, int bx1, int by1, int bx2, int by2) {
        int countA = 1;
        if (a.hitBoxes != null && a.hitBoxes[a.cur_frame] != null) {
            countA += a.hitBoxes[a.cur_frame].length >> 2;
        }
        for (int i = 0; i < countA; ++i) {
            int xStartA = ax + a.offsetX + a.getOffset((byte) 0, i);
            int yStartA = ay + a.offsetY + a.getOffset((byte) 1, i);
            int xEndA = ax + a.offsetX + a.getOffset((byte) 2, i);
            int yEndA = ay + a.offsetY + a.getOffset((byte) 3, i);
            if (xEndA >= bx1 && xStartA <= bx2 && yEndA >= by1 && yStartA <= by2) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tests every box of a against every box of b, with the same inclusive edges as overlaps.
     */
    public static boolean overlapsTile(Tile a, int ax, int ay, Tile b, int bx, int by) {
        int countA = 1;
        int countB = 1;
        if (a.hitBoxes != null && a.hitBoxes[a.cur_frame] != null) {
            countA += a.hitBoxes[a.cur_frame].length >> 2;
        }
        if (b.hitBoxes != null && b.hitBoxes[b.cur_frame] != null) {
            countB += b.hitBoxes[b.cur_frame].length >> 2;
        }
        for (int i = 0; i < countA; ++i) {
            int xStartA = ax + a.offsetX + a.getOffset((byte) 0, i);
            int yStartA = ay + a.offsetY + a.getOffset((byte) 1, i);
            int xEndA = ax + a.offsetX + a.getOffset((byte) 2, i);
            int yEndA = ay + a.offsetY + a.getOffset((byte) 3, i);
            for (int j = 0; j < countB; ++j) {
                int xStartB = bx + b.offsetX + b.getOffset((byte) 0, j);
                int yStartB = by + b.offsetY + b.getOffset((byte) 1, j);
                int xEndB = bx + b.offsetX + b.getOffset((byte) 2, j);
                int yEndB = by + b.offsetY + b.getOffset((byte) 3, j);
                if (xEndA >= xStartB && xStartA <= xEndB && yEndA >= yStartB && yStartA <= yEndB) {
                    return true;
                }
            }
        }
        return false;
    }

    // returns 32768 when the frame has no edge box at that index
    private int getEdge(byte axis, int edge) {
        // Edge box n is stored only if bit n of the frame's edge flags is set, and its position in
        // storage is the number of set bits below n. Flags 0b1011 with edge 3 give stored box 2.
        int ai;
        if (edgeBoxes == null) {
            return 32768;
        }
        int idx = 0;
        if (((ai = frames[cur_frame][0] >> 2) & 0x01) == 0 && edge == 0) {
            return 32768;
        }
        while (edge > 0) {
            if (ai == 0) {
                return 32768;
            }
            if ((ai & 0x01) != 0) {
                ++idx;
            }
            --edge;
            ai >>= 1;
        }
        if ((ai & 0x01) == 0) {
            return 32768;
        }
        if ((axis & 1) == 0 && flip == 1) {
            return -edgeBoxes[cur_frame][(idx << 2) + (axis ^ 2)];
        }
        return edgeBoxes[cur_frame][(idx << 2) + axis];
    }

    /**
     * Tests a's edge boxes, slots 0 to 5, against b's header bounds and hit boxes; slots that are
     * not stored are skipped through the 32768 marker.
     */
    public static boolean collidesEdges(Tile a, int ax, int ay, int unused, Tile b, int bx, int by) {
        int edgeX;
        int countB = 1;
        if (b.hitBoxes != null && b.hitBoxes[b.cur_frame] != null) {
            countB += b.hitBoxes[b.cur_frame].length >> 2;
        }
        for (int i = 0; i < 6; ++i) {
            if ((~0 & 1 << i) == 0 || (edgeX = a.getEdge((byte) 0, i)) == 32768) continue;
            int xStartA = ax + a.offsetX + edgeX;
            int yStartA = ay + a.offsetY + a.getEdge((byte) 1, i);
            int xEndA = ax + a.offsetX + a.getEdge((byte) 2, i);
            int yEndA = ay + a.offsetY + a.getEdge((byte) 3, i);
            for (int k = 0; k < countB; ++k) {
                int xStartB = bx + b.offsetX + b.getOffset((byte) 0, k);
                int yStartB = by + b.offsetY + b.getOffset((byte) 1, k);
                int xEndB = bx + b.offsetX + b.getOffset((byte) 2, k);
                int yEndB = by + b.offsetY + b.getOffset((byte) 3, k);
                if (xEndA < xStartB || xStartA > xEndB || yEndA < yStartB || yStartA > yEndB) continue;
                return true;
            }
        }
        return false;
    }

    /**
     * -1 leaves render's mask alone; any valid index picks one of the current frame's stored
     * masks.
     */
    public byte maskIndex = -1;
    /**
     * Variant per part, filled by applyValues; render uses it only once mask is no longer -1.
     */
    private byte[] values = null;
    /**
     * -1 means draw all parts at the level variant; applyValues sets it to the parts it claimed.
     */
    public long mask = -1L;
    public int baseIndex;
    private long[][] masks;
    private short[][] sequences;
    private byte[][] frames;
    private short[] bounds;
    /**
     * When false, render draws nothing and overlapsRect returns false.
     */
    public boolean visible = true;
    /**
     * Variant index wanted by render, used only when below the slot's variant count.
     */
    public byte level;
    /**
     * Nonzero mirrors render and the min/max x getters; getOffset and getEdge mirror only when it
     * is 1.
     */
    public byte flip = 0;
    public int offsetX;
    public int offsetY;
    private short cur_frame = 0;
    private short cur_sequence = -1;
    /**
     * Points just past the entry that is showing; -1 means stopped.
     */
    private short cur_cmd_i = -1;
    /**
     * Ticks left before the next entry loads.
     */
    private short repeat_count;
    /**
     * Passes completed, compared with the sequence's play limit.
     */
    private short playCount;
    /**
     * Per frame, 4 bytes per extra box; null for frames that have none.
     */
    private byte[][] hitBoxes;
    private byte[][] edgeBoxes;

    static Tile[] instances;
    /**
     * Read as 0 or 1 by retain and release.
     */
    private static int[] refCounts;

    /**
     * A slot's base entry is followed by its variants; sizes holds the variant count in its low 7
     * bits.
     */
    private static Sprite[] sprites;
    private static byte[] sizes;
    private static boolean[] used;
    /**
     * Users per slot; loadPendingTiles frees slots at 0 and loads slots above it.
     */
    private static int[] useCounts;
    public static byte[] tileStates;


    private static byte[] table;
}
