#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml (and ids.xml) from the resources that exist, pinning each
to the id that the committed com/ss/android/gallery/base/R.java gives it. Run after adding a
resource: python3 tools/pin_ids.py"""
import os
import re
import sys

root = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..")
res = os.path.join(root, "src/main/res")
r_java = os.path.join(root, "src/main/java/com/ss/android/gallery/base/R.java")

ids, kind = {}, None
for line in open(r_java, encoding="utf-8"):
    m = re.search(r"static final class (\w+)", line)
    if m:
        kind = m.group(1)
    m = re.search(r"static final int (\w+)=(0x[0-9a-f]+);", line)
    if m and kind != "styleable":
        ids[(kind, m.group(1))] = m.group(2)

VALUE_TAGS = {"string": "string", "color": "color", "dimen": "dimen", "array": "array",
              "string-array": "array", "integer-array": "array", "style": "style", "attr": "attr"}
found, layout_ids = set(), set()
for d in sorted(os.listdir(res)):
    kind = d.split("-")[0]
    for f in sorted(os.listdir(os.path.join(res, d))):
        path = os.path.join(res, d, f)
        if kind != "values":
            found.add((kind, f.split(".")[0]))
            if f.endswith(".xml"):
                layout_ids.update(re.findall(r'@\+id/(\w+)', open(path, encoding="utf-8").read()))
            continue
        if f in ("public.xml", "ids.xml"):
            continue
        text = open(path, encoding="utf-8").read()
        for tag, name in re.findall(r'<([\w-]+)\s[^>]*?name="([\w.]+)"', text):
            if tag in VALUE_TAGS:
                found.add((VALUE_TAGS[tag], name))
        for name in re.findall(r'<item\s+type="id"\s+name="(\w+)"', text):
            found.add(("id", name))
found.update(("id", n) for n in layout_ids)

missing = sorted(k for k in found if k not in ids)
if missing:
    print("not in R.java (left unpinned): " + ", ".join("%s/%s" % k for k in missing), file=sys.stderr)
pinned = sorted(k for k in found if k in ids)
with open(os.path.join(res, "values/ids.xml"), "w", encoding="utf-8") as out:
    out.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    for n in sorted(layout_ids):
        if ("id", n) in ids:
            out.write('    <item type="id" name="%s"/>\n' % n)
    out.write("</resources>\n")
with open(os.path.join(res, "values/public.xml"), "w", encoding="utf-8") as out:
    out.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    for kind, name in pinned:
        out.write('    <public type="%s" name="%s" id="%s"/>\n' % (kind, name, ids[(kind, name)]))
    out.write("</resources>\n")
print("pinned %d resources" % len(pinned))
