// Stand-in for the media server of server-based conversations (not the real one): it answers the
// messages addressed to "server" through the sync tree and relays SDP text; no media flows.
package com.telteria.server;

import com.telteria.client.ChildEventListener;
import com.telteria.client.DataSnapshot;
import com.telteria.client.SyncError;
import com.telteria.client.SyncReference;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Watches video/conversations/<cid>/messages under a root reference. A publisher join gets
 * join-success, and each other user, and the joiner for each earlier publisher, gets
 * new-publisher (once per pair); a publisher's offer gets an answer; a listener join gets an offer
 * of that publisher's stream (once the publisher has offered it), each followed by a host candidate
 * for that session id; cast-up, cast-change and
 * cast-down get a cast-result, "failure" when the caster is no publisher or the cast is not in the
 * state the request needs. Answers, candidates and keep-alives need no reply.
 */
public final class MediaServer {
    private final SyncReference conversations;
    private int nextPort = 40000;

    public MediaServer(SyncReference root) {
        conversations = root.child("video/conversations");
    }

    public void start() {
        conversations.addChildEventListener(new ChildAdded() {
            @Override
            public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
                new Room(snapshot.getRef());
            }
        });
    }

    private final class Room {
        private final SyncReference messages;
        private final Set<String> users = new LinkedHashSet<>();
        private final Map<String, String> publisherSids = new LinkedHashMap<>();
        private final Map<String, String> publisherSdps = new HashMap<>();
        private final List<String[]> waitingListeners = new ArrayList<>();
        private final Set<String> told = new HashSet<>();
        private String caster;

        Room(SyncReference conversation) {
            messages = conversation.child("messages");
            conversation.child("users").addChildEventListener(new ChildAdded() {
                @Override
                public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
                    users.add(snapshot.getKey());
                }

                @Override
                public void onChildRemoved(DataSnapshot snapshot) {
                    users.remove(snapshot.getKey());
                    publisherSids.remove(snapshot.getKey());
                    publisherSdps.remove(snapshot.getKey());
                }
            });
            messages.addChildEventListener(new ChildAdded() {
                @Override
                @SuppressWarnings("unchecked")
                public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
                    Map<String, Object> message = (Map<String, Object>) snapshot.getValue();
                    if ("server".equals(message.get("to"))) {
                        handle(message);
                    }
                }
            });
        }

        private void handle(Map<String, Object> message) {
            String from = (String) message.get("from");
            String sid = (String) message.get("sid");
            switch (String.valueOf(message.get("type"))) {
                case "join":
                    if ("publisher".equals(message.get("ptype"))) {
                        publisherSids.put(from, sid);
                        send(from, reply("join-success", sid));
                        for (String user : users) {
                            tell(user, from);
                        }
                        for (String publisher : new ArrayList<>(publisherSids.keySet())) {
                            tell(from, publisher);
                        }
                    } else {
                        waitingListeners.add(new String[]{from, sid, (String) message.get("listen_to")});
                        offerWaiting();
                    }
                    break;
                case "offer":
                    if (sid != null && sid.equals(publisherSids.get(from))) {
                        String offer = sdpText(message);
                        publisherSdps.put(from, offer);
                        send(from, withSdp(reply("answer", sid), "answer", answerFor(offer)));
                        sendCandidate(from, sid);
                        offerWaiting();
                    }
                    break;
                case "cast-up":
                    cast(from, "cast-up", caster == null && publisherSids.containsKey(message.get("caster")),
                            (String) message.get("caster"));
                    break;
                case "cast-change":
                    cast(from, "cast-change", caster != null && publisherSids.containsKey(message.get("caster")),
                            (String) message.get("caster"));
                    break;
                case "cast-down":
                    cast(from, "cast-down", caster != null, null);
                    break;
                default:
                    break;
            }
        }

        /** Tells viewer of publisher's stream, once; nobody is told of their own stream. */
        private void tell(String viewer, String publisher) {
            if (!viewer.equals(publisher) && told.add(viewer + "\n" + publisher)) {
                Map<String, Object> message = reply("new-publisher", null);
                message.put("sender_id", publisher);
                send(viewer, message);
            }
        }

        private void offerWaiting() {
            for (Iterator<String[]> it = waitingListeners.iterator(); it.hasNext(); ) {
                String[] listener = it.next();
                String sdp = publisherSdps.get(listener[2]);
                if (sdp != null) {
                    it.remove();
                    send(listener[0], withSdp(reply("offer", listener[1]), "offer", sdp));
                    sendCandidate(listener[0], listener[1]);
                }
            }
        }

        private void cast(String from, String operation, boolean possible, String newCaster) {
            if (possible) {
                caster = newCaster;
            }
            Map<String, Object> message = reply("cast-result", null);
            message.put("operation", operation);
            message.put("result", possible ? "success" : "failure");
            message.put("caster", possible ? newCaster : caster);
            send(from, message);
        }

        private void sendCandidate(String to, String sid) {
            Map<String, Object> message = reply("candi", sid);
            try {
                message.put("candi", new JSONObject().put("sdpMid", "0").put("sdpMLineIndex", 0)
                        .put("candidate", "candidate:1 1 udp 2122260223 127.0.0.1 " + nextPort++ + " typ host").toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            send(to, message);
        }

        private Map<String, Object> reply(String type, String sid) {
            Map<String, Object> message = new HashMap<>();
            message.put("type", type);
            message.put("sid", sid);
            return message;
        }

        private Map<String, Object> withSdp(Map<String, Object> message, String type, String sdp) {
            try {
                message.put("sdp", new JSONObject().put("type", type).put("sdp", sdp).toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            return message;
        }

        private String sdpText(Map<String, Object> message) {
            try {
                return new JSONObject((String) message.get("sdp")).getString("sdp");
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }

        /** Receives every m-line of the offer and sends nothing back. */
        private String answerFor(String offer) {
            StringBuilder answer = new StringBuilder("v=0\r\no=- 0 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
            for (String line : offer.split("\r\n")) {
                if (line.startsWith("m=") || line.startsWith("a=mid:") || line.startsWith("a=rtpmap:")) {
                    answer.append(line).append("\r\n");
                } else if (line.equals("a=sendrecv")) {
                    answer.append("a=recvonly\r\n");
                }
            }
            return answer.toString();
        }

        private void send(String to, Map<String, Object> message) {
            message.put("from", "server");
            message.put("to", to);
            messages.push().setValue(message);
        }
    }

    /** A child listener for the events the server acts on. */
    private abstract static class ChildAdded implements ChildEventListener {
        @Override
        public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
        }

        @Override
        public void onChildRemoved(DataSnapshot snapshot) {
        }

        @Override
        public void onChildMoved(DataSnapshot snapshot, String previousChildName) {
        }

        @Override
        public void onCancelled(SyncError error) {
        }
    }
}
