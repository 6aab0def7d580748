#!/usr/bin/env python3
"""Writes the placeholder data pack of the BUBA game to 002_BUBA/src/main/resources/BUBA/.

Run from anywhere: python3 002_BUBA/tools/buba/make_pack.py

Every value below is a placeholder that the game's own readers accept: blank art, silent sounds,
texts that are no words ('#' and the block id), and small levels. Numbers are big-endian, as
java.io.DataInputStream reads them.

THE PACK
  The game asks for a block by its id (GameCanvas.openStream, GameCanvas.2.java). Block id i lives
  in file blockIndex[i], entry blockOffsets[i]. File f is the resource "/BUBA/" + f (assetRoot
  "/BUBA"). A file is: int entryCount, then per entry: int length, length bytes.
  File 0, entry 0 is the block index: int n, n bytes (blockIndex), int n, n ints (blockOffsets),
  i.e. what GameCanvas.readBytes and readInts read. Ids the pack does not hold point at file 0,
  entry 1: 64 zero bytes, so a reader of an unknown block reads zero counts.
  Files: 0 index and data tables, menus, sounds; 1 sprites; 2 texts; 13 the sprites the loading
  state reads while block table 13 is in memory (63-73); 26 the levels (reloadLevel loads table 26).

  A block shorter than 2048 bytes is read through the shared 2048-byte buffer, and a reader that
  reads past its end sees stale bytes; so every block below carries all its counts, zeros too.

SPRITE BLOCK (read by Sprite.load; BUBA/Sprite.java documents it too)
  short sheetW, short sheetH; int n + n bytes: palette index per sheet pixel (n = 0: all index 0);
  byte palettes, short colours, palettes*colours ARGB ints;
  short frames, per frame short x, y, w, h, ox, oy (rectangle in the sheet, top-left offset from
  the drawing point); short anims, per anim short count + count * (byte frame, byte duration,
  byte dx, byte dy, byte flags); byte lineHeight, byte lineSpacing (fonts; 0 otherwise).
  Placeholders: a 16x180 transparent sheet (blocks over 2048 bytes), 64 16x16 frames and 64 one-entry animations (anim i shows
  frame i; anim 1 of the launchers 75 and 78, the throw, has a second entry with trigger 0x10)
  and 16 palettes; the backgrounds 35 and 54 have a black 240x320 frame 0. Fonts (38,
  39) have 128 glyph frames of 6x10, a plain box for every byte but space, line end and 0, and palette k colours
  the box with colour k. Sprite 248 has palettes of 256
  colours, whose entries the level board copies between palettes (MainCanvas state 31).

TEXT BLOCK: the bytes of the text; GameCanvas draws byte b as glyph charMap[b]; 10 ends a line,
  '%i' / '%j' take numbers (formatString), and text 2102 has a '%' line for the MIDlet version.

SOUND BLOCK: a sound file whose first byte gives its type (SoundManager: 'M' MIDI). Placeholder: a
  MIDI file with one empty track (silence).

DATA BLOCKS, each as its reader reads it:
  17 (GameCanvas.loadTables): int 256 + 256 ints sin, quarter wave, 65536 = 1, 1024 units a turn;
     int 256 + 256 bytes atan: atan(k/255) in those units (capped at 127 to fit a byte).
  18 (GameCanvas.loadResources, GameCanvas.10.java): 16 arrays (the last from preview_moves),
     each int count + items: bytes
     levelLinks (see board_links); shorts imageTable (streak popup texts), paletteTable (texts of the level
     loading screen), spriteTable, animTable (events), frameTable (their shot types); bytes
     Unit.cosTable, sinTable, slotOpposite, slotOrder (the six directions); shorts tileTable (win effect triples),
     hitTable (streak thresholds), layerTable (stage sounds), soundTable (its length bounds the
     sound ids), spawnTable (free-play level ids).
  menu lists 19, 21, 22, 23, 26, 28, 29 (GameCanvas.6.java loadLevel(slot, id)): see menu().
  30 (loadSoundTable): int n + n bytes, int m + m * (short, short).
  31 (MainCanvas handleLoadEvent): int n + n * (short, short, short, byte, byte).
  32 (MainCanvas loadFrames): int n + n * (short titleText, short footerText, 2 bytes, short
     spriteId, byte frame, byte palette, 1 byte).
  33 (MainCanvas handleLevelEvent): 4 bytes, then per board column 9 bytes: short textId, short
     spriteId, byte frame, byte palette, byte layout, byte format, byte variants.
  34 (GameCanvas.9.java loadTutorialSteps): int lessons, per lesson int 3*steps + 27 bytes a step.
  93 (GameCanvas.7.java loadTable): int stages, per stage int, short costText (the board's caption),
     short kind (the banner text of the stage's grid), then 11 (15 for the last stage) * (short
     levelId, short nameText (the grid's caption), short extra (the grid's icon frame)).
  levels (GameCanvas.7.java loadLevel(int)): header (readHeader), the body of the header's mode,
     int n + n bytes (bit buffer), int n + n * 7 ints (event queue, GameCanvas.4.java loadQueue).
"""
import math
import os
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', '..',
                   'src', 'main', 'resources', 'BUBA')


