#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml (and ids.xml) so that aapt gives every
resource under src/main/res the id that io/kam/app/R.java holds for it.

Run from the project's root after adding or removing a resource."""
import glob, os, re, sys

RES = "src/main/res"
r_java = open("src/main/java/io/kam/app/R.java").read()
ids = {}
for cls, body in re.findall(r"public static final class (\w+) \{(.*?)\n    \}", r_java, re.S):
    for name, value in re.findall(r"int (\w+) = (\d+);", body):
        ids[(cls, name)] = int(value)

defined = set()
used_ids = set()
for path in glob.glob(RES + "/*/*"):
    folder = os.path.basename(os.path.dirname(path)).split("-")[0]
    name = os.path.basename(path).split(".")[0]
    if folder != "values":
        defined.add((folder, name))
    if path.endswith(".xml"):
        text = open(path).read()
        used_ids.update(re.findall(r"@\+id/(\w+)", text))
        if folder == "values" and not path.endswith(("public.xml", "ids.xml")):
            for tag, rname in re.findall(r"<(string-array|integer-array|array|string|color|dimen|style|integer|bool|attr|plurals)\s+name=\"([\w.]+)\"", text):
                rtype = {"string-array": "array", "integer-array": "array"}.get(tag, tag)
                defined.add((rtype, rname))
            for rtype, rname in re.findall(r"<item\s+type=\"(\w+)\"\s+name=\"([\w.]+)\"", text):
                defined.add((rtype, rname))
for name in used_ids:
    defined.add(("id", name))

missing = sorted(d for d in defined if (d[0], d[1].replace(".", "_")) not in ids)
if missing:
    sys.exit("not in R.java: " + ", ".join("%s/%s" % d for d in missing))

with open(RES + "/values/ids.xml", "w") as f:
    f.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n")
    for name in sorted(used_ids):
        f.write("    <item type=\"id\" name=\"%s\"/>\n" % name)
    f.write("</resources>\n")
with open(RES + "/values/public.xml", "w") as f:
    f.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n")
    for rtype, name in sorted(defined):
        f.write("    <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n" % (rtype, name, ids[(rtype, name.replace(".", "_"))]))
    f.write("</resources>\n")
print("pinned %d resources, %d ids" % (len(defined), len(used_ids)))
