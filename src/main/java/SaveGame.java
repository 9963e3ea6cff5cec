/*
 * Stores the player's name and portrait, the ten team member slots, and the eight-row high score
 * table with progress counters in MIDP record stores. It also draws the team screen, the score
 * table, the in-game HUD and the top-down table view, and runs per-frame shot input and
 * end-of-turn rules. Each sync method opens its store, writes record 1 when the store is empty or
 * mode is 1, and otherwise reads record 1 back into static GameCanvas fields before closing it.
 * The private helpers encode little-endian integers and strings prefixed by a one-byte length. The
 * drawing, input and rule methods share state through static GameCanvas fields and fields of the
 * canvas passed in. updateGame handles one frame of input and the launch sequence, updateHeading
 * turns the camera towards the chosen ball, and updateState resolves a finished shot; a passed
 * trick saves the name and enters the score through insertHighScore, which then saves the table.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Class used to save game records in rms
 */
public final class SaveGame implements GameListener {
    /**
     * Scratch buffer shared by syncTeams and syncHighScores. A load replaces the reference with
     * the array getRecord returns, so later saves write into that array. A teams record takes name
     * length + 5 bytes per slot for ten slots, so the ten names together must stay within 78 chars
     * to fit the 128 bytes.
     */
    public byte[] recordBuffer = new byte[128];
    /**
     * Holds the "name" record: a length byte, the name's chars and one byte for playerPortrait, so
     * a name longer than 30 chars overflows it.
     */
    public byte[] nameData = new byte[32];
    /**
     * Used only by syncHighScores, which opens and closes it within one call.
     */
    public RecordStore hiScoreStore = null;
    /**
     * Shared by hasRecords, syncTeams and syncPlayerName. Each of them reopens it by name, so
     * whatever it held from an earlier call is replaced.
     */
    public RecordStore saveStore = null;
    /**
     * Scratch array that writeString and readString replace on every call. It holds nothing
     * between calls that any other method relies on.
     */
    char[] charBuffer;
    /**
     * Live table rows, kept parallel by index with tableScores and tableIcons; row 0 holds the top
     * score. Each six-char space-padded name takes seven bytes in the saved record.
     */
    String[] tableNames = new String[]{"MAX R ", "ZOOM  ", "ASTRO ", "BULLY ", "NED   ", "ZERO  ", "DR. G ", "PHANTA"};
    /**
     * Sorted from highest to lowest. insertHighScore relies on this order to find the first row
     * with a lower score.
     */
    int[] tableScores = new int[]{240000, 165000, 124000, 96000, 60000, 30000, 1000, 100};
    /**
     * Matches the initial tableIcons values. Each entry is an icon index into the 35 px strip that
     * drawHighScores shows.
     */
    int[] defaultIcons = new int[]{0, 1, 2, 3, 0, 5, 2, 3};
    /**
     * One icon per table row, saved as one byte each in the "hstable" record. drawHighScores
     * shifts charImage left by icon × 35 to show it, so icon 2 shows image columns 70..104.
     */
    int[] tableIcons = new int[]{0, 1, 2, 3, 0, 5, 2, 3};
    /**
     * The table as shipped. Nothing in this class writes to them.
     */
    String[] defaultNames = new String[]{"MAX R ", "ZOOM  ", "ASTRO ", "BULLY ", "NED   ", "ZERO  ", "DR. G ", "PHANTA"};
    int[] defaultScores = new int[]{240000, 165000, 124000, 96000, 60000, 30000, 1000, 100};

    /**
     * Clears all records of saved information.
     *
     * @param canvas Main canvas
     */
    public static void resetProgress(GameCanvas canvas) {
        // The in-memory fields are reset before any store is deleted, so they are cleared even
        // when a delete throws.
        try {
            GameCanvas.hasSave = false;
            // 100 is the starting value given to entryRatings[0] and to every member rating.
            GameCanvas.entryRatings[0] = 100;
            int index;
            for (index = 0; index < GameCanvas.playerRatings.length; ++index) {
                GameCanvas.playerRatings[index] = 100;
            }

            // trickLevel 0 restarts the trick sequence that updateState advances, and scoreTotal
            // starts again from zero.
            canvas.trickLevel = 0;
            canvas.scoreTotal = 0;

            // Each sector time goes back to 0, the value syncHighScores stores as one byte per
            // entry.
            for (index = 0; index < canvas.sectorTimes.length; ++index) {
                canvas.sectorTimes[index] = 0;
            }

            // "#" marks an empty slot
            for (index = 0; index < 10; ++index) {
                // Only the first ten slots are reset, matching the ten entries syncTeams reads and
                // writes.
                GameCanvas.memberNames[index] = "#";
            }

            // A delete that throws, for example because that store does not exist, ends the try and
            // skips the deletes after it. "hstable" is not deleted here, so the table, trickLevel,
            // sectorTimes and entryRatings[0] saved there stay until the next syncHighScores save.
            RecordStore.deleteRecordStore("name");
            RecordStore.deleteRecordStore("teams");
            RecordStore.deleteRecordStore("gs");
        } catch (Exception e) {
        }

    }

    /**
     * Checks if this rms slot stores any data.
     *
     * @param storeName Slot name
     */
    public final boolean hasRecords(String storeName) {
        try {
            // Opening with create set to true makes an empty store when none exists, so the first
            // check on a new name leaves an empty store behind and returns false.
            this.saveStore = RecordStore.openRecordStore(storeName, true);
            if (this.saveStore.getNumRecords() == 0) {
                this.saveStore.closeRecordStore();
                return false;
            }

            this.saveStore.closeRecordStore();
        } catch (Exception e) {
        }

        // Reached both when records exist and when any call above threw. false comes only from a
        // store that opened and reported zero records.
        return true;
    }

    /**
     * Loads or saves the team labels, types and health.
     *
     * @param canvas Main canvas
     * @param mode 1 forces a save
     */
    public final void syncTeams(GameCanvas canvas, int mode) {
        // Running write position in recordBuffer. Each helper call returns or advances it past the
        // bytes just written.
        int writeOffset = 0;

        int index;
        try {
            this.saveStore = RecordStore.openRecordStore("teams", true);
            // Saves when the store is new or a save is forced, and otherwise loads. addRecord on
            // an empty store creates record ID 1, which setRecord and getRecord use afterwards.
            if (this.saveStore.getNumRecords() == 0 || mode == 1) {
                for (index = 0; index < 10; ++index) {
                    // Each slot is a length-prefixed name, one avatar byte and a three-byte
                    // rating. An empty "#" slot takes 2 + 1 + 3 = 6 bytes, so ten empty slots fill
                    // 60 bytes.
                    writeOffset = this.writeString(this.recordBuffer, GameCanvas.memberNames[index], writeOffset);
                    this.recordBuffer[writeOffset] = (byte) GameCanvas.avatarIndices[index];
                    ++writeOffset;
                    // Ratings go through writeInt24, so only values in 0..16777215 read back
                    // unchanged.
                    writeInt24(GameCanvas.playerRatings[index], this.recordBuffer, writeOffset);
                    writeOffset += 3;
                }

                if (this.saveStore.getNumRecords() == 0) {
                    // The full 128 bytes are stored, including any bytes past writeOffset left in
                    // the buffer by earlier use.
                    this.saveStore.addRecord(this.recordBuffer, 0, 128);
                } else {
                    this.saveStore.setRecord(1, this.recordBuffer, 0, 128);
                }
            } else {
                // The stored array becomes recordBuffer. The loop then walks it with the same
                // layout the save branch wrote.
                this.recordBuffer = this.saveStore.getRecord(1);
                index = 0;

                for (int team = 0; team < 10; ++team) {
                    index = this.readString(this.recordBuffer, index, GameCanvas.memberNames, team);
                    // The avatar index comes back as a signed byte, so only indices 0..127
                    // round-trip.
                    GameCanvas.avatarIndices[team] = this.recordBuffer[index];
                    ++index;
                    // readInt24 returns the unsigned 24-bit value, so a saved rating of 200000
                    // comes back as 200000.
                    GameCanvas.playerRatings[team] = readInt24(this.recordBuffer, index);
                    index += 3;
                }
            }

            this.saveStore.closeRecordStore();
        } catch (Exception e) {
        }

    }

    /**
     * Loads or saves the player name and the player's icon.
     *
     * @param canvas Main canvas
     * @param mode 1 forces a save
     */
    public final void syncPlayerName(GameCanvas canvas, int mode) {
        // Layout of the 32-byte record: length byte, name chars, then playerPortrait as one byte.
        int offset = 0;

        try {
            // Same load-or-save pattern as syncTeams, using record 1 of the "name" store.
            this.saveStore = RecordStore.openRecordStore("name", true);
            if (this.saveStore.getNumRecords() == 0 || mode == 1) {
                // For a name "ACE" the record starts 3, 'A', 'C', 'E', and the portrait byte goes
                // at offset 4. All 32 bytes are stored.
                offset = this.writeString(this.nameData, GameCanvas.playerNames[0], 0);
                // Written as one byte and read back signed, so playerPortrait must stay within
                // 0..127 to round-trip.
                this.nameData[offset] = (byte) GameCanvas.playerPortrait;
                if (this.saveStore.getNumRecords() == 0) {
                    this.saveStore.addRecord(this.nameData, 0, 32);
                } else {
                    this.saveStore.setRecord(1, this.nameData, 0, 32);
                }
            } else {
                // The stored array replaces nameData, so the next save reuses it.
                this.nameData = this.saveStore.getRecord(1);
                offset = this.readString(this.nameData, 0, GameCanvas.playerNames, 0);
                // Only the load branch refreshes entryNames[0]. It is the short display form of
                // the name: "MARTINA" becomes "MARTIN." and names of six chars or fewer are kept
                // as they are.
                GameCanvas.entryNames[0] = GameCanvas.playerNames[0];
                if (GameCanvas.entryNames[0].length() > 6) {
                    GameCanvas.entryNames[0] = GameCanvas.entryNames[0].substring(0, 6) + ".";
                }

                // offset now points just past the last name char, where the save branch put the
                // portrait byte.
                GameCanvas.playerPortrait = this.nameData[offset];
            }

            this.saveStore.closeRecordStore();
        } catch (Exception e) {
        }

    }

    /**
     * Reads an unsigned 24-bit little-endian value.
     *
     * @param data Source bytes
     * @param offset Start offset
     */
    private static int readInt24(byte[] data, int offset) {
        int value;
        // Java bytes are signed, and adding 256 to a negative byte gives its 0..255 value. For the
        // bytes 0x40, 0x0D, 0x03 this gives 64 + 13 × 256 + 3 × 65536 = 200000.
        if ((value = data[offset]) < 0) {
            value = 256 + data[offset];
        }

        int part;
        if ((part = data[offset + 1]) < 0) {
            part = 256 + part;
        }

        // The second byte carries weight 256 and the third 65536, the same low-byte-first order
        // writeInt24 uses.
        value += part << 8;
        int high;
        if ((high = data[offset + 2]) < 0) {
            high = 256 + high;
        }

        // Each part lies in 0..255, so the result always lies in 0..16777215 and is never
        // negative.
        value += high << 16;
        return value;
    }

    /**
     * Writes a 24-bit little-endian value.
     *
     * @param value Value to write
     * @param data Target bytes
     * @param offset Start offset
     */
    private static void writeInt24(int value, byte[] data, int offset) {
        // Only the low 24 bits survive: 200000 becomes 0x40, 0x0D, 0x03. A negative value or one
        // of 16777216 or more reads back as value & 0xFFFFFF.
        data[offset] = (byte) (value & 255);
        data[offset + 1] = (byte) (value >> 8 & 255);
        data[offset + 2] = (byte) (value >> 16 & 255);
    }

    /**
     * Writes a length-prefixed string as bytes.
     *
     * @param data Target bytes
     * @param text String to write
     * @param offset Start offset
     */
    private int writeString(byte[] data, String text, int offset) {
        // The chars are copied into the shared scratch array so they can be written one by one.
        this.charBuffer = text.toCharArray();
        // The length takes one byte and readString reads it back signed, so text must be shorter
        // than 128 chars to round-trip.
        data[offset] = (byte) text.length();
        ++offset;

        for (int index = 0; index < text.length(); ++index) {
            // Each char keeps only its low 8 bits, and readString turns a negative byte into a
            // char above 0xFF00, so only chars 0..127 round-trip.
            data[offset] = (byte) this.charBuffer[index];
            ++offset;
        }

        // The returned offset is start + 1 + length: "ACE" written at 0 returns 4.
        return offset;
    }

    /**
     * Reads a length-prefixed string.
     *
     * @param data Source bytes
     * @param offset Start offset
     * @param target Array receiving the string
     * @param targetIndex Index in the target array
     */
    private int readString(byte[] data, int offset, String[] target, int targetIndex) {
        // Signed read of the length byte written by writeString. The bytes that follow are taken
        // as that many chars.
        int length = data[offset];
        ++offset;
        this.charBuffer = new char[length];

        // Each byte is widened to a char. This is the reverse of writeString's cast for chars
        // 0..127.
        for (int index = 0; index < length; ++index) {
            this.charBuffer[index] = (char) data[offset];
            ++offset;
        }

        // The string goes into the caller's array slot because the return value must carry the
        // next offset.
        target[targetIndex] = String.valueOf(this.charBuffer);
        return offset;
    }

