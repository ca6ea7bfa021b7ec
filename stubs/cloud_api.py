"""Stand-in for the Cloud HTTP API that the GraphQL server calls at API_BASE_URL; not the real API.

Serves only the endpoints of model/endpoints/Endpoint.java, each answer computed from a JSON data file.
Usage: python3 stubs/cloud_api.py PORT [DATA_FILE]   (DATA_FILE defaults to stubs/cloud_api.json)
"""
import json
import os
import sys
from http.server import HTTPServer, BaseHTTPRequestHandler
from urllib.parse import urlsplit, parse_qs


def session_user(data, cookie_header):
    """The user whose session value stands in any cookie of the header, or None."""
    for part in (cookie_header or "").replace(",", ";").split(";"):
        value = part.split("=", 1)[-1].strip()
        user_id = data["sessions"].get(value)
        if user_id is not None:
            return next((u for u in data["users"] if u["id"] == user_id), None)
    return None


class Handler(BaseHTTPRequestHandler):
    data = None

    def do_GET(self):
        url = urlsplit(self.path)
        data = self.data
        if url.path == "/env_metadata":
            return self.answer({"clouds": data["clouds"]})
        if url.path == "/clusters/kafka":
            return self.answer(data["kafka_clusters"])
        if url.path not in ("/me", "/users", "/clusters"):
            return self.send_error(404)
        user = session_user(data, self.headers.get("Cookie"))
        if user is None:
            return self.send_error(401)
        org_id = user["organization_id"]
        if url.path == "/me":
            return self.answer({
                "user": user,
                "organization": next(o for o in data["organizations"] if o["id"] == org_id),
                "accounts": [a for a in data["accounts"] if a["organization_id"] == org_id],
            })
        if url.path == "/users":
            return self.answer({"users": [u for u in data["users"] if u["organization_id"] == org_id]})
        account_id = parse_qs(url.query).get("account_id", [None])[0]
        self.answer({"clusters": [c for c in data["clusters"] if c["account_id"] == account_id]})

    def answer(self, body):
        payload = json.dumps(body).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(payload)))
        self.end_headers()
        self.wfile.write(payload)


if __name__ == "__main__":
    port = int(sys.argv[1])
    path = sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(__file__), "cloud_api.json")
    with open(path) as f:
        Handler.data = json.load(f)
    print(f"Cloud API stand-in on http://127.0.0.1:{port} with {path}", flush=True)
    HTTPServer(("127.0.0.1", port), Handler).serve_forever()
