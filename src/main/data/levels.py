"""The 50 campaign levels, the maps (one per stage, the last also for endless mode), the name-entry
keys, and the resource offsets of file i that point at the maps."""

import struct

# [seconds, pass score, expert score, allowed orders (bit j = order j + 2), ms between customers,
#  customer types (bit j = type 5 + j)]
LEVELS = [
    [45, 40, 120, 1, 15000, 1], [60, 80, 160, 1, 14800, 1], [62, 160, 320, 5, 14600, 3],
    [64, 160, 320, 21, 14400, 3], [66, 160, 320, 23, 14200, 3], [68, 160, 320, 23, 14000, 3],
    [70, 160, 320, 23, 13800, 3], [72, 190, 380, 31, 13600, 3], [74, 190, 380, 31, 13400, 3],
    [76, 190, 380, 31, 13200, 3],
    [78, 190, 380, 63, 13000, 7], [80, 220, 440, 63, 12800, 7], [82, 220, 440, 127, 12600, 7],
    [84, 220, 440, 127, 12400, 7], [86, 220, 440, 127, 12200, 7], [88, 250, 510, 127, 12000, 7],
    [90, 250, 510, 127, 11800, 7], [92, 250, 510, 127, 11600, 7], [94, 250, 510, 127, 11400, 7],
    [96, 250, 510, 127, 11200, 7],
    [98, 250, 510, 255, 11000, 15], [100, 280, 570, 255, 10800, 15], [102, 280, 570, 255, 10600, 15],
    [104, 280, 570, 255, 10400, 15], [106, 280, 570, 255, 10200, 15], [108, 280, 570, 255, 10000, 15],
    [110, 320, 640, 255, 9800, 15], [112, 320, 640, 255, 9600, 15], [114, 320, 640, 255, 9400, 15],
    [116, 320, 640, 255, 9200, 15],
    [118, 320, 640, 255, 9000, 31], [120, 320, 640, 255, 8800, 31], [122, 350, 700, 255, 8600, 31],
    [124, 350, 700, 255, 8400, 31], [126, 350, 700, 255, 8200, 31], [128, 350, 700, 255, 8000, 31],
    [130, 350, 700, 255, 7800, 31], [132, 380, 760, 255, 7600, 31], [134, 380, 760, 255, 7400, 31],
    [136, 380, 760, 255, 7200, 31],
    [138, 380, 760, 255, 7000, 63], [140, 380, 760, 255, 6800, 63], [142, 380, 760, 255, 6600, 63],
    [144, 410, 830, 255, 6400, 63], [146, 410, 830, 255, 6200, 63], [148, 410, 830, 255, 6000, 63],
    [150, 410, 830, 255, 5800, 63], [152, 410, 830, 255, 5600, 63], [154, 440, 890, 255, 5400, 63],
    [156, 440, 890, 255, 5200, 63],
]

# Map cells: ground | tile type << 8 | decoration << 16 | overlay << 24, row by row. Tile types: 1 seat,
# 2..6 stations of families 2..6, 7 register, 8 coffee, 9 charm, 10 door, 17 shop start (shoes),
# 18..20 helpers, 21..26 seat and stations for sale, 27..29 specials. Decoration 1 is an invisible
# blocker that keeps the path search within its node pool.
FLOOR = 1
BLOCKER = 1
STAGE1 = {(1, 0): 10, (1, 6): 7, (4, 1): 1, (6, 1): 1, (8, 1): 21, (4, 4): 2, (7, 4): 3, (10, 4): 22,
          (4, 7): 4, (7, 7): 23, (10, 7): 24, (12, 2): 8, (0, 8): 9, (0, 5): 17, (12, 5): 18,
          (12, 6): 19, (12, 8): 20}
STAGE2 = {(1, 0): 10, (1, 6): 7, (4, 1): 1, (6, 1): 1, (8, 1): 1, (10, 1): 21, (4, 4): 2, (7, 4): 3,
          (10, 4): 5, (13, 4): 22, (4, 7): 4, (7, 7): 23, (10, 7): 25, (13, 7): 24, (15, 2): 8,
          (0, 8): 9, (0, 5): 17, (15, 5): 18, (15, 6): 19, (15, 8): 20, (14, 0): 27, (15, 0): 28}
STAGE3 = {(1, 0): 10, (1, 6): 7, (4, 1): 1, (6, 1): 1, (8, 1): 1, (10, 1): 21, (12, 1): 21, (4, 4): 2,
          (7, 4): 3, (10, 4): 5, (13, 4): 22, (16, 4): 25, (4, 7): 4, (7, 7): 23, (10, 7): 6,
          (13, 7): 24, (16, 7): 26, (18, 2): 8, (0, 8): 9, (0, 5): 17, (18, 5): 18, (18, 6): 19,
          (18, 8): 20, (17, 0): 27, (18, 0): 28}
