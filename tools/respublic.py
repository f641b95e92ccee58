#!/usr/bin/env python3
"""Pins every resource that res/ defines to the id the committed R.java gives it.

Usage: respublic.py R.java RES_DIR OUT_RES_DIR
Writes OUT_RES_DIR/values/public.xml, and OUT_RES_DIR/values/ids.xml declaring each R.id name that
res/values does not declare itself (aapt counts an id named only by @+id as not defined).
"""
import os, re, sys
import xml.etree.ElementTree as ET

r_java, res_dir, out_dir = sys.argv[1:4]

r_ids = {}  # (type, R name) -> id
kind = None
for line in open(r_java, encoding="utf-8"):
    m = re.match(r"\s*public static final class (\w+)", line)
    if m:
        kind = m.group(1)
        continue
    m = re.match(r"\s*public static final int (\w+) = (0x[0-9a-fA-F]+);", line)
    if m and kind != "styleable":
        r_ids[(kind, m.group(1))] = m.group(2)

VALUE_TYPES = {"string": "string", "color": "color", "dimen": "dimen", "style": "style",
               "bool": "bool", "integer": "integer", "array": "array", "string-array": "array",
               "integer-array": "array", "attr": "attr", "plurals": "plurals", "drawable": "drawable"}
defined = {}  # (type, R name) -> resource name
value_ids = set()
for folder in sorted(os.listdir(res_dir)):
    path = os.path.join(res_dir, folder)
    rtype = folder.split("-")[0]
    for fname in sorted(os.listdir(path)):
        if rtype != "values":
            defined[(rtype, fname.split(".")[0])] = fname.split(".")[0]
            if rtype in ("layout", "menu"):
                for name in re.findall(r'"@\+id/(\w+)"', open(os.path.join(path, fname), encoding="utf-8").read()):
                    defined[("id", name)] = name
            continue
        for el in ET.parse(os.path.join(path, fname)).getroot():
            tag = el.tag if el.tag != "item" else el.get("type")
            name = el.get("name")
            if tag == "declare-styleable":
                for attr in el.findall("attr"):
                    if not attr.get("name").startswith("android:"):
                        defined[("attr", attr.get("name"))] = attr.get("name")
            elif tag == "id":
                value_ids.add(name)
                defined[("id", name)] = name
            elif tag in VALUE_TYPES and name:
                defined[(VALUE_TYPES[tag], name.replace(".", "_"))] = name

os.makedirs(os.path.join(out_dir, "values"), exist_ok=True)
with open(os.path.join(out_dir, "values", "ids.xml"), "w", encoding="utf-8") as out:
    out.write("<resources>\n")
    for rtype, name in sorted(r_ids):
        if rtype == "id" and name not in value_ids and (rtype, name) in defined:
            out.write('  <item type="id" name="%s"/>\n' % name)
    out.write("</resources>\n")
with open(os.path.join(out_dir, "values", "public.xml"), "w", encoding="utf-8") as out:
    out.write("<resources>\n")
    for key, name in sorted(defined.items()):
        if key in r_ids:
            out.write('  <public type="%s" name="%s" id="%s"/>\n' % (key[0], name, r_ids[key]))
        else:
            sys.stderr.write("respublic: %s/%s is not in R.java and keeps no fixed id\n" % key)
    out.write("</resources>\n")
