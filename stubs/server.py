#!/usr/bin/env python3
"""Stub server for the field-service app, for tests without the real backends.

Stands in for three services the app talks to:
  * the app's own API, under /autem/api/v4.2/... and /app/api/v4.2/... (raw api_key auth);
  * the CouchDB "checklists" database (GET/PUT /checklists/{id}, Basic auth not checked);
  * Amazon S3, path-style (/<bucket>/<key>), as the AWS Android SDK sends it when the
    endpoint host is an IPv4 address (see stubs/aws-regions.xml). Signatures are ignored.

The app builds its S3 client with Protocol.HTTPS, and the SDK keeps that protocol whatever
scheme the regions file names, so the same port also speaks TLS: a connection that starts
with a TLS handshake is served with stubs/tls/cert.pem (self-signed, for 127.0.0.1, 10.0.2.2,
localhost, couchdb.example, db-host.example). JVM clients trust it with
-Djavax.net.ssl.trustStore=stubs/tls/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit

All answers come from DIR/state.json (loaded at start, rewritten after every change) and
from S3 objects stored as files under DIR/s3/<bucket>/<key>. GET /_state returns the state,
PUT /_state replaces it (test support).

Usage: python3 stubs/server.py [--port 8089] [--data DIR]   (DIR defaults to stubs/data)
Python 3 standard library only.
"""
import argparse
import email.utils
import gzip
import hashlib
import json
import mimetypes
import os
import re
import socket
import ssl
import threading
import time
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit
from xml.sax.saxutils import escape

DATA = None          # data directory
STATE = {}           # the whole state, see stubs/data/state.json
LOCK = threading.RLock()
STEPS = ("accept", "reject", "init", "origin", "destiny", "finish",
         "update_initial_km", "update_finish_km", "update_total_km")
DONE_STATUSES = ("JL", "OK")
BUCKETS = ("autem-files", "example-files", "example-bucket")


class HttpError(Exception):
    def __init__(self, status, body):
        super().__init__(status)
        self.status, self.body = status, body


def now():
    return int(time.time())


def save_state():
    path = os.path.join(DATA, "state.json")
    tmp = path + ".tmp"
    with open(tmp, "w", encoding="utf-8") as f:
        json.dump(STATE, f, indent=2, ensure_ascii=False)
        f.write("\n")
    os.replace(tmp, path)


def find(items, key, value):
    return next((i for i in items if str(i.get(key)) == str(value)), None)


# ---------------------------------------------------------------- app API

def user_by_key(api_key):
    if not api_key:
        return None
    return next((r for r in STATE["users"] if r.get("api_key") == api_key), None)


def user_by_name(name):
    return next((r for r in STATE["users"]
                 if r["user"]["User"].lower() == (name or "").lower()), None)


def task_of(rec, task_id):
    task = find(rec["tasks"], "ID", task_id)
    if task is None:
        raise HttpError(404, {"error": "task %s not found" % task_id})
    return task


def login(req, rec):
    form = req.form()
    rec = user_by_name(form.get("user"))
    if rec is None or rec["user"]["Password"] != form.get("pwd"):
        raise HttpError(401, {"error": "Usuário ou senha inválidos"})
    rec["api_key"] = hashlib.sha256(uuid.uuid4().bytes).hexdigest()
    rec["connected"] = 1
    client = rec["user"]["ClientID"]
    body = {"user": rec["user"], "api_key": rec["api_key"]}
    body.update(STATE["aws"])
    body["app_info"] = STATE["app_info"]
    body["mobile_pages"] = [p for p in STATE["mobile_pages"] if p["client_id"] == client]
    return 200, body


def user_status(req, rec):
    body = {"status": dict(rec["user"], connected=rec.get("connected", 0))}
    if rec.get("connected", 0):
        body["aws_access_key_id"] = STATE["aws"]["aws_access_key_id"]
        body["aws_secret_access_key"] = STATE["aws"]["aws_secret_access_key"]
    return 200, body


def user_put(req, rec):
    body = req.json()
    if "photo_url" in body:
        rec["user"]["photo_url"] = body["photo_url"]
    if "StatusPasscode" in body:
        rec["user"]["StatusPasscode"] = body["StatusPasscode"]
    if "license" in body:
        rec["user"]["license"] = body["license"]
    device = {k: body[k] for k in ("registration_id", "device_model", "android_version") if k in body}
    if device:
        rec.setdefault("device", {}).update(device)
    return 200, {"ok": True}


