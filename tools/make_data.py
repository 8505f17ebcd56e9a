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

def dialogue(pre, post):
    """A dialogue script: short 3069, block 0 (before the scene), block 1 (after it).
    Commands: ("portrait", n) or ("portrait", -1) to hide it; ("text", title, body);
    ("wait", ms); ("fire",); ("scramble", letters, answer, message)."""
    def block(marker, commands):
        out = struct.pack(">Bh", marker, len(commands))
        for command in commands:
            kind, args = command[0], command[1:]
            if kind == "portrait":
                out += struct.pack(">Bh", 2, args[0])
            elif kind == "text":
                out += b"\3" + utf(args[0]) + utf(args[1])
            elif kind == "wait":
                out += struct.pack(">Bi", 4, args[0])
            elif kind == "fire":
                out += b"\5"
            else:
                out += b"\6" + b"".join(utf(a) for a in args)
        return out
    return struct.pack(">h", 3069) + block(0, pre) + block(1, post)

def scene(objects):
    """A scene pack: entry 0 the level stream, entry 1 the tiles (map, then the objects' pieces).
    objects: (name, plural, [group, ...]) where a group is a list of pieces (x, y, w, h) on the
    map, so an object in several pieces is one group of several pieces, and an object listed
    several times has several groups. Slot 0 is never listed, so it stays empty."""
    frames = [(400, 480, 0x2a3a2a)]
    groups, slots = [], [("Nothing", "", [])]
    colours = [0xc04040, 0x40a0c0, 0xc0c040, 0xa040c0, 0x40c060, 0xe08030, 0x8080e0, 0xe0e0e0]
    for number, (name, plural, pieces_of_groups) in enumerate(objects):
        indices = []
        for pieces in pieces_of_groups:
            tiles = []
            for x, y, w, h in pieces:
                frames.append((w, h, colours[number % len(colours)], x, y))
                tiles.append(len(frames) - 1)
            groups.append(tiles)
            indices.append(len(groups) - 1)
        slots.append((name, plural, indices))
    level = struct.pack(">ii", 0, len(groups))
    for tiles in groups:
        level += struct.pack(">B", len(tiles)) + b"".join(struct.pack(">i", t) for t in tiles)
    level += struct.pack(">i", len(slots))
    for name, plural, indices in slots:
        level += utf(name) + utf(plural) + b"\0" + struct.pack(">i", len(indices))
        level += b"".join(struct.pack(">i", i) for i in indices)
    return [level, sprites(frames)]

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
    # 5120 play UI: cursor (origin at its hotspot), bottom bar
    5: [sprites([(11, 11, 0xffffff, -5, -5), (240, 18, 0x202020)])],
    # 6144 the keys of a scene
    6: [strings([
        "Arrows or 2, 4, 6, 8: move the cursor\n"
        "5 or fire: find the object under the cursor\n"
        "1, 3, 7, 9: scroll the view\n"
        "0: use a hint\n"
        "Left soft key: show or hide the list\n"
        "Right soft key: the menu"])],
    # 9216 dialogue frame: background, next-page arrow, end arrow
    9: [sprites([(240, 320, 0x102030), (10, 10, 0xe0e0e0), (10, 10, 0xe0c040)])],
    # 10240 scramble board and letter tile
    10: [sprites([(180, 140, 0x103010), (18, 20, 0x606070)])],
}

PORTRAITS = sprites([(100, 100, 0x806050, -50, 0), (100, 100, 0x506080, -50, 0)])

# The episode: dialogue packs 20480 + 1024 n (entry 1 script, entry 2 portraits) and scene
# packs 24576 + 1024 n (entry 0 level, entry 1 tiles), one of each for the four scenes.
DIALOGUES = [
    dialogue([("portrait", 0),
              ("text", "Chief",
               "Good morning, detective. Sorry to call you in so early, but the museum was "
               "broken into last night and the night guard saw nothing at all. Nothing is "
               "missing from the great hall, and yet every display case there has been "
               "opened and closed again. Whoever did this knew the building, knew the guard's "
               "rounds and knew where the keys are kept. I want you to go through the "
               "storeroom first: that is where the thief came in, through the loading door "
               "at the back, and where anything left behind will still be lying. Look closely "
               "at everything. The smallest thing out of place may tell us who was here, and "
               "what they were really after. Take your time, but not too much of it: the "
               "cleaners come in at nine, and after that the room will be no use to us."),
              ("text", "Chief", "One more thing: the guard found a note in code."),
              ("scramble", "TSNEMEBA", "BASEMENT", "Meet me in the basement at midnight")],
             [("portrait", 0),
              ("text", "Chief", "A torn map and a set of keys. So the thief planned to come back.")]),
    dialogue([("portrait", 1),
              ("text", "Guard", "The note was pushed under the office door last night.")],
             [("portrait", 1),
              ("text", "Guard", "The basement it is, then. Mind the stairs.")]),
    dialogue([("portrait", 0),
              ("text", "Chief", "The basement has not been cleaned in years. Search it well.")],
             [("portrait", 0),
              ("text", "Chief", "Footprints in the dust lead to the old boiler room.")]),
    dialogue([("portrait", 1),
              ("text", "Guard", "This is the boiler room. Nobody comes down here any more.")],
             [("portrait", 1),
              ("text", "Guard", "Then the thief hid here all along. The case is closed.")]),
]

SCENES = [
    scene([("Key", "", [[(40, 60, 24, 20)]]),
           ("Lamp", "", [[(300, 90, 24, 30)]]),
           ("Book", "", [[(150, 380, 30, 22)]]),
           ("Torn Map", "", [[(60, 300, 20, 20), (90, 320, 20, 20), (120, 296, 20, 20)]]),
           ("Coin", "", [[(330, 400, 20, 20)], [(250, 200, 20, 20)], [(20, 440, 20, 20)]])]),
    scene([("Glove", "", [[(200, 50, 22, 20)]]),
           ("Candle", "", [[(350, 300, 20, 30)], [(120, 330, 20, 30)]]),
           ("Rope", "", [[(30, 200, 36, 20)]]),
           ("Broken Cup", "", [[(260, 420, 20, 20), (290, 430, 20, 20)]])]),
    scene([("Shoe", "", [[(100, 100, 26, 20)]]),
           ("Bottle", "", [[(320, 60, 20, 30)]]),
           ("Ladder", "", [[(200, 250, 20, 40)]]),
           ("Box", "Boxes", [[(50, 400, 24, 24)], [(350, 420, 24, 24)]])]),
    scene([("Wrench", "", [[(60, 80, 30, 20)]]),
           ("Blanket", "", [[(280, 300, 40, 26)]]),
           ("Torch", "", [[(180, 420, 20, 28)]]),
           ("Photo", "", [[(330, 150, 20, 20), (360, 170, 20, 20)]])]),
]

for n in range(4):
    FILES[20 + n] = [b"", DIALOGUES[n], PORTRAITS]
    FILES[24 + n] = SCENES[n]

def main():
    folder = sys.argv[1] if len(sys.argv) > 1 else "target/classes"
    os.makedirs(folder, exist_ok=True)
    for number, entries in FILES.items():
        with open(os.path.join(folder, "%d.pak" % number), "wb") as f:
            f.write(pack(entries))

if __name__ == "__main__":
    main()
