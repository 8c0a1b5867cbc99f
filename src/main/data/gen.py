#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources from the readable tables beside it.

    python3 src/main/data/gen.py

Formats (all big-endian, read with DataInputStream):
  i    772 glyph bytes, 1223 shorts (keys, fonts, characters, sprites, menus), 117 ints (resource offsets)
  l    298 strings, each as writeUTF
  p    palette count; per palette its entry count n, then n - 1 RGB565 shorts (entry 0 is transparent)
  g<N> per sprite: u16 width, u16 height, u8 palette (or 255 for BGRA), the pixels, then a byte counting
       the transform codes that follow it (each makes a mirrored or rotated copy)
  b0   the tables the code reads at fixed offsets, and the map cells
"""
import os
import struct
import sys

HERE = os.path.dirname(os.path.abspath(__file__))
sys.path.insert(0, HERE)
OUT = os.path.join(HERE, '..', 'resources')

import fonts
import menus
import strings
import sprites
import tables
import levels


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(bytes(data))


def utf(s):
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b


def build_i():
    shorts = [0] * 1223
    for start, values in fonts.SHORTS + menus.SHORTS + sprites.SHORTS:
        assert start + len(values) <= 1223, start
        shorts[start:start + len(values)] = values
    glyphs = fonts.glyph_bytes()
    assert len(glyphs) == 772
    offsets = [0] * 117
    for start, values in levels.map_offsets():
        offsets[start:start + len(values)] = values
    return (bytes(b & 255 for b in glyphs) + struct.pack('>1223h', *shorts)
            + struct.pack('>117i', *offsets))


def build_l():
    assert len(strings.STRINGS) == 298
    return b''.join(utf(s) for s in strings.STRINGS)


def build_p():
    out = bytearray([len(sprites.PALETTES)])
    for colours in sprites.PALETTES:
        out.append(len(colours) + 1)
        for rgb in colours:
            r, g, b = rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255
            out += struct.pack('>H', (r >> 3) << 11 | (g >> 2) << 5 | b >> 3)
    return out


def build_group(images):
    out = bytearray()
    for w, h, palette, index, transforms in images:
        out += struct.pack('>HHB', w, h, palette)
        out += bytes([index]) * (w * h)
        out.append(len(transforms))
        out += bytes(transforms)
    return out


def build_b0():
    blob = bytearray(19005)
    for offset, data in tables.blob_parts() + levels.blob_parts():
        end = offset + len(data)
        if end > len(blob):
            blob += bytes(end - len(blob))
        blob[offset:end] = data
    return blob


def main():
    os.makedirs(OUT, exist_ok=True)
    write('i', build_i())
    write('l', build_l())
    write('p', build_p())
    for n, images in sprites.groups().items():
        write('g%d' % n, build_group(images))
    write('b0', build_b0())


if __name__ == '__main__':
    main()
