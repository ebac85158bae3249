"""Stand-in for the CRM backend's WhatsApp chat API (not the real server), used by server.py.

Auth is the web app's session: the cookie named in state["whatsapp"]["session_cookie"] must carry
its value, or the request is refused (401); writes also need the X-XSRF-TOKEN header equal to
state["whatsapp"]["xsrf_token"] (419). Media files are made in memory (no binary files).

  GET  /api/mobile/v1/whatsapp/conversations
  GET  /api/mobile/v1/whatsapp/conversations/{id}/messages   (clears that unread count)
  POST /api/mobile/v1/whatsapp/conversations/{id}/messages   {body}
  POST /api/mobile/v1/whatsapp/conversations/{id}/voice      {file_name, mime_type, data_base64}
  GET  /api/mobile/v1/whatsapp/realtime/session             (authenticated false without cookie)
  GET  /public/wa-chat-media/{tenant}/{name}
Control:
  GET  /__control/whatsapp/messages?conversation_id=N        stored messages (with media size)
  POST /__control/whatsapp/realtime                          {enabled, pusher_key?, pusher_cluster?}
"""
import base64
import re
import struct
import zlib
from datetime import datetime, timezone

API = "/api/mobile/v1/whatsapp"
MEDIA = "/public/wa-chat-media/"


def _png():
    """A 2x2 green PNG."""
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF)
    raw = b"".join(b"\x00" + b"\x25\xd3\x66" * 2 for _ in range(2))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", 2, 2, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


GENERATED = {
    "png": (_png(), "image/png"),
    "m4a": (b"\x00\x00\x00\x18ftypM4A \x00\x00\x00\x00M4A mp42isom" + b"\x00" * 64, "audio/mp4"),
    "pdf": (b"%PDF-1.4\n1 0 obj<<>>endobj\ntrailer<<>>\n%%EOF\n", "application/pdf"),
}


def _data(state):
    return state.setdefault("whatsapp", {})


def signed_in(state, req):
    """True when the request carries the stand-in's session cookie (shared with whatsapp_calls)."""
    cookie = _data(state).get("session_cookie") or {}
    return bool(cookie.get("name")) and req.cookies.get(cookie["name"]) == cookie.get("value")


def find_conversation(state, conversation_id):
    for conversation in _data(state).get("conversations", []):
        if conversation["id"] == conversation_id:
            return conversation
    return None


def _messages(state, conversation_id):
    return [m for m in _data(state).get("messages", []) if m["conversation_id"] == conversation_id]


def _preview(message):
    body = (message.get("body") or "").strip()
    return body or (message.get("caption") or "").strip() or "[Attachment]"


def _conversation_json(state, conversation):
    items = _messages(state, conversation["id"])
    last = items[-1] if items else {}
    return {"id": conversation["id"], "contact_name": conversation.get("contact_name", ""),
            "phone": conversation.get("phone", ""), "unread_count": conversation.get("unread_count", 0),
            "last_message": _preview(last) if last else "", "last_message_at": last.get("created_at", "")}