class W:
    """Big-endian writer with the DataOutputStream calls the readers mirror."""

    def __init__(self):
        self.b = bytearray()

    def byte(self, *v):
        for x in v:
            self.b += struct.pack('>B', x & 0xFF)
        return self

    def short(self, *v):
        for x in v:
            self.b += struct.pack('>H', x & 0xFFFF)
        return self

    def int(self, *v):
        for x in v:
            self.b += struct.pack('>I', x & 0xFFFFFFFF)
        return self

    def raw(self, data):
        self.b += data
        return self

    def bytes_(self):
        return bytes(self.b)


# ---------------------------------------------------------------- sprites

# Sheets carry their pixel indices (all 0, transparent) and are SHEET_ROWS high, so that every
# sprite block is over 2048 bytes: openStream reads a shorter block into the shared 2048-byte
# buffer, where a sprite read in the middle of a level read (Unit.initWorld loads sprite 74)
# would overwrite the level still being read.
SHEET_ROWS = 180
GLYPH_COLOURS = [0xFFFFFF, 0xFFFF00, 0x808080, 0x00FFFF, 0xFF8080, 0x80FF80, 0x202020]
# bytes the fonts draw blank: line end, space, and 0, which the number writers put in place of
# leading zeros (GameCanvas stripLeadingZeros)
BLANK_GLYPHS = (0, 10, 32)


def sprite(frames=64, anims=64, palettes=16, colours=1, font=False, screen=False, launcher=False):
    w = W()
    if font:
        # two 6x10 cells: a box (index 1) for glyphs, blank for space and line end (the sheet is
        # SHEET_ROWS high so that the block is over 2048 bytes, see below)
        sw, sh = 12, SHEET_ROWS
        pix = bytearray(sw * sh)
        for y in range(1, 8):
            for x in range(1, 5):
                pix[y * sw + x] = 1
        w.short(sw, sh).int(len(pix)).raw(bytes(pix))
        colours = 2
        w.byte(palettes).short(colours)
        for p in range(palettes):
            w.int(0, 0xFF000000 | GLYPH_COLOURS[p % len(GLYPH_COLOURS)])
        w.short(frames)
        for f in range(frames):
            cell = 6 if f in BLANK_GLYPHS else 0
            w.short(cell, 0, 6, 10, 0, 0)
        w.short(anims)
        for a in range(anims):
            w.short(1).byte(a, 1, 0, 0, 0)
        w.byte(10, 2)
        return w.bytes_()
    if screen:
        # a full-screen background (drawn at the centre, 120, 160): plain black
        w.short(240, 320).int(240 * 320).raw(bytes(240 * 320))
        w.byte(palettes).short(colours)
        for p in range(palettes):
            w.int(*([0xFF000000] * colours))
        w.short(frames)
        w.short(0, 0, 240, 320, -120, -160)
        for f in range(1, frames):
            w.short(0, 0, 16, 16, -8, -8)
    else:
        w.short(16, SHEET_ROWS).int(16 * SHEET_ROWS).raw(bytes(16 * SHEET_ROWS))
        w.byte(palettes).short(colours)
        for p in range(palettes):
            w.int(*([0] * colours))
        w.short(frames)
        for f in range(frames):
            w.short(0, 0, 16, 16, -8, -8)
    w.short(anims)
    for a in range(anims):
        if launcher and a == 1:
            # the throw: its second entry's trigger 0x10 posts the actor's tickEvent (25, the shot
            # free-play lesson 6 waits for)
            w.short(2).byte(1, 1, 0, 0, 0, 1, 1, 0, 0, 0x10)
        else:
            w.short(1).byte(a % frames, 1, 0, 0, 0)
    w.byte(0, 0)
    return w.bytes_()


