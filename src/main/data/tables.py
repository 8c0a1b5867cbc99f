"""The b0 tables read at fixed offsets: customers, orders, tips, colours, prices, endless-mode
events, and the shapes and offsets the style card and the units are drawn with."""

import struct


def ints(values):
    return b''.join(struct.pack('>i', v) for v in values)


def signed_bytes(values):
    return bytes(v & 255 for v in values)


# Orders 1..11 -> station family (orderFamily). Order 10 is paying at the register (family 7),
# order 11 is leaving by the door (10). Family 2: order 2; 3: orders 3-5; 4: 6; 5: 7-8; 6: 9.
ORDER_FAMILY = [1, 2, 3, 3, 3, 4, 5, 5, 6, 7, 10]

# Per customer type 5..10, the order sets it may ask for: bit k = order k + 2 (pay is always added).
ORDER_MASKS = [
    [0x05, 0x15, 0x15, 0x07, 0x0D, 0x25, 0x45, 0x81, 0x95, 0x17, 0x11, 0x65],   # type 5: all with order 2
    [0x04, 0x05, 0x15, 0x54, 0x0D, 0x24, 0x84, 0x1C, 0x06, 0x45, 0x14, 0xA4],   # type 6
    [0x01, 0x05, 0x11, 0x13, 0x0B, 0x31, 0x41, 0x85, 0x15, 0x17, 0x25, 0x51],   # type 7
    [0x14, 0x1F, 0x15, 0x35, 0x55, 0x95, 0x0F, 0x05, 0x74, 0xF5, 0x16, 0x1D],   # type 8
    [0x04, 0x14, 0x44, 0x84, 0x0C, 0x24, 0x06, 0x54, 0x05, 0xC4, 0x34],         # type 9
    [0x05, 0x07, 0x0D, 0x25, 0x45, 0x85, 0x15, 0x27, 0x4D, 0xAD, 0xFF],         # type 10
]

# Customer types 5..10: start mood (16384 a level), seconds per mood level, tip class, walk speed %,
# the five style options and the start style (0..11), the five patterns and the start pattern (0..7).
CUSTOMERS = [
    [81920, 12, 1, 100, 0, 1, 2, 3, 4, 5, 0, 1, 2, 3, 4, 5],
    [81920, 12, 2, 90, 6, 7, 8, 9, 10, 11, 0, 1, 2, 3, 4, 6],
    [65536, 10, 2, 110, 0, 2, 4, 6, 8, 10, 1, 2, 3, 4, 5, 7],
    [81920, 14, 3, 80, 1, 3, 5, 7, 9, 11, 2, 3, 4, 5, 6, 0],
    [65536, 11, 3, 100, 7, 8, 9, 10, 11, 6, 3, 4, 5, 6, 7, 1],
    [81920, 10, 4, 120, 0, 1, 2, 3, 4, 11, 0, 2, 4, 6, 7, 5],
]

# Tip percent by tip class 1..4 and mood level 1..5.
TIPS = [0, 5, 10, 20, 30, 0, 10, 20, 30, 40, 5, 10, 25, 40, 55, 10, 20, 30, 50, 70]


def _frames(first, idle_offset, walk, count):
    """idle, idle elsewhere, down first/count, up first/count, side first/count."""
    return [first, first + idle_offset, walk, count, walk + count, count, walk + 2 * count, count]


# Unit types 1..10: frames (sprite ids 193..251), two unused, shadow offset, body style, colour.
UNITS = [
    _frames(193, 0, 194, 2) + [0, 0, 0, 0, 0xFFFFFF],      # 1 the player
    [201, 201, 201, 1, 201, 1, 201, 1] + [0, 0, 0, 0, 0xFFFFFF],   # 2 coffee helper (200: not hired)
    [203, 203, 203, 1, 203, 1, 203, 1] + [0, 0, 0, 0, 0xFFFFFF],   # 3 wash helper
    [205, 205, 205, 1, 205, 1, 205, 1] + [0, 0, 0, 0, 0xFFFFFF],   # 4 dryer helper
] + [_frames(210 + 7 * t, 1, 212 + 7 * t, 1) + [0, 0, 0, t % 2, colour]
     for t, colour in enumerate([0x7A4A2A, 0x202020, 0xF0D070, 0xC83C28, 0x6B4226, 0x909090])]

# Station colours by family 1..6 (and one spare).
STATION_COLOURS = [0xA0A0A0, 0x60A0FF, 0xFF80C0, 0xFFC040, 0x80E080, 0xC080FF, 0xFFFFFF]

# Colour choices 0..5, two unused, trim choices 0..4 and the start trim, wheel choices 0..4 and start.
COLOURS = [0x202020, 0x7A4A2A, 0xF0D070, 0xC83C28, 0x3C64DC, 0xF070C0,
           0x808080, 0x808080,
           0xFFFFFF, 0xFFD700, 0xC0C0C0, 0x40C040, 0x8040C0, 0xE0E0E0,
           0xFF4040, 0xFF9900, 0xFFFF40, 0x40FF40, 0x40A0FF, 0xFFFFFF]

