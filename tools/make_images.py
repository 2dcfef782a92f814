#!/usr/bin/env python3
"""Writes placeholder images src/main/resources/img/0.png .. 82.png: one flat colour each, with a
1-pixel darker border, sized for the way the code draws that image id (screen 176x220, 22-pixel
tiles). Colours are "#rrggbb", or "#rrggbbaa" for a see-through overlay.
Run from anywhere: python3 tools/make_images.py"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources", "img")

IMAGES = [
    # Board backdrop tiles (bgImageIds), tiled every 64 pixels above boardBottomY.
    (0, 64, 64, "#202850"), (1, 64, 64, "#203c28"), (2, 64, 64, "#402040"),
    (3, 64, 64, "#483020"), (4, 64, 64, "#203c44"),
    # Menu background, drawn at 0,0 over the whole screen.
    (6, 176, 220, "#302038"),
    # Burst of a cleared kind-10 gem: 3 frames of 22, picked by animStep.
    (7, 66, 22, "#ff8000"),
    # Board cursor, drawn half a tile right/down of the cell; one frame (slideOffset stays 0).
    (8, 12, 12, "#00ff00c0"),
    # Lock overlays (9 normal, 46 kind with flag 8): 4 frames of 22, drawn over the gem.
    (9, 88, 22, "#a0a0a090"), (46, 88, 22, "#6060ff90"),
    # Cell marks under the gem (10 flag 0x80, 35 flag 0x20), one cell each.
    (10, 22, 22, "#ffd040"), (35, 22, 22, "#a08040"),
    # Hint pointer over a cell: 10 frames of tileSize (timer 0..-9).
    (11, 220, 22, "#ffffff80"),
    # Splash logos, centred on white (GameScreen.dialogColors).
    (12, 120, 60, "#c03020"), (20, 120, 60, "#2040c0"),
    # Gems: tileSize = height of 15. Frame 0 at rest, frames 1..3 while clearing (animStep+1).
    # Each frame leaves a see-through margin, so the cell's mark (10, 35) shows around the gem.
    (13, 88, 22, "#707070", 3),  # kind 10, the penalty gem
    (15, 88, 22, "#e02020", 3), (16, 88, 22, "#20c020", 3), (17, 88, 22, "#2060ff", 3),
    (18, 88, 22, "#f0e020", 3), (19, 88, 22, "#d020d0", 3),
    # Kind 12 bonus gem, and also the menu selector arrows: 6 frames of its height (frameOrder).
    (14, 132, 22, "#20e0e0"),
    # Value-row arrows: only the top half is drawn, left half (right arrow) and right half (left).
    (21, 24, 24, "#ffc040"),
    # Story screen: backgrounds per level group at 0,0 (text starts at their height + 10), and
    # 23 drawn right under them; 23 must reach the screen bottom, as nothing else clears there.
    (48, 176, 60, "#402020"), (49, 176, 60, "#203040"), (50, 176, 60, "#204020"),
    (51, 176, 60, "#403020"), (52, 176, 60, "#302040"), (53, 176, 60, "#204040"),
    (54, 176, 60, "#404020"), (55, 176, 60, "#402030"), (56, 176, 60, "#283848"),
    (23, 176, 160, "#181820"),
    # Themes 0..4, one hue each: 5/65/73/69/77 level-won title (centred), 24/68/76/72/80 pause
    # banner (at y 18, above two text lines and the menu rows at y 80), 22/66/74/70/78 no-moves
    # and 41/67/75/71/79 time-up messages (centred over the board).
    (5, 140, 40, "#3050c0"), (24, 140, 30, "#2040a0"), (22, 140, 40, "#4060d0"), (41, 140, 40, "#5070e0"),
    (65, 140, 40, "#30a040"), (68, 140, 30, "#208030"), (66, 140, 40, "#40b050"), (67, 140, 40, "#50c060"),
    (73, 140, 40, "#9030b0"), (76, 140, 30, "#702090"), (74, 140, 40, "#a040c0"), (75, 140, 40, "#b050d0"),
    (69, 140, 40, "#c07020"), (72, 140, 30, "#a05010"), (70, 140, 40, "#d08030"), (71, 140, 40, "#e09040"),
    (77, 140, 40, "#20a0a0"), (80, 140, 30, "#108080"), (78, 140, 40, "#30b0b0"), (79, 140, 40, "#40c0c0"),
    # Level intro per 5 levels: header (25..33) and, drawn over it clipped to quarters of its
    # height as progress, body (26..34); each pair must be the same size.
    (25, 120, 80, "#503010"), (26, 120, 80, "#e0a040"), (27, 120, 80, "#105030"), (28, 120, 80, "#40e0a0"),
    (29, 120, 80, "#301050"), (30, 120, 80, "#a040e0"), (31, 120, 80, "#501030"), (32, 120, 80, "#e040a0"),
    (33, 120, 80, "#103050"), (34, 120, 80, "#40a0e0"),
    # Board pattern under the gems, covering 2x2 cells.
    (36, 44, 44, "#303848"),
    # Timer bar under the board: 59 segment (x5), 39 end, 40 clock icon (square: its height is
    # used as a width when centring); 63/64/81 the same while flashing.
    (59, 20, 8, "#40c040"), (39, 8, 8, "#208020"), (40, 16, 16, "#e0e0e0"),
    (63, 20, 8, "#ff3030"), (64, 8, 8, "#c02020"), (81, 16, 16, "#ff8080"),
    # Loading screen, centred under the progress bar; full screen, as nothing clears behind it.
    (42, 176, 220, "#302018"),
    # Dialog next/previous page icons; previous sits in the 4-pixel margin above the text.
    (44, 8, 4, "#ffff00"), (45, 8, 4, "#ffff00"),
    # Particles: frames of width x width stacked vertically, 5 frames.
    (47, 4, 20, "#ffe080"),
    # Gem flags 0x80 (57) and 0x40 (58): a bar over the top of the gem, 4 frames of 22.
    (57, 88, 6, "#ffffff"), (58, 88, 6, "#ff80ff"),
    # Below the board (x every 64): its height must be 220 - 8*22 = 44.
    (61, 64, 44, "#281828"),
    # Dialog frame at 13,51; text area (w-50)x(h-50) at 38,76; leaves 19 pixels for soft keys.
    (62, 150, 150, "#283050"),
    # Texture of the pause backdrop, tiled by its own size.
    (82, 16, 16, "#202030"),
]
UNUSED = [37, 38, 43, 60]  # nothing draws these (37, 38, 60 are font glyph ids, ignored by Font)


def png(width, height, rgba, inset=0):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    edge = tuple(c * 3 // 5 for c in rgba[:3]) + rgba[3:]
    rows = b""
    for y in range(height):
        if y == 0 or y == height - 1:
            line = bytes(edge) * width
        else:
            line = bytes(edge) + bytes(rgba) * (width - 2) + bytes(edge)
        if inset:  # frames of height x height, clear within inset pixels of their edges
            clear = y < inset or y >= height - inset
            line = b"".join(b"\0\0\0\0" if clear or not inset <= x % height < height - inset else bytes(rgba)
                            for x in range(width))
        rows += b"\0" + line
    header = struct.pack(">IIBBBBB", width, height, 8, 6, 0, 0, 0)  # 8-bit RGBA
    return b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", header) + chunk(b"IDAT", zlib.compress(rows, 9)) + chunk(b"IEND", b"")


def colour(text):
    values = tuple(int(text[i:i + 2], 16) for i in range(1, len(text), 2))
    return values if len(values) == 4 else values + (255,)


if __name__ == "__main__":
    table = IMAGES + [(i, 8, 8, "#808080") for i in UNUSED]
    ids = sorted(row[0] for row in table)
    assert ids == list(range(83)), "ids 0..82 must each appear once"
    os.makedirs(OUT, exist_ok=True)
    for image_id, width, height, text, *inset in table:
        with open(os.path.join(OUT, "%d.png" % image_id), "wb") as f:
            f.write(png(width, height, colour(text), *inset))
    print("wrote %d images to %s" % (len(table), os.path.normpath(OUT)))
