package app.net;

/**
 * Base of the PBX JSON models (UserProfile, Extension, RingGroup, CallGroup).
 */
public class BaseModel {
}