# Shop prices: per family 1..6 the unlock and the upgrade price, coffee levels 1..4, charm levels
# 1..4, shoes levels 1..3, helpers 18..20, specials 27..29.
PRICES = [200, 400, 600, 800, 500, 700, 600, 800, 700, 900, 800, 1000,
          250, 600, 1000, 1500,
          250, 600, 1000, 1500,
          500, 1000, 1500,
          1500, 2000, 2500,
          1500, 2000, 3000]


# Endless mode: (customers paid, event) and (score, event); events are kind << 24 | argument.
def _event(kind, arg=0):
    return kind << 24 | arg


def _stations(t1=0, t2=0, t3=0, t4=0, t5=0, t6=0):
    return _event(1, t1 | t2 << 3 | t3 << 6 | t4 << 9 | t5 << 12 | t6 << 15)


def _pace(seconds, types):
    return _event(2, seconds << 16 | types)


NEVER = (0x7FFFFFFF, 0)
BY_CUSTOMERS = [
    (1, _event(13, 1)), (3, _stations(3, 1, 1, 1)), (5, _event(12, 1)), (7, _pace(9, 0b11)), (9, _event(5)),
    (10, _stations(3, 1, 2, 1, 1)), (12, _event(6)), (14, _event(9)), (16, _pace(8, 0b111)),
    (19, _stations(4, 2, 2, 2, 1)), (22, _event(7)), (25, _event(10)), (28, _event(13, 2)),
    (31, _pace(7, 0b1111)), (34, _stations(4, 2, 2, 2, 2, 1)), (38, _event(8)), (42, _event(11)),
    (46, _event(12, 2)), (50, _pace(6, 0b111111)),
]
BY_SCORE = [
    (1500, _event(4, 1)), (3000, _event(3, 100)), (5000, _event(13, 3)), (7000, _event(12, 3)),
    (9000, _event(4, 2)), (12000, _event(3, 200)),
] + [NEVER] * 15


# Shapes: run lengths (skip, draw, skip, ...) across a canvas of a given width; 255 escapes a u16.
def _run(n):
    return [n] if n < 255 else [255, n >> 8, n & 255]


def rect(x, y, w, h, canvas):
    out, pos = [], 0
    for row in range(y, y + h):
        start = row * canvas + x
        out += _run(start - pos) + _run(w)
        pos = start + w
    return bytes(out)


def pack(shapes, size, count):
    """Shapes back to back, padded to size, and the count offsets that bound them."""
    data = b''.join(shapes)
    offsets = [0]
    for shape in shapes:
        offsets.append(offsets[-1] + len(shape))
    offsets += [offsets[-1]] * (count - len(offsets))
    assert len(data) <= size and len(offsets) == count
    return data + bytes(size - len(data)), offsets


SHIRTS, SHIRT_INDEX = pack([rect(9, 12, 11, 10, 29)] * 81, 2030, 82)      # over a unit, 29 wide
SHADES, SHADE_INDEX = pack([rect(21, 44, 41, 35, 83)] * 27, 3240, 28)     # style card, 83 wide
TRIMS, TRIM_INDEX = pack([rect(21, 44, 41, 6, 83)] * 27, 1506, 28)
WHEEL, WHEEL_INDEX = pack([rect(27, 64, 31, 25, 83), rect(31, 68, 23, 17, 83)], 330, 3)

PATTERN_PLACES = [26, 44] * 24                              # sprites 398..421 on the card
HEAD_PLACES = [31, 4, 31, 6, 31, 6, 31, 6] * 2              # sprites 431..438 on the card
ART_WINDOWS = [439, 21, 28] + [v for a in range(12) for v in (439 + a, 21, 28)]
# Sprite ids 193..208 and 210..251: x, y and height of the figure they stand in.
FRAME_PLACES = ([0, 14, 28] * 7 + [0, 0, 24] * 8 + [0, 0, 28]) + [0, 14, 28] * 42


def blob_parts():
    pair = lambda table: [v for p in table for v in p]
    masks = [b for group in ORDER_MASKS for b in group + [0]]
    assert len(masks) == 76
    return [
        (8572, ints(pair(BY_SCORE))),
        (8740, ints(pair(BY_CUSTOMERS))),
        (8892, bytes(masks)),
        (8968, bytes(ORDER_FAMILY)),
        (8979, ints(STATION_COLOURS)),
        (9007, ints([v for row in CUSTOMERS for v in row])),
        (9391, ints([v for row in UNITS for v in row])),
        (9911, signed_bytes(TIPS)),
        (9931, SHIRTS), (11961, ints(SHIRT_INDEX)),
        (12289, TRIMS), (13795, ints(TRIM_INDEX)),
        (13907, SHADES), (17147, ints(SHADE_INDEX)),
        (17259, WHEEL), (17589, ints(WHEEL_INDEX)),
        (17601, ints(PRICES)),
        (17817, ints(PATTERN_PLACES)),
        (18009, ints(HEAD_PLACES)),
        (18073, ints(ART_WINDOWS)),
        (18229, ints(FRAME_PLACES)),
        (18925, ints(COLOURS)),
    ]