STAGE4 = dict(STAGE3)
STAGE4[(16, 0)] = 29
BIG = {(1, 0): 10, (1, 6): 7, (4, 1): 1, (6, 1): 1, (8, 1): 1, (10, 1): 21, (12, 1): 21, (14, 1): 21,
       (4, 4): 2, (7, 4): 3, (10, 4): 5, (13, 4): 22, (16, 4): 23, (19, 4): 25, (4, 7): 4, (7, 7): 6,
       (10, 7): 24, (13, 7): 26, (21, 2): 8, (0, 8): 9, (0, 5): 17, (21, 5): 18, (21, 6): 19,
       (21, 8): 20, (20, 0): 27, (21, 0): 28, (19, 0): 29}


def _bottom_blockers(cols, rows):
    columns = list(range(0, cols - 2, 3))
    if columns[-1] + 3 < cols:
        columns.append(cols - 3)
    return [(c, rows - 1) for c in columns]


# (name, columns, rows, tiles, blockers, first row of the empty band or None)
MAPS = [
    ('stage 1', 13, 15, STAGE1, _bottom_blockers(13, 15), 9),
    ('stage 2', 16, 15, STAGE2, _bottom_blockers(16, 15), 9),
    ('stage 3', 19, 15, STAGE3, _bottom_blockers(19, 15), 9),
    ('stage 4', 19, 15, STAGE4, _bottom_blockers(19, 15), 9),
    ('stage 5 and endless', 22, 14, BIG, [(15, 13), (18, 13)], None),
]
MAP_START = 1290                 # maps are stored from here, back to back
MAP_ART_START = 7124            # three 25-int sprite records for the map drawing
# Sprite bases: ground, -, overlay, -, decoration and its last value, decorations drawn first (none),
# shifted decorations (none), the decoration drawn with the overlays (the blockers), -, and the
# brightness while time is up.
MAP_ART = [11, 0, 11, 0, 309, 1, 2, 1, -1, -1, -1, 309, 0, 0, 0, 0, 16384, 16384] + [0] * 7

# Name entry: digit key d types nameKeyChars[nameKeyStarts[d]..nameKeyStarts[d+1]), one after another
# on repeated presses.
NAME_KEYS = [" 0", ".,-!?1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"]


def ints(values):
    return b''.join(struct.pack('>i', v) for v in values)


def _cells(cols, rows, tiles, blockers, band):
    out = []
    for row in range(rows):
        for col in range(cols):
            ground = FLOOR if band is None or row < band else 0
            value = ground | tiles.get((col, row), 0) << 8
            if (col, row) in blockers:
                value |= BLOCKER << 16
            out.append(value)
    return out


def _maps():
    """(offset, bytes) per map, in MAPS order."""
    out, pos = [], MAP_START
    for name, cols, rows, tiles, blockers, band in MAPS:
        assert cols * rows <= 336, name
        data = ints(_cells(cols, rows, tiles, blockers, band))
        out.append((pos, data))
        pos += len(data)
    assert pos <= 7114
    return out


def blob_parts():
    starts = [0]
    for name, cols, rows, tiles, blockers, band in MAPS + MAPS[-1:]:   # map 6 (endless) is map 5 again
        starts.append(starts[-1] + cols * rows)
    name_chars = ''.join(NAME_KEYS).encode('ascii')
    name_starts = [0]
    for group in NAME_KEYS:
        name_starts.append(name_starts[-1] + len(group))
    return [
        (0, name_chars.ljust(51, b'\0')),
        (51, bytes(name_starts)),
        (62, ints(starts)),
        (90, ints([v for row in LEVELS for v in row])),
        (7114, bytes([v for name, cols, rows, *rest in MAPS for v in (cols, rows)])),
    ] + _maps() + [(MAP_ART_START + 100 * i, ints(MAP_ART)) for i in range(3)]


def map_offsets():
    """Resource offsets [6 + 3v .. 8 + 3v] = (blob, offset, length) of map variant v."""
    maps = _maps()
    variants = {4: maps[0], 5: maps[1], 7: maps[2], 6: maps[3], 8: maps[4], 13: maps[4]}
    for i, v in enumerate((10, 11, 12)):
        variants[v] = (MAP_ART_START + 100 * i, bytes(100))
    return [(6 + 3 * v, [0, offset, len(data)]) for v, (offset, data) in sorted(variants.items())]
