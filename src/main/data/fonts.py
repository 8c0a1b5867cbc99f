"""Bitmap font 3: the 772 glyph bytes of file i, its descriptor (shorts 27-34), character codes
(35-291) and glyph sprites (964-1222). Printable ASCII; glyph 0, the space, stands for any other
character. Each glyph image is a flat block (sprites.GLYPH_*)."""

import sprites

LINE_HEIGHT = 13
CHARS = [chr(c) for c in range(32, 127)]


def _metrics(ch):
    """(advance, y offset, logical sprite or None)"""
    if ch == ' ':
        return 4, 0, None
    if ch in ".,:;":
        return 3, 9, sprites.GLYPH_DOT
    if ch in "'\"`":
        return 3, 2, sprites.GLYPH_DOT
    if ch in "-~=+":
        return 5, 6, sprites.GLYPH_DASH
    if ch == '_':
        return 5, 11, sprites.GLYPH_DASH
    if 'a' <= ch <= 'z':
        return 6, 5, sprites.GLYPH_SMALL
    return 6, 2, sprites.GLYPH_TALL


def glyph_bytes():
    data = [0] * 772
    for i, ch in enumerate(CHARS):
        advance, y, _ = _metrics(ch)
        data[i] = advance          # widths at 0, x offsets (all 0) at 257
        data[514 + i] = y          # y offsets at 514
    data[771] = LINE_HEIGHT        # font 3 height
    return data


def _glyph_ids():
    ids = []
    for ch in CHARS:
        sprite = _metrics(ch)[2]
        ids.append(0 if sprite is None else sprite + 1)   # stored one-based, 0 = no image
    return ids


SHORTS = [
    (27, [0, 0, 0, 0, 0, 0, 0, len(CHARS)]),   # width, x and y bases for fonts 3 and 4; characters 0..95
    (35, [ord(c) for c in CHARS]),
    (964, [0, 0] + _glyph_ids()),
]
