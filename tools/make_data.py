#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources: /seq.bin (scenes and image-id lists),
/L1.dat../L30.dat (levels) and /snd/*.wav (placeholder sounds: short silence).
Run from the project root: python3 tools/make_data.py"""
import os
import struct

OUT = os.path.join(os.path.dirname(__file__), "..", "src", "main", "resources")

# Scene: (id, type, title text, left soft-key text, right soft-key text, start row, entries).
# Types: 0 list, 1 paged text (entry 0's label), 2 yes/no question (entry 0 no, entry 1 yes),
# 3 high scores, 5 level select, 6 text entry. Entry: (label text, command or flag, argument,
# condition). Commands (GameScreen.runCommand): 0 push and enter scene, 1 setState, 2 sound
# toggle, 4 resume, 5 quit to the main menu, 6 show text, 20 open the catalog URL, 21 back;
# lobby (MainMenuScreen): 10 open the lobby URL and quit, 11 the selected list's scores (the row's
# label is the list), 12 all scores, 17 name entry (argument 83), 22 send the score (1 yes, 0 no).
# Flags: 8 a row that cannot be selected, 9 a value row (argument: 0 level, 1 world, 2 volume).
# Conditions (GameScreen.filterEntries): 1 progress, 3 lobby reachable, 8 catalog URL set,
# 11 level select open, 14 not unlocked, 16 the second set is next.
NONE = -1
SCENES = [
    (0, 0, 30, 3, NONE, 0, [(20, 1, 52, 1), (34, 1, 52, 16), (31, 0, 16, 0), (32, 0, 9, 11), (33, 0, 14, 14),
                            (22, 0, 10, 0), (17, 0, 22, 3), (35, 0, 2, 0), (36, 0, 5, 0), (37, 6, 50, 0),
                            (38, 20, 0, 8), (80, 10, 0, 3), (39, 0, 12, 0)]),
    (2, 0, 35, 3, 0, 0, [(2, 2, 0, 0), (42, 8, 0, 0), (0, 9, 2, 0), (41, 0, 4, 0)]),
    (3, 0, 40, 3, NONE, 0, [(19, 1, 70, 0), (18, 1, 70, 0)]),
    (4, 0, 41, 3, NONE, 0, [(5, 1, 71, 0), (6, 1, 71, 0), (7, 1, 71, 0), (8, 1, 71, 0), (9, 1, 71, 0)]),
    (5, 1, 36, NONE, NONE, 0, [(49, 0, 0, 0)]),
    (7, 0, 45, 3, NONE, 0, [(43, 4, 0, 0), (35, 0, 8, 0), (44, 5, 0, 0)]),
    (8, 0, 35, 3, 0, 0, [(2, 2, 0, 0), (42, 8, 0, 0), (0, 9, 2, 0)]),
    (9, 5, 32, 3, 0, 1, [(51, 8, 0, 0), (0, 9, 1, 0), (52, 8, 0, 0), (0, 9, 0, 0)]),
    (10, 3, 22, NONE, 0, 0, []),
    (12, 2, 46, 18, 19, 0, [(19, 21, 0, 0), (18, 1, 6, 0)]),
    (14, 6, 54, NONE, 0, 0, []),
    (16, 6, 53, NONE, 0, 0, []),
    # The online lobby (NetworkTask): 19 its score lists, 22 where the check-in and a new name
    # land (row 0 shows "Player:" and the name), 23 where name entry backs out to, 29 the question
    # whether to send the score.
    (19, 0, 76, 3, 0, 0, [(82, 11, 0, 0), (83, 11, 0, 0), (84, 11, 0, 0), (85, 12, 0, 0)]),
    (22, 0, 79, 3, NONE, 0, [(115, 17, 83, 0), (76, 0, 19, 0), (44, 21, 0, 0)]),
    (23, 0, 17, 3, NONE, 0, [(89, 17, 83, 0), (76, 0, 19, 0), (44, 21, 0, 0)]),
    (29, 2, 77, 18, 19, 0, [(19, 22, 0, 0), (18, 22, 1, 0)]),
]

# Image-id lists: 31 the splash logos, 32 the menus (loaded under the loading bar), 33 the board.
IMAGE_LISTS = {
    31: [12, 20],
    32: [42, 6, 62, 14, 21, 44, 45],
    33: [7, 8, 9, 10, 11, 13, 14, 15, 16, 17, 18, 19, 23, 35, 36, 39, 40, 46, 47, 57, 58, 59, 61, 63, 64, 81, 82],
}


def shorts(values):
    return b"".join(struct.pack("<h", v) for v in values)


def write_seq():
    blocks = {}
    for scene_id, kind, title, left, right, start, entries in SCENES:
        values = [scene_id, kind, title, left, right, len(entries), start]
        for entry in entries:
            values.extend(entry)
        blocks[scene_id] = shorts(values)
    for list_id, ids in IMAGE_LISTS.items():
        blocks[list_id] = shorts(ids)
    count = max(blocks) + 1
    table = b""
    body = b""
    for index in range(count):
        # the offset is counted from the end of this table entry
        table += struct.pack(">i", 4 * (count - index - 1) + len(body))
        data = blocks.get(index, b"")
        body += struct.pack(">i", len(data)) + data
    with open(os.path.join(OUT, "seq.bin"), "wb") as f:
        f.write(struct.pack(">i", count) + table + body)


# A level: gem kind count, time in units of 720 frames, difficulty, then 8 rows of 8 cells.
# Cell: low 3 bits the kind (0 off the board, 1 a gem, 2 and up locked for that many matches),
# 8 the second lock look; high bits start the gem's flags (0x40 one extra match, 0x80 two).
def level(number):
    rows = [[1] * 8 for _ in range(8)]
    if number % 5 == 2:  # cut corners
        for r, c in ((0, 0), (0, 7), (7, 0), (7, 7)):
            rows[r][c] = 0
    if number % 5 == 3:  # a gap in the middle of row 0
        rows[0][3] = rows[0][4] = 0
    if number >= 3:
        rows[6][2] = 2
        rows[6][5] = 2 | 8 if number >= 4 else 2
    if number >= 5:
        rows[2][1] = 0x40 | 1
    if number >= 6:
        rows[2][6] = 0x80 | 1
    kinds = 4 if number <= 5 else 5
    time = 5 if number <= 10 else 4
    difficulty = 0 if number == 1 else min(2 + number // 10, 4)
    return bytes([kinds, time, difficulty] + [cell for row in rows for cell in row])


def write_levels():
    # 25 levels for the two worlds, which share the files, then the second set's 5
    for number in range(1, 31):
        with open(os.path.join(OUT, "L%d.dat" % number), "wb") as f:
            f.write(level(number if number <= 25 else number - 25))


def write_sounds():
    os.makedirs(os.path.join(OUT, "snd"), exist_ok=True)
    samples = b"\x80" * 800  # 0.1 s of silence, 8 kHz, 8 bits, mono
    wav = b"RIFF" + struct.pack("<I", 36 + len(samples)) + b"WAVEfmt " + struct.pack(
        "<IHHIIHH", 16, 1, 1, 8000, 8000, 1, 8) + b"data" + struct.pack("<I", len(samples)) + samples
    for sound in (0, 1, 3, 4, 5, 6, 7, 8, 9, 10):
        with open(os.path.join(OUT, "snd", "%d.wav" % sound), "wb") as f:
            f.write(wav)


if __name__ == "__main__":
    write_seq()
    write_levels()
    write_sounds()