def _now():
    return datetime.now(timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ")


def _add_message(state, conversation_id, **fields):
    data = _data(state)
    data["next_message_id"] = data.get("next_message_id", 1000) + 1
    message = {"id": data["next_message_id"], "conversation_id": conversation_id, "direction": "outbound",
               "body": "", "message_type": "text", "attachment_type": "", "media_url": "", "file_name": "",
               "caption": "", "delivery_status": "sent", "created_at": _now()}
    message.update(fields)
    data.setdefault("messages", []).append(message)
    return message


def _api(state, req, path):
    if path == "/realtime/session" and req.method == "GET":
        data, realtime = _data(state), _data(state).get("realtime", {})
        if not signed_in(state, req):
            return 200, {"authenticated": False, "realtime_enabled": False}
        return 200, {"authenticated": True, "realtime_enabled": bool(realtime.get("enabled")),
                     "tenant_id": data.get("tenant_id", 0), "pusher_key": realtime.get("pusher_key", ""),
                     "pusher_cluster": realtime.get("pusher_cluster", ""),
                     "auth_url": realtime.get("auth_url", "/broadcasting/auth")}
    if path == "/conversations" and req.method == "GET":
        if not signed_in(state, req):
            return 401, {"message": "Unauthenticated."}
        conversations = [_conversation_json(state, c) for c in _data(state).get("conversations", [])]
        conversations.sort(key=lambda c: c["last_message_at"], reverse=True)
        return 200, {"ok": True, "conversations": conversations}
    m = re.fullmatch(r"/conversations/(\d+)/(messages|voice)", path)
    if not m:
        return None
    if not signed_in(state, req):
        return 401, {"message": "Unauthenticated."}
    if req.method != "GET" and req.header("x-xsrf-token") != _data(state).get("xsrf_token"):
        return 419, {"message": "CSRF token mismatch."}
    conversation = find_conversation(state, int(m.group(1)))
    if conversation is None:
        return 404, {"message": "Conversation not found."}
    body = req.json()
    if m.group(2) == "messages" and req.method == "GET":
        conversation["unread_count"] = 0
        return 200, {"ok": True, "conversation": _conversation_json(state, conversation),
                     "messages": _messages(state, conversation["id"])}
    if m.group(2) == "messages" and req.method == "POST":
        text = str(body.get("body") or "").strip()
        if not text:
            return 422, {"message": "The message text is required."}
        return 200, {"ok": True, "message": _add_message(state, conversation["id"], body=text)}
    if m.group(2) == "voice" and req.method == "POST":
        try:
            audio = base64.b64decode(body.get("data_base64") or "", validate=True)
        except ValueError:
            audio = b""
        if not audio:
            return 422, {"message": "The voice note is empty."}
        name = "voice-%d.m4a" % (_data(state).get("next_message_id", 1000) + 1)
        _data(state).setdefault("uploads", {})[name] = (audio, body.get("mime_type") or "audio/mp4")
        message = _add_message(state, conversation["id"], body="[Voice message]", message_type="audio",
                               attachment_type="audio", file_name=str(body.get("file_name") or name),
                               media_url="%s%d/%s" % (MEDIA, _data(state).get("tenant_id", 0), name))
        return 200, {"ok": True, "message": message}
    return None


def _media(state, req, name):
    if not signed_in(state, req):
        return 401, {"message": "Unauthenticated."}
    uploaded = _data(state).get("uploads", {}).get(name)
    if uploaded:
        return 200, uploaded
    generated = GENERATED.get(name.rsplit(".", 1)[-1])
    if generated and any(m.get("media_url", "").endswith("/" + name) for m in _data(state).get("messages", [])):
        return 200, generated
    return 404, {"message": "Media not found."}


def _control(state, req, path):
    if path == "/messages" and req.method == "GET":
        conversation_id = int(req.query.get("conversation_id") or 0)
        items = _messages(state, conversation_id) if conversation_id else _data(state).get("messages", [])
        uploads = _data(state).get("uploads", {})
        out = [dict(m, media_bytes=len(uploads.get(m["media_url"].rsplit("/", 1)[-1], (b"",))[0]))
               for m in items]
        return 200, {"messages": out}
    if path == "/realtime" and req.method == "POST":
        body = req.json()
        realtime = _data(state).setdefault("realtime", {})
        realtime["enabled"] = bool(body.get("enabled"))
        for key in ("pusher_key", "pusher_cluster", "auth_url"):
            if key in body:
                realtime[key] = body[key]
        return 200, {"ok": True, "realtime": realtime}
    return None


def handle(state, req):
    if req.path.startswith("/__control/whatsapp/"):
        return _control(state, req, req.path[len("/__control/whatsapp"):])
    if req.path.startswith(MEDIA):
        return _media(state, req, req.path.rsplit("/", 1)[-1])
    if req.path.startswith(API + "/"):
        return _api(state, req, req.path[len(API):])
    return None
