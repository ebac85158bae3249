"""Stand-in for the CRM backend's WhatsApp call API (not the real server), used by server.py.

Same session-cookie and XSRF auth as the chat API (whatsapp.py); conversations are the chat data's.
Call states: RINGING -> (PRE_ACCEPTED ->) ACCEPTED -> ENDED, or REJECTED / CANCELLED / ENDED
while ringing. A conversation listed under state["whatsapp_calls"]["permissions"] has no call
permission and its reason is answered.

  GET  /api/mobile/v1/whatsapp/conversations/{id}/call-permissions
  POST /api/mobile/v1/whatsapp/conversations/{id}/calls          {sdp, sdp_type: offer, mode}
  GET  /api/mobile/v1/whatsapp/calls/{call_id}/signal
  POST /api/mobile/v1/whatsapp/conversations/{id}/calls/action   {call_id, action, sdp, sdp_type,
       was_connected}; action pre_accept | accept | reject (incoming) or terminate
Control (runs and tests play the remote party):
  GET  /__control/calls                      all calls, oldest first
  GET  /__control/calls/{call_id}            one call with the actions the app sent
  POST /__control/calls/{call_id}/accept     {sdp?} the contact answers an outgoing call
  POST /__control/calls/{call_id}/reject     the contact declines an outgoing call
  POST /__control/calls/{call_id}/hangup     the contact hangs up (a ringing incoming call
                                             becomes CANCELLED)
  POST /__control/calls/incoming             {conversation_id, sdp?} the contact calls; answers
                                             the call's signal as the page would relay it
"""
import random
import re
import uuid

import whatsapp

API = "/api/mobile/v1/whatsapp"
TERMINAL = ("ENDED", "REJECTED", "CANCELLED", "FAILED")
OUTGOING, INCOMING = "BUSINESS_INITIATED", "USER_INITIATED"


def _store(state):
    return state.setdefault("whatsapp_calls", {"permissions": {}, "calls": []})


def _call(state, call_id):
    for call in _store(state)["calls"]:
        if call["id"] == call_id:
            return call
    return None


def _sdp(setup):
    """A one-audio-section SDP text like a WebRTC peer's, with one host candidate."""
    token = lambda n: "".join(random.choice("abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789") for _ in range(n))
    fingerprint = ":".join("%02X" % random.randrange(256) for _ in range(32))
    lines = [
        "v=0", "o=- %d 2 IN IP4 127.0.0.1" % random.randrange(10 ** 15), "s=-", "t=0 0",
        "a=group:BUNDLE 0", "m=audio 9 UDP/TLS/RTP/SAVPF 111", "c=IN IP4 0.0.0.0",
        "a=ice-ufrag:" + token(4), "a=ice-pwd:" + token(24), "a=fingerprint:sha-256 " + fingerprint,
        "a=setup:" + setup, "a=mid:0", "a=sendrecv", "a=rtcp-mux", "a=rtpmap:111 opus/48000/2",
        "a=candidate:1 1 udp 2122260223 127.0.0.1 %d typ host" % random.randrange(40000, 60000),
    ]
    return "\r\n".join(lines) + "\r\n"


def _signal(state, call):
    conversation = whatsapp.find_conversation(state, call["conversation_id"]) or {}
    signal = {
        "call_id": call["id"], "conversation_id": call["conversation_id"], "direction": call["direction"],
        "status": call["status"], "mode": call["mode"], "event": "status", "sdp": "", "sdp_type": "",
        "contact_name": conversation.get("contact_name", ""), "contact_phone": conversation.get("phone", ""),
    }
    if call["status"] in TERMINAL:
        signal["event"] = "terminate"
    elif call["direction"] == INCOMING and call["status"] == "RINGING":
        signal.update(event="connect", sdp=call["offer_sdp"], sdp_type="offer")
    elif call["direction"] == OUTGOING and call["answer_sdp"]:
        signal.update(event="connect", sdp=call["answer_sdp"], sdp_type="answer")
    return signal


def _new_call(state, conversation_id, direction, offer_sdp, mode):
    call = {"id": "wacall." + uuid.uuid4().hex[:16], "conversation_id": conversation_id, "direction": direction,
            "status": "RINGING", "mode": mode or "voice", "offer_sdp": offer_sdp, "answer_sdp": "",
            "was_connected": False, "actions": []}
    _store(state)["calls"].append(call)
    return call


def _busy(state, conversation_id):
    return any(c["conversation_id"] == conversation_id and c["status"] not in TERMINAL for c in _store(state)["calls"])


def _refused(status, message):
    return status, {"ok": False, "error": message, "message": message}