    /**
     * Loads or saves the high score table and the game progress.
     *
     * @param canvas Main canvas
     * @param mode 1 forces a save
     */
    public final void syncHighScores(GameCanvas canvas, int mode) {
        // offset walks through the record. base stays 0, so the int array helpers place their
        // bytes exactly at offset.
        int offset = 0;
        int base = 0;

        try {
            // Same load-or-save pattern as the other stores, using record 1 of "hstable".
            this.hiScoreStore = RecordStore.openRecordStore("hstable", true);
            int index;
            // Record layout, in order: 8 length-prefixed names, 8 four-byte scores, 8 icon bytes,
            // aimLevel, trickLevel, one byte per sectorTimes entry, entryRatings[0] in 3 bytes plus
            // one unwritten byte, and the low 24 bits of tickCount. With the six-char default
            // names that is 56 + 32 + 8 + 2 + n + 4 + 3 = 105 + n bytes, so at most 23 sector
            // times fit the 128-byte buffer, and longer names entered into the table leave less
            // room.
            if (this.hiScoreStore.getNumRecords() == 0 || mode == 1) {
                // The names come first with no fixed width, so every later field's position
                // depends on the name lengths.
                for (index = 0; index < 8; ++index) {
                    // recordBuffer is used as scratch here and overwrites whatever syncTeams last
                    // left in it.
                    offset = this.writeString(this.recordBuffer, tableNames[index], offset);
                }

                // Eight scores of four bytes each, lowest byte first: 240000 is written as 0x80,
                // 0xA9, 0x03, 0x00.
                offset = writeIntArray(this.recordBuffer, offset, base, tableScores, 8);

                for (index = 0; index < 8; ++index) {
                    // One byte per row icon, which the load branch reads back signed.
                    this.recordBuffer[offset] = (byte) this.tableIcons[index];
                    ++offset;
                }

                // aimLevel and trickLevel take one byte each.
                this.recordBuffer[offset] = (byte) GameCanvas.aimLevel;
                ++offset;
                this.recordBuffer[offset] = (byte) canvas.trickLevel;
                ++offset;

                // Only the low 8 bits of each sector time are stored.
                for (index = 0; index < canvas.sectorTimes.length; ++index) {
                    this.recordBuffer[offset] = (byte) canvas.sectorTimes[index];
                    ++offset;
                }

                // An entryRatings[0] of 0 is raised to 10 in the live field before saving, not only
                // in the record.
                if (GameCanvas.entryRatings[0] == 0) {
                    GameCanvas.entryRatings[0] = 10;
                }

                // offset then moves by 4, one byte more than writeInt24 writes, and the load
                // branch skips the same byte.
                writeInt24(GameCanvas.entryRatings[0], this.recordBuffer, offset);
                offset += 4;
                // tickCount is stored low byte first and only up to bit 23, so higher bits are
                // lost on reload.
                this.recordBuffer[offset] = (byte) (GameCanvas.tickCount & 255);
                ++offset;
                this.recordBuffer[offset] = (byte) (GameCanvas.tickCount >> 8 & 255);
                ++offset;
                this.recordBuffer[offset] = (byte) (GameCanvas.tickCount >> 16 & 255);
                // addRecord on a new store creates record 1, and later saves overwrite it.
                if (this.hiScoreStore.getNumRecords() == 0) {
                    this.hiScoreStore.addRecord(this.recordBuffer, 0, 128);
                } else {
                    this.hiScoreStore.setRecord(1, this.recordBuffer, 0, 128);
                }
            } else {
                // The load branch reads the fields in exactly the order the save branch writes
                // them. Changing the order on one side only would shift every later field.
                this.recordBuffer = this.hiScoreStore.getRecord(1);

                for (index = 0; index < 8; ++index) {
                    // Stored names replace the table rows at whatever length they were saved with.
                    offset = this.readString(this.recordBuffer, offset, tableNames, index);
                }

                // readIntArray rebuilds each full 32-bit score from its four bytes.
                offset = readIntArray(this.recordBuffer, offset, base, tableScores, 8);

                for (index = 0; index < 8; ++index) {
                    // Icons, aimLevel, trickLevel and sector times come back as signed bytes, so
                    // each must lie in 0..127 when saved to round-trip.
                    this.tableIcons[index] = this.recordBuffer[offset];
                    ++offset;
                }

                // aimLevel and trickLevel are read back as signed bytes.
                GameCanvas.aimLevel = this.recordBuffer[offset];
                ++offset;
                canvas.trickLevel = this.recordBuffer[offset];
                ++offset;

                for (index = 0; index < canvas.sectorTimes.length; ++index) {
                    canvas.sectorTimes[index] = this.recordBuffer[offset];
                    ++offset;
                }

                // The extra offset step skips the unwritten byte that follows the three rating
                // bytes.
                GameCanvas.entryRatings[0] = readInt24(this.recordBuffer, offset);
                offset += 4;
                // tickCount is rebuilt from three unsigned bytes the same way readInt24 works,
                // giving 0..16777215.
                GameCanvas.tickCount = this.recordBuffer[offset];
                if (GameCanvas.tickCount < 0) {
                    GameCanvas.tickCount = 256 + GameCanvas.tickCount;
                }

                int part;
                if ((part = this.recordBuffer[offset + 1]) < 0) {
                    part = 256 + part;
                }

                GameCanvas.tickCount += part << 8;
                if ((part = this.recordBuffer[offset + 2]) < 0) {
                    part = 256 + part;
                }

                GameCanvas.tickCount += part << 16;
            }

            this.hiScoreStore.closeRecordStore();
        } catch (Exception e) {
        }

    }

    /**
     * Writes an array of 32-bit little-endian integers.
     * @param data Target bytes
     * @param offset Start offset
     * @param base Extra offset added to every write
     * @param values Values to write
     * @param count Number of values
     */
    private static int writeIntArray(byte[] data, int offset, int base, int[] values, int count) {
        // Each value takes four bytes at offset + base, lowest byte first. The returned offset
        // leaves base out: with base 0, writing 8 values from 56 returns 88.
        for (int index = 0; index < count; ++index) {
            data[offset + base] = (byte) (values[index] & 255);
            data[offset + base + 1] = (byte) (values[index] >> 8 & 255);
            data[offset + base + 2] = (byte) (values[index] >> 16 & 255);
            // The & 255 on each shifted value keeps just that byte, so negative values are stored
            // as their full two's-complement bytes.
            data[offset + base + 3] = (byte) (values[index] >> 24 & 255);
            offset += 4;
        }

        return offset;
    }

    /**
     * Reads an array of 32-bit little-endian integers.
     * @param data Source bytes
     * @param offset Start offset
     * @param base Extra offset added to every read
     * @param values Array receiving the values
     * @param count Number of values
     */
    private static int readIntArray(byte[] data, int offset, int base, int[] values, int count) {
        for (int index = 0; index < count; ++index) {
            // Each byte is made unsigned before it is weighted. The top byte shifted by 24
            // restores the sign, so -1, stored as four 255 bytes, reads back as -1.
            values[index] = data[offset + base];
            if (values[index] < 0) {
                values[index] = 256 + values[index];
            }

            int part;
            if ((part = data[offset + base + 1]) < 0) {
                part = 256 + part;
            }

            values[index] += part << 8;
            if ((part = data[offset + base + 2]) < 0) {
                part = 256 + part;
            }

            values[index] += part << 16;
            if ((part = data[offset + base + 3]) < 0) {
                part = 256 + part;
            }

            values[index] += part << 24;
            // offset advances by four per value, matching writeIntArray, so the returned offset
            // points just past the last value.
            offset += 4;
        }

        return offset;
    }

    /**
     * Draw names of teams that were employed in this game
     *
     * @param canvas Main canvas
     * @param graphics Graphics context
     * @param teamPosition Index of the highlighted team
     */
    public static void drawTeams(GameCanvas canvas, Graphics graphics, int teamPosition) {
        // Draws only team menuItem. A team owns member slots 2n and 2n + 1, and a slot labelled "#"
        // is empty.
        canvas.loadCharImage();
        // rowOffset grows only after the odd slot, which is the last pass of the loop, so both
        // members are drawn at rowOffset 0.
        int rowOffset = 0;
        int pairState = 0;
        // The team shown is menuItem, and its members sit in slots 2n and 2n + 1: menuItem 3
        // covers slots 6 and 7.
        int teamIndex = GameCanvas.menuItem;
        // top is the renderer's margin. It places the highlight border and the team header.
        int top = canvas.renderer.topMargin;

        // Two passes, one per member of the team. rowOffset and teamIndex advance after the odd
        // slot.
        for (int memberIndex = GameCanvas.menuItem << 1; memberIndex < (GameCanvas.menuItem << 1) + 2; ++memberIndex) {
            // The frame size is the icon width. It sets the sprite's x position and how far the
            // sprite sits above the name.
            int frameSize = GameCanvas.iconWidth;
            // Centred across the 176 px screen. Replaced below when the team shows two members.
            int nameX = (176 - GameCanvas.loader.measure(GameCanvas.memberNames[memberIndex])) / 2;
            // both slots of the team are filled: draw them side by side
            if (GameCanvas.memberNames[teamIndex << 1].compareTo("#") != 0 && GameCanvas.memberNames[(teamIndex << 1) + 1].compareTo("#") != 0 && pairState == 0) {
                pairState = 1;
            }

            int frameX;
            // With a pair, the first member is centred in the left 88 px half and the second in the
            // right half. pairState 2 marks the second member and resets to 0 after it. A lone
            // member stays centred across all 176 px.
            if (pairState > 0) {
                if (pairState == 1) {
                    // With iconWidth 32, the first sprite of a pair sits at x 28 and the second at
                    // 116. A lone member sits at x 72.
                    frameX = (88 - frameSize) / 2;
                    nameX = (88 - GameCanvas.loader.measure(GameCanvas.memberNames[memberIndex])) / 2;
                    ++pairState;
                } else {
                    frameX = (88 - frameSize) / 2 + 88;
                    nameX = (88 - GameCanvas.loader.measure(GameCanvas.memberNames[memberIndex])) / 2 + 88;
                    pairState = 0;
                }
            } else {
                frameX = (176 - frameSize) / 2;
            }

            // An empty slot gets no sprite and no name, but the border and header below still
            // draw.
            if (GameCanvas.memberNames[memberIndex].compareTo("#") != 0) {
                // The sprite sits frameSize px above the name line at y 124.
                ScreenRenderer.drawAnimFrame(canvas, graphics, GameCanvas.avatarIndices[memberIndex], frameX + GameCanvas.slideX, 124 + rowOffset - frameSize, true, 176);
                GameCanvas.drawTextBox(graphics, GameCanvas.memberNames[memberIndex], nameX + GameCanvas.slideX, 124 + rowOffset, 0, 208);
            }

            graphics.setClip(0, 0, 176, 208);
            // The border blinks on the selected team, showing two frames of every four through
            // frameMod & 3 < 2. It stays lit without blinking when pairIndices[0] is this team's
            // first slot.
            if ((teamPosition == teamIndex && (GameCanvas.frameMod & 3) < 2) || GameCanvas.pairIndices[0] == teamIndex << 1) {
                graphics.setColor(16777215);
                graphics.drawRect(1 + GameCanvas.slideX, top, 173, 208 - top - top);
                graphics.setColor(255);
                graphics.drawRect(2 + GameCanvas.slideX, top + 1, 171, 208 - top - top);
            }

            // A filled team shows text 14 with the team number and text 165 with the rating of the
            // member in the even slot, once per call. An empty team shows text 167 with its number
            // on both passes, at the same y.
            if (GameCanvas.memberNames[teamIndex << 1].compareTo("#") != 0) {
                if ((memberIndex & 1) == 0) {
                    GameCanvas.drawCentered(graphics, GameCanvas.readText(14) + (teamIndex + 1) + "   " + GameCanvas.readText(165) + GameCanvas.playerRatings[memberIndex], top + rowOffset + 4, 0, 208);
                }
            } else {
                GameCanvas.drawCentered(graphics, GameCanvas.readText(167) + " " + (teamIndex + 1), top + rowOffset + 4, 0, 208);
            }

            // After the odd slot, teamIndex and rowOffset advance; this is the last pass of the
            // loop.
            if ((memberIndex & 1) == 1) {
                rowOffset += 208;
                ++teamIndex;
            }
        }

        // Resets the clip that the sprite and border drawing changed.
        graphics.setClip(0, 0, 176, 208);
    }

