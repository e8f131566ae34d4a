#!/usr/bin/env python3
"""Builds the game's resource files from the listings in res/ into the class-path folder given.

Data (strings, event scripts, item records, unit stats, item tables, maps, map objects and
cutscene tracks) come from the listings. Art, sounds and the font are blank placeholders made
here: flat boxes, silent MIDI files and box glyphs.

Listing values: bN is a byte, hN a little-endian short, anything else is named in its section.
"""
import os, re, struct, sys, zlib, math

RES = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'res')
SRC = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'java')


def pack(entries):
    """One-chunk pack: u16 entry count, u16 chunk count 1, u16 first entry 0, then the offset
    table of the chunk (count + 1 ints) and the entries, each after one skipped byte."""
    head = struct.pack('<HHH', len(entries), 1, 0)
    pos = len(head) + 4 * (len(entries) + 1)
    offsets, body = [], b''
    for e in entries:
        offsets.append(pos + len(body))
        body += b'\0' + e
    offsets.append(pos + len(body))
    return head + struct.pack('<%di' % len(offsets), *offsets) + body


def values(words):
    out = b''
    for w in words:
        if w[0] == 'b':
            out += struct.pack('<b' if int(w[1:]) < 0 else '<B', int(w[1:]))
        elif w[0] == 'h':
            out += struct.pack('<h' if int(w[1:]) < 0 else '<H', int(w[1:]))
        else:
            raise ValueError(w)
    return out


def listing(name):
    """Lines of a listing without comments, split into words."""
    for line in open(os.path.join(RES, name), encoding='utf-8'):
        line = line.split('#', 1)[0].strip()
        if line:
            yield line.split()


# ---------------------------------------------------------------- placeholder art

def sprite(frames, anims, modules=None, palettes=1):
    """frames: {id: (module, x, y, w, h, dx, dy)}; modules: [(w, h, [(x, y, w, h, argb)])] for
    palette 0 (other palettes are darker copies); anims: [[(frame, duration), ...], ...]."""
    out = struct.pack('<B', len(modules))
    for w, h, _ in modules:
        out += struct.pack('<HH', w, h)
    out += struct.pack('<B', palettes)
    for p in range(palettes):
        for _, _, rects in modules:
            out += struct.pack('<B', len(rects))
            for x, y, w, h, c in rects:
                if p and c >> 24:
                    c = (c & 0xFF000000) | ((c >> 1) & 0x7F7F7F)
                out += struct.pack('<hhHHI', x, y, w, h, c)
    count = max(frames) + 1
    out += struct.pack('<H', count)
    for f in range(count):
        if f not in frames:
            out += struct.pack('<B', 0) + struct.pack('<12h', *([0] * 12))
            continue
        m, x, y, w, h, dx, dy = frames[f]
        out += struct.pack('<BBHHHHhh', 1, m, x, y, w, h, dx, dy)
        out += struct.pack('<12h', *([dx, dy, dx + w, dy + h] * 3))
    out += struct.pack('<H', len(anims))
    for a in anims:
        out += struct.pack('<B', len(a))
        for f, d in a:
            out += struct.pack('<HB', f, d)
    return out


def box_sprite(w, h, colour, count=161, anims=12, special=None, feet=True, palettes=1):
    """A sprite whose frames are all one w x h box (origin at its feet, or its top left), with
    `anims` looping two-frame animations; `special` adds boxes of other sizes: {frame: (w, h, dx, dy)}."""
    special = special or {}
    sizes = [(w, h)] + sorted(set((s[0], s[1]) for s in special.values()) - {(w, h)})
    modules = [(sw, sh, [(0, 0, sw, sh, 0xFF000000 | colour), (1, 1, sw - 2, sh - 2, 0xFF000000 | (colour ^ 0x202020))])
               for sw, sh in sizes]
    frames = {}
    for f in range(count):
        frames[f] = (0, 0, 0, w, h, -w // 2 if feet else 0, -h if feet else 0)
    for f, (sw, sh, dx, dy) in special.items():
        frames[f] = (sizes.index((sw, sh)), 0, 0, sw, sh, dx, dy)
    seqs = [[(a % count, 3), ((a + 1) % count, 3)] for a in range(anims)]
    return sprite(frames, seqs, modules, palettes)


def tile_sheet(colours):
    """16x16 tiles in one row, each a flat colour with a darker edge; three palettes."""
    rects = []
    for i, c in enumerate(colours):
        rects += [(i * 16, 0, 16, 16, 0xFF000000 | (c ^ 0x181818)), (i * 16 + 1, 1, 14, 14, 0xFF000000 | c)]
    return sprite({0: (0, 0, 0, 16, 16, 0, 0)}, [[(0, 0)]], [(16 * len(colours), 16, rects)], 3)


def png(w, h, colour):
    raw = b''.join(b'\0' + bytes([colour >> 16 & 255, colour >> 8 & 255, colour & 255]) * w for _ in range(h))
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xFFFFFFFF)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def midi():
    """A silent one-track MIDI file: a tempo event and the end of the track."""
    track = b'\x00\xff\x51\x03\x07\xa1\x20' + b'\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


