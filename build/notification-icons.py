#!/usr/bin/env python3
"""Writes the placeholder notification button drawables (24x24 PNGs, solid shapes) that
com.calnovo.mediasession.MediaSessionIds names: noti_{prev,play,pause,next} in white and
their *_active state in amber. Run from the repository root."""
import struct, zlib

SIZE = 24
COLOURS = {"": (255, 255, 255), "_active": (255, 179, 0)}


def play(x, y):  # right-pointing triangle
    return 6 <= x <= 18 and abs(y - 11.5) <= (18 - x) / 2 + 0.5 and 4 <= y <= 19


def pause(x, y):  # two bars
    return 4 <= y <= 19 and (6 <= x <= 9 or 14 <= x <= 17)


def next_(x, y):  # triangle and bar
    return (4 <= y <= 19 and 16 <= x <= 18) or (5 <= x <= 15 and abs(y - 11.5) <= (15 - x) * 0.75 + 0.5 and 4 <= y <= 19)


def prev(x, y):  # mirror of next
    return next_(SIZE - 1 - x, y)


def png(shape, rgb):
    rows = b""
    for y in range(SIZE):
        rows += b"\0" + b"".join(bytes(rgb + (255,)) if shape(x, y) else b"\0\0\0\0" for x in range(SIZE))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff)

    header = struct.pack(">IIBBBBB", SIZE, SIZE, 8, 6, 0, 0, 0)
    return b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", header) + chunk(b"IDAT", zlib.compress(rows, 9)) + chunk(b"IEND", b"")


for name, shape in {"prev": prev, "play": play, "pause": pause, "next": next_}.items():
    for suffix, rgb in COLOURS.items():
        with open(f"src/main/res/drawable/noti_{name}{suffix}.png", "wb") as out:
            out.write(png(shape, rgb))
