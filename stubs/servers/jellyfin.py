#!/usr/bin/env python3
"""Stand-in for a Jellyfin media server: serves the requests of the app's Jellyfin client
(com.jalvirix.server.jellyfin.JellyfinClient) from a library JSON file, read again on each request.
Usage: python3 stubs/servers/jellyfin.py PORT LIBRARY.json   (listens on 127.0.0.1:PORT)
Library format: README, "Stand-in servers". Access tokens live as long as this process."""
import json
import re
import sys
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

PORT, LIBRARY = int(sys.argv[1]), sys.argv[2]
TOKENS = {}  # access token -> user id
TEXT_SORT = {"AlbumArtist": "AlbumArtist", "Album": "Album", "SortName": "Name"}
NUMBER_SORT = {"ParentIndexNumber", "IndexNumber"}


def present(fields):
    return {k: v for k, v in fields.items() if v is not None}


def audio_items(lib):
    """Each song as the client reads an audio item, by id, in the file's order."""
    artists = {a["id"]: a["name"] for a in lib.get("artists", [])}
    albums = {a["id"]: a for a in lib.get("albums", [])}
    items = {}
    for song in lib.get("songs", []):
        album = albums.get(song.get("album"), {})
        item = {"Id": song["id"], "Name": song.get("name"), "Type": "Audio",
                "Artists": [artists.get(a, a) for a in song.get("artists", [])],
                "AlbumArtist": artists.get(album.get("artist")), "Album": album.get("name"), "AlbumId": album.get("id"),
                "ProductionYear": album.get("year"), "Genres": song.get("genres", []),
                "IndexNumber": song.get("track"), "ParentIndexNumber": song.get("disc"),
                "MediaSources": [present({"Container": song.get("container"), "Bitrate": song.get("bitrate")})],
                "UserData": present({"Rating": song.get("rating")})}
        if "seconds" in song:
            item["RunTimeTicks"] = int(song["seconds"] * 10_000_000)  # ticks of 100 ns
        items[song["id"]] = present(item)
    return items


def playlist_items(playlist, songs):
    return [songs[i] for i in playlist.get("songs", []) if i in songs]


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body=None):
        data = json.dumps(body).encode() if body is not None else b""
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def library(self):
        with open(LIBRARY, encoding="utf-8") as f:
            return json.load(f)

    def do_POST(self):
        if urlsplit(self.path).path != "/Users/AuthenticateByName":
            return self.answer(404)
        body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        lib = self.library()
        user = next((u for u in lib.get("users", []) if u["name"].lower() == str(body.get("Username", "")).lower()
                     and u.get("password", "") == body.get("Pw")), None)
        if user is None:
            return self.answer(401)
        token = uuid.uuid4().hex
        TOKENS[token] = user["id"]
        self.answer(200, {"AccessToken": token, "ServerId": lib.get("server", {}).get("id"),
                          "User": {"Id": user["id"], "Name": user["name"]}})

    def do_GET(self):
        lib = self.library()
        token = re.search(r'Token="([^"]*)"', self.headers.get("Authorization", ""))
        user_id = TOKENS.get(token.group(1)) if token else None
        if user_id not in {u["id"] for u in lib.get("users", [])}:
            return self.answer(401)
        url = urlsplit(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        if query.get("userId", user_id) != user_id:
            return self.answer(403)
        path = unquote(url.path)
        if path == "/System/Info":
            server = lib.get("server", {})
            return self.answer(200, {"Id": server.get("id"), "ServerName": server.get("name"), "Version": server.get("version")})
        playlist = re.fullmatch(r"/Playlists/([^/]+)/Items", path)
        if playlist:
            found = next((p for p in lib.get("playlists", []) if p["id"] == playlist.group(1)), None)
            if found is None:
                return self.answer(404)
            items = playlist_items(found, audio_items(lib))
            return self.answer(200, {"Items": items, "TotalRecordCount": len(items)})
        if path != "/Items":
            return self.answer(404)
        kind = query.get("IncludeItemTypes")
        songs = audio_items(lib)
        if kind == "Playlist":
            items = [{"Id": p["id"], "Name": p.get("name"), "Type": "Playlist", "ChildCount": len(playlist_items(p, songs))}
                     for p in lib.get("playlists", [])]
        elif kind == "Audio":
            items = list(songs.values())
            for field in reversed([f for f in query.get("SortBy", "").split(",") if f]):
                if field in NUMBER_SORT:
                    items.sort(key=lambda i: i.get(field, -1))
                elif field in TEXT_SORT:
                    items.sort(key=lambda i: str(i.get(TEXT_SORT[field], "")).casefold())
                else:
                    return self.answer(400, {"error": "unsupported SortBy " + field})
        else:
            return self.answer(400, {"error": "unsupported IncludeItemTypes"})
        start = int(query.get("StartIndex", 0))
        end = start + int(query["Limit"]) if "Limit" in query else None
        self.answer(200, {"Items": items[start:end], "TotalRecordCount": len(items)})


ThreadingHTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