    /**
     * Draws the eight rows shifted by scroll and clipped to the band between the header and the
     * footer. Each row has an icon, a frame, then rank, name and "$" score. It also sets
     * canvas.lastRowShown.
     */
    public final void drawHighScores(GameCanvas canvas, Graphics graphics, int scroll) {
        canvas.loadCharImage();
        // Nothing is drawn while slideX is set, though the char image is still loaded first.
        if (GameCanvas.slideX != 0) {
            return;
        }

        // Rows are drawn and clipped between top and 208 - bottom. bottom reserves room for both
        // the footer and the header size.
        int top = canvas.renderer.topMargin + GameListener.HEADER_SIZES[3] + 2;
        int bottom = GameListener.FOOTER_SIZES[3] + 2 + GameListener.HEADER_SIZES[3];
        // Minus binds tighter than the shift, so this is (176 - iconWidth) / 2: iconWidth 32 gives
        // x 72.
        int frameX = 176 - GameCanvas.iconWidth >> 1;
        int frameSize;
        // One row is a frame, a text line and 2 px of gap: with iconWidth 32 and fontHeight 12
        // that is 46 px.
        int rowHeight = (frameSize = GameCanvas.iconWidth) + GameCanvas.fontHeight + 2;
        // Cleared each call. It becomes 1 only when the text of the last row ends above the bottom
        // limit.
        canvas.lastRowShown = 0;

        for (int row = 0; row < 8; ++row) {
            // scroll is added to every row's y, so a negative scroll moves the list up. The icon
            // sits 3 px below its frame's top.
            int iconY = top + row * rowHeight + scroll + 3;
            // The icon cell is 35 px square. Its height is trimmed so the clip stays inside the
            // band: an icon starting 10 px above top keeps 25 px, clipped from top.
            int iconHeight = 35;
            if (iconY < top) {
                iconHeight = 35 - (top - iconY);
            }

            // A row starting at or below the bottom limit gets a height of zero or less, and the
            // guard below skips drawing it.
            if (iconY + iconHeight > 208 - bottom) {
                iconHeight = 208 - bottom - iconY;
            }

            if (iconY < top) {
                graphics.setClip(70, top, 35, iconHeight);
            } else {
                graphics.setClip(70, iconY, 35, iconHeight);
            }

            if (iconY < 208 - bottom) {
                // charImage is a strip of 35 px icons. Drawing it at 70 - icon × 35 puts the
                // wanted icon under the clip at x 70..104.
                graphics.drawImage(canvas.charImage, 70 - this.tableIcons[row] * 35, iconY, 0);
            }

            // The frame image is clipped with the same trimming as the icon, but starts 3 px
            // higher.
            int frameY = top + row * rowHeight + scroll;
            int frameHeight = frameSize;
            // textY is taken before frameHeight is trimmed, so the text always sits one full frame
            // height below the row top.
            int textY = frameY + frameHeight;
            if (frameY < top) {
                frameHeight -= top - frameY;
            }

            if (frameY + frameHeight > 208 - bottom) {
                frameHeight = 208 - bottom - frameY;
            }

            if (frameY < top) {
                graphics.setClip(frameX, top, frameSize, frameHeight);
            } else {
                graphics.setClip(frameX, frameY, frameSize, frameHeight);
            }

            if (frameY < 208 - bottom) {
                graphics.drawImage(canvas.frameImage, frameX, frameY, 0);
            }

            graphics.setClip(0, 0, 176, 208);
            // The rank and name are left-aligned, with the name 2 px after the rank. The last two
            // arguments keep the text inside the same band as the images.
            GameCanvas.drawTextBox(graphics, "" + (row + 1) + ".", 4, textY, top, 208 - bottom - top);
            GameCanvas.drawTextBox(graphics, tableNames[row], 4 + GameCanvas.loader.measure("" + (row + 1) + ".") + 2, textY, top, 208 - bottom - top);
            // The score is right-aligned 2 px from the screen edge, using its measured width.
            GameCanvas.drawTextBox(graphics, "$" + tableScores[row], 176 - (GameCanvas.loader.measure("$" + tableScores[row]) + 2), textY, top, 208 - bottom - top);
            // When the last row's text ends at least one font height above the bottom limit, the
            // whole list has scrolled into view.
            if (row == 7 && textY < 208 - bottom - GameCanvas.fontHeight) {
                canvas.lastRowShown = 1;
            }
        }

        graphics.setClip(0, 0, 176, 208);
    }

    /**
     * Insert the score
     *
     * @param canvas Main canvas
     * @param name
     * @param score
     */
    public final void insertHighScore(GameCanvas canvas, String name, int score) {
        // If the same name already holds a higher score, the new score is dropped. An existing row
        // with a lower or equal score does not stop the insert, so a name can appear on more than
        // one row.
        int index;
        for (index = 0; index < 8; ++index) {
            if (name.compareTo(tableNames[index]) == 0 && score < tableScores[index]) {
                return;
            }
        }

        // The new score goes above the first row it strictly beats, so ties rank below older
        // entries. With the default table, 100000 first beats row 3 (96000), so that row becomes
        // the new row 3.
        for (index = 0; index < 8; ++index) {
            if (score > tableScores[index]) {
                // Rows from index to 6 move down one place, and the old row 7 falls off the table.
                // Names, scores and icons move together so their indices stay parallel.
                for (int i = 7; i > index; --i) {
                    tableNames[i] = tableNames[i - 1];
                    tableScores[i] = tableScores[i - 1];
                    this.tableIcons[i] = this.tableIcons[i - 1];
                }

                tableScores[index] = score;
                tableNames[index] = name;
                // The row's icon is taken from playerPortrait, the same byte syncPlayerName stores
                // with the name.
                this.tableIcons[index] = GameCanvas.playerPortrait;
                // The table is saved straight away, but only when a row was inserted. A score
                // below every row changes nothing and saves nothing.
                this.syncHighScores(canvas, 1);
                return;
            }
        }
    }

