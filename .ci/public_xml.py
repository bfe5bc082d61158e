#!/usr/bin/env python3
"""Writes res/values/public.xml and res/values/ids.xml: every resource defined in res/ is pinned to its
number in src/main/java/com/lanvezo/IPTVClient/UI/R.java, so that aapt gives the ids the code holds.
Run from the project root after adding resources."""
import glob, os, re

R = 'src/main/java/com/lanvezo/IPTVClient/UI/R.java'
numbers, cls = {}, None
for line in open(R, encoding='utf-8'):
    m = re.match(r'\s*public static final class (\w+)', line)
    if m:
        cls = m.group(1)
    m = re.match(r'\s*public static final int (\w+)\s*=\s*(\d+);', line)
    if m and cls != 'styleable':
        numbers[(cls, m.group(1))] = int(m.group(2))

defined, ids = set(), set()
for path in glob.glob('res/*/*'):
    folder = os.path.basename(os.path.dirname(path)).split('-')[0]
    name = os.path.basename(path)
    text = open(path, encoding='utf-8', errors='ignore').read() if path.endswith('.xml') else ''
    ids.update(re.findall(r'@\+id/(\w+)', text))
    if folder == 'values':
        if name in ('public.xml', 'ids.xml'):
            continue
        for tag, res in re.findall(r'<(string-array|string|color|dimen|array|style|attr|declare-styleable|item)\b[^>]*?name="([\w.]+)"', text):
            kind = {'string-array': 'array', 'declare-styleable': None}.get(tag, tag)
            if kind and kind != 'item':
                defined.add((kind, res))
            if tag == 'declare-styleable':
                defined.update(('attr', a) for a in re.findall(r'<attr name="(\w+)"', text))
    else:
        defined.add((folder, name.split('.')[0]))

ids.update(n for (c, n) in numbers if c == 'id')
with open('res/values/ids.xml', 'w', encoding='utf-8') as f:
    f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    f.writelines('    <item type="id" name="%s" />\n' % n for n in sorted(ids))
    f.write('</resources>\n')
defined.update(('id', n) for n in ids)
with open('res/values/public.xml', 'w', encoding='utf-8') as f:
    f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    for (c, n), v in sorted(numbers.items(), key=lambda kv: kv[1]):
        if (c, n) in defined:
            f.write('    <public type="%s" name="%s" id="0x%08x" />\n' % (c, n, v))
    f.write('</resources>\n')
