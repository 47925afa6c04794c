#!/usr/bin/env python3
"""Stand-in for the module store's web API (GitHub's REST API as ModuleStoreRepo calls it).

Serves, on 127.0.0.1, the repository search, a repository's latest release and its zipball
(a 302 redirect to a download path, as the real API answers), for the small catalog below;
each module's files live in modules/<id>/ and its zip is built on each request.
Usage: server.py PORT  (0 = any free port; the chosen port is the first line on stdout).
Point the app at it with the JVM system property fentero.store.api=http://127.0.0.1:PORT.
"""
import hashlib, io, json, os, re, sys, zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

MODULES = os.path.join(os.path.dirname(os.path.abspath(__file__)), "modules")
TOPICS = ["magisk", "magisk-module", "android", "root"]
# full_name -> module folder, stars, last update, latest release tag (None: no release)
CATALOG = {
    "glyphworks/emoji-font": ("emoji-font", 342, "2024-11-20T08:30:00Z", "v2.0"),
    "stubdev/quiet-boot": ("quiet-boot", 128, "2024-05-02T10:11:12Z", "v1.2"),
    "netfolk/dns-tweak": ("dns-tweak", 57, "2023-09-14T16:45:00Z", None),
}


def files(folder):
    root = os.path.join(MODULES, folder)
    return {n: open(os.path.join(root, n), "rb").read() for n in sorted(os.listdir(root))}


def description(folder):
    prop = files(folder)["module.prop"].decode()
    return dict(l.split("=", 1) for l in prop.splitlines() if "=" in l).get("description", "")


def build_zip(folder, updated, top=""):
    """A module zip: files at the root, or under one top folder as a zipball has them."""
    buf, stamp = io.BytesIO(), tuple(int(x) for x in re.findall(r"\d+", updated)[:6])
    with zipfile.ZipFile(buf, "w", zipfile.ZIP_DEFLATED) as z:
        if top:
            z.writestr(zipfile.ZipInfo(top + "/", stamp), b"")
        for name, data in files(folder).items():
            info = zipfile.ZipInfo(f"{top}/{name}" if top else name, stamp)
            info.external_attr = (0o100755 if name.endswith(".sh") else 0o100644) << 16
            info.compress_type = zipfile.ZIP_DEFLATED
            z.writestr(info, data)
    return buf.getvalue()


def commit(folder):
    return hashlib.sha1(b"".join(n.encode() + d for n, d in files(folder).items())).hexdigest()


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *args):  # quiet: a test may never read stderr
        pass

    def send(self, code, body, kind="application/json; charset=utf-8", headers=()):
        if not isinstance(body, bytes):
            body = json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        for k, v in headers:
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        base = "http://" + self.headers.get("Host", "127.0.0.1:%d" % self.server.server_port)
        url = urlsplit(self.path)
        path, args = url.path.rstrip("/"), parse_qs(url.query)
        if path == "/search/repositories":
            return self.search(base, args)
        m = re.fullmatch(r"/repos/([^/]+/[^/]+)/(releases/latest|zipball)(?:/(.+))?", path) \
            or re.fullmatch(r"/codeload/([^/]+/[^/]+)/(legacy\.zip)/(.+)", path) \
            or re.fullmatch(r"/([^/]+/[^/]+)/(releases/download)/(.+)", path)
        repo = m and CATALOG.get(m.group(1))
        if not repo:
            return self.send(404, {"message": "Not Found"})
        full, what, ref = m.group(1), m.group(2), m.group(3)
        folder, _, updated, tag = repo
        asset = f"{folder}-{tag}.zip"
        if what == "releases/latest" and tag and not ref:
            return self.send(200, {"tag_name": tag, "name": tag, "assets": [{
                "name": asset, "content_type": "application/zip",
                "browser_download_url": f"{base}/{full}/releases/download/{tag}/{asset}"}]})
        if what == "releases/download" and tag and ref == f"{tag}/{asset}":
            return self.send(200, build_zip(folder, updated), "application/zip")
        if what == "zipball" and (ref or "main") == "main":
            return self.send(302, b"", headers=[("Location", f"{base}/codeload/{full}/legacy.zip/main")])
        if what == "legacy.zip" and ref == "main":
            top = full.replace("/", "-") + "-" + commit(folder)[:7]
            return self.send(200, build_zip(folder, updated, top), "application/zip",
                             [("Content-Disposition", f"attachment; filename={top}.zip")])
        self.send(404, {"message": "Not Found"})

    def search(self, base, args):
        q = args.get("q", [""])[0]
        if not q.strip() or len(q) > 256:
            why = "The search is longer than 256 characters." if q.strip() else "Missing q"
            return self.send(422, {"message": "Validation Failed", "errors": [
                {"resource": "Search", "field": "q", "code": "invalid", "message": why}]})
        words = q.lower().split()
        hits = []
        for full, (folder, stars, updated, _) in CATALOG.items():
            name, desc = full.split("/")[1], description(folder)
            text = " ".join([full, desc] + TOPICS).lower()
            if all(w in text for w in words):
                hits.append({
                    "full_name": full, "name": name, "description": desc,
                    "stargazers_count": stars, "updated_at": updated, "default_branch": "main",
                    "topics": TOPICS, "html_url": f"{base}/{full}",
                    "zipball_url": f"{base}/repos/{full}/zipball/main"})
        if args.get("sort", [""])[0] == "stars":
            hits.sort(key=lambda h: h["stargazers_count"], reverse=args.get("order", ["desc"])[0] != "asc")
        per_page = int(args.get("per_page", ["30"])[0])
        self.send(200, {"total_count": len(hits), "incomplete_results": False, "items": hits[:per_page]})


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 0), Handler)
    print(server.server_port, flush=True)
    server.serve_forever()