FONTS = (38, 39)
TABLE13_SPRITES = range(63, 74)
SPRITES = [35, 40, 41, 42] + list(range(53, 63)) + list(range(74, 84)) + [248]
LAUNCHERS = (75, 78)  # the player's sprite (GameCanvas loadSprites); anim 1 is the throw
SCREENS = (35, 54)  # the backgrounds setBackBuffer draws into the back buffer (layers 4 and 5)
PLACEHOLDER_SPRITE = 56  # the sprite id the data tables below name where they need one

# ---------------------------------------------------------------- texts

def text(i):
    t = b'#%d' % i
    if i == 2102:
        t += b'\n%         \n#'  # the version line (MainCanvas handleGameEvent)
    return t


TEXT_IDS = (list(range(1536, 2176)) + list(range(2560, 2576)) + list(range(2816, 2820))
            + list(range(3584, 3632)) + list(range(3840, 3860)))

# ---------------------------------------------------------------- sounds

SILENCE = (b'MThd' + struct.pack('>ihhh', 6, 0, 1, 96)
           + b'MTrk' + struct.pack('>i', 4) + b'\x00\xff\x2f\x00')
SOUNDS = range(228, 238)

# ---------------------------------------------------------------- tables

def block17():
    w = W().int(256)
    for i in range(256):
        w.int(int(round(65536 * math.sin(2 * math.pi * i / 1024))))
    w.int(256)
    for k in range(256):
        w.byte(min(127, int(round(math.atan(k / 255.0) * 1024 / (2 * math.pi)))))
    return w.bytes_()