def _api(state, req, path):
    m = re.fullmatch(r"/calls/([^/]+)/signal", path)
    if m and req.method == "GET":
        call = _call(state, m.group(1))
        return _refused(404, "Call not found.") if call is None else (200, {"ok": True, "signal": _signal(state, call)})

    m = re.fullmatch(r"/conversations/(\d+)/(call-permissions|calls|calls/action)", path)
    if not m:
        return None
    conversation_id, what = int(m.group(1)), m.group(2)
    if whatsapp.find_conversation(state, conversation_id) is None:
        return _refused(404, "Conversation not found.")
    refusal = _store(state)["permissions"].get(str(conversation_id))

    if what == "call-permissions" and req.method == "GET":
        if refusal:
            return 200, {"ok": True, "can_start_call": False,
                         "can_request_permission": bool(refusal.get("can_request_permission")),
                         "error": refusal.get("reason", "")}
        return 200, {"ok": True, "can_start_call": True, "can_request_permission": False, "error": ""}

    body = req.json()
    if what == "calls" and req.method == "POST":
        if refusal:
            return _refused(403, refusal.get("reason") or "Call permission not available.")
        if body.get("sdp_type") != "offer" or not str(body.get("sdp") or "").startswith("v=0"):
            return _refused(422, "An SDP offer is required.")
        if _busy(state, conversation_id):
            return _refused(409, "A call is already in progress for this conversation.")
        call = _new_call(state, conversation_id, OUTGOING, body["sdp"], body.get("mode"))
        return 200, {"ok": True, "call_id": call["id"], "status": call["status"]}

    if what == "calls/action" and req.method == "POST":
        call = _call(state, str(body.get("call_id") or ""))
        if call is None or call["conversation_id"] != conversation_id:
            return _refused(404, "Call not found.")
        action, sdp = body.get("action"), str(body.get("sdp") or "")
        if call["status"] in TERMINAL:
            return _refused(409, "Call already ended.")
        if action in ("pre_accept", "accept", "reject"):
            if call["direction"] != INCOMING or call["status"] not in ("RINGING", "PRE_ACCEPTED"):
                return _refused(409, "Only a ringing incoming call can be answered.")
            if action != "reject" and (body.get("sdp_type") != "answer" or not sdp.startswith("v=0")):
                return _refused(422, "An SDP answer is required.")
            call["status"] = {"pre_accept": "PRE_ACCEPTED", "accept": "ACCEPTED", "reject": "REJECTED"}[action]
            if action != "reject":
                call["answer_sdp"] = sdp
        elif action == "terminate":
            call["status"] = "ENDED"
            call["was_connected"] = bool(body.get("was_connected"))
        else:
            return _refused(422, "Unknown call action.")
        call["actions"].append({"action": action, "sdp_type": body.get("sdp_type") or "", "sdp": sdp,
                                "was_connected": bool(body.get("was_connected"))})
        return 200, {"ok": True, "call_id": call["id"], "status": call["status"]}
    return None


def _control(state, req, path):
    if path == "" and req.method == "GET":
        return 200, {"calls": _store(state)["calls"]}
    if path == "/incoming" and req.method == "POST":
        body = req.json()
        conversation_id = int(body.get("conversation_id") or 0)
        if whatsapp.find_conversation(state, conversation_id) is None:
            return _refused(404, "Conversation not found.")
        call = _new_call(state, conversation_id, INCOMING, body.get("sdp") or _sdp("actpass"), "voice")
        return 200, {"ok": True, "call_id": call["id"], "signal": _signal(state, call)}
    m = re.fullmatch(r"/([^/]+)(/accept|/reject|/hangup)?", path)
    call = _call(state, m.group(1)) if m else None
    if call is None:
        return _refused(404, "Call not found.")
    if req.method == "GET" and not m.group(2):
        return 200, call
    if req.method != "POST" or not m.group(2):
        return None
    if call["status"] in TERMINAL:
        return _refused(409, "Call already ended.")
    if m.group(2) == "/hangup":
        call["status"] = "CANCELLED" if call["direction"] == INCOMING and call["status"] != "ACCEPTED" else "ENDED"
    elif call["direction"] != OUTGOING or call["status"] != "RINGING":
        return _refused(409, "Only a ringing outgoing call can be answered.")
    elif m.group(2) == "/accept":
        call["status"], call["answer_sdp"] = "ACCEPTED", req.json().get("sdp") or _sdp("active")
    else:
        call["status"] = "REJECTED"
    return 200, {"ok": True, "signal": _signal(state, call)}


def handle(state, req):
    if req.path == "/__control/calls" or req.path.startswith("/__control/calls/"):
        return _control(state, req, req.path[len("/__control/calls"):])
    if not req.path.startswith(API + "/"):
        return None
    path = req.path[len(API):]
    if not (path.startswith("/calls/") or re.match(r"/conversations/\d+/call", path)):
        return None
    if not whatsapp.signed_in(state, req):
        return _refused(401, "Unauthenticated.")
    if req.method != "GET" and req.header("x-xsrf-token") != state.get("whatsapp", {}).get("xsrf_token"):
        return _refused(419, "CSRF token mismatch.")
    return _api(state, req, path)