    final void drawHud(GameCanvas canvas, Graphics graphics) {
        // Right-hand panel x, keeping a iconWidth-wide frame 2 px from the right edge.
        int rightX = 176 - GameCanvas.iconWidth - 2;
        // The left panel x is used for player 0 and the right one for any other player. It places
        // the pocket panel further down.
        int panelX = 2;
        if (GameCanvas.currentPlayer > 0) {
            panelX = rightX;
        }

        // The control pad shows only while the game is idle on a human turn: not frozen, no ball
        // in hand, no shot or spin phase, no message, label 0 set and no help page.
        if (!canvas.frozen && GameCanvas.ballInHand == 0 && (GameCanvas.currentPlayer == 0 || GameCanvas.twoPlayer == 1) && GameCanvas.shotRunning == 0 && canvas.shotPhase == 0 && GameCanvas.labelTextIds[0] > 0 && GameCanvas.messageTimer == 0
        	&& canvas.helpPage == 0) {
            if (canvas.rotatePad == 0) {
                // rotatePad picks the pad: 0 the d-pad, 1 the rotate pad. DPAD_KEYS holds
                // groups of five: key mask, then the x, y, width and height of the cell that
                // lights up.
                graphics.setClip(2, 143, GameListener.DPAD_CLIP[0], GameListener.DPAD_CLIP[1]);
                graphics.drawImage(canvas.padImage, 2, 143, 0);

                // highlight the keys that are held
                for (int key = 0; key < GameListener.DPAD_KEYS.length; key += 5) {
                    if ((canvas.keyState & GameListener.DPAD_KEYS[key]) != 0) {
                        graphics.setClip(2 + GameListener.DPAD_KEYS[key + 1], 143 + GameListener.DPAD_KEYS[key + 2], GameListener.DPAD_KEYS[key + 3], GameListener.DPAD_KEYS[key + 4]);
                        graphics.drawImage(canvas.padImage, 2 - GameListener.DPAD_CLIP[2], 143, 0);
                    }
                }
            } else {
                graphics.setClip(4, 138, GameListener.ROTATE_CLIP[0], GameListener.ROTATE_CLIP[1]);
                // ROTATE_CLIP[2] selects the idle pad in padImage and ROTATE_CLIP[3] the pressed
                // one.
                graphics.drawImage(canvas.padImage, 4 - GameListener.ROTATE_CLIP[2], 138, 0);

                for (int key = 0; key < GameListener.ROTATE_KEYS.length; key += 5) {
                    if ((canvas.keyState & GameListener.ROTATE_KEYS[key]) != 0) {
                        graphics.setClip(4 + GameListener.ROTATE_KEYS[key + 1], 138 + GameListener.ROTATE_KEYS[key + 2], GameListener.ROTATE_KEYS[key + 3],
                                GameListener.ROTATE_KEYS[key + 4]);
                        graphics.drawImage(canvas.padImage, 4 - GameListener.ROTATE_CLIP[3], 138, 0);
                    }
                }
            }
        }

        graphics.setClip(0, 0, 176, 208);

        // Side 0 is left-aligned from x 3 and side 1 is right-aligned against x 176. Each gets a
        // box 1 px up and right behind a second box, then the text. Labels are hidden while
        // messageTimer runs.
        for (int side = 0; side < 2; ++side) {
            if (GameCanvas.labelTextIds[side] > 0 && GameCanvas.messageTimer == 0) {
                if (side == 0) {
                    graphics.setColor(15790335);
                    graphics.fillRect(4, 208 - GameCanvas.labelHeights[side] - 1, GameCanvas.loader.measure(GameCanvas.labelTexts[side]) + 2, GameCanvas.fontHeight);
                    graphics.setColor(4467100);
                    graphics.fillRect(3, 208 - GameCanvas.labelHeights[side], GameCanvas.loader.measure(GameCanvas.labelTexts[side]) + 2, GameCanvas.fontHeight);
                    GameCanvas.drawTextRow(graphics, GameCanvas.labelTexts[side], 4, 208 - GameCanvas.labelHeights[side] + 1);
                } else {
                    graphics.setColor(15790335);
                    graphics.fillRect(176 - GameCanvas.loader.measure(GameCanvas.labelTexts[side]) - 6, 208 - GameCanvas.labelHeights[side] - 1, GameCanvas.loader.measure(GameCanvas.labelTexts[side]) + 2, GameCanvas.fontHeight);
                    graphics.setColor(4467100);
                    graphics.fillRect(176 - GameCanvas.loader.measure(GameCanvas.labelTexts[side]) - 5, 208 - GameCanvas.labelHeights[side], GameCanvas.loader.measure(GameCanvas.labelTexts[side]) + 2, GameCanvas.fontHeight);
                    GameCanvas.drawTextRow(graphics, GameCanvas.labelTexts[side], 176 - GameCanvas.loader.measure(GameCanvas.labelTexts[side]) - 4, 208 - GameCanvas.labelHeights[side] + 1);
                }

                // slide in, hold, slide out
                ++GameCanvas.labelTimers[side];
                // The height grows 2 a frame for the first 19 frames until it reaches fontHeight,
                // shrinks 1 a frame after frame 80, and the label is cleared at frame 100. With
                // fontHeight 12 it is fully shown after 6 frames.
                if (GameCanvas.labelTimers[side] < 20 && GameCanvas.labelHeights[side] < GameCanvas.fontHeight) {
                    GameCanvas.labelHeights[side] += 2;
                }

                if (GameCanvas.labelTimers[side] > 80 && GameCanvas.labelHeights[side] > 0) {
                    --GameCanvas.labelHeights[side];
                }

                if (GameCanvas.labelTimers[side] >= 100) {
                    GameCanvas.labelTextIds[side] = 0;
                    GameCanvas.labelTimers[side] = 0;
                }
            }
        }

        // While a help page is open, label 216 is kept showing on side 0. The method returns at
        // the end of this block, so the rest of the HUD is not drawn.
        if (canvas.helpPage > 0) {
            GameCanvas.showLabel(216, 0);
            // showHelpPage sets helpPageShown to helpPage, so each page's text is wrapped only
            // once, on the first frame the page shows.
            if (canvas.helpPageShown != canvas.helpPage) {
                // In gameMode 3, page 1 uses text 209. Otherwise page n uses 210 + n - 1.
                if (GameCanvas.gameMode == 3 && canvas.helpPage == 1) {
                    showHelpPage(canvas, 209);
                } else {
                    showHelpPage(canvas, 210 + (canvas.helpPage - 1));
                }
            }

            // helpPageShown stays 0 until showHelpPage runs, so no text draws before the first
            // page is wrapped.
            if (canvas.helpPageShown > 0) {
                drawHelpText(graphics, canvas);
            }

            // Page 5 blinks the power gauge and spin indicator, showing them 4 of every 8 frames.
            if (canvas.helpPage == 5 && (GameCanvas.frameMod & 7) < 4) {
                drawPowerGauge(canvas, graphics);
                drawSpinIndicator(canvas, graphics);
            }

            return;
        }

        // 167325 is the upper limit of zoomDivisor kept by drawTable, so the icon column shows
        // only at that limit.
        if (canvas.topDownView > 0 && canvas.zoomDivisor == 167325 && GameCanvas.labelTextIds[0] == 0 && GameCanvas.shotRunning == 0) {
            int iconX = 2;
            int iconOffset = 0;
            // The column of pocketed balls starts 2 px below the portrait, which is drawn at y 6
            // and is iconWidth tall.
            int iconTop = 6 + GameCanvas.iconWidth + 2;
            if (GameCanvas.currentPlayer == 1) {
                iconX = rightX;
            }

            // Each pocketed ball is drawn as a 13 px cell from the ballIcons strip. Outside modes
            // 2 and 3, balls other than 8 use a shared icon: the cue ball at 247, balls 1 to 7 at
            // 13, the others at 26. Otherwise each ball uses its own icon at 39 + ball × 13.
            for (int ball = 0; ball < canvas.ballCount; ++ball) {
                if (GameCanvas.inPocket[ball] > 0) {
                    graphics.setClip(iconX, iconTop + iconOffset, 13, 13);
                    if (GameCanvas.gameMode != 2 && ball != 8 && GameCanvas.gameMode != 3) {
                        if (ball == 0) {
                            graphics.drawImage(GameCanvas.ballIcons, iconX - 247, iconTop + iconOffset, 0);
                        } else if (ball < 8) {
                            graphics.drawImage(GameCanvas.ballIcons, iconX - 13, iconTop + iconOffset, 0);
                        } else {
                            graphics.drawImage(GameCanvas.ballIcons, iconX - 26, iconTop + iconOffset, 0);
                        }
                    } else {
                        graphics.drawImage(GameCanvas.ballIcons, iconX - (39 + ball * 13), iconTop + iconOffset, 0);
                    }

                    // start a new column after eight icons
                    if ((iconOffset += 15) == 120) {
                        iconOffset = 0;
                        iconX += 15;
                    }
                }
            }

            graphics.setClip(0, 0, 176, 208);
        }

        // Only entryCount 2 enters. It overwrites playerPortrait, the value syncPlayerName saves
        // and insertHighScore uses as the player's icon.
        if (canvas.entryCount == 2) {
            GameCanvas.playerPortrait = canvas.entryPortraits[canvas.firstSideMember << 1];
            canvas.secondSideEntry = 1 + (canvas.secondSideMember << 1);
            GameCanvas.cpuOpponent = GameCanvas.avatarIndices[GameCanvas.pairIndices[1] + canvas.secondSideMember];
        }

        int lineHeight = GameCanvas.fontHeight;
        // introPanelFrames counts frames, so the intro panel shows for 80 frames.
        if (GameCanvas.ballInHand > 0 && GameCanvas.messageTimer == 0 && GameCanvas.gameMode != 3 && canvas.helpPage == 0 && !GameCanvas.hasBanner() && canvas.introPanelFrames < 80) {
            GameCanvas.wrapText(null, 76, 160);
            // The panel is one line taller than the wrapped text, leaving room for the title line.
            GameCanvas.drawPanel(graphics, 174, lineHeight * (GameCanvas.loadedResults.size() + 1), 0, 2);
            ++canvas.introPanelFrames;
            if (GameCanvas.currentPlayer == 0) {
                GameCanvas.drawCentered(graphics, GameCanvas.entryNames[canvas.firstSideMember << 1], 4, 0, 208);
            } else if (GameCanvas.twoPlayer == 0) {
                GameCanvas.drawCentered(graphics, GameCanvas.readText(47 + GameCanvas.cpuOpponent), 4, 0, 208);
            } else if (GameCanvas.twoPlayer == 1) {
                GameCanvas.drawCentered(graphics, GameCanvas.memberNames[GameCanvas.pairIndices[1] + canvas.secondSideMember], 4, 0, 208);
            } else {
                GameCanvas.drawCentered(graphics, GameCanvas.entryNames[canvas.secondSideEntry], 4, 0, 208);
            }

            // Each wrapped line is drawn one font height lower than the last, starting below the
            // title.
            for (int line = 0; line < GameCanvas.loadedResults.size(); ++line) {
                GameCanvas.currentLine = (String) GameCanvas.loadedResults.elementAt(line);
                GameCanvas.drawCentered(graphics, GameCanvas.currentLine, 2 + lineHeight + line * lineHeight + 2, 0, 208);
            }

            return;
        }

        // The power gauge shows on a human turn once the shot is frozen and before the ball moves.
        if ((GameCanvas.twoPlayer == 1 || GameCanvas.currentPlayer == 0) && GameCanvas.shotRunning == 0 && canvas.frozen) {
            drawPowerGauge(canvas, graphics);
        }

        if (canvas.shotPhase > 0) {
            drawSpinIndicator(canvas, graphics);
        }

        // gameMode 3 stops here, so it never shows messages, the pocket panel, portraits or praise
        // text.
        if (GameCanvas.gameMode == 3) {
            return;
        }

        GameCanvas.drawMessages(graphics);
        if (GameCanvas.shotRunning > 0 && GameCanvas.messageTimer == 0) {
            // While a shot runs, the pocket diagram is drawn at y 148 beside panelX. Balls potted
            // this shot blink in their pocket positions 4 of every 8 frames.
            graphics.drawImage(canvas.pocketsImage, panelX + 13, 148, 0);
            // Pairs of x, y offsets indexed by pocketIndex, so a pocketIndex value must be even and
            // at most 10.
            int[] slotOffsets = new int[]{-4, 27, 14, 27, -4, -6, 14, -6, 14, 11, -4, 11};

            for (int ball = 0; ball < canvas.ballCount; ++ball) {
                // The cue ball and, outside mode 2, ball 8 also show whenever they are in a
                // pocket, not only when potted this shot.
                if ((GameCanvas.frameMod & 7) < 4 && (canvas.pottedThisShot[ball] > 0 || ball == 0 && GameCanvas.inPocket[ball] > 0 || ball == 8 && GameCanvas.inPocket[ball] > 0 && GameCanvas.gameMode != 2)) {
                    int slot = GameCanvas.pocketIndex[ball];
                    graphics.setClip(panelX + slotOffsets[slot] + 13, 148 + slotOffsets[slot + 1], 13, 13);
                    if (ball == 0) {
                        graphics.drawImage(GameCanvas.ballIcons, panelX - 247 + slotOffsets[slot] + 13, 148 + slotOffsets[slot + 1], 0);
                    } else if (ball == 8) {
                        graphics.drawImage(GameCanvas.ballIcons, panelX - 39 - ball * 13 + slotOffsets[slot] + 13, 148 + slotOffsets[slot + 1], 0);
                    } else if (GameCanvas.groupIcons != 1 && GameCanvas.gameMode != 1) {
                        // Balls get their own icons unless groupIcons is 1 or the mode is 1. In
                        // that case balls 1 to 7 use the icon at 39 and the higher balls the one
                        // at 26.
                        graphics.drawImage(GameCanvas.ballIcons, panelX - 39 - ball * 13 + slotOffsets[slot] + 13, 148 + slotOffsets[slot + 1], 0);
                    } else if (ball < 8) {
                        graphics.drawImage(GameCanvas.ballIcons, panelX - 26 - 13 + slotOffsets[slot] + 13, 148 + slotOffsets[slot + 1], 0);
                    } else {
                        graphics.drawImage(GameCanvas.ballIcons, panelX - 26 + slotOffsets[slot] + 13, 148 + slotOffsets[slot + 1], 0);
                    }
                }
            }

            graphics.setClip(0, 0, 176, 208);
        }

        // The portrait slides in by 10 px a frame to 0, but only once ballSpeed[0] is 0.
        // Otherwise it slides out to iconWidth + 14, past the point where it stops being drawn,
        // and the name-panel timer is cleared.
        if (GameCanvas.introTicks <= 10 && GameCanvas.shotRunning <= 0 && canvas.zoomDivisor == 167325) {
            // The slide-in waits for the shot to finish and the cue ball to stop.
            if (GameCanvas.shotRunning == 0 && GameCanvas.ballSpeed[0] == 0 && canvas.portraitSlide > 0) {
                canvas.portraitSlide -= 10;
                if (canvas.portraitSlide < 0) {
                    canvas.portraitSlide = 0;
                }
            }
        } else {
            if (canvas.portraitSlide < GameCanvas.iconWidth + 14) {
                canvas.portraitSlide += 10;
                if (canvas.portraitSlide > GameCanvas.iconWidth + 14) {
                    canvas.portraitSlide = GameCanvas.iconWidth + 14;
                }
            }

            // Clearing switchTimer whenever the portrait is out stops the name panel from showing
            // during a shot.
            canvas.switchTimer = 0;
        }

        // The portrait is hidden once it has slid more than iconWidth px.
        if (canvas.portraitSlide <= GameCanvas.iconWidth) {
            if (GameCanvas.currentPlayer == 0) {
                // Player 0's portrait slides out to the left and the opponent's to the right, each
                // by portraitSlide px.
                ScreenRenderer.drawAnimFrame(canvas, graphics, GameCanvas.playerPortrait, 2 - canvas.portraitSlide, 6, true, 176);
            }

            if (GameCanvas.currentPlayer == 1) {
                ScreenRenderer.drawAnimFrame(canvas, graphics, GameCanvas.cpuOpponent, 176 - GameCanvas.iconWidth - 2 + canvas.portraitSlide, 6, true, 176);
            }
        }

        if (GameCanvas.currentPlayer == 0) {
            if (canvas.portraitSlide <= GameCanvas.iconWidth) {
                // The ball icon sits at the portrait's right edge, 6 px in, and moves with it.
                // Type 0 is used for player 0 and type 1 for the other side.
                GameCanvas.drawBallIcon(graphics, 2 - canvas.portraitSlide + GameCanvas.iconWidth - 6, 8, 0);
            }

            // switchTimer counts down one frame at a time while the name panel shows. The panel
            // needs the portrait fully in and no banner or message on screen.
            if (canvas.switchTimer > 0 && !GameCanvas.hasBanner() && GameCanvas.messageTimer == 0 && canvas.portraitSlide == 0) {
                GameCanvas.drawPanel(graphics, GameCanvas.loader.measure(GameCanvas.entryNames[canvas.firstSideMember << 1]) + 4, GameCanvas.fontHeight, 2 + GameCanvas.iconWidth + 4 + 6, 7);
                GameCanvas.drawTextBox(graphics, GameCanvas.entryNames[canvas.firstSideMember << 1], 2 + GameCanvas.iconWidth + 5 + 6, 8, 0, 208);
                --canvas.switchTimer;
            }
        } else {
            graphics.setClip(0, 0, 176, 208);
            if (canvas.switchTimer > 0 && !GameCanvas.hasBanner() && GameCanvas.messageTimer == 0 && canvas.portraitSlide == 0) {
                // With two entries the right panel names the second team member, and otherwise the
                // CPU opponent's text. The panel ends 6 px left of the portrait.
                if (canvas.entryCount == 2) {
                    String label = GameCanvas.memberNames[GameCanvas.pairIndices[1] + canvas.secondSideMember];
                    GameCanvas.drawPanel(graphics, GameCanvas.loader.measure(label) + 4, GameCanvas.fontHeight, rightX - (GameCanvas.loader.measure(label) + 8) - 6, 7);
                    GameCanvas.drawTextBox(graphics, label, rightX + 1 - (GameCanvas.loader.measure(label) + 8) - 6, 8, 0, 208);
                } else {
                    GameCanvas.drawPanel(graphics, GameCanvas.loader.measure(GameCanvas.readText(47 + GameCanvas.cpuOpponent)) + 4, GameCanvas.fontHeight, rightX - (GameCanvas.loader.measure(GameCanvas.readText(47 + GameCanvas.cpuOpponent)) + 8) - 6, 7);
                    GameCanvas.drawTextBox(graphics, GameCanvas.readText(47 + GameCanvas.cpuOpponent), rightX + 1 - (GameCanvas.loader.measure(GameCanvas.readText(47 + GameCanvas.cpuOpponent)) + 8) - 6, 8, 0, 208);
                }

                --canvas.switchTimer;
            }

            if (canvas.portraitSlide <= GameCanvas.iconWidth) {
                GameCanvas.drawBallIcon(graphics, 176 - GameCanvas.iconWidth - 2 + canvas.portraitSlide - 6, 8, 1);
            }

            // While planTicks runs, cpuImage is centred on y 7, kept at y 1 or lower, and slides
            // out with the portrait.
            if (canvas.planTicks > 0 && GameCanvas.messageTimer == 0) {
                int bannerY;
                if ((bannerY = 7 - (canvas.cpuImage.getHeight() >> 1)) < 1) {
                    bannerY = 1;
                }

                graphics.drawImage(canvas.cpuImage, 176 - canvas.cpuImage.getWidth() + canvas.portraitSlide - 2, bannerY, 0);
            }
        }

        if (canvas.praiseStep > 0) {
            // praiseStep states: 1 rises 20 px a frame until below 104, then snaps to 104; 2 to 9
            // hold for 8 frames; 10 and up rise off the top until praiseY is negative, and then
            // 0 ends it.
            if (canvas.praiseStep == 1) {
                canvas.praiseY -= 20;
                if (canvas.praiseY < 104) {
                    canvas.praiseStep = 2;
                    canvas.praiseY = 104;
                }
            } else if (canvas.praiseStep >= 2 && canvas.praiseStep < 10) {
                ++canvas.praiseStep;
            } else {
                canvas.praiseY -= 20;
                if (canvas.praiseY < 0) {
                    canvas.praiseStep = 0;
                }
            }

            // blink while the message holds in the middle
            if (canvas.praiseStep < 2 || canvas.praiseStep >= 10 || canvas.praiseStep >= 2 && canvas.praiseStep < 10 && (GameCanvas.frameMod & 1) == 0) {
                // The message is text 204 + praiseText, centred at praiseY.
                GameCanvas.drawCentered(graphics, GameCanvas.readText(204 + canvas.praiseText), canvas.praiseY, 0, 208);
            }
        }
    }

    /**
     * Draws the spin icon on a human turn, with the dot showing the chosen spin offset.
     */
    private static void drawSpinIndicator(GameCanvas canvas, Graphics graphics) {
        // The icon's bottom sits 2 px above the footer reserve.
        int top = 208 - canvas.spinImage.getHeight() - GameListener.FOOTER_SIZES[3] - 2;
        // Any turn of player 0, and every turn in two-player mode, counts as a human turn here.
        if (GameCanvas.currentPlayer != 1 || GameCanvas.twoPlayer == 1) {
            graphics.drawImage(canvas.spinImage, 2, top, 0);
            graphics.setColor(128);
            // The 5 px dot moves from (26, 26) in the icon by sideSpin and verticalSpin, which
            // updateGame keeps within -7..7.
            graphics.fillArc(26 + GameCanvas.sideSpin, top + 26 + GameCanvas.verticalSpin, 5, 5, 0, 360);
        }
    }

    /**
     * Draws the gauge frame at the bottom right and fills a bar whose height follows the gauge
     * level.
     */
    private static void drawPowerGauge(GameCanvas canvas, Graphics graphics) {
        // The frame sits 4 px in from the right edge and 4 px above the footer reserve.
        int left = 176 - canvas.gaugeImage.getWidth() - 4;
        int top = 208 - canvas.gaugeImage.getHeight() - GameListener.FOOTER_SIZES[3] - 4;
        int level;
        // gaugeLevel swings down to about -72, so the clamp keeps the bar from going negative. The
        // bar is 68 + level tall: -68 gives 0 px and 0 gives 68 px.
        if ((level = GameCanvas.gaugeLevel) < -68) {
            level = -68;
        }

        // During the launch intro the bar shows shotGauge, the level kept when the launch key was
        // pressed.
        if (GameCanvas.introTicks > 0) {
            level = GameCanvas.shotGauge;
        }

        graphics.drawImage(canvas.gaugeImage, left, top, 0);
        graphics.setColor(255);
        // The bar starts 4 px inside the frame and grows downward, 3 px wide.
        graphics.fillRect(left + 4, top + 4, 3, 68 + level);
    }

