#!/usr/bin/env python3
"""Stand-in for the shop's order server, which lives outside this project.

It serves the display's API from stubs/queue.json, read afresh on each request so that edits show on
the next poll; records each display's heartbeat; answers UDP discovery; and serves the ad images
beside it. Standard library only:  python3 stubs/order_server.py [--host 127.0.0.1] [--port 8080]
"""
import argparse
import json
import os
import socket
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
DISCOVERY_PORT = 19091
seen = {}


class Handler(BaseHTTPRequestHandler):
    def send(self, code, body, kind="application/json; charset=utf-8"):
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        path = self.path.split("?")[0]
        if path == "/api/queue":
            with open(os.path.join(HERE, "queue.json"), "rb") as f:
                return self.send(200, f.read())
        file = os.path.realpath(os.path.join(HERE, path.lstrip("/")))
        if file.startswith(HERE + os.sep) and file.endswith(".png") and os.path.isfile(file):
            with open(file, "rb") as f:
                return self.send(200, f.read(), "image/png")
        self.send(404, b'{"error":"not found"}')

    def do_POST(self):
        if self.path != "/api/client/heartbeat":
            return self.send(404, b'{"error":"not found"}')
        body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        device = body.get("deviceId", "")
        seen[device] = time.strftime("%H:%M:%S")
        print(f"heartbeat {device} {body.get('type', '')} {body.get('name', '')} {body.get('version', '')} at {seen[device]}", flush=True)
        self.send(200, json.dumps({"ok": True, "devices": seen}).encode())

    def log_message(self, *args):
        pass


def answer_discovery(host, port):
    with socket.socket(socket.AF_INET, socket.SOCK_DGRAM) as udp:
        udp.bind((host, DISCOVERY_PORT))
        while True:
            data, sender = udp.recvfrom(4096)
            if data.strip() == b"ORDER_KIOSK_DISCOVER":
                udp.sendto(json.dumps({"ip": host, "port": port}).encode(), sender)


if __name__ == "__main__":
    args = argparse.ArgumentParser()
    args.add_argument("--host", default="127.0.0.1")
    args.add_argument("--port", type=int, default=8080)
    opts = args.parse_args()
    threading.Thread(target=answer_discovery, args=(opts.host, opts.port), daemon=True).start()
    print(f"order server on http://{opts.host}:{opts.port}, discovery on udp {opts.host}:{DISCOVERY_PORT}", flush=True)
    ThreadingHTTPServer((opts.host, opts.port), Handler).serve_forever()