def logout(req, rec):
    form = req.form()
    named = user_by_name(form.get("user"))
    if named is not None and named["user"]["Password"] == form.get("pwd"):
        rec = named
    if rec is None:
        if named is None:
            raise HttpError(404, {"error": "user not found"})
        raise HttpError(401, {"error": "Usuário ou senha inválidos"})
    rec["api_key"] = ""
    rec["connected"] = 0
    return 200, {"ok": True}


def tasks_get(req, rec):
    if req.prefix == "/autem":   # the listing that refreshes tasks (the /app one reads checklists only)
        rec["sync_tasks_received"] = 1
        save_state()
    return 200, {"tasks": rec["tasks"]}


def check_step(task, step, body):
    """Raise 400 when the step does not fit the task's current state."""
    mobile = task.get("PStatusMobile") or ""
    done = (task.get("TIME_F") or 0) > 0 or task.get("PStatus") in DONE_STATUSES
    if step.startswith("update_"):
        ok = mobile != "RECUSADO"
    elif step == "reject":
        ok = mobile in ("", "RECUSADO") and not done
    elif step == "accept":
        ok = mobile in ("", "ACEITO") and not done
    elif step == "finish":   # a replay of the same finish is fine
        ok = mobile == "ACEITO" and (not done or task.get("TIME_F") == body.get("TIME_F"))
    else:                    # init, origin, destiny
        ok = mobile == "ACEITO" and not done
        if step == "destiny" and str(task.get("has_destiny") or "").upper() != "SIM":
            ok = False
    if not ok:
        raise HttpError(400, {"error": "step %s does not fit task %s (PStatusMobile=%r, PStatus=%r, TIME_F=%r)"
                              % (step, task["ID"], mobile, task.get("PStatus"), task.get("TIME_F"))})


def task_step(req, rec, task_id, step):
    body = req.json()
    task = task_of(rec, task_id)
    check_step(task, step, body)
    t = lambda k: int(body.get(k) or now())
    if step == "reject":
        task["PStatusMobile"] = "RECUSADO"
    elif step == "accept":
        task.update(PStatusMobile="ACEITO", PStatus=body.get("PStatus") or "EA", TIME_A=t("TIME_A"))
    elif step == "init":
        task["TIME_I"] = t("TIME_I")
    elif step == "origin":
        task.update(TIME_O=t("TIME_O"), PStatus=body.get("PStatus") or "EA")
        if "PLicence" in body:
            task["PLicence"] = body["PLicence"]
    elif step == "destiny":
        task["TIME_D"] = t("TIME_D")
    elif step == "finish":   # the app flags every field it sent here as synced, so keep them all
        for k in ("PStatusMobile", "PStatus", "PLicence", "TIME_O", "TIME_D", "TIME_A", "TIME_I"):
            if k in body:
                task[k] = body[k]
        task.update(TIME_F=t("TIME_F"), PStatus=body.get("PStatus") or "JL")
    else:
        key = {"update_initial_km": "KMI", "update_finish_km": "KMF", "update_total_km": "KMT"}[step]
        if key not in body:
            raise HttpError(400, {"error": "%s missing" % key})
        task[key] = str(int(body[key]))
    return 200, {"task": task}


def polyline(req, rec, task_id):
    task_of(rec, task_id)["polyline"] = req.json()   # {"polyline": encoded, "distance": km}
    return 200, {"ok": True}


def files(req, rec, task_id):
    body = req.json()   # the image list the app reads back holds externalPath = the S3 URL in Name
    task_of(rec, task_id).setdefault("images", []).append(dict(body, externalPath=body.get("Name")))
    return 200, {"ok": True}


def append_unique(items, entry):   # a retried upload carries the same uuid
    old = find(items, "uuid", entry.get("uuid"))
    if old is None:
        items.append(entry)
    else:
        old.update(entry)


def audio_messages(req, rec, task_id):
    append_unique(task_of(rec, task_id).setdefault("audio_messages", []), req.json())
    return 200, {"ok": True}


def messages(req, rec, task_id):
    entry = dict({"viewed_at": 0, "status": 0, "service_id": int(task_id)}, **req.json())
    append_unique(task_of(rec, task_id).setdefault("messages", []), entry)
    return 200, {"ok": True}


def message_viewed(req, rec, msg_uuid):
    body = req.json()
    for task in rec["tasks"]:
        msg = find(task.get("messages", []), "uuid", msg_uuid)
        if msg is not None:
            msg["viewed_at"] = int(body.get("viewed_at") or now())
            return 200, {"ok": True}
    raise HttpError(404, {"error": "message %s not found" % msg_uuid})


def notifications(req, rec):
    rec["sync_notifications_received"] = 1
    save_state()
    return 200, {"notifications": rec["notifications"]}


