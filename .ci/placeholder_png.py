#!/usr/bin/env python3
"""Writes a plain placeholder PNG (one solid rectangle) in res/drawable/ for every drawable name that the
code (R.drawable.x) or the resources (@drawable/x) use and that res/ does not hold yet. The colour comes
from the name, so that different pictures and a control's states (_normal, _select, ...) tell apart.
Run from the project root."""
import glob, hashlib, os, re, struct, zlib, colorsys

used = set()
for path in glob.glob('src/main/java/**/*.java', recursive=True) + glob.glob('stubs/sdk/**/*.java', recursive=True):
    used.update(re.findall(r'R\.drawable\.(\w+)', open(path, encoding='utf-8', errors='ignore').read()))
for path in glob.glob('res/**/*.xml', recursive=True) + ['AndroidManifest.xml']:
    used.update(re.findall(r'@drawable/(\w+)', open(path, encoding='utf-8', errors='ignore').read()))
have = {os.path.basename(p).split('.')[0] for p in glob.glob('res/drawable*/*')}

def png(w, h, rgb):
    raw = b''.join(b'\0' + bytes(rgb) * w for _ in range(h))
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))

os.makedirs('res/drawable', exist_ok=True)
for name in sorted(used - have - {'class'}):
    hue = int(hashlib.md5(name.encode()).hexdigest()[:4], 16) / 65535.0
    rgb = [int(c * 255) for c in colorsys.hsv_to_rgb(hue, 0.55, 0.75)]
    size = (96, 64) if re.search(r'logo|poster|pic|bg|background|banner|default', name) else (32, 32)
    with open('res/drawable/%s.png' % name, 'wb') as f:
        f.write(png(size[0], size[1], rgb))
    print('placeholder', name)
