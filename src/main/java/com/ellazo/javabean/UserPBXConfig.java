/*
 * Holds one extension's settings from the PBX's PBX_EXTENSION_PARAMS answer, split into profile,
 * voicemail, options and office-hours groups, each a nested class of plain fields with getters.
 * The field names match that answer's keys, so renaming a field changes which key it is read from.
 * A group absent from the answer leaves its field null, so callers of getProfile, getVoice_mail,
 * getOptions and getOffice_hours check for null before reading the group's values.
 */
package com.ellazo.javabean;

/**
 * The PBX_EXTENSION_PARAMS answer: one extension's settings as the PBX holds them.
 */
public class UserPBXConfig {

    /**
     * The extension's password as the answer carries it; nothing in this class encrypts or
     * otherwise changes it.
     */
    String password;
    Profile profile;
    Voice_mail voice_mail;
    Options options;
    Office_hours office_hours;

    public String getPassword() {
        return password;
    }

    public Profile getProfile() {
        return profile;
    }

    public Voice_mail getVoice_mail() {
        return voice_mail;
    }

    public Options getOptions() {
        return options;
    }

    public Office_hours getOffice_hours() {
        return office_hours;
    }

    /**
     * Gender is one of the gender array's values.
     */
    public static class Profile {
        /**
         * Name parts kept apart, as the answer sends them; a caller joins them into a full name
         * itself.
         */
        String first_name;
        String last_name;
        String gender;
        String email;

        public String getFirst_name() {
            return first_name;
        }

        public String getLast_name() {
            return last_name;
        }

        public String getGender() {
            return gender;
        }

        public String getEmail() {
            return email;
        }
    }

    /**
     * Language and read-out are values of the voicemail_language and voicemail_time arrays.
     */
    public static class Voice_mail {
        /**
         * Switches left out of the answer keep Java's default of false.
         */
        boolean enable_voicemail;
        boolean enable_vm_pin_auth;
        String voicemail_pin;
        String prompt_language;
        String msg_read_out_datetime;

        /**
         * Boolean getters here start with get rather than is, following the field names.
         */
        public boolean getEnable_voicemail() {
            return enable_voicemail;
        }

        public boolean getEnable_vm_pin_auth() {
            return enable_vm_pin_auth;
        }

        public String getVoicemail_pin() {
            return voicemail_pin;
        }

        public String getPrompt_language() {
            return prompt_language;
        }

        public String getMsg_read_out_datetime() {
            return msg_read_out_datetime;
        }
    }

    /**
     * Caller ids used for outbound and emergency calls, and whether calls are recorded as audio
     * and as video.
     */
    public static class Options {
        String outbound_caller_id;
        String emergency_call_outbound_caller_id;
        boolean enable_audio_record_calls;
        boolean enable_video_record_calls;

        public String getOutbound_caller_id() {
            return outbound_caller_id;
        }

        public String getEmergency_call_outbound_caller_id() {
            return emergency_call_outbound_caller_id;
        }

        public boolean getEnable_audio_record_calls() {
            return enable_audio_record_calls;
        }

        public boolean getEnable_video_record_calls() {
            return enable_video_record_calls;
        }
    }

    /**
     * Mode "CUSTOM" means the days' own hours, as "HH:mm" (empty for a day off).
     */
    public static class Office_hours {
        /**
         * The mode decides whether the per-day hours below apply; the class comment describes only
         * "CUSTOM".
         */
        String office_hours_mode;
        /**
         * Each day is a from/to pair; read both ends of a day together, since an empty pair marks
         * a day off.
         */
        String monday_from;
        String monday_to;
        String tuesday_from;
        String tuesday_to;
        String wednesday_from;
        String wednesday_to;
        String thursday_from;
        String thursday_to;
        String friday_from;
        String friday_to;
        String saturday_from;
        String saturday_to;
        String sunday_from;
        String sunday_to;

        public String getOffice_hours_mode() {
            return office_hours_mode;
        }

        public String getMonday_from() {
            return monday_from;
        }

        public String getMonday_to() {
            return monday_to;
        }

        public String getTuesday_from() {
            return tuesday_from;
        }

        public String getTuesday_to() {
            return tuesday_to;
        }

        public String getWednesday_from() {
            return wednesday_from;
        }

        public String getWednesday_to() {
            return wednesday_to;
        }

        public String getThursday_from() {
            return thursday_from;
        }

        public String getThursday_to() {
            return thursday_to;
        }

        public String getFriday_from() {
            return friday_from;
        }

        public String getFriday_to() {
            return friday_to;
        }

        public String getSaturday_from() {
            return saturday_from;
        }

        public String getSaturday_to() {
            return saturday_to;
        }

        public String getSunday_from() {
            return sunday_from;
        }

        public String getSunday_to() {
            return sunday_to;
        }
    }
}
