package app.hud3;

/**
 * Tag of an overlay window: label is the key its position is saved under, userId the seat's user
 * ("" for the control pill and placeholders).
 */
public final class UserTag {
    public String label;
    public String userId;

    public UserTag(String label, String userId) {
        this.label = label;
        this.userId = userId;
    }
}
