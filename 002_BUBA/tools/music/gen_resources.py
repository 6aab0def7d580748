#!/usr/bin/env python3
"""Writes the placeholder resources of the music program (app.music) into
002_BUBA/src/main/resources: the packed files under MBRC/ and lock.png.

Every packed file is laid out to the full length of MusicScreen's chunk table (fileOffset +
fileLength of its last chunk), with each chunk at its offset:
- sprite and font chunks: a blank sprite in the format AudioCleaner reads (one 0x0 image, so
  nothing is ever drawn);
- chunk 42 (STRINGS): the string table MusicScreen.readStringAt reads, entries "S<n>";
- chunk 15: the layout table (big-endian 16-bit values) MusicScreen.startRound and
  advanceRound read;
- chunks 51-70 (COMMON_GAMESOUNDS): an empty MIDI file each.
Run: python3 002_BUBA/tools/music/gen_resources.py  (from the repository root or anywhere).
"""
import os, re, struct, zlib

HERE = os.path.dirname(os.path.abspath(__file__))
MODULE = os.path.dirname(os.path.dirname(HERE))
SRC = os.path.join(MODULE, 'src/main/java/app/music/MusicScreen.java')
OUT = os.path.join(MODULE, 'src/main/resources')

STRINGS_CHUNK = 42
LAYOUT_CHUNK = 15
SOUND_CHUNKS = range(51, 71)
STRING_COUNT = 600


def read_table(lines, method):
    """Reads one switch table (index -> value) of MusicScreen by its method name."""
    start = next(i for i, l in enumerate(lines) if re.search(r'static \w+ ' + method + r'\(int index\)', l))
    table, pending = {}, []
    for l in lines[start + 1:]:
        m = re.match(r'\s*case (\d+):', l)
        if m:
            pending.append(int(m.group(1)))
            continue
        m = re.match(r'\s*return (.+);', l)
        if m:
            if not pending:
                break
            for p in pending:
                table[p] = m.group(1).strip('"')
            pending = []
    return table


def blank_sprite(size):
    """One 0x0 image, 26 empty parts, frames and animations of one entry each, ARGB8888
    palettes of one colour, 8-bit pixels, image size 0."""
    frames, anims, pals = 256, 16, 16
    fixed = 135
    if fixed + 4 * (frames + anims + pals) > size:
        anims, pals = 8, 1
        frames = (size - fixed - 4 * (anims + pals)) // 4
    b = bytearray(b'\0\0')
    b += struct.pack('<I', 0x1000)                      # flags: no per-frame table
    b += struct.pack('<H', 1) + b'\0\0'                 # one image, 0x0
    b += struct.pack('<H', 26) + bytes(26 * 4)          # parts
    b += struct.pack('<H', frames) + bytes([1, 0, 0, 0]) * frames
    b += struct.pack('<H', 1) + bytes([0, 1, 0, 0, 0])  # one animation frame
    b += struct.pack('<H', anims) + bytes([1, 0, 0, 0]) * anims
    b += struct.pack('<H', 0x8888) + bytes([pals, 1]) + bytes(4 * pals)
    b += struct.pack('<H', 0x5602) + struct.pack('<H', 0)
    assert len(b) <= size, (len(b), size)
    return bytes(b)


def string_table():
    texts = [('S%d' % i).encode('ascii') for i in range(STRING_COUNT)]
    head = bytearray([2]) + struct.pack('>H', STRING_COUNT)
    offsets, body = bytearray(), bytearray()
    for t in texts:
        offsets += struct.pack('>H', len(body))
        body += t + b'\0'
    return bytes(head + offsets + body)


def layout_table():
    general = [100, 100, 100, 100, 100, 0, 100, 100]   # layout[3..10]: percentages
    record = [1, 1, 1,              # tier rates by difficulty up to 33, 66, above
              1, 1, 1,              # rates for fixed difficulty
              100, 100,             # bank rate at difficulty 0 and 100
              1000, 1000, 3000, 3000]  # fast and slow answer bounds (ms)
    values = [0, len(general), len(record)] + general + record * 15
    return b''.join(struct.pack('>H', v) for v in values)


# The smallest MIDI file a Player accepts: a header and one empty track.
MIDI = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', 4) + b'\x00\xff\x2f\x00'


def lock_png():
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', 1, 1, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(b'\0\0\0\0\0')) + chunk(b'IEND', b''))


def main():
    lines = open(SRC).read().split('\n')
    names, lengths, offsets = (read_table(lines, m) for m in ('spriteFileName', 'fileLength', 'fileOffset'))
    files = {}
    for idx in sorted(names):
        name, length, offset = names[idx], int(lengths[idx]), int(offsets[idx])
        if idx == STRINGS_CHUNK:
            blob = string_table()
        elif idx == LAYOUT_CHUNK:
            blob = layout_table()
        elif idx in SOUND_CHUNKS:
            blob = MIDI
        else:
            blob = blank_sprite(length)
        assert len(blob) <= length, (idx, len(blob), length)
        data = files.setdefault(name, bytearray())
        if len(data) < offset + length:
            data.extend(bytes(offset + length - len(data)))
        data[offset:offset + len(blob)] = blob
    os.makedirs(os.path.join(OUT, 'MBRC'), exist_ok=True)
    for name, data in files.items():
        with open(os.path.join(OUT, 'MBRC', name), 'wb') as f:
            f.write(data)
    with open(os.path.join(OUT, 'lock.png'), 'wb') as f:
        f.write(lock_png())
    print('%d files, %d bytes' % (len(files), sum(len(d) for d in files.values())))


if __name__ == '__main__':
    main()
