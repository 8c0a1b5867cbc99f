"""Palette p, sprite groups g0..g11 and the sprite shorts 299-765 of file i.

Every image is a blank placeholder: one flat colour (or transparent) at the size the layout needs.
All of them go in group 0, which init loads once and releaseImages never frees; groups 1..11 are
empty files. Logical sprite n is drawn from image dataTable[312 + n]; a copy made with a
transform code (1, 3: rotated; 4: mirrored) follows its base image."""

PALETTE = [
    0x101010, 0xFFFFFF, 0xFFE000, 0xFFC000, 0x808080, 0x304060, 0x805030, 0x40A0A0, 0x30A030, 0xA07850,  # 1-10
    0xE03030, 0x902020, 0xFF9020, 0xFFC890, 0x303030, 0xF0C090, 0xD09060, 0x8040C0, 0xD0A000, 0x20A0A0,  # 11-20
    0x806040, 0xE060A0, 0x3060E0, 0x206020, 0x202080, 0x802020, 0x808020, 0x208080, 0x602080, 0x00C0E0,  # 21-30
    0xFFFF80, 0xFF4040, 0xFF8000, 0xFF00FF, 0x2040A0, 0x60A0FF, 0x40FF40, 0x00FFFF, 0x404040, 0xFFFFA0,  # 31-40
    0xFF60C0, 0x4060FF, 0xE0E0E0, 0xA0A0C0, 0xC0D0FF, 0xFFB0B0, 0x603010]                              # 41-47
PALETTES = [PALETTE]
CLEAR = 0                      # palette index 0 is transparent

GLYPH_TALL, GLYPH_SMALL, GLYPH_DOT, GLYPH_DASH = 3, 4, 5, 6
MISSING = 'missing'

# (logical ids sharing the image, width, height, colour index, transform codes)
IMAGES = [
    ([0], 7, 9, 3, [1, 3, 4]),                                  # arrow, pointing right
    ([1], 24, 24, 4, []), ([2], 24, 24, 5, []),                 # award unlocked / locked
    ([GLYPH_TALL], 5, 9, 1, []), ([GLYPH_SMALL], 5, 6, 1, []),  # font glyphs
    ([GLYPH_DOT], 2, 2, 1, []), ([GLYPH_DASH], 4, 1, 1, []),
    ([11], 8, 1, 6, []), ([12], 9, 10, 7, []),                  # ground: floor line, wall
    ([13], 7, 4, 8, []),                                        # overlay: mat
    ([14], 5, 12, 9, []), ([15], 9, 20, 7, []), ([16], 18, 8, 10, []), ([17], 6, 6, 10, []),   # decor
    (list(range(193, 200)), 10, 14, 12, [4]),                   # player frames
    ([200, 202, 204, 206], 14, 24, 14, [4]),                    # helpers not yet hired
    ([201, 203, 205, 207], 14, 24, 13, [4]),                    # helpers
    ([208], 12, 14, 11, [4]),                                   # player torso
    ([209], 12, 3, 15, []),                                     # shadow
] + [(list(range(210 + 7 * t, 217 + 7 * t)), 10, 14, 18 + t, [4]) for t in range(6)] + [   # customers
    ([252, 253, 254], 10, 14, 16, [4]), ([255, 256, 257], 10, 14, 17, [4]),   # bodies
] + [([258 + 3 * a, 259 + 3 * a, 260 + 3 * a], 10, 4, 24 + a % 6, [4]) for a in range(12)] + [  # gear
    ([294], 14, 33, CLEAR, []), ([295], 16, 12, 30, []), ([296], 16, 20, 30, []),   # stations
    ([308], 19, 21, 30, []),
    ([297], 13, 12, CLEAR, []), ([298, 301], 5, 3, 2, []),      # order bubble
    ([299], 9, 11, 31, []), ([300], 9, 11, 32, []), ([302], 9, 11, 33, []),
    ([303, 304, 305, 306, 307, 309, 310, 311, 312], 9, 11, 2, []),   # queue numbers
    ([319, 320, 321], 3, 3, 40, []), ([322, 323, 324, 325, 326], 3, 3, 2, []),   # sparks
    ([327], 7, 7, 41, []), ([328], 7, 7, 42, []), ([329, 330, 331], 7, 7, 33, []),   # moods
    ([332, 333, 334], 7, 7, 39, []), ([335, 336, 337, 338], 4, 4, 40, []),
    ([339, 340, 341], 7, 7, 37, []), ([342, 343, 344], 7, 7, 18, []),
    ([345, 346, 347], 5, 5, 37, []), ([348, 349, 350, 351], 4, 4, 4, []),
    ([352], 2, 3, 37, []), ([353], 2, 3, 38, []), ([354], 2, 3, 39, []),   # mood pips
    ([355], 7, 7, 32, []), ([356], 7, 7, 4, []),                # lose / win coin
    ([357], 17, 16, 34, []),                                    # map cursor
    ([358], 22, 22, 35, []), ([359], 22, 22, 36, []), ([360], 9, 6, 2, []),   # specials menu, cup
    ([361], 14, 14, 5, []), ([362], 14, 14, 32, []), ([363], 4, 4, 3, []), ([364], 7, 7, 34, []),
    ([365], 14, 14, 5, []), ([366], 14, 14, 37, []),
    ([367, 368, 369, 370, 371], 12, 14, 32, []), ([372], 14, 14, 5, []), ([373], 14, 14, 33, []),
    ([374, 375, 376, 377, 378], 12, 14, 42, []), ([379], 14, 14, 5, []), ([380], 14, 14, 42, []),
    ([382, 383, 384], 12, 14, 4, []), ([386], 14, 14, 5, []), ([387], 14, 14, 18, []),
    ([388, 389, 390], 12, 14, 5, []), ([391], 9, 9, 37, []), ([392], 9, 9, 32, []),
    ([393, 394, 395], 5, 5, 44, [4]), ([396], 11, 4, 44, []), ([397], 73, 87, 43, []),   # style card
] + [([398 + 3 * p, 399 + 3 * p, 400 + 3 * p], 30, 10, [24, 25, 26, 27, 28, 29, 41, 42][p], [])
     for p in range(8)] + [                                     # patterns
] + [([422 + b], 10, 10, [3, 32, 37, 42, 41, 38][b], []) for b in range(6)] + [   # badges
    ([428], 1, 1, CLEAR, []), ([429], 7, 10, CLEAR, []), ([430], 6, 8, CLEAR, []),   # wheel
    ([431], 20, 6, 47, []), ([432, 436], 20, 20, 45, []), ([433, 437], 20, 20, 16, []),   # heads
    ([434, 438], 20, 20, 46, []), ([435], 20, 6, 4, []),
    (list(range(439, 451)), 41, 56, CLEAR, []),                 # card art windows
    (MISSING, 4, 4, 34, []),                                    # every id no code draws
]


def _layout():
    table = [None] * 454
    images = []
    index = 0
    missing = None
    for ids, w, h, colour, codes in IMAGES:
        if ids == MISSING:
            missing = index
        else:
            for n in ids:
                assert table[n] is None, n
                table[n] = index
        images.append((w, h, 0, colour, codes))
        index += 1 + len(codes)
    assert index <= 441
    return [missing if v is None else v for v in table], images, index


TABLE, G0, COUNT = _layout()

SHORTS = [
    (299, [0] + [COUNT] * 12),    # group bounds: group 0 holds them all
    (312, TABLE),
]


def groups():
    return dict([(0, G0)] + [(g, []) for g in range(1, 12)])