    /**
     * Wraps a help text page and resets its scroll position.
     */
    private static void showHelpPage(GameCanvas canvas, int textId) {
        // Marks the current page as shown and returns its text to the first line; scrollY is
        // the scroll line.
        GameCanvas.wrapText(null, textId, 168);
        canvas.helpPageShown = canvas.helpPage;
        canvas.scrollY = 0;
    }

    /**
     * Draws the wrapped help lines in a titled panel. When they do not all fit, it shows soft-key
     * arrows and moves the scroll by one line per UP or DOWN press.
     */
    private static void drawHelpText(Graphics graphics, GameCanvas canvas) {
        // Division binds before the shift, so fontHeight 12 gives (208 / 12) >> 1 = 8 lines.
        int visibleLines = 208 / GameCanvas.fontHeight >> 1;
        int row = 0;
        int textTop = GameCanvas.fontHeight;
        int panelHeight;
        // Text that fits gets a panel one row taller than the line count. Longer text gets
        // visibleLines + 2 rows.
        if (visibleLines >= GameCanvas.loadedResults.size()) {
            panelHeight = ((visibleLines = GameCanvas.loadedResults.size()) + 1) * GameCanvas.fontHeight;
        } else {
            panelHeight = (visibleLines + 2) * GameCanvas.fontHeight;
        }

        GameCanvas.drawPanel(graphics, 172, panelHeight, 0, GameCanvas.fontHeight);
        // Text 208 is the panel title, drawn on the panel's first row.
        GameCanvas.drawCentered(graphics, GameCanvas.readText(208), textTop + 2, 0, 208);
        int lastLine;
        if (visibleLines < GameCanvas.loadedResults.size()) {
            // lastLine is exclusive. When all lines fit, scrollY must be 0, as showHelpPage
            // leaves it, or elementAt runs past the end.
            lastLine = canvas.scrollY + visibleLines - 1;
            textTop += GameListener.HEADER_SIZES[3];
        } else {
            lastLine = canvas.scrollY + visibleLines;
        }

        for (int line = canvas.scrollY; line < lastLine; ++line) {
            GameCanvas.currentLine = (String) GameCanvas.loadedResults.elementAt(line);
            GameCanvas.drawCentered(graphics, GameCanvas.currentLine, textTop + (row + 1) * GameCanvas.fontHeight + 1, 0, 208);
            ++row;
        }

        if (visibleLines < GameCanvas.loadedResults.size()) {
            // The soft-key flags are up when scrolled down, and down while lines remain below
            // lastLine.
            canvas.drawSoftKeys(graphics, GameCanvas.fontHeight + GameCanvas.fontHeight, panelHeight, canvas.scrollY > 0 ? 1 : 0, lastLine < GameCanvas.loadedResults.size() ? 1 : 0);
            // keyPressed moves the text one line per press. DOWN stops once lastLine reaches the
            // line count, so scrollY stays at or below size - visibleLines + 1.
            if ((canvas.keyPressed & ScreenRenderer.DOWN) != 0 && lastLine < GameCanvas.loadedResults.size()) {
                ++canvas.scrollY;
            }

            if ((canvas.keyPressed & ScreenRenderer.UP) != 0 && canvas.scrollY > 0) {
                --canvas.scrollY;
            }
        }
    }

    /**
     * Draws the top-down table, scaled by zoomDivisor and centred on an origin that eases towards
     * a target each frame. It also handles zoom keys and a short screen shake.
     */
    public static void drawTable(GameCanvas canvas, Graphics graphics) {
        int shake = 0;
        // shakeStep steps through SHAKE_OFFSETS 0..7, one entry per frame, then parks at -2. Any
        // negative value means no shake.
        if (canvas.shakeStep >= 0) {
            // Only the x position shakes. The offset is added to every table shape but not to the
            // background stripes.
            shake = GameListener.SHAKE_OFFSETS[canvas.shakeStep];
            ++canvas.shakeStep;
            if (canvas.shakeStep >= 8) {
                canvas.shakeStep = -2;
            }
        }

        // Sizes shrink as zoomDivisor grows. At the 167325 limit the pocket width is 10, the
        // middle-pocket square 13 and its gap 5; at 60000 they are 30, 36 and 16.
        int width = 1800000 / canvas.zoomDivisor;
        int hingeSize = 2200000 / canvas.zoomDivisor;
        int hingeGap = 1000000 / canvas.zoomDivisor;
        // The width is kept at 4 or more so pockets stay visible at any zoom.
        if (width < 4) {
            width = 4;
        }

        // Converts 4096 units per turn to tenths of a degree and adds 90 degrees. cameraAngle 1024
        // gives 900 + 900 = 1800. For cameraAngle 0..4095 the result stays within 0..3599.
        canvas.cueAngle = GameCanvas.cameraAngle * 3600 / 4096;
        canvas.cueAngle += 900;
        if (canvas.cueAngle >= 3600) {
            canvas.cueAngle -= 3600;
        }

        // Zoom keys work only in screenState 2, with the rotate pad, no ball in hand and no spin
        // phase. LEFT zooms in and RIGHT zooms out.
        if (GameCanvas.screenState == 2 && GameCanvas.ballInHand == 0 && canvas.shotPhase == 0 && canvas.rotatePad == 1) {
            // Stepping stops once the value is at or below 60000: from 167325 it goes down to
            // 57325.
            if (canvas.zoomDivisor > 60000 && (canvas.keyState & ScreenRenderer.LEFT) != 0) {
                canvas.zoomDivisor -= 5000;
            }

            if (canvas.zoomDivisor < 167325 && (canvas.keyState & ScreenRenderer.RIGHT) != 0) {
                canvas.zoomDivisor += 5000;
                if (canvas.zoomDivisor >= 167325) {
                    canvas.zoomDivisor = 167325;
                }
            }

            // On the CPU's turn in a one-player game the view snaps back to full zoom-out.
            if (GameCanvas.ballInHand > 0 || GameCanvas.currentPlayer == 1 && GameCanvas.twoPlayer == 0) {
                canvas.zoomDivisor = 167325;
            }
        }

        // A running shot zooms the view back out 5000 a frame until it reaches the limit.
        if (GameCanvas.shotRunning > 0 && canvas.zoomDivisor < 167325) {
            canvas.zoomDivisor += 5000;
            if (canvas.zoomDivisor >= 167325) {
                canvas.zoomDivisor = 167325;
            }
        }

        // The table's size at the limit: cloth 87×188, cushion 99×200 and frame 117×218 px.
        int panelWidth = 14680064 / canvas.zoomDivisor;
        int panelHeight = 31457280 / canvas.zoomDivisor;
        int innerWidth = 16730064 / canvas.zoomDivisor;
        int innerHeight = 33507280 / canvas.zoomDivisor;
        int outerWidth = 19730064 / canvas.zoomDivisor;
        int outerHeight = 36507280 / canvas.zoomDivisor;
        // In screenState 2, zoomed in on a human turn, the target follows the cue ball. It is
        // shifted along cueAngle by sin and cos divided by zoomDivisor / 1000. Ball coordinates
        // divided by zoomDivisor give pixels.
        if (GameCanvas.screenState == 2) {
            if (GameCanvas.shotRunning <= 0 && canvas.zoomDivisor != 167325) {
                if (GameCanvas.currentPlayer != 0 && GameCanvas.twoPlayer != 1) {
                    canvas.targetOriginX = 88;
                    canvas.targetOriginY = 104;
                } else {
                    int zoomScale = canvas.zoomDivisor / 1000;
                    canvas.targetOriginX = -GameCanvas.ballXs[0] / canvas.zoomDivisor + 88 + canvas.sinOf(canvas.cueAngle) / zoomScale;
                    canvas.targetOriginY = -GameCanvas.ballYs[0] / canvas.zoomDivisor + 104 + canvas.cosOf(canvas.cueAngle) / zoomScale;
                }
            } else {
                canvas.targetOriginX = 88;
                canvas.targetOriginY = 104;
            }
        }

        // At full zoom-out the table sits against the edge away from the current player's
        // portrait. For player 0 the centre is at 176 - 58 - 4 = 114; for player 1 it is at 62.
        if (canvas.zoomDivisor == 167325) {
            if (GameCanvas.currentPlayer == 0) {
                canvas.targetOriginX = 176 - outerWidth / 2 - 4;
            } else {
                canvas.targetOriginX = outerWidth / 2 + 4;
            }

            canvas.targetOriginY = 104;
        }

        // ease towards the target, snapping once close
        int shift = 2;
        // The origin moves a quarter of the remaining gap each frame, so a 40 px gap closes by 10
        // and then by 7. Once both gaps shift to 0, the step becomes half the gap.
        if (canvas.targetOriginX - canvas.originX >> 2 == 0 && canvas.targetOriginY - canvas.originY >> 2 == 0) {
            shift = 1;
        }

        canvas.originX += canvas.targetOriginX - canvas.originX >> shift;
        canvas.originY += canvas.targetOriginY - canvas.originY >> shift;
        // The background stripes are a quarter of the cloth width wide and alternate two colours.
        // They start ten stripes left of originX; at full zoom that is 21 px stripes starting 210
        // px left.
        int stripeStart = panelWidth / 4 * 10;
        int stripeColor = 8404992;
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);

        // Stripes that end left of the screen are skipped, but the colour still alternates for
        // them, so the pattern stays tied to the origin.
        for (int stripeX = canvas.originX - stripeStart; stripeX < 176; stripeX += panelWidth / 4) {
            if (stripeX + panelWidth / 4 >= 0) {
                graphics.setColor(stripeColor);
                graphics.fillRect(stripeX, 0, panelWidth / 4 - 1, 208);
                graphics.setColor(stripeColor + 2105344);
                graphics.fillRect(stripeX, 0, 1, 208);
            }

            if (stripeColor == 8404992) {
                stripeColor = 9457664;
            } else {
                stripeColor = 8404992;
            }
        }

        graphics.setColor(0);
        // A black shadow is drawn first, shifted by outerWidth / 4 both right and down. The frame,
        // pocket blocks and highlights then cover it.
        graphics.fillRect(canvas.originX - outerWidth / 2 + outerWidth / 4 + shake, canvas.originY - outerHeight / 2 + outerWidth / 4, outerWidth, outerHeight);
        graphics.setColor(10510336);
        graphics.fillRect(canvas.originX - outerWidth / 2 + shake, canvas.originY - outerHeight / 2, outerWidth, outerHeight);
        graphics.setColor(12632256);
        // Six light blocks, outerWidth / 6 by outerHeight / 10, mark the four corners and the
        // middle of both long sides: 19×21 px at full zoom.
        graphics.fillRect(canvas.originX + shake - outerWidth / 2, canvas.originY - outerHeight / 20, outerWidth / 6, outerHeight / 10);
        graphics.fillRect(canvas.originX + shake + outerWidth / 2 - outerWidth / 6, canvas.originY - outerHeight / 20, outerWidth / 6, outerHeight / 10);
        graphics.fillRect(canvas.originX + shake - outerWidth / 2, canvas.originY - outerHeight / 2, outerWidth / 6, outerHeight / 10);
        graphics.fillRect(canvas.originX + shake + outerWidth / 2 - outerWidth / 6, canvas.originY - outerHeight / 2, outerWidth / 6, outerHeight / 10);
        graphics.fillRect(canvas.originX + shake - outerWidth / 2, canvas.originY + outerHeight / 2 - outerHeight / 10, outerWidth / 6, outerHeight / 10);
        graphics.fillRect(canvas.originX + shake + outerWidth / 2 - outerWidth / 6, canvas.originY + outerHeight / 2 - outerHeight / 10, outerWidth / 6, outerHeight / 10);
        graphics.setColor(16777200);
        // Thin highlights, outerWidth / 50 wide down the left edge and outerHeight / 80 tall along
        // the top, then a 1 px black outline on those two sides.
        graphics.fillRect(canvas.originX + shake - outerWidth / 2, canvas.originY - outerHeight / 2, outerWidth / 50, outerHeight);
        graphics.fillRect(canvas.originX + shake - outerWidth / 2, canvas.originY - outerHeight / 2, outerWidth, outerHeight / 80);
        graphics.setColor(0);
        graphics.fillRect(canvas.originX + shake - outerWidth / 2 - 1, canvas.originY - outerHeight / 2 - 1, 1, outerHeight + 2);
        graphics.fillRect(canvas.originX + shake - outerWidth / 2 - 1, canvas.originY - outerHeight / 2 - 1, outerWidth + 2, 1);
        graphics.setColor(11034811);
        // The cushion is a rounded rectangle whose corner arcs are the pocket width.
        graphics.fillRoundRect(canvas.originX + shake - innerWidth / 2, canvas.originY - innerHeight / 2, innerWidth, innerHeight, width, width);
        graphics.setColor(13662955);
        graphics.fillRect(canvas.originX + shake - innerWidth / 2, canvas.originY - innerHeight / 2 + (width >> 1), 1, innerHeight - width);
        graphics.fillRect(canvas.originX + shake - innerWidth / 2 + (width >> 1), canvas.originY - innerHeight / 2, innerWidth - width, 1);
        graphics.setColor(7350923);
        // Cloth with darker strips along its left and top edges and a 1 px black outline.
        graphics.fillRect(canvas.originX + shake - panelWidth / 2, canvas.originY - panelHeight / 2, panelWidth, panelHeight);
        graphics.setColor(5245547);
        graphics.fillRect(canvas.originX + shake - panelWidth / 2, canvas.originY - panelHeight / 2, panelWidth / 15, panelHeight);
        graphics.fillRect(canvas.originX + shake - panelWidth / 2, canvas.originY - panelHeight / 2, panelWidth, panelHeight / 30);
        graphics.setColor(0);
        graphics.fillRect(canvas.originX + shake - panelWidth / 2, canvas.originY - panelHeight / 2, 1, panelHeight);
        graphics.fillRect(canvas.originX + shake - panelWidth / 2, canvas.originY - panelHeight / 2, panelWidth, 1);
        graphics.fillRect(canvas.originX + shake + panelWidth / 2, canvas.originY - panelHeight / 2, 1, panelHeight);
        graphics.fillRect(canvas.originX + shake - panelWidth / 2, canvas.originY + panelHeight / 2, panelWidth, 1);
        graphics.setColor(14713072);
        // A light line across the cloth at panelHeight / 4 - panelHeight / 50 above the bottom
        // edge. At full zoom that is 50 px below the origin.
        graphics.fillRect(canvas.originX + shake - panelWidth / 2, canvas.originY + panelHeight / 2 - panelHeight / 4 + panelHeight / 50, panelWidth, 1);
        graphics.setColor(0);
        // Corner pockets are black circles of pocket width centred on the cloth corners.
        graphics.fillArc(canvas.originX + shake - panelWidth / 2 - (width >> 1), canvas.originY - panelHeight / 2 - (width >> 1), width, width, 0, 360);
        graphics.fillArc(canvas.originX + shake + panelWidth / 2 - (width >> 1), canvas.originY - panelHeight / 2 - (width >> 1), width, width, 0, 360);
        graphics.fillArc(canvas.originX + shake - panelWidth / 2 - (width >> 1), canvas.originY + panelHeight / 2 - (width >> 1), width, width, 0, 360);
        graphics.fillArc(canvas.originX + shake + panelWidth / 2 - (width >> 1), canvas.originY + panelHeight / 2 - (width >> 1), width, width, 0, 360);
        graphics.setColor(7350923);
        // Middle pockets get a cloth-coloured square first, then a circle pushed outward by
        // hingeGap.
        graphics.fillRect(canvas.originX + shake - panelWidth / 2 - (hingeSize >> 1), canvas.originY - (hingeSize >> 1), hingeSize, hingeSize);
        graphics.fillRect(canvas.originX + shake + panelWidth / 2 - (hingeSize >> 1), canvas.originY - (hingeSize >> 1), hingeSize, hingeSize);
        graphics.setColor(0);
        graphics.fillArc(canvas.originX + shake - panelWidth / 2 - (width >> 1) - hingeGap, canvas.originY - (width >> 1), width, width, 0, 360);
        graphics.fillArc(canvas.originX + shake + panelWidth / 2 - (width >> 1) + hingeGap, canvas.originY - (width >> 1), width, width, 0, 360);
        // In gameMode 1 a half circle is drawn on that line in 18 segments of 10 degrees. The loop
        // reads index angle + 10, up to 180, from both tables.
        if (GameCanvas.screenState == 2 && GameCanvas.gameMode == 1) {
            int arcY = canvas.originY + panelHeight / 2 - panelHeight / 4 + panelHeight / 50;
            graphics.setColor(14713072);

            for (int angle = 0; angle < 180; angle += 10) {
                graphics.drawLine(canvas.originX + shake + canvas.sinTable[angle] * 940 / canvas.zoomDivisor,
                        arcY + canvas.cosTable[angle] * 940 / canvas.zoomDivisor,
                        canvas.originX + shake + canvas.sinTable[angle + 10] * 940 / canvas.zoomDivisor,
                        arcY + canvas.cosTable[angle + 10] * 940 / canvas.zoomDivisor);
            }
        }

