#!/usr/bin/env python3
"""Stand-in for the enrichment service that the app's com.jalvirix.librarydb.enrich.Enricher asks:
GET <base>/cover?artist=&album= answers the album's cover image, GET <base>/genre?artist= answers
{"genre": "..."}; 404 when it has none.
Usage: python3 stubs/servers/enrichment.py PORT COVERS_DIR GENRES.json   (listens on 127.0.0.1:PORT)
A cover is the image "<artist> - <album>.<jpg|png|webp|gif|bmp>" in COVERS_DIR; GENRES.json maps an
artist's name to a genre. Both are read on each request; names compare without case, and a "/" in a
name stands as "_" in a file name."""
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

PORT, COVERS, GENRES = int(sys.argv[1]), sys.argv[2], sys.argv[3]
MIME = {".jpg": "image/jpeg", ".jpeg": "image/jpeg", ".png": "image/png", ".webp": "image/webp", ".gif": "image/gif",
        ".bmp": "image/bmp"}


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, data=b"", mime="application/json"):
        self.send_response(status)
        self.send_header("Content-Type", mime)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        url = urlsplit(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        if url.path == "/cover":
            wanted = f"{query.get('artist', '')} - {query.get('album', '')}".replace("/", "_").casefold()
            for name in sorted(os.listdir(COVERS)):
                stem, ext = os.path.splitext(name)
                if stem.casefold() == wanted and ext.lower() in MIME:
                    with open(os.path.join(COVERS, name), "rb") as f:
                        return self.answer(200, f.read(), MIME[ext.lower()])
        elif url.path == "/genre":
            with open(GENRES, encoding="utf-8") as f:
                genres = {k.casefold(): v for k, v in json.load(f).items()}
            genre = genres.get(query.get("artist", "").casefold())
            if genre:
                return self.answer(200, json.dumps({"genre": genre}).encode())
        else:
            return self.answer(400)
        self.answer(404)


ThreadingHTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
