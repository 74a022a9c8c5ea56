#!/usr/bin/env python3
"""Writes RES_DIR/values/public.xml, which pins every resource that RES_DIR holds to the id that
R.java (the app's R class) gives it, so that aapt's resource APK matches R.java. Ids are declared there too, for aapt
takes the ids of layouts as undefined in public.xml.
Usage: public_xml.py R.java RES_DIR"""
import os, re, sys

r_java, res = sys.argv[1:3]
ids = {}
kind = None
for line in open(r_java):
    m = re.match(r"\s*public static final class (\w+)", line)
    if m:
        kind = m.group(1)
    m = re.match(r"\s*public static final int (\w+)\s*=\s*(0x[0-9a-fA-F]+);", line)
    if m and kind != "styleable":
        ids[(kind, m.group(1))] = m.group(2)

found = set()
TAGS = {"string": "string", "color": "color", "dimen": "dimen", "style": "style", "attr": "attr",
        "string-array": "array", "array": "array", "integer-array": "array", "bool": "bool",
        "integer": "integer", "plurals": "plurals"}
for folder in sorted(os.listdir(res)):
    kind = folder.split("-")[0]
    for name in sorted(os.listdir(os.path.join(res, folder))):
        if name == "public.xml":
            continue
        text = open(os.path.join(res, folder, name), encoding="utf-8").read() if not name.endswith((".png", ".jpg", ".9.png")) else ""
        if kind == "values":
            for tag, attrs in re.findall(r"<([\w-]+)\s+([^>]*)>", text):
                m = re.search(r'\bname="([^"]+)"', attrs)
                t = re.search(r'\btype="(\w+)"', attrs)
                if tag == "item" and t and m:
                    found.add((t.group(1), m.group(1)))
                elif tag in TAGS and m and not m.group(1).startswith("android:"):
                    found.add((TAGS[tag], m.group(1)))
        else:
            found.add((kind, name.split(".")[0]))
        for m in re.findall(r'@\+id/(\w+)', text):
            found.add(("id", m))

with open(os.path.join(res, "values", "public.xml"), "w") as f:
    f.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n")
    for kind, name in sorted(found):
        key = (kind, name.replace(".", "_"))
        if key in ids:
            if kind == "id":
                f.write('    <item type="id" name="%s" />\n' % name)
            f.write('    <public type="%s" name="%s" id="%s" />\n' % (kind, name, ids[key]))
    f.write("</resources>\n")