        // The aim guide shows on a human turn while no shot runs and showAim is set, which
        // updateGame toggles.
        if ((GameCanvas.currentPlayer == 0 || GameCanvas.twoPlayer == 1) && GameCanvas.shotRunning == 0 && canvas.showAim > 0) {
            canvas.drawAimLine(graphics, 0, 0, 0, 0);
        }

        graphics.setClip(0, 0, 176, 208);
    }

    /**
     * Handles the input of one frame.
     *
     * @param canvas Main canvas
     */
    public final void updateGame(GameCanvas canvas) {
        if (canvas.helpPage > 0) {
            // Pages advance on the key. gameMode 3 goes 1 → 4 and other modes go 1 → 2 → 4, so page
            // 3 is never shown. After page 6 the sequence ends and both HUD labels are cleared.
            if ((canvas.keyPressed & ScreenRenderer.SELECT) != 0) {
                // Pages advance on SELECT only. Other keys are ignored while help shows, because
                // the method returns below.
                ++canvas.helpPage;
                if (GameCanvas.gameMode == 3 && canvas.helpPage == 2) {
                    canvas.helpPage = 3;
                }

                if (canvas.helpPage == 3) {
                    canvas.helpPage = 4;
                }

                // Ending help clears both HUD labels and sets helpRead.
                if (canvas.helpPage > 6) {
                    canvas.helpPage = 0;
                    canvas.helpPageShown = 0;
                    GameCanvas.labelTextIds[0] = 0;
                    GameCanvas.labelTextIds[1] = 0;
                    canvas.helpRead = 1;
                }
            }

            return;
        }

        // Moves cameraOffset and viewDistance halfway to savedCameraOffset and savedViewDistance
        // each frame. The & 7 ends this when cameraEaseStep would reach 8, seven frames after the
        // intro sets it to 1.
        if (canvas.cameraEaseStep > 0 && GameCanvas.shotRunning == 0 && (GameCanvas.currentPlayer == 0 || GameCanvas.twoPlayer == 1)) {
            // Each frame halves the remaining gap to the saved values.
            canvas.cameraOffset += canvas.savedCameraOffset - canvas.cameraOffset >> 1;
            canvas.viewDistance += canvas.savedViewDistance - canvas.viewDistance >> 1;
            ++canvas.cameraEaseStep;
            canvas.cameraEaseStep &= 7;
        }

        // Launch intro: tick 1 raises the gauge 10 a frame to 0; tick 2 drops it 15 a frame to
        // shotGauge; ticks 3..11 ease cameraOffset to 0 and viewDistance to 400 over nine frames;
        // tick 12 raises the gauge 30 a frame to 0; tick 13 launches once; ticks 14..16 wait, then
        // the intro ends at 0.
        if (GameCanvas.introTicks > 0) {
            // Each tick waits until its target is reached before moving to the next, except ticks
            // 3 to 11, which advance every frame.
            if (GameCanvas.introTicks == 1) {
                if (GameCanvas.gaugeLevel < 0) {
                    GameCanvas.gaugeLevel += 10;
                }

                if (GameCanvas.gaugeLevel >= 0) {
                    GameCanvas.gaugeLevel = 0;
                    ++GameCanvas.introTicks;
                }
            } else if (GameCanvas.introTicks == 2) {
                if (GameCanvas.gaugeLevel > GameCanvas.shotGauge) {
                    GameCanvas.gaugeLevel -= 15;
                }

                if (GameCanvas.gaugeLevel <= GameCanvas.shotGauge) {
                    GameCanvas.gaugeLevel = GameCanvas.shotGauge;
                    ++GameCanvas.introTicks;
                    // The camera is saved here, just before ticks 3 to 11 move it, so
                    // cameraEaseStep can restore it after the launch.
                    canvas.savedViewDistance = canvas.viewDistance;
                    canvas.savedCameraOffset = canvas.cameraOffset;
                }
            } else if (GameCanvas.introTicks < 12) {
                ++GameCanvas.introTicks;
                canvas.cameraOffset += 0 - canvas.cameraOffset >> 1;
                canvas.viewDistance += 400 - canvas.viewDistance >> 1;
            } else if (GameCanvas.introTicks == 12) {
                if (GameCanvas.gaugeLevel < 0) {
                    GameCanvas.gaugeLevel += 30;
                }

                if (GameCanvas.gaugeLevel >= 0) {
                    GameCanvas.gaugeLevel = 0;
                    ++GameCanvas.introTicks;
                }
            }

            // Tick 13 runs once, because introTicks is increased below on the same frame. The CPU
            // and human branches give the same speed; the CPU branch also clears cpuBreak.
            if (GameCanvas.introTicks == 13) {
                if (GameCanvas.currentPlayer == 1 && GameCanvas.twoPlayer != 1) {
                    if (canvas.cpuBreak == 1) {
                        // Launch speed is shotGauge × -80, so a gauge level of -40 gives 3200.
                        GameCanvas.ballSpeed[0] = -(GameCanvas.shotGauge * 80);
                        canvas.cpuBreak = 0;
                    } else {
                        GameCanvas.ballSpeed[0] = -(GameCanvas.shotGauge * 80);
                    }
                } else {
                    GameCanvas.ballSpeed[0] = -GameCanvas.shotGauge * 80;
                }

                // The cue ball is aimed along ballAngle[0] and struck. cameraEaseStep 1 starts the
                // camera return once the shot stops.
                canvas.aimAt(GameCanvas.ballAngle[0]);
                canvas.idleTicks = 0;
                canvas.strikeCueBall();
                canvas.cameraEaseStep = 1;
            }

            // Ticks 13 to 16 each take one frame, so the intro ends four frames after the launch.
            if (GameCanvas.introTicks >= 13) {
                ++GameCanvas.introTicks;
                if (GameCanvas.introTicks > 16) {
                    GameCanvas.introTicks = 0;
                }
            }

            return;
        }

        // Any direction key switches from the 3D view to the top-down view.
        if (canvas.topDownView == 0 && ((canvas.keyState & ScreenRenderer.LEFT) != 0 || (canvas.keyState & ScreenRenderer.RIGHT) != 0 || (canvas.keyState & ScreenRenderer.UP) != 0 || (canvas.keyState & ScreenRenderer.DOWN) != 0)) {
            canvas.topDownView = 1;
        }

        // Toggles rotatePad between the d-pad (0) and the rotate pad with zoom control (1),
        // and shows banner 31 or 32.
        if ((canvas.keyPressed & 0x20000) != 0 && (GameCanvas.currentPlayer == 0 || GameCanvas.twoPlayer == 1) && !canvas.frozen && GameCanvas.ballInHand <= 0 && canvas.shotPhase == 0 && GameCanvas.shotRunning == 0
        		&& GameCanvas.introTicks == 0) {
            // rotatePad flips between 0 and 1 only while the game is idle on a human turn.
            canvas.rotatePad = 1 - canvas.rotatePad;
            GameCanvas.showLabel(31 + canvas.rotatePad, 0);
            canvas.tickerC = 0;
        }

        if ((canvas.keyPressed & 0x800) != 0) {
            // Key 0x800 switches topDownView while not frozen. While frozen it keeps the top-down
            // view.
            if (canvas.frozen) {
                canvas.topDownView = 1;
            } else {
                canvas.topDownView = 1 - canvas.topDownView;
            }

            // A label timer of 100 makes drawHud clear label 0 on its next pass. Entering top-down
            // also puts the d-pad back.
            if (canvas.topDownView == 1) {
                GameCanvas.labelTimers[0] = 100;
            }

            canvas.tickerC = 0;
            if (canvas.topDownView == 1) {
                canvas.rotatePad = 0;
            }

            // Leaving top-down clears needRedraw.
            if (canvas.topDownView == 0) {
                canvas.needRedraw = 0;
            }
        }

        if ((canvas.keyPressed & 1) != 0 && !canvas.frozen) {
            // showAim decides whether drawTable draws the aim guide.
            canvas.showAim = 1 - canvas.showAim;
        }

        // While the ball is in hand, the arrows move the cue ball 200000 units a frame in the
        // top-down view with optionIndex 0. Otherwise updateInput handles them. The method returns
        // at the end of this block.
        if (GameCanvas.ballInHand > 0) {
            if (canvas.optionIndex == 0 && canvas.topDownView == 1) {
                if ((canvas.keyState & ScreenRenderer.LEFT) != 0) {
                    GameCanvas.ballXs[0] -= 200000;
                }

                if ((canvas.keyState & ScreenRenderer.RIGHT) != 0) {
                    GameCanvas.ballXs[0] += 200000;
                }

                if ((canvas.keyState & ScreenRenderer.UP) != 0) {
                    GameCanvas.ballYs[0] -= 200000;
                }

                if ((canvas.keyState & ScreenRenderer.DOWN) != 0) {
                    GameCanvas.ballYs[0] += 200000;
                }
            } else {
                canvas.updateInput();
            }

            // With behindLine, on a break and in gameMode 1, y is kept from going below 8519680.
            if (canvas.behindLine > 0 && GameCanvas.ballYs[0] < 8519680) {
                GameCanvas.ballYs[0] = 8519680;
            }

            // The same y limit applies to breaks and to every placement in gameMode 1.
            if ((canvas.breakShot > 0 || GameCanvas.gameMode == 1) && GameCanvas.ballYs[0] < 8519680) {
                GameCanvas.ballYs[0] = 8519680;
            }

            // keep the position inside the allowed circle
            if (GameCanvas.gameMode == 1 && GameCanvas.distSquared(GameCanvas.ballXs[0], GameCanvas.ballYs[0], 0, 8519680) > 3276800) {
                // The ball is put back on the circle's edge in the same direction from (0,
                // 8519680).
                int angle = canvas.angleTo(GameCanvas.ballXs[0], GameCanvas.ballYs[0], 0, 8519680);
                // angleTo gives degrees here. Shifting by 270 and wrapping keeps the table
                // index in 0..359.
                angle -= 270;
                if (angle < 0) {
                    angle += 360;
                }

                int radius = GameCanvas.distSquared(0, 8519680, 0, 11796480) >> 8;
                GameCanvas.ballXs[0] = 0 + (canvas.sinTable[angle] * radius >> 4);
                GameCanvas.ballYs[0] = 8519680 + (canvas.cosTable[angle] * radius >> 4);
            }

            // Limits keep the cue ball within ±7077888 across and ±15466496 along the table. They
            // run after the circle rule, so they win if the two disagree.
            if (GameCanvas.ballXs[0] < -7077888) {
                GameCanvas.ballXs[0] = -7077888;
            } else if (GameCanvas.ballXs[0] > 7077888) {
                GameCanvas.ballXs[0] = 7077888;
            }

            if (GameCanvas.ballYs[0] > 15466496) {
                GameCanvas.ballYs[0] = 15466496;
            } else if (GameCanvas.ballYs[0] < -15466496) {
                GameCanvas.ballYs[0] = -15466496;
            }

            // Balls are separated after every move, so the placed cue ball does not overlap
            // another ball.
            canvas.separateBalls();
            // The shot keys 0x1020 end ball in hand and show the current pad's banner again.
            if ((canvas.keyState & 0x1020) != 0) {
                GameCanvas.ballInHand = 0;
                GameCanvas.showLabel(31 + canvas.rotatePad, 0);
            }

            return;
        }

        if (canvas.shotPhase > 0) {
            // Spin changes by 1 each frame a key is held, within -7..7.
            if ((canvas.keyState & ScreenRenderer.LEFT) != 0 && GameCanvas.sideSpin > -7) {
                --GameCanvas.sideSpin;
            }

            if ((canvas.keyState & ScreenRenderer.RIGHT) != 0 && GameCanvas.sideSpin < 7) {
                ++GameCanvas.sideSpin;
            }

            if ((canvas.keyState & ScreenRenderer.UP) != 0 && GameCanvas.verticalSpin > -7) {
                --GameCanvas.verticalSpin;
            }

            if ((canvas.keyState & ScreenRenderer.DOWN) != 0 && GameCanvas.verticalSpin < 7) {
                ++GameCanvas.verticalSpin;
            }
        }

        // This block runs only on a human turn while no shot is running.
        if ((GameCanvas.twoPlayer != 0 || GameCanvas.currentPlayer != 1) && GameCanvas.shotRunning == 0) {
            // the power gauge swings up and down
            if (canvas.gaugeRising == 0) {
                // The gauge moves 4 a frame: down until below -68 (reaching -72 from a multiple of
                // 4), then up until it reaches -4. gaugeRising holds the direction.
                GameCanvas.gaugeLevel -= 4;
                if (GameCanvas.gaugeLevel < -68) {
                    canvas.gaugeRising = 1;
                }
            } else {
                GameCanvas.gaugeLevel += 4;
                if (GameCanvas.gaugeLevel >= -4) {
                    canvas.gaugeRising = 0;
                }
            }

            // UP and DOWN step nearbyIndex forwards or back through the nearby balls, wrapping at
            // both ends. nearbyCount must be above 0 for the index to stay valid.
            if (canvas.shotPhase == 0 && !canvas.frozen && canvas.rotatePad == 0 && canvas.topDownView == 1 && ((canvas.keyPressed & ScreenRenderer.UP) != 0 || (canvas.keyPressed & ScreenRenderer.DOWN) != 0)) {
                if ((canvas.keyPressed & ScreenRenderer.UP) != 0) {
                    ++canvas.nearbyIndex;
                    if (canvas.nearbyIndex >= canvas.nearbyCount) {
                        canvas.nearbyIndex = 0;
                    }
                }

                if ((canvas.keyPressed & ScreenRenderer.DOWN) != 0) {
                    --canvas.nearbyIndex;
                    if (canvas.nearbyIndex < 0) {
                        canvas.nearbyIndex = canvas.nearbyCount - 1;
                    }
                }

                updateHeading(canvas);
                // The new target ball is flashed for 20 frames.
                canvas.flashBall = canvas.aimBall;
                canvas.flashTimer = 20;
            }

            // In gameMode 2, holding key 2 sets flashFrames to 30 on each frame it is held.
            if (GameCanvas.gameMode == 2 && (canvas.keyState & 2) != 0 && GameCanvas.shotRunning == 0) {
                canvas.flashFrames = 30;
            }

            // Unfreezing needs the cue ball stopped. The method returns so nothing else handles the
            // key this frame.
            if ((canvas.keyPressed & 0x20000) != 0 && GameCanvas.ballSpeed[0] == 0 && canvas.frozen) {
                // Unfreezing also clears the spin and ends the labels, so the next freeze starts
                // again from no spin.
                canvas.frozen = false;
                canvas.shotPhase = 0;
                GameCanvas.sideSpin = 0;
                GameCanvas.verticalSpin = 0;
                GameCanvas.endLabels();
                return;
            }

            // The first press freezes and returns. The second press launches: it stores the
            // heading in tenths of a degree, starts the intro at 1 and keeps the current gauge
            // level as shotGauge.
            if ((canvas.keyPressed & 0x1020) != 0 && GameCanvas.ballSpeed[0] == 0) {
                if (!canvas.frozen) {
                    canvas.frozen = true;
                    GameCanvas.showLabel(180, 0);
                    canvas.shotPhase = 1;
                    canvas.topDownView = 1;
                    return;
                }

                // The launch only sets the heading, the intro tick and shotGauge. The ball moves
                // later, at intro tick 13.
                GameCanvas.ballAngle[0] = GameCanvas.cameraAngle * 3600 / 4096;
                GameCanvas.introTicks = 1;
                if (canvas.topDownView == 0) {
                    canvas.needRedraw = 0;
                }

                canvas.shotPhase = 0;
                GameCanvas.endLabels();
                GameCanvas.shotGauge = GameCanvas.gaugeLevel;
            }
        }

        // While the spin phase runs, the camera keys and updateInput are skipped, so the arrows
        // change only the spin.
        if (canvas.shotPhase > 0) {
            return;
        }

        if (canvas.rotatePad == 1) {
            // cameraOffset moves in steps of 10 from 0 up to about 130, and viewDepth in steps of
            // 40 within 160..1200.
            if ((canvas.keyState & ScreenRenderer.LEFT) != 0 && canvas.cameraOffset < 130) {
                // Each step also changes viewDepth by 40 within 160..1200, so moving cameraOffset
                // changes the depth with it.
                canvas.cameraOffset += 10;
                if (canvas.viewDepth > 160) {
                    canvas.viewDepth -= 40;
                }
            }

            if ((canvas.keyState & ScreenRenderer.RIGHT) != 0 && canvas.cameraOffset > 0) {
                canvas.cameraOffset -= 10;
                if (canvas.viewDepth < 1200) {
                    canvas.viewDepth += 40;
                }
            }
        }

        // Reached on every frame that no branch above returned from.
        canvas.updateInput();
    }

    /**
     * Picks the target to aim at and turns the camera towards it.
     *
     * @param canvas Main canvas
     */
    public static void updateHeading(GameCanvas canvas) {
        // Set to 1 when the current player's group is finished, which moves the target to ball 8.
        int groupCleared = 0;
        // In gameMode 2 the camera targets lowestBall. Otherwise it targets ball 8 once the current
        // player's group is done. Player 0 owns the first group in game type 1 and the second in
        // type 2; player 1 is the reverse.
        if (GameCanvas.gameMode == 2) {
            canvas.aimBall = GameCanvas.lowestBall;
        } else {
            if (GameCanvas.currentPlayer == 0) {
                if (GameCanvas.ownedGroups == 1 && GameCanvas.lowGroupCleared()) {
                    groupCleared = 1;
                } else if (GameCanvas.ownedGroups == 2 && GameCanvas.highGroupCleared()) {
                    groupCleared = 1;
                }
            } else if (GameCanvas.ownedGroups == 1 && GameCanvas.highGroupCleared()) {
                groupCleared = 1;
            } else if (GameCanvas.ownedGroups == 2 && GameCanvas.lowGroupCleared()) {
                groupCleared = 1;
            }

            if (groupCleared == 1) {
                canvas.aimBall = 8;
            } else {
                // nearbyIds must hold a valid ball index at nearbyIndex.
                canvas.aimBall = canvas.nearbyIds[canvas.nearbyIndex];
            }
        }

        // Converts degrees to 4096 units per turn, so 90 gives 1024. aimBall must be a valid index
        // into the ball arrays.
        GameCanvas.cameraAngle = canvas.angleTo(GameCanvas.ballXs[0], GameCanvas.ballYs[0], GameCanvas.ballXs[canvas.aimBall], GameCanvas.ballYs[canvas.aimBall]) * 4096 / 360;
    }

    /**
     * Resolves the outcome of the last turn.
     *
     * @param canvas Main canvas
     */
    public static void updateState(GameCanvas canvas) {
        // In gameMode 3 each trickLevel has its own pass test. messageTimer 2 means passed and 1
        // means failed.
        if (GameCanvas.gameMode == 3) {
            // Each test fails the trick when the cue ball is pocketed.
            switch (canvas.trickLevel) {
                case 0:
                    // Level 0 passes when ball 1 goes in pocket 2 and was the first ball hit.
                    if (GameCanvas.inPocket[0] >= 1) {
                        GameCanvas.messageTimer = 1;
                    } else if (GameCanvas.inPocket[1] >= 1 && GameCanvas.pocketIndex[1] == 2 && canvas.firstHitBall == 1) {
                        GameCanvas.messageTimer = 2;
                    } else {
                        GameCanvas.messageTimer = 1;
                    }
                    break;
                // Level 1 passes when ball 8 goes in pocket 6 and was the first ball hit.
                case 1:
                    if (GameCanvas.inPocket[0] >= 1) {
                        GameCanvas.messageTimer = 1;
                    } else if (GameCanvas.inPocket[8] >= 1 && GameCanvas.pocketIndex[8] == 6 && canvas.firstHitBall == 8) {
                        GameCanvas.messageTimer = 2;
                    } else {
                        GameCanvas.messageTimer = 1;
                    }
                    break;
                // Level 2 passes when ball 2 is pocketed in any pocket.
                case 2:
                    if (GameCanvas.inPocket[0] >= 1 || GameCanvas.inPocket[2] == 0) {
                        GameCanvas.messageTimer = 1;
                    } else {
                        GameCanvas.messageTimer = 2;
                    }
                    break;
                // Level 3 fails if ball 2 is hit first, and passes when ball 1 goes in pocket 8.
                case 3:
                    if (GameCanvas.inPocket[0] >= 1 || canvas.firstHitBall == 2) {
                        GameCanvas.messageTimer = 1;
                    } else if (GameCanvas.inPocket[1] >= 1 && GameCanvas.pocketIndex[1] == 8) {
                        GameCanvas.messageTimer = 2;
                    } else {
                        GameCanvas.messageTimer = 1;
                    }
                    break;
                // Level 4 passes when ball 3 goes in pocket 8.
                case 4:
                    if (GameCanvas.inPocket[0] >= 1) {
                        GameCanvas.messageTimer = 1;
                    } else if (GameCanvas.inPocket[3] >= 1 && GameCanvas.pocketIndex[3] == 8) {
                        GameCanvas.messageTimer = 2;
                    } else {
                        GameCanvas.messageTimer = 1;
                    }
                    break;
                // Level 5 needs two balls: ball 1 in pocket 6 and ball 2 in pocket 4.
                case 5:
                    if (GameCanvas.inPocket[0] >= 1) {
                        GameCanvas.messageTimer = 1;
                    } else if (GameCanvas.inPocket[1] >= 1 && GameCanvas.pocketIndex[1] == 6 && GameCanvas.inPocket[2] >= 1 && GameCanvas.pocketIndex[2] == 4) {
                        GameCanvas.messageTimer = 2;
                    } else {
                        GameCanvas.messageTimer = 1;
                    }
                    break;
                // Any other trickLevel leaves messageTimer as it was.
                default:
                    break;
            }

            // On a pass, entryRatings[0] gains this level's bonus before it is entered as the
            // score. trickLevel wraps after 6, so LEVEL_BONUS needs six entries.
            if (GameCanvas.messageTimer == 2) {
                GameCanvas.entryRatings[0] += GameListener.LEVEL_BONUS[canvas.trickLevel];
                // The name and portrait are saved before insertHighScore, which saves the table
                // itself when the score makes it in.
                canvas.saveGame.syncPlayerName(canvas, 1);
                canvas.saveGame.insertHighScore(canvas, GameCanvas.playerNames[0], GameCanvas.entryRatings[0]);
                // bonusCount keeps the bonus just added, read before trickLevel moves on.
                canvas.bonusCount = GameListener.LEVEL_BONUS[canvas.trickLevel];
                ++canvas.trickLevel;
                if (canvas.trickLevel == 6) {
                    canvas.trickLevel = 0;
                }
            }

            return;
        }

        // Ball 8 is pocketed outside gameMode 2. If ball 0 is also pocketed, or the current
        // player's group is not yet done, the banner goes to the other player.
        if (GameCanvas.gameMode != 2 && GameCanvas.inPocket[8] >= 1) {
            // Pocketing the cue ball along with ball 8 gives the game to the other player with
            // banner 71.
            if (GameCanvas.inPocket[0] >= 1) {
                canvas.declareWinner(1 - GameCanvas.currentPlayer, 71);
                return;
            }

            // In gameMode 0 a break that pockets ball 8 wins outright.
            if (canvas.breakShot == 1 && GameCanvas.gameMode == 0) {
                canvas.declareWinner(GameCanvas.currentPlayer, 0);
            } else {
                // In the four checks below, banner 72 means the current player still had group
                // balls left. ownedGroups 1 gives player 0 the low group and player 1 the high
                // one; 2 is the reverse.
                if (GameCanvas.ownedGroups == 1 && GameCanvas.currentPlayer == 0 && !GameCanvas.lowGroupCleared()) {
                    canvas.declareWinner(1 - GameCanvas.currentPlayer, 72);
                    return;
                }

                if (GameCanvas.ownedGroups == 1 && GameCanvas.currentPlayer == 1 && !GameCanvas.highGroupCleared()) {
                    canvas.declareWinner(1 - GameCanvas.currentPlayer, 72);
                    return;
                }

                if (GameCanvas.ownedGroups == 2 && GameCanvas.currentPlayer == 0 && !GameCanvas.highGroupCleared()) {
                    canvas.declareWinner(1 - GameCanvas.currentPlayer, 72);
                    return;
                }

                if (GameCanvas.ownedGroups == 2 && GameCanvas.currentPlayer == 1 && !GameCanvas.lowGroupCleared()) {
                    canvas.declareWinner(1 - GameCanvas.currentPlayer, 72);
                    return;
                }

                // Banner 73 covers ball 8 pocketed before any groups were given out, while both
                // groups still have balls left.
                if (GameCanvas.ownedGroups == 0 && !GameCanvas.lowGroupCleared() && !GameCanvas.highGroupCleared()) {
                    canvas.declareWinner(1 - GameCanvas.currentPlayer, 73);
                    return;
                }

                // Banner 74 covers a group ball pocketed on the same shot as ball 8.
                if (canvas.lowGroupPotted() || canvas.highGroupPotted()) {
                    canvas.declareWinner(1 - GameCanvas.currentPlayer, 74);
                    return;
                }
            }

            // Reached when no check above gave the game to the opponent. The current player wins
            // only if currentGroupCleared holds.
            if (canvas.currentGroupCleared()) {
                canvas.declareWinner(GameCanvas.currentPlayer, 0);
            }
        } else if (GameCanvas.inPocket[0] >= 1) {
            // The cue ball was pocketed. In gameMode 0, pocketing it after hitting ball 8 first
            // with the group cleared gives the game to the opponent.
            if (GameCanvas.gameMode == 0 && canvas.currentGroupCleared() && canvas.firstHitBall == 8) {
                canvas.declareWinner(1 - GameCanvas.currentPlayer, 74);
                return;
            }

            // The cue ball is respotted. In gameMode 2 a foul is added, ball 9 is respotted if
            // potted this shot, and the lowest ball is found again.
            canvas.respotBall(0);
            if (GameCanvas.gameMode == 2) {
                canvas.addFoul();
                if (canvas.pottedThisShot[9] == 1) {
                    canvas.respotBall(9);
                }

                GameCanvas.findLowestBall();
            }

            canvas.switchTurn();
            canvas.showMessage(35, 36, 0, 0, 0, 56);
            canvas.giveBallInHand();
            // A gameMode 0 break with four or more cushions, or any ball potted, sets behindLine
            // for the next placement.
            if (GameCanvas.gameMode == 0 && canvas.breakShot > 0 && (canvas.cushionCount >= 4 || canvas.firstPocketed > 0)) {
                canvas.behindLine = 1;
            }
        } else if (GameCanvas.ownedGroups == 0 && canvas.firstPocketed > 0 && canvas.singleGroupPocketed() && GameCanvas.gameMode != 2) {
            // The table is open and the balls potted belong to one group, so the first one potted
            // decides the groups. A foul against behindLine in gameMode 0 comes first and passes
            // the turn instead.
            if (GameCanvas.gameMode == 0 && canvas.behindLine > 0 && canvas.firstHitBall > 0 && canvas.firstHitY > 8519680) {
                canvas.showMessage(35, 0, 0, 0, 0, 56);
                canvas.switchTurn();
                canvas.giveBallInHand();
                canvas.behindLine = 0;
            } else {
                canvas.freeShot = 0;
                // A ball below 8 gives the shooter the low group. Player 0 potting ball 3 sets
                // ownedGroups 1, and player 1 potting ball 11 also sets ownedGroups 1.
                if (canvas.firstPocketed < 8) {
                    if (GameCanvas.currentPlayer == 0) {
                        GameCanvas.ownedGroups = 1;
                    } else {
                        GameCanvas.ownedGroups = 2;
                    }
                } else if (GameCanvas.currentPlayer == 0) {
                    GameCanvas.ownedGroups = 2;
                } else {
                    GameCanvas.ownedGroups = 1;
                }
            }
        } else if (canvas.breakShot == 1 && (canvas.cushionCount < 4 && GameCanvas.gameMode != 1 || canvas.cushionCount < 2 && GameCanvas.gameMode == 1) && GameCanvas.gameMode != 3) {
            // A break with too few cushions, fewer than 4 or fewer than 2 in gameMode 1, is a
            // foul. The balls are racked again.
            canvas.addFoul();
            if (GameCanvas.gameMode == 1) {
                canvas.showMessage(35, 43, 0, 0, 0, 56);
            } else {
                canvas.showMessage(35, 37, 0, 0, 0, 56);
            }

            canvas.rackBalls();
            // breakShot 2 is lowered to 1 at the end of this method, so the next shot is a break
            // again.
            canvas.breakShot = 2;
            if (GameCanvas.currentPlayer == 1 && GameCanvas.twoPlayer != 1) {
                canvas.cpuBreak = 1;
            }

            // cameraAngle 0 faces the camera back to its starting heading for the new break.
            GameCanvas.cameraAngle = 0;
        } else if (GameCanvas.gameMode == 0 && canvas.behindLine > 0 && canvas.firstHitBall > 0 && canvas.firstHitY > 8519680) {
            // In gameMode 0 with behindLine set, a first hit ball lying beyond y 8519680 is a
            // foul: the turn passes with ball in hand.
            canvas.showMessage(35, 0, 0, 0, 0, 56);
            canvas.switchTurn();
            canvas.giveBallInHand();
            canvas.behindLine = 0;
        } else if (GameCanvas.gameMode == 1 && canvas.freeShot == 1 || !canvas.lowGroupPotted() || GameCanvas.gameMode == 2 || (GameCanvas.ownedGroups != 1 || GameCanvas.currentPlayer != 1
                || canvas.highGroupPotted() && canvas.firstHitBall >= 9 && GameCanvas.gameMode == 0) && (GameCanvas.ownedGroups != 2 || GameCanvas.currentPlayer != 0 || canvas.highGroupPotted() && canvas.firstHitBall >= 9 && GameCanvas.gameMode == 0)) {
            // Reached when the shot did not pot only low balls that belong to the opponent. This
            // test does the same for high balls, giving banner 41 when only the opponent's high
            // balls went down. gameMode 1 with a free shot and gameMode 2 skip both tests.
            if (GameCanvas.gameMode == 1 && canvas.freeShot == 1 || !canvas.highGroupPotted() || GameCanvas.gameMode == 2 || (GameCanvas.ownedGroups != 1 || GameCanvas.currentPlayer != 0
                    || canvas.lowGroupPotted() && canvas.firstHitBall < 8 && GameCanvas.gameMode == 0) && (GameCanvas.ownedGroups != 2 || GameCanvas.currentPlayer != 1 || canvas.lowGroupPotted() && canvas.firstHitBall < 8 && GameCanvas.gameMode == 0)) {
                // The first ball hit must be in the shooter's group, and ball 8 counts only once
                // that group is cleared. Failing this gives banner 40 if nothing was hit, 39 if
                // ball 8 was hit, and 38 otherwise.
                if (GameCanvas.gameMode == 1 && canvas.freeShot == 1 || (GameCanvas.ownedGroups != 1 || canvas.firstHitBall <= 8 || GameCanvas.currentPlayer != 0)
                        && (GameCanvas.ownedGroups != 2 || canvas.firstHitBall >= 8 || GameCanvas.currentPlayer != 0) && (GameCanvas.ownedGroups != 1 || canvas.firstHitBall >= 8 || GameCanvas.currentPlayer != 1)
                        && (GameCanvas.ownedGroups != 2 || canvas.firstHitBall <= 8 || GameCanvas.currentPlayer != 1)
                        && (GameCanvas.gameMode == 2 || canvas.firstHitBall != 8 || GameCanvas.currentPlayer != 0 || GameCanvas.ownedGroups != 1 || GameCanvas.lowGroupCleared())
                        && (GameCanvas.gameMode == 2 || canvas.firstHitBall != 8 || GameCanvas.currentPlayer != 0 || GameCanvas.ownedGroups != 2 || GameCanvas.highGroupCleared())
                        && (GameCanvas.gameMode == 2 || canvas.firstHitBall != 8 || GameCanvas.currentPlayer != 1 || GameCanvas.ownedGroups != 1 || GameCanvas.highGroupCleared())
                        && (GameCanvas.gameMode == 2 || canvas.firstHitBall != 8 || GameCanvas.currentPlayer != 1 || GameCanvas.ownedGroups != 2 || GameCanvas.lowGroupCleared())) {
                    // Reached when no group ball was potted, or in gameMode 2. A potted own-group
                    // ball skips to the branch below, which keeps the turn.
                    if (!canvas.lowGroupPotted() && !canvas.highGroupPotted() || GameCanvas.gameMode == 2) {
                        // In gameMode 2, pocketing ball 9 after hitting the lowest ball first wins
                        // the game.
                        if (GameCanvas.gameMode == 2 && GameCanvas.inPocket[9] >= 1 && canvas.firstHitBall == GameCanvas.lowestBall) {
                            canvas.declareWinner(GameCanvas.currentPlayer, 0);
                        } else if (GameCanvas.gameMode == 2 && canvas.firstHitBall != GameCanvas.lowestBall) {
                            // Not hitting the lowest ball first is a foul with banner 42, and the
                            // other player gets the ball in hand.
                            canvas.addFoul();
                            GameCanvas.findLowestBall();
                            canvas.showMessage(35, 42, 0, 0, 0, 56);
                            canvas.switchTurn();
                            canvas.giveBallInHand();
                        } else if (GameCanvas.gameMode == 2 && canvas.pottedThisShot[GameCanvas.lowestBall] == 1) {
                            // Potting the lowest ball, or hitting it first while potting a low or
                            // 8 ball, keeps the turn and clears the shooter's foul count.
                            canvas.foulCounts[GameCanvas.currentPlayer] = 0;
                            GameCanvas.findLowestBall();
                        } else if (GameCanvas.gameMode == 2 && canvas.firstHitBall == GameCanvas.lowestBall && canvas.lowGroupOrEightPotted()) {
                            canvas.foulCounts[GameCanvas.currentPlayer] = 0;
                            GameCanvas.findLowestBall();
                        } else if (GameCanvas.gameMode != 2 && GameCanvas.gameMode != 0 || canvas.cushionCount != 0) {
                            // Reached when the mode is neither 0 nor 2, or a cushion was hit. In
                            // gameMode 1, hitting nothing is a foul with banner 40.
                            if (GameCanvas.gameMode == 1 && canvas.firstHitBall == 0 && GameCanvas.inPocket[0] == 0) {
                                canvas.showMessage(35, 40, 0, 0, 0, 56);
                                canvas.switchTurn();
                                canvas.giveBallInHand();
                            } else {
                                if (GameCanvas.gameMode == 2) {
                                    canvas.foulCounts[GameCanvas.currentPlayer] = 0;
                                }

                                // A legal shot that pots nothing passes the turn unless freeShot
                                // remains, in which case one free shot is used.
                                if (canvas.freeShot == 0) {
                                    canvas.switchTurn();
                                } else {
                                    --canvas.freeShot;
                                }
                            }
                        } else {
                            // No ball hit a cushion in gameMode 0 or 2: banner 45 and ball in hand
                            // to the other player, with a foul added in gameMode 2.
                            if (GameCanvas.gameMode == 2) {
                                canvas.addFoul();
                            }

                            GameCanvas.findLowestBall();
                            canvas.switchTurn();
                            canvas.giveBallInHand();
                            canvas.showMessage(35, 45, 0, 0, 0, 56);
                        }
                    } else {
                        // An own-group ball was potted, so the turn stays and any free shot is
                        // dropped.
                        canvas.freeShot = 0;
                    }
                } else {
                    // The banner is picked by what was hit first: 40 for nothing, 39 for ball 8,
                    // and 38 for the wrong group.
                    if (canvas.firstHitBall == 0) {
                        canvas.showMessage(35, 40, 0, 0, 0, 56);
                    } else if (canvas.firstHitBall == 8) {
                        canvas.showMessage(35, 39, 0, 0, 0, 56);
                    } else {
                        canvas.showMessage(35, 38, 0, 0, 0, 56);
                    }

                    canvas.switchTurn();
                    canvas.giveBallInHand();
                }
            } else {
                // Only the opponent's balls were potted: banner 41, and the other player gets the
                // ball in hand.
                canvas.showMessage(35, 41, 0, 0, 0, 56);
                canvas.switchTurn();
                canvas.giveBallInHand();
            }
        } else {
            canvas.showMessage(35, 41, 0, 0, 0, 56);
            canvas.switchTurn();
            canvas.giveBallInHand();
        }

        // In gameMode 2, ball 9 pocketed without a result set in messageTimer is put back on its
        // spot.
        if (GameCanvas.gameMode == 2 && GameCanvas.inPocket[9] >= 1 && GameCanvas.messageTimer == 0) {
            canvas.respotBall(9);
        }

        // The per-shot trackers are cleared so the next shot starts from none.
        canvas.firstPocketed = 0;
        canvas.firstHitBall = 0;
        // A behindLine set during this turn becomes 2 here and 0 at the end of the next turn, so
        // the y clamp lasts through one more turn.
        if (canvas.behindLine > 0) {
            if (canvas.behindLine >= 2) {
                canvas.behindLine = 0;
            } else {
                canvas.behindLine = 2;
            }
        }

        // The cushion count restarts for the next shot, which the break and no-cushion rules read.
        canvas.cushionCount = 0;

        // Clears hitCushion for every ball, the cue ball included.
        for (int index = 0; index < 16; ++index) {
            GameCanvas.hitCushion[index] = 0;
        }

        // breakShot counts down once per resolved shot, so a value of 1 lasts exactly one shot.
        if (canvas.breakShot > 0) {
            --canvas.breakShot;
        }
    }
}
