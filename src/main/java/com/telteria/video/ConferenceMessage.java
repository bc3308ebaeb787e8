/*
 * Parses one JSON conference signaling message into the public header and content objects. The
 * constructor first creates empty holders. parseHeader then reads the top-level keys, and
 * parseContent walks the object under "content", handing "lParticipant", "rParticipants" and
 * "meetingCast" to their own parsers, which write into the shared content fields. Each parser
 * iterates keys and switches on the name, so key order does not matter and unlisted keys are
 * skipped. A JSONException stops parsing, and the constructor catches it, so callers keep whatever
 * fields were filled up to that point.
 */
package com.telteria.video;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ConferenceMessage {

    private String rawMessage;
    public Header header;
    public Content content;

    /**
     * Both holders exist before parsing starts, so a failure still leaves them non-null. For
     * example, text that is not valid JSON leaves header.type null and content.state 0.
     */
    ConferenceMessage(String sourceRaw){
        // header
        header = new Header();
        // content
        content = new Content();

        try {
            // Header keys are read from the top level of the message itself, while content fields
            // come from the nested "content" object. If "content" is absent, get throws and only
            // the header is filled.
            JSONObject sourceMessage = new JSONObject(sourceRaw);
            parseHeader(sourceMessage);
            JSONObject contentObject = (JSONObject) sourceMessage.get("content");
            parseContent(contentObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    private void parseContent(JSONObject contentObject) throws JSONException{
            // Each case reads its value again from contentObject by key, and the sub-parsers
            // receive the whole content object rather than the nested value.
            Iterator<String> iterator = contentObject.keys();
            while (iterator.hasNext()) {
                String name = iterator.next();
                switch (name){
                    case "state":
                        content.state = contentObject.getInt("state");
                        continue;
                    case "reason":
                        content.reason = contentObject.getString("reason");
                        continue;
                    case "lParticipant":
                        parseLocalParticipant(contentObject);
                        continue;
                    case "rParticipants":
                        parseRemoteParticipants(contentObject);
                        continue;
                    case "meetingCast":
                        parseMeetingCast(contentObject);
                        continue;
                }
            }
    }

    /**
     * A "play" entry must carry both hls and rtmp. If either is missing, getString throws, and
     * parsing of the whole message ends there.
     */
    private void parseMeetingCast(JSONObject contentObject) throws JSONException {
        JSONObject meetingCastObject = contentObject.getJSONObject("meetingCast");
        Iterator<String> castItor = meetingCastObject.keys();
        while (castItor.hasNext()) {
            String castField = castItor.next();
            switch (castField) {
                case "state":
                    content.meetingCast.state = meetingCastObject.getString(castField);
                    continue;
                case "anchor":
                    content.meetingCast.anchor = meetingCastObject.getString(castField);
                    continue;
                case "play":
                    JSONObject playObject = meetingCastObject.getJSONObject("play");
                    content.meetingCast.play.hls = playObject.getString("hls");
                    content.meetingCast.play.rtmp = playObject.getString("rtmp");
                    continue;
            }
        }
    }

    private void parseRemoteParticipants(JSONObject contentObject) throws JSONException {
        // This fresh list replaces the empty one made by Content. Each array element becomes one
        // RemoteParticipant in array order, so two entries give a list of size two.
        List<RemoteParticipant> participantList = new ArrayList<>();
        JSONArray participantsArray = contentObject.getJSONArray("rParticipants");
        for (int i = 0; i < participantsArray.length(); i++) {
            // The element is cast to JSONObject, so every array entry must be an object.
            JSONObject jsonObject = (JSONObject) participantsArray.get(i);
            RemoteParticipant remote = new RemoteParticipant();
            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()){
                String key = iterator.next();
                switch (key){
                    case "id":
                        remote.id = jsonObject.getString(key);
                        continue;
                    case "sessionId":
                        // getLong returns a primitive that is boxed into the Long field. A
                        // participant without this key keeps null there.
                        remote.sessionId = jsonObject.getLong(key);
                        continue;
                    case "streamId":
                        remote.streamId = jsonObject.getLong(key);
                        continue;
                    case "description":

                        // A description object must hold both "type" and "sdp", or getString
                        // throws.
                        JSONObject description = jsonObject.getJSONObject(key);
                        remote.description.type = description.getString("type");
                        remote.description.sdp = description.getString("sdp");
                        continue;
                }
            }
            participantList.add(remote);
        }
        content.remoteParticipants = participantList;
    }

    /**
     * Unlike the key-iterating parsers, this one reads fixed keys directly. "id", "sessionId",
     * "description" and "tracks" must all be present, or a JSONException ends parsing.
     */
    private void parseLocalParticipant(JSONObject contentObject) throws JSONException {
        Participant localParticipant = content.participant;
        JSONObject localParticipantObject = contentObject.getJSONObject("lParticipant");
        localParticipantObject.getString("id");

        localParticipant.sessionId = localParticipantObject.getLong("sessionId");

        JSONObject localParticipantDesp = localParticipantObject.getJSONObject("description");

        SessionDescription2 sessionDescription = localParticipant.description;
        sessionDescription.type = localParticipantDesp.getString("type");
        sessionDescription.sdp = localParticipantDesp.getString("sdp");

        List<Track> tracks = localParticipant.tracks;
        // The array needs at least two entries: index 0 is taken as the audio entry and index 1 as
        // the video entry. With fewer entries, getJSONObject throws.
        JSONArray tracksArray = localParticipantObject.getJSONArray("tracks");
        // the track entries are read but their values are not stored
        Track audioTrack = new Track();
        JSONObject audioObject = tracksArray.getJSONObject(0);
        audioObject.getString("type");
        audioObject.getString("value");
        Track videoTrack = new Track();
        JSONObject videoObject = tracksArray.getJSONObject(1);
        videoObject.getString("type");
        videoObject.getString("value");

        // Two new Track objects are appended to the list that Participant created empty, audio
        // first and then video.
        tracks.add(audioTrack);
        tracks.add(videoTrack);
    }

    /**
     * Only type, command and sequenceId are assigned into header. For the other listed keys the
     * value is fetched and the result is not kept.
     */
    private void parseHeader(JSONObject jsonObject) throws JSONException {
        Iterator<String> headerIterator = jsonObject.keys();
        while (headerIterator.hasNext()) {
            String name = headerIterator.next();
            switch (name){
                case "type":
                    header.type = jsonObject.getString(name);
                    continue;
                case "command":
                    header.command = jsonObject.getString("command");
                    continue;
                case "sequenceId":
                    // getInt converts the value to an int, so a value that cannot be converted
                    // throws and stops the rest of parsing.
                    header.sequenceId = jsonObject.getInt("sequenceId");
                    continue;
                case "conferenceId":
                    jsonObject.getString("conferenceId");
                    continue;
                case "from":
                    jsonObject.getString("from");
                    continue;
                case "to":
                    jsonObject.getString("to");
                    continue;
                case "kind":
                    jsonObject.getString("kind");
                    continue;
            }
        }
    }

    /**
     * This is a non-static inner class, so each instance is tied to the ConferenceMessage that
     * created it, as are the other nested types.
     */
    final class Header {
        private String pendingRaw;
        public String type;
        public String command;
        public int sequenceId;
        public String conferenceId;
        public String from;
        public String to;
        public String kind;
    }

    /**
     * The constructor pre-builds participant, remoteParticipants and meetingCast so the parsers
     * can assign into them without null checks. state stays 0 and reason stays null when the
     * message omits them.
     */
    final class Content {

        public int state;
        public String reason;
        public Participant participant;
        public List<RemoteParticipant> remoteParticipants;
        Content() {
            participant = new Participant();
            remoteParticipants = new ArrayList<>();
            meetingCast = new MeetingCast();
        }

        public MeetingCast meetingCast;
    }

    final class Participant {

        public String id;
        public Long sessionId;
        public SessionDescription2 description;
        private String label;
        public List<Track> tracks;
        /**
         * description and tracks are created here because parseLocalParticipant writes into them
         * in place. id, sessionId and label start as null.
         */
        Participant() {
            description = new SessionDescription2();
            tracks = new ArrayList<>();
        }
    }

    final class SessionDescription2 {
        String type;
        String sdp;
    }

    final class Track {
        public String type;
        public String value;
    }

    final class RemoteParticipant {

        public String id;
        public Long sessionId;
        public Long streamId;
        public SessionDescription2 description;
        /**
         * The description is pre-built so the "description" case can set type and sdp directly.
         */
        RemoteParticipant() {
            description = new SessionDescription2();
        }
    }

    final class Ticket {
        private String value;
        private String label;
        private Ticket() {

        }
    }

    final class Roster {
        private Participant localParticipant;
        private RemoteParticipant remoteParticipant;
        private Roster() {
            new Participant();

            new RemoteParticipant();
        }
    }

    final class MeetingCast {
        public String state;
        public String anchor;
        public Play play;
        /**
         * Play is created up front so parseMeetingCast can assign hls and rtmp without allocating.
         */
        MeetingCast() {
            play = new Play();

        }
    }

    final class Play {
        public String hls;
        public String rtmp;

    }

}
