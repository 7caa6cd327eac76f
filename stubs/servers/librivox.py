#!/usr/bin/env python3
"""Stand-in for the LibriVox catalogue API (its audiobooks feed): serves the searches and book details
of the app's app.library.core.LibrivoxApi from a catalogue JSON file, read again on each request.
Usage: python3 stubs/servers/librivox.py PORT CATALOGUE.json   (listens on 127.0.0.1:PORT; the feed is
at /api/feed/audiobooks). Catalogue format: README, "Stand-in servers"."""
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

PORT, CATALOGUE = int(sys.argv[1]), sys.argv[2]
BOOK_FIELDS = ("id", "title", "description", "language", "copyright_year", "url_librivox", "authors")


def feed_book(book, extended):
    """A catalogue book as the feed gives it; its sections (with readers) only when [extended]."""
    sections = book.get("sections", [])
    out = {k: book[k] for k in BOOK_FIELDS if k in book}
    out["num_sections"] = str(len(sections))
    out["totaltimesecs"] = round(sum(float(s.get("playtime", 0)) for s in sections))
    if extended:
        out["sections"] = [dict(s, section_number=str(n)) for n, s in enumerate(sections, 1)]
    return out


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        url = urlsplit(self.path)
        if url.path.rstrip("/") != "/api/feed/audiobooks":
            return self.answer(400, {"error": "the feed is at /api/feed/audiobooks"})
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        with open(CATALOGUE, encoding="utf-8") as f:
            books = json.load(f)["books"]
        if "id" in query:
            books = [b for b in books if str(b["id"]) == query["id"]]
        if "title" in query:
            books = [b for b in books if query["title"].casefold() in b.get("title", "").casefold()]
        books = books[:int(query.get("limit", 50))]
        if not books:
            return self.answer(404, {"error": "Audiobooks could not be found"})
        self.answer(200, {"books": [feed_book(b, query.get("extended") == "1") for b in books]})


ThreadingHTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
