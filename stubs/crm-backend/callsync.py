"""Stand-in for the CRM backend's call-sync API (not the real server), used by server.py.

Endpoints (all check the X-TelsaRix-Call-Sync-Secret header against state["call_sync_secret"]):
  POST /api/mobile/v1/call-sync/upload       store device calls; answer `accepted` device call ids
                                             and `items` for calls matching a contact or the
                                             uploaded CRM session
  POST /api/mobile/v1/call-sync/crm-session  link a CRM call session to its device call
  GET  /api/mobile/v1/call-sync/lookup?phone= caller-ID lookup: matched, contact_name, entity_type
Control (tests):
  GET  /__control/call-sync                  stored calls, CRM call logs and linked sessions
"""
import re
from datetime import datetime, timezone

PREFIX = "/api/mobile/v1/call-sync/"
FIRST_CRM_CALL_ID = 5001


def _store(state):
    return state.setdefault("call_sync", {"calls": [], "crm_calls": [], "sessions": []})


def _digits(phone):
    return re.sub(r"[^0-9]", "", str(phone or ""))[-10:]


def _same_number(a, b):
    a, b = _digits(a), _digits(b)
    return bool(a) and a == b


def _contact_for(state, phone):
    for contact in state.get("contacts", []):
        if _same_number(contact.get("phone"), phone):
            return contact
    return None


def _started_ms(call):
    try:
        moment = datetime.strptime(call.get("started_at", ""), "%Y-%m-%dT%H:%M:%SZ")
        return int(moment.replace(tzinfo=timezone.utc).timestamp() * 1000)
    except (TypeError, ValueError):
        return 0


def _authorised(state, req):
    secret = state.get("call_sync_secret", "")
    return bool(secret) and req.header("X-TelsaRix-Call-Sync-Secret") == secret


def _item(crm_id, merged, contact, phone):
    return {
        "id": crm_id,
        "merged": merged,
        "entity_type": contact["type"] if contact else "unknown",
        "entity_id": contact["id"] if contact else 0,
        "contact_name": contact["name"] if contact else "",
        "phone": phone,
    }


def _upload(state, req):
    body = req.json()
    calls = body.get("calls")
    if not isinstance(calls, list):
        return 422, {"ok": False, "message": "calls must be a list"}
    store = _store(state)
    installation = str(body.get("device_installation_id", ""))
    session = body.get("crm_session") if isinstance(body.get("crm_session"), dict) else None
    accepted, items = [], []
    for call in calls:
        device_id = str(call.get("device_call_id", "")) if isinstance(call, dict) else ""
        if not device_id:
            continue
        accepted.append(device_id)
        if any(c["device_installation_id"] == installation and c["device_call_id"] == device_id
               for c in store["calls"]):
            continue
        phone = str(call.get("phone", ""))
        stored = dict(call, device_call_id=device_id, device_installation_id=installation,
                      sync_mode=body.get("sync_mode", ""), crm_call_id=0)
        store["calls"].append(stored)
        if call.get("is_private"):
            continue
        contact = _contact_for(state, phone)
        if (session and not session.get("merged") and _same_number(session.get("phone"), phone)
                and _started_ms(call) >= int(session.get("started_ms") or 0) // 1000 * 1000):
            session["merged"] = True
            stored["crm_call_id"] = int(session.get("call_log_id") or 0)
            items.append(_item(stored["crm_call_id"], True, contact, phone))
        elif contact:
            stored["crm_call_id"] = FIRST_CRM_CALL_ID + len(store["crm_calls"])
            store["crm_calls"].append({"id": stored["crm_call_id"], "contact_id": contact["id"],
                                       "device_call_id": device_id, "phone": phone})
            items.append(_item(stored["crm_call_id"], False, contact, phone))
    return 200, {"ok": True, "accepted": accepted, "items": items}


def _crm_session(state, req):
    body = req.json()
    call = body.get("call") if isinstance(body.get("call"), dict) else {}
    call_log_id = int(body.get("call_log_id") or 0)
    if call_log_id <= 0 or not call.get("device_call_id"):
        return 422, {"ok": False, "message": "call_log_id and call required"}
    if not _same_number(body.get("phone"), call.get("phone")):
        return 422, {"ok": False, "message": "device call number does not match the session"}
    sessions = _store(state)["sessions"]
    sessions[:] = [s for s in sessions if s["call_log_id"] != call_log_id]
    sessions.append({
        "call_log_id": call_log_id,
        "phone": body.get("phone"),
        "started_ms": body.get("started_ms"),
        "device_installation_id": body.get("device_installation_id", ""),
        "device_call_id": str(call.get("device_call_id")),
        "duration_sec": call.get("duration_sec", 0),
    })
    return 200, {"ok": True, "merged": True, "call_log_id": call_log_id}


def _lookup(state, req):
    contact = _contact_for(state, req.query.get("phone", ""))
    if not contact:
        return 200, {"ok": True, "matched": False}
    return 200, {"ok": True, "matched": True, "contact_name": contact["name"],
                 "entity_type": contact["type"], "entity_id": contact["id"]}


ROUTES = {
    ("POST", "upload"): _upload,
    ("POST", "crm-session"): _crm_session,
    ("GET", "lookup"): _lookup,
}


def handle(state, req):
    if req.path == "/__control/call-sync" and req.method == "GET":
        return 200, _store(state)
    if not req.path.startswith(PREFIX):
        return None
    route = ROUTES.get((req.method, req.path[len(PREFIX):]))
    if route is None:
        return 404, {"ok": False, "message": "Not found"}
    if not _authorised(state, req):
        return 401, {"ok": False, "message": "Invalid call sync secret"}
    return route(state, req)
