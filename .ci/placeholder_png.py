#!/usr/bin/python3
"""Writes a plain placeholder PNG (one solid rectangle) in res/drawable/ for every drawable name that the
code (R.drawable.x) or the resources (@drawable/x) use and that res/ does not hold yet. The colour comes
from the name, so that different pictures and a control's states (_normal, _select, ...) tell apart.
Pictures that text sits on are pale, or dark where that text is white (DARK); a selected state is light,
a disabled one grey. A picture-only button carries the word for what it does (WORDS: a string of
res/values, or its category's name in R.array.categorys), drawn with Debian's python3-pil and
fonts-droid-fallback (apt-get install them; run with /usr/bin/python3). Run from the project root."""
import glob, hashlib, os, re, struct, zlib, colorsys

used = set()
for path in glob.glob('src/main/java/**/*.java', recursive=True) + glob.glob('stubs/sdk/**/*.java', recursive=True):
    used.update(re.findall(r'R\.drawable\.(\w+)', open(path, encoding='utf-8', errors='ignore').read()))
for path in glob.glob('res/**/*.xml', recursive=True) + ['AndroidManifest.xml']:
    used.update(re.findall(r'@drawable/(\w+)', open(path, encoding='utf-8', errors='ignore').read()))
have = {os.path.basename(p).split('.')[0] for p in glob.glob('res/drawable*/*')}

# white or light text sits on these (the first two also carry dim unselected names)
DARK = {'bg_navigation': 0.12, 'category_bar_item_bg': 0.12}
DARK.update(dict.fromkeys(['bg_bar', 'back_button', 'bg_bind_cancel_button', 'bg_download_info', 'bg_player_title',
    'bg_player_controller', 'bg_search_button', 'bg_volumn_controller', 'bg_volumn_controller_for_pad',
    'btn_player_info_switch_norml', 'btn_player_info_switch_selected', 'btn_player_info_switch_disable',
    'program_time_selected', 'bg_detail_eps_grid_item_downloaded', 'chosen_category_bg', 'setting_header_bg',
    'setting_center_bg', 'setting_footer_bg'], 0.3))
# dark or grey text sits on these
PALE = r'bg|background|border_play_btn|expand|more_button|program_time_unselected'
WORDS = {'btn_player': 'prompt_play', 'btn_pause': 'prompt_pause', 'btn_play': 'prompt_play',
    'btn_play_small': 'prompt_play', 'live_play': 'prompt_play', 'btn_player_back': 'back',
    'btn_back_for_pad': 'back', 'btn_share': 'share', 'classify': 'title_classify'}
strings = {}
for path in glob.glob('res/values/*.xml'):
    text = open(path, encoding='utf-8').read()
    strings.update(re.findall(r'<string name="(\w+)">([^<]*)</string>', text))
    for code, word, name in re.findall(r'<item>([^&<]*)&amp;([^&<]*)&amp;(\w+)</item>', text):
        WORDS[name] = word

def png(w, h, rgb):
    raw = b''.join(b'\0' + bytes(rgb) * w for _ in range(h))
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))

def with_word(w, h, rgb, word, path):
    from PIL import Image, ImageDraw, ImageFont
    image = Image.new('RGB', (w, h), tuple(rgb))
    font = ImageFont.truetype('/usr/share/fonts/truetype/droid/DroidSansFallbackFull.ttf', h * 5 // 12)
    dark = 0.299 * rgb[0] + 0.587 * rgb[1] + 0.114 * rgb[2] < 140
    ImageDraw.Draw(image).text((w / 2, h / 2), word, font=font, anchor='mm', fill=(255, 255, 255) if dark else (20, 20, 20))
    image.save(path, optimize=True)

os.makedirs('res/drawable', exist_ok=True)
for name in sorted(used - have - {'class'}):
    hue = int(hashlib.md5(name.encode()).hexdigest()[:4], 16) / 65535.0
    saturation, value = (0.6, DARK[name]) if name in DARK else (0.2, 0.95) if re.search(PALE, name) \
        else (0.25, 1.0) if name.endswith('_select') else (0.55, 0.75)
    saturation = 0 if name.endswith('_disable') else saturation
    rgb = [int(c * 255) for c in colorsys.hsv_to_rgb(hue, saturation, value)]
    size = (96, 64) if re.search(r'logo|poster|pic|bg|background|banner|default', name) else (32, 32)
    path = 'res/drawable/%s.png' % name
    if name in WORDS:
        with_word(max(size[0], 48), size[1], rgb, strings.get(WORDS[name], WORDS[name]), path)
    else:
        with open(path, 'wb') as f:
            f.write(png(size[0], size[1], rgb))
    print('placeholder', name)
