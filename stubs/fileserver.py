#!/usr/bin/env python3
"""Stand-in for the app's download servers (the model host, the update files): a small HTTP
server that serves one folder on 127.0.0.1 only, so runs and tests need no network.

    python3 stubs/fileserver.py FOLDER PORT

Files go out with their Content-Length. Port 0 picks a free port; the first line printed is
"serving FOLDER on http://127.0.0.1:PORT". Started with -Dnothingnotes.modelHost=http://127.0.0.1:PORT,
the app fetches a model from FOLDER/litert-community/<model>/resolve/main/<file>.task (ai/LocalLlm.kt).
"""
import functools
import http.server
import sys


def main() -> None:
    if len(sys.argv) != 3:
        sys.exit("usage: fileserver.py FOLDER PORT")
    folder, port = sys.argv[1], int(sys.argv[2])

    class Quiet(http.server.SimpleHTTPRequestHandler):
        def log_message(self, format, *args):
            pass

    handler = functools.partial(Quiet, directory=folder)
    with http.server.ThreadingHTTPServer(("127.0.0.1", port), handler) as server:
        print(f"serving {folder} on http://127.0.0.1:{server.server_address[1]}", flush=True)
        server.serve_forever()


if __name__ == "__main__":
    main()
