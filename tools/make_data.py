#!/usr/bin/env python3
"""Writes the game's data files ("<file>.pak") into the folder given (default target/classes).

Every picture is a blank placeholder: each frame is a flat-coloured rectangle of its size.
A pack is big-endian: int count, then count x (int length, bytes). Resource id = file * 1024 + entry.
Entry kinds: sprite set = short n, n x 10 shorts (originX, originY, srcX, srcY, width, height,
hitX, hitY, hitW, hitH), then the atlas PNG; string table = short n, n x UTF; font = int face,
int style, int size, int colour (a device font that the game renders its glyphs from).
"""
import os, struct, sys, zlib

def png(width, height, rects):
    """An RGB PNG of width x height, black, with each (x, y, w, h, colour) rectangle filled."""
    rows = [bytearray(width * 3) for _ in range(height)]
    for x, y, w, h, colour in rects:
        pixel = bytes(((colour >> 16) & 255, (colour >> 8) & 255, colour & 255))
        for row in rows[y:y + h]:
            row[x * 3:(x + w) * 3] = pixel * w
    raw = b"".join(b"\0" + bytes(row) for row in rows)
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))

def sprites(frames):
    """frames: (width, height, colour[, originX, originY[, hit box]]); laid out left to right."""
    out = struct.pack(">h", len(frames))
    x, rects = 0, []
    for frame in frames:
        w, h, colour = frame[:3]
        ox, oy = frame[3:5] if len(frame) > 3 else (0, 0)
        hit = frame[5] if len(frame) > 5 else (0, 0, w, h)
        out += struct.pack(">10h", ox, oy, x, 0, w, h, *hit)
        rects.append((x, 0, w, h, colour))
        x += w
    return out + png(max(x, 1), max(f[1] for f in frames), rects)

def utf(text):
    data = text.encode("utf-8")
    return struct.pack(">H", len(data)) + data

def strings(texts):
    return struct.pack(">h", len(texts)) + b"".join(utf(t) for t in texts)

def font(face, style, size, colour):
    return struct.pack(">iiii", face, style, size, colour)

def pack(entries):
    return struct.pack(">i", len(entries)) + b"".join(struct.pack(">i", len(e)) + e for e in entries)

# Device font values: face 0 system; style 0 plain, 1 bold; size 8 small, 0 medium, 16 large.
FILES = {
    # 1024 intro logo, 1025 title picture
    1: [sprites([(160, 90, 0x304060)]), sprites([(240, 320, 0x203050)])],
    # 2048 menu art: backdrop, header, tab pieces (body, cap) normal / selected / pressed,
    # top-rank badge, "new" marker
    2: [sprites([(240, 320, 0x101828), (240, 40, 0x283850), (200, 24, 0x384868),
                 (200, 24, 0x6070a0), (200, 24, 0x5060a0), (8, 24, 0x6070a0),
                 (8, 24, 0x5060a0), (8, 24, 0x384868), (1, 1, 0), (1, 1, 0), (1, 1, 0),
                 (32, 32, 0xc0a030), (24, 12, 0xc03030)])],
    # 3072 menu icons: loading background, left / right arrows, up / down arrows;
    # 3073-3076 fonts for styles 2, 3, 0 and 1, 4
    3: [sprites([(240, 320, 0x182030), (8, 12, 0xe0e0e0), (8, 12, 0xe0e0e0),
                 (12, 8, 0xe0e0e0), (12, 8, 0xe0e0e0)]),
        font(0, 1, 0, 0xffe060), font(0, 1, 0, 0xffffff), font(0, 0, 8, 0xffffff),
        font(0, 0, 8, 0xa0e0ff)],
    # 4096 help texts
    4: [strings([
        "Find the hidden objects listed on each scene before the clock runs out.\n"
        "Move the cursor with the arrow keys or 2, 4, 6 and 8, and press 5 or fire on an object "
        "to find it. Keys 1, 3, 7 and 9 scroll the view.\n"
        "The list shows what is left to find. Open or hide it with the List soft key; the "
        "options decide whether it pops up by itself and moves out of the cursor's way.\n"
        "Press 0 for a hint: the view goes to an object and it pulses. Each scene has only a "
        "few hints.\n"
        "A wrong guess shakes the scene and costs points, and so does each hint. The faster "
        "you finish, the higher your score.\n"
        "Between scenes the story goes on in dialogues. Some of them hold a coded message: "
        "move along the letters with 4 and 6, place one with 5, and take the last one back "
        "with Erase. A hint shows the first letters of the answer.\n"
        "At the end of a case its scenes are added up into a rank.",
        "A detective story told in dialogues, hidden-object scenes and coded messages.",
        "",
        "Game design, art, story and programming by the game's makers."])],
}

def main():
    folder = sys.argv[1] if len(sys.argv) > 1 else "target/classes"
    os.makedirs(folder, exist_ok=True)
    for number, entries in FILES.items():
        with open(os.path.join(folder, "%d.pak" % number), "wb") as f:
            f.write(pack(entries))

if __name__ == "__main__":
    main()