def notification_viewed(req, rec, notif_id):
    body = req.json()
    notif = find(rec["notifications"], "id", notif_id)
    if notif is None:
        raise HttpError(404, {"error": "notification %s not found" % notif_id})
    notif["viewed_at"] = int(body.get("viewed_at") or now())
    return 200, {"ok": True}


def location(req, rec):
    rec["location"] = dict(req.json(), received_at=now())
    q, out = req.query, {}
    if q.get("getSyncTasks") == "true":
        out["sync_tasks_received"] = rec.get("sync_tasks_received", 1)
    if q.get("getSyncNotifications") == "true":
        out["sync_notifications_received"] = rec.get("sync_notifications_received", 1)
    if q.get("getChecklistsNotAnswered") == "true":
        out["checklists_not_answered"] = [
            {"checklist_id": c["checklist_id"], "revision_id": c["revision_id"]}
            for task in rec["tasks"] for c in task.get("checklists", []) if c.get("answered") != 1]
    return 200, out


def checklist_sync(req, rec, task_id, checklist_id):
    body = req.json()
    ref = find(task_of(rec, task_id).get("checklists", []), "checklist_id", checklist_id)
    if ref is None:
        raise HttpError(404, {"error": "checklist %s not found on task %s" % (checklist_id, task_id)})
    for k in ("answered", "answered_at", "revision_id", "mobile_user_id"):
        if k in body:
            ref[k] = body[k]
    if ref.get("answered") == 1 and not ref.get("answered_at"):
        ref["answered_at"] = now()
    ref["uploaded"] = 1
    return 200, {"ok": True}


def stock(req, rec):
    return 200, {"stock": rec["stock"]}


def storage_info(req, rec):
    return 200, STATE["storage_info"][rec["user"]["ClientID"]]


def server_time(req, rec):
    return 200, {"time": now()}


C, U, N = r"(?P<c>[^/]+)", r"(?P<u>\d+)", r"(\d+)"
# (method, path regex after the prefix, handler, needs auth, gzip when asked); every call but a GET
# changes state and is saved; the GETs that change state save it themselves
ROUTES = [
    ("POST", r"/mobile_users/login", login, False, False),
    ("GET", r"/time", server_time, False, False),
    ("POST", rf"/clients/{C}/mobile_users/logout", logout, False, False),
    ("GET", rf"/clients/{C}/mobile_users/{U}", user_status, True, True),
    ("PUT", rf"/clients/{C}/mobile_users/{U}", user_put, True, False),
    ("GET", rf"/clients/{C}/mobile_users/{U}/tasks", tasks_get, True, True),
    ("PUT", rf"/clients/{C}/mobile_users/{U}/tasks/{N}/({'|'.join(STEPS)})", task_step, True, False),
    ("POST", rf"/clients/{C}/mobile_users/{U}/tasks/{N}/polyline", polyline, True, False),
    ("POST", rf"/clients/{C}/tasks/{N}/files", files, True, False),
    ("POST", rf"/clients/{C}/tasks/{N}/audio_messages", audio_messages, True, False),
    ("POST", rf"/clients/{C}/tasks/{N}/messages", messages, True, False),
    ("POST", rf"/clients/{C}/mobile_users/{U}/messages/([^/]+)/markAsViewed", message_viewed, True, False),
    ("GET", rf"/clients/{C}/mobile_users/{U}/notifications", notifications, True, True),
    ("POST", rf"/clients/{C}/mobile_users/{U}/notifications/{N}/markAsViewed", notification_viewed, True, False),
    ("POST", rf"/clients/{C}/mobile_users/{U}/location", location, True, False),
    ("PUT", rf"/clients/{C}/tasks/{N}/checklists/([^/]+)", checklist_sync, True, False),
    ("GET", rf"/clients/{C}/mobile_users/{U}/stock", stock, True, False),
    ("GET", rf"/clients/{C}/storage_info", storage_info, True, False),
]


def api(req, prefix, path):
    req.prefix = prefix
    matched = False
    for method, pattern, handler, auth, gz in ROUTES:
        m = re.fullmatch(pattern, path)
        if not m:
            continue
        matched = True
        if method != req.command:
            continue
        rec = user_by_key(req.headers.get("Authorization"))
        if auth:
            if rec is None:
                raise HttpError(401, {"error": "invalid api key"})
            user = rec["user"]
            if m.groupdict().get("c", user["ClientID"]) != user["ClientID"] or \
                    int(m.groupdict().get("u") or user["ID"]) != user["ID"]:
                raise HttpError(403, {"error": "not your client/user"})
        args = [unquote(g) for i, g in enumerate(m.groups(), 1)
                if i not in (m.re.groupindex.get("c"), m.re.groupindex.get("u"))]
        status, body = handler(req, rec, *args)
        if req.command != "GET":
            save_state()
        gzip_ok = gz and "gzip" in req.headers.get("Accept-Encoding", "").lower()
        return req.send_json(status, body, gzip_ok)
    raise HttpError(405 if matched else 404, {"error": "no route for %s %s" % (req.command, path)})