def font(chars):
    """/FL12: glyph size and char count as big-endian ints, the chars as big-endian shorts, then
    12 rows of 16 bits per glyph (bit n is column n): an outlined box."""
    rows = [0] + [0x7FE] + [0x402] * 8 + [0x7FE] + [0]
    out = struct.pack('>ii', 12, len(chars)) + b''.join(struct.pack('>H', ord(c)) for c in chars)
    return out + b''.join(struct.pack('>12H', *rows) for _ in chars)


# ---------------------------------------------------------------- data

def strings():
    """res/strings.txt: '[bank N]' starts a bank; 'id text' lines (ids of bank 0 from 1000)."""
    banks, bank = {}, None
    for line in open(os.path.join(RES, 'strings.txt'), encoding='utf-8'):
        line = line.rstrip('\n')
        m = re.match(r'\[bank (\d+)\]', line)
        if m:
            bank = banks.setdefault(int(m.group(1)), {})
        elif line.strip() and not line.startswith('#'):
            i, _, text = line.partition(' ')
            bank[int(i) - (1000 if banks[0] is bank else 0)] = text
    out = []
    for b in range(max(banks) + 1):
        texts = banks.get(b, {})
        n = max(texts) + 1 if texts else 0
        data = struct.pack('<H', n)
        for i in range(n):
            s = texts.get(i, '').encode('utf-8')
            data += struct.pack('>H', len(s)) + s
        out.append(data)
    return out, banks


def events():
    """res/events.txt: cells of event scripts, 13-byte item records and the unit stats table."""
    cells, items, stats, cur = [], [], [], None
    for w in listing('events.txt'):
        if w[0] == 'cell':
            cur = []
            cells.append(cur)
        elif w[0] == 'entry':
            cur.append(values(w[1:]))
        elif w[0] == 'item':
            rec = values(w[1:])
            assert len(rec) == 13, w
            items.append(rec)
        elif w[0] == 'unit':
            stats.append([int(v) for v in w[1:]])
    e0 = struct.pack('<H', len(cells))
    for c in cells:
        e0 += struct.pack('<B', len(c)) + b''.join(struct.pack('<B', len(e)) + e for e in c)
    e0 += struct.pack('<H', len(items)) + b''.join(items)
    e2 = struct.pack('>hh', len(stats), 15) + b''.join(struct.pack('>15h', *r) for r in stats)
    return [e0, b'', e2]


def config():
    """res/config.txt: five groups of item rows ('group' starts one), 12 big-endian shorts a row."""
    groups = []
    for w in listing('config.txt'):
        if w[0] == 'group':
            groups.append([])
        else:
            groups[-1].append([int(v) for v in w])
    out = b''
    for g in groups:
        out += struct.pack('>hh', len(g), 12) + b''.join(struct.pack('>12h', *r) for r in g)
    return out


TILES = {'.': (0, 255, 0), '#': (1, 255, 1), '~': (2, 255, 1), ':': (3, 255, 0), 'T': (0, 4, 1)}


