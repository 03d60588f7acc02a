#!/usr/bin/env python3
"""Stand-in for the app maker's export servers, on this machine only (expservice reaches it through
the system properties atstats.ftphost and atstats.checkhost).

- FTP: a real FTP server (Debian's python3-pyftpdlib) on 127.0.0.1:2121 that takes the user
  expservice logs in with and stores the uploads in one folder (default target/ftp).
- Check URL: a small HTTP stand-in on 127.0.0.1:8021 for GET /matches/checkfile.json?f=NAME. It answers
  "Status 200 : file checked" only when NAME really arrived on that FTP server and is not empty,
  and "Status 404 : file not found" otherwise.

Usage: python3 stubs/exportserver.py [upload folder]"""
import os
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

from pyftpdlib.authorizers import AuthenticationFailed, DummyAuthorizer
from pyftpdlib.handlers import FTPHandler
from pyftpdlib.servers import FTPServer

FTP_USER = "FTP_USER"
DOSSIER = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else "target/ftp")


class Autorisation(DummyAuthorizer):
    """Takes the user that expservice sends; its password is not checked here."""

    def validate_authentication(self, username, password, handler):
        if username != FTP_USER:
            raise AuthenticationFailed("utilisateur inconnu")


class Verification(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        nom = os.path.basename(parse_qs(url.query).get("f", [""])[0])
        chemin = os.path.join(DOSSIER, nom)
        ok = url.path == "/matches/checkfile.json" and nom != "" and os.path.isfile(chemin) \
            and os.path.getsize(chemin) > 0
        corps = ("Status 200 : file checked" if ok else "Status 404 : file not found").encode()
        self.send_response(200 if ok else 404)
        self.send_header("Content-Type", "text/plain")
        self.send_header("Content-Length", str(len(corps)))
        self.end_headers()
        self.wfile.write(corps)


def main():
    os.makedirs(DOSSIER, exist_ok=True)
    autorisation = Autorisation()
    autorisation.add_user(FTP_USER, "", DOSSIER, perm="elradfmw")
    FTPHandler.authorizer = autorisation
    ftp = FTPServer(("127.0.0.1", 2121), FTPHandler)
    threading.Thread(target=ftp.serve_forever, daemon=True).start()
    http = ThreadingHTTPServer(("127.0.0.1", 8021), Verification)
    print(f"exportserver: ftp 127.0.0.1:2121, check http://127.0.0.1:8021, folder {DOSSIER}", flush=True)
    http.serve_forever()


if __name__ == "__main__":
    main()
