"""Stand-in for the pin-check API and the medication feed API on 127.0.0.1.
Usage: python3 stubs/server.py PORT X_API_KEY PIN_ID=PIN ..."""
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer

port, key, pins = int(sys.argv[1]), sys.argv[2], dict(arg.split("=", 1) for arg in sys.argv[3:])


class Handler(BaseHTTPRequestHandler):
    def answer(self, code, body):
        self.send_response(code)
        self.end_headers()
        self.wfile.write(body)

    def do_POST(self):
        pin, _, pin_id = self.rfile.read(int(self.headers["Content-Length"])).decode().partition("/")
        self.answer(200, b"PIN verified" if pins.get(pin_id) == pin else b"PIN incorrect")

    def do_GET(self):
        ok = self.headers["X-API-Key"] == key
        self.answer(200 if ok else 401, open(sys.path[0] + "/feed.json", "rb").read() if ok else b"")


HTTPServer(("127.0.0.1", port), Handler).serve_forever()