def level(name):
    """res/levelN.txt: 'map' and 'alt' grids (tiles above), 'object' records (shorts), 'track'
    lines (values of one cutscene track; 'entry' lines follow)."""
    grids, objects, tracks, grid = {}, b'', [], None
    for line in open(os.path.join(RES, name), encoding='utf-8'):
        w = line.split('#', 1)[0].split()
        if grid is not None and line.strip() != 'end':
            grid.append(line.strip())
        elif not w:
            continue
        elif w[0] in ('map', 'alt'):
            grid = grids.setdefault(w[0], [])
        elif w[0] == 'end':
            grid = None
        elif w[0] == 'object':
            objects += struct.pack('<B', len(w) - 1) + b''.join(struct.pack('<h', int(v)) for v in w[1:])
        elif w[0] == 'track':
            tracks.append([values(w[1:]), []])
        elif w[0] == 'entry':
            tracks[-1][1].append(values(w[1:]))
    entries = [objects]

    def layers(rows):
        h, wd = len(rows), len(rows[0])
        cells = [TILES[c] for r in rows for c in r]
        size = struct.pack('<HH', wd, h)
        flips = bytes((len(cells) + 3) // 4)
        return [bytes(c[0] for c in cells), size, flips, bytes(c[1] for c in cells), size, flips,
                bytes(c[2] for c in cells), size]
    entries += layers(grids['map']) + [b'']
    t = struct.pack('<B', len(tracks))
    for head, ents in tracks:
        t += head + struct.pack('<B', len(ents)) + b'\0\0' + b''.join(ents)
    entries.append(t)
    if 'alt' in grids:
        entries += layers(grids['alt'])
    return entries


def code_chars():
    text = ''
    for f in os.listdir(SRC):
        text += open(os.path.join(SRC, f), encoding='utf-8').read()
    text = re.sub(r'\\u([0-9a-fA-F]{4})', lambda m: chr(int(m.group(1), 16)), text)
    return set(c for c in text if ord(c) > 127)


def main(out):
    os.makedirs(out, exist_ok=True)

    def put(name, data):
        with open(os.path.join(out, name), 'wb') as f:
            f.write(data)
    # /1 title and loading sprites: background, prologue headers, menu entries and cursors
    put('1', pack([box_sprite(240, 320, 0x203060, count=1, anims=1, feet=False),
                   box_sprite(200, 40, 0x605020, count=2, anims=1, special={0: (200, 40, -100, 0), 1: (200, 40, -100, 0)}),
                   box_sprite(120, 20, 0x406080, count=7, anims=2, special={f: (120, 20, -60, -20) for f in range(7)})]))
    # /2 battle sprites: heroes 0, 1, 3, the HUD 8, backgrounds 4 to 7, enemies 9 to 25
    hud = {0: (60, 60, -30, -30), 12: (240, 64, 0, 0), 9: (120, 64, 0, 0), 10: (120, 64, 0, 0),
           11: (120, 64, 0, 0), 20: (24, 6, -12, -3), 21: (120, 40, -60, -20), 22: (120, 40, -60, -20),
           30: (10, 10, -5, -50)}
    battle = []
    for i in range(26):
        if i == 8:
            battle.append(box_sprite(10, 10, 0xFFFF00, count=31, anims=5, special=hud))
        elif 4 <= i <= 7:
            battle.append(box_sprite(240, 320, 0x304020 + i * 0x10, count=1, anims=1, feet=False))
        else:
            battle.append(box_sprite(24, 40, 0x3060C0 if i in (0, 1, 3) else 0xC03030, count=12))
    put('2', pack(battle))
    # /3 map sprites: player 0, people and enemies 1, UI 2, portraits 3, chests 5, bubbles 6
    ui = {f: (240, 320, -120, -160) for f in (1, 3, 5, 10, 11, 12)}
    ui[6] = (240, 40, -120, -20)
    ui.update({7: (20, 20, 0, -20), 8: (20, 20, -20, -20), 9: (100, 20, 0, 0), 54: (8, 8, -4, -4),
               85: (8, 8, -4, -4), 88: (3, 5, 0, 0)})
    ui.update({f: (3, 5, 0, 0) for f in range(30, 40)})
    ui.update({f: (20, 20, -10, -10) for f in range(45, 52)})
    ui.update({f: (14, 14, 0, 0) for f in range(60, 85) if f not in (54,)})
    mapspr = [box_sprite(16, 24, 0xE04040), box_sprite(16, 24, 0x4040E0),
              box_sprite(16, 16, 0x808080, count=89, anims=1, special=ui, feet=False),
              box_sprite(40, 36, 0xC0A060, count=22, anims=1, feet=False),
              box_sprite(16, 16, 0x40C0C0), box_sprite(16, 16, 0xC08020),
              box_sprite(12, 12, 0xFFFFFF, count=4, anims=2)] + [box_sprite(16, 24, 0x808040)] * 6
    put('3', pack(mapspr))
    texts, banks = strings()
    put('17', pack(events()))
    put('18', pack(texts))
    # /19 tile sheets: floor, wall, water, path, tree top
    sheet = tile_sheet([0x3A7A3A, 0x707070, 0x3050B0, 0xB09060, 0x205020])
    put('19', pack([sheet] * 19))
    put('20', pack([struct.pack('<256i', *[int(round(256 * math.sin(2 * math.pi * i / 256))) for i in range(256)])]))
    put('21', pack([midi()] * 11))
    put('sound1.mid', midi())
    put('8', pack(level('level1.txt')))
    put('12', pack(level('level5.txt')))
    put('config', config())
    chars = set(' !"#$%&\'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[]^_abcdefghijklmnopqrstuvwxyz{|}~')
    for b in banks.values():
        for t in b.values():
            chars |= set(t)
    chars |= code_chars()
    put('FL12', font(sorted(chars - {'`', '\\'})))
    for name, w, h, c in (('bg', 176, 208, 0x102040), ('logo51', 60, 30, 0xC0C040), ('logo52', 60, 30, 0x40C0C0),
                          ('transbk', 16, 208, 0x081020), ('gameLogo', 160, 80, 0xD0A030),
                          ('soundAsk_button', 240, 40, 0x604020), ('soundAsk_font', 160, 20, 0xE0E0E0),
                          ('soundAsk_line', 16, 2, 0xA08040), ('button', 240, 40, 0x406040),
                          ('moregame', 200, 100, 0x405080), ('exit', 200, 100, 0x804050), ('last', 200, 100, 0x508040)):
        put(name + '.png', png(w, h, c))
    for i in range(6):
        put('logo%d.png' % i, png(40, 40, 0x202020 + 0x202000 * i))


if __name__ == '__main__':
    main(sys.argv[1])