# ---------------------------------------------------------------- CouchDB

def couch(req, doc_id):
    docs = STATE["couchdb"]
    if req.command == "GET":
        if doc_id not in docs:
            raise HttpError(404, {"error": "not_found", "reason": "missing"})
        doc = docs[doc_id]
        return req.send_json(200, doc, headers={"ETag": '"%s"' % doc["_rev"]})
    if req.command != "PUT":
        raise HttpError(405, {"error": "method_not_allowed", "reason": "Only GET,PUT allowed"})
    try:
        doc = json.loads(req.body.decode("utf-8"))
        assert isinstance(doc, dict)
    except Exception:
        raise HttpError(400, {"error": "bad_request", "reason": "invalid UTF-8 JSON"})
    old = docs.get(doc_id)
    if old is not None and doc.get("_rev") != old["_rev"]:
        raise HttpError(409, {"error": "conflict", "reason": "Document update conflict."})
    n = int(old["_rev"].split("-")[0]) if old else 0
    doc.pop("_rev", None)
    doc["_id"] = doc_id
    rev = "%d-%s" % (n + 1, hashlib.md5(json.dumps(doc, sort_keys=True).encode()).hexdigest())
    doc["_rev"] = rev
    docs[doc_id] = doc
    save_state()
    return req.send_json(201, {"ok": True, "id": doc_id, "rev": rev}, headers={"ETag": '"%s"' % rev})


# ---------------------------------------------------------------- S3

def s3_error(req, status, code, message, key):
    xml = ('<?xml version="1.0" encoding="UTF-8"?>\n<Error><Code>%s</Code><Message>%s</Message>'
           '<Key>%s</Key><RequestId>%s</RequestId></Error>' % (code, message, escape(key), uuid.uuid4().hex[:16]))
    req.send(status, xml.encode(), "application/xml")


def s3(req, path):
    bucket, _, key = path.lstrip("/").partition("/")
    key = unquote(key)
    parts = [bucket] + key.split("/")
    if not bucket or not key or any(p in ("", ".", "..") for p in parts):
        return s3_error(req, 400, "InvalidRequest", "Bad bucket or key", key)
    if bucket not in BUCKETS:
        return s3_error(req, 404, "NoSuchBucket", "The specified bucket does not exist", key)
    file = os.path.join(DATA, "s3", *parts)
    if req.command == "PUT":
        os.makedirs(os.path.dirname(file), exist_ok=True)
        with open(file, "wb") as f:
            f.write(req.body)
        return req.send(200, b"", None, {"ETag": '"%s"' % hashlib.md5(req.body).hexdigest(),
                                         "Last-Modified": http_date(file)})
    if req.command == "GET":
        if not os.path.isfile(file):
            return s3_error(req, 404, "NoSuchKey", "The specified key does not exist.", key)
        with open(file, "rb") as f:
            data = f.read()
        ctype = mimetypes.guess_type(file)[0] or "application/octet-stream"
        return req.send(200, data, ctype, {"ETag": '"%s"' % hashlib.md5(data).hexdigest(),
                                           "Last-Modified": http_date(file)})
    return s3_error(req, 405, "MethodNotAllowed", "Only GET and PUT are supported", key)


def http_date(file):
    return email.utils.formatdate(os.path.getmtime(file), usegmt=True)


def decode_aws_chunked(data):
    """Body of a SigV4 streaming upload: '<hex>;chunk-signature=...\\r\\n<data>\\r\\n' ... '0;...'."""
    out, pos = bytearray(), 0
    while True:
        end = data.index(b"\r\n", pos)
        size = int(data[pos:end].split(b";")[0], 16)
        if size == 0:
            return bytes(out)
        out += data[end + 2:end + 2 + size]
        pos = end + 2 + size + 2


# ---------------------------------------------------------------- HTTP plumbing