def block18():
    w = W()
    board_links(w)                 # levelLinks
    w.int(3).short(3844, 3845, 3846)  # imageTable: texts drawn as the streak popups (hitTable's)
    w.int(2).short(1626, 1627)     # paletteTable: texts shown while a level loads
    for _ in range(3):
        w.int(0)                   # spriteTable, animTable (events), frameTable (their shot types)
    # Unit.cosTable, sinTable: the column and row step of the six directions (the inverse of
    # Unit.getDirection); slotOpposite: the opposite direction; slotOrder: the order directions
    # are tried in
    w.int(6).byte(1, 1, 0, -1, -1, 0)
    w.int(6).byte(0, -1, -1, 0, 1, 1)
    w.int(6).byte(3, 4, 5, 0, 1, 2)
    w.int(6).byte(0, 1, 2, 3, 4, 5)
    # tileTable: the win effects, 60 (frame offset, x, y) triples (results: 0-107 for tier 8,
    # 108-149 tier 4, 150-179 tier 2)
    w.int(180)
    for k in range(60):
        first = 0 if k < 36 else 36 if k < 50 else 50  # the offsets rise within each range
        w.short(2 * (k - first), 40 + 40 * (k % 5), 100 + 30 * (k // 5 % 4))
    w.int(3).short(2, 4, 8)        # hitTable: streak thresholds
    w.int(11).short(*[234 + s % 4 for s in range(11)])  # layerTable: the sound of each stage
    w.int(240).short(*([0] * 240))  # soundTable: sound ids up to 239 are played
    # spawnTable: the free-play levels; lessons 2 and 3 play a mode-0 level (LESSON_LEVEL), since
    # mode 2's row units get their flags from code (no 0x200) and modes 2 and 3 ignore the nudges
    # lesson 3 checks
    w.int(7).short(LEVEL_BASE, LEVEL_BASE + 1, LESSON_LEVEL, LESSON_LEVEL, *range(LEVEL_BASE + 4, LEVEL_BASE + 7))
    return w.bytes_()


def preview_moves():
    """levelWidths, block 18's last array (GameCanvas.9.java updateLevel): in the rows levels the
    11 preview blocks of the next row leave the launcher's preview (150, 296) one by one as shots
    are taken, each in three moves, the (dx, dy) pairs at block * 6 + move * 2. Here each rises 16
    pixels and then steps aside to x = 13 + 19 * block, the row's own spacing."""
    moves = []
    for i in range(11):
        moves += [0, -8, 0, -8, 13 + 19 * i - 150, 0]
    return W().int(len(moves)).short(*moves).bytes_()


def menu(cells, x=120, base_y=160, pitch=20, anchor=3, value_x=180, font=0, arrows=-1):
    """A menu list (GameCanvas.6.java loadLevel(slot, id)).

    Header: short x, short baseY, byte padTop, byte padBottom, byte rowPitch, byte anchor, short
    valueX, byte valueAnchor, int arrowSprite (-1: none; frames 6 and 7 are the arrows beside a
    selected value, so lists with values need one), 4 shorts arrow offsets, int fontIndex,
    bytes palette of a plain row, of the selected row, of a plain empty row, of a selected empty
    row; int background (1560: none), int, int; short, short; byte flags; short indicatorSprite
    (-1: none); byte, byte indicator frames; byte wrap (1: the cursor wraps round); int cells.
    Cell: short labelText, short payload (an event queued after event 12 on confirm; 0 none),
    short key (the target state or command the screen acts on), byte kind (1: values are texts,
    2: values are numbers), int n + n shorts values, int m + m shorts events (queued, with
    event 13, when the value changes).
    """
    w = W()
    w.short(x, base_y).byte(2, 2, pitch, anchor).short(value_x).byte(anchor).int(arrows)
    w.short(0, 0, 0, 0).int(font).byte(0, 1, 2, 3).int(1560, 0, 0).short(0, 0).byte(0)
    w.short(-1).byte(0, 0, 1).int(len(cells))
    for c in cells:
        label, payload, key = c[0], c[1], c[2]
        kind = c[3] if len(c) > 3 else 0
        values = c[4] if len(c) > 4 else []
        events = c[5] if len(c) > 5 else []
        w.short(label, payload, key).byte(kind).int(len(values)).short(*values)
        w.int(len(events)).short(*events)
    if DROPPED in [c[0] for c in cells]:
        # Where the cell labelled droppedLabel (DROPPED) is skipped, the reader reads one record
        # past the count (the skipped one's place is taken by the next) and then drops the last:
        # an empty record, not counted, follows.
        w.short(0, 0, -1).byte(0).int(0).int(0)
    return w.bytes_()


DROPPED = 2109  # the pause list's restart label, skipped in game modes 1, 3 and 4
ARROWS = 63  # the UI sprite, whose frames 6 and 7 the value lists draw as arrows
ON_OFF = [1590, 1591]  # value texts of the toggles

MENUS = {
    # state 2 (boot): the sound question
    28: [(1576, 0, 0), (1577, 0, 1)],
    # state 9, the main menu (GameCanvas.11.java handleOptions): keys are the states entered
    22: [(1578, 0, 30),           # play: stage run (gameMode 2, router state 30)
         (1579, 0, 23),           # play: the special level (state 23 sets gameMode 3)
         (1580, 0, 13),           # level select, free play (gameMode 4)
         (1581, 0, 16),           # statistics and records
         (1582, 0, 10),           # sound and vibration
         (1583, 0, 27),           # help and credits text
         (1584, 0, 29),           # version
         (1585, 0, 1000),         # the full version link
         (1586, 0, 22)],          # quit, with its confirmation
    # state 10, sound and vibration (handleSound): cell 0 sound (events 3 on, 4 off), key 2
    # vibration
    23: [(1587, 0, 0, 1, ON_OFF, [3, 4]),
         (1588, 0, 2, 1, ON_OFF)],
    # state 19, pause (GameCanvas.12.java handleTitleScreen): sound 0, vibration 2, volume 1,
    # resume 3, restart 5 (label 2109, dropped in play modes 1, 3 and 4), quit 6, 26, 1000
    21: [(1592, 0, 0, 1, ON_OFF, [3, 4]),
         (1595, 0, 2, 1, ON_OFF),
         (1593, 0, 1, 2, list(range(0, 11))),
         (1597, 0, 3),
         (2109, 0, 5),
         (1599, 0, 6),
         (1601, 0, 26),
         (1602, 0, 1000)],
    # state 16, statistics and records (GameCanvas.11.java handleSlot): 16 resets the progress
    # after confirmation 2105
    26: [(1603, 0, 14), (1604, 0, 15), (1606, 0, 17), (1607, 0, 18), (1609, 0, 16)],
    # state 13, level select (handleLevelSelect): the cell index picks the free-play level
    29: [(1610 + i, 0, i) for i in range(7)],
    # list slot 1 of states 19 and 21
    19: [(1620, 0, 0)],
}


def block30():
    return W().int(0).int(0).bytes_()


def block31():
    # the help pages (MainCanvas state 26, GameCanvas.10.java's pages): heading, text, animation
    # sprite (-1: none), frame, sequence; paging divides by the page count, so there are two
    w = W().int(2)
    for i in range(2):
        w.short(2563 + 2 * i, 2564 + 2 * i, -1).byte(0, 0)
    return w.bytes_()


def block32():
    w = W().int(16)
    for i in range(16):
        w.short(2560, 2561).byte(0, 0).short(PLACEHOLDER_SPRITE).byte(0, 0, 0)
    return w.bytes_()


def block33():
    w = W().int(0)
    for i in range(12):
        w.short(2562, PLACEHOLDER_SPRITE).byte(0, 0, 0, 0, 0)
    return w.bytes_()


def block34():
    w = W().int(10)
    for _ in range(10):
        w.int(3).raw(bytes(27))
    return w.bytes_()


# ---------------------------------------------------------------- level select: board and grid

def board_links(w):
    """levelLinks, block 18's first array (MainCanvas handleLevelEvent, state 31): four link bytes
    per board column 0-11, for up, down, right and left (-1: none). Column c is stage c - 1; right
    and left step along columns 1-11, the board opens them as the stages are finished."""
    links = []
    for c in range(12):
        links += [-1, -1, c + 1 if 1 <= c < 11 else -1, c - 1 if c > 1 else -1]
    w.int(len(links)).byte(*links)


def stage_title(s):
    """levelKinds in block 93: the text the grid (GameCanvas.13.java, state 32) draws as the
    banner of stage s."""
    return 2070 + s


# ---------------------------------------------------------------- levels

LEVEL_BASE = 200  # levels 200-206 have body kinds 0-6; 213 is the special level (gameMode 3)
SPECIAL_LEVEL = 213


def header(mode):
    """GameCanvas.7.java readHeader."""
    w = W()
    w.byte(mode, 0)                    # mode, ammo (bit 0: Unit's global override)
    w.short(-1).byte(0, 0)             # layer sprite 1 (-1: none), its frame, palette
    w.short(-1).byte(0, 0)             # layer sprite 2
    w.short(0).byte(0)                 # counterEf, bitRepeatLeft
    w.byte(0, 0, 0)                    # hardMode, unused, counterEx
    w.int(0, 60000, 0, 60000)          # bestRank, time (ms), readCount, second time (ms)
    w.byte(0, 0, 0)                    # comboBonus, energyStep, keyIntervalMs
    w.byte(*([1] + [0] * 20))          # weights of the 21 shot kinds: kind 0 only
    # levelParams: 0 top of the play field, 1 push period, 2 and 3 times (ms), 4 and 5 the left
    # and right margins (per mille of 240; Unit.updateBounds), 6 and 7 limits (ms; 0: none; 6 is
    # also the time a free-play lesson step has, GameCanvas.9.java updateTutorial, which fails a
    # step at once under 0), 8 shots per sink, 9 default frame
    w.int(10).int(20, 8, 60000, 60000, 0, 0, 20000, 0, 8, 0)
    w.int(0)                           # effect records
    w.short(0, 0).byte(0, 0, 0, 0, 0)  # counterBH, coinBonus, counterBJ, byteStateE, 2, byteStateF
    w.int(0)                           # items
    w.int(0)                           # alternatives
    return w


# groups: (x, the (column, row) of its units, the first its anchor); the mode-0 level has three,
# so that the two shots that clear the first two make a streak while the level plays on (the
# popup of hitTable's first threshold)
GROUP = ((0, 0), (1, 0), (-1, 0), (0, -1))
GROUPS = {0: ((167, GROUP), (500, GROUP), (833, GROUP)), 3: ((500, GROUP),)}
# free play's lessons 2 and 3 play LESSON_LEVEL: three rows from wall to wall (x 27-213, the
# shots' 9-231 less a unit's 18), so that no shot leaves the screen (which fails lesson 2's step,
# and a failed step clears the units; free play neither reloads nor wins an emptied level) and a
# shot that clears one row leaves the others
LESSON_LEVEL = LEVEL_BASE + 7
LESSON_GROUPS = ((192, ((0, 0), (-1, 0), (1, 0), (2, 0))),
                 (538, ((0, 0), (-1, 0), (1, 0))),
                 (809, ((0, 0), (-1, 0), (1, 0))))


def groups(w, spec):
    """Body of modes 0 and 3 (Unit.loadLevel): byte groups, per group short x, short y (per
    mille of 240 and 320), byte page, int n + n * (byte column, byte row, byte type, short flags);
    column and row place the unit in its group's hexagonal formation (Unit.snapToGroup)."""
    w.byte(len(spec))
    for x, units in spec:
        w.short(x, 150).byte(0).int(len(units))
        for dx, dy in units:
            # all of kind 0, the one kind the shots take (header); 0x200: the unit free-play
            # lesson 2 asks for (updateTutorial's actorAlive)
            w.byte(dx, dy, 0).short(0x200)


def body(mode, w, spec, kinds):
    if mode in (0, 3):
        groups(w, spec)
    elif mode == 1:
        # GameCanvas.8.java readLevel and readWaves
        w.int(PLACEHOLDER_SPRITE).byte(0)          # box sprite and its palette
        w.byte(50, 25, 24).int(1000, 1000, 1000)   # health thresholds, box size, stun times
        w.byte(0, 25, 1).int(3000).byte(1, 3, 5)   # -, damage, drain, wave interval, retype, panel
        w.int(2).short(100, 500, 900, 500)         # path points
        for _ in range(3):
            # placement groups (advanceFrame cycles through each, so none may be empty): type,
            # x, y, direction, flags, extra
            w.int(1).byte(0).short(500, 500).byte(0, 0, 0)
        w.int(1).short(500, 200)                   # line spawn points
        w.byte(1).int(3)                           # waves: one of three units
        for i in range(3):
            # column, row, kind, flags: 0x200 marks the unit free-play lesson 1 (the lesson
            # with this body kind) asks to be touched (updateTutorial's actorAlive)
            w.byte(i, 0, i).short(0x200)
    elif mode == 2:
        # GameCanvas.9.java loadLevel(DataInputStream): rows and tutorial steps
        w.byte(2).int(1)
        # one step: `kinds` kinds, a row every 8 shots, 10 rows to the next step (updateLevel
        # divides by it), times (ms), no special kinds (bpm mask 0)
        w.byte(kinds, 8, 0, 10).int(1000, 1000, 0).byte(0, 0, 0, 0, 0, 0)
        w.int(0).byte(0, 0, 0, 0).byte(0, 0, 0, 0, 0, 0)
    elif mode == 4:
        # GameCanvas.10.java loadCardData: walkers on looping paths
        w.int(2).short(100, 500, 900, 500)
        w.int(1).int(2).byte(0).short(1000).byte(1).short(1000)
        w.byte(1, 3).int(2).byte(0, 0)
    elif mode == 5:
        # loadLevelHeader (the pack's: int laneCount), then GameCanvas.10.java loadTrackData
        w.int(3).int(3).short(300, 500, 700)
        w.int(3, 1, 40, 1000, 2000)                # targets, speed, spacing, spawn delays (ms)
    elif mode == 6:
        # loadLevelHeader (int laneCount), then loadEventData: timed waves against health
        w.int(3).int(2)
        w.byte(0).int(1000).short(500).byte(1)
        w.byte(1).int(2000).short(300).byte(1)
        w.byte(10, 2)                              # damage per escape, targets


def level(mode, spec=None, kinds=1):
    w = header(mode)
    body(mode, w, spec or GROUPS.get(mode), kinds)
    w.int(0)  # bit buffer
    # event queue (GameCanvas.4.java loadQueue): per record int flags, repeat, set, clear, rise
    # and fall masks of the state bits (updateStateFlags), event. One record: event 52, which the
    # results wait for, each time the player's actor is back on its idle animation (bit 1 rises).
    w.int(1).int(0, 1, 0, 0, 2, 0, 52)
    return w.bytes_()


# the body kind of stage level j % 7, one whose win play reaches: kind 2 (the special level's
# endless rows) has no win, and the lanes and waves of kinds 5 and 6 spawn the waves that only a
# kind-1 level reads (GameCanvas.8.java readWaves), so none come
STAGE_KINDS = (0, 1, 3, 3, 4, 0, 1)


def block93():
    """11 stages; level j of every stage is one of the placeholder levels (body kind
    STAGE_KINDS[j % 7], level 10 kind 0)."""
    w = W().int(11)
    for s in range(11):
        w.int(0).short(1573 + s, stage_title(s))
        for j in range(15 if s == 10 else 11):
            # level 10, whose win opens the next stage, is a mode-0 level
            w.short(LEVEL_BASE + (STAGE_KINDS[j % 7] if j != 10 else 0), 1562 + j % 8, 0)
    return w.bytes_()


# ---------------------------------------------------------------- the pack

def main():
    files = {0: [None, bytes(64)], 1: [], 2: [], 13: [], 26: []}
    where = {}

    def put(f, bid, data):
        where[bid] = (f, len(files[f]))
        files[f].append(data)

    put(0, 17, block17())
    put(0, 18, block18() + preview_moves())
    for bid, cells in sorted(MENUS.items()):
        put(0, bid, menu(cells, arrows=ARROWS if bid in (21, 23) else -1))
    put(0, 30, block30())
    put(0, 31, block31())
    put(0, 32, block32())
    put(0, 33, block33())
    put(0, 34, block34())
    put(0, 93, block93())
    for bid in SOUNDS:
        put(0, bid, SILENCE)
    for bid in FONTS:
        put(1, bid, sprite(frames=128, anims=128, font=True))
    for bid in SPRITES:
        put(1, bid, sprite(colours=256 if bid == 248 else 1, palettes=3 if bid == 248 else 16,
                           screen=bid in SCREENS, launcher=bid in LAUNCHERS))
    for bid in TABLE13_SPRITES:
        put(13, bid, sprite())
    for bid in TEXT_IDS:
        put(2, bid, text(bid))
    put(26, LESSON_LEVEL, level(0, LESSON_GROUPS))
    for m in range(7):
        put(26, LEVEL_BASE + m, level(m))
    # gameMode 3 plays the rows of body kind 2; with four kinds, unmatched shots pile up to a loss
    put(26, SPECIAL_LEVEL, level(2, kinds=4))

    n = max(where) + 1
    index = W().int(n)
    for i in range(n):
        index.byte(where.get(i, (0, 1))[0])
    index.int(n)
    for i in range(n):
        index.int(where.get(i, (0, 1))[1])
    files[0][0] = index.bytes_()

    os.makedirs(OUT, exist_ok=True)
    for f, entries in files.items():
        w = W().int(len(entries))
        for e in entries:
            w.int(len(e)).raw(e)
        with open(os.path.join(OUT, str(f)), 'wb') as out:
            out.write(w.bytes_())


if __name__ == '__main__':
    main()
