#!/usr/bin/env python3
"""Writes the e-mail client's placeholder resources into ../src/main/resources:

- /im.lng: the string file in the layout LocaleStrings reads (one language, one block; the main
  table holds strings 0..119, one sub-block named "Hotmail" holds strings 1000..1102). Every string
  is a placeholder "s<id>", "%1" is added where the code formats a value in, and the two strings
  the code opens as links are local URLs.
- blank (fully transparent) PNG strips for the icons: /<dir>/<name>.png, one 16x16 frame per frame
  the icon ids ask for (see TextUtil: id 0x1DNNFC -> dir D, name NN, C frames).
- /wm/newemail.wav: the new-mail sound (EmailAccounts.playSound), a tenth of a second of silence.

Run: python3 001_unnamed/tools/gen_resources.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

FORMATTED = {12, 77, 1015, 1051, 1072}   # getFormatted(id, {value}) callers
URLS = {110, 116}                         # handed to platformRequest


def text(i):
    if i in URLS:
        return 'http://localhost:8090/s%d' % i
    return 's%d %%1' % i if i in FORMATTED else 's%d' % i


def utf(s):
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b


def lng():
    main = struct.pack('>h', 120) + b''.join(utf(text(i)) for i in range(120))
    name = b'Hotmail'
    sub = bytes([len(name)]) + name + struct.pack('>h', 103) + b''.join(utf(text(1000 + i)) for i in range(103))
    # header: version, blocks per language, languages, offset of language 0's block table
    table_at = 7
    block_at = table_at + 4
    main_at = block_at + 1 + 4 + 4
    sub_at = main_at + len(main)
    data = bytes([1, 1, 1]) + struct.pack('>i', table_at)
    data += struct.pack('>i', block_at)
    data += bytes([1]) + struct.pack('>i', main_at) + struct.pack('>i', sub_at)
    return data + main + sub


def png(w, h):
    raw = b''.join(b'\x00' + b'\x00\x00\x00\x00' * w for _ in range(h))

    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def wav():
    data = b'\x80' * 800  # 8 kHz, 8-bit mono: 0x80 is silence
    fmt = struct.pack('<HHIIHH', 1, 1, 8000, 8000, 1, 8)
    return (b'RIFF' + struct.pack('<I', 4 + 8 + len(fmt) + 8 + len(data)) + b'WAVE' + b'fmt ' + struct.pack('<I', len(fmt))
            + fmt + b'data' + struct.pack('<I', len(data)) + data)


DIRS = ["db", "wm", "icons", "anim", "notif", "db_tab"]
NAMES = ["app", "about", "dlg", "icons", "op_logo", "bg", "ud", "sfk_bg", "sfk_option_key", "rsa_logo", "tab",
         "popup_menu", "cb_rb", "add_account", "case_sensitive", "tips_icon", "tips_text", "tips_prog", "newmail",
         "op_logo_about", "op_logo"]
# icon ids the code names (hex), including the provider logos 0x110370 + provider
IDS = [0x100000, 0x100100, 0x1002c0, 0x100300, 0x100400, 0x100b80, 0x110100, 0x110230, 0x110300, 0x110370,
       0x110400, 0x110500, 0x110620, 0x110a20, 0x110c40, 0x110d00, 0x111240, 0x111300, 0x111400]


def main():
    os.makedirs(OUT, exist_ok=True)
    with open(os.path.join(OUT, 'im.lng'), 'wb') as f:
        f.write(lng())
    os.makedirs(os.path.join(OUT, 'wm'), exist_ok=True)
    with open(os.path.join(OUT, 'wm', 'newemail.wav'), 'wb') as f:
        f.write(wav())
    strips = {}
    for i in IDS:
        path = '%s/%s.png' % (DIRS[(i >> 16) & 0xF], NAMES[(i >> 8) & 0xFF])
        strips[path] = max(strips.get(path, 1), (i >> 4) & 0xF)
    for path, frames in sorted(strips.items()):
        os.makedirs(os.path.join(OUT, os.path.dirname(path)), exist_ok=True)
        with open(os.path.join(OUT, path), 'wb') as f:
            f.write(png(16 * frames, 16))


if __name__ == '__main__':
    main()