class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"   # keep-alive and Expect: 100-continue

    def log_message(self, *args):
        pass

    def read_body(self):
        if "chunked" in self.headers.get("Transfer-Encoding", "").lower():
            data = bytearray()
            while True:
                size = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
                if size == 0:
                    while self.rfile.readline() not in (b"\r\n", b"\n", b""):
                        pass
                    break
                data += self.rfile.read(size)
                self.rfile.readline()
            data = bytes(data)
        else:
            data = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if "aws-chunked" in self.headers.get("Content-Encoding", "") or \
                self.headers.get("x-amz-content-sha256", "").startswith("STREAMING-"):
            data = decode_aws_chunked(data)
        return data

    def text(self):
        """Apache-client bodies are Latin-1; OkHttp ones say charset=utf-8."""
        charset = "utf-8" if "utf-8" in self.headers.get("Content-Type", "").lower() else "latin-1"
        return self.body.decode(charset)

    def json(self):
        try:
            value = json.loads(self.text() or "{}")
        except ValueError:
            raise HttpError(400, {"error": "body is not JSON"})
        if not isinstance(value, dict):
            raise HttpError(400, {"error": "body is not a JSON object"})
        return value

    def form(self):
        return {k: v[0] for k, v in parse_qs(self.body.decode("latin-1"), encoding="latin-1",
                                             keep_blank_values=True).items()}

    def send(self, status, data, ctype, headers=None):
        self.send_response(status)
        if ctype:
            self.send_header("Content-Type", ctype)
        for k, v in (headers or {}).items():
            self.send_header(k, v)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def send_json(self, status, body, gzip_ok=False, headers=None):
        data = json.dumps(body).encode("ascii")
        headers = dict(headers or {})
        if gzip_ok:
            data = gzip.compress(data)
            headers["Content-Encoding"] = "gzip"
        self.send(status, data, "application/json; charset=utf-8", headers)

    def handle_any(self):
        url = urlsplit(self.path)
        path = url.path
        self.query = {k: v[0] for k, v in parse_qs(url.query).items()}
        try:
            self.body = self.read_body()
            with LOCK:
                m = re.match(r"(/autem|/app)/api/v4\.2(/.*)$", path)
                if m:
                    return api(self, m.group(1), m.group(2))
                m = re.fullmatch(r"/checklists/([^/]+)", path)
                if m:
                    return couch(self, unquote(m.group(1)))
                if path == "/_state":
                    return self.state()
                return s3(self, path)
        except HttpError as e:
            self.send_json(e.status, e.body)
        except Exception as e:   # a bug or bad state: answer 500 rather than drop the connection
            self.send_json(500, {"error": "%s: %s" % (type(e).__name__, e)})

    def state(self):
        global STATE
        if self.command == "PUT":
            try:
                new = json.loads(self.body.decode("utf-8"))
            except ValueError:
                new = None
            if not isinstance(new, dict):
                raise HttpError(400, {"error": "state must be a JSON object"})
            STATE = new
            save_state()
        elif self.command != "GET":
            raise HttpError(405, {"error": "GET or PUT"})
        self.send_json(200, STATE)

    do_GET = do_PUT = do_POST = handle_any


class Server(ThreadingHTTPServer):
    daemon_threads = True
    tls = None   # ssl.SSLContext, when stubs/tls/cert.pem is there

    def finish_request(self, request, client_address):
        """Serve TLS and plain HTTP on one port: a TLS record starts with byte 0x16."""
        if self.tls is not None and request.recv(1, socket.MSG_PEEK) == b"\x16":
            try:
                request = self.tls.wrap_socket(request, server_side=True)
            except (ssl.SSLError, OSError):
                return
            try:
                super().finish_request(request, client_address)
            finally:
                request.close()
        else:
            super().finish_request(request, client_address)

    def handle_error(self, request, client_address):
        pass   # a client that hangs up mid-request is not worth a traceback


def main():
    global DATA, STATE
    here = os.path.dirname(os.path.abspath(__file__))
    ap = argparse.ArgumentParser(description="Stub for the app API, CouchDB and S3.")
    ap.add_argument("--port", type=int, default=8089)
    ap.add_argument("--data", default=os.path.join(here, "data"))
    args = ap.parse_args()
    DATA = os.path.abspath(args.data)
    with open(os.path.join(DATA, "state.json"), encoding="utf-8") as f:
        STATE = json.load(f)
    server = Server(("127.0.0.1", args.port), Handler)
    tls_dir = os.path.join(here, "tls")
    if os.path.isfile(os.path.join(tls_dir, "cert.pem")):
        server.tls = ssl.create_default_context(ssl.Purpose.CLIENT_AUTH)
        server.tls.load_cert_chain(os.path.join(tls_dir, "cert.pem"), os.path.join(tls_dir, "key.pem"))
    print("stub server on http%s://127.0.0.1:%d, data in %s"
          % ("(s)" if server.tls else "", args.port, DATA), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
