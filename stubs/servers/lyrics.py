#!/usr/bin/env python3
"""Stand-in for the lyrics service that the app's lyrics worker (lyrics.LibraryReconciler) asks:
GET <url>?artist=&title=&album=&durationMs= answers 200 with a lyrics object, or 404 when it has none.
Usage: python3 stubs/servers/lyrics.py PORT LYRICS_DIR   (listens on 127.0.0.1:PORT, any path)
The track's lyrics are the file "<artist> - <title>.lrc" (synced) or ".txt" in LYRICS_DIR, looked up on
each request; names compare without case, and a "/" in the artist or title stands as "_"."""
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

PORT, FOLDER = int(sys.argv[1]), sys.argv[2]


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        query = {k: v[0] for k, v in parse_qs(urlsplit(self.path).query).items()}
        wanted = f"{query.get('artist', '')} - {query.get('title', '')}".replace("/", "_").casefold()
        files = {os.path.splitext(n)[1].lower(): n for n in sorted(os.listdir(FOLDER))
                 if os.path.splitext(n)[0].casefold() == wanted and os.path.splitext(n)[1].lower() in (".txt", ".lrc")}
        name = files.get(".lrc") or files.get(".txt")
        if name is None:
            self.send_response(404)
            self.send_header("Content-Length", "0")
            return self.end_headers()
        with open(os.path.join(FOLDER, name), encoding="utf-8") as f:
            data = json.dumps({"text": f.read(), "synced": name.lower().endswith(".lrc")}).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


ThreadingHTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
