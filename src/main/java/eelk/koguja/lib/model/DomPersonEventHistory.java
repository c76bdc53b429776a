/*
 * Records one event in which a person joined or left a group, congregation or relationship, with
 * its date and the target's name. The event kind and the join/leave kind are small int codes, read
 * from a row or set directly. The two static methods turn these codes into localized text through
 * Resources. Each returns "<unknown>" for a null or unhandled code.
 */
package eelk.koguja.lib.model;

import eelk.koguja.lib.util.Resources;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

/**
 * Member's joining and leaving events for groups, congregations and relationships.
 */
public class DomPersonEventHistory extends BusinessObject {

    /**
     * Codes for eventType; nameOfEvent and nameOfTime switch on these values.
     */
    public static final int GROUP_EVENT = 1;
    public static final int CONGREGATION_EVENT = 2;
    public static final int RELATIONSHIP_EVENT = 3;
    /**
     * Codes for timeType: 1 for joining and 2 for leaving. nameOfTime tests the literals 1 and 2,
     * which equal these constants.
     */
    public static final int INITALIZE = 1;
    public static final int TERMINATE = 2;
    /**
     * Primitive ints, so a NULL column read with getInt becomes 0. No code above handles 0:
     * nameOfEvent(0) gives "<unknown>".
     */
    private int eventType;
    private int timeType;
    private Date eventDate;
    private String targetName;

    public DomPersonEventHistory() {
    }

    public DomPersonEventHistory(ResultSet rs) throws SQLException {
        super(rs);

        setEventType(rs.getInt("event_type"));
        setTimeType(rs.getInt("time_type"));
        setEventDate(rs.getDate("event_date"));
        setTargetName(rs.getString("target_name"));
    }

    /**
     * Fields whose columns are absent from cols keep 0 or null.
     */
    public DomPersonEventHistory(ResultSet rs, Set<String> cols) throws SQLException {
        super(rs, cols);

        if (cols.contains("event_type")) {
            setEventType(rs.getInt("event_type"));
        }
        if (cols.contains("time_type")) {
            setTimeType(rs.getInt("time_type"));
        }
        if (cols.contains("event_date")) {
            setEventDate(rs.getDate("event_date"));
        }
        if (cols.contains("target_name")) {
            setTargetName(rs.getString("target_name"));
        }
    }

    /**
     * Takes Integer so that null can be passed. An int from getEventType is boxed automatically.
     */
    public static String nameOfEvent(Integer type) {
        if (type == null) {
            return "<unknown>";
        }
        switch (type) {
            case GROUP_EVENT:
                return Resources.getString("Event.EventType.Group");
            case CONGREGATION_EVENT:
                return Resources.getString("Event.EventType.Congregation");
            case RELATIONSHIP_EVENT:
                return Resources.getString("Event.EventType.Relationship");
            default:
                return "<unknown>";
        }
    }

    /**
     * Picks the message by event kind and then by join (1) or leave (2), appending a space and the
     * target name. For example, eventType GROUP_EVENT, timeType 2 and target "Choir" give the
     * Event.LeaveGroup text followed by " Choir". Any other time code reaches break and falls to
     * "<unknown>".
     */
    public static String nameOfTime(Integer timeType, Integer eventType, String targetName) {
        if (timeType == null || eventType == null) {
            return "<unknown>";
        }
        switch (eventType) {
            case GROUP_EVENT:
                if (timeType == 1) {
                    // ' ' is a char, so string concatenation appends a single space character.
                    return Resources.getString("Event.JoinGroup") + ' ' + targetName;
                } else if (timeType == 2) {
                    return Resources.getString("Event.LeaveGroup") + ' ' + targetName;
                }
                break;
            case CONGREGATION_EVENT:
                if (timeType == 1) {
                    return Resources.getString("Event.JoinCongregation") + ' ' + targetName;
                } else if (timeType == 2) {
                    return Resources.getString("Event.LeaveCongregation") + ' ' + targetName;
                }
                break;
            case RELATIONSHIP_EVENT:
                if (timeType == 1) {
                    return Resources.getString("Event.JoinRelationship") + ' ' + targetName;
                } else if (timeType == 2) {
                    return Resources.getString("Event.LeaveRelationship") + ' ' + targetName;
                }
                break;
        }
        return "<unknown>";
    }

    public Date getEventDate() {
        return eventDate;
    }

    public void setEventDate(Date eventDate) {
        this.eventDate = eventDate;
    }

    public int getEventType() {
        return eventType;
    }

    public void setEventType(int eventType) {
        this.eventType = eventType;
    }

    public String getTargetName() {
        return targetName;
    }

    public void setTargetName(String targetName) {
        this.targetName = targetName;
    }

    public int getTimeType() {
        return timeType;
    }

    public void setTimeType(int timeType) {
        this.timeType = timeType;
    }
}
