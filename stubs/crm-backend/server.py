#!/usr/bin/env python3
"""Stand-in for the CRM backend (not the real server): a small HTTP program for runs and tests.

It keeps its state in memory, seeded from data.json beside it, and serves the endpoints that the
app calls: the call-sync API (callsync.py) and the WhatsApp chat API (whatsapp.py) and call API
(whatsapp_calls.py).
POST /__control/reset puts the state back to the data file.

    python3 stubs/crm-backend/server.py --port 8787
"""
import argparse
import copy
import json
import os
import sys
import threading
from http.cookies import SimpleCookie
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
import callsync  # noqa: E402
import whatsapp  # noqa: E402
import whatsapp_calls  # noqa: E402

MODULES = [callsync, whatsapp, whatsapp_calls]
LOCK = threading.RLock()


class Request:
    def __init__(self, method, target, headers, body):
        parts = urlsplit(target)
        self.method = method
        self.path = parts.path
        self.query = {k: v[-1] for k, v in parse_qs(parts.query).items()}
        self.headers = {k.lower(): v for k, v in headers.items()}
        self.body = body
        cookie = SimpleCookie()
        try:
            cookie.load(self.headers.get("cookie", ""))
        except Exception:
            pass
        self.cookies = {k: m.value for k, m in cookie.items()}
        self._json = None

    def header(self, name, default=""):
        return self.headers.get(name.lower(), default)

    def json(self):
        if self._json is None:
            try:
                self._json = json.loads(self.body.decode("utf-8")) if self.body else {}
            except ValueError:
                self._json = {}
        return self._json


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def _serve(self):
        length = int(self.headers.get("Content-Length") or 0)
        req = Request(self.command, self.path, self.headers, self.rfile.read(length) if length else b"")
        with LOCK:
            if req.path == "/__control/reset" and req.method == "POST":
                self.server.state.clear()
                self.server.state.update(copy.deepcopy(self.server.seed))
                result = (200, {"ok": True})
            else:
                result = None
                for module in MODULES:
                    result = module.handle(self.server.state, req)
                    if result is not None:
                        break
                if result is None:
                    result = (404, {"ok": False, "message": "Not found"})
        status, payload = result[0], result[1]
        extra = result[2] if len(result) > 2 else {}
        if isinstance(payload, tuple):
            body, ctype = payload
        else:
            body, ctype = json.dumps(payload).encode("utf-8"), "application/json"
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        for key, value in extra.items():
            self.send_header(key, value)
        self.end_headers()
        self.wfile.write(body)

    do_GET = do_POST = do_PUT = do_PATCH = do_DELETE = _serve

    def log_message(self, fmt, *args):
        if self.server.verbose:
            sys.stderr.write("stand-in: " + (fmt % args) + "\n")


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8787)
    parser.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json"))
    parser.add_argument("--verbose", action="store_true")
    args = parser.parse_args()
    with open(args.data, encoding="utf-8") as f:
        seed = json.load(f)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.seed, server.state, server.verbose = seed, copy.deepcopy(seed), args.verbose
    print("CRM backend stand-in on http://127.0.0.1:%d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
