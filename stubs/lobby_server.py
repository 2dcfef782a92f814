#!/usr/bin/env python3
"""A stand-in for the game's online lobby (the real lobby server is not part of this project).

Usage: python3 stubs/lobby_server.py PORT   (listens on 127.0.0.1:PORT until stopped)

It keeps names with their PINs, sessions and best scores in memory only and answers the game's
NetworkTask: GET requests with query parameters, plain-text answers of "OK" and lines, or
"ERR reason" (session, name, pin, points). Every other path is the lobby's page, which the game's
"Back to the lobby" entry opens. Nothing it answers touches the game's purchase or demo state.
  checkin?name=N                     -> OK, session, mode, the saved name if it is registered
  name?session=S&name=N&pin=P        -> OK, name   (registers a new name, or logs in a known one)
  score?session=S&list=L&points=P    -> OK, rank the points take in list L
  scores?session=S&list=L            -> OK, up to 6 lines "name TAB best", then "me TAB rank TAB
                                        name TAB best" for the session's name (no L: all lists)
"""
import html
import secrets
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

ROWS = 6
PINS = {}      # name -> PIN
SESSIONS = {}  # session -> name, "" for a guest
BEST = {}      # list key -> {name: best points}
LOCK = threading.Lock()


def rank(board, name, points):
    return 1 + sum(1 for other, best in board.items() if other != name and best > points)


def checkin(q):
    session = secrets.token_hex(4)
    name = q.get("name", "").strip()
    SESSIONS[session] = name if name in PINS else ""
    return ["OK", session, "1", SESSIONS[session]]


def register(q, session):
    name, pin = q.get("name", "").strip(), q.get("pin", "")
    if not 3 <= len(name) <= 15 or not all(c.isalnum() or c == "_" for c in name):
        return ["ERR name"]
    if PINS.setdefault(name, pin) != pin:
        return ["ERR pin"]
    SESSIONS[session] = name
    return ["OK", name]


def score(q, session):
    name = SESSIONS[session]
    if not name:
        return ["ERR name"]
    try:
        points = int(q.get("points", ""))
    except ValueError:
        return ["ERR points"]
    board = BEST.setdefault(q.get("list", ""), {})
    board[name] = max(points, board.get(name, points))
    return ["OK", str(rank(board, name, points))]


def scores(q, session):
    key = q.get("list", "")
    board = dict(BEST.get(key, {}))
    if not key:
        for each in BEST.values():
            for name, points in each.items():
                board[name] = max(points, board.get(name, points))
    rows = sorted(board.items(), key=lambda row: (-row[1], row[0]))[:ROWS]
    lines = ["OK"] + ["%s\t%d" % row for row in rows]
    name = SESSIONS[session]
    if name in board:
        lines.append("me\t%d\t%s\t%d" % (rank(board, name, board[name]), name, board[name]))
    return lines


def page():
    rows = "".join("<li>%s: %s</li>" % (html.escape(key or "-"), html.escape(", ".join(
        "%s %d" % row for row in sorted(board.items(), key=lambda row: -row[1])))) for key, board in sorted(BEST.items()))
    return "<html><body><h1>Online lobby</h1><p>%d players</p><ul>%s</ul></body></html>" % (len(PINS), rows)


class Lobby(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        q = {key: values[0] for key, values in parse_qs(url.query, keep_blank_values=True).items()}
        call = {"checkin": checkin, "name": register, "score": score, "scores": scores}.get(url.path.rsplit("/", 1)[-1])
        with LOCK:
            if call is None:
                body, kind = page(), "text/html"
            elif call is not checkin and q.get("session") not in SESSIONS:
                body, kind = "ERR session\n", "text/plain"
            else:
                body = "\n".join(call(q) if call is checkin else call(q, q["session"])) + "\n"
                kind = "text/plain"
        data = body.encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", kind + "; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, format, *args):
        sys.stderr.write("lobby: %s\n" % (format % args))


if __name__ == "__main__":
    if len(sys.argv) != 2:
        sys.exit("usage: lobby_server.py PORT")
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Lobby)
    print("lobby stand-in on http://127.0.0.1:%d/" % server.server_port, flush=True)
    server.serve_forever()
