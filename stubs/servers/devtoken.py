#!/usr/bin/env python3
"""Stand-in for the developer-token service that the app's app.auth.DevTokenWorker asks:
GET <host>/applemusic/devtoken with X-App-Version answers {"token", "iat", "checkedAt"} (epoch ms),
or an HTTP error with {"error": code}. The token is JWT-shaped but unsigned ("alg": "none", empty
signature): its payload carries iat and exp (epoch seconds) from this machine's clock, and no real
service accepts it.
Usage: python3 stubs/servers/devtoken.py PORT [DAYS [MIN_VERSION]]   (listens on 127.0.0.1:PORT)
DAYS (default 30) is the token's lifetime; an app version below MIN_VERSION (default 0) is refused
with version_expired, a missing or non-numeric one with bad_request."""
import base64
import json
import sys
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PORT = int(sys.argv[1])
DAYS = float(sys.argv[2]) if len(sys.argv) > 2 else 30
MIN_VERSION = int(sys.argv[3]) if len(sys.argv) > 3 else 0


def part(obj):
    return base64.urlsafe_b64encode(json.dumps(obj).encode()).rstrip(b"=").decode()


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        if self.path.split("?")[0] != "/applemusic/devtoken":
            return self.answer(404, {"error": "not_found"})
        version = self.headers.get("X-App-Version", "")
        if not version.strip().isdigit():
            return self.answer(400, {"error": "bad_request"})
        if int(version) < MIN_VERSION:
            return self.answer(403, {"error": "version_expired"})
        now = time.time()
        claims = {"iat": int(now), "exp": int(now + DAYS * 86400)}
        token = part({"alg": "none", "typ": "JWT"}) + "." + part(claims) + "."
        self.answer(200, {"token": token, "iat": int(now * 1000), "checkedAt": int(now * 1000)})


ThreadingHTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
